package com.nortevia.xecure.util;

import android.content.Intent;

/**
 * The answer a blocker screen hands to the thread waiting in BlockerActivityUtil. A screen left
 * without setting it (back key) answers 0, RESULT_CANCELED.
 */
public class BlockerActivityResult {
	private int mResultCode = 0;
	private Intent mData;
	boolean mFinished = false;

	public int getResultCode() {
		return mResultCode;
	}

	public Intent getData() {
		return mData;
	}

	public void setBlockerResult(int pResultCode) {
		setBlockerResult(pResultCode, null);
	}

	public void setBlockerResult(int pResultCode, Intent pData) {
		mResultCode = pResultCode;
		mData = pData;
	}
}
