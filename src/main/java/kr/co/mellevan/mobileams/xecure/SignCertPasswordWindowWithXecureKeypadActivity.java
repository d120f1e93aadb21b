/*
 * Collects a certificate password through a secure keypad, checks it against the selected
 * certificate, and returns it to the caller. onCreate reads the media ID and certificate fields
 * from the launching intent, fills the header views and binds the keypad to the password field.
 * The keypad reports back through onActivityResult, which copies the entered bytes into mPassword
 * and calls doNext. doNext runs the same check as the OK button and then wipes the buffer. A
 * correct password goes back with RESULT_OK as a byte-array extra; the third wrong entry ends the
 * screen with RESULT_PASSWD_FAIL.
 */
package kr.co.mellevan.mobileams.xecure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadResultInterface;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;

public class SignCertPasswordWindowWithXecureKeypadActivity extends BaseActivity implements XecureKeypadResultInterface
{
	public static final int mSignCertPasswordWindowID = 70510;

	/**
	 * Result code one past RESULT_FIRST_USER, sent after the third failed verification; the select
	 * window checks for it.
	 */
	public static final int RESULT_PASSWD_FAIL = RESULT_FIRST_USER+1;

	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";

	public static final String mPasswordKey = "sign_cert_password_password_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";

	private XDetailData mSelectedData;

	/**
	 * Failed verifications in this screen; set to zero in onCreate and only ever incremented.
	 */
	private int mPasswordTryCount;

	/**
	 * Password bytes from the keypad; null until the keypad returns data, and set back to null
	 * after a failed check.
	 */
	private byte [] mPassword = null;

	private XCoreUtil mCoreUtil;

	private int mMediaID;

	private XecureKeypadUtil xecureKeypadUtil;

	public SignCertPasswordWindowWithXecureKeypadActivity()
	{
		mCoreUtil = new XCoreUtil();

		// Xecure Keypad
		xecureKeypadUtil = new XecureKeypadUtil();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nh_crypto_sign_cert_password_window2);

		mPasswordTryCount = 0;

		mMediaID = (int)getIntent().getIntExtra(mMediaIDKey, -1);

		String [] valueArray = (String [])getIntent().getStringArrayExtra(mSelectedCertDataKey);
		// Index 0 of the wrapped values picks the status icon, and index 2 is the subject RDN used
		// for verification. Indexes 3 and 4 are shown with their key labels.
		mSelectedData = new XDetailData(valueArray, 3);

		ImageView icon = (ImageView)findViewById(R.id.icon);
		TextView main_msg = (TextView)findViewById(R.id.main_msg);
		TextView sub_msg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView sub_msg2 = (TextView)findViewById(R.id.sub_msg2);

		// Values "0", "1" and "2" each choose an icon; any other value leaves the layout's image
		// unchanged.
		if ("0".equals(mSelectedData.getValue(0)))
		{
			icon.setImageResource(R.drawable.ctf_md) ;
		}
		else if ("1".equals(mSelectedData.getValue(0)))
		{
			icon.setImageResource(R.drawable.ctf_time_md) ;
		}
		else if ("2".equals(mSelectedData.getValue(0)))
		{
			icon.setImageResource(R.drawable.ctf_del_md) ;
		}
		
		main_msg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		sub_msg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
		sub_msg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		
		Button okButton = (Button) findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new Button.OnClickListener()
		{
					public void onClick(View v)
					{
						onOKButtonClick(v);
					}
		});
		
		// Field initializers run before onCreate, so the parallel ID, label and length arrays
		// declared below are already filled here.
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
		
		TextView topView = (TextView) findViewById(R.id.nh_top_view);
		topView.setText(R.string.cert_input_password);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * Called by the OK button and by doNext with a null view; v is not used.
	 */
	private void onOKButtonClick(View v)
	{
		CertMgr	certMgr = CertMgr.getInstance();
        XTopView topView = (XTopView) findViewById(R.id.top_view);
        EditText passwordEditText = (EditText) findViewById(R.id.password_edittext);

		// Clears the library error state so that lastErrMsg below reflects only this verification.
		mCoreUtil.resetError();

		if(mPassword == null || mPassword.length == 0)
		{
			topView.setDescription(getString(R.string.plugin_input_nothing));
		}
		else
		{
			// A nonzero result means the password did not match the certificate named by the
			// subject RDN on mMediaID.
			if (certMgr.verifyPassword(mMediaID,
																	 14,
																	 mSelectedData.getValue(2),
																	 mPassword) != 0)
			{
				// The pre-increment puts the new failure count into the message, so the first miss
				// reports 1.
				Utility.showAlertDialog(SignCertPasswordWindowWithXecureKeypadActivity.this,
										getString(R.string.warring), "인증서 암호" + Integer.toString(++mPasswordTryCount) + "회 틀렸습니다. 연속 3회 오류 시 인증서 사용이 불가능합니다.", 
										getString(R.string.confirm), "", false, false);
				topView.setDescription(mCoreUtil.lastErrMsg());

				// Drops the wrong password and empties the field so the next attempt starts fresh.
				mPassword = null;
				passwordEditText.setText("");
				
				// After the first and second misses the user can type again; the third miss makes
				// the count 3 and ends the screen with the failure code.
				if( mPasswordTryCount >= 3 )
				{
					setResult(RESULT_PASSWD_FAIL);
					finish();
				}
            }
            else
            {
                Intent intent = new Intent();
                // A clone goes into the result because doNext zeroes mPassword as soon as this
                // call returns.
                intent.putExtra(mPasswordKey, mPassword.clone());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

	public void onBackPressed()
	{
		// Zeroes the password buffer before leaving so the bytes do not stay in memory.
		XUtil.resetByteArray(new byte[][]{mPassword});
		super.onBackPressed();
	}
	
	/**
	 * Xecure Keypad Result Listener , it reseives result from Xecure Keypad and send it back
	 * to call back function.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{

		// Data is read unless this is a cancelled keypad request. Other request codes also enter
		// this branch, and doNext runs in every case except the early return below.
		if (requestCode != XKConstants.XKKeypadRequestCode || resultCode != RESULT_CANCELED)
		{
			if (requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError)
			{
				String errMsg = "인덱스 생성에 실패하였습니다.";
				Log.d("Error", errMsg);
			}
			else
			{
				try {
					// Reads keypad data when the password field has focus or no view has focus. Any
					// exception here is logged, and doNext still runs.
					if(getCurrentFocus() == null || getCurrentFocus().getId() == R.id.password_edittext){
						int key_id = 0;
						XKEditText pass_xke = (XKEditText)findViewById(xecureKeypadTextIds[key_id]);
						int mRealDataLength = pass_xke.getData().length();
						// Empty keypad data returns at once and skips doNext, so nothing is
						// verified.
						if(mRealDataLength == 0){
							return;
						}
	
						mPassword = new byte[mRealDataLength];
						mPassword = pass_xke.getData().getBytes();
	
						// Stores the data through the interface callback, which keeps a clone in
						// mPassword.
						setXecureKeypadResult(key_id, mPassword);
					}
				} catch (NullPointerException e) {
					Log.d("XecureSmart", "NullPointer Exception");
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.d("XecureSmart", "Array is out of Bounds");
				} catch (Exception e) {
					Log.d("XecureSmart", "Unknown Exception");
				}
			}
		}

		doNext();
	}
	
	/**
	 * Parallel arrays indexed by key_id: index 0 is the password field, its label and its
	 * 150-character limit.
	 */
	private final int[] xecureKeypadTextIds = { R.id.password_edittext };
	
	private final int[] xecureKeypadTextStrings = {R.string.password };
	
	private final int[] xecureKeypadMaxLength = {150};

	@Override
	public void setXecureKeypadResult(int key_id, byte[] mData) {
		// Only key_id 0 is handled; a null mData leaves mPassword unchanged.
		switch(key_id)
		{case 0:	if(mData != null) mPassword = mData.clone();	break;	// password
		}
	}

	@Override
	public void doNext() {
		// Verifies only when keypad data was received. The buffer is then zeroed whatever the
		// outcome, which is why onOKButtonClick returns a clone.
		if(xecureKeypadUtil.isResultsNotEmpty(new byte[][]{mPassword}))
		{
			onOKButtonClick(null);
		}
		
		XUtil.resetByteArray(new byte[][]{mPassword});
	}
	
}
