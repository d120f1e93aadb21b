package com.nortevia.xecurecertshare.client;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the XCS library's certificate object (vendor native binding, not to be had): holds a
 * certificate set (signing certificate and encrypted key, KM certificate and key, each DER or null)
 * and reads subject, issuer and serial from the signing certificate (the KM one when it is absent).
 */
public class XCSCertificate
{
	private byte[] mCertificateDER;
	private byte[] mKeyDER;
	private byte[] mKMCertificateDER;
	private byte[] mKMKeyDER;
	private X509Certificate mCertificate;

	/** Returns 0, or -1 when no certificate of the set can be read. */
	public int initialize(byte[] pCertificateDER, byte[] pKeyDER, byte[] pKMCertificateDER, byte[] pKMKeyDER)
	{
		mCertificateDER = pCertificateDER;
		mKeyDER = pKeyDER;
		mKMCertificateDER = pKMCertificateDER;
		mKMKeyDER = pKMKeyDER;
		mCertificate = null;
		byte[] aDER = pCertificateDER != null ? pCertificateDER : pKMCertificateDER;
		try {
			mCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(aDER));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public String getSubjectRDN()
	{
		return mCertificate == null ? null : mCertificate.getSubjectX500Principal().getName();
	}

	public String getIssuerRDN()
	{
		return mCertificate == null ? null : mCertificate.getIssuerX500Principal().getName();
	}

	public String getSerialAsString()
	{
		return mCertificate == null ? null : mCertificate.getSerialNumber().toString();
	}

	public byte[] getCertificateDER()
	{
		return mCertificateDER;
	}

	public byte[] getKeyDER()
	{
		return mKeyDER;
	}

	public byte[] getKMCertificateDER()
	{
		return mKMCertificateDER;
	}

	public byte[] getKMKeyDER()
	{
		return mKMKeyDER;
	}

	public void releaseObject()
	{
		mCertificateDER = null;
		mKeyDER = null;
		mKMCertificateDER = null;
		mKMKeyDER = null;
		mCertificate = null;
	}
}
