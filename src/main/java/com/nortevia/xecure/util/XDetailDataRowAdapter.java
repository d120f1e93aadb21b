/*
 * Backs a list view with parsed certificate records, one row per record, reading each row's fields
 * by index from the record. Which indexes it reads depends on the record's type, because summary
 * records (type 3) and detail records put their fields in a different order. A row the list hands
 * back for reuse is filled again rather than inflated anew.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;

import java.util.ArrayList;

/**
 * List rows of certificates: state icon, CN of the subject, issuer and expiry. The items are the
 * XDetailData themselves.
 */
public class XDetailDataRowAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<XDetailData> mItems;

	public XDetailDataRowAdapter(Context pContext, ArrayList<XDetailData> pItems) {
		mContext = pContext;
		// The caller's list is held by reference, so later changes to it are what getCount and
		// getView read.
		mItems = pItems;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int pPosition) {
		return mItems.get(pPosition);
	}

	public long getItemId(int pPosition) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return pPosition;
	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		View aRow = pConvertView;
		// Inflate only when there is no recycled row, measured against the parent but not attached
		// to it.
		if (aRow == null)
			aRow = LayoutInflater.from(mContext).inflate(R.layout.xdetail_data_row, pParent, false);

		XDetailData aData = mItems.get(pPosition);
		// Summary records hold subject at 2, issuer at 3 and notAfter at 4; detail records hold
		// them at 7, 4 and 6.
		boolean aSummary = (aData.mType == 3);
		String aState = aData.getValue(0);
		int aIcon = R.drawable.cert_state_normal;
		// State "1" picks the update icon and "2" the revoke icon; any other text, including the
		// "" of a missing field, keeps the normal icon.
		if ("1".equals(aState))
			aIcon = R.drawable.cert_state_update;
		else if ("2".equals(aState))
			aIcon = R.drawable.cert_state_revoke;

		((ImageView) aRow.findViewById(R.id.icon)).setImageResource(aIcon);
		((TextView) aRow.findViewById(R.id.main_msg)).setText(
				XUtil.getCNFromRDN(aData.getValue(aSummary ? 2 : 7)));
		((TextView) aRow.findViewById(R.id.sub_msg1)).setText(
				aData.getKeyText(aSummary ? 3 : 4) + " : " + aData.getValue(aSummary ? 3 : 4));
		((TextView) aRow.findViewById(R.id.sub_msg2)).setText(
				aData.getKeyText(aSummary ? 4 : 6) + " : " + aData.getValue(aSummary ? 4 : 6));
		return aRow;
	}
}
