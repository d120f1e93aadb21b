package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;

import java.security.MessageDigest;

/**
 * Shows a root certificate's subject and the SHA-1 hash of its DER form, for the user to compare with what the CA
 * publishes.
 */
public class XecureSmartVerifyRoot extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_verify_root);
		String aSubjectDN = getIntent().getStringExtra("verify_root_cert_subject_rdn_key");
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		aTopView.setSubject(getString(R.string.cert_verify_root));
		aTopView.setDescription(getString(R.string.cert_verify_root_desc));
		findViewById(R.id.top_right_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.dn_value)).setText(aSubjectDN);

		// The hash of the certificate the store hands out, else why it gave none.
		byte[] aCert = CoreWrapper.getExportRawSignCert(1, aSubjectDN);
		String aHash = new XCoreUtil().lastErrMsg();
		if (aCert != null && aCert.length > 0) {
			try {
				StringBuilder aHex = new StringBuilder("SHA-1 :");
				for (byte b : MessageDigest.getInstance("SHA-1").digest(aCert))
					aHex.append(String.format(" %02X", b));
				aHash = aHex.toString();
			} catch (java.security.NoSuchAlgorithmException e) {
				aHash = e.getMessage();
			}
		}
		((TextView) findViewById(R.id.hash_value)).setText(aHash);
	}
}
