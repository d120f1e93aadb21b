package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.SignEnvelopMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Blocker progress screen that encrypts a file under a password (extras session_id_key,
 * infile_path_key, outfile_path_key, password_key) and answers "result_key" 0 or -1. The other
 * file screens are variants of it: they override work() and, if needed, the progress text.
 * An enveloped file is the CMS EnvelopedData (DER) of the file's bytes in Base64, with the original
 * file name as its unprotected attribute friendlyName, as XSFileEnvelope reads it.
 */
public class XecureSmartFileEnvelopWithPasswd extends Activity {
	protected BlockerActivityResult mBlockerParam;
	protected Intent mIntent;
	protected SignEnvelopMgr mSignEnvelopMgr = new SignEnvelopMgr();
	protected XCoreUtil mCoreUtil = new XCoreUtil();
	protected String mInFilePath;
	protected String mOutFilePath;
	private volatile boolean mCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);
		mIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, mIntent);
		mInFilePath = mIntent.getStringExtra("infile_path_key");
		mOutFilePath = mIntent.getStringExtra("outfile_path_key");
		((TextView) findViewById(R.id.file_progress_name)).setText(new File(String.valueOf(mInFilePath)).getName());
		((TextView) findViewById(R.id.file_progress_msg)).setText(progressText());
		((ProgressBar) findViewById(R.id.file_progress_bar)).setIndeterminate(true);
		findViewById(R.id.file_progress_cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCanceled = true;
				onCancel();
				mCoreUtil.setError(10000011);
				finish();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				final Intent aResult = new Intent();
				work(aResult);
				runOnUiThread(new Runnable() {
					public void run() {
						if (mCanceled)
							return;
						mBlockerParam.setBlockerResult(RESULT_OK, aResult);
						finish();
					}
				});
			}
		}).start();
	}

	protected int progressText() {
		return R.string.file_envelope_progress;
	}

	protected void onCancel() {
	}

	/** Runs on a worker thread; puts "result_key" into pResult. */
	protected void work(Intent pResult) {
		String aEnvelope = mSignEnvelopMgr.envelopeDataWithPasswd(readBase64(mInFilePath), 2,
				mIntent.getByteArrayExtra("password_key"));
		pResult.putExtra("result_key", writeEnvelope(aEnvelope));
	}

	/** The file's bytes in Base64, or "" when it cannot be read. */
	protected String readBase64(String pPath) {
		try {
			return Base64.encodeToString(readFile(pPath), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	protected static byte[] readFile(String pPath) throws IOException {
		InputStream aIn = new FileInputStream(pPath);
		try {
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			byte[] aBuffer = new byte[8192];
			for (int n; (n = aIn.read(aBuffer)) > 0;)
				aOut.write(aBuffer, 0, n);
			return aOut.toByteArray();
		} finally {
			aIn.close();
		}
	}

	protected static int writeFile(String pPath, byte[] pData) {
		try {
			FileOutputStream aOut = new FileOutputStream(pPath);
			try {
				aOut.write(pData);
			} finally {
				aOut.close();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Writes the enveloped file from the core's envelope text (hex), naming the original file; 0 or -1. */
	protected int writeEnvelope(String pEnvelope) {
		if (pEnvelope == null || pEnvelope.length() == 0)
			return -1;
		try {
			ContentInfo aInfo = new CMSEnvelopedData(Hex.decode(pEnvelope)).toASN1Structure();
			EnvelopedData aData = EnvelopedData.getInstance(aInfo.getContent());
			Attribute aName = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
					new DERSet(new DERBMPString(new File(mInFilePath).getName())));
			aData = new EnvelopedData(aData.getOriginatorInfo(), aData.getRecipientInfos(),
					aData.getEncryptedContentInfo(), (ASN1Set) new DERSet(aName));
			return writeFile(mOutFilePath, new ContentInfo(aInfo.getContentType(), aData).getEncoded());
		} catch (Exception e) {
			return -1;
		}
	}

	/** The enveloped file as the core's envelope text (hex), or "". */
	protected static String readEnvelope(String pPath) {
		try {
			return Hex.toHexString(readFile(pPath));
		} catch (IOException e) {
			return "";
		}
	}

	/** Writes the decrypted Base64 content to the output file; 0 or -1. */
	protected int writePlain(String pBase64) {
		if (pBase64 == null || pBase64.length() == 0)
			return -1;
		try {
			return writeFile(mOutFilePath, Base64.decode(pBase64, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
