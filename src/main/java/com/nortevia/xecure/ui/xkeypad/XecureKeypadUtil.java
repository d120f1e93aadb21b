package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.webkit.WebView;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * Sets up XKEditText fields as secure keypad inputs and routes results back; the Activity passed
 * in must implement XecureKeypadResultInterface, because it is cast to it.
 */
public class XecureKeypadUtil {

	/**
	 * Request codes from 70000 up belong to the keypad; the offset is the field index, so 70001
	 * means index 1.
	 */
	private static final int xecureKeypadID = 70000;
	public static final int XKSLocalWebViewRequestCode	= 70010;
	public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
	
  private byte[] mPassword = null;								// 키패드를 통해 입력받은 정보
  private String mDummyData = null;               // 사용되지 않음
  private int mRealDataLength = 0;								// 실제 텍스트 길이
  /**
   * Returning null from an InputFilter keeps the source unchanged, so this filter lets all input
   * through.
   */
  private InputFilter[] mInputFilter= new InputFilter[]{
  			new InputFilter(){
  				public CharSequence filter(CharSequence source, int start, int end,
  						Spanned dest, int dstart, int dend) {
  					return null;
  				}
  			}};
  private InputFilter[] mNullInputFilter = new InputFilter[]{
				new InputFilter(){
						public CharSequence filter(CharSequence source, int start, int end,
								Spanned dest, int dstart, int dend) {
							// 삭제 시에는 기존 내용을 유지하고, 입력은 막는다.
							if(source.length() < 1)
									return dest.subSequence(dstart, dend);
			 				else return "";
						}
				}};

  /*
   * 키패드를 생성한다.
   * @param context 	: (Req)	Activity 					- 호출한 Activity
   * @param id  			: (Req)	int						- xecure view id
   * @param label  		: (Req)	int 					- 라벨 문자열 리소스 ID
   */
  public void setXecureKeypad(Activity context, int[] id, int[] label) {
    	// No max length, and keypad type 1 for every field.
    	setXecureKeypad(context, id, label, null, null);
  }
  
  /*
   * 키패드를 생성한다.
   * @param context 	: (Req)	Activity 					- 호출한 Activity
   * @param id  			: (Req)	int						- xecure view id
   * @param label  		: (Req)	int					- 라벨 문자열 리소스 ID
   * @param maxLen 	: (Opt)	int						- 최대 글자 길이
   * @param keypadType 	: (Opt)	int						- 키패드 타입 (없으면 1)
   */
  public void setXecureKeypad(Activity context, int[] id, int[] label, int[] maxLen, int[] keypadType) {
    	// id, label and any non-null maxLen or keypadType are read by the same index, so they must
    	// be at least as long as id.
    	for(int i = 0; i < id.length; i++) {
   			XKEditText aEditText = (XKEditText) context.findViewById (id[i]);
   			int aIndex = i;
         	String aLabel = context.getString(label[aIndex]);
         	
         	// -1 means no limit; startXecureKeypadActivity applies only positive values, so 0 also
         	// means none.
         	int aMaxLen = (maxLen != null)? maxLen[aIndex] : -1;
         	int aKeypadType = (keypadType != null)? keypadType[aIndex] : 1;
         	
         	// TYPE_NULL keeps the system keyboard from opening, so text arrives only through the
         	// secure keypad; the transformation masks what is shown.
         	aEditText.setInputType(InputType.TYPE_NULL);
         	aEditText.setTransformationMethod(new PasswordTransformationMethod());
         	startXecureKeypadActivity(aEditText, aLabel, aIndex, aMaxLen, -1, aKeypadType, null);
    	}
  }
  
  /**
   * XKEditText 에 보안 키패드 속성을 설정한다.
   * @param aEditText	: (Req) 	XKEditText		- XKEditText View
   * @param label			: (Req) 	String 			- 키패드에 보여질 타이틀
   * @param index			: (Req) 	int   				- 순서번호 (사용하지 않음)
   * @param maxLen	: (Opt) 	int					- 최대 길이
   * @param inputType	: (Opt) 	int  				- 사용하지 않음
   * @param keypadType: (Opt) 	int					- 키패드 타입
   * @param key			: (Opt) 	String			- 사용하지 않음
   */
  public void startXecureKeypadActivity(XKEditText aEditText, String label, int index, int maxLen, int inputType, int keypadType, String key){
    aEditText.setXKViewType(1);										// 필수
    aEditText.setXKKeypadType(keypadType);																// 필수
    aEditText.setSubTitle(label);																					// 키패드에 보여질 타이틀
    // A maxLen of 0 or below leaves the keypad's own limit in place.
    if(maxLen > 0) aEditText.setXKKeypadMaxLength(maxLen);								// 최대 길이 지정
  }

  /*
   * @param context 			: (Req) 	Activity 					- result를 받아야할 Activity  
   * @param requestCode 	: (Req)		int							- request code
   * @param resultCode 		: (Req)		int							- result code
   * @param data 					: (Req)		Intent					- intent data
   * @param editTextId 		: (Req)		int							- 결과 값을 받아올 XKeypadView
   */
  public void xecureKeypadActivityResult(Activity context, int requestCode, int resultCode, Intent data, int[] editTextId) {
    // Codes below 70000 belong to other requests and get no callback.
    if(requestCode < xecureKeypadID) return;
  	else {
    		int aIndex = requestCode - xecureKeypadID;
    		if(aIndex < 0) aIndex = 0;
    
    		if(resultCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
      			if(data != null) {
        				String errMsg="";
        				Log.d("Error", errMsg);
      			}
    		}
    		else if(resultCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError) {
      			String errMsg = "\uc778\ub371\uc2a4 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
      			Log.d("Error", errMsg);            
    		}
	    	else {
	      		try {	      			
	      			Log.d("XecureKeypad", "aIndex ==== "+aIndex);
	      	  		// An id of -1 skips reading the field; the callback then gets null, since
	      	  		// resetPlainData cleared mPassword after the previous result.
	      	  		if (editTextId[aIndex] != -1) {
		      	  		XKEditText aPassEditText = (XKEditText)context.findViewById(editTextId[aIndex]);
		      	  		mRealDataLength = aPassEditText.getData().length();
		      	  		// An empty field returns before the callback and doNext, so the activity
		      	  		// keeps its earlier value.
		      	  		if(mRealDataLength == 0){
		      	  			return;
		      	  			}
		      	  		mPassword = new byte[mRealDataLength];
		      	  		mPassword = aPassEditText.getData().getBytes();
		      	  		// setFilters replaces the whole array, so after the next line only
		      	  		// mNullInputFilter applies: deletions keep text, and insertions are
		      	  		// dropped.
		      	  		aPassEditText.setFilters(mInputFilter);
		      	  		aPassEditText.setFilters(mNullInputFilter);
	      	  		}
	      		}
	      		catch(NullPointerException e)   
				{   
			    	Log.d("XecureSmart", "NullPointer Exception");   
	    	  	} 
	      		catch(ArrayIndexOutOfBoundsException e)   
				{   
				    Log.d("XecureSmart", "Array is out of Bounds");   
				}  
	      		catch(Exception e)
				{
	    	      	Log.d("XecureSmart", "Unknown Exception"); 
				}
	    	}
	    	
	    	((XecureKeypadResultInterface)context).setXecureKeypadResult(aIndex, mPassword);
	    	((XecureKeypadResultInterface)context).doNext();
	    	
	    	// Zeroes this buffer after the callback, which is why the activities store clones.
	    	resetPlainData();
  		}
    }
  
  /**
   * keypad 결과로 받은 데이터를 지운다.
   */
  public void resetPlainData() {
  	// Zeroes the bytes in place before dropping the reference.
  	if (mPassword != null) {
    		for (int i = 0 ; i < mPassword.length ; i++) {
      			mPassword[i] = 0;
    		}
  	}
  	
  	mPassword = null;
  }
  
  /**
   * Zeroes the caller's array in place; null does nothing.
   */
  public void resetPlainData(byte[] tempPassword) {
  	if (tempPassword != null) {
    		for (int i = 0 ; i < tempPassword.length ; i++) {
    			tempPassword[i] = 0;
    		}
  	}
  	else return;
  }
  
  /**
   * Returns false at the first null argument; with no arguments it returns true.
   */
  public boolean isResultsNotEmpty(byte[] ... arg) {
  	boolean aNotEmpty = true;
  			
  	for(int i=0; i<arg.length; i++) {
  		byte[] aByte = arg[i];
        if(aByte == null || "".equals(aByte)) {
        	aNotEmpty = false;
        	break;
        }
  	}
  	return aNotEmpty;
  }
  
  
  /**
   * 웹 화면용으로 XKEditText 에 보안 키패드 속성을 설정한다.
   * 
   * @param aEditText 	: (Req) 	XKEditText 		- XKEditText View
   * @param label 			: (Req)		String 				- 키패드에 보여질 타이틀
   * @param keypadType: (Opt) 	int 				- 키패드 타입
   * @param inputType:	(Opt)	int 				- 사용하지 않음
   * @param maxLength	: (Opt) 	int  				- 최대 글자 길이
   * @param key			: (Opt)   String 		- 사용하지 않음
   */
  public void startXecureKeypadActivityForWeb(final XKEditText aEditText, String label, int keypadType, int inputType, int maxLength, String key) {
  	// Web fields have no index, so 0 is passed.
  	startXecureKeypadActivity(aEditText, label, 0, maxLength, inputType, keypadType, key);
  }
    
  /** 
   * xecurekeypad를 실행해서 받은 값을 webView.loadUrl 을 통하여 web 으로 가는 부분 
   */
  public void xecureKeypadActivityResultForWeb(WebView webView, int resultCode, Intent data) {
  	int aResult = 0;
  			
    // Result code 0 is Activity.RESULT_CANCELED, which only logs.
    if(resultCode == 0) {
      	if(data != null) {
        		String errMsg="";
        		Log.e("Error", errMsg);
      	}
    }
    else if (resultCode == Activity.RESULT_OK) {
      	aResult = data.getIntExtra(XKSLocalWebViewResultKey, 0);
      	
      	// The page's setXecureKeypadResult receives aResult as a quoted string, for example '0'.
      	String aJavaCall = "javascript:setXecureKeypadResult('"+ aResult +"')";
        webView.loadUrl(aJavaCall);
    }
  }
}
