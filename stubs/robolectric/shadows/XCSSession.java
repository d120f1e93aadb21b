package shadows;

import com.nortevia.xecurecertshare.util.XCSError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Part of the XCS library's stand-in (ShadowXCSMobileDownload, ShadowXCSMobileUpload): one session on the
 * XCS server (stand-in: servers.XCSServer; wire format at its top) and its requests. Failures set XCSError's
 * last error.
 */
class XCSSession {
	static final int ERROR_CONNECT = 3001;
	static final int ERROR_UNKNOWN_CODE = 3002;
	static final int ERROR_NO_CERTIFICATE = 3003;
	static final int ERROR_SEND = 3004;

	String mHost;
	String mCode;

	/** Opens a session on the server at pHost; one that cannot be opened throws, as a failed connect. */
	void open(String pHost) {
		ByteArrayOutputStream aCode = new ByteArrayOutputStream();
		if (call("POST", pHost + "/session", new byte[0], aCode) != 200) {
			XCSError.setLastError(ERROR_CONNECT, "Cannot open a session on " + pHost);
			throw new IllegalStateException("XCS session not opened");
		}
		mHost = pHost;
		mCode = aCode.toString(StandardCharsets.US_ASCII);
	}

	/** Sends (pSet) or fetches (null) the session's set; the status, -1 when the server cannot be reached. */
	int set(byte[] pSet, ByteArrayOutputStream pAnswer) {
		int aStatus = call(pSet == null ? "GET" : "POST", mHost + "/session/" + mCode, pSet, pAnswer);
		if (aStatus != 200 && aStatus != 204)
			XCSError.setLastError(aStatus == 404 ? ERROR_UNKNOWN_CODE : ERROR_SEND,
					aStatus == 404 ? "Unknown authentication code" : "The XCS server did not answer");
		return aStatus;
	}

	void release() {
		if (mCode != null)
			call("DELETE", mHost + "/session/" + mCode, null, new ByteArrayOutputStream());
		mCode = null;
	}

	private static int call(String pMethod, String pUrl, byte[] pBody, ByteArrayOutputStream pAnswer) {
		try {
			HttpURLConnection aConnection = (HttpURLConnection) new URL(pUrl).openConnection();
			aConnection.setRequestMethod(pMethod);
			aConnection.setConnectTimeout(3000);
			if (pBody != null) {
				aConnection.setDoOutput(true);
				try (OutputStream aOut = aConnection.getOutputStream()) {
					aOut.write(pBody);
				}
			}
			int aStatus = aConnection.getResponseCode();
			if (aStatus == 200) {
				try (InputStream aIn = aConnection.getInputStream()) {
					aIn.transferTo(pAnswer);
				}
			}
			aConnection.disconnect();
			return aStatus;
		} catch (IOException e) {
			return -1;
		}
	}
}
