/*
 * Drives a secure on-screen QWERTY keypad that sits on an Android KeyboardView whose keyboard must
 * be an XKKeypad. The host calls the setters and then startKeypad, which binds the keys, draws
 * their images for the current shift and symbol mode, and installs the key listener. Key presses
 * do not produce characters here: character keys are handed to XKKeypadInterface, and the top
 * layout's image view briefly shows the pressed key. In view type 1 a dummy EditText mirrors one
 * asterisk per entry. Close, cancel and index errors end the host Activity with a result code.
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

public class XKQwertyKeypadView extends KeyboardView
{
	/**
	 * Slot counts for the keyboard's key list. Number mode uses slots 0..10 (10 digits plus 1
	 * blank) and character slots 11..41 (26 letters plus 5 blanks); symbol mode reuses slots 0..41
	 * (32 symbols plus 10 blanks).
	 */
	private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT	= 10;
	private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT	= 1;
	private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT	= 26;
	private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT	= 5;
	private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT	= 32;
	private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT	= 10;
	private final int QWERTY_KEYPAD_KEY_COUNT			= QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT;
	private final int QWERTY_KEYPAD_BLANK_COUNT			= QWERTY_KEYPAD_NUMBER_BLANK_COUNT + QWERTY_KEYPAD_QWERTY_BLANK_COUNT;
	/**
	 * Position of the space key in the key list, right after slot 41, the last character or symbol
	 * slot.
	 */
	private final int QWERTY_KEYPAD_SPACE_INDEX			= 42;
	
	/**
	 * Keys in layout-slot order, taken from the XKKeypad and read again after each index refresh;
	 * a key whose getIndex() is -1 is a blank that is drawn with a logo and accepts no input.
	 */
	private List<XKKey> mKeyButton		= null;
	private XKKey		mRefreshButton	= null;
	private XKKey		mDeleteButton	= null;
	private XKKey		mCloseButton	= null;
	private XKKey		mShiftButton	= null;
	private XKKey		mSymbolButton	= null;
	
	private ImageView mInputImageView		= null;

	private Drawable	mBlankLogoImage		= null;
	/**
	 * Shift only swaps the letter images; while mSymbolMode is true, the shift key is ignored.
	 */
	private boolean		mShiftMode			= false;
	private boolean		mSymbolMode			= false;
	
	private Activity	mActivity			= null;
	private XKEditText	mXKEditText			= null;
	private EditText	mDummyEditText		= null;
	/**
	 * Holds one "*" per entered key and is copied into mDummyEditText; only used when the keypad
	 * view type is 1.
	 */
	private StringBuffer mDummyBuffer		= new StringBuffer();
	private Activity	mCaller				= null;
	/**
	 * View id in mCaller whose layout is reset to full screen when the keypad closes in view type
	 * 0.
	 */
	private int			mLayoutIdentifier	= 0;
	private XKKeypadInterface mXKKeypadInterface = null;
	private XKCoreWrapper	mXKCoreWrapper	= null;
	private XKKeypadResources mXKKeypadResources = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	/**
	 * Non-null selects the E2E index path and the session timer; null selects the local makeIndex
	 * path.
	 */
	private String		mE2EURL				= null;

	/**
	 * Holds at most one pending redraw: each new key press, close, cancel and detach cancels the
	 * previous timer before anything else uses it.
	 */
	private Timer		mInputKeyTimer				= null;

	/**
	 * When true, setKeypad leaves the running E2E session timer as it is instead of restarting it.
	 */
	private boolean		mConfigurationChanged		= false;

	/**
	 * Needs setXKEditText, setXKCoreWrapper and setConfigurationChanged first, plus
	 * setXKFrameParam for view type 0, because setKeypad reads those fields. The key fields must
	 * be bound before the images are drawn, and both must happen before the listener can receive
	 * keys.
	 */
	public void startKeypad()
	{
		setKeypad();
		drawButtonImages();
		setOnKeyboardActionListener();
	}
	
	public void setXKFrameParam(int aLayoutIdentifier, Activity aCaller)
	{
		this.mLayoutIdentifier = aLayoutIdentifier;
		this.mCaller = aCaller;
	}
	
	public void setXKEditText(XKEditText aXKEditText)
	{
		this.mXKEditText = aXKEditText;
	}

	public void setXKEditText(XKEditText aXKEditText, EditText aDummyText)
	{
		this.mXKEditText = aXKEditText;
		this.mDummyEditText = aDummyText;
	}
	
	public void setXKCoreWrapper(XKCoreWrapper aXKCoreWrapper)
	{
		this.mXKCoreWrapper = aXKCoreWrapper;
	}

	public void setConfigurationChanged(boolean aConfigurationChanged)
	{
		this.mConfigurationChanged = aConfigurationChanged;
	}

	public void setBlankLogoImage(Drawable aBlankLogoImage)
	{
		this.mBlankLogoImage = aBlankLogoImage;
	}

	/**
	 * Both constructors cast the context to Activity, so this view can only be inflated inside an
	 * Activity; any other context throws ClassCastException.
	 */
	public XKQwertyKeypadView(Context aContext, AttributeSet aAttributeSet)
	{
		super(aContext, aAttributeSet);
		this.mActivity = (Activity) aContext;
	}

	public XKQwertyKeypadView(Context aContext, AttributeSet aAttributeSet, int aDefStyle)
	{
		super(aContext, aAttributeSet, aDefStyle);
		this.mActivity = (Activity) aContext;
	}

	/**
	 * Builds the resources and the index interface, finds the top layout and the cancel button by
	 * resource name, and then binds the key list and function keys from the XKKeypad. When an E2E
	 * URL is set, mKeypadTopViewLayout is dereferenced without a null check, so that layout must
	 * be present in that case.
	 */
	private void setKeypad()
	{
		mXKKeypadResources = new XKKeypadResources(mActivity);
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.setParentEditText();
		
		String aPackageName = mActivity.getPackageName();
		int aID = mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", aPackageName);
		mKeypadTopViewLayout = (XKKeypadTopLayout) mActivity.findViewById(aID);

		if (mKeypadTopViewLayout != null) 
		{
			mInputImageView = mKeypadTopViewLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}

		mKeyButton = new ArrayList<XKKey>();

		// Only view type 1 looks up and wires a cancel button; other types never touch that id.
		if (mXKEditText.getKeypadViewType() == 1) 
		{
			aID = mActivity.getResources().getIdentifier("cancel_button", "id", aPackageName);
			final ImageButton aCancelButton = (ImageButton)mActivity.findViewById(aID);

			aCancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCancel();
				}
			});
		}

		mE2EURL = mXKEditText.getE2EURL();

		if (mE2EURL != null) 
		{
			if (!mConfigurationChanged) 
			{
				mKeypadTopViewLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
			}
		}
		
		XKKeypad aKeypad = (XKKeypad)getKeyboard();
		mKeyButton = aKeypad.getXKKeys();
		mShiftButton = aKeypad.getShiftKey();
		mDeleteButton = aKeypad.getDeleteKey();
		mRefreshButton = aKeypad.getRefreshKey();
		mSymbolButton = aKeypad.getSymbolKey();
		mCloseButton = aKeypad.getCloseKey();
	}
	
	/**
	 * Asks the index interface for a fresh 95-entry key index, using the E2E call when a URL is
	 * set. Any nonzero result ends the Activity with MakeIndexError before the keyboard is
	 * touched. On success the XKKeypad receives the new index, and mKeyButton is read again so
	 * that blank markers (-1) follow the new arrangement.
	 */
	private void refreshIndex()
	{
		final int aNewIndexLength = 95;
		int[] aNewIndex = new int[aNewIndexLength];
		int aResult = -1;
		
		if (mE2EURL != null) 
		{
			aResult = mXKKeypadInterface.makeIndexE2E(aNewIndex, aNewIndexLength, 1, mE2EURL);
			mKeypadTopViewLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
		}
		else
		{
			aResult = mXKKeypadInterface.makeIndex(aNewIndex, aNewIndexLength, 1);
		}

		mXKKeypadInterface.setParentEditText();
		
		if (aResult != 0) 
		{
			Intent aIntent = mActivity.getIntent();
			mActivity.setResult(XKConstants.XKKeypadError.MakeIndexError, aIntent);
			mActivity.finish();
			return;
		}
		
		XKKeypad aXKKeypad = (XKKeypad)getKeyboard();
		aXKKeypad.setXKKeypadInterface(mXKKeypadInterface);
		aXKKeypad.setKeyIndex(aNewIndex, 1);
		
		mKeyButton = aXKKeypad.getXKKeys();
	}
	
	/**
	 * Symbol mode redraws only slots 0..41 and the function keys. Otherwise the number row and the
	 * letter rows are drawn separately. The space and function keys are redrawn in both modes.
	 */
	private void drawButtonImages() 
	{
		if(mSymbolMode == true) 
		{
			drawSymbolButtonImages();
			drawFunctionButtonImages();
		}
		else
		{
			drawNumberButtonImages();
			drawCharacterButtonImages();
			drawFunctionButtonImages();
		}
	}

	/**
	 * aRealIndex advances only on non-blank slots, so the image arrays are read in key order with
	 * the blanks skipped. For example, if slot 3 is blank, slot 4 takes image 3 and slot 10 takes
	 * image 9. Pressed previews are lifted 10 px by their top bound of -10.
	 */
	private void drawNumberButtonImages()
	{
		int[] aNumberQwertyImageIDs = mXKKeypadResources.getNumberQwertyImageIDs();
		int[] aClickedNumberQwertyImageIDs = mXKKeypadResources.getClickedNumberQwertyImageIDs();
		
		for (int aIndexCount = 0, aRealIndex = 0; aIndexCount < (QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT); aIndexCount++) 
		{
			mKeyButton.get(aIndexCount).setSymbolMode(mSymbolMode);

			if (mKeyButton.get(aIndexCount).getIndex() == -1) 
			{
				// Blank slots use the caller's logo when setBlankLogoImage supplied one, and
				// otherwise the default blank image. The same image serves as icon and preview,
				// and no clicked icon is set, so onKey returns before any clicked icon would be
				// shown for them.
				Drawable aBlankImage = null;
				
				if (mBlankLogoImage != null) 
				{
					aBlankImage = mBlankLogoImage;
				}
				else
				{
					aBlankImage = mActivity.getResources().getDrawable(mXKKeypadResources.getClickedBlankImageID());
				}
				
				mKeyButton.get(aIndexCount).icon = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
			}
			else
			{
				mKeyButton.get(aIndexCount).icon = resize(mActivity.getResources().getDrawable(aNumberQwertyImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(mActivity.getResources().getDrawable(aClickedNumberQwertyImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview.setBounds(0, -10, mKeyButton.get(aIndexCount).iconPreview.getIntrinsicWidth(), mKeyButton.get(aIndexCount).iconPreview.getIntrinsicHeight());
				mKeyButton.get(aIndexCount).setClickedIcon(mActivity.getResources().getDrawable(aClickedNumberQwertyImageIDs[aRealIndex]));
				
				aRealIndex++;
			}
		}
	}
	
	/**
	 * Covers slots 11..41. Each key receives the current shift and symbol flags, and the image set
	 * is chosen by mShiftMode alone.
	 */
	private void drawCharacterButtonImages()
	{
		int[] aQwertyImageIDs = null;
		int[] aClickedQwertyImageIDs = null;
		
		if (mShiftMode) 
		{
			aQwertyImageIDs = mXKKeypadResources.getUpperQwertyImageIDs();
			aClickedQwertyImageIDs = mXKKeypadResources.getClickedUpperQwertyImageIDs();
		}
		else
		{
			aQwertyImageIDs = mXKKeypadResources.getLowerQwertyImageIDs();
			aClickedQwertyImageIDs = mXKKeypadResources.getClickedLowerQwertyImageIDs();
		}

		for (int aIndexCount = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT, aRealIndex = 0; aIndexCount < (QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT); aIndexCount++) 
		{
			mKeyButton.get(aIndexCount).setShiftMode(mShiftMode);
			mKeyButton.get(aIndexCount).setSymbolMode(mSymbolMode);

			if (mKeyButton.get(aIndexCount).getIndex() == -1) 
			{
				Drawable aBlankImage = null;
				
				if (mBlankLogoImage != null) 
				{
					aBlankImage = mBlankLogoImage;
				}
				else
				{
					aBlankImage = mActivity.getResources().getDrawable(mXKKeypadResources.getClickedBlankImageID());
				}
				
				mKeyButton.get(aIndexCount).icon = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
			}
			else
			{
				mKeyButton.get(aIndexCount).icon = resize(mActivity.getResources().getDrawable(aQwertyImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(mActivity.getResources().getDrawable(aClickedQwertyImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview.setBounds(0, -10, mKeyButton.get(aIndexCount).iconPreview.getIntrinsicWidth(), mKeyButton.get(aIndexCount).iconPreview.getIntrinsicHeight());
				mKeyButton.get(aIndexCount).setClickedIcon(mActivity.getResources().getDrawable(aClickedQwertyImageIDs[aRealIndex]));
				
				aRealIndex++;
			}
		}
	}

	/**
	 * Same blank-skipping walk as the number row, but over all 42 slots from 0, so the symbol
	 * arrays supply one image per non-blank slot, 32 in all.
	 */
	private void drawSymbolButtonImages()
	{
		int[] aSymbolImageIDs = mXKKeypadResources.getSymbolImageIDs();
		int[] aClickedSymbolImageIDs = mXKKeypadResources.getClickedSymbolImageIDs();
		
		for (int aIndexCount = 0, aRealIndex = 0; aIndexCount < (QWERTY_KEYPAD_SYMBOL_KEY_COUNT + QWERTY_KEYPAD_SYMBOL_BLANK_COUNT); aIndexCount++) 
		{
			mKeyButton.get(aIndexCount).setSymbolMode(mSymbolMode);

			if (mKeyButton.get(aIndexCount).getIndex() == -1) 
			{
				Drawable aBlankImage = null;
				
				if (mBlankLogoImage != null) 
				{
					aBlankImage = mBlankLogoImage;
				}
				else
				{
					aBlankImage = mActivity.getResources().getDrawable(mXKKeypadResources.getClickedBlankImageID());
				}
				
				mKeyButton.get(aIndexCount).icon = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(aBlankImage, mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
			}
			else
			{
				mKeyButton.get(aIndexCount).icon = resize(mActivity.getResources().getDrawable(aSymbolImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview = resize(mActivity.getResources().getDrawable(aClickedSymbolImageIDs[aRealIndex]), mKeyButton.get(aIndexCount).width, mKeyButton.get(aIndexCount).height);
				mKeyButton.get(aIndexCount).iconPreview.setBounds(0, -10, mKeyButton.get(aIndexCount).iconPreview.getIntrinsicWidth(), mKeyButton.get(aIndexCount).iconPreview.getIntrinsicHeight());
				mKeyButton.get(aIndexCount).setClickedIcon(mActivity.getResources().getDrawable(aClickedSymbolImageIDs[aRealIndex]));
				
				aRealIndex++;
			}
		}
	}

	/**
	 * The space key keeps no label, and its clicked icon is the same idle image the input view
	 * shows between presses. The function-key previews are not resized: they use the drawable's
	 * intrinsic width with its minimum height.
	 */
	private void drawFunctionButtonImages()
	{
		mKeyButton.get(QWERTY_KEYPAD_SPACE_INDEX).label = "";
		mKeyButton.get(QWERTY_KEYPAD_SPACE_INDEX).setClickedIcon(mActivity.getResources().getDrawable(mXKKeypadResources.getClickedSpaceImageID()));

		mRefreshButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getRefreshImageID()), mRefreshButton.width, mRefreshButton.height);
		mRefreshButton.iconPreview = mActivity.getResources().getDrawable(mXKKeypadResources.getRefreshImageID());
		mRefreshButton.iconPreview.setBounds(0, 0, mRefreshButton.iconPreview.getIntrinsicWidth(), mRefreshButton.iconPreview.getMinimumHeight());
		
		mDeleteButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getDeleteImageID()), mDeleteButton.width, mDeleteButton.height);
		mDeleteButton.iconPreview = mActivity.getResources().getDrawable(mXKKeypadResources.getDeleteImageID());
		mDeleteButton.iconPreview.setBounds(0, 0, mDeleteButton.iconPreview.getIntrinsicWidth(), mDeleteButton.iconPreview.getMinimumHeight());
		
		mCloseButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getCloseImageID()), mCloseButton.width, mCloseButton.height);
		mCloseButton.iconPreview = mActivity.getResources().getDrawable(mXKKeypadResources.getCloseImageID());
		mCloseButton.iconPreview.setBounds(0, 0, mCloseButton.iconPreview.getIntrinsicWidth(), mCloseButton.iconPreview.getMinimumHeight());
		
		mShiftButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getShiftImageID()), mShiftButton.width, mShiftButton.height);
		mShiftButton.iconPreview = mActivity.getResources().getDrawable(mXKKeypadResources.getShiftImageID());
		mShiftButton.iconPreview.setBounds(0, 0, mShiftButton.iconPreview.getIntrinsicWidth(), mShiftButton.iconPreview.getMinimumHeight());
		
		mSymbolButton.icon = resize(mActivity.getResources().getDrawable(mXKKeypadResources.getSymbolImageID()), mSymbolButton.width, mSymbolButton.height);
		mSymbolButton.iconPreview = mActivity.getResources().getDrawable(mXKKeypadResources.getSymbolImageID());
		mSymbolButton.iconPreview.setBounds(0, 0, mSymbolButton.iconPreview.getIntrinsicWidth(), mSymbolButton.iconPreview.getMinimumHeight());
	}

	/**
	 * Empty body without a super call, so KeyboardView's own size-change handling does not run.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	}

	/**
	 * Cancels the pending redraw so its task cannot post to a detached view.
	 */
	@Override
	public void onDetachedFromWindow()
	{
		if (mInputKeyTimer != null) 
		{
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		super.onDetachedFromWindow();
	}
	 
	/**
	 * Linear search; an empty array gives false. It is used to match a pressed code against each
	 * key's codes.
	 */
	private boolean haveCodeInArray(int[] aCodeArray, int aValue)
	{
		boolean aHaveCode = false;
		
		for (int aIndexCount = 0; aIndexCount < aCodeArray.length; aIndexCount++) 
		{
			if (aCodeArray[aIndexCount] == aValue) 
			{
				aHaveCode = true;
				break;
			}
		}
		
		return aHaveCode;
	}

	// Scales the bitmap to fit within the given size while keeping its aspect ratio.
	private Drawable resize(Drawable image, int width, int height) 
	{
		// A null image makes getBitmap throw NullPointerException, which is caught, so null is
		// returned. Example: a 100x50 key and a 200x200 bitmap give ratios 0.5 and 0.25; since 0.5
		// >= 0.25, width becomes 200*0.25 = 50 and the result is 50x50.
		Drawable aResizedDrawable = null;
		
		try 
		{
			Bitmap aBitmapImage = ((BitmapDrawable) image).getBitmap();
			int aBitmapWidth = aBitmapImage.getWidth();
		    int aBitmapHeight = aBitmapImage.getHeight();
			
			float aWidthRatio = (float) width / aBitmapWidth;
			float aHeightRatio = (float) height / aBitmapHeight;
			
			if (aWidthRatio >= aHeightRatio) 
			{
				width = (int)(aBitmapWidth * aHeightRatio);
			}
			else
			{
				height = (int)(aBitmapHeight * aWidthRatio);
			}
			
			Bitmap aResizedBitmap = Bitmap.createScaledBitmap(aBitmapImage, width, height, false);
			aResizedDrawable = (Drawable) new BitmapDrawable(mActivity.getResources(), aResizedBitmap);
		} 
		catch (NullPointerException e) 
		{
		}
		
		return aResizedDrawable;
	}
	
	/**
	 * True when the screen layout reports the xlarge size; onPress then turns key previews off.
	 */
	private boolean isTable()
	{
		final int XLARGE_BIT = Configuration.SCREENLAYOUT_SIZE_XLARGE;

		return (mActivity.getResources().getConfiguration().screenLayout & XLARGE_BIT) == XLARGE_BIT;
	}
	
	/**
	 * Touches with more than one pointer are not handled, so only single-finger presses reach
	 * KeyboardView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		if(me.getPointerCount()>1)
		{
			return false;
		}
		
		return super.onTouchEvent(me);
	}
	
	/**
	 * A long press on delete clears every entry: the dummy text in view type 1, the input image
	 * and the index data. The event still goes to KeyboardView afterwards.
	 */
	@Override
	protected boolean onLongPress(Keyboard.Key aPopupKey)
	{
		if (haveCodeInArray(mDeleteButton.codes, aPopupKey.codes[0])) 
		{
			if (mXKEditText.getKeypadViewType() == 1) 
			{
				mDummyBuffer.setLength(0);
				mDummyEditText.setText(mDummyBuffer);
			}
			
			if (mKeypadTopViewLayout != null) 
			{
				mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}

			mXKKeypadInterface.clearIndex();
			
			invalidateAllKeys();
		}
		return super.onLongPress(aPopupKey);
	}
	
	/**
	 * onPress only decides whether KeyboardView shows a preview popup, and onKey does the work.
	 */
	private void setOnKeyboardActionListener()
	{
		setOnKeyboardActionListener(new OnKeyboardActionListener()
		{
			@Override
			public void onPress(int aPrimaryCode)
			{
				XKKey aSelectedKey = null;
				
				// Function keys and space never show a preview. Character keys show one only when
				// the key is not blank and the screen is not xlarge. A code that matches no key
				// leaves the previous preview setting unchanged.
				if (haveCodeInArray(mCloseButton.codes, aPrimaryCode) || 
						haveCodeInArray(mShiftButton.codes, aPrimaryCode) || 
						haveCodeInArray(mSymbolButton.codes, aPrimaryCode) ||
						haveCodeInArray(mRefreshButton.codes, aPrimaryCode) || 
						haveCodeInArray(mDeleteButton.codes, aPrimaryCode) ||
						haveCodeInArray(mKeyButton.get(QWERTY_KEYPAD_SPACE_INDEX).codes, aPrimaryCode)) 
				{
					setPreviewEnabled(false);
				}
				else
				{
					for (int aIndexCount = 0; aIndexCount < mKeyButton.size(); aIndexCount++) 
					{
						if (haveCodeInArray(mKeyButton.get(aIndexCount).codes, aPrimaryCode)) 
						{
							aSelectedKey = mKeyButton.get(aIndexCount);
							break;
						}
					}
					
					if (aSelectedKey != null) 
					{
						if (aSelectedKey.getIndex() == -1) 
						{
							setPreviewEnabled(false);
						}
						else
						{
							if (isTable()) 
							{
								setPreviewEnabled(false);
							}
							else
							{
								setPreviewEnabled(true);
							}
						}
					}
				}
			}
			
			@Override
			public void onRelease(int aPrimaryCode)
			{
			}
			
			@Override
			public void onKey(int aPrimaryCode, int[] aKeyCodes)
			{
				XKKey aSelectedKey = null;
				// The Handler binds to the thread that runs onKey, so the timer's task, which runs
				// on the Timer thread, posts its view updates back to that thread.
				final Handler aHandler = new Handler();
				int aKeypadViewType = mXKEditText.getKeypadViewType();

				// Close stops the pending redraw, restores the caller's frame to full screen at
				// the top for view type 0, and ends the E2E session timer. It then hides the
				// keypad and finishes with RESULT_OK.
				if (haveCodeInArray(mCloseButton.codes, aPrimaryCode)) 
				{
					if (mInputKeyTimer != null) 
					{
						mInputKeyTimer.cancel();
						mInputKeyTimer.purge();
						mInputKeyTimer = null;
					}
					
					Intent aIntent = mActivity.getIntent();
					
					if (aKeypadViewType == 0) 
					{
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.TOP;
						params.topMargin = 0;
						mCaller.findViewById(mLayoutIdentifier).setLayoutParams(params);
					}
					
					if (mE2EURL != null) 
					{
						mKeypadTopViewLayout.endSessionTimer();
					}

					hideXKKeyPad();

					mActivity.setResult(Activity.RESULT_OK, aIntent);
					
					mActivity.finish();
				}
				else if (haveCodeInArray(mShiftButton.codes, aPrimaryCode)) 
				{
					// Shift is ignored in symbol mode, so the shift state is kept for the return
					// to letters.
					if (mSymbolMode) 
					{
						return;
					}
					else
					{
						mShiftMode = !mShiftMode;
						
						drawButtonImages();

						if (mKeypadTopViewLayout != null) 
						{
							mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
						}
					}
				}
				else if (haveCodeInArray(mSymbolButton.codes, aPrimaryCode)) 
				{
					mSymbolMode = !mSymbolMode;
					drawButtonImages();
					if (mKeypadTopViewLayout != null) 
					{
						mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
					}
				}
				else if (haveCodeInArray(mRefreshButton.codes, aPrimaryCode)) 
				{
					// Refresh first empties the dummy text, because the refreshed index starts
					// over. It then flags the refresh on the core, rebuilds the index and redraws.
					// If refreshIndex fails, the Activity is already finishing when the redraw
					// runs.
					if (mXKEditText.getKeypadViewType() == 1) 
					{
						mDummyBuffer.setLength(0);
						mDummyEditText.setText(mDummyBuffer);
					}

					mXKCoreWrapper.setUseRefresh(true);
					refreshIndex();
					drawButtonImages();
					if (mKeypadTopViewLayout != null) 
					{
						mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
					}
				}
				else if (haveCodeInArray(mDeleteButton.codes, aPrimaryCode)) 
				{
					// The dummy buffer loses one asterisk only when it has one, which keeps it
					// from going below empty; the index interface deletes its entry in every case.
					if (mXKEditText.getKeypadViewType() == 1) 
					{
						int index = mDummyBuffer.length();
						if(index > 0) 
						{
							mDummyBuffer.deleteCharAt(index-1);
							mDummyEditText.setText(mDummyBuffer);
						}
					}
					mXKKeypadInterface.deleteIndex();
					if (mKeypadTopViewLayout != null) 
					{
						mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
					}
				}
				else
				{
					// At the maximum length, further character keys are ignored before any lookup.
					// For example, with a maximum of 8 and 8 entries, the ninth press returns
					// without changing anything.
					int aKeypadMaxLength = mXKEditText.getKeypadMaxLength();

					if (mXKCoreWrapper.getIndexCount() == aKeypadMaxLength) 
					{
						return;
					}
					
					for (int aIndexCount = 0; aIndexCount < mKeyButton.size(); aIndexCount++) 
					{
						if (haveCodeInArray(mKeyButton.get(aIndexCount).codes, aPrimaryCode)) 
						{
							aSelectedKey = mKeyButton.get(aIndexCount);
							break;
						}
					}

					if (aSelectedKey != null) 
					{
						// Blank keys return before anything is recorded, and so do codes that
						// match no key, through the else branch below.
						if (aSelectedKey.getIndex() == -1) 
						{
							return;
						}

						if (mInputKeyTimer != null) 
						{
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}
						
						if (mKeypadTopViewLayout != null) 
						{
							mInputImageView.setImageDrawable(aSelectedKey.getClickedIcon());
						}
						
						// Records the key through the index interface rather than as text, while
						// the top image view shows the key's clicked icon until the timer resets
						// it.
						mXKKeypadInterface.getIndexData(aSelectedKey);
						mInputKeyTimer = new Timer();

						// Restores the input image and redraws the keys after a delay.
						TimerTask aTimerTask = new TimerTask()
						{
							@Override
							public void run()
							{
								aHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if (mKeypadTopViewLayout != null) 
										{
											mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
										}
										
										invalidateAllKeys();
									}
								});
							}
						};

						if ((mInputKeyTimer != null) && (aTimerTask != null)) 
						{
							// After 5000 ms the input view goes back to the idle image and the
							// keys are redrawn. A faster next press cancels this and starts a new
							// 5 s wait.
							mInputKeyTimer.schedule(aTimerTask, 5000);
						}

						if (aKeypadViewType == 1) 
						{
							mDummyBuffer.append("*");
							mDummyEditText.setText(mDummyBuffer);
						}
					}
					else
					{
						return;
					}
				}

				// Reached by every branch that did not return early, so the keys show the new
				// mode, images or state.
				invalidateAllKeys();
			}
			
			@Override
			public void onText(CharSequence text)
			{
			}
			
			@Override
			public void swipeUp()
			{
			}
			
			@Override
			public void swipeRight()
			{
			}
			
			@Override
			public void swipeLeft()
			{
			}
			
			@Override
			public void swipeDown()
			{
			}
		}); 
	}
	
	/**
	 * Hides the top layout and the keypad and moves focus back to the XK edit text; it is used by
	 * the close key before the Activity finishes.
	 */
	private void hideXKKeyPad()
	{
		if (mKeypadTopViewLayout != null) 
		{
			mKeypadTopViewLayout.setVisibility(XKQwertyKeypadView.INVISIBLE);
			mKeypadTopViewLayout.setEnabled(false);
		}
		mXKEditText.setFocus();
		setVisibility(XKQwertyKeypadView.GONE);
		setEnabled(false);
	}
	
	/**
	 * Used by the view type 1 cancel button. It drops the pending redraw, clears both the edit
	 * text and the index data, and finishes with RESULT_CANCELED.
	 */
	private void onCancel()
	{
		if (mInputKeyTimer != null) 
		{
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
