/*
 * Holds the outcome of a keypad session: cipher texts in several forms, a secure key with its data
 * length, secure and dummy data, an error message, and error and result codes. writeToParcel
 * writes them in a fixed order, and the creator must mirror that order when reading.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TransKey 처리 결과를 담는 객체
 */
public class TranskeyResultData implements Parcelable {
	public String cipherData;
	
	public String cipherDataEx;
	public String cipherDataExWithPadding;
	public String cipherDataPBKDF;
	


	public byte[] secureKey;
	public int dataLength;
	

	public String secureData;
	public String secureDataEx;
	
	public String dummyData;	
	
	public String errorMessage;
	public int error;
	public int resultCode;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel arg0, int arg1) {
		arg0.writeString(cipherData);
		arg0.writeString(cipherDataEx);
		arg0.writeString(cipherDataExWithPadding);
		arg0.writeString(cipherDataPBKDF);
		// dummyData is written right after the cipher strings and ahead of the key bytes, which
		// differs from its declared position.
		arg0.writeString(dummyData);

		arg0.writeByteArray(secureKey);
		arg0.writeInt(dataLength);
		arg0.writeString(secureData);
		arg0.writeString(secureDataEx);
		arg0.writeString(errorMessage);
		arg0.writeInt(error);
		arg0.writeInt(resultCode);
	}

	//창조자 클래스, 이 클래스를 Parcelable 객체로 만듦
	public static final Parcelable.Creator<TranskeyResultData> CREATOR = new TranskeyResultDataCreator();

}
