/*
 * Builds a non-cancelable, untitled progress dialog whose title and message are looked up by codes
 * "CM1000" and "CM1001". It shows fallback text if messages are not loaded yet.
 */
package kr.co.mellevan.mobileams.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

public class CommProgressDialog extends ProgressDialog {

	/**
	 * 프로그래스바 타이틀과 메세지가 지정된 다이얼로그를 생성한다.
	 */
	public CommProgressDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setTitle(CommMessageManager.getInstance().getMessage("CM1000"));
		setMessage(CommMessageManager.getInstance().getMessage("CM1001"));
	}
}
