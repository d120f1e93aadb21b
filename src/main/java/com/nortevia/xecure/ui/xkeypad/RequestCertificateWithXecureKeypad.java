/*
 * Collects a new certificate storage password and its confirmation through the secure keypad, then
 * returns them with the storage location. onCreate sets up the two keypad fields and the OK
 * button. Each keypad result arrives in onActivityResult, which copies the focused field's bytes
 * into mPassword or mPasswordConfirm and then calls doNext. doNext submits through onOKButtonClick
 * once both buffers are non-null. onOKButtonClick validates only for media IDs 1401 and 101, posts
 * the result through mBlockerParam and finishes, so mBlockerParam must already be set by onCreate.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * 인증서 요청 메뉴를 담당하고 있는 클래스.
 */
public class RequestCertificateWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
	/** SD카드 위치 식별자 */
  private static final int MEDIA_SDCARD	= 0;
  /** PKCS11 위치 식별자 */
  private static final int MEDIA_PKCS11 = 1;
  /** 호출하는 Activity내에서 구분하기 위한 Activity ID */
  public static final int mRequestCertificateWindowID = 77000;
  /** 인증서 위치를 넘겨주기위한 key */
  public static final String mMediaIDKey = "request_cert_window_mediaid_key";
  /** 인증서 암호를 넘겨주기위한 key */
  public static final String mPasswordKey = "request_cert_window_password_key";
  
  /** 인증서 위치 */
  private int mMediaID = 1401;
  /** 인증서 저장 암호 */
  private byte[] mPassword = null;
  /** 인증서 저장 암호 확인 */
  private byte[] mPasswordConfirm = null;
  /** 인증서 위치를 선택하는 콤보박스 */
  private Spinner mSelectStorage;
  /** BlockerActivity를 통한 요청인 경우 필요한 데이터를 전달 받는다.*/
  private BlockerActivityResult mBlockerParam;
	/**
	 * Supplies the keypad field setup in onCreate and the non-null check used by doNext.
	 */
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	
	/**
	 * Stays -1 until onOKButtonClick accepts the input and sets it to 0; doNext clears the
	 * confirmation bytes only after that, so a rejected attempt keeps them for the next try.
	 */
	private int xecureKeypadComplete = -1;	// 0 (Complete) 이면 보안결과
	/**
	 * Index 0 is the password field and index 1 the confirmation field; setXecureKeypadResult and
	 * onActivityResult rely on this same order.
	 */
	private final int xecureKeypadTextIds[] = {R.id.password_edittext,R.id.password_confirm_edittext};
	private final int xecureKeypadTextStrings[] = {R.string.password,R.string.password_confirm};
	private final int xecureKeypadMaxLength[] = {150,150};	// 값이 null 이면 maxlength를 사용하지 않는다.
	
	/**
	 * xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength 사용시 index 는 순서대로 일률적으로.. 데이터들의 index 와
	 * 정확히 일치해야 한다.
	 */
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.request_certificate_window2);    
    setSpinner();
    Intent receivedIntent = getIntent();    
    // Falls back to -1 when the caller sends no media ID, which replaces the 1401 field default
    // and sends onOKButtonClick down its unchecked branch, where the password is dropped.
    mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);    
    
    // BlockerActivity를 통해서 들어온 Intent인지 여부를 확인하고, 필요한 값들을 가져온다.
    mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);    
        
    Button aOKButton = (Button)findViewById(R.id.top_right_button);
    aOKButton.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        onOKButtonClick(v);
      }      
    }
   );    
    
    // Both fields get max length 150; passing null keypad types makes XecureKeypadUtil use type 1
    // for each field.
    xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
  }

  
  /**
   * OK 버튼 핸들러
   */
  private void onOKButtonClick(View v) {
    // Only media IDs 1401 and 101 get the password checks; any other ID returns a null password
    // with no checks.
    switch (mMediaID) {
      
      case 1401:
      case 101:
        
        int aConfirmResult = 0;
        XTopView aTopView = (XTopView)findViewById(R.id.top_view);
        if (mPassword == null || mPassword.length == 0) {
          aTopView.setDescription(getString(R.string.plugin_input_nothing));
          return;
        }
        
        // A format code of 1 or 2 rejects the password with its own message; any other value goes
        // on to the confirmation check.
        switch (XUtil.checkPasswordFormat(mPassword)) {
          case 1:
            aTopView.setDescription(getString(R.string.password_length_error));
            return;
          case 2:          
            aTopView.setDescription(getString(R.string.password_syntax_error));
            return;          
          default:          
        }
        
        // The confirmation must be non-empty, the same length and equal byte for byte; for
        // example, password bytes abc against abd match in length but differ at index 2, so
        // aConfirmResult becomes -1 and the mismatch message is shown.
        if (mPasswordConfirm == null || mPasswordConfirm.length == 0) {
          aConfirmResult = -1;
        }
        else if (mPassword.length == mPasswordConfirm.length) {
          for (int aIndex = 0 ; aIndex < mPassword.length ; aIndex++) {
            if (mPassword[aIndex] != mPasswordConfirm[aIndex]) {
              aConfirmResult = -1;
              break;
            }
          }
        }        
        else {
          aConfirmResult = -1;
        }
        
        if (aConfirmResult != 0) {
          aTopView.setDescription(getString(R.string.incorrect_confirm_password));
          return;
        }
        break;
        
      default:
    	  mPassword = null;
        break;
    }
    
    // Set before finishing so that the doNext which triggered this submit clears the confirmation
    // afterwards.
    xecureKeypadComplete = 0; // 보안결과 설정
    
    Intent aIntent = new Intent();
    aIntent.putExtra(mMediaIDKey, mMediaID);
    aIntent.putExtra(mPasswordKey, mPassword);
    // The result is handed to the blocker parameter rather than setResult, so mBlockerParam must
    // be non-null here.
    mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
    finish();
    
  }
    
  /**
   * 인증서 저장 위치를 선택하는 콤보박스를 화면에서 숨긴다.
   */
  private void setSpinner() {    
    mSelectStorage = (Spinner)findViewById(R.id.select_media);
    mSelectStorage.setVisibility(View.INVISIBLE);
    mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0 , 0));
  }
  
  
  /**
   * 보다 수월한 메모리 관리를 위해서 Activity에서 종료될 경우, 임시적인 Activity내의 리소스
   * 메모리를 지워준다.
   */
  @Override
  public void finish() {
    // Only the confirmation is reset here, because mPassword is the value just placed in the
    // result Intent.
    XUtil.resetByteArray(mPasswordConfirm);
    
    BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
    super.finish();
  }
  
  @Override
  public void onBackPressed() {
    // Leaving with Back discards both entries, so neither buffer is kept past this screen.
    XUtil.resetByteArray(mPassword, mPasswordConfirm);
    super.onBackPressed();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	  	
  	// Both special cases need the keypad request code; every other request and result pair goes to
  	// the data-reading branch.
  	if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
  		if(data != null) {
  			String errMsg="";
  			Log.d("Error", errMsg);
  		}
  	}
  	else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError) {
  		String errMsg = "\uc778\ub371\uc2a4 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
  		Log.d("Error", errMsg);            
  	}
  	else {
  		try {
  			int aIndex = 0;
  			XKEditText aPassEditText;
  			int mRealDataLength=0;
  			// The focused view decides which buffer receives the keypad data; a null focus throws
  			// here, is caught below, and doNext still runs.
  			if(getCurrentFocus().getId() == R.id.password_edittext) {
  				aIndex = 0;
  		  		aPassEditText = (XKEditText)findViewById(xecureKeypadTextIds[aIndex]);
  		  		
  		  		mRealDataLength = aPassEditText.getData().length();
  		  		// An empty entry returns early and skips doNext, so the buffer keeps its previous
  		  		// contents.
  		  		if(mRealDataLength == 0){
  		  			return;
  		  			}
  		  		mPassword = new byte[mRealDataLength];
	        	// getBytes uses the platform default charset, so the byte count can exceed the
	        	// character length checked above.
	        	mPassword = aPassEditText.getData().getBytes();
  			} else if(getCurrentFocus().getId() == R.id.password_confirm_edittext) { 
  				aIndex = 1;
  		  		aPassEditText = (XKEditText)findViewById(xecureKeypadTextIds[aIndex]);
  		  		
  		  		mRealDataLength = aPassEditText.getData().length();
  		  		if(mRealDataLength == 0){  			
  		  			return;
  		  		}
  		  		mPasswordConfirm = new byte[mRealDataLength];
  		  		mPasswordConfirm = aPassEditText.getData().getBytes();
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
  	// Runs on every path except the two empty-entry returns, so each non-empty keypad result can
  	// trigger a submit.
  	doNext();
  }
  
  @Override
  public void setXecureKeypadResult(int index, byte[] result) {
  	// Keypad 결과값을 변수에 복사하여 가져온다.
  	switch (index) {
  	case 0:
  		// Cloning keeps the stored bytes separate from the caller's array, which XecureKeypadUtil
  		// zeroes right after this call; a null result leaves the field unchanged.
  		if(result != null)	mPassword = result.clone();
  		break;
  	case 1:
  		if(result != null)	mPasswordConfirm = result.clone();
  	
  	default:
  		break;
  	}
  }
  
  @Override
  public void doNext() {
  	// 값이 결과가 정상일 때만 넘어간다.
  	if(xecureKeypadUtil.isResultsNotEmpty(mPassword, mPasswordConfirm))
  		onOKButtonClick(null);
  	
  	// 확인 처리가 끝났으면 암호 확인 데이터를 지운다.
  	if(xecureKeypadComplete == 0)
  		XUtil.resetByteArray(mPasswordConfirm);	// 데이터 클리어
  }
}
