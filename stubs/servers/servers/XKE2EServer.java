package servers;

import shadows.ShadowXKCoreWrapperToJni;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the secure keypad's E2E server and its demo pages, which are not to be had here:
 * a small HTTP server on 127.0.0.1:{@value #PORT} (plain sockets, since the sample reads the
 * lower-case response headers result/code/msge by exact name). Paths are matched by their end,
 * under any base path (the sample uses /SFTest01):
 * <ul>
 * <li>.../xkservice?type=number|qwertysmart: makes an E2E session with a random token table,
 * keeps it, and answers "sessionID|tokens|token|seconds" (what makeIndexE2E returns);</li>
 * <li>.../nortevia/demo/e2e_android_login.jsp (POST userid, xksessionid, xksectoken, xkindexed):
 * turns the tokens back into the password with that session's table, checks it against the
 * user list stubs/data/xk_users.properties, answers in the headers result, code, msge;</li>
 * <li>.../nortevia/demo/xk_local_webview.html and xk_e2e_webview.html from stubs/data, with
 * ${base} replaced by the base address they were asked under.</li>
 * </ul>
 */
public class XKE2EServer {
	public static final int PORT = 28888;
	static final int SESSION_SECONDS = 300;
	private static final String DATA = "stubs/data/";
	private static final Map<String, String[]> sSessions = new ConcurrentHashMap<>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static ServerSocket sServer;

	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = listen(PORT, "xk-e2e", XKE2EServer::serve);
		}
	}

	/**
	 * A plain socket server on 127.0.0.1: each connection is served on a thread of its own. Null when the port is
	 * already served by this class under another Robolectric sandbox of this JVM.
	 */
	static ServerSocket listen(int pPort, String pName, Consumer<Socket> pServe) throws IOException {
		ServerSocket aServer;
		try {
			aServer = new ServerSocket(pPort, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return null;
		}
		Thread aAccept = new Thread(() -> {
			while (true) {
				try {
					Socket aSocket = aServer.accept();
					Thread aWorker = new Thread(() -> pServe.accept(aSocket), pName + "-request");
					aWorker.setDaemon(true);
					aWorker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, pName + "-server");
		aAccept.setDaemon(true);
		aAccept.start();
		return aServer;
	}

	private static void serve(Socket pSocket) {
		try (Socket aSocket = pSocket) {
			InputStream aIn = new BufferedInputStream(aSocket.getInputStream());
			String[] aRequest = line(aIn).split(" ");
			int aLength = 0;
			for (String aHeader = line(aIn); !aHeader.isEmpty(); aHeader = line(aIn)) {
				if (aHeader.toLowerCase().startsWith("content-length:")) {
					aLength = Integer.parseInt(aHeader.substring(15).trim());
				}
			}
			String aBody = new String(aIn.readNBytes(aLength), StandardCharsets.UTF_8);
			String aPath = aRequest[1];
			String aQuery = "";
			if (aPath.contains("?")) {
				aQuery = aPath.substring(aPath.indexOf('?') + 1);
				aPath = aPath.substring(0, aPath.indexOf('?'));
			}
			Map<String, String> aParams = form(aQuery + "&" + aBody);
			Map<String, String> aHeaders = new HashMap<>();
			String aReply;
			int aStatus = 200;
			if (aPath.endsWith("/xkservice")) {
				aReply = newSession(aParams.get("type"));
				aStatus = aReply == null ? 400 : 200;
			} else if (aPath.endsWith("/nortevia/demo/e2e_android_login.jsp")) {
				aReply = login(aParams, aHeaders);
			} else if (aPath.endsWith("/nortevia/demo/xk_local_webview.html") || aPath.endsWith("/nortevia/demo/xk_e2e_webview.html")) {
				String aBase = "http://127.0.0.1:" + PORT + aPath.substring(0, aPath.indexOf("/nortevia/demo/"));
				aReply = Files.readString(Paths.get(DATA + aPath.substring(aPath.lastIndexOf('/') + 1))).replace("${base}", aBase);
				aHeaders.put("Content-Type", "text/html; charset=UTF-8");
			} else {
				aReply = null;
				aStatus = 404;
			}
			byte[] aBytes = (aReply == null ? "" : aReply).getBytes(StandardCharsets.UTF_8);
			StringBuilder aHead = new StringBuilder("HTTP/1.1 " + aStatus + (aStatus == 200 ? " OK" : " Error") + "\r\n");
			aHeaders.forEach((k, v) -> aHead.append(k).append(": ").append(v).append("\r\n"));
			aHead.append("Content-Length: ").append(aBytes.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream aOut = aSocket.getOutputStream();
			aOut.write(aHead.toString().getBytes(StandardCharsets.ISO_8859_1));
			aOut.write(aBytes);
			aOut.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request: the connection is closed
		}
	}

	/** A new E2E session: "sessionID|tokens|token|seconds", or null for an unknown keypad type. */
	static String newSession(String pType) {
		String aKeys = ShadowXKCoreWrapperToJni.keys(pType);
		if (aKeys == null) {
			return null;
		}
		String aSessionID = hex(8);
		String aToken = hex(16);
		String aTokens = ShadowXKCoreWrapperToJni.newTokens(aKeys.length());
		sSessions.put(aSessionID, new String[] {aKeys, aTokens, aToken});
		return aSessionID + "|" + aTokens + "|" + aToken + "|" + SESSION_SECONDS;
	}

	/** Checks a login and answers in the result, code and msge headers. */
	static String login(Map<String, String> pParams, Map<String, String> pHeaders) throws IOException {
		String[] aSession = sSessions.get(String.valueOf(pParams.get("xksessionid")));
		String aPassword = null;
		if (aSession != null && aSession[2].equals(pParams.get("xksectoken"))) {
			aPassword = ShadowXKCoreWrapperToJni.decode(aSession[0], aSession[1], String.valueOf(pParams.get("xkindexed")));
		}
		Properties aUsers = new Properties();
		try (InputStream aIn = new FileInputStream(DATA + "xk_users.properties")) {
			aUsers.load(aIn);
		}
		String aUser = String.valueOf(pParams.get("userid"));
		String[] aResult;
		if (aPassword == null) {
			aResult = new String[] {"fail", "9001", "invalid keypad session or input"};
		} else if (aPassword.equals(aUsers.getProperty(aUser))) {
			aResult = new String[] {"success", "0000", "login accepted: " + aUser};
		} else {
			aResult = new String[] {"fail", "1001", "wrong user id or password"};
		}
		pHeaders.put("result", aResult[0]);
		pHeaders.put("code", aResult[1]);
		pHeaders.put("msge", aResult[2]);
		return aResult[0];
	}

	private static Map<String, String> form(String pText) {
		Map<String, String> aParams = new HashMap<>();
		for (String aPair : pText.split("&")) {
			int aEquals = aPair.indexOf('=');
			if (aEquals > 0) {
				aParams.put(URLDecoder.decode(aPair.substring(0, aEquals), StandardCharsets.UTF_8),
						URLDecoder.decode(aPair.substring(aEquals + 1), StandardCharsets.UTF_8));
			}
		}
		return aParams;
	}

	private static String line(InputStream pIn) throws IOException {
		ByteArrayOutputStream aLine = new ByteArrayOutputStream();
		for (int c = pIn.read(); c != -1 && c != '\n'; c = pIn.read()) {
			if (c != '\r') {
				aLine.write(c);
			}
		}
		return aLine.toString(StandardCharsets.ISO_8859_1);
	}

	private static String hex(int pBytes) {
		byte[] aBytes = new byte[pBytes];
		sRandom.nextBytes(aBytes);
		StringBuilder aHex = new StringBuilder();
		for (byte b : aBytes) {
			aHex.append(String.format("%02x", b));
		}
		return aHex.toString();
	}
}
