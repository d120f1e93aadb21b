/*
 * Runs dialog work on the thread that owns this Handler, choosing the action by msg.arg1, not
 * msg.what. It shows or dismisses a ProgressDialog passed in msg.obj, or shows an error alert
 * whose text is msg.obj. Show and dismiss do nothing when the dialog is null or already in the
 * wanted state. Exceptions they throw are passed to Log.e and are not rethrown.
 */
package kr.co.mellevan.mobileams.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import kr.co.mellevan.mobileams.R;

public class CommHandler extends Handler {
	/**
	 * 프로그레스바를 생성해야 할 경우
	 */
	public static final int HANDLER_CODE_PROGRESS_SHOWING = 1000;
	
	/**
	 * 프로그레스바를 종료해야 할 경우
	 */
	public static final int HANDLER_CODE_PROGRESS_DISMISS = 1001;
	
	public static final int HANDLER_CODE_ERROR_DIALOG = 1002;
	
	public static final int HANDLER_CODE_V_GUARD_STOP = 1003;
	
	private Context mContext;
	
	public CommHandler(Context c) {
		mContext = c;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// Any other arg1 value, including the default 0, falls through the switch and does
		// nothing.
		switch (msg.arg1) {
		case HANDLER_CODE_PROGRESS_SHOWING:
			ProgressDialog pDialog = (ProgressDialog)msg.obj;
			
			if(pDialog != null) {
				if(!pDialog.isShowing()) {
					try {
						pDialog.show();
					} catch (Exception e) {
						// Log.e writes only when GlobalContents.SET_DEBUG_MODE is true, so with it
						// false the exception is dropped without trace.
						Log.e(mContext, e.toString());
					}
				}
			}
			break;
		case HANDLER_CODE_PROGRESS_DISMISS:
			ProgressDialog mProgressDialog = (ProgressDialog)msg.obj;
			
			if(mProgressDialog != null ) {
				if(mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						Log.e(mContext, e.toString());
					}
					}
			}
			break;
		case HANDLER_CODE_ERROR_DIALOG:
			String title = mContext.getString(R.string.error);
			// msg.obj must be non-null for this code, since toString() is called on it without a
			// check.
			String errorMessage = msg.obj.toString();
			String okButton = mContext.getString(R.string.confirm);
			String cancelButton = "";
			boolean isFinishActivity = false;
			boolean isFinishApplication = false;
			
			Utility.showAlertDialog(mContext, title, errorMessage, okButton, cancelButton, isFinishActivity, isFinishApplication);
			break;
		}
	}
}
