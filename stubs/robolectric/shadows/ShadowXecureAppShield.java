package shadows;

import com.nortevia.xas.XecureAppShield;
import com.nortevia.xecure.core.CoreStore;

import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Stand-in for XecureAppShield's native library (libXAS_jni.so with libXecureCrypto.so), which is
 * not to be had here: a Robolectric shadow of XecureAppShield's natives. CheckApp posts the app
 * info (appId|appVer) and the SHA-256 of the app file to the XAS server's xasservice.do (the
 * protocol of servers.XASServer) and keeps the session id, token and update URL it answers in the
 * fields the Java side reads; SOUpdate fetches the security module from the update URL and checks
 * it against the digest the server gives; GetErrorMsg tells each code.
 */
@Implements(XecureAppShield.class)
public class ShadowXecureAppShield {
	@RealObject
	private XecureAppShield mReal;

	@Implementation
	protected int CheckApp(String pUrl, String pAppInfo, String pApkPath) {
		try {
			File aApk = new File(String.valueOf(pApkPath));
			byte[] aDigest = MessageDigest.getInstance("SHA-256").digest(aApk.isFile() ? read(new FileInputStream(aApk)) : new byte[0]);
			String aForm = "appinfo=" + URLEncoder.encode(pAppInfo, "UTF-8") + "&digest=" + Hex.toHexString(aDigest);
			HttpURLConnection aConnection = (HttpURLConnection) new URL(pUrl).openConnection();
			aConnection.setDoOutput(true);
			try (OutputStream aOut = aConnection.getOutputStream()) {
				aOut.write(aForm.getBytes(StandardCharsets.UTF_8));
			}
			Properties aAnswer = new Properties();
			aAnswer.load(new ByteArrayInputStream(read(aConnection.getInputStream())));
			int aResult = Integer.parseInt(aAnswer.getProperty("result"));
			if (aResult == 0) {
				ReflectionHelpers.setField(mReal, "nSID", Integer.parseInt(aAnswer.getProperty("sid")));
				ReflectionHelpers.setField(mReal, "strToken", aAnswer.getProperty("token"));
			} else if (aResult == -1) {
				ReflectionHelpers.setField(mReal, "soUpdateUrl", aAnswer.getProperty("update"));
			}
			return aResult;
		} catch (Exception e) {
			return -200;
		}
	}

	@Implementation
	protected int SOUpdate(String pUpdateUrl) {
		try {
			HttpURLConnection aConnection = (HttpURLConnection) new URL(pUpdateUrl).openConnection();
			byte[] aModule = read(aConnection.getInputStream());
			String aDigest = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(aModule));
			return aDigest.equals(aConnection.getHeaderField("X-Module-Digest")) ? 0 : -300;
		} catch (Exception e) {
			return -200;
		}
	}

	@Implementation
	protected String GetErrorMsg(int pErrorCode) {
		switch (pErrorCode) {
		case 0:
			return "The app is intact.";
		case -1:
			return "The security module must be updated.";
		case -2:
			return "This app version is not registered.";
		case -3:
			return "This app is not registered.";
		case -100:
			return "The security library could not be loaded.";
		case -200:
			return "The integrity server cannot be reached.";
		case -300:
			return "The security module update is damaged.";
		default:
			return "Integrity check error " + pErrorCode + ".";
		}
	}

	private static byte[] read(InputStream pIn) throws IOException {
		try (InputStream aIn = pIn) {
			return CoreStore.readAll(aIn);
		}
	}
}
