/*
 * Groups the callback contracts that pass results from background or bridge work back to callers:
 * camera requests, certificate selection, XML parsing results, service-call results, and upload,
 * signing and check events. XmlParsingManager shows how they combine. Its AsyncWorkTaskItem
 * fetches and parses XML in doWorking, then onComplate or onWorkingError forwards the outcome to
 * an OnParsingCallbackListener.
 */
package kr.co.mellevan.mobileams.common;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * 사용자 정의 Interface 정의
 *
 */
public class CustomInterface {
	public static interface OnJavaScriptInterfaceListener {
		void onOpenCamera(int type, String title, String message, String cameraButton, String libraryButton, String cancelButton, String callback);
	}
	
	/**
	 * Parameter을 가지는 onCertItemSelected() method 사용
	 */
	public static interface OnCertItemSelectedListener {
		void onCertItemSelected(int position);
	}
	
	public static interface OnParsingCallbackListener {
		/**
		 * parsingConfig returns the PARSING_CONFIG_* value the task was started with, so one
		 * listener can tell which XML arrived. In XmlParsingManager, element is null when no root
		 * element was obtained.
		 */
		void onParsingComplateCallback(boolean isComplate, Element element, int parsingConfig);
		void onParsingError(String errorMessage);
	}
	
	public static interface OnServiceCallCallbackListener {
		void onComplateCallback(boolean isComplate, JSONObject result, int requestCode);
	}
	
	public static interface AsyncWorkTaskItem {
		/**
		 * In XmlParsingManager, params[0] is the parsing config, and false is returned when no
		 * document was read. The declared exceptions let network and JSON failures leave the
		 * method instead of being caught here.
		 */
		boolean doWorking(Object... params) throws ClientProtocolException, IOException, JSONException;
		void onComplate(boolean result) throws JSONException;
		void onWorkingError(Exception e);
	}
	
	public static interface OnXecureSmartCallbackListener {
		void onFileUploadError(int errorCode, String errorMessage);
		void onFileUploadFinish();
		void onSignDateWithVidFinish(String resultCode, String resultMessage);
	}
	
	public static interface OnXecureAppShieldCallbackListener {
		void onAppShieldCheckFinish(boolean isSuccess);
		void onAppShieldCheckError(String errorMessage);
	}
}
