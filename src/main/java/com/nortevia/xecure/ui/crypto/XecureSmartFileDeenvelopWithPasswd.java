/*
 * Follows the certificate variant but opens the file with password_key alone: the file is read as
 * hex, the core returns Base64, and writePlain decodes that into the output file.
 */
package com.nortevia.xecure.ui.crypto;

import android.content.Intent;

import com.nortevia.XSXKXCS_Sample.R;

/** Decrypts a password-enveloped file into outfile_path_key; "result_key" 0 or -1. */
public class XecureSmartFileDeenvelopWithPasswd extends XecureSmartFileEnvelopWithPasswd {
	@Override
	protected int progressText() {
		return R.string.file_deenvelope_progress;
	}

	@Override
	protected void work(Intent pResult) {
		pResult.putExtra("result_key", writePlain(mSignEnvelopMgr.deEnvelopeDataWithPasswd(
				readEnvelope(mInFilePath), mIntent.getByteArrayExtra("password_key"))));
	}
}
