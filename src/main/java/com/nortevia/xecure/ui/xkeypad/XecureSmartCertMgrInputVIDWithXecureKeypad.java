/*
 * Collects a 13-digit ID number through the secure keypad and forwards it to
 * XecureSmartCertMgrCopy. onCreate wires the OK button and registers the single keypad field with
 * XecureKeypadUtil. When the keypad returns, onActivityResult reads the focused field into mVid
 * through setXecureKeypadResult. doNext then submits automatically through onOKButtonClick once
 * mVid holds data, and wipes mVid afterwards. A back press wipes mVid and reports a cancelled
 * result.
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
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XecureSmartCertMgrInputVIDWithXecureKeypad extends Activity implements XecureKeypadResultInterface {

	public final static int mXecureSmartCertMgrInputVidID = 72600;
	public final static String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";

	private byte[] mVid = null;

	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();

	/**
	 * These four arrays are parallel and indexed by field position; index 0 is the only field, and
	 * onActivityResult passes the same index to setXecureKeypadResult.
	 */
	private final int[] xecureKeypadTextIds = { R.id.vid_edittext };
	private final int[] xecureKeypadTextStrings = { R.string.resident_registration_number };
	/**
	 * The 13-character keypad limit matches onOKButtonClick, which rejects anything shorter than
	 * 13 bytes.
	 */
	private final int[] xecureKeypadMaxLength = { 13 };
	private final int[] xecureKeypadTextKeypadTypes = { 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid2);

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

		// Null or empty shows the entry prompt, 1 to 12 bytes shows the length message, and 13 or
		// more forwards; for example, 12 digits only updates the description and the screen stays
		// open.
		if (mVid == null || mVid.length == 0) {
			aTopView.setDescription("주민등록 번호를 입력하세요");
		} else {
			if (mVid.length < 13) {
				aTopView.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
			} else {
				Intent aIntent = new Intent(this, XecureSmartCertMgrCopy.class);
				// The bytes become a String using the platform default charset before they are
				// handed to the next screen.
				aIntent.putExtra("vid_key", new String(mVid));
				// FORWARD_RESULT sends the next activity's result to whoever started this one,
				// which is needed because this activity finishes immediately.
				aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(aIntent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		XUtil.resetByteArray(mVid);

		Intent aIntent = new Intent(this, TBrowser.class);
		setResult(Activity.RESULT_CANCELED, aIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String errMsg = "";

		// Result code 0 and MakeIndexError on the keypad request code only log; any other result
		// reads the focused field, and doNext runs after all three branches.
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
				// Only the focused field is read; getCurrentFocus can return null, and the
				// NullPointerException is caught and logged below.
				if (getCurrentFocus().getId() == R.id.vid_edittext) {
					aIndex = 0;
					aPassEditText = (XKEditText) findViewById(xecureKeypadTextIds[aIndex]);
					mRealDataLength = aPassEditText.getData().length();
					// An empty field returns here, so doNext is skipped and nothing is submitted.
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
		// Submits without a button press once data exists, then wipes mVid whether or not the
		// length check let it through.
		if (xecureKeypadUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}
		XUtil.resetByteArray(mVid);
	}
}
