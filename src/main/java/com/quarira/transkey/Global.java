/*
 * Holds process-wide flags and a debug helper that logs memory figures. memoryStatusPrint writes
 * nothing unless debug is true. When it runs, it logs the free, max and total Java heap in bytes,
 * the free native heap in bytes, and the allocated and total native heap in megabytes.
 */
package com.quarira.transkey;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class Global {
	public static final String majorVersion = "";
	public static final String minorVersion = "";
	public static final String patchVersion = "";

	public static boolean debug = false;
	public static int useModule = 0;

	public static int CMVP_MODULE_SUPPORT_MODE = 0;

	public static void memoryStatusPrint(Context aContext)
	{
		if(Global.debug)
		{
			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + Runtime.getRuntime().freeMemory());
			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + Runtime.getRuntime().maxMemory());
			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + Runtime.getRuntime().totalMemory());

			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + android.os.Debug.getNativeHeapFreeSize());
			// Integer division by 1024*1024 truncates, so 3.9 MB of native heap logs as 3.
			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
			Log.d(DeviceInfo.decode(""), StringDecoderB.decode("") + android.os.Debug.getNativeHeapSize() / (1024 * 1024));

			long usedMem = (long) android.os.Debug.getNativeHeapAllocatedSize();
			long maxMem;

			// Before Honeycomb, used memory is the native allocated size and the maximum is the
			// activity memory class, which ActivityManager gives in megabytes. Later versions
			// compare used and total Java heap in bytes, so the two branches log different units.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				ActivityManager manager =
						(ActivityManager) aContext.getSystemService(DeviceInfo.decode(""));
				maxMem = manager.getMemoryClass();
			}
			else
			{
				maxMem = Runtime.getRuntime().totalMemory();
				usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			}

			Log.d(StringDecoderB.decode(""), DeviceInfo.decode("") + usedMem + StringDecoderB.decode("") + maxMem);
		}
	}
}
