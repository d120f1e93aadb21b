package com.selvetra.ks;

import com.selvetra.icrp.KSICRProtocol;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Stand-in for the relay SDK's phone-to-phone copy client (the vendor library is not to be had). It does the same
 * job as KSICRProtocol's import, so it runs through it: putIdv registers a new number with the relay (import1, the
 * resident number as the extra data), getCnum is that number, getCertificateSofo asks for the upload (import2)
 * until the sending side has made it, the limit has passed or close was called.
 * Results: 0 success; -209 connection closed (by the relay, by close, or the wait over); a relay or client code
 * "XX<nnn>" gives -nnn (the relay's SE211: not a resident number, -211).
 */
public class KSHsaNet {
	/** How long getCertificateSofo waits for the upload; the copy screen's own limit is the same. */
	static final long WAIT_LIMIT = 3 * 60 * 1000;
	static final long POLL_INTERVAL = 500;
	/** The relay's answer while nothing has been uploaded under the number. */
	static final String WAITING = "SE202";

	private final KSICRProtocol mProtocol;
	private String mCnum = null;
	private byte[] mCert = null;
	private byte[] mKey = null;
	private volatile boolean mClosed = false;

	/** The second address (a fallback relay) is the same as the first in every caller and is not used. */
	public KSHsaNet(String aHost, int aPort, String aHost2, int aPort2, String aVid) {
		mProtocol = new KSICRProtocol(aHost, aPort, aVid == null ? null : aVid.getBytes(StandardCharsets.UTF_8));
	}

	public int putIdv() {
		Hashtable aResult = mProtocol.import1();
		mCnum = (String) aResult.get("RANDOMNUMBER");
		return result(aResult);
	}

	public String getCnum() throws KSException {
		if (mCnum == null)
			throw new KSException("no number: putIdv has not succeeded");
		return mCnum;
	}

	public int getCertificateSofo() {
		long aEnd = System.currentTimeMillis() + WAIT_LIMIT;
		while (true) {
			Hashtable aResult = mProtocol.import2();
			if (mClosed)
				return -209;
			if (result(aResult) == 0) {
				mCert = (byte[]) aResult.get("CERT");
				mKey = (byte[]) aResult.get("KEY");
				return 0;
			}
			if (!WAITING.equals(aResult.get("CODE")))
				return result(aResult);
			try {
				if (System.currentTimeMillis() > aEnd)
					return -209;
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return -209;
			}
		}
	}

	public byte[] getHsaCert() {
		return mCert;
	}

	public byte[] getHsaKey() {
		return mKey;
	}

	public void close() {
		mClosed = true;
		mProtocol.close();
	}

	private static int result(Hashtable aResult) {
		String aCode = (String) aResult.get("CODE");
		if (aCode.startsWith("SC"))
			return 0;
		if (aCode.equals("NT301"))
			return -209;
		try {
			return -Integer.parseInt(aCode.substring(2));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
