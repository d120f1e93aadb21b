package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKEditText;

public class XKSLocalDialogTest extends Activity
{
	private String mKeypadType = null;
	private int mKeypadViewType = 0;
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.xks_local_dialog_test);

		Intent aIntent = getIntent();
		mKeypadViewType = aIntent.getIntExtra("KeypadViewType", 0);
		mKeypadType = aIntent.getStringExtra("KeypadType");

		Button aInputPasswordButton = (Button)findViewById(R.id.dialog_input_password_button);
		Button aChangePasswordButton = (Button)findViewById(R.id.dialog_change_password_button);

		// Click listener for showing the input password dialog
		aInputPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputPassword();
			}
		});

		// Click listener for showing the change password dialog
		aChangePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
	}
	
	// Show the input password dialog
	private void inputPassword()
	{
		LayoutInflater aInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View aDialogView = aInflater.inflate(R.layout.xks_local_dialog_input_password, null);
		final XKEditText aPasswordXKEditText = (XKEditText)aDialogView.findViewById(R.id.password_xkedittext);

		// For displaying the keypad input view in a dialog, set the dialog view to XKEditText's view-include-edittext using setViewIncludeEditText API
		aPasswordXKEditText.setViewIncludeEditText(aDialogView);

		// Set XKEditText's Keypad View Type (Full View or Normal View)
		aPasswordXKEditText.setXKViewType(mKeypadViewType);

		// Set XKEditText's Keypad Type (Qwerty or Number)
		if(mKeypadType != null && mKeypadType.equals("number"))
		{
			aPasswordXKEditText.setXKKeypadType(0);
		}

		// Set XKEditText's SubTitle by using XKEditText's setSubTitle API when XKEditText's keypad view type is Full View
		if(mKeypadViewType == 1)
		{
			aPasswordXKEditText.setSubTitle(getString(R.string.local_dialog_keypad_sample_password));
		}
		else if(mKeypadViewType == 0)
		{
			aPasswordXKEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		// AlertDialog를 보여주기 위해 AlertDialog.Builder를 사용
		AlertDialog.Builder aInputPasswordDialog = new AlertDialog.Builder(this);

		// view 등록
		aInputPasswordDialog.setView(aDialogView);

		// 제목 설정
		aInputPasswordDialog.setTitle(getString(R.string.local_dialog_keypad_sample_input_password));

		// "확인" 버튼 설정
		aInputPasswordDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showResult(aPasswordXKEditText, null);
			}
		});

		// AlertDialog를 보여주기 위해 AlertDialog.Builder를 사용해서 처리된 데이터들을 create 
		AlertDialog aDialog = aInputPasswordDialog.create();

		// 소프트 키보드를 항상 숨김
		aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Dialog를 화면에 보여줌
		aDialog.show();
	}
	
	// Show the change password dialog
	private void changePassword()
	{
		LayoutInflater aInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View aDialogView = aInflater.inflate(R.layout.xks_local_dialog_change_password, null);
		final XKEditText aPasswordXKEditText = (XKEditText)aDialogView.findViewById(R.id.password_xkedittext);
		final XKEditText aPasswordConfirmXKEditText = (XKEditText)aDialogView.findViewById(R.id.password_confirm_xkedittext);

		// For displaying the keypad input view in a dialog, set the dialog view to XKEditText's view-include-edittext using setViewIncludeEditText API
		aPasswordXKEditText.setViewIncludeEditText(aDialogView);
		aPasswordConfirmXKEditText.setViewIncludeEditText(aDialogView);
		
		// Set XKEditText's Keypad View Type (Full View or Normal View)
		aPasswordXKEditText.setXKViewType(mKeypadViewType);
		aPasswordConfirmXKEditText.setXKViewType(mKeypadViewType);
		
		// Set XKEditText's Keypad Type (Qwerty or Number)
		if(mKeypadType != null && mKeypadType.equals("number"))
		{
			aPasswordXKEditText.setXKKeypadType(0);
			aPasswordConfirmXKEditText.setXKKeypadType(0);
		}
		
		// Set XKEditText's SubTitle by using XKEditText's setSubTitle API when XKEditText's keypad view type is Full View
		if(mKeypadViewType == 1)
		{
			aPasswordXKEditText.setSubTitle(getString(R.string.local_dialog_keypad_sample_password));
			aPasswordConfirmXKEditText.setSubTitle(getString(R.string.local_dialog_keypad_sample_password_confirm));
		}
		else if(mKeypadViewType == 0)
		{
			aPasswordXKEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
			aPasswordConfirmXKEditText.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}

		// AlertDialog를 보여주기 위해 AlertDialog.Builder를 사용
		AlertDialog.Builder aChangePasswordDialog = new AlertDialog.Builder(this);

		// view 등록
		aChangePasswordDialog.setView(aDialogView);

		// 제목 설정
		aChangePasswordDialog.setTitle(getString(R.string.local_dialog_keypad_sample_change_password));

		// "확인" 버튼 설정
		aChangePasswordDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showResult(aPasswordXKEditText, aPasswordConfirmXKEditText);
			}
		});
		
		// AlertDialog를 보여주기 위해 AlertDialog.Builder를 사용해서 처리된 데이터들을 create 
		AlertDialog aDialog = aChangePasswordDialog.create();
		
		// 소프트 키보드를 항상 숨김
		aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Dialog를 화면에 보여줌
		aDialog.show();
	}
	
	// Show the result
	private void showResult(XKEditText aPasswordXKEditText, XKEditText aPasswordConfirmXKEditText)
	{
		String aResultText = "";

		// If the password edittext is given, show its input data
		if(aPasswordXKEditText != null)
		{
			String aPasswordInputText = aPasswordXKEditText.getData();
			aResultText += "Password Input Text : ";
			aResultText += aPasswordInputText;
		}

		// If the password confirm edittext is given, show its input data
		if(aPasswordConfirmXKEditText != null)
		{
			String aPasswordConfirmInputText = aPasswordConfirmXKEditText.getData();
			aResultText += "\n";
			aResultText += "Password Confirm Input Text : ";
			aResultText += aPasswordConfirmInputText;
		}

		TextView aResultTextView = (TextView)findViewById(R.id.result_textview);
		aResultTextView.setText(aResultText);
	}
}
