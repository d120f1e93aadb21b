/*
 * Bridges JavaScript running in a WebView to native Android features: progress dialogs, camera,
 * map search, toasts, date and time pickers, dialer and SMS, alert dialogs, certificate signing
 * and import, and device details. Most results go back to the page by loading a
 * "javascript:callback('value')" URL into the same WebView, posted to that view's thread. The
 * object also keeps state that the hosting activity reads through plain getters: the latest
 * callback name, a page type with its own callback, and a login flag. The host must call
 * setSlidingMenu and setOnJavaScriptInterfaceListener before the page calls openMainMenu or
 * openCamera, or those calls do nothing or fail.
 */
package kr.co.mellevan.mobileams.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;
import java.util.Locale;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.common.AMSTimePickerDialog;
import kr.co.mellevan.mobileams.common.CameraEnabledDeviceManager;
import kr.co.mellevan.mobileams.common.CommHandler;
import kr.co.mellevan.mobileams.common.CommMessageManager;
import kr.co.mellevan.mobileams.common.CommProgressDialog;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Utility;
import kr.co.mellevan.mobileams.externallibrary.DaumMapManager;
import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrCopyWithXCSActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartManager;

public class JavaScriptInterface {
    /**
     * Codes returned by getDeviceType: "T" when Utility.isTablet reports a tablet, otherwise "P".
     */
    private final String DEVICE_TYPE_TABLET = "T";
    private final String DEVICE_TYPE_PHONE = "P";
    /**
     * Compared against the lower-cased type argument of callAndSendSMS.
     */
    private final String CALL_AND_SMS_TYPE_CALL = "call";
    private final String CALL_AND_SMS_TYPE_SMS = "sms";
    /**
     * Values passed to the alert dialog callback: "Y" for the positive button and "N" for the
     * negative one.
     */
    private final String TRUE = "Y";
    private final String FALSE = "N";

    private Context mContext;
    private Activity mActivity;
    private WebView mWebView;
    private CommProgressDialog mProgressDialog;
    private CommHandler mCommHandler;
    private String mIsLoginYn;

    private CustomInterface.OnJavaScriptInterfaceListener mOnJavaScriptInterfaceListener;

    /**
     * Overwritten by getSKey, getDeviceType, showAlertDialog and getlogon, so getCallbackFuncName
     * returns the name from whichever of them ran last.
     */
    private String mCallbackFuncName;

    private int mDatePickerDialogWhichButton = 0;
    /**
     * Set by clickBackButton from the page and by setPageType from native code; paired with
     * mPageTypeCallbackFuncName for the host to read.
     */
    private String mPageType;
    private String mPageTypeCallbackFuncName;

    private SlidingMenu mSlidingMenu;

    public JavaScriptInterface(Context context, WebView wv) {
        mContext = context;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
        mWebView = wv;
        mProgressDialog = new CommProgressDialog(context);
        mCommHandler = new CommHandler(context);
        // Both start empty, so getPageType and getlogon report "" until the page or host sets a
        // value.
        mPageType = "";
        mIsLoginYn ="";
    }

    /**
     * Bridge methods run off the UI thread, so the request is sent as a message to CommHandler,
     * which acts on mProgressDialog; codes 1000 and 1001 select start and stop there.
     */
    @JavascriptInterface
    public void startProgressDialog() {
        mCommHandler.sendMessage(Utility.getHandleMessage(mCommHandler, 1000, 0, mProgressDialog));
    }

    @JavascriptInterface
    public void stopProgressDialog() {
        mCommHandler.sendMessage(Utility.getHandleMessage(mCommHandler, 1001, 0, mProgressDialog));
    }

    @JavascriptInterface
    public void openCamera(String imageQuality, String guid, String ymd, String fileFieldId, String contimueYn, String manageNum, String callbackFuncName) {
        // The camera opens only when the device is enabled and a listener is registered; a
        // disabled device gets an alert with message CM1011 instead. imageQuality must be a
        // decimal integer, or Integer.parseInt throws NumberFormatException.
        if (CameraEnabledDeviceManager.getInstance().isEnabled()) {
            if (mOnJavaScriptInterfaceListener != null)
                mOnJavaScriptInterfaceListener.onOpenCamera(Integer.parseInt(imageQuality), guid, ymd, fileFieldId, contimueYn, manageNum, callbackFuncName);
        } else {
            String title = mContext.getString(R.string.alim);
            String message = CommMessageManager.getInstance().getMessage("CM1011");
            Utility.showAlertDialog(mContext, title, message, "확인", "", false, false);
        }
    }

    @JavascriptInterface
    public void searchDaumMap(String addr) {
        DaumMapManager dmm = DaumMapManager.getInstance(mContext);
        // When no activity can handle the map request, the user is sent to the map app's install
        // page instead.
        try {
            dmm.searchDaumMap(addr);
        } catch (ActivityNotFoundException e) {
            dmm.moveDaumMapInstallPage();
        }
    }

    @JavascriptInterface
    public void showToastMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showDataPicker(String currentDate, final String callbackFuncName, final String idName) {
        int year;
        int month;
        int day;

        // A null or empty date opens the picker on today. Otherwise the text must be
        // "year-month-day" with numeric parts; fewer than three parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        if (currentDate == null || currentDate.equals("")) {
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            final String[] splitstrs = currentDate.split("-");
            year = Integer.parseInt(splitstrs[0]);
            // DatePicker months are zero-based, so a month part of "03" becomes index 2.
            month = Integer.parseInt(splitstrs[1]) - 1;
            day = Integer.parseInt(splitstrs[2]);
        }

        // No date-set listener is passed, so only the buttons below send results to the page.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, null, year, month, day);

        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "선택",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The picker is read when the button is pressed. The month is shifted back
                        // to one-based, and the backslashes are escapes inside the JavaScript
                        // string literal. For year Y, month index 2 and day 5 the text is
                        // "Y\-03\-05", which JavaScript reads as "Y-03-05"; the callback receives
                        // it with idName.
                        mWebView.post(new Runnable() {
                            public void run() {
                                int callbackYear = datePickerDialog.getDatePicker().getYear();
                                int callbackMonth = datePickerDialog.getDatePicker().getMonth() + 1;
                                int callbackDay = datePickerDialog.getDatePicker().getDayOfMonth();

                                String date = String.format(Locale.getDefault(), "%d\\-%02d\\-%02d",
                                        callbackYear, callbackMonth, callbackDay);

                                String postUrl = String.format("javascript:%s('%s','%s')", callbackFuncName, date, idName);
                                mWebView.loadUrl(postUrl);
                            }
                        });
                    }
                });

        // The neutral button clears the field by calling the callback with an empty string and the
        // same idName.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "지우기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mWebView.post(new Runnable() {
                    public void run() {
                        String postUrl = String.format("javascript:%s('%s','%s')", callbackFuncName, "", idName);
                        mWebView.loadUrl(postUrl);
                    }
                });
            }
        });

        // The negative button only closes the dialog; the page gets no callback.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,
                "취소",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        datePickerDialog.show();
    }

    @JavascriptInterface
    public void showTimePicker(String currentTime, final String callbackFuncName, final String idName) {
        int hour;
        int minute;

        // A null or empty time opens the picker on the current hour and minute. Otherwise the text
        // must be "hour:minute"; a missing minute part throws ArrayIndexOutOfBoundsException.
        if (currentTime == null || currentTime.equals("")) {
            Calendar cal = Calendar.getInstance();
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } else {
            final String[] splitstrs = currentTime.split(":");
            hour = Integer.parseInt(splitstrs[0]);
            minute = Integer.parseInt(splitstrs[1]);
        }

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, final int hour, final int minute) {
                mWebView.post(new Runnable() {
                    public void run() {
                        String format = "javascript:%s('%s','%s')";
                        String time = String.format(Locale.getDefault(), "%02d\\:%02d", hour, minute);
                        String postUrl = String.format(format, callbackFuncName, time, idName);
                        mWebView.loadUrl(postUrl);
                    }
                });
            }
        };


        // A null listener and the 24-hour flag are used, so results come only from the buttons
        // below.
        final AMSTimePickerDialog timePickerDialog = new AMSTimePickerDialog(mContext, null, hour, minute, true);

        timePickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE, "선택",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The hour and minute are read from the picker when pressed and padded to
                        // two digits. Hour 9 and minute 5 give "09\:05", which the JavaScript
                        // literal reads as "09:05".
                        mWebView.post(new Runnable() {
                            public void run() {
                                int callbackHour = timePickerDialog.getTimePicker().getCurrentHour();
                                int callbackMinute = timePickerDialog.getTimePicker().getCurrentMinute();

                                String time = String.format(Locale.getDefault(), "%02d\\:%02d", callbackHour, callbackMinute);

                                String postUrl = String.format("javascript:%s('%s','%s')", callbackFuncName, time, idName);
                                mWebView.loadUrl(postUrl);
                            }
                        });
                    }
                });

        // Sends an empty string so the page can clear the field named by idName.
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, "지우기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mWebView.post(new Runnable() {
                    public void run() {
                        String postUrl = String.format("javascript:%s('%s','%s')", callbackFuncName, "", idName);
                        mWebView.loadUrl(postUrl);
                    }
                });
            }
        });

        // Only dismisses the dialog; no callback reaches the page.
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE,
                "취소",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        timePickerDialog.show();
    }

    @JavascriptInterface
    public void openMainMenu() {
        // showMenu changes views, so it runs on the UI thread. It throws NullPointerException if
        // setSlidingMenu was never called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSlidingMenu.showMenu();
            }
        });
    }

    @JavascriptInterface
    public void clickBackButton(String isBackButton, String callbackFuncName) {
        // Stores the flag upper-cased, so "y" and "Y" are equal for the host reading getPageType.
        // A null argument throws NullPointerException.
        mPageType = isBackButton.toUpperCase(Locale.getDefault());
        mPageTypeCallbackFuncName = callbackFuncName;
    }

    @JavascriptInterface
    public void getSKey(String callbackFuncName) {
        mCallbackFuncName = callbackFuncName;

        // The serial is read reflectively and sent as the single callback argument. Each
        // reflection failure shows an error alert and returns, so the page's callback is never
        // called in those cases.
        mWebView.post(new Runnable() {
            public void run() {
                String phoneDeviceKey;
                try {
                    // Device serial number is read reflectively from Build.SERIAL
                    phoneDeviceKey = (String) Build.class.getField("SERIAL").get(null);

                    String postUrl = String.format("javascript:%s('%s')", callbackFuncName, phoneDeviceKey);
                    mWebView.loadUrl(postUrl);
                } catch (IllegalAccessException e) {
                    Utility.showAlertDialog(mContext, mContext.getString(R.string.error), "액세스가 거부되었습니다.", mContext.getString(R.string.confirm), "", false, false);
                    return;
                } catch (IllegalArgumentException e) {
                    Utility.showAlertDialog(mContext, mContext.getString(R.string.error), "Argument가 없습니다.", mContext.getString(R.string.confirm), "", false, false);
                    return;
                } catch (NoSuchFieldException e) {
                    Utility.showAlertDialog(mContext, mContext.getString(R.string.error), "검색된 데이터가 없습니다.", mContext.getString(R.string.confirm), "", false, false);
                    return;
                }
            }
        });
    }

    @JavascriptInterface
    public void getDeviceType(final String callbackFuncName) {
        mCallbackFuncName = callbackFuncName;

        mWebView.post(new Runnable() {
            public void run() {
                String format = "javascript:%s('%s')";

                // This first value is always replaced by the if/else below, which picks "T" or
                // "P".
                String postUrl = String.format(format, callbackFuncName, DEVICE_TYPE_PHONE);

                if (Utility.isTablet(mContext)) {
                    postUrl = String.format(format, callbackFuncName, DEVICE_TYPE_TABLET);
                } else {
                    postUrl = String.format(format, callbackFuncName, DEVICE_TYPE_PHONE);
                }

                mWebView.loadUrl(postUrl);
            }
        });
    }

    @JavascriptInterface
    public void callAndSendSMS(String type, String number, String message) {
        Intent intent = null;
        // The type is matched case-insensitively. "call" opens the dialer with the number filled
        // in but does not place the call. "sms" opens an SMS composer with the message in
        // "sms_body". Any other type starts nothing, and a null type throws NullPointerException.
        if (type.toLowerCase(Locale.getDefault()).equals(CALL_AND_SMS_TYPE_CALL)) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        } else if (type.toLowerCase(Locale.getDefault()).equals(CALL_AND_SMS_TYPE_SMS)) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            intent.putExtra("sms_body", message);
        }
        if (intent != null)
            mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void showAlertDialog(String title, String msg, String isClickButtonYn, final String callbackFuncName) {
        mCallbackFuncName = callbackFuncName;

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);

        // The dialog cannot be cancelled, so the user must press a button for the callback to run.
        alertDlg.setCancelable(false);
        alertDlg.setTitle(title);
        alertDlg.setMessage(msg);
        alertDlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty callback name means no script is run; a null name would throw here.
                if (!callbackFuncName.equals("")) {
                    mWebView.post(new Runnable() {
                        public void run() {
                            String format = "javascript:%s('%s')";
                            String postUrl = String.format(format, callbackFuncName, TRUE);
                            mWebView.loadUrl(postUrl);
                        }
                    });
                }
            }
        });

        // The negative button is added only when isClickButtonYn is "Y" in either case. Without it
        // the dialog offers a single button that answers "Y".
        if (isClickButtonYn.toUpperCase(Locale.getDefault()).equals("Y")) {
            alertDlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!callbackFuncName.equals("")) {
                        mWebView.post(new Runnable() {
                            public void run() {
                                String format = "javascript:%s('%s')";
                                String postUrl = String.format(format, callbackFuncName, FALSE);
                                mWebView.loadUrl(postUrl);
                            }
                        });
                    }
                }
            });
        }
        alertDlg.show();
    }

    @JavascriptInterface
    public void signDataWithVID(String domain, String caName, String data, String serverCert, int option, String desc, int result, String callbackFuncName){
        XecureSmartManager xecureSmartManager = XecureSmartManager.getInstance(mContext);
        // XecureSmartInit runs first, and then the setters load this request's values into the
        // shared manager. The result argument becomes the password try limit. The "signData" call
        // starts asynchronously, and the manager keeps callbackFuncName for reporting back.
        xecureSmartManager.XecureSmartInit();

        xecureSmartManager.setCaName(caName);
        xecureSmartManager.setPasswdTryLimit(result);
        xecureSmartManager.setServerCert(serverCert);
        xecureSmartManager.setXgateAddr(domain);
        xecureSmartManager.setOption(option);
        xecureSmartManager.setData(data);
        xecureSmartManager.setDesc(desc);
        xecureSmartManager.setCallbackFuncName(callbackFuncName);

        xecureSmartManager.asyncXCoreWrapperAsyncCaller("signData");
    }

    @JavascriptInterface
    public void importCert(){
        // Starts the certificate copy screen with request code 72700; its result is delivered to
        // the hosting activity's onActivityResult with that code.
        Intent certManagerIntent = new Intent(mContext, XecureSmartCertMgrCopyWithXCSActivity.class);
        ((Activity)mContext).startActivityForResult(certManagerIntent, 72700);
    }

    @JavascriptInterface
    public void getlogon(final String callbackFuncName) {
        // Returns the flag last stored by setlogon, or "" if it was never set.
        mCallbackFuncName = callbackFuncName;

        mWebView.post(new Runnable() {
            public void run() {
                String format = "javascript:%s('%s')";
                String postUrl = String.format(format, callbackFuncName, mIsLoginYn);
                mWebView.loadUrl(postUrl);
            }
        });
    }

    @JavascriptInterface
    public void setlogon(String isLoginYn) {
        // Stored without checks or normalising and returned unchanged by getlogon.
        mIsLoginYn = isLoginYn;
    }

    /**
     * Receives openCamera requests; while it is null, openCamera does nothing on camera-enabled
     * devices.
     */
    public void setOnJavaScriptInterfaceListener(CustomInterface.OnJavaScriptInterfaceListener onJavaScriptInterfaceListener) {
        mOnJavaScriptInterfaceListener = onJavaScriptInterfaceListener;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public String getPageType() {
        return mPageType;
    }

    public String getCallbackFuncName() {
        return mCallbackFuncName;
    }

    /**
     * Set only by clickBackButton; it stays null until the page calls it.
     */
    public String getPageTypeCallbackFuncName() {
        return mPageTypeCallbackFuncName;
    }

    /**
     * Must be set before the page calls openMainMenu.
     */
    public void setSlidingMenu(SlidingMenu slidingMenu) {
        mSlidingMenu = slidingMenu;
    }
}
