/*
 * Lists root certificates and opens the shared certificate menu for a tapped row. The list comes
 * from getCertTree(1, 0, 30, 5, ...) parsed with mode 3. A tap fetches the tree again with mode 0,
 * binds XecureSmartCertMgrMenu to this activity with media 1 and type ROOT, and toggles the slide
 * panel. The menu calls refreshCertList back after a successful delete.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

public class XecureSmartCertMgrRoot extends ListActivity {

	public static final int mXecureSmartCertMgrRootID = 72400;

	private int mSelectedPostion = -1;
	/**
	 * Cached in onCreate; both the display query and the query on tap use it.
	 */
	private CertMgr mCertMgr;

	private XSlideMenuPanel mXSlideMenuPanel;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_root);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		mCertMgr = CertMgr.getInstance();
		showCertList();
	}

	private void showCertList() {
		// The second argument here is 0, where the public list passes 1; otherwise the query and
		// the display parse match the public list's.
		ArrayList<XDetailData> aXCertData = XDetailDataParser.parse(mCertMgr.getCertTree(1,
					0,
					30,
					5, "", null), 3);
		setListAdapter(new XDetailDataRowAdapter(this, aXCertData));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Fetched again with 0 as the fourth argument and parsed with mode 0; the tapped position
		// indexes this list, so its order must match the displayed one.
		String aCertList = mCertMgr.getCertTree(1,
												0,
												30,
												0, "", null);

		ArrayList<XDetailData> aXCertData = XDetailDataParser.parse(aCertList, 0);
		XDetailData aSelectedCert = aXCertData.get(position);

		XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(1, aSelectedCert, XecureSmartCertMgrMenu.CertMenuType.ROOT, mXSlideMenuPanel);
		// A new row hides the panel first so the toggle starts from the hidden state; a repeat tap
		// toggles from its current state.
		if (mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
		}
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}

	/**
	 * Called by XecureSmartCertMgrMenu after a successful delete.
	 */
	public void refreshCertList() {
		showCertList();
	}

	@Override
	protected void onPause() {
		// Closes the panel whenever the activity leaves the foreground.
		mXSlideMenuPanel.hide();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			XSlideMenuPanel aPanel = (XSlideMenuPanel)findViewById(R.id.xslide_panel_menu);
			// Back closes an open panel and consumes the key; with the panel hidden it falls
			// through to the default handling.
			if(aPanel.isHide() == false) {
				aPanel.untoggle();
				return true;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
