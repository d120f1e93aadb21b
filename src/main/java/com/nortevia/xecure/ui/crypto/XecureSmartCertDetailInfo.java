/*
 * Shows every non-empty field of a certificate as a key/value list, then checks the certificate in
 * the background and updates an icon and two status lines. setData builds the XDetailData from the
 * string array extra and the storage location (101 when absent); onCreate then posts VerifyTask
 * after 200 ms, and the task spins the icon while CertMgr.verifyCert runs off the main thread.
 * Tapping a row toggles its value between one ellipsized line and full wrapped text.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XecureSmartCertDetailInfo extends ListActivity {
	private CertMgr mCertMgr;
	private XDetailData mCertDataInfo;
	private int mCertLocation;

	public final static String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	public final static String mCertLocationKey = "cert_location_key";

	public final static int mXecureSmartCertDetailInfoID = 73000;

	public XecureSmartCertDetailInfo() {
		// The CertMgr singleton is shared with VerifyTask, which calls it from a background
		// thread.
		mCertMgr = CertMgr.getInstance();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_cert_detail_info);

		setData();

		// verify cert
		final Handler aHandler = new Handler();
        Runnable aRunnable = new Runnable() {
            public void run() {
        		new VerifyTask().execute();
            }
        };
        // The Handler is created on the main thread, so the task is started there as AsyncTask
        // requires, 200 ms after the list has been set.
        aHandler.postDelayed(aRunnable, 200);
	}

	private void setData() {
		String [] aStringArrayExtra = getIntent().getStringArrayExtra(mParsedXDetailDataKey);

		mCertDataInfo = new XDetailData(aStringArrayExtra, 0);
		mCertLocation = getIntent().getIntExtra(mCertLocationKey, 101);

		// set message
		TextView aMainText = (TextView) findViewById(R.id.main_msg);
		aMainText.setText(mCertDataInfo.getValue(7));
	
		// set listview
		List<Map<String, Object>> aResources = new ArrayList<Map<String, Object>>();
		// Index 0 is skipped and null or empty values are left out, so the row count can be
		// smaller than the array; e.g. a 10-element array with two blank fields among indexes 1–9
		// gives 7 rows.
		for (int i = 1; i < aStringArrayExtra.length; i++) {
			if ((mCertDataInfo.getValue(i) != null) && (!"".equals(mCertDataInfo.getValue(i)))) {
				Map<String, Object> aRow = new HashMap<String, Object>();
				aRow.put("keyText", mCertDataInfo.getKeyText(i));
				aRow.put("valueText", mCertDataInfo.getValue(i));
				aResources.add(aRow);
			}
		}
		SimpleAdapter aAdapter = new SimpleAdapter(this, aResources,
				R.layout.crypto_xecure_smart_cert_detail_info_row,
				new String[] { "keyText", "valueText" }, new int[] {
						R.id.key_text, R.id.value_text });
		setListAdapter(aAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		LinearLayout aRowView = (LinearLayout) v;
		// Child 1 of the row layout is taken as the value text, and its current ellipsize state
		// serves as the toggle flag.
		TextView aValueText = (TextView) aRowView.getChildAt(1);
		if (TextUtils.TruncateAt.END.equals(aValueText.getEllipsize())) {
			aValueText.setSingleLine(false);
			aValueText.setEllipsize(null);
		} else {
			aValueText.setSingleLine(true);
			aValueText.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	private class VerifyTask extends AsyncTask<Void, Void, Integer> {

		private ImageView mIcon;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIcon = (ImageView) findViewById(R.id.icon);
			mIcon.setImageResource(R.drawable.indeterminate_spinner);
			Animation aRotateAnimation = AnimationUtils.loadAnimation(XecureSmartCertDetailInfo.this, R.anim.animation_rotate);
			mIcon.startAnimation(aRotateAnimation);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Runs off the main thread; the name passed is field 7, the same one shown as the
			// heading.
			int aVerifyCertResult = mCertMgr.verifyCert(mCertLocation, 3, mCertDataInfo.getValue(7), 0);
			return aVerifyCertResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			int aVerifyCertResult = result;

			mIcon = (ImageView) findViewById(R.id.icon);
			TextView aSubText1 = (TextView)findViewById(R.id.sub_msg1);
			TextView aSubText2 = (TextView)findViewById(R.id.sub_msg2);

			// Results 0 and 1 both show as valid; 2 only switches the icon and leaves the sub
			// texts as laid out; any other result shows the library's last error message.
			if (aVerifyCertResult == 0
					|| aVerifyCertResult == 1) {
				mIcon.setImageResource(R.drawable.cert_verify_ok);
				aSubText1.setText(getString(R.string.cert_detail_info_verify_normal_decorated));
				aSubText2.setText(getString(R.string.cert_detail_info_verify_sub_normal_decorated));
			} else if (aVerifyCertResult == 2) {
				mIcon.setImageResource(R.drawable.cert_verify_revoke);
			} else {
				mIcon.setImageResource(R.drawable.cert_verify_error);
				aSubText1.setText(getString(R.string.cert_detail_info_error_decorated));
				aSubText2.setText(new XCoreUtil().lastErrMsg());
			}
			// Stops the rotation started in onPreExecute, whichever branch ran.
			mIcon.clearAnimation();
			super.onPostExecute(result);
		}
	}
}
