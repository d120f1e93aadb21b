/*
 * Shows a full-screen secure keypad, numeric or QWERTY, for an XKEditText handed over in an
 * XKParcelableParams intent extra. onCreate copies the caller's window flags plus FLAG_SECURE,
 * keeps the system keyboard hidden, applies subtitle, background and previous/next buttons, then
 * starts XKKeypadIndexTask to build the key index off the UI thread. On success the task calls
 * popUpKeyPad, which wires the keypad view to the edit text, core wrapper and the XKKeypad built
 * by makeXKKeypad; on failure or cancel the activity finishes with MakeIndexError. After the task
 * completes, a configuration change rebuilds the keypad by reading the index already stored in the
 * core wrapper instead of making a new one.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XKKeypadFullView extends Activity{

	/********************************************** 상숫값 **********************************************/
	private final int QWERTY_KEYPAD_KEY_COUNT = 95;
	
	/**
	 * Length of the index array for keypad type 0.
	 */
	private final int NUMBER_KEYPAD_KEY_COUNT = 10;
	/****************************************************************************************************/

	/********************************************** 변숫값 **********************************************/
	private int mKeypadType = 0;
	/**
	 * Set once, in onConfigurationChanged after the task has finished, and never reset; it
	 * switches makeXKKeypad from making a new index to reading the stored one.
	 */
	private boolean mConfigurationChanged = false;
	/**
	 * Set at the end of onPostExecute, on success or failure; configuration changes arriving
	 * earlier do not rebuild the keypad.
	 */
	private boolean mAsyncTaskComplete = false;
	
	private Activity mCaller = null;
	
	private Drawable mBlankLogoImage = null;
	
	private EditText mDummyText = null;
	private XKEditText mXKEditText = null;
	private KeyboardView mKeyboardView = null;
	private XKKeypad mXKKeypad = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	
	private XKCoreWrapper mXKCoreWrapper = null;
	
	/****************************************************************************************************/
	
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// The extra is used without a null check, so launching without it fails on the next line.
		XKParcelableParams aXKParcelableParams = (XKParcelableParams) intent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);
		
		mCaller = aXKParcelableParams.getActivity();
		
		// Only the flags are taken from the caller's window; every other attribute comes from a
		// fresh LayoutParams.
		WindowManager.LayoutParams aCallerLayoutParams = mCaller.getWindow().getAttributes();
		WindowManager.LayoutParams aLayoutParams = new WindowManager.LayoutParams();
		
		/********************************************** 캡쳐 방지 **********************************************/
		aLayoutParams.flags = aCallerLayoutParams.flags;
		aLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
		getWindow().setAttributes(aLayoutParams);
		/********************************************************************************************************/
		
		setContentView(getResources().getIdentifier("xk_keypad_fullview_activity", "layout", getPackageName()));
		
		// The edit text and core wrapper come from the caller and are shared with the keypad
		// interface and keypad view, so input reaches the caller's field directly.
		mXKEditText = aXKParcelableParams.getXKEditText();
		mXKCoreWrapper = aXKParcelableParams.getXKCoreWrapper();

		mBlankLogoImage = aXKParcelableParams.getBlankLogoImage();
		
		mKeypadType = mXKEditText.getKeypadType();
		
		/****************************** 더미 EditText 생성 ******************************/
		mDummyText = (EditText)findViewById(getResources().getIdentifier("xk_keypad_fullview_edittext", "id", getPackageName()));
		// The dummy field is disabled and passed to the keypad view alongside the XKEditText.
		mDummyText.setEnabled(false);
		
		// Hiding the soft input both by window mode and through InputMethodManager keeps the
		// system keyboard from appearing over the secure keypad.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		InputMethodManager SoftKeypadManager = (InputMethodManager)super.getSystemService(INPUT_METHOD_SERVICE);
		SoftKeypadManager.hideSoftInputFromWindow(mDummyText.getWindowToken(), 0);
		/********************************************************************************/
		
		/****************************** 키패드 SubTitle 설정 ******************************/
		String aSubTitle = mXKEditText.getSubTitle();
		// A null or empty subtitle leaves the text view as the layout defines it.
		if(aSubTitle != null && aSubTitle.length() > 0)
		{
			TextView aSubTitleTextView = (TextView)findViewById(getResources().getIdentifier("xk_keypad_fullview_subtitle", "id", getPackageName()));
			aSubTitleTextView.setText(aSubTitle);
		}
		/**********************************************************************************/

		/****************************** 키패드 Background 설정 ******************************/
		int aBackgroundID = mXKEditText.getBackgroundID();
		// A background ID of 0 means no custom background.
		if(aBackgroundID != 0)
		{
			Drawable aBackgroundImage = this.getResources().getDrawable(aBackgroundID);
			
			// An alpha of -1 or lower keeps the drawable's own alpha.
			if(mXKEditText.getBackgroundAlpha() > -1)
				aBackgroundImage.setAlpha(mXKEditText.getBackgroundAlpha());
			
			LinearLayout aBackgroundLayout = (LinearLayout)findViewById(getResources().getIdentifier("xk_keypad_fullview_layout", "id", getPackageName()));
			
			aBackgroundLayout.setBackgroundDrawable(aBackgroundImage);
		}
		/**********************************************************************************/
		
		/****************************** 입력 필드간 이동 버튼 처리 ******************************/
  		mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName()));
		// The top bar is optional; when the layout has none, popUpKeyPad and showXKKeypad skip it.
		if(mKeypadTopViewLayout != null)
		{
			mKeypadTopViewLayout.initKeypadTopLayout();
			
			View aViewIncludeEditText = mXKEditText.getViewIncludeEditText();
			
			int aNextFocusUpID = mXKEditText.getNextFocusUpId();
			int aNextFocusDownID = mXKEditText.getNextFocusDownId(); 
			
			// A focus ID of -1 means there is no neighbouring field, so the button is disabled;
			// otherwise the lookup goes through the containing view when one is given, else
			// through the caller activity.
			if(aNextFocusUpID != -1)
			{
				if(aViewIncludeEditText != null)
					mKeypadTopViewLayout.setPreviousButtonEvent(this, mCaller, aViewIncludeEditText, aNextFocusUpID);
				else
					mKeypadTopViewLayout.setPreviousButtonEvent(this, mCaller, aNextFocusUpID);
			}
			else
				mKeypadTopViewLayout.setPreviousButtonDisable();
			
			if(aNextFocusDownID != -1)
			{
				if(aViewIncludeEditText != null)
					mKeypadTopViewLayout.setNextButtonEvent(this, mCaller, aViewIncludeEditText, aNextFocusDownID);
				else
					mKeypadTopViewLayout.setNextButtonEvent(this, mCaller, aNextFocusDownID);
			}
			else
				mKeypadTopViewLayout.setNextButtonDisable();
		}
		/********************************************************************************************/
		
		XKKeypadIndexTask aXKKeypadIndexTask = new XKKeypadIndexTask();
		
		// From API 11 execute() runs tasks one at a time on a shared serial executor, so the
		// thread pool is chosen to avoid waiting behind other tasks.
		if(Build.VERSION.SDK_INT >= 11) // 3.0 (Honeycomb)
			aXKKeypadIndexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			aXKKeypadIndexTask.execute();
	}
	
	/********************************************** 보안 키패드 생성 **********************************************/
	private int makeXKKeypad()
	{
		// Runs in doInBackground the first time and on the UI thread after a configuration change;
		// returns 0 on success and the interface's -1 when the index string is missing or too
		// short.
		int aResult = 0;
		int aKeypadXmlResourceID = 0;
		
		int aNewIndexLength = 0;
		
		XKKeypadInterface aXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		
		if(mKeypadType == 0)
		{
			aNewIndexLength = NUMBER_KEYPAD_KEY_COUNT;
			aKeypadXmlResourceID = getResources().getIdentifier("xk_keypad_number", "xml", getPackageName());
		}
		else if(mKeypadType == 1)
		{
			aNewIndexLength = QWERTY_KEYPAD_KEY_COUNT;
			aKeypadXmlResourceID = getResources().getIdentifier("xk_keypad_qwerty", "xml", getPackageName());
		}
		
		// For example, type 0 gives an array of 10 slots filled in order from the comma-separated
		// index string.
		int[] aNewIndex = new int[aNewIndexLength];
		
		// A non-null E2E URL selects the E2E variants of both index calls.
		String aE2EURL = mXKEditText.getE2EURL();
		
		// After a rotation the stored index is read back so the keys keep their shuffled
		// positions; the make calls clear the stored index first and create a new one.
		if(mConfigurationChanged)
		{
			if(aE2EURL != null)
				aResult = aXKKeypadInterface.getIndexE2E(aNewIndex, aNewIndexLength);
			else
				aResult = aXKKeypadInterface.getIndex(aNewIndex, aNewIndexLength);
		}
		else
		{
			if(aE2EURL != null)
				aResult = aXKKeypadInterface.makeIndexE2E(aNewIndex, aNewIndexLength, mKeypadType, aE2EURL);
			else
				aResult = aXKKeypadInterface.makeIndex(aNewIndex, aNewIndexLength, mKeypadType); 
		}
		
		// The keypad is built even when aResult is non-zero; callers check the result and finish
		// instead of showing it.
		mXKKeypad = new XKKeypad(this, aKeypadXmlResourceID);
		
		mXKKeypad.setXKKeypadInterface(aXKKeypadInterface);
		mXKKeypad.setKeyIndex(aNewIndex, mKeypadType);
		
		return aResult;
	}
	/**************************************************************************************************************/
	
	/********************************************** 보안 키패드 팝업 **********************************************/
	private void popUpKeyPad()
	{
		int aKeypadViewIdentifier = 0;
		
		// The first time the keypad was already built by the task; after a configuration change it
		// is rebuilt here on the UI thread.
		if(mConfigurationChanged)
		{
			int aResult = makeXKKeypad();
			
			if(aResult != 0)
			{
				// The original intent is returned with the error code so the caller sees
				// MakeIndexError.
				Intent aIntent = this.getIntent();
	            this.setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
	            
	            finish();
	            return;
			}
		}
		
		if(mKeypadType == 0)
		{
			aKeypadViewIdentifier = getResources().getIdentifier("xk_number_keypad_view", "id", getPackageName());
			// The keypad view is looked up in the current content view and receives the shared
			// edit text, wrapper, logo image and the freshly built keyboard before startKeypad.
			mKeyboardView = (XKNumberKeypadView)findViewById(aKeypadViewIdentifier);
			
			((XKNumberKeypadView)mKeyboardView).setEnabled(true);
			((XKNumberKeypadView)mKeyboardView).setXKEditText(mXKEditText, mDummyText);
			((XKNumberKeypadView)mKeyboardView).setXKCoreWrapper(mXKCoreWrapper);
			((XKNumberKeypadView)mKeyboardView).setBlankLogoImage(mBlankLogoImage);
			((XKNumberKeypadView)mKeyboardView).setConfigurationChanged(mConfigurationChanged);
			((XKNumberKeypadView)mKeyboardView).setKeyboard(mXKKeypad);
			
			((XKNumberKeypadView)mKeyboardView).startKeypad();
		}
		else if(mKeypadType == 1)
		{
			aKeypadViewIdentifier = getResources().getIdentifier("xk_qwerty_keypad_view", "id", getPackageName());
			mKeyboardView = (XKQwertyKeypadView)findViewById(aKeypadViewIdentifier);
			
			((XKQwertyKeypadView)mKeyboardView).setEnabled(true);
			((XKQwertyKeypadView)mKeyboardView).setXKEditText(mXKEditText, mDummyText);
			((XKQwertyKeypadView)mKeyboardView).setXKCoreWrapper(mXKCoreWrapper);
			((XKQwertyKeypadView)mKeyboardView).setBlankLogoImage(mBlankLogoImage);
			((XKQwertyKeypadView)mKeyboardView).setConfigurationChanged(mConfigurationChanged);
			((XKQwertyKeypadView)mKeyboardView).setKeyboard(mXKKeypad);
			
			((XKQwertyKeypadView)mKeyboardView).startKeypad();
		}
		
		if(mKeypadTopViewLayout != null)
		{
			// Anchors the top bar above whichever keypad view was chosen; with an unknown type the
			// identifier stays 0.
			mKeypadTopViewLayout.setAboveKeypad(aKeypadViewIdentifier);
			mKeypadTopViewLayout.resizeKeypadTopLayout();
		}

		showXKKeypad();
	}
	
	private void showXKKeypad()
	{
		// Both the top bar and the keypad view are made visible and enabled together.
		if(mKeypadTopViewLayout != null)
		{
			mKeypadTopViewLayout.setVisibility(View.VISIBLE);
			mKeypadTopViewLayout.setEnabled(true);
		}
		
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
	}
	/**************************************************************************************************************/
	
	/********************************************** 보안 키패드 종료 **********************************************/
	@Override
	public void finish()
	{
		// Every exit path, including error and cancel paths, returns focus to the caller's edit
		// text first.
		mXKEditText.setFocus();
		super.finish();
	}
	
	/* Back 버튼 처리: 입력 내용과 인덱스를 초기화한 뒤 종료한다. */
	@Override
	public void onBackPressed()
	{
		// No result is set here, so the caller receives the default RESULT_CANCELED.
		mXKEditText.setText("");
		mXKCoreWrapper.clearIndex();
		
		finish();
	}
	/**************************************************************************************************************/

	/********************************************** 현재 Layout 설정 확인 **********************************************/
	/* 인덱스 생성이 끝난 뒤 설정이 바뀌면 키패드를 다시 띄운다. */
	@Override
	public void onConfigurationChanged(Configuration aNewConfig)
	{
		// Android calls this instead of recreating the activity only for changes the manifest
		// declares as handled.
		if(mAsyncTaskComplete)
		{
			mConfigurationChanged = true;
			popUpKeyPad();
		}
		
		super.onConfigurationChanged(aNewConfig);
	}
	/******************************************************************************************************************/
	
	/********************************************** 키패드 인덱스 생성 Task **********************************************/
	private class XKKeypadIndexTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Indeterminate progress shown while the index is built; it can be dismissed with back but
		 * not by touching outside it.
		 */
		private ProgressDialog mProgressDialog = null;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(XKKeypadFullView.this);
			mProgressDialog.setMessage("보안키패드를 생성중입니다");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
			// Cancelling the dialog cancels the task with interruption, so onCancelled runs
			// instead of onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface aDialog)
				{
					aDialog.dismiss();
					XKKeypadIndexTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... aParams)
		{
			// Runs on a worker thread; the built keypad is stored in mXKKeypad for popUpKeyPad to
			// use on the UI thread.
			return makeXKKeypad();
		}

		@Override
		protected void onPostExecute(Integer aResult)
		{
			// 0 is the only success value returned by makeXKKeypad.
			if(aResult.intValue() == 0)
			{
				/********************************************** 키패드 팝업 **********************************************/
				popUpKeyPad();
				/*********************************************************************************************************/
			}
			else
			{
				Intent aIntent = XKKeypadFullView.this.getIntent();
				XKKeypadFullView.this.setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
				XKKeypadFullView.this.finish();
			}
			
			// The dialog is dismissed after the keypad is shown, and completion is recorded even
			// on failure.
			mProgressDialog.dismiss();
			mAsyncTaskComplete = true;
			super.onPostExecute(aResult);
		}
		
		@Override
		protected void onCancelled()
		{
			// Dismisses the dialog, then finishes with MakeIndexError, the same result as a failed
			// index build.
			mProgressDialog.dismiss();
			cancel(true);
			
			Intent aIntent = XKKeypadFullView.this.getIntent();
	        XKKeypadFullView.this.setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
	        XKKeypadFullView.this.finish();
	        
			super.onCancelled();
		}
	}
	/********************************************************************************************************************/
}
