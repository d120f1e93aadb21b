package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * @file XKEditText.java
 * @brief 키패드 호출을 위한 EditText 클래스
 */
public class XKEditText extends EditText {
    /**
     * Static, so it is shared by every instance in the process. Entries are keyed by session ID
     * and are held only while the owning view is attached to a window.
     */
    private static Map<String, XKCoreWrapper> mCoreMap = new HashMap<String, XKCoreWrapper>();      // 세션ID별 CoreWrapper 객체
    private Activity mActivity = null;
    private int mKeypadType = 0;                                                                          // 키패드 타입(영문/숫자)
    private int mKeypadViewType = 0;                                                                       // 키패드 뷰 타입(일반형/확장형)
    private int mKeypadMaxLength = 0;                                                                        // 키패드 입력 최대 길이
    private int mBackgroundID = 0;                                                                          // 키패드 배경이미지 ID
    private int mBackgroundAlpha = -1;                                                                      // 키패드 배경이미지 투명도
    private XKCoreWrapper mXKCoreWrapper = null;                                                              // 암호화 관련 클래스 선언
    private String mSessionID = null;                                                                            // 세션ID
    private String mE2EURL = null;
    private String mSubTitle = null;
    private Drawable mBlankLogoImage = null;                                                                   // 빈화면 안내 이미지
    private int mLayoutIdentifier = -1;                                                                        // 입력창을 클릭했을 때 반환할 자신의 layout을 식별하는 값
    private View mViewIncludeEditText = null;
    private boolean mUseFocus = true;
    private boolean mUseFocusableInTouchMode = true;

    /**
     * 생성자
     *
     * @param pContext Context Class
     */
    public XKEditText(Context pContext) {
        super(pContext);

        initialize(pContext);
    }

    /**
     * 생성자
     * XML파일을 맵핑할 때 사용
     *
     * @param pContext      Context Class
     * @param pAttributeSet AttributeSet Class
     */
    public XKEditText(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);

        initialize(pContext);
    }

    /**
     * 생성자
     * XML파일을 맵핑할 때 사용
     *
     * @param pContext      Context Class
     * @param pAttributeSet AttributeSet Class
     * @param pDefStyle     Style
     */
    public XKEditText(Context pContext, AttributeSet pAttributeSet, int pDefStyle) {
        super(pContext, pAttributeSet, pDefStyle);

        initialize(pContext);
    }

    /**
     * 인스턴스 변수를 초기화하는 메소드
     *
     * @param pContext Context Class
     */
    private void initialize(Context pContext) {
        // The session ID is the decimal hashCode of this view. It is both the map key and the ID
        // handed to the core wrapper.
        mSessionID = String.valueOf(hashCode());                                                                                    // 인스턴스 해시코드로 세션ID 설정
        // The Context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) pContext;                                                                                            // 생성된 Activity의 인스턴스를 가져옴
        mKeypadType = XKConstants.XKKeypadType.XKKeypadTypeQwerty;                                                                                                // 키패드 초기화시 기본고정값 세팅
        mKeypadMaxLength = XKConstants.XKKeypadDefaultMaxLength;                                                                                             // 키패드 최대길이 기본값 설정

        // If a wrapper is already stored for this ID, it is reused together with the indexes it
        // already holds.
        mXKCoreWrapper = mCoreMap.get(String.valueOf(mSessionID));                                                                      // 맵으로부터 해당 세션아이디에 생성되어 있는 CoreWrapper 객체를 가져옴

        if (mXKCoreWrapper == null) {                                                                                                // 비어있는 객체이면...
            mXKCoreWrapper = new XKCoreWrapper(mSessionID);                                                                          // 세션아이디를 삽입하여 객체를 생성한다.
        }

        if (mCoreMap.containsKey(String.valueOf(mSessionID))) {                                                                     // 맵에 해당 세션아이디가 있으면...
            mCoreMap.remove(String.valueOf(mSessionID));                                                                      // 지운다.
        }

        mCoreMap.put(String.valueOf(mSessionID), mXKCoreWrapper);                                                                    // 맵에 생성한 CoreWrapper 객체를 저장한다. 즉, 이미 기존 값이 있으면 덮어씌움
        // Makes the first isExistSessionID() call report false, so a fresh index is requested.
        mXKCoreWrapper.setUseSessionRefresh(true);                                                                                                        // 세션 갱신이 필요함을 표시

        setEvent();
    }

    /**
     * 저장된 포커스 설정을 다시 적용
     *
     * @return none
     */
    public void setFocus() {
        // Re-applies the focus flags that were recorded in onClick before that handler forced them
        // to true.
        this.setFocusableInTouchMode(mUseFocusableInTouchMode);
        this.setFocusable(mUseFocus);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mCoreMap.put(mSessionID, mXKCoreWrapper);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mCoreMap.get(mSessionID) == mXKCoreWrapper) {
            mCoreMap.remove(mSessionID);
        }
        super.onDetachedFromWindow();
    }

    private void setEvent() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Records the current focus flags so that setFocus() can restore them later.
                mUseFocus = isFocusable();
                mUseFocusableInTouchMode = isFocusableInTouchMode();


                    // If the view cannot take focus, it is made focusable and focus is requested.
                    // The focus listener then starts the keypad. Otherwise the keypad is started
                    // directly.
                    if( (mUseFocus == false) && (mUseFocusableInTouchMode == false) ){

                    setFocusableInTouchMode(true);
                    setFocusable(true);
                    requestFocus();

                } else {

                    hideSoftKeyboard(view);
                    startKeypad();
                    return;
                }
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While the input type is TYPE_NULL, the default touch handling still moves the
                // cursor, fires the click and takes focus, but the system keyboard is not opened.
                int inputType = getInputType();                 // backup the input type
                setInputType(InputType.TYPE_NULL);              // disable soft input
                onTouchEvent(event);                            // call native handler
                setInputType(inputType);                        // restore input type
                return true;                                    // consume touch event
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus also launches the keypad, so it opens even when focus arrives
                // without a click.
                if (hasFocus) {
                    hideSoftKeyboard(view);
                    startKeypad();
                }
            }
        });
    }

    public String getKeypadID() {
        return mSessionID;
    }

    public void setXKKeypadType(int pXKKeypadType) {
        mKeypadType = pXKKeypadType;
    }

    public int getKeypadType() {
        return mKeypadType;
    }

    public void setXKViewType(int pXKViewType) {
        mKeypadViewType = pXKViewType;
    }

    public int getKeypadViewType() {
        return mKeypadViewType;
    }

    public void setXKKeypadMaxLength(int pXKKeypadMaxLength) {
        mKeypadMaxLength = pXKKeypadMaxLength;
    }

    public int getKeypadMaxLength() {
        return mKeypadMaxLength;
    }

    public void setE2EURL(String pE2EURL) {
        mE2EURL = pE2EURL;
    }

    public String getE2EURL() {
        return mE2EURL;
    }

    public void setLayoutIdentifier(int pLayoutIdentifier) {
        mLayoutIdentifier = pLayoutIdentifier;
    }

    public int getLayoutIdentifier() {
        return mLayoutIdentifier;
    }

    public void setViewIncludeEditText(View pViewIncludeEditText) {
        mViewIncludeEditText = pViewIncludeEditText;
    }

    public View getViewIncludeEditText() {
        return mViewIncludeEditText;
    }

    public void setSubTitle(String pSubTitle) {
        mSubTitle = pSubTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setBackground(int pBackgroundID, int pAlpha) {
        mBackgroundID = pBackgroundID;
        mBackgroundAlpha = pAlpha;
    }

    public int getBackgroundID() {
        return mBackgroundID;
    }

    public int getBackgroundAlpha() {
        return mBackgroundAlpha;
    }

    public void setBlankLogoImage(Drawable pBlankLogoImage) {
        mBlankLogoImage = pBlankLogoImage;
    }

    /**
     * 핵심 라이브러리와 연동하는 객체를 설정한다
     *
     * @param pXKCoreWrapper XKCoreWrapper 입력받은 값을 인덱스로 변환하기위해 필요한 객체
     */
    public void setXKCoreWrapper(XKCoreWrapper pXKCoreWrapper) {
        mXKCoreWrapper = pXKCoreWrapper;
    }

    /**
     * 사용자가 입력한 정보를 암호화하여 반환한다
     * 비밀번호 등 보안정보 추출할 때 사용한다.
     *
     * @return 보안키패드를 통해 입력받은 정보를 암호화한 문자열
     */
    public String getData() {
        // Returns "" when no wrapper is set.
        String aUnpackedData = "";

        if (mXKCoreWrapper != null) {
            aUnpackedData = mXKCoreWrapper.getUnpackedData();
        }
        return aUnpackedData;
    }

    /**
     * 사용자가 입력한 index 목록을 쉼표로 연결하여 반환한다
     *
     * @return 보안키패드 입력 index 문자열
     */
    public String getDataE2E() {
        String aPackedData = "";

        if (mXKCoreWrapper != null) {
            aPackedData = mXKCoreWrapper.getpackedData();
        }
        return aPackedData;
    }

    /**
     * Null until makeIndexE2E has parsed a response on this wrapper.
     */
    public String getE2ESessionID() {
        return mXKCoreWrapper.getE2ESessionID();
    }

    public String getE2EToken() {
        return mXKCoreWrapper.getE2EToken();
    }

    /**
     * 키패드를 보여주기 위해 소프트키보드를 감추는 작업을 한다
     *
     * @param v EditText
     * @return none
     */
    private void hideSoftKeyboard(View v) {

        // Hides the system keyboard at window level and for this view's window token, so it does
        // not appear over the secure keypad.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager inputMethodManager = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 지정된 타입에 따라 보안키패드를 실행한다
     *
     * @return none
     */
    public void startKeypad() {
        DoProgress aDoProgress = new DoProgress(this);

        // From API 11 the default executor is serial, so the thread pool is used to keep the
        // launch from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            aDoProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            aDoProgress.execute();
        }
    }

    /**
     * 프로그레스 다이얼로그를 띄운 채 백그라운드에서 키패드 호출 준비
     *
     * @return none
     */
    private class DoProgress extends AsyncTask<Void, Void, Void> {
        private XKEditText mXKEditText = null;
        private Intent mIntent = null;
        private ProgressDialog mProgressDialog = null;

        /**
         * 생성자
         *
         * @param pXKEditText XKEditText
         */
        public DoProgress(XKEditText pXKEditText) {
            this.mXKEditText = pXKEditText;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the dialog cancels the task. A cancelled AsyncTask skips onPostExecute,
            // so the keypad activity is then not started.
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage("보안키패드를 호출합니다");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mProgressDialog.dismiss();
                    cancel(true);
                }
            });
            mProgressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The wrapper, this view, the activity and the logo image are bundled into one
            // Parcelable extra for the keypad activity.
            XKParcelableParams aXKParcelableParams = new XKParcelableParams(mXKCoreWrapper, mXKEditText, mActivity, mBlankLogoImage);

            // Any view type other than FullView opens XKKeypadView.
            if (mKeypadViewType == XKConstants.XKViewType.XKViewTypeFullView) {
                mIntent = new Intent(mActivity, XKKeypadFullView.class);
            } else {
                mIntent = new Intent(mActivity, XKKeypadView.class);
            }
            mIntent.putExtra(XKConstants.XKKeypadParcelableParams, aXKParcelableParams);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result is delivered to mActivity's onActivityResult under XKKeypadRequestCode.
            mActivity.startActivityForResult(mIntent, XKConstants.XKKeypadRequestCode);

            mProgressDialog.dismiss();
            cancel(true);

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
            cancel(true);

            super.onCancelled();
        }
    }
}
