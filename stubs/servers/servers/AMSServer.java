package servers;

import com.nortevia.xecure.core.CoreStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Mobile AMS web server, which is not to be had here: an HTTP server on
 * 127.0.0.1:{@value #PORT} that serves the files of its data folder (stubs/data/ams) by path:
 * the four XML files the start-up reads (/Base/Config/CommonMessage.xml 1002,
 * AppVersionInfo.xml 1000, MainMenu.xml 1001, CameraEnabledDevice.xml 1003), the start page
 * /Main/Start.htm with the page functions the app calls, the menu's pages,
 * /Security/MobileAMSLogOff and /Base/Config/XCSImportCertificate.htm. A path with no file
 * answers 404. The photo upload that the app posts to this server (RootUrl),
 * /Base/Util/FileUpload.aspx, is the web application behind the gateway: it is handed on to the
 * gateway stand-in's (GatewayServer, forwarded over HTTP), which opens it under its session and
 * stores the file.
 * Started by Launch and the tests.
 */
public class AMSServer {
	public static final int PORT = 25080;
	public static final File DATA = new File("stubs/data/ams");
	/** The folder served; tests may point it at a copy of DATA with changed files. */
	public static volatile File sData = DATA;
	/** What was asked, for the start runner to print ("GET /path 200"). */
	public static final Queue<String> sRequests = new ConcurrentLinkedQueue<String>();
	private static HttpServer sServer;

	/** Starts the server once per JVM (again after stop()). */
	public static synchronized void start() throws Exception {
		if (sServer != null)
			return;
		sServer = GatewayServer.listen(PORT, "/", AMSServer::serve);
	}

	/** Takes the server down, as a server that cannot be reached. */
	public static synchronized void stop() {
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
	}

	private static void serve(HttpExchange aExchange) {
		try {
			if (aExchange.getRequestURI().getPath().equals("/Base/Util/FileUpload.aspx")) {
				sRequests.add("AMS server: " + aExchange.getRequestMethod() + " /Base/Util/FileUpload.aspx, to the gateway's application");
				HttpURLConnection aApp = (HttpURLConnection) new URL("http://127.0.0.1:" + GatewayServer.APP_PORT + aExchange.getRequestURI()).openConnection();
				aApp.setDoOutput(true);
				aApp.setRequestProperty("Content-Disposition", aExchange.getRequestHeaders().getFirst("Content-Disposition"));
				aApp.getOutputStream().write(CoreStore.readAll(aExchange.getRequestBody()));
				int aCode = aApp.getResponseCode();
				CAServer.reply(aExchange, aCode, CoreStore.readAll(aCode == 200 ? aApp.getInputStream() : aApp.getErrorStream()));
				return;
			}
			File aFile = new File(sData, aExchange.getRequestURI().getPath());
			boolean aFound = aFile.getCanonicalPath().startsWith(sData.getCanonicalPath()) && aFile.isFile();
			sRequests.add("AMS server: " + aExchange.getRequestMethod() + " " + aExchange.getRequestURI() + (aFound ? " 200" : " 404"));
			if (!aFound) {
				CAServer.reply(aExchange, 404, new byte[0]);
				return;
			}
			aExchange.getResponseHeaders().set("Content-Type",
					(aFile.getName().endsWith(".xml") ? "text/xml" : "text/html") + "; charset=UTF-8");
			CAServer.reply(aExchange, 200, Files.readAllBytes(aFile.toPath()));
		} catch (Exception e) {
			CAServer.reply(aExchange, 500, new byte[0]);
		}
	}
}
