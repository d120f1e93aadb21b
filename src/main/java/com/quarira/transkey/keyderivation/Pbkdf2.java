/*
 * Implements PBKDF2 over any javax.crypto Mac used as the pseudo-random function. derive creates
 * that Mac keyed with the password bytes, and fillBlocks writes the requested number of output
 * bytes block by block. It also holds the character-level string decoder that the key setup
 * classes call.
 */
package com.quarira.transkey.keyderivation;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {

    /**
     * Decodes an obfuscated string: characters are XOR-ed, starting from the
     * end, alternately with 0x66 and 0x1d.
     * 
     * @param s
     *            {@link String} to decode
     * @return decoded {@link String}
     */
    public static String decodeString(String s) {
        char[] array = new char[s.length()];

        // The XOR value depends on the distance from the end: with length 4, indices 3 and 1 use
        // 102, and indices 2 and 0 use 29.
        int i = s.length() - 1;
        while (i >= 0) {
            array[i] = (char) (s.charAt(i) ^ 102);
            if (--i < 0) {
                break;
            }
            array[i] = (char) (s.charAt(i) ^ 29);
            i--;
        }

        return new String(array);
    }

    /**
     * Writes dkLen bytes of PBKDF2 output into key, using the given keyed MAC
     * as pseudo-random function.
     */
    public static void fillBlocks(Mac mac, byte[] salt, int iterations,
            byte[] key, int dkLen) throws GeneralSecurityException {
        final int hLen = mac.getMacLength();
        // The output limit is (2^32 - 1) blocks of hLen bytes, computed in double so the product
        // cannot overflow.
        if (dkLen > ((Math.pow(2, 32) - 1) * hLen))
            throw new GeneralSecurityException(
                    decodeString(""));
        byte[] u = new byte[hLen];
        byte[] t = new byte[hLen];
        // Block input is the salt followed by a 4-byte big-endian block index, which is rewritten
        // on each pass.
        byte[] input = new byte[salt.length + 4];
        // Example: dkLen 64 and hLen 32 give l = 2 and r = 32; dkLen 40 gives l = 2 and r = 8, so
        // only 8 bytes of the last block are copied.
        int l = (int) Math.ceil((double) dkLen / (double) hLen);
        int r = dkLen - (l - 1) * hLen;
        System.arraycopy(salt, 0, input, 0, salt.length);
        for (int i = 1; i <= l; i++) {
            input[salt.length + 0] = (byte) ((i >> 24) & 0xff);
            input[salt.length + 1] = (byte) ((i >> 16) & 0xff);
            input[salt.length + 2] = (byte) ((i >> 8) & 0xff);
            input[salt.length + 3] = (byte) ((i >> 0) & 0xff);
            // doFinal resets the Mac, so the same keyed instance computes every round.
            mac.update(input);
            mac.doFinal(u, 0);
            System.arraycopy(u, 0, t, 0, hLen);
            // Runs iterations - 1 more rounds, each XORed into t; a count of 1 or less leaves t
            // equal to the first round.
            for (int j = 1; j < iterations; j++) {
                mac.update(u);
                mac.doFinal(u, 0);
                for (int k = 0; k < u.length; k++) {
                    t[k] ^= u[k];
                }
            }
            System.arraycopy(t, 0, key, (i - 1) * hLen, (i == l ? r : hLen));
        }
    }

    public static byte[] derive(String prfAlgorithm, byte[] password,
            byte[] salt, int cost, int keyLength)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(prfAlgorithm);
        // The password bytes act as the Mac key, as PBKDF2 requires.
        mac.init(new SecretKeySpec(password, prfAlgorithm));
        byte[] key = new byte[keyLength];
        fillBlocks(mac, salt, cost, key, key.length);
        return key;
    }

}
