/*
 * Sample login screen for a secure keypad password field. onCreate binds the views, builds the
 * service and login URLs, and configures the keypad from intent extras. On the login button,
 * mOnClick reads the ID, the password and the keypad's session data on the UI thread. It then
 * posts them as a form to the login URL on a worker thread. The worker fills mResultCode and
 * mResultMessage from response headers and passes the text to showResult, which sets it on the UI
 * thread.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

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

public class XKSE2ETest extends Activity
{
	XKEditText mUserPWEditText = null;
	EditText mUserIDEditText	= null;
	EditText edit_mE2EURL, edit_loginurl;
	TextView mInfoMessage = null;

	String mUserId = null;
	String mUserPw = null;
	String mResultCode = null;
	String mResultMessage = null;
	
	String edit_xcsurl="";
	/**
	 * Default service and login URLs, kept unless the intent carries a non-empty edit_xcsurl
	 * extra.
	 */
	String mE2EURL = "http://203.0.113.10:8888/xkpd/xkservice";
	String loginurl = "http://203.0.113.10:8888/xkpd/demo/e2e_android_login.jsp";
	
    @Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.xks_e2e_test);

		Intent aIntent = getIntent();
		int aKeypadViewType = aIntent.getIntExtra("KeypadViewType", 0);
		String aKeypadType = aIntent.getStringExtra("KeypadType");

		mInfoMessage = (TextView)findViewById(R.id.e2e_result_textview);
		mUserIDEditText = (EditText)findViewById(R.id.user_id_edittext);
		mUserPWEditText = (XKEditText)findViewById(R.id.user_password_edittext);
		
		mUserIDEditText.setText("demouser");
        
		// Set XKEditText's Keypad View Type (Full View or Normal View)
		mUserPWEditText.setXKViewType(aKeypadViewType);
		
		edit_xcsurl = getIntent().getStringExtra("edit_xcsurl");
		
		if(edit_xcsurl!= null&& !edit_xcsurl.equals("")){
			mE2EURL = edit_xcsurl+"/xkservice";
			loginurl =edit_xcsurl+"/nortevia/demo/e2e_android_login.jsp";
			
		}
		
		edit_mE2EURL = (EditText)findViewById(R.id.edit_mE2EURL);
		edit_loginurl= (EditText)findViewById(R.id.edit_loginurl);

		edit_mE2EURL.setText(mE2EURL);
		edit_loginurl.setText(loginurl);
		
		
        // The initial URL is pushed here because the watcher below fires only on later edits to
        // the field.
        mUserPWEditText.setE2EURL(edit_mE2EURL.getText().toString());
		edit_mE2EURL.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s)
			{
				// Keeps the keypad's service URL equal to the field's text after every edit.
				mUserPWEditText.setE2EURL(s.toString());
			}
		});
		
		// Set XKEditText's Keypad Type (Qwerty or Number)
		if(aKeypadType != null && aKeypadType.equals("number"))
		{
			// Only the exact string "number" selects type 0; a missing or any other extra falls
			// through to type 1.
			mUserPWEditText.setXKKeypadType(0);
		}
		else
		{
			mUserPWEditText.setXKKeypadType(1);
		}

		// Set XKEditText's SubTitle by using XKEditText's setSubTitle API when XKEditText's keypad view type is Full View
		if(aKeypadViewType == 1)
		{
			mUserPWEditText.setSubTitle(getString(R.string.e2e_keypad_sample_password));
		}
		else if(aKeypadViewType == 0)
		{
			// Other view types than 0 and 1 get neither a subtitle nor a layout identifier.
			mUserPWEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
	}

	/** Called when user click some buttons */
	public void mOnClick(View v)
	{
		// Connecting Test with XCS
		// It's for a sample.
		// You should change the below code according to your application.
		if(v.getId() == R.id.login_button)
		{
			mUserId = mUserIDEditText.getText().toString();
			mUserPw = mUserPWEditText.getText().toString();

			// The ID is checked first, so with both fields empty only the ID message is shown.
			if(mUserId.equals(""))
			{
				mInfoMessage.setText("ID가 입력되지 않았습니다");
			}
			else if(mUserPw.equals(""))
			{
				mInfoMessage.setText("패스워드가 입력되지 않았습니다");
			}
			else
			{
				HttpClient http = new DefaultHttpClient();
				// Session ID, token and packed index are read on the UI thread before the worker
				// starts, and the worker uses these captured values.
				String aE2ESessionID = mUserPWEditText.getE2ESessionID();
				String aE2EToken = mUserPWEditText.getE2EToken();
				String aPackedIndex = mUserPWEditText.getDataE2E();
				
				// the POST runs off the UI thread
				new Thread(new Runnable() { public void run() {
				try
				{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("userid", mUserId));
					nameValuePairs.add(new BasicNameValuePair("userpasswd", mUserPw));
					nameValuePairs.add(new BasicNameValuePair("xksessionid", aE2ESessionID));	// 필수
					nameValuePairs.add(new BasicNameValuePair("xksectoken", aE2EToken));		// 필수
					nameValuePairs.add(new BasicNameValuePair("xkindexed", aPackedIndex));		// 필수
					
					HttpParams params = http.getParams();
					// Connect and read timeouts of 5000 ms each; a timeout reaches the catch block
					// below.
					HttpConnectionParams.setConnectionTimeout(params, 5000);
					HttpConnectionParams.setSoTimeout(params, 5000);
					// The URL is taken from the edit field when the request runs, so edits made
					// after onCreate are used.
					HttpPost httpPost = new HttpPost(edit_loginurl.getText().toString());
					UrlEncodedFormEntity entRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					
					httpPost.setEntity(entRequest);
					HttpResponse response = http.execute(httpPost);
					
					Header[] header = response.getAllHeaders();
					String result = null;
					// Cleared per request so a header absent from this response shows as "null"
					// instead of an earlier value.
					mResultCode = null;
					mResultMessage = null;
					// If a header name repeats, the last occurrence wins.
					for(int i=0; i<header.length; i++)
					{
						if(header[i].getName().equals("result"))
						{
							result = header[i].getValue();
						}
						else if(header[i].getName().equals("code"))
						{
							mResultCode = header[i].getValue();
						}
						else if(header[i].getName().equals("msge"))
						{
							mResultMessage = header[i].getValue();
						}
					}
					
					// A missing header appears as the word "null" in its line of the three-line
					// result.
					showResult(result+"\n"+mResultCode+"\n"+mResultMessage);
				}
				catch (Exception aException)
				{
					// Every exception, such as a bad URL, timeout or refused connection, gives
					// this same message.
					showResult("Failed to Connect");
				}
				finally
				{
					// Runs on both the success and failure paths, releasing the client's
					// connections after each request.
					http.getConnectionManager().shutdown();
				}
				} }).start();
			}
		}
	}
	
	private void showResult(final String pText)
	{
		// Needed because the caller runs on the worker thread, and the TextView must be updated on
		// the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mInfoMessage.setText(pText);
			}
		});
	}

	// Called when the XKKeypadActivity returns the result code using setResult API
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		// A cancelled keypad is ignored, MakeIndexError shows a toast, and any other request or
		// result code does nothing.
		if(aRequestCode == XKConstants.XKKeypadRequestCode && aResultCode == RESULT_CANCELED)
		{
		}
		else if(aRequestCode == XKConstants.XKKeypadRequestCode && aResultCode == XKConstants.XKKeypadError.MakeIndexError)
		{
			// Cannot create index error
			Toast.makeText(this, "인덱스 생성에 실패하였습니다." , Toast.LENGTH_SHORT).show();
		}
	}
}
