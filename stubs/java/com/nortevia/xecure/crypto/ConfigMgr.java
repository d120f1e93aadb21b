package com.nortevia.xecure.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortevia.xecure.core.CoreStore;

/**
 * Stand-in for the XecureSmart engine's configuration (part of the vendor's native core, not to be had): the
 * certificate-validity check mode and the proxy use (0/1), kept across runs in the shared preferences "xcore_config".
 */
public class ConfigMgr {

	private static SharedPreferences prefs() {
		return CoreStore.context().getSharedPreferences("xcore_config", Context.MODE_PRIVATE);
	}

	public int getValidChkMode() {
		return prefs().getInt("valid_chk_mode", 0);
	}

	public void setValidChkMode(int aMode) {
		prefs().edit().putInt("valid_chk_mode", aMode).commit();
	}

	public int getProxyUsage() {
		return prefs().getInt("proxy_usage", 0);
	}

	public void setProxyUsage(int aUsage) {
		prefs().edit().putInt("proxy_usage", aUsage).commit();
	}
}
