/*
 * Runs the certificate copy screens end to end under Robolectric against a local RelayServer. A
 * resident number typed on the keypad starts XecureSmartCertMgrCopy, which gets a number from the
 * relay and shows it. The sending phone is played by KSICRProtocol.export1, which uploads the
 * user1 pair under that number. Each test reads the outcome from the result intent once the screen
 * finishes.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecurekeypad.XKKeypadDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.xkeypad.XecureSmartCertMgrInputVIDWithXecureKeypad;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.XKKeypadDriver;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import servers.RelayServer;

/**
 * The phone-to-phone copy as a user runs it: the resident number on the keypad, the number shown, the sending side
 * (played here through KSICRProtocol's export) uploads to the stand-in relay, OK.
 */
@RunWith(RobolectricTestRunner.class)
public class XecureSmartCertMgrCopyTest {
    static final String USER1 = "cn=\ud64d\uae38\ub3d9()0001234567890,ou=TESTBANK,ou=personal4IB,o=TestSign,c=kr";
    static final String PAIR = "stubs/data/certs/user1";
    static final String VID = "8001011234567";

    /**
     * Points EnvironmentConfig's static copy address and port at the loopback relay before each
     * test; the second test later overrides the port.
     */
    @Before
    public void setUp() throws IOException {
        RelayServer.start();
        EnvironmentConfig.mCertCopyAddr = "127.0.0.1";
        EnvironmentConfig.mCertCopyPort = RelayServer.PORT;
    }

    @Test
    public void copiesTheCertificateTheOtherSideUploadsIntoTheStore() throws Exception {
        XecureSmartCertMgrInputVIDWithXecureKeypad aInput =
                Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithXecureKeypad.class).setup().get();
        XKEditText aField = aInput.findViewById(R.id.vid_edittext);
        // Focus is set by hand so the keypad driver attaches to the resident-number field.
        shadowOf(aInput).setCurrentFocus(aField);
        XKKeypadDriver aKeypad = new XKKeypadDriver(aInput, aField);
        aKeypad.type(VID);
        aKeypad.close();
        // Closing the keypad starts the copy screen, and its intent must carry the typed number
        // under mVidKey; the same intent then builds that screen.
        Intent aNext = shadowOf(aInput).getNextStartedActivity();
        assertEquals(VID, aNext.getStringExtra(XecureSmartCertMgrCopy.mVidKey));

        XecureSmartCertMgrCopy aCopy = Robolectric.buildActivity(XecureSmartCertMgrCopy.class, aNext).setup().get();
        // Blocks until the relay's number is shown, since export1 needs it to address the upload.
        String aNumber = number(aCopy);
        assertEquals("SC301", new KSICRProtocol("127.0.0.1", RelayServer.PORT).export1(KSUtil.readFile(KSUtil.makeCertFilePath(PAIR)),
                KSUtil.readFile(KSUtil.makeKeyFilePath(PAIR)), aNumber).get("CODE"));
        // OK is pressed only after export1 has returned "SC301", so the uploaded pair can be
        // fetched and imported.
        aCopy.findViewById(R.id.top_right_button).performClick();
        assertEquals(2, result(aCopy));
        assertTrue(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", "").contains(USER1));
    }

    @Test
    public void aWrongResidentNumberOrAClosedConnectionEndsTheCopy() throws Exception {
        assertEquals(10, result(copy("8013011234567")));
        // Port 0 lets the system pick a free port; closing the socket at the end of the try makes
        // accept throw, which ends the thread's loop.
        try (ServerSocket aClosing = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true)
                        aClosing.accept().close();
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            EnvironmentConfig.mCertCopyPort = aClosing.getLocalPort();
            assertEquals(9, result(copy(VID)));
        }
    }

    @Test
    public void noUploadWithinThreeMinutesEndsTheCopy() throws Exception {
        XecureSmartCertMgrCopy aCopy = copy(VID);
        number(aCopy);
        aCopy.findViewById(R.id.top_right_button).performClick();
        TextView aRest = aCopy.findViewById(R.id.rest_time_text);
        await(() -> aRest.length() > 0);
        // The timeout is reached by advancing the main looper three minutes, not by waiting;
        // waiting first for rest_time_text makes sure the countdown has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(9, result(aCopy));
    }

    /**
     * Builds the copy screen directly, skipping the keypad screen.
     */
    private static XecureSmartCertMgrCopy copy(String pVid) {
        Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), XecureSmartCertMgrCopy.class).putExtra("vid_key", pVid);
        return Robolectric.buildActivity(XecureSmartCertMgrCopy.class, aIntent).setup().get();
    }

    /** The number the screen shows, once the relay has given it. */
    private static String number(XecureSmartCertMgrCopy pCopy) throws InterruptedException {
        TextView aCnum = pCopy.findViewById(R.id.cnum);
        await(() -> aCnum.length() > 0);
        return aCnum.getText().toString().replace("인증번호 : ", "");
    }

    private static int result(XecureSmartCertMgrCopy pCopy) throws InterruptedException {
        // The result intent is read only after finish, and a missing extra reads as 0.
        await(pCopy::isFinishing);
        return shadowOf(pCopy).getResultIntent().getIntExtra("xecure_smart_result_key", 0);
    }
}
