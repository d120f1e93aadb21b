/*
 * Shows the home page from EnvironmentConfig in a web view and maps five toolbar buttons to
 * navigation or to the certificate manager. The activity is the listener for all five, and onClick
 * tells them apart by view id.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;

/**
 * The SDK's main screen: a web view on EnvironmentConfig.mHomeUrl with a toolbar (back, forward,
 * home, refresh, certificate manager).
 */
public class TBrowser extends Activity implements View.OnClickListener {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);
		mWebView = (WebView) findViewById(R.id.browser);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside this view and are not handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		// Each id here needs a branch in onClick, or its button does nothing.
		for (int aId : new int[] { R.id.xbrowser_toolbar_backward, R.id.xbrowser_toolbar_forward,
				R.id.xbrowser_toolbar_home, R.id.xbrowser_toolbar_refresh, R.id.xbrowser_toolbar_client_sm })
			findViewById(aId).setOnClickListener(this);
		mWebView.loadUrl(EnvironmentConfig.mHomeUrl);
	}

	public void onClick(View pView) {
		int aId = pView.getId();
		// Back and forward act only when the history allows it; otherwise no later branch matches
		// and the click is ignored.
		if (aId == R.id.xbrowser_toolbar_backward && mWebView.canGoBack())
			mWebView.goBack();
		else if (aId == R.id.xbrowser_toolbar_forward && mWebView.canGoForward())
			mWebView.goForward();
		else if (aId == R.id.xbrowser_toolbar_home)
			mWebView.loadUrl(EnvironmentConfig.mHomeUrl);
		else if (aId == R.id.xbrowser_toolbar_refresh)
			mWebView.reload();
		else if (aId == R.id.xbrowser_toolbar_client_sm)
			startActivity(new Intent(this, XecureSmartCertMgr.class));
	}
}
