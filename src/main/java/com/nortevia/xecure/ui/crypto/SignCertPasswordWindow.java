/*
 * Asks for the password of a selected certificate, checks it with CertMgr, and then acts on the
 * call mode taken from the intent. In sign mode the password bytes are returned with RESULT_OK. In
 * export mode it starts ConnectToYessignApp and passes that activity's outcome on in
 * onActivityResult. In export EX mode it stores the certificate in ExportCertificateToYessign and
 * returns RESULT_VERIFY_PASSWORD_OK. Three failed checks end the screen with RESULT_PASSWD_FAIL,
 * and the same per-mode value indexes are used both to fill the header and to pick the issuer RDN.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

public class SignCertPasswordWindow extends Activity {

	public final static int	mSignCertPasswordWindowID	= 70510;

	public static final String mMediaIDKey						= "sign_cert_password_media_id_key";
	public static final String mCallModeKey						= "call_mode_key";
	public static final String mCallModeSign					= "call_mode_sign";
	public static final String mCallModeExportCertificate		= "call_mode_export_certificate";
	public static final String mCallModeExportCertificateEX		= "call_mode_export_certificate_ex";
	public static final String mSelectedCertDataKey				= "sign_cert_password_selected_cert_data_key";
	public static final String mEncryptedDataKey				= "sign_cert_password_encrypted_data_key";
	public static final String mNewEncryptedDataKey				= "sign_cert_password_new_encrypted_data_key";
	public static final String mRandomValueKey					= "sign_cert_password_random_value_key";

	public static final String mPasswordKey						= "sign_cert_password_password_key";

	public static final String mOldPasswordKey					= "old_cert_password_password_key";

	/**
	 * Custom result codes for the caller. RESULT_EXPORT_CERTIFICATE_OK is also the code expected
	 * back from the export activity.
	 */
	public static final int	RESULT_PASSWD_FAIL					= 2;
	public static final int	RESULT_VERIFY_PASSWORD_OK			= 3;
	public static final int	RESULT_EXPORT_CERTIFICATE_OK			= 4;
	
	private int	mMediaID;

	private String		mPassword		= null;
	private int			mPasswordTryCount;
	private String		mCallMode		= null;
	private XDetailData	mSelectedData;
	private String	mIssuerRDN;
	/**
	 * This class keeps its own instance, used only to reset the error and read the last error
	 * message around verifyPassword.
	 */
	private XCoreUtil mCoreUtil			= new XCoreUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);

		mPasswordTryCount = 0;

		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		// The call mode extra is required: if it is missing this is null, and the equals calls
		// below throw.
		mCallMode = getIntent().getStringExtra(mCallModeKey);

		// Export modes build the detail data with 0 as the second argument and other modes with 3,
		// and the value indexes used later in this class are chosen separately for each mode.
		if(mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX))
		{
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		}
		else
		{
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 3);
		}

		ImageView	aIcon	= (ImageView)findViewById(R.id.icon);
		TextView	aMainMsg	= (TextView)findViewById(R.id.main_msg);
		TextView	aSubMsg1	= (TextView)findViewById(R.id.sub_msg1);
		TextView	aSubMsg2	= (TextView)findViewById(R.id.sub_msg2);

		// Status "0", "1" or "2" picks the icon, and any other value keeps the layout's icon;
		// calling equals on the literal tolerates a null value.
		if("0".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_normal);
		} else if("1".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_update);
		} else if("2".equals(mSelectedData.getValue(0))) {
			aIcon.setImageResource(R.drawable.cert_state_revoke);
		}

		// Export modes show value 7 directly as the main text, while other modes show only the CN
		// taken from the RDN in value 2.
		if(mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX)) {
			aMainMsg.setText(mSelectedData.getValue(7));
			aSubMsg1.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
			aSubMsg2.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		} else {
			aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
			aSubMsg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
			aSubMsg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		}

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		// Cleared first so that lastErrMsg describes this attempt's verification only.
		mCoreUtil.resetError();

		mPassword = aPasswordEditText.getText().toString();
		if( mPassword.length() == 0 ) {
			aTopView.setDescription(getString( R.string.plugin_input_nothing));
		} else {
			CertMgr aCertMgr = CertMgr.getInstance();

			if(mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX)) {
				mIssuerRDN = mSelectedData.getValue(7);				
			} else {
				mIssuerRDN = mSelectedData.getValue(2);
			}

 			// password verify
			if( aCertMgr.verifyPassword(mMediaID, 14, mIssuerRDN, mPassword) != 0 ) {
				aTopView.setDescription(mCoreUtil.lastErrMsg());
				mPassword = "";
				aPasswordEditText.setText("");
				mPasswordTryCount++;
				// For example, the first and second wrong passwords show the error and clear the
				// field, and the third brings the count to 3 and ends the screen with
				// RESULT_PASSWD_FAIL.
				if (mPasswordTryCount >= 3)
				{					
					setResult(RESULT_PASSWD_FAIL);
					finish();
				}
			} else {
				if(mCallMode.equals(mCallModeExportCertificate)) {
					// In this branch ChoiceAction is 0, and the outcome comes back through
					// onActivityResult, not through a finish here.
					Intent	aIntent	= new Intent(this, ConnectToYessignApp.class);
					if(mCallMode.equals(mCallModeExportCertificate)) {
						aIntent.putExtra("ChoiceAction", 0);
					}
					if(mCallMode.equals(mCallModeExportCertificateEX)) {
						aIntent.putExtra("ChoiceAction", 2);
					}
					aIntent.putExtra("export_cert_media_id_key", mMediaID);
					aIntent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
					startActivityForResult(aIntent, 72900); 
				} else if(mCallMode.equals(mCallModeExportCertificateEX)) {
					// Export EX mode hands the certificate over through a static setter and
					// returns without the password.
					ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
					setResult(RESULT_VERIFY_PASSWORD_OK);
					finish();
				} else {
					Intent aIntent = new Intent();
					// Only sign mode returns the password itself, as default-charset bytes.
					aIntent.putExtra(mPasswordKey, mPassword.getBytes());
					setResult(RESULT_OK, aIntent);
					finish();
				}
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. RESULT_EXPORT_CERTIFICATE_OK becomes RESULT_OK with this
		// activity's own launching intent, and 6 is passed on unchanged; any other code leaves
		// this screen open for another try.
		if(resultCode == RESULT_EXPORT_CERTIFICATE_OK) {
			Intent aIntent = getIntent();
			setResult(RESULT_OK, aIntent);
			finish();
		} else if(resultCode == 6) {
			setResult(6);
			finish();
		}
	}

}
