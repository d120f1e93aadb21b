/*
 * Exposes certificate listing, CMS signing and a two-step certificate import to JavaScript as a
 * Cordova plugin. execute dispatches on the action name and runs the matching handler, which reads
 * its arguments from the JSON array by position; it then passes the result to success() and also
 * returns it, and unknown names yield INVALID_ACTION. The import steps must run in order on the
 * same instance: the confirm-number action creates the mHsa object, and the save action later
 * downloads through it. The save action writes the certificate and key under the app files
 * directory, imports them through CertMgr, and deletes them. Signing and listing use a fixed media
 * id and this instance's session id.
 */
package com.nortevia.xecure.phonegap;

import android.util.Log;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class XecureSmartPGPlugin extends Plugin {
	private CoreWrapper 	mCoreWrapperInst = null;
	
	/**
	 * This session id is passed to native signing; it is set once in the constructor from
	 * hashCode().
	 */
	private long 			mSessionID = 0;
	
	/**
	 * keySharpSaveCert requires this to be non-null, so the confirm-number action must run first
	 * on this instance; each confirm-number call replaces it with a new object.
	 */
	private KSHsaNet 		mHsa = null;
	
	private static final String KS_SAVECERT              	= "keySharpSaveCert";
	private static final String KS_GETCONFIRMNUMBER 		= "keySharpGetConfirmNumber";
	private static final String XS_GETCERTTREE 			  	= "getCertTree";
	private static final String XS_SIGNDATACMS 			  	= "signDataCMS";
	
	/**
	 * This media id is passed to every native call made by this plugin.
	 */
	private static final int androidMediaID					= 101;
	
	/**
	 * Where referenced, these codes appear only in log lines; keySharpSaveCert returns two of
	 * these field names as literal message text rather than their numbers.
	 */
	private int mResultForImportCertOK 						= 2;	//인증서 가져오기 성공
	private int mResultForImportCertFail 					= 3;	//인증서 가져오기 실패
	private int mResultForImportCertCancel 					= 4;	//인증서 가져오기 취소
	private int mResultForImportCertCopyFail 				= 5;	//인증서 복사 불가능
	private int mResultForImportCertCreateCNumOK			= 6;	//확인번호 생성 완료
	private int mResultForImportCertCreateCNumFail			= 7;	//확인번호 생성 실패
	private int mResultForImportCertWrongVID 				= 8;	//주민등록번호 입력 오류
	private int mResultForImportCertNotExistSDCard			= 9;	//SD카드 없슴
	private int mResultForImportCertConnectionDone			= 10;	//KeySharp 서버접속 종료
	private int mResultForImportCertNetworkError			= 11;	//서버 통신 문제

	
	
	public XecureSmartPGPlugin() {
		super();
		mSessionID = this.hashCode();
		Log.d("XecureSmartPGPlugin",  "Get SessionID : "+ mSessionID);
		
		mCoreWrapperInst = new CoreWrapper();
	}
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		
		Log.d("XecureSmartPGPlugin", "exec");
		
		//action(메소드) 검사
		if (XS_GETCERTTREE.equals(action)) {
			result = getCertTree(data, callbackId);
			// success() is called with the handler's result even when its status is ERROR or
			// JSON_EXCEPTION, and the same object is also returned to the caller.
			success(result, callbackId);
		}
		else if (KS_GETCONFIRMNUMBER.equals(action)) {
			result = keySharpGetConfirmNumber(data, callbackId);
			success(result, callbackId);
		}
		else if (KS_SAVECERT.equals(action)) {
			result = keySharpSaveCert(data, callbackId);
			success(result, callbackId);
		}
		else if (XS_SIGNDATACMS.equals(action)) {
			result = signDataCMS( data, callbackId );
			success(result, callbackId);
		}
		else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			Log.d("XecureSmartPGPlugin", "Invalid action : "+action+" passed");
		}
	
		return result;
	}

	private PluginResult getCertTree(JSONArray data, String callbackId) {
		PluginResult result;
		
		try {
			// Arguments are read by position 0 to 4; a missing or mistyped entry raises
			// JSONException and yields a JSON_EXCEPTION result without any native call.
			int		CertType	= data.getInt   (0);
			int		MediaType	= data.getInt   (1);
			int		ContentLevel= data.getInt   (2);
			String  SearchValue = data.getString(3);
			String  SearchSerial= data.getString(4);
			
			String strCertTree = CoreWrapper.getCertTree(	  androidMediaID //101
														, 	  CertType
														,	  MediaType
														,	  ContentLevel
														,	  SearchValue
														,     SearchSerial
														);
			Log.d("XecureSmartPGPlugin", "result : " + strCertTree);
			result = new PluginResult(PluginResult.Status.OK, strCertTree);
			
		} catch (JSONException jsonEx) {
			Log.d("XecureSmartPGPlugin", "Got JSON Exception "+ jsonEx.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}

	/**
	 * KeySharp 서버에 접속하여 확인번호를 얻는다.
	 */
	private PluginResult keySharpGetConfirmNumber(JSONArray data, String callbackId) {
		PluginResult result;
		
		try {
			String  aKSIP 			= data.getString(0);
			String  aKSPort     	= data.getString(1);
			String  aVid			= data.getString(2);
			
			Log.d("XecureSmartPGPlugin", "KSAddr : " + aKSIP);
			Log.d("XecureSmartPGPlugin", "KSPort : " + aKSPort);

			// The same address and port are passed twice to the constructor; a non-numeric port
			// string makes Integer.parseInt throw NumberFormatException, which this method does
			// not catch.
			mHsa = new KSHsaNet(aKSIP, Integer.parseInt(aKSPort), aKSIP, Integer.parseInt(aKSPort), aVid);

			// A result of 0 continues to fetch the confirm number. For example, -211 gives an
			// ERROR with the ID-number message, -209 gives the connection-closed message, and any
			// other code, such as -1, gives the server-communication message.
			int retGetCNum = mHsa.putIdv();

			/*
			 *ResultCode
			 *		성공 		: 0 
			 *		연결 종료      : -209
			 *		Vid 오류			   : -211
			 */

			if (retGetCNum == 0) {
				String nCNum = null;

				try {
					nCNum = mHsa.getCnum();
					Log.d("XecureSmart", "KS Result : "	+ mResultForImportCertCreateCNumOK);
				} catch (KSException e) {
					// 확인번호 생성 실패
					Log.d("XecureSmart", "KSException Error : " + e.getMessage());
					Log.d("XecureSmart", "KS Result : "+ mResultForImportCertCreateCNumFail);
					// Returning early means a failed getCnum never reaches nCNum.toString() below.
					return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
				}

				Log.d("XecureSmartPGPlugin", "result : " + nCNum);
				result = new PluginResult(PluginResult.Status.OK, nCNum.toString() );
			} else if (retGetCNum == -211) {
				// Error VID 오류
				Log.d("XecureSmart", "KS Result : "+ mResultForImportCertWrongVID);
				result = new PluginResult(PluginResult.Status.ERROR, "주민등록번호 입력 오류");
			} else if (retGetCNum == -209) {
				// 연결 종료에 대한 처리
				Log.d("XecureSmart", "KS Result : "+ mResultForImportCertConnectionDone);
				result = new PluginResult(PluginResult.Status.ERROR, "연결 종료");
			} else {
				Log.d("XecureSmart", "KS Result : "+ mResultForImportCertNetworkError);
				result = new PluginResult(PluginResult.Status.ERROR, "서버 통신 문제");
			}
		} catch (JSONException jsonEx) {
			Log.d("XecureSmartPGPlugin", "Got JSON Exception "+ jsonEx.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}

		return result;
	}

	/**
	 * KeySharp 서버에서 받은 인증서와 키를 앱 전용 저장소에 저장한 뒤 가져오기
	 */
	private PluginResult keySharpSaveCert(JSONArray data, String callbackId) {
		Status				fResultStatus = PluginResult.Status.OK;
		
		Log.d("XecureSmartPGPlugin", "keySharpSaveCert Start");

		File aTempDir 		= null;
		// Both File objects start as the app files directory and are replaced by the cert and key
		// files only once that directory is writable; the relative names resolve to
		// filesDir/nortevia/SignCert.der and filesDir/nortevia/SignPri.key.
		File aTempUserCert  = cordova.getActivity().getFilesDir();
		File aTempUserKey  	= cordova.getActivity().getFilesDir();
		final String aCertPath 	= new File(aTempUserCert, "nortevia/SignCert.der").getPath();
		final String aKeyPath 	= new File(aTempUserKey, "nortevia/SignPri.key").getPath();
		final String aSofoPath 	= new File(aTempUserCert, "nortevia").getPath();
		final String aCertDir 	= "nortevia/SignCert.der";
		final String aKeyDir 	= "nortevia/SignPri.key";

		String aRetMessage   	= "인증서 가져오기 성공";

		//1. 서버에서 파일을 다운로드
		if (mHsa.getCertificateSofo() == 0) {
			//2. 인증서와 키를 얻음
			try {
				byte[] 			 userCert	= mHsa.getHsaCert();
				byte[] 			 userKey	= mHsa.getHsaKey();


				//3. 지정된 경로에 저장
				if (aTempUserCert.canWrite()) {
					aTempDir = new File(aSofoPath);

					if(!aTempDir.exists()) {
						// mkdir creates only the nortevia directory, whose parent is the app files
						// directory returned by getFilesDir().
						Log.d("XecureSmart", "Make directory result : "+aTempDir.mkdir());
					}

					aTempUserCert = new File(aTempUserCert, aCertDir);
					aTempUserKey = new File(aTempUserKey, aKeyDir);

					// Nested finally blocks close the key stream and then the cert stream even if
					// a write throws; the IOException then reaches the outer catch.
					FileOutputStream 	aCert 	= new FileOutputStream(aTempUserCert);
					try {
					FileOutputStream 	aKey 	= new FileOutputStream(aTempUserKey);
					try {

					aCert.write(userCert);
					aKey.write(userKey);

					} finally {
						aKey.close();
					}
					} finally {
						aCert.close();
					}

					// importCert reads the files just written, through aCertPath and aKeyPath,
					// which name the same locations as aTempUserCert and aTempUserKey; 0 means
					// success, and any other value is reported as an import failure.
					int aResult = CertMgr.getInstance().importCert( androidMediaID, null, null, null, aCertPath, aKeyPath, null, null);
					Log.d("XecureSmart", "importCert result : "+aResult);

					//인증서 가져오기
					if (aResult == 0) {
						fResultStatus = Status.OK;
						aRetMessage = "인증서 가져오기 성공";
					}
					else {
						fResultStatus = Status.ERROR;
						aRetMessage = "인증서 가져오기 실패";
					}
				} else {
					// 저장소에 쓸 수 없음
					fResultStatus = Status.ERROR;
					aRetMessage = "mResultForImportCertNotExistSDCard";
				}
			} catch (IOException e) {
					// 복사 실패
					Log.d("XecureSmart", "Could not write file " + e.getMessage());
					fResultStatus = Status.ERROR;
					aRetMessage   = "mResultForImportCertCopyFail";
			}
		} else {

			// 인증서 받기 실패
			fResultStatus = Status.ERROR;
			aRetMessage   = "mResultForImportCertCopyFail";
		}

		/**
		 * 가져온 인증서, 키 파일과 디렉토리 지우기
		 */
		aTempUserCert.delete();
		aTempUserKey.delete();

		if (aTempDir != null)
			aTempDir.delete();

		return new PluginResult(fResultStatus, aRetMessage);
	}

	private PluginResult signDataCMS(JSONArray data, String callbackId) {
		PluginResult result;
		try {
			String xgateAddr = data.getString(0);
			String IRDN = data.getString(1);
			String certSerial= data.getString(2);
			String password = data.getString(3);
			String plainText = data.getString(4);
			
			String[] aSignedData = new String[1];
			
			
			Log.d("XecureSmartPGPlugin", "issuerRDN : " + IRDN);
			Log.d("XecureSmartPGPlugin", "certSerial : " + certSerial);
			Log.d("XecureSmartPGPlugin", "plainText : " + plainText);
			Log.d("XecureSmartPGPlugin", "xgateAddr : " + xgateAddr);
			Log.d("XecureSmartPGPlugin", "MSessionID : " + mSessionID);
			
			// The password bytes go to the native call exactly as getBytes() returns them, without
			// the zero-byte substitution used in SignEnvelopMgr; the certificate is found by
			// issuer RDN and serial.
			int ret = CoreWrapper.signDataCMSwithIssuerRDN(
					mSessionID, xgateAddr, androidMediaID, IRDN, 
					certSerial, password.getBytes(), plainText, 
					aSignedData, 256);
			Log.d("XecureSmartPGPlugin", "result("+ ret +") - " + aSignedData[0]);
			if (ret == 0) {
				result = new PluginResult(PluginResult.Status.OK, aSignedData[0]);
			} else {
				// On failure, the JavaScript side receives the numeric native return code as the
				// payload, not a message.
				result = new PluginResult(PluginResult.Status.ERROR, ret);
			}
		} catch (JSONException jsonEx) {
			Log.d("XecureSmartPGPlugin", "Got JSON Exception "+ jsonEx.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}

}
