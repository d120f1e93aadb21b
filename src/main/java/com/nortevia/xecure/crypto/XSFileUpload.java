/*
 * Binds one native upload session to the id given at construction and forwards every call to
 * CoreWrapper with that id. uploadFile starts a transfer, and the remaining methods read its
 * progress figures or set its cancel flag through the same id, so they reflect only uploads
 * started under that session.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

public class XSFileUpload {

	private long mSessionID;
	
	public XSFileUpload(long aSessionID) {
		mSessionID = aSessionID;
	}
	
	public String uploadFile( String aXaddr, String aPath, String aQueryString,
			String aHostname, int aPort, String aInFilePath, String aEncString,
			int aSavefileOption ) {
		
		return CoreWrapper.uploadFile( mSessionID, aXaddr, aPath, aQueryString,
				aHostname, aPort, aInFilePath, aEncString, aSavefileOption );
	}
	
	public String getFileName() {
		return CoreWrapper.getUploadFileName(mSessionID);
	}
	
	public int getPercent() {
		return CoreWrapper.getUploadPercent(mSessionID);
	}
	
	public long getTotalSize() {
		return CoreWrapper.getUploadTotalSize(mSessionID);
	}
	
	public long getDoneSize() {
		return CoreWrapper.getUploadDoneSize(mSessionID);
	}
	
	public int cancel() {
		return CoreWrapper.setUploadIsCancel(mSessionID);
	}
	
}
