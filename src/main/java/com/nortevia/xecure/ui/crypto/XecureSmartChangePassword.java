/*
 * Takes the current password and a new password for one certificate. It then either changes the
 * password through CertMgr or, in renew mode, returns both passwords to the caller. The caller
 * supplies the media ID, the certificate's string array and an optional call_mode_key; the value
 * call_mode_renew changes the title, the format rules and the index layout used to read
 * XDetailData. onOKButtonClick verifies the old password, counts failures, and then checks the
 * format and the confirmation. Each failed check shows its message in the top view and leaves the
 * screen open.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

/**
 * 사용자 인증서 비밀번호 변경창. 갱신창으로도 사용됨.
 */
public class XecureSmartChangePassword extends Activity {
  /**
   * Equals 2, so it differs from RESULT_OK (-1) and RESULT_CANCELED (0). It is returned after
   * three wrong passwords or a failed change.
   */
  public static final int RESULT_PASSWD_FAIL = 2;

  public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
  public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";

  public static final String mRandomValueKey = "sign_cert_password_random_value_key";
  public static final String mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
  public static final String mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";
  /**
   * In renew mode both passwords are returned as byte arrays from String.getBytes, in the platform
   * default charset. After a normal change, mNewPasswordKey carries a String.
   */
  public static final String mOldPasswordKey = "old_cert_password_password_key";
  public static final String mNewPasswordKey = "sign_cert_password_password_key";

  public static final int mXecureSmartChangePasswordID = 78000;

  private int mMediaID;
  private XDetailData mSelectedData;
  /**
   * Counts wrong old passwords in this activity instance; the third one ends the screen.
   */
  private int mPasswordTryCount = 0;
  private XCoreUtil mCoreUtil = new XCoreUtil();

  private String mOldPassword;
  private String mNewPassword;
  private String mNewPasswordConfirm;

  private String mCallMode;

  /**
   * Normal mode reads type 0 with the subject, issuer and To keys at 7, 4 and 6. Renew mode
   * switches to type 3 with 2, 3 and 4.
   */
  private int mDetailDataType = 0;
  private int mDetailDataCertSubjectKey = 7;
  private int mDetailDataCertIssuerKey = 4;
  private int mDetailDataCertToKey = 6;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crypto_xecure_smart_change_password);

    // 매체아이디 가져오기
    mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);

    // Must run before the XDetailData is built, because renew mode changes the type and indices it
    // is read with.
    mCallMode = getIntent().getStringExtra("call_mode_key");
    if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
      XTopView aTopView = (XTopView) findViewById(R.id.top_view);
      aTopView.setSubject(getString(R.string.renew_certificate_window_title));
      aTopView.setDescription(getString(R.string.renew_certificate_window_desc));

      mDetailDataType = 3;
      mDetailDataCertSubjectKey = 2;
      mDetailDataCertIssuerKey = 3;
      mDetailDataCertToKey = 4;

      TextView aAlertTextView = (TextView) findViewById(R.id.new_password_check_alert_textview);
      aAlertTextView.setVisibility(View.VISIBLE);
    }

    // 선택된 인증서 정보 가져오기
    mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

    // 각각의 뷰의 밸류들을 설정한다.
    ImageView aIcon = (ImageView) findViewById(R.id.icon);
    TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
    TextView aSubMsg1 = (TextView) findViewById(R.id.sub_msg1);
    TextView aSubMsg2 = (TextView) findViewById(R.id.sub_msg2);
    // Any state value other than "0", "1" or "2" leaves the icon set in the layout.
    if ("0".equals(mSelectedData.getValue(0))) // 정상
      aIcon.setImageResource(R.drawable.cert_state_normal);
    else if ("1".equals(mSelectedData.getValue(0))) // 갱신필요
      aIcon.setImageResource(R.drawable.cert_state_update);
    else if ("2".equals(mSelectedData.getValue(0))) // 폐지
      aIcon.setImageResource(R.drawable.cert_state_revoke);

    aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
    aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : "
        + mSelectedData.getValue(mDetailDataCertIssuerKey));
    aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : "
        + mSelectedData.getValue(mDetailDataCertToKey));

    // 각각의 버튼에 대해 OnClick를 등록
    Button aOKButton = (Button) findViewById(R.id.top_right_button);

    aOKButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onOKButtonClick(v);
      }
    });
  }

  /**
   * An empty old password only shows a prompt. A wrong one clears its field and counts as one
   * failure. Otherwise the new password must be non-empty, pass the mode's format check and match
   * the confirmation before anything is returned or changed.
   */
  private void onOKButtonClick(View v) {
    CertMgr aCertMgr = CertMgr.getInstance();
    XTopView aTopView = (XTopView) findViewById(R.id.top_view);
    TextView aOldPasswordTextView = (TextView) findViewById(R.id.password_edittext);
    TextView aNewPasswordTextView = (TextView) findViewById(R.id.new_password_edittext);
    TextView aNewPasswordConfirmTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);

    String aSubjectDN = mSelectedData.getValue(mDetailDataCertSubjectKey);
    mOldPassword = aOldPasswordTextView.getText().toString();
    mNewPassword = aNewPasswordTextView.getText().toString();
    mNewPasswordConfirm = aNewPasswordConfirmTextView.getText().toString();

    // Resets the error state before verifyPassword, whose failure message is read back through
    // lastErrMsg.
    mCoreUtil.resetError();

    if (mOldPassword.length() > 0) {
      if (aCertMgr.verifyPassword(mMediaID, 14, mSelectedData
          .getValue(mDetailDataCertSubjectKey), mOldPassword) != 0) {
        aTopView.setDescription(mCoreUtil.lastErrMsg());
        mOldPassword = "";
        aOldPasswordTextView.setText("");

        mPasswordTryCount++;
        // Only the third failure sets RESULT_PASSWD_FAIL and finishes; the first two just show the
        // error.
        if (mPasswordTryCount >= 3) {
          setResult(RESULT_PASSWD_FAIL);
          finish();
        }
      } else {
        if (mNewPassword.length() == 0) {
          aTopView.setDescription(getString(R.string.plugin_input_nothing));
        } else {

          if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
            // In renew mode, returns 3, 4 and 5 block the change and any other return passes.
            switch (XUtil.newCheckPasswordFormat(mNewPassword)) {
              case 3:
                aTopView.setDescription(getString(R.string.newpassword_length_error));
                return;
              case 4:
                aTopView.setDescription(getString(R.string.newpassword_syntax_error));
                return;
              case 5:
                aTopView.setDescription(getString(R.string.newpassword_invalid_error));
                return;
            }
          } else {
            // In normal mode, returns 1 and 2 block the change and other values pass.
            switch (XUtil.checkPasswordFormat(mNewPassword)) {
              case 1:
                aTopView.setDescription(getString(R.string.password_length_error));
                return;
              case 2:
                aTopView.setDescription(getString(R.string.password_syntax_error));
                return;
            }
          }

          // An exact, case-sensitive comparison, so a trailing space makes it fail.
          if (!mNewPassword.equals(mNewPasswordConfirm))
            aTopView.setDescription(getString(R.string.incorrect_confirm_password));
          else {
            if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
              // Renew mode doesn't call CertMgr; the caller gets both passwords and does the rest.
              Intent aIntent = new Intent();
              aIntent.putExtra(mOldPasswordKey, mOldPassword.getBytes());
              aIntent.putExtra(mNewPasswordKey, mNewPassword.getBytes());

              setResult(Activity.RESULT_OK, aIntent);
              finish();
            } else {
              // Serves only as result data; XecureSmartCertMgrUser reads code 1 from it and
              // reloads its list.
              Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);

              int error = aCertMgr.changePassword(mMediaID, aSubjectDN, mOldPassword, mNewPassword);
              if (error == 0) {
                aIntent.putExtra(XecureSmartCertMgrUser.mOperationResultKey,
                    1);
                aIntent.putExtra(mNewPasswordKey, mNewPassword);

                setResult(Activity.RESULT_OK, aIntent);
                finish();
              } else {
                setResult(RESULT_PASSWD_FAIL, aIntent);
              }
            }
            // Reached on every path past the confirmation check, so a failed change also closes
            // the screen with RESULT_PASSWD_FAIL.
            finish();
          }
        }
      }
    } else {
      aTopView.setDescription(getString(R.string.plugin_input_nothing));
    }
  }
}
