package com.nortevia.xecure.core;

import android.content.Context;

import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the certificate-core stand-in (see CoreWrapper): the certificate store, the private-key files and the
 * trust checks that CoreWrapper, CertMgr and XCoreUtil share. Not a vendor class.
 *
 * Media: 101 = <external path>/NPKI, 1401 = <files>/NPKI, 401 = <files>/token/NPKI (software token), each holding
 * one folder per certificate, <issuer o>/USER/<subject DN>/ with signCert.der + signPri.key (+ kmCert.der +
 * kmPri.key) exactly as imported. 1 = the CA/root store: the app assets xcore/root/*.der and xcore/ca/*.der plus
 * what putCACert added under <files>/castore/{root,ca}.
 * The software token keeps its keys as plain PKCS#8 PrivateKeyInfo (its PIN guards them).
 * Private keys elsewhere are PKCS#8 EncryptedPrivateKeyInfo opened with the certificate password: PBES2 (what this core
 * writes: AES-256-CBC, PBKDF2-HMAC-SHA256, 2048 rounds) or SEED-CBC with PBKDF1-SHA1 (OID 1.2.410.200004.1.15:
 * params SEQUENCE { salt, count }, DK = PBKDF1(pw, salt, count), key = DK[0..16], IV = SHA-1(DK[16..20])[0..16]).
 */
public final class CoreStore {
	public static final Provider BC = new BouncyCastleProvider();
	public static final String OID_VID_RANDOM = "1.2.410.200004.10.1.1.3";
	public static final String OID_IDENTIFY_DATA = "1.2.410.200004.10.1.1";
	static final String OID_SEED_PBKDF1 = "1.2.410.200004.1.15";
	static final String SIGN = "sign", KM = "km";

	/** Policy OID -> display name (CertMgr.setIssuerConvertTable), also accepted as an issuer name by condition 20. */
	public static final Map<String, String> sIssuerConvert = Collections.synchronizedMap(new HashMap<String, String>());

	/** The key chosen in a session for a gateway (sec_option 0x200): CertMgr.hasCachedData / clearCachedData. */
	public static class Cached {
		public long mSessionID;
		public Entry mEntry;
		public PrivateKeyInfo mKey;
	}

	public static final Map<String, Cached> sCache = Collections.synchronizedMap(new HashMap<String, Cached>());

	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private CoreStore() {
	}

	/** One stored certificate: its media, its folder (null for the asset CA store) and the parsed sign certificate. */
	public static class Entry {
		public int mMediaID;
		public File mDir;
		public X509Certificate mCert;

		public X509Certificate km() {
			byte[] aDer = mDir == null || !mDir.isDirectory() ? null : read(new File(mDir, KM + "Cert.der"));
			return aDer == null ? null : cert(aDer);
		}
	}

	public static boolean fail(int aCode) {
		XCoreUtil.getInstance().setError(aCode);
		return false;
	}

	public static int error(int aCode) {
		fail(aCode);
		return -1;
	}

	/** The running application (the core is never handed a Context: the app calls no load()). */
	public static Context context() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static File mediaRoot(int aMediaID) {
		if (aMediaID == 101)
			return new File(XCoreUtil.getInstance().getExternalPath(), "NPKI");
		Context aContext = context();
		if (aContext == null)
			return null;
		if (aMediaID == 1401)
			return new File(aContext.getFilesDir(), "NPKI");
		if (aMediaID == 401)
			return new File(tokenDir(), "NPKI");
		return null;
	}

	public static File tokenDir() {
		Context aContext = context();
		return aContext == null ? null : new File(aContext.getFilesDir(), "token");
	}

	// ---- listing and search

	/** Certificates of a media; for media 1 aCertType picks roots (0), CAs (1) or both (3 and others). */
	public static List<Entry> list(int aMediaID, int aCertType) {
		List<Entry> aList = new ArrayList<Entry>();
		if (aMediaID == 1) {
			Context aContext = context();
			if (aContext == null)
				return aList;
			for (String aKind : new String[] { "root", "ca" }) {
				if ((aKind.equals("root") && aCertType == 1) || (aKind.equals("ca") && aCertType == 0))
					continue;
				try {
					String[] aNames = aContext.getAssets().list("xcore/" + aKind);
					Arrays.sort(aNames);
					for (String aName : aNames) {
						InputStream aIn = aContext.getAssets().open("xcore/" + aKind + "/" + aName);
						addEntry(aList, 1, null, readAll(aIn));
					}
				} catch (Exception e) {
					// no such asset folder
				}
				File[] aFiles = new File(aContext.getFilesDir(), "castore/" + aKind).listFiles();
				if (aFiles != null) {
					Arrays.sort(aFiles);
					for (File aFile : aFiles)
						addEntry(aList, 1, aFile, read(aFile));
				}
			}
			return aList;
		}
		File aRoot = mediaRoot(aMediaID);
		File[] aIssuers = aRoot == null ? null : aRoot.listFiles();
		if (aIssuers == null)
			return aList;
		Arrays.sort(aIssuers);
		for (File aIssuer : aIssuers) {
			File[] aDirs = new File(aIssuer, "USER").listFiles();
			if (aDirs == null)
				continue;
			Arrays.sort(aDirs);
			for (File aDir : aDirs)
				addEntry(aList, aMediaID, aDir, read(new File(aDir, SIGN + "Cert.der")));
		}
		return aList;
	}

	private static void addEntry(List<Entry> aList, int aMediaID, File aDir, byte[] aDer) {
		X509Certificate aCert = aDer == null ? null : cert(aDer);
		if (aCert == null)
			return;
		Entry aEntry = new Entry();
		aEntry.mMediaID = aMediaID;
		aEntry.mDir = aDir;
		aEntry.mCert = aCert;
		aList.add(aEntry);
	}

	/**
	 * Search conditions: 14 subject DN equals aValue; 20 aValue is a comma list of accepted issuer names (issuer cn
	 * or o, or the converted name of the certificate's policy), or a subject DN (every part name=value), which must equal;
	 * 0, 30 and others: all. aSerial (hex) filters when
	 * not empty and matches the sign or the KM certificate.
	 */
	public static List<Entry> search(int aMediaID, int aCertType, int aCondition, String aValue, String aSerial) {
		List<Entry> aList = new ArrayList<Entry>();
		for (Entry aEntry : list(aMediaID, aCertType)) {
			if (aCondition == 14 && !sameDN(dn(aEntry.mCert.getSubjectX500Principal().getEncoded()), aValue))
				continue;
			if (aCondition == 20 && aValue != null && aValue.trim().length() > 0 && !(isDN(aValue)
					? sameDN(dn(aEntry.mCert.getSubjectX500Principal().getEncoded()), aValue) : issuerAccepted(aEntry.mCert, aValue)))
				continue;
			if (aSerial != null && aSerial.length() > 0 && !sameSerial(aEntry.mCert, aSerial)) {
				X509Certificate aKm = aEntry.mDir == null ? null : aEntry.km();
				if (aKm == null || !sameSerial(aKm, aSerial))
					continue;
			}
			aList.add(aEntry);
		}
		return aList;
	}

	/** The certificate with this subject DN, or null with the last error set. */
	public static Entry find(int aMediaID, int aCertType, String aSubjectDN) {
		List<Entry> aList = search(aMediaID, aCertType, 14, aSubjectDN, null);
		if (aList.isEmpty()) {
			fail(XCoreUtil.ERR_CERT_NOT_FOUND);
			return null;
		}
		return aList.get(0);
	}

	public static Entry findByIssuerSerial(int aMediaID, int aCertType, String aIssuerDN, String aSerial) {
		for (Entry aEntry : list(aMediaID, aCertType)) {
			if (sameDN(dn(aEntry.mCert.getIssuerX500Principal().getEncoded()), aIssuerDN) && sameSerial(aEntry.mCert, aSerial))
				return aEntry;
		}
		fail(XCoreUtil.ERR_CERT_NOT_FOUND);
		return null;
	}

	/** A subject DN (every part name=value) rather than a list of issuer names. */
	private static boolean isDN(String aValue) {
		for (String aPart : aValue.split(","))
			if (aPart.indexOf('=') < 0)
				return false;
		return true;
	}

	private static boolean issuerAccepted(X509Certificate aCert, String aNames) {
		X500Name aIssuer = X500Name.getInstance(aCert.getIssuerX500Principal().getEncoded());
		String aCN = first(aIssuer, BCStyle.CN), aO = first(aIssuer, BCStyle.O);
		String aConverted = sIssuerConvert.get(policy(aCert));
		for (String aName : aNames.split(",")) {
			aName = aName.trim();
			if (aName.length() > 0 && (aName.equalsIgnoreCase(aCN) || aName.equalsIgnoreCase(aO) || aName.equalsIgnoreCase(aConverted)))
				return true;
		}
		return false;
	}

	private static String first(X500Name aName, ASN1ObjectIdentifier aType) {
		RDN[] aRdns = aName.getRDNs(aType);
		return aRdns.length == 0 ? "" : IETFUtils.valueToString(aRdns[0].getFirst().getValue());
	}

	public static String policy(X509Certificate aCert) {
		try {
			byte[] aExt = aCert.getExtensionValue("2.5.29.32");
			if (aExt == null)
				return "";
			ASN1Sequence aPolicies = ASN1Sequence.getInstance(ASN1OctetString.getInstance(aExt).getOctets());
			return ASN1Sequence.getInstance(aPolicies.getObjectAt(0)).getObjectAt(0).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** One getCertTree record (format in CertMgr's header): level 0 detail, else summary. */
	public static String record(X509Certificate aCert, int aContentLevel) {
		String[] aFields;
		if (aContentLevel == 0) {
			SimpleDateFormat aTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			boolean[] aBits = aCert.getKeyUsage();
			StringBuilder aUsage = new StringBuilder();
			for (int i = 0; aBits != null && i < aBits.length && i < KEY_USAGES.length; i++) {
				if (aBits[i])
					aUsage.append(aUsage.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
			}
			String aKey = aCert.getPublicKey().getAlgorithm();
			if (aCert.getPublicKey() instanceof RSAPublicKey)
				aKey += " " + ((RSAPublicKey) aCert.getPublicKey()).getModulus().bitLength();
			aFields = new String[] { state(aCert), "V" + aCert.getVersion(), serial(aCert), aCert.getSigAlgName(),
					issuer(aCert), aTime.format(aCert.getNotBefore()), aTime.format(aCert.getNotAfter()), subject(aCert),
					aKey, aUsage.toString(), policy(aCert) };
		} else {
			aFields = new String[] { state(aCert), serial(aCert), subject(aCert), issuer(aCert),
					new SimpleDateFormat("yyyy-MM-dd").format(aCert.getNotAfter()) };
		}
		StringBuilder aRecord = new StringBuilder();
		for (int i = 0; i < aFields.length; i++)
			aRecord.append(i == 0 ? "" : "\t").append(aFields[i].replace('\t', ' ').replace('\n', ' '));
		return aRecord.toString();
	}

	// ---- names, serials, encodings

	/** DN text, most specific first, lower-case attribute names, no space after commas: cn=..,ou=..,o=..,c=kr. */
	public static String dn(byte[] aEncodedName) {
		RDN[] aRdns = X500Name.getInstance(aEncodedName).getRDNs();
		StringBuilder aBuilder = new StringBuilder();
		for (int i = aRdns.length - 1; i >= 0; i--) {
			for (AttributeTypeAndValue aPart : aRdns[i].getTypesAndValues()) {
				if (aBuilder.length() > 0)
					aBuilder.append(',');
				String aType = BCStyle.INSTANCE.oidToDisplayName(aPart.getType());
				aBuilder.append(aType == null ? aPart.getType().getId() : aType.toLowerCase(Locale.US)).append('=')
						.append(IETFUtils.valueToString(aPart.getValue()));
			}
		}
		return aBuilder.toString();
	}

	public static String subject(X509Certificate aCert) {
		return dn(aCert.getSubjectX500Principal().getEncoded());
	}

	public static String issuer(X509Certificate aCert) {
		return dn(aCert.getIssuerX500Principal().getEncoded());
	}

	public static boolean sameDN(String aA, String aB) {
		return aA != null && aB != null && aA.replace(", ", ",").trim().equalsIgnoreCase(aB.replace(", ", ",").trim());
	}

	public static String serial(X509Certificate aCert) {
		return aCert.getSerialNumber().toString(16);
	}

	static boolean sameSerial(X509Certificate aCert, String aSerial) {
		try {
			return aSerial != null && aCert.getSerialNumber().equals(new BigInteger(aSerial.trim(), 16));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static X509Certificate cert(byte[] aDer) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(aDer));
		} catch (Exception e) {
			return null;
		}
	}

	/** CMS and key texts travel as hex (or base64 where an option asks for it); both are read back. */
	public static byte[] decodeText(String aText) {
		if (aText == null)
			return null;
		String aTrimmed = aText.trim();
		try {
			if (aTrimmed.length() % 2 == 0 && aTrimmed.matches("[0-9a-fA-F]+"))
				return Hex.decode(aTrimmed);
			return Base64.decode(aTrimmed.replaceAll("\\s", ""));
		} catch (Exception e) {
			return null;
		}
	}

	public static String hex(byte[] aData) {
		return Hex.toHexString(aData);
	}

	public static String base64(byte[] aData) {
		return Base64.toBase64String(aData);
	}

	// ---- files

	public static byte[] read(File aFile) {
		try {
			return aFile != null && aFile.isFile() ? readAll(new FileInputStream(aFile)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readAll(InputStream aIn) throws java.io.IOException {
		try {
			java.io.ByteArrayOutputStream aOut = new java.io.ByteArrayOutputStream();
			byte[] aBuf = new byte[4096];
			for (int n; (n = aIn.read(aBuf)) > 0;)
				aOut.write(aBuf, 0, n);
			return aOut.toByteArray();
		} finally {
			aIn.close();
		}
	}

	public static boolean write(File aFile, byte[] aData) {
		try {
			aFile.getParentFile().mkdirs();
			FileOutputStream aOut = new FileOutputStream(aFile);
			try {
				aOut.write(aData);
			} finally {
				aOut.close();
			}
			return true;
		} catch (Exception e) {
			return fail(XCoreUtil.ERR_IO);
		}
	}

	public static void deleteTree(File aFile) {
		File[] aChildren = aFile.listFiles();
		if (aChildren != null)
			for (File aChild : aChildren)
				deleteTree(aChild);
		aFile.delete();
	}

	/** Folder of a user certificate in a media: <root>/<issuer o>/USER/<subject DN>. */
	public static File folderFor(int aMediaID, X509Certificate aCert) {
		File aRoot = mediaRoot(aMediaID);
		if (aRoot == null)
			return null;
		String aO = first(X500Name.getInstance(aCert.getIssuerX500Principal().getEncoded()), BCStyle.O);
		return new File(new File(new File(aRoot, aO.length() > 0 ? aO : "CA"), "USER"), subject(aCert).replace('/', '_'));
	}

	// ---- private keys

	/**
	 * Opens <aKind>Pri.key of an entry with the password; null with the last error set on failure. The software token
	 * (401) keeps its keys as plain PKCS#8, behind its PIN, and needs no password.
	 */
	public static PrivateKeyInfo openKey(Entry aEntry, String aKind, byte[] aPassword) {
		byte[] aData = aEntry.mDir == null ? null : read(new File(aEntry.mDir, aKind + "Pri.key"));
		X509Certificate aCert = KM.equals(aKind) ? aEntry.km() : aEntry.mCert;
		if (aData == null || aCert == null) {
			fail(XCoreUtil.ERR_KEY_FORMAT);
			return null;
		}
		PrivateKeyInfo aInfo = aEntry.mMediaID == 401 ? plainKey(aData) : decryptKey(aData, aPassword);
		if (aInfo == null)
			return null;
		try {
			RSAPrivateCrtKey aKey = (RSAPrivateCrtKey) privateKey(aInfo);
			if (aKey.getModulus().equals(((RSAPublicKey) aCert.getPublicKey()).getModulus()))
				return aInfo;
		} catch (Exception e) {
			// not an RSA key of this certificate
		}
		fail(XCoreUtil.ERR_WRONG_PASSWORD);
		return null;
	}

	private static PrivateKeyInfo plainKey(byte[] aData) {
		try {
			return PrivateKeyInfo.getInstance(aData);
		} catch (Exception e) {
			fail(XCoreUtil.ERR_KEY_FORMAT);
			return null;
		}
	}

	public static PrivateKeyInfo decryptKey(byte[] aData, byte[] aPassword) {
		EncryptedPrivateKeyInfo aEnc;
		try {
			aEnc = EncryptedPrivateKeyInfo.getInstance(aData);
		} catch (Exception e) {
			fail(XCoreUtil.ERR_KEY_FORMAT);
			return null;
		}
		if (aPassword == null || aPassword.length == 0 || (aPassword.length == 1 && aPassword[0] == 0)) {
			fail(XCoreUtil.ERR_WRONG_PASSWORD);
			return null;
		}
		try {
			if (OID_SEED_PBKDF1.equals(aEnc.getEncryptionAlgorithm().getAlgorithm().getId())) {
				ASN1Sequence aParams = ASN1Sequence.getInstance(aEnc.getEncryptionAlgorithm().getParameters());
				byte[] aSalt = ASN1OctetString.getInstance(aParams.getObjectAt(0)).getOctets();
				int aCount = ASN1Integer.getInstance(aParams.getObjectAt(1)).intValueExact();
				MessageDigest aSha1 = MessageDigest.getInstance("SHA-1");
				aSha1.update(aPassword);
				byte[] aDk = aSha1.digest(aSalt);
				for (int i = 1; i < aCount; i++)
					aDk = aSha1.digest(aDk);
				PaddedBufferedBlockCipher aCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
				aCipher.init(false, new ParametersWithIV(new KeyParameter(Arrays.copyOf(aDk, 16)),
						Arrays.copyOf(aSha1.digest(Arrays.copyOfRange(aDk, 16, 20)), 16)));
				byte[] aIn = aEnc.getEncryptedData();
				byte[] aOut = new byte[aCipher.getOutputSize(aIn.length)];
				int aLen = aCipher.processBytes(aIn, 0, aIn.length, aOut, 0);
				aLen += aCipher.doFinal(aOut, aLen);
				return PrivateKeyInfo.getInstance(Arrays.copyOf(aOut, aLen));
			}
			return new PKCS8EncryptedPrivateKeyInfo(aEnc).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(chars(aPassword)));
		} catch (Exception e) {
			fail(XCoreUtil.ERR_WRONG_PASSWORD);
			return null;
		}
	}

	/** PBES2 (AES-256-CBC, PBKDF2-HMAC-SHA256) EncryptedPrivateKeyInfo of a key, attributes kept. */
	public static byte[] encryptKey(PrivateKeyInfo aInfo, byte[] aPassword) {
		try {
			return new PKCS8Generator(aInfo, new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC)
					.setRandom(new SecureRandom()).setPRF(PKCS8Generator.PRF_HMACSHA256).setIterationCount(2048)
					.setPassword(chars(aPassword)).build()).generate().getContent();
		} catch (Exception e) {
			fail(XCoreUtil.ERR_KEY_FORMAT);
			return null;
		}
	}

	public static PrivateKey privateKey(PrivateKeyInfo aInfo) throws Exception {
		return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(aInfo);
	}

	/** The identity random value R kept in the key's attributes, or null. */
	public static byte[] vidRandom(PrivateKeyInfo aInfo) {
		ASN1Set aAttrs = aInfo.getAttributes();
		if (aAttrs == null)
			return null;
		for (ASN1Encodable aItem : aAttrs) {
			Attribute aAttr = Attribute.getInstance(aItem);
			if (OID_VID_RANDOM.equals(aAttr.getAttrType().getId()))
				return DERBitString.getInstance(aAttr.getAttrValues().getObjectAt(0)).getBytes();
		}
		return null;
	}

	public static char[] chars(byte[] aPassword) {
		return new String(aPassword, StandardCharsets.UTF_8).toCharArray();
	}

	/**
	 * A password sent encrypted under a key (the *WithKDF forms): aEncrypted is hex of IV(16) || AES-128-CBC/PKCS#7
	 * ciphertext, with the AES key = SHA-256(aPasswordKey)[0..16]. Null with the last error set if it does not open.
	 */
	public static byte[] decryptKdf(byte[] aPasswordKey, String aEncrypted) {
		try {
			byte[] aData = Hex.decode(aEncrypted.trim());
			byte[] aKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aPasswordKey), 16);
			Cipher aCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(aData, 0, 16));
			return aCipher.doFinal(aData, 16, aData.length - 16);
		} catch (Exception e) {
			fail(XCoreUtil.ERR_INVALID_ARGUMENT);
			return null;
		}
	}

	// ---- trust

	/** "0" valid, "1" renewal due (within 30 days of notAfter), "2" expired (lists read no CRL: see revoked). */
	public static String state(X509Certificate aCert) {
		long aNow = System.currentTimeMillis();
		long aEnd = aCert.getNotAfter().getTime();
		return aNow > aEnd ? "2" : (aEnd - aNow < 30L * 24 * 3600 * 1000 ? "1" : "0");
	}

	/**
	 * Checks validity at aWhen and the chain up to a self-signed root of the CA/root store. 0 valid, 1 valid and
	 * renewal due, -1 with the reason in the last error.
	 */
	public static int verifyChain(X509Certificate aCert, Date aWhen) {
		X509Certificate aCurrent = aCert;
		List<Entry> aStore = list(1, 3);
		for (int aDepth = 0; aDepth < 8; aDepth++) {
			if (aWhen.after(aCurrent.getNotAfter()))
				return error(XCoreUtil.ERR_CERT_EXPIRED);
			if (aWhen.before(aCurrent.getNotBefore()))
				return error(XCoreUtil.ERR_CERT_NOT_YET_VALID);
			X509Certificate aIssuer = null;
			for (Entry aEntry : aStore) {
				if (aEntry.mCert.getSubjectX500Principal().equals(aCurrent.getIssuerX500Principal())) {
					try {
						aCurrent.verify(aEntry.mCert.getPublicKey());
						aIssuer = aEntry.mCert;
						break;
					} catch (Exception e) {
						// another key under the same name
					}
				}
			}
			if (aIssuer == null)
				return error(XCoreUtil.ERR_CERT_UNTRUSTED);
			if (aIssuer.equals(aCurrent))
				return "1".equals(state(aCert)) ? 1 : 0;
			aCurrent = aIssuer;
		}
		return error(XCoreUtil.ERR_CERT_UNTRUSTED);
	}

	/**
	 * True (with the last error "revoked") when the CRL named by the certificate's CRL distribution point (an http
	 * URI), signed by its issuer in the CA/root store, lists it. No distribution point, or a CRL that cannot be had
	 * or does not verify: false.
	 */
	public static boolean revoked(X509Certificate aCert) {
		try {
			byte[] aExt = aCert.getExtensionValue("2.5.29.31");
			if (aExt == null)
				return false;
			for (DistributionPoint aPoint : CRLDistPoint.getInstance(ASN1OctetString.getInstance(aExt).getOctets()).getDistributionPoints()) {
				for (GeneralName aName : GeneralNames.getInstance(aPoint.getDistributionPoint().getName()).getNames()) {
					String aUrl = aName.getTagNo() == GeneralName.uniformResourceIdentifier ? aName.getName().toString() : "";
					if (!aUrl.startsWith("http"))
						continue;
					java.net.URLConnection aConnection = new java.net.URL(aUrl).openConnection();
					aConnection.setConnectTimeout(10000);
					aConnection.setReadTimeout(10000);
					X509CRL aCrl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(readAll(aConnection.getInputStream())));
					for (Entry aIssuer : list(1, 3)) {
						if (aIssuer.mCert.getSubjectX500Principal().equals(aCrl.getIssuerX500Principal())) {
							aCrl.verify(aIssuer.mCert.getPublicKey());
							if (!aCrl.isRevoked(aCert))
								return false;
							fail(XCoreUtil.ERR_CERT_REVOKED);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// no CRL to be had
		}
		return false;
	}

	// ---- software token PIN: <files>/token/pin = hex(salt):hex(SHA-256(hex(salt) || PIN))

	/** 0 when the PIN matches (a token without a PIN takes this one), else -1 with the last error. */
	public static int checkPin(String aPin) {
		File aDir = tokenDir();
		byte[] aStored = aDir == null ? null : read(new File(aDir, "pin"));
		if (aStored == null)
			return setPin(aPin);
		String[] aParts = new String(aStored, StandardCharsets.US_ASCII).split(":");
		if (aParts.length == 2 && aParts[1].equals(pinHash(aParts[0], aPin)))
			return 0;
		fail(XCoreUtil.ERR_WRONG_PIN);
		return -1;
	}

	public static int setPin(String aPin) {
		File aDir = tokenDir();
		if (aDir == null)
			return error(XCoreUtil.ERR_IO);
		byte[] aSalt = new byte[16];
		new SecureRandom().nextBytes(aSalt);
		String aSaltHex = hex(aSalt);
		return write(new File(aDir, "pin"), (aSaltHex + ":" + pinHash(aSaltHex, aPin)).getBytes(StandardCharsets.US_ASCII)) ? 0 : -1;
	}

	private static String pinHash(String aSaltHex, String aPin) {
		try {
			MessageDigest aDigest = MessageDigest.getInstance("SHA-256");
			aDigest.update(aSaltHex.getBytes(StandardCharsets.US_ASCII));
			return hex(aDigest.digest(aPin.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}
}
