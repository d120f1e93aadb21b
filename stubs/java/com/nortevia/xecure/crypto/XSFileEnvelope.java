package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreStore;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;

import java.io.File;

/**
 * Stand-in for the XecureSmart file-envelope reader (part of the vendor's native core, not to be had). An enveloped
 * file is a CMS EnvelopedData (DER, or its hex/base64 text) as CoreWrapper makes them; the original file name is
 * its unprotected attribute friendlyName (1.2.840.113549.1.9.20).
 */
public class XSFileEnvelope {
	private long mSessionID;

	public XSFileEnvelope(long aSessionID) {
		mSessionID = aSessionID;
	}

	/** aEnvType[0] 1 certificate (aCertSerial[0] hex) / 2 password, aOrgFileName[0] the original name ("" if none). */
	public int getEnvelopedFileInfo(String aInFilePath, int[] aEnvType, String[] aCertSerial, String[] aOrgFileName) {
		aOrgFileName[0] = "";
		byte[] aData = CoreStore.read(aInFilePath == null ? null : new File(aInFilePath));
		if (aData == null) {
			aEnvType[0] = 0;
			aCertSerial[0] = "";
			return CoreStore.error(XCoreUtil.ERR_IO);
		}
		CMSEnvelopedData aEnveloped;
		try {
			aEnveloped = new CMSEnvelopedData(aData);
		} catch (Exception e) {
			byte[] aDecoded = CoreStore.decodeText(new String(aData, java.nio.charset.StandardCharsets.US_ASCII));
			try {
				aEnveloped = new CMSEnvelopedData(aDecoded);
			} catch (Exception e2) {
				aEnvType[0] = 0;
				aCertSerial[0] = "";
				return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
			}
		}
		try {
			int aResult = CoreWrapper.getEnvelopeTypeAndCertSerial(CoreStore.hex(aEnveloped.getEncoded()), aEnvType, aCertSerial);
			AttributeTable aAttrs = aEnveloped.getUnprotectedAttributes();
			Attribute aName = aAttrs == null ? null : aAttrs.get(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
			if (aName != null)
				aOrgFileName[0] = ((ASN1String) aName.getAttrValues().getObjectAt(0)).getString();
			return aResult;
		} catch (Exception e) {
			return CoreStore.error(XCoreUtil.ERR_DATA_FORMAT);
		}
	}
}
