/*
 * Lists public certificates and opens the shared certificate menu for a tapped row. The displayed
 * list comes from CertMgr.getCertTree(1, 1, 30, 5, ...) parsed with mode 3 into an
 * XDetailDataRowAdapter. A tap fetches the tree again in another form, binds
 * XecureSmartCertMgrMenu to this activity with media 1 and type PUBLIC, and toggles the slide
 * panel. After a successful delete the menu calls refreshCertList. The back key closes an open
 * panel before anything else.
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

/**
 * @brief Public certificate list.
 * Using ListAdapter.
*/

public class XecureSmartCertMgrPublic extends ListActivity {
	public static final int mXecureSmartCertMgrPublicID = 72300;

	private ArrayList<XDetailData> mPublicCertList;
	private XSlideMenuPanel mXSlideMenuPanel;
	/**
	 * Row tapped last, -1 before any tap; compared to tell a repeat tap on the same row from a tap
	 * on a new row.
	 */
	private int mSelectedPostion = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_public);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		getPublicCertList();
	}

	private void getPublicCertList() {
		// The parsed result also replaces mPublicCertList, which onListItemClick overwrites in
		// turn with its own parse.
		mPublicCertList = XDetailDataParser.parse(CertMgr.getInstance().getCertTree(1,
				1,
				30,
				5, "", null), 3);

		setListAdapter(new XDetailDataRowAdapter(this, mPublicCertList));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Fetches again with 0 as the fourth argument and parses with mode 0, then indexes by the
		// tapped position, so this list's order must match the displayed one.
		String aCertList = CertMgr.getInstance().getCertTree(1,
				1,
				30,
				0, "", null);

		mPublicCertList = XDetailDataParser.parse(aCertList, 0);
		XDetailData aSelectedCert = mPublicCertList.get(position);

		XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(1, aSelectedCert, XecureSmartCertMgrMenu.CertMenuType.PUBLIC, mXSlideMenuPanel);
		// A tap on a different row hides the panel first so the toggle below starts from the
		// hidden state; a repeat tap toggles from whatever state the panel is in.
		if (mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
		}
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}

	/**
	 * Called by XecureSmartCertMgrMenu after a successful delete to reload the displayed list.
	 */
	public void refreshCertList() {
		getPublicCertList();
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
			// Back first closes an open panel and consumes the key; only with the panel hidden
			// does it reach the default handling.
			if(aPanel.isHide() == false) {
				aPanel.untoggle();
				return true;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

}
