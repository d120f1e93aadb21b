package org.apache.cordova.api;

/**
 * Stand-in for the Cordova 2.x plugin result (the host program, not served by a registry; only the members used
 * here): a status and a message for the page's callback.
 */
public class PluginResult {
	public enum Status {
		OK, ERROR, JSON_EXCEPTION, INVALID_ACTION
	}

	private final Status mStatus;
	private final String mMessage;

	public PluginResult(Status aStatus) {
		this(aStatus, aStatus.name());
	}

	public PluginResult(Status aStatus, int aMessage) {
		this(aStatus, String.valueOf(aMessage));
	}

	public PluginResult(Status aStatus, String aMessage) {
		mStatus = aStatus;
		mMessage = aMessage;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String getMessage() {
		return mMessage;
	}
}
