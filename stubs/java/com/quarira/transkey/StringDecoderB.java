package com.quarira.transkey;

/**
 * Stand-in for the TransKey library's string decoder. The library's hidden strings are not in this
 * copy and are not restored: both members hand back what they are given.
 */
public class StringDecoderB {
	public static String decode(String pEncoded) {
		return pEncoded;
	}

	public static String decodeString(String pEncoded) {
		return pEncoded;
	}
}
