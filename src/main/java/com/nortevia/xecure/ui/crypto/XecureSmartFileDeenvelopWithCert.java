/*
 * Reads the enveloped file as hex and has the core open it with the certificate named by
 * media_id_key and subject_dn_key under password_key. The plain bytes go to the output file, and
 * "result_key" is 0 or -1.
 */
package com.nortevia.xecure.ui.crypto;

import android.content.Intent;

import com.nortevia.XSXKXCS_Sample.R;

/** Decrypts a certificate-enveloped file with the chosen certificate's key. */
public class XecureSmartFileDeenvelopWithCert extends XecureSmartFileEnvelopWithPasswd {
	@Override
	protected int progressText() {
		return R.string.file_deenvelope_progress;
	}

	@Override
	protected void work(Intent pResult) {
		pResult.putExtra("result_key", writePlain(mSignEnvelopMgr.deEnvelopeDataWithCert(readEnvelope(mInFilePath),
				mIntent.getIntExtra("media_id_key", -1), mIntent.getStringExtra("subject_dn_key"),
				mIntent.getByteArrayExtra("password_key"))));
	}
}
