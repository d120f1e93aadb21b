package com.nortevia.xecurekeypad.webconnect;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class XKSWebRequest
{

	private String					mURL			= null;
	private String					mClassName 		= null;
	private String					mFunctionName 	= null;
	private String					mSessionID 		= null;

	private String					mCallback		= null;
	private String					mUserCallbackName = null;
	private ArrayList<String> 		mArguments 		= null;

	private String					mKeyPadType		= null;

	public XKSWebRequest( String aURL )
	{
		this.mURL = aURL;
	}

	public int checkXKScheme()
	{
		int		aResult					= 0;

		// The URL is lowercased before the prefix test, so any case of the scheme matches.
		if( !( this.mURL.toLowerCase( Locale.getDefault() ).startsWith( "xecurekeypad" ) ) )
		{
			aResult = -1;
		}
		
		return aResult;
	}

	public int parseWebRequest()
	{

		String[]		aFunctionNameArray 		= null;
		String[]		aArgumentArray			= null;
		String[]		aArgumentTempArray 		= null;
		String[]		aUniqueValueArray 		= null;
		String			aUniqueValue 			= null;
		String			aArgumentValue 			= null;
		int				aResult 				= 0;
		int				aIndexCount 			= 0;
		StringTokenizer aURLTokenizer 			= null;
		

		// StringTokenizer drops empty tokens, so a URL ending in "?" with nothing after it counts
		// as one token and fails. Any text after a second "?" is ignored.
		aURLTokenizer = new StringTokenizer( this.mURL, "?" );
		if( aURLTokenizer.countTokens() < 2 )
		{
			return -1;
		}
		aUniqueValue = aURLTokenizer.nextToken();
		aArgumentValue = aURLTokenizer.nextToken();

		aUniqueValueArray = aUniqueValue.split( "/", 6 );
		if( aUniqueValueArray.length < 6 )
		{
			return -1;
		}
		this.mSessionID = aUniqueValueArray[5];
		this.mUserCallbackName = aUniqueValueArray[4];

		aFunctionNameArray = aUniqueValueArray[2].split( "\\." );
		
		// The session ID and the user callback are already stored when this check fails.
		if( aFunctionNameArray.length != 3  )
		{
			aResult = -1;
		}
		else
		{

			this.mClassName = aFunctionNameArray[0];
			this.mFunctionName = aFunctionNameArray[1];

			// For the segments "Keypad.open.cb" and "x", the callback becomes "cb.x".
			this.mCallback = aFunctionNameArray[2] + "." + aUniqueValueArray[3];

			aArgumentArray = aArgumentValue.split( "&" );
			this.mArguments = new ArrayList<String>();
			
			for( aIndexCount = 0; aIndexCount < aArgumentArray.length; aIndexCount++ )
			{
				// Only the decoded value of each pair is kept, in query order, and the keys are
				// dropped. A pair without "=" ends the parse with -1, after the earlier values
				// have already been added.
				aArgumentTempArray = aArgumentArray[aIndexCount].split( "=", 2 );
				if( aArgumentTempArray.length < 2 )
				{
					return -1;
				}
				try
				{
					this.mArguments.add( URLDecoder.decode( aArgumentTempArray[1], "utf-8" ) );
				} catch( UnsupportedEncodingException aException )
				{
					return -1;
				}

			}
			
			this.mKeyPadType = setKeypadType();
		}

		return aResult;
	}

	/**
	 * Derives the keypad type from the string form of the argument list by keeping only the ASCII
	 * letters a to z. For example, arguments "abc" and "1X" render as "[abc, 1X]" and give "abc".
	 * A list that renders exactly as "[null]" gives an empty type.
	 */
	private String setKeypadType()
	{
		String	aKeypadType = "";
		String	aTempString = mArguments.toString();
		
		if( !aTempString.equals("[null]") )
		{
			for( int i = 0 ; i < aTempString.length() ; i ++ )
			{
				if( aTempString.charAt(i) >= 0x0061 && aTempString.charAt(i) <= 0x007A )
				{
					aKeypadType += aTempString.charAt(i);
				}
			}
		}
		
		return aKeypadType;
	}	
	
	public String getSessionID()
	{
		return this.mSessionID;
	}

	public String getClassName()
	{
		return this.mClassName;
	}

	public String getFunctionName()
	{
		return this.mFunctionName;
	}

	public String getCallback()
	{
		return this.mCallback;
	}
	
	public String getUserCallbackName()
	{
		return this.mUserCallbackName;
	}

	public ArrayList<String> getArguments()
	{
		return this.mArguments;
	}
	
	public String getKeypadType()
	{
		return this.mKeyPadType;
	}
}
