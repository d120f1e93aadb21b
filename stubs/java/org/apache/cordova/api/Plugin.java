package org.apache.cordova.api;

import org.json.JSONArray;

/**
 * Stand-in for the Cordova 2.x plugin base class (the host program, not served by a registry; only the members the
 * plugins here use). The host hands its activity with setContext, then calls execute with the page's action and
 * arguments and sends what it returns to the page's callback. Robolectric runs no page, so success, the call that
 * sends a result on its own, has no page to send to: the caller of execute (the example runner, the tests) reads the
 * returned result instead.
 */
public abstract class Plugin {
	public CordovaInterface cordova;

	public void setContext(CordovaInterface aCordova) {
		cordova = aCordova;
	}

	public abstract PluginResult execute(String aAction, JSONArray aArgs, String aCallbackId);

	public void success(PluginResult aResult, String aCallbackId) {
	}
}
