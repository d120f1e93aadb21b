/*
 * Drives a manual test screen for the XecureSmart API. One button block-encrypts the typed text,
 * sends it to a test server as a GET query and decrypts the reply. Another signs the text and
 * verifies the signature. An embedded WebView loads a test page that can call XecureSmart through
 * a JavaScript bridge. Each button shows a progress dialog, then hands its work method to
 * XCoreWrapperAsyncCaller by reflection; the work methods post view updates through runOnUiThread
 * and close the dialog when done.
 */
package com.nortevia.sample.test;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CSTestChild extends Activity {
	// Dialog Flags
	private static final int DIALOG_BLOCK_ENC = 0;
	private static final int DIALOG_SIGN_DATA = 1;

	// UI Element
	private EditText mMsgEV;
	private TextView mResultTv;
	private TextView mCipherMsg;
	private Button mTestBlockBtn;
	private Button mTestSignDataBtn;
	private TextView mTestVerifiedData;
	private WebView mTestWebView;

	// Message From EditText
	private String mMessage;

	// Encrypted, Decrypted
	private String mCipher = null;
	private String mDecipher = null;
	// Verified Data
	private String mVerifiedData;

	// X-SmartCore API
	private XecureSmart mXecureSmart;

	// ROOT CA
	private String mCaName = "Root CA,XecurePKI51 ca,cn=CA131000010,pki50ca,CA131000002Test,CA131000002,CA131000010,Nortevia CA 3.0,NorteviaCA,yessignCA,yessignCA-OCSP,signGATE CA,SignKorea CA,CrossCertCA,CrossCertCA-Test2,3280TestCAServer,NCASignCA,TradeSignCA,yessignCA-TEST,lotto test CA,NCATESTSign,SignGateFTCA,SignKorea Test CA,TestTradeSignCA,Nortevia Demo CA,mma ca,\ubcd1\ubb34\uccad \uc778\uc99d\uae30\uad00,MND CA,signGATE FTCA02,.ROOT.CA.KT.BCN.BU,CA974000001,setest CA,3280TestCAServer,CrossCertCA2";
	// Xgate Address
	private String mXgateAddr = "203.0.113.10:3028:3029";
	// Target URL & Path;
	private String mURL = "http://203.0.113.10:8888/xecuresmart";
	/**
	 * Used twice: as the path argument of BlockEncEx, and as the path appended to mURL for the
	 * HTTP request in testblockEnc.
	 */
	private String mPath = "/devuser/cstest/android_response_xml1.jsp";
	// MAKESIGN Option
	private int mOption = 0;
	// MAKESIGN DESC
	private String mDesc = "";

	private final int mPasswdTryLimit = 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_cs_child);
		// The test server and gateway addresses are settings (defaults: the fixed ones above).
		SharedPreferences aSettings = getSharedPreferences("cs_test", MODE_PRIVATE);
		mURL = aSettings.getString("url", mURL);
		mXgateAddr = aSettings.getString("xgate_addr", mXgateAddr);

		mMsgEV = (EditText) findViewById(R.id.test_msg_et);
		mResultTv = (TextView) findViewById(R.id.test_result_tv);
		mCipherMsg = (TextView) findViewById(R.id.test_cipher_msg_tv);
		mTestBlockBtn = (Button) findViewById(R.id.test_block_btn);
		mTestVerifiedData = (TextView) findViewById(R.id.test_verified_data);
		mTestSignDataBtn = (Button) findViewById(R.id.test_sign_data_btn);
		mXecureSmart = XecureSmart.getInstance();

		mTestBlockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				callBlockEncAsync();
			}
		});

		mTestSignDataBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				asyncSignData();
			}
		});
		// WebView setting
		mTestWebView = (WebView) findViewById(R.id.test_browser);
		// Runs after mURL has been read from preferences, because both the start page and the link
		// filter in TestBrowserViewClient are built from it.
		intializeWebSettings();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog aProgressDialog = null;
		// Each known flag gets an indeterminate, cancelable progress dialog; any other id falls
		// through and returns null.
		switch (id) {
		case DIALOG_BLOCK_ENC:
			aProgressDialog = new ProgressDialog(this);
			aProgressDialog.setMessage("\uc554\ud638\ud654 \ucc98\ub9ac\uc911\uc785\ub2c8\ub2e4.");
			aProgressDialog.setIndeterminate(true);
			aProgressDialog.setCancelable(true);
			aProgressDialog.show();
			break;
		case DIALOG_SIGN_DATA:
			aProgressDialog = new ProgressDialog(this);
			aProgressDialog.setMessage("\uc804\uc790\uc11c\uba85 \uc911\uc785\ub2c8\ub2e4.");
			aProgressDialog.setIndeterminate(true);
			aProgressDialog.setCancelable(true);
			aProgressDialog.show();
			break;
		}
		return aProgressDialog;
	}

	private void intializeWebSettings() {
		WebSettings webSettings = mTestWebView.getSettings();
		// Key point
		webSettings.setJavaScriptEnabled(true); // important
		webSettings.setBuiltInZoomControls(true);
		// XecureWeb Access
		mTestWebView.addJavascriptInterface(XecureSmart.getInstance(), "XecureWeb");
		// Links clicked in the page go through TestBrowserViewClient, which follows only those on
		// the same scheme, host and port as mURL.
		mTestWebView.setWebViewClient(new TestBrowserViewClient());
		mTestWebView.setScrollbarFadingEnabled(true);

		// The test page is resolved against mURL, so changing the url preference also moves this
		// page.
		mTestWebView.loadUrl(mURL + "/devuser/xs_test.jsp");
	}

	/**
	 * This is the work step of asyncSignData. It signs the typed text with SignDataCMS using the
	 * gateway, CA list, mOption and mDesc. It then passes the signed result to VerifySignedData
	 * and shows what comes back in mTestVerifiedData.
	 */
	private void testSignData() {
		XecureSmart aXecureSmart = XecureSmart.getInstance();
		EditText aMsgEV = (EditText) findViewById(R.id.test_msg_et);
		mData = aMsgEV.getText().toString();
		String aResult = aXecureSmart.SignDataCMS(mXgateAddr, mCaName, mData,
				mOption, mDesc, 3);
		Log.d("XecureSmart", "TestSignData Result::" + aResult);

		mVerifiedData = aXecureSmart.VerifySignedData(aResult, 0, "");
		// The view update is posted through runOnUiThread so it happens on the UI thread,
		// whichever thread XCoreWrapperAsyncCaller runs this method on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTestVerifiedData.setText(mVerifiedData);
			}
		});
		// Closes the dialog opened by asyncSignData. It is reached only if SignDataCMS and
		// VerifySignedData return without throwing.
		dismissDialog(DIALOG_SIGN_DATA);

	}

	private String mData = "";

	private void asyncSignData() {
		showDialog(DIALOG_SIGN_DATA);
		try {
			Method aMethod;
			// The work method is found by its exact name, so renaming testSignData makes this
			// lookup fail, and the failure is only logged.
			aMethod = CSTestChild.class.getDeclaredMethod("testSignData");

			// Pairs the Method with this activity as the object to invoke it on.
			XCoreWrapperAsyncParam aXCoreWrapperParam = new XCoreWrapperAsyncParam(
					aMethod, this);
			XCoreWrapperAsyncCaller aXCoreWrapperAsyncCaller = new XCoreWrapperAsyncCaller();
			aXCoreWrapperAsyncCaller.execute(aXCoreWrapperParam);
		} catch (NoSuchMethodException e) {
			Log.d("XecureSmart",
					"NoSuchMethodException in Asyncronous method");
		}
	}

	/**
	 * This is the work step of callBlockEncAsync. For example, typing hi gives the plain message
	 * abc=hi, which BlockEncEx encrypts for the GET method with the gateway, mPath and the CA
	 * list. The cipher is shown and sent to the server, and the server's reply is decrypted with
	 * BlockDec and shown in mResultTv.
	 */
	private void testblockEnc() {
		// "=" implies that a user wants to send his message to a server.
		mMessage = "abc=";
		// Append user's message.
		mMessage += mMsgEV.getText();
		// Encrypt with "GET" method.
		Log.d("CSTest", "Blocked before!!!!!!!!!!!!!");
		mXecureSmart = XecureSmart.getInstance();
		mCipher = mXecureSmart.BlockEncEx(mXgateAddr, mPath, mMessage, "GET",
				mCaName);
		Log.d("CSTest", "Blocked after!!!!!!!!!!!!!");
		Log.d("CSTest", "mCipher::" + mCipher);
		runOnUiThread(new Runnable() {
			public void run() {
				mCipherMsg.setText(mCipher);
			}
		});

		HttpClient aHttpclient = new DefaultHttpClient();
		try {
			// With cipher C the request is mURL + mPath + ?q= + URL-encoded C + &charset=utf8.
			// Encoding stops characters such as + and = inside C from being read as query syntax.
			String urlString = mURL + mPath + "?" + "q="
					+ URLEncoder.encode(mCipher) + "&" + "charset=utf8";
			HttpGet aHttpGet = new HttpGet(urlString);
			Log.d("CSTest", "Request::" + aHttpGet.getURI());

			// Create a response handler
			ResponseHandler<String> aResponseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for a 2xx status and otherwise throws
			// HttpResponseException, which is an IOException. An error status therefore skips
			// decryption and leaves mResultTv unchanged.
			String aResponseBody = aHttpclient.execute(aHttpGet,
					aResponseHandler);
			Log.d("CSTest", "Resposne Body:::" + aResponseBody);
			Log.d("CSTest", "----------------------------------------");
			// Trimming strips surrounding whitespace and line breaks from the server page before
			// the body is decrypted.
			mDecipher = mXecureSmart.BlockDec(mXgateAddr, aResponseBody.trim());
			// Shut down the connection.
			aHttpclient.getConnectionManager().shutdown();
			Log.d("CSTest", "mDecipher:::" + mDecipher);
			runOnUiThread(new Runnable() {
				public void run() {
					mResultTv.setText(mDecipher);
				}
			});
			Log.d("CSTest", "----------------------------------------");
			Log.d("CSTest", "mResultTv.getText()::" + mResultTv.getText());

		} catch (IOException e) {
			Log.d("XecureSmart", "IOException on http connection");
		} finally {
			// Runs both on success and after an IOException, so the dialog closes whether the
			// request completes or fails that way.
			dismissDialog(DIALOG_BLOCK_ENC);
			aHttpclient.getConnectionManager().shutdown();
		}
	}

	private void callBlockEncAsync() {
		showDialog(DIALOG_BLOCK_ENC);
		try {
			Method aMethod;
			// As in asyncSignData, the lookup depends on the exact name testblockEnc.
			aMethod = CSTestChild.class.getDeclaredMethod("testblockEnc");

			XCoreWrapperAsyncParam aXCoreWrapperParam = new XCoreWrapperAsyncParam(
					aMethod, this);
			XCoreWrapperAsyncCaller aXCoreWrapperAsyncCaller = new XCoreWrapperAsyncCaller();
			aXCoreWrapperAsyncCaller.execute(aXCoreWrapperParam);
		} catch (NoSuchMethodException e) {
			Log.d("XecureSmart",
					"NoSuchMethodException in Asyncronous method");
		}

	}

	private class TestBrowserViewClient extends WebViewClient {

		/**
		 * Returning true always stops the WebView from navigating by itself; a URL is loaded here
		 * only when its scheme and host (both compared case-insensitively) and its port match
		 * mURL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri aTarget = Uri.parse(url);
			Uri aBase = Uri.parse(mURL);
			if (aBase.getHost() != null
					&& aBase.getHost().equalsIgnoreCase(aTarget.getHost())
					&& aBase.getPort() == aTarget.getPort()
					&& String.valueOf(aBase.getScheme()).equalsIgnoreCase(aTarget.getScheme())) {
				view.loadUrl(url);
			}
			return true;
		}
	}
}
