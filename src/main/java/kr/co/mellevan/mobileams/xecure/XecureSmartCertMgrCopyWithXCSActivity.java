/*
 * Gets a 12-character code from a certificate-sharing server and shows it split into three
 * read-only fields. When the import button is tapped, it downloads a certificate and key, writes
 * them to temporary files, imports them through CertMgr, and deletes the files. Network and file
 * work runs on background threads. Screen updates are posted through mViewControlHandler, which
 * ShowProgressDialog creates on the main thread before any worker starts. The shared
 * aSetAlertDialog flag keeps failure paths from stacking alerts. Every exit, whether from an
 * alert's button or a back action, goes through moveBackScreenIntent, which stops the threads,
 * drops the downloaded data, sets the activity result and finishes.
 */
package kr.co.mellevan.mobileams.xecure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.common.Log;

public class XecureSmartCertMgrCopyWithXCSActivity extends BaseActivity {
	
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	
	private String mURL = "";
	
	String webURL = "";
	/**
	 * Raw code read from the server; the three fields after it hold its 4-character pieces, filled
	 * by settingAuthcode and shown by printScreenAuthCode.
	 */
	private String mAuthenticationcode = null;			// 인증번호
	private final int mAuthenticationcodeLength = 12;	// 인증번호 길이
	private String mAuthenticationcode1;
	private String mAuthenticationcode2;
	private String mAuthenticationcode3;
	
	Handler mViewControlHandler;
	private Thread mImportAuthenticationCodeThread;
	private Thread mConnectServerThread;
	private Thread mImportCertificateThread;
	
	/**
	 * Set to 1 by the connect thread once the client object exists. The code thread polls it, and
	 * moveBackScreenIntent checks it before calling releaseObject, because the client may still be
	 * null.
	 */
	private volatile int mConnectServerResultFlag = 0;
	XCSError mError;
	
	/**
	 * 0 means no alert has been shown yet. Failure paths set it to 1 before alerting so later
	 * paths skip theirs. A successful code display resets it to 0 so the import result can still
	 * raise an alert.
	 */
	private int aSetAlertDialog = 0;			 // 알럿 실행 여부
	private int mObjectRemoveFlag = 0;			// 객체 제거를 위한 Flag값 선언

	//  Result message flag
	private int mResultFlag;
	/**
	 * Passed through ShowAlertDialog to moveBackScreenIntent, which maps each flag to an activity
	 * result code; 0 is used for a plain back action.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mImportCertificateFail = 2;
	private final int mImportCertificateSuccess = 3;
	
	EditText mAuthenticationcodeView;

	// Using string literal  
	private String aAlerMessage = "";
	private String aProgressDialogMessage = "";
	private String aErrorMessage = ""; 
	
	private ProgressDialog mProgressDialog;	   
	
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
	private XCSMobileDownload mXCSMobileDownload = null;
	private XCSCertificate mXCSCertificate = null;
	
	/**
	 * Activity context for building the AlertDialog inside a Runnable, where this would refer to
	 * the Runnable.
	 */
	final Context mImportCertificateActivity = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nh_crypto_xecure_smart_cert_import_xcs);

		// Read before getAuthenticationCode starts, because the connect thread builds the client
		// from this URL.
		mURL = getString(R.string.xecure_cert_copy_with_xcs_url);
	
		LinearLayout aImportCertificatebutton = (LinearLayout)findViewById(R.id.ImportCertificatebutton);
		
		// Used only to append the library's last error code to failure alerts.
		mError = new XCSError();
		
		/*
		 * WebView 설정을 위한 class 호출
		 */		
		printScreenWebView();
		
		/*
		 * 인증번호 호출하기 위한 class 
		 */
		getAuthenticationCode();
		
		// The button can be tapped before the connect thread has built the client. In that case
		// getCertificate's worker fails on the null client and ends in its catch block with a
		// failure alert.
		aImportCertificatebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCertificate();
			}
		});
		
        // header  
        TextView menuName = (TextView) findViewById(R.id.nh_top_view);
        menuName.setText(R.string.cert_import);
        
        // The header back button and the system back key both exit with flag 0, which sets result
        // 0 together with the launching intent.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveBackScreenIntent(0);
			}
		});
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onBackPressed() {		
		moveBackScreenIntent(0);
	}
	
	private void printScreenWebView(){  // 웹 페이지 출력 class
		WebView aWeb = (WebView)findViewById(R.id.ImportCertificate_WebView);
		aWeb.getSettings().setJavaScriptEnabled(true);
		
		// Static page loaded from the configured root URL; it is only displayed and nothing reads
		// it back.
		webURL = getString(R.string.RootUrl) +"/Base/Config/XCSImportCertificate.htm";
		aWeb.loadUrl(webURL);
		aWeb.setWebViewClient(new WebViewClientClass());
	}
	
	private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
        }
	} 
	
	private void moveBackScreenIntent(int pResultFlag){
		// Interrupting the code thread during one of its sleeps throws InterruptedException, which
		// lands in that thread's catch block.
		if(mImportAuthenticationCodeThread != null && mImportAuthenticationCodeThread.isAlive()){
			mImportAuthenticationCodeThread.interrupt();
		}
		if(mImportCertificateThread != null && mImportCertificateThread.isAlive()){
			mImportCertificateThread.interrupt();
		}
		if(mConnectServerThread != null && mConnectServerThread.isAlive()){
			mConnectServerThread.interrupt();
		}		
		// releaseObject is called only when the connect thread finished creating the client;
		// otherwise mXCSMobileDownload may be null.
		if(mConnectServerResultFlag == 1)			
			mXCSMobileDownload.releaseObject();	
		
		/*
		 * Client 객체, Instance 제거
		 */                                       	
		mXCSMobileDownload = null;
		mXCSCertificate = null;
		
		/*
		 * 실행 시 사용한 메모리의 정리를 위한 배열 제거
		 */
		mCertificateDER = null;		
		mKeyDER = null;		
		mKMCertificateDER = null;		
		mKMKeyDER = null;
		
		System.gc();
		
		/*
		 * intent : return값을 사용 시 
		 */		
		Intent aIntent = getIntent();	
	
		// Flag 1 maps to result 100000, flag 2 to 12000, flag 3 to RESULT_OK with the launching
		// intent, and flag 0 to 0 with the intent. Any other value sets no result before finish.
		if(pResultFlag == mGetEnticateCodeFail)
			setResult(100000);
		else if(pResultFlag == mImportCertificateFail)
			setResult(12000);
		else if(pResultFlag == mImportCertificateSuccess)		
			setResult(RESULT_OK, aIntent);
		else if(pResultFlag == 0)		
			setResult(0, aIntent);
		finish();
	}
	
	/**
	 * Called only after the length has been checked to be 12. For example, "ABCDEFGHIJKL" becomes
	 * "ABCD", "EFGH" and "IJKL". Characters after the last full group of four are dropped, and
	 * groups past the third are ignored.
	 */
	private void settingAuthcode(String pAuthenticationcode){ 
		//인증번호 4씩 나눔
		
		String aTempKey = "";
		
		// For i from 1 to the length, character i-1 is appended. Each time i reaches a multiple of
		// 4, the collected chunk is stored in slot j, the buffer is cleared and j advances.
		for(int i=1,j=0; i<=pAuthenticationcode.length(); i++){
			aTempKey += pAuthenticationcode.charAt(i-1);
			
			if(i%4==0 && i != 0){
				if(j==0)
					mAuthenticationcode1 = aTempKey;
				if(j==1)
					mAuthenticationcode2 = aTempKey;
				if(j==2)
					mAuthenticationcode3 = aTempKey;
				
				aTempKey ="";
				j++;
			}
		}
	}
	
	private void printScreenAuthCode(){
		// Called from the code thread, so the view writes are posted to the main-thread handler. A
		// failure there is only logged, and the fields stay empty.
		mViewControlHandler.post(new Runnable() {					
					@Override
					public void run(){
						try{
							mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import1);
							mAuthenticationcodeView.setFocusable(false);
							mAuthenticationcodeView.setClickable(false);
							mAuthenticationcodeView.setTextSize(24);
							mAuthenticationcodeView.setText(mAuthenticationcode1);
							
							mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import2);
							mAuthenticationcodeView.setFocusable(false);
							mAuthenticationcodeView.setClickable(false);
							mAuthenticationcodeView.setTextSize(24);
							mAuthenticationcodeView.setText(mAuthenticationcode2);
							
							mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import3);
							mAuthenticationcodeView.setFocusable(false);
							mAuthenticationcodeView.setClickable(false);
							mAuthenticationcodeView.setTextSize(24);
							mAuthenticationcodeView.setText(mAuthenticationcode3);
						}catch (Exception e) {
							Log.d("XecureCertShare", "Fail to print screen authentication code.");
						}						
					}
		});	
	}
	
	private void ShowProgressDialog(String pProgressDialogMessage) // 진행 창 출력 시 사용하는 class
	{					
            // Creates the handler on the calling thread. Here that is the main thread via
            // onCreate, and every later post from a worker relies on it. The dialog is shown only
            // if none exists, and it cannot be cancelled.
            mViewControlHandler = new Handler();
			if( mProgressDialog == null)
			{			
				 mProgressDialog = ProgressDialog.show(this, "Waiting", pProgressDialogMessage, true, false); 
				 mProgressDialog.setCanceledOnTouchOutside(false);
			}
	}
		
	/**
	 * Dismisses any progress dialog and, for non-success flags, appends "Result : " plus the last
	 * error code. It then posts a non-cancelable alert whose OK button always ends the activity
	 * with pResultFlag. The message is kept in the field aAlerMessage and read when the Runnable
	 * runs.
	 */
	private void ShowAlertDialog(String pAlertMessage, final int pResultFlag)
	{	
	        /*
	         * 진행중인 프로그레스바가 있다면 제거
	         */ 
			if( mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			
			aAlerMessage = pAlertMessage;
			
			if(pResultFlag != mImportCertificateSuccess){		// 에러케이스
				aAlerMessage += '\n';
				aAlerMessage +=  "Result : " + mError.getLastErrorCode();			
			}
			
			mViewControlHandler.post(new Runnable() {
				
				@Override
				public void run() {
					try{	
			   			new AlertDialog.Builder(mImportCertificateActivity)
							.setCancelable(false)
							.setMessage(aAlerMessage)					
							.setPositiveButton("확인",new DialogInterface.OnClickListener()
							{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										moveBackScreenIntent(pResultFlag);
									}
							}).show();
					}
					catch(Exception e)
					{
						Log.d("XecureCertShare","Exception in alert dialog progress.");
					}
				}
			});				
	}
	
	/******************************************************************************************				
	* Method Name : getAuthenticationCode
	* Description : 인증번호를 얻어오기 위한 메소드
	* Param       : 
	*******************************************************************************************/
	protected void getAuthenticationCode(){    //인증번호 호출
		aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);	
			
		/*
		 *  Thread를 사용하여 인증번호를 호출한다.
		 */
		mImportAuthenticationCodeThread = new Thread(new Runnable()
		{			
				// Counts polling passes; the alert fires when it reaches 3.
				int mConnectServerCheckTimer = 0;
				
				public void run()                 
				{
					try
					{												
						/*
						 *  서버와 연결을 시도한다.
						 */						
						connectServerThread(); 				
						
						/**
						 *  Sleep 0.5 sec. 
						 */
						Thread.sleep(500);	
						
						// If the client is not ready after 0.5 s, there are four passes (i =
						// 0..3). Each miss sleeps 1 s while the counter is at most 3. On the pass
						// where the counter is 3, the failure alert is shown after about 4.5 s. A
						// hit on any pass reads the code and stops polling.
						if(mConnectServerResultFlag != 1){	
							for (int i=0; i<=3; i++){
								if(mConnectServerResultFlag == 1){									
									mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
									/*
									 *  3회 시도 했을 때, 받아오기에 실해하면 
									 *  실패에 대한 alert을 띄운다.
									 */	
									break;
								}
								else     
								{
									if(mConnectServerCheckTimer <= 3){
										Thread.sleep(1000);	
									}
									
									if(mConnectServerCheckTimer == 3 && aSetAlertDialog == 0){
										mConnectServerCheckTimer = 0;
										aSetAlertDialog = 1;

										aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
										mResultFlag = mGetEnticateCodeFail;

										ShowAlertDialog(aErrorMessage,mResultFlag);
									}									
								}								
								mConnectServerCheckTimer++;
							} 						
						}	
						else 
						{	
							// The client was ready within the first 0.5 s, so the code is read
							// right away.
							mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
						}											
					}
					catch (Exception e) // 예외처리
					{
						// Covers errors from the client and interrupted sleeps, and alerts at most
						// once.
						if(aSetAlertDialog == 0){			// 알럿 중복 실행 방지
							aSetAlertDialog = 1;
											
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							mResultFlag = mGetEnticateCodeFail;
							
							ShowAlertDialog(aErrorMessage,mResultFlag);
						}	
					}			

					// Validation runs only when no alert has been shown yet. Otherwise the screen
					// is already ending.
					if(aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						
						if(mProgressDialog != null)	      
						{
							mProgressDialog.dismiss();
						}
						
						if(mAuthenticationcode == null){		// 인증번호 NULL값 Exception Handling								
							
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							mResultFlag = mGetEnticateCodeFail;

							ShowAlertDialog(aErrorMessage,mResultFlag);
						} 					
						else if(mAuthenticationcode.length() == mAuthenticationcodeLength){
							settingAuthcode(mAuthenticationcode); 	// 인증번호 나누기
							printScreenAuthCode();			// 인증번호 화면 표시
							// Reset so the import result in getCertificate is allowed to show its
							// alert.
							aSetAlertDialog = 0;
						}
						else										// 인증번호 길이(12) 오류 처리								
						{
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";		
							mResultFlag = mGetEnticateCodeFail;			
							ShowAlertDialog(aErrorMessage,mResultFlag);
						} 
					}
				}				
		});		
		mImportAuthenticationCodeThread.start();
	}
	
	/******************************************************************************************
	* Method Name : connectServerThread 
	* Description : 스마트인증 서버에 접속하기 위한 클래스
	* Param       : 
	*******************************************************************************************/
	protected void connectServerThread(){			
							
		/*
		 * 스마트 인증 다운로드를 위해 프로젝트의 해당 페이지를 호출한다.
		 */ 
		mConnectServerThread = new Thread(new Runnable()					
		{								
			public void run()                      
			{	
				try{
					 // The flag is set only if the constructor returns. A failure is only logged,
					 // so the polling thread runs out its passes and alerts.
					 mXCSMobileDownload = new XCSMobileDownload(mURL);	
					 mConnectServerResultFlag = 1;  
				}catch (Exception e) {
					Log.d("XecureCertShare", "Fail to connect thread.");
				}
			}
		});		
		mConnectServerThread.start();
	}
	
	/******************************************************************************************				
	* Method Name : getCertificate 
	* Description : 공인 인증서를 다운로드 받아 파일화 시키는 작업을 수행하는 클래스
	* Param       : 
	*******************************************************************************************/
	protected void getCertificate(){ 
		aProgressDialogMessage = "인증서를 가져오는 중입니다.";
		
		// Unlike the code dialog, this one can be cancelled. It replaces the earlier reference,
		// which ShowAlertDialog later dismisses.
		mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage, true, true);	   
		
		/*
		 * Thread를 사용하여 인증서를 다운로드 받는다.
		 */ 
		mImportCertificateThread = new Thread(new Runnable()					
				{								
					public void run()                      
					{	
						try{					
							/*
							 * 다운로드 받을 Class 초기화
							 */                          
							mXCSCertificate = new XCSCertificate();			
							
							/*
							 * 	서버에서 받아온 인증서를 XCSCertificate클래스에 
							 * 	셋팅해 놓는다.
							 */                                        	
							mXCSCertificate = mXCSMobileDownload.getCertificate();	
							
							/*
							 * 	다운로드 받은 공인인증서를 파일처리하기 위해 
							 * 	DER형식과 Key 값을 가져온다.
							 */
							mCertificateDER = mXCSCertificate.getCertificateDER();	
							mKeyDER = mXCSCertificate.getKeyDER();
							
							mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
							mKMKeyDER = mXCSCertificate.getKMKeyDER();
							
							// Continues when either the signing pair or the KM pair is complete.
							// Only the signing certificate and key are written to files.
							if(((mCertificateDER != null) && (mKeyDER != null))
									|| ((mKMCertificateDER != null) && (mKMKeyDER != null))){
								mObjectRemoveFlag =1;
								
								File aTempUserCert = getFilesDir();
			        		   	File aTempUserKey = getFilesDir();
			        		   	
			        		   	// The same paths are given to importCert, so they must match the
			        		   	// files written below.
			        		   	String aCertPath = new File(aTempUserCert, "nortevia/SignCert.der").getAbsolutePath();
			        		   	String aKeyPath = new File(aTempUserKey, "nortevia/SignPri.key").getAbsolutePath();
			        			String aSofoPath = new File(aTempUserCert, "nortevia").getAbsolutePath();	
			        			
			        			/*
			        			 * 	공인 인증서를 위한 DER 형식과 Key 파일의 저장 경로 설정
			        			 */
			        			if(aTempUserCert.canWrite()){
			        				File aTempDir = new File(aSofoPath);
			        				
			        				/*
			        				 * 디렉토리 생성
			        				 */
			        				if(!aTempDir.exists()){
			        					// mkdir creates only the last level, which is enough
			        					// because getFilesDir already exists.
			        					boolean aCreateResult = aTempDir.mkdir();
			        					Log.d("XecureSmart", "Make directory result : " + aCreateResult);
			        				}
			        				
			        				/*
			        				 * 파일 객체 생성
			        				 */
			        				File aTempUserCert1 = new File(aTempUserCert, "nortevia/SignCert.der");
				        			File aTempUserKey1 = new File(aTempUserKey, "nortevia/SignPri.key");
				        				        			
				        			/*
				        			 * 	파일 스트림 생성
				        			 */
				        			FileOutputStream aCert = new FileOutputStream(aTempUserCert1);
				        			FileOutputStream aKey = null;
				        			try {
				        			aKey = new FileOutputStream(aTempUserKey1);
				        			
				        			/**
				        			 * 	filestream에 저장
				        			 */
				        			byte[] aUserCert = mCertificateDER;
									byte[] aUserKey = mKeyDER;
									aCert.write(aUserCert);
									aKey.write(aUserKey);
				        			
				        			} finally {
				        			try {
				        			aCert.close();
				        			} finally {
				        			if(aKey != null) aKey.close();
				        			}
				        			}
				        			
				        			/*
				        			 * 	xecure smart 공인 인증서 라이브러리 메소드를 사용해 사용자 인증서를 임포트 한다.
				        			 */
				        			int aResult = 0;
				        			// The library reads the two files written above. A result of
				        			// -1 is treated as failure and any other value as success.
				        			aResult = CertMgr.getInstance().importCert(101
				        										, null
				        										, null
				        										, null
				        										, aCertPath
				        										, aKeyPath
				        										, null
				        										, null);
				        			Log.d("XecureSmart", "importCert result : " + aResult);

									if(aResult == -1){
										/*
			        					 *  인증서 저장 시 파일화 과정에 error가 발생했을 때.
			        					 */
										aErrorMessage = " 인증서 가져오기 시 파일저장에 실패하였습니다.";
										mResultFlag = mImportCertificateFail;
				        			}
									else{		
										/*
										 * 	인증서 저장 성공
										 */
										aErrorMessage = " 인증서 가져오기 시 파일저장에 성공하였습니다.";
										mResultFlag = mImportCertificateSuccess;
									}

									/**
				        			 * 	xecure smart를 사용하기 위해 저장했던 인증서 파일을 삭제한다.
				        			 */
									aTempUserCert1.delete();
									aTempUserKey1.delete();
									aTempDir.delete();
				        		}
			        			else{
			        				/*
			        				 * 	인증서 등록정보 저장위치 접근 실패
			        				 */
			        				aErrorMessage = " 인증서 저장위치 오류가 발생하였습니다.";
			        				mResultFlag = mImportCertificateFail;
			        			}
	            			
								// Shows the import result unless an earlier alert already claimed
								// the screen.
								if(aSetAlertDialog == 0){  // 알럿이 두번 뜨지 않도록																				
	            					ShowAlertDialog(aErrorMessage,mResultFlag);
								}
							}
							else if(aSetAlertDialog == 0){
								aSetAlertDialog = 1;
								
								aErrorMessage = "인증서 가져오기에 실패하였습니다.";
								mResultFlag = mImportCertificateFail;
								
								ShowAlertDialog(aErrorMessage,mResultFlag);
							}											
						}
						catch (Exception e) // 예외처리
						{
							// Catches any exception in the worker, including a client that was
							// never created and a failed file write, and reports it as an import
							// failure.
							if(aSetAlertDialog == 0){			// 알럿 중복 실행 방지
								aSetAlertDialog = 1;
												
								aErrorMessage = "인증서 가져오기에 실패하였습니다.";
								mResultFlag = mImportCertificateFail;
													
								ShowAlertDialog(aErrorMessage,mResultFlag);
							}	
						}
					}				
				});		
				mImportCertificateThread.start();
	} // end getCertificate() 
} // end class
