/*
 * Wraps android.util.Log, prefixing every tag with a fixed app label. Nothing is emitted unless
 * GlobalContents.SET_DEBUG_MODE is true, and it is false, so every call currently does nothing.
 * Context overloads build the tag from the context's simple class name and log their second
 * argument as the message. String overloads use the first argument as the tag suffix and the
 * second as the message.
 */
package kr.co.mellevan.mobileams.common;

import android.content.Context;

public class Log {
	/**
	 * Prepended to every tag: a Context of class MainActivity gives tag TAG_HEAD + "MainActivity".
	 */
	private static final String TAG_HEAD = "예시앱 : ";
	
	public static void d(Context c, String className) {
		if(GlobalContents.SET_DEBUG_MODE) {
			// Despite its name, className is the message here, and a null message is skipped.
			if(className != null) android.util.Log.d(TAG_HEAD + c.getClass().getSimpleName(), className);
		}
	}
	
	public static void d(String className, String methodName) {
		if(GlobalContents.SET_DEBUG_MODE) {
			// Here className builds the tag and methodName is the message. Only the tag part is
			// null-checked, so a null methodName is still passed to android.util.Log.
			if(className != null) android.util.Log.d(TAG_HEAD + className, methodName);
		}
	}
	
	public static void v(Context c, String className) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.v(TAG_HEAD + c.getClass().getSimpleName(), className);
		}
	}
	
	public static void v(String className, String methodName) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.v(TAG_HEAD + className, methodName);
		}
	}
	
	public static void e(Context c, String className) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.e(TAG_HEAD + c.getClass().getSimpleName(), className);
		}
	}
	
	public static void e(String className, String methodName) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.e(TAG_HEAD + className, methodName);
		}
	}
	
	/**
	 * The Throwable overloads pass tr as well, so its stack trace is logged after the message
	 * under the same tag and null-check rules.
	 */
	public static void d(Context c, String className, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.d(TAG_HEAD + c.getClass().getSimpleName(), className, tr);
		}
	}
	
	public static void d(String className, String tag, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.d(TAG_HEAD + className, tag, tr);
		}
	}
	
	public static void v(Context c, String className, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.v(TAG_HEAD + c.getClass().getSimpleName(), className, tr);
		}
	}
	
	public static void v(String className, String tag, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.v(TAG_HEAD + className, tag, tr);
		}
	}
	
	public static void e(Context c, String className, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.e(TAG_HEAD + c.getClass().getSimpleName(), className, tr);
		}
	}
	
	public static void e(String className, String Tag, Throwable tr) {
		if(GlobalContents.SET_DEBUG_MODE) {
			if(className != null) android.util.Log.e(TAG_HEAD + className, Tag, tr);
		}
	}
}
