package com.quarira.transkey;

/**
 * Stand-in for the TransKey library's cipher helpers. The key codes' encoding is not in this copy
 * and is not restored: DEC_WORD hands back the code it is given.
 */
public class TransKeyCipher {
	public static int DEC_WORD(int pCode) {
		return pCode;
	}

	/** Lower-case hexadecimal, two digits a byte. */
	public static String asHexString(byte[] pBytes) {
		StringBuilder aHex = new StringBuilder();
		for (byte b : pBytes) {
			aHex.append(String.format("%02x", b & 0xff));
		}
		return aHex.toString();
	}
}
