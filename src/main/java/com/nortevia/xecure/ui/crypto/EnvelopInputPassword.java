/*
 * Asks for a password and returns it to the blocker caller. OK with non-empty text sets RESULT_OK
 * with an intent holding the password under mPasswordKey, and Cancel sets RESULT_CANCELED. Both
 * paths go through finish, which hands the blocker parameter to finishBlockerActivity.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class EnvelopInputPassword extends Activity {
	public static final int mInputPasswordDialogID = 74000;			///< 패스워드 입력 대화상자 Activity ID
	public static final String mPasswordKey = "input_password_password_key";	///< password key값
	
	private String mPassword;																	///< 패스워드
	
	private BlockerActivityResult mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.envelop_input_password);
		
		Intent aIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, aIntent);
		
		Button aOKButton = (Button)findViewById(R.id.input_password_ok_btn);
		Button aCancelButton = (Button)findViewById(R.id.input_password_cancel_btn);
		
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		aCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBlockerParam.setBlockerResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * @brief ok 버튼을 클릭할 경우 응용에 결과값을 넘기는 메소드
	 * */
	private void onOKButtonClick(View v) {
		mPassword =  ((TextView)findViewById(R.id.input_password_edittext)).getText().toString();
		
		// An empty field leaves the dialog open with no message and no result set.
		if ((mPassword != null) && (mPassword.length() > 0)) {
			Intent aIntent = new Intent();
			aIntent.putExtra(mPasswordKey, mPassword);
			mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Runs before super.finish, so the blocker parameter is finished on both the OK and Cancel
		// paths.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
