package com.nortevia.xecure.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import servers.CAServer;

/** Issue, reissue, renew and revoke with the CA stand-in (its table: stubs/data/ca/refs.txt). */
@RunWith(RobolectricTestRunner.class)
public class CMPMgrTest {
    static final String CA = "127.0.0.1";
    static final String DN1 = "cn=issuetest1()0003,ou=personal,o=TestSign,c=kr";
    static final String DN2 = "cn=issuetest2()0004,ou=personal,o=TestSign,c=kr";
    static final byte[] PW = "issue1234!".getBytes(StandardCharsets.UTF_8);
    private final CMPMgr mCmp = new CMPMgr();
    private final CertMgr mCerts = CertMgr.getInstance();

    @Before
    public void startCA() throws Exception {
        CAServer.start();
        XCoreUtil.getInstance().resetError();
    }

    @Test
    public void issuedCertificateSignsAndReissueRevokesTheOneBefore() {
        assertEquals(0, mCmp.requestCertificateEx(CAServer.PORT, CA, 101, "10000001", "AUTH-1111-AAAA", 101, PW, 0, "", ""));
        String aSigned = new SignEnvelopMgr().signDataCMS(1L, "", 101, DN1, PW, "pay=1", 14, 0);
        assertEquals("pay=1", new SignEnvelopMgr().verifySignedData(aSigned, 0, ""));
        assertEquals(0, mCerts.verifyCert(101, 2, DN1, 0));

        // A copy of the first certificate stays in app data; reissue replaces it in 101 and revokes it at the CA.
        assertEquals(0, CoreWrapper.saveCert(DN1, PW, 101, 2, 14, 1401));
        assertEquals(0, mCmp.reissueCertificate(CAServer.PORT, CA, 101, "10000001", "AUTH-1111-AAAA", 101, PW));
        assertEquals(0, mCerts.verifyCert(101, 2, DN1, 0));
        assertEquals(2, mCerts.verifyCert(1401, 2, DN1, 0));
        assertEquals(XCoreUtil.ERR_CERT_REVOKED, XCoreUtil.getInstance().lastErrCode());
    }

    @Test
    public void renewedCertificateTakesTheNewPasswordAndRevokeShowsInVerify() {
        assertEquals(0, mCmp.requestCertificateEx(CAServer.PORT, CA, 101, "10000002", "AUTH-2222-BBBB", 101, PW, 0, "", ""));
        String aSerial = mCerts.getCertTree(101, 2, 14, 5, DN2, "").split("\t")[1];
        byte[] aNew = "renew5678!".getBytes(StandardCharsets.UTF_8);
        assertEquals(-1, mCmp.renewCertificateEx(CAServer.PORT, CA, DN2, 101, 101, aNew, aNew, 0));
        assertEquals(XCoreUtil.ERR_WRONG_PASSWORD, XCoreUtil.getInstance().lastErrCode());
        assertEquals(0, mCmp.renewCertificateEx(CAServer.PORT, CA, DN2, 101, 101, PW, aNew, 0));
        assertTrue(!aSerial.equals(mCerts.getCertTree(101, 2, 14, 5, DN2, "").split("\t")[1]));
        assertEquals(0, mCerts.verifyPassword(101, 14, DN2, aNew));
        assertEquals(-1, mCerts.verifyPassword(101, 14, DN2, PW));

        assertEquals(0, mCmp.RevokeCertificate(CAServer.PORT, CA, DN2, 101, 1, 1, 101, aNew));
        assertEquals(2, mCerts.verifyCert(101, 2, DN2, 0));
        // The CA refuses to revoke it again.
        assertEquals(-1, mCmp.RevokeCertificate(CAServer.PORT, CA, DN2, 101, 1, 1, 101, aNew));
        assertEquals(XCoreUtil.ERR_SERVER_REFUSED, XCoreUtil.getInstance().lastErrCode());
    }

    @Test
    public void wrongAuthorisationCodeAndReusedReferenceNumberAreRefused() {
        assertEquals(-1, mCmp.requestCertificateEx(CAServer.PORT, CA, 101, "10000003", "AUTH-0000-XXXX", 101, PW, 0, "", ""));
        assertEquals(XCoreUtil.ERR_SERVER_REFUSED, XCoreUtil.getInstance().lastErrCode());
        assertEquals("", mCerts.getCertTree(101, 2, 0, 5, "", ""));
        assertEquals(0, mCmp.requestCertificateEx(CAServer.PORT, CA, 101, "10000003", "AUTH-3333-CCCC", 101, PW, 0, "", ""));
        assertEquals(-1, mCmp.requestCertificateEx(CAServer.PORT, CA, 101, "10000003", "AUTH-3333-CCCC", 101, PW, 0, "", ""));
        assertEquals(XCoreUtil.ERR_SERVER_REFUSED, XCoreUtil.getInstance().lastErrCode());
    }
}
