/*
 * Fetches a 12-character authentication code from an XCS server, shows it in three read-only
 * boxes, and on a button press downloads a certificate and private key and passes them to CertMgr
 * for import. onCreate reads the server URL, loads a page from that server into a WebView, then
 * starts getAuthenticationCode, which starts connectServerThread and polls
 * mConnectServerResultFlag until the XCSMobileDownload exists. Worker threads share the download
 * object, the DER arrays and the flags, and report through ShowAlertDialog, which posts to
 * mViewControlHandler. Every alert's button calls moveBackScreenIntent, which stops the threads,
 * releases the download object and finishes with a result code.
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
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;

public class XecureSmartCertMgrCopyWithXCS extends Activity{
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
/**
 * 		Declare View
 */
	Handler mViewControlHandler;
	EditText mAuthenticationcodeView;
/**
 * 		Declare Path	
 */
	private String mURL = "http://203.0.113.10:8888/xcs";
	/**
	 * Full page address, built in printScreenWebView from mURL plus the page name.
	 */
	String webURL ="";

/**
 * 		Declare Authentication Code
 */
	private String mAuthenticationcode = null;
	/**
	 * The server code must be exactly this long; settingAuthcode splits it into three groups of
	 * four characters.
	 */
	private final int mAuthenticationcodeLength  = 12;
	/**
	 * These three groups are filled by settingAuthcode and shown one per EditText by
	 * printScreenAuthCode.
	 */
	private String mAuthenticationcode1;
	private String mAuthenticationcode2;
	private String mAuthenticationcode3;

/**
 * 		Declare Thread
 */
	private Thread mImportAuthenticationCodeThread;
	private Thread mImportCertificateThread;
	private Thread mConnectServerThread;
	
	/**
	 * Set to 1 by the connect thread once the XCSMobileDownload constructor returns. The polling
	 * loop reads it, and so does moveBackScreenIntent to decide whether releaseObject may be
	 * called.
	 */
	private int mConnectServerResultFlag =0;
	/**
	 * 0 means no alert has been shown yet. Each path sets it to 1 before showing an alert, so an
	 * earlier alert blocks later ones. A successful code display resets it to 0 so that
	 * getCertificate can still report its result.
	 */
	private int aSetAlertDialog = 0;
	private int mObjectRemoveFlag = 0;
	
	/**
	 * These values go to ShowAlertDialog and then moveBackScreenIntent, which maps 1 to result
	 * 100000, 2 to 12000 and 3 to RESULT_OK.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mImportCertificateFail = 2;
	private final int mImportCertificateSuccess = 3;
	
	private String aAlerMessage = "";
	private String aProgressDialogMessage = "";
	private String aErrorMessage ="";
	private int mResultFlag;
	
	/**
	 * These arrays are filled from the downloaded XCSCertificate and set back to null in
	 * moveBackScreenIntent.
	 */
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
/**
 * 		Declare Object
 */
    final Context mImportCertificateActivity = this;
	private ProgressDialog mProgressDialog;
	private XCSMobileDownload mXCSMobileDownload = null;
	private XCSCertificate mXCSCertificate = null;
	XCSError mError;
	
 /** Called when the activity is first created. */
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.crypto_xecure_smart_cert_import_xcs);
       // The XCS server address is a setting (shared preferences "xcs", key "url"; default: the fixed one above).
       mURL = getSharedPreferences("xcs", MODE_PRIVATE).getString("url", mURL);
       
       Button aImportCertificatebutton = (Button) findViewById(R.id.ImportCertificatebutton);
       mError = new XCSError();    
       
       // ShowProgressDialog, called inside getAuthenticationCode, creates mViewControlHandler on
       // this UI thread before the worker starts, so the worker's later posts run on the main
       // thread.
       printScreenWebView();
       getAuthenticationCode(); 
       
       aImportCertificatebutton.setOnClickListener(new View.OnClickListener() 
       {  
    	   public void onClick(View v)
    	   {
    		   // If the connection has not yet produced mXCSMobileDownload, the call inside the
    		   // worker throws, and the catch there shows the failure alert.
    		   getCertificate();
    	   }
       });
       
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
			super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onBackPressed() 
    {
        // Flag 0 finishes with RESULT_CANCELED after the same thread and object cleanup as the
        // alert paths.
        moveBackScreenIntent(0);
    }
    
    private void printScreenWebView()
    {
    	WebView aWeb = (WebView)findViewById(R.id.ImportCertificate_WebView);
    	// JavaScript is enabled for the server's page. The client set below keeps any link the
    	// user follows inside this WebView.
    	aWeb.getSettings().setJavaScriptEnabled(true);
    	webURL = mURL + "/XCSImportCertificate.html";
    	aWeb.loadUrl(webURL);
    	aWeb.setWebViewClient(new WebViewClientClass());
    }
    
    private class WebViewClientClass extends WebViewClient
    {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
    		// Loading the URL here and returning true keeps navigation in this WebView instead of
    		// handing it to another app.
    		view.loadUrl(url);
    		return true;
    	}
    }
    
    private void moveBackScreenIntent(int pResultFlag)
    {
    	// Interrupting only ends a thread that is sleeping or blocked; a thread busy in library
    	// code keeps running.
    	if(mImportAuthenticationCodeThread != null && mImportAuthenticationCodeThread.isAlive())
    		mImportAuthenticationCodeThread.interrupt();
    	
    	if(mImportCertificateThread != null && mImportCertificateThread.isAlive())
    		mImportCertificateThread.interrupt();
    	
    	if(mConnectServerThread != null && mConnectServerThread.isAlive())
    		mConnectServerThread.interrupt();
    	
    	// releaseObject is called only after a successful connection, because otherwise
    	// mXCSMobileDownload may be null.
    	if(mConnectServerResultFlag == 1)
    		mXCSMobileDownload.releaseObject();
    	
    	mXCSMobileDownload = null;
       	mXCSCertificate = null;
       	mCertificateDER = null;
       	mKeyDER = null;
       	mKMCertificateDER = null;
       	mKMKeyDER = null;
    	System.gc();
    	
    	Intent aIntent = getIntent();
    	
    	// Any flag other than 0 to 3 sets no result, so Android's default RESULT_CANCELED applies.
    	if(pResultFlag ==1)
    		setResult(100000);
    	else if(pResultFlag == 2)
    		setResult(12000);
    	else if(pResultFlag == 3)
    		setResult(Activity.RESULT_OK, aIntent);
    	else if(pResultFlag ==0)
    		setResult(Activity.RESULT_CANCELED, aIntent);

    	finish();
    }

    /**
     * Builds the code one character at a time and stores a group after every fourth character. For
     * example, "ABCD1234EFGH" gives "ABCD", "1234" and "EFGH". Characters past the twelfth start a
     * fourth group that is never stored; the caller checks the length first.
     */
    private void settingAuthcode(String pAuthenticationcode)
	{
		int aTemp = 0;
		String aTempKey = "";
		
		for (int i = 1; i <= pAuthenticationcode.length(); i++) 
		{
			aTempKey = aTempKey + pAuthenticationcode.charAt(i - 1);
			
			if (i % 4 == 0 && i != 0) 
			{
				if (aTemp == 0)
					mAuthenticationcode1 = aTempKey;
				if (aTemp == 1)
					mAuthenticationcode2 = aTempKey;
				if (aTemp == 2)
					mAuthenticationcode3 = aTempKey;    					
				aTemp++;
				aTempKey = "";
			}
		}
	}
    
    private void printScreenAuthCode()
    {
    	// The caller is a worker thread, so the views are changed in a runnable posted to the UI
    	// handler. Each box is made non-focusable and non-clickable, which turns it into a display
    	// only.
    	mViewControlHandler.post(new Runnable() {
            public void run() {
               try {
            	   mAuthenticationcodeView  = (EditText)findViewById(R.id.GetAuthenticationcode_Import1);
            	   mAuthenticationcodeView.setFocusable(false);
            	   mAuthenticationcodeView.setClickable(false);
            	   mAuthenticationcodeView.setTextSize(24);
                   mAuthenticationcodeView.setText(mAuthenticationcode1);
               
               	   mAuthenticationcodeView  = (EditText)findViewById(R.id.GetAuthenticationcode_Import2);
               	   mAuthenticationcodeView.setFocusable(false);
               	   mAuthenticationcodeView.setClickable(false);
                   mAuthenticationcodeView.setTextSize(24);
                   mAuthenticationcodeView.setText(mAuthenticationcode2);

                   mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import3);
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
    
    /**
     * The handler is created on the calling thread, which is the UI thread here. A dialog is built
     * only when none exists; it is indeterminate and cannot be cancelled.
     */
    private void ShowProgressDialog(String pProgressDialogMessage)
    {
    	mViewControlHandler = new Handler();
    	if(mProgressDialog == null)
    	{
	    	mProgressDialog = ProgressDialog.show(this, "Waiting", pProgressDialogMessage, true, false);
	    	mProgressDialog.setCanceledOnTouchOutside(false);
    	}
    }
    
    /**
     * Dismisses any progress dialog and, for any flag other than success, appends the last
     * XCSError code to the message. For example, flag 1 shows the message, then a new line, then
     * "Result : " and the code. Pressing the button finishes the activity with that flag.
     */
    private void ShowAlertDialog(String  pAlertMessage, final int pResultFlag)
    { 
    	if(mProgressDialog != null)
    		mProgressDialog.dismiss();
    	
    	aAlerMessage = pAlertMessage;
    	if(pResultFlag != 3)
    	{
    		aAlerMessage = aAlerMessage +'\n';
    		aAlerMessage = aAlerMessage + "Result : " + mError.getLastErrorCode();
    	}
    	
    	mViewControlHandler.post(new Runnable() {
            public void run() {
               try {
            	   	new AlertDialog.Builder(mImportCertificateActivity) 
                     .setCancelable(false)
                     .setMessage(aAlerMessage)
                     .setPositiveButton("확인", new DialogInterface.OnClickListener()
                     { 
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						moveBackScreenIntent(pResultFlag);
    					} 
        	 		}).show(); 
               } catch (Exception e) {
            	   Log.d("XecureCertShare", "Exception in alert dialog progress.");
               }
            }
		});
     } 
    
    /**
     * Shows a waiting dialog and then, on a worker thread, starts the connection. The worker waits
     * 500 ms, then runs up to four one-second sleeps. When the counter reaches 3 on the fourth
     * pass without a connection, it shows the failure alert, about 4.5 s after the start. If no
     * alert has been shown, it checks the code: null or a length other than 12 fails, and anything
     * else is split and displayed.
     */
    protected void getAuthenticationCode() 
    {
    	aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
    	ShowProgressDialog(aProgressDialogMessage);
		mImportAuthenticationCodeThread = new Thread(new Runnable() 
		{
			public void run()
			{
				try
				{
					int mConnectServerCheckTimer = 0;
					connectServerThread();
					Thread.sleep(500);
					
					if (mConnectServerResultFlag != 1) 
					{
						for (int i = 0; i <= 3; i++) 
						{
							if (mConnectServerResultFlag == 1) 
							{
								// The connection finished during an earlier sleep, so the code is
								// read here and polling stops.
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
								
								break;
							}
							if (mConnectServerCheckTimer <= 3)
								Thread.sleep(1000);
							
							if (mConnectServerCheckTimer == 3 && aSetAlertDialog == 0) 
							{
								mConnectServerCheckTimer = 0;
								
								aSetAlertDialog = 1;
								aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
								mResultFlag = mGetEnticateCodeFail;
								ShowAlertDialog(aErrorMessage,mResultFlag);
							}
							mConnectServerCheckTimer++;
						}
					}
					else
						mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
				}
				catch (Exception e)
				{
					if(aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage,mResultFlag);
					}
				}
				if(aSetAlertDialog == 0)
				{
				aSetAlertDialog = 1;
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				
				if (mAuthenticationcode == null) 
				{
					aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
					mResultFlag = mGetEnticateCodeFail;
					ShowAlertDialog(aErrorMessage,mResultFlag);
				} 
				else if (mAuthenticationcode != null) 
				{
					if (mAuthenticationcode.length() == mAuthenticationcodeLength)
					{
						settingAuthcode(mAuthenticationcode);
						printScreenAuthCode();
						// Clearing the flag lets getCertificate later show its success or failure
						// alert.
						aSetAlertDialog = 0;
					} 
				    else
				    {
				    	aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
				    	mResultFlag = mGetEnticateCodeFail;
				    	ShowAlertDialog(aErrorMessage,mResultFlag);
				    }
				}
				}
			}
		});
		mImportAuthenticationCodeThread.start();
    }
    
	/**
	 * Builds the XCSMobileDownload off the UI thread. On an exception it only logs, which leaves
	 * the flag at 0 so that the polling loop times out and reports the failure.
	 */
	protected void connectServerThread() 
	{
		mConnectServerThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					mXCSMobileDownload = new XCSMobileDownload(mURL);
						
					mConnectServerResultFlag = 1;
				} catch (Exception e) 
				{
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}
		});
		mConnectServerThread.start();
	}
	
    /**
     * Used on the error path so that a failing close does not replace the exception being
     * rethrown.
     */
    private static void closeStreamQuietly(FileOutputStream pStream)
    {
    	if(pStream == null)
    		return;
    	try {
    		pStream.close();
    	} catch (Exception e) {
    		Log.d("XecureCertShare", "Fail to close stream.");
    	}
    }
    
    /**
     * Opens a new, cancelable waiting dialog and downloads on a worker thread. A signing
     * certificate with its key, or a KM certificate with its key, counts as a result. The signing
     * pair is written to temporary files under a subfolder of the cache directory, and those paths
     * are passed to CertMgr.importCert.
     */
    protected void getCertificate()
    {
    	aProgressDialogMessage = "인증서를 가져오는 중입니다.";
		mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage, true,true);
	
		mImportCertificateThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				int aResult = 0;
				try
				{
					mXCSCertificate = new XCSCertificate();
					mXCSCertificate = mXCSMobileDownload.getCertificate();
					
					mCertificateDER = mXCSCertificate.getCertificateDER();
					mKeyDER = mXCSCertificate.getKeyDER();
				
					mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
					mKMKeyDER = mXCSCertificate.getKMKeyDER();
					
					if(((mCertificateDER != null) && (mKeyDER != null)) || ((mKMCertificateDER != null) && (mKMKeyDER !=null)))
					{
						mObjectRemoveFlag = 1;
						
						// Both references point to the app cache directory; only the file names
						// inside it differ.
						File aTempUserCert = getCacheDir();
						File aTempUserKey = getCacheDir();
						
						String aSofoPath = new File(aTempUserCert, "nortevia").getAbsolutePath();
						String aCertPath = new File(aSofoPath, "SignCert.der").getAbsolutePath();
						String aKeyPath = new File(aSofoPath, "SignPri.key").getAbsolutePath();

						// If the cache directory is not writable, the import is skipped and a
						// storage-location error is reported.
						if(aTempUserCert.canWrite())
						{
							File aTempDir = new File(aSofoPath);
							if(!aTempDir.exists())
							{
								Boolean b = aTempDir.mkdir();
								Log.d("XecureSmart","Make directory result : " +b);
							}
							
							File aTempUserCert1 = new File(aTempUserCert, "nortevia/SignCert.der");
							File aTempUserKey1 = new File(aTempUserKey, "nortevia/SignPri.key");
							
							FileOutputStream aCert = null;
							FileOutputStream aKey = null;
							try
							{
								aCert = new FileOutputStream(aTempUserCert1);
								aKey = new FileOutputStream(aTempUserKey1);
								
								byte [] aUserCert = mCertificateDER;
								byte [] aUserKey  = mKeyDER;
								
								aCert.write(aUserCert);
								aKey.write(aUserKey);
								
								// Closing inside the try sends write or close failures to the
								// catch, which removes partial files and rethrows to the outer
								// catch for the failure alert.
								aCert.close();
								aKey.close();
							}
							catch (Exception e)
							{
								closeStreamQuietly(aCert);
								closeStreamQuietly(aKey);
								aTempUserCert1.delete();
								aTempUserKey1.delete();
								aTempDir.delete();
								throw e;
							}
							
					        aResult = CertMgr.getInstance().importCert(
					        		101, 
					        		null, null, null, 
					    			aCertPath,
					    			aKeyPath, null, null);

					        Log.d("XecureSmart","importCert result : " +aResult);
							// A result of -1 counts as a save failure; any other value counts as
							// success.
							if(aResult == -1)
							{
								aErrorMessage = " 인증서 가져오기 시 파일저장에 실패하였습니다.";
								mResultFlag = mImportCertificateFail;
							}
							else
							{
								aErrorMessage = " 인증서 가져오기 시 파일저장에 성공하였습니다.";
								mResultFlag = mImportCertificateSuccess;		
							}
							// The temporary files and folder are removed after the import call,
							// whatever its result.
							aTempUserCert1.delete();
							aTempUserKey1.delete();
							aTempDir.delete();
						}
						else
						{
							aErrorMessage = " 인증서 저장위치 오류가 발생하였습니다.";
							mResultFlag = mImportCertificateFail;
						}
						
						// The result alert appears only if no earlier alert has claimed the
						// screen.
						if(aSetAlertDialog == 0)
							ShowAlertDialog(aErrorMessage,mResultFlag);
					}
					else
					{
						aErrorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						if(aSetAlertDialog == 0)
							ShowAlertDialog(aErrorMessage,mResultFlag);
					}
				} catch (Exception e) 
				{
					if(aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						aErrorMessage = "인증서 가져오기에 실패하였습니다.";
						mResultFlag = mImportCertificateFail;
						ShowAlertDialog(aErrorMessage,mResultFlag);		
					}
				}
			}
		});
		mImportCertificateThread.start();
    }
}
