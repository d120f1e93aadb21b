package com.selvetra.ks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the relay SDK's stored certificate (the vendor library is not to be had): the pair in a folder (see
 * KSUtil), read when asked.
 */
public class KSCertificate {
	final String mPairName;

	public KSCertificate(String aPairName) {
		mPairName = aPairName;
	}

	public byte[] getCertByteArray() {
		try {
			return KSUtil.readFile(KSUtil.makeCertFilePath(mPairName));
		} catch (IOException e) {
			return null;
		}
	}

	/** The subject DN (RFC 2253), null when the certificate cannot be read. */
	public String getSubjectDn() {
		try {
			return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(getCertByteArray()))).getSubjectX500Principal().getName();
		} catch (CertificateException | NullPointerException e) {
			return null;
		}
	}
}
