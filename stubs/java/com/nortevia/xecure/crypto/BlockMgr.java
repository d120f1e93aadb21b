package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreStore;
import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the XecureSmart engine's block-encryption manager (part of the vendor's native core, not to be
 * had): the secure channel with the web gateway, and hashing. Both ends are stand-ins (the gateway is
 * stubs/servers/servers/GatewayServer.java), so the wire format is this project's own:
 *
 * - x-gate address "host:port:port": the first port is the gateway's key-exchange port. One session per address,
 *   made on first use: GET http://host:port/xgate/cert gives the gateway certificate (DER), which must chain to the
 *   core's CA/root store (CoreStore.verifyChain); the client makes a random AES-256 key and POSTs it to /xgate/key
 *   encrypted to that certificate (RSA/ECB/OAEPWithSHA-256AndMGF1Padding); the gateway answers
 *   "<session id>\n<hex HMAC-SHA256(key, session id)>", which proves it could open the key. EndSession drops it.
 * - Cipher text (request and reply alike): "<session id>:<base64(iv(12) || AES-256-GCM ciphertext)>". Requests are
 *   sent by the caller as q=<urlencoded cipher>; text is UTF-8, a reply is read in the charset the caller names.
 * - The CA-name list names the issuers accepted for a client certificate when a gateway asks the client to log
 *   in (the condition-20 list of the certificate search); the stand-in gateway does not ask, so it is not used.
 * - hashData: hex digest of the UTF-8 text; algorithm 0 SHA-1, 1 MD5, 2 SHA-256, 3 SHA-384, 4 SHA-512.
 * Failures return "" (an empty array for bytes) with the reason in XCoreUtil's last error.
 */
public class BlockMgr {
	private static final BlockMgr sInstance = new BlockMgr();
	private static final String[] HASH_ALGS = { "SHA-1", "MD5", "SHA-256", "SHA-384", "SHA-512" };
	private static final SecureRandom sRandom = new SecureRandom();
	private static final Map<String, String[]> sSessions = new HashMap<String, String[]>();

	public static BlockMgr getInstance() {
		return sInstance;
	}

	public String blockEncEx(long aSessionID, String aXaddr, String aPath, String aPlain, String aMethod, String aCAName) {
		byte[] aBytes = (aPlain == null ? "" : aPlain).getBytes(StandardCharsets.UTF_8);
		return blockEncBin(aSessionID, aXaddr, aPath, aBytes, aBytes.length, aMethod, aCAName);
	}

	public String blockEncBin(long aSessionID, String aXaddr, String aPath, byte[] aBin, int aBinLength, String aMethod, String aCAName) {
		if (aBin == null || aBinLength < 0 || aBinLength > aBin.length) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_INVALID_ARGUMENT);
			return "";
		}
		String[] aSession = session(aXaddr);
		if (aSession == null)
			return "";
		try {
			byte[] aIv = new byte[12];
			sRandom.nextBytes(aIv);
			Cipher aCipher = Cipher.getInstance("AES/GCM/NoPadding");
			aCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(aSession[1]), "AES"), new GCMParameterSpec(128, aIv));
			byte[] aSealed = aCipher.doFinal(aBin, 0, aBinLength);
			byte[] aOut = Arrays.copyOf(aIv, aIv.length + aSealed.length);
			System.arraycopy(aSealed, 0, aOut, aIv.length, aSealed.length);
			return aSession[0] + ":" + Base64.toBase64String(aOut);
		} catch (Exception e) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
	}

	public String blockDecEx(String aXaddr, String aCipher, String aCharset) {
		byte[] aPlain = open(aXaddr, aCipher);
		if (aPlain == null)
			return "";
		try {
			return new String(aPlain, aCharset == null || aCharset.length() == 0 ? "UTF-8" : aCharset);
		} catch (Exception e) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_INVALID_ARGUMENT);
			return "";
		}
	}

	public byte[] blockDecBin(String aXaddr, String aCipher) {
		byte[] aPlain = open(aXaddr, aCipher);
		return aPlain == null ? new byte[0] : aPlain;
	}

	public String hashData(String aData, int aHashAlg) {
		if (aData == null || aHashAlg < 0 || aHashAlg >= HASH_ALGS.length) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_INVALID_ARGUMENT);
			return "";
		}
		try {
			return Hex.toHexString(MessageDigest.getInstance(HASH_ALGS[aHashAlg]).digest(aData.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
			return "";
		}
	}

	/** Forgets the session with a gateway (XCoreUtil.endSession); the next request makes a new one. */
	public int endSession(String aXaddr) {
		synchronized (sSessions) {
			sSessions.remove(aXaddr);
		}
		return 0;
	}

	/** The plain bytes of a cipher text of the address's session, or null with the last error. */
	private static byte[] open(String aXaddr, String aCipher) {
		String[] aSession;
		synchronized (sSessions) {
			aSession = sSessions.get(aXaddr);
		}
		int aColon = aCipher == null ? -1 : aCipher.indexOf(':');
		if (aSession == null || aColon < 0 || !aSession[0].equals(aCipher.substring(0, aColon))) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_DECRYPT);
			return null;
		}
		try {
			byte[] aIn = Base64.decode(aCipher.substring(aColon + 1).trim());
			Cipher aAes = Cipher.getInstance("AES/GCM/NoPadding");
			aAes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(aSession[1]), "AES"), new GCMParameterSpec(128, aIn, 0, 12));
			return aAes.doFinal(aIn, 12, aIn.length - 12);
		} catch (Exception e) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_DECRYPT);
			return null;
		}
	}

	/** { session id, hex key } with the gateway of the address, made by the key exchange when there is none. */
	private static String[] session(String aXaddr) {
		synchronized (sSessions) {
			String[] aSession = sSessions.get(aXaddr);
			if (aSession != null)
				return aSession;
			String[] aParts = aXaddr == null ? new String[0] : aXaddr.split(":");
			String aBase;
			try {
				aBase = "http://" + aParts[0].trim() + ":" + Integer.parseInt(aParts[1].trim()) + "/xgate/";
			} catch (Exception e) {
				XCoreUtil.getInstance().setError(XCoreUtil.ERR_INVALID_ARGUMENT);
				return null;
			}
			byte[] aDer = http(aBase + "cert", null);
			X509Certificate aCert = aDer == null ? null : CoreStore.cert(aDer);
			if (aCert == null) {
				if (aDer != null)
					XCoreUtil.getInstance().setError(XCoreUtil.ERR_CERT_FORMAT);
				return null;
			}
			if (CoreStore.verifyChain(aCert, new Date()) < 0)
				return null;
			try {
				byte[] aKey = new byte[32];
				sRandom.nextBytes(aKey);
				Cipher aRsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				aRsa.init(Cipher.ENCRYPT_MODE, aCert.getPublicKey());
				byte[] aReply = http(aBase + "key", aRsa.doFinal(aKey));
				if (aReply == null)
					return null;
				String[] aLines = new String(aReply, StandardCharsets.US_ASCII).trim().split("\n");
				Mac aMac = Mac.getInstance("HmacSHA256");
				aMac.init(new SecretKeySpec(aKey, "HmacSHA256"));
				if (aLines.length != 2 || !MessageDigest.isEqual(aMac.doFinal(aLines[0].getBytes(StandardCharsets.US_ASCII)), Hex.decode(aLines[1].trim()))) {
					XCoreUtil.getInstance().setError(XCoreUtil.ERR_SERVER_REFUSED);
					return null;
				}
				aSession = new String[] { aLines[0], Hex.toHexString(aKey) };
				sSessions.put(aXaddr, aSession);
				return aSession;
			} catch (Exception e) {
				XCoreUtil.getInstance().setError(XCoreUtil.ERR_SERVER_REFUSED);
				return null;
			}
		}
	}

	/**
	 * GET (aBody null) or POST to a server; the reply body when the status is 200, else null with the last error
	 * (no connection: ERR_CONNECT; another status: ERR_SERVER_REFUSED).
	 */
	public static byte[] http(String aUrl, byte[] aBody) {
		HttpURLConnection aConnection = null;
		try {
			aConnection = (HttpURLConnection) new URL(aUrl).openConnection();
			aConnection.setConnectTimeout(10000);
			aConnection.setReadTimeout(30000);
			if (aBody != null) {
				aConnection.setDoOutput(true);
				aConnection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream aOut = aConnection.getOutputStream();
				aOut.write(aBody);
				aOut.close();
			}
			if (aConnection.getResponseCode() != 200) {
				XCoreUtil.getInstance().setError(XCoreUtil.ERR_SERVER_REFUSED);
				return null;
			}
			return CoreStore.readAll(aConnection.getInputStream());
		} catch (Exception e) {
			XCoreUtil.getInstance().setError(XCoreUtil.ERR_CONNECT);
			return null;
		} finally {
			if (aConnection != null)
				aConnection.disconnect();
		}
	}

}
