/*
 * Loads the native library when the class is first used and forwards license and config checks to
 * its two native functions.
 */
package com.dalrinex.m.screen.capture;

public class FSSNative {
	static {
		System.loadLibrary("fasooscreen");
	}
	public static int checkLicense(String packageName, byte[] lic) {
		return FSSNative.checkSDKLicense(packageName, lic);
	}
	
	public static String checkConfig(byte[] config) {
		return FSSNative.checkFSSConfig(config);
	}
	private native static int checkSDKLicense(String packageName, byte[] licData);
	private native static String checkFSSConfig(byte[] config);
	
}
