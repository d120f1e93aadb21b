/*
 * Guards screens against capture. The constructor checks the license asset through FSSNative, then
 * initList picks the newest valid list data, which supplies the folders to watch and the service
 * package names to look for. Folder watching is shared by every instance through static state.
 * startObserveCaptureFiles counts up and starts the observers once. stopObserveCaptureFiles counts
 * down and, at zero or below, starts a thread that stops them after three seconds; a new start in
 * that window interrupts it. The battery receiver reports USB charging, and setListener hands one
 * listener to this object and to every CaptureObserver.
 */
package com.dalrinex.m.screen.capture;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;

import com.dalrinex.m.screen.capture.license.InvalidSDKDataException;
import com.dalrinex.m.screen.capture.license.InvalidSDKLicenseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DalrinexSecureCapture {
	private static final String SDK_LICENSE_NAME = "DalrinexSecureScreenSDKLicense.xml";
	private static final String LOCAL_LIST_FILE = "DalrinexSecureData.xml";
	//Watching 상태값 변수
	private static boolean isRunning = false;
	private static boolean isExiting = false;
	//DalrinexSecureCapture초기화 카운트
	private static int count = 0;	
	private static Thread mStopThread;
	/**
	 * Built once per process and reused, so later instances watch the folders of the first one
	 * that started watching.
	 */
	private static ArrayList<CaptureObserver> fileObserverList;
	//감지 대상 어플리케이션의 부모 디렉토리 변수
	public final String ROOT_PATH = "" + Environment.getExternalStorageDirectory();
	public final String ROOTING_PATH_1 = "/system/bin/su";
	public final String ROOTING_PATH_2 = "/system/xbin/su";
	public final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	@SuppressLint("SdCardPath")
	public final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	/**
	 * Checked by checkRootingFiles; a regular file at any one of these paths marks the phone
	 * rooted.
	 */
	public String[] RootFilesPath = {ROOTING_PATH_1, ROOTING_PATH_2, ROOTING_PATH_3, ROOTING_PATH_4};
	private String[] captureFolderList;
	private String[] captureAppList;
	/**
	 * Written by the receiver on each battery broadcast and read by isUSBConnected.
	 */
	private boolean isUSBConnection = false;
	private Context mContext;
	private SecureCaptureListener mListener;
	String captureAppString;
	
	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent.getAction().equals( Intent.ACTION_BATTERY_CHANGED ) ) {
				onBatteryChanged( intent );		
			}
		}
		
		public void onBatteryChanged(Intent intent) {
			// 충전상태
			int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// Reset first so that unplugging or switching to AC clears an earlier USB state.
			isUSBConnection = false;
			if(plug == BatteryManager.BATTERY_PLUGGED_AC){
				// AC
			}else if(plug == BatteryManager.BATTERY_PLUGGED_USB) {	
				// USB ON
				isUSBConnection = true;
				//USB 연결 주기
				if ( mListener != null ) {
					// Fires on every battery broadcast while on USB, including the sticky one
					// delivered at registration, not once per connection.
					mListener.onUSBConnection();
				}
			}
		}
	};
	
	/**
	 * Any failure to read the license becomes IOException("NO_LICENSE_FILE"), which
	 * DalrinexSecureTabActivity matches by its message.
	 */
	public DalrinexSecureCapture(Context context) throws IOException, InvalidSDKLicenseException, InvalidSDKDataException {	
		mContext = context;
		String packageName = mContext.getPackageName();
		AssetManager assets = mContext.getResources().getAssets();
		InputStream is;
		try {
			is = assets.open(SDK_LICENSE_NAME, AssetManager.ACCESS_BUFFER);
			byte[] licData = new byte[is.available()];
			is.read( licData,0, is.available() );
			// A nonzero result from the native check means the license does not match this package
			// name.
			if ( FSSNative.checkLicense(packageName, licData) != 0 ) {
				throw new InvalidSDKLicenseException( "Invalid SDK License for " + packageName);
			}
		} catch (IOException e) {
			throw new IOException("NO_LICENSE_FILE");
		}
		// List data is loaded only after the license passes, so a bad license is reported ahead of
		// any data problem.
		initList();
	}
	
	/**
	 * Compares the asset data with the saved copy and uses the higher revision, then saves it
	 * back. For example, asset 3 and saved 5 picks the saved copy. It throws if both are missing,
	 * or if neither is valid.
	 */
	private void initList() throws IOException, InvalidSDKDataException {
		FSSData savedData = new FSSData( new File(mContext.getFilesDir().toString() + File.separator + LOCAL_LIST_FILE) );
		AssetManager as = mContext.getResources().getAssets();
		FSSData assetData = new FSSData(as);
		ArrayList<FSSData> data = new ArrayList<FSSData>();
		data.add( assetData );
		data.add( savedData );
		int invalid = 0;
		int no_file = invalid;
		int maxRevision = 0;
		for ( FSSData fss : data ) {
			switch ( fss.getStatus() ) {
			case FSSData.STATUS_NO_FILE:
				no_file++;
				break;
			case FSSData.STATUS_INVALID:
				invalid++;
				break;
			case FSSData.STATUS_OK:
				if ( fss.getRevision() > maxRevision ) {
					maxRevision = fss.getRevision();
				}
				break;
			}
		}
		// Example: asset missing and saved copy invalid gives no_file 1 and invalid 1, so the
		// second test throws InvalidSDKDataException. Both missing gives no_file 2 and
		// IOException("NO_DATA_FILE").
		if ( no_file == data.size() ) {
			throw new IOException("NO_DATA_FILE");
		} else if ( invalid + no_file == data.size() ) {		
			throw new InvalidSDKDataException("Invalid data file");
		} 
		for ( FSSData fss : data ) {
			if ( fss.getStatus() == FSSData.STATUS_OK ) {
				// The asset copy is listed first, so on equal revisions it wins and is written
				// over the saved file; a valid copy at revision 0 still matches, since maxRevision
				// starts at 0.
				if ( fss.getRevision() == maxRevision ) {
					captureAppList = fss.getAppList();
					captureFolderList = fss.getFolderList();
					fss.saveData(mContext);
					break;
				}
			}
		}
	}
	
	public boolean isRootedPhone() {
		boolean isRootingFlag = false;
		try {  
			// Counts as rooted whenever starting su does not throw; the started process is not
			// waited on.
			Runtime.getRuntime().exec("su");  
			isRootingFlag = true;  
		} catch (Exception ex) {  
			// pass exception  
		} 

		if (!isRootingFlag) {  
			isRootingFlag = checkRootingFiles( createFiles( RootFilesPath ));  
		}
		return isRootingFlag; 
	}
	
	private static File[] createFiles( String[] paths ) {
		File[] rootingFiles = new File[paths.length];
		for ( int i=0; i<paths.length; i++ ) {
			rootingFiles[i] = new File( paths[i] );  
		}
		return rootingFiles;
	}
	
	private static boolean checkRootingFiles(File... file) {  
        boolean result = false;  
        for (File f: file) {
            // Directories at those paths do not count; only existing regular files do.
            if (f != null && f.exists() && f.isFile()) {  
                result = true;  
                break;  
            } else {  
                result = false;  
            }  
        }  
        return result;  
    }  
	
	public static boolean isRunningCaptureApp() {
		return true;
	}

	/***** 파일감지 내용 시작                     *****/
	public void startObserveCaptureFiles() {
		count++;
		// Three cases. If not running, the watchers start. If running and a stop is pending, the
		// stop thread is interrupted so watching continues. If running and no stop is pending,
		// only the count changes.
		if ( !isRunning || isExiting ) {			
			if ( isExiting ) {
				// The interrupted thread skips stopWatching but still clears isExiting and
				// mStopThread, leaving isRunning true.
				mStopThread.interrupt();			
			} else {
				isRunning = true;
				if ( fileObserverList == null ) {
					fileObserverList = new ArrayList<CaptureObserver>();
					// These paths come from initList, already prefixed with the external storage
					// root; missing folders are created so there is a directory to watch.
					for ( String path : captureFolderList ) {
						File f = new File( path );
						if ( !f.exists() ) {
							f.mkdirs();
						}
						registerObserveCaptureFile( path );
					}
				}
				if ( !fileObserverList.isEmpty() ) {
					for ( CaptureObserver ob : fileObserverList ) {
						ob.startWatching();
					}
				}
			}
		}
	}
	
	public void registerObserveCaptureFile( String dir ) {
		CaptureObserver ob = new CaptureObserver( dir, FileObserver.CLOSE_WRITE );
		fileObserverList.add( ob );
	}

	public void stopObserveCaptureFiles() {
		count--;
		// Watching ends only once the count drops to 0 or below, and then only after the stop
		// thread's delay.
		if ( count <= 0 && fileObserverList != null && !fileObserverList.isEmpty() ) {
			if ( mStopThread == null ) {
				createStopThread();
			}
			mStopThread.start();
		}		
	}

	private void createStopThread() {
		mStopThread = new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					isExiting = true;
					// While this 3000 ms sleep runs, a new startObserveCaptureFiles can cancel the
					// stop by interrupting it.
					Thread.sleep(3000);
					isRunning = false;
					for ( CaptureObserver ob : fileObserverList ) {
						ob.stopWatching();
					}
				} catch (InterruptedException e) {}
				isExiting = false;
				// Clearing the field lets the next stop create a fresh thread.
				mStopThread = null;
			}
		});
	}
	/***** 파일감지 내용 끝                      *****/
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public boolean searchMaliciousApp() {
		boolean ret = false;
		captureAppString = "";
		ActivityManager am = (ActivityManager)mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 300 running services. Matching is by substring, so a list entry hits any
		// package name containing it, and each hit is appended with ", ".
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(300);		
		for (int i = 0; i < runningServices.size(); i++) {
			ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo)runningServices.get(i);
			for ( int j=0; j<captureAppList.length; j++ ) {
				if ( serviceInfo.service.getPackageName().contains(captureAppList[j]) ) {
					captureAppString += serviceInfo.service.getPackageName() + ", ";
					ret = true;					
				} 
			}
		}
		if(!captureAppString.equalsIgnoreCase("")) {
			// Drops the trailing ", " so "a, b, " becomes "a, b".
			captureAppString = captureAppString.substring(0,captureAppString.length() -2);
		}
		return ret;
	}
	
	public boolean isUSBConnected() {
		return isUSBConnection;
	}
	
	public String getMaliciousAppList() {
		return captureAppString;
	}
	
	public void setListener(SecureCaptureListener listener) {
		mListener = listener;
		// The observer listener is static, so the last instance to call setListener receives
		// deletion reports from every observer.
		CaptureObserver.setListener(listener);
	}
	
	public void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mContext.registerReceiver(mBatteryReceiver, intentFilter);
	}
	
	public void unregisterReceiver() {
		mContext.unregisterReceiver(mBatteryReceiver);
	}
	
	/**
	 * FSSData.parseData treats a null result from this check as rejected data.
	 */
	public static String checkData( byte[] data ) {
		return FSSNative.checkConfig(data);
	}
	
	public interface SecureCaptureListener {
		public void onUSBConnection();
		public void onCaptureFileDeleted( String path );
	}
}
