package servers;

import com.nortevia.xecure.core.CoreStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the web gateway (the vendor's gateway server, not to be had) and the web applications behind it
 * that the samples and the app call, on 127.0.0.1. The wire format is the project's own, see the client,
 * com.nortevia.xecure.crypto.BlockMgr. The gateway's certificate and key (stubs/data/gateway/gateCert.der,
 * gatePri.key, plain PKCS#8) were issued by the test CA (CAServer.issue, valid as long as the CA); they are
 * issued again when missing.
 * - Key exchange, port KEX_PORT: GET /xgate/cert; POST /xgate/key (the session key under the gateway key).
 * - Applications, port APP_PORT: GET any *.jsp?q=<cipher>[&charset=..] (e.g. /xecuresmart/testuser/cstest/
 *   android_response_xml1.jsp) opens the request with its session's key and answers, encrypted under it, the
 *   values of the request's parameters ("abc=hi" -> "hi", joined by "&"; a text without '=' as it is).
 * - Upload, port APP_PORT: POST /Base/Util/FileUpload.aspx?q=<cipher of "guid=..&ymd=..">&charset=utf8 with the
 *   cipher text of the file as body (or ?guid=..&ymd=.. with the plain file); the file name comes in
 *   Content-Disposition (filename="<urlencoded name>"). Stored as target/standin/uploads/<ymd>/<guid>_<name>; the
 *   answer "OK <size> <ymd>/<guid>_<name>" is encrypted when the request was.
 */
public final class GatewayServer {
	public static final int KEX_PORT = 23028, APP_PORT = 23088;
	public static final File UPLOADS = new File("target/standin/uploads");
	private static final Map<String, byte[]> sSessions = new ConcurrentHashMap<String, byte[]>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static byte[] sCert;
	private static PrivateKey sKey;

	public static synchronized void start() throws Exception {
		if (sKey != null)
			return;
		File aCertFile = new File("stubs/data/gateway/gateCert.der"), aKeyFile = new File("stubs/data/gateway/gatePri.key");
		if (!aKeyFile.isFile()) {
			KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
			aGenerator.initialize(2048);
			KeyPair aPair = aGenerator.generateKeyPair();
			aCertFile.getParentFile().mkdirs();
			Files.write(aCertFile.toPath(), CAServer.issue(CAServer.name("cn=xgate,ou=gateway,o=TestSign,c=kr"),
					SubjectPublicKeyInfo.getInstance(aPair.getPublic().getEncoded()), KeyUsage.keyEncipherment, 3650).getEncoded());
			Files.write(aKeyFile.toPath(), aPair.getPrivate().getEncoded());
		}
		sCert = Files.readAllBytes(aCertFile.toPath());
		sKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(aKeyFile.toPath())));
		listen(KEX_PORT, "/xgate/", GatewayServer::keyExchange);
		listen(APP_PORT, "/", GatewayServer::application);
	}

	/**
	 * An HTTP server on 127.0.0.1 that hands pPath to pHandler, each exchange on a thread of its own; null when the
	 * port is served already by the server an earlier test sandbox of this JVM started.
	 */
	static HttpServer listen(int pPort, String pPath, HttpHandler pHandler) throws IOException {
		HttpServer aServer;
		try {
			aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		} catch (BindException e) {
			return null;
		}
		aServer.createContext(pPath, pHandler);
		aServer.setExecutor(Executors.newCachedThreadPool());
		aServer.start();
		return aServer;
	}

	private static void keyExchange(HttpExchange aExchange) {
		try {
			String aPath = aExchange.getRequestURI().getPath();
			if (aPath.equals("/xgate/cert")) {
				CAServer.reply(aExchange, 200, sCert);
			} else if (aPath.equals("/xgate/key")) {
				Cipher aRsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
				aRsa.init(Cipher.DECRYPT_MODE, sKey);
				byte[] aKey = aRsa.doFinal(CoreStore.readAll(aExchange.getRequestBody()));
				byte[] aId = new byte[8];
				sRandom.nextBytes(aId);
				String aSession = Hex.toHexString(aId);
				sSessions.put(aSession, aKey);
				Mac aMac = Mac.getInstance("HmacSHA256");
				aMac.init(new SecretKeySpec(aKey, "HmacSHA256"));
				String aProof = Hex.toHexString(aMac.doFinal(aSession.getBytes(StandardCharsets.US_ASCII)));
				CAServer.reply(aExchange, 200, (aSession + "\n" + aProof).getBytes(StandardCharsets.US_ASCII));
			} else {
				CAServer.reply(aExchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			CAServer.reply(aExchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void application(HttpExchange aExchange) {
		try {
			String aPath = aExchange.getRequestURI().getPath();
			Map<String, String> aQuery = parse(aExchange.getRequestURI().getRawQuery(), true);
			Charset aCharset = Charset.forName(aQuery.containsKey("charset") ? aQuery.get("charset") : "UTF-8");
			String[] aSession = new String[1];
			if (aPath.equals("/Base/Util/FileUpload.aspx")) {
				boolean aSealed = aQuery.containsKey("q");
				Map<String, String> aParams = aSealed ? parse(new String(open(aQuery.get("q"), aSession), aCharset), false) : aQuery;
				byte[] aBody = CoreStore.readAll(aExchange.getRequestBody());
				String[] aBodySession = new String[1];
				byte[] aData = aSealed ? open(new String(aBody, StandardCharsets.US_ASCII), aBodySession) : aBody;
				if (aSealed && !aSession[0].equals(aBodySession[0]))
					throw new Exception("query and file of different sessions");
				String aDisposition = String.valueOf(aExchange.getRequestHeaders().getFirst("Content-Disposition"));
				int aAt = aDisposition.indexOf("filename=\"");
				String aName = aAt < 0 ? "upload.bin" : URLDecoder.decode(aDisposition.substring(aAt + 10, aDisposition.lastIndexOf('"')), "UTF-8");
				String aStored = safe(aParams.get("ymd")) + "/" + safe(aParams.get("guid")) + "_" + safe(new File(aName).getName());
				File aFile = new File(UPLOADS, aStored);
				aFile.getParentFile().mkdirs();
				Files.write(aFile.toPath(), aData);
				String aAnswer = "OK " + aData.length + " " + aStored;
				CAServer.reply(aExchange, 200, aSealed ? seal(aSession[0], aAnswer.getBytes(aCharset)) : aAnswer.getBytes(aCharset));
			} else if (aPath.endsWith(".jsp") && aQuery.containsKey("q")) {
				String aText = new String(open(aQuery.get("q"), aSession), aCharset);
				StringBuilder aAnswer = new StringBuilder();
				for (String aPair : aText.indexOf('=') < 0 ? new String[0] : aText.split("&"))
					aAnswer.append(aAnswer.length() > 0 ? "&" : "").append(aPair.substring(aPair.indexOf('=') + 1));
				CAServer.reply(aExchange, 200, seal(aSession[0], (aText.indexOf('=') < 0 ? aText : aAnswer.toString()).getBytes(aCharset)));
			} else {
				CAServer.reply(aExchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			CAServer.reply(aExchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String safe(String aPart) throws Exception {
		if (aPart == null || aPart.isEmpty())
			throw new Exception("missing upload parameter");
		return aPart.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static Map<String, String> parse(String aQuery, boolean aDecode) throws Exception {
		Map<String, String> aMap = new HashMap<String, String>();
		for (String aPair : aQuery == null ? new String[0] : aQuery.split("&")) {
			int i = aPair.indexOf('=');
			if (i > 0)
				aMap.put(aPair.substring(0, i), aDecode ? URLDecoder.decode(aPair.substring(i + 1), "UTF-8") : aPair.substring(i + 1));
		}
		return aMap;
	}

	/** Opens "<session>:<base64(iv || AES-GCM)>"; aSession[0] gets the session id. */
	private static byte[] open(String aCipher, String[] aSession) throws Exception {
		int aColon = aCipher.indexOf(':');
		byte[] aKey = aColon < 0 ? null : sSessions.get(aCipher.substring(0, aColon));
		if (aKey == null)
			throw new Exception("unknown session");
		aSession[0] = aCipher.substring(0, aColon);
		byte[] aIn = Base64.decode(aCipher.substring(aColon + 1).trim());
		Cipher aAes = Cipher.getInstance("AES/GCM/NoPadding");
		aAes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aKey, "AES"), new GCMParameterSpec(128, aIn, 0, 12));
		return aAes.doFinal(aIn, 12, aIn.length - 12);
	}

	private static byte[] seal(String aSession, byte[] aPlain) throws Exception {
		byte[] aIv = new byte[12];
		sRandom.nextBytes(aIv);
		Cipher aAes = Cipher.getInstance("AES/GCM/NoPadding");
		aAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sSessions.get(aSession), "AES"), new GCMParameterSpec(128, aIv));
		byte[] aSealed = aAes.doFinal(aPlain);
		byte[] aOut = Arrays.copyOf(aIv, 12 + aSealed.length);
		System.arraycopy(aSealed, 0, aOut, 12, aSealed.length);
		return (aSession + ":" + Base64.toBase64String(aOut)).getBytes(StandardCharsets.US_ASCII);
	}
}
