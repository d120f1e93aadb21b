package com.nortevia.xecure.core;

import com.nortevia.xecure.util.XCoreUtil;

/** Stand-in for the XecureSmart native core (signatures first; see the class header written with the real work). */
public class CoreWrapper {

	public static void load() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
	}

	public static void destroy() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
	}

	public static int signDataCMS(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, String aData, String[] aSignedData, int aSearchCondition, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int signDataCMSwithIssuerRDN(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial, byte[] aPassword, String aData, String[] aSignedData, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int signDataCMSWithKDF(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword, String aData, String[] aSignedData, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int signDataCMSWithIssuerRDNWithKDF(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial, byte[] aPasswordKey, String aEncryptedPassword, String aData, String[] aSignedData, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int signDataAdd(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, String aData, String[] aSignedData, int aSearchCondition, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int getPlainData(String aSignedData, String[] aPlainData, String[] aCertList) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static String verifySignedData(String aSignedData, int aVerifyOption, String aDirServer) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String envelopeDataWithPEM(String aPlainData, int aOption, String aPEMCert) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String envelopeDataWithCert(String aPlainData, int aOption, String aMediaIDList, String aSubjectDNList) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String envelopeDataWithPasswd(String aPlainData, int aOption, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String envelopeDataWithPasswdWithKDF(String aPlainData, int aOption, byte[] aPasswordKey, String aEncryptedPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String deEnvelopeDataWithCert(String aEnvelopedData, int aMediaID, String aSubjectDN, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String deEnvelopeDataWithCertWithKDF(String aEnvelopedData, int aMediaID, String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String deEnvelopeDataWithCertWithIssuerRDNWithKDF(String aEnvelopedData, int aMediaID, String aIssuerRDN, String aCertSerial, byte[] aPasswordKey, String aEncryptedPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String deEnvelopeDataWithPasswd(String aEnvelopedData, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String deEnvelopeDataWithPasswdWithKDF(String aEnvelopedData, byte[] aPasswordKey, String aEncryptedPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static int getEnvelopeTypeAndCertSerial(String aEnvelopedData, int[] aEnvType, String[] aCertSerial) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int setIdNum(byte[] aIdNum) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int setIdNumWithKDF(byte[] aPasswordKey, String aEncryptedIdNum) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int envelopIdNum(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, int aSearchCondition, String aCertPEM) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int envelopIdNumWithKDF(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword, String aCertPEM) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int envelopIdNumWithIssuerRDNWithKDF(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial, byte[] aPasswordKey, String aEncryptedPassword, String aCertPEM) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static String getVidInfo() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String getCertInfoEx(String aSignedData, String aOriginalData, int aOpOption, int aInfoOption, int aVerifyOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String getCertTree(int aMediaID, int aCertType, int aSearchCondition, int aContentLevel, String aSearchValue, String aSearchSerial) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static int saveCert(String aSubjectDN, byte[] aPassword, int aSrcMediaID, int aCertType, int aSearchCondition, int aDstMediaID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int loginPKCS11(String aTokenName, String aPin) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int changeSoftwareTokenPIN(String aOldPin, String aNewPin) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int checkPasswordWithKDF(String aEncryptedPassword, byte[] aPasswordKey, int aCheckOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static int getInputLengthWithKDF(String aEncryptedPassword, byte[] aPasswordKey) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static byte[] getExportRawSignCert(int aMediaID, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public static byte[] getExportRawSignKey(int aMediaID, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public static byte[] getExportRawKmCert(int aMediaID, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public static byte[] getExportRawKmKey(int aMediaID, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public static String uploadFile(long aSessionID, String aXaddr, String aPath, String aQueryString, String aHostName, int aPort, String aInFilePath, String aEncString, int aSaveFileOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static String getUploadFileName(long aSessionID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public static int getUploadPercent(long aSessionID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public static long getUploadTotalSize(long aSessionID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return 0;
	}

	public static long getUploadDoneSize(long aSessionID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return 0;
	}

	public static int setUploadIsCancel(long aSessionID) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}
}
