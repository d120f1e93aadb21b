/*
 * Shows and edits certificate settings. onCreate binds two toggle buttons and a storage radio
 * group, attaches the listeners, and then loads the current values through getConfigs. Each toggle
 * writes 1 or 0 through ConfigMgr as soon as it is clicked. The radio group sets exactly one of
 * the three static EnvironmentConfig storage flags, which XecureSmartCertMgrUser reads in its
 * onCreate. Two further buttons open a PKCS11 password-change activity and a dialog for the
 * external storage path.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;

/**
 * 공인인증서 설정 관리
 */
public class XecureSmartConfig extends Activity implements
RadioGroup.OnCheckedChangeListener {
  public static final int mXecureSmartConfigID = 70300;

  private ConfigMgr mConfigMgr;

  private ToggleButton mVerifyCertDestroyConfigBtn;
  private ToggleButton mConnectUsingProxyConfigBtn;
  private RadioGroup mMediaSelectorRadioGroup;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.crypto_xecure_smart_config);

    mConfigMgr = new ConfigMgr();

    // private 멤버변수로 설정. 나중에 참조 쉽게.
    mVerifyCertDestroyConfigBtn = (ToggleButton) findViewById(R.id.verify_cert_destroy_config_btn);
    mConnectUsingProxyConfigBtn = (ToggleButton) findViewById(R.id.connect_using_proxy_config_btn);
    mMediaSelectorRadioGroup = (RadioGroup) findViewById(R.id.media_use_selector);
    // The listener is attached before getConfigs runs, so the first check() there also passes
    // through onCheckedChanged and rewrites the flags to the state they already hold.
    mMediaSelectorRadioGroup.setOnCheckedChangeListener(this);

    // 버튼 리스너들 등록. 이 함수에서 각각의 버튼에 OnClickListener를 등록시켜 준다.
    addListenerToImgBtn();

    findViewById(R.id.change_pkcs11_password_btn).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            startPKCS11PasswordChangeActivity();
          }
        });

    findViewById(R.id.change_sdcard_path_btn).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            changeExternalPath();
          }
        });

    // 설정들을 불러오고 체크
    getConfigs();
  }

  /**
   * The dialog is filled with the current external path, or "/sdcard" when that path is empty. OK
   * stores the typed text as it is and then calls getMediaList. Cancel leaves the path unchanged.
   */
  private void changeExternalPath() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.text_input_dialog);
    dialog.setTitle("SDCARD 경로를 입력하십시오");
    final TextView text = (TextView) dialog.findViewById(R.id.edittext);
    String path = XCoreUtil.getInstance().getExternalPath();
    if (path.length() == 0)
      path = "/sdcard";
    text.setText(path);
    
    dialog.findViewById(R.id.ok_btn).setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View v) {
            XCoreUtil.getInstance().setExternalPath(text.getText().toString());
            
            // Called right after the path is set; the returned list is discarded.
            CertMgr.getInstance().getMediaList(100, 
                0, 1);
            
            dialog.dismiss();
          }
        });
    dialog.findViewById(R.id.cancel_btn).setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View v) {
            dialog.cancel();
          }
        });
    dialog.show();
  }

  private void startPKCS11PasswordChangeActivity() {
    // Started for a result with request code 100000, but this class defines no onActivityResult,
    // so the result is not read.
    startActivityForResult(new Intent(this, PKCS11PasswordChange.class),
        100000);
  }

  /**
   * 각 컨트롤에 함수 및 변수 연결.
   */
  private void addListenerToImgBtn() {
    // 버튼에 대해 각각 onClick 설정
    mVerifyCertDestroyConfigBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onVerifyCertDestroyConfigBtnClick(v);
      }
    });

    mConnectUsingProxyConfigBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onConnectUsingProxyBtnClick(v);
      }
    });

  }

  /**
   * A checked toggle stores 1 and an unchecked one 0, the same encoding getConfigs compares
   * against with == 1.
   */
  private void onVerifyCertDestroyConfigBtnClick(View v) {
    mConfigMgr
        .setValidChkMode(((ToggleButton) v).isChecked() ? 1
            : 0);
  }

  private void onConnectUsingProxyBtnClick(View v) {
    mConfigMgr.setProxyUsage(((ToggleButton) v).isChecked() ? 1
        : 0);
  }

  /**
   * 각각의 컨트롤에 설정값을 읽어들여 반영한다.
   */
  private void getConfigs() {
    // 멤버변수로서 등록된 컨트롤들에 값 설정.
    mVerifyCertDestroyConfigBtn.setChecked(mConfigMgr.getValidChkMode() == 1);
    mConnectUsingProxyConfigBtn.setChecked(mConfigMgr.getProxyUsage() == 1);
    // The SD card flag takes priority over the others. If no flag is set, check() is never called
    // and the group shows the layout's initial state.
    if (EnvironmentConfig.mSDCardOnlyUse) {
      mMediaSelectorRadioGroup.check(R.id.select_sdcard);
    } else if (EnvironmentConfig.mAppDataOnlyUse) {
      mMediaSelectorRadioGroup.check(R.id.select_appdata);
    } else if (EnvironmentConfig.mSDCardAppDataUse) {
      mMediaSelectorRadioGroup.check(R.id.select_appdata_sdcard);
    }
  }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the storage group is handled here. An id outside the three buttons, including -1
		// after clearCheck, leaves the flags as they were.
		if (group == mMediaSelectorRadioGroup) {
			if (checkedId == R.id.select_sdcard) {
				EnvironmentConfig.mSDCardOnlyUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			} else if (checkedId == R.id.select_appdata) {
				EnvironmentConfig.mAppDataOnlyUse = true;
				EnvironmentConfig.mSDCardOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			} else if (checkedId == R.id.select_appdata_sdcard) {
				EnvironmentConfig.mSDCardAppDataUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardOnlyUse = false;
			}
		}
	}

}
