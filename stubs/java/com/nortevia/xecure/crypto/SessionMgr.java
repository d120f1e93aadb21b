package com.nortevia.xecure.crypto;

/** Stand-in for the XecureSmart session manager (signatures first). */
public class SessionMgr {
	private static final SessionMgr sInstance = new SessionMgr();

	public static SessionMgr getInstance() {
		return sInstance;
	}

	public int getSessionClientMedia(String aXaddr) {
		return -1;
	}

	public String getSessionClientRDN(String aXaddr) {
		return "";
	}
}
