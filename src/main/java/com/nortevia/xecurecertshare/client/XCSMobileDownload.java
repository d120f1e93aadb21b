/*
 * Java face of a native download session: the constructor passes the host to mobileDownloadNative,
 * and the other native methods give its authentication code and certificate, then releaseObject.
 */
package com.nortevia.xecurecertshare.client;

public class XCSMobileDownload
{
	private long mNativeHandle = 0L;

	public XCSMobileDownload(String host)
	{
		mobileDownloadNative(host);
	}

	public native void mobileDownloadNative(String host);

	public native String getAuthenticateCode();

	public native XCSCertificate getCertificate();

	public native void releaseObject();
}
