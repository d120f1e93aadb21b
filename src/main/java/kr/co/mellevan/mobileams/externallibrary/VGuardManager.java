/*
 * Checks for, launches and stops a separate antivirus app, working through the Activity it is
 * given. isVGuardInstalled tells whether the app is present, and when it is not,
 * moveGooglePlayStore shows a blocking dialog that opens the store page and closes the calling
 * Activity. When it is present, startVGuard opens one of its two entry activities with the license
 * key and expects a result on request code 1. stopVGuard asks that app's service to stop scanning
 * this app.
 */
package kr.co.mellevan.mobileams.externallibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

import kr.co.mellevan.mobileams.R;

public class VGuardManager {
    private Context mContext;
    private Activity mActivity;
    private final String V_GUARD_LICENSE_KEY            = "YOUR_VGUARD_LICENSE_KEY";
    private final String V_GUARD_PACKAGE_NAME           = "kr.co.ittech.bank";
    private final String V_GUARD_SERVICE_NAME           = "kr.co.ittech.bank.service";
    private final String V_GUARD_MARKET_ADDR            = "market://details?id=kr.co.ittech.bank";
    private final String V_GUARD_CLASS_NAME_NON_UI_MODE = "kr.co.ittech.bank.AutoCheckupNonUI";
    private final String V_GUARD_CLASS_NAME_UI_MODE     = "kr.co.ittech.bank.AutoCheckup";
    /**
     * The context must be an Activity, because the cast throws ClassCastException otherwise; both
     * fields then hold the same object.
     */
    public VGuardManager(Context context) {
        mContext = context;
        mActivity = (Activity)context;
    }

    public void moveGooglePlayStore() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.alim);
        alert.setMessage("조사업무 모바일 앱을 사용하기 위해서는 " +
            "백신앱(VGuard)을 설치하셔야 합니다. 설치를 위해 구글 플레이스토어로 이동합니다.");
        // Back or a tap outside cannot dismiss the dialog, so confirming is the only way out.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // 구글스토어 설치 페이지로 이동
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse(V_GUARD_MARKET_ADDR));
               mContext.startActivity(intent);
               // The calling Activity is finished right after the store page is started, so the
               // user does not return to it.
               mActivity.finish();
            }
        });
        alert.show();
    }

    public boolean isVGuardInstalled() {
        PackageManager packageManager = mContext.getPackageManager();
        boolean                     bResult     = false;
        List<ApplicationInfo>       mInstalledPkgList;
        // Only apps that are currently installed are listed, so a package removed with its data
        // kept does not count as installed.
        mInstalledPkgList = packageManager.getInstalledApplications(0);
        // Each installed package is compared in turn, and the loop stops at the first exact name
        // match.
        for (ApplicationInfo appInfo : mInstalledPkgList) {
            if(appInfo.packageName.equals(V_GUARD_PACKAGE_NAME)) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

    public void startVGuard() {
        try {
            // If the package is not installed, getPackageInfo throws
            // PackageManager.NameNotFoundException; the catch below only prints it, so nothing is
            // launched.
            PackageInfo packInfo = mContext.getPackageManager().
                getPackageInfo(V_GUARD_PACKAGE_NAME, 0);
            int vGuardVer = packInfo.versionCode;
            // The installed versionCode picks the entry class: 17 or higher opens the non-UI
            // class, 16 or lower the UI class; the two intents are otherwise the same.
            if (vGuardVer > 16) {
                ComponentName       compName    = new ComponentName(V_GUARD_PACKAGE_NAME,
                                                                    V_GUARD_CLASS_NAME_NON_UI_MODE);
                Intent              actIntent   = new Intent(Intent.ACTION_MAIN);
                actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                actIntent.setComponent( compName );
                actIntent.putExtra("LicenseKey", V_GUARD_LICENSE_KEY);    // 라이센스 키 정보 추가
                // Request code 1 is what the calling Activity's onActivityResult receives when the
                // launched screen returns.
                mActivity.startActivityForResult(actIntent, 1);
            } else {
                ComponentName       compName    = new ComponentName(V_GUARD_PACKAGE_NAME,
                                                                    V_GUARD_CLASS_NAME_UI_MODE);
                Intent              actIntent   = new Intent(Intent.ACTION_MAIN);
                actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                actIntent.setComponent( compName );
                actIntent.putExtra("LicenseKey", V_GUARD_LICENSE_KEY);    // 라이센스 키 정보 추가
                mActivity.startActivityForResult(actIntent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopVGuard() {
        // The service is reached by action name plus setPackage. The extras name the command to
        // run and the package it applies to, which is this app's own package name from resources.
        Intent realscan_intent = new Intent(V_GUARD_SERVICE_NAME);
        realscan_intent.setPackage(V_GUARD_PACKAGE_NAME);
        realscan_intent.putExtra("VGUARD", "STOP_RUNAPP_SCAN");

        //원하는 패키지명 입력
        realscan_intent.putExtra("PKG", mContext.getString(R.string.app_package_name));

        if (realscan_intent != null) {
            mContext.startService(realscan_intent);

            String message = "실시간 검사 서비스를 종료 합니다.";
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
