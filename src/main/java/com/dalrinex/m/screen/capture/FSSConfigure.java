/*
 * Holds process-wide settings in static fields: the debug and exception-device flags and the
 * version text. updateData replaces the saved list data, but only with a valid copy of a strictly
 * higher revision.
 */
package com.dalrinex.m.screen.capture;

import android.content.Context;

import com.dalrinex.m.screen.capture.license.InvalidSDKDataException;
import com.dalrinex.m.screen.capture.license.NoLatestDataException;

import java.io.File;

/**
 * Process-wide flags, read by DalrinexSecureTabActivity in onStart.
 */
public class FSSConfigure {
	/**
	 * Both flags stay false until the set methods are called.
	 */
	private static boolean mExceptionDevice;
	private static boolean mDebug;
	private static String mVersion = "1.0.0";
	private static String mReleseData = "2013.04.10";
	private static final String LOCAL_LIST_FILE = "DalrinexSecureData.xml";
	public static boolean isExceptionDevice() {
		return mExceptionDevice;
	}
	
	public static boolean isDebug() {
		return mDebug;
	}

	public static void setDebugMode(boolean isDebug) {
		FSSConfigure.mDebug = isDebug;
	}
	
	public static void setExceptionDeviceMode(boolean isDevice) {
		FSSConfigure.mExceptionDevice = isDevice;
	}
	
	public static void updateData( Context context, byte[] data ) throws InvalidSDKDataException, NoLatestDataException {
		File saveFile = new File(context.getFilesDir().toString() + File.separator + LOCAL_LIST_FILE);
		FSSData savedData = new FSSData(saveFile);
		FSSData updateData = new FSSData(data); 
		// Invalid input is rejected before the saved copy is consulted; a saved copy that is
		// missing or invalid never blocks the update.
		if ( updateData.getStatus() != FSSData.STATUS_OK ) {
			throw new InvalidSDKDataException();
		}
		if ( savedData.getStatus() == FSSData.STATUS_OK ) {
			// Equal revisions are refused too: with saved revision 5, an update at 5 throws
			// NoLatestDataException, while one at 6 is written.
			if ( savedData.getRevision() >= updateData.getRevision() ) {
				throw new NoLatestDataException();
			}
		}
		updateData.saveData(context);
	}
	
	public static String getVersionString() {
		return String.format("Dalrinex Secure Screen v%s. released %s", mVersion, mReleseData);
	}

	public static boolean isDebugMode() {
		return FSSConfigure.mDebug;
	}
}
