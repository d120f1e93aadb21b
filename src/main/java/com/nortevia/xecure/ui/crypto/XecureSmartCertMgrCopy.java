/*
 * Runs a device-to-device certificate copy in two network stages. On creation, a worker thread
 * sends the VID from the launching intent to the copy server through KSHsaNet and, on success,
 * shows the returned number to the user. Pressing the top-right button then starts a second worker
 * that waits up to three minutes for the certificate, writes it and its key to temporary files
 * under the cache directory, imports them through CertMgr and deletes them. Both workers and the
 * countdown timer report only by posting message codes to mHandler, which turns them into a result
 * code and finishes. The KSHsaNet instance, mCnum and the cancel and completion flags are shared
 * between the UI thread and the workers.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <pre>
 * 기기복사를 수행한다.
 * 1. 전달받은 VID를 가지고 CN번호를 생성한다.
 * 2. 3분동안의 남은 시간을 progressbar로 표시하며 인증서를 가져온 후, 임시로 저장한 파일을 삭제해준다.
 * 
 */
public class XecureSmartCertMgrCopy extends Activity {
	public static final int mXecureSmartCertMgrCopyID = 72500;
	/**
	 * Intent extra key whose string value GetCNNumRunnable passes to KSHsaNet as the VID.
	 */
	public static final String mVidKey = "vid_key";

	private TextView mTextview = null;
	/**
	 * Set on the UI thread by a dialog cancel or back press; workers read it only after their
	 * blocking server call returns, then post a cancel message or, in the copy stage, nothing.
	 */
	private boolean mCancelFlag = false;
	/**
	 * Becomes true only after putIdv returned 0 and getCnum succeeded; it gates the second stage
	 * in onOKButtonClick and keeps a dialog cancel from interrupting the finished first stage.
	 */
	private boolean mCompleteGetCNum = false;
	
	private Handler mHandler = null;

	// Copy resource
	private int mProgressStatus = 0;
	private Thread mCopyThread = null;
	private ProgressDialog mProgressBarDialog = null;
	private ProgressBar mProgressBar = null;
	private RestTimeCountDownTimer mRestTimeCountDownTimer = null;
	/**
	 * Three minutes in milliseconds, 180000; divided by 1000 it gives the progress bar maximum of
	 * 180.
	 */
	private long mTotalTime = 3 * 60 * 1000;
	private long mCountDownInterval = 1000;
	private KSHsaNet mHsa = null;
	private String mCnum = null;
	private int mGetCNumResult = 0;
	private int mGetCertificateResult = 0;

	/**
	 * Message what codes posted to mHandler, not the values returned to the caller: the handler
	 * maps 7 to 8, 8 to 10, 9 to 6 and 10 to 9, keeps 2 to 5 and 11 unchanged, and for 6 finishes
	 * nothing.
	 */
	private int mResultForImportCertOK = 2;
	private int mResultForImportCertFail = 3;
	private int mResultForImportCertCancel = 4;
	private int mResultForImportCertCopyFail = 5;
	private int mResultForImportCertCreateCNumOK = 6;
	private int mResultForImportCertCreateCNumFail = 7;
	private int mResultForImportCertWrongVID = 8;
	private int mResultForImportCertNotExistSDCard = 9;
	private int mResultForImportCertConnectionDone = 10;
	private int mResultForImportCertNetworkError = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy);

		Button aOKButton = (Button) this.findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		// Runs on the UI thread, so workers post here and only this thread touches the dialog,
		// views and finish. Every code except the number-ready one sets RESULT_OK with a code
		// under "xecure_smart_result_key" and ends the activity; the caller tells outcomes apart
		// only by that extra.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Intent aIntent = getIntent();

				if (msg.what == mResultForImportCertOK) {
					aIntent.putExtra("xecure_smart_result_key", 2);
					
					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertFail) {
					aIntent.putExtra("xecure_smart_result_key", 3);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertCancel) {
					aIntent.putExtra("xecure_smart_result_key", 4);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertCopyFail) {
					aIntent.putExtra("xecure_smart_result_key", 5);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertCreateCNumOK) {
					// The number-ready case keeps the activity open so the user can read the
					// number and then press the button.
					mTextview = (TextView) findViewById(R.id.cnum);
					mTextview.setText("인증번호 : " + mCnum);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
				} else if (msg.what == mResultForImportCertCreateCNumFail) {
					aIntent.putExtra("xecure_smart_result_key", 8);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertWrongVID) {
					aIntent.putExtra("xecure_smart_result_key", 10);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertNotExistSDCard) {
					aIntent.putExtra("xecure_smart_result_key", 6);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertConnectionDone) {
					aIntent.putExtra("xecure_smart_result_key", 9);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				} else if (msg.what == mResultForImportCertNetworkError) {
					aIntent.putExtra("xecure_smart_result_key", 11);

					XecureSmartCertMgrCopy.this.setResult(Activity.RESULT_OK, aIntent);
					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
					XecureSmartCertMgrCopy.this.finish();
				}
			}
		};

		// Starts the first stage at once; onOKButtonClick depends on its outcome.
		getCNum();
	}

	@Override
	public void finish() {

		// After Activity.finish, the timer is cancelled so its onFinish cannot post the
		// connection-done code later, and the server connection is closed.
		super.finish();

		if (mRestTimeCountDownTimer != null) {
			mRestTimeCountDownTimer.cancel();
		}

		if (mHsa != null) {
			mHsa.close();
		}

	}

	@Override
	public void onBackPressed() {
		
		// super.onBackPressed finishes the activity by default, so finish's cleanup runs too; if
		// the copy worker is still waiting, the flag makes it return without posting a result.
		super.onBackPressed();
		
		if (mHsa != null) {
			mHsa.close();
		}
		
		if (mCopyThread != null && mCopyThread.isAlive()) {
			mCancelFlag = true;
			mRestTimeCountDownTimer.cancel();
			mCopyThread.interrupt();
		}
	}
	
	private void onOKButtonClick(View v) {

		// Until the first stage has succeeded, the button ends the activity with result 8 through
		// the create-number-fail message.
		if (mCompleteGetCNum) {
			// 0 and 4 are View.VISIBLE and View.INVISIBLE: the countdown area appears and the
			// button is hidden so the copy cannot be started twice.
			findViewById(R.id.rest_time_layout).setVisibility(0);
			((Button) findViewById(R.id.top_right_button)).setVisibility(4);

			mRestTimeCountDownTimer = new RestTimeCountDownTimer(mTotalTime, mCountDownInterval);

			mProgressBar = (ProgressBar) findViewById(R.id.rest_time_progressbar);
			// 180000 / 1000 = 180 steps, one per tick.
			mProgressBar.setMax((int) (mTotalTime / 1000));

			mCopyThread = new Thread(new CopyRunnable());
			mCopyThread.start();
		} else {
			Message aMsg = mHandler.obtainMessage(mResultForImportCertCreateCNumFail);
			mHandler.sendMessage(aMsg);
		}
	}

	/**
	 * <pre>
	 * 전달받은 VID를 가지고 CN번호를 받아오도록 함. 
	 * GetCNNumThread를 생성한 후, Progressbar를 표시해 줌으로서 로딩을 하고 있는 것처럼 보이도록 처리해 준다.
	 * 단, 사용자가 Progressbar를 취소할 수 있다.
	 */
	private void getCNum() {

		// Declared final so the cancel listener below can check and interrupt it.
		final Thread GetCNNumThread = new Thread(new GetCNNumRunnable());

		// CN번호 발급 받기 시작시 Progressbar를 생성
		mProgressBarDialog = new ProgressDialog(XecureSmartCertMgrCopy.this);
		mProgressBarDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressBarDialog.setMessage("인증번호를 가져오는 중입니다.");
		mProgressBarDialog.setIndeterminate(true);
		// When the user cancels, the listener flags and interrupts the worker, which reports
		// cancel, result 4, once putIdv returns.
		mProgressBarDialog.setCancelable(true);
		mProgressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A non-null mCnum means the server already issued a number, so the connection is
				// closed.
				if (mCnum != null) {
					mHsa.close();
				}
				if (GetCNNumThread.isAlive() && !mCompleteGetCNum) {
					mCancelFlag = true;
					GetCNNumThread.interrupt();
				}
			}
		});
		mProgressBarDialog.show();

		// CN 번호 발급시 서버와 통신을 해야하므로 별도의 thread를 실행시켜줌.
		GetCNNumThread.start();
	}

	private class GetCNNumRunnable implements Runnable {
		@Override
		public void run() {
			String aVid = getIntent().getStringExtra(mVidKey);
			// The same address and port fill both endpoint pairs; the object is kept in mHsa
			// because the copy stage and the cleanup methods reuse it.
			mHsa = new KSHsaNet(EnvironmentConfig.mCertCopyAddr, EnvironmentConfig.mCertCopyPort,
					EnvironmentConfig.mCertCopyAddr, EnvironmentConfig.mCertCopyPort, aVid);

			// Blocking network call on this worker thread; the cancel check comes only after it
			// returns.
			mGetCNumResult = mHsa.putIdv();
			Log.d("XecureSmart", "putIDV return value : " + mGetCNumResult);

			// putIDV의 결과값이 0이면 성공, -211이면 잘못된 VID, -209이면 연결 종료,
			// 그 외의 값은 네트워크 오류로 처리한다.
			// 인증서 복사 가능한지에 대한 여부를 사용자가 알 수 있도록 하기 위해서 mGetCNumResult값을 처리해 줌.

			if (mCancelFlag) {
				Message aMsg = mHandler.obtainMessage(mResultForImportCertCancel);
				mHandler.sendMessage(aMsg);
			} else {
				// Worked cases: 0 reads the number and posts 6, or posts 7 (result 8) if getCnum
				// throws; -211 posts 8 (result 10); -209 posts 10 (result 9); any other value,
				// such as -1, posts 11.
				if (mGetCNumResult == 0) {
					try {
						mCnum = mHsa.getCnum();
						Message aMsg = mHandler.obtainMessage(mResultForImportCertCreateCNumOK);
						mHandler.sendMessage(aMsg);
						// Set from this worker thread after the message is posted.
						mCompleteGetCNum = true;
					} catch (KSException aKE) {
						Log.d("XecureSmart", "KSException Error : " + aKE.getMessage());
						Message aMsg = mHandler.obtainMessage(mResultForImportCertCreateCNumFail);
						mHandler.sendMessage(aMsg);
					}
				} else {
					if (mGetCNumResult == -211) {
						Message aMsg = mHandler.obtainMessage(mResultForImportCertWrongVID);
						mHandler.sendMessage(aMsg);
					} else if (mGetCNumResult == -209) {
						Message aMsg = mHandler.obtainMessage(mResultForImportCertConnectionDone);
						mHandler.sendMessage(aMsg);
					} else {
						Message aMsg = mHandler.obtainMessage(mResultForImportCertNetworkError);
						mHandler.sendMessage(aMsg);
					}
				}
			}
		}
	}

	/**
	 * <pre>
	 * 기기복사에서는 복사 가능 시간까지 인증서를 복사해 올 수 있다.
	 * 이 때, rest_time layout과 progressbar를 이용해서, 
	 * 남은 시간을 지속적으로 display 해준다.
	 * 가져온 인증서와 키는 임시 파일로 저장해 import 한 후 삭제해 준다.
	 */
	private class CopyRunnable implements Runnable {
		@Override
		public void run() {
			// The countdown starts once the copy worker runs; if it reaches zero first, onFinish
			// ends the activity with result 9 while getCertificateSofo may still be waiting.
			mRestTimeCountDownTimer.start();

			// Both roots are the same cache directory. The certificate and key go into its
			// "nortevia" subdirectory, at the same paths as aCertPath and aKeyPath.
			File aTempUserCert = getCacheDir();
			File aTempUserKey = getCacheDir();

			File aSofoDir = new File(aTempUserCert, "nortevia");
			String aCertPath = new File(aSofoDir, "SignCert.der").getAbsolutePath();
			String aKeyPath = new File(aSofoDir, "SignPri.key").getAbsolutePath();
			String aSofoPath = aSofoDir.getAbsolutePath();

			// Blocks until the server answers; 0 means the certificate and key can then be read
			// from mHsa.
			mGetCertificateResult = mHsa.getCertificateSofo();

			// A cancel from back press leaves without posting, since the activity is already
			// finishing.
			if (mCancelFlag) {
				return;
			}

			Message aMsg = null;
			if (mGetCertificateResult == 0) {
				try {
					byte[] userCert = mHsa.getHsaCert();
					byte[] userKey = mHsa.getHsaKey();

					// canWrite is checked on the cache directory itself; when false the outcome is
					// code 9, result 6.
					if (aTempUserCert.canWrite()) {
						File aTempDir = new File(aSofoPath);
						if (!aTempDir.exists()) {
							aTempDir.mkdir();
							Log.d("XecureSmart", "Directory does not exists. Make directory.");
						}
						// These are the same files as aCertPath and aKeyPath, which the import
						// reads back.
						File aTempUserCert1 = new File(aTempUserCert, "nortevia/SignCert.der");
						File aTempUserKey1 = new File(aTempUserKey, "nortevia/SignPri.key");
						FileOutputStream aCert = new FileOutputStream(aTempUserCert1);
						FileOutputStream aKey = new FileOutputStream(aTempUserKey1);
						aCert.write(userCert);
						aKey.write(userKey);
						// Both streams are closed before the import so the bytes are on disk when
						// CertMgr reads them.
						aCert.close();
						aKey.close();

						// An import result of 0 gives result 2; any other value gives result 3.
						int aResult = CertMgr.getInstance().importCertificateWithDer(101, null, aCertPath, aKeyPath, null, null, 1);
						Log.d("XecureSmart", "importCert result : " + aResult);
						if (aResult == 0) {
							aMsg = mHandler.obtainMessage(mResultForImportCertOK);
						} else {
							aMsg = mHandler.obtainMessage(mResultForImportCertFail);
						}

						// The temporary copies are removed whether or not the import succeeded;
						// the directory delete works only once it is empty.
						aTempUserCert1.delete();
						aTempUserKey1.delete();
						aTempDir.delete();
					} else {
						aMsg = mHandler.obtainMessage(mResultForImportCertNotExistSDCard);
					}
				} catch (IOException aIOExp) {
					Log.d("XecureSmart", "Could not write file");
					aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
				}
			} else {
				aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
			}

			// One message leaves this worker on each path that reaches here.
			mHandler.sendMessage(aMsg);
		}
	}

	/**
	 * Drives the three-minute copy window: each tick redraws the remaining time and advances the
	 * progress bar, and expiry ends the activity.
	 */
	private class RestTimeCountDownTimer extends CountDownTimer {
		public RestTimeCountDownTimer(long aStartTime, long aInterval) {
			super(aStartTime, aInterval);
		}

		@Override
		public void onFinish() {
			// Expiry is reported like a closed connection, result 9.
			Message aMsg = mHandler.obtainMessage(mResultForImportCertConnectionDone);
			mHandler.sendMessage(aMsg);
		}

		@Override
		public void onTick(long aCurrentSecond) {
			TextView aTextView = (TextView) findViewById(R.id.rest_time_text);
			String aOriginMsg = aTextView.getText().toString();
			String aRestTime = "인증서를 가져오고 있는 중입니다.\n";
			// Example: 125000 ms gives 125 s, that is 2 minutes and 5 seconds, shown as "2분 05초";
			// 7000 ms gives "07초" with no minute part.
			int aSecond = (int) (aCurrentSecond / 1000);
			int aMinute = aSecond / 60;
			aSecond = aSecond % 60;

			aRestTime += "남은 시간 : ";

			if (aMinute != 0) {
				aRestTime += aMinute + "분 ";
				if (aSecond < 10) {
					aRestTime += "0" + aSecond + "초";
				} else {
					aRestTime += aSecond + "초";
				}
			} else if (aSecond < 10) {
				aRestTime += "0" + aSecond + "초";
			} else {
				aRestTime += aSecond + "초";
			}

			aTextView.setText(aRestTime);

			// The bar counts ticks upward rather than showing remaining time, so it fills toward
			// 180 as time runs out.
			mProgressStatus++;
			mProgressBar.setProgress(mProgressStatus);
		}
	}
}
