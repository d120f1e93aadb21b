package com.selvetra.ks;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the relay SDK's certificate manager (the vendor library is not to be had): the keys of a stored
 * pair (KSCertificate), and saving a received pair in a folder (see KSUtil), by default the app's
 * files/NPKI/&lt;subject DN&gt;.
 */
public class KSCertificateManager {
	private KSCertificateManager() {
	}

	public static byte[] getPri(KSCertificate aCert) {
		return read(KSUtil.makeKeyFilePath(aCert.mPairName));
	}

	/** The KM (encryption) certificate, null when the pair has none. */
	public static byte[] getKmCert(KSCertificate aCert) {
		return read(new File(aCert.mPairName, "kmCert.der").getPath());
	}

	public static byte[] getKmPri(KSCertificate aCert) {
		return read(new File(aCert.mPairName, "kmPri.key").getPath());
	}

	public static boolean saveCertAndKey(String aPairName, byte[] aCert, byte[] aKey, Context aContext) throws IOException {
		write(KSUtil.makeCertFilePath(aPairName), aCert);
		write(KSUtil.makeKeyFilePath(aPairName), aKey);
		return true;
	}

	public static boolean saveCertAndKey(byte[] aCert, byte[] aKey, Context aContext) throws IOException {
		return saveCertAndKey(pairName(aCert, aContext), aCert, aKey, aContext);
	}

	public static boolean saveCertAndKey_Sign_Km(byte[] aCert, byte[] aKey, byte[] aKmCert, byte[] aKmKey, Context aContext)
			throws IOException {
		String aPairName = pairName(aCert, aContext);
		write(new File(aPairName, "kmCert.der").getPath(), aKmCert);
		write(new File(aPairName, "kmPri.key").getPath(), aKmKey);
		return saveCertAndKey(aPairName, aCert, aKey, aContext);
	}

	private static String pairName(byte[] aCert, Context aContext) throws IOException {
		try {
			X509Certificate aParsed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(aCert));
			return new File(new File(aContext.getFilesDir(), "NPKI"), aParsed.getSubjectX500Principal().getName()).getPath();
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}

	private static byte[] read(String aPath) {
		try {
			return KSUtil.readFile(aPath);
		} catch (IOException e) {
			return null;
		}
	}

	private static void write(String aPath, byte[] aData) throws IOException {
		new File(aPath).getParentFile().mkdirs();
		try (FileOutputStream aOut = new FileOutputStream(aPath)) {
			aOut.write(aData);
		}
	}
}
