package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

/**
 * Stand-in for the XecureSmart engine's certificate-management (CMP) client, part of the vendor's native core that
 * is not to be had. Compile-only here: each member sets the last error "not available" and returns -1. The real
 * work (request, renew, reissue, revoke with a CA) belongs to the [sdk] issue.
 */
public class CMPMgr {

	public int requestCertificateEx(int aCAPort, String aCAAddr, int aMediaID, String aRefNum, String aAuthCode,
			int aCAType, byte[] aPassword, int aOption, String aCAName, String aRAName) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int renewCertificateEx(int aCAPort, String aCAAddr, String aSubjectDN, int aMediaID, int aCAType,
			byte[] aOldPassword, byte[] aNewPassword, int aOption) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int reissueCertificate(int aCAPort, String aCAAddr, int aMediaID, String aRefNum, String aAuthCode,
			int aCAType, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}

	public int RevokeCertificate(int aCAPort, String aCAAddr, String aSubjectDN, int aMediaID, int aJobCode,
			int aReason, int aCAType, byte[] aPassword) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return -1;
	}
}
