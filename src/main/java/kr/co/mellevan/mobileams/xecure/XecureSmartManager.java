package kr.co.mellevan.mobileams.xecure;

import android.app.Activity;
import android.content.Context;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreWrapperAsyncCaller;
import com.nortevia.xecure.util.XCoreWrapperAsyncParam;

import java.io.IOException;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.common.CustomInterface;
import kr.co.mellevan.mobileams.common.Utility;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Process-wide singleton holding the parameters for file upload and signing; set them through the
 * setters before starting the matching task.
 */
public class XecureSmartManager {
	private static XecureSmartManager mInstance;

	private com.nortevia.xecure.XecureSmart mXecureSmart;

	private Activity mActivity;
	private Context mContext;

	private CustomInterface.OnXecureSmartCallbackListener mXecureSmartCallbackListener;

	private String mServerCert = "";
	private String mXgateAddr = "";
	private String mCaName = "";
	private String mData = "";
	private String mDesc = "";

	private int mOption = 20;
	/**
	 * Default number of password attempts passed to SignDataWithVID.
	 */
	private int mPasswordTryLimit = 3;
	private String mCallbackFuncName = "";

	private String mFileFieldId = "";
	
	private String mUploadFilePath;
	private String mUploadFileName;
	private String mUploadFileYmd;
	private String mUploadFileGuid;
	
	private boolean mIsContinueShooting = false;
	
	private String mManageNum = "";
	
	
	/**XecureSmart 파일 업로드 작업 */
	public CustomInterface.AsyncWorkTaskItem mFileUpload = new CustomInterface.AsyncWorkTaskItem() {

		// Always reports success; the actual upload result reaches the caller only through the
		// callback listener.
		@Override
		public boolean doWorking(Object... params)
				throws ClientProtocolException, IOException, JSONException {
			// The string must match a no-argument method of this class; renaming fileUpload
			// without changing it ends in a NoSuchMethodException alert instead of an upload.
			asyncXCoreWrapperAsyncCaller("fileUpload");
			return true;
		}

		@Override
		public void onComplate(boolean success) throws JSONException {}

		@Override
		public void onWorkingError(Exception e) {}
	};
	
	/**
	 * XecureSmartManager 생성자
	 * 
	 * @param context
	 */
	private XecureSmartManager(Context context) {
		mActivity = (Activity) context;
		mContext = context;

		mServerCert = "";
		mCaName = "";
		// Default XGate address from resources; setXgateAddr replaces it.
		mXgateAddr = context.getString(R.string.x_gate_addr);
		
		mXecureSmart = XecureSmart.getInstance();
	}

	/**
	 * XecureSmartManager 인스턴스 반환
	 * 
	 * @param context
	 * @return XecureSmartManager
	 */
	public static XecureSmartManager getInstance(Context context) {

		
		if (mInstance == null) {
			synchronized (XecureSmartManager.class) {
				if (mInstance == null) {

					mInstance = new XecureSmartManager(context);
				}
			}
		} else {
			// Repeat calls rebind the shared instance to the newest screen. The context must be an
			// Activity here and in the constructor, or the cast throws ClassCastException.
			mInstance.setActivity((Activity) context);
			mInstance.setContext(context);
		}

		
		return mInstance;
	}

	/**
	 * The instance as it is bound, for a reader that must not rebind it (a worker thread of a
	 * screen that closes soon).
	 */
	public static XecureSmartManager getInstance() {
		return mInstance;
	}

	/**
	 * XecureSmart 초기화
	 */
	public void XecureSmartInit() {

		
		// Reads the context and activity held now, so call it after getInstance has bound the
		// current Activity.
		com.nortevia.xecure.util.XUtil.initializeXecureCoreConfig(mContext);
		
		com.nortevia.xecurekeypad.XKCoreWrapperToJni.initializeLibrary(mActivity);
		
		com.nortevia.xecurecertshare.client.XCSInitialize aXCSInitialize = new com.nortevia.xecurecertshare.client.XCSInitialize();
		aXCSInitialize.setPackageName(mContext.getString(R.string.app_package_name));
		aXCSInitialize.initializeLibrary();
	}

	/**
	 * 
	 * @return XecureSmart 객체
	 */
	public XecureSmart getXecureSmartInstance() {
		
		return mXecureSmart;
	}

	/**
	 * XecureSmart 관련 비동기처리식 작업
	 */
	@SuppressWarnings("rawtypes")
	public void asyncXCoreWrapperAsyncCaller(String funcName) {

		
		try {
			// Looked up with no parameter types, so only no-argument methods of this class can be
			// run this way.
			java.lang.reflect.Method method = XecureSmartManager.class
					.getDeclaredMethod(funcName);
			XCoreWrapperAsyncParam aXCoreWrapperParam = new XCoreWrapperAsyncParam(
					method, this);
			new XCoreWrapperAsyncCaller().execute(aXCoreWrapperParam);
		} catch (NoSuchMethodException ex) {
			Utility.showAlertDialog(mContext, mContext.getString(R.string.error), ex.toString(), mContext.getString(R.string.confirm), "", false, false);
		}
	}

	/**
	 * XecureSmart 파일 업로드 작업
	 */
	public void fileUpload() {
		
		int code = 0;
		
		// The file path is joined with a slash, e.g. "/sdcard/pics" and "a.jpg" give
		// "/sdcard/pics/a.jpg". A guid or ymd left unset is concatenated as the text "null".
		mXecureSmart.FileUpload(mXgateAddr, "/Base/Util/FileUpload.aspx",
				"guid=" + mUploadFileGuid + "&ymd=" + mUploadFileYmd,
				mContext.getString(R.string.RootUrl), 80, mUploadFilePath + "/" + mUploadFileName,
				"");

		code = mXecureSmart.LastErrCode();
		final String _msg = mXecureSmart.LastErrMsg();

		
		// Copied into a final local so the anonymous Runnable can capture it.
		final int _code = code;

		// The outcome is handed to the listener on the UI thread; a listener must be set
		// beforehand, since it is called without a null check.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (_code == 0) {
					mXecureSmartCallbackListener.onFileUploadFinish();
				} else {
					mXecureSmartCallbackListener.onFileUploadError(
							_code,
							_msg);
				}
			}
		});
	}

	/**
	 * XecureSmart 전자서명작업
	 */
	public void signData() {
		NHXecureSmart nhXecureSmart = NHXecureSmart.getInstance();
		final String signedMsg = nhXecureSmart.SignDataWithVID(mXgateAddr, mCaName,
				mData, mServerCert, mOption, mDesc, mPasswordTryLimit);
		final String vidInfo = nhXecureSmart.GetVidInfo();
		// The page's domain serves this signature only; uploads go to the app's XGate again.
		mXgateAddr = mContext.getString(R.string.x_gate_addr);

		
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The listener hears nothing when the signature is null or empty, so a failed or
				// cancelled signing gives no callback.
				if ( signedMsg != null && !signedMsg.equals("") ) {
					mXecureSmartCallbackListener.onSignDateWithVidFinish(
							signedMsg, vidInfo);
				}
			}
		});
	}

	public void setOnXecureSmartCallbackListener(
			CustomInterface.OnXecureSmartCallbackListener callbackListener) {
		mXecureSmartCallbackListener = callbackListener;
	}

	/**
	 * 
	 * @param callbackFuncName javascript 함수명 명시
	 */
	public void setCallbackFuncName(String callbackFuncName) {
		mCallbackFuncName = callbackFuncName;
	}

	/**
	 * 
	 * @return javascript 함수명 반환
	 */
	public String getCallbackFuncName() {
		return mCallbackFuncName;
	}

	/**
	 * XecureSmartManager Server Certificate 설정
	 * 
	 * @param serverCert
	 */
	public void setServerCert(String serverCert) {
		mServerCert = serverCert;
	}

	/**
	 * XecureSmartManager XGate주소 설정
	 * 
	 * @param xGate
	 */
	public void setXgateAddr(String xGate) {
		mXgateAddr = xGate;
	}

	public String getXgateAddr() {
		return mXgateAddr;
	}

	/**
	 * 인증서 발급자 지정
	 * 
	 * @param caName
	 */
	public void setCaName(String caName) {
		mCaName = caName;
	}

	/**
	 * 서명 비밀번호 시도 횟수 제한
	 * 
	 * @param pwdTryLimit
	 */
	public void setPasswdTryLimit(int pwdTryLimit) {
		mPasswordTryLimit = pwdTryLimit;
	}

	/**
	 * 수행할 옵션 지정
	 * @param option
	 */
	public void setOption(int option) {
		mOption = option;
	}

	/**
	 * 서명하고자 하는 데이터 지정
	 * 
	 * @param data
	 */
	public void setData(String data) {
		mData = data;
	}

	/**
	 * 사용자가 정의한 부가 데이터를 지정
	 * 
	 * @param desc
	 */
	public void setDesc(String desc) {
		mDesc = desc;
	}

	/**
	 * 업로드하고자 하는 파일 경로 지정
	 * 
	 * @param uploadFilePath
	 */
	public void setUploadFilePath(String uploadFilePath) {
		mUploadFilePath = uploadFilePath;
	}
	
	/**
	 * 업로드하고자 하는 파일명  반환
	 * 
	 * @return uploadFileName
	 */
	public String getUploadFileName() {
		return mUploadFileName;
	}
	
	/**
	 * 업로드하고자 하는 파일명 지정
	 * 
	 * @param uploadFileName
	 */
	public void setUploadFileName(String uploadFileName) {
		mUploadFileName = uploadFileName;
	}

	/**
	 * 업로드하고자 하는 파일의 파라미터 지정
	 * 
	 * @param uploadFileGuid
	 */
	public void setUploadFileGuid(String uploadFileGuid) {
		mUploadFileGuid = uploadFileGuid;
	}
	
	/**
	 * 업로드하고자 하는 파일의 파라미터 반환
	 * 
	 * @return mUploadFileGuid
	 */
	public String getUploadFileGuid() {
		return mUploadFileGuid;
	}

	/**
	 * 업로드하고자 하는 파일의 파라미터 지정
	 * 
	 * @param uploadFileYmd
	 */
	public void setUploadFileYmd(String uploadFileYmd) {
		mUploadFileYmd = uploadFileYmd;
	}
	
	/**
	 * 업로드하고자 하는 파일의 파라미터 반환
	 * 
	 * @return mUploadFileYmd
	 */
	public String getUploadFileYmd() {
		return mUploadFileYmd;
	}

	/**
	 * 업로드 한 파일 정보 필드 ID 지정
	 * @param fileFieldId
	 */
	public void setFileFieldId(String fileFieldId) {
		mFileFieldId = fileFieldId;
	}

	public String getFileFieldId() {
		return mFileFieldId;
	}

	/**
	 * 연속촬영 여부 지정
	 * 
	 * @param isContinueShooting
	 */
	public void isContinueShooting(boolean isContinueShooting) {
		mIsContinueShooting = isContinueShooting;
	}
	
	/**
	 * 연속촬영 여부 반환
	 * 
	 */
	public boolean isContinueShooting() {
		return mIsContinueShooting;
	}
	
	/**
	 * 관리번호 지정
	 * 
	 * @param manageNum
	 */
	public void setManageNum(String manageNum) {
		mManageNum = manageNum;
	}
	
	/**
	 * 관리번호 반환
	 * 
	 * @return mManageNum
	 */
	public String getManageNum() {
		return mManageNum;
	}

	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}
	
}
