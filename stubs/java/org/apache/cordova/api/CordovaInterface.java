package org.apache.cordova.api;

import android.app.Activity;

/**
 * Stand-in for the Cordova 2.x host interface (the host program, not served by a registry; only the member the
 * plugins here use): the activity that hosts the page.
 */
public interface CordovaInterface {
	Activity getActivity();
}
