/*
 * Collects a VID through the TransKey keypad as a blocker activity and hands the bytes back to its
 * launcher through BlockerActivityResult rather than setResult. onCreate reads the blocker
 * parameters from the launching intent before anything else. Both exit paths set a blocker result
 * and then go through finish, which ends the blocker with those parameters. Keypad results arrive
 * through onActivityResult and setTransKeyResult. The OK button or doNext then validates the value
 * and returns it.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
	public final static int mXecureSmartInputVidID	 = 80000;
	public final static String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	private  BlockerActivityResult mBlockerParam;	
	
	private byte[] mVid = null;
	private String mEncryptedData = null;	
	private byte[] mRandomValue	= new byte[20];
	
	// for TransKey
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	private final int[] mTransKeyTextIds				= {R.id.vid_edittext};
	private final int[] mTransKeyTextStrings 			= {R.string.resident_registration_number};
	private final int[] mTransKeyMaxLength				= {13};
	private final int[] mTransKeyTextKeypadTypes		= {4};
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent receivedIntent = getIntent();
		// Read first because onOKButtonClick, onBackPressed and finish all use mBlockerParam.
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		
		setContentView(R.layout.crypto_xecure_smart_input_vid);
		
		Button aOKButton = (Button)findViewById(R.id.top_right_button);			
		aOKButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onOKButtonClick(v);} });
				
		// Set TransKey
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
	}

	private void onOKButtonClick(View v)
	{
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);

		// Only emptiness is checked here, not the 13-digit length.
		if (mVid == null || mVid.length == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		else {
			Intent aIntent = new Intent(this, XecureSmartInputVID.class);
			// The extra carries the bytes, not a String: a copy, since finish() wipes mVid.
			aIntent.putExtra("vid_key", mVid.clone());
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
			finish();
		}	
	}
	
	public void onBackPressed()
	{
		// The back key does not call the base class; it reports RESULT_CANCELED through the
		// blocker and closes through finish.
		XUtil.resetByteArray(new byte[][]{mVid, mRandomValue});

		Intent aIntent = new Intent(this, XecureSmartInputVID.class);		
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		finish();
	}
	
	@Override
	public void finish()
	{
		XUtil.resetByteArray(new byte[][]{mVid});
		// This runs on every close, so the blocker is ended whether the result was OK or
		// cancelled.
		BlockerActivityUtil.finishBlockerActivity(this.mBlockerParam);
		super.finish();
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
					// A copy is kept, and a null result leaves the previous value.
					mVid = pValue.clone();
				}
				break;
		}
	}
	
	@Override
	public void setTransKeyResult(int pIndex, String pValue) {
		switch( pIndex ) {
			case 0:
				if (pValue != null) {
					mEncryptedData = pValue;
				}
				break;
		}
	}
	
	@Override
	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}

		// Runs whether or not the check above passed, so the bytes of a rejected entry are also
		// passed to resetByteArray.
		XUtil.resetByteArray(new byte[][]{mVid, mRandomValue});	
	}
}
