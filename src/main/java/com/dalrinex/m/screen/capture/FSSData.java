/*
 * Loads one copy of the list data from an asset, a file or raw bytes and validates it through the
 * native config check. It then parses the returned text into a revision, a folder list and an app
 * list. The status field records whether the source was missing, rejected or parsed. saveData
 * writes the original bytes, not the parsed text, to the app's files directory.
 */
package com.dalrinex.m.screen.capture;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class FSSData {
	/**
	 * Status values: 0 rejected, 1 missing, 2 parsed.
	 */
	public static final int STATUS_INVALID = 0;
	public static final int STATUS_NO_FILE = STATUS_INVALID + 1;
	public static final int STATUS_OK = STATUS_INVALID + 2;
	private static final String LOCAL_LIST_FILE = "DalrinexSecureData.xml";

	public final String ROOT_PATH = "" + Environment.getExternalStorageDirectory();		
	private final String FOLDER = "FolderList=";
	private final String APP = "AppList=";
	private final String REVISION = "Revision=";
	private String[] captureFolderList;
	private String[] captureAppList;
	private int mStatus;
	private int mRevision;
	private byte[] mData;
	
	public FSSData(AssetManager assetManager) {
		try {
			InputStream isAsset = assetManager.open(LOCAL_LIST_FILE, AssetManager.ACCESS_BUFFER);
			parseData(isAsset);
		} catch (IOException e) {
			mStatus = STATUS_NO_FILE;
		}		
	}
	
	public FSSData(File f) {
		try {
			FileInputStream fisSaved = new FileInputStream(f);
			parseData(fisSaved);
		} catch (FileNotFoundException e) {
			// Only a missing file is caught here; read errors inside parseData also set
			// STATUS_NO_FILE.
			mStatus = STATUS_NO_FILE;
		}
	}
	
	public FSSData(byte[] data) {
		parseData(data);
	}
	
	public void parseData( InputStream is ) {		
		try {
			byte[] data = new byte[is.available()];
			is.read(data, 0, is.available());
			is.close();
			parseData(data);
		} catch (IOException e) {
			mStatus = STATUS_NO_FILE;
		}
	}
	
	public void parseData( byte[] fssData ) {
		if ( fssData == null ) {
			mData = null;
			mStatus = STATUS_INVALID;
		} else {
			mData = fssData;
			String data = DalrinexSecureCapture.checkData( mData);
			if ( data == null ) {
				mData = null;
				mStatus = STATUS_INVALID;
			} else {			
				// Fields are split on ";". For example, "Revision=5;FolderList=/a,/b;AppList=x"
				// gives revision 5, folders ROOT_PATH+"/a" and ROOT_PATH+"/b", and app x. A
				// non-numeric revision makes Integer.valueOf throw NumberFormatException out of
				// the constructor.
				StringTokenizer tokenizer = new StringTokenizer(data, ";");
				while ( tokenizer.hasMoreElements() ) {
					String next = tokenizer.nextToken();
					if ( next.startsWith(REVISION) ) {
						mRevision = Integer.valueOf(next.replace(REVISION, ""));
					} else if ( next.startsWith(FOLDER) ) {
						captureFolderList = next.replaceFirst(FOLDER, "").split(",");
						for ( int i=0; i<captureFolderList.length;i++ ) {
							captureFolderList[i] = ROOT_PATH + captureFolderList[i];
						}
					} else if ( next.startsWith(APP) ) {
						captureAppList = next.replace(APP, "").split(",");
					}
				}
				// Set even when some fields are absent, leaving their arrays null and the revision
				// at 0.
				mStatus = STATUS_OK;
			}							
		}
	}
	
	public void saveData(Context context) {
		try {
			File original = new File(context.getFilesDir().toString() + File.separator+LOCAL_LIST_FILE);
			if ( original.exists() ) {
				original.delete();
			}
			FileWriter write = new FileWriter(original);
			write.write(new String(mData));
			write.close();
		} catch (IOException e){
		}
	}
	
	public String[] getFolderList() {
		return captureFolderList;
	}
	
	public String[] getAppList() {
		return captureAppList;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public int getRevision() {
		return mRevision;
	}
}
