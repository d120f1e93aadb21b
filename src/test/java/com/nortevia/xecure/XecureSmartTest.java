/*
 * Robolectric tests for the XecureSmart facade and the screens it opens, run against the core's
 * certificate files and, in some tests, local gateway and CA servers. A facade call that needs the
 * user runs on a single worker thread and blocks there. Meanwhile the test thread waits for the
 * activity the call starts with screen, fills in or clicks that activity, and collects the
 * worker's value with result, idling the main looper throughout. choose, keypad, typePassword and
 * typeNewPassword answer the recurring windows: the certificate list, the password window behind
 * it, and the secure keypad fields. setUp resets the singleton and imports user1 into media 101,
 * and every DN and password assertion depends on that import.
 */
package com.nortevia.xecure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.sample.test.CSServiceTest;
import com.nortevia.sample.test.CSTest;
import com.nortevia.sample.test.CSTestChild;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.CMPProgressDialog;
import com.nortevia.xecure.ui.crypto.EnvelopInputPassword;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.ui.crypto.SignMessageConfirm;
import com.nortevia.xecure.ui.crypto.XecureSmartCertDetailInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileDeenvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithCert;
import com.nortevia.xecure.ui.crypto.XecureSmartFileEnvelopWithPasswd;
import com.nortevia.xecure.ui.crypto.XecureSmartFileSign;
import com.nortevia.xecure.ui.crypto.XecureSmartFileUpload;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.ui.crypto.XecureSmartMoveCertificateToAppData;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xkeypad.RequestCertificateWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartInputVIDWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartVerifyVidWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import servers.CAServer;
import servers.GatewayServer;

/**
 * The facade as a web page runs it: calls on a worker thread, the screens they open answered
 * here on the UI thread. Certificates: the core's test material in stubs/data/certs.
 */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartTest {
    /**
     * The DN of the certificate setUp imports; PW1 is its password. USER2 names the second test
     * certificate, which is only imported where a test opens an envelope as the server.
     */
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";
    static final String PW1 = "abcd1234!";
    static final String USER2 = "cn=testuser2()0002,ou=personal,o=TestSign,c=kr";
    /**
     * A host and two ports, in the same three-part form the gateway tests build from KEX_PORT and
     * APP_PORT.
     */
    static final String XADDR = "127.0.0.1:8080:8080";
    static final String DATA = "amount=1000&to=\ud64d\uae38\ub3d9";

    /**
     * A single thread, so facade calls run one at a time in submission order, off the main looper
     * that the screens need.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private XecureSmart mXs;

    @Before
    public void setUp() {
        // The facade is a process-wide singleton; each test has a new application.
        ReflectionHelpers.setStaticField(XecureSmart.class, "mUniqueXecureSmartInstance", null);
        // A fresh instance after the static reset. The import result of 0 is asserted so that a
        // broken certificate store fails here and not in a later step.
        mXs = XecureSmart.getInstance();
        String aDir = "stubs/data/certs/user1/";
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der",
                aDir + "signPri.key", aDir + "kmCert.der", aDir + "kmPri.key"));
    }

    @After
    public void tearDown() {
        // Interrupts a worker still blocked on a screen the test never answered, so it cannot run
        // into the next test.
        mWorker.shutdownNow();
    }

    private <T> Future<T> call(Callable<T> pCall) {
        return mWorker.submit(pCall);
    }

    /** Waits for the screen the worker starts, and brings it up. */
    private <A extends Activity> A screen(Class<A> pClass) throws InterruptedException {
        // Up to 500 polls of 10 ms each, idling the main looper every time so that a start posted
        // by the worker gets recorded.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent aIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Keypad activities started for a field are taken off the queue and skipped, so only
            // the next real screen is returned.
            if (aIntent != null && aIntent.getComponent().getClassName().startsWith("com.nortevia.xecurekeypad."))
                continue; // a field's keypad, answered by XKKeypadDriver
            if (aIntent != null) {
                // The first other started screen must be exactly the expected class with
                // FLAG_ACTIVITY_NEW_TASK set. Any other screen fails the test instead of being
                // skipped.
                assertEquals(pClass.getName(), aIntent.getComponent().getClassName());
                assertTrue((aIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                // Built from the started intent and taken through setup, so its extras reach
                // onCreate as they would in a real start.
                return Robolectric.buildActivity(pClass, aIntent).setup().get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started for " + pClass.getSimpleName());
    }

    /** The worker's result, letting the screens' UI-thread work run meanwhile. */
    private static <T> T result(Future<T> pFuture) throws Exception {
        // About 10 s of polling. The final get waits one more second, then throws TimeoutException
        // if the worker is still blocked, or ExecutionException if the call threw.
        for (int i = 0; i < 1000 && !pFuture.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return pFuture.get(1, TimeUnit.SECONDS);
    }

    /** Picks user1 in the select window and answers its password window. */
    private void choose(String pPassword, int pResultCode) throws InterruptedException {
        // A null password becomes a null answer, which the other overload treats as envelop mode:
        // the row is clicked and no password window is answered.
        choose(USER1, pPassword == null ? null : new Intent().putExtra("sign_cert_password_password_key", pPassword.getBytes()),
                pResultCode);
    }

    /** Picks a certificate in the select window and answers the window it opens (none: envelop mode). */
    private void choose(String pDN, Intent pAnswer, int pResultCode) throws InterruptedException {
        SignCertSelectWindow aWindow = screen(SignCertSelectWindow.class);
        ListView aList = aWindow.getListView();
        shadowOf(aList).populateItems();
        int aRow = 0;
        // Rows are matched on field 2 of each XDetailData against the DN. The loop has no bound
        // other than the list itself, so a DN that is not listed runs past the last row.
        while (!pDN.equals(((XDetailData) aList.getItemAtPosition(aRow)).getValue(2)))
            aRow++;
        shadowOf(aList).performItemClick(aRow);
        if (pAnswer == null)
            return;
        // The password window is never built. Its request is taken from the select window and
        // answered with pAnswer and pResultCode, as if the window had returned them.
        Intent aAsked = shadowOf(aWindow).getNextStartedActivityForResult().intent;
        // Removes the same start from the application's queue as well; otherwise the next screen
        // call would find it first and fail the class check.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the same start, app-wide
        shadowOf(aWindow).receiveResult(aAsked, pResultCode, pAnswer);
    }

    /** Opens the keypad of a field as a touch does: the field takes the focus (the screens read it). */
    private static XKKeypadDriver keypad(Activity pScreen, int pField) throws Exception {
        XKEditText aField = (XKEditText) pScreen.findViewById(pField);
        shadowOf(pScreen).setCurrentFocus(aField); // Robolectric keeps the activity's focus apart
        // The action the driver runs to open the keypad: a field that already has focus is
        // clicked, and an unfocused one only takes focus.
        return new XKKeypadDriver(pScreen, () -> {
            if (aField.hasFocus())
                aField.performClick();
            else
                aField.requestFocus();
        });
    }

    /** A signature with sec_option 512 keeps the chosen certificate as the gateway session's (then 0 again). */
    private void logOn() throws Exception {
        // Only this one signature runs under option 512, and a non-empty result shows it succeeded
        // before the option is set back.
        mXs.SetAttribute("sec_option", "512:hard");
        Future<String> aLogon = call(() -> mXs.SignDataCMS(XADDR, "", DATA, 0, "", 3));
        choose(PW1, Activity.RESULT_OK);
        assertNotEquals("", result(aLogon));
        mXs.SetAttribute("sec_option", "0:hard");
    }

    private void typePassword(String pPassword) throws InterruptedException {
        // The password window used for password envelopes. Its text is set directly rather than
        // typed on the keypad, and OK confirms it.
        EnvelopInputPassword aWindow = screen(EnvelopInputPassword.class);
        ((TextView) aWindow.findViewById(R.id.input_password_edittext)).setText(pPassword);
        aWindow.findViewById(R.id.input_password_ok_btn).performClick();
    }

    @Test
    public void signDataCMSSignsWithTheChosenCertificateAndSignDataAddCoSigns() throws Exception {
        mXs.SetAttribute("sec_option", "0"); // an option code alone, without its media list
        Future<String> aSign = call(() -> mXs.SignDataCMS(XADDR, "", DATA, 0x1, "", 3));
        SignMessageConfirm aConfirm = screen(SignMessageConfirm.class); // option 0x1 shows the text first
        assertEquals(DATA, ((TextView) aConfirm.findViewById(R.id.SignMsgTextView)).getText().toString());
        // The top right button accepts the shown text, and only then does the certificate list
        // open.
        aConfirm.findViewById(R.id.top_right_button).performClick();
        choose(PW1, Activity.RESULT_OK);
        String aSigned = result(aSign);
        // Verification returns the signed text, and field 7 of the tab-separated certificate info
        // is the signer's DN.
        assertEquals(DATA, mXs.VerifySignedData(aSigned, 0, ""));
        assertEquals(USER1, mXs.GetCertInfo(aSigned, 0, 0).split("\t")[7]);

        // The window hands the password as bytes; SignDataAdd reads them so.
        Future<String> aAdd = call(() -> mXs.SignDataAdd(XADDR, "", aSigned, 0, "", 3));
        choose(PW1, Activity.RESULT_OK);
        String aCoSigned = result(aAdd);
        assertEquals(DATA, mXs.VerifySignedData(aCoSigned, 0, ""));
        // The co-signed data still verifies to the original text and is longer than the single
        // signature it was built from.
        assertTrue(aCoSigned.length() > aSigned.length());
    }

    @Test
    public void multiSignDataAsksOnceAndSignsEachPart() throws Exception {
        // The parts come back joined by the same | delimiter; split needs the escape because it
        // takes a regex.
        Future<String> aSign = call(() -> mXs.MultiSignData(XADDR, "", "one|two", "|", 0, "", 3));
        // Only one choice is answered for both parts, so a second certificate window would leave
        // the worker blocked and result would time out.
        choose(PW1, Activity.RESULT_OK);
        String[] aParts = result(aSign).split("\\|");
        assertEquals(2, aParts.length);
        assertEquals("one", mXs.VerifySignedData(aParts[0], 0, ""));
        assertEquals("two", mXs.VerifySignedData(aParts[1], 0, ""));
        // Once the call has finished, the cache check for this session and address gives 0.
        assertEquals(0, CertMgr.getInstance().hasCachedData(mXs.getSessionID(), XADDR));
    }

    @Test
    public void signDataWithVIDAsksTheResidentNumberAndEnvelopesIt() throws Exception {
        // Builds a PEM from user2's DER certificate with the MIME encoder, whose output is broken
        // into lines. It is the server certificate the resident number is enveloped to.
        String aPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                Files.readAllBytes(new File("stubs/data/certs/user2/signCert.der").toPath())) + "\n-----END CERTIFICATE-----";
        Future<String> aSign = call(() -> mXs.SignDataWithVID_Serial(XADDR, "", "", 101, DATA, aPem, 0x4, "", 3));
        choose(PW1, Activity.RESULT_OK);
        // The resident number window follows the certificate choice, and the typed number is
        // confirmed with the top right button.
        XecureSmartInputVID aInput = screen(XecureSmartInputVID.class);
        ((TextView) aInput.findViewById(R.id.vid_edittext)).setText("8001011234567");
        aInput.findViewById(R.id.top_right_button).performClick();
        assertEquals(DATA, mXs.VerifySignedData(result(aSign), 0, ""));
        // The server (here user2) opens the identity envelope and finds the resident number typed.
        String aDir = "stubs/data/certs/user2/";
        // user2 is imported only after the signature, so the select window above listed user1
        // alone.
        CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key", null, null);
        assertTrue(CoreWrapper.deEnvelopeDataWithCert(mXs.GetVidInfo(), 101, USER2, "efgh5678!".getBytes()).contains("8001011234567"));
    }

    @Test
    public void signDataWithVIDTakesTheResidentNumberOnTheKeypadAndEnvelopesIt() throws Exception {
        String aDir = "stubs/data/certs/user2/";
        // Here user2 is in the store before signing, so the list has two rows and choose must find
        // user1 by its DN.
        CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key", null, null);
        String aServerPem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                Files.readAllBytes(new File(aDir + "signCert.der").toPath())) + "\n-----END CERTIFICATE-----";
        Future<String> aSign = call(() -> mXs.SignDataWithVID(XADDR, "TestSignCA1", DATA, aServerPem, 0x4, "", 3));
        choose(PW1, Activity.RESULT_OK);
        XecureSmartInputVIDWithXecureKeypad aInput = screen(XecureSmartInputVIDWithXecureKeypad.class);
        XKKeypadDriver aKeypad = keypad(aInput, R.id.vid_edittext);
        // The digits are typed and closed on the keypad rather than set as text, and the envelope
        // must still carry them.
        aKeypad.type("8001011234567");
        aKeypad.close();
        assertEquals(DATA, mXs.VerifySignedData(result(aSign), 0, ""));
        // The server (here user2) opens the identity envelope: the resident number typed, not wiped bytes.
        String aVid = CoreWrapper.deEnvelopeDataWithCert(mXs.GetVidInfo(), 101, USER2, "efgh5678!".getBytes());
        assertTrue(aVid.contains("8001011234567"));
    }

    @Test
    public void keypadPasswordWindowGivesUpAfterThreeWrongPasswords() throws Exception {
        Future<String> aSign = call(() -> mXs.SignDataCMS(XADDR, "", DATA, 0, "", 3));
        // With only user1 imported, row 0 is user1.
        SignCertSelectWindow aWindow = screen(SignCertSelectWindow.class);
        shadowOf(aWindow.getListView()).populateItems();
        shadowOf(aWindow.getListView()).performItemClick(0);
        Intent aAsked = shadowOf(aWindow).getNextStartedActivityForResult().intent;
        // Unlike in choose, the keypad password window is built from its request here, so its own
        // handling of wrong passwords runs.
        SignCertPasswordWindowWithXecureKeypad aPassword = Robolectric.buildActivity(SignCertPasswordWindowWithXecureKeypad.class, aAsked).setup().get();
        for (int i = 0; i < 3; i++) {
            // The window stays open after the first and second wrong passwords and finishes only
            // after the third.
            assertFalse(aPassword.isFinishing());
            XKKeypadDriver aKeypad = keypad(aPassword, R.id.password_edittext);
            aKeypad.type("wrong123!");
            aKeypad.close();
        }
        // Its result code 2 goes back to the select window unchanged and without data, which ends
        // the call with an empty string and this error code.
        assertEquals(2, shadowOf(aPassword).getResultCode());
        shadowOf(aWindow).receiveResult(aAsked, 2, null);
        assertEquals("", result(aSign));
        assertEquals(10000013, mXs.LastErrCode());
    }

    @Test
    public void envelopesOpenByCertificateOrByPassword() throws Exception {
        // Option 1 envelops to a chosen certificate, and choose(null, 0) picks user1 without
        // answering any password window.
        Future<String> aToCert = call(() -> mXs.EnvelopData(XADDR, "", DATA, 1, "", "", "", 0, "", 3));
        choose(null, 0);
        String aEnveloped = result(aToCert);
        // Opening needs user1's password, so this time the password window behind the list is
        // answered.
        Future<String> aByCert = call(() -> mXs.DeEnvelopData(XADDR, "", aEnveloped, 0, "", "", 3));
        choose(PW1, Activity.RESULT_OK);
        assertEquals(DATA, result(aByCert));

        // To the certificate the session logged on with (option 0x100): the window offers it by its DN.
        logOn();
        // 0x101 adds 0x100 to option 1. The certificate logOn stored is then offered in the list
        // and is still picked by user1's DN.
        Future<String> aToSession = call(() -> mXs.EnvelopData(XADDR, "", DATA, 0x101, "", "", "", 0, "", 3));
        choose(null, 0);
        String aSessionEnveloped = result(aToSession);
        Future<String> aBySession = call(() -> mXs.DeEnvelopData(XADDR, "", aSessionEnveloped, 0, "", "", 3));
        choose(PW1, Activity.RESULT_OK);
        assertEquals(DATA, result(aBySession));
        // Clears the session's cached data before the password part, asserting a result of 0.
        assertEquals(0, mXs.ClearCachedData(XADDR, 0));

        // With the password given as an argument, no window opens, so this call runs directly on
        // the test thread; only the opening below, with an empty password, asks for one.
        String aByPassword = mXs.EnvelopData(XADDR, "", DATA, 0, "secret", "", "", 0, "", 3);
        Future<String> aOpen = call(() -> mXs.DeEnvelopData(XADDR, "", aByPassword, 0, "", "", 3));
        typePassword("secret");
        assertEquals(DATA, result(aOpen));
        // A wrong password passed directly returns an empty string and sets a nonzero error code,
        // again without any window.
        assertEquals("", mXs.DeEnvelopData(XADDR, "", aByPassword, 0, "wrong", "", 3));
        assertNotEquals(0, mXs.LastErrCode());
    }

    @Test
    public void filesAreEnvelopedOpenedAndSigned() throws Exception {
        File aIn = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.bin");
        byte[] aContent = { 0, 1, 2, (byte) 0xff, 'x' };
        Files.write(aIn.toPath(), aContent);
        // The output name is the input path with .env added. Opening the envelope puts the content
        // back at the input path.
        String aOut = aIn.getPath() + ".env";

        Future<Integer> aEnvelop = call(() -> mXs.FileEnvelopWithPasswd(aIn.getPath(), aOut));
        typePassword("secret");
        // After the password, the call starts its own progress screen, which is brought up here
        // before the result is read.
        screen(XecureSmartFileEnvelopWithPasswd.class);
        assertEquals(0, (int) result(aEnvelop));
        // Deleting the input shows that the next step writes it anew from the envelope.
        assertTrue(aIn.delete());

        Future<Integer> aOpen = call(() -> mXs.FileDeEnvelop(XADDR, "", aOut, 0, "", 3));
        typePassword("secret");
        screen(XecureSmartFileDeenvelopWithPasswd.class);
        assertEquals(0, (int) result(aOpen));
        assertArrayEquals(aContent, Files.readAllBytes(aIn.toPath()));

        // To the certificate of the gateway session.
        logOn();
        // Envelops to the certificate stored by logOn; choose again picks user1 without a
        // password.
        Future<Integer> aToCert = call(() -> mXs.FileEnvelopWithCert(XADDR, "", aIn.getPath(), aOut, 0, ""));
        choose(null, 0);
        screen(XecureSmartFileEnvelopWithCert.class);
        assertEquals(0, (int) result(aToCert));
        assertTrue(aIn.delete());
        aOpen = call(() -> mXs.FileDeEnvelop(XADDR, "", aOut, 0, "", 3));
        choose(PW1, Activity.RESULT_OK);
        screen(XecureSmartFileDeenvelopWithCert.class);
        assertEquals(0, (int) result(aOpen));
        assertArrayEquals(aContent, Files.readAllBytes(aIn.toPath()));

        // The signed output goes into the input's directory, and the call returns that file's
        // path.
        Future<String> aSign = call(() -> mXs.FileSign(XADDR, "", aIn.getPath(), aIn.getParent(), 0, "", "", 101, "", 3));
        choose(PW1, Activity.RESULT_OK);
        screen(XecureSmartFileSign.class);
        String aSigned = new String(Files.readAllBytes(new File(result(aSign)).toPath()));
        // Verification yields Base64 of the file's bytes, so decoding it gives back the five
        // original bytes, 0xff included.
        assertArrayEquals(aContent, Base64.getDecoder().decode(mXs.VerifySignedData(aSigned, 0, "")));
    }

    @Test
    public void csSampleSignsAndVerifiesAndBridgesItsWebView() throws Exception {
        // The sample accepts certificates of its own CA list; the test CA's policy is shown under one of its names.
        String aPolicy = XDetailDataParser.parse(CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null), 0).get(0).getValue(10);
        assertEquals(0, mXs.SetIssuerConvertTable(aPolicy, "yessignCA", "", 0));
        // The sample reads its page address and gateway address from the cs_test preferences, and
        // commit writes them before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("cs_test", 0).edit()
                .putString("url", "http://127.0.0.1:" + GatewayServer.APP_PORT + "/xecuresmart")
                .putString("xgate_addr", "127.0.0.1:" + GatewayServer.KEX_PORT + ":" + GatewayServer.APP_PORT).commit();
        CSTestChild aChild = Robolectric.buildActivity(CSTestChild.class).setup().get();
        // The WebView exposes the very same singleton under the name XecureWeb.
        assertSame(mXs, shadowOf((WebView) aChild.findViewById(R.id.test_browser)).getJavascriptInterface("XecureWeb"));

        ((TextView) aChild.findViewById(R.id.test_msg_et)).setText("hello");
        aChild.findViewById(R.id.test_sign_data_btn).performClick();
        choose(PW1, Activity.RESULT_OK);
        TextView aVerified = (TextView) aChild.findViewById(R.id.test_verified_data);
        // The verified text appears only after the sign and verify work has run, so it is polled
        // for up to about 5 s.
        for (int i = 0; i < 500 && aVerified.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("hello", aVerified.getText().toString());
    }

    @Test
    public void certManagerListsTheUserCertificatesAndMovesOneToAppData() throws Exception {
        // Child 0 of the hub's menu opens the user certificate list. Its intent is taken from the
        // hub and built here.
        XecureSmartCertMgr aHub = Robolectric.buildActivity(XecureSmartCertMgr.class).setup().get();
        ((ViewGroup) aHub.findViewById(R.id.menu_layout)).getChildAt(0).performClick();
        Intent aUserIntent = shadowOf(aHub).getNextStartedActivity();
        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class, aUserIntent).setup().get();
        ListView aList = aUsers.getListView();
        shadowOf(aList).populateItems();
        // Only the certificate from setUp is listed, and its row shows the cn part of USER1.
        assertEquals(1, aList.getCount());
        assertEquals("\ud64d\uae38\ub3d9()0001234567890", ((TextView) aList.getChildAt(0).findViewById(R.id.main_msg)).getText().toString());

        XSlideMenuPanel aPanel = (XSlideMenuPanel) aUsers.findViewById(R.id.xslide_panel_menu);
        // The slide panel stays hidden until a row is clicked; its first menu child then starts
        // the detail screen.
        assertTrue(aPanel.isHide());
        shadowOf(aList).performItemClick(0);
        assertFalse(aPanel.isHide());
        ((ViewGroup) aPanel.findViewById(R.id.menu_layout)).getChildAt(0).performClick(); // detail
        Intent aDetail = shadowOf(aUsers).getNextStartedActivity();
        assertEquals(XecureSmartCertDetailInfo.class.getName(), aDetail.getComponent().getClassName());
        // The detail intent carries the parsed fields as a string array with the DN at index 7,
        // and the mover below is given the same array.
        assertEquals(USER1, aDetail.getStringArrayExtra("parsed_xdetail_data_key")[7]);

        // The move screen is built from an intent made here: source media 101, destination media
        // 1401, and the selected certificate's fields.
        Intent aMove = new Intent(aUsers, XecureSmartMoveCertificateToAppData.class).putExtra("mSrcMediaID", 101)
                .putExtra("mDstMediaID", 1401).putExtra("sign_cert_password_selected_cert_data_key", aDetail.getStringArrayExtra("parsed_xdetail_data_key"));
        XecureSmartMoveCertificateToAppData aMover = Robolectric.buildActivity(XecureSmartMoveCertificateToAppData.class, aMove).setup().get();
        ((TextView) aMover.findViewById(R.id.password_edittext)).setText("wrong");
        aMover.findViewById(R.id.top_right_button).performClick();
        // A wrong password leaves the screen open. The right one ends it with result key 3, after
        // which the certificate is absent from 101 and present in 1401.
        assertFalse(aMover.isFinishing());
        ((TextView) aMover.findViewById(R.id.password_edittext)).setText(PW1);
        aMover.findViewById(R.id.top_right_button).performClick();
        assertEquals(3, shadowOf(aMover).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
        assertEquals("", CertMgr.getInstance().getCertTree(101, 2, 14, 5, USER1, null));
        assertNotEquals("", CertMgr.getInstance().getCertTree(1401, 2, 14, 5, USER1, null));
    }

    @Test
    public void userListMenuChangesThePasswordAndVerifiesTheOwnerOnTheKeypad() throws Exception {
        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
        shadowOf(aUsers.getListView()).populateItems();
        shadowOf(aUsers.getListView()).performItemClick(0);
        // The menu appears only after a row click, and its children are picked by index in the
        // order noted here.
        ViewGroup aMenu = (ViewGroup) aUsers.findViewById(R.id.menu_layout); // detail, delete, owner, password

        aMenu.getChildAt(3).performClick();
        Intent aAsked = shadowOf(aUsers).getNextStartedActivityForResult().intent;
        Activity aChange = Robolectric.buildActivity(XecureSmartChangePasswordWithXecureKeypad.class, aAsked).setup().get();
        String[][] aFields = { { "password_edittext", PW1 }, { "new_password_edittext", "newpass123!" },
                { "new_password_confirm_edittext", "newpass123!" } };
        for (String[] aField : aFields) {
            // Field ids are looked up by resource name, so the three keypad fields can be driven
            // from the table above.
            XKKeypadDriver aKeypad = keypad(aChange, aChange.getResources().getIdentifier(aField[0], "id", aChange.getPackageName()));
            aKeypad.type(aField[1]);
            aKeypad.close();
        }
        assertEquals(1, shadowOf(aChange).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
        // The change window's code and data are passed to the list screen, which reports success
        // in an alert dialog.
        shadowOf(aUsers).receiveResult(aAsked, shadowOf(aChange).getResultCode(), shadowOf(aChange).getResultIntent());
        assertEquals(aUsers.getString(R.string.xecure_smart_cert_mgr_change_password_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // verifyPassword returns 0 for the new password. The owner check below depends on this,
        // because it types the new password.
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, USER1, "newpass123!".getBytes()));

        // Child 2 opens the owner check, which needs both the password and the resident number,
        // each typed on the keypad.
        aMenu.getChildAt(2).performClick();
        aAsked = shadowOf(aUsers).getNextStartedActivityForResult().intent;
        Activity aOwner = Robolectric.buildActivity(XecureSmartVerifyVidWithXecureKeypad.class, aAsked).setup().get();
        XKKeypadDriver aKeypad = keypad(aOwner, R.id.password_edittext);
        aKeypad.type("newpass123!");
        aKeypad.close();
        aKeypad = keypad(aOwner, R.id.vid_edittext);
        aKeypad.type("8001011234567");
        aKeypad.close();
        assertEquals(Activity.RESULT_OK, shadowOf(aOwner).getResultCode());
        // The owner check ends with RESULT_OK and result key 0.
        assertEquals(0, shadowOf(aOwner).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
    }

    @Test
    public void fileUploadSendsTheFileThroughTheGateway() throws Exception {
        // Starts the local gateway; the address is built in XADDR's three-part form from its two
        // ports.
        GatewayServer.start();
        String aXaddr = "127.0.0.1:" + GatewayServer.KEX_PORT + ":" + GatewayServer.APP_PORT;
        File aIn = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.jpg");
        Files.write(aIn.toPath(), new byte[] { 1, 2, 3 });
        // The query fields decide where the file is found on the gateway side: under a folder
        // named by ymd, with guid and an underscore before the file name.
        Future<String> aUpload = call(() -> mXs.FileUpload(aXaddr, "/Base/Util/FileUpload.aspx", "guid=g1&ymd=20261217",
                "127.0.0.1", GatewayServer.APP_PORT, aIn.getPath(), ""));
        // The upload screen the call starts is brought up before the result is read.
        screen(XecureSmartFileUpload.class);
        // The call returns the gateway's reply text, and the three bytes are found under
        // GatewayServer.UPLOADS at the path that reply names.
        assertEquals("OK 3 20261217/g1_scan.jpg", result(aUpload));
        assertEquals(0, mXs.LastErrCode());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(GatewayServer.UPLOADS, "20261217/g1_scan.jpg").toPath()));
    }

    @Test
    public void certificateIsRequestedReissuedRenewedAndRevokedWithTheCA() throws Exception {
        CAServer.start();
        String aDN = "cn=sdktest1()0007,ou=personal,o=TestSign,c=kr";
        // Request takes the CA port and host, two codes and media 101. The new certificate's
        // password is typed twice on the keypad window.
        Future<Integer> aRequest = call(() -> mXs.RequestCertificate(CAServer.PORT, "127.0.0.1", "20000001", "AUTH-SDK1-0001", 101));
        typeNewPassword("issue1234!");
        // Each issuing call shows a progress screen, which is brought up before its result is
        // read.
        screen(CMPProgressDialog.class);
        assertEquals(0, (int) result(aRequest));
        // The issued certificate is found in the store under aDN.
        assertTrue(mXs.HasCertificate(aDN));

        // Reissue asks the password for the default media too (it named none before).
        Future<Integer> aReissue = call(() -> mXs.ReissueCertificate(CAServer.PORT, "127.0.0.1", "20000001", "AUTH-SDK1-0001", 101));
        typeNewPassword("again1234!");
        screen(CMPProgressDialog.class);
        assertEquals(0, (int) result(aReissue));
        // The reissued certificate opens with the password typed for it.
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aDN, "again1234!".getBytes()));

        // Renew: the select window asks the old and the new password (change-password window in renew mode).
        Future<Integer> aRenew = call(() -> mXs.RenewCertificate(CAServer.PORT, "127.0.0.1", 101, 3));
        // Renew needs both passwords, so the answer carries the old one and the new one under
        // their two keys.
        choose(aDN, new Intent().putExtra("old_cert_password_password_key", "again1234!".getBytes())
                .putExtra("sign_cert_password_password_key", "renew1234!".getBytes()), Activity.RESULT_OK);
        screen(CMPProgressDialog.class);
        assertEquals(0, (int) result(aRenew));
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, aDN, "renew1234!".getBytes()));

        // Revoke runs on the caller's thread once the certificate and its password are chosen.
        Future<Integer> aRevoke = call(() -> mXs.RevokeCertificate(CAServer.PORT, "127.0.0.1", 1, 1, 101, 3));
        // Revoke shows no progress screen, so its result follows the choice directly.
        choose(aDN, new Intent().putExtra("sign_cert_password_password_key", "renew1234!".getBytes()), Activity.RESULT_OK);
        assertEquals(0, (int) result(aRevoke));
        // After revocation, verifyCert on that certificate in media 101 returns 2.
        assertEquals(2, CertMgr.getInstance().verifyCert(101, 2, aDN, 0));
    }

    private void typeNewPassword(String pPassword) throws Exception {
        RequestCertificateWithXecureKeypad aWindow = screen(RequestCertificateWithXecureKeypad.class);
        // The password field and the confirmation field each get the same text on the keypad.
        for (int aField : new int[] { R.id.password_edittext, R.id.password_confirm_edittext }) {
            XKKeypadDriver aKeypad = keypad(aWindow, aField);
            aKeypad.type(pPassword);
            aKeypad.close();
        }
    }

    @Test
    public void csSampleRoundTripsThroughTheGatewayOpensTheCertManagerAndRepeatsInItsService() throws Exception {
        GatewayServer.start();
        // Three addresses for the sample and its service, all on the gateway's ports, committed
        // before either is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("cs_test", 0).edit()
                .putString("url", "http://127.0.0.1:" + GatewayServer.APP_PORT + "/xecuresmart")
                .putString("xgate_addr", "127.0.0.1:" + GatewayServer.KEX_PORT + ":" + GatewayServer.APP_PORT)
                .putString("service_url", "http://127.0.0.1:" + GatewayServer.APP_PORT).commit();
        CSTest aSample = Robolectric.buildActivity(CSTest.class).setup().get();
        ((TextView) aSample.findViewById(R.id.test_msg_et)).setText("certmgr");
        // The block button starts the round trip. Polling stops once the sample starts an
        // activity, and one more idle lets its text views update.
        aSample.findViewById(R.id.test_block_btn).performClick();
        for (int i = 0; i < 500 && shadowOf(aSample).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The message comes back unchanged and its ciphertext is shown; for the message certmgr,
        // the activity started is the certificate manager.
        assertEquals("certmgr", ((TextView) aSample.findViewById(R.id.test_result_tv)).getText().toString());
        assertNotEquals("", ((TextView) aSample.findViewById(R.id.test_cipher_msg_tv)).getText().toString());
        assertEquals(XecureSmartCertMgr.class.getName(), shadowOf(aSample).getNextStartedActivity().getComponent().getClassName());

        // The background service repeats the round trip on its timer.
        ServiceController<CSServiceTest> aService = Robolectric.buildService(CSServiceTest.class).create();
        for (int i = 0; i < 500 && !ShadowLog.getLogsForTag("BackgroundService").stream()
                .anyMatch(l -> l.msg.equals("mDecipher:::Count is : 1")); i++)
            Thread.sleep(10);
        // The service is destroyed before the final check, which fails if the line never appeared.
        aService.destroy();
        assertTrue(ShadowLog.getLogsForTag("BackgroundService").stream().anyMatch(l -> l.msg.equals("mDecipher:::Count is : 1")));
    }

    @Test
    public void storeAdministration() {
        assertTrue(mXs.HasCertificate(USER1));
        // An external path holding no certificates hides user1. Setting XCoreUtil's path back to
        // null restores the test's own storage.
        mXs.SetExternalPath(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        assertFalse(mXs.HasCertificate(USER1));
        XCoreUtil.getInstance().setExternalPath(null);	// back to this test's own external storage
        // Fields 1 and 3 of user1's tab-separated record are passed to DeleteCertificate, after
        // which the certificate is gone.
        String[] aRecord = CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).split("\t");
        assertEquals(0, mXs.DeleteCertificate(aRecord[3], aRecord[1]));
        assertFalse(mXs.HasCertificate(USER1));
        // A CA certificate is accepted with 0, while user1's leaf certificate is refused with -1
        // and sets an error code.
        assertEquals(0, mXs.PutCACert("pushed", new java.io.File("src/main/assets/xcore/ca/testca.der").toURI().toString()));
        assertEquals(-1, mXs.PutCACert("leaf", new java.io.File("stubs/data/certs/user1/signCert.der").toURI().toString()));
        assertNotEquals(0, mXs.LastErrCode());
        Context aApp = RuntimeEnvironment.getApplication();
        // Device values come from the telephony and Wi-Fi shadows. GetHWInfo with 0x3a returns
        // four of them, joined by & in the order asserted.
        ShadowTelephonyManager aPhone = shadowOf((TelephonyManager) aApp.getSystemService(Context.TELEPHONY_SERVICE));
        aPhone.setDeviceId("356938035643809");
        aPhone.setSubscriberId("450081234567890");
        aPhone.setLine1Number("01012345678");
        WifiInfo aWifi = ShadowWifiInfo.newInstance();
        shadowOf(aWifi).setMacAddress("02:00:00:12:34:56");
        shadowOf((WifiManager) aApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(aWifi);
        assertEquals("MAC=02:00:00:12:34:56&SystemID=356938035643809&SubscriberID=450081234567890&PhoneNumber=01012345678",
                mXs.GetHWInfo(0x3a));
        // 0x100 gives the MAC followed by an IP field whose value is not checked.
        assertTrue(mXs.GetHWInfo(0x100).startsWith("MAC=02:00:00:12:34:56&IP="));
        // The hex digest of abc with type 2 is compared as a whole lowercase string.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", mXs.HashData("abc", 2));
    }

    @Test
    public void cancelsAndFailedPasswordsGiveTheirCodes() throws Exception {
        Future<String> aSign = call(() -> mXs.SignDataCMS(XADDR, "", "data", 0, "", 3));
        // Finishing the list without a choice ends the call with an empty string and its own error
        // code.
        screen(SignCertSelectWindow.class).finish(); // left without choosing
        assertEquals("", result(aSign));
        assertEquals(10000006, mXs.LastErrCode());

        // An empty password argument makes EnvelopData ask for one, and cancelling that window
        // gives a different code.
        Future<String> aEnvelop = call(() -> mXs.EnvelopData("", "", "data", 0, "", "", "", 0, "", 3));
        screen(EnvelopInputPassword.class).findViewById(R.id.input_password_cancel_btn).performClick();
        assertEquals("", result(aEnvelop));
        assertEquals(10000011, mXs.LastErrCode());

        // The file call returns -1 when the password window is closed and sets the same code as
        // the cancel above.
        Future<Integer> aFileEnvelop = call(() -> mXs.FileEnvelopWithPasswd("/in", "/out"));
        screen(EnvelopInputPassword.class).finish();
        assertEquals(-1, (int) result(aFileEnvelop));
        assertEquals(10000011, mXs.LastErrCode());

        // These two calls run on the test thread and fail on the address before any screen opens:
        // an empty address gives one code, a 513-character one another.
        assertEquals("", mXs.FileUpload("", "/p", "q", "host", 80, "/f", ""));
        assertEquals(10000111, mXs.LastErrCode());
        // The 513 characters come from replacing the NUL characters of a fresh char array.
        assertEquals("", mXs.FileUpload(new String(new char[513]).replace('\0', 'a'), "/p", "q", "host", 80, "/f", ""));
        assertEquals(10000112, mXs.LastErrCode());
    }

    @Test
    public void threeWrongTokenPinsLockTheTokenAndTellTheBlocker() throws Exception {
        // Logs in once with right1234 on a new XCoreUtil before the blocker runs.
        new XCoreUtil().loginPKCS11("Nortevia PKCS#11", "right1234"); // the first login sets the PIN
        // startBlockerActivity keeps the worker blocked until the PIN screen ends, then returns
        // that screen's result.
        Future<BlockerActivityResult> aLogin = call(() -> BlockerActivityUtil.startBlockerActivity(
                RuntimeEnvironment.getApplication(), new Intent(RuntimeEnvironment.getApplication(), PKCS11Password.class)));
        PKCS11Password aScreen = screen(PKCS11Password.class);
        for (int i = 0; i < 3; i++) {
            ((TextView) aScreen.findViewById(R.id.input_password_edittext)).setText("wrong1234");
            aScreen.findViewById(R.id.input_password_ok_btn).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the third wrong PIN, the blocker's result carries RESULT_TOKEN_LOCKED.
        assertEquals(PKCS11Password.RESULT_TOKEN_LOCKED, result(aLogin).getResultCode());
    }
}
