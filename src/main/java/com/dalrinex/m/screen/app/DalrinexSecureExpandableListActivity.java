/*
 * Gives an ExpandableListActivity the same screen-capture guard. onCreate creates
 * DalrinexSecureCapture and starts observing capture files, or calls onError with a license or
 * data code and finishes. onStart registers the receiver when not debugging and finishes on a
 * malicious-app or root finding. onStop unregisters the receiver and onDestroy stops observing.
 * setDalrinexSecureListener connects the capture callbacks to the caller's DalrinexSecureListener.
 */
package com.dalrinex.m.screen.app;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.util.Log;

import com.dalrinex.m.screen.capture.FSSConfigure;
import com.dalrinex.m.screen.capture.DalrinexSecureCapture;
import com.dalrinex.m.screen.capture.DalrinexSecureListener;
import com.dalrinex.m.screen.capture.license.InvalidSDKDataException;
import com.dalrinex.m.screen.capture.license.InvalidSDKLicenseException;

import java.io.IOException;

public class DalrinexSecureExpandableListActivity extends ExpandableListActivity {
  private final int ERROR = 100;
  protected final int ERROR_NONE_FSS_LICENSE = 101;
  protected final int ERROR_INVALID_FSS_LICENSE = 102;
  
  protected final int ERROR_NONE_FSS_DATA = 111;
  protected final int ERROR_INVALID_FSS_DATA = 112;
  
  private boolean mDebug = false;
  private boolean mExceptionDevice = false;
  
  private void printLog(String log) {
    Log.d("FSS", log);
  }
  private DalrinexSecureCapture capture;
  private DalrinexSecureCapture.SecureCaptureListener mCaptureListener;
  private DalrinexSecureListener mListener;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Log.i("FSS", FSSConfigure.getVersionString());
    
    // If construction throws, capture remains null; each later lifecycle method checks for that
    // and skips the capture calls.
    try {
      capture = new DalrinexSecureCapture(this);
    } catch (InvalidSDKLicenseException e) {
      printLog("Invalid FSS SDK License");
      onError(ERROR_INVALID_FSS_LICENSE);
      finish();
      return;
    } catch(IOException e) {
      // Only the exact message NO_LICENSE_FILE maps to ERROR_NONE_FSS_LICENSE; every other
      // IOException becomes ERROR_NONE_FSS_DATA.
      if (e.getMessage().equals("NO_LICENSE_FILE")) {
        printLog("There is no FSS SDK License file");
        onError(ERROR_NONE_FSS_LICENSE);
      } else {
        printLog("There is no FSS SDK Data file");
        onError(ERROR_NONE_FSS_DATA);
      }
      finish();
      return;
    } catch(InvalidSDKDataException e) {
      printLog("Invalid FSS dat Data");
      onError(ERROR_INVALID_FSS_DATA);
      finish();
      return;
    }
    
    mCaptureListener = new DalrinexSecureCapture.SecureCaptureListener() {
      
      // Unlike onCaptureFileDeleted, this path calls mListener and finish directly, without
      // posting to the UI thread.
      @Override
      public void onUSBConnection() {
        printLog("This activity will be closed");
        if (mListener != null) {
          mListener.onCloseActivity();
        }
        DalrinexSecureExpandableListActivity.this.finish();
      }

      @Override
      public void onCaptureFileDeleted(String file) {
        printLog("Capture Protected");
        
        // Posting through runOnUiThread makes onPreventedScreenShot reach the listener on the UI
        // thread.
        DalrinexSecureExpandableListActivity.this.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            if (mListener != null) {
              mListener.onPreventedScreenShot();
            }
          }
        });
      }
    };
    
    capture.startObserveCaptureFiles();


  }
  
  @Override
  protected void onStart() {
    // The flags are read fresh on each start. Because onStop tests the same mDebug, the receiver
    // is registered and unregistered only as a pair.
    mDebug = FSSConfigure.isDebug();
    mExceptionDevice = FSSConfigure.isExceptionDevice();
    
    super.onStart();
    if (capture == null) {
      return;
    }
    
    if (!mDebug) {
      capture.registerReceiver();
    }
    
    // A malicious-app hit finishes at once. Otherwise the root check runs, and only if
    // FSSConfigure does not mark this as an exception device.
    if (capture.searchMaliciousApp()) {
      printLog("This activity will be closed");
      if (mListener != null) {
        mListener.onCloseActivity();
      }
      this.finish();
    } else {
      if (!mExceptionDevice) {
        if (capture.isRootedPhone()) {
          printLog("This activity will be closed");
          if (mListener != null) {
            mListener.onCloseActivity();
          }
          this.finish();
        }
      }
    }
  }
  
  @Override
  protected void onStop() {
  if (!mDebug && capture != null)
    capture.unregisterReceiver();
    super.onStop();
  }

  /**
   * Called by onCreate with an ERROR_ code right before finish; empty unless a subclass overrides
   * it.
   */
  protected void onError(int code) {
  }
  
  
  @Override
  protected void onDestroy() {
    if (capture != null) {
      capture.stopObserveCaptureFiles();
    }
    super.onDestroy();
  }
  
  /**
   * capture receives mCaptureListener only here; after a failed onCreate there is none.
   */
  protected void setDalrinexSecureListener(DalrinexSecureListener l)
  {
    if (capture != null) {
      capture.setListener(mCaptureListener);
    }
    mListener = l;
  }
  
}
