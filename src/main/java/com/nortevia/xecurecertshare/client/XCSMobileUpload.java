/*
 * Java face of a native upload session: the constructor passes the host to mobileUploadNative, and
 * exportCertificate sends a certificate under an authentication code and returns an int.
 */
package com.nortevia.xecurecertshare.client;

public class XCSMobileUpload
{
	private long mNativeHandle = 0L;

	public XCSMobileUpload(String host)
	{
		mobileUploadNative(host);
	}

	public native void mobileUploadNative(String host);

	public native String getAuthenticateCode();

	public native int exportCertificate(String authcode, XCSCertificate cert);

	public native void releaseObject();
}
