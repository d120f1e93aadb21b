package com.nortevia.xecure.ui.crypto;

import android.content.Intent;

import com.nortevia.XSXKXCS_Sample.R;

import java.io.File;

/**
 * Signs a file (its bytes in Base64 as the signed content) and writes the signed data to
 * out_dir_key as "<name>.sig"; "result_key" is that path, or "" on failure.
 */
public class XecureSmartFileSign extends XecureSmartFileEnvelopWithPasswd {
	@Override
	protected int progressText() {
		return R.string.file_sign_progress_make_digest;
	}

	@Override
	protected void work(Intent pResult) {
		String aSigned = mSignEnvelopMgr.signDataCMS(mIntent.getLongExtra("session_id_key", 0),
				mIntent.getStringExtra("xaddr_key"), mIntent.getIntExtra("media_id_key", -1),
				mIntent.getStringExtra("subject_dn_key"), mIntent.getByteArrayExtra("password_key"),
				readBase64(mInFilePath), 14, mIntent.getIntExtra("sign_option_key", 0));
		String aOutPath = new File(mIntent.getStringExtra("out_dir_key"), new File(mInFilePath).getName() + ".sig").getPath();
		boolean aDone = aSigned != null && aSigned.length() > 0 && writeFile(aOutPath, aSigned.getBytes()) == 0;
		pResult.putExtra("result_key", aDone ? aOutPath : "");
	}
}
