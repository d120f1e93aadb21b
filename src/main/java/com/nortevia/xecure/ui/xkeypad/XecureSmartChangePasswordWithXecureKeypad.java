/*
 * Changes a certificate's password, or in renew mode only collects the old and new passwords for
 * the caller. onCreate reads the media ID, the call mode and the selected certificate data from
 * the intent; in renew mode it switches the XDetailData type and the field indexes. Three keypad
 * fields feed mOldPassword, mNewPassword and mNewPasswordConfirm through onActivityResult and
 * setXecureKeypadResult. doNext calls onOKButtonClick once all three are non-empty. That method
 * verifies the old password with CertMgr, allows three failures, checks the new password's format
 * and its confirmation, and then either returns both passwords or calls changePassword.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartChangePasswordWithXecureKeypad extends Activity implements XecureKeypadResultInterface {

	public final static int mXecureSmartChangePasswordID = 78000;

	public final static String mMediaIDKey = "xecure_smart_changepw_media_id_key";
	public final static String mSelectedCertDataKey = "xecure_smart_changepw_data_key";

	public final static String mOldPasswordKey = "old_cert_password_password_key";
	public final static String mNewPasswordKey = "sign_cert_password_password_key";
        
        /**
         * Sent after the third failed verification, or when changePassword returns a nonzero
         * error.
         */
        public static final int RESULT_PASSWD_FAIL = 2;

	private int mMediaID;
        private XDetailData mSelectedData;

	/**
	 * Counts nonzero verifyPassword results; the third one ends the activity with
	 * RESULT_PASSWD_FAIL.
	 */
	private int mPasswordTryCount = 0;

	private byte[] mOldPassword;
	private byte[] mNewPassword;
	private byte[] mNewPasswordConfirm;

	private XCoreUtil mCoreUtil = new XCoreUtil();

	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Stays -1 until a new password passes every check; doNext wipes all three buffers only after
	 * this becomes 0.
	 */
	private int xecureKeypadComplete = -1;

	private final int[] xecureKeypadTextIds = { R.id.password_edittext, R.id.new_password_edittext,
			R.id.new_password_confirm_edittext };
	private final int[] xecureKeypadTextStrings = { R.string.password, R.string.new_password,
			R.string.new_password_confirm };
	/**
	 * Slot 0 is the old password, slot 1 the new one and slot 2 the confirmation, matching the
	 * cases in setXecureKeypadResult.
	 */
	private final int[] xecureKeypadMaxLength = { 150, 150, 150 };

        /**
         * These are the XDetailData type and value indexes for normal mode; renew mode replaces
         * them in onCreate with type 3 and indexes 2, 3 and 4.
         */
        private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
	private String mCallMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_change_password2);

		// Becomes -1 if the caller supplied no media ID.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mCallMode = getIntent().getStringExtra("call_mode_key");
                
		if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
			XTopView aTopView = (XTopView) findViewById(R.id.top_view);
			
			aTopView.setSubject(getString(R.string.renew_certificate_window_title));
			aTopView.setDescription(getString(R.string.renew_certificate_window_desc));
                    
			mDetailDataType = 3;
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey = 4;
		}       
                // This must follow the renew check so the data is parsed with the type that mode
                // selected.
                mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);
                               
		ImageView aIcon = (ImageView) findViewById(R.id.icon);
		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Value 0 holds a status code: "0", "1" or "2" picks the icon, and any other value leaves
		// the layout's icon unchanged.
		if ("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if ("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}
                aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
		aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		// null is passed for the keypad types, whereas the ID screens pass type 0.
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
	}

	private void onOKButtonClick(View v) {
		int aConfirmResult = 0;
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		TextView aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);

		// Clearing first makes lastErrMsg report only the verification done below.
		mCoreUtil.resetError();
		// The checks run in this order: old password present, old password verified, new password
		// present, then confirmation comparison, format check and the confirmation result; a
		// format error is therefore reported before a mismatch.
		if (mOldPassword == null || mOldPassword.length <= 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
		} else if (aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(
				mDetailDataCertSubjectKey), mOldPassword) != 0) {
			// On failure the stored old password and its field are cleared, so doNext will not
			// resubmit until the old password is entered again.
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			mOldPassword = null;
			aOldPasswordTextView.setText("");
			// For example, the third wrong attempt raises the count to 3, which meets the limit
			// and ends the screen.
			if (++mPasswordTryCount >= 3) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else if (mNewPassword == null || mNewPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
		} else {
			// An empty confirmation, a length difference or any differing byte sets -1; for
			// example, "abc1" and "abc2" stop the loop at index 3.
			if (mNewPasswordConfirm == null || mNewPasswordConfirm.length == 0) {
				aConfirmResult = -1;
			} else if (mNewPassword.length == mNewPasswordConfirm.length) {
				for (int aIndex = 0; aIndex < mNewPassword.length; aIndex++) {
					if (mNewPassword[aIndex] != mNewPasswordConfirm[aIndex]) {
						aConfirmResult = -1;
						break;
					}
				}
			} else {
				aConfirmResult = -1;
			}

			// Renew mode checks with newCheckPasswordFormat (codes 3, 4, 5) and normal mode with
			// checkPasswordFormat (codes 1, 2); any other code passes, and each failure returns
			// while keeping the stored inputs.
			if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
				switch (XUtil.newCheckPasswordFormat(mNewPassword)) {
				case 3:
					aTopView.setDescription(getString(R.string.newpassword_length_error));
					return;
				case 4:
					aTopView.setDescription(getString(R.string.newpassword_syntax_error));
					return;
				case 5:
					aTopView.setDescription(getString(R.string.newpassword_invalid_error));
					return;
				default:
					break;
				}
			} else {
				switch (XUtil.checkPasswordFormat(mNewPassword)) {
				case 1:
					aTopView.setDescription(getString(R.string.password_length_error));
					return;
				case 2:
					aTopView.setDescription(getString(R.string.password_syntax_error));
					return;
				default:
					break;
				}
			}

			if (aConfirmResult != 0) {
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
			} else {
				// Marks success so that doNext wipes the buffers once this call returns.
				xecureKeypadComplete = 0;
				if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
					Intent aIntent = new Intent();
					// Renew mode returns the raw old and new password bytes as extras and never
					// calls changePassword here.
					aIntent.putExtra(mOldPasswordKey, mOldPassword);
					aIntent.putExtra(mNewPasswordKey, mNewPassword);
					setResult(RESULT_OK, aIntent);
					finish();
				} else {

					Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);
					// A zero result sends key 1 with RESULT_OK; a nonzero result sends
					// RESULT_PASSWD_FAIL; in both cases the activity then finishes.
					int error = aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword);
					if (error == 0) {
						aIntent.putExtra("xecure_smart_cert_mgr_result_key", 1);
						setResult(RESULT_OK, aIntent);
						finish();
					}
	                                else
	                                {
	                                    setResult(RESULT_PASSWD_FAIL, aIntent);
	                                }
				}
				finish();
			}
		}
	}

	@Override
	public void finish() {
		// Only the confirmation buffer is wiped here; the old and new passwords are wiped by
		// doNext or onBackPressed.
		XUtil.resetByteArray(new byte[][] { mNewPasswordConfirm });
		super.finish();
	}

	@Override
	public void onBackPressed() {
		XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String errMsg = "";

		if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
			if (data != null) {
				Log.d("Error", errMsg);
			}
		} else if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError) {
			errMsg = "인덱스 생성에 실패하였습니다.";
			Log.d("Error", errMsg);
		} else {
			int aIndex;
			int mRealDataLength;
			XKEditText aPassEditText;
			try {
				// Each branch follows the same pattern: the focused field's ID selects its slot in
				// the array and the field that receives the bytes.
				if (getCurrentFocus().getId() == R.id.password_edittext) {
					aIndex = 0;
					aPassEditText = (XKEditText) findViewById(xecureKeypadTextIds[aIndex]);
					mRealDataLength = aPassEditText.getData().length();
					// An empty field returns here and skips doNext, so no submit is attempted.
					if (mRealDataLength == 0) {
						return;
					}
					mOldPassword = new byte[mRealDataLength];
					mOldPassword = aPassEditText.getData().getBytes();
					setXecureKeypadResult(aIndex, mOldPassword);
				} else if (getCurrentFocus().getId() == R.id.new_password_edittext) {
					aIndex = 1;
					aPassEditText = (XKEditText) findViewById(xecureKeypadTextIds[aIndex]);
					mRealDataLength = aPassEditText.getData().length();
					if (mRealDataLength == 0) {
						return;
					}
					mNewPassword = new byte[mRealDataLength];
					mNewPassword = aPassEditText.getData().getBytes();
					setXecureKeypadResult(aIndex, mNewPassword);
				} else if (getCurrentFocus().getId() == R.id.new_password_confirm_edittext) {
					aIndex = 2;
					aPassEditText = (XKEditText) findViewById(xecureKeypadTextIds[aIndex]);
					mRealDataLength = aPassEditText.getData().length();
					if (mRealDataLength == 0) {
						return;
					}
					mNewPasswordConfirm = new byte[mRealDataLength];
					mNewPasswordConfirm = aPassEditText.getData().getBytes();
					setXecureKeypadResult(aIndex, mNewPasswordConfirm);
				}
			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		doNext();
	}


	@Override
	public void setXecureKeypadResult(int index, byte[] result) {
		switch (index) {
		case 0:
			if (result != null) {
				mOldPassword = result.clone();
			}
				break;
			case 1:
				if (result != null) {
					mNewPassword = result.clone();
				}
				break;
			case 2:
				if (result != null) {
					mNewPasswordConfirm = result.clone();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void doNext() {
		// This runs after every keypad result, so a submit that failed a check is retried with the
		// remaining inputs whenever another field is re-entered.
		if (xecureKeypadUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm)) {
			onOKButtonClick(null);
		}
		if (xecureKeypadComplete == 0) {
			XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
		}
	}
}
