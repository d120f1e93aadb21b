/*
 * Rebuilds the keypad's result from a Parcel field by field in write order: cipher texts, key
 * bytes, length and error state.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a TranskeyResultData in the order writeToParcel writes it (dummyData before secureKey). */
public class TranskeyResultDataCreator implements Parcelable.Creator<TranskeyResultData> {
    public TranskeyResultData createFromParcel(Parcel pIn) {
        TranskeyResultData aData = new TranskeyResultData();
        aData.cipherData = pIn.readString();
        aData.cipherDataEx = pIn.readString();
        aData.cipherDataExWithPadding = pIn.readString();
        aData.cipherDataPBKDF = pIn.readString();
        aData.dummyData = pIn.readString();
        // The key bytes follow dummyData, and swapping these two reads would give the byte array a
        // string's slot and shift every read after it.
        aData.secureKey = pIn.createByteArray();
        aData.dataLength = pIn.readInt();
        aData.secureData = pIn.readString();
        aData.secureDataEx = pIn.readString();
        aData.errorMessage = pIn.readString();
        aData.error = pIn.readInt();
        aData.resultCode = pIn.readInt();
        return aData;
    }

    public TranskeyResultData[] newArray(int pSize) {
        return new TranskeyResultData[pSize];
    }
}
