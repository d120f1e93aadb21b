/*
 * Exercises the TransKey screens under Robolectric, typing each field on the keypad that a click
 * on it opens. The resident-number test runs startBlockerActivity on a worker thread while the
 * test thread builds the started screen and types into it. The password test reaches the change
 * screen through the user list and checks with CertMgr.verifyPassword that the new password takes
 * effect only after the correct old one.
 */
package com.nortevia.xecure.ui.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecurekeypad.XKKeypadDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The TransKey screens, their fields typed on the secure keypad that TransKeyUtil opens. */
@RunWith(RobolectricTestRunner.class)
public class TransKeyScreensTest {
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";

    /** Taps the field, types the text on the keypad it opens and presses OK. */
    private static void type(Activity pScreen, int pField, String pText) throws Exception {
        // The driver gets the field's click action, not the field itself, so the keypad opens the
        // way the screen opens it.
        XKKeypadDriver aKeypad = new XKKeypadDriver(pScreen, pScreen.findViewById(pField)::performClick);
        aKeypad.type(pText);
        aKeypad.close();
    }

    @Test
    public void residentNumberTypedOnTheKeypadReachesTheBlocker() throws Exception {
        // A second thread is needed because startBlockerActivity waits for a result that arrives
        // only after this thread has typed into the screen.
        ExecutorService aWorker = Executors.newSingleThreadExecutor();
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), XecureSmartInputVIDWithTransKey.class)
                .putExtra(XecureSmartInputVIDWithTransKey.mXecureSmartInputVidKey, "data");
        Future<BlockerActivityResult> aInput = aWorker.submit(
                () -> BlockerActivityUtil.startBlockerActivity(RuntimeEnvironment.getApplication(), aIntent));
        Intent aStarted = null;
        // Idles the looper until the worker has started the screen, because the intent may not
        // exist yet on the first try.
        while (aStarted == null) {
            XKKeypadDriver.idle();
            aStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity aScreen = Robolectric.buildActivity(XecureSmartInputVIDWithTransKey.class, aStarted).setup().get();
        type(aScreen, R.id.vid_edittext, "8001011234567");
        // A result not delivered within five seconds throws and fails the test.
        BlockerActivityResult aResult = aInput.get(5, TimeUnit.SECONDS);
        aWorker.shutdown();
        assertEquals(Activity.RESULT_OK, aResult.getResultCode());
        assertArrayEquals("8001011234567".getBytes(), aResult.getData().getByteArrayExtra("vid_key"));
    }

    @Test
    public void passwordIsChangedAfterAWrongOldPasswordIsRefused() throws Exception {
        String aDir = "stubs/data/certs/user1/";
        CertMgr.getInstance().importCert(101, null, null, null, aDir + "signCert.der", aDir + "signPri.key",
                aDir + "kmCert.der", aDir + "kmPri.key");
        // Started as the user list starts its keypad twin.
        XecureSmartCertMgrUser aUsers = Robolectric.buildActivity(XecureSmartCertMgrUser.class).setup().get();
        // populateItems lays out the rows so the first can be clicked; the fourth child of
        // menu_layout starts the password-change request.
        shadowOf(aUsers.getListView()).populateItems();
        shadowOf(aUsers.getListView()).performItemClick(0);
        ((ViewGroup) aUsers.findViewById(R.id.menu_layout)).getChildAt(3).performClick();
        // Retargets the requested intent to the TransKey screen while keeping its extras.
        Intent aAsked = new Intent(shadowOf(aUsers).getNextStartedActivityForResult().intent)
                .setClass(aUsers, XecureSmartChangePasswordWithTransKey.class);
        Activity aChange = Robolectric.buildActivity(XecureSmartChangePasswordWithTransKey.class, aAsked).setup().get();

        type(aChange, R.id.password_edittext, "wrong123!");
        type(aChange, R.id.new_password_edittext, "newpass123!");
        type(aChange, R.id.new_password_confirm_edittext, "newpass123!");
        // After the refused old password, the field is empty and verifyPassword still returns -1
        // for the new password.
        assertEquals("", ((TextView) aChange.findViewById(R.id.password_edittext)).getText().toString());
        assertEquals(-1, CertMgr.getInstance().verifyPassword(101, 14, USER1, "newpass123!".getBytes()));

        // With both new fields already filled, only the old password is retyped, which completes
        // the change and makes verifyPassword return 0.
        type(aChange, R.id.password_edittext, "abcd1234!");
        assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());
        assertEquals(1, shadowOf(aChange).getResultIntent().getIntExtra("xecure_smart_cert_mgr_result_key", -1));
        assertEquals(0, CertMgr.getInstance().verifyPassword(101, 14, USER1, "newpass123!".getBytes()));
    }
}
