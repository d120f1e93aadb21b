/*
 * Lets the user change the software token PIN, and offers to reinitialize the token first if its
 * PIN is already locked. The OK handler logs in with the old PIN through CoreWrapper.loginPKCS11
 * and counts failures; the third failure locks the token PIN. After a successful login it checks
 * the new PIN and its confirmation, then calls changeSoftwareTokenPIN. The caller receives
 * RESULT_OK on success, 2 if the change call fails, and RESULT_CANCELED when the user declines
 * initialization or the PIN gets locked.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

public class PKCS11PasswordChange extends Activity {

	public static final int mPKCS11PasswordChangeID = 100000;

	/**
	 * Counts failed logins for this activity instance. A successful login does not reset it, so
	 * failures add up across attempts until the activity is recreated.
	 */
	private int	mPasswordTryCount = 0;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pkcs11_change_password);

		
		// The OK button sits in the top bar of the layout, not in the form body.
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		//토큰 PIN이 locked되었는지 확인하고, locked되었다면 초기화 여부를 묻는다.
		if (XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
			// Kept so the nested listener can build the follow-up dialog, because inside the
			// anonymous listener `this` is the listener itself.
			final Activity change = this;
			new AlertDialog.Builder(this)
					.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// initSoftwareToken returns 0 on success, and any other value
									// is reported as a failure. Either way the activity stays
									// open, so the user can go on to change the PIN.
									int aResult = XCoreUtil.getInstance().initSoftwareToken();
									String aMessage;
									if (aResult == 0) {
										aMessage = getString(R.string.pkcs11_initialized);
									} else {
										aMessage = getString(R.string.pkcs11_init_failed);									
									}
									// This dialog's OK only dismisses it and does not finish the
									// activity.
									new AlertDialog.Builder(change)
											.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
											.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											})
											.setMessage(aMessage).show();
								}
							})
					.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining initialization closes the screen and reports a
									// cancellation.
									PKCS11PasswordChange.this.setResult(Activity.RESULT_CANCELED);
									PKCS11PasswordChange.this.finish();
								}

							})
					.setMessage(getString(R.string.pkcs11_token_is_locked)).show();
		}
	}
	
	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		TextView aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);

		String aOldPassword = aOldPasswordTextView.getText().toString();

		// If the old PIN is empty, no login is tried and the "nothing entered" message is shown
		// from the else branch below.
		if (aOldPassword.length() > 0) {
			// Logs in to the token with a fixed label and the old PIN; any nonzero result counts
			// as a failed login.
			int result = CoreWrapper.loginPKCS11("Nortevia PKCS#11", aOldPassword);

			if(result != 0) {
				// 3회 실패하면 토큰 PIN을 잠근다.
				if(++mPasswordTryCount == 3){
					XCoreUtil.getInstance().lockSoftwareTokenPIN();
					new AlertDialog.Builder(this)
					.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PKCS11PasswordChange.this.setResult(Activity.RESULT_CANCELED);
							PKCS11PasswordChange.this.finish();
						}
					}).setMessage(R.string.pkcs11_will_be_locked).show();
					// Returns early so the incorrect-password message and field clearing are
					// skipped, and the user can only confirm the dialog, which finishes the
					// activity.
					return;
				}
				aTopView.setDescription(getString( R.string.pkcs11_incorrect_password));
				// Clears the old PIN field so the user can type it again.
				aOldPasswordTextView.setText("");
			} else {
				TextView aNewPasswordTextView = (TextView) findViewById(R.id.new_password_edittext);
				TextView aNewPasswordConfirmTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);
				
				String	aNewPassword = aNewPasswordTextView.getText().toString();
				String	aNewPasswordConfirm = aNewPasswordConfirmTextView.getText().toString();

				if( aNewPassword.length() == 0 ) {
					aTopView.setDescription(getString( R.string.plugin_input_nothing));
				}
				else
				{
					// Any status other than 1 or 2 counts as a valid format and moves on to the
					// confirmation check.
					int	aCheckPasswordStatus = XUtil.checkPasswordFormat(aNewPassword);
					if( aCheckPasswordStatus == 1 )
					{ //비밀번호 글자수
						aTopView.setDescription(getString( R.string.password_length_error));
					}
					else if( aCheckPasswordStatus == 2 )
					{ //비밀번호에 허용되지 않은 글자가 있는 경우
						aTopView.setDescription(getString( R.string.password_syntax_error));
					}
					else if( !aNewPassword.equals(aNewPasswordConfirm) )
					{ //새로운 비밀번호, 새 비밀번호 확인 값이 일치하는지
						aTopView.setDescription(getString( R.string.incorrect_confirm_password));
					}
					else
					{ //검사를 모두 통과했으면 비밀번호 변경
						// On failure the result code is 2, not RESULT_CANCELED, so the caller can
						// tell a failed change from a cancelled screen.
						if (CoreWrapper.changeSoftwareTokenPIN(aOldPassword, aNewPassword) == 0) {
							setResult(Activity.RESULT_OK);    
						} else {
							setResult(2);
						}
						// The restart dialog appears for both outcomes, and the result set above
						// reaches the caller only when OK finishes the activity.
						new AlertDialog.Builder(this)
						.setMessage(R.string.restart_program)
						.setPositiveButton(getString(R.string.xecure_smart_cert_mgr_confirm_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PKCS11PasswordChange.this.finish();
							}
						})
						.show();	
					}
				}
			}
		}
		else
		{
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
		}
	}
}
