/*
 * Shows a selected certificate's status and details, collects a password and a vid through keypad
 * fields, and returns whether CertMgr confirms the certificate owner. Input reaches mPassword and
 * mVid through setXecureKeypadResult or, in onActivityResult, from the focused field, after which
 * doNext submits once a vid exists. onOKButtonClick checks the inputs and, for media 401, routes
 * through the PKCS11Password screen first. returnResult runs the owner check, sets the activity
 * result and finishes. Back press and returnResult both lead to the byte buffers being wiped.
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
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XActivityIDs;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartVerifyVidWithXecureKeypad
extends Activity
implements XecureKeypadResultInterface {

	/**
	 * Request code callers can use to start this screen; it equals the shared verify-vid dialog
	 * ID.
	 */
	public static final int mXecureSmartVerifyVidID = XActivityIDs.mVerifyVidDialogID;

	/**
	 * Intent extra keys: the first carries the string array wrapped by XDetailData, the second the
	 * media ID, which is read with -1 as the default when absent.
	 */
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";

	private int mMediaID;
	private XDetailData mSelectedData;
	private String mSubjectDN = "";
	/**
	 * Filled by keypad callbacks or by onActivityResult, checked in onOKButtonClick, and wiped by
	 * XUtil.resetByteArray on back press or once returnResult has run.
	 */
	private byte[] mPassword = null;
	private byte[] mVid = null;

	private XCoreUtil mCoreUtil = new XCoreUtil();

	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Stays -1 until returnResult sets it to 0; doNext wipes the buffers only after that.
	 */
	private int xecureKeypadComplete = -1;
	/**
	 * Parallel arrays indexed by field: position 0 is the password field (max 150, keypad type 1)
	 * and position 1 is the vid field (max 13, type 0); the same indexes arrive in
	 * setXecureKeypadResult.
	 */
	private final int[] xecureKeypadTextIds = {R.id.password_edittext, R.id.vid_edittext};
	private final int[] xecureKeypadTextStrings = {R.string.password, R.string.resident_registration_number};
	private final int[] xecureKeypadMaxLength = {150, 13};
	private final int[] xecureKeypadTextKeypadTypes = {1, 0};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_verify_vid2);

    	mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
    	mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);

    	// media 401: password input is not used
    	if( mMediaID == 401 ) {
    		findViewById(R.id.password_input_view).setVisibility(View.GONE);
    	}

		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);

		// Value 0 of the data picks the icon for "0", "1" or "2", and any other value leaves the
		// icon unchanged; value 7 becomes the main message and later the subject DN, and values 4
		// and 6 fill the sub messages with their key texts.
		if( "0".equals(mSelectedData.getValue(0)) ) {

			aIcon.setImageResource(R.drawable.cert_state_normal);

		}else if(  "1".equals(mSelectedData.getValue(0))) {

			aIcon.setImageResource(R.drawable.cert_state_update);

		}else if( "2".equals(mSelectedData.getValue(0)) ) {

			aIcon.setImageResource(R.drawable.cert_state_revoke);

		}

		aMainMsg.setText(mSelectedData.getValue(7));
		aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));

		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onOKButtonClick(v);

			}

		});

		// Runs after setContentView, so the IDs in xecureKeypadTextIds are already in the layout.
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
	}

	/**
	 * Checks in order: for media other than 401 the password must be non-empty and pass
	 * verifyPassword, then the vid must be non-empty. Media 401 then asks for a PKCS11 password,
	 * while other media go straight to returnResult. v is unused, which is why doNext passes null.
	 */
	private void onOKButtonClick(View v) {

		CertMgr aCertMgr = CertMgr.getInstance();

		mSubjectDN = mSelectedData.getValue(7);

		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
		TextView aPasswordTextView = (TextView)findViewById(R.id.password_edittext);

		// Cleared before the checks, so a failed password check shows this attempt's lastErrMsg.
		mCoreUtil.resetError();

		if(mMediaID != 401) {
			if( mPassword == null || mPassword.length <= 0 ){

				aTopView.setDescription(getString(R.string.plugin_input_nothing));

				return;

			}

			if( aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(7), mPassword) != 0 ) {

				aTopView.setDescription(mCoreUtil.lastErrMsg());
				// Only the field is cleared; mPassword keeps its bytes until the next input
				// replaces them.
				aPasswordTextView.setText("");

				return;

			}
    	}


		if( mVid == null || mVid.length == 0 ) {

			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));

		}else {

			if(mMediaID == 401) {

				// The reply returns to onActivityResult under mPKCS11PasswordID, where RESULT_OK
				// goes on to returnResult.
				startActivityForResult(new Intent(XecureSmartVerifyVidWithXecureKeypad.this, PKCS11Password.class), XActivityIDs.mPKCS11PasswordID);

			}else {

				returnResult();

			}

		}

	}

	/**
	 * A 0 from verifyCertOwner sends RESULT_OK with result key 0, and any other value sends result
	 * code 2 with no extra. The activity finishes either way, and xecureKeypadComplete becomes 0
	 * so that doNext wipes the buffers.
	 */
	void returnResult() {
		xecureKeypadComplete = 0;
		CertMgr aCertMgr = CertMgr.getInstance();

		int error_id = aCertMgr.verifyCertOwner(mMediaID, 14, mSubjectDN, mPassword, mVid);
		Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);
		if( error_id  == 0 ) {

			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);

			setResult(RESULT_OK, aIntent);

			finish();
		}
		else {
			setResult(2, aIntent);
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		// Wipes the password and vid bytes before the screen closes.
		XUtil.resetByteArray(mPassword, mVid);
		super.onBackPressed();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String _errMsg = "";
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0 ){
			if( data != null ) {
				_errMsg = "";
				Log.d("Error", _errMsg);
			}
		} else if ( requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError) {
			_errMsg = "인덱스 생성에 실패하였습니다.";
			Log.d("Error", _errMsg);
		} else {
			try {

				// The focused view picks the buffer. Without focus, getCurrentFocus returns null
				// and the NullPointerException is caught and logged, so nothing is stored. An
				// empty field returns early and skips doNext and the switch.
				if ( this.getCurrentFocus().getId() == R.id.password_edittext ) {
					int index = 0;
					XKEditText _xecureKEditText = (XKEditText) findViewById(xecureKeypadTextIds[index]);

					int _mRealDataLength = _xecureKEditText.getData().length();
					if(_mRealDataLength == 0){
						return;
					} else {
						mPassword = new byte[_mRealDataLength];
						// getBytes uses the platform default charset, so for non-ASCII text the
						// array length can differ from the character count measured above.
						mPassword = _xecureKEditText.getData().getBytes();
					}
				} else if ( this.getCurrentFocus().getId() == R.id.vid_edittext ) {
					int index = 1;
					XKEditText _xecureKEditText = (XKEditText) findViewById(xecureKeypadTextIds[index]);
					int _mRealDataLength = _xecureKEditText.getData().length();
					if(_mRealDataLength == 0){
						return;
					} else {
						mVid = new byte[_mRealDataLength];
						mVid = _xecureKEditText.getData().getBytes();
					}
					
				} 
			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		// Runs for every result except the PKCS11 password return, before the request code is
		// checked.
		if( requestCode != XActivityIDs.mPKCS11PasswordID ) {
			doNext();
		}
    	switch( requestCode ){
	    	case XActivityIDs.mPKCS11PasswordID :

	    		if( resultCode == RESULT_OK ){

	    			returnResult();

	    		}else if(resultCode == 100) {

	    			// Result 100 is passed on unchanged to this activity's caller.
	    			setResult(resultCode);
	    			finish();

	    		} else {
	    			finish();
	    		}

	    		break;
    	}
	}
	
    @Override
    public void setXecureKeypadResult(int index, byte[] in_value) {
    	switch (index) {
    	case 0:
    		if(in_value != null) {
    			mPassword = in_value.clone();
    		}
    		
    		break;
    	case 1:
    		if(in_value != null) {
    			mVid = in_value.clone();
    		}
    		break;
    	default:
    		break;
    	}
    }

	@Override
	public void doNext() {
		if (xecureKeypadUtil.isResultsNotEmpty(new byte[][]{mVid})) {
			onOKButtonClick(null);
		}
		if (xecureKeypadComplete == 0) {
			XUtil.resetByteArray(mPassword, mVid);
		}
	}

}
