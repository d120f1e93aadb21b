package com.nortevia.xecure.yessign;

/**
 * Base64 of the trusted-app list: standard alphabet with padding, on one line, so that encoded
 * digests equal the list's entries. decode throws IllegalArgumentException on bad input.
 */
public class Base64 {
	public static byte[] decode(String pText) {
		return android.util.Base64.decode(pText, android.util.Base64.NO_WRAP);
	}

	public static String encodeToString(byte[] pData) {
		return android.util.Base64.encodeToString(pData, android.util.Base64.NO_WRAP);
	}
}
