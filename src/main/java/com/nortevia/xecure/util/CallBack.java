package com.nortevia.xecure.util;

/** Work a screen runs for its caller once its own step succeeded. */
public interface CallBack {
	void onCallBack();
}
