/*
 * Moves certificates between this app's certificate store and an external certificate app by
 * exchanging ACTION_VIEW intents on a custom scheme. The launching intent's "ChoiceAction" extra
 * selects export (0) or import (1). Export reads the raw sign and KM certificates and keys on a
 * worker thread and pushes them. Import requests them and, once the reply arrives, writes them to
 * temporary files whose paths go to CertMgr. Both directions reach the other app through
 * startYessignApplication, share certificate data through static byte arrays, and return to the
 * caller with setResult; failures go through ErrorMessage, which posts to mViewControlHandler and
 * finishes.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.io.File;
import java.io.FileOutputStream;

/**
 * XecureSmart 모듈과 공용앱 간에 인증서 이동을 위한 작업을 수행하는 Class
 * 
 */

public class ConnectToYessignApp extends Activity {

	/** 인증서를 내보내기 위한 결과번호 **/
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;/* 인증서 내보내기 성공 */
	public static final int RESULT_EXPORT_CERT_FAIL = 2;/* 인증서 내보내기 실패 */

	/** 인증서 내보내기를 위한 상수 **/
	public static final int mExportCertificateID = 72900;/* 인증서 내보내기를 요청하는 ID */
	public static final String mMediaIDKey = "export_cert_media_id_key";
	public static final String mSelectedCertDataKey = "export_cert_selected_cert_data_key";
	/**
	 * Result code that ErrorMessage sets for any non-zero flag, and that onActivityResult sets
	 * when the export reply carries no intent.
	 */
	public static final int RESULT_EXPORT_CERTIFICATE_FAIL = 6;

	/** 인증서 가져오기를 위한 상수 **/
	public static final int mImportCertificateID = 73100;/* 인증서 가져오기를 요청하는 ID */
	public static final int RESULT_IMPORT_CERTIFICATE_FAIL = 7;/* 인증서 가져오기 실패 */

	/** 핸들러 **/
	Handler mViewControlHandler = null;

	/** 공용모듈 패키지명 */
	private static final String YESSIGN_PACKAGE_NAME = "com.yessign.cert.android";

	/** 초시계 */
	private ProgressDialog mProgressDialog;
	private String aProgressDialogMessage = "";

	/** 매체 ID */
	private int mMediaID;

	/** 내보낼 인증서 정보 */
	private static XDetailData mSelectedData;

	/** 액션구분 플래그 */
	private int mChoiceActionFlag;
	/**
	 * These values are both the "ChoiceAction" extra values and the request codes given to
	 * startActivityForResult, which onActivityResult matches as the literals 0 and 1.
	 */
	private static final int mExportCertificateToYessign = 0;
	private static final int mImportCertificateToYessign = 1;

	/**
	 * Holds the launching intent at first and the reply intent after onActivityResult;
	 * ErrorMessage marks its "result" extra as "11" and logs it.
	 */
	private static Intent mIntent = null;
	private String mResult;

	/**
	 * Passed to queryTrustedApplicationList when the trusted app list is fetched.
	 */
	public static boolean testConfiguration = false;

	/** 서명인증서, 키 정보 */
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;

	private Thread mExportCertificateThread;
	private Thread mImportCertificateThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to -1 when absent; any value other than 0 or 1 starts no work and does not
		// finish the activity.
		mChoiceActionFlag = getIntent().getIntExtra("ChoiceAction", -1);

		mIntent = getIntent();

		if (mChoiceActionFlag == mExportCertificateToYessign) {
			mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
			// Index 7 of this data is later read as the subject RDN that selects the certificate
			// to export.
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
			exportCertificate();
		} else if (mChoiceActionFlag == mImportCertificateToYessign) {
			// Import sends no local data, shows no progress dialog, and uses request code 1, so
			// the reply reaches the import branch of onActivityResult.
			Uri aUri = Uri.parse("yessign-cert-gw://localhost/certget");
			Intent aIntent = new Intent(Intent.ACTION_VIEW, aUri);
			startYessignApplication(aIntent, mImportCertificateToYessign);
		}
	}

	/**
	 * 장시간 연산 작업시 처리 지연관련 초시계 함수
	 */
	private void ShowProgressDialog(String pProgressDialogMessage) {
		// A Handler binds to the thread that creates it; both callers run from onCreate or
		// onActivityResult, so later posts from worker threads run on the UI thread.
		mViewControlHandler = new Handler();

		// Only the first call shows a dialog; it is indeterminate and cannot be cancelled.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * 인증서 내보내기
	 */
	protected void exportCertificate() {

		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);

		mExportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The same subject RDN keys all four CoreWrapper lookups, so the sign pair and
					// the KM pair belong to one certificate.
					String aSubjectRDN = mSelectedData.getValue(7);

					mCertificateDER = CoreWrapper.getExportRawSignCert(mMediaID, aSubjectRDN);
					mKeyDER = CoreWrapper.getExportRawSignKey(mMediaID, aSubjectRDN);

					mKMCertificateDER = CoreWrapper.getExportRawKmCert(mMediaID, aSubjectRDN);
					mKMKeyDER = CoreWrapper.getExportRawKmKey(mMediaID, aSubjectRDN);

					// Posting the error ends this thread before the push below.
					if (mCertificateDER.length < 1 && mKMCertificateDER.length < 1) {
						ErrorMessage("", 1);
						return;
					}

					// The toast is posted to the handler, so it shows the subject DN while this
					// thread goes on to build the push intent.
					toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)", "00", mCertificateDER, mKMCertificateDER);

					Uri aUri = Uri.parse("yessign-cert-gw://localhost/certpush");
					Intent aIntent = new Intent(Intent.ACTION_VIEW, aUri);

					// "00" marks success for the receiving app; all four arrays are sent even when
					// the KM pair is empty.
					aIntent.putExtra("result", "00");
					aIntent.putExtra("cert", mCertificateDER);
					aIntent.putExtra("key", mKeyDER);
					aIntent.putExtra("kmcert", mKMCertificateDER);
					aIntent.putExtra("kmkey", mKMKeyDER);

					startYessignApplication(aIntent, mExportCertificateToYessign);
				} catch (Exception e) {
					// Any exception during the lookups or the push ends the activity through the
					// export-failure path (flag 1).
					ErrorMessage("", 1);
				}
			}
		});

		mExportCertificateThread.start();
	}

	/*
	 * Utility API 를 사용, 등록된 Application 이 있으면 Intent 를 Return 한다. 호출한다.
	 */
	private void startYessignApplication(Intent intent, int requestCode) {
		final Intent fIntent = intent;
		final int fRequestCode = requestCode;

		// The lookup is asynchronous; the callback gets either the trusted application list bytes
		// or an exception, and the list is used to turn the implicit intent into an explicit one.
		YessignApplicationUtil.queryTrustedApplicationList(getApplicationContext(), testConfiguration, new YessignApplicationUtil.OnCompleteListener<byte[]>() {
			@Override
			public void onComplete(byte[] result, Exception exception) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				if (exception != null) {
					// Flag 1 makes ErrorMessage finish with RESULT_EXPORT_CERTIFICATE_FAIL; flag 0
					// makes it finish with RESULT_OK and result key 3.
					if (mChoiceActionFlag == mExportCertificateToYessign) {
						ErrorMessage(exception.getMessage(), 1);
					} else {
						ErrorMessage(exception.getMessage(), 0);
					}

				} else {
					// A null result means no trusted application resolved fIntent; the code below
					// then tells the two reasons apart.
					Intent intent = YessignApplicationUtil.getExplicitIntent(getApplicationContext(), result, fIntent, null);

					if (intent != null) {
						startActivityForResult(intent, fRequestCode);
					}

					if (intent == null) {
						try {
							// Throws NameNotFoundException when the package is not installed; if
							// it is installed but not registered, the string resource message is
							// shown instead.
							getPackageManager().getPackageInfo(YESSIGN_PACKAGE_NAME, 0);

							if (mChoiceActionFlag == mExportCertificateToYessign) {
								ErrorMessage(getString(R.string.message_not_registered_callee), 1);
							} else {
								ErrorMessage(getString(R.string.message_not_registered_callee), 0);
							}
						} catch (PackageManager.NameNotFoundException e) {
							try {
								// Opens the store app first and falls back to the web store page
								// if no activity handles the market scheme; in both cases the
								// posted ErrorMessage then finishes this activity.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YESSIGN_PACKAGE_NAME)));
								if (mChoiceActionFlag == mExportCertificateToYessign) {
									ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
								} else {
									ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
								}
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + YESSIGN_PACKAGE_NAME)));
								if (mChoiceActionFlag == mExportCertificateToYessign) {
									ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
								} else {
									ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Toast Message 처리
	 */
	private void toastIntent(final String pMessage, final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER) {

		if (mViewControlHandler == null) {
			mViewControlHandler = new Handler();
		}

		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder builder = new StringBuilder();
					builder.append(pMessage);

					if (pResult != null) {
						builder.append("\n").append("결과:").append(pResult);
					}
					// Uses the sign certificate when it is longer than one byte and otherwise the
					// KM certificate, so the toast names whichever certificate is present.
					if ((mCertificateDER != null && mCertificateDER.length > 1)) {
						builder.append("\n").append("서명용인증서:").append(YessignApplicationUtil.getCertSubjectDn(mCertificateDER));
					} else {
						builder.append("\n").append("서명용인증서:").append(YessignApplicationUtil.getCertSubjectDn(mKMCertificateDER));
					}

					// Exceptions from DN parsing are only printed and do not change the result.
					Toast.makeText(ConnectToYessignApp.this, builder.toString(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 인증서 가져오기
	 */

	protected void importCertificate() {

		aProgressDialogMessage = "공용앱으로 부터 가져온 인증서를 저장하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);

		mImportCertificateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// All four File variables start as filesDir so that new File(parent, child)
					// can point them at the temp files; the String paths name the same files for
					// importCert.
					File aBaseDir = getFilesDir();
					File aTempUserCert = aBaseDir;
					File aTempUserKey = aBaseDir;
					File aTempUserKmCert = aBaseDir;
					File aTempUserKmKey = aBaseDir;

					String aSofoPath = new File(aBaseDir, "nortevia").getAbsolutePath();
					String aCertPath = aSofoPath + "/SignCert.der";
					String aKeyPath = aSofoPath + "/SignPri.key";
					String aKmCertPath = aSofoPath + "/KmSignCert.der";
					String aKmKeyPath = aSofoPath + "/KmSignPri.key";

					// At least one complete certificate/key pair is required. Otherwise the thread
					// reports an import failure and returns.
					if ((mCertificateDER == null || mKeyDER == null) && (mKMCertificateDER == null || mKMKeyDER == null)) {
						ErrorMessage("", 0);
						return;
					}

					try {

						// Only a writable filesDir lets the files be written; otherwise the import
						// is reported as a failure.
						if (aTempUserCert.canWrite()) {

							File aTempDir = new File(aSofoPath);
							if (!aTempDir.exists()) {
								// mkdir creates just the last directory level; its result is only
								// logged.
								boolean aMakeDirectory = aTempDir.mkdir();
								Log.d("XecureSmart", "Make directory result : " + aMakeDirectory);
							}

							// A pair is written only when both of its halves are non-null, so a
							// pair with one half missing is skipped.
							if ((mCertificateDER != null && mKeyDER != null)) {
								aTempUserCert = new File(aTempUserCert, "nortevia/SignCert.der");
								aTempUserKey = new File(aTempUserKey, "nortevia/SignPri.key");

								FileOutputStream aCert = new FileOutputStream(aTempUserCert);
								FileOutputStream aKey = new FileOutputStream(aTempUserKey);

								aCert.write(mCertificateDER);
								aKey.write(mKeyDER);

								aCert.close();
								aKey.close();
							}

							if ((mKMCertificateDER != null && mKMKeyDER != null)) {
								aTempUserKmCert = new File(aTempUserKmCert, "nortevia/KmSignCert.der");
								aTempUserKmKey = new File(aTempUserKmKey, "nortevia/KmSignPri.key");

								FileOutputStream aCert = new FileOutputStream(aTempUserKmCert);
								FileOutputStream aKey = new FileOutputStream(aTempUserKmKey);

								aCert.write(mKMCertificateDER);
								aKey.write(mKMKeyDER);

								aCert.close();
								aKey.close();
							}

							// Overwrites mMediaID with the target store chosen by configuration.
							if (EnvironmentConfig.mSDCardOnlyUse) {
								mMediaID = 101;
							} else {
								mMediaID = 1401;
							}

							int aResult = 0;
							// With the sign pair present and the KM pair null, only the sign paths
							// are imported. With both certificates present, all four paths are
							// imported. With a null sign certificate but a complete KM pair, the
							// result is set to -1 and reported as a failure.
							if ((mKMCertificateDER == null || mKMKeyDER == null)) {
								aResult = CertMgr.getInstance().importCert(mMediaID, null, null, null, aCertPath, aKeyPath, null, null);
								// The temp files are removed whatever importCert returned;
								// deleting the directory succeeds only once it is empty.
								aTempUserCert.delete();
								aTempUserKey.delete();
								aTempDir.delete();
							} else if ((mCertificateDER != null && mKMCertificateDER != null)) {
								aResult = CertMgr.getInstance().importCert(mMediaID, null, null, null, aCertPath, aKeyPath, aKmCertPath, aKmKeyPath);
								aTempUserCert.delete();
								aTempUserKey.delete();
								aTempUserKmCert.delete();
								aTempUserKmKey.delete();
								aTempDir.delete();
							} else {
								aResult = -1;
								aTempUserKmCert.delete();
								aTempUserKmKey.delete();
								aTempDir.delete();
							}

							// Only -1 counts as failure; any other importCert return finishes with
							// RESULT_OK and result key 2.
							if (aResult == -1) {
								ErrorMessage("", 0);
							} else {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								Intent aIntent = getIntent();
								aIntent.putExtra("xecure_smart_result_key", 2);
								setResult(Activity.RESULT_OK, aIntent);

								// setResult and finish are called here from the worker thread, not
								// the handler.
								finish();
							}

						} else {
							ErrorMessage("", 0);
						}

						// 가져오기 실패 시
					} catch (Exception e) {
						ErrorMessage("", 0);
					}
				} catch (Exception e) {
					ErrorMessage("", 0);
				}
			}
		});

		mImportCertificateThread.start();
	}

	/**
	 * Flag 0 reports an import-style failure (RESULT_OK, key 3); any other flag reports
	 * RESULT_EXPORT_CERTIFICATE_FAIL.
	 */
	private void ErrorMessage(final String pMessage, final int pFlag) {
		if (mViewControlHandler == null) {
			mViewControlHandler = new Handler();
		}

		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder builder = new StringBuilder();
					builder.append(pMessage);

					// The "11" mark goes on mIntent, which is only logged; the caller receives
					// getIntent() below.
					mIntent.putExtra("result", "11");

					YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					Intent aIntent = getIntent();

					if (pFlag == 0) {
						aIntent.putExtra("xecure_smart_result_key", 3);
						setResult(Activity.RESULT_OK, aIntent);

					} else {
						setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
					}

					// The length must exceed 1, so the empty messages most callers pass skip both
					// the toast and the wait.
					if (builder.length() > 1) {
						Toast.makeText(ConnectToYessignApp.this, builder.toString(), Toast.LENGTH_LONG).show();
						// Delays finish by one second after queuing the toast.
						Thread.sleep(1000);
					}

					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (intent != null) {
			// Replacing mIntent makes any later ErrorMessage mark and log the reply rather than
			// the launching intent.
			mIntent = intent;
			YessignApplicationUtil.printIntent("BANK-RECV-RESP", intent);

			if (requestCode == 0) {
				mResult = intent.getExtras().getString("result");

				toastIntent("XecureSmart가 공용앱으로 인증서 내보내기(응답)", mResult, mCertificateDER, mKMCertificateDER);

				super.onActivityResult(requestCode, resultCode, intent);

				// Only "00" counts as a successful export (result 4); any other string finishes
				// with RESULT_OK and result key 13.
				if (mResult.equals("00")) {
					setResult(RESULT_EXPORT_CERTIFICATE_OK);
					finish();
				} else {
					Intent aIntent = getIntent();
					aIntent.putExtra("xecure_smart_result_key", 13);
					setResult(Activity.RESULT_OK, aIntent);

					finish();
				}

			} else if (requestCode == 1) {
				mResult = intent.getExtras().getString("result");
				// These static fields are what importCertificate's thread reads and writes to
				// disk.
				mCertificateDER = intent.getExtras().getByteArray("cert");
				mKeyDER = intent.getExtras().getByteArray("key");

				mKMCertificateDER = intent.getExtras().getByteArray("kmcert");
				mKMKeyDER = intent.getExtras().getByteArray("kmkey");

				// The error finish is posted to the handler, and this method returns without the
				// toast or the import thread.
				if ((mCertificateDER == null || mCertificateDER.length < 1) && (mKMCertificateDER == null || mKMCertificateDER.length < 1)) {
					intent.putExtra("result", "11");
					ErrorMessage("인증서 가져오기에 실패하였습니다.", 0);
					return;
				}

				toastIntent("XecureSmart가 공용앱으로부터 인증서 가져오기(응답)", mResult, mCertificateDER, mKMCertificateDER);

				// Import starts only when at least one certificate is non-empty; whether its key
				// is present is checked in the thread.
				importCertificate(); // 인증서 저장

				super.onActivityResult(requestCode, resultCode, intent);
			}
		} else {
			// With no reply intent, export finishes with result 6 and import with RESULT_OK and
			// key 3; any other request code just finishes.
			if (requestCode == 0) {
				setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
			} else if (requestCode == 1) {
				Intent aIntent = getIntent();
				aIntent.putExtra("xecure_smart_result_key", 3);
				setResult(Activity.RESULT_OK, aIntent);
			}
			finish();
		}
	}

}
