package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XCS cert-share server, which is not to be had: 127.0.0.1:{@value #PORT}, paths matched
 * under any base path (the clients use /xcs). It relays one certificate set between the phone (client:
 * shadows.ShadowXCSMobileDownload / ShadowXCSMobileUpload) and a PC (the two pages), in sessions keyed by a
 * 12-character code. A set is text, one "file=base64" line per file: SignCert.der, SignPri.key, and
 * KmCert.der, KmPri.key when there is a KM pair.
 * <ul>
 * <li>POST {base}/session: opens a session, answers its code;</li>
 * <li>POST {base}/session/{code} with a set: keeps the set (the phone's export, the PC page's upload);</li>
 * <li>GET {base}/session/{code}: the set, 204 while none was sent (the phone's import);</li>
 * <li>GET {base}/session/{code}/{file}: one file of the set (the PC page's download);</li>
 * <li>DELETE {base}/session/{code}: ends the session;</li>
 * <li>GET {base}/XCSImportCertificate.html, XCSExportCertificate.html: the PC pages, from stubs/data/xcs.</li>
 * </ul>
 * An unknown code answers 404.
 */
public final class XCSServer {
	public static final int PORT = 25888;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/xcs";
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom sRandom = new SecureRandom();
	private static final Map<String, Properties> sSessions = new ConcurrentHashMap<>();
	private static boolean sStarted;

	public static synchronized void start() throws IOException {
		if (sStarted)
			return;
		GatewayServer.listen(PORT, "/", XCSServer::handle);
		sStarted = true;
	}

	private static void handle(HttpExchange pExchange) throws IOException {
		String aMethod = pExchange.getRequestMethod();
		String aPath = pExchange.getRequestURI().getPath();
		byte[] aBody = pExchange.getRequestBody().readAllBytes();
		String aName = aPath.substring(aPath.lastIndexOf('/') + 1);
		if (aPath.endsWith(".html")) {
			File aPage = new File("stubs/data/xcs", aName);
			reply(pExchange, aPage.isFile() ? 200 : 404, aPage.isFile() ? Files.readAllBytes(aPage.toPath()) : new byte[0]);
			return;
		}
		int aAt = aPath.indexOf("/session");
		String[] aParts = aAt < 0 ? new String[0] : aPath.substring(aAt + 1).split("/");
		if (aParts.length == 1 && "POST".equals(aMethod)) {
			String aCode = code();
			sSessions.put(aCode, new Properties());
			reply(pExchange, 200, aCode.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		Properties aSet = aParts.length < 2 ? null : sSessions.get(aParts[1]);
		if (aSet == null) {
			reply(pExchange, 404, new byte[0]);
		} else if (aParts.length == 3 && "GET".equals(aMethod)) {
			String aFile = aSet.getProperty(aParts[2]);
			reply(pExchange, aFile == null ? 404 : 200, aFile == null ? new byte[0] : Base64.getDecoder().decode(aFile));
		} else if ("GET".equals(aMethod)) {
			StringBuilder aText = new StringBuilder();
			for (String aFile : aSet.stringPropertyNames())
				aText.append(aFile).append('=').append(aSet.getProperty(aFile)).append('\n');
			reply(pExchange, aSet.isEmpty() ? 204 : 200, aText.toString().getBytes(StandardCharsets.US_ASCII));
		} else if (aParts.length == 2 && "POST".equals(aMethod)) {
			Properties aSent = new Properties();
			aSent.load(new StringReader(new String(aBody, StandardCharsets.US_ASCII)));
			aSet.clear();
			aSet.putAll(aSent);
			reply(pExchange, 200, "0".getBytes(StandardCharsets.US_ASCII));
		} else if (aParts.length == 2 && "DELETE".equals(aMethod)) {
			sSessions.remove(aParts[1]);
			reply(pExchange, 200, new byte[0]);
		} else {
			reply(pExchange, 405, new byte[0]);
		}
	}

	private static String code() {
		StringBuilder aCode = new StringBuilder();
		for (int i = 0; i < 12; i++)
			aCode.append(CODE_CHARS.charAt(sRandom.nextInt(CODE_CHARS.length())));
		return aCode.toString();
	}

	private static void reply(HttpExchange pExchange, int pStatus, byte[] pBody) throws IOException {
		pExchange.getResponseHeaders().set("Content-Type", pExchange.getRequestURI().getPath().endsWith(".html")
				? "text/html; charset=utf-8" : "application/octet-stream");
		pExchange.sendResponseHeaders(pStatus, pStatus == 204 || pBody.length == 0 ? -1 : pBody.length);
		try (OutputStream aOut = pExchange.getResponseBody()) {
			aOut.write(pBody);
		}
	}
}
