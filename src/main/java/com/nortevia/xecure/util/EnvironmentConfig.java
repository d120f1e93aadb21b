package com.nortevia.xecure.util;

import com.nortevia.xecure.ui.browser.TBrowser;

public class EnvironmentConfig {

    public static final String mHomeUrl = "http://portal.example/smart/xs_gateway01.jsp";

    public static final Class<?> mMainActivityClass = TBrowser.class;

    /**
     * Maximum number of password attempts.
     */
    public static final int mPasswordTryLimit = 3;

    public static final int[] mSlideMenuButtons = {1, 13, 14, 91, 92};

    public static boolean mPreloaded = false;

    /**
     * These are not final, so the library file names can be replaced at runtime before loading.
     */
    public static String mXWClientLibFilePath = "libXWClientSM_jni.so";
    public static String mXecureCryptoLibFilePath = "libXecureCrypto.so";
    public static String mMysignLibFilePath = "libKeySharp_Android_Core.so";

//    인증서 복사 서버 주소정보 (not final: a setting, pointed at another relay before the copy screen starts)
    public static String mCertCopyAddr = "203.0.113.10";
    public static int mCertCopyPort = 9500;

//    인증서 복사 서버 주소정보(Simple 인증서)
    public static final String mCertCopySimpleAddr = "203.0.113.10";
    public static final int mCertCopySimplePort = 10500;

    /* 저장 위치 설정 */
    public static boolean mSDCardOnlyUse = true;
    public static boolean mAppDataOnlyUse = false;
    public static boolean mSDCardAppDataUse = false;

    public static final boolean mMTransKeyUsage = true;

    public static final boolean mUseNewPasswordValidCheck = true;
    
    public static final boolean mMTransKeyEncryptionUsage = false;

    // 보안키패드 사용 여부
    public static final boolean xecureKeypadUsage = true;
    
    // 인증서 내보내기 사용 여부
    public static final boolean mUseCertExport = false;

    public static final String mCertUsageInfoURL = "";    // 인증서 사용용도 확인 URL

    public static final boolean mUsePKCS11 = false;	// PKCS11 사용 여부

}
