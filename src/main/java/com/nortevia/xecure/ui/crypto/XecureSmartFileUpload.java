/*
 * Runs the upload on the base class's worker thread while the UI thread polls its progress. The
 * cancel button stops the upload through onCancel.
 */
package com.nortevia.xecure.ui.crypto;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.XSFileUpload;

/**
 * Uploads a file through XSFileUpload (host, port, path, query and the gateway's encrypted
 * query) with its progress; "result_key" is the server's reply, "" on failure.
 */
public class XecureSmartFileUpload extends XecureSmartFileEnvelopWithPasswd {
	/**
	 * Set on the worker thread in work(); onCancel finds it null if the cancel comes before that.
	 */
	private XSFileUpload mUpload;

	@Override
	protected int progressText() {
		return R.string.file_upload_progress;
	}

	@Override
	protected void onCancel() {
		if (mUpload != null)
			mUpload.cancel();
	}

	@Override
	protected void work(Intent pResult) {
		mUpload = new XSFileUpload(mIntent.getLongExtra("session_id_key", 0));
		// Polling is scheduled before uploadFile, because that call returns only with the server's
		// reply.
		showProgress();
		String aReply = mUpload.uploadFile(mIntent.getStringExtra("xaddr_key"), mIntent.getStringExtra("path_key"),
				mIntent.getStringExtra("query_string_key"), mIntent.getStringExtra("host_name_key"),
				mIntent.getIntExtra("port_key", 80), mInFilePath, mIntent.getStringExtra("enc_string_key"), 0);
		pResult.putExtra("result_key", aReply == null ? "" : aReply);
	}

	private void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The poll reposts itself every 200 ms and stops only once the activity is
				// finishing, which happens after the result is set or on cancel.
				if (isFinishing())
					return;
				ProgressBar aBar = (ProgressBar) findViewById(R.id.file_progress_bar);
				aBar.setIndeterminate(false);
				aBar.setProgress(mUpload.getPercent());
				((TextView) findViewById(R.id.file_progress_percent)).setText(mUpload.getPercent() + "% ("
						+ mUpload.getDoneSize() + "/" + mUpload.getTotalSize() + ")");
				findViewById(R.id.file_progress_bar).postDelayed(this, 200);
			}
		});
	}
}
