package com.nortevia.xas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XecureAppShield {
	private static XecureAppShield xasInstance = new XecureAppShield();

	private boolean SO_LIVE_UPDATE = true;

	private String XAS_DOMAIN = null;
	private String XAS_APP_ID = null;
	private String XAS_APP_VER = null;
	private String mAPKPath;
	private int nSID = 0;

	public final int SUCCESS_CODE = 0;
	public final int UPDATE_CODE = -1;
	public final int ROOTED_KERNEL_STATUS = 1;

	public boolean UPDATE_RESULT = false;
	public boolean LOGIN_SUCCESS = false;
	public boolean SHOW_RESULT = false;
	
	public final String COPY_PATH = "/files";
	public final String TEMP_PATH = "/temp";
	public final String LIB_NAME = "libXAS_jni.so";
	public final String LIB_VERSION = "library.properties";

	private boolean mLoadLibrary = false;

	private String soUpdateUrl;
	private String strToken;
	
	private String mPhone_number = null;
	private String mPhone_imei = null;
	private String mIdentifier = null;
	private String identifier;
	
	private XecureAppShield() {
	}

	public static synchronized XecureAppShield getInstance() {
		return xasInstance;
	}
	
	/**
	 * XAS Context 설정
	 * @param pDomain - check_secure_session 이 실행 될 jsp Location
	 * @param pAppId - xas server 접속시 profile 에 따라 적용되는 아이디
	 * @param pAppver - xas server 접속시 profile 에 따라 적용되는 버전
	 * @param pIsLiveUpdateOn - live update 를 할지 여부를 결정. sdk test시 false로 설정.
	 */
	public void setXASContext(String pDomain, String pAppId, String pAppver,
			boolean pIsLiveUpdateOn) {
		XAS_DOMAIN = pDomain;
		XAS_APP_ID = pAppId;
		XAS_APP_VER = pAppver;
		SO_LIVE_UPDATE = pIsLiveUpdateOn;
	}
	
	/**
	 * Xecure App Shield 라이브 러리 로딩
	 * @param pContext - Application 또는 Activity에서 넘겨 주는 컨텍스트
	 * @param pUseLiveUpdate - 라이브 업데이트 동작 여부에 따라 라이브러리 로딩방식을 결정.
	 * @return 라이브러리 로딩 성공 여부
	 */
	private boolean loadXAS(Context pContext, boolean pUseLiveUpdate) {
		String aLibraryPath = null;
		boolean aResult = false;

		// 라이브 업데이트 여부에 따라 패키지 내부 하위 경로에 로딩할 라이브러리를 복사
		if (pUseLiveUpdate) {
			aLibraryPath = copyLibraryToPrivate(pContext);
		}

		try {
			/** start load library. **/
			System.loadLibrary("XecureCrypto");
			// 라이브러리 로딩 및 라이브 업데이트 여부 처리
			if (pUseLiveUpdate) {
				// 라이브러리 복사 성공 여부를 검사.
				if (aLibraryPath != null) {
					// 로딩을 한번만 수행. (한번 로딩되면 새로 갱신된 라이브러리 canceling 이 되지 않음)
					if (!mLoadLibrary) {
						System.load(aLibraryPath);
						mLoadLibrary = true;
					}
				} else {
					Log.d("XecureAppShield", "library copy process failed!");
				}
			} else {
				// live update not used.
				File aFilesLibrary = new File("/data/data/"
						+ pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME);
				// 복사된 라이브러리가 (이전 엡샤 테스트등으로 인해) 남아 있을경우 이를 지워줌.
				if (aFilesLibrary.exists()) {
					aFilesLibrary.delete();
				}
				// 새로운 라이브러리 로딩
				System.loadLibrary("XAS_jni");
			}
			mAPKPath = getAPKPath(pContext);
			aResult = true;
		} 
		catch (SecurityException e) {
			Log.d("XecureAppShield",
					"security exception occurred. loading library failed.");
		} 
		catch (UnsatisfiedLinkError e) {
			Log.d("XecureAppShield",
					"unsatisfied link error. loading library failed.");
		} 
		catch (Exception e) {
			Log.d("XecureAppShield", "Exception occurred. loading library failed.");
		}

		return aResult;
	}

	/**
	 * Android Market 이나 각종 경로에서 받은 *.apk 파일로부터 library를 복사.
	 * 
	 * @param pContext
	 *            - Application 또는 Activity에서 넘겨 주는 컨텍스트
	 * @return - 복사된 라이브러리의 절대경로
	 */
	private String copyLibraryToPrivate(Context pContext) {

		File copyFile = null;

		// APK 번들 내부 라이브러리 파일을 읽어들이기 위한 매니저 참조 객체
		AssetManager aAssetManager = pContext.getResources().getAssets();
		try {
			BufferedInputStream aBufferedInputStream = new BufferedInputStream(
					aAssetManager.open(LIB_VERSION));
			Properties aVersionProperties = new Properties();
			aVersionProperties.load(aBufferedInputStream);
			String aLatestVersion = aVersionProperties
					.getProperty("so.version");
			aBufferedInputStream.close();

			// copy asset file to files directory
			copyFile = new File("/data/data/" + pContext.getPackageName() + COPY_PATH);
			if (!copyFile.exists()) {
				copyFile.mkdirs();
			} 
			
			// 2개의 파일이 다 있는 경우.
			if (new File(copyFile.getPath(), LIB_NAME).exists() 
				&& new File(copyFile.getPath(), LIB_VERSION).exists()) {
			
				// temp 디렉토리가 존재하는 경우 이경우는 이전에 복사 도중 예외가 발생했던 적이 있음.
				File aFile = new File(copyFile.getPath() + TEMP_PATH);
				// 이전에 실행한 복사가 실패했었을 경우 반드시 임시로 복사되어진 라이브러리가 존재함.
				if (aFile.exists()) {
					// 때문에 임시로 복사되어진 라이브러리를 정상적인 Files 디렉토리로 복사.
					copyFile(new FileInputStream(copyFile.getPath() + TEMP_PATH 
							+ "/" + LIB_NAME), "/data/data/"
							+ pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME);
					// 복사 후 임시파일 및 폴더 삭제.
					deleteFolder(aFile);
				} 
				// 아닌경우 신버전 비교를 통하여 복사 여부를 검사하고, 복사 도중 예외사항에 대한 대처능력을 갖는다.
				else {
					// 현재 적용되어진 버전 라이브러리
					BufferedInputStream aBufferedInputStream2 = new BufferedInputStream(
							new FileInputStream(new File(copyFile.getPath(),
									LIB_VERSION)));
					aVersionProperties.load(aBufferedInputStream2);
					String aCurrentVersion = aVersionProperties
							.getProperty("so.version");
					aBufferedInputStream2.close();

					// 새로운 버전의 라이브러리여부를 비교.
					if (Double.parseDouble(aLatestVersion) > Double
							.parseDouble(aCurrentVersion)) {
						// 최신 버전이 확인 되었다면 복사 진행. files 디렉토리에 복사.
						copyFile(aAssetManager.open(LIB_NAME), "/data/data/"
								+ pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME);
						// 정상적으로 복사가 되었다면 최신버전으로 버전정보 파일을 업데이트
						BufferedOutputStream aBufferedOutputStream = new BufferedOutputStream(
								new FileOutputStream(new File(copyFile.getPath(),
										LIB_VERSION)));
						aVersionProperties.setProperty("so.version",
								aLatestVersion);
						aVersionProperties.store(aBufferedOutputStream, null);
						aBufferedOutputStream.close();
						Log.d("XecureAppShield",
								"[ xas library updated as latest version ]");
					}
				}
			} 
			// 아닌경우 즉, 아예 xas 라이브가 설치가 되어지지 않았거나 설치가 되었다가 복사도중 설치가 해제되는 등
			// 특정 이유에 의해서 파일이 삭제가 되었을 경우. [ 필 요 조 건 이당 ]
			else {
				// 외부 apk파일로부터 새로운 라이브러리 복사.
				copyFile(aAssetManager.open(LIB_NAME), "/data/data/"
						+ pContext.getPackageName() + COPY_PATH + "/" + LIB_NAME);
				BufferedOutputStream aBufferedOutputStream = new BufferedOutputStream(
						new FileOutputStream(new File(copyFile.getPath(),
								LIB_VERSION)));
				aVersionProperties.setProperty("so.version",
						aLatestVersion);
				aVersionProperties.store(aBufferedOutputStream, null);
				aBufferedOutputStream.close();
			}

		} catch (IOException e) {
			Log.d("XecureAppShield",
					"IO exception occurred. Copy library failed.");
			return null;
		} catch (Exception e) {
			Log.d("XecureAppShield", "Exception occurred. Copy library failed.");
			return null;
		}
		return copyFile.getPath() + "/" + LIB_NAME;
	}

	private boolean deleteFolder(File targetFolder) {
		File[] _fileList = targetFolder.listFiles();
		int _size = _fileList.length;

		if (_size > 0) {
			for (int i = 0; i < _size; i++) {
				if (_fileList[i].isFile()) {
					_fileList[i].delete();
				} else {
					deleteFolder(_fileList[i]);
				}
			}
		}

		return targetFolder.delete();
	}

	/**
	 * 현재 APK 설치 경로를 반환
	 * 
	 * @param pContext
	 *            - Application 또는 Activity에서 넘겨 주는 컨텍스트
	 * @return 받아진 APK 파일 경로
	 */
	private String getAPKPath(Context pContext) {
		String aResult = null;
		PackageManager pm = pContext.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(pContext.getApplicationContext()
					.getPackageName(), 0);
			aResult = ai.publicSourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("XecureAppShield", "Name Not Found exception occurred.");
		} catch (Exception e) {
			Log.d("XecureAppShield", "Exception occurred.");
		}
		return aResult;
	}

	/**
	 * 실행 파일의 인증을 확인
	 * 
	 * @param pContext - Activity Context를 이용
	 * @param pIdentifier - 식별자
	 * @return 인증 결과 반환
	 */
	public int checkApp(Context pContext, String pIdentifier) {
		int aResult;

		if (loadXAS(pContext, SO_LIVE_UPDATE)) {
			aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID
					+ "|" + XAS_APP_VER, mAPKPath);
		} else {
			aResult = -100;
		}
		return aResult;
	}
	
	public int checkApp(Context pContext) {
		int aResult;

		if (loadXAS(pContext, SO_LIVE_UPDATE)) {
			aResult = CheckApp(XAS_DOMAIN + "xasservice.do", XAS_APP_ID
					+ "|" + XAS_APP_VER, mAPKPath);
		} else {
			aResult = -100;
		}
		return aResult;
	}

	/**
	 * Get App Id from the XecureAppShield Settings
	 * 
	 * @return static application id set for this application
	 */
	public String getAppId() {
		return XAS_APP_ID;
	}

	/**
	 * Get App Ver from the XecureAppShield Settings
	 * 
	 * @return static application version set for this application
	 */
	public String getAppver() {
		return XAS_APP_VER;
	}

	/**
	 * Get Check Sevure Session URL from the XecureAppShield Settings
	 * 
	 * @return static check secure session for this application
	 */
	public String getCheckSecureSessioinUrl() {
		if (XAS_DOMAIN == null)
			return null;
		else
			return XAS_DOMAIN + "jsp/checkSecureSession.jsp";
	}

	/**
	 * Get XAS server domain from the XecureAppShiled Settings
	 * 
	 * @return static Xecure App Shield server domain
	 */
	public String getXASDomain() {
		return XAS_DOMAIN;
	}

	public String getSID() {
		return String.format("%08X", nSID);
	}

	public String getToken() {
		return strToken;
	}

	public String getUpdateURL() {
		return XAS_DOMAIN + soUpdateUrl;
	}

	private void copyFile(InputStream file, String target) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(file);
		try {
			FileOutputStream outputStream = new FileOutputStream(target);
			BufferedOutputStream bout = new BufferedOutputStream(outputStream);
			try {
				int bytesRead = 0;
				byte[] buffer = new byte[1024];

				while ((bytesRead = bin.read(buffer, 0, 1024)) != -1)
					bout.write(buffer, 0, bytesRead);
			} finally {
				bout.close();
				outputStream.close();
			}
		} finally {
			bin.close();
			file.close();
		}
	}

	private native int CheckApp(String pUrl, String pAppInfo);
	private native int CheckApp(String pUrl, String pAppInfo, String pApkPath);
	public native String GetErrorMsg(int pErrorCode);
	public native int SOUpdate(String pUpdateUrl);
}
