/*
 * Works out two camera flags for the running device from the model/version list that
 * XmlParsingManager.setCameraEnabledDeviceList parses and stores through setDeviceList into this
 * one shared instance. Until a list is set it is empty, so isEnabled returns true and isAutoSave
 * returns false.
 */
package kr.co.mellevan.mobileams.common;

import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.mellevan.mobileams.entity.CameraEnabledDeviceItemInfo;

public class CameraEnabledDeviceManager {
	private static CameraEnabledDeviceManager mInstance = null;
	private ArrayList<CameraEnabledDeviceItemInfo> mDeviceList = new ArrayList<CameraEnabledDeviceItemInfo>();
	
	/**
	 * The outer null test skips the lock once the instance exists. The inner test stops two
	 * threads that both passed the outer one from creating two instances.
	 */
	public static CameraEnabledDeviceManager getInstance() {
		if(mInstance == null) {
			synchronized (CameraEnabledDeviceManager.class) {
				if(mInstance == null) {
					mInstance = new CameraEnabledDeviceManager();
				}
			}
		}
		return mInstance;
	}
	
	private CameraEnabledDeviceManager() {}
	
	public void setDeviceList(ArrayList<CameraEnabledDeviceItemInfo> list) {
		// The list is kept by reference. A null list makes both checks throw on size().
		mDeviceList = list;
	}
	
	public boolean isEnabled() {
		String deviceModel = Build.MODEL.toUpperCase(Locale.getDefault());
		String version = Build.VERSION.RELEASE;
		
		// Any entry matching this device's model and version makes the result false, whatever its
		// enabled value. For example, an entry with model "abc1" and version "5.0" on a device
		// reporting ABC1 / 5.0 gives false.
		for(int i = 0; i < mDeviceList.size(); i++) {
			CameraEnabledDeviceItemInfo itemInfo = mDeviceList.get(i);
			
			// Model is compared after upper-casing both sides, so case is ignored, but version
			// must match exactly: "5.0" and "5.0.0" differ.
			if(itemInfo.getModel().toUpperCase(Locale.getDefault()).equals(deviceModel) &&
					itemInfo.getVersion().equals(version)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isAutoSave() {
		String deviceModel = Build.MODEL.toUpperCase(Locale.getDefault());
		String version = Build.VERSION.RELEASE;
		
		for(int i = 0; i < mDeviceList.size(); i++) {
			CameraEnabledDeviceItemInfo itemInfo = mDeviceList.get(i);
			
			if(itemInfo.getModel().toUpperCase(Locale.getDefault()).equals(deviceModel) &&
					itemInfo.getVersion().equals(version) &&
					itemInfo.getEabled().equals("Y")) {
				return true;
			}
		}
		return false;
	}
}
