/*
 * Lets a calling app collect a stored certificate and its keys. The button runs an asynchronous
 * check of the caller against a trusted-application list and, if it passes, opens a certificate
 * picker. When the picker returns success, a worker thread reads the signing and key-management
 * certificate and key bytes, using the certificate and media ID stored earlier through the static
 * setCertificate. It returns them in a VIEW intent on the certget URI with result "00". Every
 * failure goes through ErrorMessage, which posts its alert on the handler that ShowProgressDialog
 * creates, so that method must have run first.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

// Response Intent
//  Intent.ACTION_VIEW android.intent.action.VIEW
//  Uri : yessign-cert-gw://localhost/certget
//  Intent.getExtras().getString(key: result, val: )
//  Intent.getExtras().getByteArray(key: cert, val: )
//  Intent.getExtras().getByteArray(key: key, val: )
//  Intent.getExtras().getByteArray(key: kmcert, val: )
//  Intent.getExtras().getByteArray(key: kmkey, val: )

public class ExportCertificateToYessign extends Activity {
	/**
	 * Set only through setCertificate. The worker reads field 7 as the subject RDN; if this is
	 * still null, that read throws and is reported as an export failure.
	 */
	private static XDetailData mCertificateInfo = null;
	private static int mMediaID;

	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;
	/**
	 * The request intent as received in onCreate. It is used for the caller check and, on any
	 * error, is handed back to the caller with result "11" added.
	 */
	private static Intent mIntent = null;

	private Thread mExportCertificateThread;
	/**
	 * The value the picker must put under mOperationResultKey for onActivityResult to start the
	 * export; any other value, or no data, counts as failure.
	 */
	public static final int mResultForExportCertOK = 1;
	public final static String mOperationResultKey = "xecure_smart_result_key";
	Handler mViewControlHandler;
	private ProgressDialog mProgressDialog;
	private String aProgressDialogMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_certificate_to_yessign);

		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);

		mIntent = getIntent();

		Button aExportButton = (Button) findViewById(R.id.top_right_button);
		aExportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				verifyReceivedIntent(getCallingPackage());
			}
		});
	}

	private void ShowProgressDialog(String pProgressDialogMessage) {
		// A new handler bound to the calling (UI) thread is made on every call. ErrorMessage and
		// toastIntent post to it, so they depend on this method having run.
		mViewControlHandler = new Handler();

		// A dialog that is still showing is kept, so its old message stays and the new one is not
		// shown.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, "Waiting",
					pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * XecureSmart - Verify Received Intent
	 * 
	 * @param callingPackageName
	 */
	private void verifyReceivedIntent(String callingPackageName) {
		final String fCallingPackageName = callingPackageName;

		aProgressDialogMessage = "호출한 앱이 신뢰할수 있는 앱인지 검증하는 중 입니다.";

		ShowProgressDialog(aProgressDialogMessage);

		// The query answers asynchronously. Its byte result is passed with the caller package and
		// the original intent to checkReceivedIntent, which decides whether the caller is
		// accepted.
		YessignApplicationUtil.queryTrustedApplicationList(
				getApplicationContext(),
				ConnectToYessignApp.testConfiguration,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
					@Override
					public void onComplete(byte[] result, Exception exception) {
						if (exception != null) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							ErrorMessage(exception.getMessage());
						} else {
							boolean integrity = YessignApplicationUtil
									.checkReceivedIntent(
											getApplicationContext(), result,
											fCallingPackageName, mIntent);

							if (integrity == false) {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}

								ErrorMessage(getString(R.string.message_not_registered_caller));

							} else {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}

								// The picker opens only after the caller is accepted; its reply
								// comes back through onActivityResult.
								Intent aIntent = new Intent(
										ExportCertificateToYessign.this,
										SelectExportCertificateList.class);
								aIntent.putExtra("ChoiceAction", 2);
								startActivityForResult(aIntent, 72800);
							}
						}
					}
				});
	}

	/**
	 * XecureSmart - Received Certificate Information
	 * 
	 * @param pCertificate
	 * @param pMediaID
	 */
	public static void setCertificate(XDetailData pCertificate, int pMediaID) {
		mCertificateInfo = pCertificate;
		mMediaID = pMediaID;
	}

	/**
	 * XecureSmart - processing Received Intent
	 */
	private void processReceivedIntent() {
		exportCertificate();
	}

	/**
	 * XecureSmart - Export Certificate
	 */
	protected void exportCertificate() {
		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);

		mExportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 7: subject RDN
					String aSubjectRDN = mCertificateInfo
							.getValue(7);

					// Four raw blobs are read for the same media and subject; the key-management
					// pair may come back empty.
					mCertificateDER = CoreWrapper.getExportRawSignCert(
							mMediaID, aSubjectRDN);
					mKeyDER = CoreWrapper.getExportRawSignKey(mMediaID,
							aSubjectRDN);
					mKMCertificateDER = CoreWrapper.getExportRawKmCert(
							mMediaID, aSubjectRDN);
					mKMKeyDER = CoreWrapper.getExportRawKmKey(mMediaID,
							aSubjectRDN);

					// Export fails only when both certificates are empty. For example, a 1200-byte
					// signing certificate with a 0-byte key-management certificate still goes on.
					// A null array throws here and lands in the catch.
					if (mCertificateDER.length < 1
							&& mKMCertificateDER.length < 1) {
						// ErrorMessage only posts to the UI handler, so it can be called from this
						// worker thread.
						ErrorMessage("인증서 내보내기에 실패하였습니다.");
						return;
					}

					// 내보내기 (응답)
					String aResultCode = "00";

					// The toast is posted before finish so the caller's subject DN can still be
					// shown.
					toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)",
							aResultCode, mCertificateDER, mKMCertificateDER);

					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("yessign-cert-gw://localhost/certget"));

					intent.putExtra("result", aResultCode);
					intent.putExtra("cert", mCertificateDER);
					intent.putExtra("key", mKeyDER);
					intent.putExtra("kmcert", mKMCertificateDER);
					intent.putExtra("kmkey", mKMKeyDER);

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					
					YessignApplicationUtil.printIntent("BANK-RECV-REQ", mIntent);
					// The new response intent, not the received one, becomes the result; the
					// received intent is only logged.
					setResult(Activity.RESULT_OK, intent);
					finish();

				} catch (Exception e) {
					ErrorMessage("인증서 내보내기에 실패하였습니다.");
				}
			}
		});

		mExportCertificateThread.start();
	}

	/**
	 * Intent String Debugging
	 * 
	 * @param pMessage
	 * @param pResult
	 * @param pCertificate
	 * @param pKMCertificate
	 */
	private void toastIntent(final String pMessage, final String pResult,
			final byte[] pCertificate, final byte[] pKMCertificate) {
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder aToastBuilder = new StringBuilder();

					aToastBuilder.append(pMessage);

					if (null != pResult) {
						aToastBuilder.append("\n").append("결과:")
								.append(pResult);
					}

					// The signing certificate is shown when it has more than one byte; otherwise
					// the key-management certificate's subject is shown under the same label.
					if (pCertificate != null && pCertificate.length > 1) {
						aToastBuilder
								.append("\n")
								.append("서명용인증서:")
								.append(YessignApplicationUtil
										.getCertSubjectDn(pCertificate));
					} else {
						aToastBuilder
								.append("\n")
								.append("서명용인증서:")
								.append(YessignApplicationUtil
										.getCertSubjectDn(pKMCertificate));
					}

					Toast.makeText(ExportCertificateToYessign.this,
							aToastBuilder.toString(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Send Intent with Error
	 * 
	 * @param pMessage
	 */
	private void ErrorMessage(final String pMessage) {
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ExportCertificateToYessign.this);
					dialog.setMessage(pMessage);
					dialog.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface pDialogInterface,
										int pWhich) {
									// The error reply reuses the received request intent with
									// result "11" and still uses RESULT_OK, so the caller tells
									// success from failure by the extra alone.
									mIntent.putExtra("result", "11");
									YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);

									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
									
									setResult(Activity.RESULT_OK, mIntent);
									finish();
								}
							});
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 stays when no data comes back, so a cancelled picker is reported as a failure.
		int aResultFromThat = -1;

		if (data != null) {
			aResultFromThat = data.getIntExtra(mOperationResultKey, -1);
		}

		if (aResultFromThat == mResultForExportCertOK) {
			processReceivedIntent();
		} else {
			ErrorMessage("인증서 내보내기에 실패하였습니다.");
		}
	}
}
