package shadows;

import com.dalrinex.m.screen.capture.FSSNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the screen-capture SDK's native library (libfasooscreen.so), which is not to be had
 * here: a Robolectric shadow of FSSNative. The static loadLibrary is skipped by Robolectric.
 * <p>
 * checkSDKLicense refuses every licence: it returns 1, and any result other than 0 is an invalid
 * licence. No licence is issued for this app.
 * <p>
 * checkFSSConfig reads this project's plain form of the data file DalrinexSecureData.xml:
 * <pre>
 * &lt;DalrinexSecureData&gt;
 * 	&lt;Revision&gt;1&lt;/Revision&gt;
 * 	&lt;FolderList&gt;/Pictures/Screenshots/,/DCIM/Screenshots/&lt;/FolderList&gt;
 * 	&lt;AppList&gt;screenshot,screenrecorder&lt;/AppList&gt;
 * &lt;/DalrinexSecureData&gt;
 * </pre>
 * and gives the SDK's text "Revision=1;FolderList=...;AppList=...". Each of the three elements
 * comes once, the revision is a number, no value holds ";" or an empty list item (an empty folder
 * would watch the whole storage root) and nothing else is in the root;
 * any other file is invalid (null). Folders are relative to the external storage root and end
 * with "/"; an app entry matches every package name that contains it.
 */
@Implements(FSSNative.class)
public class ShadowFSSNative {
	private static final List<String> ENTRIES = List.of("Revision", "FolderList", "AppList");

	@Implementation
	protected static int checkSDKLicense(String packageName, byte[] licData) {
		return 1;
	}

	@Implementation
	protected static String checkFSSConfig(byte[] config) {
		try {
			Element aRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(config)).getDocumentElement();
			if (!"DalrinexSecureData".equals(aRoot.getTagName())) {
				return null;
			}
			Map<String, String> aValues = new LinkedHashMap<>();
			for (Node aNode = aRoot.getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
				if (aNode.getNodeType() == Node.ELEMENT_NODE) {
					String aValue = aNode.getTextContent().trim();
					if (!ENTRIES.contains(aNode.getNodeName()) || aValue.contains(";")
							|| List.of(aValue.split(",", -1)).contains("")
							|| aValues.put(aNode.getNodeName(), aValue) != null) {
						return null;
					}
				} else if (aNode.getNodeType() != Node.COMMENT_NODE && !aNode.getTextContent().isBlank()) {
					return null;
				}
			}
			if (aValues.size() != ENTRIES.size() || !aValues.get("Revision").matches("\\d{1,9}")) {
				return null;
			}
			StringBuilder aText = new StringBuilder();
			for (String aEntry : ENTRIES) {
				aText.append(aText.length() == 0 ? "" : ";").append(aEntry).append('=').append(aValues.get(aEntry));
			}
			return aText.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
