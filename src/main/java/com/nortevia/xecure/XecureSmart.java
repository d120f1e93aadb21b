/*
 * Exposes one object to WebView JavaScript that fronts signing, envelope encryption, block
 * encryption, certificate issuance and file crypto. The cryptography is delegated to manager
 * objects, and user choices are collected through blocking activities. A typical call resets the
 * shared error state and may then show a confirmation, ID-input or certificate-selection activity.
 * It reads the chosen media ID, subject RDN and password from the returned intent and passes them
 * to SignEnvelopMgr, BlockMgr, CertMgr or CMPMgr. Most cancellations set an XCoreUtil error code
 * and return an empty string or -1, which scripts read back through LastErrCode and LastErrMsg.
 */
package com.nortevia.xecure;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.crypto.BlockMgr;
import com.nortevia.xecure.crypto.CMPMgr;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.crypto.XSFileEnvelope;
import com.nortevia.xecure.ui.crypto.CMPProgressDialog;
import com.nortevia.xecure.ui.crypto.EnvelopInputPassword;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.ui.crypto.SignMessageConfirm;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithPEM;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartFileSign;
import com.nortevia.xecure.ui.crypto.XecureSmartFileUpload;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.ui.xkeypad.RequestCertificateWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Process-wide singleton that every bridge call shares. Each method overwrites
 * mBlockerActivityResult, so it must read a returned activity's code and extras before it starts
 * the next activity.
 */
public class XecureSmart {
	/**
	 * Bits tested against the aOption argument of the signing calls. 0x0001 first shows the plain
	 * text in SignMessageConfirm. 0x0002 takes the media ID and search RDN from the session client
	 * of the given address.
	 */
	private static final int XW_FVIEW_SIGNDATA_CONFIRM		= 0x0001;
	private static final int XW_FVIEW_CERT_LOGIN			= 0x0002;

	/**
	 * ID-number bits. 0x0004 envelopes the ID number with aCert after signing. 0x0008 skips the
	 * prompt and keeps whatever ID number SignEnvelopMgr already holds. 0x0010 sets an empty ID
	 * number instead of prompting.
	 */
	private static final int XW_FVIEW_CREATE_VID_FROM_IDN	= 0x0004;
	private static final int XW_FVIEW_CREATE_VID_FROM_WEB	= 0x0008;
	private static final int XW_FVIEW_CREATE_VID_NO_IDN		= 0x0010;

	private static final boolean RESULT					= false;

	private static final int XW_FVIEW_ENCODING_BASE64 	= 0x0100;
	/**
	 * 0x0200 is also the bit that isShowSelectCertWindow tests in the numeric prefix of the
	 * sec_option attribute, and SignDataCMSWithSerial forces it into aOption.
	 */
	private static final int XW_FVIEW_INCLUDE_SIGNATT 	= 0x0200;
	
	private static final int XW_FVIEW_NO_CMS_ENCODING 	= 0x10000;
	private static final int XW_FVIEW_USE_CERT_SERIAL	= 0x20000;
	private static final int XW_FVIEW_USE_DATA_EX		= 0x40000;
	private static final int XW_FVIEW_USE_DATA_EX2		= 0x80000;
	
	private Context mGlobalContext;
	/**
	 * Taken from this instance's hashCode at construction. Since there is a single instance, every
	 * attribute lookup, BlockMgr call and file activity uses this one value.
	 */
	private long mSessionID;

	private BlockMgr mBlockMgr;
	private CMPMgr mCMPMgr;
	private CertMgr mCertMgr;
	private XSFileEnvelope mFileEnvelope;
	private SignEnvelopMgr mSignEnvelopMgr;
	private SessionMgr mSessionMgr;
	private XCoreUtil mCoreUtil;
	
	/**
	 * Script-settable strings that only their own getters read back; none of them feeds the crypto
	 * calls in this class.
	 */
	private String mLanguage;
	private String mSecContext;
	private String mCertLocation;
	private String mSecOption;
	private String mSecDesc;
	private String mSecKeyStroke;
	
	private String mFuncLicense;
	private String mCSPProviders;
	private String mP11Providers;
	private String mLimitPinNum;
	
	/**
	 * Result of the most recent blocking activity. showCertSelectWindow returns nothing, so its
	 * callers read the dialog's outcome from here.
	 */
	private BlockerActivityResult mBlockerActivityResult;
	
	/**
	 * Volatile, and assigned only inside the synchronized getInstance.
	 */
	private static volatile XecureSmart mUniqueXecureSmartInstance = null;
	
	/**
	 * Intent extra key under which both ID-input activities return the entered ID number.
	 */
	public static final String mVidKey			= "vid_key";
	/**
	 * Public and static. Each construction resets it to 101 when EnvironmentConfig.mSDCardOnlyUse
	 * is set, else 1401. DeleteCertificate, DeleteCertificateWithSubjectDN and FileDeEnvelop read
	 * it directly instead of recomputing it per call.
	 */
	public static int mDefaultMediaID			= 1401;

	/**
	 * Private so that getInstance is the only entry. BlockMgr, CertMgr and SessionMgr come from
	 * their own getInstance calls, while CMPMgr, XSFileEnvelope, SignEnvelopMgr and XCoreUtil are
	 * built here. mSessionID must be assigned before XSFileEnvelope is built, because its
	 * constructor receives that ID.
	 */
	private XecureSmart() {
		mGlobalContext 	= XApplication.getContext();
		mSessionID 		= this.hashCode();
		mBlockMgr 		= BlockMgr.getInstance();
		mCMPMgr = new CMPMgr();
		mCertMgr 		= CertMgr.getInstance();
		mFileEnvelope 	= new XSFileEnvelope(mSessionID);
		mSignEnvelopMgr = new SignEnvelopMgr();
		mSessionMgr 	= SessionMgr.getInstance();
		mCoreUtil 		= new XCoreUtil();
		if(EnvironmentConfig.mSDCardOnlyUse)mDefaultMediaID = 101;
		else mDefaultMediaID = 1401;
	}

	/**
	 * Builds the instance lazily on the first call. It is synchronized so that two threads cannot
	 * each construct one and end up holding different session IDs.
	 */
	public static synchronized XecureSmart getInstance() {
		if(mUniqueXecureSmartInstance == null) {
			mUniqueXecureSmartInstance = new XecureSmart();
		}

		return mUniqueXecureSmartInstance;
	}

	public void setBlockMgrCallersContext(Context context) {
	}

	@JavascriptInterface
	public String BlockEnc(String xaddr, String path, String plain, String method) {
		String strResult = "";
		
		mCoreUtil.resetError();
		strResult = BlockEncEx(xaddr, path, plain, method, "");
		
		return strResult;
	}

	@JavascriptInterface
	public String BlockEncEx(String xaddr, String path, String plain, String method, String ca_name) {
		String strResult = "";
		
		Log.d("XecureSmart", "session id: " + mSessionID);
		
		mCoreUtil.resetError();
		strResult = mBlockMgr.blockEncEx(mSessionID, xaddr, path, plain, method, ca_name);
		
		return strResult;
	}

	@JavascriptInterface
	public String BlockEncBin(String xaddr, String path, byte[] bin, int bin_len, String method, String ca_name) {
		String strResult = "";

		Log.d("XecureSmart", "session id: " + mSessionID);
		
		mCoreUtil.resetError();
		strResult = mBlockMgr.blockEncBin(mSessionID, xaddr, path, bin, bin_len, method, ca_name);
		
		return strResult;
	}

	@JavascriptInterface
	public String BlockDec(String xaddr, String cipher_msg) {
		String aResult = "";
		
		mCoreUtil.resetError();
		aResult = mBlockMgr.blockDecEx(xaddr, cipher_msg, "");
		
		return aResult;
	}

	@JavascriptInterface
	public String BlockDecEx(String aXgateAddress, String aCipherText, String aCharacterSet) {
		String aResult = "";
		
		mCoreUtil.resetError();
		aResult = mBlockMgr.blockDecEx(aXgateAddress, aCipherText, aCharacterSet);
		
		return aResult;
	}
	
	@JavascriptInterface
	public byte[] BlockDecBin(String aXgateAddress, String aCipher) {
		byte[] paRowData 	= null;
		
		mCoreUtil.resetError();
		paRowData = mBlockMgr.blockDecBin(aXgateAddress, aCipher);
		
		return paRowData;
	}
	
	@JavascriptInterface
	public String HashData(String aData, int aHashAlg) {
		String strReturnHash 	= "";
		
		mCoreUtil.resetError();
		strReturnHash = mBlockMgr.hashData(aData, aHashAlg);
		
		return strReturnHash;
	}
	
	// The selection dialog is skipped when sec_option allows cached credentials and some are cached.
	private boolean isShowSelectCertWindow(long aSessionID, String aXgateAddr) {
		boolean aResult 		= true;
		// Reads the session attribute written by SetAttribute, not the mSecOption field. Example:
		// "512:hard:removable:iccard" gives the code "512", and 512 & 0x200 is non-zero, so the
		// cache is consulted. "0:hard:iccard" gives 0, so the dialog is always shown.
		String aSecOptionStr = mCoreUtil.getAttribute(mSessionID, "sec_option");
		String aSecOptionCode 	= null;
		
		Log.d("XecureSmart", "SecOption" + aSecOptionStr);
		
		if(aSecOptionStr != null && !"".equals(aSecOptionStr) ) {
	        int aColonIndex = aSecOptionStr.indexOf(':');
	        // Text before the first colon is the numeric code; a value without a colon is used
	        // whole.
	        aSecOptionCode = (aColonIndex < 0) ? aSecOptionStr : aSecOptionStr.substring(0, aColonIndex);
	        
	        try {
	        	if( aSecOptionCode.length() != 0 ) {
		            // An empty code, as in ":hard", keeps the dialog. A non-numeric prefix throws
		            // NumberFormatException, which the empty catch swallows, so the dialog is
		            // shown.
		            if( (Integer.valueOf(aSecOptionCode).intValue() & XW_FVIEW_INCLUDE_SIGNATT) != 0 ) {
		            	Log.d("XecureSmart", "SecOption" + aSecOptionStr);
	            		// Only a return of exactly 1 from hasCachedData counts as cached; any
	            		// other value keeps the dialog.
	            		if(mCertMgr.hasCachedData(mSessionID, aXgateAddr) == 1) {
	            			Log.d("XecureSmart", "SecOption" + aSecOptionStr);
		            		aResult = false;
		            	}
		            }
	        	}
	        	
	        }catch(NumberFormatException exception) {
	        	
	        }		
		}
		
		return aResult;
	}
	
	/**
	 * Starts SignCertSelectWindow with the search parameters and stores its result in
	 * mBlockerActivityResult for the caller. aCallMode tells the activity which operation it
	 * serves: sign, envelop, decryption, renew or revoke.
	 */
	private void showCertSelectWindow(String aCallMode, long aSessionID, String aXaddr, int aMediaID, int aCertType, 
			int aMediaType, String aSearchValue, String aCertSerial, int aPasswdTryLimit) {
		
		Intent aIntent = new Intent(mGlobalContext, SignCertSelectWindow.class);
		aIntent.putExtra("plugin_session_id_key", aSessionID);
		aIntent.putExtra("xaddr_key", aXaddr);
		aIntent.putExtra("media_id_key", aMediaID);
		aIntent.putExtra("cert_type_key", aCertType);
		aIntent.putExtra("media_type_key", aMediaType);
		aIntent.putExtra("search_value_key", aSearchValue);
		aIntent.putExtra("search_serial_key", aCertSerial);
		aIntent.putExtra("call_mode_key", aCallMode);

		// Callers read getResultCode and getData straight after this returns, with no waiting of
		// their own.
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
	}

	@JavascriptInterface
	public String SignDataCMS(String aXaddr, String aCaName, String aData, int aOption, String aDesc, int aPasswdTryLimit) {
		return SignDataCMSWithSerial(aXaddr, aCaName, "", 1, aData, aOption, aDesc, aPasswdTryLimit);
	}
		
	@JavascriptInterface
	public String GetVidInfo() {
		String aResult 		= "";
		mCoreUtil.resetError();
		aResult = mSignEnvelopMgr.getVidInfo();
		return aResult;
	}

	@JavascriptInterface
	public String SignDataWithVID(String aXaddr, String aAcceptCert, String aData, String aCert, int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult 	= "";
		
		int mMediaID 	= mDefaultMediaID;
		String aSubjectDN 	= "";
		String aSearchValue = aAcceptCert;
		// Media type 20 and search condition 14 are the defaults when neither the session nor the
		// dialog overrides them; the search condition reaches signDataCMS unchanged.
		int aMediaType 	= 20;
		int aSearchCondition 	= 14;
		byte[] aPassword 	= null;
		
		String aPlainMessage = aData;
		
		
		mCoreUtil.resetError();
		
		// Recomputed from the environment, the same way the constructor sets mDefaultMediaID.
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		// Result code 0 from the confirmation aborts with error 10000006 before any certificate is
		// chosen; every other code continues.
		if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0) {
			Intent aConfirmIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
			aConfirmIntent.putExtra("sign_message_confirm_plain_message_key", aData);

			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aConfirmIntent);
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
		}
		
		// With 0x0002, the media ID and search RDN come from SessionMgr for aXaddr and the media
		// type becomes 14, so the dialog searches for the session client's certificate instead of
		// aAcceptCert.
		if((aOption & XW_FVIEW_CERT_LOGIN) != 0) {
			mMediaID 			= mSessionMgr.getSessionClientMedia(aXaddr);
			aMediaType 			= 14;
			aSearchValue 	= mSessionMgr.getSessionClientRDN(aXaddr);
		}
		
		// When cached credentials skip the dialog, aSubjectDN stays empty and aPassword stays
		// null, and signDataCMS receives them as they are.
		if(isShowSelectCertWindow(mSessionID, aXaddr) == true) {
			showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, mMediaID, 2, 
													aMediaType, aSearchValue, "", aPasswdTryLimit);
			
			// Code 0 maps to error 10000006 and code 2 to 10000013; both return an empty string
			// before anything is signed.
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aStrResult;
			}

			// If the extra is missing, media ID 1 is used.
			mMediaID 		= mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		}
		
		// Example: aOption 0x0005 has neither 0x0008 nor 0x0010 set, so the ID prompt runs. 0x0010
		// calls setIdNum("") and stops with an empty result if that returns non-zero. 0x0008 alone
		// skips both steps.
		if( ((aOption & XW_FVIEW_CREATE_VID_FROM_WEB) == 0) &&
				((aOption & XW_FVIEW_CREATE_VID_NO_IDN) == 0) ) {

			Intent aDataInputIntent = new Intent(mGlobalContext, XecureSmartInputVIDWithXecureKeypad.class);
			aDataInputIntent.putExtra("xecure_smart_input_vid_key", aData);

			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aDataInputIntent);
			// Here only code -1 continues; any other result, not just 0, is treated as a cancel
			// with error 10000006.
			if(mBlockerActivityResult.getResultCode() != -1) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
			
			byte[] aDataInput = mBlockerActivityResult.getData().getByteArrayExtra(mVidKey);
			mSignEnvelopMgr.setIdNum(aDataInput);
		}else if( ((aOption & XW_FVIEW_CREATE_VID_NO_IDN) != 0) &&
					(mSignEnvelopMgr.setIdNum("") != 0) ) {
			return aStrResult;
		}
		
		aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aPlainMessage, aSearchCondition, aOption);
				
		// The return value of envelopIdNum is not kept, so the signature string is returned
		// whatever that call reports.
		if((aOption & XW_FVIEW_CREATE_VID_FROM_IDN)!=0) {
			mSignEnvelopMgr.envelopIdNum(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aSearchCondition, aCert);
		}
		
		return aStrResult;
	}
	
	@JavascriptInterface
	public String SignDataWithVID_Serial(String aXaddr, String aAcceptCert, String aCertSerial, int aCertLocation, String aData, String aCert, int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult 	= "";
		
		int mMediaID 	= mDefaultMediaID;
		String aSubjectDN 	= "";
		String aSearchValue = aAcceptCert;
		int aMediaType 	= 20;
		int aSearchCondition = 14;
		byte[] aPassword 	= null;
		
		String aPlainMessage = aData;
		
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0) {
			Intent aConfirmIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
			aConfirmIntent.putExtra("sign_message_confirm_plain_message_key", aData);

			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aConfirmIntent);
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
		}
		
		if((aOption & XW_FVIEW_CERT_LOGIN) != 0) {
			mMediaID 			= mSessionMgr.getSessionClientMedia(aXaddr);
			aMediaType 			= 14;
			aSearchValue 	= mSessionMgr.getSessionClientRDN(aXaddr);
		}
		
		if(isShowSelectCertWindow(mSessionID, aXaddr) == true) {
			showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, mMediaID, 2, 
					aMediaType, aSearchValue, aCertSerial, aPasswdTryLimit);
			
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aStrResult;
			}
			
			mMediaID 				= mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
			mBlockerActivityResult.getData().getStringExtra("password_key");
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		}
		
		if( ((aOption & XW_FVIEW_CREATE_VID_FROM_WEB) == 0) &&
				((aOption & XW_FVIEW_CREATE_VID_NO_IDN) == 0) ) {
			// Plain input activity whose ID number is read back with getStringExtra under mVidKey.
			Intent aDataInputIntent = new Intent(mGlobalContext, XecureSmartInputVID.class);
			aDataInputIntent.putExtra("xecure_smart_input_vid_key", aData);
			
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aDataInputIntent);
			if(mBlockerActivityResult.getResultCode() != -1) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
			String aDataInput = mBlockerActivityResult.getData().getStringExtra(mVidKey);
			
			mSignEnvelopMgr.setIdNum(aDataInput);
		}else if( ((aOption & XW_FVIEW_CREATE_VID_NO_IDN) != 0) &&
					(mSignEnvelopMgr.setIdNum("") != 0) ) {
			return aStrResult;
		}
		
		aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aPlainMessage, aSearchCondition, aOption);
		
		if((aOption & XW_FVIEW_CREATE_VID_FROM_IDN)!=0) {
			mSignEnvelopMgr.envelopIdNum(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aSearchCondition, aCert);
		}
		
		return aStrResult;
	}
	
	@JavascriptInterface
	public int SetIDNum(String aVid) {
		int aResult = 0;
		mCoreUtil.resetError();
		aResult = mSignEnvelopMgr.setIdNum(aVid);
		return aResult;
	}
	
	@JavascriptInterface
	public String SignDataCMSWithSerial(String aXaddr, String aCaName, String aCertSerial, int aCertLocation, 
														String aData, int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult 	= "";
		
		Log.d("XecureSmart", "session id: " + mSessionID);
		
		byte[] aRandomValue 	= null;
		
		int mMediaID 	= mDefaultMediaID;
		String aSubjectDN 	= "";
		// aCaName is the dialog's search value unless 0x0002 replaces it with the session client's
		// RDN.
		String aSearchValue = aCaName;
		int aMediaType 	= 20;
		int aSearchCondition 	= 14;
		byte[] aPassword 	= null;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0) {
			Intent aConfirmIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
			aConfirmIntent.putExtra("sign_message_confirm_plain_message_key", aData);

			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aConfirmIntent);
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
		}
		
		if((aOption & XW_FVIEW_CERT_LOGIN) != 0) {
			mMediaID 			= mSessionMgr.getSessionClientMedia(aXaddr);
			aMediaType 			= 14;
			aSearchValue 		= mSessionMgr.getSessionClientRDN(aXaddr);
		}
		
		if(isShowSelectCertWindow(mSessionID, aXaddr) == true) {
			showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, mMediaID, 2, 
					aMediaType, aSearchValue, aCertSerial, aPasswdTryLimit);
			
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aStrResult;
			}
			
			mMediaID 			= mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		}
		
		// Forced on before signing, so aOption 1 becomes 0x201. This affects only what reaches
		// signDataCMS; the dialog decision above came from the sec_option attribute.
		aOption |= XW_FVIEW_INCLUDE_SIGNATT;
		
		aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aData, aSearchCondition, aOption);
		// The password bytes from the dialog go to XUtil.resetByteArray once signDataCMS has
		// returned; when the dialog was skipped, both arguments are null.
		XUtil.resetByteArray(aPassword, aRandomValue);
		
		
		return aStrResult;
	}
	
	@JavascriptInterface
	public String SignDataAdd(String aXaddr, String aCaName, String aData, int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult		= "";
		
		int mMediaID 	= mDefaultMediaID;
		String aSubjectDN 	= "";
		String aSearchValue = aCaName;
		int aMediaType 	= 20;
		int aSearchCondition 	= 14;
		byte[] aPassword 	= null;
		
		
		Log.d("XecureSmart", "session id: " + mSessionID);
		
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0) {
			String[] aArrayOutTmp = new String[1];
			String[] aArrayOut = new String[1];
			int aSearchTmp = -1;
			
			// getPlainData fills aArrayOutTmp[0] with the text shown for confirmation; a non-zero
			// status aborts with error 10000006 before any dialog appears.
			aSearchTmp = mSignEnvelopMgr.getPlainData(aData, aArrayOutTmp, aArrayOut);
			if(aSearchTmp != 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
			
			Intent aConfirmIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
			aConfirmIntent.putExtra("sign_message_confirm_plain_message_key", aArrayOutTmp[0]);
			
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aConfirmIntent);
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}
		}
		
		if((aOption & XW_FVIEW_CERT_LOGIN) != 0) {
			mMediaID 			= mSessionMgr.getSessionClientMedia(aXaddr);
			aMediaType 			= 14;
			aSearchValue 		= mSessionMgr.getSessionClientRDN(aXaddr);
		}
		
		if(isShowSelectCertWindow(mSessionID, aXaddr) == true) {
			showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, mMediaID, 2, 
					aMediaType, aSearchValue, "", aPasswdTryLimit);
			
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000006);
				return aStrResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aStrResult;
			}
			
			mMediaID 				= mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
			mBlockerActivityResult.getData().getStringExtra("password_key");
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		}
		
		
		aStrResult = mSignEnvelopMgr.signDataAdd(mSessionID, aXaddr, mMediaID, aSubjectDN, aPassword, aData, aSearchCondition, aOption);
		
		return aStrResult;
	}
	
	@JavascriptInterface
	public String MultiSignData(String aXaddr, String aCaName, String aData, String aDelimiter, int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult 	= "";
		String aGetPlain 	= "";
		
		
		// Both attributes are overwritten for the whole session before the loop. Afterwards
		// sec_option is set to a fixed value and sec_context is left as written here, so a
		// caller's own values are not restored.
		SetAttribute("sec_option", "512:hard:removable:iccard");
		SetAttribute("sec_context", "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b");
		 
		aStrResult = "";
		// StringTokenizer treats every character of aDelimiter as a separator and skips empty
		// tokens, so "a||b" split on "|" yields two tokens.
		StringTokenizer aDataList = new StringTokenizer(aData, aDelimiter);
		
		while(aDataList.hasMoreTokens() == true) {
		    aGetPlain = aDataList.nextToken();
		    aStrResult = aStrResult + SignDataCMS(aXaddr, aCaName, aGetPlain, aOption, aDesc, aPasswdTryLimit);
		    // A delimiter follows every signature, including the last: tokens a and b give
		    // S(a)|S(b)|, and an empty aData gives "". A cancelled token adds an empty string and
		    // the loop continues.
		    aStrResult = aStrResult + aDelimiter;
		}

		// Setting the code to 0 and clearing cached data for aXaddr with option 0 means later
		// single signatures show the dialog again.
		SetAttribute("sec_option", "0:hard:iccard");
		ClearCachedData(aXaddr, 0);
		
		return aStrResult;
	}
	
	@JavascriptInterface
	public String MultiSignDataVID(String aXaddr, String aCaName, String aData, String aPem, String aIDN, String aDelimiter,
														  int aOption, String aDesc, int aPasswdTryLimit) {
		String aStrResult 	= "";
		String aGetPlain 	= "";
		int x;
		int count;
		
		SetAttribute("sec_option", "512:hard:removable:iccard");
		SetAttribute("sec_context", "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b");
		aStrResult = "";
		StringTokenizer aDataList = new StringTokenizer(aData, aDelimiter);
		x = 1;
		// The token count is taken before the loop so that x can recognise the last token. With
		// "a|b|c", x 1 and 2 take the CMS branch and x 3 the VID branch, giving S(a)|S(b)|V(c)
		// with no trailing delimiter. A single token goes straight to the VID branch.
		count = aDataList.countTokens();

		// All tokens but the last are signed with CMS; the last one is signed with VID.
		while(aDataList.hasMoreTokens() == true) {
			if (x < count) {
				aGetPlain = aDataList.nextToken();
				aStrResult = aStrResult + SignDataCMS(aXaddr, aCaName, aGetPlain, aOption, aDesc, aPasswdTryLimit);
				aStrResult = aStrResult + aDelimiter;
				Log.d("multisign", "CMS : "+ aStrResult);
			} else if (x >= count) {
				aGetPlain = aDataList.nextToken();
				SetIDNum(aIDN);
				aStrResult = aStrResult + SignDataWithVID(aXaddr, aCaName, aGetPlain, aPem, aOption, aDesc, aPasswdTryLimit);
				// GetVidInfo is called only for this log line, and it resets the error state that
				// SignDataWithVID may have set.
				Log.d("multisign", "VID : "+ GetVidInfo());
			}
			x++;
		}
		SetAttribute("sec_option", "0:hard:iccard");
		ClearCachedData(aXaddr, 0);

		return aStrResult;
	}
	
	@JavascriptInterface
	public String VerifySignedData(String aData, int aVerifyOption, String aDirserver) {
		String aStrResult = "";
		
		mCoreUtil.resetError();
		aStrResult = mSignEnvelopMgr.verifySignedData(aData, aVerifyOption, aDirserver);
		
		return aStrResult;
	}

	@JavascriptInterface
	public String EnvelopData(String aXgateAddr, String aCaName, String aData, int aEnvOption, String aPassword, 
												String aCertPem, String aCertSerial, int aCertLocation, String aDesc, int aPasswordTryLimit) {
		String aResult 			= "";
		
		int mMediaID 			= mDefaultMediaID;
		int mMediaType 			= 20;
		String aMediaIDList		= "";		
		
		String aSubjectDNList		= "";
		String aSearchValue 	= aCaName;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		// 0 is replaced by 2, which has bit 0x1 clear and therefore takes the password path.
		if(aEnvOption == 0) {
			aEnvOption = 2;
		}

		if((aEnvOption & 1) != 0) {
			// A non-empty PEM is used directly and no dialog appears; otherwise the recipient is
			// picked in the envelop-mode dialog, filtered by aCertSerial.
			if(aCertPem.length() > 0) {
				aResult = mSignEnvelopMgr.envelopeDataWithPEM(aData, aEnvOption, aCertPem);
			}else{
				// Bit 0x100 of aEnvOption does what 0x0002 does for signing: the media ID and
				// search RDN come from the session client of aXgateAddr.
				if((aEnvOption & 0x100) != 0) {
					mMediaID 		= mSessionMgr.getSessionClientMedia(aXgateAddr);
					mMediaType 			= 14;
					aSearchValue 		= mSessionMgr.getSessionClientRDN(aXgateAddr);
				}
				
				showCertSelectWindow("call_mode_envelop", mSessionID, aXgateAddr, mMediaID, 
						2, mMediaType, aSearchValue, aCertSerial, 0);
				
				// Codes 0 and 2 both map to error 10000011 here and return an empty string.
				if(mBlockerActivityResult.getResultCode() == 0 || mBlockerActivityResult.getResultCode() == 2) {
					aResult = "";
					mCoreUtil.setError(10000011);
				}else{
					// The chosen media ID becomes a one-element list string, such as "1401", or
					// "-1" when the extra is missing. It is paired with the subject RDN string for
					// envelopeDataWithCert.
					aMediaIDList 	= String.valueOf(mBlockerActivityResult.getData().getIntExtra("media_id_key", -1));
					aSubjectDNList 	= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
					
					aResult = mSignEnvelopMgr.envelopeDataWithCert(aData, aEnvOption, aMediaIDList, aSubjectDNList);
				}
			}
		}else{
			// Only an empty aPassword triggers the prompt; a supplied password is used without
			// asking, and a prompt that does not return -1 sets 10000011.
			if(aPassword.length() == 0) {
				Intent aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
	
				mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
				
				if(mBlockerActivityResult.getResultCode() == -1) {
					aPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key");
				}else{
					mCoreUtil.setError(10000011);
					return aResult;
				}
			}
			
			aResult = mSignEnvelopMgr.envelopeDataWithPasswd(aData, aEnvOption, aPassword);
		}
		
		return aResult;
	}
	
	@JavascriptInterface
	public String DeEnvelopData(String aXgateAddr, String aCaName, String aData, int aOption, String aPassword, String aDesc, int aPasswordTryLimit) {
		String aDeEnvelopedData = "";
		int[] aEnvType 			= new int[1];
		String[] aCertSerial 	= new String[1];
		
		int mMediaID 			= mDefaultMediaID;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		// SignEnvelopMgr fills the out-parameters aEnvType[0] and aCertSerial[0]. Only type 1
		// takes the certificate branch; any other value takes the password branch.
		mSignEnvelopMgr.getEnvelopeTypeAndCertSerial(aData, aEnvType, aCertSerial);
		
		if(aEnvType[0] == 1) {
			// The try limit passed here is fixed at 3 rather than taken from aPasswordTryLimit;
			// code 0 maps to 10000011 and code 2 to 10000013.
			showCertSelectWindow("call_mode_decryption", mSessionID, aXgateAddr, 
					mMediaID, 2, 20, aCaName, aCertSerial[0], 3);
			
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000011);
				return aDeEnvelopedData;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aDeEnvelopedData;
			}else{
				mMediaID 				= mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
				String aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
				byte[] aCertPassword 	= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
				
				aDeEnvelopedData = mSignEnvelopMgr.deEnvelopeDataWithCert(aData, mMediaID, aSubjectDN, aCertPassword);
			}
		}else{
			if(aPassword.length() == 0) {
				Intent aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
	
				mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
				
				if(mBlockerActivityResult.getResultCode() == -1) {
					aPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key");
				}else{
					mCoreUtil.setError(10000011);
					return aDeEnvelopedData;
				}
			}
			
			aDeEnvelopedData = mSignEnvelopMgr.deEnvelopeDataWithPasswd(aData, aPassword);
		}
		
		return aDeEnvelopedData;
	}

	@JavascriptInterface
	public int RequestCertificate(int aCAport, String aCAaddr, String aRefNum, String aAuthCode, int aCaType) {
		return RequestCertificateEx(aCAport, aCAaddr, aRefNum, aAuthCode, aCaType, 0, "", "");
	}
	
	@JavascriptInterface
	public int RequestCertificateEx(int aCAport, String aCAaddr, String aRefNum, String aAuthCode, int aCaType, 
			int aRequestOption, String aCaName, String aRaName) {
		int aResult 		= -1;
		int mMediaID 	= mDefaultMediaID;
		byte[] aRandomValue 	= null;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		Intent aIntent = new Intent(mGlobalContext, RequestCertificateWithXecureKeypad.class);
		aIntent.putExtra("request_cert_window_mediaid_key", mMediaID);

		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
		
		if(mBlockerActivityResult.getResultCode() == -1) {
			mMediaID 				= mBlockerActivityResult.getData().getIntExtra("request_cert_window_mediaid_key", -1);
			byte[] aProtectedPassword 	= mBlockerActivityResult.getData().getByteArrayExtra("request_cert_window_password_key");
			
			if(mMediaID == 401) {
				Intent aPKCS11Login = new Intent(mGlobalContext, PKCS11Password.class);
				BlockerActivityResult anActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aPKCS11Login);
				// Code 100 records error 10000141 through the shared XCoreUtil instance. Like any
				// code other than -1, it then returns -1 before the CMP step.
				if(anActivityResult.getResultCode() == 100) {
					XCoreUtil.getInstance().setError(10000141);
				}
				
				if(anActivityResult.getResultCode() != -1) {
					return aResult;
				}
			}
			
			Intent aProgressIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
			aProgressIntent.putExtra("cmp_type_key", 0);
			aProgressIntent.putExtra("ca_port_key", aCAport);
			aProgressIntent.putExtra("ca_addr_key", aCAaddr);
			aProgressIntent.putExtra("media_id_key", mMediaID);
			aProgressIntent.putExtra("ref_num_key", aRefNum);
			aProgressIntent.putExtra("auth_code_key", aAuthCode);
			aProgressIntent.putExtra("ca_type_key", aCaType);
			aProgressIntent.putExtra("option_key", aRequestOption);
			aProgressIntent.putExtra("ca_name_key", aCaName);
			aProgressIntent.putExtra("ra_name_key", aRaName);
			aProgressIntent.putExtra("password_key", aProtectedPassword);
			// cmp_type_key is 0 in this path, 2 in ReissueCertificate and 1 in RenewCertificateEx;
			// the password bytes travel as an extra.
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aProgressIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = 0;
			}
			
			// For media 401, this CertMgr call runs whether or not the CMP step succeeded.
			if(mMediaID == 401) {
				mCertMgr.getMediaList(400, 0, 1);
			}
			XUtil.resetByteArray(aProtectedPassword, aRandomValue);
		}else{
			mCoreUtil.setError(10000010);
			aResult = -1;
		}
		
		return aResult;
	}

	@JavascriptInterface
	public int ReissueCertificate(int aPort, String aAddress, String aReferenceNumber, String aAuthenticationCode, int aCAType) {
		int aResult 					= 0;
		int mMediaID 					= mDefaultMediaID;
		byte[] aProtectedPassword 	= null;		
		byte[] aRandomValue 			= null;
		
		mCoreUtil.resetError();
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;
		Intent aReissueIntent = new Intent(mGlobalContext, RequestCertificateWithXecureKeypad.class);
		aReissueIntent.putExtra("request_cert_window_mediaid_key", mMediaID);
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aReissueIntent);
		
		if(mBlockerActivityResult.getResultCode() == -1) {
			mMediaID 	= mBlockerActivityResult.getData().getIntExtra("request_cert_window_mediaid_key", -1);
			aProtectedPassword 	= mBlockerActivityResult.getData().getByteArrayExtra("request_cert_window_password_key");
		
			Intent aCMPIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
			aCMPIntent.putExtra("cmp_type_key", 2);
			aCMPIntent.putExtra("ca_port_key", aPort);
			aCMPIntent.putExtra("ca_addr_key", aAddress);
			aCMPIntent.putExtra("media_id_key", mMediaID);
			aCMPIntent.putExtra("ref_num_key", aReferenceNumber);
			aCMPIntent.putExtra("auth_code_key", aAuthenticationCode);
			aCMPIntent.putExtra("ca_type_key", aCAType);
			aCMPIntent.putExtra("password_key", aProtectedPassword);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aCMPIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				XUtil.resetByteArray(aProtectedPassword, aRandomValue);
			}else{
				aResult = -1;
			}
		}else{
			aResult = -1;
			mCoreUtil.setError(10000010);
		}
		return aResult;
	}
	
	@JavascriptInterface
	public int RenewCertificate(int aCAport, String aCAaddr, int aCAType, int aPasswdTryLimit) {
		return RenewCertificateEx(aCAport, aCAaddr, 0, aCAType, aPasswdTryLimit);
	}
	
	@JavascriptInterface
	public int RenewCertificateEx(int aCAport, String aCAaddr, int aRenewOption, int aCAType, int aPasswdTryLimit) {
		int aResult 		= -1;
		int mMediaID 	= mDefaultMediaID;
		int aNameFlag 		= 0;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		// CA type 101 passes 50 as the dialog's media type argument, and any other type passes 0.
		// No address is given and isShowSelectCertWindow is not consulted, so the dialog always
		// appears.
		if (aCAType == 101){
			aNameFlag = 50;
		}
		
		showCertSelectWindow("call_mode_renew", mSessionID, "", mMediaID, 
												2, aNameFlag, "", "", aPasswdTryLimit);
		
		
		// Code 0 gives error 10000007 and code 2 gives 10000013; both return -1 without starting
		// the CMP dialog.
		if( mBlockerActivityResult.getResultCode() == 0) {
			mCoreUtil.setError(10000007);
			aResult = -1;
		}else if(mBlockerActivityResult.getResultCode() == 2) {
			mCoreUtil.setError(10000013);
			aResult = -1;
		}else{
			mMediaID 			= mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
			String aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			byte[] aOldPassword 	= mBlockerActivityResult.getData().getByteArrayExtra("old_password_key");
			byte[] aNewPassword 	= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		
			Intent aCMPIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
			aCMPIntent.putExtra("cmp_type_key", 1);
			aCMPIntent.putExtra("ca_port_key", aCAport);
			aCMPIntent.putExtra("ca_addr_key", aCAaddr);
			aCMPIntent.putExtra("subject_dn_key", aSubjectDN);
			aCMPIntent.putExtra("media_id_key", mMediaID);
			aCMPIntent.putExtra("ca_type_key", aCAType);
			aCMPIntent.putExtra("option_key", aRenewOption);
			aCMPIntent.putExtra("old_password_key", aOldPassword);
			aCMPIntent.putExtra("new_password_key", aNewPassword);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aCMPIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = 0;
			}else{
				aResult = -1;
			}
			
			// Both password buffers go to resetByteArray whatever the CMP outcome.
			XUtil.resetByteArray(aNewPassword, aOldPassword);
		}
		return aResult;
	}
	
	@JavascriptInterface
	public int RevokeCertificate(int aCAport, String aCAaddr, int aJobCode, int aRvkReason, int aCaType, int aPasswdTryLimit) {
		int aResult 			= -1;
		int mMediaID 			= mDefaultMediaID;
		String aSubjectDN 		= "";
		byte[] aPassword 		= null;
		int aNameFlag 			= 0;
		
		mCoreUtil.resetError();
		
		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID = 101;
		else mMediaID = 1401;

		if (aCaType == 101){
			aNameFlag = 50;
		}

		showCertSelectWindow("call_mode_revoke", mSessionID, "", mMediaID, 
				2, aNameFlag, "", "", aPasswdTryLimit);
		
		if(mBlockerActivityResult.getResultCode() == 0) {
			mCoreUtil.setError(10000007);
			aResult = -1;
		}else if(mBlockerActivityResult.getResultCode() == 2) {
			mCoreUtil.setError(10000013);
			aResult = -1;
		}else{
			mMediaID 				= mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
			
			aResult = mCMPMgr.RevokeCertificate(aCAport, aCAaddr, aSubjectDN, mMediaID, aJobCode, aRvkReason, aCaType, aPassword);
		}
		return aResult;
	}
	
	@JavascriptInterface
	public String GetHWInfo(int aOption) {
		String aHWInfo = "";
		
		mCoreUtil.resetError();
		aHWInfo = XUtil.getHWInfo(mGlobalContext, aOption);
		
		return aHWInfo;
	}
	
	@JavascriptInterface
	public String GetUserHWInfo(int aOption, String aPEM) {
		String aHwInfo 		= "";
		String aResult 		= "";

		aHwInfo = GetHWInfo(aOption);
		
		mCoreUtil.resetError();
		aResult = mSignEnvelopMgr.envelopeDataWithPEM(aHwInfo, 1, aPEM);
		
		return aResult;
	}

	@JavascriptInterface
	public int PutCACert(String aName, String aUrl) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		aResult = mCertMgr.putCACert(1, aName, aUrl);
		
		return aResult;
	}

	@JavascriptInterface
	public int ClearCachedData(String xaddr, int option) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		aResult = mCertMgr.clearCachedData(xaddr, option);
		
		return aResult;
	}
	
	@JavascriptInterface
	public boolean HasCertificate(String aFullRDN) {
		boolean aResult = false;	

		mCoreUtil.resetError();
		aResult = mCertMgr.hasCertificate(aFullRDN);

		return aResult;
	}
	
	@JavascriptInterface
	public int DeleteCertificate(String aIssuerRDN, String aCertSerial) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		aResult = mCertMgr.deleteCertificate(mDefaultMediaID, 2, aIssuerRDN, aCertSerial);
		
		return aResult;
	}
	
	@JavascriptInterface
	public int DeleteCertificateWithSubjectDN(String aSubjectDN) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		aResult = mCertMgr.deleteCertificateWithSubjectDN(mDefaultMediaID, 2, aSubjectDN);
		
		return aResult;
	}
	

	/**
	 * Lacks the JavascriptInterface annotation, so a WebView that requires it does not expose this
	 * method to scripts. Falls back to "/sdcard" when XCoreUtil holds null or an empty string;
	 * otherwise it asks XCoreUtil a second time for the value it returns.
	 */
	public String GetExternalPath() {
		
		String aExternalPath = mCoreUtil.getExternalPath();
		
		if(aExternalPath == null || "".equals(aExternalPath) == true) {
			return "/sdcard";
		}
		
		return mCoreUtil.getExternalPath();
	}

	@JavascriptInterface
	public void SetExternalPath(String path) {
		if(path == null || path.equals("") == true) {
			path = "/sdcard";
		}
		
		mCoreUtil.setExternalPath(path);
		mCertMgr.getMediaList(100, 0, 1);
	}
	
	@JavascriptInterface
	public String GetCertInfo(String aSignedData, int aOpOption, int aInfoOption) {
		String aResult = "";
		
		mCoreUtil.resetError();
		aResult = mSignEnvelopMgr.getCertInfoEx(aSignedData, "", aOpOption, aInfoOption, 0);
		
		return aResult;
	}
	
	@JavascriptInterface
	public String FileUpload(String aXaddr, String aPath, String aQueryString, String aHostName, int aPort, String aInFilePath, 
			String aDesc) {
		String aResult 		= "";
		String aEncString 	= "";	
		
		mCoreUtil.resetError();

		// Null or empty address, path, host or input path each give 10000111, checked in that
		// order. Lengths over 512 for the address, 1024 for the path or 4096 for the input path or
		// aDesc give 10000112, so aDesc must be non-null.
		if( (aXaddr == null || aXaddr.equals("") == true) ) {
			mCoreUtil.setError(10000111);
			return aResult;
		}else if( (aPath == null || aPath.equals("") == true) ) {
			mCoreUtil.setError(10000111);
			return aResult;
		}else if( (aHostName == null || aHostName.equals("") == true) ) {
			mCoreUtil.setError(10000111);
			return aResult;
		}else if( (aInFilePath == null || aInFilePath.equals("") == true) ) {
			mCoreUtil.setError(10000111);
			return aResult;
		}else if(aXaddr.length() > 512 || aPath.length() > 1024 || aInFilePath.length() > 4096 ||
												aDesc.length() > 4096) {
			mCoreUtil.setError(10000112);
			return aResult;
		}
		
		aEncString = mBlockMgr.blockEncEx(mSessionID, aXaddr, aPath, aQueryString, "GET", "");
		
		// An empty or null encoded string ends the call with an empty result; no error code is set
		// at this point.
		if(aEncString == null || aEncString.equals("") == true) {
			return aResult;
		}
		
		mCoreUtil.resetError();
		Intent aIntent = new Intent(mGlobalContext, XecureSmartFileUpload.class);
		aIntent.putExtra("session_id_key", mSessionID);
		aIntent.putExtra("xaddr_key", aXaddr);
		aIntent.putExtra("path_key", aPath);
		aIntent.putExtra("query_string_key", aQueryString);
		aIntent.putExtra("host_name_key", aHostName);
		aIntent.putExtra("port_key", aPort);
		aIntent.putExtra("infile_path_key", aInFilePath);
		aIntent.putExtra("enc_string_key", aEncString);
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
		
		if(mBlockerActivityResult.getResultCode() == -1) {
			// Only result code -1 yields the activity's string; any other code leaves the empty
			// result.
			aResult = mBlockerActivityResult.getData().getStringExtra("result_key");
		}
		
		return aResult;
	}
	
	@JavascriptInterface
	public int FileEnvelopWithPasswd(String aInFilePath, String aOutFilePath) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		
		Intent aPasswdInputIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
			
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aPasswdInputIntent);
		if(mBlockerActivityResult.getResultCode() == -1) {
				byte[] aBytesPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key").getBytes();
				
			mCoreUtil.resetError();
			
			Intent aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithPasswd.class);
			aIntent.putExtra("session_id_key", mSessionID);
			aIntent.putExtra("infile_path_key", aInFilePath);
			aIntent.putExtra("outfile_path_key", aOutFilePath);
			aIntent.putExtra("password_key", aBytesPassword);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = mBlockerActivityResult.getData().getIntExtra("result_key", -1);
				XUtil.resetByteArray(aBytesPassword);
			}
		}else{
			// A prompt that does not return -1 sets error 10000011 and returns -1.
			mCoreUtil.setError(10000011);	
		}
		return aResult;
	}
	
	@JavascriptInterface
	public int FileEnvelopWithCert(String aXgateAddr, String aCaName, String aInFilePath, String aOutFilePath, int aCertLocation, String aCertSerial) {
		int aResult 				= -1;
		int mMediaID 			= mDefaultMediaID;
		mCoreUtil.resetError();

		if(EnvironmentConfig.mSDCardOnlyUse)mMediaID 	= 101;
		else mMediaID = 1401;

		mMediaID 	= mSessionMgr.getSessionClientMedia(aXgateAddr);
		int aMediaType 	= 14;
		String aSearchValue 	= mSessionMgr.getSessionClientRDN(aXgateAddr);
		
		showCertSelectWindow("call_mode_envelop", mSessionID, aXgateAddr, mMediaID, 
							2, aMediaType, aSearchValue, aCertSerial, 0);
		
		// Both a cancel (0) and code 2 give error 10000011 here, and the file is not touched.
		if(mBlockerActivityResult.getResultCode() == 0) {
			mCoreUtil.setError(10000011);
			aResult = -1;
		}else if(mBlockerActivityResult.getResultCode() == 2) {
			mCoreUtil.setError(10000011);
			aResult = -1;
		}else{
			String aMediaIDList 	= String.valueOf(mBlockerActivityResult.getData().getIntExtra("media_id_key", -1));
			String aSubjectDNList 	= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			
			mCoreUtil.resetError();
			Intent aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithCert.class);
			aIntent.putExtra("session_id_key", mSessionID);
			aIntent.putExtra("infile_path_key", aInFilePath);
			aIntent.putExtra("outfile_path_key", aOutFilePath);
			aIntent.putExtra("media_id_list_key", aMediaIDList);
			aIntent.putExtra("subject_dn_list_key", aSubjectDNList);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = mBlockerActivityResult.getData().getIntExtra("result_key", -1);
			}
		}
		return aResult;
	}

	
	@JavascriptInterface
	public int FileEnvelopWithPEM(String aInFilePath, String aOutFilePath, String aPEMData, String aPEMFile) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		Intent aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithPEM.class);
		aIntent.putExtra("session_id_key", mSessionID);
		aIntent.putExtra("infile_path_key", aInFilePath);
		aIntent.putExtra("outfile_path_key", aOutFilePath);
		aIntent.putExtra("pem_data_key", aPEMData);
		aIntent.putExtra("pem_file_key", aPEMFile);
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
		
		if(mBlockerActivityResult.getResultCode() == -1) {
			aResult = mBlockerActivityResult.getData().getIntExtra("result_key", -1);
		}
		
		return aResult;
	}
	
	@JavascriptInterface
	public int FileDeEnvelop(String aXgateAddr, String aCaName, String aInFilePath, int aOption, String aDesc, int aPasswordTryLimit) {
		int aResult 				= -1;
		int[] aEnvType 			= new int[1];
		String[] aCertSerial 	= new String[1];
		String[] aOrgFileName 	= new String[1];

		mCoreUtil.resetError();
		
		mFileEnvelope.getEnvelopedFileInfo(aInFilePath, aEnvType, aCertSerial, aOrgFileName);
		
		File aFilePath 			= new File(aInFilePath);
		// Only the base name of the stored name is kept. Example: input /sdcard/docs/a.env storing
		// /tmp/report.pdf gives /sdcard/docs/report.pdf. A null stored name makes the output file
		// name the text "null".
		String aOrgName 		= (aOrgFileName[0] == null) ? null : new File(aOrgFileName[0]).getName();
		String aOutFilePath 	= aFilePath.getParent() + "/" + aOrgName;
		
		byte[] aPassword = null;
		if(aEnvType[0] == 1) {
			// Uses the static mDefaultMediaID and a fixed try limit of 3, restricted to the serial
			// read from the file.
			showCertSelectWindow("call_mode_decryption", mSessionID, aXgateAddr, mDefaultMediaID,
							2, 20, aCaName, aCertSerial[0], 3);
			
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000011);
				return aResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aResult;
			}
			
			aPassword 				= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
			int aMediaID 			= mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
			String aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			
			mCoreUtil.resetError();
			Intent aIntent = new Intent(mGlobalContext, XecureSmartFileDeenvelopWithCert.class);
			aIntent.putExtra("session_id_key", mSessionID);
			aIntent.putExtra("infile_path_key", aInFilePath);
			aIntent.putExtra("outfile_path_key", aOutFilePath);
			aIntent.putExtra("media_id_key", aMediaID);
			aIntent.putExtra("subject_dn_key", aSubjectDN);
			aIntent.putExtra("password_key", aPassword);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = mBlockerActivityResult.getData().getIntExtra("result_key", -1);
			}

		}else{
			Intent aPasswdInputIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
			
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aPasswdInputIntent);
			// A cancelled password prompt returns -1 without setting an error code.
			if(mBlockerActivityResult.getResultCode() != -1) {
				return aResult;
			}
			
			aPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key").getBytes();

			mCoreUtil.resetError();
			Intent aIntent = new Intent(mGlobalContext, XecureSmartFileDeenvelopWithPasswd.class);
			aIntent.putExtra("session_id_key", mSessionID);
			aIntent.putExtra("infile_path_key", aInFilePath);
			aIntent.putExtra("outfile_path_key", aOutFilePath);
			aIntent.putExtra("password_key", aPassword);
			mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
			
			if(mBlockerActivityResult.getResultCode() == -1) {
				aResult = mBlockerActivityResult.getData().getIntExtra("result_key", -1);
			}
		}
		// Runs after either branch's work activity, whatever that activity returned.
		XUtil.resetByteArray(aPassword);
		
		return aResult;
	}
	
	@JavascriptInterface
	public String FileSign(String aXgateAddr, String aCaName, String aInFilePath, String aOutDir, int aSignOption, String aCert, 
									String aCertSerial, int aMediaID, String aDesc, int aPasswordTryLimit) {
		String aResult = "";
		String aSubjectDN = "";
		byte[] aPassword = null;
		
		mCoreUtil.resetError();
		
		// When cached credentials skip the dialog, an empty subject DN and a null password are
		// sent to the file-sign activity.
		if(isShowSelectCertWindow(mSessionID, aXgateAddr) == true) {
			showCertSelectWindow("call_mode_sign", mSessionID, aXgateAddr, 
									aMediaID, 2, 20, aCaName, aCertSerial, aPasswordTryLimit);
			
			// Cancel maps to 10000011 here, not the 10000006 that the data-signing calls use; code
			// 2 still maps to 10000013.
			if(mBlockerActivityResult.getResultCode() == 0) {
				mCoreUtil.setError(10000011);
				return aResult;
			}else if(mBlockerActivityResult.getResultCode() == 2) {
				mCoreUtil.setError(10000013);
				return aResult;
			}
			
			aMediaID 			= mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
			aSubjectDN 		= mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
			aPassword 		= mBlockerActivityResult.getData().getByteArrayExtra("password_key");
		}
		
		mCoreUtil.resetError();
		Intent aIntent = new Intent(mGlobalContext, XecureSmartFileSign.class);
		aIntent.putExtra("session_id_key", mSessionID);
		aIntent.putExtra("sign_option_key", aSignOption);
		aIntent.putExtra("xaddr_key", aXgateAddr);
		aIntent.putExtra("infile_path_key", aInFilePath);
		aIntent.putExtra("out_dir_key", aOutDir);
		aIntent.putExtra("media_id_key", aMediaID);
		aIntent.putExtra("subject_dn_key", aSubjectDN);
		aIntent.putExtra("password_key", aPassword);		
		mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
		
		if(mBlockerActivityResult.getResultCode() == -1) {
			aResult = mBlockerActivityResult.getData().getStringExtra("result_key");
		}

		XUtil.resetByteArray(aPassword);
		
		return aResult;
	}
	
	@JavascriptInterface
	public int SetIssuerConvertTable(String Policy, String aConvertedPol, String aComment, int Language) {
		int aResult = -1;
		
		mCoreUtil.resetError();
		aResult = mCertMgr.setIssuerConvertTable(Policy, aConvertedPol, aComment, Language);
		
		return aResult;
	}

	
	@JavascriptInterface
	public int LastErrCode() {
		return mCoreUtil.lastErrCode();
	}
	
	@JavascriptInterface
	public String LastErrMsg() {
		return mCoreUtil.lastErrMsg();
	}

	@JavascriptInterface
	public int EndSession(String aXaddr) {
		return mCoreUtil.endSession(aXaddr);
	}
	
	@JavascriptInterface
	public String GetAttribute(String aName) {
		return mCoreUtil.getAttribute(mSessionID, aName);
	}

	@JavascriptInterface
	public void SetAttribute(String aName, String aValue) {
		mCoreUtil.setAttribute(mSessionID, aName, aValue);
	}
	
	@JavascriptInterface
	public void SetHostName(String aHostName) {
		mCoreUtil.setHostName(mSessionID, aHostName);
	}
	
	@JavascriptInterface
	public String getLanguage() {
		return mLanguage;
	}
	
	@JavascriptInterface
	public void setLanguage(String aLanguage) {
		this.mLanguage = aLanguage;
	}
	
	@JavascriptInterface
	public String getSecContext() {
		return mSecContext;
	}
	
	@JavascriptInterface
	public void setSecContext(String aSecContext) {
		this.mSecContext = aSecContext;
	}
	
	@JavascriptInterface
	public String getCertLocation() {
		return mCertLocation;
	}
	@JavascriptInterface
	public void setCertLocation(String aLocation) {
		this.mCertLocation = aLocation;
	}

	@JavascriptInterface
	public String getSecOption() {
		return mSecOption;
	}
	@JavascriptInterface
	public void setSecOption(String aSecOption) {
		this.mSecOption = aSecOption;
	}
	
	@JavascriptInterface
	public String getSecDesc() {
		return mSecDesc;
	}
	@JavascriptInterface
	public void setSecDesc(String aDesc) {
		this.mSecDesc = aDesc;
	}

	@JavascriptInterface
	public String getSecKeyStroke() {
		return mSecKeyStroke;
	}
	@JavascriptInterface
	public void setSecKeyStroke(String aSecKeyStroke) {
		this.mSecKeyStroke = aSecKeyStroke;
	}

	@JavascriptInterface
	public String getFuncLicense() {
		return mFuncLicense;
	}
	@JavascriptInterface
	public void setFuncLicense(String aFuncLicense) {
		this.mFuncLicense = aFuncLicense;
	}

	@JavascriptInterface
	public String getCSPProviders() {
		return mCSPProviders;
	}
	@JavascriptInterface
	public void setCSPProviders(String aCSPProviders) {
		this.mCSPProviders = aCSPProviders;
	}

	@JavascriptInterface
	public String getP11Providers() {
		return mP11Providers;
	}
	@JavascriptInterface
	public void setP11Providers(String aP11Providers) {
		this.mP11Providers = aP11Providers;
	}

	@JavascriptInterface
	public String getLimitPinNum() {
		return mLimitPinNum;
	}
	@JavascriptInterface
	public void setLimitPinNum(String aLimitPinNum) {
		this.mLimitPinNum = aLimitPinNum;
	}
	
	@JavascriptInterface
	public long getSessionID() {
		return mSessionID;
	}
}
