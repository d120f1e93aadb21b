/*
 * Hosts the app's web screen in a WebView and joins it to native features: a left sliding menu,
 * the camera, and a security module that uploads files and signs data. The page calls in through
 * the "device" and "XecureWeb" script bridges. Native code answers by loading "javascript:" URLs,
 * posted to the WebView, that call page functions with escaped arguments. A camera request from
 * the page stores the upload settings, opens the camera, then watermarks and saves the photo and
 * starts an upload. Upload callbacks delete the temporary photo and either offer another shot or
 * pass the "$"-joined file names back to the page.
 */
package kr.co.mellevan.mobileams;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nortevia.xecure.XecureSmart;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.mellevan.mobileams.adapter.MenuListAdapter;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.base.BaseAsyncTask;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.entity.MenuItemInfo;
import kr.co.mellevan.mobileams.menu.MainMenuManager;
import kr.co.mellevan.mobileams.web.JavaScriptInterface;
import kr.co.mellevan.mobileams.web.ProxyWebChromeClient;
import kr.co.mellevan.mobileams.web.ProxyWebViewClient;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;

public class WebViewMainActivity extends BaseActivity implements View.OnClickListener,
		CustomInterface.OnJavaScriptInterfaceListener, ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener, CustomInterface.OnXecureSmartCallbackListener {
	/**
	 * Page-type codes reported by the page through the script interface; onKeyDown chooses how the
	 * back key behaves from them.
	 */
	private final String CURRENT_PAGE_TYPE_H = "H";
	private final String CURRENT_PAGE_TYPE_B = "B";
	private final String CURRENT_PAGE_TYPE_C = "C";

	private XecureSmart mXecureSmart; // XecureWeb

	private WebView mWebView;
	private JavaScriptInterface mJavaScriptInterface;

	private MainMenuManager mMainMenuManager;

	private SlidingMenu mSlidingMenu;
	private ExpandableListView mEdlvMenuList;
	private MenuListAdapter mMenuListAdapter;
	private ArrayList<MenuItemInfo> mGroupMenuItemInfos;
	private ArrayList<ArrayList<MenuItemInfo>> mChildMenuItemInfos;

	private XecureSmartManager mXecureSmartManager; // XecureSmart
	private CommMessageManager mCommMessageManager; // 공통메시지 관리자

	private String mCameraCallbackFuncName; // 카메라 콜백 함수명
	/**
	 * Static, so it is shared by every instance of this activity; each finished upload appends a
	 * name, joined by "$".
	 */
	public static String mUploadFileNames; // 업로드 할 파일 이름들

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_webview);

		init();

		// 그룹 메뉴 BG색 변경
		mMainMenuManager.setGroupBgColor(-1);
		// 그룹 메뉴내 list BG색 변경
		mMainMenuManager.setChildBgColor(-1, -1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// 카메라 촬영 대화상자가 떠 있으면 닫아줌
		AlertDialog tmpDialog = getApp().getCameraMng().getShootingDialog();
		if (tmpDialog != null && tmpDialog.isShowing()) {
			Toast.makeText(this, mCommMessageManager.getMessage("CM1015"), Toast.LENGTH_SHORT).show();
			tmpDialog.dismiss();
		}

		// Posted so the script call runs on the WebView's thread after the restart has finished.
		mWebView.post(new Runnable() {
			public void run() {
				// 웹 페이지의 세션 확인 함수 호출
				mWebView.loadUrl(String.format("javascript:%s()", "fn_SessionFind"));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 웹뷰 DB 삭제
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false; // Event Cancel 여부

		// Back key, in order: close the sliding menu if it is open; otherwise, if there is web
		// history, act on the page type; with no history, ask before leaving.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.showContent();
				return true;
			}

			if (mWebView.canGoBack()) {
				final String pageType = mJavaScriptInterface.getPageType();
				// Type H asks whether to quit, and only Yes finishes the activity. B and C hand
				// the type to the page's callback, which decides what back means there.
				if (pageType.equals(CURRENT_PAGE_TYPE_H)) {
					// 메인 페이지 단말 백키 버튼 선택시 종료 여부 확인
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewMainActivity.this);
					alertDialog.setCancelable(true);
					alertDialog.setTitle(R.string.alim);
					alertDialog.setMessage(mCommMessageManager.getMessage("CM1003"));
					alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WebViewMainActivity.this.setIsVGuardStop(true);
							WebViewMainActivity.this.finish();
						}
					});
					alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.show();

					return true;
				} else if (pageType.equals(CURRENT_PAGE_TYPE_B) || pageType.equals(CURRENT_PAGE_TYPE_C)) {
					mWebView.post(new Runnable() {
						public void run() {
							String url = String.format("javascript:%s('%s')",
									mJavaScriptInterface.getPageTypeCallbackFuncName(), escapeJsString(pageType));
							mWebView.loadUrl(url);
						}
					});

					return true;
				}

				// Any other type uses normal web history, and the stored page type is cleared so
				// the next page reports its own.
				mWebView.goBack();

				mJavaScriptInterface.setPageType("");

				return true; // 백키 이벤트를 웹브라우져에서 처리
			}

			Utility.showAlertDialog(WebViewMainActivity.this, getString(R.string.alim),
					mCommMessageManager.getMessage("CM1003"), getString(R.string.yes), getString(R.string.no), true,
					true);
			return true; // the dialog's Yes closes the app
		}

		// Other keys go to the activity's own handling.
		if (!isReturn) {
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 카메라 촬영 취소 및 파일 다중 업로드시
		if (resultCode != RESULT_OK) {
			if (mUploadFileNames != null && !mUploadFileNames.equals("")) {
				getApp().getCameraMng().openCameraCallback(WebViewMainActivity.this, mWebView, mXecureSmartManager,
						mCameraCallbackFuncName, mUploadFileNames);
			}
			return;
		}

		switch (requestCode) {
		case 1000: // 카메라 촬영
			Uri photoFileUri = getApp().getCameraMng().getShootPhotoUri();
			String photoFilePath = photoFileUri.getPath();

			try {
				Bitmap bitmap = getApp().getBitmap();

				// Width 1500, which is also the default when no extra is given, selects the
				// A4-style resize; any other width selects the square resize.
				int resizeWidth = data.getIntExtra("width", 1500);

				Log.d(this, "resizeWidth : " + resizeWidth);
				getApp().getCameraMng().setResizeWidth(resizeWidth);

				// A4 용지 크기처럼 resize
				if (getApp().getCameraMng().getResizeWidth() == 1500) {
					bitmap = getApp().getCameraMng().resizeBitmapA4(bitmap);
				}
				// 정사각형처럼 resize
				else {
					bitmap = getApp().getCameraMng().resizeBitmap(bitmap);
				}

				// 워터마크 글씨
				String waterMarkStr = "예시회사_" + mXecureSmartManager.getManageNum() + "_"
						+ Utility.getCurrentDate(true, true, false, false, "%d/%02d/%02d %02d:%02d");
				// 글씨 크기
				int waterMarkTextSize = resizeWidth / 25;
				// X 좌표
				float waterMarkXCoord = (float) (bitmap.getWidth() - (waterMarkStr.length() * waterMarkTextSize * 0.6f))
						/ 2;
				// Y 좌표
				float waterMarkYCoord = (bitmap.getHeight() - waterMarkTextSize) / 2;

				Log.d(WebViewMainActivity.this, "waterMarkX=" + waterMarkXCoord + ", waterMarkY=" + waterMarkYCoord);

				// 워터마크 출력
				bitmap = Utility.overlayWarterMark(bitmap, getResources().getColor(R.color.color_photh_water_mark),
						waterMarkStr, waterMarkTextSize, waterMarkXCoord, waterMarkYCoord, 45);

				String uploadFile = getApp().getCameraMng().getPhotoFileName();

				// A save failure goes to the catch below, which shows it, removes the photo and
				// skips the upload.
				Utility.saveBitmapFile(this, bitmap, uploadFile, getApp().getCameraMng().getFilesDirPath());

				// The manager must hold the name, path and listener before the task runs, because
				// the upload reads them and then reports to onFileUploadFinish or
				// onFileUploadError.
				mXecureSmartManager.setUploadFileName(uploadFile);
				mXecureSmartManager.setUploadFilePath(getApp().getCameraMng().getFilesDirPath());
				mXecureSmartManager.setOnXecureSmartCallbackListener(this);
				new BaseAsyncTask(WebViewMainActivity.this, mXecureSmartManager.mFileUpload).execute();
			} catch (Exception e) {
				// Any failure in shooting, resizing, saving or upload setup removes the photo file, its
				// provider entry and the cached bitmap.
				getApp().getCameraMng().deletePhotoFile(photoFilePath);
				getApp().getCameraMng().deleteProviderItem(photoFilePath);
				getApp().recycleBitmap();

				Utility.showAlertDialog(WebViewMainActivity.this, getString(R.string.error), e.toString(),
						getString(R.string.confirm), "", false, false);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu_close: // 메뉴 닫기 버튼
			mSlidingMenu.showContent();
			break;

		case R.id.btn_logout: // 로그아웃 버튼
			mSlidingMenu.showContent();
			// Logging out only loads the server's log-off page inside the WebView.
			mWebView.loadUrl(getString(R.string.RootUrl) + "/Security/MobileAMSLogOff");
			break;
		}
	}

	/**
	 * 현재 클래스 및 변수 초기화
	 */
	private void init() {
		// 보안솔루션, 공통메시지 관리자 초기화
		mXecureSmartManager = XecureSmartManager.getInstance(this);
		// The security module object is kept so init can expose it to the page as "XecureWeb".
		mXecureSmart = mXecureSmartManager.getXecureSmartInstance();
		mXecureSmartManager.XecureSmartInit();
		mXecureSmartManager.setOnXecureSmartCallbackListener(this);
		mCommMessageManager = CommMessageManager.getInstance();

		// 웹뷰 초기화
		setWebView();

		// 자바 스크립트<->폰 연결 클래스 설정
		mJavaScriptInterface = new JavaScriptInterface(this, mWebView);
		mWebView.addJavascriptInterface(mJavaScriptInterface, "device");
		mWebView.addJavascriptInterface(mXecureSmart, "XecureWeb");
		mJavaScriptInterface.setOnJavaScriptInterfaceListener(this);

		// 슬라이딩 메뉴 설정
		setSlidingMenu();

		// The close and logout buttons live in the menu layout, so they are looked up through
		// mSlidingMenu and not the activity.
		mSlidingMenu.findViewById(R.id.btn_menu_close).setOnClickListener(this);

		mEdlvMenuList = (ExpandableListView) mSlidingMenu.findViewById(R.id.edlv_menu_list);

		// The adapter shares the manager's lists; changes to the highlight state become visible
		// only after notifyDataSetChanged.
		mMainMenuManager = MainMenuManager.getInstance();
		mGroupMenuItemInfos = mMainMenuManager.getGroupMenuItemInfos();
		mChildMenuItemInfos = mMainMenuManager.getChildMenuItemInfos();

		mMenuListAdapter = new MenuListAdapter(this, mGroupMenuItemInfos, mChildMenuItemInfos);
		mEdlvMenuList.setAdapter(mMenuListAdapter);
		mEdlvMenuList.setOnGroupClickListener(this);
		mEdlvMenuList.setOnChildClickListener(this);

		mSlidingMenu.findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	/**
	 * 웹뷰 설정
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void setWebView() {
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.setWebViewClient(new ProxyWebViewClient(this));
		mWebView.setWebChromeClient(new ProxyWebChromeClient(this));
		// Returning true consumes every long press, so the WebView shows no default long-press
		// behaviour.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		WebSettings mWebSetting = mWebView.getSettings();
		mWebSetting.setJavaScriptEnabled(true);
		mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_NO_CACHE makes every load go to the network instead of cached copies.
		mWebSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.loadUrl(getString(R.string.start_page_url));
	}

	/**
	 * 슬라이딩 메뉴 설정
	 */
	private void setSlidingMenu() {
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMenu(R.layout.nh_sliding_menu);

		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setBehindOffset(getSlidingBehindOffset());
		// SLIDING_WINDOW attaches the menu to the whole window, and TOUCHMODE_NONE means it opens
		// only from code, never by swiping the content.
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		mJavaScriptInterface.setSlidingMenu(mSlidingMenu);
	}

	/**
	 * 슬라이딩 메뉴의 BehindOffset 값 구하기
	 * 
	 * @return BehindOffset 값
	 */
	private int getSlidingBehindOffset() {
		// 태블릿일 경우
		if (Utility.isTablet(this)) {
			// The offset is the width left showing the content while the menu is open: a
			// 1600-pixel tablet keeps 1120, a 1080-pixel phone keeps 378.
			return (int) (Utility.getDisplayWidth(this) * 0.7);
		}
		// 폰일 경우
		else {
			return (int) (Utility.getDisplayWidth(this) * 0.35);
		}
	}

	/**
	 * Entry from the page's camera request. All upload settings are stored before the camera
	 * opens, since onActivityResult and the upload callbacks read them after the shot.
	 */
	@Override
	public void onOpenCamera(int width, String guid, String ymd, String fileFieldId, String contimueYn,
			String manageNum, String callbackFuncName) {
		Log.d(this, "web에서 요청한 width : " + width);
		getApp().getCameraMng().setResizeWidth(width);

		// 파일 업로드 GUID, YMD 설정하기
		mXecureSmartManager.setUploadFileGuid(guid);
		mXecureSmartManager.setUploadFileYmd(ymd);
		mXecureSmartManager.setFileFieldId(fileFieldId);
		// Any letter case of "Y" turns continuous shooting on; every other value turns it off.
		mXecureSmartManager.isContinueShooting(contimueYn.toUpperCase(Locale.getDefault()).equals("Y") ? true : false);

		// 관리번호
		mXecureSmartManager.setManageNum(manageNum);

		// 카메라 촬영 콜백함수명 저장
		mCameraCallbackFuncName = callbackFuncName;

		// 카메라 열고 사진 촬영하기
		getApp().getCameraMng().doTakePhotoAction(this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Child items always load through the page's fn_LoadUrl; the stored URL is passed escaped,
		// as a string argument.
		final String url = mChildMenuItemInfos.get(groupPosition).get(childPosition).getUrl();

		mMainMenuManager.setChildBgColor(groupPosition, childPosition);
		mMenuListAdapter.notifyDataSetChanged();

		mWebView.post(new Runnable() {
			public void run() {
				String str = String.format("javascript:%s('%s')", "fn_LoadUrl", escapeJsString(url));
				mWebView.loadUrl(str);
			}
		});

		mSlidingMenu.showContent();

		// Returning false leaves the click unconsumed, so the list keeps its default handling.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Stored group URLs use "$" where "&" is meant, so "a?x=1$y=2" becomes "a?x=1&y=2" before
		// any check.
		final String url = mGroupMenuItemInfos.get(groupPosition).getUrl().replace("$", "&");
		boolean isChild = mGroupMenuItemInfos.get(groupPosition).getChildYn().equals("Y");
		// The codes APP100 and APP101 open native screens instead of web pages.
		boolean isCertManager = url.equals("APP100");
		boolean isSetting = url.equals("APP101");

		mMainMenuManager.setGroupBgColor(groupPosition);
		mMenuListAdapter.notifyDataSetChanged();

		// A group with children only expands or collapses, because returning false lets the list
		// do its default toggle; the menu stays open.
		if (!isChild) {
			// 인증서 관리
			if (isCertManager) {
				startActivity(new Intent(this, CertManagerActivity.class));
			}
			// 설정
			else if (isSetting) {
				startActivity(new Intent(this, SettingsActivity.class));
			} else {
				mWebView.post(new Runnable() {
					public void run() {
						String str = String.format("javascript:%s('%s')", "fn_LoadUrl", escapeJsString(url));
						mWebView.loadUrl(str);
					}
				});
			}

			mSlidingMenu.showContent();
		}
		return false;
	}

	@Override
	public void onFileUploadFinish() {
		// The photo file, its provider entry and the cached bitmap are removed whatever happens
		// next, as the server now holds the file.
		getApp().getCameraMng()
				.deletePhotoFile(getApp().getCameraMng().getShootPhotoUri().getPath());
		getApp().getCameraMng()
				.deleteProviderItem(getApp().getCameraMng().getShootPhotoUri().getPath());
		getApp().recycleBitmap();

		// Accumulates names across continuous shots: "a.jpg" after the first upload, "a.jpg$b.jpg"
		// after the second.
		if (mUploadFileNames != null && !mUploadFileNames.equals("")) {
			mUploadFileNames += "$" + mXecureSmartManager.getUploadFileName();
		} else {
			mUploadFileNames = mXecureSmartManager.getUploadFileName();
		}

		// 다중 촬영이면 계속 카메라 호출
		if (mXecureSmartManager.isContinueShooting() == true) {
			getApp().getCameraMng().continueShootingDialog(this, mWebView, mXecureSmartManager, mCameraCallbackFuncName,
					mUploadFileNames);
		}
		// 다중 촬영이 아니면 바로 콜백 함수 호출 (파일명 전송)
		else {
			getApp().getCameraMng().openCameraCallback(this, mWebView, mXecureSmartManager, mCameraCallbackFuncName,
					mUploadFileNames);
		}
	}

	@Override
	public void onFileUploadError(int errorCode, String errorMsg) {
		// Cleans up the same way as a successful upload, then shows the error code and message
		// with a common trailing message.
		getApp().getCameraMng()
				.deletePhotoFile(getApp().getCameraMng().getShootPhotoUri().getPath());
		getApp().getCameraMng()
				.deleteProviderItem(getApp().getCameraMng().getShootPhotoUri().getPath());
		getApp().recycleBitmap();

		String title = getString(R.string.error);
		String msg = "에러코드 : " + errorCode + "\n" + errorMsg + "\n"
				+ mCommMessageManager.getMessage("CM1010");
		Utility.showAlertDialog(WebViewMainActivity.this, title, msg, getString(R.string.confirm), "", false, false);
	}

	@Override
	public void onSignDateWithVidFinish(final String signedMsg, final String vidInfo) {
		// Returns the signature result to the page callback that the security manager holds. Both
		// values go in escaped, as single-quoted arguments.
		mWebView.post(new Runnable() {
			public void run() {
				String str = String.format("javascript:%s('%s','%s')", mXecureSmartManager.getCallbackFuncName(),
						escapeJsString(signedMsg), escapeJsString(vidInfo));
				mWebView.loadUrl(str);
			}
		});
	}

	/**
	 * 자바스크립트 문자열 리터럴에 들어갈 값 이스케이프
	 */
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '%': sb.append("\\u0025"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			// U+2028 and U+2029 end lines in older JavaScript string literals, so they are escaped
			// as well.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

}
