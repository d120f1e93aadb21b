/*
 * Shows the plain message passed in the Intent and, when the top-right button is tapped, reports
 * RESULT_OK through the blocker result and closes. The finish override releases the blocker on
 * every exit, so closing any other way releases it without that result having been set.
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

public class SignMessageConfirm extends Activity {

	private BlockerActivityResult mBlockerParam;

	public final static String mPlainMessageKey = "sign_message_confirm_plain_message_key";

	public final static int mSignMessageConfirmID = 70520;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_message_confirm_window);

		/* plain message setting */
		TextView aTextView = (TextView)findViewById(R.id.SignMsgTextView);
		aTextView.setText(getIntent().getStringExtra(mPlainMessageKey));

		/* blocker annotation param setting */
		Intent receivedIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		setTopButtonListner();
	}

	private void setTopButtonListner() {
		Button aImageButton;

		aImageButton = (Button)findViewById(R.id.top_right_button);
		aImageButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	onClickTopButton();
	        }
	    });
	}

	private void onClickTopButton() {
		/* blocker annotation */
		mBlockerParam.setBlockerResult(RESULT_OK);

		// The result is set before finish because finish hands the blocker parameter back to
		// BlockerActivityUtil.
		finish();
	}

	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
