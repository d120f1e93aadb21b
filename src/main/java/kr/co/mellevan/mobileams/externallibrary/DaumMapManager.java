package kr.co.mellevan.mobileams.externallibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an address search in the Daum Map app (another app), or its store page.
 */
public class DaumMapManager {
    private static final String DAUM_MAP_PACKAGE_NAME = "net.daum.android.map";
    private static final String DAUM_MAP_SEARCH_URL = "daummaps://search?q=";
    private static DaumMapManager mInstance;
    private Context mContext;

    private DaumMapManager(Context context) {
        mContext = context;
    }

    public static DaumMapManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DaumMapManager(context);
        }
        mInstance.mContext = context;
        return mInstance;
    }

    /** Throws ActivityNotFoundException when no app handles the search. */
    public void searchDaumMap(String addr) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DAUM_MAP_SEARCH_URL + Uri.encode(addr))));
    }

    public void moveDaumMapInstallPage() {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + DAUM_MAP_PACKAGE_NAME)));
    }
}
