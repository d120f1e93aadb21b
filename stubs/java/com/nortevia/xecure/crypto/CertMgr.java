package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

/** Stand-in for the XecureSmart certificate manager (signatures first). */
public class CertMgr {
	private static final CertMgr sInstance = new CertMgr();

	public static CertMgr getInstance() {
		return sInstance;
	}

	public String getMediaList(int aMediaType, int aReturnList, int aRescan) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public String getCertTree(int aMediaID, int aCertType, int aSearchCondition, int aContentLevel, String aSearchValue, String aSearchSerial) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public int hasCachedData(long aSessionID, String aXaddr) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int clearCachedData(String aXaddr, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public boolean hasCertificate(String aFullRDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return false;
	}

	public int deleteCertificate(int aMediaID, int aCertType, String aIssuerRDN, String aCertSerial) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int deleteCertificateWithSubjectDN(int aMediaID, int aCertType, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int putCACert(int aStoreID, String aName, String aUrl) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int setIssuerConvertTable(String aPolicy, String aConvertedName, String aComment, int aLanguage) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int verifyPassword(int aMediaID, int aSearchCondition, String aSubjectDN, String aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int verifyPassword(int aMediaID, int aSearchCondition, String aSubjectDN, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int verifyPassword(int aMediaID, String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int changePassword(int aMediaID, String aSubjectDN, String aOldPassword, String aNewPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int changePassword(int aMediaID, String aSubjectDN, byte[] aOldPassword, byte[] aNewPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int verifyCert(int aMediaID, int aCertType, String aSubjectDN, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int verifyCertOwner(int aMediaID, int aSearchCondition, String aSubjectDN, byte[] aPassword, byte[] aIdNum) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int importCert(int aMediaID, String aUnused1, String aUnused2, String aUnused3, String aCertPath, String aKeyPath, String aKmCertPath, String aKmKeyPath) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int importCertificateWithDer(int aMediaID, String aUnused, String aCertPath, String aKeyPath, String aKmCertPath, String aKmKeyPath, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int exportRawCert(int aMediaID, String aSubjectDN) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public byte[] getExportRawSignCert() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public byte[] getExportRawSignKey() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public byte[] getExportRawKmCert() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public byte[] getExportRawKmKey() {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}
}
