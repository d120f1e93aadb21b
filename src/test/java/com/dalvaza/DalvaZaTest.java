/*
 * Checks DalvaZa.decrypt against blocks built here with the JDK's AES cipher. Each character is
 * one 16-byte block holding a table number and a position, encrypted under the same key passed to
 * setKey, and decrypt takes the hex of all the blocks.
 */
package com.dalvaza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DalvaZaTest {

    /** One block a character: its table and its place in it, both 1-based, AES-encrypted. */
    private static String encrypt(byte[] pKey, int[][] pChars) throws Exception {
        // ECB with no padding encrypts each 16-byte block on its own, so every character becomes
        // exactly 32 hex digits.
        Cipher aCipher = Cipher.getInstance("AES/ECB/NoPadding");
        aCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pKey, "AES"));
        StringBuilder aHex = new StringBuilder();
        for (int[] aChar : pChars) {
            // Bytes 2 to 15 stay zero; only the first two carry the table and the place.
            byte[] aBlock = new byte[16];
            aBlock[0] = (byte) aChar[0];
            aBlock[1] = (byte) aChar[1];
            for (byte b : aCipher.doFinal(aBlock))
                aHex.append(String.format("%02x", b & 0xff));
        }
        return aHex.toString();
    }

    @Test
    public void decryptTurnsBlocksIntoCharactersUnderTheKeySet() throws Exception {
        byte[] aKey = "own test key 16b".getBytes();
        DalvaZa aDalvaZa = new DalvaZa();
        aDalvaZa.setKey(aKey);
        // Four pairs give 128 hex digits, which must decrypt to the four characters of Az!0 in
        // order.
        String aEncrypted = encrypt(aKey, new int[][] { { 2, 1 }, { 1, 26 }, { 4, 1 }, { 5, 10 } });
        assertEquals("Az!0", aDalvaZa.decrypt(aEncrypted));
        // Dropping the first two hex digits leaves 126 and shifts every block boundary; decrypt
        // then returns the empty string instead of throwing.
        assertEquals("", aDalvaZa.decrypt(aEncrypted.substring(2)));
    }
}
