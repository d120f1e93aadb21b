/*
 * Runs one certificate export to an XCS server. On start it shows the server's export page in a
 * WebView, connects in the background and fetches a 12-character authentication code, which it
 * displays in three groups of four. The export button then uploads the certificate and key DER
 * bytes from the launch intent with the intent's password. Worker threads do the network work and
 * report back through a Handler made on the UI thread, sharing volatile flags. Every alert's OK
 * button, and Back, end in moveBackScreenIntent, which releases objects, sets the result and
 * finishes.
 */
package com.nortevia.xecure.ui.xcs;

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
import com.nortevia.xecurecertshare.client.XCSMobileUpload;
import com.nortevia.xecurecertshare.util.XCSError;

public class XecureSmartCertMgrExportWithXCS extends Activity {
	 public final static int mXecureSmartCertMgrExportID = 99111;
     
	 EditText edit_obj_xcsurl;
	 String edit_xcsurl="";
	 String webURL="";
	
	 private String mURL = "https://203.0.113.1:8888/xcs";
	 
	 private XCSCertificate mXCSCertificate = null; 
	 /**
	  * Written by the connect thread and read by the other workers, so it is volatile; it stays
	  * null if construction fails.
	  */
	 private volatile XCSMobileUpload mXCSMobileUpload = null;
	 private byte[] mPassword = null;
	 private String mAuthenticationcode = null;
	 /**
	  * A fetched code of any other length is treated as a failure.
	  */
	 private final int mAuthenticationcodeLength = 12;
	 
	 /**
	  * Set to 1 only after mXCSMobileUpload is assigned, so a thread that sees 1 also sees the
	  * client.
	  */
	 private volatile int mConnectServerResultFlag = 0;
	 
	 private String aCertificateDERString = null;
	 private String aKeyDERString = null;
	 private String aKMCertificateDERString = null;
	 private String aKMKeyDERString = null;
	 
	 private byte[] mCertificateDER = null;
	 private byte[] mKeyDER = null;
	 private byte[] mKMCertificateDER = null;
	 private byte[] mKMKeyDER = null;
	 
	 XCSError mError;
	 
	 EditText mAuthenticationcodeView;
	 private String mAuthenticationcode1;
	 private String mAuthenticationcode2;
	 private String mAuthenticationcode3;
	 
	 private ProgressDialog mProgressDialog;
	 
	 /**
	  * Guard so that at most one alert is open: 1 while an alert is pending, 0 when another may be
	  * shown.
	  */
	 private int aSetAlertDialog = 0;
	 /**
	  * Set to 1 once an XCSCertificate exists, so moveBackScreenIntent knows it must release it.
	  */
	 private int mObjectRemoveFlag = 0;
	 
	 /**
	  * Values 1 to 3 pass through ShowAlertDialog to moveBackScreenIntent and choose the activity
	  * result.
	  */
	 private final int mGetEnticateCodeFail    			  = 1;
	 private final int mExportCertificateFail       		  = 2;
	 private final int mExportCertificateSuccess             = 3;
	 private int mResultFlag;
	 
	 private String aAlerMessage = "";
	 private String aErrorMessage = "";
	 private String aProgressDialogMessage = "";
	 
	 /**
	  * Created in ShowProgressDialog, so that method must run on the UI thread before any post to
	  * this handler.
	  */
	 Handler mViewControlHandler;
	 
	 private Thread mExportAuthenticationCodeThread;
	 private Thread mConnectServerThread;
	 private Thread mExportCertificateThread;
	 
	 /**
	  * Used as the dialog context inside the posted Runnable, where this would be the Runnable.
	  */
	 final Context mExportCertificateActivity = this;

	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.crypto_export_cert_window_xcs);
			
			Button aCheckResultButton             = (Button)findViewById(R.id.ExportCertificatebutton);
			
			mError = new XCSError();
			Intent aIntent = getIntent();
			// The XCS server address is a setting (shared preferences "xcs", key "url"; default: the fixed one above).
			mURL = getSharedPreferences("xcs", MODE_PRIVATE).getString("url", mURL);
			
			edit_obj_xcsurl = (EditText) findViewById(R.id.edit_obj_xcsurl);
			edit_xcsurl = aIntent.getStringExtra("edit_xcsurl");
			// An intent URL wins over the stored one, but only if non-empty; it must be settled
			// before printScreenWebView builds the page address.
			if(edit_xcsurl != null && !edit_xcsurl.equals("")){
				mURL = edit_xcsurl;
				edit_obj_xcsurl.setText(mURL);
			}
			
			mPassword = (byte[]) aIntent.getByteArrayExtra("password_key");
			printScreenWebView();
			
			mCertificateDER = (byte[]) aIntent.getByteArrayExtra("mCertificateDER");
			mKeyDER = (byte[]) aIntent.getByteArrayExtra("mKeyDER");
			
			mKMCertificateDER = (byte[]) aIntent.getByteArrayExtra("mKMCertificateDER");
			mKMKeyDER = (byte[]) aIntent.getByteArrayExtra("mKMKeyDER");
			
			// The code fetch starts at once, before the user presses export.
			getAuthenticationCode();
			
			aCheckResultButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exportCertificate();
				}
			});
		}
	    
	    @Override
	    public void onConfigurationChanged(Configuration config)
	    {
	    	super.onConfigurationChanged(config);
	    	return;
	    }
	    
	    private void printScreenWebView(){
	    	WebView aWeb = (WebView) findViewById(R.id.ExportCertificate_WebView);
	    	aWeb.getSettings().setJavaScriptEnabled(true);
	    	
	    	webURL = mURL + "/XCSExportCertificate.html";
	    	aWeb.loadUrl(webURL);
	    	aWeb.setWebViewClient(new WebViewClientClass()); 
	    }
	    
	    @Override
	    public void onBackPressed() 
		{		
			moveBackScreenIntent(0);
		}

		/**
		 * The flag is 0 for Back, 1 or 2 for a failure, 3 for success.
		 */
		private void moveBackScreenIntent(int pResultFlag) {
			
			// The upload client is released only if it was built, and the certificate only if one
			// was created.
			if(mConnectServerResultFlag == 1){
				mXCSMobileUpload.releaseObject();
			}
			if(mObjectRemoveFlag == 1){
				mXCSCertificate.releaseObject();
			}
			if(mExportAuthenticationCodeThread !=null  
					&& mExportAuthenticationCodeThread.isAlive()){
				mExportAuthenticationCodeThread.interrupt();
			}
			
			if(mConnectServerThread !=null  
					&& mConnectServerThread.isAlive()){
				mConnectServerThread.interrupt();
			}
			
			if(mExportCertificateThread !=null  
					&& mExportCertificateThread.isAlive()){
				mExportCertificateThread.interrupt();
			}
			
			// Dropping the references and key material before finishing lets the DER arrays be
			// collected.
			mXCSMobileUpload = null;
			mXCSCertificate = null;
			
			mCertificateDER = null;
			mKeyDER = null;
			mKMCertificateDER = null;
			mKMKeyDER = null;
			System.gc();
			    
			Intent aIntent = getIntent();
			
			// Success returns -1, which is Activity.RESULT_OK, with the extra; Back returns 0,
			// RESULT_CANCELED.
			if(pResultFlag == 1 ){
				setResult(100000);
			} else if(pResultFlag == 2 ){
				setResult(11000);	
			} else if(pResultFlag == 3 ){
				aIntent.putExtra("xecure_smart_result_key", "-1");
				setResult(-1, aIntent);
			} else if (pResultFlag == 0){
				setResult(0,aIntent);
			}
			finish();
		}
		
		/**
		 * Splits the code into groups of four characters. For example, ABCD1234WXYZ gives ABCD,
		 * 1234 and WXYZ. Only the first three groups are kept, and a trailing part shorter than
		 * four is dropped.
		 */
		private void settingAuthcode(String pAuthenticationcode){
			String aTempKey = "";
			int j=0;
				for(int i=1; i<=pAuthenticationcode.length(); i++)
				{
					aTempKey += pAuthenticationcode.charAt(i-1);
					if(i%4 == 0)		// 4 자씩 나눠서 문자열에 저장
					{
						if(i==0);
						else{
							if(j==0) mAuthenticationcode1 = aTempKey;
							if(j==1) mAuthenticationcode2 = aTempKey;
							if(j==2) mAuthenticationcode3 = aTempKey;
							aTempKey = "";
							j++;
						}
					}
				}
		}
		
		private void printScreenAuthCode() {
			// Posted because this runs on the code-fetch worker thread, and views may only be
			// changed on the UI thread.
			mViewControlHandler.post(new Runnable() {
				public void run() {
					try {
					    mAuthenticationcodeView   = (EditText)findViewById(R.id.GetAuthenticationcode_Export1);
					    mAuthenticationcodeView.setFocusable(false);
					    mAuthenticationcodeView.setClickable(false);
					    mAuthenticationcodeView.setTextSize(24);
					    mAuthenticationcodeView.setText(mAuthenticationcode1);
				  
					    mAuthenticationcodeView   = (EditText)findViewById(R.id.GetAuthenticationcode_Export2);
					    mAuthenticationcodeView.setFocusable(false);
					    mAuthenticationcodeView.setClickable(false);
					    mAuthenticationcodeView.setTextSize(24);
					    mAuthenticationcodeView.setText(mAuthenticationcode2);
					  
					    mAuthenticationcodeView   = (EditText)findViewById(R.id.GetAuthenticationcode_Export3);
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
			// The handler binds to the calling thread, which is the UI thread here. A second call
			// keeps any dialog already showing.
			mViewControlHandler = new Handler();
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(this, "Waiting", pProgressDialogMessage,
						true, false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		}
		
		private void ShowAlertDialog(String pAlertMessage, final int pResultFlag) {
			
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			aAlerMessage = pAlertMessage;
		    // Failure messages get the library's last error code appended; success (flag 3) shows
		    // only the message.
		    if(pResultFlag != 3 ) aAlerMessage += '\n' + "Result : " + mError.getLastErrorCode(); 

			mViewControlHandler.post(new Runnable() {
				public void run() {
					try {
						new AlertDialog.Builder(mExportCertificateActivity).setCancelable(false)
								.setMessage(aAlerMessage)
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {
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
		protected void getAuthenticationCode(){
				aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
				ShowProgressDialog(aProgressDialogMessage);
				
				mExportAuthenticationCodeThread = new Thread(new Runnable() {
					public void run() {
					
					try {
						int mConnectServerCheckTimer = 0;
						connectServerThread();
						// Gives the connect thread half a second before polling.
						Thread.sleep(500);
						if(mConnectServerResultFlag != 1){
							// Polls up to four times, one second apart. If the timer reaches 3
							// without a connection, the failure alert is shown after about 4.5
							// seconds in total, and the loop ends.
							for(int i = 0 ; i <= 3 ; i++ ){
								if(mConnectServerResultFlag == 1 ){
									mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
									break;
								}
								if(mConnectServerCheckTimer <=3 ){
									Thread.sleep(1000);
								}
								if(mConnectServerCheckTimer == 3 && aSetAlertDialog == 0){
									mConnectServerCheckTimer = 0;
									aSetAlertDialog = 1;
									aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
									mResultFlag = mGetEnticateCodeFail;
									ShowAlertDialog(aErrorMessage, mResultFlag);
								}
								mConnectServerCheckTimer++;
							}
							
						 } else {
							 mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
						 } 
					} catch (Exception e) {
						if (aSetAlertDialog == 0) {
							aSetAlertDialog = 1;
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							mResultFlag = mGetEnticateCodeFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
					
					// Runs only if no alert was raised above.
					if (aSetAlertDialog == 0) {
						aSetAlertDialog = 1;
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					   if(mAuthenticationcode == null) { 
						   aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						   mResultFlag = mGetEnticateCodeFail;
						   ShowAlertDialog(aErrorMessage, mResultFlag);
					   } else if (mAuthenticationcode.length() == mAuthenticationcodeLength) {

							settingAuthcode(mAuthenticationcode);
							printScreenAuthCode();
							// Resets the guard so the later export can show its own result alert.
							aSetAlertDialog = 0;
						} else {
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							mResultFlag = mGetEnticateCodeFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
				  }
				});
				mExportAuthenticationCodeThread.start();		
			}
		
			/**
			 * Builds the upload client off the UI thread. On failure it only logs, the flag stays
			 * 0, and the poller above reports the failure.
			 */
			protected void connectServerThread(){
			    
				mConnectServerThread = new Thread( new Runnable(){
			    	public void run(){
			    		try{
			    			
			    			mXCSMobileUpload = new XCSMobileUpload(mURL);
			    			mConnectServerResultFlag = 1;
			    			
				        } catch (Exception e) {
				        	Log.d("XecureCertShare", "Fail to connect thread.");
						}
			      }
			   });
				mConnectServerThread.start();	
		 }
			
			protected void exportCertificate(){
				
				aProgressDialogMessage = "인증서를 내보내는 중입니다.";
				// Unlike the first dialog, this one can be cancelled.
				mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage, true, true);
				
				mExportCertificateThread = new Thread(new Runnable() {
				public void run() {
				   try {
					    
					    mXCSCertificate = new XCSCertificate();
						mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);

						if( mXCSCertificate!= null) mObjectRemoveFlag = 1;
						// A return of 0 means success. The byte password becomes a String in the
						// platform default charset.
						int aResult = mXCSMobileUpload.exportCertificate(new String(mPassword),mXCSCertificate);
					    if(aResult != 0 )
						{
					    	aSetAlertDialog = 1;
							aErrorMessage = "인증서 내보내기에 실패하였습니다.";
							mResultFlag = mExportCertificateFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
							
						}else if( aSetAlertDialog == 0){
							aSetAlertDialog = 1; 
							aErrorMessage = mXCSCertificate.getSubjectRDN() 
					        		+'\n'+ "내보내기에 성공하였습니다." +'\n'+
									 "이제 PC에서 인증서 가져오기 동작을 수행해 주세요.";
							mResultFlag = mExportCertificateSuccess;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
						} catch (Throwable e) {
							aSetAlertDialog = 1;
							aErrorMessage = "인증서 내보내기에 실패하였습니다.";
							mResultFlag = mExportCertificateFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
				   }
				});
				mExportCertificateThread.start();		
			}
			
			/**
			 * Returning true after loadUrl keeps every link opened by the page inside this WebView
			 * rather than in another app.
			 */
			private class WebViewClientClass extends WebViewClient{ 
				 
				@Override 
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   view.loadUrl(url);  
                   return true;  
				} 
		 }
}
