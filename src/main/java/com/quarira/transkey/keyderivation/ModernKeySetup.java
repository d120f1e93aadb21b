/*
 * Holds the same cipher and MAC pair as the legacy setup. Here initFromPassword runs one 64-byte
 * PBKDF2 derivation and splits it, giving the first 32 bytes to the cipher key and the last 32 to
 * the MAC key. Key-based init takes keys as given and resets cost to -1. Subclasses override the
 * protected getters to swap algorithms or the salt.
 */
package com.quarira.transkey.keyderivation;

import android.annotation.SuppressLint;

import com.quarira.transkey.Utils;
import com.quarira.transkey.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ModernKeySetup extends KeySetup {

    /**
     * Protected so that subclasses can read the cost; it holds -1 when the keys did not come from
     * a password.
     */
    protected int cost = -1;

    public ModernKeySetup() {
    }

    @Override
    public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            UnsupportedEncodingException, GeneralSecurityException {
        cipher = Cipher.getInstance(getCipherAlgorithm());
        this.cipherKey = cipherKey;
        mac = Mac.getInstance(getMacAlgorithm());
        this.macKey = macKey;
        cost = -1;
    }

    @SuppressLint("NewApi")
    public void initFromPassword(String derivationPassword, int cost)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            UnsupportedEncodingException, GeneralSecurityException {
        if (derivationPassword.length() == 0) {
            throw new IllegalArgumentException(Utils.decodeString(""));
        }
        // Same cost rule as the legacy derivation: 1 to 31 are exponents, 64 and up are literal
        // counts, and 32 to 63 are refused.
        if (cost < 1 || (cost >= 32 && cost < 64)) {
            throw new IllegalArgumentException(DeviceInfo.decodeString(""));
        }
        int c = cost;
        if (cost < 64) { // fewer than 64 iterations? treat as exponent
            c = (1 << cost);
        }
        // The output length is fixed at 64 bytes here, whatever the key-bit getters return; with
        // the defaults this equals 32 + 32.
        byte[] derived = Pbkdf2.derive(getPrfAlgorithm(),
                derivationPassword.getBytes(Utils.decodeString("")), getSalt(), c, 64);
        // Cipher and Mac are created only after validation and derivation, so rejected input
        // leaves all fields untouched.
        cipher = Cipher.getInstance(getCipherAlgorithm());
        cipherKey = new SecretKeySpec(Arrays.copyOfRange(derived, 0, 32),
                getCipherKeyAlgorithm());
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(Arrays.copyOfRange(derived, 32, 64),
                getMacAlgorithm());
        this.cost = cost;
    }

    /**
     * Any exception from Cipher.getInstance makes this return false; a success also replaces the
     * cipher field.
     */
    public boolean isSupported() {
        boolean result = false;
        try {
            cipher = Cipher.getInstance(getCipherAlgorithm());
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void initFromBytes(byte[] keyData) throws NoSuchAlgorithmException,
            InvalidKeySpecException, UnsupportedEncodingException,
            GeneralSecurityException {
        int cipherKeyBytes = getCipherKeyBits() / 8;
        int macKeyBytes = getMacKeyBits() / 8;
        // Uses the key-bit getters, so the default needs exactly 64 bytes, with the cipher key
        // first and the MAC key after it.
        if (keyData.length != (cipherKeyBytes + macKeyBytes)) {
            throw new InvalidKeySpecException(
                    DeviceInfo.decodeString(""));
        }
        cipher = Cipher.getInstance(getCipherAlgorithm());
        cipherKey = new SecretKeySpec(keyData, 0, cipherKeyBytes,
                getCipherKeyAlgorithm());
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(keyData, cipherKeyBytes, macKeyBytes,
                getMacAlgorithm());
        cost = -1;
    }

    @Override
    public int getKeyLength() {
        // 64 with the default getters.
        return (getCipherKeyBits() + getMacKeyBits()) / 8;
    }

    @Override
    public String getAlgorithmName() {
        return Utils.decodeString("");
    }

    protected String getCipherAlgorithm() {
        return Utils.decodeString("");
    }

    protected String getMacAlgorithm() {
        return Utils.decodeString("");
    }

    protected String getCipherKeyAlgorithm() {
        return DeviceInfo.decodeString("");
    }

    public int getCost() {
        return cost;
    }

    public KeySetup newInstance() {
        return new ModernKeySetup();
    }

    protected String getPrfAlgorithm() {
        return DeviceInfo.decodeString("");
    }

    /**
     * Empty by default, so the derived keys depend only on the password, the PRF and the iteration
     * count.
     */
    protected byte[] getSalt() {
        return new byte[0];
    }

    protected int getCipherKeyBits() {
        return 256;
    }

    protected int getMacKeyBits() {
        return 256;
    }
}
