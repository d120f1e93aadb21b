/*
 * Asks for the software token's PKCS#11 PIN, logs in with it, and ends with RESULT_OK,
 * RESULT_CANCELED or RESULT_TOKEN_LOCKED. When the intent carries activity_data_param_key, results
 * go to a blocker parameter; otherwise they go through setResult, so both startActivityForResult
 * callers such as CopyCertificate and blocker callers can use it. A callback named by the callback
 * extra runs after a successful login. A token already locked on entry triggers a dialog offering
 * initialization, and a third failed login in one instance locks the PIN.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class PKCS11Password  extends Activity { 
	public static final int mPKCS11PasswordID = 90000; 				///< PKCS#11 토큰 패스워드 입력창 Activity ID
	/**
	 * Returned when the user declines initializing a locked token, or after the third failed
	 * login.
	 */
	public static final int RESULT_TOKEN_LOCKED  = 100;						///< 토큰 Lock시
	
	/**
	 * Counts failed logins for this activity instance; an empty field does not count.
	 */
	private int mPasswordTryCount=0;
	
	private CallBack mCallBack = null;
	private BlockerActivityResult mBlockerParam = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pkcs11_password);
		
		Button aOKButton = (Button)findViewById(R.id.input_password_ok_btn);
		Button aCancelButton = (Button)findViewById(R.id.input_password_cancel_btn);
		
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		aCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBlockerParam == null) 
					setResult(RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(RESULT_CANCELED);
				
				finish();
			}
		});
		
		// Check if there's callback.
		Intent aIntent = getIntent();
		// The callback is read from ActivityData.parameters and removed right away, so that entry
		// is consumed here.
		String aCallBackKey = aIntent.getStringExtra("callback");
		
		if (aCallBackKey != null) {
			mCallBack = (CallBack) ActivityData.parameters.get(aCallBackKey);
			ActivityData.parameters.remove(aCallBackKey);
		}		
		
		String aParamKey = aIntent.getStringExtra("activity_data_param_key");
		// Without this extra, mBlockerParam stays null and every result path falls back to
		// setResult.
		if (aParamKey != null) {
			mBlockerParam = BlockerActivityUtil.getParam(this, aIntent);
		}
		
		// If the token is locked on entry, OK tries initSoftwareToken and reports the outcome but
		// keeps this screen open for PIN entry. Cancel leaves with RESULT_TOKEN_LOCKED.
		if (XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			final Activity aActivity = this;
			
			new AlertDialog.Builder(this).setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
			.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int aResult = XCoreUtil.getInstance().initSoftwareToken();
					String aMessage;
					
					if (aResult == 0)
						aMessage = getString(R.string.pkcs11_initialized);
					else
						aMessage = getString(R.string.pkcs11_init_failed);
					
					new AlertDialog.Builder(aActivity).setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setMessage(aMessage).show();
				} 			
			}).setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mBlockerParam == null)
						setResult(RESULT_TOKEN_LOCKED);
					else
						mBlockerParam.setBlockerResult(RESULT_TOKEN_LOCKED);
					finish();
				}
			}).setMessage(getString(R.string.pkcs11_token_is_locked)).show();
		}
	}
	
	@Override
	public void finish() {
		// Only blocker callers need finishing; setResult callers get their result through
		// super.finish.
		if (mBlockerParam != null)
			BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	/**
	 * @brief PKCS#11 토큰 OK 버튼을 눌렀을 때 호출되는 메소드
	 * */
	private void onOKButtonClick(View v) {
		String aPassword =  ((TextView)findViewById(R.id.input_password_edittext)).getText().toString();
		
		if (aPassword.length() > 0) {
			// Login is tried only when checkPasswordFormat returns 0. A format failure counts as a
			// failed attempt, just like a wrong PIN.
			if ((XUtil.checkPasswordFormat(aPassword) == 0) 
					&& (XCoreUtil.getInstance().loginPKCS11("Nortevia PKCS#11", aPassword) == 0)) {
				if (mCallBack != null) {
					// The callback runs before the result is set and the activity finishes.
					mCallBack.onCallBack();
				}
				
				if (mBlockerParam == null)
					setResult(RESULT_OK);
				else
					mBlockerParam.setBlockerResult(RESULT_OK);
				
				finish();
			} else {
				// The cancelled result is set now. On the third failure, the dialog's OK replaces
				// it with RESULT_TOKEN_LOCKED.
				if (mBlockerParam == null)
					setResult(RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(RESULT_CANCELED);
				
				++mPasswordTryCount;
				// For example, failures one and two show the incorrect-password dialog and clear
				// the field. The third locks the PIN, and the dialog's OK ends with
				// RESULT_TOKEN_LOCKED.
				if (mPasswordTryCount == 3) {
					XCoreUtil.getInstance().lockSoftwareTokenPIN();
					
					new AlertDialog.Builder(this).setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mBlockerParam == null)
								setResult(RESULT_TOKEN_LOCKED);
							else
								mBlockerParam.setBlockerResult(RESULT_TOKEN_LOCKED);
							finish();
						}
					}).setMessage(R.string.pkcs11_will_be_locked).show();
				} else {
					new AlertDialog.Builder(this).setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((TextView)findViewById(R.id.input_password_edittext)).setText("");
						}
					}).setMessage(getString(R.string.pkcs11_incorrect_password)).show();
				}
			}
		}
	}
}
