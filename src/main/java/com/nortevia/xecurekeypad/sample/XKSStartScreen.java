/*
 * Shows a full-screen splash image, then after a delay starts the native keypad library and opens
 * the options screen, and closes the splash.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

/**
 * @brief
 *  XKeeper 샘플의 실행 시작 처리를 위한 클래스\n
 *  이미지 그리기, 처리할 xml파일 연결, 다음 액티비티 연결
 *
 */
public class XKSStartScreen extends Activity {
	/**
	 * Delay in milliseconds before the delayed hand-off runs, so 1000 gives a one-second splash.
	 */
	protected int mSplashTime = 1000;
	
	private ImageView mImageView = null;
	
	/** 액티비티 생성
	 *  
	 */	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xks_start_screen);
        
        mImageView = (ImageView)findViewById(R.id.FullImage);
        mImageView.setBackgroundResource(R.drawable.start_image);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.refreshDrawableState();
        
        Handler aHandler = new Handler();
 	   	aHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				
				// The library is started before the options screen opens, so that every screen
				// launched from there can use the keypad.
				XKCoreWrapperToJni.initializeLibrary(XKSStartScreen.this);
				
				Intent aIntent = new Intent(XKSStartScreen.this, XKSTestMain.class);
                startActivityForResult(aIntent, 0);
                // Finishing takes the splash off the back stack, so Back on the options screen
                // reaches that screen's own exit dialog and does not return here.
                finish();
			}
 	   	}, mSplashTime);
    }
	
}
