package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nortevia.xecure.util.XCoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import servers.GatewayServer;

/** The secure channel with the gateway stand-in: the samples' request round trip and the app's file upload. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static final String XADDR = "127.0.0.1:" + GatewayServer.KEX_PORT + ":" + GatewayServer.APP_PORT;
    static final String APP = "http://127.0.0.1:" + GatewayServer.APP_PORT;
    private final BlockMgr mBlock = BlockMgr.getInstance();

    @Before
    public void startGateway() throws Exception {
        GatewayServer.start();
        XCoreUtil.getInstance().resetError();
    }

    /** As CSTest: BlockEncEx, GET ...jsp?q=<urlencoded cipher>&charset=utf8, BlockDec of the body. */
    private String roundTrip(String pXaddr, String pPlain) throws Exception {
        String aCipher = mBlock.blockEncEx(1L, pXaddr, "/testuser/cstest/android_response_xml1.jsp", pPlain, "GET", "Root CA,TestSignCA1");
        URL aUrl = new URL(APP + "/xecuresmart/testuser/cstest/android_response_xml1.jsp?q=" + URLEncoder.encode(aCipher, "UTF-8") + "&charset=utf8");
        try (InputStream aIn = aUrl.openStream()) {
            return mBlock.blockDecEx(pXaddr, new String(aIn.readAllBytes(), StandardCharsets.US_ASCII).trim(), "");
        }
    }

    @Test
    public void requestTextReachesTheGatewayAndItsAnswerComesBackDecrypted() throws Exception {
        assertEquals("certmgr", roundTrip(XADDR, "abc=certmgr"));
        assertEquals("\ud55c\uae00&2", roundTrip(XADDR, "abc=\ud55c\uae00&n=2"));
        assertEquals(0, XCoreUtil.getInstance().lastErrCode());
        // EndSession drops the session key: the next request makes a new session and still gets through.
        String aBefore = mBlock.blockEncEx(1L, XADDR, "/p", "x=1", "GET", "");
        XCoreUtil.getInstance().endSession(XADDR);
        assertEquals("", mBlock.blockDecEx(XADDR, aBefore, ""));
        assertEquals(XCoreUtil.ERR_DECRYPT, XCoreUtil.getInstance().lastErrCode());
        assertEquals("again", roundTrip(XADDR, "x=again"));
    }

    @Test
    public void unreachableGatewayTamperedCipherAndUnknownHashAreErrors() {
        assertEquals("", mBlock.blockEncEx(1L, "127.0.0.1:1:1", "/p", "x=1", "GET", ""));
        assertEquals(XCoreUtil.ERR_CONNECT, XCoreUtil.getInstance().lastErrCode());
        String aCipher = mBlock.blockEncEx(1L, XADDR, "/p", "x=1", "GET", "");
        String aTampered = aCipher.substring(0, aCipher.length() - 3) + (aCipher.endsWith("AAA") ? "BBB" : "AAA");
        assertArrayEquals(new byte[0], mBlock.blockDecBin(XADDR, aTampered));
        assertEquals(XCoreUtil.ERR_DECRYPT, XCoreUtil.getInstance().lastErrCode());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", mBlock.hashData("abc", 2));
        assertEquals("", mBlock.hashData("abc", 9));
        assertEquals(XCoreUtil.ERR_INVALID_ARGUMENT, XCoreUtil.getInstance().lastErrCode());
    }

    /** As XecureSmart.FileUpload hands it on: the query encrypted by BlockEncEx, then XSFileUpload sends the file. */
    @Test
    public void uploadedFileIsStoredByTheServerUnderGuidAndDate() throws Exception {
        File aFile = File.createTempFile("photo", ".jpg");
        byte[] aData = new byte[50000];
        new java.util.Random(7).nextBytes(aData);
        Files.write(aFile.toPath(), aData);
        String aQuery = "guid=G123&ymd=20261217";
        String aEnc = mBlock.blockEncEx(5L, XADDR, "/Base/Util/FileUpload.aspx", aQuery, "GET", "");
        XSFileUpload aUpload = new XSFileUpload(5L);
        String aReply = aUpload.uploadFile(XADDR, "/Base/Util/FileUpload.aspx", aQuery, "127.0.0.1", GatewayServer.APP_PORT,
                aFile.getPath(), aEnc, 0);
        String aStored = "20261217/G123_" + aFile.getName();
        assertEquals("OK 50000 " + aStored, aReply);
        assertArrayEquals(aData, Files.readAllBytes(new File(GatewayServer.UPLOADS, aStored).toPath()));
        assertEquals(100, aUpload.getPercent());
        assertEquals(aFile.getName(), aUpload.getFileName());
        assertNotEquals(0L, aUpload.getTotalSize());

        // Without an encrypted query the file goes plain; a server that refuses it leaves an error.
        assertEquals("OK 50000 " + aStored, aUpload.uploadFile("", "/Base/Util/FileUpload.aspx", aQuery, APP, 80, aFile.getPath(), "", 0));
        assertEquals("", aUpload.uploadFile("", "/Base/Util/FileUpload.aspx", "guid=G123", APP, 80, aFile.getPath(), "", 0));
        assertEquals(XCoreUtil.ERR_SERVER_REFUSED, XCoreUtil.getInstance().lastErrCode());
    }
}
