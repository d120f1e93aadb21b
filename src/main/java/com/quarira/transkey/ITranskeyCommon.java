/*
 * Provides static keypad helpers: a device key derived from the SIM and device identifiers, and a
 * text label for a key chosen by its table type and index.
 */
package com.quarira.transkey;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ITranskeyCommon {

	static String  charTypeLabels[]  = {
			StringDecoderB.decode(""),  StringDecoderB.decode(""),  StringDecoderB.decode(""), StringDecoderB.decode(""), StringDecoderB.decode("") };
	static String emptyPlaceholder = "";

	public static String getDeviceKey(Context aContext) {
		// The mix below fills only these 20 bytes, whatever the lengths of the identifiers.
		byte[] mDeviceKey = new byte[20];

		TelephonyManager mTelephonyManager;
		mTelephonyManager = (TelephonyManager) aContext.getSystemService(StringDecoderB.decode(""));
		String simUniqKey = mTelephonyManager.getSimSerialNumber();
		String IMEI = mTelephonyManager.getDeviceId();

		// Returns an empty string instead of a key when either identifier is unavailable.
		if (simUniqKey == null) {
			return "";
		}

		if (IMEI == null) {
			return "";
		}

		byte[] simUniqKey_byte = new byte[20];
		byte[] IMEI_byte = new byte[20];

		// Each buffer is at least 20 bytes, so a shorter identifier is padded with trailing zero
		// bytes before mixing.
		if (simUniqKey.length() < 20)
			simUniqKey_byte = new byte[20];
		else
			simUniqKey_byte = new byte[simUniqKey.length()];

		if (IMEI.length() < 20)
			IMEI_byte = new byte[20];
		else
			IMEI_byte = new byte[IMEI.length()];

		System.arraycopy(simUniqKey.getBytes(), 0, simUniqKey_byte, 0, simUniqKey.length());
		System.arraycopy(IMEI.getBytes(), 0, IMEI_byte, 0, IMEI.length());

		ByteMixer.mix(mDeviceKey, simUniqKey_byte, IMEI_byte, 20);

		return TransKeyCipher.asHexString(mDeviceKey);
	}

	public static String getCharTypeLabel(int keyTableType, int keyIndex)
	{
		int keywordSrc = 0;
		String label = "";

		// Index -4 returns its fixed label before any table lookup.
		if(keyIndex == -4)
			return StringDecoderB.decode("");

		// Types 4 to 9 each pick a key-code table, and any other type leaves the code as 0.
		switch(keyTableType) {
		case 4:
			keywordSrc = KeypadView.spaceKeyCodes[keyIndex];
			break;
		case 5:
			keywordSrc = KeypadView.functionKeyCodes[keyIndex];
			break;
		case 6:
			keywordSrc = KeypadView.numberKeyCodes[keyIndex];
			break;
		case 7:
			keywordSrc = KeypadView.textKeyCodes[keyIndex];
			break;
		case 8:
			keywordSrc = KeypadView.symbolKeyCodes[keyIndex];
			break;
		case 9:
			keywordSrc = KeypadView.extraKeyCodes[keyIndex];
			break;
		default:
			keywordSrc = 0;
			break;
		}

		// The stored code is decoded into a character, and the class of that character picks the
		// label.
		char c = (char)TransKeyCipher.DEC_WORD(keywordSrc);

		if(Character.isLowerCase(c)) {
			// Letters are labelled by their position in the alphabet, so 'c' gives index 2, and
			// 'C' gives 2 under the upper-case prefix.
			label = charTypeLabels[0] + (c - 'a');
		}else if(Character.isUpperCase(c)) {
			label = charTypeLabels[1] + (c - 'A');
		}else if(Character.isDigit(c)) {
			// Digits, and other characters at indexes 10 to 20, use the index itself.
			label = charTypeLabels[2] + keyIndex;
		}else if(Character.isSpace(c)) {
			label = StringDecoderB.decode("");      
		}else {
			if(keyIndex >= 10 && keyIndex < 21) {
				label = charTypeLabels[2] + keyIndex;
			}else {
				int labelIndex;

				// For other characters, indexes from 21 up are shifted down by 11, so index 25
				// gives 14, while indexes below 10 are used as they are.
				if(keyIndex >= 21)
					labelIndex = keyIndex - 11;
				else
					labelIndex = keyIndex;

				label = charTypeLabels[3] + labelIndex;
			}
		}
		return label;
	}
}
