/*
 * A worker thread waits while this screen is shown; the top-right button answers with the typed
 * number and releases that thread.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

/**
 * Blocker screen asking the resident registration number in a plain field; answers "vid_key" as
 * text.
 */
public class XecureSmartInputVID extends Activity {
	/**
	 * The shared result found through the intent's key; it carries the answer back to the waiting
	 * thread.
	 */
	private BlockerActivityResult mBlockerParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		setContentView(R.layout.crypto_xecure_smart_input_vid);
		((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.resident_registration_number));
		findViewById(R.id.top_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String aVid = ((EditText) findViewById(R.id.vid_edittext)).getText().toString();
				// An empty field keeps the screen open and shows the error text in the title band
				// instead.
				if (aVid.length() == 0) {
					((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
					return;
				}
				mBlockerParam.setBlockerResult(RESULT_OK, new Intent().putExtra("vid_key", aVid));
				finish();
			}
		});
	}

	/**
	 * Every exit passes here, so the waiting thread is released even on the back key, which leaves
	 * result code 0 (RESULT_CANCELED).
	 */
	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
