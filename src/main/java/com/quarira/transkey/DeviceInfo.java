package com.quarira.transkey;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The device as the keypad lays itself out for it: display metrics and device class. It also
 * hosts the library's string decoders, whose encoded strings this copy does not hold: they hand
 * back what they are given (see README).
 */
public class DeviceInfo {
    /** The device class the key layout is tuned for; 0 is none of the tuned ones. */
    public int model = 0;
    /** Android before 3.0. */
    public boolean legacyOs = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    /** The platform the keypad runs on; 0 is Android. */
    public int platform = 0;

    private Context mContext;
    private DisplayMetrics mMetrics = new DisplayMetrics();

    public static String decode(String pEncoded) {
        return pEncoded;
    }

    public static String decodeString(String pEncoded) {
        return pEncoded;
    }

    public void init(Context pContext) {
        mContext = pContext;
    }

    public void loadDisplayMetrics() {
        mMetrics = mContext.getResources().getDisplayMetrics();
    }

    /** In pixels. */
    public int getScreenHeight() {
        return mMetrics.heightPixels;
    }

    /** In pixels. */
    public int getScreenWidth() {
        return mMetrics.widthPixels;
    }

    public int getDensityDpi() {
        return mMetrics.densityDpi;
    }

    public float getDensity() {
        return mMetrics.density;
    }

    /** Below medium density (ldpi). */
    public boolean isLowResolution() {
        return mMetrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM;
    }

    /** A screen of 600dp or more on its shorter side. */
    public boolean isTablet() {
        Configuration aConfig = mContext.getResources().getConfiguration();
        return Math.min(aConfig.screenWidthDp, aConfig.screenHeightDp) >= 600;
    }
}
