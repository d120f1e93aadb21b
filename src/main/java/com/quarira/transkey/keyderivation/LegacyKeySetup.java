/*
 * Builds a 256-bit cipher key and a 256-bit MAC key, together with the matching Cipher and Mac
 * objects. initFromPassword derives each key in its own PBKDF2 run through deriveKey, with the
 * same password and cost but each key's own salt getter. The other two init methods take keys that
 * already exist and set cost back to -1. Subclasses change algorithms, salts or key sizes by
 * overriding the protected getters.
 */
package com.quarira.transkey.keyderivation;

import com.quarira.transkey.StringDecoderB;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Legacy key set up
 * 
 * Set up key for encryption\decryption and MAC operations:
 * <ul>
 * <li>Initialization {@link javax.crypto.spec.SecretKeySpec secret key} for
 * encryption operation</li>
 * <li>Instance of {@link javax.crypto.Cipher encryption algorithm} for
 * encrypting</li>
 * <li>Initialization {@link javax.crypto.spec.SecretKeySpec secret key} for MAC
 * operation</li>
 * <li>Instance of {@link javax.crypto.Mac MAC operation} for creating hashes</li>
 * </ul>
 */
public class LegacyKeySetup extends KeySetup {

    /**
     * Algorithm cost
     */
    private int         cost = -1;        // invalid

    /**
     * The cipher object is replaced before deriveKey validates its input, so a rejected password
     * or cost leaves a new cipher beside the old key fields.
     */
    public void initFromPassword(String derivationPassword, int cost)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            UnsupportedEncodingException, GeneralSecurityException {
        cipher = Cipher.getInstance(getCipherAlgorithm());
        cipherKey = deriveKey(getPrfAlgorithm(), getCipherKeyAlgorithm(),
                derivationPassword, getCipherSalt(), cost, getCipherKeyBits());
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = deriveKey(getPrfAlgorithm(), getMacAlgorithm(),
                derivationPassword, getMacSalt(), cost, getMacKeyBits());
        // Stored only after both derivations succeed, so a failed call leaves getCost unchanged.
        this.cost = cost;
    }

    /**
     * Checks the password and cost, turns the cost into an iteration count, and asks Pbkdf2.derive
     * for keyLengthBits / 8 bytes (32 for the default 256 bits).
     */
    private static SecretKeySpec deriveKey(String prfAlgorithm,
            String keyAlgorithm, String derivationPassword, byte[] salt,
            int cost, int keyLengthBits) throws NoSuchAlgorithmException,
            InvalidKeySpecException, UnsupportedEncodingException,
            GeneralSecurityException {
        // An empty password is rejected here; a null one throws NullPointerException from
        // length().
        if (derivationPassword.length() == 0) {
            throw new IllegalArgumentException(
                    Pbkdf2.decodeString(""));
        }
        // Allowed costs are 1 to 31, read as a power of two, and 64 or more, read as a literal
        // count. The range 32 to 63 is refused because an int shift by 32 or more wraps (1 << 32
        // == 1).
        if (cost < 1 || (cost >= 32 && cost < 64)) {
            throw new IllegalArgumentException(StringDecoderB.decodeString(""));
        }
        int c = cost;
        // Example: cost 10 gives 1 << 10 = 1024 iterations, while cost 100 stays at 100
        // iterations.
        if (cost < 64) { // fewer than 64 iterations? treat as exponent
            c = (1 << cost);
        }
        byte[] derived = Pbkdf2.derive(prfAlgorithm, derivationPassword
                .getBytes(Pbkdf2.decodeString("")), salt, c, keyLengthBits / 8);
        return new SecretKeySpec(derived, keyAlgorithm);
    }

    /**
     * Keys are taken exactly as passed, with no length or algorithm check, and cost is reset to -1
     * because no derivation took place.
     */
    public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            UnsupportedEncodingException, GeneralSecurityException {
        cipher = Cipher.getInstance(getCipherAlgorithm());
        this.cipherKey = cipherKey;
        mac = Mac.getInstance(getMacAlgorithm());
        this.macKey = macKey;
        cost = -1;
    }

    /**
     * Expects exactly getKeyLength() bytes, 64 by default. The first 32 bytes become the cipher
     * key and the next 32 the MAC key. A wrong length throws before any field changes.
     */
    public void initFromBytes(byte[] keyData) throws NoSuchAlgorithmException,
            InvalidKeySpecException, UnsupportedEncodingException,
            GeneralSecurityException {
        int cipherKeyBytes = getCipherKeyBits() / 8;
        int macKeyBytes = getMacKeyBits() / 8;
        if (keyData.length != (cipherKeyBytes + macKeyBytes)) {
            throw new InvalidKeySpecException(
                    Pbkdf2.decodeString(""));
        }
        cipher = Cipher.getInstance(getCipherAlgorithm());
        cipherKey = new SecretKeySpec(keyData, 0, cipherKeyBytes,
                getCipherKeyAlgorithm());
        mac = Mac.getInstance(getMacAlgorithm());
        // The MAC key is labelled with the MAC algorithm name itself, not with a separate
        // key-algorithm getter.
        macKey = new SecretKeySpec(keyData, cipherKeyBytes, macKeyBytes,
                getMacAlgorithm());
        cost = -1;
    }

    protected String getPrfAlgorithm() {
        return Pbkdf2.decodeString("");
    }

    protected String getCipherAlgorithm() {
        return StringDecoderB.decodeString("");
    }

    protected String getMacAlgorithm() {
        return StringDecoderB.decodeString("");
    }

    protected String getCipherKeyAlgorithm() {
        return Pbkdf2.decodeString("");
    }

    /**
     * Both salts default to empty arrays; subclasses may override them.
     */
    protected byte[] getCipherSalt() {
        return new byte[0];
    }

    protected byte[] getMacSalt() {
        return new byte[0];
    }

    protected int getCipherKeyBits() {
        return 256;
    }

    protected int getMacKeyBits() {
        return 256;
    }

    /* (non-Javadoc)
     * @see com.quarira.transkey.keyderivation.KeySetup#getKeyLength()
     */
    @Override
    public int getKeyLength() {
        // 64 with the defaults, which matches the length that initFromBytes checks.
        return (getCipherKeyBits() + getMacKeyBits()) / 8;
    }

    /* (non-Javadoc)
     * @see com.quarira.transkey.keyderivation.KeySetup#isSupported()
     */
    @Override
    public boolean isSupported() {
        // Probes only the cipher algorithm, and any exception counts as unsupported. As a side
        // effect, this replaces the cipher field.
        boolean result = false;
        try {
            cipher = Cipher.getInstance(getCipherAlgorithm());
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.quarira.transkey.keyderivation.KeySetup#getAlgorithmName()
     */
    @Override
    public String getAlgorithmName() {
        return StringDecoderB.decodeString("");
    }

    /* (non-Javadoc)
     * @see com.quarira.transkey.keyderivation.KeySetup#getCost()
     */
    @Override
    public int getCost() {
        // -1 until initFromPassword succeeds, and again after a key-based init.
        return cost;
    }

    /* (non-Javadoc)
     * @see com.quarira.transkey.keyderivation.KeySetup#newInstance()
     */
    @Override
    public KeySetup newInstance() {
        return new LegacyKeySetup();
    }

}
