/*
 * Shows a certificate verification failure and lets the user choose to continue or stop, returning
 * that choice through the blocker result. onCreate parses the certificate info string into an
 * XDetailData and fills the name, issuer and error text views. The server-info button opens
 * XecureSmartCertDetailInfo with the parsed values and keeps this window open; continue and stop
 * each set a result and then finish, which releases the blocker parameter.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

public class VerifyErrorWindow extends Activity {

	private String mCertInfo;
	private String mErrorMsg;
	private XDetailData mXDetailData;
	private BlockerActivityResult mBlockerParam;

	public final static String mCertInfoKey = "cert_info_key";
	public final static String mErrorMsgKey = "error_msg_key";
	public final static String mResultValueKey = "result_value_key";

	public final static int mVerifyErrorWindowID = 70000;

	private Button mSeeServerInfoBtn;
	private Button mContinueBtn;
	private Button mStopBtn;
	private TextView mCertNameTxtV;
	private TextView mIssuerNameTxtV;
	private TextView mErrMsgTxtV;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.verify_error_window);
		setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.cert_verify_error));

		// Views are looked up before the extras are read because the text views are filled right
		// after parsing.
		initializeGUIComponent();

		Intent receivedIntent = getIntent();
		mCertInfo = receivedIntent.getStringExtra(mCertInfoKey);
		mErrorMsg = receivedIntent.getStringExtra(mErrorMsgKey);
		// Only the first parsed entry is used; an empty parse result would throw
		// IndexOutOfBoundsException.
		mXDetailData = (XDetailData)XDetailDataParser.parse(mCertInfo, 0).get(0);
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);



		// Value 7 is shown as the certificate name and value 4 as the issuer;
		// XecureSmartCertDetailInfo also uses index 7 as its heading.
		mCertNameTxtV.setText(mXDetailData.getValue(7));
        mIssuerNameTxtV.setText(mXDetailData.getValue(4));
        mErrMsgTxtV.setText(mErrorMsg);



	}

	private void initializeGUIComponent() {
		 mSeeServerInfoBtn = (Button)findViewById(R.id.verify_error_window_see_server_btn);
		 mContinueBtn = (Button)findViewById(R.id.verify_error_window_continue_btn);
		 mStopBtn = (Button)findViewById(R.id.verify_error_window_stop_btn);

		 mCertNameTxtV = (TextView)findViewById(R.id.verify_error_window_cert_name_txtv);
		 mIssuerNameTxtV = (TextView)findViewById(R.id.verify_error_window_issuer_name_txtv);
		 mErrMsgTxtV = (TextView)findViewById(R.id.verify_error_window_err_msg_txtv);

		 mSeeServerInfoBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onSeeServerBtnClick(v);
			}
		});
		 mContinueBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onContinueBtnClick(v);

				// The click handler records the result first, so finish releases the blocker with
				// the choice already set.
				VerifyErrorWindow.this.finish();
			}
		});
		 mStopBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onStopBtnClick(v);

				VerifyErrorWindow.this.finish();
			}
		});

	}

	private void onSeeServerBtnClick(View v) {
		Intent aResultIntent = new Intent(this, XecureSmartCertDetailInfo.class);

		aResultIntent.putExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey, mXDetailData.getValueArray());
		startActivity(aResultIntent);
	}

	private void onContinueBtnClick(View v) {
		Intent aResultIntent = new Intent();

		// Continue reports RESULT_OK with result value 0; stop reports RESULT_CANCELED with -1.
		aResultIntent.putExtra(mResultValueKey, 0);
		mBlockerParam.setBlockerResult(RESULT_OK, aResultIntent);
	}

	private void onStopBtnClick(View v) {
		Intent aResultIntent = new Intent();

		aResultIntent.putExtra(mResultValueKey, -1);
		mBlockerParam.setBlockerResult(RESULT_CANCELED, aResultIntent);
	}

	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
