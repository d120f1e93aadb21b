package com.nortevia.xecure.ui.transkey;

/** A screen whose fields are filled by the secure keypad through TransKeyUtil. */
public interface TransKeyResultInterface {
	void setTransKeyResult(int pIndex, byte[] pValue);

	/** The encrypted form, used when EnvironmentConfig.mMTransKeyEncryptionUsage is on. */
	void setTransKeyResult(int pIndex, String pValue);

	void doNext();
}
