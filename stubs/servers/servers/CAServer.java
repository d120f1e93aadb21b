package servers;

import com.nortevia.xecure.core.CoreStore;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the certificate authority's issuing (CMP) server, which is not to be had: 127.0.0.1:PORT, issuing
 * with the test CA (certificate src/main/assets/xcore/ca/testca.der, key stubs/data/certs/testcaPri.key) from its
 * table of reference numbers, authorisation codes and subjects (stubs/data/ca/refs.txt). Client:
 * com.nortevia.xecure.crypto.CMPMgr. POST /cmp with a form body, fields by "op":
 * - request / reissue: ref, csr (base64 PKCS#10 made with the client's new key, proof of possession), mac = hex
 *   HMAC-SHA256(authorisation code, op "\n" ref "\n" csr). A reference number issues once; reissue issues again and
 *   revokes the certificate issued before for it.
 * - renew: cert (base64 DER, issued here, valid, not revoked), csr, sig = base64 SHA256withRSA by the old key over
 *   the csr text; the new certificate keeps the subject.
 * - revoke: cert, reason, job, sig by the certificate's key over "revoke\n" serial(hex) "\n" reason.
 * Answer 200 with the base64 DER certificate (revoke: "OK"), else 4xx with the reason. GET /crl: the CRL of what
 * was revoked, signed by the CA; issued certificates name it as their CRL distribution point.
 */
public final class CAServer {
	public static final int PORT = 24502;
	static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom sRandom = new SecureRandom();
	private static final Map<String, String[]> sRefs = Collections.synchronizedMap(new HashMap<String, String[]>());
	private static final Map<String, BigInteger> sIssued = Collections.synchronizedMap(new HashMap<String, BigInteger>());
	private static final Map<BigInteger, Integer> sRevoked = Collections.synchronizedMap(new HashMap<BigInteger, Integer>());
	private static X509CertificateHolder sCACert;
	private static PrivateKey sCAKey;
	private static boolean sStarted;

	public static synchronized void start() throws Exception {
		if (sStarted)
			return;
		loadCA();
		for (String aLine : Files.readAllLines(new File("stubs/data/ca/refs.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] aFields = aLine.trim().split("\\s+", 3);
			if (aFields.length == 3 && !aLine.startsWith("#"))
				sRefs.put(aFields[0], new String[] { aFields[1], aFields[2] });
		}
		GatewayServer.listen(PORT, "/", CAServer::handle);
		sStarted = true;
	}

	static synchronized void loadCA() throws Exception {
		if (sCAKey != null)
			return;
		sCACert = new X509CertificateHolder(Files.readAllBytes(new File("src/main/assets/xcore/ca/testca.der").toPath()));
		sCAKey = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(
				Files.readAllBytes(new File("stubs/data/certs/testcaPri.key").toPath())).decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build("testca1234!".toCharArray())));
	}

	/** A certificate signed by the test CA for a subject and public key, valid from now for the days (at most as the CA). */
	static X509CertificateHolder issue(X500Name aSubject, SubjectPublicKeyInfo aKey, int aKeyUsage, long aDays) throws Exception {
		loadCA();
		long aNow = System.currentTimeMillis();
		Date aEnd = new Date(Math.min(aNow + aDays * 24 * 3600 * 1000, sCACert.getNotAfter().getTime()));
		X509v3CertificateBuilder aBuilder = new X509v3CertificateBuilder(sCACert.getSubject(), new BigInteger(63, sRandom),
				new Date(aNow - 300000L), aEnd, aSubject, aKey);
		aBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(aKeyUsage));
		aBuilder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("2.999.1.1"))));
		aBuilder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
						"http://127.0.0.1:" + PORT + "/crl"))), null, null) }));
		return aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(sCAKey));
	}

	/** "cn=..,ou=..,o=..,c=kr" (most specific first, as the core writes DNs) as an X500Name. */
	static X500Name name(String aText) {
		RDN[] aRdns = IETFUtils.rDNsFromString(aText, BCStyle.INSTANCE);
		Collections.reverse(java.util.Arrays.asList(aRdns));
		return new X500Name(aRdns);
	}

	private static void handle(HttpExchange aExchange) {
		int aStatus = 200;
		String aAnswer;
		try {
			if ("/crl".equals(aExchange.getRequestURI().getPath())) {
				reply(aExchange, 200, crl());
				return;
			}
			Map<String, String> aForm = new HashMap<String, String>();
			for (String aPair : new String(CoreStore.readAll(aExchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
				int i = aPair.indexOf('=');
				if (i > 0)
					aForm.put(aPair.substring(0, i), URLDecoder.decode(aPair.substring(i + 1), "UTF-8"));
			}
			aAnswer = cmp(aForm);
		} catch (Exception e) {
			aAnswer = "refused: " + e.getMessage();
		}
		if (aAnswer.startsWith("refused"))
			aStatus = 403;
		reply(aExchange, aStatus, aAnswer.getBytes(StandardCharsets.UTF_8));
	}

	private static String cmp(Map<String, String> aForm) throws Exception {
		String aOp = String.valueOf(aForm.get("op"));
		if (aOp.equals("request") || aOp.equals("reissue")) {
			String aRef = String.valueOf(aForm.get("ref")), aCsr = String.valueOf(aForm.get("csr"));
			String[] aRow = sRefs.get(aRef);
			if (aRow == null)
				return "refused: unknown reference number";
			Mac aMac = Mac.getInstance("HmacSHA256");
			aMac.init(new SecretKeySpec(aRow[0].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] aExpected = aMac.doFinal((aOp + "\n" + aRef + "\n" + aCsr).getBytes(StandardCharsets.UTF_8));
			if (!MessageDigest.isEqual(aExpected, Hex.decode(String.valueOf(aForm.get("mac")))))
				return "refused: wrong authorisation code";
			synchronized (sIssued) {
				BigInteger aBefore = sIssued.get(aRef);
				if (aBefore != null && aOp.equals("request"))
					return "refused: already issued";
				X509CertificateHolder aCert = issue(name(aRow[1]), proved(aCsr), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365);
				if (aBefore != null)
					sRevoked.put(aBefore, 4); // superseded
				sIssued.put(aRef, aCert.getSerialNumber());
				return Base64.toBase64String(aCert.getEncoded());
			}
		}
		X509Certificate aOld = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(Base64.decode(String.valueOf(aForm.get("cert")))));
		aOld.verify(new JcaX509CertificateConverter().getCertificate(sCACert).getPublicKey());
		if (sRevoked.containsKey(aOld.getSerialNumber()))
			return "refused: revoked";
		aOld.checkValidity();
		String aSigned = aOp.equals("renew") ? String.valueOf(aForm.get("csr"))
				: "revoke\n" + aOld.getSerialNumber().toString(16) + "\n" + aForm.get("reason");
		Signature aSignature = Signature.getInstance("SHA256withRSA");
		aSignature.initVerify(aOld.getPublicKey());
		aSignature.update(aSigned.getBytes(StandardCharsets.UTF_8));
		if (!aSignature.verify(Base64.decode(String.valueOf(aForm.get("sig")))))
			return "refused: the certificate's key did not sign the request";
		if (aOp.equals("renew"))
			return Base64.toBase64String(issue(X500Name.getInstance(aOld.getSubjectX500Principal().getEncoded()), proved(aSigned),
					KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365).getEncoded());
		if (!aOp.equals("revoke"))
			return "refused: unknown operation";
		int aReason = Integer.parseInt(String.valueOf(aForm.get("reason")).trim());
		sRevoked.put(aOld.getSerialNumber(), aReason < 0 || aReason > 10 || aReason == 7 ? 0 : aReason);
		return "OK";
	}

	/** The public key of a PKCS#10 request whose signature its own key made. */
	private static SubjectPublicKeyInfo proved(String aCsr) throws Exception {
		PKCS10CertificationRequest aRequest = new PKCS10CertificationRequest(Base64.decode(aCsr));
		if (!aRequest.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(aRequest.getSubjectPublicKeyInfo())))
			throw new Exception("no proof of possession");
		return aRequest.getSubjectPublicKeyInfo();
	}

	private static byte[] crl() throws Exception {
		Date aNow = new Date();
		X509v2CRLBuilder aBuilder = new X509v2CRLBuilder(sCACert.getSubject(), aNow);
		aBuilder.setNextUpdate(new Date(aNow.getTime() + 24L * 3600 * 1000));
		synchronized (sRevoked) {
			for (Map.Entry<BigInteger, Integer> aEntry : sRevoked.entrySet())
				aBuilder.addCRLEntry(aEntry.getKey(), aNow, aEntry.getValue());
		}
		return aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(sCAKey)).getEncoded();
	}

	static void reply(HttpExchange aExchange, int aStatus, byte[] aBody) {
		try {
			aExchange.sendResponseHeaders(aStatus, aBody.length);
			OutputStream aOut = aExchange.getResponseBody();
			aOut.write(aBody);
			aOut.close();
		} catch (Exception e) {
			// the client went away
		} finally {
			aExchange.close();
		}
	}
}
