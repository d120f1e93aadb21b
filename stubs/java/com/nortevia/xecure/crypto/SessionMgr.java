package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreStore;

/**
 * Stand-in for the XecureSmart session manager (part of the vendor's native core, not to be had): the certificate
 * a client uses with a gateway is the one whose key was chosen and kept for that gateway in this session (see
 * CoreWrapper, sec_option 0x200).
 */
public class SessionMgr {
	private static final SessionMgr sInstance = new SessionMgr();

	public static SessionMgr getInstance() {
		return sInstance;
	}

	/** Media of the session's certificate for the gateway, -1 when none was chosen. */
	public int getSessionClientMedia(String aXaddr) {
		CoreStore.Cached aCached = CoreStore.sCache.get(aXaddr == null ? "" : aXaddr);
		return aCached == null ? -1 : aCached.mEntry.mMediaID;
	}

	/** Subject DN of the session's certificate for the gateway, "" when none was chosen. */
	public String getSessionClientRDN(String aXaddr) {
		CoreStore.Cached aCached = CoreStore.sCache.get(aXaddr == null ? "" : aXaddr);
		return aCached == null ? "" : CoreStore.subject(aCached.mEntry.mCert);
	}
}
