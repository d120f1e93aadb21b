/*
 * Lets the user pick a certificate from a storage medium, then passes its raw exported DER data
 * and a password to XecureSmartCertMgrExportWithXCS. onCreate fixes the medium ID when the config
 * allows only one medium; otherwise a two-entry spinner sets the ID and reloads the list. A row
 * click either opens PKCS11Password for medium 401, or exports the sign and KM certificate and key
 * into fields and then opens the keypad password window. onActivityResult reads the password,
 * forwards the fields on RESULT_OK and finishes, and result code 2 just finishes.
 */
package com.nortevia.xecure.ui.xcs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecurecertshare.client.XCSCertificate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XecureSmartCertMgrExportSelectWithXCS extends ListActivity {
    /**
     * Request code used when onActivityResult starts the export activity.
     */
    public static final int mXecureSmartCertMgrExportID = 99111;
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1; 
	public static final String mMediaIDKey = "media_id_key";
	
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;	
	/**
	 * The spinner sets 101 for position 0 and 1401 for position 1. A row click then replaces this
	 * with the clicked row's own media ID.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;
	private String mSelectedSubjectRDN;
	
	private XCSCertificate mXCSCertificate = null;
	
	/**
	 * Set only by a 70510 result, so after the PKCS11Password path it is still null when
	 * forwarded.
	 */
	private byte[] mInputedPassword;
	private String mCertString = null;
	private String mKeyString = null;
	private String mKMCertString = null;
	private String mKMKeyString = null;
	
	/**
	 * Raw DER output of exportRawCert, kept between the row click and the result callback.
	 */
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.crypto_export_cert_select_window_xcs);        
        
        // mSDCardOnlyUse is checked first, so if both flags are set the SD card ID 101 wins.
        if(EnvironmentConfig.mSDCardOnlyUse) {
        	mMediaID = 101;
        } else if(EnvironmentConfig.mAppDataOnlyUse) {
        	mMediaID = 1401;
        }
        
        setSpinner();        
	}
	
	private void setSpinner() {
		
		if(EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) {
			View aView = findViewById(R.id.select_media);
			// Zero-size layout params together with INVISIBLE stop the hidden spinner from taking
			// up space.
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);			
			// With one medium only, no spinner selection loads the list: load it here.
			setUserCertItems(mMediaID);
		} else {			
			Spinner aSelectStorage = (Spinner)findViewById(R.id.select_media);
			
			ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

			HashMap<String, Object> aItem = new HashMap<String, Object>();			
			aItem.put("image", R.drawable.sdcard);
			aItem.put("text", "SDCard");
			aItemList.add(aItem);
			
			HashMap<String, Object> aItem1 = new HashMap<String, Object>();			
			aItem1.put("image", R.drawable.icon);
			aItem1.put("text", "앱데이터");
			aItemList.add(aItem1);
			
			SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
			
			aSelectStorage.setAdapter(aAdapter);
			final XecureSmartCertMgrExportSelectWithXCS xcs = this;
	        // Each selection rewrites mMediaID and rebuilds the list. A position other than 0 or 1
	        // keeps the previous ID but still reloads.
	        aSelectStorage.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					switch(position) {
						case XecureSmartCertMgrExportSelectWithXCS.MEDIA_SDCARD:
							mMediaID = 101;
							break;
						case XecureSmartCertMgrExportSelectWithXCS.MEDIA_APPDATA:
							mMediaID = 1401;
							break;
						default:
							break;
					}
					
					xcs.setUserCertItems(mMediaID);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {}        
	        });			
		}		
		
	}	
	
	private void setUserCertItems(int pMediaID) {
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		
		int aMediaID = pMediaID;
		CertMgr aCertMgr = CertMgr.getInstance();
		// Passes the ID minus one, so 101 becomes 100. The result is split on tabs and newlines,
		// and each token is parsed as a media ID to query. A non-numeric token makes parseInt
		// throw NumberFormatException.
		String aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
		while(aMediaListTokenizer.hasMoreTokens()) {
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
    		
    		// Rows from every listed medium go into one list. Each row is tagged with its
    		// aMediaID, so a later click knows which medium it came from.
    		aXCertDataList.addAll(XDetailDataParser.parse(aCertMgr.getCertTree(
    				aMediaID, 
    				2, 
    				0,
    				5, 
    				"", 
    				null), 
    				3, 
    				aMediaID)
    		);
    	}        	
		
		setListAdapter(new XDetailDataRowAdapter(this, aXCertDataList));
	}		
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	mInputedPassword = null;
    	XDetailData aSelectedData = (XDetailData)l.getItemAtPosition(position);
    	// Value index 2 of the row serves as the subject RDN for exportRawCert.
    	mSelectedSubjectRDN = aSelectedData.getValue(2);
    	
    	mMediaID = aSelectedData.getMediaID();
    	// Medium 401 uses request 90000 and does no raw export here.
    	if(mMediaID == 401) {
    		startActivityForResult(new Intent(XecureSmartCertMgrExportSelectWithXCS.this, PKCS11Password.class), 90000);
    	} else {
    		Intent aIntent = new Intent(XecureSmartCertMgrExportSelectWithXCS.this, SignCertPasswordWindowWithXecureKeypad.class);    		
    		aIntent.putExtra("sign_cert_password_media_id_key", mMediaID);
    		aIntent.putExtra("sign_cert_password_selected_cert_data_key", aSelectedData.getValueArray());
    		
    		CertMgr aCertMgr = CertMgr.getInstance();
    		// Drops DER data left from an earlier selection before the new export.
    		clearMemory();
    		int aResult = aCertMgr.exportRawCert(mMediaID, mSelectedSubjectRDN);
    		// The DER fields are filled only when the export returns 0. Otherwise they stay
    		// null.
    		if(aResult == 0)
    		{
    			mCertificateDER = aCertMgr.getExportRawSignCert();
    			mKeyDER = aCertMgr.getExportRawSignKey();
    			mKMCertificateDER = aCertMgr.getExportRawKmCert();
    			mKMKeyDER = aCertMgr.getExportRawKmKey();
    			
    			mXCSCertificate = new XCSCertificate();
    			mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
    		}    		
    		
    		// The password window opens whether or not the export succeeded.
    		startActivityForResult(aIntent, 70510);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the keypad request returns the password extra.
    	if(requestCode == 70510 && resultCode == RESULT_OK) {
    		mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
    	}
    	
    	// Any OK result forwards the current fields, whatever the request code. The extras are put
    	// before clearMemory, which only nulls the fields, so the intent keeps its arrays.
    	if(RESULT_OK == resultCode) {
    		Intent aIntent = new Intent(XecureSmartCertMgrExportSelectWithXCS.this, XecureSmartCertMgrExportWithXCS.class);
    		aIntent.putExtra("mCertificateDER", mCertificateDER);
    		aIntent.putExtra("mKeyDER", mKeyDER);
    		aIntent.putExtra("mKMCertificateDER", mKMCertificateDER);
    		aIntent.putExtra("mKMKeyDER", mKMKeyDER);
    		aIntent.putExtra("password_key", mInputedPassword);
    		startActivityForResult(aIntent, mXecureSmartCertMgrExportID);
    		clearMemory();
    		finish();
    	} else if(2 == resultCode) {
    		finish();
    	}
    }
    
    /**
     * Nulls only the four DER references; the password and mXCSCertificate stay as they are.
     * System.gc is only a request to the collector.
     */
    private void clearMemory()
	{
    	mCertificateDER = null;
    	mKeyDER = null;
    	mKMCertificateDER = null;
    	mKMKeyDER = null;
    	
    	System.gc();
	}
    
    @Override
    public void onBackPressed() {
    	// Back drops the DER references before the screen closes.
    	clearMemory();
    	
    	finish();
    }
    
    @Override
    public void finish() {
    	super.finish();
    }
    
}
