/*
 * Ties a TabActivity's lifetime to a screen-capture guard. onCreate builds DalrinexSecureCapture,
 * which checks the license and loads the folder and app lists; on any failure it reports a code
 * through onError and finishes. On success it starts watching the capture folders. onStart
 * re-reads the process flags and registers the battery receiver unless debug mode is set. It then
 * closes the activity if a listed app's service is running or, unless the device is exempt, the
 * phone looks rooted. onStop unregisters the receiver, and onDestroy asks capture to stop
 * watching. A subclass receives events by calling setDalrinexSecureListener after this class's
 * onCreate has run.
 */
package com.dalrinex.m.screen.app;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;

import com.dalrinex.m.screen.capture.FSSConfigure;
import com.dalrinex.m.screen.capture.DalrinexSecureCapture;
import com.dalrinex.m.screen.capture.DalrinexSecureListener;
import com.dalrinex.m.screen.capture.license.InvalidSDKDataException;
import com.dalrinex.m.screen.capture.license.InvalidSDKLicenseException;

import java.io.IOException;

public class DalrinexSecureTabActivity extends TabActivity {
	// 예외 처리
	private final int ERROR = 100;
	/**
	 * Codes passed to onError: 101 and 102 for a missing or rejected license, 111 and 112 for
	 * missing or rejected list data.
	 */
	protected final int ERROR_NONE_FSS_LICENSE = ERROR + 1;
	protected final int ERROR_INVALID_FSS_LICENSE = ERROR + 2;
	protected final int ERROR_NONE_FSS_DATA = ERROR + 11;
	protected final int ERROR_INVALID_FSS_DATA = ERROR + 12;
	private DalrinexSecureCapture capture;
	private DalrinexSecureListener mListener;
	private DalrinexSecureCapture.SecureCaptureListener mCaptureListener;
	private boolean mDebug = false;
	private boolean mExceptionDevice = false;
	private void printLog(String log) {
		Log.d("FSS", log);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FSS", FSSConfigure.getVersionString());
		try {
			capture = new DalrinexSecureCapture(this);
		} catch (InvalidSDKLicenseException e) {
			printLog("Invalid FSS SDK License");
			onError(ERROR_INVALID_FSS_LICENSE);
			// finish() only schedules closing, so the return keeps the rest of onCreate from using
			// a null capture.
			finish();
			return;
		} catch (IOException e) {
			// Any other message, such as NO_DATA_FILE from the list data loading, falls to the
			// missing-data code 111.
			if (e.getMessage().equals("NO_LICENSE_FILE")) {
				printLog("There is no FSS SDK License file");
				onError(ERROR_NONE_FSS_LICENSE);
			} else {
				printLog("There is no FSS SDK Data file");				
				onError(ERROR_NONE_FSS_DATA);
			}
			finish();
			return;
		} catch (InvalidSDKDataException e) {
			printLog("Invalid FSS dat Data");
			onError(ERROR_INVALID_FSS_DATA);
			finish();
			return;
		}
		
		// This listener reaches capture only through setDalrinexSecureListener; until that is called,
		// neither callback fires.
		mCaptureListener = new DalrinexSecureCapture.SecureCaptureListener() {
			
			@Override
			public void onUSBConnection() {
				printLog("This activity will be closed");
				if ( mListener != null ) {
					mListener.onCloseActivity();
				}
				finish();
			}
			
			@Override
			public void onCaptureFileDeleted(String path) {
				printLog("Capture Protected");
				// FileObserver events arrive on their own thread, so the listener call is posted
				// to the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if ( mListener != null ) {
							mListener.onPreventedScreenShot();
						}						
					}
				});	
			}
		};
		
		// This start pairs with stopObserveCaptureFiles in onDestroy; the two keep a count shared
		// by every instance.
		capture.startObserveCaptureFiles();
	}
	
	@Override
	protected void onStart() {
		// Read before the capture null check and on every start, so changes made through
		// FSSConfigure take effect at the next onStart.
		mDebug = FSSConfigure.isDebug();
		mExceptionDevice = FSSConfigure.isExceptionDevice();
		super.onStart();
		if ( capture == null ) {
			return;
		}
		//SDK 디버깅용 설정 값
		if ( !mDebug ) {
			// onStop tests the same mDebug value read here, and only onStart changes it, so
			// registration and unregistration pair up.
			capture.registerReceiver();
		}
		//캡쳐가능 프로그램 실행자 여부
		if ( capture.searchMaliciousApp() ) {
			printLog("This activity will be closed");
			if ( mListener != null ) {
				mListener.onCloseActivity();
			}
			finish();
		}
		else {
			//루팅폰, 예외디바이스 여부
			if ( !mExceptionDevice ) {
				if ( capture.isRootedPhone() ) {
					printLog("This activity will be closed");
					if ( mListener != null ) {
						mListener.onCloseActivity();
					}
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		//SDK 디버깅용 설정 값
		if ( !mDebug && capture != null ) {
			capture.unregisterReceiver();
		}
		super.onStop();
	}

	/**
	 * Empty hook; a subclass overrides it to learn the error code before the activity finishes.
	 */
	protected void onError(int error) {}
	@Override
	protected void onDestroy() {
		if ( capture != null ){
			capture.stopObserveCaptureFiles();
		}		
		super.onDestroy();
	}
	/**
	 * capture receives mCaptureListener only here; after a failed onCreate there is none.
	 */
	protected void setDalrinexSecureListener( DalrinexSecureListener listener ) {
		if ( capture != null ) {
			capture.setListener(mCaptureListener);
		}
		mListener = listener;
	}
}
