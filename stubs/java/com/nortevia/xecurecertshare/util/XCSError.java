package com.nortevia.xecurecertshare.util;

/**
 * Stand-in for the XCS library's error object (vendor, not to be had): the library's process-wide
 * last error. The client stand-in sets it on each failure; any instance reads it.
 */
public class XCSError
{
	private static int sLastErrorCode = 0;
	private static String sLastErrorMessage = "";

	public static synchronized void setLastError(int pCode, String pMessage)
	{
		sLastErrorCode = pCode;
		sLastErrorMessage = pMessage;
	}

	public synchronized int getLastErrorCode()
	{
		return sLastErrorCode;
	}

	public synchronized String getLastErrorMessage()
	{
		return sLastErrorMessage;
	}
}
