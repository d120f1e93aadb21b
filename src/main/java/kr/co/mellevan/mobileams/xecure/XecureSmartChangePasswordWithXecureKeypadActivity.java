/*
 * Collects an old password, a new password and a confirmation through three secure-keypad fields,
 * then either changes the certificate's password through CertMgr or, in renew mode, hands both
 * passwords back to the caller. Keypad results come in through onActivityResult, which copies the
 * focused field's data into the matching byte array via setXecureKeypadResult and then calls
 * doNext. Once all three arrays hold data, doNext runs the same checks as the OK button.
 * onOKButtonClick verifies the old password, checks the new one's format and its match with the
 * confirmation, then sets the result and finishes. The arrays are cleared on back, after
 * validation passes inside doNext, and the confirmation alone in finish.
 */
package kr.co.mellevan.mobileams.xecure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadResultInterface;
import com.nortevia.xecure.ui.xkeypad.XecureKeypadUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.common.Log;

/**
 * 인증서 암호 변경 화면.
 *
 * 1. 기존 인증서에 대한 기존 암호를 입력 받아야 함.( 보안 키패드 사용 )
 * 2. 새로운 암호를 입력 받아야 함.( 보안 키패드 사용 )
 * 3. 재입력한 새로운 암호를 입력 받아야 함.( 보안 키패드 사용 )
 *
 */
public class XecureSmartChangePasswordWithXecureKeypadActivity extends BaseActivity implements XecureKeypadResultInterface
{	
	public static final int mXecureSmartChangePasswordID = 70000 + 8000;
	/**
	 * 암호를 변경시킬 인증서의 데이터
	 */
	public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";

	/**
	 * 기존 암호의 키
	 */
	public static final String mOldPasswordKey				= "old_cert_password_password_key";
	/**
	 * 새로운 암호의 키
	 */
	public static final String mNewPasswordKey				= "sign_cert_password_password_key";
	/**
	 * Extra carrying the medium ID; it defaults to -1 when absent and is passed to verifyPassword
	 * and changePassword.
	 */
	public static final String mMediaIDKey	= "xecure_smart_changepw_media_id_key";

	private int mMediaID;

	/**
	 * 인증서 선택하였을 경우의 정보를 가지고 있다.
	 */
	private XDetailData mSelectedData;

	/**
	 * 기존 암호
	 */
	private byte[] mOldPassword;

	/**
	 * 새로운 암호
	 */
	private byte[] mNewPassword;

	/**
	 * 확인을 위한 새로운 암호
	 */
	private byte[] mNewPasswordConfirm;

	/**
	 * "call_mode_renew" changes the header text, the detail-data keys, the format check and the
	 * outcome of a successful OK.
	 */
	private String mCallMode;

	/**
	 * 패스워드 입력회수
	 */
	private int mPasswordTryCount = 0;
	/**
	 * Set after three failed old-password checks; the list activity shows its failure message for
	 * 2.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;
	private XCoreUtil mCoreUtil = new XCoreUtil();

	// 보안 키패드를 위한 변수들
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Set to 0 once validation passes, which tells doNext to wipe all three arrays.
	 */
	private int xecureKeypadComplete = -1;
	/**
	 * Parallel arrays: index i across IDs, labels and max lengths describes one field. The same
	 * index is used in setXecureKeypadResult: 0 old, 1 new, 2 confirm.
	 */
	private final int[] xecureKeypadTextIds= {
			R.id.password_edittext,
			R.id.new_password_edittext,
			R.id.new_password_confirm_edittext};

	private final int[] xecureKeypadTextStrings = {
			R.string.password, 
			R.string.new_password, 
			R.string.new_password_confirm
	};

	// 각 EditText의 최대값(일단 150으로 동일하게 설정함)
	private final int[] xecureKeypadMaxLength = {
			150,
			150,
			150};
	
	/**
	 * Type and value indexes used to read the XDetailData. The default is type 0 with subject 7,
	 * issuer 4 and "to" key 6; renew mode switches to type 3 with 2, 3 and 4.
	 */
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;

	/**
	 * 액티비티 생성
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nh_crypto_xecure_smart_change_password2);
		// Renew mode is only entered on an exact "call_mode_renew" match; a null or different mode
		// uses the change-password path.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mCallMode = getIntent().getStringExtra( "call_mode_key" );
		if( mCallMode != null && mCallMode.equals( "call_mode_renew" ) )
		{
			XTopView aTopView = (XTopView)findViewById(R.id.top_view);
			aTopView.setSubject( getString(R.string.renew_certificate_window_title) );
			aTopView.setDescription( getString(R.string.renew_certificate_window_desc) );

			mDetailDataType = 3;
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 3;
			mDetailDataCertToKey = 4;
		}

		// 선택되어진 인증서 데이터를 얻는다.
		mSelectedData = new XDetailData( getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType );




		// 선택된 내려온 인증서 정보를 보여준다.
		ImageView aIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);

		// 인증서 아이콘 시간이임박한 인증서 아이콘 등으로 나타낸다.
		if( "0".equals( mSelectedData.getValue( 0 ) ) )
		 {
			// Value 0 shows the normal icon, 1 the time icon and 2 the end icon; any other value
			// leaves the layout's default image.
			aIcon.setImageResource( R.drawable.ctf_md );
		 }
		 else if( "1".equals( mSelectedData.getValue( 0 ) ) )
		 {
			aIcon.setImageResource( R.drawable.ctf_time_md );
		 }
		 else if( "2".equals( mSelectedData.getValue( 0 ) ) )
		 {
			aIcon.setImageResource( R.drawable.ctf_end_md );
		 }

		 aMainMsg.setText( mSelectedData.getValue( mDetailDataCertSubjectKey ) );

		// Each line shows the key's label, then " : ", then its value, using the index pair chosen
		// for the current mode.
		aSubMsg1.setText( mSelectedData.getKeyText( mDetailDataCertIssuerKey ) + " : " + mSelectedData.getValue( mDetailDataCertIssuerKey ) );
		aSubMsg2.setText( mSelectedData.getKeyText( mDetailDataCertToKey ) + " : " + mSelectedData.getValue( mDetailDataCertToKey ) );

		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onOKButtonClick( v );
			}
		});
	
		// Registers the three fields with the keypad helper; its results come back through
		// onActivityResult and this class's interface methods.
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
		
		
		final TextView header = (TextView) findViewById(R.id.nh_top_view);
		header.setText(R.string.cert_change_password);
		
		final View back = findViewById(R.id.btn_back); 
		View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				finish();
			}			
		};
		back.setOnClickListener(onClickListener);
	}

	/**
	 * OK 버튼을 눌렀을 경우의 이벤트
	 */
	private void onOKButtonClick( View v )
	{
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue( mDetailDataCertSubjectKey);
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
		TextView aOldPasswordTextView = (TextView)findViewById(R.id.password_edittext);
		// Clears earlier errors so lastErrMsg reflects only a failure from the verifyPassword call
		// below.
		mCoreUtil.resetError();

		// 기존 암호를 체크한다.
		if( mOldPassword == null || mOldPassword.length <= 0 )
		{
			aTopView.setDescription( getString( R.string.plugin_input_nothing ) );

			return;
		}
		else if( aCertMgr.verifyPassword( mMediaID, 14, mSelectedData.getValue( mDetailDataCertSubjectKey), mOldPassword ) != 0 )
		{
			// A nonzero verifyPassword result clears the stored old password and its field, so the
			// user must re-enter it.
			aTopView.setDescription( mCoreUtil.lastErrMsg() );
			
			mOldPassword = null;
			aOldPasswordTextView.setText("");
			
			mPasswordTryCount++;

			// The count goes 1, 2, 3 across wrong entries; the third finishes with
			// RESULT_PASSWD_FAIL, and lower counts just return for another try.
			if( mPasswordTryCount >= 3 )
			{
				this.setResult( RESULT_PASSWD_FAIL );
				finish();
			}

			return;
		}

		// 새로운 암호를 체크한다.
		if( mNewPassword == null || mNewPassword.length == 0 )
		{
			aTopView.setDescription( getString( R.string.plugin_input_nothing ) );

			return;
		}

		// 확인용 새로운 암호와 새로운 암호를 비교한다.
		boolean aIsNotSame = true;

		// A mismatch is assumed. It is only cleared when the confirmation is non-empty, has the
		// same length as the new password and matches it byte for byte.
		if( mNewPasswordConfirm != null && mNewPasswordConfirm.length != 0 )
		{
			if( mNewPassword.length == mNewPasswordConfirm.length )
			{
				aIsNotSame = false;

				for( int aIndex = 0; aIndex < mNewPassword.length; aIndex++ )
				{
					if( mNewPassword[aIndex] != mNewPasswordConfirm[aIndex] )
					{
						aIsNotSame = true;
						break;
					}
				}
			}
		}

		// The format is checked before the match result is used, so a format error is shown ahead
		// of a mismatch. Renew mode rejects codes 3, 4 and 5 from newCheckPasswordFormat; any
		// other code passes.
		if( mCallMode != null && mCallMode.equals( "call_mode_renew" ) )
		{
			switch( XUtil.newCheckPasswordFormat( mNewPassword ) )
			{
				case 3:
				{
					aTopView.setDescription( getString( R.string.newpassword_length_error ) );

					return;
				}
				case 4:
				{
					aTopView.setDescription( getString( R.string.newpassword_syntax_error ) );

					return;
				}
				case 5:
				{
					aTopView.setDescription( getString( R.string.newpassword_invalid_error ) );

					return;
				}
			}
		}
		else
		{
			// XecureSmart에서 지원하는 규칙인지 확인한다.
			switch( XUtil.checkPasswordFormat( mNewPassword ) )
			{
				// The normal path rejects codes 1 and 2 from checkPasswordFormat; any other code
				// passes.
				case 1:
				{
					aTopView.setDescription( getString( R.string.password_length_error ) );

					return;
				}
				case 2:
				{
					aTopView.setDescription( getString( R.string.password_syntax_error ) );

					return;
				}
			}
		}

		if( aIsNotSame )
		{
			aTopView.setDescription( getString( R.string.incorrect_confirm_password ) );

			return;
		}

		// Reaching here means every check passed.
		xecureKeypadComplete = 0;
		if( mCallMode != null && mCallMode.equals( "call_mode_renew" ) )
		{
			Intent aIntent = new Intent();
				// Clones go into the intent, so wiping the fields afterwards in doNext does not
				// touch the arrays handed back.
				aIntent.putExtra( mOldPasswordKey, mOldPassword.clone() );
				aIntent.putExtra( mNewPasswordKey, mNewPassword.clone() );
			this.setResult( RESULT_OK, aIntent );

			finish();
		}
		else
		{
			// This intent is never started; it only carries the result extra back to the caller,
			// where 1 means a password change.
			Intent aIntent = new Intent( this, XecureSmartCertMgrUser.class );
			int error = aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword );
			if(error == 0) {
				aIntent.putExtra( "xecure_smart_cert_mgr_result_key", 1 );
				this.setResult( RESULT_OK, aIntent );
				finish();
			}else {
				// On failure the result is 2 with no extra, and the list activity shows its
				// failure message.
				this.setResult( 2, aIntent );
			}
		}
		

		finish();
		
	}

	/**
	 * 종료 시 확인용 새로운 암호를 초기화한다.
	 */
	@Override
	public void finish()
	{
		// Only the confirmation is wiped here; onBackPressed wipes all three arrays.
		XUtil.resetByteArray( mNewPasswordConfirm );

		super.finish();
	}

	/**
	 * onBackPressed 이벤트
	 */
	@Override
	public void onBackPressed()
	{
		XUtil.resetByteArray( mOldPassword, mNewPassword, mNewPasswordConfirm );

		super.onBackPressed();
	}

	/**
	 * 보안키패드를 위한 리스너
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Keypad results with code 0 or MakeIndexError are only logged. Any other request or
		// result code is treated as input from the focused field. doNext runs after each branch
		// unless a field turns out empty.
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0 )
		{
			if(data != null)
			{
				String errMsg = "";

				Log.d("Error", errMsg);
			}
		}
		else if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == XKConstants.XKKeypadError.MakeIndexError )
		{
			String errMsg = "인덱스 생성에 실패하였습니다.";

			Log.d("Error", errMsg);
		}
		else
		{
			try
			{
				// getCurrentFocus may be null; the resulting NullPointerException is caught and
				// logged, and doNext still runs.
				if(getCurrentFocus().getId() == xecureKeypadTextIds[0])
				{	
					int aIndex = 0;

					// XKEditText를 찾는다.
					XKEditText aPassEditText = (XKEditText) findViewById( xecureKeypadTextIds[aIndex] );

					// XKEditText에 입력된 암호문이 있는지 확인한다.
					int mRealDataLength  = aPassEditText.getData().length(); 

					// 없을 경우 종료한다.
					if( mRealDataLength == 0 )
					{
						// An empty field keeps the previously stored array and returns before
						// doNext.
						return;
					}
					
					// The bytes come from String.getBytes with the platform charset, and
					// setXecureKeypadResult then stores its own clone.
					mOldPassword = new byte[mRealDataLength];

					// 있을 경우 byte 배열로 받아온다
					mOldPassword = aPassEditText.getData().getBytes(); //Xecure Key Pad에서 입력한 암호문을 byte Array로 가져옴.

					// XKeypad로부터 받아올 암호를 설정한다.
					setXecureKeypadResult( aIndex, mOldPassword );
				}
				else if(getCurrentFocus().getId() == xecureKeypadTextIds[1])
				{
					int aIndex = 1;
						
					// XKEditText를 찾는다.
					XKEditText aPassEditText = (XKEditText) findViewById( xecureKeypadTextIds[aIndex] );
					
					// XKEditText에 입력된 암호문이 있는지 확인한다.
					int mRealDataLength  = aPassEditText.getData().length(); 

					// 없을 경우 종료한다.
					if( mRealDataLength == 0 )
					{
						return;
					}
			
					// Same flow as the old-password field, filling the new-password slot at index
					// 1.
					mNewPassword = new byte[mRealDataLength];

					// 있을 경우 byte 배열로 받아온다
					mNewPassword = aPassEditText.getData().getBytes(); //Xecure Key Pad에서 입력한 암호문을 byte Array로 가져옴.
					
					// XKeypad로부터 받아올 암호를 설정한다.
					setXecureKeypadResult( aIndex, mNewPassword );
				}
				else if(getCurrentFocus().getId() == xecureKeypadTextIds[2])
				{
					int aIndex = 2;
						
					// XKEditText를 찾는다.
					XKEditText aPassEditText = (XKEditText) findViewById( xecureKeypadTextIds[aIndex] );
					
					// XKEditText에 입력된 암호문이 있는지 확인한다.
					int mRealDataLength  = aPassEditText.getData().length(); 

					// 없을 경우 종료한다.
					if( mRealDataLength == 0 )
					{
						return;
					}
			
					// Same flow again for the confirmation at index 2.
					mNewPasswordConfirm = new byte[mRealDataLength];

					// 있을 경우 byte 배열로 받아온다
					mNewPasswordConfirm = aPassEditText.getData().getBytes(); //Xecure Key Pad에서 입력한 암호문을 byte Array로 가져옴.

					// XKeypad로부터 받아올 암호를 설정한다.
					setXecureKeypadResult( aIndex, mNewPasswordConfirm );
				}
			} 
			catch (NullPointerException e)
			{
				Log.d("XecureSmart", "NullPointer Exception");
			}
			catch (ArrayIndexOutOfBoundsException e)
			{	    	
				Log.d("XecureSmart", "Array is out of Bounds");    
			}
			catch (Exception e)
			{
				Log.d("XecureSmart", "Unknown Exception");
			}

		}

		doNext();
	}
	
	/**
	 * XecureKeypadResultInterface 인터페이스 구현
	 */
	@Override
	public void setXecureKeypadResult( int index, byte[] result )
	{
		// A null result keeps the previous value, and an index outside 0 to 2 is ignored; the
		// stored copy is a clone, independent of the caller's array.
		switch( index )
		{
			case 0:
			{
				if( result != null )
				{
					mOldPassword = (byte[])result.clone();
				}
				
				break;
			}
			case 1:
			{
				if( result != null )
				{
					mNewPassword = (byte[])result.clone();
				}
				
				break;
			}
			case 2:
			{
				if( result != null )
				{
					mNewPasswordConfirm = (byte[])result.clone();
				}
				
				break;
			}
		}
	}
	
	/**
	 * XecureKeypadResultInterface 인터페이스 구현
	 */
	@Override
	public void doNext()
	{
		// Submits automatically once the helper reports all three arrays non-empty; the view
		// argument is not used by onOKButtonClick.
		if( xecureKeypadUtil.isResultsNotEmpty( mOldPassword, mNewPassword, mNewPasswordConfirm ) )
		{
			onOKButtonClick( null );
		}

		// Wipes all three arrays only when the submit above passed validation; after a failed
		// check they keep their contents for the next try.
		if( xecureKeypadComplete == 0 )
		{
			XUtil.resetByteArray( mOldPassword, mNewPassword, mNewPasswordConfirm );
		}
	}
	
}
