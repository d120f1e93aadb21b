/*
 * Collects the password for a certificate request and hands it back through the blocker mechanism
 * rather than through setResult. onCreate hides the storage selector, reads the media ID from the
 * intent and fetches the blocker parameter. On OK, media other than 101 and 1401 get an empty
 * password; otherwise the password is checked for emptiness, format and confirmation. The result
 * intent carries the media ID and the password bytes. The finish override notifies
 * BlockerActivityUtil before the activity closes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class RequestCertificate extends Activity {
	public final static int	mRequestCertificateWindowID	= 77000;

	private final static int	MEDIA_SDCARD =	0;
	private final static int	MEDIA_PKCS11 =	1;

	public static final String	mMediaIDKey			= "request_cert_window_mediaid_key";
	public static final String	mPasswordKey		= "request_cert_window_password_key";

	/**
	 * The default here is always replaced in onCreate, and a missing extra gives -1, which takes
	 * the empty-password path.
	 */
	private int  mMediaID				= 1401;
	private String	mPassword			= null;
	private String	mPasswordConfirm	= null;

	private Spinner	mSelectStorage;
	private BlockerActivityResult	mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_certificate_window);

		setSpinner();

		Intent receivedIntent = getIntent();	// Intent(Action)를 받아옴
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);

		// This must be set before any finish call, because both the OK path and the finish
		// override use it.
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		// 비밀번호를 쓰는 저장매체(101, 1401)가 아니면 빈 비밀번호로 진행
		if( mMediaID != 101 && mMediaID != 1401 ) {
			// No checks run in this case, and the result still carries an empty byte array as the
			// password.
			mPassword = "";
		} else {
			XTopView aTopView = (XTopView) findViewById(R.id.top_view);

			EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
			EditText aPasswordConfirmEditText = (EditText) findViewById(R.id.password_confirm_edittext);
			
			mPassword = aPasswordEditText.getText().toString();
			mPasswordConfirm = aPasswordConfirmEditText.getText().toString();
			
			if( mPassword.length() == 0 ) {
				aTopView.setDescription(getString( R.string.plugin_input_nothing));
				return;
			}
		
			// Status codes 3, 4 and 5 are rejected with their own messages, and the activity stays
			// open; any other code falls through to the confirmation comparison.
			switch(XUtil.newCheckPasswordFormat(mPassword)) {
				case 3 : {
					aTopView.setDescription(getString( R.string.newpassword_length_error));
					return;
				}
				case 4 : {
					aTopView.setDescription(getString( R.string.newpassword_syntax_error));
					return;
				}
				case 5 : {
					aTopView.setDescription(getString( R.string.newpassword_invalid_error));
					return;
				}
				default: {
					if( !mPassword.equals(mPasswordConfirm) ) {
						aTopView.setDescription(getString( R.string.incorrect_confirm_password));
						return;
					}
					break;
				} 
			}
		}

		Intent aIntent = new Intent();
		aIntent.putExtra(mMediaIDKey, mMediaID);
		// The password is sent as bytes encoded with the platform default charset, not as a
		// String.
		aIntent.putExtra(mPasswordKey, mPassword.getBytes());

		// The result goes to the blocker parameter, which the caller reads in place of a normal
		// activity result.
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		finish();
	}

	private void setSpinner()
	{
		mSelectStorage = (Spinner)findViewById(R.id.select_media);
		mSelectStorage.setVisibility(View.INVISIBLE);
		// Zero-size layout params stop the hidden spinner from taking space, which INVISIBLE alone
		// would not do.
		mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	}
	
    @Override
    public void finish() {
        // Runs on every finish, so the blocker is released before the activity closes.
        BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
        super.finish();
    }
}
