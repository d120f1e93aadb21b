package com.nortevia.xecure.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.nortevia.XSXKXCS_Sample.R;

/**
 * The start screen after a security-module update: shows the start image, then starts the app
 * again from its launcher screen.
 */
public class StartScreen extends Activity {
	protected int mSplashTime = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_screen);

		ImageView aImageView = (ImageView) findViewById(R.id.StartImage);
		aImageView.setBackgroundResource(R.drawable.start_image);
		aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent aIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(aIntent);
				finish();
			}
		}, mSplashTime);
	}
}
