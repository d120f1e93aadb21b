/*
 * Defines the contract for an object that holds a cipher, a MAC and a secret key for each.
 * Subclasses fill the four protected fields through one of three init methods: from ready-made
 * keys, from a password and a cost, or from raw key bytes. The fields stay null until one of these
 * runs. getCost reports the cost that produced the keys.
 */
package com.quarira.transkey.keyderivation;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeySetup {
	/**
	 * Set by every init method in the subclasses shown, together with the matching key field
	 * below.
	 */
	protected Mac mac;
	protected SecretKeySpec macKey;
	protected Cipher cipher;
	protected SecretKeySpec cipherKey;

	public abstract void initFromKeys(SecretKeySpec cipherKey,
			SecretKeySpec macKey) throws NoSuchAlgorithmException,
			InvalidKeySpecException, UnsupportedEncodingException,
			GeneralSecurityException;

	public abstract void initFromPassword(String derivationPassword, int cost)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract void initFromBytes(byte[] keyData)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			UnsupportedEncodingException, GeneralSecurityException;

	public abstract int getKeyLength();

	public abstract boolean isSupported();

	public abstract String getAlgorithmName();

	public abstract KeySetup newInstance();

	public abstract int getCost();
}
