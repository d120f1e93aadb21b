/*
 * Intercepts WebView URLs that use the xecurekeypad scheme and parses each one with a fresh
 * XKSWebRequest. "Keypad" requests go to an XKSWebKeypad, which returns a script to load back into
 * the page. Other URLs get the default WebViewClient handling. The completion methods push the
 * keypad's later result script into the WebView saved from the last intercepted URL.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.xecurekeypad.sample.XKSWebKeypad;

public class XKSWebViewClient extends WebViewClient
{

	private WebView  		mWebView  		 = null;
	private XKSWebRequest 	mXKSWebRequest 	 = null;
	private XKSWebKeypad 	mXKSWebKeypad 	 = null;
	private Activity 		mActivity 		 = null;
	

	public XKSWebViewClient( Activity aActivity )
	{
		this.mActivity = aActivity; 
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView aView, String aURL )
	{
		boolean		aResult 			= true;
		String		aReturnScript 		= null;

		this.mWebView = aView;

		this.mXKSWebRequest = new XKSWebRequest( aURL );

		if( this.mXKSWebRequest.checkXKScheme() != 0 )
		{
			aResult = super.shouldOverrideUrlLoading( aView, aURL );
		}
		else
		{

			if( this.mXKSWebRequest.parseWebRequest() != 0 )
			{
				// Returning false lets the WebView load a URL that matched the scheme but failed
				// to parse.
				aResult = false;
			}
			else
			{
				String aClassName = this.mXKSWebRequest.getClassName();

				if( aClassName.equals( "Keypad" ) )
				{
					this.mXKSWebKeypad = new XKSWebKeypad( this.mActivity );
					aReturnScript = this.mXKSWebKeypad.executeFunction( this.mXKSWebRequest );
				}

				aView.loadUrl( aReturnScript );

			}

		}

		return aResult;
	}

	/**
	 * These three methods use the keypad object created by the last "Keypad" request, so they must
	 * follow one.
	 */
	public void completeInput()
	{
		String aReturnScript = this.mXKSWebKeypad.completeInput();
		this.mWebView.loadUrl( aReturnScript );
	}

	public void completeE2EInput()
	{
		String aReturnScript = this.mXKSWebKeypad.completeE2EInput();
		this.mWebView.loadUrl( aReturnScript );
	}

	public void cancelInput()
	{
		String aReturnScript = this.mXKSWebKeypad.cancelInput();
		this.mWebView.loadUrl( aReturnScript );

	}

}
