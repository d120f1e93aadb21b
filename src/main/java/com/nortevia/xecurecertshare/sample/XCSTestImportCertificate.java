/*
 * Screen that connects to an XCS server, shows a 12-character authentication code in three boxes
 * and, when the button is pressed, downloads a certificate and key pair, then finishes with a
 * result code. onCreate resolves the server URL, loads a page from it in a WebView, and starts a
 * worker thread. That worker launches a second connect thread, polls a shared volatile flag, then
 * asks the new connection for the code. The certificate download reuses the connection object that
 * thread created, and both workers report back by posting to a Handler built on the UI thread. A
 * shared flag, aSetAlertDialog, lets only the first alert lead to moveBackScreenIntent, which
 * stops the workers, clears state and sets the result.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

public class XCSTestImportCertificate extends Activity {	
    String edit_xcsurl = "";
    String webURL = "";
	/**
	 * Default server address; onCreate may replace it with the stored setting or the intent extra.
	 */
	private String mURL = "http://203.0.113.10:8888/xcs";
	private String mAuthenticationcode = null;
    /**
     * Expected code length; settingAuthcode splits it into three groups of a third each, so 4
     * characters per box.
     */
    private final int mAuthenticationcodeLength = 12;
    /**
     * Set to 1 by the connect thread once XCSMobileDownload is built. It is volatile because the
     * authentication-code thread polls it from another thread, and moveBackScreenIntent reads it
     * to decide whether there is an object to release.
     */
    private volatile int mConnectServerResultFlag = 0;
    /**
     * 0 means no alert is pending; each path sets it to 1 before showing an alert, so only the
     * first failure or success reaches the user.
     */
    private int aSetAlertDialog = 0;
    private int mObjectRemoveFlag = 0;
    /**
     * Result kinds passed to ShowAlertDialog and on to moveBackScreenIntent, where they pick the
     * activity result.
     */
    private final int mGetEnticateCodeFail = 1;
    private final int mImportCertificateFail = 2;
    private final int mImportCertificateSuccess = 3;
    private int mResultFlag;    
    private String aAlerMessage = "";
    private String aProgressDialogMessage = "";
    private String aErrorMessage = "";
    
    private Thread mImportAuthenticationCodeThread;
    private Thread mImportCertificateThread;
    private Thread mConnectServerThread;
    /**
     * Created in ShowProgressDialog on the UI thread; worker threads post UI updates to it, so it
     * must exist before any post.
     */
    Handler mViewControlHandler;
    
    private ProgressDialog mProgressDialog;
    EditText mAuthenticationcodeView;    
    EditText edit_obj_xcsurl;
    private String mAuthenticationcode1;
    private String mAuthenticationcode2;
    private String mAuthenticationcode3;
    
    
    private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
	XCSError mError;
 
	
	/**
	 * Written by the connect thread and read by the other two workers, hence volatile.
	 */
	private volatile XCSMobileDownload mXCSMobileDownload = null;
	private XCSCertificate	  mXCSCertificate = null;
	
	final Context mImportCertificateActivity = this;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimportcertificate);
        
        Button aImportCertificatebutton = (Button)findViewById(R.id.ImportCertificatebutton);       
       
        mError = new XCSError();
        // The XCS server address is a setting (shared preferences "xcs", key "url"; default: the fixed one above).
        mURL = getSharedPreferences("xcs", MODE_PRIVATE).getString("url", mURL);
        // 여기서 입력한 XCS URL을 가져온다.
        edit_obj_xcsurl = (EditText) findViewById(R.id.edit_obj_xcsurl);
        // The extra wins over the stored setting, but only when non-empty; a null or "" extra
        // keeps the preference value and leaves the edit field unchanged.
        edit_xcsurl = getIntent().getStringExtra("edit_xcsurl");
        
        if(edit_xcsurl != null && (!edit_xcsurl.equals(""))){
        	mURL = edit_xcsurl;
        	edit_obj_xcsurl.setText(mURL);
        }
        // Both steps use mURL, so they must come after it is resolved. getAuthenticationCode also
        // creates the handler and starts the connection that getCertificate later depends on.
        printScreenWebView();
        getAuthenticationCode();
        aImportCertificatebutton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {			
				getCertificate();
			}
		});
    }
    @Override
    public void onConfigurationChanged(Configuration config) {  
    super.onConfigurationChanged(config);
    }
    
    public void onBackPressed() {
    	// Back is treated as cancellation: flag 0 gives RESULT_CANCELED.
    	moveBackScreenIntent(0);
	}
    
    private void printScreenWebView() {
		WebView aWeb = (WebView) findViewById(R.id.ImportCertificate_WebView);

		aWeb.getSettings().setJavaScriptEnabled(true);

		webURL = mURL + "/XCSImportCertificate.html";
		aWeb.loadUrl(webURL);
		aWeb.setWebViewClient(new WebViewClientClass());
	}
    
	private class WebViewClientClass extends WebViewClient {
		/**
		 * Keeps every followed link inside this WebView instead of handing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	private void moveBackScreenIntent(int pResultFlag) {
			if (mImportAuthenticationCodeThread != null
					&& mImportAuthenticationCodeThread.isAlive()) {
				mImportAuthenticationCodeThread.interrupt();
			}
			if (mImportCertificateThread != null
					&& mImportCertificateThread.isAlive()) {
				mImportCertificateThread.interrupt();
			}			
			if(mConnectServerThread != null
					&& mConnectServerThread.isAlive()){
				mConnectServerThread.interrupt();
			}			
			// Releases only when the connect thread succeeded; otherwise mXCSMobileDownload may
			// still be null.
			if(mConnectServerResultFlag == 1)
			{
				mXCSMobileDownload.releaseObject();
			}
			mXCSMobileDownload = null;
			mXCSCertificate = null;
			mCertificateDER = null;
			mKeyDER = null;
			mKMCertificateDER = null;
			mKMKeyDER = null;
			System.gc();	
			Intent aIntent = getIntent();
			// Maps the flag: 1 (code fetch failed) gives 100000, 2 (certificate failed) gives
			// 12000, 3 (success) gives RESULT_OK with the launching intent, and 0 (back) gives
			// RESULT_CANCELED; any other value sets no result here.
			if (pResultFlag == 1) {
				setResult(100000);				
			} else if (pResultFlag == 2) {
				setResult(12000);
			} else if (pResultFlag == 3) {
				setResult(RESULT_OK, aIntent);				
			} else if (pResultFlag == 0) {				
				setResult(RESULT_CANCELED, aIntent);
			}
			finish();
	}
	
	private void settingAuthcode(String pAuthenticationcode) {
		// Appends characters one at a time and stores a group after every fourth. For example,
		// "ABCDEFGHIJKL" yields "ABCD", "EFGH" and "IJKL". The caller passes only 12-character
		// codes, so all three groups are filled.
		int j = 0;
		String aTempKey = "";
		for (int i = 1; i <= pAuthenticationcode.length(); i++) {
			aTempKey = aTempKey + pAuthenticationcode.charAt(i - 1);
			if ((i % (mAuthenticationcodeLength / 3)) == 0 && i != 0) {
				if (j == 0)
					mAuthenticationcode1 = aTempKey;
				if (j == 1)
					mAuthenticationcode2 = aTempKey;
				if (j == 2)
					mAuthenticationcode3 = aTempKey;
				aTempKey = "";
				j++;
			}
		}
	}
	
	private void printScreenAuthCode() {
		// Posted to the handler because this is called from a worker thread; each box is made
		// read-only before its group is set.
		mViewControlHandler.post(new Runnable() {		
			public void run() {
				try {
					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import1);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode1);
		
					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import2);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode2);
		
					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Import3);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode3);
				} catch (Exception e) {
					Log.d("XecureCertShare", "Fail to print screen authentication code.");
				}
	         }
		});
	}
	
	private void ShowProgressDialog(String pProgressDialogMessage) {
		// Builds the handler on the calling thread, the UI thread when called from
		// getAuthenticationCode, and replaces any earlier handler on each call. The dialog is
		// created only if none exists and cannot be cancelled by the user.
		mViewControlHandler = new Handler();		
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(XCSTestImportCertificate.this,
					"Waiting", pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	 private void ShowAlertDialog(final String pAlertMessage, final int pResultFlag) {
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			aAlerMessage = pAlertMessage;
			// Failure alerts get the library's last error code appended on a new line; the success
			// text is shown as is.
			if(pResultFlag != mImportCertificateSuccess)
			{	
				aAlerMessage = aAlerMessage + '\n';
				aAlerMessage = aAlerMessage + "Result : " + mError.getLastErrorCode();
			}
			mViewControlHandler.post(new Runnable() {
				public void run() {
					try {
						AlertDialog.Builder localBuilder = new AlertDialog.Builder(
								mImportCertificateActivity);
						// The alert cannot be dismissed without its button, so the only way out is
						// moveBackScreenIntent with the same flag.
						localBuilder.setCancelable(false).setMessage(aAlerMessage).setPositiveButton("확인",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										moveBackScreenIntent(pResultFlag);
									}
								}).show();
					} catch (Exception e) {
						Log.d("XecureCertShare", "Exception in alert dialog progress.");
					}
				}
			});
		}
	
	
	protected void getAuthenticationCode() {		
		aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		mImportAuthenticationCodeThread = new Thread(new Runnable() {			
			public void run() {				
				try {
					// Counts one-second waits; with the initial 500 ms sleep this gives the
					// connect thread about 4.5 seconds.
					int mConnectServerCheckTimer = 0;
					connectServerThread();
					Thread.sleep(500);
					if (mConnectServerResultFlag != 1) {
						// Trace with no connection: passes i=0 to 2 each sleep 1 s and raise the
						// timer to 1, 2 and 3. At i=3 the timer is 3, so after its sleep the
						// failure alert is shown. A connection seen at the start of any pass
						// fetches the code and breaks out.
						for (int i = 0; i <= 3; i++) {
							if (mConnectServerResultFlag == 1) {
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								break;
							} else {
								if (mConnectServerCheckTimer <= 3) {
									Thread.sleep(1000);
								}
								if (mConnectServerCheckTimer == 3) {
									if (aSetAlertDialog == 0) {
										mConnectServerCheckTimer = 0;
										aSetAlertDialog = 1;
										aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
										mResultFlag = mGetEnticateCodeFail;
										ShowAlertDialog(aErrorMessage, mResultFlag);
									}
								}
								mConnectServerCheckTimer++;
							}
						}
					}					
					else {
						mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
					}
				} catch (Exception e) {
					// Any exception, such as one from getAuthenticateCode, becomes the same
					// failure alert unless one is already shown.
					if (aSetAlertDialog == 0) {
						aSetAlertDialog = 1;
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
				// Skipped when an alert already fired; otherwise the code must be non-null and
				// exactly 12 characters to be displayed.
				if (aSetAlertDialog == 0) {
					aSetAlertDialog = 1;
					if(mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}				
					if (mAuthenticationcode == null) {
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					} else if (mAuthenticationcode.length() == mAuthenticationcodeLength) {
						settingAuthcode(mAuthenticationcode);
						printScreenAuthCode();
						// Reopens the guard so the later certificate result can raise its own
						// alert.
						aSetAlertDialog = 0;						
					} else {
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
			}
		});
		mImportAuthenticationCodeThread.start();
	}
	
	protected void connectServerThread() {
		mConnectServerThread = new Thread(new Runnable(){
			public void run() {
				try {
					// If the constructor throws, the flag stays 0 and the polling thread reports
					// failure after its waits.
					mXCSMobileDownload = new XCSMobileDownload(mURL);
					mConnectServerResultFlag = 1;
				} catch (Exception e) {
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}				
		});
		mConnectServerThread.start();
	}
	
	protected void getCertificate() {		
		aProgressDialogMessage = "인증서를 가져오는 중입니다.";	
		// Unlike the authentication-code dialog, this one can be cancelled by the user.
		mProgressDialog = ProgressDialog.show(XCSTestImportCertificate.this, "Waiting",
				aProgressDialogMessage, true, true);	
		mImportCertificateThread = new Thread(new Runnable() {			
			public void run() {
				try {
					mXCSCertificate = new XCSCertificate();
					// Depends on the connection made during getAuthenticationCode; if it is still
					// null, the resulting exception is caught below and reported as a failure with
					// flag 2.
					mXCSCertificate = mXCSMobileDownload.getCertificate();
					String aSerialAsString = mXCSCertificate.getSerialAsString(); // BigNum String 형태의 인증서 Serial Number
				    String aIssuerRDN = mXCSCertificate.getIssuerRDN();    // 인증서 IssuerRDN
				    Log.d("XecureCertShare", "[Import Certificate] Serial : " + aSerialAsString);
				    Log.d("XecureCertShare", "[Import Certificate] IssuerRDN : " + aIssuerRDN);
					mCertificateDER = mXCSCertificate.getCertificateDER();
					mKeyDER = mXCSCertificate.getKeyDER();
					mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
					mKMKeyDER = mXCSCertificate.getKMKeyDER();
					// Counts as success when either pair is complete. Certificate and key present
					// means success. A missing certificate with both KM parts present also means
					// success. If both pairs are incomplete, the result is failure with flag 2.
					if (mCertificateDER == null || mKeyDER == null) {
						if (mKMCertificateDER == null || mKMKeyDER == null) {
							if (aSetAlertDialog == 0) {
								aSetAlertDialog = 1;
								aErrorMessage = "인증서 가져오기에 실패하였습니다.";
								mResultFlag = mImportCertificateFail;
								ShowAlertDialog(aErrorMessage, mResultFlag);
							}
						} else {
							mObjectRemoveFlag = 1;
							if (aSetAlertDialog == 0) {
								aSetAlertDialog = 1;							
								String aSubjectRDN = mXCSCertificate.getSubjectRDN();
								aErrorMessage = aSubjectRDN + "\n";
								aErrorMessage = aErrorMessage + " 인증서 가져오기에 성공하였습니다.";
								mResultFlag = mImportCertificateSuccess;
								ShowAlertDialog(aErrorMessage, mResultFlag);
							}
						}
					} else {
						mObjectRemoveFlag = 1;
						if (aSetAlertDialog == 0) {
							aSetAlertDialog = 1;
							String aSubjectRDN = mXCSCertificate.getSubjectRDN();							
							aErrorMessage =  aSubjectRDN + "\n";
							aErrorMessage = aErrorMessage + " 인증서 가져오기에 성공하였습니다.";
							mResultFlag = mImportCertificateSuccess;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
				} catch (Exception e) {
					// Any exception during the download or while reading the certificate fields
					// ends in the same failure alert, unless an alert is already shown.
					if (aSetAlertDialog == 0) {
						aSetAlertDialog = 1;
						aErrorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);	
					}
				}
			}
		});
		
		mImportCertificateThread.start();
	}
}
