/*
 * Shows a settings screen with buttons that report the app version and the phone's model and OS
 * release in alert dialogs. onCreate inflates the layout and then calls init, which registers this
 * activity as the click listener on three buttons. onClick picks the action by view id.
 */
package kr.co.mellevan.mobileams;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.common.Utility;

/**
 * Mobile AMS 설정화면
 * AP 프로그램 정보 확인, 단말기 및 OS 정보 확인 
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * <pre>
	 * onCreate
	 * 
	 * (non-Javadoc)
	 * @see kr.co.mellevan.mobileams.base.BaseActivity#onCreate(android.os.Bundle)
	 * </pre>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before init, because init looks up views by id and needs
		// them to exist.
		setContentView(R.layout.activity_settings);
	
		init();
	}
	
	/**
	 * <pre>
	 * onClick
	 * 
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * </pre>
	 */
	@Override
	public void onClick(View v) {
		
		// Ids with no case here fall through to default and do nothing.
		switch(v.getId()) {
		case R.id.btn_back : 
			finish();
			break;
		
		case R.id.btn_app_version : 
			String dialogTitle1 = "모바일 AMS Version";
			String dialogMessage1 = "Version : " + Utility.getAppVersion(this); 
			Utility.showAlertDialog(this, dialogTitle1, dialogMessage1, getString(R.string.confirm), "", false, false);
			break;
		
		case R.id.btn_device_info : 
			String dialogTitle2 = "휴대전화 정보";
			// The message is two lines joined by a newline: the model name first, then the OS
			// release string.
			String dialogMessage2 = "모델명 : " + Build.MODEL + "\nOS 버전 : " + Build.VERSION.RELEASE;
			Utility.showAlertDialog(this, dialogTitle2, dialogMessage2, getString(R.string.confirm), "", false, false);
			break;

		default:
			break;
		}
	}
	
	/**
	 * init
	 * 
	 * 초기화 수행
	 */
	private void init() {
		((TextView)findViewById(R.id.nh_top_view)).setText(R.string.preferences);
		
		// Only these three views reach onClick, so a new button needs a listener here as well as a
		// case above.
		findViewById(R.id.btn_app_version).setOnClickListener(this);
		findViewById(R.id.btn_device_info).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}
}
