package com.nortevia.xecure.util;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs an XCoreWrapperAsyncParam off the UI thread, so that the call may open blocker screens.
 */
public class XCoreWrapperAsyncCaller extends AsyncTask<XCoreWrapperAsyncParam, Void, Object> {
	@Override
	protected Object doInBackground(XCoreWrapperAsyncParam... pParams) {
		Object aResult = null;
		for (XCoreWrapperAsyncParam aParam : pParams) {
			try {
				aResult = aParam.invoke();
			} catch (Exception e) {
				Log.e("XCoreWrapperAsyncCaller", "call failed", e);
			}
		}
		return aResult;
	}
}
