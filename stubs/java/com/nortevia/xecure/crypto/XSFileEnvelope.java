package com.nortevia.xecure.crypto;

/** Stand-in for the XecureSmart file-envelope info (signatures first). */
public class XSFileEnvelope {
	private long mSessionID;

	public XSFileEnvelope(long aSessionID) {
		mSessionID = aSessionID;
	}

	public int getEnvelopedFileInfo(String aInFilePath, int[] aEnvType, String[] aCertSerial, String[] aOrgFileName) {
		return -1;
	}
}
