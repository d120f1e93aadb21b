/*
 * Request codes and dialog IDs, grouped by hundreds or thousands per screen family. All values are
 * distinct, so a reply can be told apart by request code alone. As compile-time constants they can
 * serve as switch case labels.
 */
package com.nortevia.xecure.util;

public class XActivityIDs {
	public static final int mVerifyErrorWindowID = 70000;
	public static final int mHomeCategoryID = 70100;
	public static final int mHomeCategorySubID = 70200;
	public static final int mXecureSmartConfigID = 70300;
	public static final int mXecureSmartInfoID = 70400;
	public static final int mSignCertSelectWindowID = 70500;
	public static final int mSignCertSelectWindowCallBackID = 70501;
	public static final int mSignCertPasswordWindowID = 70510;
	public static final int mSignMessageConfirmID = 70520;

	public static final int mXecureSmartSessionCertInfoID = 71000;
	public static final int mXecureSmartSessionDetailID = 71100;
	public static final int mXecureSmartSessionListID = 71200;
	public static final int mXecureSmartCertMgrUserID = 72100;
	public static final int mXecureSmartCertMgrPrivateID = 72200;
	public static final int mXecureSmartCertMgrPublicID = 72300;
	public static final int mXecureSmartCertMgrRootID = 72400;
	public static final int mXecureSmartCertMgrID = 72000;
	public static final int mExportCertificateID = 72800;
	public static final int mExportCertificateToYessignAppID = 72900;
	public static final int mXecureSmartCertMgrCopyID = 72500;
	public static final int mXecureSmartCertMgrCopySimpleID = 72700;
	public static final int mXecureSmartCertMgrInputVID = 72600;
	public static final int mXecureSmartCertDetailInfoID = 73000;
	public static final int mImportCertificateID = 73100;
	public static final int mImportCertificateToYessignAppID = 73200;
	public static final int mImportDialogID = 75000;
	public static final int mExportDialogID = 76000;
	public static final int mInputPasswordDialogID = 74000;
	public static final int mChangePasswordDialogID = 78000;
	public static final int mRequesetCertWindowID = 77000;
	/**
	 * Reused as the verify-vid screen's public mXecureSmartVerifyVidID.
	 */
	public static final int mVerifyVidDialogID = 79000;
	/**
	 * Request code the verify-vid screen uses to start PKCS11Password, and its case label in
	 * onActivityResult.
	 */
	public static final int mPKCS11PasswordID = 90000;
	public static final int mPKCS11PasswordChangeID = 100000;
	public static final int mCopyCertificateID = 110000;
	public static final int mMoveCertificateToAppDataID = 120000;

	public static final int mXecureSmartInputVID = 80000;

}
