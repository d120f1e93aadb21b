/*
 * Connects script calls from a web page to a native secure-entry field. executeFunction dispatches
 * on the request's function name, and each handler looks up an XKEditText in the shared
 * XKSWebSession registry by the request's session id. Results go back as "javascript:" URLs that
 * call the request's callback, with string arguments escaped by replaceString. Construct must run
 * before the other calls so that they can find their field. The request is kept in mXKSWebRequest,
 * and the public completeInput, cancelInput and completeE2EInput read it again, so they answer for
 * the last request handled.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;

import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.webconnect.XKSWebRequest;
import com.nortevia.xecurekeypad.webconnect.XKSWebSession;

import java.util.ArrayList;

public class XKSWebKeypad {

	private Activity mActivity = null;
	private XKSWebRequest mXKSWebRequest = null;
	
	public XKSWebKeypad(Activity aActivity){
		mActivity = aActivity;
	}
	
	public String executeFunction(XKSWebRequest aXKSWebRequest){
		String aReturnScript = null;
		mXKSWebRequest = aXKSWebRequest;

		String aFunctionName = mXKSWebRequest.getFunctionName();
		ArrayList<String> aArguments = mXKSWebRequest.getArguments();
		
		// startKeypad and unknown names return null, which means there is no script to run.
		if(aFunctionName.equals("Construct") == true){
			aReturnScript = construct(aArguments.get(0));
		}else if(aFunctionName.equals("startKeypad") == true){
			startKeypad();
		}else if(aFunctionName.equals("deleteObject") == true){
			aReturnScript = deleteObject();
		}else if(aFunctionName.equals("getData") == true){
			aReturnScript = getData();
		}
		
		return aReturnScript;
	}
	
	private String construct(String aE2EURL){
		String aReturnScript = null;
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		XKEditText aXKEditText = new XKEditText(mActivity);
		
		String aSessionID;
		// The literal string "null" counts as no URL. With a URL the registry assigns the id, and
		// without one the field's own keypad id becomes the key.
		if(aE2EURL != null && aE2EURL.equals("null") != true){
			aXKEditText.setE2EURL(aE2EURL);
			aSessionID = aXKSWebSession.setObject(aXKEditText);
		}else{
			aSessionID = aXKEditText.getKeypadID();
			aXKSWebSession.setObject(aSessionID, aXKEditText);
		}

		// A null id gives a null script, so no callback is sent.
		if(aSessionID != null)
			aReturnScript = completeCreate(aSessionID);
		return aReturnScript;
	}
	
	private void startKeypad(){
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		String aSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText aXKEditText = (XKEditText)aXKSWebSession.getObject(aSessionID);
		// View type is fixed at 1. The page chooses only the layout: "qwerty" maps to 1 and any
		// other value maps to 0.
		aXKEditText.setXKViewType(1);
		if(mXKSWebRequest.getKeypadType().equals("qwerty"))
			aXKEditText.setXKKeypadType(1);
		else
			aXKEditText.setXKKeypadType(0);
		aXKEditText.setSubTitle("비밀번호");
		
		aXKEditText.startKeypad();
	}
	
	private String getData(){
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		String aWebSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText aXKEditText = (XKEditText)aXKSWebSession.getObject(aWebSessionID);
		String aData = aXKEditText.getData();
		if(aData != null)
			aData = aData.replace("\\", "\\\\").replace("'", "\\'");
		
		// completeExcuteFunction escapes this object text a second time for the double-quoted
		// callback argument.
		String aReturnString = "({'data': '" + aData + "'})";
		
		return completeExcuteFunction(aReturnString);
	}
	
	public String cancelInput(){
		// Cancelling sends the same session id and count payload as completing.
		return completeInput();
	}
	
	public String completeInput(){
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		String aWebSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText aXKEditText = (XKEditText)aXKSWebSession.getObject(aWebSessionID);
		String aSessionID = aXKEditText.getKeypadID();
		// The count is the length of the field's text, sent as a quoted string such as '4'.
		int aCount = aXKEditText.getText().length();		
		
		String aReturnString = "({'sessionid': '" + aSessionID + "'";
		aReturnString = aReturnString + " ,'count': '" + aCount + "'})"; 
		
		return completeExcuteFunction(aReturnString);
	}
	
	public String completeE2EInput(){
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		String aWebSessionID = mXKSWebRequest.getSessionID();
		
		XKEditText aXKEditText = (XKEditText)aXKSWebSession.getObject(aWebSessionID);
		String aE2EData = aXKEditText.getDataE2E();
		String aSessionID = aXKEditText.getE2ESessionID();
		String aToken = aXKEditText.getE2EToken();
		int aCount = aXKEditText.getText().length();
		
		String aReturnString = "({'sessionid': '" + aSessionID + "'";
		aReturnString = aReturnString + " ,'token': '" + aToken + "'";
		aReturnString = aReturnString + " ,'e2edata': '" + aE2EData + "'";
		aReturnString = aReturnString + " ,'count': '" + aCount + "'})"; 
		
		return completeExcuteFunction(aReturnString);
	}
	
	private String deleteObject(){
		String aReturnScript = null;
		
		XKSWebSession aXKSWebSession = XKSWebSession.getInstance();
		String aSessionID = mXKSWebRequest.getSessionID();
		
		// Only a result of 0 produces a callback script. Any other result returns null.
		int aResult = aXKSWebSession.deleteObject(aSessionID);
		if(aResult == 0){
			aReturnScript = completeDeleteObject(aSessionID);
		}
		
		return aReturnScript;
	}
	
	
	private String completeCreate(String aSessionID){
		String aResultReplace = replaceString(aSessionID);
		
		String aReturnCallback = mXKSWebRequest.getCallback();
		
		String aReturnScript = "javascript:";
		// For example, an id of ab"c with callback cb gives javascript:cb("ab\"c");.
		aReturnScript = aReturnScript + aReturnCallback + "(\"" + aResultReplace + "\");";
		
		return aReturnScript;
	}
	
	private String completeExcuteFunction(String aResult){
		String aResultReplace = replaceString(aResult);
		
		String aReturnCallback = mXKSWebRequest.getCallback();
		String aUserCallbackName = replaceString(mXKSWebRequest.getUserCallbackName());
		String aSessionID = replaceString(mXKSWebRequest.getSessionID());
		
		String aReturnScript = "javascript:";
		// The arguments are the session id, the user callback name and then the result, each
		// escaped by replaceString.
		aReturnScript = aReturnScript + aReturnCallback + "(\"" + aSessionID + "\",\"" + aUserCallbackName + "\",\"" + aResultReplace + "\");";
		
		return aReturnScript;
	}
	
	private String completeDeleteObject(String aSessionID){
		String aResultReplace = replaceString(aSessionID);
		
		String aReturnCallback = mXKSWebRequest.getCallback();
		
		String aReturnScript = "javascript:";
		aReturnScript = aReturnScript + aReturnCallback + "(\"" + aResultReplace + "\");";
		
		return aReturnScript;
	}
	
	// 자바스크립트 문자열에 넣기 위해 \r 제거, \ 와 \n 과 " 이스케이프
	private String replaceString(String aReplaceString){
		String aResultString;

		// Null passes through as null. Backslashes are doubled first so that the escapes added
		// later are not doubled. For example, a\b followed by \r\n becomes a\\b\n, with \n written
		// as two characters.
		if(aReplaceString == null)
			return null;
		aResultString = aReplaceString.replace("\\", "\\\\");
		aResultString = aResultString.replace("\r", "");
		aResultString = aResultString.replace("\n", "\\n");
		aResultString = aResultString.replace("\"", "\\\"");
		
		return aResultString;
	}
}
