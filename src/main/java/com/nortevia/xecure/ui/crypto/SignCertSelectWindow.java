/*
 * Lets the user pick a certificate from a storage medium and, depending on the call mode in the
 * Intent, collects a password before handing the choice back. onCreate reads the request extras,
 * sets the header text for the mode, builds the storage spinner and loads the certificate list. A
 * list tap either returns at once (envelope mode) or starts a password or PKCS#11 screen with
 * startActivityForResult. onActivityResult stores the returned password bytes, and
 * passValuesToParent packs media ID, subject RDN and passwords into the blocker result, which
 * finish releases through BlockerActivityUtil.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SignCertSelectWindow extends ListActivity {
	public final static int MEDIA_SDCARD = 0;
	public final static int MEDIA_APPDATA = 1;

	private int mStorageType = MEDIA_SDCARD;

	public final static int mSignCertSelectWindowID = 70500;

	/**
	 * Intent extra names read in onCreate; the caller must supply values under exactly these keys.
	 */
	public final static String mPluginSessionIDKey = "plugin_session_id_key";
	public final static String mXaddrKey = "xaddr_key";

	public final static String mMediaIDKey = "media_id_key";
	public final static String mCertTypeKey = "cert_type_key";
	public final static String mMediaTypeKey = "media_type_key";
	public final static String mSearchValueKey = "search_value_key";
	public final static String mCertSerialKey = "search_serial_key";

	public final static int mSignCertSelectWindowCallBackID = 70501;

	/**
	 * Call mode extra and its accepted values; onCreate, onListItemClick and passValuesToParent
	 * all branch on string equality with these constants.
	 */
	public final static String mCallModeKey = "call_mode_key";
	public final static String mCallModeBlockEncCallBack = "call_mode_blockenc_callback";
	public final static String mCallModeSign = "call_mode_sign";
	public final static String mCallModeEnvelop = "call_mode_envelop";
	public final static String mCallModeDecryption = "call_mode_decryption";
	public final static String mCallModeRenew = "call_mode_renew";
	public final static String mCallModeRevoke = "call_mode_revoke";

	private long mPluginSessionID;
	private String mXaddr;
	private int mMediaID;
	private int mCertType;
	private int mMediaType;
	private String mSearchValue;
	private String mSearchSerial;

	private ArrayList<XDetailData> mRowData;
	/**
	 * Obtained from BlockerActivityUtil.getParam and used instead of setResult to deliver this
	 * screen's outcome; finish hands it back to BlockerActivityUtil.
	 */
	private BlockerActivityResult mBlockerParam;
	private String mCallMode;
	private String mSelectedSubjectRDN;

	/**
	 * Password bytes from the keypad screens; cleared at each list tap so a password from an
	 * earlier pick is not returned with a new selection.
	 */
	private byte [] mInputedPassword;
	private byte [] mInputedOldPassword;

	private String mSearchValueList;

	private byte [] mPasswordKey = null;
	private byte [] mRandomValue = null;

	private String mEncryptedData = null;
	private String mNewEncryptedData = null;

	private int mContentLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_select_window);

		Intent receivedIntent = getIntent();

		// Missing numeric extras fall back to -1.
		mPluginSessionID = receivedIntent.getLongExtra(mPluginSessionIDKey, -1);
		mXaddr = receivedIntent.getStringExtra(mXaddrKey);

		/* init parameter */
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);
		mCertType = receivedIntent.getIntExtra(mCertTypeKey, -1);
		mMediaType = receivedIntent.getIntExtra(mMediaTypeKey, -1);
		mSearchValue = receivedIntent.getStringExtra(mSearchValueKey);
		mSearchSerial = receivedIntent.getStringExtra(mCertSerialKey);
		mCallMode = receivedIntent.getStringExtra(mCallModeKey);
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		XTopView aTopView;

		aTopView = (XTopView)findViewById(R.id.top_view);
		// No description is set for a call mode that matches none of these six constants.
		if (mCallMode.equals(mCallModeBlockEncCallBack) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_logon_desc));
		}
		else if (mCallMode.equals(mCallModeSign) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_sign_desc));
		}
		else if (mCallMode.equals(mCallModeEnvelop) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_encrypt_desc));
		}
		else if (mCallMode.equals(mCallModeDecryption) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_decrypt_desc));
		}
		else if (mCallMode.equals(mCallModeRenew) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_renew_desc));
		}
		else if (mCallMode.equals(mCallModeRevoke) == true) {
			aTopView.setDescription(getString(R.string.sign_cert_select_window_revoke_desc));
		}

		/* set spinner */
		setSpinner();

		/* init cert items */
		if (EnvironmentConfig.mSDCardAppDataUse == false) {
			// When this flag is set the list is not loaded here; it is filled only through the
			// spinner listener in setSpinner.
			setUserCertItems(mMediaID);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mInputedPassword = null;

		// The row's own media ID replaces mMediaID, so the value returned is the medium the
		// certificate came from, which can differ from the spinner's ID because one list may span
		// several media.
		XDetailData aSelectedData = (XDetailData)l.getItemAtPosition(position);
		// Value index 2 of the row is what is returned to the caller as the subject RDN.
		mSelectedSubjectRDN = aSelectedData.getValue(2);
		mMediaID = aSelectedData.getMediaID();

		// PKCS#11 매체
		if (mMediaID == 401) {
			// Request code 90000 is handled in onActivityResult, where result code 100 moves the
			// storage spinner back to its first entry.
			Intent aIntent = new Intent(this, PKCS11Password.class);
			startActivityForResult(aIntent, 90000);

			return;
		}

		if (mCallMode.equals(mCallModeEnvelop) == true) { // 암호화는 비밀번호 없이 바로 caller에게 값을 넘기고 종료
			// No password is collected in this mode, so password_key is sent as null.
			passValuesToParent();
			finish();
		}
		else if (mCallMode.equals(mCallModeRenew) == true) { // renew는 암호 바꾸기이므로 비밀번호를 두번 입력하게 된다.
			Intent aIntent = new Intent(this, XecureSmartChangePasswordWithXecureKeypad.class);
			aIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
			// The whole row value array goes along so the change-password screen receives the
			// selected certificate's data.
			aIntent.putExtra("xecure_smart_changepw_data_key", aSelectedData.getValueArray());
			aIntent.putExtra(mCallModeKey, mCallModeRenew);
			startActivityForResult(aIntent, 78000);
		}
		else if (mCallMode.equals(mCallModeEnvelop) == false) { // 그 외 모드는 다 비밀번호를 입력받아야 한다.
			Intent aIntent = new Intent(this, SignCertPasswordWindowWithXecureKeypad.class);
			aIntent.putExtra(mCallModeKey, mCallMode);

			aIntent.putExtra("sign_cert_password_media_id_key", mMediaID);
			aIntent.putExtra("sign_cert_password_selected_cert_data_key", aSelectedData.getValueArray());
			startActivityForResult(aIntent, 70510);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Reselecting position 0 corresponds to media ID 101 in the spinner listener.
		if (requestCode == 90000 && resultCode == 100) {
			Spinner aSelectMediaSpinner;

			aSelectMediaSpinner = (Spinner)findViewById(R.id.select_media);
			aSelectMediaSpinner.setSelection(0, true);
		}

		if (requestCode == 70510 && resultCode == RESULT_OK) {
			mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
		}
		
		if (requestCode == 78000 && resultCode == RESULT_OK) {
			mInputedOldPassword = data.getByteArrayExtra("old_cert_password_password_key");
			mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
		}

		// Any RESULT_OK, whatever the request code, returns the selection and closes; result code
		// 2 is passed on as the blocker result without data, and any other code leaves the window
		// open for another pick.
		if (RESULT_OK == resultCode)
		{
			passValuesToParent();
			finish();
		}
		else if (2 == resultCode)
		{		
			mBlockerParam.setBlockerResult(2);	
			finish();
		}

	}

	/**
	 * Builds the reply from fields set by onListItemClick and onActivityResult; the old password
	 * is added only in renew mode, where both passwords come back from the change-password screen.
	 */
	private void passValuesToParent() {
		Intent aIntent = new Intent();

		aIntent.putExtra("media_id_key", mMediaID);
		aIntent.putExtra("subject_rdn_key", mSelectedSubjectRDN);
		aIntent.putExtra("password_key", mInputedPassword);

		if (mCallMode.equals(mCallModeRenew) == true) {
			aIntent.putExtra("old_password_key", mInputedOldPassword);
		}

		mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
	}
	
	private void setSpinner()
	{
		// The SD card / app data choice is offered only when neither exclusive-storage flag is
		// set.
		if (EnvironmentConfig.mSDCardOnlyUse == false && EnvironmentConfig.mAppDataOnlyUse == false) {
			Spinner aSelectStorage = (Spinner)findViewById(R.id.select_media);

			ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> aItem = new HashMap<String, Object>();

			// Each entry is a map with "image" and "text" keys for ImageTextSpinnerAdapter; the
			// order of entries fixes the spinner positions used in onItemSelected.
			aItem.put("image", R.drawable.sdcard);
			aItem.put("text", "SDCard");

			aItemList.add(aItem);

			aItem = new HashMap<String, Object>();
			aItem.put("image", R.drawable.icon);
			aItem.put("text", "앱데이터");

			aItemList.add(aItem);

			SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
			aSelectStorage.setAdapter(aAdapter);

			final SignCertSelectWindow window = this;
			aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 maps to media ID 101 and position 1 to 1401; any other position
					// keeps the current mMediaID and still reloads the list.
					switch (position) {
					case 0:
						mMediaID = 101;
						break;
					case 1:
						mMediaID = 1401;
						break;
					default:
						break;
					}

					window.setUserCertItems(mMediaID);
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}
		else {
			View aView;

			aView = findViewById(R.id.select_media);
			// Zero size as well as INVISIBLE, because INVISIBLE alone would still reserve the
			// spinner's space in the layout.
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
		}
	}

	private void setUserCertItems(int pMediaID) {
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		CertMgr aCertMgr = CertMgr.getInstance();

		int aMediaID = pMediaID;
		// Search condition 0 is passed when the search value is empty, 20 otherwise.
		int aSearchCondition = 0;

		if (mSearchValue.equals("") == false) {
			aSearchCondition = 20;
		}

		// The medium list is requested with the ID minus one, e.g. spinner position 1 gives 1401,
		// so 1400 is passed; each token returned is itself a media ID whose certificate tree is
		// parsed and appended.
		String aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n"); // 미디어 목록은 tab 또는 newline으로 구분됨.

		while (aMediaListTokenizer.hasMoreTokens() == true) {
			// A non-numeric token would throw NumberFormatException here.
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
			aXCertDataList.addAll(XDetailDataParser.parse(aCertMgr.getCertTree(aMediaID, 2, aSearchCondition, 5, mSearchValue, mSearchSerial), 3, aMediaID));
		}

		// The adapter is replaced on every call, so switching media rebuilds the list instead of
		// appending to it.
		setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));
	}

	@Override
	public void finish() {
		// Placed before super.finish so the blocker is released on every exit path, including the
		// back key and each result branch above.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
