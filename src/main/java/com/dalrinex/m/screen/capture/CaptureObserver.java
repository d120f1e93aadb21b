/*
 * Watches one folder for finished file writes and deletes each written file. It reports the full
 * path to a listener that is shared by all observers through a static field.
 */
package com.dalrinex.m.screen.capture;

import android.os.FileObserver;

import java.io.File;

public class CaptureObserver extends FileObserver {
	private String prevPath = "";
	private static DalrinexSecureCapture.SecureCaptureListener mListener; 
	private String mPath;

	public CaptureObserver(String path, int mask) {
		super(path, mask);
		mPath = path;
	}

	@Override
	public void onEvent(int event, String path) {		
		if ( path != null && (event == FileObserver.CLOSE_WRITE) ) {
			String filepath = mPath + path;
			File aShot = new File(filepath);
			aShot.delete();
			// Deletion happens on every write, but the report is skipped when the name equals the
			// last one this observer reported.
			if ( mListener != null && !prevPath.equals(path) ) {
				mListener.onCaptureFileDeleted( filepath);
				prevPath = path;
			}
		}
	}
	public String getObservPath() {
		return mPath;
	}
	public static void setListener(DalrinexSecureCapture.SecureCaptureListener listener) {
		mListener = listener;
	}
}
