package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreStore;
import com.nortevia.xecure.core.CoreStore.Entry;
import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the XecureSmart certificate manager of the vendor's native core (not to be had): the certificate
 * store of each media (see com.nortevia.xecure.core.CoreStore for media and files), passwords, import/export,
 * trust and the identity check, on BouncyCastle.
 *
 * getCertTree text: one certificate per record, records separated by "\n", fields by "\t", a missing value is an
 * empty field; DNs as cn=...,ou=...,o=...,c=kr (most specific first, lower-case names, no space after commas).
 *   Summary (content level 5, XDetailData type 3): [0] state ("0" valid, "1" renewal due - within 30 days of
 *   notAfter, "2" revoked or expired; lists read no CRL, so expired), [1] serial (lower-case hex),
 *   [2] subject DN, [3] issuer DN, [4] notAfter "yyyy-MM-dd".
 *   Detail (content level 0, type 0): [0] state, [1] version ("V3"), [2] serial hex, [3] signature algorithm
 *   ("SHA256withRSA"), [4] issuer DN, [5] notBefore "yyyy-MM-dd HH:mm:ss", [6] notAfter "yyyy-MM-dd HH:mm:ss",
 *   [7] subject DN, [8] public key ("RSA 2048"), [9] key usage, [10] certificate policy OID.
 * Search conditions: 0 all, 14 subject DN equals the value, 20 the value is a comma list of accepted issuer names
 * (issuer cn or o) or a subject DN (every part name=value), 30 all (public/root lists); the serial (hex) filters when not empty. Cert types: 2 user, 1 CA,
 * 0 root, 3 any. Records keep one order for both levels.
 *
 * Identity check (verifyCertOwner, CoreWrapper.envelopIdNum), as Korean certificates do it: the private key keeps
 * a random value R in its attributes (OID 1.2.410.200004.10.1.1.3, SET { BIT STRING }); the sign certificate's
 * subjectAltName holds an otherName 1.2.410.200004.10.1.1 whose value carries SEQUENCE { realName, SEQUENCE {
 * SEQUENCE { SEQUENCE { AlgorithmIdentifier hash, OCTET STRING vid } } } } with vid = H(H(DER(SEQUENCE {
 * PrintableString residentNumber, BIT STRING R }))), H the named hash (SHA-256 in the test material).
 */
public class CertMgr {
	private static final CertMgr sInstance = new CertMgr();

	private byte[] mExportSignCert = new byte[0];
	private byte[] mExportSignKey = new byte[0];
	private byte[] mExportKmCert = new byte[0];
	private byte[] mExportKmKey = new byte[0];

	public static CertMgr getInstance() {
		return sInstance;
	}

	/**
	 * Media ids of a type (its hundreds: 0 CA store, 100 SD card, 400 software token, 1400 app data), "\n" after each;
	 * none for a negative type.
	 */
	public String getMediaList(int aMediaType, int aReturnList, int aRescan) {
		if (aMediaType < 0)
			return "";
		int aBase = aMediaType / 100 * 100;
		if (aBase == 0 || aBase == 100 || aBase == 400 || aBase == 1400)
			return (aBase + 1) + "\n";
		return "";
	}

	public String getCertTree(int aMediaID, int aCertType, int aSearchCondition, int aContentLevel, String aSearchValue,
			String aSearchSerial) {
		if (aMediaID != 1 && aCertType != 2 && aCertType != 3)
			return "";
		StringBuilder aTree = new StringBuilder();
		for (Entry aEntry : CoreStore.search(aMediaID, aCertType, aSearchCondition, aSearchValue, aSearchSerial))
			aTree.append(aTree.length() > 0 ? "\n" : "").append(CoreStore.record(aEntry.mCert, aContentLevel));
		return aTree.toString();
	}

	/** 1 when a key was chosen for this session and gateway (see CoreWrapper's session cache), else 0. */
	public int hasCachedData(long aSessionID, String aXaddr) {
		CoreStore.Cached aCached = CoreStore.sCache.get(aXaddr == null ? "" : aXaddr);
		return aCached != null && aCached.mSessionID == aSessionID ? 1 : 0;
	}

	public int clearCachedData(String aXaddr, int aOption) {
		CoreStore.sCache.remove(aXaddr == null ? "" : aXaddr);
		return 0;
	}

	/** A user certificate with this subject exists in any user media. */
	public boolean hasCertificate(String aFullRDN) {
		for (int aMediaID : new int[] { 101, 1401, 401 }) {
			if (!CoreStore.search(aMediaID, 2, 14, aFullRDN, null).isEmpty())
				return true;
		}
		return false;
	}

	public int deleteCertificate(int aMediaID, int aCertType, String aIssuerRDN, String aCertSerial) {
		return delete(CoreStore.findByIssuerSerial(aMediaID, aCertType, aIssuerRDN, aCertSerial));
	}

	public int deleteCertificateWithSubjectDN(int aMediaID, int aCertType, String aSubjectDN) {
		return delete(CoreStore.find(aMediaID, aCertType, aSubjectDN));
	}

	private int delete(Entry aEntry) {
		if (aEntry == null)
			return -1;
		if (aEntry.mDir == null)
			return CoreStore.error(XCoreUtil.ERR_NOT_AVAILABLE);
		CoreStore.deleteTree(aEntry.mDir);
		return aEntry.mDir.exists() ? CoreStore.error(XCoreUtil.ERR_IO) : 0;
	}

	/** Fetches a CA or root certificate (DER or PEM) from a URL into the CA/root store under the given name. */
	public int putCACert(int aStoreID, String aName, String aUrl) {
		byte[] aData;
		try {
			InputStream aIn = new URL(aUrl).openStream();
			byte[] aBuf = new byte[65536];
			int aLen = 0;
			for (int n; aLen < aBuf.length && (n = aIn.read(aBuf, aLen, aBuf.length - aLen)) > 0;)
				aLen += n;
			aIn.close();
			aData = Arrays.copyOf(aBuf, aLen);
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_IO);
		}
		X509Certificate aCert = CoreStore.cert(aData);
		if (aCert == null || aCert.getBasicConstraints() < 0)
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		boolean aRoot = aCert.getSubjectX500Principal().equals(aCert.getIssuerX500Principal());
		File aDir = new File(CoreStore.context().getFilesDir(), "castore/" + (aRoot ? "root" : "ca"));
		try {
			return CoreStore.write(new File(aDir, aName.replaceAll("[^A-Za-z0-9._-]", "_") + ".der"), aCert.getEncoded()) ? 0 : -1;
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		}
	}

	public int setIssuerConvertTable(String aPolicy, String aConvertedName, String aComment, int aLanguage) {
		if (aPolicy == null || aConvertedName == null)
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		CoreStore.sIssuerConvert.put(aPolicy.trim(), aConvertedName);
		return 0;
	}

	public int verifyPassword(int aMediaID, int aSearchCondition, String aSubjectDN, String aPassword) {
		return verifyPassword(aMediaID, aSearchCondition, aSubjectDN, aPassword == null ? null : aPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** 0 when the password opens the certificate's private key, else -1 with the last error. */
	public int verifyPassword(int aMediaID, int aSearchCondition, String aSubjectDN, byte[] aPassword) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		return aEntry != null && CoreStore.openKey(aEntry, "sign", aPassword) != null ? 0 : -1;
	}

	/** The password arrives encrypted under aPasswordKey (see CoreStore.decryptKdf). */
	public int verifyPassword(int aMediaID, String aSubjectDN, byte[] aPasswordKey, String aEncryptedPassword) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? -1 : verifyPassword(aMediaID, 14, aSubjectDN, aPassword);
	}

	public int changePassword(int aMediaID, String aSubjectDN, String aOldPassword, String aNewPassword) {
		return changePassword(aMediaID, aSubjectDN, aOldPassword.getBytes(StandardCharsets.UTF_8), aNewPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** Re-encrypts the sign key and, when present, the KM key under the new password. */
	public int changePassword(int aMediaID, String aSubjectDN, byte[] aOldPassword, byte[] aNewPassword) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		if (aEntry == null || aNewPassword == null || aNewPassword.length == 0)
			return aEntry == null ? -1 : CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		boolean aHasKm = new File(aEntry.mDir, "kmPri.key").isFile();
		PrivateKeyInfo aSign = CoreStore.openKey(aEntry, "sign", aOldPassword);
		PrivateKeyInfo aKm = aSign == null || !aHasKm ? null : CoreStore.openKey(aEntry, "km", aOldPassword);
		if (aSign == null || (aHasKm && aKm == null))
			return -1;
		byte[] aNewSign = CoreStore.encryptKey(aSign, aNewPassword);
		byte[] aNewKm = aHasKm ? CoreStore.encryptKey(aKm, aNewPassword) : null;
		if (aNewSign == null || (aHasKm && aNewKm == null))
			return -1;
		if (!CoreStore.write(new File(aEntry.mDir, "signPri.key"), aNewSign))
			return -1;
		return !aHasKm || CoreStore.write(new File(aEntry.mDir, "kmPri.key"), aNewKm) ? 0 : -1;
	}

	/**
	 * Validity and chain to the CA/root store: 0 valid, 1 valid and renewal due, 2 revoked (listed by the CRL of
	 * its distribution point, see CoreStore.revoked), -1 with the reason in the last error.
	 */
	public int verifyCert(int aMediaID, int aCertType, String aSubjectDN, int aOption) {
		Entry aEntry = CoreStore.find(aMediaID, aCertType, aSubjectDN);
		int aResult = aEntry == null ? -1 : CoreStore.verifyChain(aEntry.mCert, new Date());
		return aResult >= 0 && CoreStore.revoked(aEntry.mCert) ? 2 : aResult;
	}

	/** The identity check: 0 when the resident number aIdNum belongs to the certificate (see the header). */
	public int verifyCertOwner(int aMediaID, int aSearchCondition, String aSubjectDN, byte[] aPassword, byte[] aIdNum) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		PrivateKeyInfo aKey = aEntry == null ? null : CoreStore.openKey(aEntry, "sign", aPassword);
		if (aKey == null)
			return -1;
		byte[] aRandom = CoreStore.vidRandom(aKey);
		ASN1Encodable[] aVid = identifyData(aEntry.mCert);
		if (aRandom == null || aVid == null)
			return CoreStore.error(XCoreUtil.ERR_NO_VID_RANDOM);
		if (aIdNum == null || aIdNum.length == 0)
			return CoreStore.error(XCoreUtil.ERR_NO_IDN);
		try {
			AlgorithmIdentifier aHash = AlgorithmIdentifier.getInstance(aVid[0]);
			MessageDigest aDigest = MessageDigest.getInstance(aHash.getAlgorithm().getId(), CoreStore.BC);
			byte[] aInner = new DERSequence(new ASN1Encodable[] {
					new DERPrintableString(new String(aIdNum, StandardCharsets.US_ASCII).trim()), new DERBitString(aRandom) }).getEncoded();
			byte[] aComputed = aDigest.digest(aDigest.digest(aInner));
			if (MessageDigest.isEqual(aComputed, ASN1OctetString.getInstance(aVid[1]).getOctets()))
				return 0;
		} catch (Exception e) {
			// unknown hash or bad data: no match
		}
		return CoreStore.error(XCoreUtil.ERR_IDN_MISMATCH);
	}

	/** { AlgorithmIdentifier, OCTET STRING vid } from the certificate's identity data, or null. */
	private static ASN1Encodable[] identifyData(X509Certificate aCert) {
		try {
			byte[] aExt = aCert.getExtensionValue("2.5.29.17");
			if (aExt == null)
				return null;
			for (GeneralName aName : GeneralNames.getInstance(ASN1OctetString.getInstance(aExt).getOctets()).getNames()) {
				if (aName.getTagNo() != GeneralName.otherName)
					continue;
				ASN1Sequence aOther = ASN1Sequence.getInstance(aName.getName());
				if (CoreStore.OID_IDENTIFY_DATA.equals(aOther.getObjectAt(0).toString()))
					return findVid(ASN1TaggedObject.getInstance(aOther.getObjectAt(1)).getExplicitBaseObject());
			}
		} catch (Exception e) {
			// no identity data
		}
		return null;
	}

	private static ASN1Encodable[] findVid(ASN1Encodable aNode) {
		if (!(aNode.toASN1Primitive() instanceof ASN1Sequence))
			return null;
		ASN1Sequence aSeq = (ASN1Sequence) aNode.toASN1Primitive();
		if (aSeq.size() == 2 && aSeq.getObjectAt(1) instanceof ASN1OctetString && aSeq.getObjectAt(0).toASN1Primitive() instanceof ASN1Sequence)
			return new ASN1Encodable[] { aSeq.getObjectAt(0), aSeq.getObjectAt(1) };
		for (ASN1Encodable aChild : aSeq) {
			ASN1Encodable[] aFound = findVid(aChild);
			if (aFound != null)
				return aFound;
		}
		return null;
	}

	/** Copies a DER certificate and its encrypted private key (and the KM pair when given) into a media. */
	public int importCert(int aMediaID, String aUnused1, String aUnused2, String aUnused3, String aCertPath, String aKeyPath,
			String aKmCertPath, String aKmKeyPath) {
		byte[] aCert = CoreStore.read(aCertPath == null ? null : new File(aCertPath));
		byte[] aKey = CoreStore.read(aKeyPath == null ? null : new File(aKeyPath));
		boolean aHasKm = aKmCertPath != null && aKmCertPath.length() > 0;
		byte[] aKmCert = aHasKm ? CoreStore.read(new File(aKmCertPath)) : null;
		byte[] aKmKey = aHasKm && aKmKeyPath != null ? CoreStore.read(new File(aKmKeyPath)) : null;
		if (aCert == null || aKey == null || (aHasKm && (aKmCert == null || aKmKey == null)))
			return CoreStore.error(XCoreUtil.ERR_IO);
		X509Certificate aParsed = CoreStore.cert(aCert);
		if (aParsed == null || (aHasKm && CoreStore.cert(aKmCert) == null))
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		try {
			org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(aKey);
			if (aHasKm)
				org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(aKmKey);
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_KEY_FORMAT);
		}
		File aDir = CoreStore.folderFor(aMediaID, aParsed);
		if (aDir == null)
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		CoreStore.deleteTree(aDir);
		boolean aOk = CoreStore.write(new File(aDir, "signCert.der"), aCert) && CoreStore.write(new File(aDir, "signPri.key"), aKey);
		if (aOk && aHasKm)
			aOk = CoreStore.write(new File(aDir, "kmCert.der"), aKmCert) && CoreStore.write(new File(aDir, "kmPri.key"), aKmKey);
		return aOk ? 0 : -1;
	}

	public int importCertificateWithDer(int aMediaID, String aUnused, String aCertPath, String aKeyPath, String aKmCertPath,
			String aKmKeyPath, int aOption) {
		return importCert(aMediaID, null, null, null, aCertPath, aKeyPath, aKmCertPath, aKmKeyPath);
	}

	/** Loads the stored files of a certificate for the getExportRaw* calls (empty arrays for what is missing). */
	public int exportRawCert(int aMediaID, String aSubjectDN) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		mExportSignCert = raw(aEntry, "signCert.der");
		mExportSignKey = raw(aEntry, "signPri.key");
		mExportKmCert = raw(aEntry, "kmCert.der");
		mExportKmKey = raw(aEntry, "kmPri.key");
		return aEntry == null ? -1 : 0;
	}

	private static byte[] raw(Entry aEntry, String aFile) {
		byte[] aData = aEntry == null || aEntry.mDir == null ? null : CoreStore.read(new File(aEntry.mDir, aFile));
		return aData == null ? new byte[0] : aData;
	}

	public byte[] getExportRawSignCert() {
		return mExportSignCert;
	}

	public byte[] getExportRawSignKey() {
		return mExportSignKey;
	}

	public byte[] getExportRawKmCert() {
		return mExportKmCert;
	}

	public byte[] getExportRawKmKey() {
		return mExportKmKey;
	}
}
