/*
 * Shows a numeric keypad of ten digit keys and two blank keys, each drawn as a scaled image, and
 * passes each pressed key to XKKeypadInterface.getIndexData. The host calls the setters for the
 * edit field, core wrapper, frame parameters and blank logo, then calls startKeypad. startKeypad
 * looks up views and keys, draws the icons and installs the action listener, in that order. The
 * listener handles the close, refresh, delete and digit keys. A pressed digit shows its clicked
 * image in the top layout until a Timer task, posted back through a Handler, resets it after five
 * seconds. When the keypad view type is 1, a dummy EditText mirrors the input as asterisks, and
 * close, cancel and index failure each finish the hosting activity with a result.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XKNumberKeypadView extends KeyboardView {
	/**
	 * drawButtonImages reads ten digit keys plus two blank keys, twelve entries in all, so the key
	 * list from XKKeypad is expected to hold at least twelve keys.
	 */
	private final int NUMBER_KEYPAD_KEY_COUNT = 10;
	private final int NUMBER_KEYPAD_BLANK_COUNT = 2;
	
	private List<XKKey> mKeyButton = null;
	
	private XKKey mRefreshButton = null;
	private XKKey mDeleteButton = null;
	private XKKey mCloseButton = null;
	
	private ImageView mInputImageView = null;
	
	private Drawable mBlankLogoImage = null;
	private Activity mActivity = null;
	private XKEditText mXKEditText = null;
	private EditText mDummyEditText = null;
	/**
	 * Holds one asterisk per accepted digit for the dummy field in view type 1. Refresh and a long
	 * press on delete clear it, and delete removes one character.
	 */
	private StringBuffer mDummyBuffer = new StringBuffer();
	private Activity mCaller = null;
	private int mLayoutIdentifier = 0;
	
	private XKKeypadInterface mXKKeypadInterface = null;
	private XKCoreWrapper mXKCoreWrapper = null;	
	private XKKeypadResources mXKKeypadResources = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	/**
	 * Timer that resets the input image after five seconds. A new digit, close, cancel and detach
	 * each cancel and null any existing timer first.
	 */
	private Timer mInputKeyTimer = null;
	private String mE2EURL = null;
	/**
	 * When true, setKeypad skips refreshSessionTimer, so rebuilding the keypad leaves the session
	 * timer call to the earlier setup.
	 */
	private boolean mConfigurationChanged = false;
	
	/**
	 * Both constructors cast the context to Activity, so inflating this view with any other
	 * context throws ClassCastException.
	 */
	public XKNumberKeypadView(Context aContext, AttributeSet aAttributeSet) {
        super(aContext, aAttributeSet);
        
        mActivity = (Activity) aContext;
    }

    public XKNumberKeypadView(Context aContext, AttributeSet aAttributeSet, int aDefStyle) {
        super(aContext, aAttributeSet, aDefStyle);
        
        mActivity = (Activity) aContext;        
    }
    
	/**
	 * setKeypad creates the resources and key references that drawButtonImages and the listener
	 * read, so the setters must be called before this.
	 */
	public void startKeypad(){
		setKeypad();
		drawButtonImages();
		setOnKeyboardActionListener();
	}

	/**
	 * The layout id and caller are used only on close in view type 0, to reset that frame to full
	 * size at the top.
	 */
	public void setXKFrameParam(int aLayoutIdentifier, Activity aCaller){
		mLayoutIdentifier = aLayoutIdentifier;
		mCaller = aCaller;
	}	
	
	public void setXKEditText(XKEditText aXKEditText){
		mXKEditText = aXKEditText;
	}
	
	/**
	 * Use this overload for view type 1, because refresh, delete, digit and long-press handling
	 * write to the dummy EditText in that mode.
	 */
	public void setXKEditText(XKEditText aXKEditText, EditText aDummyText){
		mXKEditText = aXKEditText;
		mDummyEditText = aDummyText;
	}
	
	public void setXKCoreWrapper(XKCoreWrapper aXKCoreWrapper){
		mXKCoreWrapper = aXKCoreWrapper;
	}
	
	public void setConfigurationChanged(boolean aConfigurationChanged){
		mConfigurationChanged = aConfigurationChanged;
	}
	
	public void setBlankLogoImage(Drawable aBlankLogoImage){
		mBlankLogoImage = aBlankLogoImage;
	}
	
	//Initializes the keypad data and looks up the keys
	private void setKeypad() {		
		mXKKeypadResources = new XKKeypadResources(mActivity);
		
		// setParentEditText is called here and again after each index rebuild in refreshIndex.
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.setParentEditText();	
		
		String aPackageName = mActivity.getPackageName();
		// The top layout is looked up by resource name and may be absent, so every later use of
		// mInputImageView first checks it for null.
		mKeypadTopViewLayout = (XKKeypadTopLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", aPackageName));
		
		if (mKeypadTopViewLayout != null) {
			mInputImageView = mKeypadTopViewLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}
		
		mKeyButton = new ArrayList<XKKey>();
		
		// View type 1 has its own cancel button in the layout, which routes to onCancel.
		if (mXKEditText.getKeypadViewType() == 1) {
			ImageButton aCancelButton = 
					(ImageButton) mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button","id", aPackageName));
			aCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					onCancel();
				}
			});
		}
		
		// A non-null E2E URL switches index building to makeIndexE2E and starts the session timer
		// from the core wrapper's session time.
		mE2EURL = mXKEditText.getE2EURL();
		if (mE2EURL != null) {
			if (mConfigurationChanged == false) {
				mKeypadTopViewLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
			}
		}
		
		// The keyboard set on this view is cast to XKKeypad, which supplies the key list and the
		// three function keys.
		XKKeypad aKeypad = (XKKeypad) this.getKeyboard();
		mKeyButton = aKeypad.getXKKeys();
		
		mDeleteButton	= aKeypad.getDeleteKey();
		mRefreshButton 	= aKeypad.getRefreshKey();
		mCloseButton	= aKeypad.getCloseKey();
	}
	
	// Rebuilds the key index; on failure the activity finishes with result 200000
	private void refreshIndex() {
		int aResult = 0;
		int [] aNewIndex = new int[NUMBER_KEYPAD_KEY_COUNT];
		
		if (mE2EURL != null) {
			// Both calls fill aNewIndex with ten entries starting at offset 0, and any nonzero
			// result is treated as failure below. The E2E path also refreshes the session timer.
			aResult = mXKKeypadInterface.makeIndexE2E(aNewIndex, NUMBER_KEYPAD_KEY_COUNT, 0, mE2EURL);
			mKeypadTopViewLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
		}
		else {
			aResult = mXKKeypadInterface.makeIndex(aNewIndex, NUMBER_KEYPAD_KEY_COUNT, 0);
		}
		
		mXKKeypadInterface.setParentEditText();
		
		// On failure the activity finishes with MakeIndexError, and the new index is never applied
		// to the keypad.
		if (aResult != 0) {
			Intent aIntent = mActivity.getIntent();
			mActivity.setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
			mActivity.finish();
			return;
		}
		
		XKKeypad aXKKeypad = (XKKeypad) this.getKeyboard();
		
		aXKKeypad.setXKKeypadInterface(mXKKeypadInterface);
		
		// setKeyIndex applies the new order, and the key list is then read again so that later
		// drawing uses it.
		aXKKeypad.setKeyIndex(aNewIndex, 0);
		mKeyButton = aXKKeypad.getXKKeys();
	}
	
	//Show buttons as images.
	private void drawButtonImages(){
		// aRealIndex counts only digit keys, so the n-th non-blank key gets image n wherever the
		// blanks fall. For example, if key 3 is blank, key 4 gets image 3.
		int aRealIndex = 0;
		final int[] aNumberImageIDs = mXKKeypadResources.getNumberImageIDs();
		final int[] aClickedNumberImageIDs = mXKKeypadResources.getClickedNumberImageIDs();
	
		for(int i = 0; i < NUMBER_KEYPAD_KEY_COUNT+NUMBER_KEYPAD_BLANK_COUNT; i++){
			// An index of -1 marks a blank key, drawn with the supplied logo, or else the default
			// blank image, for both icon and preview.
			if(mKeyButton.get(i).getIndex() == -1){
				Drawable aBlankImage;
				if(mBlankLogoImage != null) {
					aBlankImage = mBlankLogoImage;
				}
				else {
					aBlankImage = mActivity.getResources().getDrawable(mXKKeypadResources.getClickedBlankImageID());
				}
				
				mKeyButton.get(i).icon = resize(aBlankImage, mKeyButton.get(i).width, mKeyButton.get(i).height);
				mKeyButton.get(i).iconPreview = resize(aBlankImage, mKeyButton.get(i).width, mKeyButton.get(i).height);
			}
			else{
				mKeyButton.get(i).icon = 
						resize(mActivity.getResources().getDrawable(aNumberImageIDs[aRealIndex]), 
								mKeyButton.get(i).width, 
								mKeyButton.get(i).height);
								
				mKeyButton.get(i).iconPreview =
						resize(mActivity.getResources().getDrawable(aClickedNumberImageIDs[aRealIndex]), 
								mKeyButton.get(i).width, 
								mKeyButton.get(i).height);
				// The preview bounds start 10 pixels above the origin instead of at 0.
				mKeyButton.get(i).iconPreview.setBounds(0, -10, mKeyButton.get(i).iconPreview.getIntrinsicWidth(), mKeyButton.get(i).iconPreview.getIntrinsicHeight());

				// The unscaled clicked image is kept so that onKey can show it in the top input
				// image when this digit is pressed.
				mKeyButton.get(i).setClickedIcon(mActivity.getResources().getDrawable(aClickedNumberImageIDs[aRealIndex]));
				aRealIndex++;
			}
		}
		
		mRefreshButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getRefreshImageID()), mRefreshButton.width, mRefreshButton.height); 
		mDeleteButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getDeleteImageID()), mDeleteButton.width, mDeleteButton.height);
		mCloseButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getCloseImageID()), mCloseButton.width, mCloseButton.height);
	}
	
	// Check: the int value inside the array
	private boolean haveCodeInArray(int [] aCodeArray, int aValue) {
		// Returns false for an empty array. Every key test in this class matches a key's codes
		// against the primary code this way.
		boolean aHaveCode = false;

		for(int i = 0; i < aCodeArray.length; i++){
			if(aCodeArray[i] == aValue){
				aHaveCode = true;
				break;
			}
		}
		
		return aHaveCode;
	}
	
	/**
	 * Fits the bitmap inside width by height while keeping its aspect ratio, using the smaller
	 * ratio. For example, 100x50 into 80x80 gives ratios 0.8 and 1.6, so height becomes 50*0.8=40
	 * and the result is 80x40. A null image or bitmap returns null.
	 */
	private Drawable resize(Drawable image, int width, int height) {
		Drawable aResizedDrawable = null;
		
	    try {
		    Bitmap aBitmapImage = ((BitmapDrawable) image).getBitmap();
		    int aBitmapWidth = aBitmapImage.getWidth();
		    int aBitmapHeight = aBitmapImage.getHeight(); 
		    float aWidthRatio = (((float) width) / ((float) aBitmapWidth));
		    float aHeightRatio = (((float) height) / ((float) aBitmapHeight));
		    
		    if(aWidthRatio >= aHeightRatio){
		        width = (int) (((float) aBitmapWidth) * aHeightRatio);
		    }
		    else{
		        height = (int) (((float) aBitmapHeight) * aWidthRatio);
		    }
		    
	    	Bitmap aResizedBitmap = Bitmap.createScaledBitmap(aBitmapImage, width, height, false);
	    	aResizedDrawable = (Drawable) new BitmapDrawable(mActivity.getResources(), aResizedBitmap);
	    	} 
	    catch (NullPointerException e) {
	    }
		
	    return aResizedDrawable;
	}
	
	/**
	 * True when the screen layout matches the xlarge size, and onPress then turns off key
	 * previews.
	 */
	private boolean isTable (){
		boolean aIsTable = false;
		int aXLargeBit = Configuration.SCREENLAYOUT_SIZE_XLARGE;		
		
		if ((mActivity.getResources().getConfiguration().screenLayout & aXLargeBit) == aXLargeBit)
			aIsTable = true;
		else
			aIsTable = false;
		
		return aIsTable;
	}
	
	/**
	 * The empty body does not call super, so KeyboardView's own size-change handling is skipped.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		
	}

	@Override
	public void onDetachedFromWindow() {
		if (mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected boolean onLongPress(Keyboard.Key popupKey) {
		// A long press on delete clears all input at once: the dummy field, the top image and the
		// interface's index. The default long-press handling still runs afterward.
		if (haveCodeInArray(mDeleteButton.codes, popupKey.codes[0])) {
			if (mXKEditText.getKeypadViewType() == 1) {
				mDummyBuffer.setLength(0);
				mDummyEditText.setText(mDummyBuffer);
			}
			
			if (mKeypadTopViewLayout != null) {
				mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
			
			mXKKeypadInterface.clearIndex();
			invalidateAllKeys();
		}
		return super.onLongPress(popupKey);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Multi-touch events are refused, so only single-pointer touches reach the keyboard.
		if (me.getPointerCount() > 1) {
			return false;
		}
		
		return super.onTouchEvent(me);
	}
	
	private void setOnKeyboardActionListener() { 
		setOnKeyboardActionListener(new OnKeyboardActionListener() {
			//When you select a key.
			public void onKey(int aPrimaryCode, int [] keyCodes) {
		    	XKKey aSelectedKey = null;
		    	
		    	// The Handler is created on the thread that calls onKey, and the timer task uses
		    	// it to get back there from the Timer thread.
		    	final Handler aHandler = new Handler();		    	
				int aKeypadViewType = mXKEditText.getKeypadViewType();
				
		    	if(haveCodeInArray(mCloseButton.codes, aPrimaryCode)){			
		    		Intent aIntent = mActivity.getIntent();    		
		    		
		    		// In view type 0, the caller's frame is set to full size with no top margin
		    		// before the activity finishes.
		    		if (aKeypadViewType == 0) {
		    			FrameLayout.LayoutParams params =
			    			new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			    		params.gravity = Gravity.TOP;
			    		params.topMargin = 0;
			    		
		    			mCaller.findViewById(mLayoutIdentifier).setLayoutParams(params);
		    		}
		    		
		    		if (mE2EURL != null){
		    			mKeypadTopViewLayout.endSessionTimer();
		    		}
		    		
		    		if (mInputKeyTimer != null) {
		    			mInputKeyTimer.cancel();
		    			mInputKeyTimer.purge();
		    			mInputKeyTimer = null;
		    		}
		    		
		    		mActivity.setResult(Activity.RESULT_OK, aIntent);
		    		mActivity.finish();
		    		
		    		// finish does not return early from this method, so the keypad is still hidden
		    		// and its keys redrawn.
		    		hideXKKeyPad();
		    	}
		    	else if(haveCodeInArray(mRefreshButton.codes, aPrimaryCode)){
		    		if (aKeypadViewType == 1) {
						mDummyBuffer.setLength(0);
						mDummyEditText.setText(mDummyBuffer);
					}
		    		
		    		// setUseRefresh(true) is set before the rebuild. The images are redrawn
		    		// afterward to match the new key list.
		    		mXKCoreWrapper.setUseRefresh(true);
		    		refreshIndex();
		    		drawButtonImages();
		    		
		    		if (mKeypadTopViewLayout != null) {
		    			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		    		}
		    	}
		    	else if(haveCodeInArray(mDeleteButton.codes, aPrimaryCode)){
		    		if (aKeypadViewType == 1) {
		    			// Delete removes one asterisk, if there is one, and one index entry.
		    			int index = mDummyBuffer.length();
		    			if(index > 0){
		    				mDummyBuffer.deleteCharAt(index-1);
		    				mDummyEditText.setText(mDummyBuffer);
		    			}
		    		}
		    		
		    		mXKKeypadInterface.deleteIndex();
		    		
		    		if (mKeypadTopViewLayout != null) {
		    			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		    		}
		    	}
		    	else{
		    		int aKeypadMaxLength = mXKEditText.getKeypadMaxLength();
		    		// Input stops once the core wrapper's index count equals the edit field's max
		    		// length. For example, with a max of 6 the seventh digit is ignored.
		    		if(mXKCoreWrapper.getIndexCount() == aKeypadMaxLength){
		    			return;
		    		}
		    		
		    		for (int i = 0; i < mKeyButton.size(); i++) {
		    			if(haveCodeInArray(mKeyButton.get(i).codes, aPrimaryCode)){
		    				aSelectedKey = mKeyButton.get(i);
		    				break;
		    			}
		    		}
		    		
		    		// Blank keys (index -1) and codes that match no key return early and skip the
		    		// final invalidateAllKeys.
		    		if(aSelectedKey != null && aSelectedKey.getIndex() != -1){
		    			if (mInputKeyTimer != null) {
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}
		    			
		    			if (mKeypadTopViewLayout != null) {
		    				mInputImageView.setImageDrawable(aSelectedKey.getClickedIcon());
		    			}
		    					    			
		    			mXKKeypadInterface.getIndexData(aSelectedKey);
		    			
		    			mInputKeyTimer = new Timer(); 
		    			TimerTask aTimerTask = new TimerTask() {
							@Override
							public void run() {
								aHandler.post(new Runnable() {
									public void run() {
										if (mKeypadTopViewLayout != null) {
											mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
										}
										
						    			invalidateAllKeys();
									}
								});
							}
						};
						
						if (mInputKeyTimer != null && aTimerTask != null) {
							// After 5000 ms the task resets the input image and redraws the keys
							// on the Handler's thread. A digit pressed before then cancels this
							// timer and starts a new one.
							mInputKeyTimer.schedule(aTimerTask, 5000);
						}
						
						if (aKeypadViewType == 1) {
							mDummyBuffer.append("*");
							mDummyEditText.setText(mDummyBuffer);
						}
		    		}
		    		else {
		    			return;
		    		}
		    	}
		    	
		    	invalidateAllKeys();
		    }
			
		    //When user touched a button.
		    public void onPress(int aPrimaryCode) {
		    	// Previews are enabled only for digit keys on screens that isTable does not report
		    	// as xlarge. Function and blank keys turn them off, and a code matching no key
		    	// leaves the setting unchanged.
		    	XKKey aSelectedKey = null;
		    	
		    	if (haveCodeInArray(mCloseButton.codes, aPrimaryCode) ||
		    		haveCodeInArray(mRefreshButton.codes, aPrimaryCode) ||
		    		haveCodeInArray(mDeleteButton.codes, aPrimaryCode)) {
		    		
		    		setPreviewEnabled(false);
		    		return;
		    	}
		    	else {
		    		for (int i = 0; i < mKeyButton.size(); i++) {
		    			if(haveCodeInArray(mKeyButton.get(i).codes, aPrimaryCode)){
		    				aSelectedKey = mKeyButton.get(i);
		    				break;
		    			}
		    		}
		    	}
		    	
		    	if(aSelectedKey != null){
		    		if(aSelectedKey.getIndex() == -1){
		    			setPreviewEnabled(false);
			    		return;
		    		}
		    		
		    		if(isTable()){
		    			setPreviewEnabled(false);
			    		return;
		    		}
		    		
		    		setPreviewEnabled(true);
		    	}
		    }
		    
		    //Drag in Keypad.
		    public void swipeUp() { }
		    public void swipeRight() { }
		    public void swipeLeft() { }
		    public void swipeDown() { }
		    public void onText(CharSequence text) { }
		    public void onRelease(int primaryCode) { }
		});
	}
	
	/**
	 * Hides and disables both the top layout and this view, and returns focus to the edit field.
	 */
	private void hideXKKeyPad(){
		if (mKeypadTopViewLayout != null) {
			mKeypadTopViewLayout.setVisibility(View.INVISIBLE);
			mKeypadTopViewLayout.setEnabled(false);
		}
		
		mXKEditText.setFocus();
		
		this.setVisibility(View.GONE);
		this.setEnabled(false);
	}
	
	/**
	 * Clears the edit field and the index, then finishes with RESULT_CANCELED.
	 */
	private void onCancel() {
		if (mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		
		mXKEditText.setText("");
		mXKEditText.setFocus();

		mXKKeypadInterface.clearIndex();
		
		Intent aIntent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_CANCELED, aIntent);
		mActivity.finish();
	}
}
