package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

/**
 * Stand-in for the XecureSmart engine's block-encryption manager (secure channel with the XecureWeb gateway,
 * hashing), part of the vendor's native core that is not to be had. Compile-only here: the members the callers
 * use exist, each sets the last error "not available" and returns failure. The real work belongs to the
 * [sdk]/[gateway] issues.
 */
public class BlockMgr {
	private static final BlockMgr sInstance = new BlockMgr();

	public static BlockMgr getInstance() {
		return sInstance;
	}

	public String blockEncEx(long aSessionID, String aXaddr, String aPath, String aPlain, String aMethod, String aCAName) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public String blockEncBin(long aSessionID, String aXaddr, String aPath, byte[] aBin, int aBinLength, String aMethod, String aCAName) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public String blockDecEx(String aXaddr, String aCipher, String aCharset) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}

	public byte[] blockDecBin(String aXaddr, String aCipher) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return new byte[0];
	}

	public String hashData(String aData, int aHashAlg) {
		XCoreUtil.getInstance().setError(XCoreUtil.ERR_NOT_AVAILABLE);
		return "";
	}
}
