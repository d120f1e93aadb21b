/*
 * Gives page JavaScript one object for block encryption and decryption, hashing, CMS signing and
 * verification, data and file enveloping, certificate request, renewal, reissue and revocation,
 * file upload, and error and attribute queries. A single lazily created instance keeps a session
 * ID taken from its own hashCode and passes it to the shared crypto managers, so attributes,
 * cached certificate data and block-encryption sessions are all keyed by it. User interaction goes
 * through BlockerActivityUtil.startBlockerActivity, and the result is read as soon as that call
 * returns. Most public methods clear the error state in XCoreUtil first, so LastErrCode and
 * LastErrMsg describe the latest call. Failures come back as "" or -1, usually with an error code
 * set.
 */
package kr.co.mellevan.mobileams.xecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.crypto.BlockMgr;
import com.nortevia.xecure.crypto.CMPMgr;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.crypto.XSFileEnvelope;
import com.nortevia.xecure.ui.crypto.CMPProgressDialog;
import com.nortevia.xecure.ui.crypto.EnvelopInputPassword;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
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
import java.io.IOException;
import java.util.StringTokenizer;

import kr.co.mellevan.mobileams.common.Log;

public class NHXecureSmart
{
   private static final boolean RESULT = false;

   /**
    * Bit flags for the aOption arguments of the signing methods. Each one is tested with a bitwise
    * AND, so they can be combined. For example, 0x201 asks for both the message-confirmation
    * dialog (0x1) and signed attributes (0x200).
    */
   private static final int XW_FVIEW_SIGNDATA_CONFIRM      = 0x00000001;
   private static final int XW_FVIEW_CERT_LOGIN             = 0x00000002;
   private static final int XW_FVIEW_CREATE_VID_FROM_IDN    = 0x00000004;
   private static final int XW_FVIEW_CREATE_VID_FROM_WEB    = 0x00000008;
   private static final int XW_FVIEW_CREATE_VID_NO_IDN      = 0x00000010;
   private static final int XW_FVIEW_ENCODING_BASE64        = 0x00000100;
   private static final int XW_FVIEW_INCLUDE_SIGNATT        = 0x00000200;
   private static final int XW_FVIEW_NO_CMS_ENCODING        = 0x00010000;
   private static final int XW_FVIEW_USE_CERT_SERIAL        = 0x00020000;
   private static final int XW_FVIEW_USE_DATA_EX            = 0x00040000;
   private static final int XW_FVIEW_USE_DATA_EX2           = 0x00080000;
   
   /**
    * Intent extra key under which the keypad VID dialog returns its bytes. SignDataWithVID_Serial
    * reads the same key through the literal "vid_key".
    */
   public static final String mVidKey = "vid_key";
   
   /**
    * Default storage medium for certificate operations. It is static and mutable: the constructor
    * sets it to 101 when EnvironmentConfig.mSDCardOnlyUse is true and to 1401 otherwise.
    * DeleteCertificate and DeleteCertificateWithSubjectDN read it, while the signing and
    * enveloping methods recompute the same choice locally.
    */
   public static int mDefaultMediaID = 1401;
   
   /**
    * Application-wide context from XApplication. Every Intent and blocker activity in this class
    * is started with it rather than with an Activity.
    */
   private Context mGlobalContext = null;
   /**
    * Session key passed to the managers and used for attribute lookups. It comes from hashCode(),
    * an int widened to long, and there is only one instance, so it stays the same for the life of
    * the process.
    */
   private long mSessionID;
   
   /**
    * Plain string settings that page code sets and reads back through the matching getters and
    * setters. No other method of this class reads them. The session-scoped sec_option and
    * sec_context used in signing live in XCoreUtil attributes instead.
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
    * Latest dialog result, shared by all methods. showCertSelectWindow returns nothing and reports
    * only through this field, so callers must read it right after that call and before starting
    * another dialog. Any dialog started later overwrites it.
    */
   private BlockerActivityResult mBlockerActivityResult = null;

   /**
    * BlockMgr, CertMgr and SessionMgr come from getInstance() and are shared. CMPMgr,
    * SignEnvelopMgr, XCoreUtil and the session-bound XSFileEnvelope are created for this
    * singleton.
    */
   private BlockMgr mBlockMgr = null;
   private CMPMgr mCMPMgr = null;
   private CertMgr mCertMgr = null;
   private XSFileEnvelope mFileEnvelope = null;
   private SignEnvelopMgr mSignEnvelopMgr = null;
   private SessionMgr mSessionMgr = null;
   private XCoreUtil mCoreUtil = null;
   
   /**
    * Marked volatile so a thread that reads the reference sees the fully built instance.
    * getInstance does both the check and the creation while holding the class lock.
    */
   private volatile static NHXecureSmart mUniqueXecureSmartInstance = null;
   
   /**
    * Private, so getInstance is the only way to obtain the object.
    */
   private NHXecureSmart()
   {
      mGlobalContext = XApplication.getContext();
      
      // Must be assigned before the XSFileEnvelope below is built, because that object takes the
      // session ID in its constructor.
      mSessionID = hashCode();
      
      mBlockMgr = BlockMgr.getInstance();
      mCMPMgr = new CMPMgr();
      mCertMgr = CertMgr.getInstance();
      mFileEnvelope = new XSFileEnvelope(mSessionID);
      mSignEnvelopMgr = new SignEnvelopMgr();
      mSessionMgr = SessionMgr.getInstance();
      mCoreUtil = new XCoreUtil();
      
         // Writes the static default when the singleton is built. Because getInstance creates the
         // object only once, this choice happens once per process.
         if(EnvironmentConfig.mSDCardOnlyUse)
         {
            mDefaultMediaID = 101;   
         }
         else
         {
            mDefaultMediaID = 1401;
         }
   }
   
   
   /**
    * Lazy creation under the class lock. Concurrent first calls from the JavaScript bridge thread
    * and from app code all get the same instance, and therefore the same session ID.
    */
   public static synchronized NHXecureSmart getInstance() 
   {
      if(mUniqueXecureSmartInstance == null)
      {
         mUniqueXecureSmartInstance = new NHXecureSmart();  
      }
      
      return mUniqueXecureSmartInstance;
   }
   
   public void setBlockMgrCallersContext(Context aContext) {
   }
   
   @JavascriptInterface
   public String BlockEnc(final String xaddr, final String path, final String plain, final String method) {
      mCoreUtil.resetError();
      
      return BlockEncEx(xaddr, path, plain, method, "");
   }
   
   @JavascriptInterface
   public String BlockEncEx(final String xaddr, final String path, final String plain, final String method, final String ca_name) {
      Log.d("XecureSmart", "session id: " + mSessionID);
      mCoreUtil.resetError();
            
            String result =  mBlockMgr.blockEncEx(mSessionID, xaddr, path, plain, method, ca_name);
            return result;
   }

   @JavascriptInterface
   public String BlockEncBin(final String xaddr, final String path, final byte[] bin, final int binLength, final String method, final String ca_name) {
      Log.d("XecureSmart", "session id: " + mSessionID);
      mCoreUtil.resetError();
            String result = mBlockMgr.blockEncBin(mSessionID, xaddr, path, bin, binLength, method, ca_name);
            return result;
   }
   
   @JavascriptInterface
   public String BlockDec(final String xaddr, final String cipher_msg) {
      mCoreUtil.resetError();
      String aResult = mBlockMgr.blockDecEx(xaddr, cipher_msg, "");
      return aResult;
   }

   @JavascriptInterface
   public String BlockDecEx(final String aXgateAddress, final String aCipherText, final String aCharacterSet) {
      mCoreUtil.resetError();
      return mBlockMgr.blockDecEx(aXgateAddress, aCipherText, aCharacterSet);
   }

   @JavascriptInterface
   public byte[] BlockDecBin(final String aXgateAddress, final String aCipher) {
      mCoreUtil.resetError();
      return mBlockMgr.blockDecBin(aXgateAddress, aCipher);
   }
   
   
   @JavascriptInterface
   public String HashData(final String aData, final int aHashAlg) {
      mCoreUtil.resetError();
      return mBlockMgr.hashData(aData, aHashAlg);
   }   
   
   // The certificate dialog is skipped when sec_option enables signed attributes and cached data exists.
   private boolean isShowSelectCertWindow(long aSessionID, String aXgateAddr) {
      // Defaults to showing the dialog. It turns false only when the numeric sec_option code has
      // the 0x200 bit set and CertMgr reports cached data (1) for this gateway address.
      boolean aResult = true;
      
      String aSecOptionStr = mCoreUtil.getAttribute(mSessionID, "sec_option");
      Log.d("XecureSmart", "SecOption"+ aSecOptionStr);
      
      if(aSecOptionStr != null && "".equals(aSecOptionStr) != true) {            
         // Only the text before the first colon is the numeric code. For
         // "512:hard:removable:iccard" the code is "512"; a value with no colon is used whole.
         int aColonIndex = aSecOptionStr.indexOf(':');
         String aSecOptionCode = (aColonIndex < 0) ? aSecOptionStr : aSecOptionStr.substring(0, aColonIndex); 
         // A code that is not a number throws NumberFormatException. The exception is caught and
         // the default of true is kept, so the dialog is shown.
         try {
            if(aSecOptionCode.length() != 0)
            {
               // Worked value: 512 & 0x200 = 512, which is nonzero, so the cache is consulted.
               // With "0:hard:iccard" the code 0 gives 0 and the dialog is always shown.
               if((Integer.valueOf(aSecOptionCode).intValue() & XW_FVIEW_INCLUDE_SIGNATT) != 0) { 
                  Log.d("XecureSmart", "SecOption"+ aSecOptionStr);
                  
                  if(mCertMgr.hasCachedData(mSessionID, aXgateAddr) == 1) {
                     Log.d("XecureSmart", "SecOption"+ aSecOptionStr);  
                     aResult = false;
                  }
               }
            } 
         } catch (NumberFormatException e) {
         }
      } 
      
      return aResult;
   }
   
   /**
    * Builds the certificate-selection Intent and blocks on it, storing the outcome in
    * mBlockerActivityResult. Callers treat RESULT_CANCELED as a user cancel and result code 2 as a
    * separate failure. Any other result supplies media_id_key, subject_rdn_key and password_key,
    * and for renewal also old_password_key. call_mode_key tells the activity which operation it
    * serves.
    */
   private void showCertSelectWindow(final String aCallMode, final long aSessionID, final String aXaddr,
                                      final int aMediaID, final int aCertType, final int aMediaType,
                                      final String aSearchValue, final String aCertSerial, final int aPasswdTryLimit)
   {
      Intent aIntent = new Intent(mGlobalContext, SignCertSelectWindowActivity.class);
      aIntent.putExtra("plugin_session_id_key", aSessionID);
      aIntent.putExtra("xaddr_key", aXaddr);
      aIntent.putExtra("media_id_key", aMediaID);
      aIntent.putExtra("cert_type_key", aCertType);
      aIntent.putExtra("media_type_key", aMediaType);
      aIntent.putExtra("search_value_key", aSearchValue);
      aIntent.putExtra("search_serial_key", aCertSerial);
      aIntent.putExtra("call_mode_key", aCallMode);
      
      mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
   }
   
    @JavascriptInterface
   public String SignDataCMS(final String aXaddr, final String aCaName, final String aData, final int aOption,
                              final String aDesc, final int aPasswdTryLimit) {
      return SignDataCMSWithSerial(aXaddr, aCaName, "", 1, aData, aOption, aDesc, aPasswdTryLimit);
   }

   @JavascriptInterface
   public String GetVidInfo()
   {
      mCoreUtil.resetError();
      return mSignEnvelopMgr.getVidInfo();
   }

    @JavascriptInterface
   public String SignDataWithVID(final String aXaddr, final String aAcceptCert, final String aData, final String aCert, final int aOption,
                              final String aDesc, final int aPasswdTryLimit) {
      int aMediaID = mDefaultMediaID;
      int aMediaType = 20;
      String aSearchValue = aAcceptCert;
      // 14 is the search condition passed to signDataCMS. Media type 20 is the default given to
      // the selection window, replaced by 14 for certificate login.
      int aSearchCondition = 14;
      byte[] aPassword = null;
      String aSubjectDN = "";
      
      mCoreUtil.resetError();
      
      // Recomputes the SD-card-only choice rather than trusting the static default, which page
      // code cannot see changing.
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
         if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0)
         {
            Intent aIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
            aIntent.putExtra("sign_message_confirm_plain_message_key", aData);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
          
          if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mCoreUtil.setError(10000006);
            
            return "";
          }
         }
         
         if((aOption & XW_FVIEW_CERT_LOGIN) != 0) 
         {
             // With certificate login, the search is narrowed to the medium and RDN that
             // SessionMgr recorded for this gateway, so the user is offered the certificate
             // already used for the session.
             aMediaID = mSessionMgr.getSessionClientMedia(aXaddr); 
            aMediaType = 14;
            aSearchValue = mSessionMgr.getSessionClientRDN(aXaddr);
         }
         
         // When the window is skipped, aSubjectDN stays "" and aPassword stays null, and
         // signDataCMS receives them as they are.
         if(isShowSelectCertWindow(mSessionID, aXaddr)) 
         {
         showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, aMediaID,
                                2, aMediaType,
                              aSearchValue, "", aPasswdTryLimit);
         
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
               mCoreUtil.setError(10000006);
               
               return "";
             } else if(mBlockerActivityResult.getResultCode() == 2) {
               mCoreUtil.setError(10000013);
               
               return "";
            }
                
             // A missing media extra falls back to 1. The subject RDN and password bytes come from
             // the same result.
             aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
             aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
               aPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
         }
      
      
      // The ID-number dialog appears only when neither 0x8 nor 0x10 is set. For example, aOption
      // 0x4 shows it, while 0x8 skips it and signs with whatever ID number SetIDNum stored
      // earlier, as MultiSignDataVID does.
      if(((aOption & XW_FVIEW_CREATE_VID_FROM_WEB) == 0) 
         && ((aOption & XW_FVIEW_CREATE_VID_NO_IDN) == 0))
      {
         Intent aIntent = new Intent(mGlobalContext, XecureSmartInputVIDWithXecureKeypad.class);
         aIntent.putExtra("xecure_smart_input_vid_key", aData);
         
         mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
         
       // The keypad dialog returns the ID number as bytes under mVidKey. Any result other than
       // RESULT_OK counts as a cancel.
       if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
          byte[] mSetVid = mBlockerActivityResult.getData().getByteArrayExtra(mVidKey);
          mSignEnvelopMgr.setIdNum(mSetVid);         
       } 
       else {
          mCoreUtil.setError(10000006);
          return "";
       }
      }
      else if(((aOption & XW_FVIEW_CREATE_VID_NO_IDN) != 0))
      {
         // With 0x10, an empty ID number is stored. A nonzero status from setIdNum returns ""
         // without setting an error code here.
         if(mSignEnvelopMgr.setIdNum("") != 0)
         {
            return "";
         }
      }
      
      
      // Signs with the medium, subject and password gathered above, passing aOption through
      // unchanged. Unlike SignDataCMSWithSerial, this path does not force the 0x200 flag.
      String aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, aMediaID, aSubjectDN,
                                                          aPassword, aData, aSearchCondition, aOption);
      
      // Runs after signing, and its return value is not checked, so the caller gets the signature
      // even if enveloping the ID number fails.
      if((aOption & XW_FVIEW_CREATE_VID_FROM_IDN) != 0)
      {
         mSignEnvelopMgr.envelopIdNum(mSessionID, aXaddr, aMediaID, aSubjectDN,
               aPassword, aSearchCondition, aCert);
      }
      
      return aStrResult;      
   }

    @JavascriptInterface
   public String SignDataWithVID_Serial(final String aXaddr, final String aAcceptCert, final String aCertSerial, 
         final int aCertLocation, final String aData, final String aCert, final int aOption, 
                                 final String aDesc, final int aPasswdTryLimit) {
      int aMediaID = mDefaultMediaID;
      int aMediaType = 20;
      String aSearchValue = aAcceptCert;
      int aSearchCondition = 14;
      byte[] aPassword = null;
      String aSubjectDN = "";
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
         if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0)
         {
            Intent aIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
            aIntent.putExtra("sign_message_confirm_plain_message_key", aData);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
          
          if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mCoreUtil.setError(10000006);
            
            return "";
          }
         }
         
         if((aOption & XW_FVIEW_CERT_LOGIN) != 0) 
         {
             aMediaID = mSessionMgr.getSessionClientMedia(aXaddr); 
            aMediaType = 14;
            aSearchValue = mSessionMgr.getSessionClientRDN(aXaddr);
         }
         
         if(isShowSelectCertWindow(mSessionID, aXaddr)) 
         {
         showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, aMediaID,
                                2, aMediaType,
                              aSearchValue, aCertSerial, aPasswdTryLimit);
         
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
               mCoreUtil.setError(10000006);
               
               return "";
             } else if(mBlockerActivityResult.getResultCode() == 2) {
                mCoreUtil.setError(10000013);
                
                return "";
            }
                
             aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
             mBlockerActivityResult.getData().getStringExtra("password_key");
               aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
               aPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
         }
      
      
      if(((aOption & XW_FVIEW_CREATE_VID_FROM_WEB) == 0) 
         && ((aOption & XW_FVIEW_CREATE_VID_NO_IDN) == 0))
      {
         // This dialog hands back the ID number as a String under "vid_key", which goes to the
         // String overload of setIdNum.
         Intent aIntent = new Intent(mGlobalContext, XecureSmartInputVID.class);
         aIntent.putExtra("xecure_smart_input_vid_key", aData);
         
         mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
         
       if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
          String mSetVid = mBlockerActivityResult.getData().getStringExtra("vid_key");
          mSignEnvelopMgr.setIdNum(mSetVid);
       } 
       else {
          mCoreUtil.setError(10000006);
          return "";
       }
      }
      else if(((aOption & XW_FVIEW_CREATE_VID_NO_IDN) != 0))
      {
         if(mSignEnvelopMgr.setIdNum("") != 0)
         {
            return "";
         }
      }
      
      
      String aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, aMediaID, aSubjectDN,
                                                          aPassword, aData, aSearchCondition, aOption);
      // As in SignDataWithVID, the ID number is enveloped for aCert only when 0x4 is set, and the
      // envelope status is not checked.
      if((aOption & XW_FVIEW_CREATE_VID_FROM_IDN) != 0)
      {
         mSignEnvelopMgr.envelopIdNum(mSessionID, aXaddr, aMediaID, aSubjectDN,
               aPassword, aSearchCondition, aCert);
      }
      
      return aStrResult;      
   }
    
    @JavascriptInterface
    public int SetIDNum(final String aVid){
      mCoreUtil.resetError();
          
      return mSignEnvelopMgr.setIdNum(aVid);
    }

    @JavascriptInterface
   public String SignDataCMSWithSerial(final String aXaddr, final String aCaName, final String aCertSerial,
                                       final int aCertLocation, final String aData, final int aOption,
                                       final String aDesc, final int aPasswdTryLimit) {
      Log.d("XecureSmart", "session id: " + mSessionID);
      int aMediaID = mDefaultMediaID;
      int aMediaType = 20;
      String aSearchValue = aCaName;
      int aSearchCondition = 14;
      byte[] aPassword = null;
      String aSubjectDN = "";
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
         if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0)
         {
            Intent aIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
            aIntent.putExtra("sign_message_confirm_plain_message_key", aData);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
          
          if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mCoreUtil.setError(10000006);
            
            return "";
          }
         }
         
         if((aOption & XW_FVIEW_CERT_LOGIN) != 0) 
         {
             aMediaID = mSessionMgr.getSessionClientMedia(aXaddr); 
            aMediaType = 14;
            aSearchValue = mSessionMgr.getSessionClientRDN(aXaddr);
         }
         
         // The 0x200 check reads the session attribute, not aOption, so the flag this method ORs
         // in below does not affect whether the window appears.
         if(isShowSelectCertWindow(mSessionID, aXaddr)) 
         {
         showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, aMediaID,
                                2, aMediaType,
                              aSearchValue, aCertSerial, aPasswdTryLimit);
         
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
               mCoreUtil.setError(10000006);
               
               return "";
             } else if(mBlockerActivityResult.getResultCode() == 2) {
               mCoreUtil.setError(10000013);
               
               return "";
            }
                
             aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
             aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
               aPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
         }
      
      // Always ORs in 0x200. For example, aOption 1 becomes 0x201, so signed attributes are
      // included whatever the caller passed.
      String aStrResult = mSignEnvelopMgr.signDataCMS(mSessionID, aXaddr, aMediaID, aSubjectDN,
                                                          aPassword, aData, aSearchCondition,
                                                          aOption | XW_FVIEW_INCLUDE_SIGNATT);
      
      // Wipes the password bytes once signing is done, so they stay in memory only for the
      // duration of the call.
      XUtil.resetByteArray(aPassword, null);
      
      return aStrResult;
   }

    @JavascriptInterface
   public String SignDataAdd(final String aXaddr, final String aCaName, final String aData, final int aOption,
                             final String aDesc, final int aPasswdTryLimit) {
      Log.d("XecureSmart", "session id: " + mSessionID);
      int aMediaID = mDefaultMediaID;
      int aMediaType = 20;
      String aSearchValue = aCaName;
      int aSearchCondition = 14;
      byte[] aPassword = null;
      String aSubjectDN = "";
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
         if((aOption & XW_FVIEW_SIGNDATA_CONFIRM) != 0)
         {
            String[] aPlainData = new String[1];
            String[] aCertList = new String[1];
            
            // getPlainData fills one-element out arrays. A nonzero status aborts with the cancel
            // code 10000006 before any dialog appears.
            if(mSignEnvelopMgr.getPlainData(aData, aPlainData, aCertList) != 0) {
               mCoreUtil.setError(10000006);
               
               return "";
            }
            
            Intent aIntent = new Intent(mGlobalContext, SignMessageConfirm.class);
            aIntent.putExtra("sign_message_confirm_plain_message_key", aPlainData[0]);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
          
          if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mCoreUtil.setError(10000006);
            
            return "";
          }
         }
         
         if((aOption & XW_FVIEW_CERT_LOGIN) != 0) 
         {
             aMediaID = mSessionMgr.getSessionClientMedia(aXaddr); 
            aMediaType = 14;
            aSearchValue = mSessionMgr.getSessionClientRDN(aXaddr);
         }
         
         if(isShowSelectCertWindow(mSessionID, aXaddr)) 
         {
         showCertSelectWindow("call_mode_sign", mSessionID, aXaddr, aMediaID,
                                2, aMediaType,
                              aSearchValue, "", aPasswdTryLimit);
         
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
               mCoreUtil.setError(10000006);
               
               return "";
             } else if(mBlockerActivityResult.getResultCode() == 2) {
               mCoreUtil.setError(10000013);
               
               return "";
            }
                
             aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
             mBlockerActivityResult.getData().getStringExtra("password_key");
               aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
               aPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
         }
      
      // signDataAdd receives the original signed data, not the extracted plain text, along with
      // the chosen certificate.
      return mSignEnvelopMgr.signDataAdd(mSessionID, aXaddr, aMediaID, aSubjectDN,
                                         aPassword, aData, aSearchCondition, aOption);
   }
    
    @JavascriptInterface
   public String MultiSignData(final String aXaddr, final String aCaName, final String aData, 
                                       final String aDelimiter, final int aOption, final String aDesc,
                                       final int aPasswdTryLimit)
   {
      // Code 512 sets the 0x200 bit that isShowSelectCertWindow tests. Once the first token's
      // selection fills the cache for aXaddr, later tokens can skip the certificate window.
      SetAttribute("sec_option", "512:hard:removable:iccard");
      // Fixed hex string written to this session's sec_context attribute before any token is
      // signed. MultiSignDataVID writes the identical value.
      final String aSecContext =
            "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b";
      SetAttribute("sec_context", aSecContext);
      
      String aResult = "";
      String aGetPlain;
      StringTokenizer aDataList = new StringTokenizer(aData, aDelimiter);
      while(aDataList.hasMoreTokens())
      {
         aGetPlain = aDataList.nextToken();
         
         aResult += SignDataCMS(aXaddr, aCaName, aGetPlain, aOption, aDesc, aPasswdTryLimit);
         
         aResult += aDelimiter;
      }
      
      // Restores code 0, so later single signing calls show the selection window again. The cache
      // cleared next drops the certificate data kept for aXaddr during the batch.
      SetAttribute("sec_option", "0:hard:iccard");

      ClearCachedData(aXaddr, 0);
      
      return aResult;
   }
   
    @JavascriptInterface
   public String MultiSignDataVID(final String aXaddr, final String aCaName, final String aData, 
                                       final String aPem, final String aIDN,
                                       final String aDelimiter, final int aOption, final String aDesc,
                                       final int aPasswdTryLimit)
   {
      SetAttribute("sec_option", "512:hard:removable:iccard");
      final String aSecContext =
            "30820647020101310b300906052b0e03021a0500302306092a864886f70d010701a01604147265617665722e736f6674666f72756d2e636f6da0820467308204633082034ba003020102020107300d06092a864886f70d01010505003077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d301e170d3034303431393030303030305a170d3333303131333030303030305a308192310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e311e301c060355040b1315536563757269747920524e44204469766973696f6e311c301a06035504031313536f6674666f72756d205075626c69632043413125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d30820121300d06092a864886f70d01010105000382010e00308201090282010043340b4e1f2f30d6634c818e9fa4b35c199e0628503dbe0d1f5ad2c05890a918408dc330c991083bc7cdfc50021303c04afab4cb522d22fced11d1be6559835f1f000d466120cff97a2a80e4fdf972ac127f9bb8e8ddb84974323e4cb822c5f15b22f82da3de6ef61a0b6798ca49a85af3d8f8298912b4d26411e2e1635c081a3306931716c5e56b279c4d36068a4b645c10aa582693086e14132ba67fb03526312790261f9c641993e2ffc3fd9e8df3efebfddecd722e874d6366ad1252ac0d8bddb5674533cc2717a7342e5cfb18f8a301e7196ca33d6c3bb7e1f1e4bee34f5358af6ae0fd52a9fc3bdd4925f5eab7db6628e24738f6c882bb0aaa0e10afbf0203010001a381de3081db301f0603551d2304183016801409b5e27e7d2ac24a8f56bb67accebb93f5318fd3301d0603551d0e041604142e49ab278ae8c8af977537de8b74bb240e0d275f300e0603551d0f0101ff04040302010630120603551d130101ff040830060101ff02010030750603551d1f046e306c306aa068a06686646c6461703a2f2f6c6461702e736f6674666f72756d2e636f6d3a3338392f434e3d58656375726543524c505542432c4f553d536563757269747920524e44204469766973696f6e2c4f3d536f6674666f72756d20436f72706f726174696f6e2c433d4b52300d06092a864886f70d010105050003820101003ce700a0492b225b1665d9c73d84c34f7a5faad7b397ed49231f030e4e0e91953a607bd9006425373d490ef3ba1cf47810ca8c22fabe0c609f93823efdede64744458e910267f9f857c907318e286da6c131c9dd5fada43fd8cfdf6bd1b1b239338cea83eb6b6893b88fbcfd8e86a677b7270ad96be5a82b40569efc2dda6df4bcd642d067183186d6cace6c8f73b80f30b57acb3bcd5cbbc51307922d5edb38cb0d90c3917a8e37534183ba10f403c1c034287f39442df795050f39d78ddad97da8a43f02d7641549af9b5d68908e49faa8a1597cfed4a43baadd42c8fe4fd44c96d314df56147b8a7fa6ba65ffdee9ed3a5da52ef9ac7f9ca5afb633e1ccdf318201a33082019f020101307c3077310b3009060355040613024b52311e301c060355040a1315536f6674666f72756d20436f72706f726174696f6e3121301f06035504031318536f6674666f72756d20526f6f7420417574686f726974793125302306092a864886f70d010901161663616d617374657240736f6674666f72756d2e636f6d020107300906052b0e03021a0500300d06092a864886f70d0101010500048201000e1c302b83a002ac95434a1f33b5907f1641d5bb444ff190608a182c89a1668875236bc90713677754c956041c956b79b4218a6ca3c776c0a152236d6d58a70b7ab220d5c56181165052da2201969e4aea705eea07320135086ad66f3224a972e222c289c197769a283d74b1ab2b5ff4871bff2c9590e7259a1def18c47eba3275a8b974774089b6be4b43702c7ea8bc3c4eba77f9ac81018168ceb0366a00038a83254df56e893dd761abe735c1f3ccc75bfb7efc21a19b0e55c0e590b19ce0d013d3db47ea22280ef13f375cbbd4d673cb2d553bf7d390668685abb889940a9e00d28a0b618df8b53f67e628bb303430c527585507ebd79d6605d4e577450b";
      SetAttribute("sec_context", aSecContext);
      
      String aResult = "";
      String aGetPlain;
      StringTokenizer aDataList = new StringTokenizer(aData, aDelimiter);
      int countVal = 1;
      // The count is taken before the loop, because nextToken consumes tokens and countTokens only
      // counts those left.
      int countLimit = aDataList.countTokens();
      
      // Every token but the last is signed plainly; the last one is signed with the VID.
      while(aDataList.hasMoreTokens())
      {
         if(countVal < countLimit) {
         aGetPlain = aDataList.nextToken();
         
         aResult += SignDataCMS(aXaddr, aCaName, aGetPlain, aOption, aDesc, aPasswdTryLimit);
         
         aResult += aDelimiter;
         Log.d("MultiSign", "CMS : " + aResult);
         } else  if (countVal >= countLimit){
         aGetPlain = aDataList.nextToken();
         
         // Storing aIDN here means a 0x8 option makes SignDataWithVID skip its own ID-number
         // dialog. Its return status is not checked.
         SetIDNum(aIDN);

         aResult += SignDataWithVID(aXaddr, aCaName, aGetPlain, aPem, aOption, aDesc, aPasswdTryLimit);
         Log.d("MultiSign", "VID : " + GetVidInfo());
         }
         countVal++;
      }
      
      SetAttribute("sec_option", "0:hard:iccard");
      
      ClearCachedData(aXaddr, 0);
      
      return aResult;
   } 
   
    @JavascriptInterface
   public String VerifySignedData(final String aData, final int aVerifyOption, final String aDirserver)
   {
      mCoreUtil.resetError();
      
      return mSignEnvelopMgr.verifySignedData(aData, aVerifyOption, aDirserver);
   }

    @JavascriptInterface
    public String EnvelopData(final String aXgateAddr, final String aCaName, final String aData,
                              int aEnvOption, String aPassword, final String aCertPem,
                              final String aCertSerial, final int aCertLocation, final String aDesc, 
                              final int aPasswordTryLimit)
   {
      String aResult = "";
      
      int aMediaID = mDefaultMediaID;
      int aMediaType = 20;
      String aMediaIDList = "";
      String aSubjectDNList = "";
      String aSearchValue = aCaName;
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
      int aEnvType = 0;
      final int aCertEnv      = 0;
      final int aPemEnv       = 1;
      final int aPasswordEnv  = 2;
      
      // An option of 0 means password enveloping. 0 becomes 2, which has bit 1 clear, so the
      // password branch runs.
      if(aEnvOption == 0) {
         aEnvOption = 2;
      }
      
      if((aEnvOption & 1) != 0) {
         if(aCertPem.length() > 0)
         {
            aEnvType = aPemEnv;
         }
         else
         {
            aEnvType = aCertEnv;
            
            // With 0x100 the search is limited to the session's login medium and RDN. For example,
            // 0x101 with an empty PEM selects the certificate used for the session.
            if((aEnvOption & 0x100) != 0)
            {
               aMediaID = mSessionMgr.getSessionClientMedia(aXgateAddr);
               aMediaType = 14;
               aSearchValue = mSessionMgr.getSessionClientRDN(aXgateAddr);
            }
             
            showCertSelectWindow("call_mode_envelop", mSessionID, aXgateAddr, aMediaID,
                                 2, aMediaType, 
                                 aSearchValue, aCertSerial, 0);
            
             // Cancel and result 2 both report 10000011 here, unlike the signing paths, which use
             // 10000013 for result 2.
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
               mCoreUtil.setError(10000011);
               
               return "";
             } else if(mBlockerActivityResult.getResultCode() == 2) {
               mCoreUtil.setError(10000011);
               
               return "";
            }
            // Media ID and subject become one-entry "list" strings for envelopeDataWithCert. A
            // missing media extra becomes "-1".
            aMediaIDList = String.valueOf(mBlockerActivityResult.getData().getIntExtra("media_id_key", -1));
            aSubjectDNList = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
         }
      } else {
         aEnvType = aPasswordEnv;
         
         // An empty password opens EnvelopInputPassword. Any result other than RESULT_OK aborts
         // with 10000011.
         if(aPassword.length() == 0)
         {
            Intent aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
            
            if(mBlockerActivityResult.getResultCode() != Activity.RESULT_OK) {
               mCoreUtil.setError(10000011);
               
               return "";
            }
            
            aPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key");
         } 
      }
      
      switch(aEnvType)
      {
         case aPemEnv :
            aResult = mSignEnvelopMgr.envelopeDataWithPEM(aData, aEnvOption, aCertPem);
            break;
         
         case aPasswordEnv :
            aResult = mSignEnvelopMgr.envelopeDataWithPasswd(aData, aEnvOption, aPassword);
            break;
            
         default :
            aResult = mSignEnvelopMgr.envelopeDataWithCert(aData, aEnvOption, aMediaIDList, aSubjectDNList);
            break;
      }
      
      return aResult;
   }

    @JavascriptInterface
   public String DeEnvelopData(final String aXgateAddr, final String aCaName, final String aData, 
                               final int aOption, final String aPassword, final String aDesc, 
                               final int aPasswordTryLimit)
   {
      String aResult = "";
      
      final int PKI_KEY = 1;
      int[] aEnvType = new int[1];
      String[] aCertSerial = new String[1];
      
      int aMediaID = mDefaultMediaID;
      String aSubjectDN;
      String aNewPassword;
      byte[] aPasswordBytes;
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
      // Fills the one-element arrays in place. aEnvType[0] selects the branch, and aCertSerial[0]
      // narrows the selection window.
      mSignEnvelopMgr.getEnvelopeTypeAndCertSerial(aData, aEnvType, aCertSerial);
      
      if(aEnvType[0] == PKI_KEY) {
         // The try limit of 3 is fixed here and does not take aPasswordTryLimit. Result 2 gives
         // 10000013 and a cancel gives 10000011.
         showCertSelectWindow("call_mode_decryption", mSessionID, aXgateAddr, aMediaID,
                              2, 20,
                              aCaName, aCertSerial[0], 3);
             if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
           mCoreUtil.setError(10000011);
           
           return "";
         } else if(mBlockerActivityResult.getResultCode() == 2) {
              mCoreUtil.setError(10000013);
              
              return "";
         } else {
              aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
              aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
            aPasswordBytes = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
            aResult = mSignEnvelopMgr.deEnvelopeDataWithCert(aData, aMediaID, aSubjectDN, aPasswordBytes);
         }
      }
      else {
         // A caller-supplied password is used as is. Only an empty one opens the input dialog.
         if(aPassword.length() == 0)
         {
            Intent aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
            
            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);            
           
            if(mBlockerActivityResult.getResultCode() != Activity.RESULT_OK) {
              mCoreUtil.setError(10000011);
              
              return "";
           }
            aNewPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key");
         } 
         else
         {
            aNewPassword = aPassword;
         }
         
         aResult = mSignEnvelopMgr.deEnvelopeDataWithPasswd(aData, aNewPassword);
      }
       
      return aResult;
   }
   
   
    @JavascriptInterface
   public int RequestCertificate(final int aCAport, final String aCAaddr, final String aRefNum,
                                 final String aAuthCode, final int aCaType)
   {
   return RequestCertificateEx(aCAport, aCAaddr, aRefNum, aAuthCode, aCaType, 0, "", "");
   }

    @JavascriptInterface
    public int RequestCertificateEx(final int aCAport, final String aCAaddr, final String aRefNum,
                                 final String aAuthCode, final int aCaType, final int aRequestOption,
                                 final String aCaName, final String aRaName)
    {
      int aResult = -1;
      int aMediaID = mDefaultMediaID;
      byte aPassword[] = null;
      
      mCoreUtil.resetError();
      
      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      
      Intent aIntent = new Intent(mGlobalContext, RequestCertificateWithXecureKeypad.class);
      
      // Sends the SD-card-dependent default medium as the dialog's starting choice; the dialog
      // returns the medium actually picked under the same key.
      aIntent.putExtra("request_cert_window_mediaid_key", aMediaID);
      
      mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
      
      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
         aMediaID = mBlockerActivityResult.getData().getIntExtra("request_cert_window_mediaid_key", -1);
         aPassword = mBlockerActivityResult.getData().getByteArrayExtra("request_cert_window_password_key");

         if(aMediaID == 401) {
            
            BlockerActivityResult anActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, new Intent(mGlobalContext, PKCS11Password.class));
            // Result code 100 records error 10000141 on the shared XCoreUtil instance. Since 100
            // is not RESULT_OK, the next check then returns -1.
            if(anActivityResult.getResultCode() == 100) {
               XCoreUtil.getInstance().setError(10000141);
            }
            
            if(anActivityResult.getResultCode() != Activity.RESULT_OK) {
               return -1;
            }
         }
         
         Intent aProgressIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
         aProgressIntent.putExtra("cmp_type_key", 0);
         aProgressIntent.putExtra("ca_port_key", aCAport);
         aProgressIntent.putExtra("ca_addr_key", aCAaddr);
         aProgressIntent.putExtra("media_id_key", aMediaID);
         aProgressIntent.putExtra("ref_num_key", aRefNum);
         aProgressIntent.putExtra("auth_code_key", aAuthCode);
         aProgressIntent.putExtra("ca_type_key", aCaType);
         aProgressIntent.putExtra("option_key", aRequestOption);
         aProgressIntent.putExtra("ca_name_key", aCaName);
         aProgressIntent.putExtra("ra_name_key", aRaName);
         aProgressIntent.putExtra("password_key", aPassword);

         mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aProgressIntent);
         
         if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
            aResult = 0;
         }
         
         // After issuing to medium 401, the media list for 400 is reloaded with the same arguments
         // SetExternalPath uses for 100.
         if(aMediaID == 401) {
            mCertMgr.getMediaList(400, 0, 1);
         }
      
         XUtil.resetByteArray(aPassword, null);
      } else {
         mCoreUtil.setError(10000010);
      
         aResult = -1;
      }
      
      return aResult;
   }
    
    @JavascriptInterface
    public int ReissueCertificate(final int aPort, final String aAddress, final String aReferenceNumber, 
                                  final String aAuthenticationCode, final int aCAType)
   {
      int aResult = 0;
      
      int aMediaID;
      byte aPassword[] = null;
      
      Intent aProgressIntent;
      
      Intent aReissueIntent;
      
      mCoreUtil.resetError();
           
      aReissueIntent = new Intent(mGlobalContext, RequestCertificateWithXecureKeypad.class);
      
      mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aReissueIntent);
        
      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
         aMediaID = mBlockerActivityResult.getData().getIntExtra("request_cert_window_mediaid_key", -1);
         aPassword = mBlockerActivityResult.getData().getByteArrayExtra("request_cert_window_password_key");
               
         aProgressIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
         aProgressIntent.putExtra("cmp_type_key", 2);
         aProgressIntent.putExtra("ca_port_key", aPort);
         aProgressIntent.putExtra("ca_addr_key", aAddress);
         aProgressIntent.putExtra("media_id_key", aMediaID);
         aProgressIntent.putExtra("ref_num_key", aReferenceNumber);
         aProgressIntent.putExtra("auth_code_key", aAuthenticationCode);
         aProgressIntent.putExtra("ca_type_key", aCAType);
         aProgressIntent.putExtra("password_key", aPassword);
               
         mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aProgressIntent);
         if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
            XUtil.resetByteArray(aPassword, null);
         } else {
            aResult = -1;
         }
        
      } else {
         aResult = -1;
         mCoreUtil.setError(10000010);
      }
      
      return aResult;
   }
   
    @JavascriptInterface
    public int RenewCertificate(final int aCAport, final String aCAaddr, final int aCAType, final int aPasswdTryLimit)   {    
    return RenewCertificateEx(aCAport, aCAaddr, 0, aCAType, aPasswdTryLimit);
    }
   
    @JavascriptInterface
   public int RenewCertificateEx(final int aCAport, final String aCAaddr, final int aRenewOption,
                                 final int aCAType, final int aPasswdTryLimit)
   {
      int aResult = -1;

      int aMediaID = mDefaultMediaID;
      int aMediaType = 0;

      mCoreUtil.resetError();

      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      // CA type 101 asks the window for media type 50; any other CA type uses 0.
      if(aCAType == 101) {
         aMediaType = 50;
      }

      showCertSelectWindow("call_mode_renew", mSessionID, "", aMediaID,
                           2, aMediaType,
                           "", "", aPasswdTryLimit);

      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED)
      {
         mCoreUtil.setError(10000007);

         aResult = -1;
      }
      else if(mBlockerActivityResult.getResultCode() == 2)
      {
         mCoreUtil.setError(10000013);

         aResult = -1;
      }
      else
      {
         aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
         String aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
         byte aOldPassword[] = mBlockerActivityResult.getData().getByteArrayExtra("old_password_key");
         byte aNewPassword[] = mBlockerActivityResult.getData().getByteArrayExtra("password_key");

         Intent aIntent = new Intent(mGlobalContext, CMPProgressDialog.class);
         aIntent.putExtra("cmp_type_key", 1);
         aIntent.putExtra("ca_port_key", aCAport);
         aIntent.putExtra("ca_addr_key", aCAaddr);
         aIntent.putExtra("subject_dn_key", aSubjectDN);
         aIntent.putExtra("media_id_key", aMediaID);
         aIntent.putExtra("ca_type_key", aCAType);
         aIntent.putExtra("option_key", aRenewOption);
         aIntent.putExtra("old_password_key", aOldPassword);
         aIntent.putExtra("new_password_key", aNewPassword);

         mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);

         if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK)
         {
            aResult = 0;
         }

         // Both password arrays are wiped together once the CMP activity returns, whatever its
         // result.
         XUtil.resetByteArray(aNewPassword, aOldPassword);
      }


      return aResult;
   }
   
    @JavascriptInterface
    public int RevokeCertificate(final int aCAport, final String aCAaddr, final int aJobCode,
                                 final int aRvkReason, final int aCaType, final int aPasswdTryLimit)   
   {
      int aResult = -1;

      int aMediaID = mDefaultMediaID;
      int aMediaType = 0;

      mCoreUtil.resetError();

      aMediaID = (EnvironmentConfig.mSDCardOnlyUse == true) ? 101 : 1401;
      if(aCaType == 101) {
         aMediaType = 50;
      }

      showCertSelectWindow("call_mode_revoke", mSessionID, "", aMediaID, 2, aMediaType, "", "", aPasswdTryLimit);

      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
         mCoreUtil.setError(10000007);
         
         aResult = -1;
      }
      else if(mBlockerActivityResult.getResultCode() == 2) {
         mCoreUtil.setError(10000013);
         
         aResult = -1;
      }
      else {
         aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
         String aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
         byte[] aPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");

         aResult = mCMPMgr.RevokeCertificate(aCAport, aCAaddr, aSubjectDN, aMediaID, aJobCode, aRvkReason, aCaType, aPassword);
      }
      
      return aResult;
   }
    
    @JavascriptInterface
   public String GetHWInfo(final int aOption)
   {
      mCoreUtil.resetError();
      
      return XUtil.getHWInfo(mGlobalContext, aOption);
   }
   
    @JavascriptInterface
   public String GetUserHWInfo(final int aOption, final String aPEM) 
   {
      String aInfo = GetHWInfo(aOption);
      
      mCoreUtil.resetError();
      
      return mSignEnvelopMgr.envelopeDataWithPEM(aInfo, 1, aPEM);
   }   

    @JavascriptInterface
   public int PutCACert(final String aName, final String aUrl)
   {
      mCoreUtil.resetError();
      // Always registers the CA certificate with type 1.
      return mCertMgr.putCACert(1, aName, aUrl);
   }

    @JavascriptInterface
   public int ClearCachedData(final String xaddr, final int option)
   {
      mCoreUtil.resetError();
      return mCertMgr.clearCachedData(xaddr, option);
   }

    @JavascriptInterface
   public boolean HasCertificate(final String aFullRDN)
   {
      mCoreUtil.resetError();
      return mCertMgr.hasCertificate(aFullRDN);
   }

    @JavascriptInterface
   public int DeleteCertificate(final String aIssuerRDN, final String aCertSerial)
   {
      mCoreUtil.resetError();
      return mCertMgr.deleteCertificate(mDefaultMediaID,
                                        2,
                                        aIssuerRDN, aCertSerial);
   }

    @JavascriptInterface
   public int DeleteCertificateWithSubjectDN(final String aSubjectDN)
   {
      mCoreUtil.resetError();
      return mCertMgr.deleteCertificateWithSubjectDN(mDefaultMediaID,
                                                     2,
                                                     aSubjectDN);
   }   
   
    public String GetExternalPath()
    {
       String aExternalPath = mCoreUtil.getExternalPath();
       
       if(aExternalPath == null || "".equals(aExternalPath))
       {
          return "/sdcard";
       }
       else
       {
          aExternalPath = mCoreUtil.getExternalPath();
       }
       
         return aExternalPath;
    }
    
    @JavascriptInterface
    public void SetExternalPath(String path)
    {
      // Null or empty becomes "/sdcard". The media list for 100 is then reloaded so certificate
      // lookups use the new location.
      if(path == null || path.equals("")) {
          path = "/sdcard";
      }
      
      mCoreUtil.setExternalPath(path);
      mCertMgr.getMediaList(100, 0, 1);
    }

    @JavascriptInterface
   public String GetCertInfo(final String aSignedData, final int aOpOption, final int aInfoOption)
   {
      mCoreUtil.resetError();
      // Passes an empty second argument and a trailing 0 to getCertInfoEx, taking only the signed
      // data and the two option values from the caller.
      return mSignEnvelopMgr.getCertInfoEx(aSignedData, "", aOpOption, aInfoOption, 0);
   }
    
    @JavascriptInterface
    public String FileUpload(String aXaddr, String aPath, String aQueryString, String aHostName, 
          int aPort, String aInFilePath, String aDesc)
    {
      String aResult = "";
      Intent aIntent;
      String aEncString;
      
      mCoreUtil.resetError();
      
      // aQueryString and aDesc are not among the required values, but aDesc must be non-null,
      // because its length is read on the next check.
      if(aXaddr == null || aXaddr.equals("") || aPath == null || aPath.equals("")
            || aHostName == null || aHostName.equals("") || aInFilePath == null || aInFilePath.equals("")) {
         mCoreUtil.setError(10000111);
      }
      else if(aXaddr.length() > 512 || aPath.length() > 1024
            || aInFilePath.length() > 4096 || aDesc.length() > 4096) {
         mCoreUtil.setError(10000112);
      }
      else {
         aEncString = mBlockMgr.blockEncEx(mSessionID, aXaddr, aPath, aQueryString, "GET", "");
         
         // An empty or null cipher returns "" and leaves whatever error blockEncEx recorded.
         // resetError runs only once encryption has succeeded.
         if(aEncString != null && aEncString.equals("") == false) {         
            mCoreUtil.resetError();
            
            aIntent = new Intent(mGlobalContext, XecureSmartFileUpload.class);
            aIntent.putExtra("session_id_key", mSessionID);
            aIntent.putExtra("xaddr_key", aXaddr);
            aIntent.putExtra("path_key", aPath);
            aIntent.putExtra("query_string_key", aQueryString);
            aIntent.putExtra("host_name_key", aHostName);
            aIntent.putExtra("port_key", aPort);
            aIntent.putExtra("infile_path_key", aInFilePath);
            aIntent.putExtra("enc_string_key", aEncString);

            mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
            
            if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
               aResult = mBlockerActivityResult.getData().getStringExtra("result_key");
            }
         }
      }
      
      return aResult;      
    }
    
    @JavascriptInterface
    public int FileEnvelopWithPasswd(String aInFilePath, String aOutFilePath)
    {
      int aResult = -1;
      Intent aIntent;
      BlockerActivityResult aBlockerActivityResult;
      byte[] aBytesPassword;
      
      mCoreUtil.resetError();
      
      aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
      
      mBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);

      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
         // The typed password is turned into bytes with the platform default charset, which is
         // UTF-8 on Android. These bytes are what the envelope activity receives.
         aBytesPassword = mBlockerActivityResult.getData().getStringExtra("input_password_password_key").getBytes();
         
         mCoreUtil.resetError();
         
         aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithPasswd.class);
         aIntent.putExtra("session_id_key", mSessionID);
         aIntent.putExtra("infile_path_key", aInFilePath);
         aIntent.putExtra("outfile_path_key", aOutFilePath);
         aIntent.putExtra("password_key", aBytesPassword);
         
         aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
         if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
            aResult = aBlockerActivityResult.getData().getIntExtra("result_key", -1);
            
            XUtil.resetByteArray(aBytesPassword);
         }
      } else {
         mCoreUtil.setError(10000011);
      }
      
      return aResult;
    }
    
    @JavascriptInterface
    public int FileEnvelopWithCert(String aXgateAddr, String aCaName, String aInFilePath, String aOutFilePath,
                                   int aCertLocation, String aCertSerial)
    {
      int aResult = -1;
      
      Intent aIntent;
      BlockerActivityResult aBlockerActivityResult;
      String aMediaIDList;
      String aSubjectDNList;
      
      mCoreUtil.resetError();

      int aMediaID = mSessionMgr.getSessionClientMedia(aXgateAddr);
      int aMediaType = 14;
      String aSearchValue = mSessionMgr.getSessionClientRDN(aXgateAddr);
      
      showCertSelectWindow("call_mode_envelop", mSessionID, aXgateAddr, aMediaID,
                           2, aMediaType, 
                           aSearchValue, aCertSerial, 0);
      
      if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
         mCoreUtil.setError(10000011);
         
         aResult = -1;
      } else if(mBlockerActivityResult.getResultCode() == 2) {
         mCoreUtil.setError(10000011);
         
         aResult = -1;
      } else {
         aMediaIDList = String.valueOf(mBlockerActivityResult.getData().getIntExtra("media_id_key", -1));
         
         aSubjectDNList = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
         
         mCoreUtil.resetError();
         
         aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithCert.class);
         aIntent.putExtra("session_id_key", mSessionID);
         aIntent.putExtra("infile_path_key", aInFilePath);
         aIntent.putExtra("outfile_path_key", aOutFilePath);
         aIntent.putExtra("media_id_list_key", aMediaIDList);
         aIntent.putExtra("subject_dn_list_key", aSubjectDNList);
         
         aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);

         if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
            aResult = aBlockerActivityResult.getData().getIntExtra("result_key", -1);
         }
      }
      
      return aResult;
    }
   
    @JavascriptInterface
    public int FileEnvelopWithPEM(String aInFilePath, String aOutFilePath, String aPEMData, String aPEMFile)
    {
      int aResult = -1;
      
      Intent aIntent;
      BlockerActivityResult aBlockerActivityResult;
      
      mCoreUtil.resetError();
      
      aIntent = new Intent(mGlobalContext, XecureSmartFileEnvelopWithPEM.class);
      aIntent.putExtra("session_id_key", mSessionID);
      aIntent.putExtra("infile_path_key", aInFilePath);
      aIntent.putExtra("outfile_path_key", aOutFilePath);
      aIntent.putExtra("pem_data_key", aPEMData);
      aIntent.putExtra("pem_file_key", aPEMFile);
      
      aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
      
      if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
         aResult = aBlockerActivityResult.getData().getIntExtra("result_key", -1);
      }
      
      return aResult;       
    }
    
    @JavascriptInterface
    public int FileDeEnvelop(String aXgateAddr, String aCaName, String aInFilePath, int aOption,
                              String aDesc, int aPasswordTryLimit)
    {
      int aResult = -1;
      
      final int PKI_KEY = 1;
      int[] aEnvType = new int[1];
      String[] aCertSerial = new String[1];
      
      String[] aOrgFileName = new String[1];
      String aSubjectDN;
      Intent aIntent;
      BlockerActivityResult aBlockerActivityResult;
      int aMediaID = mDefaultMediaID;
      byte aNewPassword[];
      String aOutFilePath;
      
      mCoreUtil.resetError();
      
      // Fills the type, serial and original-name arrays from the file header before any output
      // path is built.
      mFileEnvelope.getEnvelopedFileInfo(aInFilePath, aEnvType, aCertSerial, aOrgFileName);
      
      File aFile = new File(aInFilePath);
      String aOutDir = aFile.getParent();
      // The output name comes from inside the file. A name such as "../x" would resolve outside
      // the input directory, so the check below returns -1 in that case, without an error code.
      aOutFilePath = aOutDir + "/" + aOrgFileName[0];
      
      if(!isInsideFolder(String.valueOf(aOutDir), aOutFilePath)) {
         return aResult;
      }
      
      if(aEnvType[0] == PKI_KEY) {
         
         showCertSelectWindow("call_mode_decryption", mSessionID, aXgateAddr, aMediaID,
                              2, 20,
                              aCaName, aCertSerial[0], 3);
       if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
           mCoreUtil.setError(10000011);
           
           return aResult;
       } else if(mBlockerActivityResult.getResultCode() == 2) {
            mCoreUtil.setError(10000013);
            
            return aResult;

       } else {
            // Password bytes from the selection window are wiped after the decrypt activity
            // returns, on success or failure.
            aNewPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
            aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", -1);
            aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
        
           mCoreUtil.resetError();
          
            aIntent = new Intent(mGlobalContext, XecureSmartFileDeenvelopWithCert.class);
            aIntent.putExtra("session_id_key", mSessionID);
            aIntent.putExtra("infile_path_key", aInFilePath);
            aIntent.putExtra("outfile_path_key", aOutFilePath);
            aIntent.putExtra("media_id_key", aMediaID);
            aIntent.putExtra("subject_dn_key", aSubjectDN);
            aIntent.putExtra("password_key", aNewPassword);
          
            aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
            if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
             aResult = aBlockerActivityResult.getData().getIntExtra("result_key", -1);
          }
            
            XUtil.resetByteArray(aNewPassword);
       }
      } else {
         aIntent = new Intent(mGlobalContext, EnvelopInputPassword.class);
         
         aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);            
         
         if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
            aNewPassword = aBlockerActivityResult.getData().getStringExtra("input_password_password_key").getBytes();

            mCoreUtil.resetError();
             
            aIntent = new Intent(mGlobalContext, XecureSmartFileDeenvelopWithPasswd.class);
            aIntent.putExtra("session_id_key", mSessionID);
            aIntent.putExtra("infile_path_key", aInFilePath);
            aIntent.putExtra("outfile_path_key", aOutFilePath);
            aIntent.putExtra("password_key", aNewPassword);
             
            aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
            if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
               aResult = aBlockerActivityResult.getData().getIntExtra("result_key", -1);
            }
            
            XUtil.resetByteArray(aNewPassword);
            
         } else {
            return aResult;
         }
      }
      
      return aResult;
   }
    
    /**
     * Canonicalizes both paths, which resolves "..", ".", and symbolic links, and requires the
     * target to lie strictly inside the folder. For example, base "/a/b" becomes "/a/b/", so
     * "/a/bc/x" fails and "/a/b/x" passes. The folder itself fails the length test. An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String aFolder, String aPath)
    {
      try {
         String aBase = new File(aFolder).getCanonicalPath();
         String aTarget = new File(aPath).getCanonicalPath();
         // The trailing separator stops a sibling such as "/a/bc" from matching the prefix "/a/b".
         if(!aBase.endsWith(File.separator)) {
            aBase = aBase + File.separator;
         }
         return aTarget.startsWith(aBase) && aTarget.length() > aBase.length();
      } catch (IOException e) {
         return false;
      }
    }
    
    @JavascriptInterface
    public String FileSign(String aXgateAddr, String aCaName, String aInFilePath, String aOutDir, int aSignOption,
                           String aCert, String aCertSerial, int aMediaID, String aDesc, 
                           int aPasswordTryLimit)
    {
      String aResult = "";
      
      Intent aIntent;
      BlockerActivityResult aBlockerActivityResult;
      String aSubjectDN = "";
      byte aNewPassword[] = null;
      
      mCoreUtil.resetError();

      if(isShowSelectCertWindow(mSessionID, aXgateAddr))
      {
         showCertSelectWindow("call_mode_decryption", mSessionID, aXgateAddr,
                              aMediaID, 2,
                              20, 
                              aCaName, aCertSerial, aPasswordTryLimit);
         
         if(mBlockerActivityResult.getResultCode() == Activity.RESULT_CANCELED) {
            mCoreUtil.setError(10000011);
            
            return aResult;
         }  else if(mBlockerActivityResult.getResultCode() == 2) {
            mCoreUtil.setError(10000013);
            
            return aResult;
         } else {  
            aNewPassword = mBlockerActivityResult.getData().getByteArrayExtra("password_key");
            // The medium chosen in the window replaces the caller's aMediaID, falling back to 1
            // when missing.
            aMediaID = mBlockerActivityResult.getData().getIntExtra("media_id_key", 1);
            aSubjectDN = mBlockerActivityResult.getData().getStringExtra("subject_rdn_key");
         }
      }
      
       mCoreUtil.resetError();
      
      aIntent = new Intent(mGlobalContext, XecureSmartFileSign.class);
      aIntent.putExtra("session_id_key", mSessionID);
      aIntent.putExtra("sign_option_key", aSignOption);
      aIntent.putExtra("xaddr_key", aXgateAddr);
      aIntent.putExtra("infile_path_key", aInFilePath);
      aIntent.putExtra("out_dir_key", aOutDir);
      aIntent.putExtra("media_id_key", aMediaID);
      aIntent.putExtra("subject_dn_key", aSubjectDN);
      aIntent.putExtra("password_key", aNewPassword);
      
      aBlockerActivityResult = BlockerActivityUtil.startBlockerActivity(mGlobalContext, aIntent);
      if(aBlockerActivityResult.getResultCode() == Activity.RESULT_OK) {
         aResult = aBlockerActivityResult.getData().getStringExtra("result_key");
      }
      
      // Clears the password bytes on every path that reaches the sign activity; the
      // cached-certificate path passes null here.
      XUtil.resetByteArray(aNewPassword);
      
      return aResult;
    }
 
    @JavascriptInterface
    public int SetIssuerConvertTable(String policy, String convertedPol, 
        String comment, int language)
    {
        mCoreUtil.resetError();
        
        return mCertMgr.setIssuerConvertTable(policy, convertedPol, comment, language);
    }
    
    @JavascriptInterface
    public int LastErrCode() {
       return mCoreUtil.lastErrCode();
    }
   
    @JavascriptInterface
    public String LastErrMsg()
    {
       return mCoreUtil.lastErrMsg();
    }
    
    @JavascriptInterface
    public int EndSession(final String aXaddr)
    {
       return mCoreUtil.endSession(aXaddr);
    }
    
    @JavascriptInterface
    public String GetAttribute(final String aName)
    {
       return mCoreUtil.getAttribute(mSessionID, aName);
    }
    
    @JavascriptInterface
    public void SetAttribute(final String aName, final String aValue)
    {
       mCoreUtil.setAttribute(mSessionID, aName, aValue);
    }
     
    @JavascriptInterface
    public void SetHostName(final String aHostName) {
       mCoreUtil.setHostName(mSessionID, aHostName);
    }

    @JavascriptInterface
    public String getLanguage() {
      return mLanguage;
    }

    @JavascriptInterface
    public void setLanguage(String mLanguage) {
      this.mLanguage = mLanguage;
    }

    @JavascriptInterface
    public String getSecContext() {
      return mSecContext;
    }

    @JavascriptInterface
    public void setSecContext(String mSecContext) {
      this.mSecContext = mSecContext;
    }

    @JavascriptInterface
    public String getCertLocation() {
      return mCertLocation;
    }

    @JavascriptInterface
    public void setCertLocation(String mCertLocation) {
      this.mCertLocation = mCertLocation;
    }

    @JavascriptInterface
    public String getSecOption() {
      return mSecOption;
    }

    @JavascriptInterface
    public void setSecOption(String mSecOption) {
      this.mSecOption = mSecOption;
    }

    @JavascriptInterface
    public String getSecDesc() {
      return mSecDesc;
    }

    @JavascriptInterface
    public void setSecDesc(String mSecDesc) {
      this.mSecDesc = mSecDesc;
    }

    @JavascriptInterface
    public String getSecKeyStroke() {
      return mSecKeyStroke;
    }

    @JavascriptInterface
    public void setSecKeyStroke(String mSecKeyStroke) {
      this.mSecKeyStroke = mSecKeyStroke;
    }

    @JavascriptInterface
    public String getFuncLicense() {
      return mFuncLicense;
    }

    @JavascriptInterface
    public void setFuncLicense(String mFuncLicense) {
      this.mFuncLicense = mFuncLicense;
    }

    @JavascriptInterface
    public String getCSPProviders() {
      return mCSPProviders;
    }

    @JavascriptInterface
    public void setCSPProviders(String mCSPProviders) {
      this.mCSPProviders = mCSPProviders;
    }

    @JavascriptInterface
    public String getP11Providers() {
      return mP11Providers;
    }

    @JavascriptInterface
    public void setP11Providers(String mP11Providers) {
      this.mP11Providers = mP11Providers;
    }

    @JavascriptInterface
    public String getLimitPinNum() {
      return mLimitPinNum;
    }

    @JavascriptInterface
    public void setLimitPinNum(String mLimitPinNum) {
      this.mLimitPinNum = mLimitPinNum;
    }

    @JavascriptInterface
    public long getSessionID() {
      return mSessionID;
    }
}
