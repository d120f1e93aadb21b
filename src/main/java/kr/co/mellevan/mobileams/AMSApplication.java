/*
 * Keeps app-wide state for the running process: one shared Bitmap and one camera manager, created
 * on first request. onCreate hands the application context to ERISprep.
 */
package kr.co.mellevan.mobileams;

import android.graphics.Bitmap;

import com.drarilor.eris.ERISprep;
import com.nortevia.xecure.XApplication;

import kr.co.mellevan.mobileams.camera.AMSCameraManager;

public class AMSApplication extends XApplication {

	private Bitmap mBitmap;
	private AMSCameraManager mCameraMng;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// ERIS에 Application context 전달
		ERISprep.SetActivity(this);
	}
	
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    // [AMS] 비트맵 레퍼런스 해제
    public void recycleBitmap() {
    	if (mBitmap != null) {
    		mBitmap.recycle();
    	}
    }

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	public AMSCameraManager getCameraMng() {
		// The manager is created on the first call, with the application as its context, and the
		// same instance is returned afterwards.
		if (mCameraMng == null) {
			mCameraMng = new AMSCameraManager(this);
		}
		return mCameraMng;
	}

}
