/*
 * Verifies a certificate's current password and checks a new one, then either changes the password
 * through CertMgr or, in renew mode, returns both passwords to the caller. onCreate reads the
 * media ID, call mode and selected certificate data from the intent. Renew mode switches the
 * detail data type and the value indexes used for the subject and the two summary lines. TransKey
 * results flow through onActivityResult into setTransKeyResult, which fills the byte and string
 * password fields. onOKButtonClick, called by the button or by doNext, runs checkInputPassword and
 * maps its code to a message, a retry count or the final action.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartChangePasswordWithTransKey extends Activity implements TransKeyResultInterface {
	public final static int	   mXecureSmartChangePasswordID  		= 78000;
	
	public final static String mMediaIDKey 						 	= "xecure_smart_changepw_media_id_key";
	public final static String mSelectedCertDataKey 			 	= "xecure_smart_changepw_data_key";

	public final static String mOldPasswordKey 					 	= "old_cert_password_password_key";
	public final static String mNewPasswordKey 						= "sign_cert_password_password_key";
	/**
	 * Result code reported to the caller after three failed verifications or a failed change.
	 */
	public final static int RESULT_PASSWD_FAIL 						= 2;
	
	/**
	 * Counts old-password verification failures during this screen's life; it is never reset.
	 */
	private int mPasswordTryCount = 0;

	private int mMediaID;
			
	private byte[] mOldPassword;
	private byte[] mNewPassword;
	private byte[] mNewPasswordConfirm;
		
	// for TransKey
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * Set to 0 only when validation passes in onOKButtonClick, and doNext wipes the byte passwords
	 * only in that case.
	 */
	private int mTransKeyComplete = -1;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;
	private String mConfirmEncryptedData = null;
	private byte[] mRandomValue = new byte[20];
	private XDetailData mSelectedData;

	// for TransKey
	private final int[] mTransKeyTextIds			= {R.id.password_edittext, R.id.new_password_edittext, R.id.new_password_confirm_edittext};
	private final int[] mTransKeyTextStrings 		= {R.string.password, R.string.new_password, R.string.new_password_confirm};
	private final int[] mTransKeyMaxLength			= {1024, 1024, 1024};
	
	private String mCallMode;
	
	// result code
	private final int mResultForNotExistPassword = 10;
	private final int mResultForVerifyPasswordFail = 11;
	private final int mResultForNotCorrectPassword = 12;
	
	/**
	 * These are indexes into XDetailData for the default mode; renew mode replaces all four in
	 * onCreate.
	 */
	private int mDetailDataType = 0;			// detail data type of the selected certificate
	private int mDetailDataCertSubjectKey = 7;	//subject key
	private int mDetailDataCertIssuerKey = 4;	//Issuer key
	private int mDetailDataCertToKey = 6;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_change_password);

		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mCallMode =  getIntent().getStringExtra("call_mode_key");
			
		if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
			XTopView aTopView = (XTopView)findViewById(R.id.top_view);
			aTopView.setSubject(getString(R.string.renew_certificate_window_title));
			aTopView.setDescription(getString(R.string.renew_certificate_window_desc));

			mDetailDataType = 3;			
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey = 4;

			TextView aAlertTextView = (TextView)findViewById(R.id.new_password_check_alert_textview);
			aAlertTextView.setVisibility (View.VISIBLE); 
		}
		
		// Built after the mode check so that the renew type and indexes are the ones applied.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey),  mDetailDataType);

		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// Value 0 picks the status icon. Any value other than "0", "1" or "2" leaves the layout's
		// icon unchanged.
		if("0".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_normal);
		else if("1".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_update);
		else if("2".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_revoke);
	
		aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
		
				
		Button aOKButton = (Button)findViewById(R.id.top_right_button);			
		aOKButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onOKButtonClick(v);} });
		
		// Set TransKey
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
	}

	/**
	 * Checks run in a fixed order, and the first failure is returned: old password missing (10),
	 * old password rejected by CertMgr (11), new password missing (10), the format code from XUtil
	 * if nonzero, and confirmation mismatch (12). A result of 0 means every check passed.
	 */
	private int checkInputPassword() {
		int aResult = mResultForNotExistPassword;
		CertMgr aCertMgr = CertMgr.getInstance();

		if (mOldPassword == null || mOldPassword.length == 0) return aResult; // 기존 비밀번호 존재 여부 체크
		// The old password is checked against the certificate picked by its subject value, and any
		// nonzero return counts as a failure.
		if (aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword) != 0){
			aResult = mResultForVerifyPasswordFail; // 기존 비밀번호 검증 	
		}
		else if (mNewPassword == null || mNewPassword.length == 0) return aResult;
		else {
			// Renew mode applies a different format rule to the new password.
			if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
				aResult = XUtil.newCheckPasswordFormat(mNewPassword);
			}else{
				aResult = XUtil.checkPasswordFormat(mNewPassword);
			}

			if (aResult == 0) { // new password syntax ok
				int aConfirmResult = 0;
				// The passwords are compared byte by byte. For example, new "ab1!" and confirm
				// "ab1?" have the same length but differ at index 3, which gives 12.
				if (mNewPasswordConfirm == null || mNewPasswordConfirm.length == 0) aConfirmResult = -1;
				else if (mNewPassword.length != mNewPasswordConfirm.length) aConfirmResult = -1;
				else {
					for(int aIndex = 0; aIndex < mNewPassword.length; aIndex++) {
						if (mNewPassword[aIndex] != mNewPasswordConfirm[aIndex]) {
							aConfirmResult = -1;
							break;
						}
					}
				}

				if (aConfirmResult != 0) aResult = mResultForNotCorrectPassword;
			}
		}
		return aResult;
	}
	
	/**
	 * Runs the same checks and returns the same codes as checkInputPassword. It works on the
	 * encrypted keypad strings with mRandomValue and compares the confirmation with String.equals.
	 */
	private int checkInputPasswordWithEncryption() {
		int aResult = mResultForNotExistPassword;
		CertMgr aCertMgr = CertMgr.getInstance();
		if(mEncryptedData == null || mEncryptedData.length() == 0) return aResult; // 기존 비밀번호 존재 여부 체크
		String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
		if (aCertMgr.verifyPassword( mMediaID, aSubjectDN, mRandomValue, mEncryptedData ) != 0){
			aResult = mResultForVerifyPasswordFail ;  	// 기존 비밀번호 검증 
		}		
		else if (mNewEncryptedData == null || mNewEncryptedData.length() == 0) return aResult;
		else {
			if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
				aResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 2);
			}else{
				aResult = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 0);
			}

			if (aResult == 0) { // new password syntax ok
				int aConfirmResult = 0;
				if (mConfirmEncryptedData == null || mConfirmEncryptedData.length() == 0) aConfirmResult = -1;
				else{
					if (!mNewEncryptedData.equals(mConfirmEncryptedData)) aConfirmResult = -1;
				}
				if (aConfirmResult != 0) aResult = mResultForNotCorrectPassword;
			}
		}		
		
		return aResult;
	}
	
	private void onOKButtonClick(View v) {
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);	
		TextView aOldPasswordTextView = (TextView)findViewById(R.id.password_edittext);
		
		int aCheckPasswordResult;
		
		mCoreUtil.resetError();
		
		aCheckPasswordResult = checkInputPassword();
		
		switch(aCheckPasswordResult) {
			case 1:
				aTopView.setDescription(getString(R.string.password_length_error));
				break;
			case 2:
				aTopView.setDescription(getString(R.string.password_syntax_error));
				break;
			case 3:
				aTopView.setDescription(getString(R.string.newpassword_length_error));
				break;
			case 4:
				aTopView.setDescription(getString(R.string.newpassword_syntax_error));
				break;
			case 5:
				aTopView.setDescription(getString(R.string.newpassword_invalid_error));
				break;
			case mResultForNotExistPassword:
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				break;
			// The old password and its field are cleared so it must be entered again. For example,
			// a third failure raises the count from 2 to 3 and closes the screen with
			// RESULT_PASSWD_FAIL.
			case mResultForVerifyPasswordFail:
				aTopView.setDescription(mCoreUtil.lastErrMsg());
				mOldPassword = null;
				aOldPasswordTextView.setText("");
				mPasswordTryCount++;
				
				if (mPasswordTryCount >= 3) {
					setResult(RESULT_PASSWD_FAIL);
					finish();
				}
				
				break;
			case mResultForNotCorrectPassword:
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
				break;
			default :
				// Marks success so that doNext wipes the byte passwords after this call returns.
				mTransKeyComplete = 0;
				
				// Renew mode changes nothing here; it passes both password byte arrays back to the
				// caller.
				if (mCallMode != null && mCallMode.equals("call_mode_renew")) {

					Intent aIntent = new Intent();
					aIntent.putExtra(mOldPasswordKey, mOldPassword);
					aIntent.putExtra(mNewPasswordKey, mNewPassword);
					
					setResult(RESULT_OK, aIntent);
					finish();
				}
				else 
				{
					Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);		
					// A zero return is success and is reported with result key 1. Otherwise
					// RESULT_PASSWD_FAIL is set, and the finish below still closes the screen.
					if (aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword) == 0) {
						aIntent.putExtra("xecure_smart_cert_mgr_result_key", 1);
						setResult(RESULT_OK, aIntent);
						finish();
					} else {
						setResult(RESULT_PASSWD_FAIL, aIntent);
					}
				}
				finish();
				break;
		}
	}
	
	/**
	 * Only the confirmation bytes are passed to resetByteArray here; the other arrays are passed
	 * in onBackPressed and doNext.
	 */
	public void finish()
	{
		XUtil.resetByteArray(mNewPasswordConfirm);
		super.finish();
	}
	
	public void onBackPressed()
	{
		// All four arrays go to resetByteArray before the base class handles the back press, which
		// by default finishes the screen and so runs finish as well.
		XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);
		super.onBackPressed();
	}
	
	/**
	 * for TransKey
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}
	
	/**
	 * 결과 값 설정
	 * 
	 * @ param pIndex: TransKey, Text Field index
	 * @ return N/A
	 */
	@Override
	public void setTransKeyResult(int pIndex, byte[] pValue) {
		switch( pIndex ) {
			case 0:
				if (pValue != null) {
					// A null result leaves the previous value. Copies are kept so these arrays are
					// not shared with the keypad.
					mOldPassword = pValue.clone();
				}
				break;
			case 1:
				if (pValue != null) {
					mNewPassword = pValue.clone();
				}
				break;
			case 2:
				if(pValue != null) {					
					mNewPasswordConfirm = pValue.clone();
				}
				break;
		}
	}
	
	@Override
	public void setTransKeyResult(int pIndex, String pValue) {
		// These encrypted strings are the inputs that checkInputPasswordWithEncryption compares.
		switch( pIndex ) {
			case 0:
				if (pValue != null) {
					mEncryptedData = pValue;
				}
				break;
			case 1:
				if (pValue != null) {
					mNewEncryptedData  = pValue;
				}
				break;
			case 2:
				if(pValue != null) {
					mConfirmEncryptedData = pValue;
				}
				break;
		}
	}

	@Override
	public void doNext() {
		// The check runs only once all three byte passwords are present, so a partial entry waits
		// for more input.
		if (mTransKeyUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm)) {
			onOKButtonClick(null);
		}
		
		// After a failed check the values are kept, so the user can correct one field without
		// typing the others again.
		if( mTransKeyComplete == 0 ){
			XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);	
		}
	}
}
