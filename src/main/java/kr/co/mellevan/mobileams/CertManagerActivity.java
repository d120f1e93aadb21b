/*
 * Menu screen for certificates that wires four buttons to one click handler. Depending on the
 * button, it opens the import screen, opens the user certificate list in delete or change-password
 * mode, or closes itself. The list screen learns its mode only from the two Y/N extras that
 * startCertList puts on the intent.
 */
package kr.co.mellevan.mobileams;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.co.mellevan.mobileams.base.BaseActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrCopyWithXCSActivity;
import kr.co.mellevan.mobileams.xecure.XecureSmartCertMgrUserActivity;

/**
 * 인증서 관리 화면 (메뉴 APP100)
 * 인증서 가져오기(PC), 인증서 삭제, 인증서 암호 변경
 */
public class CertManagerActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cert_manager);

		((TextView) findViewById(R.id.nh_top_view)).setText(R.string.cert_manager);
		// All four buttons share this activity as their listener, so onClick tells them apart by
		// view id.
		findViewById(R.id.btn_cert_import).setOnClickListener(this);
		findViewById(R.id.btn_cert_remove).setOnClickListener(this);
		findViewById(R.id.btn_cert_change_password).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cert_import:
			startActivity(new Intent(this, XecureSmartCertMgrCopyWithXCSActivity.class));
			break;

		case R.id.btn_cert_remove:
			// Delete mode sets remove_yn to Y and change_password_yn to N; the next case swaps the
			// two.
			startCertList("Y", "N");
			break;

		case R.id.btn_cert_change_password:
			startCertList("N", "Y");
			break;

		case R.id.btn_back:
			finish();
			break;
		}
	}

	/** Opens the user certificate list in delete or change-password mode. */
	private void startCertList(String removeYn, String changePasswordYn) {
		Intent intent = new Intent(this, XecureSmartCertMgrUserActivity.class);
		intent.putExtra("remove_yn", removeYn);
		intent.putExtra("change_password_yn", changePasswordYn);
		startActivity(intent);
	}
}
