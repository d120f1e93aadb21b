package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.nortevia.xecure.ui.xkeypad.XecureKeypadUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * Sets up a screen's fields for secure keypad input and routes the results back, as
 * XecureKeypadUtil does. Each field opens the secure keypad through a keypad field of its own
 * (XKEditText), with the field's label, maximum length and keypad type; the field itself shows the
 * masked text. The Activity passed in must implement TransKeyResultInterface.
 */
public class TransKeyUtil extends XecureKeypadUtil {

	/** TransKey's number pad (KeypadView.KEY_TYPE_4); any other type, or none, types text. */
	private static final int mTransKeyNumberType = 4;

	private XKEditText[] mKeypadFields;
	/** The field whose keypad is open, -1 when none. */
	private int mOpenIndex = -1;

	/*
	 * 키패드를 생성한다.
	 * @param context 	: (Req)	Activity	- 호출한 Activity
	 * @param id 		: (Req)	int			- view id
	 * @param label 	: (Req)	int			- 라벨 문자열 리소스 ID
	 * @param maxLen 	: (Opt)	int			- 최대 글자 길이
	 * @param keypadType: (Opt)	int			- TransKey 키패드 타입 (4: 숫자)
	 */
	public void setMTransKey(Activity context, int[] id, int[] label, int[] maxLen, int[] keypadType) {
		mKeypadFields = new XKEditText[id.length];
		for (int i = 0; i < id.length; i++) {
			final int aIndex = i;
			final XKEditText aKeypadField = new XKEditText(context);
			int aKeypadType = (keypadType != null && keypadType[i] == mTransKeyNumberType)
					? XKConstants.XKKeypadType.XKKeypadTypeNumber : XKConstants.XKKeypadType.XKKeypadTypeQwerty;
			startXecureKeypadActivity(aKeypadField, context.getString(label[i]), i, (maxLen != null) ? maxLen[i] : -1, -1, aKeypadType, null);
			mKeypadFields[i] = aKeypadField;

			// TYPE_NULL keeps the system keyboard closed; a tap, or the focus, opens the keypad.
			EditText aField = (EditText) context.findViewById(id[i]);
			aField.setInputType(InputType.TYPE_NULL);
			aField.setTransformationMethod(new PasswordTransformationMethod());
			aField.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOpenIndex = aIndex;
					aKeypadField.startKeypad();
				}
			});
			aField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) v.performClick();
				}
			});
		}
	}

	/*
	 * @param context 		: (Req) Activity	- result를 받아야할 Activity
	 * @param requestCode 	: (Req)	int			- request code
	 * @param resultCode 	: (Req)	int			- result code
	 * @param data 			: (Req)	Intent		- intent data
	 * @param id 			: (Req)	int			- 결과 값을 보여줄 view id
	 */
	public void transKeyActivityResult(Activity context, int requestCode, int resultCode, Intent data, int[] id) {
		// Other requests, and a keypad no field opened, get no callback.
		if (requestCode != XKConstants.XKKeypadRequestCode || mOpenIndex < 0) return;
		int aIndex = mOpenIndex;
		mOpenIndex = -1;

		// An empty entry (back, or nothing typed) keeps the screen's earlier value.
		String aData = mKeypadFields[aIndex].getData();
		if (aData.length() == 0) return;
		((EditText) context.findViewById(id[aIndex])).setText(mKeypadFields[aIndex].getText());

		byte[] aValue = aData.getBytes();
		((TransKeyResultInterface) context).setTransKeyResult(aIndex, aValue);
		((TransKeyResultInterface) context).doNext();
		// The screens keep clones, so this copy is wiped.
		resetPlainData(aValue);
	}
}
