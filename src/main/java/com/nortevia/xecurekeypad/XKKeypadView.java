/*
 * Shows the in-app keypad over a caller activity, which arrives through parcelable intent params.
 * onCreate copies the caller's window flags, sets up the optional top strip and starts
 * XKKeypadIndexTask, which builds the key index off the UI thread. onPostExecute then shows the
 * keypad, shifts the caller's layout up so the edit field stays visible above it, and re-applies
 * that shift on every layout pass of the caller. After that task has run, a configuration change
 * rebuilds the keypad on the UI thread. finish restores the caller layout and focus, and each
 * build failure sets the result MakeIndexError and finishes.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

public class XKKeypadView extends Activity{

    /**
     * These are the sizes of the key index array: one slot per key on the qwerty and number
     * keypads.
     */
    private final int QWERTY_KEYPAD_KEY_COUNT = 95;    
	private final int NUMBER_KEYPAD_KEY_COUNT =  10;

	private int 	 	 			mKeypadType         		= 0;
	private int 					mLayoutIdentifier       	= 0;
	/**
	 * False for the first build, which makes a new index. True after a configuration change, when
	 * makeXKKeypad calls the get* index methods and popUpKeyPad rebuilds the keypad itself.
	 */
	private boolean 				mConfigurationChanged   	= false;
	/**
	 * Set when the index task's onPostExecute ends, whether it succeeded or not; configuration
	 * changes before that point are not acted on.
	 */
	private boolean					mAsyncTaskComplete			= false;
	
	private Activity 				mCaller            			= null;  // Keypad를 소환한 액티비티
	private Drawable 				mBlankLogoImage    			= null;
	private XKEditText 				mXKEditText    				= null;
    private KeyboardView       		mKeyboardView   			= null;
    private XKKeypad 	    		mXKKeypad 		    		= null;
    private XKKeypadTopLayout       mKeypadTopViewLayout       	= null;
        
	private ViewGroup.MarginLayoutParams	mLayoutParams		= null;
	/**
	 * Registered on the caller layout's view tree in onPostExecute and removed in finish; it is
	 * null at all other times.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
	
	private XKCoreWrapper 			mXKCoreWrapper 				= null;

	protected void onCreate(Bundle aSavedInstanceState) {
		
		super.onCreate(aSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent aIntent = getIntent();
		XKParcelableParams aXKParcelableParams = (XKParcelableParams)aIntent.getParcelableExtra(XKConstants.XKKeypadParcelableParams);

		mCaller = aXKParcelableParams.getActivity();
		WindowManager.LayoutParams aCallerLayoutParams = mCaller.getWindow().getAttributes();
		WindowManager.LayoutParams aLayoutParams = new WindowManager.LayoutParams();
		// The keypad window starts from the caller's flags, then dims the caller at half strength
		// and adds FLAG_SECURE, which keeps the window's content out of screenshots and off
		// non-secure displays.
		aLayoutParams.flags = aCallerLayoutParams.flags;
		aLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SECURE;
		aLayoutParams.dimAmount = 0.5f;
		getWindow().setAttributes(aLayoutParams);
		
		int aLayoutID = getResources().getIdentifier("xk_keypad_view_activity", "layout", getPackageName());
		setContentView(aLayoutID);

		// The edit field supplies the keypad type (0 for the number layout, 1 for qwerty), the id
		// of the caller layout that is later shifted and restored, and the up and down focus ids
		// used by the strip's buttons.
		mXKEditText = aXKParcelableParams.getXKEditText();
		mXKCoreWrapper = aXKParcelableParams.getXKCoreWrapper();
		mBlankLogoImage = aXKParcelableParams.getBlankLogoImage();
		mKeypadType = mXKEditText.getKeypadType();
		mLayoutIdentifier 		= mXKEditText.getLayoutIdentifier();
	
		int aKeypadTopViewLayoutID = getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName());
		mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(aKeypadTopViewLayoutID);
		// The top strip is optional in the layout, so every later use of it checks for null.
		if(mKeypadTopViewLayout != null){
            
			mKeypadTopViewLayout.initKeypadTopLayout();
			
			View aViewIncludeEditText = mXKEditText.getViewIncludeEditText();
			int aNextFocusUpID = mXKEditText.getNextFocusUpId();
			int aNextFocusDownID = mXKEditText.getNextFocusDownId();
			// An id of -1 means there is no neighbouring field, so that button only gets its
			// disabled drawable and stays inert. If the edit field sits in an included view, the
			// target is looked up there; otherwise it is looked up in the whole caller activity.
			if(aNextFocusUpID != -1){
				if(aViewIncludeEditText != null) mKeypadTopViewLayout.setPreviousButtonEvent(this, mCaller, aViewIncludeEditText, aNextFocusUpID);
				else mKeypadTopViewLayout.setPreviousButtonEvent(this, mCaller, aNextFocusUpID);
			}else{
				mKeypadTopViewLayout.setPreviousButtonDisable();
			}
			
			if(aNextFocusDownID != -1){
				if(aViewIncludeEditText != null) mKeypadTopViewLayout.setNextButtonEvent(this, mCaller, aViewIncludeEditText, aNextFocusDownID);
				else mKeypadTopViewLayout.setNextButtonEvent(this, mCaller, aNextFocusDownID);
			}else{
				mKeypadTopViewLayout.setNextButtonDisable();
			}

		}
		
		// On Android 3.0 and later, run XKKeypadIndexTask on the thread pool executor
		XKKeypadIndexTask aXKKeypadIndexTask = new XKKeypadIndexTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			aXKKeypadIndexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			aXKKeypadIndexTask.execute();
		}
	}
	
	/**
	 * Builds the key index and the XKKeypad for the current type, then returns the index call's
	 * result, where 0 means success to its callers. Type 0 uses 10 slots and the number layout,
	 * and type 1 uses 95 slots and the qwerty layout; any other type leaves a length of 0 and a
	 * resource id of 0. A non-null E2E URL selects the E2E variants. It runs on the background
	 * thread for the first build and on the UI thread after a configuration change.
	 */
	private int makeXKKeypad() {
		
		int aResultIndex;
		
		int aNewIndexLength = 0;
		int aKeypadIdentifier = 0;
		XKKeypadInterface aXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		if (mKeypadType == 0) {
			aNewIndexLength = NUMBER_KEYPAD_KEY_COUNT;
			aKeypadIdentifier = getResources().getIdentifier("xk_keypad_number", "xml", getPackageName());
		} else if (mKeypadType == 1) {
			aNewIndexLength = QWERTY_KEYPAD_KEY_COUNT;
			aKeypadIdentifier = getResources().getIdentifier("xk_keypad_qwerty", "xml", getPackageName());
		}

		int[] aNewIndex = new int[aNewIndexLength];

		String aE2EURL = mXKEditText.getE2EURL();
		if (mConfigurationChanged) {
			if (aE2EURL != null) aResultIndex = aXKKeypadInterface.getIndexE2E(aNewIndex, aNewIndexLength);
			else aResultIndex = aXKKeypadInterface.getIndex(aNewIndex, aNewIndexLength);	
		} else {
			if (aE2EURL != null) aResultIndex = aXKKeypadInterface.makeIndexE2E(aNewIndex, aNewIndexLength, mKeypadType, aE2EURL);
			else aResultIndex = aXKKeypadInterface.makeIndex(aNewIndex, aNewIndexLength, mKeypadType);
		}

		mXKKeypad = new XKKeypad(this, aKeypadIdentifier);
		mXKKeypad.setXKKeypadInterface(aXKKeypadInterface);
		mXKKeypad.setKeyIndex(aNewIndex, mKeypadType);

		return aResultIndex;
	}

	private void popUpKeyPad() {
		
		int aKeypadViewIdentifier = 0;
		
		// On a configuration change the keypad is rebuilt first, and a non-zero result ends the
		// activity with MakeIndexError. On the first call, && short-circuits, because the index
		// task has already run makeXKKeypad.
		if (mConfigurationChanged == true && makeXKKeypad() != 0) {
			Intent aIntent = getIntent();
			setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
			finish();
			return;
		}
		// Types other than 0 and 1 leave mKeyboardView unset, and showXKKeypad and reSizeLayout
		// both dereference it.
		if (mKeypadType == 0) {
			aKeypadViewIdentifier = getResources().getIdentifier("xk_number_keypad_view", "id", getPackageName());
			mKeyboardView = (XKNumberKeypadView)this.findViewById(aKeypadViewIdentifier);
			((XKNumberKeypadView)mKeyboardView).setEnabled(true);
			((XKNumberKeypadView)mKeyboardView).setXKEditText(mXKEditText);
			((XKNumberKeypadView)mKeyboardView).setXKFrameParam(mLayoutIdentifier,mCaller);
			((XKNumberKeypadView)mKeyboardView).setXKCoreWrapper(mXKCoreWrapper);
			((XKNumberKeypadView)mKeyboardView).setBlankLogoImage(mBlankLogoImage);
			((XKNumberKeypadView)mKeyboardView).setConfigurationChanged(mConfigurationChanged);
			((XKNumberKeypadView)mKeyboardView).setKeyboard(mXKKeypad);						
			((XKNumberKeypadView)mKeyboardView).startKeypad();
		} else if (mKeypadType == 1) {
			aKeypadViewIdentifier = getResources().getIdentifier("xk_qwerty_keypad_view", "id", getPackageName());			
			mKeyboardView = (XKQwertyKeypadView)this.findViewById(aKeypadViewIdentifier);
			((XKQwertyKeypadView)mKeyboardView).setEnabled(true);
			((XKQwertyKeypadView)mKeyboardView).setXKEditText(mXKEditText);
			((XKQwertyKeypadView)mKeyboardView).setXKFrameParam(mLayoutIdentifier,mCaller);
			((XKQwertyKeypadView)mKeyboardView).setXKCoreWrapper(mXKCoreWrapper);
			((XKQwertyKeypadView)mKeyboardView).setBlankLogoImage(mBlankLogoImage);
			((XKQwertyKeypadView)mKeyboardView).setConfigurationChanged(mConfigurationChanged);
			((XKQwertyKeypadView)mKeyboardView).setKeyboard(mXKKeypad);
			((XKQwertyKeypadView)mKeyboardView).startKeypad();
		}

		// The strip needs the keypad view's id so it can be placed above the keypad in the
		// RelativeLayout, and it is sized afterwards.
		if(mKeypadTopViewLayout != null){
			mKeypadTopViewLayout.setAboveKeypad(aKeypadViewIdentifier);
			mKeypadTopViewLayout.resizeKeypadTopLayout();
		}
		
		showXKKeypad();
	}

	private void showXKKeypad(){
		if(mKeypadTopViewLayout != null){
			mKeypadTopViewLayout.setVisibility(View.VISIBLE);
			mKeypadTopViewLayout.setEnabled(true);
		}
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
	}
	
	/**
	 * Moves the caller's layout up when the keypad and top strip would cover the edit field. For
	 * example, a root of 1920 px, a keyboard of 800 and a strip of 134 leave 986 px. A field at y
	 * 1000 with a height of 100, bottom padding of 10 and a margin of 20 ends at 1134 after the
	 * +4, so aTopMargin is -148 and the layout moves up 148 px. A zero or positive margin leaves
	 * the layout where it is. The field's layout params must be MarginLayoutParams, or the cast
	 * throws.
	 */
	private void reSizeLayout(){
		
		int[] aXKEditTextLocation = new int[2];
		
		mXKEditText.getLocationInWindow(aXKEditTextLocation);
		mLayoutParams = (ViewGroup.MarginLayoutParams)mXKEditText.getLayoutParams();
		if(mLayoutParams != null){
			
			int aXKEditTextBottomMargin = mLayoutParams.bottomMargin;
			
			int aTopLayoutHeight=0;
			if(mKeypadTopViewLayout != null) aTopLayoutHeight=mKeypadTopViewLayout.getLayoutParams().height;
			
			int aCallerFrameViewSize = mCaller.getWindow().getDecorView().getRootView().getHeight() - mKeyboardView.getKeyboard().getHeight() - aTopLayoutHeight;
			int aKeyPadLocation=aXKEditTextLocation[1] + mXKEditText.getHeight() + mXKEditText.getPaddingBottom() + aXKEditTextBottomMargin + 4;
			int aTopMargin = aCallerFrameViewSize - aKeyPadLocation;
			if(aTopMargin<0){
				
				// layout() moves the view without changing its layout params, so a later layout
				// pass can undo the move; the global layout listener calls this method again for
				// that case.
				mCaller.findViewById(mLayoutIdentifier).layout(mCaller.findViewById(mLayoutIdentifier).getLeft(), mCaller.findViewById(mLayoutIdentifier).getTop()+aTopMargin, mCaller.findViewById(mLayoutIdentifier).getRight(), mCaller.findViewById(mLayoutIdentifier).getBottom()+aTopMargin);
			}
		}
	}
	
	@Override
	public void finish(){
		// Puts the caller layout back at top 0 with the root view's height, undoing any shift from
		// reSizeLayout, and returns focus to the edit field. This runs before the null checks
		// below, so mCaller and mXKEditText must already be set in onCreate.
		mCaller.findViewById(mLayoutIdentifier).layout(mCaller.findViewById(mLayoutIdentifier).getLeft(), 0, mCaller.findViewById(mLayoutIdentifier).getRight(), mCaller.getWindow().getDecorView().getRootView().getHeight());
		mXKEditText.setFocus();
		
		if(mKeyboardView != null){
			mKeyboardView.setVisibility(View.INVISIBLE);
			mKeyboardView.setEnabled(false);
		}
		if(mKeypadTopViewLayout != null){
			mKeypadTopViewLayout.setVisibility(View.INVISIBLE);
			mKeypadTopViewLayout.setEnabled(false);
		}
		
		// Removing the listener stops further resizing of the caller layout once the keypad is
		// gone.
		if(mGlobalLayoutListener != null){
			mCaller.findViewById(mLayoutIdentifier).getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
			mGlobalLayoutListener = null;
		}
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// A back press drops the input: the field's text and the core wrapper's index are cleared
		// before the activity closes.
		mXKEditText.setText("");
		mXKCoreWrapper.clearIndex();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		// Nothing is rebuilt before the index task has finished; onPostExecute shows the keypad
		// when the task ends.
		if(mAsyncTaskComplete == true){
			mConfigurationChanged = true;
			popUpKeyPad();
		}
		super.onConfigurationChanged(aNewConfig);
	}

    /**
     * Runs makeXKKeypad in the background while an indeterminate progress dialog is shown. The
     * result decides whether the keypad appears or the activity ends with MakeIndexError.
     */
    private class XKKeypadIndexTask extends AsyncTask<Void, Void, Integer> {

    	private ProgressDialog mProgressDialog = null;
    	@Override
		protected void onPreExecute() {
			
			mProgressDialog = new ProgressDialog(XKKeypadView.this);
			mProgressDialog.setMessage("보안키패드를 생성중입니다");
			mProgressDialog.setIndeterminate(true);
			// Back can cancel the dialog, but a touch outside it cannot. Cancelling also cancels
			// the task, which leads to onCancelled and ends the activity.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {

					dialog.dismiss();
					cancel(true);
				}
			});
			
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return makeXKKeypad();
		}

		@Override
		protected void onPostExecute(Integer aResult) {

			// A result of 0 from makeXKKeypad means the index was built. popUpKeyPad has to run
			// before reSizeLayout, because the resize reads the keyboard height through
			// mKeyboardView.
			if (aResult == 0) {				
				popUpKeyPad();
				reSizeLayout();

				mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {		
					@Override
					public void onGlobalLayout() {
						// finish() removes the listener, and this check skips the shift once
						// finish() has disabled the view.
						if(mKeyboardView.isEnabled()==true)  //for disable in finish()
							reSizeLayout();
					}
				};
				mCaller.findViewById(mLayoutIdentifier).getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
			} else {	
				Intent intent = getIntent();
				setResult(XKConstants.XKKeypadError.MakeIndexError, intent);
				finish();
			}
			
			// The dialog is dismissed and mAsyncTaskComplete is set on both branches, so
			// configuration changes are handled from here on, even after a failure.
			mProgressDialog.dismiss();		
			mAsyncTaskComplete = true;
			super.onPostExecute(aResult);
		}
		
		@Override
		protected void onCancelled() {
			mProgressDialog.dismiss();
			this.cancel(true);

			// Reports MakeIndexError in the same way as a failed build, then closes the activity.
			Intent intent = getIntent();
			setResult(XKConstants.XKKeypadError.MakeIndexError, intent);
			finish();
			super.onCancelled();
		}
    }
}
