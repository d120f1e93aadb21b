package com.selvetra.ks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the relay SDK's file helpers (the vendor library is not to be had). A certificate pair is named by
 * its folder, which holds signCert.der and signPri.key (and kmCert.der, kmPri.key), as Korean certificate stores
 * keep them.
 */
public class KSUtil {
	private KSUtil() {
	}

	public static byte[] readFile(String aPath) throws IOException {
		return Files.readAllBytes(new File(aPath).toPath());
	}

	public static String makeCertFilePath(String aPairName) {
		return new File(aPairName, "signCert.der").getPath();
	}

	public static String makeKeyFilePath(String aPairName) {
		return new File(aPairName, "signPri.key").getPath();
	}
}
