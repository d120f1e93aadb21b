/*
 * Lists the certificates on a storage medium so one can be chosen for export, then passes the
 * choice to a password screen and relays that screen's outcome. onCreate sets the medium ID from
 * configuration flags or a two-entry spinner, and setUserCertItems asks CertMgr for the media
 * under that ID and lists their parsed certificates. A click rebuilds the list, takes the clicked
 * entry and starts the password activity with the medium ID, certificate values and call mode.
 * onActivityResult turns that activity's result code into a result value and finishes.
 */
package com.nortevia.xecure.yessign;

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
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SelectExportCertificateList extends ListActivity {
	
	/** Activity가 가져야 할 고유의 ID */
	public static final int mExportCertificateID   = 72800;
	
	// 미디어 목록
	// SD card, AppData
	public static final int MEDIA_SDCARD    = 0;  // SDcard 선택
	public static final int MEDIA_APPDATA   = 1;  // 앱데이터   선택
	
	/**
	 * Static, so it is shared by every instance; -1 means the launching intent had no
	 * "ChoiceAction" extra.
	 */
	public static int mCallMode = -1;
	/**
	 * Both the displayed list and the click handler derive their media from this value.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);
        Intent aIntent = getIntent();
        
        // Of the two only-use flags below, SDCard-only is checked first, so it wins when both are
        // set.
        mCallMode = aIntent.getIntExtra("ChoiceAction", -1);
        // 옵션에 따라 미디어 설정
        if (EnvironmentConfig.mSDCardOnlyUse == true)
        	mMediaID = 101;
    	else if (EnvironmentConfig.mAppDataOnlyUse == true)
    		mMediaID = 1401;
        
        // Spinner 설정        
        this.setSpinner();
        
        // SDCard, AppData 동시사용 내보내기를 제외하고 list 초기화
        if (false == EnvironmentConfig.mSDCardAppDataUse)
        {
        	// When SDCard and AppData are exported together, the list is not filled here but by
        	// the spinner's selection listener.
        	this.setUserCertItems(mMediaID);        	
        	
        	// 복사하기 레이아웃 보이지 않게 설정
        	View aView = findViewById(R.id.media_and_copy_layout);
			// Zero width and height collapse the copy layout so it takes no space, which INVISIBLE
			// alone would not do.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			aView.setLayoutParams(lp);
			aView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void setSpinner()
    {
    	// SDCard 전용 또는 AppData 전용 사용이 아닐 경우에만 스핀을 사용한다.
        if (EnvironmentConfig.mSDCardOnlyUse == true || EnvironmentConfig.mAppDataOnlyUse == true)
        {
        	// With only one medium allowed, the picker is collapsed and gets no listener, so
        	// mMediaID keeps the value onCreate set.
        	View aView = findViewById(R.id.select_media);
        	
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        	aView.setLayoutParams(lp);
        	aView.setVisibility(View.INVISIBLE);
        }
        else
        {
        	Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
        	
        	// SDCard, AppData에 대해서 이미지와 텍스트를 아이템으로 추가 한다.
        	ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
        	// Position 0 must be SDCard and position 1 AppData to match the switch in the
        	// listener.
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
            
            aSelectStorage.setOnItemSelectedListener(new 
			    AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					SelectExportCertificateList list = SelectExportCertificateList.this;
					// Any other position leaves mMediaID unchanged, but the list is still
					// reloaded.
					switch (position)
					{
					case 0:	
						mMediaID = 101;
						break;
					case 1:
						mMediaID = 1401;
						break;
					}
					list.setUserCertItems(mMediaID);
				}
				@Override
	            public void onNothingSelected(AdapterView<?> arg0) {
	            }
			}
		);
		}
    }
    
    private void setUserCertItems(int pMediaID) {
    	ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
    	int aMediaID = pMediaID;
    	CertMgr aCertMgr = CertMgr.getInstance();

    	// The first argument is the medium ID minus one, so 101 gives 100. Each tab- or
    	// newline-separated token is parsed with parseInt, which throws NumberFormatException on a
    	// non-numeric token. An empty result leaves the list with no rows.
    	String aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
		StringTokenizer aMediaListTokenizer = new StringTokenizer (aMediaList, "\t\n");
		
		while(aMediaListTokenizer.hasMoreTokens()) {
			String aTempString = aMediaListTokenizer.nextToken();
			aMediaID = Integer.parseInt(aTempString);
			aXCertDataList.addAll(XDetailDataParser.parse(
					aCertMgr.getCertTree(aMediaID, 2, 0, 5, "", null),
					3, aMediaID));
		}
		
		XDetailDataRowAdapter adapter = new XDetailDataRowAdapter(this, aXCertDataList);
		this.setListAdapter(adapter);
    }   
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {       	
    	ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();		
    	super.onListItemClick(l, v, position, id);
    	
		int aMediaID = this.mMediaID;
    	CertMgr aCertMgr = CertMgr.getInstance();
    	
    	String aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
		StringTokenizer aMediaListTokenizer = new StringTokenizer (aMediaList, "\t\n");
		
		while(aMediaListTokenizer.hasMoreTokens()) {
			String aTempString = aMediaListTokenizer.nextToken();
			aMediaID = Integer.parseInt(aTempString);
			aXCertDataList.addAll(XDetailDataParser.parse(
					aCertMgr.getCertTree(aMediaID, 2, 0, 0, "", null),
					0, aMediaID)); 
		}
		
    	
    	// The position comes from the displayed list but indexes a list rebuilt with different
    	// getCertTree and parse arguments. Both builds must therefore give the same certificates
    	// in the same order, and a shorter rebuild makes get throw IndexOutOfBoundsException.
    	XDetailData aSelectedCert = aXCertDataList.get(position); 
    	Intent aIntent = new Intent(this, SignCertPasswordWindowWithTransKey.class);
   	
    	// 공인인증서가 저장되어 있는 미디어 종류(SDCard 또는 AppData)값을 다음 Activity으로 전달한다.
    	aIntent.putExtra("sign_cert_password_media_id_key", this.mMediaID);
   	
    	// 선택한 인증서 정보를 다음 Activity으로 전달한다.
    	aIntent.putExtra("sign_cert_password_selected_cert_data_key", aSelectedCert.getValueArray());
    	
    	// Only call modes 0 and 2 add a call_mode_key extra; other modes, including -1, add none.
    	if(this.mCallMode == 0)
    	{
    		aIntent.putExtra("call_mode_key", "call_mode_export_certificate");
    	}
    	else if(mCallMode == 2)
    	{
    		aIntent.putExtra("call_mode_key", "call_mode_export_certificate_ex");
    	}
    	startActivityForResult(aIntent, 70510);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. Each handled branch returns this activity's own
        // launching intent with a result value and finishes: RESULT_OK gives 12, 3 gives 1, and 2
        // or 6 give 13. Any other code leaves the list open.
        if(resultCode == RESULT_OK) {
        	Intent aIntent = this.getIntent();
			aIntent.putExtra("xecure_smart_result_key", 12);
            setResult(RESULT_OK, aIntent);
			finish();
        } else if (3 == resultCode) {
        	Intent aIntent = this.getIntent();
	    	aIntent.putExtra("xecure_smart_result_key", 1);
            setResult(RESULT_OK, aIntent);    
			finish();
        } else if (2 ==  resultCode) {
        	Intent aIntent = this.getIntent();
    	    aIntent.putExtra("xecure_smart_result_key", 13);
            setResult(RESULT_OK, aIntent);
            finish();
        } else if (6 ==  resultCode) {
        	Intent aIntent = this.getIntent();
    	    aIntent.putExtra("xecure_smart_result_key", 13);
            setResult(RESULT_OK, aIntent);
            finish();
        } 
    }    
}
