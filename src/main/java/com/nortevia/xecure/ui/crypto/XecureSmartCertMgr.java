/*
 * Builds the certificate manager menu at run time, with one button for each entry of two parallel
 * arrays, and each button starts its screen. The title band shows this hub's subject and
 * description.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;

/**
 * The certificate manager's hub: opens the user, CA and root certificate lists and the settings.
 */
public class XecureSmartCertMgr extends Activity {
	/**
	 * Index i of mLabels labels the screen at index i of mScreens, so both arrays must keep the
	 * same length and order.
	 */
	private static final int[] mLabels = { R.string.xecure_smart_cert_user, R.string.xecure_smart_cert_public,
			R.string.xecure_smart_cert_root, R.string.config };
	private static final Class<?>[] mScreens = { XecureSmartCertMgrUser.class, XecureSmartCertMgrPublic.class,
			XecureSmartCertMgrRoot.class, XecureSmartConfig.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr);
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		aTopView.setSubject(getString(R.string.xecure_smart_cert_mgr));
		aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_desc));
		// The hub has nothing to confirm, so the band's top-right button is hidden.
		findViewById(R.id.top_right_button).setVisibility(View.GONE);

		LinearLayout aMenu = (LinearLayout) findViewById(R.id.menu_layout);
		for (int i = 0; i < mScreens.length; i++) {
			// A final copy is taken on each pass, so each listener starts its own screen.
			final Class<?> aScreen = mScreens[i];
			Button aButton = new Button(this);
			aButton.setText(mLabels[i]);
			aButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(XecureSmartCertMgr.this, aScreen));
				}
			});
			aMenu.addView(aButton);
		}
	}
}
