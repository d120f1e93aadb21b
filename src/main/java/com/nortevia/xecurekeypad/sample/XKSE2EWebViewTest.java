package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.webconnect.XKSWebViewClient;

public class XKSE2EWebViewTest extends Activity
{
	private XKSWebViewClient mXKSWebViewClient = null;
	String edit_xcsurl="";

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		
		// Set the layout containing the WebView
		setContentView(R.layout.xks_e2e_webview_test);
		WebView aWebView = (WebView)findViewById(R.id.e2e_webview_page);
		
		// Set webView's client
		mXKSWebViewClient = new XKSWebViewClient(this);
		
        WebSettings webSettings = aWebView.getSettings();
        webSettings.setDefaultTextEncodingName("MS949");
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setBuiltInZoomControls(true);
        
        aWebView.clearCache(true);
        aWebView.setWebViewClient(mXKSWebViewClient);
        
        edit_xcsurl = getIntent().getStringExtra("edit_xcsurl");
		
		if(edit_xcsurl!= null&& !edit_xcsurl.equals("")){
			aWebView.loadUrl(edit_xcsurl+"/nortevia/demo/xk_e2e_webview.html");
	        
		}
	}
	
	// Called when the XKKeypadActivity returns the result code using setResult API
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		if(aRequestCode == XKConstants.XKKeypadRequestCode && aResultCode == RESULT_OK)
		{
			// If complete the keypad, the WebView client completes the E2E input.
			mXKSWebViewClient.completeE2EInput();
		}
		else if(aRequestCode == XKConstants.XKKeypadRequestCode && aResultCode == RESULT_CANCELED)
		{
			// If cancel the keypad, the WebView client cancels the input.
			mXKSWebViewClient.cancelInput();
		}
		else if(aRequestCode == XKConstants.XKKeypadRequestCode && aResultCode == XKConstants.XKKeypadError.MakeIndexError)
		{
			// Cannot create index error
			Toast.makeText(this, "인덱스 생성에 실패하였습니다." , Toast.LENGTH_SHORT).show();
		}
	}
}
