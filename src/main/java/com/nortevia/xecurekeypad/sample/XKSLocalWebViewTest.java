package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XKSLocalWebViewTest extends Activity
{
	private XKEditText mPasswordXKEditText = null;
	private XKEditText mPasswordConfirmXKEditText = null;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Set the layout to connect the XKEditTexts
		setContentView(R.layout.xks_local_webview_test);

		// Connect the widgets with the layout
		mPasswordXKEditText = (XKEditText)findViewById(R.id.password_fullview_xkedittext);
		mPasswordConfirmXKEditText = (XKEditText)findViewById(R.id.password_confirm_normalview_xkedittext);
		
		// Set XKEditText's Keypad View Type (Full View or Normal View) 
		mPasswordXKEditText.setXKViewType(0);
		mPasswordConfirmXKEditText.setXKViewType(1);
		
		// Set XKEditText's Keypad Type (Qwerty or Number)
		mPasswordXKEditText.setXKKeypadType(1);
		mPasswordConfirmXKEditText.setXKKeypadType(1);
		
		// Set XKEditText's layout identifier
		mPasswordXKEditText.setLayoutIdentifier(R.id.xk_webkeypad_root_layout);
		// Set XKEditText's SubTitle by using XKEditText's setSubTitle API when XKEditText's keypad view type is Full View
		mPasswordConfirmXKEditText.setSubTitle(getString(R.string.local_keypad_sample_password));
	}
	
	public void mOnClick(View aView)
	{
		int aResult = 0;
		
		if(aView.getId() == R.id.confirm_button)
		{
			String aInputPassword = mPasswordXKEditText.getData();
			String aInputPasswordConfirm = mPasswordConfirmXKEditText.getData();
			if(!aInputPassword.equals(aInputPasswordConfirm) || aInputPassword.equals("") || aInputPasswordConfirm.equals(""))
			{
				aResult = -1;
			}

			Intent aIntent = getIntent();
			aIntent.putExtra(XKSLocalWebView.XKSLocalWebViewResultKey, aResult);
			setResult(RESULT_OK, aIntent);
			finish();
		}
	}
	
	// Called when the XKKeypadActivity returns the result code using setResult API
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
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
