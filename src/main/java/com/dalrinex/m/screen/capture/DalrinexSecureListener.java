package com.dalrinex.m.screen.capture;

/**
 * Callbacks from DalrinexSecureTabActivity: onPreventedScreenShot runs on the UI thread, and
 * onCloseActivity runs just before finish().
 */
public interface DalrinexSecureListener {
	public void onPreventedScreenShot();
	public void onCloseActivity();	
}
