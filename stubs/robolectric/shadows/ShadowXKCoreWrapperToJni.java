package shadows;

import android.app.Activity;

import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the secure keypad's native core (libXecureCrypto.so and libXKCore_jni.so), which
 * is not to be had here: a Robolectric shadow of XKCoreWrapperToJni that does the core's work in
 * Java. initializeLibrary loads no library; it sets the core up as initializeObject would.
 * <p>
 * A token table gives each character of a keypad a random, distinct token. The tokens are
 * listed in the order the Java side reads them (XKKeypad.setKeyIndex and the key images):
 * number keypad "0".."9"; qwerty keypad digits "1234567890", the 26 lower-case letters in
 * qwerty order, the same upper-case, the 32 symbols, then space. Local sessions are keyed by
 * the field's session id; E2E sessions come from the E2E keypad server, which keeps the table.
 */
@Implements(XKCoreWrapperToJni.class)
public class ShadowXKCoreWrapperToJni {
	public static final String NUMBER_KEYS = "0123456789";
	public static final String QWERTY_KEYS = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM"
			+ "!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~ ";

	/** The token table of each local keypad session, by session id: keys and comma list. */
	static final Map<String, String[]> sTables = new ConcurrentHashMap<>();
	/** The comma list of each E2E session, by the server's session id. */
	static final Map<String, String> sE2ELists = new ConcurrentHashMap<>();
	static String sCryptoPath;
	private static final SecureRandom sRandom = new SecureRandom();

	@Implementation
	protected static void initializeLibrary(Activity pActivity) {
		initializeObject(pActivity.getApplicationInfo().nativeLibraryDir + "/libXecureCrypto.so");
	}

	@Implementation
	protected static void initializeObject(String path) {
		sTables.clear();
		sE2ELists.clear();
		sCryptoPath = path;
	}

	@Implementation
	protected static void releaseObject() {
		sTables.clear();
		sE2ELists.clear();
		sCryptoPath = null;
	}

	@Implementation
	protected String makeIndex(String pSessionID, String pKeypadType) {
		String aKeys = keys(pKeypadType);
		if (aKeys == null || pSessionID == null) {
			return null;
		}
		String aList = newTokens(aKeys.length());
		sTables.put(pSessionID, new String[] {aKeys, aList});
		return aList;
	}

	@Implementation
	protected String getIndex(String pSessionID) {
		String[] aTable = pSessionID == null ? null : sTables.get(pSessionID);
		return aTable == null ? null : aTable[1];
	}

	/** Asks the E2E server at pURL for a new session: "sessionID|tokens|token|seconds". */
	@Implementation
	protected String makeIndexE2E(String pKeypadType, String pURL) {
		try {
			HttpURLConnection aConnection = (HttpURLConnection) new URL(pURL + "?type="
					+ URLEncoder.encode(String.valueOf(pKeypadType), "UTF-8")).openConnection();
			aConnection.setConnectTimeout(5000);
			aConnection.setReadTimeout(5000);
			if (aConnection.getResponseCode() != 200) {
				return null;
			}
			String aReply = read(aConnection.getInputStream()).trim();
			String[] aFields = aReply.split("\\|");
			if (aFields.length < 4) {
				return null;
			}
			sE2ELists.put(aFields[0], aFields[1]);
			return aReply;
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected String getIndexE2E(String pE2ESessionID) {
		return pE2ESessionID == null ? null : sE2ELists.get(pE2ESessionID);
	}

	/** Turns the typed tokens back into the characters through the session's table. */
	@Implementation
	protected String getUnpackedData(String pSessionID, String pIndexArray) {
		String[] aTable = pSessionID == null ? null : sTables.get(pSessionID);
		return aTable == null ? null : decode(aTable[0], aTable[1], pIndexArray);
	}

	/** The characters of a keypad type ("number" or "qwertysmart"), or null for another type. */
	public static String keys(String pKeypadType) {
		if ("number".equals(pKeypadType)) {
			return NUMBER_KEYS;
		}
		return "qwertysmart".equals(pKeypadType) ? QWERTY_KEYS : null;
	}

	/** A comma list of pCount random, distinct tokens. */
	public static String newTokens(int pCount) {
		List<Integer> aPool = new ArrayList<>();
		for (int i = 100; i < 1000; i++) {
			aPool.add(i);
		}
		Collections.shuffle(aPool, sRandom);
		StringBuilder aList = new StringBuilder();
		for (int i = 0; i < pCount; i++) {
			aList.append(i == 0 ? "" : ",").append(aPool.get(i));
		}
		return aList.toString();
	}

	/** The text that typed tokens stand for in a table, or null if one is not in it. */
	public static String decode(String pKeys, String pTokens, String pTyped) {
		List<String> aTokens = List.of(pTokens.split(","));
		StringBuilder aText = new StringBuilder();
		for (String aToken : pTyped.isEmpty() ? new String[0] : pTyped.split(",")) {
			int aPosition = aTokens.indexOf(aToken.trim());
			if (aPosition < 0) {
				return null;
			}
			aText.append(pKeys.charAt(aPosition));
		}
		return aText.toString();
	}

	private static String read(InputStream pIn) throws IOException {
		try (InputStream aIn = pIn) {
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			aIn.transferTo(aOut);
			return aOut.toString(StandardCharsets.UTF_8);
		}
	}
}
