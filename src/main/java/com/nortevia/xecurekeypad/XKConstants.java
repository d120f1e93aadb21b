/*
 * Shared constants for the secure keypad: integer keypad and view types, the strings the native
 * core receives for each keypad type, and the activity request code and intent extra key.
 */
package com.nortevia.xecurekeypad;

public class XKConstants {
	public static class XKKeypadType {
		public static final int XKKeypadTypeNumber =  0;
		public static final int XKKeypadTypeQwerty =  1;
		/**
		 * XKCoreWrapper sends these strings to the native core; a keypad type matching neither
		 * integer above becomes null.
		 */
		public static final String NUMBER 				   	= "number";
		public static final String QWERTY 					= "qwertysmart";
	}
	
	public static class XKViewType {
		public static final int XKViewTypeNormalView = 0;
		public static final int XKViewTypeFullView   = 1;
	}
	
	public static class XKKeypadError {
		public static final int MakeIndexError 					= 200000;
	}
	
	public static int XKKeypadRequestCode = 70000;			// requestCode 번호
	public static String XKKeypadParcelableParams = "KeypadParcelableParams";		// intent extra 키값
	public static int XKKeypadDefaultMaxLength  = 100;
}
