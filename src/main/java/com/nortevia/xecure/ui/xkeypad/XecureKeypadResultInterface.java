package com.nortevia.xecure.ui.xkeypad;

/** A screen whose fields are filled by the secure keypad (see XecureKeypadUtil). */
public interface XecureKeypadResultInterface {
	void setXecureKeypadResult(int pIndex, byte[] pResult);

	void doNext();
}
