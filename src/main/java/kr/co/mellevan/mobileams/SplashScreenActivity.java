package kr.co.mellevan.mobileams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nortevia.xas.XecureAppShield;

import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.base.BaseAsyncTask;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.common.XmlParsingManager;
import kr.co.mellevan.mobileams.externallibrary.VGuardManager;
import kr.co.mellevan.mobileams.xecure.DoProgress;

import org.w3c.dom.Element;

/**
 * 어플 실행시 맨처음 실행되는 페이지
 * 어플 정상 실행 여부 검사를 수행
 * 	- V-Guard 백신기능 설치 여부
 * 	- 루팅 여부 
 * 	- 단말기 백신 (V-Guard 백신기능을 이용한 백신 검사)
 * 	- XecureAppShield 앱 무결성 검사 
 * 	- 어플 버전 확인 및 최신버전 업데이트 진행
 * 	- 서버에서 화면 설정 데이터 조회
 * 	- 메세지 XML 데이터 조회
 */
public class SplashScreenActivity extends BaseActivity implements CustomInterface.OnXecureAppShieldCallbackListener, CustomInterface.OnParsingCallbackListener {
	
	private VGuardManager mVGuard;
	private DoProgress mDoProgress;
	private XmlParsingManager mXmlParsingManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		// VGuard 백신기능 초기화
		mVGuard = new VGuardManager(this);
		
		// 네트워크 체크
		if (Utility.isOnline(this)) {
			if (mVGuard.isVGuardInstalled()) {	// V-Guard 백신기능 설치 성공
				mVGuard.startVGuard();
			} else {
				mVGuard.moveGooglePlayStore();	// V-Guard 백신기능 설치 실패 시 GooglePlayStore로 이동
			}
		} else {
			String title = getString(R.string.error);
			// 네트워크가 연결되지 않았을 경우 Dailog 표시
			String message = "네트웍 연결상태가 좋지 않습니다. 잠시 후 다시 시도해주세요.";
			setIsVGuardStop(false);
			Utility.showAlertDialog(this, title, message, getString(R.string.confirm), "", true, false);
		}
	}
	
	/**
	 * <pre>
	 * onKeyDown
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * </pre>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setIsVGuardStop(true);
		}
	    return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * <pre>
	 * onActivityResult
	 * 
	 * (non-Javadoc)
	 * @see kr.co.mellevan.mobileams.base.BaseActivity#onActivityResult(int, int, android.content.Intent)
	 * </pre>
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		/*
		 * V-Guard 결과 Intent의 rooting_ck, virus_ck 값으로 Y,N 판단.
		 */
		/***** 루팅여부 체크 start *****/
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Request code 1 carries the V-Guard result. The app continues only when both
				// rooting_ck and virus_ck are exactly "N"; any other value closes it.
				String rooting_ck = data.getStringExtra("rooting_ck");
				String virus_ck = data.getStringExtra("virus_ck");
				String virus_count = data.getStringExtra("virus_count");
				
				Log.v("rooting_ck", rooting_ck);
				Log.v("virus_ck", virus_ck);
				Log.v("virus_count", virus_count);
				// 루팅여부 체크 & 단말기 백신 체크 결과 판단
				if (rooting_ck.equals("N") && virus_ck.equals("N")) {
					// 결과 값이 둘다 'N'일 경우
					init();
				} else {
					finish();
					
				}
			}
		} else {
			// Any result other than RESULT_OK shows this dialog, whatever the request code.
			String title = getString(R.string.error);
			// V-Guard가 정상 실행되지 않았을 경우 Dailog 표시
			String message = "네트웍 연결상태가 좋지않아 V-Guard를 정상적으로 실행하지 못하였습니다. 잠시 후 다시 시도해주세요.";
			Utility.showAlertDialog(this, title, message, getString(R.string.confirm), "", true, false);
		}
	}
	
	/**
	 * init
	 * 
	 * 초기화 수행
	 */
	private void init() {
		// 화면 설정 데이터 관리 초기화
		mXmlParsingManager = new XmlParsingManager(this);
		// The listener is set before any task runs, so no parsing result arrives without a
		// receiver.
		mXmlParsingManager.setOnParsingCallbackListener(this);
		
		// [AMS] 메세지 XML 데이터 조회
		BaseAsyncTask asyncWorkTask = new BaseAsyncTask(this, mXmlParsingManager.mXmlFileParsing);
		asyncWorkTask.setShowProgress(false);
		// Starts the loading chain: 1002 messages, then 1000 version, then the integrity check,
		// then 1001 menu, then 1003 device list, then the main screen. Each step is started only
		// from the previous step's callback.
		asyncWorkTask.execute(Integer.toString(1002));
	}

	/**
	 * checkAppVersion
	 * 
	 * 어플 버전 확인
	 * 
	 * @param versionCode	서버에 등록되어있는 버전 코드
	 * @param versionName	서버에 등록되어있는 버전명
	 * @param isAppUpdate	어플 업데이트 
	 */
	private void checkAppVersion(String versionCode, String versionName, final boolean isAppUpdate) {
		// 버전명 확인 - names are compared part by part as numbers (1.2 is older than 1.10; 1.2.3 is allowed)
		String thisVer = Utility.getAppVersion(this);
		String serverVer = versionName;
		Log.d(this, "버전정보 앱버전:" + thisVer + ", 서버XML저장버전:" + serverVer);
		
		// Only a strictly older app gets the prompt. An equal or newer version goes straight to
		// the integrity check.
		if (compareVersion(thisVer, serverVer) < 0) {
			// AlertDialog 객체 얻어오기
			String dialogMessage = CommMessageManager.getInstance().getMessage("CM1006");
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.alim);
			dialog.setMessage(dialogMessage);
			dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 안드로이드 마켓을 통하여 업데이트
					Uri marketUri = Uri.parse(getString(R.string.market_url_mobile_ams));
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(marketUri);
					startActivity(intent);
					setIsVGuardStop(true);
					finish();
				}
			});
			// Declining closes the app when isAppUpdate is true, and otherwise continues to the
			// integrity check.
			dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 현재 버전을 사용 (업데이트는 선택)
					if(isAppUpdate){
						// 필수 업데이트 건은 어플리케이션 종료
						setIsVGuardStop(true);
						finish();
					}else{
						appIntegrityVerify();
					}
				}
			});
			dialog.show();
		} else {
			appIntegrityVerify();
		}
	}
	
	/**
	 * Compares two version names part by part as numbers ("1.2", then "1.10", then "1.10.1"); a
	 * missing part counts as 0.
	 */
	private static int compareVersion(String a, String b) {
		String[] aParts = a.split("\\.");
		String[] bParts = b.split("\\.");
		for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
			int aPart = i < aParts.length ? Integer.parseInt(aParts[i].trim()) : 0;
			int bPart = i < bParts.length ? Integer.parseInt(bParts[i].trim()) : 0;
			if (aPart != bPart) {
				return aPart < bPart ? -1 : 1;
			}
		}
		return 0;
	}
	
	/**
	 * appIntegrityVerify
	 * 
	 * (XecureAppShield) 앱 무결성 확인
	 */
	private void appIntegrityVerify() {
		String domain = getString(R.string.xecure_app_shield_url);	// 검증서버 주소
		String appId = getString(R.string.app_package_name);		// 서버에 등록되어 있는 어플리케이션 아이디
		String appVersion = Utility.getAppVersion(this);						// 현재 어플리케이션 버전
		boolean isLiveUpdate = false;									// 무결성 실패했을 때 검증서버 Live Update 상태. ( false= Terminate, true = Live Update Mode)
		
		// The context must be set before DoProgress runs, since the check uses it.
		XecureAppShield.getInstance().setXASContext(domain, appId, appVersion, isLiveUpdate);
		
		// A new DoProgress is made on each call and replaces the previous reference.
		mDoProgress = new DoProgress(this);
		mDoProgress.setOnXecureAppShieldCallbackListener(this);
		mDoProgress.execute();
	}
	
	/*------------------------------------------------------------
	 * XecureAppShield 관련 CallBack Listener들
	 ------------------------------------------------------------*/
	/*
	 * onAppShieldCheckFinish
	 * (non-Javadoc)
	 * @see kr.co.mellevan.mobileams.common.CustomInterface.OnXecureAppShieldCallbackListener#onAppShieldCheckFinish(boolean)
	 */
	@Override
	public void onAppShieldCheckFinish(boolean success) {
		// On false, nothing further is started here, and loading stops at this step.
		if (success) {
			BaseAsyncTask asyncWorkTask = new BaseAsyncTask(this, mXmlParsingManager.mXmlFileParsing);
			asyncWorkTask.setShowProgress(false);
			asyncWorkTask.execute(Integer.toString(1001));
		}
	}
	
	/*
	 * onAppShieldCheckError
	 * (non-Javadoc)
	 * @see kr.co.mellevan.mobileams.common.CustomInterface.OnXecureAppShieldCallbackListener#onAppShieldCheckError(java.lang.String)
	 */
	@Override
	public void onAppShieldCheckError(String errMsg) {
		String title = getString(R.string.warring);
		String message = errMsg + "\n앱을 종료합니다.";
		Utility.showAlertDialog(this, title, message, getString(R.string.confirm), "", true, false);
	}
	
	/*------------------------------------------------------------
	 * XML File Parsing 관련 CallBack Listener
	 ------------------------------------------------------------*/
	/**
	 * <pre>
	 * 비동기 처리가 모두 완료된 후 실행이 이루어 진다 
	 * 비동기 처리후 후속작업 
	 * XML 데이터를 파싱한 결과값을 받는다.
	 * </pre>
	 */
	@Override
	public void onParsingComplateCallback(boolean isSuccess, Element elementList, int configID) {
		// 요청 결과 성공 실패 무관하게 받는다.
		switch(configID) {
		case 1000 :
			// For 1000, 1001 and 1002, a failed request starts no next step, so the chain stops on
			// this screen.
			if (isSuccess) {
				mXmlParsingManager.setAppVersion(elementList);
				checkAppVersion(mXmlParsingManager.getServerVersionCode(), mXmlParsingManager.getServerVersionName(), mXmlParsingManager.getIsAppUpdate());
			}
			break;
			
		case 1001 :
			if (isSuccess) {
				mXmlParsingManager.setMainMenuList(elementList);
				BaseAsyncTask asyncWorkTask = new BaseAsyncTask(this, mXmlParsingManager.mXmlFileParsing);
				asyncWorkTask.setShowProgress(false);
				asyncWorkTask.execute(Integer.toString(1003));
			}
			break;
			
		case 1002 :
			if (isSuccess) {
				mXmlParsingManager.setMessageList(elementList);
				BaseAsyncTask asyncWorkTask = new BaseAsyncTask(this, mXmlParsingManager.mXmlFileParsing);
				asyncWorkTask.setShowProgress(false);
				asyncWorkTask.execute(Integer.toString(1000));
			}
			break;
			
		case 1003 :
			// Unlike the other cases, this runs whatever isSuccess is, so the main screen always
			// opens once request 1003 completes.
			mXmlParsingManager.setCameraEnabledDeviceList(elementList);
			Intent intent = new Intent(getApplicationContext(), WebViewMainActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * <pre>
	 * XML 데이터를 파싱하고 데이터를 설정하는 중에 발생되는 Error Callback을 받는다.
	 * </pre>
	 */
	@Override
	public void onParsingError(String description) {
		String title = getString(R.string.error);
		String message = description;
		Utility.showAlertDialog(this, title, message, getString(R.string.confirm), "", true, false);
	}
}
