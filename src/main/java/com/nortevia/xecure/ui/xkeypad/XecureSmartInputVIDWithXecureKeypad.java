/*
 * Collects an ID number through the secure keypad and returns it through a blocker result object
 * rather than setResult. onCreate obtains that object with BlockerActivityUtil.getParam and
 * registers the single keypad field. onActivityResult stores the focused field's bytes, and doNext
 * submits automatically through onOKButtonClick. Submitting sets RESULT_OK with a copy of the
 * bytes; back sets RESULT_CANCELED. Both end in finish, which wipes mVid and calls
 * finishBlockerActivity before the platform finish.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartInputVIDWithXecureKeypad extends Activity implements XecureKeypadResultInterface {

	public final static int mXecureSmartInputVidID = 80000;
	public final static String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";

	/**
	 * Obtained in onCreate; the OK and back paths set their result on it, and finish hands it to
	 * finishBlockerActivity.
	 */
	private BlockerActivityResult mBlockerParam;

	private byte[] mVid = null;

	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();

	private final int[] xecureKeypadTextIds = { R.id.vid_edittext };
	private final int[] xecureKeypadTextStrings = { R.string.resident_registration_number };
	private final int[] xecureKeypadMaxLength = { 13 };
	private final int[] xecureKeypadTextKeypadTypes = { 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent receivedIntent = this.getIntent();
		// This must run in onCreate before any exit path, because those paths call methods on it.
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		setContentView(R.layout.crypto_xecure_smart_input_vid2);

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength,
				xecureKeypadTextKeypadTypes);
	}

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		// Only emptiness is checked here; unlike the certificate copy screen, there is no 13-byte
		// minimum.
		if (mVid == null || mVid.length == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else {
			Intent aIntent = new Intent(this, XecureSmartInputVID.class);
			// A separate array is passed, so the wipe of mVid in finish does not reach the array
			// given to the intent.
			aIntent.putExtra("vid_key", mVid.clone());
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {			
		// Wipes the buffer, reports cancellation and finishes explicitly instead of calling
		// super.onBackPressed, so the blocker is notified through finish.
		XUtil.resetByteArray(mVid);

		Intent aIntent = new Intent(this, XecureSmartInputVID.class);
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		finish();

	}

	@Override
	public void finish() {
		XUtil.resetByteArray(mVid);
		// The order is: wipe the ID, notify the blocker, then run the platform finish.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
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
				if (getCurrentFocus().getId() == R.id.vid_edittext) {
					aIndex = 0;
					aPassEditText = (XKEditText) findViewById(xecureKeypadTextIds[aIndex]);
					mRealDataLength = aPassEditText.getData().length();
					// An empty field returns here and skips doNext, so nothing is submitted.
					if (mRealDataLength == 0) {
						return;
					}
					mVid = new byte[mRealDataLength];
					mVid = aPassEditText.getData().getBytes();
					setXecureKeypadResult(aIndex, mVid);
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
			if (result != null)
				mVid = result.clone();
			break;
		default:
			break;
		}
	}

	@Override
	public void doNext() {
		// There is no wipe here because every path that submits ends in finish, which wipes mVid.
		if (xecureKeypadUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}
	}

}
