/*
 * Splash screen that waits mSplashTime milliseconds on a background thread, then initializes the
 * library with this app's package name. After that it opens XCSMain and finishes itself, so back
 * cannot return to it.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurecertshare.client.XCSInitialize;

public class XCSStartScreen extends Activity
{
	protected int mSplashTime = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xcs_start_screen);

		Thread aSplashThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// With the default of 1000 the splash stays for one second. An interruption
					// only cuts the wait short, and initialization still runs.
					sleep(mSplashTime);
				}
				catch(InterruptedException e)
				{
					Log.d("XecureCertShare", "InterruptedException in thread");
				}

				// Initialization finishes on this thread before XCSMain is started, so the main
				// screen opens only after it.
				initializeLibrary();

				postInitialize();
			}
		};

		aSplashThread.start();
	}
	
	// back is ignored while the splash screen is shown
	@Override
	public void onBackPressed()
	{
	
	}

	private void postInitialize()
	{
		Intent aIntent = new Intent(XCSStartScreen.this, XCSMain.class);

		startActivity(aIntent);

		finish();
	}

	private void initializeLibrary()
	{
		XCSInitialize aXCSInitialize = new XCSInitialize();
		aXCSInitialize.setPackageName(getPackageName());
		aXCSInitialize.initializeLibrary();
	}
}
