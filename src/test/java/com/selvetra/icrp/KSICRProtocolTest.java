/*
 * Runs the relay client in both roles against a local relay server. One protocol object acts as
 * the phone: it asks for a number, and later it collects what was sent. A second object sends a
 * certificate pair under that number. The relay starts once for the whole class, before any test
 * runs. The second test checks the codes returned when the steps come out of order or when no
 * relay answers.
 */
package com.selvetra.icrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.Hashtable;

import servers.RelayServer;

/** The relay client both ways through the stand-in relay: the PC's export, the phone's import. */
public class KSICRProtocolTest {
    static final String PAIR = "stubs/data/certs/user1";

    @BeforeClass
    public static void startRelay() throws IOException {
        RelayServer.start();
    }

    @Test
    public void importReceivesWhatTheExportSentUnderTheNumberShown() throws Exception {
        KSICRProtocol aPhone = new KSICRProtocol("127.0.0.1", RelayServer.PORT);
        // import1 must come first, because its RANDOMNUMBER is the key the export is sent under.
        Hashtable aShown = aPhone.import1();
        assertEquals("SC101", aShown.get("CODE"));
        Hashtable aSent = new KSICRProtocol("127.0.0.1", RelayServer.PORT, null, true)
                .export2(new KSCertificate(PAIR), (String) aShown.get("RANDOMNUMBER"));
        assertEquals("SC301", aSent.get("CODE"));
        // The same phone object that asked for the number is the one that collects.
        Hashtable aGot = aPhone.import2();
        assertEquals("SC203", aGot.get("CODE"));
        // Each part that was received must match its file in the certificate folder byte for byte.
        assertArrayEquals(KSUtil.readFile(KSUtil.makeCertFilePath(PAIR)), (byte[]) aGot.get("CERT"));
        assertArrayEquals(KSUtil.readFile(KSUtil.makeKeyFilePath(PAIR)), (byte[]) aGot.get("KEY"));
        assertArrayEquals(KSUtil.readFile(PAIR + "/kmCert.der"), (byte[]) aGot.get("KMCERT"));
        assertArrayEquals(KSUtil.readFile(PAIR + "/kmPri.key"), (byte[]) aGot.get("KMKEY"));
    }

    @Test
    public void importBeforeANumberExportWithoutANumberAndNoRelayAreRefused() throws Exception {
        KSICRProtocol aPhone = new KSICRProtocol("127.0.0.1", RelayServer.PORT);
        // A fresh client calls import2 with no import1 before it.
        assertEquals("NL108", aPhone.import2().get("CODE"));
        byte[] aCert = KSUtil.readFile(KSUtil.makeCertFilePath(PAIR));
        assertEquals("PT204", aPhone.export1(aCert, aCert, null).get("CODE"));
        // Nothing listens on port 1, so the connection fails, and import1 still returns a
        // Hashtable carrying a code.
        assertEquals("NT300", new KSICRProtocol("127.0.0.1", 1).import1().get("CODE"));
    }
}
