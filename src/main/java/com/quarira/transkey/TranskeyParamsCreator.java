/*
 * Rebuilds keypad options (type, input limits, messages and button options) from a Parcel in the
 * writer's fixed order. The reads carry no names, so any change to that order must be made in both
 * places at once.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a TranskeyParams in the order writeToParcel writes it. */
public class TranskeyParamsCreator implements Parcelable.Creator<TranskeyParams> {
    public TranskeyParams createFromParcel(Parcel pIn) {
        TranskeyParams aParams = new TranskeyParams();
        aParams.keypadType = pIn.readInt();
        aParams.inputType = pIn.readInt();
        aParams.nameLabel = pIn.readString();
        aParams.inputMaxLength = pIn.readInt();
        aParams.inputMinLength = pIn.readInt();
        // Both disable flags come as boolean arrays whose first element is taken, so an empty or
        // null array makes this read fail.
        aParams.disableSymbol = pIn.createBooleanArray()[0];
        aParams.disableSpace = pIn.createBooleanArray()[0];
        aParams.disableSymbolMessage = pIn.readString();
        aParams.hint = pIn.readString();
        aParams.maxLengthMessage = pIn.readString();
        aParams.minLengthMessage = pIn.readString();
        aParams.cancelBtnOption = pIn.readInt();
        aParams.completeBtnOption = pIn.readInt();
        return aParams;
    }

    public TranskeyParams[] newArray(int pSize) {
        return new TranskeyParams[pSize];
    }
}
