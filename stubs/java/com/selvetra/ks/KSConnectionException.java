package com.selvetra.ks;

/** Stand-in for the relay SDK's connection exception (the vendor library is not to be had): connect or close failed. */
public class KSConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSConnectionException(Throwable aCause) {
		super(aCause);
	}
}
