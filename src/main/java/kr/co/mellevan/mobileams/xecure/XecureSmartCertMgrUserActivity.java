/*
 * Lists the user's certificates for a storage medium and, when one is tapped, sets up the
 * certificate operation menu on the slide panel and starts a password change or a deletion,
 * depending on the intent flags. onCreate picks the medium from EnvironmentConfig, builds the
 * optional medium spinner and fills the list. The spinner callback and refreshCertList both
 * rebuild the list through setUserCertItems, using the shared mMediaID. Results from launched
 * operations arrive in onActivityResult, which shows a dialog and reloads the list for some of
 * them. The back key closes an open slide panel before it leaves the screen.
 */
package kr.co.mellevan.mobileams.xecure;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseListActivity;

/**
 * 공동인증서 유틸리티 액티비티
 *
 */
public class XecureSmartCertMgrUserActivity extends BaseListActivity 
{
	/**
	 * Extra key read in onActivityResult; the password change activity writes this same literal
	 * with value 1 on success.
	 */
	public static final String mOperationResultKey = "xecure_smart_cert_mgr_result_key";
	public static final int mXecureSmartCertMgrUserID = 71000 + 1100;
	
	/**
	 * Spinner positions, matching the order rows are added in setSpinner: SDCard first, app data
	 * second.
	 */
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;
	
	private XSlideMenuPanel mXSlideMenuPanel;
	private XTopView mXTopView;
	/**
	 * Starts at the library default; onCreate overwrites it when only one storage is allowed, and
	 * the spinner overwrites it on each selection.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;
		
	/**
	 * Replaced in onCreate by the "remove_yn" extra; "Y" makes a tap on a certificate start
	 * deletion at once.
	 */
	private String mDeleteYn = "";
	private String mPasswordChangeYn = "";
	
	/**
	 * Not read or written by the code shown.
	 */
	private int mSelectedPostion = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nh_crypto_xecure_smart_cert_mgr_user);
		
		mXSlideMenuPanel = (XSlideMenuPanel)findViewById(R.id.xslide_panel_menu);

		// 저장 영역 설정을 읽어온다.
		if( EnvironmentConfig.mSDCardOnlyUse )
		{
			// SD-card-only is tested first, so it wins when both only-flags are set.
			mMediaID = 101;
		}
		else if(EnvironmentConfig.mAppDataOnlyUse)
		{
			mMediaID = 1401;
		}

		// When both storages are allowed, this branch skips the direct load and the list is filled
		// by the spinner's selection listener.
		setSpinner();
		
		// SD카드/애플리케이션데이터 사용일때 타이틀 바의 저장 영역 스피너 및 카피 버튼을 사용
		if( EnvironmentConfig.mSDCardAppDataUse == false )
		{
			setUserCertItems( mMediaID );
			// 입력 부분만 안 보이게
			View aView = findViewById(R.id.media_and_copy_layout);
				// Zero-size layout params together with INVISIBLE collapse the row so it takes no
				// space, rather than leaving a blank gap.
				aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				aView.setVisibility(View.INVISIBLE);
		}
		

		
		Intent aIntent = getIntent();
		// Both extras are dereferenced with equals here and in onListItemClick, so callers must
		// supply them.
		mDeleteYn = aIntent.getStringExtra("remove_yn");
		mPasswordChangeYn = aIntent.getStringExtra("change_password_yn");
		
		TextView header = (TextView) findViewById(R.id.nh_top_view);
		// Delete wins the header when both flags are "Y"; onListItemClick would then run both
		// actions, password change first.
		if(mDeleteYn.equals("Y")) {
			header.setText(R.string.cert_remove);
		} else if(mPasswordChangeYn.equals("Y")) {
			header.setText(R.string.cert_change_password);
		}

		final View back = findViewById(R.id.btn_back); 
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				finish();
			}			
		};
		back.setOnClickListener(onClickListener);
	}
		
	/**
	 * 저장 매체 선택 스피너를 설정
	 */
	private void setSpinner()
	{
		// SDCard 또는 애플리케이션 데이터 중 하나만을 저장 영역으로 사용해야 할 경우 스피너 사용하지 않음
		if( EnvironmentConfig.mSDCardOnlyUse == false && EnvironmentConfig.mAppDataOnlyUse == false )
		{
			Spinner aSelectStorage = ( Spinner )findViewById( R.id.select_media);
			
			// Each row is a map with "image" and "text" keys read by ImageTextSpinnerAdapter; the
			// add order fixes positions 0 and 1.
			ArrayList <HashMap <String, Object>> aItemList = new ArrayList<HashMap<String,Object>>();
			
			HashMap <String, Object> aItem = new HashMap<String,Object>();
				aItem.put( "image", R.drawable.sdcard );
				aItem.put( "text", "SDCard" );
			aItemList.add( aItem );
			
			HashMap <String, Object> aItem1 = new HashMap<String,Object>();
				aItem1.put( "image", R.drawable.icon );
				aItem1.put( "text", "앱데이터" );
			 aItemList.add( aItem1 );
			
			SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter( this, aItemList );
			aSelectStorage.setAdapter( aAdapter );
			aSelectStorage.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) 
				{
					// A position other than 0 or 1 leaves mMediaID unchanged, but the list is
					// still reloaded.
					switch( position )
					{
						case MEDIA_SDCARD:
						{
							mMediaID = 101;
							break;
						}
						case MEDIA_APPDATA:
						{
							mMediaID = 1401;
							break;
						}
					}
	
					// Reloads on every selection, including the first one delivered after the
					// adapter is set.
					setUserCertItems( mMediaID );
				}
	
				@Override
				public void onNothingSelected(android.widget.AdapterView<?> parent)
				{
					
				}
			});
		}
		else
		{
			// With a single allowed storage the spinner is collapsed the same way as the copy row.
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 저장 매체 ID 에 따른 인증서 리스트 추가
	 * @param pMediaID 저장 매체 ID
	 */
	private void setUserCertItems( int pMediaID ) 
	{	
		// Builds the list by asking CertMgr for a tab- or newline-separated list of media IDs,
		// then parsing each medium's certificate tree and appending its rows, so one list can span
		// several media. A token that is not an integer makes parseInt throw.
		ArrayList <XDetailData> aXCertDataList = new ArrayList();
		
		int aMediaID =  pMediaID;
		CertMgr aCertMgr = CertMgr.getInstance();
		String aMediaList = aCertMgr.getMediaList( aMediaID - 1, 1, 1 );
		StringTokenizer aMediaListTokenizer = new StringTokenizer( aMediaList, "\t\n" );
		while( aMediaListTokenizer.hasMoreTokens() )
		{
			aMediaID = Integer.parseInt( aMediaListTokenizer.nextToken() );
			// Each parsed row is tagged with its own medium ID, which onListItemClick later passes
			// to the menu.
			aXCertDataList.addAll( XDetailDataParser.parse( aCertMgr.getCertTree( aMediaID, 2, 0, 5, "", null ), 3, aMediaID ) );
			
		}
		
		NHXDetailDataRowAdapter aAdapter = new NHXDetailDataRowAdapter( this, aXCertDataList );
		setListAdapter( aAdapter );
	}
	
	/**
	 * 인증서 리스트에서 인증서 선택시 옵션 메뉴
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Rebuilds the certificate list with different getMediaList, getCertTree and parse
		// arguments instead of reading the adapter. The tapped position indexes this new list, so
		// its order and length must match the displayed rows, or get throws
		// IndexOutOfBoundsException.
		ArrayList <XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		
		super.onListItemClick(l, v, position, id);
		int aMediaID =   mMediaID ;
		
		CertMgr aCertMgr = CertMgr.getInstance();
		String aMediaList = aCertMgr.getMediaList( aMediaID - 1, 1, 0 );
		StringTokenizer aMediaListTokenizer = new StringTokenizer( aMediaList, "\t\n" );
		while( aMediaListTokenizer.hasMoreTokens() )
		{
			aMediaID = Integer.parseInt( aMediaListTokenizer.nextToken() );
			aXCertDataList.addAll( XDetailDataParser.parse( aCertMgr.getCertTree( aMediaID, 2, 0, 0, "", null ), 0, aMediaID ) );
			
		}
				
		XDetailData aSelectedCert = aXCertDataList.get(position);
		
				
		// Medium 101 passes mode 0 to the menu and every other medium passes 3.
		if(mMediaID  == 101) {
			NHXecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(
					aSelectedCert.getMediaID(), 
					aSelectedCert,  
					0, 
					mXSlideMenuPanel );
		} else {
			NHXecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(
					aSelectedCert.getMediaID(), 
					aSelectedCert,  
					3, 
					mXSlideMenuPanel );
		}
		
		// The menu singleton was just configured with the selected certificate, so these calls act
		// on that certificate.
		if(mPasswordChangeYn.equals("Y")) {
			NHXecureSmartCertMgrMenu.getInstance(this).changePasswordCert();
		}
		if(mDeleteYn.equals("Y")) {
			NHXecureSmartCertMgrMenu.getInstance(this).deleteCert();
		}
	}
	
	
	/**
	 * 인증서 리스트 갱신
	 */
	public void refreshCertList(){
		setUserCertItems(mMediaID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Stays -1 when no intent or extra comes back; with any result other than 2 or cancel,
		// that reaches the final else and returns without a dialog.
		int aResultFromThat = -1;
		if(data!=null){
			aResultFromThat = data.getIntExtra(mOperationResultKey, -1);
		}
		
		String aMessage;
		
		// 2 matches the failure code set by the password change activity, both after three wrong
		// passwords and when the change fails.
		if(2 == resultCode) {
			aMessage = getString(R.string.requested_task_fail);
		}else if(RESULT_CANCELED == resultCode){
			aMessage = getString(R.string.requested_task_canceled);	
		} else {
			// 0 reports verification, 1 a password change and 3 a move to app data; only 1 and 3
			// reload the list.
			if( aResultFromThat == 0){
				aMessage = getString(R.string.xecure_smart_cert_mgr_verify_vid_success);
			}else if(aResultFromThat == 1){
				aMessage = getString(R.string.xecure_smart_cert_mgr_change_password_success);
				refreshCertList();
			}else if( aResultFromThat == 3){
				aMessage = getString(R.string.xecure_smart_cert_mgr_movetoappdata_certificate_success);
				refreshCertList();
			}else{
				return;
			}
		}
		
		// Every message here comes from getString, so this only skips an empty string resource.
		if(aMessage.length() > 0) {
			new AlertDialog.Builder( this ).setTitle( "알림" )
				.setPositiveButton( "확인", null )
				.setMessage( aMessage )
				.show();
		}
	}
	
	@Override
	protected void onPause() 
	{
		// Hides the panel before pausing so it is not still open when the user returns.
		mXSlideMenuPanel.hide();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if( KeyEvent.KEYCODE_BACK == keyCode )
		{
			// The same view as mXSlideMenuPanel, looked up again by ID.
			XSlideMenuPanel aPanel = (XSlideMenuPanel)findViewById( R.id.xslide_panel_menu );
			if( aPanel.isHide() == false )
			{
				// Closes the open panel and consumes the key, so the first back press never leaves
				// the activity.
				aPanel.untoggle();
				return true;
			}
		}
			
		return super.onKeyDown(keyCode, event);
	}
}
