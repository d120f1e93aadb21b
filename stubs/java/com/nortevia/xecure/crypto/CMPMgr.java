package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreStore;
import com.nortevia.xecure.core.CoreStore.Entry;
import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the XecureSmart engine's certificate-management client (part of the vendor's native core, not to be
 * had). It speaks the project's own small protocol with the stand-in CA (stubs/servers/servers/CAServer.java, which
 * describes the fields) at http://<address>:<port>/cmp: the client makes a new RSA-2048 key pair and a PKCS#10
 * request with it; issue and reissue carry the reference number and an HMAC-SHA256 keyed by the authorisation
 * code; renew and revoke are signed by the current certificate's key (opened with its password). The issued
 * certificate must be for the new key and chain to the core's CA/root store; it is stored with its key (PBES2 under
 * the given password, as CoreStore writes keys) in the chosen media, replacing that subject's folder. The CA type,
 * options and CA/RA names are not needed by this CA. 0 on success, else -1 with XCoreUtil's last error.
 */
public class CMPMgr {

	public int requestCertificateEx(int aCAPort, String aCAAddr, int aMediaID, String aRefNum, String aAuthCode,
			int aCAType, byte[] aPassword, int aOption, String aCAName, String aRAName) {
		return issue("request", aCAPort, aCAAddr, aMediaID, aRefNum, aAuthCode, aPassword);
	}

	public int renewCertificateEx(int aCAPort, String aCAAddr, String aSubjectDN, int aMediaID, int aCAType,
			byte[] aOldPassword, byte[] aNewPassword, int aOption) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		PrivateKeyInfo aOldKey = aEntry == null ? null : CoreStore.openKey(aEntry, "sign", aOldPassword);
		KeyPair aKeys = aOldKey == null ? null : newKeys();
		String aCsr = aKeys == null ? null : csr(aKeys);
		if (aCsr == null)
			return -1;
		String aReply = post(aCAPort, aCAAddr, "op", "renew", "cert", der(aEntry.mCert), "csr", aCsr, "sig", sign(aOldKey, aCsr));
		boolean aNoNew = aNewPassword == null || aNewPassword.length == 0;
		return store(aReply, aMediaID, aKeys, aNoNew ? aOldPassword : aNewPassword, aEntry.mDir);
	}

	public int reissueCertificate(int aCAPort, String aCAAddr, int aMediaID, String aRefNum, String aAuthCode,
			int aCAType, byte[] aPassword) {
		return issue("reissue", aCAPort, aCAAddr, aMediaID, aRefNum, aAuthCode, aPassword);
	}

	public int RevokeCertificate(int aCAPort, String aCAAddr, String aSubjectDN, int aMediaID, int aJobCode,
			int aReason, int aCAType, byte[] aPassword) {
		Entry aEntry = CoreStore.find(aMediaID, 2, aSubjectDN);
		PrivateKeyInfo aKey = aEntry == null ? null : CoreStore.openKey(aEntry, "sign", aPassword);
		if (aKey == null)
			return -1;
		String aSig = sign(aKey, "revoke\n" + CoreStore.serial(aEntry.mCert) + "\n" + aReason);
		return post(aCAPort, aCAAddr, "op", "revoke", "cert", der(aEntry.mCert), "reason", String.valueOf(aReason), "job",
				String.valueOf(aJobCode), "sig", aSig) == null ? -1 : 0;
	}

	private int issue(String aOp, int aCAPort, String aCAAddr, int aMediaID, String aRefNum, String aAuthCode, byte[] aPassword) {
		if (aRefNum == null || aAuthCode == null || aPassword == null || aPassword.length == 0 || CoreStore.mediaRoot(aMediaID) == null)
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		KeyPair aKeys = newKeys();
		String aCsr = aKeys == null ? null : csr(aKeys);
		if (aCsr == null)
			return -1;
		try {
			Mac aMac = Mac.getInstance("HmacSHA256");
			aMac.init(new SecretKeySpec(aAuthCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String aProof = Hex.toHexString(aMac.doFinal((aOp + "\n" + aRefNum + "\n" + aCsr).getBytes(StandardCharsets.UTF_8)));
			return store(post(aCAPort, aCAAddr, "op", aOp, "ref", aRefNum, "csr", aCsr, "mac", aProof), aMediaID, aKeys, aPassword, null);
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		}
	}

	/** Checks the issued certificate (base64 DER) and writes it with the encrypted new key; aOldDir is replaced. */
	private static int store(String aReply, int aMediaID, KeyPair aKeys, byte[] aPassword, File aOldDir) {
		if (aReply == null)
			return -1;
		X509Certificate aCert = CoreStore.cert(Base64.decode(aReply.trim()));
		if (aCert == null || !Arrays.equals(aCert.getPublicKey().getEncoded(), aKeys.getPublic().getEncoded()))
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		if (CoreStore.verifyChain(aCert, new Date()) < 0)
			return -1;
		byte[] aKey = CoreStore.encryptKey(PrivateKeyInfo.getInstance(aKeys.getPrivate().getEncoded()), aPassword);
		File aDir = CoreStore.folderFor(aMediaID, aCert);
		if (aKey == null || aDir == null)
			return aKey == null ? -1 : CoreStore.error(XCoreUtil.ERR_INVALID_ARGUMENT);
		if (aOldDir != null)
			CoreStore.deleteTree(aOldDir);
		CoreStore.deleteTree(aDir);
		try {
			return CoreStore.write(new File(aDir, "signCert.der"), aCert.getEncoded()) && CoreStore.write(new File(aDir, "signPri.key"), aKey) ? 0 : -1;
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_CERT_FORMAT);
		}
	}

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
			aGenerator.initialize(2048);
			return aGenerator.generateKeyPair();
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_NOT_AVAILABLE);
			return null;
		}
	}

	private static String csr(KeyPair aKeys) {
		try {
			return Base64.toBase64String(new JcaPKCS10CertificationRequestBuilder(new X500Name(new RDN[0]), aKeys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(CoreStore.BC).build(aKeys.getPrivate())).getEncoded());
		} catch (Exception e) {
			CoreStore.fail(XCoreUtil.ERR_KEY_FORMAT);
			return null;
		}
	}

	private static String sign(PrivateKeyInfo aKey, String aText) {
		try {
			Signature aSignature = Signature.getInstance("SHA256withRSA");
			aSignature.initSign(CoreStore.privateKey(aKey));
			aSignature.update(aText.getBytes(StandardCharsets.UTF_8));
			return Base64.toBase64String(aSignature.sign());
		} catch (Exception e) {
			return "";
		}
	}

	private static String der(X509Certificate aCert) {
		try {
			return Base64.toBase64String(aCert.getEncoded());
		} catch (Exception e) {
			return "";
		}
	}

	/** POSTs the name/value pairs as a form to the CA; its answer, or null with the last error. */
	private static String post(int aCAPort, String aCAAddr, String... aFields) {
		StringBuilder aForm = new StringBuilder();
		try {
			for (int i = 0; i + 1 < aFields.length; i += 2)
				aForm.append(i > 0 ? "&" : "").append(aFields[i]).append('=').append(URLEncoder.encode(aFields[i + 1], "UTF-8"));
		} catch (Exception e) {
			return null;
		}
		byte[] aReply = BlockMgr.http("http://" + aCAAddr + ":" + aCAPort + "/cmp", aForm.toString().getBytes(StandardCharsets.UTF_8));
		return aReply == null ? null : new String(aReply, StandardCharsets.UTF_8);
	}
}
