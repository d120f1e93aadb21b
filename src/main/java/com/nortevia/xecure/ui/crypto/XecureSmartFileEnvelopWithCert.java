/*
 * Encrypts the file's Base64 content to the certificates listed in media_id_list_key and
 * subject_dn_list_key; writeEnvelope adds the file name and gives "result_key".
 */
package com.nortevia.xecure.ui.crypto;

import android.content.Intent;

/** Encrypts a file to stored certificates (media_id_list_key, subject_dn_list_key). */
public class XecureSmartFileEnvelopWithCert extends XecureSmartFileEnvelopWithPasswd {
	@Override
	protected void work(Intent pResult) {
		String aEnvelope = mSignEnvelopMgr.envelopeDataWithCert(readBase64(mInFilePath), 1,
				mIntent.getStringExtra("media_id_list_key"), mIntent.getStringExtra("subject_dn_list_key"));
		pResult.putExtra("result_key", writeEnvelope(aEnvelope));
	}
}
