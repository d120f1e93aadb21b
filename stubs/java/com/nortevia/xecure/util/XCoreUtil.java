package com.nortevia.xecure.util;

import android.os.Environment;

import com.nortevia.xecure.core.CoreStore;
import com.nortevia.xecure.crypto.BlockMgr;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XecureSmart core's utility interface (the vendor's native engine is not to be had; see
 * com.nortevia.xecure.core.CoreWrapper). It keeps the one process-wide last error (code + message: every instance,
 * `new XCoreUtil()` or getInstance(), reads the same), the session attributes and host names, the external path
 * (root of media 101) and the software token's PIN (media 401): <files>/token/pin holds hex(salt):hex(SHA-256(salt
 * || PIN)), <files>/token/locked marks a locked PIN; the first login of a token without a PIN sets it.
 */
public class XCoreUtil {
	public static final int ERR_USER_CANCEL_SIGN = 10000006;
	public static final int ERR_USER_CANCEL_CMP = 10000007;
	public static final int ERR_USER_CANCEL_ISSUE = 10000010;
	public static final int ERR_USER_CANCEL_ENVELOPE = 10000011;
	public static final int ERR_PASSWORD_TRIES = 10000013;
	public static final int ERR_INVALID_ARGUMENT = 10000111;
	public static final int ERR_ARGUMENT_TOO_LONG = 10000112;
	public static final int ERR_TOKEN_LOCKED = 10000141;
	public static final int ERR_CERT_NOT_FOUND = 20000001;
	public static final int ERR_WRONG_PASSWORD = 20000002;
	public static final int ERR_KEY_FORMAT = 20000003;
	public static final int ERR_CERT_FORMAT = 20000004;
	public static final int ERR_CERT_EXPIRED = 20000005;
	public static final int ERR_CERT_NOT_YET_VALID = 20000006;
	public static final int ERR_CERT_UNTRUSTED = 20000007;
	public static final int ERR_SIGNATURE = 20000008;
	public static final int ERR_DECRYPT = 20000009;
	public static final int ERR_DATA_FORMAT = 20000010;
	public static final int ERR_IO = 20000011;
	public static final int ERR_NOT_AVAILABLE = 20000012;
	public static final int ERR_WRONG_PIN = 20000013;
	public static final int ERR_IDN_MISMATCH = 20000014;
	public static final int ERR_NO_IDN = 20000015;
	public static final int ERR_NO_VID_RANDOM = 20000016;
	public static final int ERR_CONNECT = 20000017;
	public static final int ERR_SERVER_REFUSED = 20000018;
	public static final int ERR_CERT_REVOKED = 20000019;

	private static final Map<Integer, String> sMessages = new HashMap<Integer, String>();
	static {
		sMessages.put(ERR_USER_CANCEL_SIGN, "사용자가 전자서명을 취소하였습니다.");
		sMessages.put(ERR_USER_CANCEL_CMP, "사용자가 인증서 갱신/폐지를 취소하였습니다.");
		sMessages.put(ERR_USER_CANCEL_ISSUE, "사용자가 인증서 발급을 취소하였습니다.");
		sMessages.put(ERR_USER_CANCEL_ENVELOPE, "사용자가 작업을 취소하였습니다.");
		sMessages.put(ERR_PASSWORD_TRIES, "인증서 암호를 3회 잘못 입력하였습니다.");
		sMessages.put(ERR_INVALID_ARGUMENT, "입력값이 올바르지 않습니다.");
		sMessages.put(ERR_ARGUMENT_TOO_LONG, "입력값이 너무 깁니다.");
		sMessages.put(ERR_TOKEN_LOCKED, "보안토큰이 잠겨 있습니다.");
		sMessages.put(ERR_CERT_NOT_FOUND, "인증서를 찾을 수 없습니다.");
		sMessages.put(ERR_WRONG_PASSWORD, "인증서 암호가 올바르지 않습니다.");
		sMessages.put(ERR_KEY_FORMAT, "개인키 파일을 읽을 수 없습니다.");
		sMessages.put(ERR_CERT_FORMAT, "인증서 형식이 올바르지 않습니다.");
		sMessages.put(ERR_CERT_EXPIRED, "인증서의 유효기간이 지났습니다.");
		sMessages.put(ERR_CERT_NOT_YET_VALID, "인증서의 유효기간이 아직 시작되지 않았습니다.");
		sMessages.put(ERR_CERT_UNTRUSTED, "신뢰할 수 있는 인증기관의 인증서가 아닙니다.");
		sMessages.put(ERR_SIGNATURE, "전자서명 검증에 실패하였습니다.");
		sMessages.put(ERR_DECRYPT, "전자봉투를 풀 수 없습니다.");
		sMessages.put(ERR_DATA_FORMAT, "데이터 형식이 올바르지 않습니다.");
		sMessages.put(ERR_IO, "파일을 읽거나 쓸 수 없습니다.");
		sMessages.put(ERR_NOT_AVAILABLE, "지원하지 않는 기능입니다.");
		sMessages.put(ERR_WRONG_PIN, "보안토큰 PIN이 올바르지 않습니다.");
		sMessages.put(ERR_IDN_MISMATCH, "본인확인에 실패하였습니다. 주민등록번호가 인증서와 일치하지 않습니다.");
		sMessages.put(ERR_NO_IDN, "주민등록번호가 설정되지 않았습니다.");
		sMessages.put(ERR_NO_VID_RANDOM, "개인키에 본인확인 정보가 없습니다.");
		sMessages.put(ERR_CONNECT, "서버에 연결할 수 없습니다.");
		sMessages.put(ERR_SERVER_REFUSED, "서버가 요청을 처리하지 못하였습니다.");
		sMessages.put(ERR_CERT_REVOKED, "폐지된 인증서입니다.");
	}

	private static final XCoreUtil sInstance = new XCoreUtil();
	private static int sErrCode = 0;
	private static String sErrMsg = "";
	private static String sExternalPath = null;
	private static final Map<Long, Map<String, String>> sAttributes = new HashMap<Long, Map<String, String>>();

	public static XCoreUtil getInstance() {
		return sInstance;
	}

	public void resetError() {
		synchronized (XCoreUtil.class) {
			sErrCode = 0;
			sErrMsg = "";
		}
	}

	public void setError(int aCode) {
		synchronized (XCoreUtil.class) {
			sErrCode = aCode;
			String aMessage = sMessages.get(aCode);
			sErrMsg = aMessage != null ? aMessage : "오류가 발생하였습니다. (" + aCode + ")";
		}
	}

	public int lastErrCode() {
		return sErrCode;
	}

	public String lastErrMsg() {
		return sErrMsg;
	}

	/** A session attribute, "" when unset. */
	public String getAttribute(long aSessionID, String aName) {
		synchronized (sAttributes) {
			Map<String, String> aMap = sAttributes.get(aSessionID);
			String aValue = aMap == null ? null : aMap.get(aName);
			return aValue == null ? "" : aValue;
		}
	}

	public void setAttribute(long aSessionID, String aName, String aValue) {
		synchronized (sAttributes) {
			Map<String, String> aMap = sAttributes.get(aSessionID);
			if (aMap == null) {
				aMap = new HashMap<String, String>();
				sAttributes.put(aSessionID, aMap);
			}
			aMap.put(aName, aValue);
		}
	}

	/** The host name is kept as the session attribute "host_name". */
	public void setHostName(long aSessionID, String aHostName) {
		setAttribute(aSessionID, "host_name", aHostName);
	}

	/** Ends the session with a gateway: its session key and its chosen certificate and key are dropped. */
	public int endSession(String aXaddr) {
		BlockMgr.getInstance().endSession(aXaddr);
		return CertMgr.getInstance().clearCachedData(aXaddr, 0);
	}

	/** Root of media 101: as set, else the device's external storage ("/sdcard" where there is none). */
	public String getExternalPath() {
		if (sExternalPath != null && sExternalPath.length() > 0)
			return sExternalPath;
		File aDir = Environment.getExternalStorageDirectory();
		return aDir != null ? aDir.getPath() : "/sdcard";
	}

	public void setExternalPath(String aPath) {
		sExternalPath = aPath;
	}

	public boolean isSoftwareTokenPINLocked() {
		File aDir = CoreStore.tokenDir();
		return aDir != null && new File(aDir, "locked").exists();
	}

	public void lockSoftwareTokenPIN() {
		File aDir = CoreStore.tokenDir();
		if (aDir != null)
			CoreStore.write(new File(aDir, "locked"), new byte[0]);
	}

	/** Empties the software token: certificates, PIN and lock. */
	public int initSoftwareToken() {
		File aDir = CoreStore.tokenDir();
		if (aDir == null) {
			setError(ERR_IO);
			return -1;
		}
		CoreStore.deleteTree(aDir);
		return aDir.exists() ? -1 : 0;
	}

	/** 0 when the PIN opens the token (a token without a PIN takes this one); -1 with the last error otherwise. */
	public int loginPKCS11(String aTokenName, String aPin) {
		if (aPin == null || aPin.length() == 0) {
			setError(ERR_INVALID_ARGUMENT);
			return -1;
		}
		if (isSoftwareTokenPINLocked()) {
			setError(ERR_TOKEN_LOCKED);
			return -1;
		}
		return CoreStore.checkPin(aPin);
	}
}
