package com.nortevia.xecurecertshare.client;

/**
 * Stand-in for the XCS cert-share library's set-up class (vendor native binding, not to be had).
 * The stand-in's client natives are Java (a Robolectric shadow), so there is no library to load:
 * the package name is kept and initializing does nothing more.
 */
public class XCSInitialize
{
	private String mPackageName;

	public void setPackageName(String pPackageName)
	{
		mPackageName = pPackageName;
	}

	public void initializeLibrary()
	{
	}
}
