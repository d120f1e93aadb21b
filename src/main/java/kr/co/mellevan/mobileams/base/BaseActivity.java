/*
 * Common base for the app's screens. It locks orientation by device type and registers itself as
 * the Dalrinex secure listener, so capture events and library errors come back to the methods
 * below. It can also stop VGuard when the activity is destroyed. Subclasses get helpers for the
 * telephony device id, the VGuard stop flag and the application object.
 */
package kr.co.mellevan.mobileams.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dalrinex.m.screen.app.DalrinexSecureActivity;
import com.dalrinex.m.screen.capture.FSSConfigure;
import com.dalrinex.m.screen.capture.DalrinexSecureListener;

import kr.co.mellevan.mobileams.AMSApplication;
import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.externallibrary.VGuardManager;

public class BaseActivity extends DalrinexSecureActivity implements DalrinexSecureListener{

    /**
     * Defaults to false, so onDestroy stops VGuard only after a subclass has called
     * setIsVGuardStop(true).
     */
    private boolean mIsVGuardStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are fixed to landscape and all other devices to portrait.
        if(Utility.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Dalrinex
        FSSConfigure.setDebugMode(true);
        // Registers this activity so the library calls onCloseActivity and onPreventedScreenShot
        // below.
        setDalrinexSecureListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        if(mIsVGuardStop) {
            // A new VGuardManager is created here only to issue the stop call, before
            // super.onDestroy runs.
            VGuardManager vGuardManager = new VGuardManager(this);
            vGuardManager.stopVGuard();
        }

        super.onDestroy();
    }

    /**
     * Dalrinex Development Toast 표시
     */
    @Override
    public void onCloseActivity() {
        // Only a toast is shown here; this method itself does not call finish().
        Toast.makeText(this, "화면 캡쳐 가능성이 있습니다. Activity를 종료합니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPreventedScreenShot() {
        Toast.makeText(this, "화면 캡쳐가 차단되었습니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onError(int error) {
        super.onError(error);
        // Only codes 101, 102, 111 and 112 get a dialog, each with its own string resource. Any
        // other code gets nothing beyond super.onError. Each dialog uses the confirm label and an
        // empty second label.
        switch (error) {
            case 101:
                Utility.showAlertDialog(this, "Dalrinex " + getString(R.string.error), getString(R.string.dalrinex_error_101), getString(R.string.confirm), "", false, false);
                break;
            case 102:
                Utility.showAlertDialog(this, "Dalrinex " + getString(R.string.error), getString(R.string.dalrinex_error_102), getString(R.string.confirm), "", false, false);
                break;
            case 111:
                Utility.showAlertDialog(this, "Dalrinex " + getString(R.string.error), getString(R.string.dalrinex_error_111), getString(R.string.confirm), "", false, false);
                break;
            case 112:
                Utility.showAlertDialog(this, "Dalrinex " + getString(R.string.error), getString(R.string.dalrinex_error_112), getString(R.string.confirm), "", false, false);
                break;
        }
    }

    protected String getDeviceId_2() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and can return null, for example on
        // devices without telephony.
        return telephonyManager.getDeviceId();
    }

    protected void setIsVGuardStop(boolean isVGuardStop) {
        mIsVGuardStop = isVGuardStop;
    }

    protected AMSApplication getApp() {
        // The cast holds only if the manifest declares AMSApplication as the application class.
        return (AMSApplication) getApplicationContext();
    }

}
