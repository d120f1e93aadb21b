package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.webconnect.XKSLocalWebViewClient;

public class XKSLocalWebView extends Activity
{
	// The request code for the XKSLocalWebViewTest activity result
	public static final int XKSLocalWebViewRequestCode = 70010;
	// The result key for getting the XKSLocalWebViewTest returned result
	public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
	private XKSLocalWebViewClient mXKSLocalWebViewClient = null;
	String edit_xcsurl="";
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		// Set the layout containing the WebView
		setContentView(R.layout.xks_local_webview);
		WebView aWebView = (WebView)findViewById(R.id.local_webview_page);

		// Set the WebView's Client
		mXKSLocalWebViewClient = new XKSLocalWebViewClient(this);

		WebSettings webSettings = aWebView.getSettings();
        webSettings.setDefaultTextEncodingName("MS949");
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setBuiltInZoomControls(true);
        
        aWebView.clearCache(true);
        aWebView.setWebChromeClient(new WebChromeClient());
        aWebView.setWebViewClient(mXKSLocalWebViewClient);
		
		edit_xcsurl = getIntent().getStringExtra("edit_xcsurl");

        aWebView.loadUrl(edit_xcsurl+"/nortevia/demo/xk_local_webview.html");
	}
	
	// Called when the XKSLocalWebViewTest returns the result code using setResult API
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		// When the LocalWebViewTest activity complete, the request code is XKSLocalWebViewRequestCode and the result code is ok.
		if(aRequestCode == XKSLocalWebViewRequestCode && aResultCode == Activity.RESULT_OK)
		{
			int aResult = aData.getIntExtra(XKSLocalWebViewResultKey, 0);
			
			mXKSLocalWebViewClient.completeInput(aResult);
		}
	}
}
