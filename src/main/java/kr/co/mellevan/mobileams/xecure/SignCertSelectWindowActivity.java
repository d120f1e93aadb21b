/*
 * Lists certificates from the chosen storage media and sends the user's choice to the follow-up
 * screen for the requested operation. onCreate reads the mode, media ID and search filters from
 * the intent, sets the description, and either fills the list itself or leaves that to the storage
 * spinner. Tapping a row opens a PKCS11 password screen, a password-change screen or the keypad
 * password screen, except in envelope mode, which returns at once. onActivityResult collects what
 * those screens return, passValuesToParent packs it into the blocker result, and finish always
 * calls BlockerActivityUtil before closing.
 */
package kr.co.mellevan.mobileams.xecure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseListActivity;

public class SignCertSelectWindowActivity extends BaseListActivity
{
	public static final int mSignCertSelectWindowID = 70500;
	public static final int mSignCertSelectWindowCallBackID = 70501;

	public static final String mCallModeKey = "call_mode_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mPluginSessionIDKey = "plugin_session_id_key";
	public static final String mXaddrKey = "xaddr_key";
	public static final String mMediaTypeKey = "media_type_key";
	public static final String mCertTypeKey = "cert_type_key";
	public static final String mSearchValueKey = "search_value_key";
	public static final String mCertSerialKey = "search_serial_key";
	public static final String mCallModeSign = "call_mode_sign";
	public static final String mCallModeEnvelop = "call_mode_envelop";
	public static final String mCallModeDecryption = "call_mode_decryption";
	public static final String mCallModeRenew = "call_mode_renew";
	public static final String mCallModeRevoke = "call_mode_revoke";
	/**
	 * Mode values passed under mCallModeKey; they pick the description text and which screen
	 * follows a row tap.
	 */
	public static final String mCallModeBlockEncCallBack = "call_mode_blockenc_callback";

	private int mCertType;
	private long mPluginSessionID;

	private String mXaddr;

	private int mMediaType;



	private String mSearchValue;

	private String mSearchSerial;

	/**
	 * Subject RDN of the tapped row, taken from value 2 and returned under "subject_rdn_key".
	 */
	private String mSelectedSubjectRDN;

	private String mSearchValueList;

	private String mCallMode;

	private byte[] mPasswordKey = null;
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;

	private ArrayList<XDetailData> mRowData;

	private int mContentLevel;

	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;
	private int mStorageType = MEDIA_SDCARD;

	private int mMediaID;

	/**
	 * Password bytes returned by a child screen; reset to null on each row tap so an earlier
	 * password is not reused.
	 */
	private byte[] mInputedPassword;
	private byte[] mInputedOldPassword;

	/**
	 * Blocker parameters read from the launching intent; every result and the final finish go
	 * through them.
	 */
	private BlockerActivityResult mBlockerParam;

	public SignCertSelectWindowActivity()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nh_crypto_sign_cert_select_window);

		Intent intent = getIntent();

		// Missing long and integer extras default to -1.
		mPluginSessionID = (long)intent.getLongExtra(mPluginSessionIDKey, -1);
		mXaddr = (String)intent.getStringExtra(mXaddrKey);
		mMediaID = (int)intent.getIntExtra(mMediaIDKey, -1);
		mCertType = (int)intent.getIntExtra(mCertTypeKey, -1);
		mMediaType = intent.getIntExtra(mMediaTypeKey, -1);
		mSearchValue = (String)intent.getStringExtra(mSearchValueKey);
		mSearchSerial = (String)intent.getStringExtra(mCertSerialKey);
		mCallMode = (String)intent.getStringExtra(mCallModeKey);

		mBlockerParam = BlockerActivityUtil.getParam(this, intent);

		XTopView desc = (XTopView)findViewById(R.id.top_view);
		// mCallMode is compared without a null check, so the intent has to carry a mode; an
		// unknown mode leaves the description unset.
		if(mCallMode.equals(mCallModeBlockEncCallBack))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_logon_desc));
		else if(mCallMode.equals(mCallModeSign))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_sign_desc));
		else if(mCallMode.equals(mCallModeEnvelop))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_encrypt_desc));
		else if(mCallMode.equals(mCallModeDecryption))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_decrypt_desc));
		else if(mCallMode.equals(mCallModeRenew))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_renew_desc));
		else if(mCallMode.equals(mCallModeRevoke))
			desc.setDescription(this.getString(R.string.sign_cert_select_window_revoke_desc));

		// When the spinner is shown, Android reports its first selection to the listener, which
		// loads the list for position 0. The direct call below covers setups where
		// mSDCardAppDataUse is off.
		setSpinner();

		if(!EnvironmentConfig.mSDCardAppDataUse) {
			setUserCertItems(mMediaID);
		}


		TextView topView = (TextView) findViewById(R.id.nh_top_view);
		topView.setText(R.string.cert_select);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		mInputedPassword = null;

		// Each row carries its own media ID, which replaces the spinner's value for the follow-up
		// screen and the result.
		XDetailData data = (XDetailData)l.getItemAtPosition(position);
		mSelectedSubjectRDN = data.getValue(2);
		mMediaID = data.getMediaID();

		// Media ID 401 opens the PKCS11 password screen under request 90000 instead of the
		// mode-based flow.
		if(mMediaID == 401) {
			Intent intent = new Intent(this, PKCS11Password.class);
			startActivityForResult(intent, 90000);
		} else {
			// Envelope mode returns the choice at once, with mInputedPassword still null from the
			// reset above.
			if(mCallMode.equals(mCallModeEnvelop))
			{
				passValuesToParent();
				finish();
			}
			else if(mCallMode.equals(mCallModeRenew))
			{
				// Renew mode opens the password-change screen under request 78000; its result
				// carries both the old and the new password.
				Intent intent = new Intent(this, XecureSmartChangePasswordWithXecureKeypad.class);
				intent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
				intent.putExtra("xecure_smart_changepw_data_key", data.getValueArray());
				intent.putExtra(mCallModeKey, mCallModeRenew);
				startActivityForResult(intent, 78000);
			}
			else if(!mCallMode.equals(mCallModeEnvelop))
			{
				// Every other mode asks for the current password on the keypad screen.
				Intent intent = new Intent(this, SignCertPasswordWindowWithXecureKeypadActivity.class);
				intent.putExtra(mCallModeKey, mCallMode);
				intent.putExtra(SignCertPasswordWindowWithXecureKeypadActivity.mMediaIDKey, mMediaID);

				intent.putExtra(SignCertPasswordWindowWithXecureKeypadActivity.mSelectedCertDataKey, data.getValueArray());
				startActivityForResult(intent, SignCertPasswordWindowWithXecureKeypadActivity.mSignCertPasswordWindowID);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result 100 from the PKCS11 screen moves the spinner back to its first item.
		if( requestCode == 90000 && resultCode == 100) {
			Spinner spinner = (Spinner)findViewById(R.id.select_media);
			spinner.setSelection(0, true);
		}

		if(requestCode == SignCertPasswordWindowWithXecureKeypadActivity.mSignCertPasswordWindowID &&
				resultCode == RESULT_OK)
		{
			// The keypad screen returns a clone of the verified password, so zeroing on that side
			// does not clear this copy.
			mInputedPassword = data.getByteArrayExtra(SignCertPasswordWindowWithXecureKeypadActivity.mPasswordKey);
		}

		if( requestCode == 78000 &&
				resultCode == RESULT_OK)
		{
			// The change screen's extras are read under the keypad screen's key names.
			mInputedOldPassword = data.getByteArrayExtra(SignCertPasswordWindowWithXecureKeypadActivity.mOldPasswordKey);
			mInputedPassword = data.getByteArrayExtra(SignCertPasswordWindowWithXecureKeypadActivity.mPasswordKey);
		}

		// RESULT_OK from any of the three request codes forwards the selection and closes. A
		// cancel matches neither branch, so the list stays open.
		if(RESULT_OK == resultCode)
		{
			passValuesToParent();
			finish();
		}
		else if(SignCertPasswordWindowWithXecureKeypadActivity.RESULT_PASSWD_FAIL == resultCode)
		{
			// A third wrong password closes this screen too and reports the failure code through
			// the blocker.
			mBlockerParam.setBlockerResult(SignCertPasswordWindowWithXecureKeypadActivity.RESULT_PASSWD_FAIL);
			finish();
		}
	}

	/**
	 * The password extra is null in envelope mode, and the old password is added only in renew
	 * mode.
	 */
	private void passValuesToParent()
	{
		Intent result = new Intent();
		result.putExtra(mMediaIDKey, mMediaID);
		result.putExtra("subject_rdn_key",
				mSelectedSubjectRDN);
		result.putExtra("password_key", mInputedPassword);

		if(mCallMode.equals(mCallModeRenew))
		{
			result.putExtra("old_password_key", mInputedOldPassword);
		}

		mBlockerParam.setBlockerResult(RESULT_OK, result);

	}

	private void setSpinner()
	{
		// When only one storage type is configured, the spinner is shrunk to zero size and hidden
		// but stays in the layout.
		if(EnvironmentConfig.mSDCardOnlyUse ||
				EnvironmentConfig.mAppDataOnlyUse)
		{

			//StorageSpinner 제거
			View view = (View)findViewById(R.id.select_media);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,0);
			view.setLayoutParams(param);
			view.setVisibility(View.INVISIBLE);

		}
		else
		{
			Spinner spinner = (Spinner)findViewById(R.id.select_media);

			ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("image", R.drawable.sdcard);
			hashMap.put("text", "SDCard");
			arrayList.add(hashMap);

			hashMap = new HashMap<String, Object>();
			hashMap.put("image", R.drawable.icon);
			hashMap.put("text", "앱데이터");
			arrayList.add(hashMap);

			SpinnerAdapter adapter = new ImageTextSpinnerAdapter(this, arrayList);
			spinner.setAdapter(adapter);

			final SignCertSelectWindowActivity instance = this;

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Position 0, SD card, and position 1, app data, map to fixed media IDs. The
					// chosen ID is kept in mMediaID and passed to setUserCertItems.
					switch(position){
						case 0:
							mMediaID = 101;
							break;
						case 1:
							mMediaID = 1401;
							break;
						default:
							break;
					}

					instance.setUserCertItems(mMediaID);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

		}
	}

	private void setUserCertItems(int mediaID)
	{

		ArrayList<XDetailData> items = new ArrayList<XDetailData>();

		CertMgr certMgr = CertMgr.getInstance();

		int mediaStartID = mediaID;
		// An empty search value selects search key 0, and any other value selects 20.
		int searchKeySelect = (mSearchValue.equals(""))? 0 : 20;

		// mediaStartID - 1 is passed as the first argument; the reply is a list of media IDs
		// separated by tabs or newlines.
		String mediaIDList = certMgr.getMediaList(mediaStartID - 1, 1, 1);

		StringTokenizer token = new StringTokenizer(mediaIDList,"\t\n");

		while(token.hasMoreTokens())
		{
			// Each token is parsed as an integer; a token that is not a number throws
			// NumberFormatException.
			mediaStartID = Integer.parseInt(token.nextToken());

			String result = certMgr.getCertTree(mediaStartID, 2, searchKeySelect, 5,
					mSearchValue, mSearchSerial);

			// Rows from every listed media build up in one list, and each batch is parsed with its
			// own media ID.
			items.addAll(XDetailDataParser.parse(result, 3, mediaStartID));

		}

		// The new adapter replaces the old one, so switching storage redraws the list; an empty
		// reply gives an empty list.
		ListAdapter adapter = new NHXDetailDataRowAdapter(this, items);
		setListAdapter(adapter);
	}

	/**
	 * Every close, including the back button and each result path, notifies the blocker utility
	 * first.
	 */
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
