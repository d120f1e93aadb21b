package com.nortevia.xecure.util;

/** Stand-in for the XecureSmart core utility interface (signatures first). */
public class XCoreUtil {
	public static final int ERR_NOT_AVAILABLE = 20000012;

	private static final XCoreUtil sInstance = new XCoreUtil();
	private static int sErrCode = 0;
	private static String sErrMsg = "";

	public static XCoreUtil getInstance() {
		return sInstance;
	}

	public void resetError() {
		sErrCode = 0;
		sErrMsg = "";
	}

	public void setError(int aCode) {
		sErrCode = aCode;
		sErrMsg = "";
	}

	public int lastErrCode() {
		return sErrCode;
	}

	public String lastErrMsg() {
		return sErrMsg;
	}

	public String getAttribute(long aSessionID, String aName) {
		return "";
	}

	public void setAttribute(long aSessionID, String aName, String aValue) {
	}

	public void setHostName(long aSessionID, String aHostName) {
	}

	public int endSession(String aXaddr) {
		return 0;
	}

	public String getExternalPath() {
		return "/sdcard";
	}

	public void setExternalPath(String aPath) {
	}

	public boolean isSoftwareTokenPINLocked() {
		return false;
	}

	public void lockSoftwareTokenPIN() {
	}

	public int initSoftwareToken() {
		return -1;
	}

	public int loginPKCS11(String aTokenName, String aPin) {
		return -1;
	}
}
