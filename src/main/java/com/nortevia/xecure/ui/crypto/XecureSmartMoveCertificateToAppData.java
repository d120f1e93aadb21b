/*
 * Shows the chosen certificate's state icon, common name and two labelled fields. On the top-right
 * button it moves the certificate between two media using the typed password. Success returns to
 * the caller, and a failure shows the core's last error in the title band.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

/**
 * Moves the chosen certificate (detail record) from the SD card to the app data: the password is
 * checked, the pair is saved in the destination and removed from the source. Answers RESULT_OK
 * with "xecure_smart_cert_mgr_result_key" 3.
 */
public class XecureSmartMoveCertificateToAppData extends Activity {
	private XDetailData mSelectedData;
	/**
	 * The defaults 101 (source) and 1401 (destination) apply when the caller gives no media ids.
	 */
	private int mSrcMediaID;
	private int mDstMediaID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_copy);
		Intent aIntent = getIntent();
		mSelectedData = new XDetailData(aIntent.getStringArrayExtra("sign_cert_password_selected_cert_data_key"), 0);
		mSrcMediaID = aIntent.getIntExtra("mSrcMediaID", 101);
		mDstMediaID = aIntent.getIntExtra("mDstMediaID", 1401);

		// Value 0 is the state: "2" shows the revoked icon, "1" the update icon, and anything else
		// the normal one.
		String aState = mSelectedData.getValue(0);
		((ImageView) findViewById(R.id.icon)).setImageResource("2".equals(aState) ? R.drawable.cert_state_revoke
				: "1".equals(aState) ? R.drawable.cert_state_update : R.drawable.cert_state_normal);
		((TextView) findViewById(R.id.main_msg)).setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		((TextView) findViewById(R.id.sub_msg1)).setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
		((TextView) findViewById(R.id.sub_msg2)).setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
		// The move reuses the copy layout but needs only the current password, so the new-password
		// input is hidden.
		findViewById(R.id.new_password_input_view).setVisibility(View.GONE);
		findViewById(R.id.top_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick();
			}
		});
	}

	private void onOKButtonClick() {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		byte[] aPassword = ((TextView) findViewById(R.id.password_edittext)).getText().toString().getBytes();
		String aSubjectDN = mSelectedData.getValue(7);
		if (aPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		// The checks short-circuit: the save runs only after the password is verified, and the
		// source is deleted only after the save succeeds, so a failed save leaves the certificate
		// where it was.
		if (aCertMgr.verifyPassword(mSrcMediaID, 14, aSubjectDN, aPassword) != 0
				|| CoreWrapper.saveCert(aSubjectDN, aPassword, mSrcMediaID, 3, 14, mDstMediaID) != 0
				|| aCertMgr.deleteCertificateWithSubjectDN(mSrcMediaID, 3, aSubjectDN) != 0) {
			aTopView.setDescription(new XCoreUtil().lastErrMsg());
		} else {
			// The destination id rounded down to whole hundreds, so 1401 gives 1400.
			aCertMgr.getMediaList(mDstMediaID / 100 * 100, 0, 1);
			setResult(RESULT_OK, new Intent().putExtra("xecure_smart_cert_mgr_result_key", 3));
			finish();
		}
		// Reached on both outcomes, so the password bytes are wiped whether or not the move
		// succeeded.
		XUtil.resetByteArray(aPassword);
	}
}
