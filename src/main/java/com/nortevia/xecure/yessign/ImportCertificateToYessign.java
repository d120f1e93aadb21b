/*
 * Takes certificate and key bytes from a calling app and stores them with CertMgr on the SD card
 * or internal media. The button runs an asynchronous trust check of the caller.
 * processReceivedIntent then copies the extras into static fields and replaces mIntent with a VIEW
 * response on the certpush URI. A worker thread writes the blobs to temporary files under the
 * cache directory, imports them, deletes the files and replies "00". ErrorMessage and back press
 * reply "11" with whatever mIntent holds at that moment: the request before processing, the
 * response after it.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.io.FileOutputStream;

// Request Intent
//
// Extras
//
//  cert, key, kmcert, kmkey, result
//
//----------------
//
// Response Intent
//
// URI data : yessign-cert-gw://localhost/certpush
// Action : android.intent.action.VIEW
//
// Extras
//
//  result : 00 (success) / 11 (failure)

public class ImportCertificateToYessign extends Activity {

	/**
	 * Static fields filled by processReceivedIntent and read by the import worker thread.
	 */
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;
	/**
	 * The request's own result extra, used only in the toast text.
	 */
	private static String mResult;
	private static int mMediaID;

	private static Intent mIntent = null;
	private Thread mImportCertificateThread;

	Handler mViewControlHandler;
	private ProgressDialog mProgressDialog;
	private String aProgressDialogMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_certificate_to_yessign);

		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);

		Button aImportButton = (Button) findViewById(R.id.top_right_button);
		aImportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				verifyReceivedIntent(getCallingPackage(), getIntent());
			}
		});
	}

	/**
	 * XecureSmart - Verify Received Intent
	 * 
	 * @param callingPackageName
	 * @param intent
	 */
	private void verifyReceivedIntent(String callingPackageName,
			Intent intent) {
		final String fCallingPackageName = callingPackageName;
		// Stored here so that an error before processing answers with the request intent itself.
		mIntent = intent;

		aProgressDialogMessage = "인증서를 저장하는 중 입니다.";

		ShowProgressDialog(aProgressDialogMessage);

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

								processReceivedIntent(mIntent);
							}
						}
					}
				});
	}

	/**
	 * XecureSmart - processing Received Intent
	 * 
	 * @param intent
	 */
	private void processReceivedIntent(Intent intent) {
		YessignApplicationUtil.printIntent("BANK-RECV-REQ", intent);
		
		mCertificateDER = intent.getExtras().getByteArray("cert");
		mKeyDER = intent.getExtras().getByteArray("key");
		mKMCertificateDER = intent.getExtras().getByteArray("kmcert");
		mKMKeyDER = intent.getExtras().getByteArray("kmkey");
		mResult = intent.getExtras().getString("result");

		// From here on, success, ErrorMessage and back press all answer with this new intent
		// instead of the request.
		mIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("yessign-cert-gw://localhost/certpush"));

		// Fails only when both certificates are missing or empty; whether each key is present is
		// checked later in the worker.
		if ((mCertificateDER == null || mCertificateDER.length < 1)
				&& (mKMCertificateDER == null || mKMCertificateDER.length < 1)) {
			ErrorMessage("인증서 저장에 실패하였습니다.");
			return;
		}

		importCertificate();
	}

	/**
	 * Create ProgressDialog
	 * 
	 * @param pProgressDialogMessage
	 */
	private void ShowProgressDialog(String pProgressDialogMessage) {
		mViewControlHandler = new Handler();

		// The dialog is created only once per activity. After it has been dismissed, later calls
		// only renew the handler.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting",
					pProgressDialogMessage, true, false);

			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * XecureSmart - Import Certificate
	 */
	protected void importCertificate() {
		mImportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// All four start as the cache directory itself. Only the pairs that are
					// written get replaced by file paths, and the first one is used for the
					// canWrite check.
					File aTempUserCert = getCacheDir();
					File aTempUserKey = getCacheDir();
					
					File aTempUserKmCert = getCacheDir();
					File aTempUserKmKey = getCacheDir();

					// These string paths, passed to importCert, must name the same files that are
					// written below from the cache directory plus "nortevia/...".
					String aSofoPath = new File(getCacheDir(), "nortevia").getAbsolutePath();

					String aCertPath = aSofoPath + "/SignCert.der";
					String aKeyPath = aSofoPath + "/SignPri.key";
					String aKmCertPath = aSofoPath + "/KmSignCert.der";
					String aKmKeyPath = aSofoPath + "/KmSignPri.key";
					
					int aResponsedResultCode = 0;
					
					// A pair counts only when both its certificate and its key are present. If
					// neither pair is complete, the thread ends without a reply.
					if ((mCertificateDER == null || mKeyDER == null)
							&& (mKMCertificateDER == null || mKMKeyDER == null)) {
						return;
					}
					
					try {
						if ( aTempUserCert.canWrite() ) {
							File aTempDir = new File(aSofoPath);
							if ( !aTempDir.exists() ) {
								// The mkdir result is only logged; if the directory is missing,
								// the FileOutputStream below throws and the catch reports failure.
								Log.d("XecureSmart", "Make directory result : " + aTempDir.mkdir());
							}
							
							if (mCertificateDER != null && mKeyDER != null) {
								aTempUserCert = new File(aTempUserCert, "nortevia/SignCert.der");
								aTempUserKey = new File(aTempUserKey, "nortevia/SignPri.key");
								
								// Both streams are closed only after both writes succeed; an
								// exception skips the closes and goes to the catch.
								FileOutputStream aCert = new FileOutputStream(aTempUserCert);
								FileOutputStream aKey = new FileOutputStream(aTempUserKey);
								
								aCert.write(mCertificateDER);
								aKey.write(mKeyDER);
								
								aCert.close();
								aKey.close();
							}
	
							if (mKMCertificateDER != null && mKMKeyDER != null) {
								aTempUserKmCert = new File(aTempUserKmCert, "nortevia/KmSignCert.der");
								aTempUserKmKey = new File(aTempUserKmKey, "nortevia/KmSignPri.key");
								
								FileOutputStream aKmCert = new FileOutputStream(aTempUserKmCert);
								FileOutputStream aKmKey = new FileOutputStream(aTempUserKmKey);
								
								aKmCert.write(mKMCertificateDER);
								aKmKey.write(mKMKeyDER);
								
								aKmCert.close();
								aKmKey.close();
							}
	
							// Media: 101 = SD card, 1401 = internal storage
							if (EnvironmentConfig.mSDCardOnlyUse) {
								mMediaID = 101;
							} else {
								mMediaID = 1401;
							}
							
							// A complete key-management pair means all four paths are imported
							// together; otherwise only the signing pair is imported, with null
							// key-management paths.
							if (mKMCertificateDER != null && mKMKeyDER != null) {
								if (mCertificateDER != null && mKMCertificateDER != null) {
									aResponsedResultCode = CertMgr.getInstance()
											.importCert(mMediaID, null, null, null, aCertPath,
													aKeyPath, aKmCertPath, aKmKeyPath);
									
									// The temporary files are removed right after the import. The
									// directory delete works only once it is empty, which is why
									// it comes last.
									aTempUserCert.delete();
									aTempUserKey.delete();
									
									aTempUserKmCert.delete();
									aTempUserKmKey.delete();
									
									aTempDir.delete();
								}
							
							} else {
								aResponsedResultCode = CertMgr.getInstance()
										.importCert(mMediaID, null, null, null, aCertPath,
												aKeyPath, null, null);
								
								aTempUserCert.delete();
								aTempUserKey.delete();
								
								aTempDir.delete();
								
							}
							
							// Only -1 counts as failure; any other returned code goes on to the
							// success reply.
							if (aResponsedResultCode == -1 ) { // Fail
								ErrorMessage("인증서 저장에 실패하였습니다.");
								return;
							}
							
							// 내보내기 (응답)
							mIntent.putExtra("result", "00");
							YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
	
							toastIntent("공용앱이 XecureSmart로 인증서 내보내기(요청)",
									mResult, mCertificateDER, mKMCertificateDER);
	
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							
							// The reply carries result "00" and the toast shows the request's own
							// result code.
							setResult(Activity.RESULT_OK, mIntent);
							finish();
							
						} else {
							// Reached when the cache directory is not writable.
							ErrorMessage("인증서 저장에 실패하였습니다.");
							return;
						}
						
					} catch (Exception e) {
						// The inner and outer catches both give the same failure dialog.
						ErrorMessage("인증서 저장에 실패하였습니다.");
					}
				} catch (Exception e) {
					ErrorMessage("인증서 저장에 실패하였습니다.");
				}
			}
		});

		mImportCertificateThread.start();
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
							ImportCertificateToYessign.this);
					dialog.setMessage(pMessage);
					dialog.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface pDialogInterface,
										int pWhich) {
									// mIntent is the request or the certpush response, depending
									// on how far processing got.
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

					Toast.makeText(ImportCertificateToYessign.this,
							aToastBuilder.toString(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// mIntent stays null until the button is pressed. In that case no result is set, and the
		// activity finishes with the platform's default cancelled result.
		if (mIntent != null) {
			mIntent.putExtra("result", "11");
			YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			setResult(Activity.RESULT_OK, mIntent);
		}

		finish();
	}
}
