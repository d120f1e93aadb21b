/*
 * Copies a selected certificate from a source medium to a destination medium once the user has
 * entered a password and logged in to the PKCS#11 token. onCreate reads the certificate data and
 * both media IDs, shows a state icon and summary text, shows only the password fields that fit the
 * destination, and opens an information dialog chosen by the source. The top-right button checks
 * the input, stores mPassword and starts PKCS11Password for a result. onActivityResult then calls
 * CoreWrapper.saveCert and ends with RESULT_OK or 2, or passes a cancel or lock result straight
 * back.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class CopyCertificate extends Activity {
	public static final String mSrcMediaIDKey = "copy_cert_src_media_id_key";		///< 선택한 인증서가 저장된 미디어 ID key 값 
	public static final String mDstMediaIDKey = "copy_cert_dst_media_id_key";		///< 인증서를 저장할 미디어 ID key 값
	public static final String mSelectedCertDataKey = "copy_cert_selected_cert_data_key";		///< 선택한 인증서 데이터 key 값
	
	public static final int mCopyCertificateID = 110000;
	
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	private int mDstMediaID;
	private int mSrcMediaID;
	
	private XDetailData mSelectedData;
	
	private String mPassword;
	private String mNewPassword;
	private String mNewPasswordConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_copy);
		
		Intent aIntent = getIntent();
		
		// Wraps the selected certificate's string array. Value 0 holds the state code, value 7
		// feeds both the main message and saveCert, and values 4 and 6 fill the sub messages with
		// their key texts.
		mSelectedData = new XDetailData(aIntent.getStringArrayExtra(mSelectedCertDataKey), 0);
		mSrcMediaID =  aIntent.getIntExtra(mSrcMediaIDKey,  -1);
		mDstMediaID = aIntent.getIntExtra(mDstMediaIDKey, -1);
		
		
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);
		
		// 인증서 상태(0: 정상, 1: 갱신, 2: 폐지)에 따른 아이콘
		if ("0".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			aIcon.setImageResource(R.drawable.cert_state_revoke);
			
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7))); 
		aSubMsg1.setText(mSelectedData.getKeyText(4)  +" : " + 
				XUtil.getCNFromRDN(mSelectedData.getValue(4))); 
		aSubMsg2.setText(mSelectedData.getKeyText(6)  +" : " + 
				mSelectedData.getValue(6)); 
		
		// Destination 101 shows the new-password and confirmation fields and hides the single
		// password field; every other destination does the reverse. onOKButtonClick reads
		// whichever set is visible.
		if (mDstMediaID == 101)
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		else
			findViewById(R.id.new_password_input_view).setVisibility(View.GONE);
		
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		showMessage();
	}
	
	/**
	 * @brief PKCS#11 토큰 비밀번호 입력창을 호출하는 메소드
	 * */
	private void startPKCS11PasswordActivity() {
		Intent aIntent = new Intent(this, PKCS11Password.class);
		startActivityForResult(aIntent, PKCS11Password.mPKCS11PasswordID);
	}
	
	/**
	 * @brief 다음 버튼을 클릭시 호출되는 메소드
	 * */
	private void onOKButtonClick(View v) {
		// Clears any error left by an earlier attempt.
		mCoreUtil.resetError();
		
		// Destinations other than 101 take the typed password as is. Otherwise the new password must be
		// non-empty and match its confirmation before moving on.
		if (mDstMediaID != 101) {
			TextView aPasswordTextView = (TextView)findViewById(R.id.password_edittext);
			mPassword =  aPasswordTextView.getText().toString();
		} else {
			XTopView aTopView = (XTopView)findViewById(R.id.top_view);
			TextView aNewPasswordTextView = (TextView)findViewById(R.id.new_password_edittext);
			TextView aNewPasswordConfirmTextView =  (TextView)findViewById(R.id.new_password_confirm_edittext) ;
			mNewPassword =  aNewPasswordTextView.getText().toString();
			mNewPasswordConfirm =  aNewPasswordConfirmTextView.getText().toString();
			
			if (mNewPassword.length() == 0) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			
			// For example, "abcd" and "abce" differ, so the mismatch message shows and no token
			// login starts.
			if (!(mNewPassword.equals(mNewPasswordConfirm))) {
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}
			
			mPassword =  mNewPassword;
		}
		
		// The token login starts only after mPassword is set, so onActivityResult always has a
		// password to save with.
		startPKCS11PasswordActivity();
	}
	
	/**
	 * @brief 인증서 복사시 원본 Media에 따라 안내 메시지를 출력하는 메소드
	 * */
	private void showMessage() {
		String aMessage;
		
		// Source 401 selects the cert_copy_to_sdcard text; any other source selects
		// cert_copy_to_pkcs11.
		if (mSrcMediaID == 401)
			aMessage = getString(R.string.cert_copy_to_sdcard);
		else
			aMessage = getString(R.string.cert_copy_to_pkcs11);
		
		new AlertDialog.Builder(this)
		.setMessage(aMessage)
		.setPositiveButton("확인", null)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the PKCS#11 password request is handled. Cancel and token-locked results are passed
		// straight back to the caller.
		if (requestCode == PKCS11Password.mPKCS11PasswordID)  {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			} else if (resultCode == PKCS11Password.RESULT_TOKEN_LOCKED) {
				setResult(resultCode);
				finish();
			} else {
				// Any other result code, including RESULT_OK, triggers the save. The password is
				// converted with the platform default charset, and 3 and 14 are passed as they
				// are.
				int aReturnValue = CoreWrapper.saveCert (mSelectedData.getValue(7), mPassword.getBytes(), 
						mSrcMediaID, 3, 14, mDstMediaID);
			
				if (aReturnValue == 0) {
					setResult(RESULT_OK);
					// Reloads the media list for the destination's group of a hundred by integer
					// division, e.g. 101 / 100 * 100 = 100. The return value is not used.
					CertMgr.getInstance().getMediaList(mDstMediaID / 100 * 100, 0, 1);
					this.finish();
				} else {
					// A nonzero saveCert return becomes result code 2.
					setResult(2);
					finish();
				}
			}
		}
	}
}
