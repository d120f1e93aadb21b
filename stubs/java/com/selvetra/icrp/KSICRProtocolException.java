package com.selvetra.icrp;

/**
 * Stand-in for the relay SDK's protocol exception (the vendor library is not to be had): a request or a reply that
 * cannot be framed or split (no number to make the relay index from, no certificate in a reply).
 */
public class KSICRProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSICRProtocolException() {
		super();
	}

	public KSICRProtocolException(String aMessage) {
		super(aMessage);
	}
}
