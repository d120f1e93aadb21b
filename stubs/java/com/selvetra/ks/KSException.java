package com.selvetra.ks;

/** Stand-in for the relay SDK's general exception (the vendor library is not to be had): a failed cipher or lookup. */
public class KSException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSException(String aMessage) {
		super(aMessage);
	}
}
