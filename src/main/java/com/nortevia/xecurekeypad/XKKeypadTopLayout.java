/*
 * Builds the strip shown above the keypad. initKeypadTopLayout creates the previous and next image
 * buttons, a centred image holder and a timer text, and it must run before any other method that
 * touches them, because every child field is null until then. The previous and next setters wire a
 * button so that a tap moves focus to another EditText in the caller activity and then finishes
 * the keypad activity. resizeKeypadTopLayout fixes the strip height, and refreshSessionTimer
 * drives a per-second countdown shown in the timer text.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class XKKeypadTopLayout extends LinearLayout{

	/**
	 * Holds mInputImageView and takes most of the row's width through the weight of 8 it gets in
	 * initKeypadTopLayout.
	 */
	private LinearLayout mImageViewLayout = null;
	private ImageButton mPreviousButton = null;
	private ImageButton mNextButton = null;
	private ImageView mInputImageView = null;
	private TextView mTimerTextView = null;

	/**
	 * Created on the first refreshSessionTimer call and reused after that; it is null until then.
	 */
	private RestTimeCountDownTimer mSessionTimer = null;
	private Context mContext = null;
	/**
	 * Set once in initKeypadTopLayout when the inflated height is anything other than
	 * WRAP_CONTENT, so that resizeKeypadTopLayout keeps that height instead of computing one.
	 */
	private boolean mUseDefineHeight = false;
				
	public XKKeypadTopLayout(Context aContext) {
		super(aContext);
		mContext = aContext;
	}

	public XKKeypadTopLayout(Context aContext, AttributeSet aAttributeSet) {
		super(aContext, aAttributeSet);
		mContext = aContext;
	}
	
	/**
	 * Enables the previous button, which initKeypadTopLayout left disabled, so that a tap focuses
	 * aEditText and then finishes aCurrentActivity. The class-name test takes the last
	 * dot-separated part of getClass().toString(), so "class android.widget.EditText" gives
	 * "EditText". Only a class with exactly that simple name gets the listener that forces the
	 * caller's soft keyboard open; subclasses such as XKEditText keep their own focus handling.
	 */
	private void setOnClickPreviousButton(final Activity aCurrentActivity, final Activity aCallerActivity, final EditText aEditText){
		
		mPreviousButton.setClickable(true);
		mPreviousButton.setEnabled(true);
		mPreviousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String aSplitStringArray[] = aEditText.getClass().toString().split("\\.");
				String aClassName = aSplitStringArray[aSplitStringArray.length-1];
				
				aEditText.setFocusableInTouchMode(true);
				aEditText.setFocusable(true);
				if(aClassName.equals("EditText") == true){
					aEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							aCallerActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							InputMethodManager imm = (InputMethodManager) aCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(v, 0);
						}
					});
				}
				
				// Focus is requested before finishing, so a focus listener installed above runs
				// and asks the caller's input method to show the soft keyboard.
				aEditText.requestFocus();
				aCurrentActivity.finish();
			}
		});
	}
	
	/**
	 * Looks the target up inside aView, which covers fields in an included view; the overload
	 * below searches the whole caller activity. The cast needs the id to name an EditText or a
	 * subclass, and an unknown id only fails later, when the button is tapped.
	 */
	public void setPreviousButtonEvent(Activity aCurrentActivity, Activity aCallerActivity, View aView, int aPreviousEditTextID){			
		EditText aEditText = (EditText)aView.findViewById(aPreviousEditTextID);
		setOnClickPreviousButton(aCurrentActivity, aCallerActivity, aEditText);
	}
	
	public void setPreviousButtonEvent(Activity aCurrentActivity, Activity aCallerActivity, int aPreviousEditTextID){
		EditText aEditText = (EditText)aCallerActivity.findViewById(aPreviousEditTextID);				
		setOnClickPreviousButton(aCurrentActivity, aCallerActivity, aEditText);
	}
	
	/**
	 * Follows the same flow as the previous button: it enables mNextButton, and a tap focuses
	 * aEditText, forces the soft keyboard only for a plain EditText, then finishes
	 * aCurrentActivity.
	 */
	private void setOnClickNextButton(final Activity aCurrentActivity, final Activity aCallerActivity, final EditText aEditText){
		
		mNextButton.setClickable(true);
		mNextButton.setEnabled(true);
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String aSplitStringArray[] = aEditText.getClass().toString().split("\\.");
				String aClassName = aSplitStringArray[aSplitStringArray.length-1];
				
				aEditText.setFocusableInTouchMode(true);
				aEditText.setFocusable(true);
				if(aClassName.equals("EditText") == true){
					aEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							aCallerActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							InputMethodManager imm = (InputMethodManager) aCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(v, 0);					
						}
					});
				}
				
				aEditText.requestFocus();
				aCurrentActivity.finish();
			}
		});
	}
	
	/**
	 * Searches aView for the next field; the overload below searches the caller activity instead.
	 */
	public void setNextButtonEvent(Activity aCurrentActivity, Activity aCallerActivity, View aView, int aNextEditTextID){
		EditText aEditText = (EditText)aView.findViewById(aNextEditTextID);						
		setOnClickNextButton(aCurrentActivity, aCallerActivity, aEditText);
	}
	
	public void setNextButtonEvent(Activity aCurrentActivity, Activity aCallerActivity, int aNextEditTextID){
		EditText aEditText = (EditText)aCallerActivity.findViewById(aNextEditTextID);						
		setOnClickNextButton(aCurrentActivity, aCallerActivity, aEditText);
	}
	
	public TextView getTimerTextView(){
		return mTimerTextView;
	}
	
	public ImageView getInputImageView(){
		return mInputImageView;
	}
	
	public ImageButton getPreviousButton(){
		return mPreviousButton;
	}
	
	public ImageButton getNextButton(){
		return mNextButton;
	}
	
	/**
	 * INVISIBLE keeps the buttons' space in the row, so the image holder and the timer do not
	 * shift.
	 */
	public void setButtonInvisible(){
		mPreviousButton.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only swaps the drawable; the button stays non-clickable because initKeypadTopLayout disabled
	 * it and no event setter enabled it.
	 */
	public void setPreviousButtonDisable(){
		mPreviousButton.setBackgroundResource(
				mContext.getResources().getIdentifier(
						"prev_button_disable", "drawable", mContext.getPackageName()));
	}
	
	public void setNextButtonDisable(){
		mNextButton.setBackgroundResource(
				mContext.getResources().getIdentifier(
						"next_button_disable", "drawable", mContext.getPackageName()));
	}
   	
	/**
	 * The strip must sit directly inside a RelativeLayout, or the cast throws ClassCastException;
	 * aKeypadID is the id of the keypad view to place it above.
	 */
	public void setAboveKeypad(int aKeypadID){
		RelativeLayout.LayoutParams aLayoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
		aLayoutParams.addRule(RelativeLayout.ABOVE, aKeypadID);
		setLayoutParams(aLayoutParams);
	}
	
	/**
	 * Must run after inflation has attached layout params, because getLayoutParams() is read first
	 * and a null value would throw here.
	 */
	public void initKeypadTopLayout(){
		
		if(getLayoutParams().height != LayoutParams.WRAP_CONTENT){
			mUseDefineHeight = true;
		}
		
		mPreviousButton = new ImageButton(mContext);
		mNextButton = new ImageButton(mContext);

		// Both buttons share one params object: a fixed width of 50 px and a weight of 1 each,
		// against a weight of 8 for the image holder, so the buttons get a small share of the
		// spare width.
		LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(50, LayoutParams.MATCH_PARENT, 1.0f);
		
		mPreviousButton.setLayoutParams(aLayoutParams);
		mPreviousButton.setAdjustViewBounds(true);
		mPreviousButton.setBackgroundResource(
				mContext.getResources().getIdentifier(
						"prev_button", "drawable", mContext.getPackageName()));
		mPreviousButton.setPadding(0, 0, 0, 0);
		// The buttons start disabled, and only setOnClickPreviousButton and setOnClickNextButton
		// enable them.
		mPreviousButton.setClickable(false);
		mPreviousButton.setEnabled(false);

		mNextButton.setLayoutParams(aLayoutParams);
		mNextButton.setAdjustViewBounds(true);
		mNextButton.setBackgroundResource(
				mContext.getResources().getIdentifier(
						"next_button", "drawable", mContext.getPackageName()));
		mNextButton.setPadding(0, 0, 0, 0);
		mNextButton.setClickable(false);
		mNextButton.setEnabled(false);
		
		// The order in which children are added sets the row order: previous, next, the image
		// holder, then the timer.
		addView(mPreviousButton);
		addView(mNextButton);
		
		mInputImageView = new ImageView(mContext);
		LinearLayout.LayoutParams aLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mInputImageView.setLayoutParams(aLayoutParams1);
		
		mImageViewLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams aLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 8.0f);
		mImageViewLayout.setGravity(Gravity.CENTER);
		mImageViewLayout.setLayoutParams(aLayoutParams2);
		mImageViewLayout.addView(mInputImageView);
		addView(mImageViewLayout);
		
		mTimerTextView = new TextView(mContext);
		LinearLayout.LayoutParams aLayoutParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mTimerTextView.setLayoutParams(aLayoutParams3);
		mTimerTextView.setTextColor(Color.BLACK);
		mTimerTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		addView(mTimerTextView);
	}
	
	//Height is 7% of the display height when not defined in the layout
	public void resizeKeypadTopLayout(){
		
		// Integer maths truncates the height; for example, a 1920 px display gives 1920*7/100 =
		// 134 px. With a defined height, the same value is written back unchanged. A
		// NullPointerException, such as one from missing layout params, leaves the height
		// untouched.
		int aLayoutHeight = 0;
		ViewGroup.LayoutParams aLayoutParams = getLayoutParams();
		try {
			if(mUseDefineHeight == false){
				aLayoutHeight = (mContext.getResources().getDisplayMetrics().heightPixels * 7) / 100;
			} else {
				aLayoutHeight = aLayoutParams.height;
			}
			aLayoutParams.height = aLayoutHeight;
			setLayoutParams(aLayoutParams);
		} catch (NullPointerException e) {
	
		}
	}

	/**
	 * aStartTime is in seconds and becomes milliseconds here, with a 1 s tick. The timer is built
	 * only on the first call, so later calls cancel and restart that same timer, whose duration
	 * was fixed by the first call.
	 */
	public void refreshSessionTimer(int aStartTime){
		if (mSessionTimer != null) {
			mSessionTimer.cancel();
		}else{
			mSessionTimer = new RestTimeCountDownTimer(aStartTime*1000, 1000);
		}
		mSessionTimer.start();
	}
	
	/**
	 * Cancels without clearing the field, so a later refreshSessionTimer restarts the same timer.
	 */
	public void endSessionTimer() {
		if (mSessionTimer != null) {
			mSessionTimer.cancel();
		}
	}

	private class RestTimeCountDownTimer extends CountDownTimer {

		public RestTimeCountDownTimer(long aStartTime, long aInterval) {
			super(aStartTime, aInterval);
		}

		@Override
		public void onFinish() {
			// Replaces the countdown with a fixed expiry message once the time has run out.
			mTimerTextView.setText("보안 세션 만료");
		}

		@Override
		public void onTick(long aCurrentSecond) {

			String aRestTime = new String();
			int aMinutes, aSeconds;
			// For example, 65000 ms gives 65 s, which is 1 minute and 5 seconds, shown as "1 : 05"
			// after the prefix. 9000 ms gives 0 minutes, shown as "09" followed by the seconds
			// unit.
			aSeconds = (int) (aCurrentSecond / 1000);
			aMinutes = aSeconds / 60;
			aSeconds = aSeconds % 60;

			aRestTime = aRestTime + "보안 세션 ";
			if (aMinutes != 0) {
				aRestTime = aRestTime + aMinutes + " : ";

				if (aSeconds < 10)
					aRestTime = aRestTime + "0" + aSeconds;
				else
					aRestTime = aRestTime + aSeconds;
			}
			else {
				if (aSeconds < 10)
					aRestTime = aRestTime + "0" + aSeconds + "초";
				else
					aRestTime = aRestTime + aSeconds + "초";
			}
			mTimerTextView.setText(aRestTime);
		}
	}
}
