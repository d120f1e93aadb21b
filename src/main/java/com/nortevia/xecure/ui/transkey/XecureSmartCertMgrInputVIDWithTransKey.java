/*
 * Collects a 13-digit registration number through the TransKey secure keypad and forwards it to
 * XecureSmartCertMgrCopy. onCreate binds the keypad to the single edit field. Keypad results
 * arrive through onActivityResult, which passes them to TransKeyUtil, and setTransKeyResult stores
 * a copy in mVid. Either the OK button or doNext then validates mVid. On success the screen starts
 * the copy screen with FLAG_ACTIVITY_FORWARD_RESULT, so that screen's result goes to this screen's
 * caller, and then finishes.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartCertMgrInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
	public final static int mXecureSmartCertMgrInputVidID	 	= 72600;
	public final static String mXecureSmartCertMgrInputVIDKey 	= "xecure_smart_cert_mgr_input_vid_key";	
	
	private byte[] mVid = null;
	
	// for TransKey
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * Entry i of each of these arrays describes the same field, and the field order matches the
	 * pIndex cases in setTransKeyResult.
	 */
	private final int[] mTransKeyTextIds				= {R.id.vid_edittext};
	private final int[] mTransKeyTextStrings 			= {R.string.resident_registration_number};
	private final int[] mTransKeyMaxLength				= {13};
	private final int[] mTransKeyTextKeypadTypes		= {4};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);
		
		Button aOKButton = (Button)findViewById(R.id.top_right_button);			
		aOKButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onOKButtonClick(v);} });
				
		// Set TransKey
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
	}

	private void onOKButtonClick(View v)
	{
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
		// A missing or empty value and a short one get different prompts. The keypad caps input at
		// 13, so only exactly 13 bytes pass; for example, 12 digits show the length message.
		if (mVid == null || mVid.length == 0) {
			aTopView.setDescription("주민등록 번호를 입력하세요");
		}
		else if (mVid.length < 13) {
			aTopView.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
		}
		else {
			Intent aIntent = new Intent(this, XecureSmartCertMgrCopy.class);
			// The bytes become a String using the platform default charset.
			aIntent.putExtra("vid_key", new String(mVid));
			aIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(aIntent);
			finish();
		}		
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		// mVid is passed to XUtil.resetByteArray only after the base class has handled the back
		// press.
		XUtil.resetByteArray(mVid);
		Intent aIntent = new Intent(this, TBrowser.class);
		setResult(RESULT_CANCELED, aIntent);
	}		
	
	/**
	 * for TransKey
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, data, mTransKeyTextIds);
	}
	
	/**
	 * 결과 값 설정
	 * 
	 * @ param pIndex: TransKey, Text Field index
	 * @ return N/A
	 */
	@Override
	public void setTransKeyResult(int pIndex, byte[] pValue) {
		switch( pIndex ) {
			case 0:
				if (pValue != null) {
					// A null result leaves the previous value. A copy is kept so the keypad's own
					// array is not shared.
					mVid = pValue.clone();
				}
				break;
		}
	}
	
	@Override
	public void setTransKeyResult(int pIndex, String pValue) {
	}

	@Override
	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}	
		// mVid is passed to resetByteArray whether or not the check above ran or passed.
		XUtil.resetByteArray(mVid);
	}
}
