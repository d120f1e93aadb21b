package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

public class XKSLocalTest extends Activity
{
	private EditText mIDEditText = null;
	private XKEditText mPasswordXKEditText = null;
	private XKEditText mPasswordConfirmXKEditText = null;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		// Set the layout to connect the XKEditTexts
		setContentView(R.layout.xks_local_test);

		// Invoking getIntent to fetch the information passed from the calling activity for option
		Intent aIntent = getIntent();
		int aKeypadViewType= aIntent.getIntExtra("KeypadViewType", 0);
		String aKeypadType = aIntent.getStringExtra("KeypadType");
		
		// Connect the widgets with the layout
		mIDEditText = (EditText)findViewById(R.id.id_edittext);
		mPasswordXKEditText = (XKEditText)findViewById(R.id.password_xkedittext);
		mPasswordConfirmXKEditText = (XKEditText)findViewById(R.id.password_confirm_xkedittext);
		
		// Set XKEditText's Keypad View Type (Full View or Normal View)
		mPasswordXKEditText.setXKViewType(aKeypadViewType);
		mPasswordConfirmXKEditText.setXKViewType(aKeypadViewType);
		
		// Set XKEditText's Keypad Type (Qwerty or Number)
		if(aKeypadType != null && aKeypadType.equals("number"))
		{
			mPasswordXKEditText.setXKKeypadType(0);
			mPasswordConfirmXKEditText.setXKKeypadType(0);
		}
		else
		{
			mPasswordXKEditText.setXKKeypadType(1);
			mPasswordConfirmXKEditText.setXKKeypadType(1);
		}
		
		// Set XKEditText's SubTitle by using XKEditText's setSubTitle API when XKEditText's keypad view type is Full View
		if(aKeypadViewType == 1)
		{
			mPasswordXKEditText.setSubTitle(getString(R.string.local_keypad_sample_password));
			mPasswordConfirmXKEditText.setSubTitle(getString(R.string.local_keypad_sample_password_confirm));
		}
		else if(aKeypadViewType == 0)
		{
			mPasswordXKEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
			mPasswordConfirmXKEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
	}

	/** Called when user click some buttons */
	public void mOnClick(View aView)
	{
		String aResultText = "";

		if(aView.getId() == R.id.get_data_button)
		{
			String aIDInputText = mIDEditText.getText().toString();
			String aPasswordInputText = mPasswordXKEditText.getData();
			String aPasswordConfirmInputText = mPasswordConfirmXKEditText.getData();
			
			aResultText += "ID Input Text : ";
			aResultText += aIDInputText;
			aResultText += "\n";
			aResultText += "Password Input Text : ";
			aResultText += aPasswordInputText;
			aResultText += "\n";
			aResultText += "Password Confirm Input Text : ";
			aResultText += aPasswordConfirmInputText;
			
			TextView aResultTextView = (TextView)findViewById(R.id.result_textview);
			aResultTextView.setText(aResultText);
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
