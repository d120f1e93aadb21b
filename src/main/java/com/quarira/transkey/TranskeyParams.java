/*
 * Bundles keypad settings as a Parcelable, with defaults of keypad type 5, input type 0 and a
 * length range of 0 to 16. writeToParcel writes all thirteen fields in a fixed order, and any
 * reader must follow that same order.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyParams implements Parcelable {
	public int keypadType = 5;
	public int inputType = 0;
	public String nameLabel;
	public int inputMaxLength = 16;
	public int inputMinLength = 0;
	public boolean disableSymbol = false;
	public boolean disableSpace = false;
	public String disableSymbolMessage; 
	public String hint;
	public String maxLengthMessage;
	public String minLengthMessage;
	public int     cancelBtnOption = 0;
	public int     completeBtnOption = 0;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeInt(keypadType);
		arg0.writeInt(inputType);
		arg0.writeString(nameLabel);
		arg0.writeInt(inputMaxLength);
		arg0.writeInt(inputMinLength);
		// Booleans are written as one-element arrays, the same as in the other parcel classes.
		arg0.writeBooleanArray(new boolean[] { disableSymbol });
		arg0.writeBooleanArray(new boolean[] { disableSpace });
		arg0.writeString(disableSymbolMessage);
		arg0.writeString(hint);
		arg0.writeString(maxLengthMessage);
		arg0.writeString(minLengthMessage);
		arg0.writeInt(cancelBtnOption);
		arg0.writeInt(completeBtnOption);
	}

	//창조자 클래스, 이 클래스를 Parcelable 객체로 만듦
	public static final Parcelable.Creator<TranskeyParams> CREATOR = new TranskeyParamsCreator();


}
