package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nortevia.xecure.ui.crypto.ActivityData;

/**
 * Runs a screen as a blocking call: a worker thread starts the screen and waits until the screen
 * calls finishBlockerActivity. The screen finds the shared result through the key in the extra
 * "activity_data_param_key", parked in ActivityData.parameters.
 */
public class BlockerActivityUtil {
	public static final String mParamKey = "activity_data_param_key";

	public static BlockerActivityResult startBlockerActivity(Context pContext, Intent pIntent) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("blocker activity started on the UI thread");

		BlockerActivityResult aResult = new BlockerActivityResult();
		String aKey = "blocker_" + System.identityHashCode(aResult);

		ActivityData.parameters.put(aKey, aResult);
		pIntent.putExtra(mParamKey, aKey);
		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(pIntent);

		synchronized (aResult) {
			while (!aResult.mFinished) {
				try {
					aResult.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		ActivityData.parameters.remove(aKey);
		return aResult;
	}

	public static BlockerActivityResult getParam(Activity pActivity, Intent pIntent) {
		String aKey = pIntent.getStringExtra(mParamKey);
		return aKey == null ? null : (BlockerActivityResult) ActivityData.parameters.get(aKey);
	}

	public static void finishBlockerActivity(BlockerActivityResult pResult) {
		if (pResult == null)
			return;
		synchronized (pResult) {
			pResult.mFinished = true;
			pResult.notifyAll();
		}
	}
}
