/*
 * Lets the user pick a keypad layout and a display mode with two radio groups, then launches one
 * of five test screens with those choices as intent extras. onCheckedChanged keeps mKeypadType and
 * mKeypadViewType in step with the radio buttons, and mOnClick reads both fields when a launch
 * button is pressed. Three of the launch targets also receive the server address held in mURL.
 * Back asks for confirmation, then releases the native library and ends the process.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

/**
 * @brief
 * XKeeper 샘플의 실행 옵션을 지정하는 기능을 위한 클래스
 *
 */
public class XKSTestMain extends Activity implements RadioGroup.OnCheckedChangeListener {
	private RadioGroup mXKpadTypeSelect;
	private RadioGroup mXKpadViewTypeSelect;
	private EditText mXKDomainEditText;
	
	/**
	 * Layout name sent as the KeypadType extra. onCreate sets it to "qwertysmart", and the radio
	 * group switches it between that value and "number".
	 */
	private String mKeypadType = null;
	/**
	 * onCreate sets this to 1, so the full-screen mode is the default until a radio button changes
	 * it.
	 */
	private int mKeypadViewType = 0;	//일반형-0, 전체형-1
	/**
	 * onCreate overwrites this from a string resource before any button can be pressed, so the
	 * resource value is the one that is sent.
	 */
	private String mURL = "http://192.168.60.136:8888/SFTest01";
	
	/** 액티비티 생성
	 *  
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xks_test_main);
		mURL = getString(R.string.demo_select_e2e_server_domain);	// the server's base address is a setting
		
		mXKDomainEditText = (EditText)findViewById(R.id.domain_edittext);
			mXKDomainEditText.setText(mURL+ "/xkservice");
		
		mXKpadTypeSelect = (RadioGroup)findViewById(R.id.keypadTypeSelector);
			mXKpadTypeSelect.setOnCheckedChangeListener(this);
			// Starting value before any radio change. onCheckedChanged replaces it only for the
			// two known button ids.
			mKeypadType = "qwertysmart";
		
		mXKpadViewTypeSelect = (RadioGroup)findViewById(R.id.keypadViewTypeSelector);
			mXKpadViewTypeSelect.setOnCheckedChangeListener(this);
			mKeypadViewType = 1;
	}
	
	/** 구동 버튼의 기능 실행 처리\n
	 *   - 옵션 데이터를 포함한 intent 생성 및 해당 activity 연결\n
	 *  
	 */
	public void mOnClick(View view){
		// Each branch builds an explicit intent for one test screen with the same two keypad
		// extras. The local and local-dialog screens get no server address, while the webview
		// screen and both E2E screens also get "edit_xcsurl". Every branch uses request code 0,
		// and a view id that matches none of the buttons does nothing.
		if(view.getId() == R.id.local_button){
			Intent appIntent = new Intent(this, XKSLocalTest.class);
				appIntent.putExtra("KeypadType", mKeypadType);
				appIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(appIntent, 0);
		}else if(view.getId() == R.id.local_dialog_button){
			Intent appIntent = new Intent(this, XKSLocalDialogTest.class);
			appIntent.putExtra("KeypadType", mKeypadType);
			appIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(appIntent, 0);
		}
		else if(view.getId() == R.id.local_webview_button){
			Intent appIntent = new Intent(this, XKSLocalWebView.class);
				appIntent.putExtra("KeypadType", mKeypadType);
				appIntent.putExtra("KeypadViewType", mKeypadViewType);
				appIntent.putExtra("edit_xcsurl", mURL);
			startActivityForResult(appIntent, 0);
		}
		else if(view.getId() == R.id.e2e_button){
			Intent appIntent = new Intent(this, XKSE2ETest.class);
				appIntent.putExtra("KeypadType", mKeypadType);
				appIntent.putExtra("KeypadViewType", mKeypadViewType);
				appIntent.putExtra("edit_xcsurl", mURL);
			startActivityForResult(appIntent, 0);
		}
		else if(view.getId() == R.id.e2e_webview_button){
			Intent appIntent = new Intent(this, XKSE2EWebViewTest.class);
				appIntent.putExtra("KeypadType", mKeypadType);
				appIntent.putExtra("KeypadViewType", mKeypadViewType);
				appIntent.putExtra("edit_xcsurl", mURL);
			startActivityForResult(appIntent, 0);
		}
	}
	
	/** 백버튼의 기능 처리
	 * 종료 여부 확인을 위한 dialog 표시
	 *  
	 */
	@Override
	public void onBackPressed() {
		// The dialog simply closes on No. Yes runs destroy_2, which ends the whole app and not
		// just this activity.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.demo_select_exit_confirm))
		.setPositiveButton(getString(R.string.demo_select_exit_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				destroy_2();
			}
		})
		.setNegativeButton(getString(R.string.demo_select_exit_no), null)
		.show();
	}
	
	
	/**
	 * The release has to come first because killProcess ends this process, so no code after it
	 * runs.
	 */
	private void destroy_2(){
  	    Log.d("XecureKeyPad", " Destroy ___________________________");
  	    XKCoreWrapperToJni.releaseLibrary();
  	    
  	    android.os.Process.killProcess(android.os.Process.myPid());
    }

	/** 키패드의 선택 처리
	 * 키패드 선택을 위한 라디오 버튼 선택 처리
	 *  
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One listener serves both groups, so they are told apart by identity. An unknown
		// checkedId, such as -1 when a group is cleared, leaves the current value unchanged.
		if(group == mXKpadTypeSelect){
			if(checkedId == R.id.keypadType_qwerty){
				mKeypadType = "qwertysmart";
			}
			else if(checkedId == R.id.keypadType_number){
				mKeypadType = "number";
			}
		}else if(group == mXKpadViewTypeSelect){
			if(checkedId == R.id.keypadViewType_full)
				mKeypadViewType = 1;
			else if(checkedId == R.id.keypadViewType_normal)
				mKeypadViewType = 0;
		}
	}
}
