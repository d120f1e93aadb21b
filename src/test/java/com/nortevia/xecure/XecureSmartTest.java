package com.nortevia.xecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.ui.crypto.EnvelopInputPassword;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XCoreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The facade as a web page runs it: calls on a worker thread, the screens they open answered
 * here on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartTest {
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    /** The facade is a process-wide singleton; each test has a new application. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(XecureSmart.class, "mUniqueXecureSmartInstance", null);
    }

    @After
    public void tearDown() {
        mWorker.shutdownNow();
    }

    private <T> Future<T> call(Callable<T> pCall) {
        return mWorker.submit(pCall);
    }

    /** Waits for the screen the worker starts, and brings it up. */
    private <A extends Activity> A screen(Class<A> pClass) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent aIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (aIntent != null) {
                assertEquals(pClass.getName(), aIntent.getComponent().getClassName());
                assertTrue((aIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
                return Robolectric.buildActivity(pClass, aIntent).setup().get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen started for " + pClass.getSimpleName());
    }

    private static <T> T result(Future<T> pFuture) throws Exception {
        return pFuture.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void cancelledScreensGiveTheirCancelCodes() throws Exception {
        final XecureSmart aXs = XecureSmart.getInstance();
        Future<String> aSign = call(() -> aXs.SignDataCMS("127.0.0.1:1:2", "", "data", 0, "", 3));
        screen(SignCertSelectWindow.class).finish(); // left without choosing
        assertEquals("", result(aSign));
        assertEquals(10000006, aXs.LastErrCode());

        Future<String> aEnvelop = call(() -> aXs.EnvelopData("", "", "data", 0, "", "", "", 0, "", 3));
        screen(EnvelopInputPassword.class).findViewById(R.id.input_password_cancel_btn).performClick();
        assertEquals("", result(aEnvelop));
        assertEquals(10000011, aXs.LastErrCode());

        Future<Integer> aFileEnvelop = call(() -> aXs.FileEnvelopWithPasswd("/in", "/out"));
        screen(EnvelopInputPassword.class).finish();
        assertEquals(-1, (int) result(aFileEnvelop));
        assertEquals(10000011, aXs.LastErrCode());
    }

    @Test
    public void fileUploadRefusesMissingAndOverlongArguments() throws Exception {
        XecureSmart aXs = XecureSmart.getInstance();
        assertEquals("", aXs.FileUpload("", "/p", "q", "host", 80, "/f", ""));
        assertEquals(10000111, aXs.LastErrCode());
        assertEquals("", aXs.FileUpload(new String(new char[513]).replace('\0', 'a'), "/p", "q", "host", 80, "/f", ""));
        assertEquals(10000112, aXs.LastErrCode());
    }

    @Test
    public void threeWrongTokenPinsLockTheTokenAndTellTheBlocker() throws Exception {
        new XCoreUtil().loginPKCS11("Nortevia PKCS#11", "right1234"); // the first login sets the PIN
        Future<BlockerActivityResult> aLogin = call(() -> BlockerActivityUtil.startBlockerActivity(
                RuntimeEnvironment.getApplication(), new Intent(RuntimeEnvironment.getApplication(), PKCS11Password.class)));
        PKCS11Password aScreen = screen(PKCS11Password.class);
        for (int i = 0; i < 3; i++) {
            ((TextView) aScreen.findViewById(R.id.input_password_edittext)).setText("wrong1234");
            aScreen.findViewById(R.id.input_password_ok_btn).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(PKCS11Password.RESULT_TOKEN_LOCKED, result(aLogin).getResultCode());
    }
}
