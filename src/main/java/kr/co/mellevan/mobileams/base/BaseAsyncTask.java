/*
 * Runs a caller-supplied work item off the UI thread and routes its outcome back. onPreExecute
 * checks connectivity and posts a progress message. doInBackground calls doWorking and records any
 * exception instead of throwing. onPostExecute posts a second progress message and passes either
 * the error or the boolean result to the item. The context must be an Activity, since the handler
 * and dialog are created through runOnUiThread.
 */
package kr.co.mellevan.mobileams.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.mellevan.mobileams.common.CommHandler;
import kr.co.mellevan.mobileams.common.CommProgressDialog;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Log;
import kr.co.mellevan.mobileams.common.Utility;

import org.json.JSONException;

public class BaseAsyncTask extends AsyncTask<String, Object, Boolean>{

	private static String TAG = "AsyncWorkTask";

	private CommHandler m_CommHandler;
	private CommProgressDialog m_ProgressDialog;

	private Context m_Context;

	private boolean m_IsError = false;
	private Exception m_Exception;

	private CustomInterface.AsyncWorkTaskItem m_AsyncWorkTaskItem;

	private boolean m_IsProgress = true;

	/**
	 * Construct on the UI thread so runOnUiThread runs the creation at once and both fields are
	 * set before execute().
	 */
	public BaseAsyncTask(Context context, CustomInterface.AsyncWorkTaskItem asyncWorkTaskItem)	{
		this.m_Context = context;
		this.m_AsyncWorkTaskItem = asyncWorkTaskItem;

		((Activity) this.m_Context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_CommHandler = new CommHandler(m_Context);
				m_ProgressDialog = new CommProgressDialog(m_Context);
			}
		});
	}

	/**
	 * Call before execute(); when false, neither progress message is sent.
	 */
	public void setShowProgress(boolean isProgress)
	{
		m_IsProgress = isProgress;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		Boolean result = null;

		// Any exception leaves result null and sets m_IsError, which onPostExecute checks before
		// touching the result.
		try { result = this.m_AsyncWorkTaskItem.doWorking(params); }
		catch (Exception ex)
		{
			this.m_IsError = true;
			this.m_Exception = ex;

			Log.e(TAG, m_Exception.toString());
		}

		return result;
	}

	@Override
	protected void onPreExecute()
	{
		// Offline, the task is cancelled before doInBackground starts, so onPostExecute does not
		// run: the toast is the only notice.
		if (!Utility.isOnline(this.m_Context))
		{
			Toast.makeText(this.m_Context, "오!! 노!!", Toast.LENGTH_LONG).show();
			this.cancel(false);
		}
		else {
			if (this.m_IsProgress) {
				// Message code 1000 carries the progress dialog as its object. onPostExecute sends
				// 1001 with the same dialog whenever m_IsProgress is true.
				this.m_CommHandler.sendMessage(Utility.getHandleMessage(this.m_CommHandler, 1000, 0, this.m_ProgressDialog));
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (this.m_IsProgress)
		{
			this.m_CommHandler.sendMessage( Utility.getHandleMessage( this.m_CommHandler ,  1001, 0, this.m_ProgressDialog ) );
		}

		if (this.m_IsError)	{
			this.m_AsyncWorkTaskItem.onWorkingError(this.m_Exception);
		}
		else {
			boolean rspCod = Boolean.parseBoolean(result.toString());

			// A JSONException from onComplate is reported through onWorkingError, so the item's
			// error path covers both the background work and result handling.
			try {
				this.m_AsyncWorkTaskItem.onComplate(rspCod);
			} catch (JSONException e) {
				e.printStackTrace();
				this.m_AsyncWorkTaskItem.onWorkingError(e);
			}
		}

		this.cancel(true);
	}

}
