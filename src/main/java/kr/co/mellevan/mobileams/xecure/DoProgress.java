/*
 * Runs an app tamper check in the background while a spinner dialog that the user cannot cancel
 * covers the screen. doInBackground calls XecureAppShield.checkApp. A result of -1 triggers a
 * security-module update from the library's update URL, and publishProgress changes the dialog
 * text while that update runs. onPostExecute relaunches StartScreen and ends the process when the
 * shared update flag is set. Otherwise it passes success (result 0) or an error message to the
 * optional listener.
 */
package kr.co.mellevan.mobileams.xecure;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.nortevia.xas.XecureAppShield;
import com.nortevia.xecure.ui.StartScreen;

import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;

/**
 * The Integer result is the check code, or the update code after an update, and onPostExecute
 * treats 0 as success.
 */
public class DoProgress extends AsyncTask<Integer, Void, Integer> {

	/**
	 * Created in onPreExecute and dismissed in onPostExecute; onProgressUpdate relies on it
	 * already existing.
	 */
	private ProgressDialog mProgressDialog;
	
	private Context mContext;
	private String mErrorMessage;
	
	/**
	 * When it was never set, onPostExecute skips both the success and the error callback.
	 */
	private CustomInterface.OnXecureAppShieldCallbackListener mOnXecureAppShieldCallbackListener;
	
	public DoProgress(Context context){
		this.mContext = context;
		// Starts empty and is overwritten with GetErrorMsg text before any listener receives it.
		this.mErrorMessage = new String();
		
	}

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext); 
        mProgressDialog.setMessage("App 위/변조 검증을 진행중입니다.");
        mProgressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss the dialog while the check runs.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        super.onPreExecute();
    }

	@Override
	protected Integer doInBackground(Integer... params) {
		// debuggable flag is checked but nothing is done with it
		if((mContext.getApplicationInfo().flags & 2) != 0)
		{
		}
		String aIdentifier = null;

		int result = XecureAppShield.getInstance().checkApp(mContext, aIdentifier);

		// -1: app modulation detected, security module update required
		if (result == -1)
        {
        	// Calling it with no values only triggers onProgressUpdate on the UI thread, which
        	// swaps the dialog message before the update starts.
        	publishProgress();
        	Log.d("XecureAppShield", "URL : " + XecureAppShield.getInstance().getUpdateURL());
            
        	// Replaces the -1 with the update's own code, so onPostExecute reports the update
        	// outcome.
        	result = XecureAppShield.getInstance().SOUpdate(XecureAppShield.getInstance().getUpdateURL());
        	mErrorMessage = XecureAppShield.getInstance().GetErrorMsg(result);
        	if (result == 0)
        	{
            	// Set on the shared library instance and read back in onPostExecute to decide
            	// whether to relaunch.
            	XecureAppShield.getInstance().UPDATE_RESULT = true;
            }
        }
        
        return result;
	}
    
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        mProgressDialog.setMessage("보안모듈 업데이트를 진행중입니다");
    }
    
	@Override
	protected void onPostExecute(Integer result) {
		// Read from the library singleton rather than from this task's result.
		if(XecureAppShield.getInstance().UPDATE_RESULT) {
			Intent mainIntent = new Intent(mContext, StartScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(mainIntent);
			// Ends the current process right after asking for StartScreen with CLEAR_TOP.
			destroy();
		}
		
		// Recomputed from the final result so the message matches whichever code was returned.
		mErrorMessage = XecureAppShield.getInstance().GetErrorMsg(result);
		
		if(result == 0) {
			if(mOnXecureAppShieldCallbackListener != null) {
				mOnXecureAppShieldCallbackListener.onAppShieldCheckFinish(true);
			}
		} 
		else {
			if(mOnXecureAppShieldCallbackListener != null) {
				mOnXecureAppShieldCallbackListener.onAppShieldCheckError(mErrorMessage);
			}
		}
		mProgressDialog.dismiss();
		cancel(true);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Kills the current process by its own pid.
	 */
	private void destroy() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Set this before executing the task, or onPostExecute will find no listener to notify.
	 */
	public void setOnXecureAppShieldCallbackListener(CustomInterface.OnXecureAppShieldCallbackListener aOnXecureAppShieldCallbackListener) {
		this.mOnXecureAppShieldCallbackListener = aOnXecureAppShieldCallbackListener;
	}
}
