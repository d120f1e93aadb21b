/*
 * Hands the core wrapper, edit field, activity and blank logo across components through static
 * fields instead of parcel data. The constructor stores the values and itself statically,
 * writeToParcel writes nothing, and CREATOR returns the last constructed instance.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class XKParcelableParams implements Parcelable{
	/**
	 * These fields are static, so each new instance replaces the values that every earlier
	 * instance returns.
	 */
	private static XKCoreWrapper mXKCoreWrapper = null;
	private static XKEditText mXKEditText = null;
	private static Activity mActivity = null;
	private static Drawable mBlankLogoImage = null; 
	
	static XKParcelableParams mXKParcelableParams = null;
	
	XKParcelableParams(XKCoreWrapper aXKCoreWrapper, XKEditText aXKEditText, Activity aActivity, Drawable aBlankLogoImage) {
		mXKCoreWrapper = aXKCoreWrapper;
		mXKEditText = aXKEditText;
		mActivity = aActivity;
		mBlankLogoImage = aBlankLogoImage;
		
		mXKParcelableParams = this;
	}
	
	public XKCoreWrapper getXKCoreWrapper() {
		return mXKCoreWrapper;
	}
	
	public XKEditText getXKEditText() {
		return mXKEditText;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public Drawable getBlankLogoImage() {
		return mBlankLogoImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aParamParcel, int aParamInt) { }

	public static final Parcelable.Creator<XKParcelableParams> CREATOR =  
		new Parcelable.Creator<XKParcelableParams>() {  
		 public XKParcelableParams createFromParcel(Parcel aParamParcel) {  
	         // Returns the same object whatever the parcel holds, or null if no instance has been
	         // constructed yet.
	         return mXKParcelableParams;  
	     }
		 
	     public XKParcelableParams[] newArray(int aParamInt) {  
	         return new XKParcelableParams[aParamInt];  
	     }
	 };
}
