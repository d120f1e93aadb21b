package shadows;

import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileUpload;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the XCS library's native upload session (its JNI library, not to be had): a Robolectric
 * shadow of XCSMobileUpload on the XCS server (XCSSession). exportCertificate sends the set under the
 * session's code for the PC to fetch (0 = sent); the password stays on the phone.
 */
@Implements(XCSMobileUpload.class)
public class ShadowXCSMobileUpload {
	private final XCSSession mSession = new XCSSession();

	@Implementation
	protected void mobileUploadNative(String pHost) {
		mSession.open(pHost);
	}

	@Implementation
	protected String getAuthenticateCode() {
		return mSession.mCode;
	}

	@Implementation
	protected int exportCertificate(String pPassword, XCSCertificate pCertificate) {
		StringBuilder aSet = new StringBuilder();
		add(aSet, "SignCert.der", pCertificate.getCertificateDER());
		add(aSet, "SignPri.key", pCertificate.getKeyDER());
		add(aSet, "KmCert.der", pCertificate.getKMCertificateDER());
		add(aSet, "KmPri.key", pCertificate.getKMKeyDER());
		int aStatus = mSession.set(aSet.toString().getBytes(StandardCharsets.US_ASCII), new ByteArrayOutputStream());
		return aStatus == 200 ? 0 : aStatus == 404 ? XCSSession.ERROR_UNKNOWN_CODE : XCSSession.ERROR_SEND;
	}

	@Implementation
	protected void releaseObject() {
		mSession.release();
	}

	private static void add(StringBuilder pSet, String pName, byte[] pFile) {
		if (pFile != null)
			pSet.append(pName).append('=').append(Base64.getEncoder().encodeToString(pFile)).append('\n');
	}
}
