/*
 * Wraps native CoreWrapper calls for CMS signing, for sealing and opening digital envelopes, and
 * for ID-number envelopes, and returns their results to Java callers. Most operations come in
 * three shapes: a String-password form, a byte[] form, and KDF forms that take a derived key plus
 * an encrypted password. Each String form converts the password to bytes, delegates to the byte[]
 * overload, and passes that byte copy to XUtil.resetByteArray once the call returns. Some native
 * calls return their string directly; others write it into a one-element String array that the
 * wrapper then reads back.
 */
package com.nortevia.xecure.crypto;

import android.content.Context;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class SignEnvelopMgr {
	private XCoreUtil mCoreUtil;
	private Context mCallersContext = null;

	public void setMCallersContext(Context aContext) {
		this.mCallersContext = aContext;
	}

	// 전자 서명 함수

	/*
	 * CMS 전자 서명을 수행한다. 
	 * @param aSessionID : 세션 식별번호 
	 * @param aXaddr : 제온게이트 서버 주소 
	 * @param aMediaID : 매체 ID 
	 * @param aSubjectDN : 사용자의 인증서의 DN 
	 * @param aPassword : 암호 
	 * @param aData : 평문 
	 * @param aSearchCondition : 사용자 인증서 검색 방법 
	 * @param aOption : 서명 옵션 
	 * @return 서명 데이터
	 */
	public String signDataCMS(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, String aPassword, String aData,
			int aSearchCondition, int aOption) {
		byte[] aPlainData;
		// A password that is this exact empty-string reference gets a single zero byte here. Any
		// other empty string becomes a zero-length array, which the byte[] overload replaces with
		// the same single zero byte, so the native side receives {0} for an empty password either
		// way.
		if (aPassword != "")
			aPlainData = aPassword.getBytes();
		else
			// 빈 암호는 0 한 바이트로 대체
			aPlainData = new byte[] { 0 };

		// The reset below follows this call so the bytes are still intact while the native signing
		// uses them.
		String aSignedData = signDataCMS(aSessionID, aXaddr, aMediaID,
				aSubjectDN, aPlainData, aData, aSearchCondition, aOption);

		XUtil.resetByteArray(new byte[][] { aPlainData });

		return aSignedData;
	}

	public String signDataCMS(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, byte[] aPassword, String aData,
			int aSearchCondition, int aOption) {
		// This array is an out-parameter: CoreWrapper.signDataCMS writes the signature into slot
		// 0. Its own return value is not kept, so a caller sees only the string, or null if the
		// native side leaves the slot empty.
		String aSignedData[] = new String[1];

		// A null or zero-length password becomes a one-byte array holding 0, so the native call
		// never receives an empty or null password buffer.
		if (aPassword == null || aPassword.length == 0) {
			aPassword = new byte[1];
			aPassword[0] = 0;
		}
		CoreWrapper.signDataCMS(aSessionID, aXaddr, aMediaID, aSubjectDN,
				aPassword, aData, aSignedData, aSearchCondition, aOption);

		return aSignedData[0];
	}

	/*
	 * KDF로 계산된 암호 키와 암호화된 비밀번호로 CMS 전자 서명을 수행한다.
	 */
	public String signDataCMS(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword,
			String aData, int aOption) {
		// Unlike the plain-password overloads, no empty-key substitution happens here: the key and
		// encrypted password go to the KDF entry point as given, and the signature is read back
		// from slot 0.
		String aSignedData[] = new String[1];

		CoreWrapper.signDataCMSWithKDF(aSessionID, aXaddr, aMediaID,
				aSubjectDN, aPasswordKey, aEncryptedPassword, aData,
				aSignedData, aOption);

		return aSignedData[0];
	}

	/*
	 * 발급자 RDN과 인증서 일련번호로 인증서를 찾아 KDF 방식의 CMS 전자 서명을 수행한다.
	 */
	public String signDataCMS(long aSessionID, String aXaddr, int aMediaID,
			String aIssuerRDN, String aCertSerial, byte[] aPasswordKey,
			String aEncryptedPassword, String aData, int aOption) {
		// Finds the signer's certificate by issuer RDN and serial instead of subject DN; there is
		// no search-condition argument as in the subject-DN overloads.
		String aSignedData[] = new String[1];

		CoreWrapper.signDataCMSWithIssuerRDNWithKDF(aSessionID, aXaddr,
				aMediaID, aIssuerRDN, aCertSerial, aPasswordKey,
				aEncryptedPassword, aData, aSignedData, aOption);

		return aSignedData[0];
	}

	// 전자 서명 부가 함수

	public String signDataAdd(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, String aPassword, String aData,
			int aSearchCondition, int aOption) {
		byte[] aPlainData;
		// Uses the same empty-password handling and reset order as the String signDataCMS
		// overload; only the native entry point differs.
		if (aPassword != "")
			aPlainData = aPassword.getBytes();
		else
			// 빈 암호는 0 한 바이트로 대체
			aPlainData = new byte[] { 0 };

		String aSignedData = signDataAdd(aSessionID, aXaddr, aMediaID,
				aSubjectDN, aPlainData, aData, aSearchCondition, aOption);

		XUtil.resetByteArray(new byte[][] { aPlainData });

		return aSignedData;
	}

	public String signDataAdd(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, byte[] aPassword, String aData,
			int aSearchCondition, int aOption) {
		String aSignedData[] = new String[1];

		if (aPassword == null || aPassword.length == 0) {
			aPassword = new byte[1];
			aPassword[0] = 0;
		}
		CoreWrapper.signDataAdd(aSessionID, aXaddr, aMediaID, aSubjectDN,
				aPassword, aData, aSignedData, aSearchCondition, aOption);

		return aSignedData[0];
	}

	/**
	 * Returns the native status code; the extracted plain text and the certificate list are
	 * written into the caller-supplied arrays.
	 */
	public int getPlainData(String aData, String[] aPlainData,
			String[] aCertList) {
		return CoreWrapper.getPlainData(aData, aPlainData, aCertList);
	}

	/*
	 * 서명 데이터를 검증한다.
	 */
	public String verifySignedData(String aData, int aVerifyOption,
			String aDirserver) {
		return CoreWrapper.verifySignedData(aData, aVerifyOption, aDirserver);
	}

	/*
	 * PEM 인증서로 전자봉투를 생성한다.
	 */

	public String envelopeDataWithPEM(String aPlainData, int aEnvOption,
			String apemCert) {
		return CoreWrapper.envelopeDataWithPEM(aPlainData, aEnvOption, apemCert);
	}

	/*
	 * 매체에 저장된 수신자 인증서로 전자봉투를 생성한다.
	 */
	public String envelopeDataWithCert(String aPlainData, int aEnvOption,
			String aMediaID, String aSubjectDN) {
		return CoreWrapper.envelopeDataWithCert(aPlainData, aEnvOption,
				aMediaID, aSubjectDN);
	}

	/*
	 * 주어진 평문에 대하여 비밀번호를 이용하여 전자봉투 생성
	 */
	public String envelopeDataWithPasswd(String aPlainData, int aEnvOption,
			String aPassword) {
		// Unlike the signing wrappers, no empty-password substitution is made here or in the
		// byte[] overload, so an empty string reaches the native call as a zero-length array.
		byte[] aBytePassword = aPassword.getBytes();

		String res = envelopeDataWithPasswd(aPlainData, aEnvOption,
				aBytePassword);

		XUtil.resetByteArray(new byte[][] { aBytePassword });

		return res;
	}
	
	public String envelopeDataWithPasswd(String aPlainData, int aEnvOption,
			byte[] aPassword) {

		return CoreWrapper.envelopeDataWithPasswd(aPlainData, aEnvOption, aPassword);
	}
	

	/*
	 * KDF로 계산된 암호 키와 암호화된 비밀번호로 전자봉투 생성
	 */
	public String envelopeDataWithPasswd(String aPlainData, int aEnvelopeOption,
			byte[] aPasswordKey, String aEncryptedPassword) {

		return CoreWrapper.envelopeDataWithPasswdWithKDF(aPlainData,
				aEnvelopeOption, aPasswordKey, aEncryptedPassword);
	}

	/*
	 * 인증서로 전자봉투를 풀어 평문을 돌려준다.
	 */
	public String deEnvelopeDataWithCert(String aEnvData, int aMediaID,
			String aSubjectDN, String aPassword) {
		// The byte copy is handed to XUtil.resetByteArray only after the byte[] overload has
		// returned the opened text.
		byte[] aPlainData = aPassword.getBytes();

		String result = deEnvelopeDataWithCert(aEnvData, aMediaID, aSubjectDN,
				aPlainData);

		XUtil.resetByteArray(new byte[][] { aPlainData });

		return result;
	}

	public String deEnvelopeDataWithCert(String aEnvData, int aMediaID,
			String aSubjectDN, byte[] aPassword) {
		return CoreWrapper.deEnvelopeDataWithCert(aEnvData, aMediaID,
				aSubjectDN, aPassword);
	}

	/*
	 * KDF로 계산된 암호 키와 암호화된 비밀번호로 전자봉투를 풀어 원문의 데이터를 반환한다.
	 */
	public String deEnvelopeDataWithCert(String aEnvelopedData, int aMediaID,
			String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword) {
		return CoreWrapper.deEnvelopeDataWithCertWithKDF(aEnvelopedData,
				aMediaID, aSubjectDN, aPasswordKey, aEncryptedPassword);
	}

	/**
	 * Selects the recipient certificate by issuer RDN and serial rather than subject DN; otherwise
	 * it matches the KDF overload above.
	 */
	public String deEnvelopeDataWithCert(String aEnvelopedData, int aMediaID,
			String aIssuerRDN, String aCertSerial, byte[] aPasswordKey,
			String aEncryptedPassword) {
		return CoreWrapper.deEnvelopeDataWithCertWithIssuerRDNWithKDF(
				aEnvelopedData, aMediaID, aIssuerRDN, aCertSerial, aPasswordKey, aEncryptedPassword);
	}

	public String deEnvelopeDataWithPasswd(String aEnvData, String aPassword) {
		byte[] aPlainData = aPassword.getBytes();

		String result = deEnvelopeDataWithPasswd(aEnvData, aPlainData);

		XUtil.resetByteArray(new byte[][] { aPlainData });

		return result;
	}

	public String deEnvelopeDataWithPasswd(String aEnvData, byte[] aPassword) {
		return CoreWrapper.deEnvelopeDataWithPasswd(aEnvData, aPassword);
	}

	/*
	 * KDF 방식의 비밀번호로 복호화
	 */
	public String deEnvelopeDataWithPasswd(String aEnvelopedData,
			byte[] aPasswordKey, String aEncryptedPassword) {
		return CoreWrapper.deEnvelopeDataWithPasswdWithKDF(aEnvelopedData,
				aPasswordKey, aEncryptedPassword);
	}

	// 전자봉투 종류와 인증서 일련번호를 얻는다.
	public int getEnvelopeTypeAndCertSerial(String aEnvData, int[] aEnvType,
			String[] aCertSerial) {
		// The return value is the native status; the envelope type and certificate serial are
		// written into slot 0 of aEnvType and aCertSerial.
		return CoreWrapper.getEnvelopeTypeAndCertSerial(aEnvData, aEnvType,
				aCertSerial);
	}

	/*
	 * 주민등록번호를 설정한다.
	 */
	public int setIdNum(String id_num) {
		byte[] aByteIDNum;

		if (id_num != "")
			aByteIDNum = id_num.getBytes();
		else
			aByteIDNum = new byte[] { 0 };

		int iReturn = setIdNum(aByteIDNum);

		XUtil.resetByteArray(new byte[][] { aByteIDNum });

		return iReturn;
	}

	public int setIdNum(byte[] id_num) {
		// An absent or empty ID number is sent as a single zero byte; for example, setIdNum(new
		// byte[0]) calls CoreWrapper.setIdNum with {0}.
		if (id_num == null || id_num.length == 0) {
			return CoreWrapper.setIdNum(new byte[] { 0 });
		} else {
			return CoreWrapper.setIdNum(id_num);
		}
	}

	/*
	 * KDF로 계산된 암호 키와 암호화된 주민등록번호로 설정
	 */
	public int setIdNum(byte[] aPasswordKey, String aEncryptedPassword) {
		return CoreWrapper.setIdNumWithKDF(aPasswordKey, aEncryptedPassword);
	}

	/*
	 * 설정한 주민등록번호로 전자봉투를 생성한다.
	 */
	public int envelopIdNum(long sessionID, String xaddr, int media_id,
			String subject_dn, String password, int search_condition,
			String cert_pem) {

		byte[] aPlainData;

		// There is no empty-string check here; an empty password reaches the byte[] overload as a
		// zero-length array, which that overload replaces with {0}.
		aPlainData = password.getBytes();

		int iReturn = envelopIdNum(sessionID, xaddr, media_id, subject_dn,
				aPlainData, search_condition, cert_pem);

		XUtil.resetByteArray(new byte[][] { aPlainData });

		return iReturn;
	}

	public int envelopIdNum(long sessionID, String xaddr, int media_id,
			String subject_dn, byte[] password, int search_condition,
			String cert_pem) {
		if (password == null || password.length == 0) {
			password = new byte[1];
			password[0] = 0;

		}

		// These envelopIdNum forms return the native status code directly and produce no string
		// result.
		return CoreWrapper.envelopIdNum(sessionID, xaddr, media_id, subject_dn,
				password, search_condition, cert_pem);
	}

	/*
	 * KDF로 계산된 암호 키와 암호화된 비밀번호로 전자봉투 생성
	 */
	public int envelopIdNum(long aSessionID, String aXaddr, int aMediaID,
			String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword,
			String aCertPEM) {
		return CoreWrapper.envelopIdNumWithKDF(aSessionID, aXaddr, aMediaID,
				aSubjectDN, aPasswordKey, aEncryptedPassword, aCertPEM);
	}

	public int envelopIdNum(long aSessionID, String aXaddr, int aMediaID,
			String aIssuerRDN, String aCertSerial, byte[] aPasswordKey,
			String aEncryptedPassword, String aCertPEM) {
		return CoreWrapper.envelopIdNumWithIssuerRDNWithKDF(aSessionID, aXaddr,
				aMediaID, aIssuerRDN, aCertSerial, aPasswordKey,
				aEncryptedPassword, aCertPEM);
	}

	/**
	 * Both of the remaining methods are pure pass-throughs; any state they report is held outside
	 * this object.
	 */
	public String getVidInfo() {
		return CoreWrapper.getVidInfo();
	}

	public String getCertInfoEx(String aSignedData, String aOriginalData,
			int aOpOption, int aInfoOption, int aVerifyOption) {
		return CoreWrapper.getCertInfoEx(aSignedData, aOriginalData, aOpOption,
				aInfoOption, aVerifyOption);
	}
}
