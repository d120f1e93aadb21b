package com.selvetra.icrp;

import com.selvetra.ks.KSException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Stand-in for the relay SDK's protocol base (the vendor library is not to be had): the framing, the payloads and
 * the SEED encryption under KSICRProtocol. The wire format is this project's own, shared with the stand-in relay
 * (stubs/servers/servers/RelayServer.java):
 * <pre>
 * frame   = header (44 bytes) + body; header = type ("R1", "R2", "S1", "S2") + body length (10 ASCII digits)
 *           + index (32 hex characters: the relay's name for one transfer, made from the number shown to the user)
 * R1, R2  = body: the extra data (KSHsaNet: the receiving user's resident number; else 5 zero bytes)
 * S1      = body: the encrypted payload
 * S2      = body: request type (4 bytes big-endian; bit 1: a KM pair follows, bit 2: KM issued), subject DN and
 *           extra data (each a field), then the encrypted payload
 * reply   = same header (the request's type and index); body: code (5 ASCII, "SC..." is success), message (a field,
 *           UTF-8), then for R2 SC201 (sign pair) / SC203 (sign and KM pairs) the encrypted payload
 * field   = 4-byte big-endian length + bytes; payload = the fields cert, key (+ KM cert, KM key)
 * </pre>
 * The number shown is 8 random digits; its SHA-512 gives the SEED-CBC key [0,16), the IV [16,32) and the index
 * (hex of [32,48)), so the relay holds only ciphertext that it cannot open without the number.
 */
public class KSICRProtocolBase {
	public static final int HEADER_LENGTH = 44;
	private static final SecureRandom sRandom = new SecureRandom();

	protected boolean kmIssued = false;

	// ---- framing (shared with the relay)

	public static byte[] frame(String aType, String aIndex, byte[] aBody) {
		return concat(String.format("%s%010d%s", aType, aBody.length, aIndex).getBytes(StandardCharsets.US_ASCII), aBody);
	}

	/** A reply frame: code, message and the blob (may be empty). */
	public static byte[] reply(String aType, String aIndex, String aCode, String aMessage, byte[] aBlob) {
		return frame(aType, aIndex, concat(aCode.getBytes(StandardCharsets.US_ASCII),
				fields(aMessage.getBytes(StandardCharsets.UTF_8)), aBlob));
	}

	public static String getType(byte[] aHeader) {
		return new String(aHeader, 0, 2, StandardCharsets.US_ASCII);
	}

	public static int parseLength(byte[] aHeader) throws KSICRProtocolException {
		try {
			return Integer.parseInt(new String(aHeader, 2, 10, StandardCharsets.US_ASCII));
		} catch (NumberFormatException e) {
			throw new KSICRProtocolException("bad length");
		}
	}

	public static String getIndex(byte[] aHeader) {
		return new String(aHeader, 12, 32, StandardCharsets.US_ASCII);
	}

	public static String getCode(byte[] aBody) {
		return new String(aBody, 0, 5, StandardCharsets.US_ASCII);
	}

	public static String getMessage(byte[] aBody) {
		return new String(nth(Arrays.copyOfRange(aBody, 5, aBody.length), 0), StandardCharsets.UTF_8);
	}

	// ---- payloads

	public static byte[] fields(byte[]... aParts) {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		for (byte[] aPart : aParts) {
			byte[] aBytes = aPart == null ? new byte[0] : aPart;
			aOut.write(ByteBuffer.allocate(4).putInt(aBytes.length).array(), 0, 4);
			aOut.write(aBytes, 0, aBytes.length);
		}
		return aOut.toByteArray();
	}

	/** The n-th field of a field sequence, null when there is none. */
	public static byte[] nth(byte[] aData, int aIndex) {
		ByteBuffer aBuffer = ByteBuffer.wrap(aData);
		for (int i = 0; aBuffer.remaining() >= 4; i++) {
			int aLength = aBuffer.getInt();
			if (aLength < 0 || aLength > aBuffer.remaining())
				return null;
			if (i == aIndex)
				return Arrays.copyOfRange(aData, aBuffer.position(), aBuffer.position() + aLength);
			aBuffer.position(aBuffer.position() + aLength);
		}
		return null;
	}

	byte[] buildPayload(byte[] aCert, byte[] aKey) {
		return fields(aCert, aKey);
	}

	byte[] buildPayload(byte[] aCert, byte[] aKey, byte[] aKmCert, byte[] aKmKey) {
		return fields(aCert, aKey, aKmCert, aKmKey);
	}

	byte[] extractCert(byte[] aPayload) {
		return nth(aPayload, 0);
	}

	byte[] extractKey(byte[] aPayload) {
		return nth(aPayload, 1);
	}

	byte[] extractKmCert(byte[] aPayload) {
		return nth(aPayload, 2);
	}

	byte[] extractKmKey(byte[] aPayload) {
		return nth(aPayload, 3);
	}

	// ---- requests

	byte[] encryptPayload(String aType, String aUserId, byte[] aPayload) throws KSICRProtocolException, KSException {
		byte[] aDigest = digest(aUserId);
		return frame(aType, index(aDigest), seed(true, aDigest, aPayload));
	}

	byte[] encryptRequest(String aType, String aUserId, byte[] aExtraData, int aReqType, byte[] aSubjectDn, byte[] aPayload)
			throws KSICRProtocolException, KSException {
		byte[] aDigest = digest(aUserId);
		return frame(aType, index(aDigest), concat(ByteBuffer.allocate(4).putInt(aReqType).array(),
				fields(aSubjectDn, aExtraData), seed(true, aDigest, aPayload)));
	}

	byte[] encryptRequest(String aType, byte[] aAuthNumber, byte[] aExtraData) throws KSICRProtocolException {
		if (aAuthNumber == null)
			throw new KSICRProtocolException("no auth number");
		return frame(aType, index(digest(new String(aAuthNumber, StandardCharsets.US_ASCII))), aExtraData);
	}

	// ---- the number and the SEED key

	/** A new number to show (USERRANDOMVALUE) with the SEED key and IV made from it. */
	Hashtable requestSeedInfo() {
		String aNumber = String.format("%08d", sRandom.nextInt(100000000));
		byte[] aDigest = sha512(aNumber);
		Hashtable<String, Object> aInfo = new Hashtable<String, Object>();
		aInfo.put("USERRANDOMVALUE", aNumber);
		aInfo.put("SEED_SECRETKEY", Arrays.copyOfRange(aDigest, 0, 16));
		aInfo.put("SEED_IV", Arrays.copyOfRange(aDigest, 16, 32));
		return aInfo;
	}

	byte[] extractAuthNumber(Hashtable aSeedInfo) {
		return ((String) aSeedInfo.get("USERRANDOMVALUE")).getBytes(StandardCharsets.US_ASCII);
	}

	byte[] decryptCertAndKey(byte[] aBody, byte[] aIv, byte[] aKey) throws KSICRProtocolException, KSException {
		byte[] aMessage = nth(Arrays.copyOfRange(aBody, 5, aBody.length), 0);
		int aStart = aMessage == null ? aBody.length : 9 + aMessage.length;
		if (aStart >= aBody.length)
			throw new KSICRProtocolException("no certificate in the reply");
		return seed(false, concat(aKey, aIv), Arrays.copyOfRange(aBody, aStart, aBody.length));
	}

	private static byte[] digest(String aNumber) throws KSICRProtocolException {
		if (aNumber == null || aNumber.isEmpty())
			throw new KSICRProtocolException("no number");
		return sha512(aNumber);
	}

	private static byte[] sha512(String aNumber) {
		try {
			return MessageDigest.getInstance("SHA-512").digest(aNumber.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String index(byte[] aDigest) {
		return Hex.toHexString(aDigest, 32, 16);
	}

	/** SEED-CBC with PKCS#7 padding; the key is aKeyIv[0,16), the IV aKeyIv[16,32). */
	private static byte[] seed(boolean aEncrypt, byte[] aKeyIv, byte[] aData) throws KSException {
		PaddedBufferedBlockCipher aCipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		aCipher.init(aEncrypt, new ParametersWithIV(new KeyParameter(aKeyIv, 0, 16), aKeyIv, 16, 16));
		byte[] aOut = new byte[aCipher.getOutputSize(aData.length)];
		try {
			int aLength = aCipher.processBytes(aData, 0, aData.length, aOut, 0);
			return Arrays.copyOf(aOut, aLength + aCipher.doFinal(aOut, aLength));
		} catch (InvalidCipherTextException | DataLengthException e) {
			throw new KSException("SEED: " + e.getMessage());
		}
	}

	private static byte[] concat(byte[]... aParts) {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		for (byte[] aPart : aParts)
			aOut.write(aPart, 0, aPart.length);
		return aOut.toByteArray();
	}
}
