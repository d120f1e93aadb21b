/*
 * Runs one certificate management request on a background thread while a progress message is
 * shown, then reports the outcome through a blocker parameter and closes. onCreate takes the
 * blocker parameter from the intent, builds a main-thread handler and copies the intent extras
 * into fields, and only then sets the message text and starts CMPRunnable. The runnable calls the
 * CMPMgr method for the CMP type and posts an OK or fail message. The handler sets the blocker
 * result, finishes, and hands the secret byte arrays to XUtil.resetByteArray. An empty
 * onBackPressed keeps the user on this screen while the request runs.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CMPMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class CMPProgressDialog extends Activity {
	/**
	 * Intent extra keys for the request parameters. initializeCMPValues reads the address, port,
	 * media and CA type keys for every type, and the rest only for the types that use them.
	 */
	public static final String mMediaIDKey = "media_id_key";
	public static final String mRefNumKey = "ref_num_key";
	public static final String mAuthCodeKey = "auth_code_key";
	public static final String mCAaddrKey = "ca_addr_key";
	public static final String mCAportKey = "ca_port_key";
	public static final String mCANameKey = "ca_name_key";
	public static final String mRANameKey = "ra_name_key";
	public static final String mPasswordKey = "password_key";
	public static final String mRandomValueKey = "random_value_key";
	public static final String mEncryptedDataKey = "encrypted_data_key";
	public static final String mNewEncryptedDataKey = "new_encrypted_data_key";
	public static final String mOldPasswordKey = "old_password_key";
	public static final String mNewPasswordKey = "new_password_key";
	public static final String mOptionKey = "option_key";
	public static final String mSubjectDNKey = "subject_dn_key";
	
	public static final String mCATypeKey = "ca_type_key";	///< 인증서 요청 타입
	public static final String mCMPTypeKey = "cmp_type_key";	///< CMP Type
	public static final int mCMP_REQUEST = 0;					///< 발급
	public static final int mCMP_RENEW = 1;					///< 갱신
	public static final int mCMP_REISSUE = 2;					///< 재발급

	
	private BlockerActivityResult mBlockerParam;
	
	private Handler mHandler;
	
	/**
	 * Handler message codes. The fail code 3 is also passed on as the blocker result, while
	 * success maps to RESULT_OK.
	 */
	private int mResultForCMPOK = 2;
	private int mResultForCMPFail = 3;
	
	private int mCAType;
	private int mCMPType;											///< CMP Type
	
	private int mCAport;
	private String mCAaddr;
	private String mRefNum;
	private String mAuthCode;
	private int mMediaID;
	
	/**
	 * Secret inputs stay null unless the CMP type reads them, so resetByteArray may receive nulls.
	 */
	private byte[] mPassword;
	
	private String mRAName;
	private String mCAName;
	
	private byte[] mOldPassword;
	private byte[] mNewPassword;
	
	private String mSubjectDN;
	
	private int mOption;
	
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmp_progress_dialog);

		Intent aIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, aIntent);
		// The handler is created in onCreate on the main thread, so handleMessage runs there. The
		// worker thread only posts messages and never touches the UI or the blocker parameter
		// directly.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == mResultForCMPOK) {
					mBlockerParam.setBlockerResult(RESULT_OK);
					finish();
				}
				else if (msg.what == mResultForCMPFail) {
					mBlockerParam.setBlockerResult(mResultForCMPFail);
					finish();
				}
				// This runs after either branch, so the password and random-value arrays are
				// handed off once a result arrives.
				XUtil.resetByteArray(mPassword,mOldPassword,mNewPassword,mRandomValue);
			}
		};
		
		// Order matters here: showProgressDialog switches on mCMPType and starts the thread that
		// reads these fields, so the fields must be filled first.
		initializeCMPValues();
		showProgressDialog();
	}
	
	private void showProgressDialog() {
		Thread CMPThread = new Thread(new CMPRunnable());
		String aCMPMsg = "";
		TextView aTextView = (TextView)findViewById(R.id.cmp_msg);
		
		// A type other than the three constants leaves the message empty.
		switch(mCMPType) {
		case mCMP_REQUEST : aCMPMsg = getString(R.string.request_cert_progress_bar_message); break;
		case mCMP_RENEW : aCMPMsg = getString(R.string.renew_cert_progress_bar_message); break;
		case mCMP_REISSUE : aCMPMsg = getString(R.string.reissue_cert_progress_bar_message); break;
		default : break;
		}
 		
		aTextView.setText(aCMPMsg); 
		CMPThread.start();
	}
	
	private class CMPRunnable implements Runnable {
		@Override
		public void run() {
			// Zero means success, and the matching CMPMgr call overwrites it. Any nonzero return,
			// such as -1, posts the fail message, so the caller receives blocker result 3.
			int aResult = 0;
			CMPMgr aCMPMgr = new CMPMgr();
			
			switch(mCMPType) {
			case mCMP_REQUEST :
				aResult = aCMPMgr.requestCertificateEx(mCAport, mCAaddr, mMediaID, mRefNum, mAuthCode, mCAType, mPassword, mOption, mCAName, mRAName);
				break;
			case mCMP_RENEW :
				aResult = aCMPMgr.renewCertificateEx(mCAport, mCAaddr, mSubjectDN, mMediaID, mCAType, mOldPassword, mNewPassword, mOption);
				break;
			case mCMP_REISSUE : 
				aResult = aCMPMgr.reissueCertificate(mCAport, mCAaddr, mMediaID, mRefNum, mAuthCode, mCAType, mPassword);
				break;
			default : break;
			}
			
			if (aResult == 0)
				mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPOK));
			else
				mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPFail));
		}
	}
	
	private void initializeCMPValues(){
		Intent aIntent = getIntent();
		// Missing int extras default to -1, and missing string or byte-array extras come back as
		// null.
		mCMPType = aIntent.getIntExtra(mCMPTypeKey, -1);
		
		mCAport = aIntent.getIntExtra(mCAportKey, -1);
		mCAaddr = aIntent.getStringExtra(mCAaddrKey);
		
		mMediaID = aIntent.getIntExtra(mMediaIDKey, -1);
		mCAType = aIntent.getIntExtra(mCATypeKey, -1);
		
		// Issue reads reference number, auth code, password, option, and CA and RA names. Renew
		// reads subject DN, old and new passwords, and option. Reissue reads reference number,
		// auth code and password.
		switch(mCMPType) {
			case mCMP_REQUEST : 
				mRefNum = aIntent.getStringExtra(mRefNumKey);
				mAuthCode = aIntent.getStringExtra(mAuthCodeKey);
				mPassword = aIntent.getByteArrayExtra(mPasswordKey);
				mOption = aIntent.getIntExtra(mOptionKey, -1);
				mCAName = aIntent.getStringExtra(mCANameKey);
				mRAName = aIntent.getStringExtra(mRANameKey);
			break;
			case mCMP_RENEW : 
				mSubjectDN = aIntent.getStringExtra(mSubjectDNKey);
				mOldPassword = aIntent.getByteArrayExtra(mOldPasswordKey);
				mNewPassword = aIntent.getByteArrayExtra(mNewPasswordKey);
				mOption = aIntent.getIntExtra(mOptionKey, -1);
			break;
			case mCMP_REISSUE : 
				mRefNum = aIntent.getStringExtra(mRefNumKey);
				mAuthCode = aIntent.getStringExtra(mAuthCodeKey);
				mPassword = aIntent.getByteArrayExtra(mPasswordKey);
			break;
			default : break;
		}
		
	}

	@Override
	public void finish() {
		// Hands the blocker parameter over before the activity closes; every handler path ends
		// here.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
	}	
}
