/*
 * Asks the secure-session server whether a session is valid. CSSProcess posts the session id and
 * auth data as a UTF-8 form, together with the app id and version held by the XecureAppShield
 * singleton. It sends them to the URL that singleton builds from its domain and reads the verdict
 * from response headers. The code and message headers are kept in fields for the getters to read
 * after the call.
 */
package com.nortevia.xas;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckSecureSession {
	private String mResponseCode = "";
	private String mResponseMsg = "";
	private boolean loginSuccess = false;
	
	public boolean CSSProcess(String aSessionId, String aAuthData, String aUserId, String aUserPassword)
	{
		HttpClient http = new DefaultHttpClient();
		HttpPost httpPost;
		UrlEncodedFormEntity entRequest;
		HttpResponse response;
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("session_id", aSessionId));
			nameValuePairs.add(new BasicNameValuePair("auth_data", aAuthData));
			nameValuePairs.add(new BasicNameValuePair("app_id", XecureAppShield.getInstance().getAppId()));
			nameValuePairs.add(new BasicNameValuePair("app_ver", XecureAppShield.getInstance().getAppver()));

			HttpParams params = http.getParams();
			// Both the connect timeout and the socket read timeout are 5000 ms, so an unreachable
			// or silent server ends in the catch block with a false result.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			
			httpPost = new HttpPost(XecureAppShield.getInstance().getCheckSecureSessioinUrl());
			
			entRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(entRequest);
			response = http.execute(httpPost);
		
			Header[] header = response.getAllHeaders();
			String result = null;
			
			// Header names are matched case-sensitively, and a repeated name keeps its last value.
			// The code and msge fields are overwritten only when those headers are present, so
			// they can keep values from an earlier call on the same object.
			for(int i = 0 ; i < header.length ; i++)
			{
				if(header[i].getName().equals("checkResult")) {
					result = header[i].getValue();
				}
				else if(header[i].getName().equals("code")) 
					mResponseCode = header[i].getValue();
				else if(header[i].getName().equals("msge")) 
					mResponseMsg = header[i].getValue();
			}
		
			// Only an exact OK in checkResult counts as success; a missing header leaves result
			// null and gives false.
			if("OK".equals(result)) loginSuccess = true;
			else loginSuccess = false;
			
		} catch (Exception e) {
			loginSuccess = false;
		} finally {
			// Shuts down the client on every path, including exceptions, since each call creates
			// its own DefaultHttpClient.
			http.getConnectionManager().shutdown();
		}
		
		return loginSuccess;	
	}
	
	public String getResponseCode() { return mResponseCode; }
	public String getResponseMsg() { return mResponseMsg; }
}
