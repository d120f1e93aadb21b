/*
 * Same base setup as BaseActivity, but for list screens: orientation locked by device type, this
 * activity registered as the Dalrinex secure listener, and the same capture toasts and error
 * dialogs. Unlike BaseActivity, it has no VGuard stop on destroy and no helper methods, and it
 * logs when paused.
 */
package kr.co.mellevan.mobileams.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.dalrinex.m.screen.app.DalrinexSecureListActivity;
import com.dalrinex.m.screen.capture.FSSConfigure;
import com.dalrinex.m.screen.capture.DalrinexSecureListener;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;

public class BaseListActivity extends DalrinexSecureListActivity implements DalrinexSecureListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets get landscape, and every other device gets portrait.
        if(Utility.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Dalrinex
        FSSConfigure.setDebugMode(true);
        // Registers this activity so the library calls back onCloseActivity and
        // onPreventedScreenShot here.
        setDalrinexSecureListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is the only lifecycle override in this class that does anything beyond calling
        // super.
        Log.d(this, "onPause() 호출");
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
        super.onDestroy();
    }

    /**
     * Dalrinex Development Toast 표시
     */
    @Override
    public void onCloseActivity() {
        // Only shows a toast; finish() is not called here.
        Toast.makeText(this, "화면 캡쳐 가능성이 있습니다. Activity를 종료합니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPreventedScreenShot() {
        Toast.makeText(this, "화면 캡쳐가 차단되었습니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onError(int error) {
        super.onError(error);
        // Codes 101, 102, 111 and 112 each map to their own dialog message, and other codes get no
        // dialog beyond super.onError. This table repeats the one in BaseActivity.onError, so the
        // two must be kept in step.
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
}
