package com.nortevia.xecure.util;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.XApplication;

/**
 * One certificate record of CertMgr.getCertTree. Type 3 (summary, content level 5): state, serial,
 * subject DN, issuer DN, notAfter. Type 0 (detail, content level 0): state, version, serial,
 * signature algorithm, issuer DN, notBefore, notAfter, subject DN, public key, key usage, policy.
 */
public class XDetailData {
	private static final int[] mSummaryKeys = { R.string.cert_state, R.string.cert_serial,
			R.string.cert_subject_rdn, R.string.cert_issuer_rdn, R.string.cert_to };
	private static final int[] mDetailKeys = { R.string.cert_state, R.string.cert_version,
			R.string.cert_serial, R.string.cert_signature_alg_desc, R.string.cert_issuer_rdn,
			R.string.cert_from, R.string.cert_to, R.string.cert_subject_rdn,
			R.string.cert_subject_public_key, R.string.cert_key_usage_desc, R.string.cert_policy_id };

	private String[] mValues;
	int mType;
	int mMediaID = -1;

	public XDetailData(String[] pValues, int pType) {
		mValues = (pValues == null) ? new String[0] : pValues;
		mType = pType;
	}

	public String getValue(int pIndex) {
		return (pIndex >= 0 && pIndex < mValues.length) ? mValues[pIndex] : "";
	}

	public String getKeyText(int pIndex) {
		int[] aKeys = (mType == 3) ? mSummaryKeys : mDetailKeys;
		if (pIndex < 0 || pIndex >= aKeys.length)
			return "";
		return XApplication.getContext().getString(aKeys[pIndex]);
	}

	public String[] getValueArray() {
		return mValues;
	}

	public int getMediaID() {
		return mMediaID;
	}
}
