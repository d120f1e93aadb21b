package com.nortevia.xecure.crypto;

/** Stand-in for the XecureSmart configuration manager (signatures first). */
public class ConfigMgr {

	public int getValidChkMode() {
		return 0;
	}

	public void setValidChkMode(int aMode) {
	}

	public int getProxyUsage() {
		return 0;
	}

	public void setProxyUsage(int aUsage) {
	}
}
