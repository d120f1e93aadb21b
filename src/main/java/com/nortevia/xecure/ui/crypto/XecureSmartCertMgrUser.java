/*
 * Lists the user certificates in one storage choice and, when a row is tapped, fills a slide-out
 * menu with operations for that certificate. The storage choice lives in mMediaID as 101 or 1401.
 * onCreate sets it from the EnvironmentConfig flags, or the spinner sets it when both storages are
 * allowed. setUserCertItems asks CertMgr for the media under mMediaID - 1 and builds the list from
 * each medium's certificate tree. onListItemClick rebuilds a second list with other query
 * arguments and indexes it by the tapped position, so both lists need the same order and length.
 * onActivityResult shows a notice and reloads the list after a password change or a move.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 인증서 아이템을 클릭(선택)하고 결과를 받는 액티비티
 */
public class XecureSmartCertMgrUser extends ListActivity {


	/**
	 * Intent extra key for an operation code. onActivityResult accepts 0, 1 and 3 as success
	 * codes, and XecureSmartChangePassword sets 1 after a password change.
	 */
	public static final String mOperationResultKey = "xecure_smart_cert_mgr_result_key";

	public static final int mXecureSmartCertMgrUserID = 72100;

	/**
	 * Match the spinner rows built in setSpinner, where position 0 is the SDCard row and 1 the app
	 * data row.
	 */
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;
	
	private int mMediaID = XecureSmart.mDefaultMediaID;

	private XSlideMenuPanel mXSlideMenuPanel;
	/**
	 * Last tapped row, or -1 before any tap; onListItemClick compares against it to decide whether
	 * to hide the panel before toggling.
	 */
	private int mSelectedPostion = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
		
		
		// The SD card flag is checked first, so if both single-storage flags are set the value is
		// 101.
		if (EnvironmentConfig.mSDCardOnlyUse) {
			mMediaID = 101;
		} else if (EnvironmentConfig.mAppDataOnlyUse) {
			mMediaID = 1401;
		}

		setSpinner();
		
		// When both storages are allowed, the spinner's listener fills the list. Otherwise the
		// list is loaded here and the storage and copy area is collapsed to zero size and hidden.
		if (!EnvironmentConfig.mSDCardAppDataUse) {
			setUserCertItems(mMediaID);
			View aView = findViewById(R.id.media_and_copy_layout);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
		}
	}

	private void setSpinner() {
		// In single-storage mode the spinner is collapsed and hidden, and no adapter or listener
		// is attached.
		if (EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
			return;
		}
		
		// 콤보박스 설정
		Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
		
		// Each row is a map with "image" and "text" keys for ImageTextSpinnerAdapter, and the
		// order of adding fixes the positions switched on below.
		ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> aItem = new HashMap<String, Object>();
		aItem.put("image", R.drawable.sdcard);
		aItem.put("text", "SDCard");
		aItemList.add(aItem);
		
		aItem = new HashMap<String, Object>();
		aItem.put("image", R.drawable.icon);
		aItem.put("text", "앱데이터");
		aItemList.add(aItem);
		
		SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
		aSelectStorage.setAdapter(aAdapter);
		
		final XecureSmartCertMgrUser user = this;
		aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 picks 101 and position 1 picks 1401; any other position keeps the
				// previous value but still reloads.
				switch (position) {
				case 0:
					mMediaID = 101;
					break;
				case 1:
					mMediaID = 1401;
					break;
				}
				
				user.setUserCertItems(mMediaID);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	}

	/**
	 * getMediaList returns media IDs separated by tabs or newlines. Each token is parsed as an
	 * int, its certificate tree is fetched and parsed, and the entries are appended in token
	 * order. An empty result gives an empty list, and a non-numeric token throws
	 * NumberFormatException.
	 */
	private void setUserCertItems(int pMediaID) {
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		
		// First holds the requested storage value, then each medium's own ID from the token list.
		int aMediaID = pMediaID;
		
		// 인증서 목록 정보 가져오기
		CertMgr aCertMgr = CertMgr.getInstance();

		// 해당 미디어에서 검색
		String aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);

		// 공인인증서 리스트 구하기 어댑터별 데이터리스트 만들기
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
		while (aMediaListTokenizer.hasMoreTokens()) {
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());

			aXCertDataList.addAll(XDetailDataParser.parse(aCertMgr.getCertTree(aMediaID,
					2, 0,
					5, "",
					null), 3, aMediaID));
		}

		setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));
	}

	/**
	 * The list is rebuilt with different arguments: 0 as the third getMediaList argument, and 0 in
	 * place of 5 and 3 for the tree and the parser. The entry at the tapped position is taken from
	 * it, so a shorter list makes get throw IndexOutOfBoundsException.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();

		super.onListItemClick(l, v, position, id);

		int aMediaID = mMediaID;
		// 인증서 목록 정보 가져오기
		CertMgr aCertMgr = CertMgr.getInstance();

		// 해당 미디어에서 검색
		String aMediaList = aCertMgr.getMediaList(aMediaID - 1,
				1, 0);

		// 공인인증서 리스트 구하기 어댑터별 데이터리스트 만들기
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
		while (aMediaListTokenizer.hasMoreTokens()) {
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());

			aXCertDataList.addAll(XDetailDataParser.parse(aCertMgr.getCertTree(aMediaID,
					2, 0,
					0, "",
					null), 0, aMediaID));
		}

		XDetailData aSelectedCert = aXCertDataList.get(position);
		
		// Storage 101 passes 0 as the third menu argument, and any other storage passes 3.
		if (mMediaID == 101) {
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(
					aSelectedCert.getMediaID(), aSelectedCert, 0,
					mXSlideMenuPanel);
		} else {
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(
					aSelectedCert.getMediaID(), aSelectedCert,
					3, mXSlideMenuPanel);
			
		}

		
		// A different row first hides the panel so that toggle opens it for the new certificate.
		// Tapping the same row again only toggles, closing an open panel.
		if (mSelectedPostion != position) {
			mXSlideMenuPanel.hide();
			
		} 
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}

	public void refreshCertList() {
		setUserCertItems(mMediaID);
	}

	/**
	 * RESULT_PASSWD_FAIL is checked first, then RESULT_CANCELED, and only then the operation code,
	 * which is -1 when no Intent came back. For example, RESULT_OK with code 1 shows the password
	 * message and reloads the list. Any code not listed returns with no dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String aMessage = "";
		int aResultFromThat = -1;
		if (data != null)
			aResultFromThat = data.getIntExtra(mOperationResultKey, -1);

		if (XecureSmartChangePassword.RESULT_PASSWD_FAIL == resultCode)
			aMessage = getString(R.string.requested_task_fail);
		else if (resultCode == RESULT_CANCELED)
			aMessage = getString(R.string.requested_task_canceled);
		else if (aResultFromThat == 0)
			aMessage = getString(R.string.xecure_smart_cert_mgr_verify_vid_success);
		else if (aResultFromThat == 1) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_change_password_success);
			refreshCertList();
		} else if (aResultFromThat == 3) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_movetoappdata_certificate_success);
			refreshCertList();
		} else {
			return;
		}

		if (aMessage.length() > 0)
			new AlertDialog.Builder(this).setTitle("알림").setPositiveButton("확인", null).setMessage(aMessage).show();
	}

	@Override
	protected void onPause() {
		// Closes the slide panel whenever the activity leaves the foreground.
		mXSlideMenuPanel.hide();
		super.onPause();
	}

    /** 
     * 백버튼을 눌렀을 때 메뉴가 열려 있으면 메뉴를 닫는다.
     */
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        
        if (KeyEvent.KEYCODE_BACK == pKeyCode) {
            XSlideMenuPanel aPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
        
            // Returning true consumes the back key and keeps the activity open. With the panel
            // hidden, the key goes to the default handling.
            if (!aPanel.isHide()) {
                aPanel.untoggle();
                
                return true;
            } 
        }
        
        return super.onKeyDown(pKeyCode, pEvent);
    }
}
