package com.nortevia.xecure;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's application: keeps the application context for the parts that run without an
 * activity (the XecureSmart facade and the screens it starts).
 */
public class XApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}
}
