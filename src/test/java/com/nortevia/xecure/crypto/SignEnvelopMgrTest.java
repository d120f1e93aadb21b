/*
 * Checks signing, enveloping and the keypad password rules against a store that holds user1's sign
 * key and KM pair and user2's sign key under id 101 before each test. Each test calls
 * SignEnvelopMgr or XUtil and judges a failure by an empty result plus the last error code kept by
 * XCoreUtil. The session test depends on its order: sec_option goes on session 3, then one signing
 * with an explicit DN and password, after which an empty DN and password reuse that choice until
 * endSession on the same address. Passwords reach XUtil sealed by the seal helper, the way the
 * keypad hands them over.
 */
package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules under signing and envelopes (wrong passwords, the session key, the recipient) and the password format. */
@RunWith(RobolectricTestRunner.class)
public class SignEnvelopMgrTest {
    // Test material of stubs/data/certs (MakeTestCerts.java): user1 has a PBES2 sign key and a KM pair, user2 a
    // SEED-CBC key.
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";
    static final String USER2 = "cn=testuser2()0002,ou=personal,o=TestSign,c=kr";
    static final String DATA = "amount=1000&to=\ud64d\uae38\ub3d9";
    static final String XADDR = "127.0.0.1:8080:8080";

    private final SignEnvelopMgr mMgr = new SignEnvelopMgr();

    @Before
    public void importTestCertificates() {
        String aDir = "stubs/data/certs/";
        // importCert returns 0 on success; user1 gets its KM files too, which the envelope test
        // needs.
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, aDir + "user1/signCert.der",
                aDir + "user1/signPri.key", aDir + "user1/kmCert.der", aDir + "user1/kmPri.key"));
        // user2 has no KM pair, so both KM paths are null.
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, aDir + "user2/signCert.der",
                aDir + "user2/signPri.key", null, null));
    }

    @Test
    public void wrongCertificatePasswordIsRefusedWithItsLastError() {
        // Clears any earlier error so the code read below comes from this call alone.
        XCoreUtil.getInstance().resetError();
        // The password differs from user1's abcd1234! only in its last character; the failure
        // shows as an empty signature.
        assertEquals("", mMgr.signDataCMS(1L, XADDR, 101, USER1, "abcd1234?", DATA, 14, 0));
        // The code is read through a fresh XCoreUtil here and through getInstance below, and both
        // must report it.
        assertEquals(XCoreUtil.ERR_WRONG_PASSWORD, new XCoreUtil().lastErrCode());
        // The SEED-encrypted key refuses a wrong password too.
        assertEquals("", mMgr.signDataCMS(1L, XADDR, 101, USER2, "abcd1234!", DATA, 14, 0));
        assertEquals(XCoreUtil.ERR_WRONG_PASSWORD, XCoreUtil.getInstance().lastErrCode());
    }

    @Test
    public void keyChosenForTheSessionIsReusedOnlyWhenSecOptionAsksForIt() {
        // Session 2 has no sec_option and no earlier choice, so an empty DN and password leave
        // nothing to sign with.
        assertEquals("", mMgr.signDataCMS(2L, XADDR, 101, "", "", DATA, 14, 0));

        // Must be set before session 3's first signing; without it the later signing with an empty
        // DN and password fails as session 2's does.
        XCoreUtil.getInstance().setAttribute(3L, "sec_option", "512:hard:removable");
        assertNotEquals("", mMgr.signDataCMS(3L, XADDR, 101, USER1, "abcd1234!", DATA, 14, 0));
        // An empty DN and password now sign with user1's key, and verifySignedData returns the
        // original DATA.
        assertEquals(DATA, mMgr.verifySignedData(mMgr.signDataCMS(3L, XADDR, 101, "", "", DATA, 14, 0), 0, ""));

        // Ending the session on XADDR forgets the remembered certificate, so the same call now
        // returns "".
        XCoreUtil.getInstance().endSession(XADDR);
        assertEquals("", mMgr.signDataCMS(3L, XADDR, 101, "", "", DATA, 14, 0));
    }

    @Test
    public void envelopeToCertificateOpensWithThatCertificatesKey() {
        // The 1 passed here comes back below as the envelope type.
        String aEnveloped = mMgr.envelopeDataWithCert(DATA, 1, "101", USER1);
        int[] aType = new int[1];
        String[] aSerial = new String[1];
        assertEquals(0, mMgr.getEnvelopeTypeAndCertSerial(aEnveloped, aType, aSerial));
        assertEquals(1, aType[0]);
        // The serial comes back in hex: 0x66 = 6×16 + 6 = 102.
        assertEquals("66", aSerial[0]); // user1's KM certificate, serial 102
        assertEquals(DATA, mMgr.deEnvelopeDataWithCert(aEnveloped, 101, USER1, "abcd1234!"));
        // The right certificate with a wrong password fails as a password error.
        assertEquals("", mMgr.deEnvelopeDataWithCert(aEnveloped, 101, USER1, "wrong1234!"));
        assertEquals(XCoreUtil.ERR_WRONG_PASSWORD, new XCoreUtil().lastErrCode());
        // user2's key cannot open an envelope made for user1's KM certificate, and that is
        // reported as ERR_DECRYPT rather than as a password error.
        assertEquals("", mMgr.deEnvelopeDataWithCert(aEnveloped, 101, USER2, "efgh5678!"));
        assertEquals(XCoreUtil.ERR_DECRYPT, new XCoreUtil().lastErrCode());
    }

    @Test
    public void passwordRulesApplyToKeypadEncryptedPasswords() throws Exception {
        // checkPassword and getInputLength must open each sealed text with these same bytes.
        byte[] aKey = "keypad-random-value!".getBytes(StandardCharsets.US_ASCII);
        // Mode 0: eight letters and digits pass; letters alone give a syntax error, and seven
        // characters a length error.
        assertEquals(XUtil.PASSWORD_FORMAT_OK, XUtil.checkPassword(seal(aKey, "abcd1234"), aKey, 0));
        assertEquals(XUtil.PASSWORD_FORMAT_SYNTAX_ERROR, XUtil.checkPassword(seal(aKey, "abcdefgh"), aKey, 0));
        assertEquals(XUtil.PASSWORD_FORMAT_LENGTH_ERROR, XUtil.checkPassword(seal(aKey, "abc1234"), aKey, 0));
        // Mode 2 answers with the new-password codes: "abcdefgh1!" passes, "abcdefghi1" without a
        // special character is a syntax error, and the eight-character "abcdef1!" is too short.
        assertEquals(XUtil.PASSWORD_FORMAT_OK, XUtil.checkPassword(seal(aKey, "abcdefgh1!"), aKey, 2));
        assertEquals(XUtil.NEWPASSWORD_FORMAT_SYNTAX_ERROR, XUtil.checkPassword(seal(aKey, "abcdefghi1"), aKey, 2));
        assertEquals(XUtil.NEWPASSWORD_FORMAT_LENGTH_ERROR, XUtil.checkPassword(seal(aKey, "abcdef1!"), aKey, 2));
        // The length of the opened input: "abcd1234!" has 9 characters.
        assertEquals(9, XUtil.getInputLength(seal(aKey, "abcd1234!"), aKey));
    }

    /** The keypad's sealing of a password: hex(IV || AES-128-CBC(pw)) under SHA-256(key)[0..16]. */
    private static String seal(byte[] aKey, String aPassword) throws Exception {
        Cipher aCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A fresh random IV on every call, so sealing the same password twice gives different
        // text.
        byte[] aIv = new byte[16];
        new java.security.SecureRandom().nextBytes(aIv);
        // The AES-128 key is the first 16 of the 32 bytes of SHA-256 over the key bytes.
        aCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aKey), 16), "AES"),
                new IvParameterSpec(aIv));
        // PKCS5 padding rounds up to whole 16-byte blocks: "abcd1234" (8 bytes) and "abcdefgh1!"
        // (10 bytes) each become one block, so with the IV the hex is 64 characters.
        byte[] aOut = aCipher.doFinal(aPassword.getBytes(StandardCharsets.UTF_8));
        StringBuilder aHex = new StringBuilder();
        // The IV comes first, then the ciphertext, two lowercase hex digits per byte.
        for (byte b : aIv) aHex.append(String.format("%02x", b));
        for (byte b : aOut) aHex.append(String.format("%02x", b));
        return aHex.toString();
    }
}
