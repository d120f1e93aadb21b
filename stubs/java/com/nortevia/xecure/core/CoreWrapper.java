package com.nortevia.xecure.core;

import com.nortevia.xecure.core.CoreStore.Cached;
import com.nortevia.xecure.core.CoreStore.Entry;
import com.nortevia.xecure.crypto.BlockMgr;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.PasswordRecipientInformation;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.nortevia.xecure.core.CoreWrapper, the static face of the XecureSmart native engine (a vendor
 * library that is not to be had), written on BouncyCastle with only the members the app's code calls. Nothing
 * has to be loaded: every call works from the store on first use (the app only calls the one-argument
 * XUtil.initializeXecureCoreConfig); load() has nothing to do, destroy() forgets the resident number, the VID
 * info and the session cache. Store, media and key files: see CoreStore; getCertTree and the identity data: see
 * CertMgr. Results: int 0 success, -1 failure; String results "" on failure; the reason is the last error
 * (XCoreUtil). Out-params are one-element arrays.
 *
 * - Signing: CMS SignedData, SHA256withRSA, signed attributes, the signer certificate included, content
 *   encapsulated; text is hex, base64 with option 0x100. A password of one 0 byte (or none) means "the key chosen
 *   earlier in this session for this gateway"; a key is kept for the session when its sec_option attribute has 0x200.
 * - Envelopes: CMS EnvelopedData, AES-256-CBC content; to a certificate by RSA key transport (a stored certificate's
 *   KM certificate when it has one), or with a password (PWRI, PBKDF2); text is hex. Lists of media ids and DNs
 *   are separated by tab, newline or '|'. getEnvelopeTypeAndCertSerial: 1 certificate (+ recipient serial), 2 password.
 * - VID: envelopIdNum envelopes DER SEQUENCE { PrintableString residentNumber, BIT STRING R } (R from the private
 *   key) to the server certificate; getVidInfo returns that envelope.
 * - *WithKDF forms: the password (or resident number) arrives encrypted under a key, see CoreStore.decryptKdf.
 * - Upload: uploadFile posts a file, encrypted under the gateway session when asked (see there); the progress
 *   getters and the cancel flag are per session id.
 */
public class CoreWrapper {
	private static byte[] sIdNum = null;
	private static String sVidInfo = "";

	public static void load() {
		// nothing to load: the store is read where it is used
	}

	public static void destroy() {
		sIdNum = null;
		sVidInfo = "";
		CoreStore.sCache.clear();
	}

	// ---- signing

	private static boolean noPassword(byte[] aPassword) {
		return aPassword == null || aPassword.length == 0 || (aPassword.length == 1 && aPassword[0] == 0);
	}

	/** The signing key: the session's cached one when no password is given, else the stored key opened with it. */
	private static Cached key(long aSessionID, String aXaddr, int aMediaID, Entry aEntry, String aSubjectDN, byte[] aPassword) {
		String aKey = aXaddr == null ? "" : aXaddr;
		Cached aCached = CoreStore.sCache.get(aKey);
		if (noPassword(aPassword) && aCached != null && aCached.mSessionID == aSessionID
				&& (aSubjectDN == null || aSubjectDN.length() == 0 || CoreStore.sameDN(aSubjectDN, CoreStore.subject(aCached.mEntry.mCert))))
			return aCached;
		if (aEntry == null)
			aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		PrivateKeyInfo aInfo = aEntry == null ? null : CoreStore.openKey(aEntry, CoreStore.SIGN, aPassword);
		if (aInfo == null)
			return null;
		Cached aResult = new Cached();
		aResult.mSessionID = aSessionID;
		aResult.mEntry = aEntry;
		aResult.mKey = aInfo;
		String aSecOption = XCoreUtil.getInstance().getAttribute(aSessionID, "sec_option");
		try {
			int aColon = aSecOption.indexOf(':');
			if ((Integer.parseInt(aColon < 0 ? aSecOption : aSecOption.substring(0, aColon)) & 0x200) != 0)
				CoreStore.sCache.put(aKey, aResult);
		} catch (NumberFormatException e) {
			// no caching asked for
		}
		return aResult;
	}

	private static int sign(Cached aKey, String aData, CMSSignedData aExisting, String[] aSignedData, int aOption) {
		aSignedData[0] = "";
		if (aKey == null)
			return -1;
		try {
			X509Certificate aCert = aKey.mEntry.mCert;
			CMSSignedDataGenerator aGenerator = new CMSSignedDataGenerator();
			aGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(CoreStore.BC).build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(CoreStore.BC).build(CoreStore.privateKey(aKey.mKey)), aCert));
			aGenerator.addCertificate(new JcaX509CertificateHolder(aCert));
			byte[] aContent;
			if (aExisting != null) {
				aGenerator.addSigners(aExisting.getSignerInfos());
				aGenerator.addCertificates(aExisting.getCertificates());
				aContent = (byte[]) aExisting.getSignedContent().getContent();
			} else {
				aContent = (aData == null ? "" : aData).getBytes(StandardCharsets.UTF_8);
			}
			byte[] aEncoded = aGenerator.generate(new CMSProcessableByteArray(aContent), true).getEncoded(ASN1Encoding.DER);
			aSignedData[0] = (aOption & 0x100) != 0 ? CoreStore.base64(aEncoded) : CoreStore.hex(aEncoded);
			return 0;
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_SIGNATURE);
		}
	}

	public static int signDataCMS(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, String aData,
			String[] aSignedData, int aSearchCondition, int aOption) {
		return sign(key(aSessionID, aXaddr, aMediaID, null, aSubjectDN, aPassword), aData, null, aSignedData, aOption);
	}

	public static int signDataCMSwithIssuerRDN(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial,
			byte[] aPassword, String aData, String[] aSignedData, int aOption) {
		Entry aEntry = CoreStore.findByIssuerSerial(aMediaID, 2, aIssuerRDN, aCertSerial);
		aSignedData[0] = "";
		return aEntry == null ? -1 : sign(key(aSessionID, aXaddr, aMediaID, aEntry, null, aPassword), aData, null, aSignedData, aOption);
	}

	public static int signDataCMSWithKDF(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPasswordKey,
			String aEncryptedPassword, String aData, String[] aSignedData, int aOption) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		aSignedData[0] = "";
		return aPassword == null ? -1 : signDataCMS(aSessionID, aXaddr, aMediaID, aSubjectDN, aPassword, aData, aSignedData, 14, aOption);
	}

	public static int signDataCMSWithIssuerRDNWithKDF(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial,
			byte[] aPasswordKey, String aEncryptedPassword, String aData, String[] aSignedData, int aOption) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		aSignedData[0] = "";
		return aPassword == null ? -1
				: signDataCMSwithIssuerRDN(aSessionID, aXaddr, aMediaID, aIssuerRDN, aCertSerial, aPassword, aData, aSignedData, aOption);
	}

	/** Adds a signer to existing SignedData (co-signature over the same content). */
	public static int signDataAdd(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, String aData,
			String[] aSignedData, int aSearchCondition, int aOption) {
		CMSSignedData aExisting = signedData(aData);
		aSignedData[0] = "";
		if (aExisting == null || aExisting.getSignedContent() == null)
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		return sign(key(aSessionID, aXaddr, aMediaID, null, aSubjectDN, aPassword), null, aExisting, aSignedData, aOption);
	}

	private static CMSSignedData signedData(String aText) {
		byte[] aData = CoreStore.decodeText(aText);
		try {
			return aData == null ? null : new CMSSignedData(aData);
		} catch (Exception e) {
			return null;
		}
	}

	/** The signer certificates of SignedData whose signatures hold; null with the last error otherwise. */
	private static List<X509Certificate> verifiedSigners(CMSSignedData aSigned, boolean aCheckChain) {
		List<X509Certificate> aSigners = new ArrayList<X509Certificate>();
		try {
			for (SignerInformation aSigner : aSigned.getSignerInfos().getSigners()) {
				@SuppressWarnings("unchecked")
				java.util.Collection<X509CertificateHolder> aMatches = aSigned.getCertificates().getMatches(aSigner.getSID());
				if (aMatches.isEmpty()) {
					CoreStore.fail(XCoreUtil.ERR_CERT_NOT_FOUND);
					return null;
				}
				X509Certificate aCert = CoreStore.cert(aMatches.iterator().next().getEncoded());
				if (!aSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CoreStore.BC).build(aCert))) {
					CoreStore.fail(XCoreUtil.ERR_SIGNATURE);
					return null;
				}
				if (aCheckChain && CoreStore.verifyChain(aCert, new Date()) < 0)
					return null;
				aSigners.add(aCert);
			}
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_SIGNATURE);
			return null;
		}
		if (aSigners.isEmpty())
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
		return aSigners.isEmpty() ? null : aSigners;
	}

	/** The content of SignedData and its certificates (hex DER, one a line), without verifying. */
	public static int getPlainData(String aSignedData, String[] aPlainData, String[] aCertList) {
		CMSSignedData aSigned = signedData(aSignedData);
		aPlainData[0] = "";
		aCertList[0] = "";
		if (aSigned == null || aSigned.getSignedContent() == null)
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		aPlainData[0] = new String((byte[]) aSigned.getSignedContent().getContent(), StandardCharsets.UTF_8);
		StringBuilder aCerts = new StringBuilder();
		try {
			for (Object aHolder : aSigned.getCertificates().getMatches(null))
				aCerts.append(aCerts.length() > 0 ? "\n" : "").append(CoreStore.hex(((X509CertificateHolder) aHolder).getEncoded()));
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		}
		aCertList[0] = aCerts.toString();
		return 0;
	}

	/** Verifies every signature and each signer's chain to the CA/root store; the content, or "". */
	public static String verifySignedData(String aSignedData, int aVerifyOption, String aDirServer) {
		CMSSignedData aSigned = signedData(aSignedData);
		if (aSigned == null || aSigned.getSignedContent() == null) {
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
		if (verifiedSigners(aSigned, true) == null)
			return "";
		return new String((byte[]) aSigned.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}

	/** The first signer's certificate as a getCertTree detail record (level 0), after its signature holds. */
	public static String getCertInfoEx(String aSignedData, String aOriginalData, int aOpOption, int aInfoOption, int aVerifyOption) {
		CMSSignedData aSigned = signedData(aSignedData);
		if (aSigned == null) {
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
		List<X509Certificate> aSigners = verifiedSigners(aSigned, aVerifyOption != 0);
		return aSigners == null ? "" : CoreStore.record(aSigners.get(0), 0);
	}

	// ---- envelopes

	private static String envelope(byte[] aPlainData, List<RecipientInfoGenerator> aRecipients) {
		try {
			CMSEnvelopedDataGenerator aGenerator = new CMSEnvelopedDataGenerator();
			for (RecipientInfoGenerator aRecipient : aRecipients)
				aGenerator.addRecipientInfoGenerator(aRecipient);
			CMSEnvelopedData aEnveloped = aGenerator.generate(new CMSProcessableByteArray(aPlainData),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(CoreStore.BC).build());
			return CoreStore.hex(aEnveloped.toASN1Structure().getEncoded(ASN1Encoding.DER));
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
	}

	private static byte[] utf8(String aText) {
		return (aText == null ? "" : aText).getBytes(StandardCharsets.UTF_8);
	}

	private static List<RecipientInfoGenerator> to(X509Certificate aCert) {
		List<RecipientInfoGenerator> aList = new ArrayList<RecipientInfoGenerator>();
		try {
			aList.add(new JceKeyTransRecipientInfoGenerator(aCert).setProvider(CoreStore.BC));
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_CERT_FORMAT);
		}
		return aList;
	}

	private static X509Certificate pemCert(String aPEM) {
		if (aPEM == null)
			return null;
		X509Certificate aCert = CoreStore.cert(aPEM.trim().getBytes(StandardCharsets.US_ASCII));
		byte[] aDer = aCert == null ? CoreStore.decodeText(aPEM.replaceAll("-----[^-]*-----", "")) : null;
		return aCert != null ? aCert : (aDer == null ? null : CoreStore.cert(aDer));
	}

	public static String envelopeDataWithPEM(String aPlainData, int aOption, String aPEMCert) {
		X509Certificate aCert = pemCert(aPEMCert);
		if (aCert == null) {
			CoreStore.fail(XCoreUtil.ERR_CERT_FORMAT);
			return "";
		}
		return envelope(utf8(aPlainData), to(aCert));
	}

	public static String envelopeDataWithCert(String aPlainData, int aOption, String aMediaIDList, String aSubjectDNList) {
		String[] aMedia = (aMediaIDList == null ? "" : aMediaIDList).trim().split("[\t\n|]+");
		String[] aDNs = (aSubjectDNList == null ? "" : aSubjectDNList).trim().split("[\t\n|]+");
		List<RecipientInfoGenerator> aRecipients = new ArrayList<RecipientInfoGenerator>();
		for (int i = 0; i < aDNs.length; i++) {
			Entry aEntry;
			try {
				aEntry = CoreStore.find(Integer.parseInt(aMedia[Math.min(i, aMedia.length - 1)].trim()), 2, aDNs[i]);
			} catch (NumberFormatException e) {
				CoreStore.fail(XCoreUtil.ERR_INVALID_ARGUMENT);
				return "";
			}
			X509Certificate aKm = aEntry == null ? null : aEntry.km();
			if (aEntry == null)
				return "";
			List<RecipientInfoGenerator> aOne = to(aKm != null ? aKm : aEntry.mCert);
			if (aOne.isEmpty())
				return "";
			aRecipients.addAll(aOne);
		}
		return envelope(utf8(aPlainData), aRecipients);
	}

	public static String envelopeDataWithPasswd(String aPlainData, int aOption, byte[] aPassword) {
		if (noPassword(aPassword)) {
			CoreStore.fail(XCoreUtil.ERR_INVALID_ARGUMENT);
			return "";
		}
		List<RecipientInfoGenerator> aRecipients = new ArrayList<RecipientInfoGenerator>();
		aRecipients.add(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC, CoreStore.chars(aPassword)).setProvider(CoreStore.BC)
				.setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8));
		return envelope(utf8(aPlainData), aRecipients);
	}

	public static String envelopeDataWithPasswdWithKDF(String aPlainData, int aOption, byte[] aPasswordKey, String aEncryptedPassword) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? "" : envelopeDataWithPasswd(aPlainData, aOption, aPassword);
	}

	private static CMSEnvelopedData envelopedData(String aText) {
		byte[] aData = CoreStore.decodeText(aText);
		try {
			return aData == null ? null : new CMSEnvelopedData(aData);
		} catch (Exception e) {
			return null;
		}
	}

	/** Opens an envelope addressed to a stored certificate (its KM or sign certificate) with that key. */
	private static String deEnvelope(String aEnvelopedData, Entry aEntry, byte[] aPassword) {
		CMSEnvelopedData aEnveloped = envelopedData(aEnvelopedData);
		if (aEntry == null)
			return "";
		if (aEnveloped == null) {
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
		X509Certificate aKm = aEntry.km();
		for (RecipientInformation aRecipient : aEnveloped.getRecipientInfos().getRecipients()) {
			if (!(aRecipient.getRID() instanceof KeyTransRecipientId))
				continue;
			String aKind = addressedTo(aRecipient, aKm) ? CoreStore.KM : addressedTo(aRecipient, aEntry.mCert) ? CoreStore.SIGN : null;
			if (aKind == null)
				continue;
			PrivateKeyInfo aInfo = CoreStore.openKey(aEntry, aKind, aPassword);
			if (aInfo == null)
				return "";
			try {
				return new String(aRecipient.getContent(new JceKeyTransEnvelopedRecipient(CoreStore.privateKey(aInfo)).setProvider(CoreStore.BC)),
						StandardCharsets.UTF_8);
			} catch (Exception e) {
				break;
			}
		}
		CoreStore.fail(XCoreUtil.ERR_DECRYPT);
		return "";
	}

	private static boolean addressedTo(RecipientInformation aRecipient, X509Certificate aCert) {
		try {
			return aCert != null && aRecipient.getRID().match(new JcaX509CertificateHolder(aCert));
		} catch (Exception e) {
			return false;
		}
	}

	public static String deEnvelopeDataWithCert(String aEnvelopedData, int aMediaID, String aSubjectDN, byte[] aPassword) {
		return deEnvelope(aEnvelopedData, CoreStore.find(aMediaID, 2, aSubjectDN), aPassword);
	}

	public static String deEnvelopeDataWithCertWithKDF(String aEnvelopedData, int aMediaID, String aSubjectDN, byte[] aPasswordKey,
			String aEncryptedPassword) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? "" : deEnvelopeDataWithCert(aEnvelopedData, aMediaID, aSubjectDN, aPassword);
	}

	public static String deEnvelopeDataWithCertWithIssuerRDNWithKDF(String aEnvelopedData, int aMediaID, String aIssuerRDN,
			String aCertSerial, byte[] aPasswordKey, String aEncryptedPassword) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? "" : deEnvelope(aEnvelopedData, CoreStore.findByIssuerSerial(aMediaID, 2, aIssuerRDN, aCertSerial), aPassword);
	}

	public static String deEnvelopeDataWithPasswd(String aEnvelopedData, byte[] aPassword) {
		CMSEnvelopedData aEnveloped = envelopedData(aEnvelopedData);
		if (aEnveloped == null) {
			CoreStore.fail(XCoreUtil.ERR_DATA_FORMAT);
			return "";
		}
		if (noPassword(aPassword)) {
			CoreStore.fail(XCoreUtil.ERR_WRONG_PASSWORD);
			return "";
		}
		for (RecipientInformation aRecipient : aEnveloped.getRecipientInfos().getRecipients()) {
			if (!(aRecipient instanceof PasswordRecipientInformation))
				continue;
			try {
				return new String(aRecipient.getContent(new JcePasswordEnvelopedRecipient(CoreStore.chars(aPassword)).setProvider(CoreStore.BC)
						.setPasswordConversionScheme(PasswordRecipient.PKCS5_SCHEME2_UTF8)), StandardCharsets.UTF_8);
			} catch (Exception e) {
				CoreStore.fail(XCoreUtil.ERR_WRONG_PASSWORD);
				return "";
			}
		}
		CoreStore.fail(XCoreUtil.ERR_DECRYPT);
		return "";
	}

	public static String deEnvelopeDataWithPasswdWithKDF(String aEnvelopedData, byte[] aPasswordKey, String aEncryptedPassword) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? "" : deEnvelopeDataWithPasswd(aEnvelopedData, aPassword);
	}

	/** aEnvType[0]: 1 to a certificate (aCertSerial[0] its serial, hex), 2 with a password. */
	public static int getEnvelopeTypeAndCertSerial(String aEnvelopedData, int[] aEnvType, String[] aCertSerial) {
		CMSEnvelopedData aEnveloped = envelopedData(aEnvelopedData);
		aEnvType[0] = 0;
		aCertSerial[0] = "";
		if (aEnveloped == null)
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		for (RecipientInformation aRecipient : aEnveloped.getRecipientInfos().getRecipients()) {
			if (aRecipient.getRID() instanceof KeyTransRecipientId && ((KeyTransRecipientId) aRecipient.getRID()).getSerialNumber() != null) {
				aEnvType[0] = 1;
				aCertSerial[0] = ((KeyTransRecipientId) aRecipient.getRID()).getSerialNumber().toString(16);
				return 0;
			}
			if (aRecipient instanceof PasswordRecipientInformation) {
				aEnvType[0] = 2;
				return 0;
			}
		}
		return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
	}

	// ---- resident number and VID

	/** Keeps the resident number for envelopIdNum; one 0 byte clears it. */
	public static int setIdNum(byte[] aIdNum) {
		if (aIdNum == null) {
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		}
		sIdNum = aIdNum.length == 0 || (aIdNum.length == 1 && aIdNum[0] == 0) ? null : aIdNum.clone();
		return 0;
	}

	public static int setIdNumWithKDF(byte[] aPasswordKey, String aEncryptedIdNum) {
		byte[] aIdNum = CoreStore.decryptKdf(aPasswordKey, aEncryptedIdNum);
		return aIdNum == null ? -1 : setIdNum(aIdNum);
	}

	private static int envelopIdNum(Cached aKey, String aCertPEM) {
		if (aKey == null)
			return -1;
		if (sIdNum == null)
			return CoreStore.error(XCoreUtil.ERR_NO_IDN);
		byte[] aRandom = CoreStore.vidRandom(aKey.mKey);
		if (aRandom == null)
			return CoreStore.error(XCoreUtil.ERR_NO_VID_RANDOM);
		X509Certificate aServer = pemCert(aCertPEM);
		if (aServer == null)
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		try {
			byte[] aVid = new DERSequence(new ASN1Encodable[] { new DERPrintableString(new String(sIdNum, StandardCharsets.US_ASCII).trim()),
					new DERBitString(aRandom) }).getEncoded();
			String aEnvelope = envelope(aVid, to(aServer));
			if (aEnvelope.length() == 0)
				return -1;
			sVidInfo = aEnvelope;
			return 0;
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		}
	}

	public static int envelopIdNum(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPassword, int aSearchCondition,
			String aCertPEM) {
		return envelopIdNum(key(aSessionID, aXaddr, aMediaID, null, aSubjectDN, aPassword), aCertPEM);
	}

	public static int envelopIdNumWithKDF(long aSessionID, String aXaddr, int aMediaID, String aSubjectDN, byte[] aPasswordKey,
			String aEncryptedPassword, String aCertPEM) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? -1 : envelopIdNum(aSessionID, aXaddr, aMediaID, aSubjectDN, aPassword, 14, aCertPEM);
	}

	public static int envelopIdNumWithIssuerRDNWithKDF(long aSessionID, String aXaddr, int aMediaID, String aIssuerRDN, String aCertSerial,
			byte[] aPasswordKey, String aEncryptedPassword, String aCertPEM) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		Entry aEntry = aPassword == null ? null : CoreStore.findByIssuerSerial(aMediaID, 2, aIssuerRDN, aCertSerial);
		return aEntry == null ? -1 : envelopIdNum(key(aSessionID, aXaddr, aMediaID, aEntry, null, aPassword), aCertPEM);
	}

	public static String getVidInfo() {
		return sVidInfo;
	}

	// ---- store

	public static String getCertTree(int aMediaID, int aCertType, int aSearchCondition, int aContentLevel, String aSearchValue,
			String aSearchSerial) {
		return CertMgr.getInstance().getCertTree(aMediaID, aCertType, aSearchCondition, aContentLevel, aSearchValue, aSearchSerial);
	}

	/**
	 * Copies a certificate and its keys to another media. The password opens the keys of a media that keeps them under
	 * it and locks them in such a media; the software token keeps them as they are, behind its PIN (see openKey).
	 */
	public static int saveCert(String aSubjectDN, byte[] aPassword, int aSrcMediaID, int aCertType, int aSearchCondition, int aDstMediaID) {
		Entry aEntry = CoreStore.find(aSrcMediaID, aCertType, aSubjectDN);
		if (aEntry == null || CoreStore.openKey(aEntry, CoreStore.SIGN, aPassword) == null)
			return -1;
		File aDst = CoreStore.folderFor(aDstMediaID, aEntry.mCert);
		if (aDst == null)
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		try {
			for (String aKind : new String[] { CoreStore.SIGN, CoreStore.KM }) {
				byte[] aCert = CoreStore.read(new File(aEntry.mDir, aKind + "Cert.der"));
				PrivateKeyInfo aKey = aCert == null ? null : CoreStore.openKey(aEntry, aKind, aPassword);
				byte[] aKeyFile = aKey == null ? null : aDstMediaID == 401 ? aKey.getEncoded() : CoreStore.encryptKey(aKey, aPassword);
				if (aCert != null && (aKeyFile == null || !CoreStore.write(new File(aDst, aKind + "Cert.der"), aCert)
						|| !CoreStore.write(new File(aDst, aKind + "Pri.key"), aKeyFile)))
					return -1;
			}
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_KEY_FORMAT);
		}
		return 0;
	}

	/** A stored file of a certificate; media 1 (the CA/root store) holds certificates alone, no keys. */
	private static byte[] exportRaw(int aMediaID, String aSubjectDN, String aName) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		byte[] aData = null;
		try {
			if (aEntry != null && aEntry.mMediaID == 1)
				aData = aName.equals("signCert.der") ? aEntry.mCert.getEncoded() : null;
			else if (aEntry != null)
				aData = CoreStore.read(new File(aEntry.mDir, aName));
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_CERT_FORMAT);
		}
		return aData == null ? new byte[0] : aData;
	}

	public static byte[] getExportRawSignCert(int aMediaID, String aSubjectDN) {
		return exportRaw(aMediaID, aSubjectDN, "signCert.der");
	}

	public static byte[] getExportRawSignKey(int aMediaID, String aSubjectDN) {
		return exportRaw(aMediaID, aSubjectDN, "signPri.key");
	}

	public static byte[] getExportRawKmCert(int aMediaID, String aSubjectDN) {
		return exportRaw(aMediaID, aSubjectDN, "kmCert.der");
	}

	public static byte[] getExportRawKmKey(int aMediaID, String aSubjectDN) {
		return exportRaw(aMediaID, aSubjectDN, "kmPri.key");
	}

	// ---- software token and keypad passwords

	public static int loginPKCS11(String aTokenName, String aPin) {
		return XCoreUtil.getInstance().loginPKCS11(aTokenName, aPin);
	}

	public static int changeSoftwareTokenPIN(String aOldPin, String aNewPin) {
		if (aNewPin == null || aNewPin.length() == 0)
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		return loginPKCS11("", aOldPin) == 0 ? CoreStore.setPin(aNewPin) : -1;
	}

	/**
	 * The password rules on a keypad-encrypted password: option 0 XUtil.checkPasswordFormat (8+, letters or symbols
	 * and digits), 2 XUtil.newCheckPasswordFormat (10+, letters, digits and symbols), 1 the same with 9+ (a
	 * 9-character password is checked with its first character repeated, which adds no kind of character).
	 * 0 when the rule holds, else that rule's code (-1 when the password does not open).
	 */
	public static int checkPasswordWithKDF(String aEncryptedPassword, byte[] aPasswordKey, int aCheckOption) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		if (aPassword == null)
			return -1;
		if (aCheckOption == 0)
			return XUtil.checkPasswordFormat(aPassword);
		String aText = new String(aPassword, StandardCharsets.UTF_8);
		if (aCheckOption == 1 && aText.length() == 9)
			return XUtil.newCheckPasswordFormat(aText + aText.charAt(0));
		return XUtil.newCheckPasswordFormat(aText);
	}

	public static int getInputLengthWithKDF(String aEncryptedPassword, byte[] aPasswordKey) {
		byte[] aPassword = CoreStore.decryptKdf(aPasswordKey, aEncryptedPassword);
		return aPassword == null ? -1 : new String(aPassword, StandardCharsets.UTF_8).length();
	}

	// ---- file upload

	/** Progress of a session's upload: file name, bytes to send, bytes sent, cancel asked. */
	private static class Upload {
		String mName = "";
		volatile long mTotal, mDone;
		volatile boolean mCancel;
	}

	private static final Map<Long, Upload> sUploads = Collections.synchronizedMap(new HashMap<Long, Upload>());

	/**
	 * POSTs a file to http://<host>:<port><path>: with an encrypted query (aEncString, BlockMgr's cipher text of the
	 * query under the gateway session of aXaddr) the request is ?q=<urlencoded aEncString>&charset=utf8 and the body
	 * is the cipher text of the file in that session, else ?<query> with the plain file. A host given as a URL
	 * ("http://host[:port]") keeps its own port when it names one. The file name goes in Content-Disposition. The
	 * server's answer (opened when encrypted), or "" with the last error; a cancelled upload is error 10000011. The
	 * save option is not needed by the stand-in server.
	 */
	public static String uploadFile(long aSessionID, String aXaddr, String aPath, String aQueryString, String aHostName, int aPort,
			String aInFilePath, String aEncString, int aSaveFileOption) {
		File aFile = new File(aInFilePath == null ? "" : aInFilePath);
		byte[] aData = CoreStore.read(aFile);
		if (aData == null || aHostName == null) {
			CoreStore.fail(aData == null ? XCoreUtil.ERR_IO : XCoreUtil.ERR_INVALID_ARGUMENT);
			return "";
		}
		Upload aUpload = new Upload();
		aUpload.mName = aFile.getName();
		sUploads.put(aSessionID, aUpload);
		boolean aSealed = aEncString != null && aEncString.length() > 0;
		byte[] aBody = aData;
		if (aSealed) {
			aBody = BlockMgr.getInstance().blockEncBin(aSessionID, aXaddr, aPath, aData, aData.length, "POST", "").getBytes(StandardCharsets.US_ASCII);
			if (aBody.length == 0)
				return "";
		}
		aUpload.mTotal = aBody.length;
		HttpURLConnection aConnection = null;
		try {
			URL aBase = new URL(aHostName.contains("://") ? aHostName : "http://" + aHostName);
			String aQuery = aSealed ? "q=" + URLEncoder.encode(aEncString, "UTF-8") + "&charset=utf8" : (aQueryString == null ? "" : aQueryString);
			URL aUrl = new URL(aBase.getProtocol(), aBase.getHost(), aBase.getPort() > 0 ? aBase.getPort() : aPort, aBase.getPath() + aPath + "?" + aQuery);
			aConnection = (HttpURLConnection) aUrl.openConnection();
			aConnection.setDoOutput(true);
			aConnection.setFixedLengthStreamingMode(aBody.length);
			aConnection.setRequestProperty("Content-Type", "application/octet-stream");
			aConnection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(aUpload.mName, "UTF-8") + "\"");
			OutputStream aOut = aConnection.getOutputStream();
			for (int aAt = 0; aAt < aBody.length; aAt += 8192) {
				if (aUpload.mCancel) {
					CoreStore.fail(XCoreUtil.ERR_USER_CANCEL_ENVELOPE);
					return "";
				}
				int aLength = Math.min(8192, aBody.length - aAt);
				aOut.write(aBody, aAt, aLength);
				aUpload.mDone += aLength;
			}
			aOut.close();
			if (aConnection.getResponseCode() != 200) {
				CoreStore.fail(XCoreUtil.ERR_SERVER_REFUSED);
				return "";
			}
			String aReply = new String(CoreStore.readAll(aConnection.getInputStream()), StandardCharsets.UTF_8).trim();
			return aSealed ? BlockMgr.getInstance().blockDecEx(aXaddr, aReply, "") : aReply;
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_CONNECT);
			return "";
		} finally {
			if (aConnection != null)
				aConnection.disconnect();
		}
	}

	public static String getUploadFileName(long aSessionID) {
		Upload aUpload = sUploads.get(aSessionID);
		return aUpload == null ? "" : aUpload.mName;
	}

	public static int getUploadPercent(long aSessionID) {
		Upload aUpload = sUploads.get(aSessionID);
		return aUpload == null || aUpload.mTotal == 0 ? 0 : (int) (aUpload.mDone * 100 / aUpload.mTotal);
	}

	public static long getUploadTotalSize(long aSessionID) {
		Upload aUpload = sUploads.get(aSessionID);
		return aUpload == null ? 0 : aUpload.mTotal;
	}

	public static long getUploadDoneSize(long aSessionID) {
		Upload aUpload = sUploads.get(aSessionID);
		return aUpload == null ? 0 : aUpload.mDone;
	}

	/** Asks the session's upload to stop; -1 when there is none. */
	public static int setUploadIsCancel(long aSessionID) {
		Upload aUpload = sUploads.get(aSessionID);
		if (aUpload == null)
			return -1;
		aUpload.mCancel = true;
		return 0;
	}
}
