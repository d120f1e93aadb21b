package com.dalvaza;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES on single 16-byte blocks (no chaining, no padding). */
public class KeyedBlockCipher {
	private Cipher mCipher;

	public void init(byte[] key) {
		try {
			mCipher = Cipher.getInstance("AES/ECB/NoPadding");
			mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Decrypts len bytes of in (whole blocks) under key into out. */
	public void decryptBlock(byte[] key, byte[] in, int len, byte[] out) throws GeneralSecurityException {
		mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		mCipher.doFinal(in, 0, len, out, 0);
	}
}
