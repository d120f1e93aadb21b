/*
 * Routes WebView navigations whose URL starts with "userscheme", in any case, to native code
 * instead of loading them, and gives every other URL the default WebViewClient handling. The text
 * after "://" is split on dots into a function name and an optional JavaScript callback name, and
 * both are kept in fields. A "requestKeypad" function opens a keypad activity for a result. The
 * host activity later calls completeInput with that result, which runs the saved callback in the
 * WebView cached by the latest shouldOverrideUrlLoading call, so that call must come first.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecurekeypad.sample.XKSLocalWebView;
import com.nortevia.xecurekeypad.sample.XKSLocalWebViewTest;

import java.util.Locale;

public class XKSLocalWebViewClient extends WebViewClient
{

	private WebView  			mWebView 				= null;
	private Activity 			mActivity 				= null;
	
	private String 				mFunctionName 			= null; 
	private String				mCallbackFunctionName 	= null;

	public XKSLocalWebViewClient( Activity aActivity )
	{
		this.mActivity = aActivity; 
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView aView, String aURL )
	{
		boolean		aResult 			= true;
		String[]	aFunctionNameArray 	= null;
		String		aReturnScript 		= null;

		this.mWebView = aView;

		if( !( aURL.toLowerCase( Locale.getDefault() ).startsWith( "userscheme" ) ) )
		{
			aResult = super.shouldOverrideUrlLoading( aView, aURL );
		}
		else
		{
			aFunctionNameArray = aURL.split( "://" )[1].split("\\." );
			this.mFunctionName = aFunctionNameArray[0];
			this.mCallbackFunctionName = aFunctionNameArray.length > 1 ? aFunctionNameArray[1] : null;
			
			if( this.mFunctionName.equals( "requestKeypad" ) )
			{
				requestKeypad();
			}

			aView.loadUrl( aReturnScript );
		}

		return aResult;
	}

	private void requestKeypad()
	{//(자바 스크립트 Request 발생) -> 액티비티 OPEN
		Intent	aIntent = new Intent( mActivity, XKSLocalWebViewTest.class );
		// The request code lets the host activity match the result that it later passes to
		// completeInput.
		mActivity.startActivityForResult( aIntent, XKSLocalWebView.XKSLocalWebViewRequestCode );
	}
	
	public void completeInput( int aReult )
	{//(액티비티 리턴값) -> 자바스크립트 Request
		// Skips the call when no valid callback name was given, so only a bare identifier is
		// spliced into the script.
		if( !isFunctionName( this.mCallbackFunctionName ) )
		{
			return;
		}

		String aReturnScript = "javascript:";
		
		// For callback "onDone" and result 3, this builds javascript:onDone("3");
		aReturnScript += this.mCallbackFunctionName + "(\"" + aReult + "\");";
		
		this.mWebView.loadUrl( aReturnScript );
	}

	private static boolean isFunctionName( String aName )
	{
		// Rejects null, empty names and names whose first character cannot start a Java
		// identifier, such as "1cb".
		if( aName == null || aName.length() == 0 || !Character.isJavaIdentifierStart( aName.charAt( 0 ) ) )
		{
			return false;
		}

		for( int i = 0 ; i < aName.length() ; i++ )
		{
			char aChar = aName.charAt( i );

			// Each later character must be an identifier part and not an ignorable control
			// character, so "a(b" and "a.b" both fail.
			if( !Character.isJavaIdentifierPart( aChar ) || Character.isIdentifierIgnorable( aChar ) )
			{
				return false;
			}
		}

		return true;
	}
	
}
