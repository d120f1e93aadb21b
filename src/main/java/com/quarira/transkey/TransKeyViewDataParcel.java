/*
 * Carries keypad view state between components as a Parcelable, and CREATOR rebuilds instances
 * from a parcel. writeToParcel writes the fields in its own fixed order, which differs from the
 * declaration order. The creator must read the same types back in exactly that sequence, so adding
 * or moving a field means changing both sides together.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyViewDataParcel implements Parcelable {


	public static final Parcelable.Creator<TransKeyViewDataParcel> CREATOR = new TransKeyViewDataParcelCreator();

	int pageType;
	boolean shuffled;
	String sessionKey;
	int orientation;
	int inputWidth;
	int inputHeight;

	/**
	 * Has two slots by default, and the whole array is written with writeStringArray.
	 */
	String[] dataValues = new String[2];
	byte[] encryptedData;
	String initialValue = "";
	String hintText     = "";
	String errorText    = "";
	String titleText;
	int cursorPosition  =  0;
	int segmentIndex    = 0;
	int keyWidth        = 0;
	int keyHeight       = 0;
	boolean secureMode  = false;
	boolean soundEnabled = false;
	String label        = "";
	int timeout         = 0;
	boolean touchEnabled = false;
	int padding         = 0;
	int fontSize        = 0;
	boolean showPreview = false;
	boolean masked      = false;
	boolean animate     = false;
	boolean landscape;
	int layoutMode;
	int keyboardType;

	int rowCount;
	int columnCount;
	int buttonCount;
	boolean vibrate;

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(pageType);
		arg0.writeInt(keyboardType);
		arg0.writeInt(inputWidth);
		arg0.writeInt(inputHeight);
		arg0.writeString(sessionKey);
		arg0.writeStringArray(dataValues);
		arg0.writeString(initialValue);
		arg0.writeByteArray(encryptedData);
		arg0.writeInt(rowCount);
		arg0.writeInt(columnCount);
		arg0.writeInt(buttonCount);
		// Each boolean is written as a one-element array, so the reader must use a boolean-array
		// read for each of these slots.
		arg0.writeBooleanArray(new boolean[] { shuffled });
		arg0.writeBooleanArray(new boolean[] { vibrate });
		arg0.writeBooleanArray(new boolean[] { landscape });
		arg0.writeString(titleText);
		arg0.writeString(hintText);
		arg0.writeString(errorText);
		arg0.writeInt(layoutMode);
		arg0.writeInt(cursorPosition);
		arg0.writeInt(segmentIndex);
		arg0.writeInt(keyWidth);
		arg0.writeInt(keyHeight);	
		arg0.writeBooleanArray(new boolean[] { secureMode });
		arg0.writeBooleanArray(new boolean[] { soundEnabled });
		arg0.writeString(label);
		arg0.writeInt(timeout);
		arg0.writeBooleanArray(new boolean[] { touchEnabled });
		arg0.writeInt(padding);
		arg0.writeInt(fontSize);
		arg0.writeBooleanArray(new boolean[] { showPreview });
		arg0.writeBooleanArray(new boolean[] { masked });
		arg0.writeBooleanArray(new boolean[] { animate });
		// Orientation is written last, even though it is declared near the top.
		arg0.writeInt(orientation);
	}

}
