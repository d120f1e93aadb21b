package com.dalvaza;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES on single 16-byte blocks (no chaining, no padding). */
public class KeyedBlockCipher {
	private Cipher cipher;

	public void init(byte[] key) {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Decrypts len bytes of in (whole blocks) under key into out. */
	public void decryptBlock(byte[] key, byte[] in, int len, byte[] out) throws GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		cipher.doFinal(in, 0, len, out, 0);
	}
}
