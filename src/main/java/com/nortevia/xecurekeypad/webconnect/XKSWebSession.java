/*
 * Keeps a process-wide map from session ID strings to arbitrary objects, so that a web request can
 * find state stored earlier. getInstance returns one lazily created instance, but the map itself
 * is static, so every instance shares it. An ID is either supplied by the caller or generated as
 * four random digits followed by a formatted time string.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.text.format.DateFormat;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class XKSWebSession
{

	private static Map<String, Object>	mWebSessionIDMap 		= new HashMap<String, Object>();
	private static volatile XKSWebSession	mXKSWebSession;

	public static XKSWebSession getInstance()
	{
		// Double-checked locking on the volatile field creates the instance at most once, even
		// when several threads call this together.
		if( mXKSWebSession == null )
		{
			synchronized( XKSWebSession.class )
			{
				if( mXKSWebSession == null )
				{
					mXKSWebSession = new XKSWebSession();
				}
			}
		}

		return mXKSWebSession;
	}

	/**
	 * Stores the object only when the ID has no non-null entry yet, so the first object stored
	 * under an ID wins.
	 */
	public void setObject( String aSessionID, Object aObject )
	{
		Object mapObject = mWebSessionIDMap.get( aSessionID );

		if( mapObject == null )
		{
			mWebSessionIDMap.put( aSessionID, aObject );
		}
	}

	public String setObject( Object aObject  )
	{
		Object mapObject = null;

		SecureRandom aRandom = new SecureRandom();
		// nextInt(10000) gives a value from 0 to 9999, and a short value such as 42 is padded
		// below to "0042".
		String aRandomValue = String.valueOf( aRandom.nextInt( 10000 ) );

		int aRandomValueLen = aRandomValue.length();

		if( aRandomValueLen != 4 )
		{
			StringBuffer aRandomValue2 = new StringBuffer();

			// pad the random value with leading zeros to four digits
			for( int aIter = 0; aIter < 4 - aRandomValue.length(); aIter++ )
			{
				aRandomValue2.append( "0" );
			}

			aRandomValue2.append( aRandomValue );

			aRandomValue = aRandomValue2.toString();

		}

		String aTime = DateFormat.format( "", System.currentTimeMillis() ).toString();

		StringBuffer aSessionID = new StringBuffer();

		aSessionID.append( aRandomValue );
		aSessionID.append( aTime );

		// If the generated ID already holds an object, that object is kept and the same ID is
		// still returned.
		mapObject = mWebSessionIDMap.get( aSessionID.toString() );

		if( mapObject == null )
		{
			mWebSessionIDMap.put( aSessionID.toString(), aObject );
		}

		return aSessionID.toString();
	}

	public Object getObject( String aSessionID )
	{
		return mWebSessionIDMap.get( aSessionID );
	}
	
	/**
	 * Returns 0 once the ID no longer maps to an object, and -1 if an object is still found after
	 * removal.
	 */
	public int deleteObject( String aSessionID )
	{
		int aResult = 0;
		
		mWebSessionIDMap.remove( aSessionID );
		
		Object mapObject = mWebSessionIDMap.get( aSessionID );
		
		if( mapObject != null )
		{
			aResult = -1;
		}
		
		return aResult;
	}

}
