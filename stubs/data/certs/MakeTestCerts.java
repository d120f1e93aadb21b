// Test material generator for the certificate-core stand-in (stubs/java/com/nortevia/xecure/core/CoreStore.java,
// identity data: CertMgr.java).
// Run once from the project root; it rewrites the files beside it and the trusted CA assets:
//   java -cp "$(ls ~/.m2/repository/org/bouncycastle/*/1.87/*.jar | tr '\n' :)" stubs/data/certs/MakeTestCerts.java
// Made: a test root and a test CA (their certificates are the app assets src/main/assets/xcore/{root,ca}; the CA
// key is kept here, PBES2 password "testca1234!", so that stand-in servers can issue with it), user1 (sign + KM
// pair, PBES2/AES-256 keys, password "abcd1234!", identity data for the resident number 8001011234567) and user2
// (sign pair, SEED-CBC/PBKDF1-SHA1 key, password "efgh5678!").
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.util.Date;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class MakeTestCerts {
	static final Provider BC = new BouncyCastleProvider();
	static final SecureRandom RND = new SecureRandom();
	static final String POLICY = "2.999.1.1";

	public static void main(String[] aArgs) throws Exception {
		File aDir = new File("stubs/data/certs");
		File aAssets = new File("src/main/assets/xcore");
		KeyPairGenerator aGen = KeyPairGenerator.getInstance("RSA", BC);
		aGen.initialize(2048, RND);
		Date aFrom = new Date(1767225600000L); // 2026-01-01
		Date aRootTo = new Date(2082758400000L); // 2036-01-01
		Date aUserTo = new Date(1956528000000L); // 2032-01-01

		KeyPair aRootKey = aGen.generateKeyPair();
		X500Name aRoot = name("Mellevan Test", "Test PKI", null, "MellevanTestRoot");
		X509CertificateHolder aRootCert = cert(aRoot, aRootKey.getPublic(), aRoot, aRootKey.getPrivate(), 1, aFrom, aRootTo,
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
		KeyPair aCAKey = aGen.generateKeyPair();
		X500Name aCA = name("TestSign", "AccreditedCA", null, "TestSignCA1");
		// BasicConstraints(0) lets the CA sign end-entity certificates only. The root above signs
		// itself, with the same name as issuer and subject, and that is where
		// CoreStore.verifyChain stops.
		X509CertificateHolder aCACert = cert(aCA, aCAKey.getPublic(), aRoot, aRootKey.getPrivate(), 2, aFrom, aRootTo,
				new Extension(Extension.basicConstraints, true, new BasicConstraints(0).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
		new File(aAssets, "root").mkdirs();
		new File(aAssets, "ca").mkdirs();
		Files.write(new File(aAssets, "root/testroot.der").toPath(), aRootCert.getEncoded());
		Files.write(new File(aAssets, "ca/testca.der").toPath(), aCACert.getEncoded());
		Files.write(new File(aDir, "testcaPri.key").toPath(), pbes2(PrivateKeyInfo.getInstance(aCAKey.getPrivate().getEncoded()), "testca1234!"));

		// user1: identity data. R goes into the private key's attributes, VID = SHA-256(SHA-256(DER(SEQUENCE {
		// PrintableString idn, BIT STRING R }))) into the sign certificate's subjectAltName.
		byte[] aR = new byte[20];
		RND.nextBytes(aR);
		String aIdn = "8001011234567";
		// The same aR array must also go to the sign user() call below. A fresh random value there
		// would leave the key's attribute out of step with the VID in the certificate.
		byte[] aVid = sha256(sha256(new DERSequence(new ASN1Encodable[] { new DERPrintableString(aIdn), new DERBitString(aR) }).getEncoded()));
		String aName = "\ud64d\uae38\ub3d9";
		ASN1Encodable aIdentifyData = new DERSequence(new ASN1Encodable[] { new DERUTF8String(aName), new DERSequence(new DERSequence(
				new DERSequence(new ASN1Encodable[] { new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(aVid) }))) });
		GeneralNames aSan = new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, aIdentifyData) })));
		X500Name aUser1 = name("TestSign", "personal4IB", "TESTBANK", aName + "()0001234567890");
		user(new File(aDir, "user1"), "sign", aUser1, aCA, aCAKey.getPrivate(), 101, aFrom, aUserTo, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, aSan, aR, aGen, "abcd1234!", false);
		// The KM pair takes user1's subject and so lands in the same folder, where
		// CoreStore.Entry.km() finds kmCert.der beside signCert.der. It carries no subjectAltName
		// and no R.
		user(new File(aDir, "user1"), "km", aUser1, aCA, aCAKey.getPrivate(), 102, aFrom, aUserTo, KeyUsage.keyEncipherment, null, null, aGen, "abcd1234!", false);
		X500Name aUser2 = name("TestSign", "personal", null, "testuser2()0002");
		// Only user2 passes aSeed true, so only its key exercises the SEED branch of
		// CoreStore.decryptKey.
		user(new File(aDir, "user2"), "sign", aUser2, aCA, aCAKey.getPrivate(), 201, aFrom, aUserTo, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, null, aGen, "efgh5678!", true);
	}

	static X500Name name(String aO, String aOU, String aOU2, String aCN) {
		X500NameBuilder aB = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "kr").addRDN(BCStyle.O, aO).addRDN(BCStyle.OU, aOU);
		if (aOU2 != null) aB.addRDN(BCStyle.OU, aOU2);
		return aB.addRDN(BCStyle.CN, aCN).build();
	}

	static X509CertificateHolder cert(X500Name aSubject, PublicKey aPub, X500Name aIssuer, PrivateKey aSigner, long aSerial,
			Date aFrom, Date aTo, Extension... aExts) throws Exception {
		X509v3CertificateBuilder aB = new X509v3CertificateBuilder(aIssuer, BigInteger.valueOf(aSerial), aFrom, aTo, aSubject,
				SubjectPublicKeyInfo.getInstance(aPub.getEncoded()));
		for (Extension e : aExts) aB.addExtension(e);
		return aB.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(aSigner));
	}

	static void user(File aDir, String aPrefix, X500Name aSubject, X500Name aIssuer, PrivateKey aCAKey, long aSerial, Date aFrom, Date aTo,
			int aUsage, GeneralNames aSan, byte[] aR, KeyPairGenerator aGen, String aPassword, boolean aSeed) throws Exception {
		KeyPair aKey = aGen.generateKeyPair();
		Extension aPolicy = new Extension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))).getEncoded());
		Extension aKu = new Extension(Extension.keyUsage, true, new KeyUsage(aUsage).getEncoded());
		X509CertificateHolder aCert = aSan == null ? cert(aSubject, aKey.getPublic(), aIssuer, aCAKey, aSerial, aFrom, aTo, aKu, aPolicy)
				: cert(aSubject, aKey.getPublic(), aIssuer, aCAKey, aSerial, aFrom, aTo, aKu, aPolicy, new Extension(Extension.subjectAlternativeName, false, aSan.getEncoded()));
		PrivateKeyInfo aInfo = PrivateKeyInfo.getInstance(aKey.getPrivate().getEncoded());
		if (aR != null) {
			// The rebuilt info keeps the algorithm and the key, and only adds the attribute set.
			// Both pbes2 and seed encrypt the whole PrivateKeyInfo.
			aInfo = new PrivateKeyInfo(aInfo.getPrivateKeyAlgorithm(), aInfo.parsePrivateKey(), new DERSet(new Attribute(
					new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(aR)))));
		}
		aDir.mkdirs();
		Files.write(new File(aDir, aPrefix + "Cert.der").toPath(), aCert.getEncoded());
		Files.write(new File(aDir, aPrefix + "Pri.key").toPath(), aSeed ? seed(aInfo, aPassword) : pbes2(aInfo, aPassword));
	}

	static byte[] pbes2(PrivateKeyInfo aInfo, String aPassword) throws Exception {
		return new PKCS8Generator(aInfo, new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setRandom(RND)
				.setPRF(PKCS8Generator.PRF_HMACSHA256).setIterationCount(2048).setPassword(aPassword.toCharArray()).build()).generate().getContent();
	}

	// SEED-CBC with PBKDF1-SHA1 (OID 1.2.410.200004.1.15): DK = PBKDF1(password, salt, count, 20), key = DK[0..16],
	// IV = SHA-1(DK[16..20])[0..16]; params SEQUENCE { OCTET STRING salt, INTEGER count }.
	static byte[] seed(PrivateKeyInfo aInfo, String aPassword) throws Exception {
		byte[] aSalt = new byte[8];
		RND.nextBytes(aSalt);
		int aCount = 2048;
		MessageDigest aSha1 = MessageDigest.getInstance("SHA-1");
		aSha1.update(aPassword.getBytes("UTF-8"));
		byte[] aDk = aSha1.digest(aSalt);
		// digest() resets the MessageDigest. The first call hashes password || salt, and each pass
		// rehashes the last 20 bytes, giving 1 + 2047 = 2048 rounds, the loop that
		// CoreStore.decryptKey repeats.
		for (int i = 1; i < aCount; i++) aDk = aSha1.digest(aDk);
		byte[] aKey = java.util.Arrays.copyOf(aDk, 16);
		byte[] aIv = java.util.Arrays.copyOf(aSha1.digest(java.util.Arrays.copyOfRange(aDk, 16, 20)), 16);
		PaddedBufferedBlockCipher aC = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		aC.init(true, new ParametersWithIV(new KeyParameter(aKey), aIv));
		byte[] aIn = aInfo.getEncoded();
		byte[] aOut = new byte[aC.getOutputSize(aIn.length)];
		int aLen = aC.processBytes(aIn, 0, aIn.length, aOut, 0);
		aLen += aC.doFinal(aOut, aLen);
		return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
				new DERSequence(new ASN1Encodable[] { new DEROctetString(aSalt), new ASN1Integer(aCount) })), java.util.Arrays.copyOf(aOut, aLen)).getEncoded();
	}

	static byte[] sha256(byte[] aIn) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(aIn);
	}
}
