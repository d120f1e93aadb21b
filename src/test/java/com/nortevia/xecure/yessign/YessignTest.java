/*
 * Tests the certificate exchange between this program's screens and the yessign app that
 * YessignApp simulates. Screens are started one at a time: started() picks up the next intent the
 * program started, start() builds it, and receiveResult feeds results back in place of Android's
 * cross-app activity chain. Pull and push use ConnectToYessignApp and SignCertPasswordWindow. The
 * directions the app begins use the exported ExportCertificateToYessign and
 * ImportCertificateToYessign, with setCallingPackage naming the caller. Refusals are checked by
 * dialog or toast text, the "11" reply and no further started activity.
 */
package com.nortevia.xecure.yessign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * The exchange with the yessign app, which YessignApp plays; the trusted-app list comes from its
 * stand-in server. Certificates: the core's test material in stubs/data/certs.
 */
@RunWith(RobolectricTestRunner.class)
public class YessignTest {
    static final String USER1 = "stubs/data/certs/user1/";
    static final String PW1 = "abcd1234!";

    /**
     * Runs before each test because tests change both the held set and the list's verification
     * key, which setUp resets.
     */
    @Before
    public void setUp() throws Exception {
        YessignApp.setUp();
    }

    private static void importUser1() {
        // Fails the test unless importCert returns 0, so later steps begin with user1 in the
        // store.
        assertEquals(0, CertMgr.getInstance().importCert(101, null, null, null, USER1 + "signCert.der",
                USER1 + "signPri.key", USER1 + "kmCert.der", USER1 + "kmPri.key"));
    }

    private static boolean inStore(String pName) {
        // A substring match on the certificate tree, so any entry containing the name counts.
        return CertMgr.getInstance().getCertTree(101, 2, 0, 0, "", null).contains(pName);
    }

    /** An exported screen as the calling package starts it for a result. */
    private static <A extends Activity> A called(Class<A> pScreen, String pCaller) {
        ActivityController<A> aController = Robolectric.buildActivity(pScreen, YessignApp.intent(pScreen));
        // The calling package is set on the built but not yet set-up activity, so it is in place
        // before setup() runs the lifecycle.
        shadowOf(aController.get()).setCallingPackage(pCaller);
        return aController.setup().get();
    }

    private static <A extends Activity> A start(Class<A> pScreen, Intent pIntent) {
        return Robolectric.buildActivity(pScreen, pIntent).setup().get();
    }

    /** The next activity the program started (Robolectric records those started from callbacks with the application). */
    private static Intent started() throws InterruptedException {
        Intent[] aNext = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; the await result is
        // ignored, so a timeout of 300 tries of 20 ms returns null.
        YessignApp.await(() -> (aNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return aNext[0];
    }

    /**
     * Sets the password text directly, without a keypad, then presses OK.
     */
    private static void password(Activity pWindow, String pPassword) {
        ((EditText) pWindow.findViewById(R.id.password_edittext)).setText(pPassword);
        pWindow.findViewById(R.id.top_right_button).performClick();
    }

    /** The error dialog's message, after which its OK sends the reply. */
    private static String refusal(Activity pActivity) throws InterruptedException {
        // Waits until the latest dialog is not a progress dialog, so the message read next is the
        // error dialog's.
        assertTrue(YessignApp.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
        String aMessage = String.valueOf(shadowOf(aDialog).getMessage());
        // The OK click sends the reply, so the finish wait must come after it.
        aDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(YessignApp.await(pActivity::isFinishing));
        return aMessage;
    }

    @Test
    public void pushesACertificateToTheApp() throws Exception {
        importUser1();
        YessignApp.install();
        // Starts the window in export mode for the first certificate of media 101; the correct
        // password makes it start ConnectToYessignApp.
        SignCertPasswordWindow aWindow = start(SignCertPasswordWindow.class, YessignApp.intent(SignCertPasswordWindow.class));
        password(aWindow, PW1);
        Intent aConnect = started();
        ConnectToYessignApp aConnectScreen = start(ConnectToYessignApp.class, aConnect);
        Intent aPush = started();
        assertEquals(YessignApp.PACKAGE, aPush.getPackage());
        // answer stores the pushed extras in sSet, so index 2, the kmcert slot, must then hold
        // user1's kmCert.der.
        shadowOf(aConnectScreen).receiveResult(aPush, Activity.RESULT_OK, YessignApp.answer(aPush));
        assertArrayEquals(YessignApp.read(USER1 + "kmCert.der"), YessignApp.sSet[2]);
        assertEquals(ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_OK, shadowOf(aConnectScreen).getResultCode());
        // The connect screen's result code is handed back to the window, which then ends with
        // RESULT_OK.
        shadowOf(aWindow).receiveResult(aConnect, shadowOf(aConnectScreen).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(aWindow).getResultCode());
    }

    @Test
    public void pullsACertificateFromTheApp() throws Exception {
        YessignApp.install();
        ConnectToYessignApp aScreen = start(ConnectToYessignApp.class, YessignApp.intent(ConnectToYessignApp.class));
        Intent aPull = started();
        // certget makes answer return the held user2 set, which the store then lists under
        // "testuser2".
        assertEquals("yessign-cert-gw://localhost/certget", aPull.getDataString());
        shadowOf(aScreen).receiveResult(aPull, Activity.RESULT_OK, YessignApp.answer(aPull));
        assertTrue(YessignApp.await(aScreen::isFinishing));
        assertEquals(2, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
        assertTrue(inStore("testuser2"));

        // A reply with the key-management pair alone imports nothing and ends as a failed import.
        ConnectToYessignApp aKmOnly = start(ConnectToYessignApp.class, YessignApp.intent(ConnectToYessignApp.class));
        Intent aKmPull = started();
        Intent aKmReply = YessignApp.answer(aKmPull);
        // Removing cert and key leaves only the km slots, which setUp left null, so the reply
        // carries no certificate and the screen ends with 3.
        aKmReply.removeExtra("cert");
        aKmReply.removeExtra("key");
        shadowOf(aKmOnly).receiveResult(aKmPull, Activity.RESULT_OK, aKmReply);
        assertTrue(YessignApp.await(aKmOnly::isFinishing));
        assertEquals(3, shadowOf(aKmOnly).getResultIntent().getIntExtra("xecure_smart_result_key", -1));
    }

    @Test
    public void servesACertificateToTheApp() throws Exception {
        importUser1();
        YessignApp.install();
        // Played as the app calling in: OK starts the certificate list, the first row starts the
        // TransKey password window, and its result travels back through two receiveResult calls.
        ExportCertificateToYessign aScreen = called(ExportCertificateToYessign.class, YessignApp.PACKAGE);
        aScreen.findViewById(R.id.top_right_button).performClick();
        Intent aList = started();
        SelectExportCertificateList aListScreen = start(SelectExportCertificateList.class, aList);
        shadowOf(aListScreen.getListView()).performItemClick(0);
        Intent aWindow = started();
        SignCertPasswordWindowWithTransKey aWindowScreen = start(SignCertPasswordWindowWithTransKey.class, aWindow);
        password(aWindowScreen, PW1);
        shadowOf(aListScreen).receiveResult(aWindow, shadowOf(aWindowScreen).getResultCode(), null);
        // The list's result intent reaches the export screen, which replies "00" with user1's
        // signCert.der under "cert".
        shadowOf(aScreen).receiveResult(aList, Activity.RESULT_OK, shadowOf(aListScreen).getResultIntent());
        assertTrue(YessignApp.await(aScreen::isFinishing));
        Intent aReply = shadowOf(aScreen).getResultIntent();
        assertEquals("00", aReply.getStringExtra("result"));
        assertArrayEquals(YessignApp.read(USER1 + "signCert.der"), aReply.getByteArrayExtra("cert"));
    }

    @Test
    public void receivesACertificateFromTheApp() throws Exception {
        YessignApp.install();
        ImportCertificateToYessign aScreen = called(ImportCertificateToYessign.class, YessignApp.PACKAGE);
        // The launch intent already carries the held user2 set, so OK alone imports it and replies
        // "00".
        aScreen.findViewById(R.id.top_right_button).performClick();
        assertTrue(YessignApp.await(aScreen::isFinishing));
        assertEquals("00", shadowOf(aScreen).getResultIntent().getStringExtra("result"));
        assertTrue(inStore("testuser2"));
    }

    @Test
    public void refusesAnUntrustedCallerAndAListWhoseSignatureDoesNotVerify() throws Exception {
        YessignApp.install();
        // A second package signed with user1's certificate instead of appSigner.der; calling as it
        // gives the not-registered-caller message and "11", and user2 is not imported.
        YessignApp.install("com.example.other", USER1 + "signCert.der");
        ImportCertificateToYessign aScreen = called(ImportCertificateToYessign.class, "com.example.other");
        aScreen.findViewById(R.id.top_right_button).performClick();
        assertEquals(aScreen.getString(R.string.message_not_registered_caller), refusal(aScreen));
        assertEquals("11", shadowOf(aScreen).getResultIntent().getStringExtra("result"));
        assertFalse(inStore("testuser2"));

        // Swaps the list's verification key for appSigner.der's public key, after which the list
        // fails its signature check and no activity starts.
        byte[] aOtherKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                YessignApp.read("stubs/data/yessign/appSigner.der"))).getPublicKey().getEncoded();
        YessignApplicationUtil.PUBKEY_APPLICATION_LIST_TEST = Base64.getEncoder().encodeToString(aOtherKey);
        ExportCertificateToYessign aExport = called(ExportCertificateToYessign.class, YessignApp.PACKAGE);
        aExport.findViewById(R.id.top_right_button).performClick();
        assertEquals(aExport.getString(R.string.message_invalid_trusted_app_list_signature), refusal(aExport));
        assertEquals("11", shadowOf(aExport).getResultIntent().getStringExtra("result"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void opensTheStorePageWhenTheAppIsMissingAndRefusesItUnlisted() throws Exception {
        // Without the app installed, the screen opens the store page for the package and ends with
        // 3.
        ConnectToYessignApp aScreen = start(ConnectToYessignApp.class, YessignApp.intent(ConnectToYessignApp.class));
        Intent aStore = started();
        assertEquals("market://details?id=" + YessignApp.PACKAGE, aStore.getDataString());
        assertTrue(YessignApp.await(aScreen::isFinishing));
        assertEquals(3, shadowOf(aScreen).getResultIntent().getIntExtra("xecure_smart_result_key", -1));

        // Installed but signed with user1's certificate, the app is refused with the
        // not-registered-callee toast, and nothing starts.
        YessignApp.install(YessignApp.PACKAGE, USER1 + "signCert.der");
        ConnectToYessignApp aUnlisted = start(ConnectToYessignApp.class, YessignApp.intent(ConnectToYessignApp.class));
        assertTrue(YessignApp.await(aUnlisted::isFinishing));
        assertEquals(aUnlisted.getString(R.string.message_not_registered_callee), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordIsRefusedThreeTimesThenTheWindowFails() throws Exception {
        importUser1();
        SignCertPasswordWindow aWindow = start(SignCertPasswordWindow.class, YessignApp.intent(SignCertPasswordWindow.class));
        // The first wrong password keeps the window open with a message in top_desc_text; the
        // third finishes it with RESULT_PASSWD_FAIL.
        password(aWindow, "wrong1234!");
        assertFalse(aWindow.isFinishing());
        assertFalse(((TextView) aWindow.findViewById(R.id.top_desc_text)).getText().toString().isEmpty());
        password(aWindow, "wrong1234!");
        password(aWindow, "wrong1234!");
        assertTrue(aWindow.isFinishing());
        assertEquals(SignCertPasswordWindow.RESULT_PASSWD_FAIL, shadowOf(aWindow).getResultCode());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
