package kr.co.mellevan.mobileams.xecure;

import android.content.Context;

import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

/**
 * The app's certificate rows: the SDK's rows (state icon, subject CN, issuer, expiry).
 */
public class NHXDetailDataRowAdapter extends XDetailDataRowAdapter {
	public NHXDetailDataRowAdapter(Context context, ArrayList<XDetailData> items) {
		super(context, items);
	}
}
