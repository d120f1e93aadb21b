/*
 * Installs and checks the bundled engine files, validates passwords and gathers device details,
 * all as static helpers around the native CoreWrapper. initializeXecureCoreConfig asks
 * checkResourcesUpdate whether the installed copy is older than the packaged assets, and if so
 * wipes the installed tree with deleteDirectory, recreates every folder in RESOUCE_DIRECTORY_LIST
 * and copies every asset in RESOURCE_FILE_LIST under the app's files directory. Only after that
 * copy attempt is CoreWrapper.load called, and destroyXecureCore pairs with it. The password
 * checks run either locally on plain text or through CoreWrapper on a sealed hex value, and
 * getHWInfo joins selected device fields into an "&"-separated string.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nortevia.xecure.core.CoreWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * This is utility class including mostly static methods.
 */

public class XUtil {
	/**
	 * Asset paths copied one-to-one into the files directory at the same relative path. The copy
	 * only creates files, so every parent folder of an entry here must also be listed in
	 * RESOUCE_DIRECTORY_LIST. preference.cfg sits last on purpose: if any earlier copy throws, the
	 * copy stops before it is written. The installed preference.cfg has been deleted by then, so
	 * the next checkResourcesUpdate sees no file and returns true, and the copy is retried.
	 */
	public static final String[] RESOURCE_FILE_LIST = {
		"res/config/xecureweberror.cfg",
		"res/config/BankCode.tbl",
		"res/config/xecureweb.cfg",
		"res/config/policy.tbl",
		"res/config/policy_en.tbl",
		"res/config/issuer.tbl",
		"res/config/provider.tbl",
		
		"res/certstorage/info.xul",
		"res/certstorage/ca/7daae7bdec91ae498717722019288e93c36a3309/cert_2713.der",
		"res/certstorage/ca/0a22c999c9a1372490e1be6013e4aff15ae33eb8/cert_07.der",
		"res/certstorage/ca/0a22c999c9a1372490e1be6013e4aff15ae33eb8/cert.der",
		"res/certstorage/ca/4b3d4575915a11f8acb3cc6922c28e9df75919ce/cert_275f.der",
		"res/certstorage/ca/4b3d4575915a11f8acb3cc6922c28e9df75919ce/cert.der",
		"res/certstorage/ca/420eeba3c13b048d6b8ea07e0a92046bafaaf437/cert_1003.der",
		"res/certstorage/ca/420eeba3c13b048d6b8ea07e0a92046bafaaf437/cert.der",
		"res/certstorage/ca/867b9a3216816be59285b0b76fffa3c6a13da21e/cert.der",
		"res/certstorage/ca/5578e97a76f02507041458c94b23ea9e11d775d6/cert_03.der",
		"res/certstorage/ca/5578e97a76f02507041458c94b23ea9e11d775d6/cert.der",
		"res/certstorage/ca/137fb162b695db9b6af5c773a8495982532b34f3/cert_4815997202b44b491b876b5e3054ff7d.der",
		"res/certstorage/ca/409a9f6e45acc757e949e73dbd4582d0b95e0411/cert_2764.der",
		"res/certstorage/ca/409a9f6e45acc757e949e73dbd4582d0b95e0411/cert.der",
		"res/certstorage/ca/dac052905418132dc647c7a040ceb6aa45edaf13/cert_2761.der",
		"res/certstorage/ca/dac052905418132dc647c7a040ceb6aa45edaf13/cert.der",	 
		"res/certstorage/ca/bf3f4cbad08086cd0782afd2b4403cd0a839b37a/cert_275e.der",
		"res/certstorage/ca/bf3f4cbad08086cd0782afd2b4403cd0a839b37a/cert.der",
		"res/certstorage/ca/03fa3e5aa4df9ef779646a2b165bb17c31b0009e/cert_02.der",
		"res/certstorage/ca/03fa3e5aa4df9ef779646a2b165bb17c31b0009e/cert.der",
		"res/certstorage/ca/23cc091fa9604fe1ee13589f69f7f9082345d911/cert_1004.der",
		"res/certstorage/ca/23cc091fa9604fe1ee13589f69f7f9082345d911/cert.der",	 
		"res/certstorage/ca/5e98c8c99dd7a0abe2b3d37cbab5a0f1dfe19365/cert_2762.der",
		"res/certstorage/ca/5e98c8c99dd7a0abe2b3d37cbab5a0f1dfe19365/cert.der",
		"res/certstorage/ca/f0496fd72c050996eb08e05280687f17a336ae83/cert_4815995d01ea173601735bd116f8255c.der",
		"res/certstorage/ca/30c538d409e70d253249ccc9e99079732f03c88a/cert_1009.der",
		"res/certstorage/ca/30c538d409e70d253249ccc9e99079732f03c88a/cert.der",
		"res/certstorage/ca/68c0ed51a6f6e4d41ba0da0c6ac1f517dc18567e/cert.der",
		"res/certstorage/ca/68c0ed51a6f6e4d41ba0da0c6ac1f517dc18567e/cert_100a.der",
		"res/certstorage/ca/5c7448e248b10311a69fbffa223c233d41687ca3/cert_2760.der",
		"res/certstorage/ca/5c7448e248b10311a69fbffa223c233d41687ca3/cert.der",
		"res/certstorage/ca/52bdebb8f1d906dcc6775f5109572db5d4db69eb/cert_1002.der",
		"res/certstorage/ca/52bdebb8f1d906dcc6775f5109572db5d4db69eb/cert.der",
		"res/certstorage/ca/84eef6bc2f9b207298a0a4c676cf61b757aa6628/cert_2712.der",
		"res/certstorage/newmndca.der",
		"res/certstorage/calist.ini",
		"res/certstorage/newroot.der",
		
		"res/certstorage/user/fdab6f9715e56c241bb70182555056ef15f2171f/key.der",
		"res/certstorage/user/fdab6f9715e56c241bb70182555056ef15f2171f/cert.der",

		"res/certstorage/root/cc22a24b26870ae00fcada35ed6904bcc43c68d2/cert_01.der",
		"res/certstorage/root/cc22a24b26870ae00fcada35ed6904bcc43c68d2/cert.der",
		"res/certstorage/root/ef6ae6aa613c3d225296fc08dff93cca47512ce0/cert_04.der",
		"res/certstorage/root/ef6ae6aa613c3d225296fc08dff93cca47512ce0/cert.der",
		"res/certstorage/root/5e8d54cd0953a9279f79a5ee62b6702271a08bd9/cert_01.der",
		"res/certstorage/root/5e8d54cd0953a9279f79a5ee62b6702271a08bd9/cert.der",
		"res/certstorage/root/143f06757a32fb4a04efe58ae847a92e28462f81/cert_02.der",
		"res/certstorage/root/143f06757a32fb4a04efe58ae847a92e28462f81/cert.der",
		"res/certstorage/root/4b975cbd73ec36b25f552ad964800c73e892383e/cert_01.der",
		"res/certstorage/root/2df9c06ae840c62438fb338257ebd9dc0f95a0b2/cert_3cc2814b00e7524d9baa47b7e161f50e.der",
		"res/certstorage/root/2df9c06ae840c62438fb338257ebd9dc0f95a0b2/cert.der",
		"res/certstorage/root/e76d641b04091c92f9cb5c47b95f09339926eb44/cert.der",
		"res/preference.cfg"
	};

	/**
	 * Folders created with mkdirs before any file is copied. mkdirs also creates missing parents,
	 * so the order of entries does not matter. A new file placed in a new folder needs that folder
	 * added here too, or its FileOutputStream will fail.
	 */
	public static final String[] RESOUCE_DIRECTORY_LIST = {
		"res/config",
		"res/certstorage",
		"res/certstorage/ca",
		"res/certstorage/ca/7daae7bdec91ae498717722019288e93c36a3309",
		"res/certstorage/ca/0a22c999c9a1372490e1be6013e4aff15ae33eb8",
		"res/certstorage/ca/4b3d4575915a11f8acb3cc6922c28e9df75919ce",
		"res/certstorage/ca/420eeba3c13b048d6b8ea07e0a92046bafaaf437",
		"res/certstorage/ca/867b9a3216816be59285b0b76fffa3c6a13da21e",
		"res/certstorage/ca/5578e97a76f02507041458c94b23ea9e11d775d6",
		"res/certstorage/ca/137fb162b695db9b6af5c773a8495982532b34f3",
		"res/certstorage/ca/409a9f6e45acc757e949e73dbd4582d0b95e0411",
		"res/certstorage/ca/dac052905418132dc647c7a040ceb6aa45edaf13",
		"res/certstorage/ca/bf3f4cbad08086cd0782afd2b4403cd0a839b37a",
		"res/certstorage/ca/03fa3e5aa4df9ef779646a2b165bb17c31b0009e",
		"res/certstorage/ca/23cc091fa9604fe1ee13589f69f7f9082345d911",
		"res/certstorage/ca/5e98c8c99dd7a0abe2b3d37cbab5a0f1dfe19365",
		"res/certstorage/ca/f0496fd72c050996eb08e05280687f17a336ae83",
		"res/certstorage/ca/30c538d409e70d253249ccc9e99079732f03c88a",
		"res/certstorage/ca/68c0ed51a6f6e4d41ba0da0c6ac1f517dc18567e",
		"res/certstorage/ca/5c7448e248b10311a69fbffa223c233d41687ca3",
		"res/certstorage/ca/52bdebb8f1d906dcc6775f5109572db5d4db69eb",
		"res/certstorage/ca/84eef6bc2f9b207298a0a4c676cf61b757aa6628",

		"res/certstorage/user",
		"res/certstorage/user/fdab6f9715e56c241bb70182555056ef15f2171f",
		"res/certstorage/root",
		"res/certstorage/root/cc22a24b26870ae00fcada35ed6904bcc43c68d2",
		"res/certstorage/root/ef6ae6aa613c3d225296fc08dff93cca47512ce0",
		"res/certstorage/root/5e8d54cd0953a9279f79a5ee62b6702271a08bd9",
		"res/certstorage/root/143f06757a32fb4a04efe58ae847a92e28462f81",
		"res/certstorage/root/4b975cbd73ec36b25f552ad964800c73e892383e",
		"res/certstorage/root/2df9c06ae840c62438fb338257ebd9dc0f95a0b2",
		"res/certstorage/root/e76d641b04091c92f9cb5c47b95f09339926eb44"
	};

	/**
	 * Used both as the asset subfolder and as the folder name under getFileStreamPath. It must
	 * match the "res/" prefix of every entry in the two lists above.
	 */
	public static final String RESOURCE_PATH = "res";	

    /**
     * password option. The password must have at least 8 alphabets and number.
     */
	public static final int PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM = 0;

	/**
     * password option. The password must have at least 9 alphabets, number, special characters.
     */
	public static final int PASSWORD_CHECK_OPTION_NINE_ALP_NUM_SC = 1;
	
	/**
     * password option. The password must have at least 10 alphabets, number, special characters.
     */
	public static final int PASSWORD_CHECK_OPTION_TEN_ALP_NUM_SC = 2;

	/**
     * password option: ok. It means the password is valid.
     */
	public static final int PASSWORD_FORMAT_OK = 0;

    /**
     * password option: error. It means the password's length is invalid.
     */
	public static final int PASSWORD_FORMAT_LENGTH_ERROR = 1;

    /**
     * password option: error. It means the password syntax is invalid.
     */
	public static final int PASSWORD_FORMAT_SYNTAX_ERROR = 2;

	/**
     * password option: error. It means the password's length is invalid.
     */
	public static final int NEWPASSWORD_FORMAT_LENGTH_ERROR = 3;

    /**
     * password option: error. It means the password syntax is invalid.
     */
	public static final int NEWPASSWORD_FORMAT_SYNTAX_ERROR = 4;

    /**
     * password option: error. It means the password syntax is invalid since it contains characters such as  ', ", \, |.
     */
	public static final int NEWPASSWORD_FORMAT_INVALID_ERROR = 5;	
	
	/**
     * Check whether the resource files have been updated or not.
     * @param context context of Application.
     * @return true to update the files. false - the files are already updated.
     */
	public static boolean checkResourcesUpdate(Context context) {
		// Both start empty, and an empty installed build time always leads to returning true. So a
		// missing file, a missing build_time line or an early IOException all request a fresh
		// copy.
		String mPackageBuildTime = "";                                                                 
        String mUpdatedBuildTime = "";                                                                 
		// moves the old "resources" path to context.getFileStreamPath(".nortevia")
		File oldPath = context.getFileStreamPath("resources");
		// The folder rename happens on every call where the old folder exists, before and
		// independent of the build-time comparison below.
		if (oldPath.exists()) {
			File newPath = context.getFileStreamPath(".nortevia");
			oldPath.renameTo(newPath);
		}
        try{ 
            AssetManager mAssetManager = context.getAssets();     
        
            // Reads the packaged copy and takes the first line whose trimmed text starts with
            // build_time. The value is everything after the first '=', trimmed, so "build_time =
            // 1234" gives "1234". A line with no '=' gives indexOf -1, so substring(0) keeps the
            // whole trimmed line.
            BufferedReader mBuffer = new BufferedReader(new InputStreamReader(mAssetManager.open(RESOURCE_PATH + "/preference.cfg"))); 
                                                                                                       
            String strLine;            
            while ((strLine = mBuffer.readLine()) != null) {   
				if (strLine.trim().startsWith("build_time")) {
					mPackageBuildTime = strLine.substring(strLine.indexOf('=') + 1).trim();
					break;
				}
            }
                                                                                                       
            mBuffer.close();                                                                                                                                                
                                                                                                       
            // The installed copy lives under files/res. If it is absent, the files were never
            // copied or a copy was interrupted, so an update is needed.
            File file = new File(context.getFileStreamPath(RESOURCE_PATH), "preference.cfg");          
            if(!file.exists()) { return true; }                                                        
            BufferedReader mReader = new BufferedReader(new FileReader(file));                         
                                                                                                       
            while ((strLine = mReader.readLine()) != null) {                                           
				if (strLine.trim().startsWith("build_time")) {
					mUpdatedBuildTime = strLine.substring(strLine.indexOf('=') + 1).trim();
					break;
				}
            }                                                                                          
            mReader.close();                                                                           
        } catch (IOException e) {
        	Log.d("XecureSmart", "[Fail checkResourcesUpdate.]");
        }                                                                                              
                                                                                                       
        // The comparison is a plain String compareTo, and digit strings of equal length order like
        // numbers. Installed "1234" against packaged "1235" is negative, so the method returns
        // true; equal or newer installed values return false.
        if (!mUpdatedBuildTime.equals("") &&
            mUpdatedBuildTime.compareTo(mPackageBuildTime) >= 0) {
	        return false;
        }   
        return true;                                                                                   
    }


	/**
     * Remove a directory.
     * @param fileOrDirectory directory to be removed.
     * @return true if removal is succeed. Otherwise false.
     */
	public static boolean deleteDirectory(File fileOrDirectory) {
        // A missing path or a plain file skips the loop and goes straight to delete(), which is
        // why this also removes the single preference.cfg file. Children are removed depth-first
        // so each directory is empty by the time its own delete runs.
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {         
            File[] allFiles = fileOrDirectory.listFiles();                                                


            for(int index = 0;index < allFiles.length;index++){                                        
                if (allFiles[index].isDirectory())                                                        
                    deleteDirectory(allFiles[index]);                                                               
                else                                                                                   
                    allFiles[index].delete();                                                                       
            }                                                                                                                                                                           
        }

        // Only the top-level delete decides the result; failures on children are ignored. A path
        // that did not exist returns false.
        return fileOrDirectory.delete();                                                               
    } 


	/**
     * Initialize Xecure engine including copying proper engine files to internal store.
     * @param context context of Application.
     * @param doCheck this flag indicates whether the package file must be checked before initialization.
     */
	private static void initializeXecureConfig(Context context, boolean doCheck) {

        // One 2048-byte buffer is shared by every copy and also sets both stream buffer sizes. It
        // is reused across files, which works because each file is fully written before the next
        // is read.
        byte[] buf = new byte[2048];                                                 	                                                                                                                                                                
        AssetManager am = context.getAssets();                                                                                                                          

        try{
            boolean isNeedUpdate = true;                                                               

            // With doCheck false the build-time check is skipped and the files are always
            // recopied.
            if(doCheck){                                                                              

                isNeedUpdate = checkResourcesUpdate(context);                                          
            }                                                                                          


            if(isNeedUpdate){                                                                          
                Log.d("XUtil::initializeXecureConfig", "Copy Files");
                // Only the three installed items are wiped; the res folder itself and anything
                // else in it stay. The paths come from the File's string form plus a suffix.
                deleteDirectory(new File(context.getFileStreamPath(RESOURCE_PATH) + "/certstorage"));   
                deleteDirectory(new File(context.getFileStreamPath(RESOURCE_PATH) + "/config"));        
                deleteDirectory(new File(context.getFileStreamPath(RESOURCE_PATH) + "/preference.cfg"));
                                                                                                       
                // mkdirs returns false for folders that already exist, and that result is not
                // checked. Failures show up later when a file cannot be opened for writing.
                for(String sDirPath : RESOUCE_DIRECTORY_LIST){                                  
                    // getFileStreamPath("") gives the files directory itself, so the destination
                    // mirrors the asset path beneath it.
                    String sDestDirPath = context.getFileStreamPath("") + "/" + sDirPath;              
                    File dir = new File(sDestDirPath);                                                 
                    dir.mkdirs();                                            
                    Log.d("XUtil::initializeXecureConfig", "mkdir [" + sDestDirPath + "]");																					   
                }                                                                                                                                       

                for(String sFilePath : RESOURCE_FILE_LIST){                                     
                    String sDestFilePath = context.getFileStreamPath("") + "/" + sFilePath;            

                    // The asset is opened outside the inner try. If open throws, no stream exists
                    // yet to close, and the exception ends the whole copy loop.
                    InputStream is = am.open(sFilePath);                                               
                    BufferedInputStream bis = new BufferedInputStream(is, buf.length);
                    BufferedOutputStream bos = null;
                    try {
                    bos = new BufferedOutputStream(new FileOutputStream(new File(sDestFilePath)), buf.length);
                    int len = 0;

                    Log.d("XUtil::initializeXecureConfig", "copy [" + sDestFilePath + "]");								 						

                    // read returns -1 at end of asset, and each chunk writes only the len bytes
                    // actually read.
                    while ((len = bis.read(buf, 0, buf.length)) != -1) {   
                        bos.write(buf, 0, len);                                                        
                    }                                                                                  

                    } finally {
                        // The nested finally closes the output even when closing the input throws.
                        // bos is still null only if the FileOutputStream constructor failed.
                        try {
                            bis.close();
                        } finally {
                            if (bos != null) { bos.close(); }
                        }
                    }
                }
            } else {
                Log.d("XUtil::initializeXecureConfig", "Resources have been found.");
            }                                                                                          

        } catch (Exception e) {                                                                     
            // Any failure stops the remaining copies and is swallowed, so callers cannot tell a
            // partial install happened. Recovery relies on preference.cfg being copied last.
            Log.d("XecureSmart", "[Fail initializeXecureConfig.]");                             
        } 
	}

	/**
     * Initialize XecureCore.
     * @param context context of Application.
     * @param doCheck this flag indicates whether the package file must be checked before initialization.
     */
	public static void initializeXecureCoreConfig(Context context, boolean doCheck) {
        // CoreWrapper.load runs after the copy attempt returns, whether it succeeded or not, so
        // the installed files are in place before loading whenever the copy succeeded.
        initializeXecureConfig(context, doCheck);

        CoreWrapper.load();
	}

	/**
     * Initialize the Xecure configuration files.
     * @param context context of Application.
     */
	public static void initializeXecureCoreConfig(Context context) {
		// This overload only checks and copies the files; it never calls CoreWrapper.load.
		initializeXecureConfig(context, true);
	}

	/**
     * Finalize XecureCore.
     */
	public static void destroyXecureCore() {
		// Forwards to CoreWrapper.destroy, the counterpart of the load done in
		// initializeXecureCoreConfig.
		CoreWrapper.destroy();
	}
	
	/**
     * Extract common name from relative distinguished name.
     * @param aRdnString Comma-separated elements of the distinguished name.
     * @return Common name in the distinguished name.
     */
	public static String getCNFromRDN(String aRdnString) {
		String result = "";
		// Elements are neither trimmed nor lowercased and only the first match is used.
		// "cn=Test,ou=Unit" gives "Test", but "ou=Unit, cn=Test" gives "" because the element "
		// cn=Test" starts with a space. A null argument throws NullPointerException.
		String[] aRdnSplit = aRdnString.split(",");

        for (String tmp : aRdnSplit) {
            if (tmp.startsWith("cn=")) {
                result = tmp.substring(3);
                break;
            }
        }
		
		return result;
	}	
		

	/**
     * Check the input password. If the password is invalid, it returns the error code.
     * @param aPassWord Password to be checked.
     * @return password's check result.
     */
	public static int checkPasswordFormat(byte[] aPassWord) {
		boolean isContainsChars = false, isContainsNums = false;
		int i, aLength = aPassWord.length;

		// The length is counted in bytes, so the valid range is 8 to 1024 inclusive.
		if (aLength < 8 || aLength > 1024) { return PASSWORD_FORMAT_LENGTH_ERROR; }

		for (i = 0; i < aLength; i++) {
			// Each byte is widened through a signed cast, so bytes above 0x7F become chars from
			// 0xFF80 up. Those count as neither letters, specials nor digits, so only ASCII bytes
			// can satisfy either rule.
			char ch = (char) aPassWord[i];

			// Letters and the listed special characters both set the same flag. So "!!!!!!!1"
			// passes just as "abcdefg1" does.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || "~!@#$%^&*()_+|{}:\"<>?`-=\\[];',./'".indexOf(ch) != -1) {
				isContainsChars = true;
			}
			if (Character.isDigit(ch)) {
				isContainsNums = true;
			}

			// The method returns as soon as both kinds have been seen. "a1xxxxxx" returns OK after
			// its second character.
			if (isContainsChars && isContainsNums) {
				return PASSWORD_FORMAT_OK;
			}
		}

		// Reached when the loop ends without both a letter-or-special and a digit, for example
		// "12345678".
		return PASSWORD_FORMAT_SYNTAX_ERROR;
	}

    /**
     * Check the input password. If the password is invalid, it returns the error code.
     * @param aPassWord Password to be checked.
     * @return password's check result.
     */
	public static int checkPasswordFormat(String aPassWord) {
		boolean isContainsChars = false, isContainsNums = false;
		int i, aLength = aPassWord.length();

		// Length is counted in UTF-16 chars here, not bytes, so the same text can pass here and
		// fail the byte version.
		if (aLength < 8 || aLength > 1024) { return PASSWORD_FORMAT_LENGTH_ERROR; }

		for (i = 0; i < aLength; i++) {
			char ch = aPassWord.charAt(i);

			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || "~!@#$%^&*()_+|{}:\"<>?`-=\\[];',./'".indexOf(ch) != -1) {
				isContainsChars = true;
			}
			// Character.isDigit accepts any Unicode decimal digit, not just 0 to 9, which differs
			// from the byte version.
			if (Character.isDigit(ch)) {
				isContainsNums = true;
			}

			// Same early exit as the byte overload: OK as soon as a letter-or-special and a digit
			// have both been seen.
			if (isContainsChars && isContainsNums) {
				return PASSWORD_FORMAT_OK;
			}
		}

		return PASSWORD_FORMAT_SYNTAX_ERROR;
	}

    /**
     * Check the input password. If the password is invalid, it returns the error code.
     * @param pPassword Password to be checked.
     * @return password's check result.
     */
	public static int newCheckPasswordFormat(byte[] pPassword)
	{
	    // Stays the syntax error unless every rule below passes.
	    int aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;
	    
	    boolean aIsValid = false;
	    
	    // Decodes with the platform default charset. The length limits then apply to decoded
	    // chars, so a multi-byte character counts once.
	    String aPassword = new String(pPassword,0,pPassword.length);
	    int aLength = aPassword.length();
	    
	    // New-style passwords need 10 to 1024 characters, and length failures return code 3 rather
	    // than 1.
	    if (aLength < 10 || aLength > 1024)
	    {
	        aResult = NEWPASSWORD_FORMAT_LENGTH_ERROR;
	    }
	    else 
	    {
	        // First rule: at least one ASCII letter.
	        for (int loop = 0; loop < aLength; ++loop)
	        {
	            char aChar = aPassword.charAt(loop);
	            if ((aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z')) 
	            {
	                aIsValid = true;
	                break;
	            }
	        }
	        
	        if (!aIsValid) 
	        {
	            aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;
	        }
	        else 
	        {
	            aIsValid = false;
	            // Second rule: at least one ASCII digit 0 to 9.
	            for (int loop = 0; loop < aLength; ++loop)
	            {
	                char aChar = aPassword.charAt(loop);
	                if (aChar >= '0' && aChar <= '9') 
	                {
	                    aIsValid = true;
	                    break;
	                }
	            }
	            
	            if (!aIsValid) 
                {
	                aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;
                }
	            else 
	            {
	                aIsValid = false;
	                
	                // Double quote, single quote, backslash and pipe are rejected with code 5
	                // before the special-character rule is tried. So "Abcdefg1|!" returns 5 even
	                // though it also holds an allowed special.
	                for (int loop = 0; loop < aLength; ++loop)
	                {
	                    char aChar = aPassword.charAt(loop);
	                    if ("\"'\\|".indexOf(aChar) != -1)
	                    {
	                        return  NEWPASSWORD_FORMAT_INVALID_ERROR;
	                    }
	                }
	                
	                // Third rule: at least one listed special character, with a space also
	                // accepted.
	                for (int loop = 0; loop < aLength; ++loop)
	                {
	                    char aChar = aPassword.charAt(loop);
	                    if ("~!@#$%^&*()_+-={}[];:,.<>/?".indexOf(aChar) != -1)
	                    {
	                        aIsValid = true;
	                        break;
	                    }
	                    else if (aChar == ' ')
	                    {
	                        aIsValid = true;
	                        break;
	                    }
	                }
	                
	                if (aIsValid)
	                {
	                    // Success uses the shared PASSWORD_FORMAT_OK (0), while failures use the
	                    // NEWPASSWORD codes. So "Abcdefg1!x" gives 0 and "Abcdefgh12" gives 4.
	                    aResult = PASSWORD_FORMAT_OK;
	                }
	            }
	        }
	        
	        
	    }
	    
	    return aResult;
	}

    /**
     * Check the input password. If the password is invalid, it returns the error code.
     * @param pPassword Password to be checked.
     * @return password's check result.
     */
    public static int newCheckPasswordFormat(String pPassword)
    {
        // Same rules and order as the byte overload, applied directly to the String's UTF-16 chars
        // with no decoding step.
        int aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;

        boolean aIsValid = false;

        int aLength = pPassword.length();

        // Valid lengths are 10 to 1024 chars; anything else returns code 3.
        if (aLength < 10 || aLength > 1024)
        {
            aResult = NEWPASSWORD_FORMAT_LENGTH_ERROR;
        }
        else
        {
            for (int loop = 0; loop < aLength; ++loop)
            {
                char aChar = pPassword.charAt(loop);
                if ((aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z'))
                {
                    aIsValid = true;
                    break;
                }
            }

            if (!aIsValid)
            {
                aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;
            }
            else
            {
                aIsValid = false;
                for (int loop = 0; loop < aLength; ++loop)
                {
                    char aChar = pPassword.charAt(loop);
                    if (aChar >= '0' && aChar <= '9')
                    {
                        aIsValid = true;
                        break;
                    }
                }

                if (!aIsValid)
                {
                    aResult = NEWPASSWORD_FORMAT_SYNTAX_ERROR;
                }
                else
                {
                    aIsValid = false;

                    for (int loop = 0; loop < aLength; ++loop)
                    {
                        char aChar = pPassword.charAt(loop);
                        // Forbidden characters end the check with code 5 before the
                        // special-character rule is tried.
                        if ("\"'\\|".indexOf(aChar) != -1)
                        {
                            return  NEWPASSWORD_FORMAT_INVALID_ERROR;
                        }
                    }

                    for (int loop = 0; loop < aLength; ++loop)
                    {
                        char aChar = pPassword.charAt(loop);
                        // Space also satisfies the special-character rule. Without any listed
                        // special or a space, the result stays code 4.
                        if ("~!@#$%^&*()_+-={}[];:,.<>/?".indexOf(aChar) != -1)
                        {
                            aIsValid = true;
                            break;
                        }
                        else if (aChar == ' ')
                        {
                            aIsValid = true;
                            break;
                        }
                    }

                    if (aIsValid)
                    {
                        aResult = PASSWORD_FORMAT_OK;
                    }
                }
            }


        }

        return aResult;
    }

    /**
     * Check the input password. If the password is invalid, it returns the error code.
     * @param aEncryptedPassword Password to be checked (hex-dump).
     * @param aPasswordKey Password sealing key.
     * @param aCheckOption Password option. see {@link #PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM} and other password options.
     * @return password's check result.
     */
	public static int checkPassword(String aEncryptedPassword, byte[] aPasswordKey, int aCheckOption) {
		// Starts at OK, and only the option cases below can replace it.
		int aRet = PASSWORD_FORMAT_OK;

		// Both core calls run for every option, including unknown ones, before the switch looks at
		// the option.
		int aLength = getInputLength(aEncryptedPassword, aPasswordKey);
		// The option is passed through to the core. Here only a zero or non-zero core result
		// matters, and any non-zero value is folded into a single syntax error code.
		int aCheckPasswdResult = CoreWrapper.checkPasswordWithKDF(aEncryptedPassword, aPasswordKey, aCheckOption);

		// Length errors take precedence over the core result, and a length outside 8..1024 (or
		// 9..1024, 10..1024) discards it. Any unknown option only breaks, so it returns
		// PASSWORD_FORMAT_OK whatever the core check said.
		switch (aCheckOption) {
			case PASSWORD_CHECK_OPTION_EIGHT_ALP_NUM: // 8자리 이상 ( 영문자 + 숫자 )
			    if (aLength < 8 || aLength > 1024) { aRet = PASSWORD_FORMAT_LENGTH_ERROR; }
			    else {
			    	if (aCheckPasswdResult != PASSWORD_FORMAT_OK) { aRet = PASSWORD_FORMAT_SYNTAX_ERROR; }
				}
			    break;
			case PASSWORD_CHECK_OPTION_TEN_ALP_NUM_SC: // 10자리 이상 ( 영문자+숫자+특수문자(!, @, #)
				if (aLength < 10 || aLength > 1024) { aRet = NEWPASSWORD_FORMAT_LENGTH_ERROR; }
				else {
			    	if (aCheckPasswdResult != PASSWORD_FORMAT_OK) { aRet = NEWPASSWORD_FORMAT_SYNTAX_ERROR; }
				}
			    break;
			case PASSWORD_CHECK_OPTION_NINE_ALP_NUM_SC: // 9자리 이상 ( 영문자+숫자+특수문자(!, @, #)
				if (aLength < 9 || aLength > 1024) { aRet = NEWPASSWORD_FORMAT_LENGTH_ERROR; }
				else {
			    	if (aCheckPasswdResult != PASSWORD_FORMAT_OK) { aRet = NEWPASSWORD_FORMAT_SYNTAX_ERROR; }
				}
			    break;
			default:
				break;
		}

		return aRet;
	}

	/**
     * Calculate the length of input plain password. 
     * @param aEncryptedPassword Password to be checked (hex-dump).
     * @param aPasswordKey Password sealing key.
     * @return password length
     */
	public static int getInputLength(String aEncryptedPassword, byte[] aPasswordKey) {
		// Passes the sealed hex text and key unchanged to the core. checkPassword compares the
		// returned plain length with its bounds.
		return CoreWrapper.getInputLengthWithKDF(aEncryptedPassword, aPasswordKey);
	}

	/**
     * Get the hardware information. The information that you want to obtain is specified in the option.
     * @param aContext context of Application.
     * @param aOption requesting option flags (0x2 MAC, 0x4 IP, 0x8 device id, 0x20 subscriber id, 0x10 phone number, 0x100 all).
     * @return Hardware information string.
     */
	public static String getHWInfo(Context aContext, int aOption) {
		// Set after each field is appended, so every later field is preceded by "&" and the first
		// one is not.
		boolean isFirstElement = false;
		StringBuilder aBuilder = new StringBuilder();
		// Looked up even when no telephony bit is requested. A null value from it is appended as
		// the text "null" by string concatenation.
		TelephonyManager aTelephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);

		// 0x100 selects every field. Fields always appear in the fixed order MAC, IP, SystemID,
		// SubscriberID, PhoneNumber, so an option of 0x6 gives "MAC=...&IP=..." and 0 gives "".
		if ((aOption & 2) != 0 || (aOption & 0x100) != 0) {
			aBuilder.append("MAC=" + getMacAddress(aContext));
			isFirstElement = true;
		}
		if ((aOption & 4) != 0 || (aOption & 0x100) != 0) {
			if (isFirstElement) { aBuilder.append("&"); }
			// A null IP from getLocalIpAddress is appended as "IP=null".
			aBuilder.append("IP=" + getLocalIpAddress(aContext));
			isFirstElement = true;
		}
		if ((aOption & 8) != 0 || (aOption & 0x100) != 0) {
			if (isFirstElement) { aBuilder.append("&"); }
			aBuilder.append("SystemID=" + aTelephonyManager.getDeviceId());
			isFirstElement = true;
		}
		if ((aOption & 0x20) != 0 || (aOption & 0x100) != 0) {
			if (isFirstElement) { aBuilder.append("&"); }
			aBuilder.append("SubscriberID=" + aTelephonyManager.getSubscriberId());
			isFirstElement = true;
		}
		if ((aOption & 0x10) != 0 || (aOption & 0x100) != 0) {
			if (isFirstElement) { aBuilder.append("&"); }
			// The flag is not set after the last field because nothing can follow it.
			aBuilder.append("PhoneNumber=" + aTelephonyManager.getLine1Number());
		}

		return aBuilder.toString();
	}

	/**
     * Get the device's IP address.
     * @param aContext context of Application.
     * @return IP address.
     */
	private static String getLocalIpAddress(Context aContext) {

		try {
			// Returns the first non-loopback address found in interface enumeration order, which
			// may be IPv4 or IPv6. It returns null when there is none or when listing fails.
			Enumeration<NetworkInterface> aNetIntfEnum = NetworkInterface.getNetworkInterfaces();
			while (aNetIntfEnum.hasMoreElements()) {
				NetworkInterface aNetworkIntf = aNetIntfEnum.nextElement();
				Enumeration<InetAddress> aIpAddressEnum = aNetworkIntf.getInetAddresses();

				while (aIpAddressEnum.hasMoreElements()) {
					InetAddress aInetAddress = aIpAddressEnum.nextElement();
					if (!aInetAddress.isLoopbackAddress()) {
						return aInetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.d("XecureSmart", "[Fail getLocalIpAddress.]");
		}
		return null;
	}

    /**
     * Check whether the device is rooted or not. 
     * @return true if the device is rooted. if not, false.
     */
	public static boolean isRootedDevice() {
		boolean isRooted = false;

		// Each ':'-separated PATH entry is checked for a file named su, stopping at the first hit.
		// An empty entry checks "/su".
		for (String path : System.getenv("PATH").split(":")){
        	File suFile = new File(path + "/su");
        	if (suFile.exists()) {
            	Log.e("Checking Rooted", "This device has been rooted!");
            	isRooted = true;
            	break;
	       	}
		}
		return isRooted;
	}
	

	/**
     * Get the device's MAC address. 
     * @param aContext context of Application.
     * @return MAC address.
     */
	private static String getMacAddress(Context aContext) {
		WifiManager aWifiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		String aAddress = aWifiManager.getConnectionInfo().getMacAddress();
		// A null MAC is turned into "", so getHWInfo prints "MAC=" rather than "MAC=null".
		if (aAddress == null) { aAddress = ""; }
		return aAddress;
	}

	/**
     * Reset all bytes in byte arrays to "0".
     * @param aByteArrays byte arrays to be reset.
     */
	public static void resetByteArray(byte[]... aByteArrays) {
		// Each array is zeroed in place, so callers holding the same array see zeros. Null
		// elements are skipped.
		for (int i = 0; i < aByteArrays.length; i++) {
			if (aByteArrays[i] != null) {
				for (int j = 0; j < aByteArrays[i].length; j++) {
					aByteArrays[i][j] = (byte) 0;
				}
			}
			// Only the slot of the varargs array is nulled. With separate arguments that array
			// exists just for this call, so callers' own variables keep their (now zeroed) arrays;
			// a byte[][] passed directly has its slots nulled.
			aByteArrays[i] = null;
		}
	}	
}
