package shadows;

import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the XCS library's native download session (its JNI library, not to be had): a Robolectric
 * shadow of XCSMobileDownload on the XCS server (XCSSession). The constructor opens a session; getCertificate
 * waits for the set the PC sent under its code and answers null, with XCSError set, when none comes.
 */
@Implements(XCSMobileDownload.class)
public class ShadowXCSMobileDownload {
	/** How long getCertificate waits for the PC's set. */
	static final int WAIT_MILLIS = 3000;

	private final XCSSession mSession = new XCSSession();

	@Implementation
	protected void mobileDownloadNative(String pHost) {
		mSession.open(pHost);
	}

	@Implementation
	protected String getAuthenticateCode() {
		return mSession.mCode;
	}

	@Implementation
	protected XCSCertificate getCertificate() throws InterruptedException, IOException {
		for (long aEnd = System.currentTimeMillis() + WAIT_MILLIS; System.currentTimeMillis() < aEnd; Thread.sleep(200)) {
			ByteArrayOutputStream aSet = new ByteArrayOutputStream();
			int aStatus = mSession.set(null, aSet);
			if (aStatus == 200) {
				Properties aFiles = new Properties();
				aFiles.load(new StringReader(aSet.toString(StandardCharsets.US_ASCII)));
				XCSCertificate aCertificate = new XCSCertificate();
				aCertificate.initialize(file(aFiles, "SignCert.der"), file(aFiles, "SignPri.key"),
						file(aFiles, "KmCert.der"), file(aFiles, "KmPri.key"));
				return aCertificate;
			} else if (aStatus != 204) {
				return null;
			}
		}
		XCSError.setLastError(XCSSession.ERROR_NO_CERTIFICATE, "No certificate was sent under the authentication code");
		return null;
	}

	@Implementation
	protected void releaseObject() {
		mSession.release();
	}

	private static byte[] file(Properties pFiles, String pName) {
		String aValue = pFiles.getProperty(pName);
		return aValue == null ? null : Base64.getDecoder().decode(aValue);
	}
}
