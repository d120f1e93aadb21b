/*
 * Builds the slide-panel buttons for one selected certificate and carries out the action behind
 * each button. One shared instance holds the certificate data, media ID and type passed to
 * setCertOperationMenu. Each button's click handler reads those fields only when it is clicked, so
 * every action applies to the latest selection. getInstance swaps in the calling Activity each
 * time, and that Activity hosts the new buttons, dialogs and launched screens. Actions either
 * start library activities with intent extras and request codes, or delete in place after
 * confirmation and refresh the caller's list.
 */
package kr.co.mellevan.mobileams.xecure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.ActivityData;
import com.nortevia.xecure.ui.crypto.CopyCertificate;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertDetailInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrPublic;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrRoot;
import com.nortevia.xecure.ui.crypto.XecureSmartMoveCertificateToAppData;
import com.nortevia.xecure.ui.crypto.XecureSmartVerifyRoot;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xkeypad.XecureSmartVerifyVidWithXecureKeypad;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.common.Log;

public class NHXecureSmartCertMgrMenu {

	/**
	 * Created lazily under getInstance's class lock; volatile keeps the reference visible across
	 * threads.
	 */
	private static volatile NHXecureSmartCertMgrMenu mUniqueXecureSmartCertMgrMenuInstance = null;
	
	/**
	 * The type picks the button set in initializePanelMenus and the Activity class that deleteCert
	 * casts the caller to.
	 */
	public static class CertMenuType {
		public static final int USER_SDCARD = 0;
		public static final int PUBLIC = 1;
		public static final int ROOT = 2;
		public static final int USER_APPDATA = 3;
	}
	
	/**
	 * Button codes that addImageButton dispatches on.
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
	
	//From Caller Activity
	private XDetailData mPassedCertData;
	/**
	 * Compared against 401 to demand a password before delete and to block password change and
	 * copy.
	 */
	private int mMediaID;
	private int mCertType;
	/**
	 * Replaced on every getInstance call, so handlers and casts use whichever Activity asked last.
	 */
	private Activity mCallerContext;
	
	/**
	 * Kept across calls and cleared instead of reallocated, so the panel receives the same list
	 * object each time.
	 */
	ArrayList<ImageButton> mPanelMenuList;
	
	private NHXecureSmartCertMgrMenu(Activity aContext) {
		mCallerContext = aContext;
	}
	
	public static synchronized NHXecureSmartCertMgrMenu getInstance(Activity aContext) {
		if (mUniqueXecureSmartCertMgrMenuInstance == null) {
			mUniqueXecureSmartCertMgrMenuInstance = new NHXecureSmartCertMgrMenu(aContext);
		}
		
		// Updated even for an existing instance so dialogs and intents do not attach to an earlier
		// Activity.
		mUniqueXecureSmartCertMgrMenuInstance.mCallerContext = aContext;
		
		return mUniqueXecureSmartCertMgrMenuInstance;
	}
	
	/**
	 * The fields are stored before the buttons are built. A click on a button from an earlier call
	 * still acts on the certificate stored most recently.
	 */
	public void setCertOperationMenu(int aMediaID, XDetailData aCert, int certType, final XSlideMenuPanel aXSlideMenuPanel) {
		mMediaID = aMediaID;
		mPassedCertData = aCert;
		mCertType = certType;
		
		initializePanelMenus(certType, aXSlideMenuPanel);
		aXSlideMenuPanel.setMenuItems(mPanelMenuList);
	}

	private void initializePanelMenus(int aCertType, final XSlideMenuPanel aXSlideMenuPanel) {
		if (mPanelMenuList == null) {
			mPanelMenuList = new ArrayList<ImageButton>();
		} else {
			mPanelMenuList.clear();
		}
		
		// For example, USER_SDCARD gives four buttons (detail, delete, owner, password), or five
		// when mSDCardAppDataUse is on. USER_APPDATA gives the same four, while PUBLIC and ROOT
		// give two each. Any other type leaves the list empty.
		if (aCertType == CertMenuType.USER_SDCARD) {	
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mChangePassword, aXSlideMenuPanel));
			
			if (EnvironmentConfig.mSDCardAppDataUse) {
				mPanelMenuList.add(addImageButton(mMoveCert, aXSlideMenuPanel));
			}
		} else if (CertMenuType.USER_APPDATA == aCertType) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyOwner, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mChangePassword, aXSlideMenuPanel));
		} else if (CertMenuType.PUBLIC == aCertType) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mDelete, aXSlideMenuPanel));
		} else if (CertMenuType.ROOT == aCertType) {
			mPanelMenuList.add(addImageButton(mSeeDetail, aXSlideMenuPanel));
			mPanelMenuList.add(addImageButton(mVerifyRoot, aXSlideMenuPanel));
		}
	}

	private ImageButton addImageButton(final int aButtonType, final XSlideMenuPanel aXSlideMenuPanel) {
		// A fresh button on every call, created in mCallerContext. A code that matches no branch
		// returns a button with no image or listener.
		ImageButton aResult = new ImageButton(mCallerContext);
		
		if (mSeeDetail == aButtonType) {	//자세히 보기
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					seeDetailCert();
				}
			});
			aResult.setImageResource(R.drawable.cert_detail);
			aResult.setContentDescription("자세히 보기");
		} else if (mDelete == aButtonType) {	//삭제
			aResult.setImageResource(R.drawable.cert_delete);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The panel is hidden before the confirmation dialog opens.
					aXSlideMenuPanel.hide();
					deleteCert();
				}
			});
			aResult.setContentDescription("삭제");
		} else if (mVerifyOwner == aButtonType) {	//소유자 검증
			aResult.setImageResource(R.drawable.cert_verify_vid);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					verifyOwnerCert();
				}
			});
			aResult.setContentDescription("소유자 검증");
		} else if (mChangePassword == aButtonType) {	//암호변경
			aResult.setImageResource(R.drawable.cert_change_password);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePasswordCert();
				}
			});
			aResult.setContentDescription("암호변경");
			
		} else if (mExport == aButtonType) {
			aResult.setImageResource(R.drawable.cert_export);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertNotSupport();
				}
			});
		} else if (mMoveCert == aButtonType) {
			aResult.setImageResource(R.drawable.cert_move);
			aResult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveCert();
				}
			});
		} else if (mImport == aButtonType) {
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
	 * A single OK button that does nothing; setCancelable(false) means the user must press it to
	 * close the dialog.
	 */
	private void alertNotSupport() {
		new AlertDialog.Builder(mCallerContext)
				.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
				.setMessage(R.string.not_supported_function)
				.setCancelable(false)
				.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing To Do
					}
				})
				.show();
	}
	
	private void seeDetailCert() {
		Intent aIntent = new Intent(mCallerContext, XecureSmartCertDetailInfo.class);
		// The detail screen gets the certificate's value array and the media where it is stored.
		aIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
		aIntent.putExtra("cert_location_key", mMediaID);
		mCallerContext.startActivity(aIntent);
	}
	
	/**
	 * Nothing is deleted until the user confirms. The delete and refresh are wrapped in a CallBack
	 * so they can run at once or after a password screen.
	 */
	public void deleteCert() {
		new AlertDialog.Builder(mCallerContext)
			.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
			.setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
			.setCancelable(false)
			.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CallBack aCallBack = new CallBack() {
						@Override
						public void onCallBack() {
							// Passes value 7 of the certificate data as the subject DN argument
							// and the 3 as given.
							int aResult = CertMgr.getInstance().deleteCertificateWithSubjectDN(mMediaID,
									3, mPassedCertData.getValue(7));
							Log.d("XecureSmart", "DeleteCert result : " + aResult);
							
							// Refreshes only when the result is 0. The cast must match the
							// caller's real class for mCertType, or it throws ClassCastException;
							// both user types cast to XecureSmartCertMgrUserActivity.
							if (aResult == 0) {
								switch(mCertType) {
									case CertMenuType.USER_SDCARD :
										((XecureSmartCertMgrUserActivity)mCallerContext).refreshCertList();
										break;
									case CertMenuType.PUBLIC :
										((XecureSmartCertMgrPublic)mCallerContext).refreshCertList();
										break;
									case CertMenuType.ROOT :
										((XecureSmartCertMgrRoot)mCallerContext).refreshCertList();
										break;
									case CertMenuType.USER_APPDATA :
										((XecureSmartCertMgrUserActivity)mCallerContext).refreshCertList();
										break;
								}
							}
						}
					};
					
					// 401: PKCS#11 media needs its password before deleting
					if (mMediaID == 401) {
						// The callback is stored in the shared parameters map under its hashCode
						// string. The password screen receives the same key as its "callback"
						// extra so it can look the callback up.
						ActivityData.parameters.put(String.valueOf(aCallBack.hashCode()), aCallBack);
						Intent aIntent = new Intent(mCallerContext, PKCS11Password.class);
						aIntent.putExtra("callback", String.valueOf(aCallBack.hashCode()));
						mCallerContext.startActivityForResult(aIntent, 90000);
					} else {
						// For other media the delete runs directly inside the dialog click.
						aCallBack.onCallBack();
					}
				}
			})
			.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only closes the dialog, with no deletion.
					dialog.cancel();
				}
			})
			.show();
	}
	
	private void verifyOwnerCert() {
		Intent aIntent = new Intent(mCallerContext, XecureSmartVerifyVidWithXecureKeypad.class);
		aIntent.putExtra("xecure_smart_verify_vid_media_id_key", mMediaID);
		aIntent.putExtra("xecure_smart_verify_vid_data_key", mPassedCertData.getValueArray());
		// Results come back to the caller's onActivityResult. Each launcher here uses its own
		// request code (79000, 78000, 120000, 110000) so the caller can tell them apart.
		mCallerContext.startActivityForResult(aIntent, 79000);
	}
	
	public void changePasswordCert() {
		if (mMediaID == 401) {
			alertNotSupport();
		} else {
			Intent aIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithXecureKeypadActivity.class);
			aIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
			aIntent.putExtra("xecure_smart_changepw_data_key", mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent, 78000);
		}
	}
	
	private void verifyRoot() {
		// The same value 7 used by delete, passed as the subject RDN to the root check.
		String aSubjectRdn = mPassedCertData.getValue(7);

		Intent aIntent = new Intent(mCallerContext, XecureSmartVerifyRoot.class);
		aIntent.putExtra("verify_root_cert_subject_rdn_key", aSubjectRdn);
		mCallerContext.startActivity(aIntent);
	}
	
	public void moveCert() {
		Intent aIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		// The source and destination are fixed at 101 and 1401 whatever mMediaID holds.
		aIntent.putExtra("mSrcMediaID", 101);
		aIntent.putExtra("mDstMediaID", 1401);
		aIntent.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(aIntent, 120000);
	}
	
	private void copyCert() {
		if (mMediaID == 401) {
			alertNotSupport();
		} else {
			Intent aIntent = new Intent(mCallerContext, CopyCertificate.class);
			aIntent.putExtra("copy_cert_src_media_id_key", mMediaID);
			aIntent.putExtra("copy_cert_dst_media_id_key", 
				(mMediaID == 101) ? 401 : 101);
			aIntent.putExtra("copy_cert_selected_cert_data_key", mPassedCertData.getValueArray());
			mCallerContext.startActivityForResult(aIntent, 110000);
		}
	}
}
