package com.nortevia.xecure.ui.crypto;

import android.content.Intent;

import java.io.IOException;

/** Encrypts a file to a PEM certificate given as text (pem_data_key) or as a file (pem_file_key). */
public class XecureSmartFileEnvelopWithPEM extends XecureSmartFileEnvelopWithPasswd {
	@Override
	protected void work(Intent pResult) {
		String aPem = mIntent.getStringExtra("pem_data_key");
		String aPemFile = mIntent.getStringExtra("pem_file_key");
		if ((aPem == null || aPem.length() == 0) && aPemFile != null && aPemFile.length() > 0) {
			try {
				aPem = new String(readFile(aPemFile));
			} catch (IOException e) {
				aPem = "";
			}
		}
		pResult.putExtra("result_key", writeEnvelope(mSignEnvelopMgr.envelopeDataWithPEM(readBase64(mInFilePath), 1, aPem)));
	}
}
