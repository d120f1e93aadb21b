/*
 * Loads the native crypto and keypad libraries from the app data directory and exposes native
 * calls that build key indexes and turn entered indexes into encrypted data.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;

/**
 * @file    XKCoreWrapperToJni.java
 * @brief   Core Library Wrapping 클래스 
 */
public class XKCoreWrapperToJni {
	/**
	 * Call before any native method; initializeObject receives the crypto library path after both
	 * loads.
	 */
	public static void initializeLibrary(Activity pActivity) {
		String aLibraryPath = pActivity.getApplicationInfo().dataDir + "/lib";
		String aCMVPPath = aLibraryPath + "/libXecureCrypto.so";
		System.load(aCMVPPath);
		
		String aKeypadPath = aLibraryPath + "/libXKCore_jni.so";
		System.load(aKeypadPath);
		
		initializeObject(aCMVPPath);
	}
	
	public static void releaseLibrary() {
		releaseObject();
	}
	
	private static native void initializeObject(String path);
	private static native void releaseObject();
	public native void 		  putIndex(String aIndex);
	public native String 	  makeIndex(String aSessionID, String aKeypadType);
	public native String	  makeIndexE2E(String aKeypadType, String url);
	public native String 	  getIndex(String aSessionID);
	public native String 	  getIndexE2E(String aE2ESessionID);
	/**
	 * aIndexArray is the comma-joined index list; XKCoreWrapper turns a null result into an empty
	 * string.
	 */
	public native String 	  getUnpackedData(String aSessionID, String aIndexArray);
	public native int         getLastErrorCode();
	public native String      getLastErrorMessage();
}
