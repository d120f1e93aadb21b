package servers;

import com.nortevia.xecure.core.CoreStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.util.encoders.Hex;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XecureAppShield (XAS) server, which is not to be had here: an HTTP server on
 * 127.0.0.1:{@value #PORT} under /xas/ (the app's setting xecure_app_shield_url). Its own
 * protocol, spoken by shadows.ShadowXecureAppShield:
 * <ul>
 * <li>POST xasservice.do, form appinfo=appId|appVer, digest=SHA-256 hex of the app file: checks the
 * digest against the build registered when the server starts (the app file this build makes,
 * {@value #APP_FILE}, which Android names as the app's package file under Robolectric) and looks
 * the version up in stubs/data/xas/apps.properties. Answer (properties text): result=0 with a new
 * session (sid, token) for the newest version listed; result=-1 with update=xasupdate.do?app=...
 * for an older listed one; -2 for a version not listed or an app file not registered, -3 for an
 * app not listed;</li>
 * <li>GET xasupdate.do?app=&amp;ver=: the app's security module for that version, with its SHA-256
 * in the header X-Module-Digest;</li>
 * <li>POST jsp/checkSecureSession.jsp, form session_id, auth_data, app_id, app_ver: header
 * checkResult OK when the session was issued by xasservice.do to that app and version with that
 * token, else FAIL with the headers code and msge.</li>
 * </ul>
 */
public class XASServer {
	public static final int PORT = 25090;
	/** The registered apps and versions; tests may change them. */
	public static final Properties sApps = new Properties();
	/** The app file whose digest the server registers as the build's. */
	public static final String APP_FILE = "target/resources.ap_";
	/** The registered build: the SHA-256 hex of {@value #APP_FILE}; tests may change it. */
	public static String sBuildDigest;
	/** What was asked and answered, for the start runner to print: one log with the AMS server's. */
	public static final Queue<String> sRequests = AMSServer.sRequests;
	private static final Map<String, String> sSessions = new ConcurrentHashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static boolean sStarted;
	private static HttpServer sServer;

	/** Starts the server once per JVM. */
	public static synchronized void start() throws Exception {
		if (sStarted)
			return;
		try (InputStream aIn = new FileInputStream("stubs/data/xas/apps.properties")) {
			sApps.load(aIn);
		}
		sBuildDigest = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(APP_FILE))));
		sStarted = true;
		sServer = GatewayServer.listen(PORT, "/xas/", XASServer::serve);
	}

	/** Takes the server down, freeing the port for the server of another test sandbox. */
	public static synchronized void stop() {
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
		sStarted = false;
	}

	private static void serve(HttpExchange aExchange) {
		try {
			String aPath = aExchange.getRequestURI().getPath();
			Map<String, String> aForm = form(new String(CoreStore.readAll(aExchange.getRequestBody()), StandardCharsets.UTF_8));
			aForm.putAll(form(aExchange.getRequestURI().getRawQuery()));
			if (aPath.equals("/xas/xasservice.do")) {
				String aAnswer = check(aForm.get("appinfo"), aForm.get("digest"));
				sRequests.add("XAS server: " + aForm.get("appinfo") + " -> " + aAnswer.replace('\n', ' ').trim());
				CAServer.reply(aExchange, 200, aAnswer.getBytes(StandardCharsets.UTF_8));
			} else if (aPath.equals("/xas/xasupdate.do") && sApps.containsKey(aForm.get("app"))) {
				sRequests.add("XAS server: update module for " + aForm.get("app") + " " + aForm.get("ver"));
				byte[] aModule = ("XAS security module for " + aForm.get("app") + " " + aForm.get("ver")).getBytes(StandardCharsets.UTF_8);
				aExchange.getResponseHeaders().set("X-Module-Digest", Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(aModule)));
				CAServer.reply(aExchange, 200, aModule);
			} else if (aPath.equals("/xas/jsp/checkSecureSession.jsp")) {
				String aSession = sSessions.get(aForm.get("session_id"));
				boolean aOk = aSession != null && aSession.equals(aForm.get("auth_data") + "|" + aForm.get("app_id") + "|" + aForm.get("app_ver"));
				aExchange.getResponseHeaders().set("checkResult", aOk ? "OK" : "FAIL");
				aExchange.getResponseHeaders().set("code", aOk ? "0" : "-4");
				aExchange.getResponseHeaders().set("msge", aOk ? "secure session" : "unknown session");
				CAServer.reply(aExchange, 200, new byte[0]);
			} else {
				CAServer.reply(aExchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			CAServer.reply(aExchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String check(String aAppInfo, String aDigest) {
		String[] aApp = String.valueOf(aAppInfo).split("\\|", 2);
		String aVersions = sApps.getProperty(aApp[0]);
		if (aVersions == null || aApp.length < 2)
			return "result=-3\n";
		String[] aList = aVersions.split(",");
		int aAt = Arrays.asList(aList).indexOf(aApp[1]);
		if (aAt < 0 || !sBuildDigest.equals(aDigest))
			return "result=-2\n";
		if (aAt < aList.length - 1)
			return "result=-1\nupdate=xasupdate.do?app=" + aApp[0] + "&ver=" + aList[aList.length - 1] + "\n";
		int aSid = sRandom.nextInt() & 0x7fffffff;
		byte[] aToken = new byte[16];
		sRandom.nextBytes(aToken);
		String aSidText = String.format("%08X", aSid);
		sSessions.put(aSidText, Hex.toHexString(aToken) + "|" + aApp[0] + "|" + aApp[1]);
		return "result=0\nsid=" + aSid + "\ntoken=" + Hex.toHexString(aToken) + "\n";
	}

	private static Map<String, String> form(String aText) throws Exception {
		Map<String, String> aMap = new HashMap<String, String>();
		for (String aPair : aText == null || aText.isEmpty() ? new String[0] : aText.split("&")) {
			int i = aPair.indexOf('=');
			if (i > 0)
				aMap.put(aPair.substring(0, i), URLDecoder.decode(aPair.substring(i + 1), "UTF-8"));
		}
		return aMap;
	}
}
