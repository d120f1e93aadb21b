/*
 * Runs the certificate manager's Android screens under Robolectric against a store that gets
 * user1's sign key and KM pair on media 101 before each test, and afterwards puts the static
 * storage flags and the external path back. Tests act as a user would: they tap a list row and a
 * slide-menu button, type into fields directly, press dialog buttons and idle the main looper so
 * posted work runs, then feed started screens' results back to their callers. Outcomes are read
 * from texts, icons, dialogs and result codes, and from the store through CertMgr, ConfigMgr and
 * XCoreUtil. Windows of the blocker protocol report through a BlockerActivityResult parked in
 * ActivityData.parameters instead of an activity result.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CMPMgr;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.ui.xkeypad.XecureSmartVerifyVidWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Date;

import servers.CAServer;

/**
 * The certificate manager's screens as a user runs them, on the core's test material (stubs/data/certs) in the
 * store; screens that nothing in the code starts are started with the extras their callers would give.
 */
@RunWith(RobolectricTestRunner.class)
public class CertMgrScreensTest {
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";
    static final String PW1 = "abcd1234!";
    static final String DIR1 = "stubs/data/certs/user1/";

    @Before
    public void setUp() {
        // Runs before each test, so tests that delete, copy or re-password user1 find it on media
        // 101 as imported.
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, DIR1 + "signCert.der", DIR1 + "signPri.key",
                DIR1 + "kmCert.der", DIR1 + "kmPri.key"));
    }

    @After
    public void tearDown() {
        // The config test changes these static flags and the external path, and statics outlive a
        // test instance, so later tests need them set back.
        EnvironmentConfig.mSDCardOnlyUse = true; // the defaults, static
        EnvironmentConfig.mAppDataOnlyUse = false;
        EnvironmentConfig.mSDCardAppDataUse = false;
        XCoreUtil.getInstance().setExternalPath(null);
    }

    /** A certificate of the test CA for user1's key, valid to pTo, written to a file. */
    private static String certificate(String pSubject, Date pTo, boolean pCA) throws Exception {
        // A new provider is passed to each builder instead of being registered.
        BouncyCastleProvider aBC = new BouncyCastleProvider();
        // The issuer name is the test CA's subject, read from the app's assets.
        X509CertificateHolder aCA = new X509CertificateHolder(Files.readAllBytes(Paths.get("src/main/assets/xcore/ca/testca.der")));
        // The serial is pTo in milliseconds, so certificates with different end instants get
        // different serials; the start instant is fixed, and the key is user1's sign public key,
        // so user1's signPri.key pairs with the result.
        X509v3CertificateBuilder aBuilder = new X509v3CertificateBuilder(aCA.getSubject(), BigInteger.valueOf(pTo.getTime()),
                new Date(1767225600000L), pTo, new X500Name(pSubject),
                new X509CertificateHolder(Files.readAllBytes(Paths.get(DIR1 + "signCert.der"))).getSubjectPublicKeyInfo());
        // For a CA, a critical basicConstraints with path length 0: a CA that may sign only
        // end-entity certificates.
        if (pCA)
            aBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        // The CA's private key is encrypted PKCS#8; it is opened below with its password and signs
        // SHA256withRSA.
        PKCS8EncryptedPrivateKeyInfo aKey = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(Paths.get("stubs/data/certs/testcaPri.key")));
        byte[] aDer = aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(aBC).build(new JcaPEMKeyConverter()
                .setProvider(aBC).getPrivateKey(aKey.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder()
                .setProvider(aBC).build("testca1234!".toCharArray()))))).getEncoded();
        // A temp file that is removed when the JVM exits; callers get its path.
        File aFile = File.createTempFile("cert", ".der");
        aFile.deleteOnExit();
        Files.write(aFile.toPath(), aDer);
        return aFile.getPath();
    }

    /** Taps the certificate's row in a list screen, then the slide menu's button; the screen that starts, if any. */
    private static Intent menu(ListActivity pList, String pDN, int pButton) {
        ListView aList = pList.getListView();
        // The list view's items must be populated before positions can be read or clicked.
        shadowOf(aList).populateItems();
        int aRow = 0;
        // Walks the rows until field 2 of the row's XDetailData equals pDN.
        while (!pDN.equals(((XDetailData) aList.getItemAtPosition(aRow)).getValue(2)))
            aRow++;
        // The row click opens the slide menu; pButton is the index of the button among
        // menu_layout's children.
        shadowOf(aList).performItemClick(aRow);
        ((ViewGroup) pList.findViewById(R.id.menu_layout)).getChildAt(pButton).performClick();
        // The next started activity's intent, or null when the button shows a dialog instead, as
        // delete does.
        return shadowOf(pList).getNextStartedActivity();
    }

    /** The detail screen the intent opens, once its background check showed its icon. */
    private static XecureSmartCertDetailInfo detail(Intent pIntent) throws Exception {
        XecureSmartCertDetailInfo aDetail = Robolectric.buildActivity(XecureSmartCertDetailInfo.class, pIntent).setup().get();
        // Lets the screen's first posted work run for 200 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The icon stays the spinner until the background check posts its result; this polls up to
        // 1000 × 10 ms, about 10 s, idling the looper each time so the posted result gets applied.
        for (int i = 0; i < 1000 && icon(aDetail) == R.drawable.indeterminate_spinner; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return aDetail;
    }

    private static int icon(Activity pScreen) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(((ImageView) pScreen.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity pScreen, int pId) {
        return ((TextView) pScreen.findViewById(pId)).getText().toString();
    }

    /**
     * Sets the text directly, without the keypad.
     */
    private static void type(Activity pScreen, int pId, String pText) {
        ((TextView) pScreen.findViewById(pId)).setText(pText);
    }

    private static void press(Dialog pDialog, int pButton) {
        ((AlertDialog) pDialog).getButton(pButton).performClick();
        // Runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // The message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void detailTellsAValidARevokedAndAnExpiredCertificate() throws Exception {
        // The CMP calls below talk to this local CA server.
        CAServer.start();
        String aRevoked = "cn=mgrtest1()0008,ou=personal,o=TestSign,c=kr";
        CMPMgr aCmp = new CMPMgr();
        // After this reissue the user list holds aRevoked, which the next call revokes.
        assertEquals(0, aCmp.reissueCertificate(CAServer.PORT, "127.0.0.1", 101, "30000001", "AUTH-MGR1-0001", 101, PW1.getBytes()));
        assertEquals(0, aCmp.RevokeCertificate(CAServer.PORT, "127.0.0.1", aRevoked, 101, 1, 1, 101, PW1.getBytes()));
        String aExpired = "cn=expired()0009,o=TestSign,c=kr";
        // The end instant is 86,400,000 ms (one day) after the helper's fixed start; the subject
        // is written c-first, and the list shows it cn-first as aExpired.
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null,
                certificate("c=kr,o=TestSign,cn=expired()0009", new Date(1767312000000L), false), DIR1 + "signPri.key", null, null));

        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
        // Button 0 of the user menu opens the detail screen.
        XecureSmartCertDetailInfo aDetail = detail(menu(aUsers, USER1, 0));
        assertEquals(USER1, text(aDetail, R.id.main_msg));
        assertEquals(R.drawable.cert_verify_ok, icon(aDetail));
        // A valid certificate shows the normal text under its DN.
        assertEquals(aDetail.getString(R.string.cert_detail_info_verify_normal_decorated), text(aDetail, R.id.sub_msg1));
        // The revoked certificate gets the revoked icon.
        assertEquals(R.drawable.cert_verify_revoke, icon(detail(menu(aUsers, aRevoked, 0))));
        aDetail = detail(menu(aUsers, aExpired, 0));
        assertEquals(R.drawable.cert_verify_error, icon(aDetail));
        assertEquals(aDetail.getString(R.string.cert_detail_info_error_decorated), text(aDetail, R.id.sub_msg1));
        // The detail check leaves ERR_CERT_EXPIRED as the last error, and its message is shown in
        // sub_msg2.
        assertEquals(XCoreUtil.ERR_CERT_EXPIRED, new XCoreUtil().lastErrCode());
        assertEquals(new XCoreUtil().lastErrMsg(), text(aDetail, R.id.sub_msg2));
    }

    @Test
    public void userMenuDeletesOnlyWhenConfirmedAndRefusesAWrongResidentNumber() throws Exception {
        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
        // Button 2 starts the resident-number check, whose result is fed back to the list below.
        Intent aAsked = menu(aUsers, USER1, 2);
        Activity aOwner = Robolectric.buildActivity(XecureSmartVerifyVidWithXecureKeypad.class, aAsked).setup().get();
        // The right password with a resident number the check is expected to refuse.
        for (String[] aField : new String[][] { { "password_edittext", PW1 }, { "vid_edittext", "8001011234568" } }) {
            XKEditText aEdit = (XKEditText) aOwner.findViewById(aOwner.getResources().getIdentifier(aField[0], "id", aOwner.getPackageName()));
            shadowOf(aOwner).setCurrentFocus(aEdit);
            // The driver's callback opens the keypad: a click when the field already has focus,
            // otherwise a focus request.
            XKKeypadDriver aKeypad = new XKKeypadDriver(aOwner, () -> {
                if (aEdit.hasFocus())
                    aEdit.performClick();
                else
                    aEdit.requestFocus();
            });
            aKeypad.type(aField[1]);
            // Closing the keypad hands the typed value to the field before the next one is filled.
            aKeypad.close();
        }
        // Result code 2 is what the list takes as failure: it shows requested_task_fail.
        assertEquals(2, shadowOf(aOwner).getResultCode());
        shadowOf(aUsers).receiveResult(aAsked, 2, shadowOf(aOwner).getResultIntent());
        assertEquals(aUsers.getString(R.string.requested_task_fail), message());

        // Delete starts no screen but a confirmation dialog; the negative button keeps the
        // certificate.
        assertNull(menu(aUsers, USER1, 1));
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(CertMgr.getInstance().hasCertificate(USER1));
        menu(aUsers, USER1, 1);
        // Confirming deletes it, and the list, which held only user1, becomes empty.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(CertMgr.getInstance().hasCertificate(USER1));
        assertEquals(0, aUsers.getListView().getCount());
    }

    /** Runs the copy screen: the password (the new one, to the SD card), the token PIN (the first login sets it). */
    private static Activity copy(int pSrc, int pDst, String[] pCert, int pPasswordField, String pPassword) {
        // The selected certificate's tree fields go in as a string array along with the source and
        // destination media.
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), CopyCertificate.class)
                .putExtra("copy_cert_src_media_id_key", pSrc).putExtra("copy_cert_dst_media_id_key", pDst)
                .putExtra("copy_cert_selected_cert_data_key", pCert);
        Activity aCopy = Robolectric.buildActivity(CopyCertificate.class, aIntent).setup().get();
        // pPasswordField is the current-password field when copying from 101 and the new-password
        // field when copying to it; the confirm field is filled either way.
        type(aCopy, pPasswordField, pPassword);
        type(aCopy, R.id.new_password_confirm_edittext, pPassword);
        // The top-right button asks the token PIN screen for a result before copying.
        aCopy.findViewById(R.id.top_right_button).performClick();
        Intent aAsked = shadowOf(aCopy).getNextStartedActivityForResult().intent;
        Activity aPin = Robolectric.buildActivity(PKCS11Password.class, aAsked).setup().get();
        // The first login on a fresh token sets this value as the PIN.
        type(aPin, R.id.input_password_edittext, "token1234");
        aPin.findViewById(R.id.input_password_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(aPin).getResultCode());
        // Handing RESULT_OK back lets the copy screen carry on and finish with its own result.
        shadowOf(aCopy).receiveResult(aAsked, Activity.RESULT_OK, null);
        return aCopy;
    }

    @Test
    public void certificateIsCopiedToTheSoftwareTokenAndBack() throws Exception {
        // split with -1 keeps trailing empty fields, so the array keeps its full field count for
        // the copy screen.
        String[] aCert = CertMgr.getInstance().getCertTree(101, 2, 14, 0, USER1, null).split("\t", -1);
        assertEquals(Activity.RESULT_OK, shadowOf(copy(101, 401, aCert, R.id.password_edittext, PW1)).getResultCode());
        // Field 2, the subject DN, is now listed on media 401 too.
        assertEquals(aCert[2], CertMgr.getInstance().getCertTree(401, 2, 14, 0, USER1, null).split("\t")[2]);
        // With user1 removed from 101, the copy back has to write it anew.
        assertEquals(0, CertMgr.getInstance().deleteCertificateWithSubjectDN(101, 3, USER1));
        // Copying to 101 takes a new password, which from then on is the one that opens the key.
        assertEquals(Activity.RESULT_OK, shadowOf(copy(401, 101, aCert, R.id.new_password_edittext, "copied123!")).getResultCode());
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, USER1, "copied123!"));
    }

    @Test
    public void publicAndRootListsShowDeleteAndVerifyTheRoot() throws Exception {
        String aPushed = "cn=PushedCA,o=TestSign,c=kr";
        // A CA certificate made by the helper is pushed by file URI into location 1.
        assertEquals(0, CertMgr.getInstance().putCACert(1, "pushed", new File(certificate("c=kr,o=TestSign,cn=PushedCA",
                new Date(2082758400000L), true)).toURI().toString()));
        XecureSmartCertMgrPublic aPublic = Robolectric.buildActivity(XecureSmartCertMgrPublic.class).setup().get();
        String aCA = "cn=TestSignCA1,ou=AccreditedCA,o=TestSign,c=kr";
        // Button 0 on the CA's row opens its detail for location 1.
        Intent aDetail = menu(aPublic, aCA, 0);
        assertEquals(1, aDetail.getIntExtra("cert_location_key", -1));
        assertEquals(R.drawable.cert_verify_ok, icon(detail(aDetail)));
        // Two rows, TestSignCA1 and the pushed CA; deleting the pushed one leaves one.
        assertEquals(2, aPublic.getListView().getCount());
        menu(aPublic, aPushed, 1);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, aPublic.getListView().getCount());

        XecureSmartCertMgrRoot aRoots = Robolectric.buildActivity(XecureSmartCertMgrRoot.class).setup().get();
        String aRoot = "cn=MellevanTestRoot,ou=Test PKI,o=Mellevan Test,c=kr";
        // Button 1 of the root list starts the root verification screen.
        Intent aVerify = menu(aRoots, aRoot, 1);
        Activity aScreen = Robolectric.buildActivity(XecureSmartVerifyRoot.class, aVerify).setup().get();
        assertEquals(aRoot, text(aScreen, R.id.dn_value));
        // The expected text is "SHA-1 :" and then each digest byte as a space and two uppercase
        // hex digits; for example, bytes 0A and FF give "SHA-1 : 0A FF".
        StringBuilder aHex = new StringBuilder("SHA-1 :");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get("src/main/assets/xcore/root/testroot.der"))))
            aHex.append(String.format(" %02X", b));
        assertEquals(aHex.toString(), text(aScreen, R.id.hash_value));
    }

    @Test
    public void configSetsTheCoreModesTheStorageAndTheExternalPath() throws Exception {
        XecureSmartConfig aConfig = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
        // One tap on each toggle sets the valid-check mode and proxy use to 1; a second proxy tap
        // sets it back to 0.
        aConfig.findViewById(R.id.verify_cert_destroy_config_btn).performClick();
        aConfig.findViewById(R.id.connect_using_proxy_config_btn).performClick();
        assertEquals(1, new ConfigMgr().getValidChkMode());
        assertEquals(1, new ConfigMgr().getProxyUsage());
        aConfig.findViewById(R.id.connect_using_proxy_config_btn).performClick();
        assertEquals(0, new ConfigMgr().getProxyUsage());
        // A newly built config screen shows the toggle checked, so the setting outlives the screen
        // that made it.
        assertTrue(((ToggleButton) Robolectric.buildActivity(XecureSmartConfig.class).setup().get()
                .findViewById(R.id.verify_cert_destroy_config_btn)).isChecked());

        // Both storages: the user list offers the media and the move to app data.
        aConfig.findViewById(R.id.select_appdata_sdcard).performClick();
        // Choosing both storages sets only mSDCardAppDataUse.
        assertTrue(EnvironmentConfig.mSDCardAppDataUse && !EnvironmentConfig.mSDCardOnlyUse && !EnvironmentConfig.mAppDataOnlyUse);
        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
        // Idling lets the list finish loading before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, aUsers.findViewById(R.id.select_media).getVisibility());
        // With both storages, menu button 4 starts the move to app data.
        assertEquals(XecureSmartMoveCertificateToAppData.class.getName(), menu(aUsers, USER1, 4).getComponent().getClassName());
        ((Spinner) aUsers.findViewById(R.id.select_media)).setSelection(1);
        // After the spinner moves to position 1, idling reloads the list from app data, which
        // holds no certificate.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, aUsers.getListView().getCount()); // app data holds none

        aConfig.findViewById(R.id.select_appdata).performClick();
        assertTrue(EnvironmentConfig.mAppDataOnlyUse && !EnvironmentConfig.mSDCardOnlyUse);
        // With app data only a new list is empty, and with the SD card only it lists user1 again.
        assertEquals(0, Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get().getListView().getCount());
        aConfig.findViewById(R.id.select_sdcard).performClick();
        assertEquals(1, Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get().getListView().getCount());

        // Another external path: media 101 is read there.
        aConfig.findViewById(R.id.change_sdcard_path_btn).performClick();
        // The dialog sets the external path to the app's cache directory.
        Dialog aDialog = ShadowDialog.getLatestDialog();
        String aPath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        ((TextView) aDialog.findViewById(R.id.edittext)).setText(aPath);
        aDialog.findViewById(R.id.ok_btn).performClick();
        assertEquals(aPath, XCoreUtil.getInstance().getExternalPath());
        // Nothing is stored in that directory, so user1 is no longer found there; tearDown clears
        // the path.
        assertFalse(CertMgr.getInstance().hasCertificate(USER1));

        aConfig.findViewById(R.id.change_pkcs11_password_btn).performClick();
        // The token PIN button starts the PIN change screen.
        assertEquals(PKCS11PasswordChange.class.getName(), shadowOf(aConfig).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenPinChangesAndALockedTokenIsInitialised() throws Exception {
        // loginPKCS11 returns 0 on success.
        assertEquals(0, new XCoreUtil().loginPKCS11("Nortevia PKCS#11", "token1234")); // the first login sets the PIN
        Activity aChange = Robolectric.buildActivity(PKCS11PasswordChange.class).setup().get();
        type(aChange, R.id.password_edittext, "wrong1234");
        // A wrong current PIN clears the field and shows the incorrect-password text.
        aChange.findViewById(R.id.top_right_button).performClick();
        assertEquals("", text(aChange, R.id.password_edittext));
        assertEquals(aChange.getString(R.string.pkcs11_incorrect_password), text(aChange, R.id.top_desc_text));
        type(aChange, R.id.password_edittext, "token1234");
        type(aChange, R.id.new_password_edittext, "token5678");
        type(aChange, R.id.new_password_confirm_edittext, "token5678");
        // The right PIN with a matching new PIN gives RESULT_OK and a restart_program dialog, and
        // the new PIN then logs in.
        aChange.findViewById(R.id.top_right_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());
        assertEquals(aChange.getString(R.string.restart_program), message());
        assertEquals(0, new XCoreUtil().loginPKCS11("Nortevia PKCS#11", "token5678"));

        // With the token locked, the login screen says so at start, and its positive button
        // initialises the token, which unlocks the PIN.
        XCoreUtil.getInstance().lockSoftwareTokenPIN();
        Activity aLogin = Robolectric.buildActivity(PKCS11Password.class).setup().get();
        assertEquals(aLogin.getString(R.string.pkcs11_token_is_locked), message());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(aLogin.getString(R.string.pkcs11_initialized), message());
        assertFalse(XCoreUtil.getInstance().isSoftwareTokenPINLocked());
    }

    /** A window the blocker protocol starts: its parameter parked where the window looks for it. */
    private static <A extends Activity> A blocker(Class<A> pClass, BlockerActivityResult pResult, Intent pIntent) {
        // The window finds its parameter through the key in the activity_data_param_key extra;
        // every call reuses "test_blocker" and replaces the earlier entry.
        ActivityData.parameters.put("test_blocker", pResult);
        pIntent.setClass(RuntimeEnvironment.getApplication(), pClass).putExtra("activity_data_param_key", "test_blocker");
        return Robolectric.buildActivity(pClass, pIntent).setup().get();
    }

    @Test
    public void plainFieldWindowsCheckWhatIsTypedAndHandItOn() throws Exception {
        BlockerActivityResult aResult = new BlockerActivityResult();
        // RequestCertificate for media 101; a confirm entry that differs in its last character
        // keeps the window open.
        Activity aRequest = blocker(RequestCertificate.class, aResult, new Intent().putExtra("request_cert_window_mediaid_key", 101));
        type(aRequest, R.id.password_edittext, "issue1234!");
        type(aRequest, R.id.password_confirm_edittext, "issue1234?");
        aRequest.findViewById(R.id.top_right_button).performClick();
        assertFalse(aRequest.isFinishing());
        type(aRequest, R.id.password_confirm_edittext, "issue1234!");
        aRequest.findViewById(R.id.top_right_button).performClick();
        // Matching entries report RESULT_OK, with the password as bytes, through the
        // BlockerActivityResult.
        assertEquals(Activity.RESULT_OK, aResult.getResultCode());
        assertArrayEquals("issue1234!".getBytes(), aResult.getData().getByteArrayExtra("request_cert_window_password_key"));

        String[] aCert = CertMgr.getInstance().getCertTree(101, 2, 14, 0, USER1, null).split("\t", -1);
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), XecureSmartChangePassword.class)
                .putExtra("xecure_smart_changepw_media_id_key", 101).putExtra("xecure_smart_changepw_data_key", aCert);
        Activity aChange = Robolectric.buildActivity(XecureSmartChangePassword.class, aIntent).setup().get();
        type(aChange, R.id.password_edittext, PW1);
        type(aChange, R.id.new_password_edittext, "changed123!");
        type(aChange, R.id.new_password_confirm_edittext, "changed123!");
        aChange.findViewById(R.id.top_right_button).performClick();
        // A normal change reports result value 1, and the store then accepts the new password.
        assertEquals(1, shadowOf(aChange).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, USER1, "changed123!"));
        // Renewal: the window checks the old password and hands both on, the new one by the stricter rule.
        String[] aSummary = CertMgr.getInstance().getCertTree(101, 2, 14, 5, USER1, null).split("\t", -1);
        // The renewal window gets the tree fields asked with 5 instead of 0 and applies the
        // stricter new-password rule: the 9-character "renew1234" gives newpassword_length_error,
        // while the 11-character "renewed123!" passes.
        aChange = Robolectric.buildActivity(XecureSmartChangePassword.class, new Intent(aIntent).putExtra("call_mode_key", "call_mode_renew")
                .putExtra("xecure_smart_changepw_data_key", aSummary)).setup().get();
        type(aChange, R.id.password_edittext, "changed123!");
        type(aChange, R.id.new_password_edittext, "renew1234");
        type(aChange, R.id.new_password_confirm_edittext, "renew1234");
        aChange.findViewById(R.id.top_right_button).performClick();
        assertEquals(aChange.getString(R.string.newpassword_length_error), text(aChange, R.id.top_desc_text));
        type(aChange, R.id.new_password_edittext, "renewed123!");
        type(aChange, R.id.new_password_confirm_edittext, "renewed123!");
        aChange.findViewById(R.id.top_right_button).performClick();
        // Both the old and the new password are handed on as bytes in the result intent.
        assertArrayEquals("changed123!".getBytes(), shadowOf(aChange).getResultIntent().getByteArrayExtra("old_cert_password_password_key"));
        assertArrayEquals("renewed123!".getBytes(), shadowOf(aChange).getResultIntent().getByteArrayExtra("sign_cert_password_password_key"));
        // A fresh change window built from the normal-mode intent.
        aChange = Robolectric.buildActivity(XecureSmartChangePassword.class, aIntent).setup().get();
        // PW1 stopped being the password after the change above; three wrong tries end the window
        // with RESULT_PASSWD_FAIL.
        for (int i = 0; i < 3; i++) {
            type(aChange, R.id.password_edittext, PW1); // the old one
            aChange.findViewById(R.id.top_right_button).performClick();
        }
        assertEquals(XecureSmartChangePassword.RESULT_PASSWD_FAIL, shadowOf(aChange).getResultCode());
    }

    @Test
    public void verifyErrorWindowContinuesOrStops() throws Exception {
        // getCertTree called with 1 and an empty DN gives the fields the window takes the root's
        // DN from.
        Intent aIntent = new Intent().putExtra("cert_info_key", CertMgr.getInstance().getCertTree(1, 0, 0, 0, "", null))
                .putExtra("error_msg_key", "untrusted server");
        BlockerActivityResult aContinue = new BlockerActivityResult();
        // Each window gets its own copy of the intent, because blocker() sets the class on it and
        // adds an extra.
        Activity aWindow = blocker(VerifyErrorWindow.class, aContinue, new Intent(aIntent));
        assertEquals("cn=MellevanTestRoot,ou=Test PKI,o=Mellevan Test,c=kr", text(aWindow, R.id.verify_error_window_cert_name_txtv));
        assertEquals("untrusted server", text(aWindow, R.id.verify_error_window_err_msg_txtv));
        aWindow.findViewById(R.id.verify_error_window_continue_btn).performClick();
        assertEquals(Activity.RESULT_OK, aContinue.getResultCode());
        // The default of 1 makes a missing extra fail the check; continue reports 0 with
        // RESULT_OK.
        assertEquals(0, aContinue.getData().getIntExtra("result_value_key", 1));

        BlockerActivityResult aStop = new BlockerActivityResult();
        blocker(VerifyErrorWindow.class, aStop, new Intent(aIntent)).findViewById(R.id.verify_error_window_stop_btn).performClick();
        // Stop reports RESULT_CANCELED with -1.
        assertEquals(Activity.RESULT_CANCELED, aStop.getResultCode());
        assertEquals(-1, aStop.getData().getIntExtra("result_value_key", 1));
    }
}
