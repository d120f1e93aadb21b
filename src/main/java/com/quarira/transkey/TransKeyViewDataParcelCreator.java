/*
 * Rebuilds a TransKeyViewDataParcel from a Parcel by reading its fields one after another. A
 * Parcel carries no field names, so this sequence must match the writer's exactly: moving, adding
 * or dropping one read shifts every later field onto the wrong value.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a TransKeyViewDataParcel in the order writeToParcel writes it. */
class TransKeyViewDataParcelCreator implements Parcelable.Creator<TransKeyViewDataParcel> {
    public TransKeyViewDataParcel createFromParcel(Parcel pIn) {
        TransKeyViewDataParcel aData = new TransKeyViewDataParcel();
        aData.pageType = pIn.readInt();
        aData.keyboardType = pIn.readInt();
        aData.inputWidth = pIn.readInt();
        aData.inputHeight = pIn.readInt();
        aData.sessionKey = pIn.readString();
        // Arrays are read with their length prefix, and one written as null comes back as null.
        aData.dataValues = pIn.createStringArray();
        aData.initialValue = pIn.readString();
        aData.encryptedData = pIn.createByteArray();
        aData.rowCount = pIn.readInt();
        aData.columnCount = pIn.readInt();
        aData.buttonCount = pIn.readInt();
        // Each flag travels as a boolean array and only its first element is used, so the writer
        // must put at least one element in each array or this indexing fails.
        aData.shuffled = pIn.createBooleanArray()[0];
        aData.vibrate = pIn.createBooleanArray()[0];
        aData.landscape = pIn.createBooleanArray()[0];
        aData.titleText = pIn.readString();
        aData.hintText = pIn.readString();
        aData.errorText = pIn.readString();
        aData.layoutMode = pIn.readInt();
        aData.cursorPosition = pIn.readInt();
        aData.segmentIndex = pIn.readInt();
        aData.keyWidth = pIn.readInt();
        aData.keyHeight = pIn.readInt();
        aData.secureMode = pIn.createBooleanArray()[0];
        aData.soundEnabled = pIn.createBooleanArray()[0];
        aData.label = pIn.readString();
        aData.timeout = pIn.readInt();
        aData.touchEnabled = pIn.createBooleanArray()[0];
        aData.padding = pIn.readInt();
        aData.fontSize = pIn.readInt();
        aData.showPreview = pIn.createBooleanArray()[0];
        aData.masked = pIn.createBooleanArray()[0];
        aData.animate = pIn.createBooleanArray()[0];
        aData.orientation = pIn.readInt();
        return aData;
    }

    /**
     * The platform uses this to size arrays of these objects; every slot starts as null.
     */
    public TransKeyViewDataParcel[] newArray(int pSize) {
        return new TransKeyViewDataParcel[pSize];
    }
}
