package com.nortevia.xecurecertshare.util;

import android.util.Base64;

/**
 * Stand-in for the XCS library's Base64 helper (vendor, not to be had): standard alphabet.
 */
public class XCSBase64
{
	public static byte[] decode(String pText)
	{
		return Base64.decode(pText, Base64.DEFAULT);
	}
}
