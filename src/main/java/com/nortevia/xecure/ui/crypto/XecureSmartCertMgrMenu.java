/*
 * Builds the slide-out action panel for a selected certificate and runs the chosen action from the
 * activity that showed it. A list activity gets the shared instance through getInstance, which
 * binds it to that activity. It then calls setCertOperationMenu with a media ID, the selected
 * XDetailData and a CertMenuType, which stores all three and fills the panel with buttons for that
 * type. The click handlers read those stored fields when pressed. Most actions start another
 * activity with the certificate's value array. Delete calls CertMgr directly, and on success casts
 * the activity back to its list class to refresh it.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartVerifyVidWithXecureKeypad;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;

/**
 * @brief This class corresponds to Certificate Menu for XecureSmart Certificate Manager.
*/
public class XecureSmartCertMgrMenu {
	/**
	 * Values passed as certType to setCertOperationMenu; they choose both the button set in
	 * initializePanelMenus and the activity class that deleteCert casts the caller to when
	 * refreshing.
	 */
	public static class CertMenuType {
		public static final int USER_SDCARD = 0;
		public static final int PUBLIC = 1;
		public static final int ROOT = 2;
		public static final int USER_APPDATA = 3;
	}

	/**
	 * Single shared instance created lazily in getInstance; its fields carry the latest selection
	 * across every list activity that uses the menu.
	 */
	private static volatile XecureSmartCertMgrMenu mUniqueXecureSmartCertMgrMenuInstance = null;
	private int mMediaID;
	private int mCertType;			// one of CertMenuType
	private XDetailData mPassedCertData = null;

	/**
	 * Button kind codes; each selects one icon and click handler in addImageButton.
	 */
	private final int mSeeDetail = 1;
	private final int mDelete = 2;
	private final int mVerifyOwner = 3;
	private final int mChangePassword = 4;
	private final int mExport = 5;
	private final int mImport = 6;
	private final int mVerifyRoot = 7;
	private final int mCertCopy = 8;
	private final int mMoveCert = 9;


	/**
	 * Reused between calls; initializePanelMenus clears and refills it before it is handed to the
	 * panel again.
	 */
	ArrayList<ImageButton> mPanelMenuList;

	private Activity mCallerContext;

	private XecureSmartCertMgrMenu(Activity aContext) {
		mCallerContext = aContext;
	}

	/**
	 * Synchronized so two callers cannot both see null and create separate instances.
	 */
	public static synchronized XecureSmartCertMgrMenu getInstance(Activity aContext) {
		if (mUniqueXecureSmartCertMgrMenuInstance == null)
			mUniqueXecureSmartCertMgrMenuInstance = new XecureSmartCertMgrMenu(aContext);

		// Rebinds on every call, the first included, so dialogs, intents and the cast in
		// deleteCert use whichever activity asked most recently, even for holders of an earlier
		// reference.
		mUniqueXecureSmartCertMgrMenuInstance.mCallerContext = aContext;

		return mUniqueXecureSmartCertMgrMenuInstance;
	}

	/**
	 * Must run before any panel button is pressed, since the click handlers read the three fields
	 * set here; a later call from another row changes what the buttons already shown act on.
	 */
	public void setCertOperationMenu(int aMediaID, XDetailData aCert, int certType, final XSlideMenuPanel aXSlideMenuPanel) {
		mMediaID = aMediaID;

		mPassedCertData = aCert;

		mCertType = certType;

		initializePanelMenus(certType, aXSlideMenuPanel);

		aXSlideMenuPanel.setMenuItems(mPanelMenuList);
	}

	private void initializePanelMenus(int aCertType, final XSlideMenuPanel aXSlideMenuPanel) {

		if (mPanelMenuList == null)
			mPanelMenuList = new ArrayList<ImageButton>();
		else
			mPanelMenuList.clear();

		// USER_SDCARD and USER_APPDATA get detail, delete, owner check and password change, and
		// USER_SDCARD also gets move when EnvironmentConfig.mSDCardAppDataUse is true. PUBLIC gets
		// detail and delete, ROOT gets detail and root check, and any other value leaves the list
		// empty.
		if (aCertType == CertMenuType.USER_SDCARD) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mChangePassword, aXSlideMenuPanel));

			if (EnvironmentConfig.mSDCardAppDataUse == true)
				mPanelMenuList.add(addImageButton(mMoveCert, aXSlideMenuPanel));
		}
		else if (CertMenuType.USER_APPDATA == aCertType) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mChangePassword, aXSlideMenuPanel));
		}
		else if (CertMenuType.PUBLIC == aCertType)
		{
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
		}
		else if (CertMenuType.ROOT == aCertType) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyRoot, aXSlideMenuPanel));
		}
	}

	/**
	 * Creates a new button on mCallerContext on every call, so buttons belong to the activity
	 * current at that moment; an unmatched kind returns a button with no icon or listener.
	 */
	private ImageButton addImageButton(int aButtonType, final XSlideMenuPanel aXSlideMenuPanel) {
		ImageButton aResult = new ImageButton(mCallerContext);

		if (mSeeDetail == aButtonType) {
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					seeDetailCert();
				}
			});
			aResult.setImageResource(R.drawable.cert_detail);
			aResult.setContentDescription("자세히 보기");
		} else if (mDelete == aButtonType) {
			aResult.setImageResource(R.drawable.cert_delete);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete is the one action whose handler hides the panel before acting; the
					// others leave it as it is.
					aXSlideMenuPanel.hide();
					deleteCert();
				}
			});
			aResult.setContentDescription("삭제");
		} else if (mVerifyOwner == aButtonType) {
			aResult.setImageResource(R.drawable.cert_verify_vid);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					verifyOwnerCert();
				}
			});
			aResult.setContentDescription("소유자 검증");
		} else if (mChangePassword == aButtonType) {
			aResult.setImageResource(R.drawable.cert_change_password);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePasswordCert();
				}
			});
			aResult.setContentDescription("암호변경");
		} else if (mExport == aButtonType) {
			// Not Done
			aResult.setImageResource(R.drawable.cert_export);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertNotSupport();
				}
			});
		} else if(mMoveCert == aButtonType) {
			aResult.setImageResource(R.drawable.cert_move);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveCert();
				}
			});
		} else if (mImport == aButtonType) {
			// Not Done
			aResult.setImageResource(R.drawable.icon);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertNotSupport();
				}
			});
		} else if (mVerifyRoot == aButtonType) {
			aResult.setImageResource(R.drawable.cert_verity_root);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					verifyRoot();
				}
			});
			aResult.setContentDescription("루트인증기관검증");
		} else if (mCertCopy == aButtonType) {
			aResult.setImageResource(R.drawable.cert_copy);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					copyCert();
				}
			});
		}

		return aResult;
	}

	/**
	 * Shows a non-cancelable notice whose single OK button has an empty handler, so pressing it
	 * only closes the dialog; used by the export and import kinds and by password change and copy
	 * when mMediaID is 401.
	 */
	private void alertNotSupport() {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(mCallerContext);
		aBuilder
		.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
		.setMessage(R.string.not_supported_function)
		.setCancelable(false)
		.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).show();

	}

	// Using CertDetailInfo Activity.
	private void seeDetailCert() {
		// mPassedCertData must be non-null here, or getValueArray throws before the activity
		// starts.
		Intent aIntent = new Intent(mCallerContext, XecureSmartCertDetailInfo.class);
		aIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
		aIntent.putExtra("cert_location_key", mMediaID);
		mCallerContext.startActivity(aIntent);
	}

	private void deleteCert() {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(mCallerContext);
		aBuilder
		.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
		.setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
		.setCancelable(false)
		.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Wrapping the deletion in a CallBack lets the same code run at once or be handed
				// to PKCS11Password through ActivityData.parameters.
				CallBack aCallBack = new CallBack() {
					@Override
					public void onCallBack() {
						// Deletes by the certificate's value at index 7 on the current media, with
						// 3 as the second argument; mMediaID and mPassedCertData are read when the
						// callback runs, not when it is built.
						int aResult = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID, 3, mPassedCertData.getValue(7));

						Log.d("XecureSmart", "DeleteCert result : " + aResult);

						if (aResult == 0) {  // 0 is expected.
							// The cast follows mCertType, so the caller must be
							// XecureSmartCertMgrPublic for PUBLIC, XecureSmartCertMgrRoot for ROOT
							// and XecureSmartCertMgrUser for either user type, or a
							// ClassCastException is thrown; a nonzero result is only logged.
							switch (mCertType) {
							case CertMenuType.PUBLIC:
								((XecureSmartCertMgrPublic)mCallerContext).refreshCertList();
								break;
							case CertMenuType.ROOT:
								((XecureSmartCertMgrRoot)mCallerContext).refreshCertList();
								break;
							case CertMenuType.USER_SDCARD:
								((XecureSmartCertMgrUser)mCallerContext).refreshCertList();
								break;
							case CertMenuType.USER_APPDATA:
								((XecureSmartCertMgrUser)mCallerContext).refreshCertList();
								break;
							default:
								break;
							}
						}
					}
				};
				// Media 401 needs its password entered before the deletion runs.
				if (mMediaID == 401) {
					// The callback is stored under its hash code as a string, and only that key
					// goes in the intent; the launch uses request code 90000.
					ActivityData.parameters.put(String.valueOf(aCallBack.hashCode()), aCallBack);
					Intent aIntent = new Intent(mCallerContext, PKCS11Password.class);
					aIntent.putExtra("callback", String.valueOf(aCallBack.hashCode()));
					mCallerContext.startActivityForResult(aIntent, 90000);
				} else {
					aCallBack.onCallBack();
				}
			}
		})
		.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	private void verifyOwnerCert() {
		// Started for a result with request code 79000, so the outcome arrives in the caller's
		// onActivityResult.
		Intent aIntent = new Intent(mCallerContext, XecureSmartVerifyVidWithXecureKeypad.class);
		aIntent.putExtra("xecure_smart_verify_vid_media_id_key", mMediaID);
		aIntent.putExtra("xecure_smart_verify_vid_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, 79000);
	}

	private void changePasswordCert() {
		// Media 401 gets the not-supported notice instead of the keypad screen; any other media ID
		// starts it with request code 78000.
		if (mMediaID == 401) {
			alertNotSupport();
		} else {
			Intent aIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithXecureKeypad.class);

			aIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
			aIntent.putExtra("xecure_smart_changepw_data_key", mPassedCertData.getValueArray());

			mCallerContext.startActivityForResult(aIntent, 78000);
		}
	}

	private void verifyRoot() {
		// Only the value at index 7 is passed, not the full value array that the other actions
		// send.
		String aSubjectRdn = mPassedCertData.getValue(7);
		Intent aIntent = new Intent(mCallerContext, XecureSmartVerifyRoot.class);
		aIntent.putExtra("verify_root_cert_subject_rdn_key", aSubjectRdn);
		mCallerContext.startActivity(aIntent);
	}

	// Moves the selected certificate from media 101 to media 1401.
	public void moveCert() {
		// Source and destination are passed as these values whatever mMediaID is; the result
		// returns with request code 120000.
		Intent aIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		aIntent.putExtra("mSrcMediaID", 101);
		aIntent.putExtra("mDstMediaID", 1401);
		aIntent.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, 120000);
	}

	private void copyCert() {
		int src = mMediaID;
		if (mMediaID == 401) {
			alertNotSupport();
		} else {
			Intent aIntent = new Intent(mCallerContext, CopyCertificate.class);
			aIntent.putExtra("copy_cert_src_media_id_key", mMediaID);
			// Destination is 101 for any source other than 101, and 401 when the source is 101;
			// for example mMediaID 1401 copies to 101, and 101 copies to 401.
			aIntent.putExtra("copy_cert_dst_media_id_key", (src != 101) ? 101 : 401);
			aIntent.putExtra("copy_cert_selected_cert_data_key", mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent, 110000);
		}
	}
}
