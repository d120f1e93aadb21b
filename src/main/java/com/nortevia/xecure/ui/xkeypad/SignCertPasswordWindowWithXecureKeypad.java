/*
 * Asks for the password of a selected certificate through a one-field secure keypad, shows the
 * certificate's state and details, and returns the password once the certificate manager accepts
 * it. Each keypad result comes through onActivityResult, which stores the bytes in mPassword and
 * calls doNext. doNext submits through onOKButtonClick when the bytes are non-null, then resets
 * mPassword. A wrong password clears the entry and counts one try, and the third failure ends the
 * screen with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * 인증서 암호를 입력하는 창.
 */
public class SignCertPasswordWindowWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
  /** 3회 이상 암호 틀릴경우 */
  public static final int RESULT_PASSWD_FAIL = 2;

  /**
   * 호출하는 Activity 내에서 구분할 수 있도록 인증서 암호창 ID를 전달한다.
   */
  public static final int mSignCertPasswordWindowID = 70510;
  /** 인증서 위치를 넘겨주기 위한 key */
  public static final String mMediaIDKey = "sign_cert_password_media_id_key";
  /** 선택한 인증서 정보 데이터를 넘겨주기 위한 key */
  public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
  /** 입력받은 인증서 암호를 넘겨주기 위한 key */
  public static final String mPasswordKey = "sign_cert_password_password_key";
  public static final String mOldPasswordKey = "old_cert_password_password_key";

  /** 인증서 위치 */
  private int mMediaID;
  /** 선택한 인증서 정보 */
  private XDetailData mSelectedData;
  /** 인증서 암호 입력 시도 횟수 */
  private int mPasswordTryCount;
  /** 인증서 암호 */
  private byte[] mPassword = null;
  /** 에러 처리 메시지 출력을 위한 클래스. */
  private XCoreUtil mCoreUtil = new XCoreUtil();
  /** 보안 키패드 설정 및 결과 처리를 담당하고 있다. */
  private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
  
  private final int xecureKeypadTextIds[] = { R.id.password_edittext };
  private final int xecureKeypadTextStrings[] = { R.string.password };
  private final int xecureKeypadMaxLength[] = { 150 }; // 값이 null 이면 maxlength를 사용하지 않는다.

  // 값이 여러개 들어간다면 순서대로 값이 저장되기 때문에, 배열로 값을 관리하도록 한다.

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crypto_sign_cert_password_window2);
    // Failed tries are counted per screen instance, starting from zero each time the Activity is
    // created.
    mPasswordTryCount = 0;
    Intent aIntent = getIntent();
    mMediaID = aIntent.getIntExtra(mMediaIDKey, -1);
    // Field 0 holds the state code, field 2 an RDN string whose CN is shown and which is also
    // passed to verifyPassword, and fields 3 and 4 the two lines shown under it.
    mSelectedData = new XDetailData(aIntent.getStringArrayExtra(mSelectedCertDataKey), 3);

    ImageView aIcon = (ImageView) findViewById(R.id.icon);
    TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
    TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
    TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);

    // State codes 0, 1 and 2 pick the normal, update and revoke icons; any other value leaves the
    // layout's own icon in place.
    if ("0".equals(mSelectedData.getValue(0))) {
      aIcon.setImageResource(R.drawable.cert_state_normal);
    } else if ("1".equals(mSelectedData.getValue(0))) {
      aIcon.setImageResource(R.drawable.cert_state_update);
    } else if ("2".equals(mSelectedData.getValue(0))) {
      aIcon.setImageResource(R.drawable.cert_state_revoke);
    }

    aMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
    aSubMsg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
    aSubMsg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));

    Button aOKButton = (Button) findViewById(R.id.top_right_button);
    aOKButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        onOKButtonClick(v);
      }
    });
    
	xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
  }
  

  /**
   * OK 버튼 핸들러
   */
  private void onOKButtonClick(View v) {
    CertMgr aCertMgr = CertMgr.getInstance();
    XTopView aTopView = (XTopView) findViewById(R.id.top_view);
    EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
    // Resets mCoreUtil's error state before verifying, because its last error message is what is
    // shown on failure.
    mCoreUtil.resetError();

    if (mPassword == null || mPassword.length == 0) {
      aTopView.setDescription(getString(R.string.plugin_input_nothing));
      return;
    }

    // Any nonzero return counts as a failure; mPassword is nulled and the field emptied so the
    // next keypad entry starts fresh.
    if (aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(2), mPassword) != 0) {
      aTopView.setDescription(mCoreUtil.lastErrMsg());
      mPassword = null;
      aPasswordEditText.setText("");

      // The pre-increment counts this failure first: after two earlier failures the count reaches
      // 3, meets the limit, and the screen finishes with RESULT_PASSWD_FAIL; the first and second
      // failures leave the screen open.
      if (++mPasswordTryCount >= 3) {
        setResult(RESULT_PASSWD_FAIL);
        finish();
      }
    } else {
      Intent aIntent = new Intent();
      // On success the password bytes go back to the calling Activity under mPasswordKey.
      aIntent.putExtra(mPasswordKey, mPassword);
      setResult(RESULT_OK, aIntent);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    XUtil.resetByteArray(mPassword);
    super.onBackPressed();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	  	
  	// Both special cases need the keypad request code; every other request and result pair goes to
  	// the data-reading branch.
  	if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
  		// 별도 처리 없음
  	}
  	else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError) {
  		String errMsg = "\uc778\ub371\uc2a4 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
  		Log.d("Error", errMsg);            
  	}
  	else {
  		try {
  			int aIndex = 0;
  			XKEditText aPassEditText;
  			int mRealDataLength = 0;
  			// Only the password field is read; with another view focused nothing is stored, and a
  			// null focus throws and is caught, but doNext still runs.
  			if(getCurrentFocus().getId() == R.id.password_edittext) {
  				aIndex = 0;
  		  		aPassEditText = (XKEditText)findViewById(xecureKeypadTextIds[aIndex]);
  		  		mRealDataLength = aPassEditText.getData().length();
	        	if(mRealDataLength == 0){
  		  			return;
  		  		}
	        	
  		  		mPassword = new byte[mRealDataLength];
  		  		mPassword = aPassEditText.getData().getBytes();
  		  		// Stores the bytes again through the keypad interface, which clones them into
  		  		// mPassword.
  		  		setXecureKeypadResult(aIndex, mPassword);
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
  	// Runs on every path except an empty entry, which returns above.
  	doNext();
  }
  
  @Override
  public void setXecureKeypadResult(int index, byte[] result) {
  	// Keypad 결과값을 변수에 복사하여 가져온다.
  	switch (index) {
  	case 0:
  		if(result != null)	mPassword = result.clone();
  		break;
  	
  	default:
  		break;
  	} 
  }
  
  @Override
  public void doNext() {
  	// 값이 결과가 정상일 때만 넘어간다.
  	if(xecureKeypadUtil.isResultsNotEmpty(mPassword))
  		onOKButtonClick(null);
  		
  	// 사용이 끝난 암호 데이터를 지운다.
  	XUtil.resetByteArray(mPassword);	// 데이터 클리어
  }
}
