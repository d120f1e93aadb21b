/*
 * Fetches a signed list of trusted apps over HTTP, checks it against a built-in RSA key, caches it
 * in app-private storage, and uses it to decide which installed packages may receive or send
 * intents. queryTrustedApplicationList downloads the list and its signature on a background
 * AsyncTask. It then verifies them in onPostExecute and saves a verified copy, or falls back to
 * the cached copy, before calling the listener. getExplicitIntent and checkReceivedIntent take
 * that list bytes and accept a package only when isTrustedApplication matches its
 * signing-certificate digests and isMasterKeyExploitApplication finds no entry-count mismatch in
 * its APK.
 */
package com.nortevia.xecure.yessign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.nortevia.XSXKXCS_Sample.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class YessignApplicationUtil {
	/**
	 * Production base address; the list and signature file names are appended after a "/".
	 */
	private static final String SERVER_APPLICATION_LIST_REAL = "https://www.yessign.or.kr";
	/** The test configuration's list server and verifying key are settings: the given values by default. */
	public static String SERVER_APPLICATION_LIST_TEST = "http://ocsptest.yessign.or.kr";
	private static final String FILE_APPLICATION_LIST = "yessign-cert-client.txt";
	private static final String FILE_APPLICATION_LIST_SIG = "yessign-cert-client-sig.txt";
	private static final String PUBKEY_APPLICATION_LIST_REAL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAprDM6HH5rtaSWC1ZIQft6pRX8e8nj8fIa+LZJ3RYM1Zf9BCNLbpjYZzTKsWsIUis/4X04cHI8b2D7LzKWZP5S7muPH/APyZB4gk05rW3J+3gPccegKwr0IWrBJiBvsrBBgAoyjFEZcBrgdmZAdjwM8RVPzo7+lXzCdprJ0ql91ksnI/SHmp96ilEf3jgxXsqqaZcrQWfHOw2qObmTtA/oVt2vQF112Hq4tvVJztJxfPqGBJ/iNE8Lq08A0V9zUBWU1kc+xQL1ihTBq3AmdwVh+kIyxOBUwYGdt4lGkh0zjus8btlwg1uGVyRjXuwfDgoRy2Qovyq3Aw4LdFFcnfaHwIDAQAB";
	public static String PUBKEY_APPLICATION_LIST_TEST = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8xNGlJtVEONrpCv1bgDm2t5q00FLrcreiKkhtzJH0y9la9WCY+SesvAeivdoKJ4nVmkUb82p9BheMKKjVtRRQf8TzSSN83IPkS0hGsSvXNnElUwAdBJq4NaKHPr+Esp1NegrfuJeDDMjFTHvHhbxYO0svMHsSMjVNfM2/W+vpQiB07QfJDotPAtTUxncv/nCqsWwXH2MV4/wG/1rHYpapvUAnGcM9PvKuicXRECKSZkSbPTf40J0jufTSWN52n2KYHM/ziXfd0hDL3kzy6r3cfu11FY1aIuJQwvtmiftffXfKZEshdgoB1Ph4Ut8EDs2H1tIahtIt69EcpEiZXj03QIDAQAB";
	/**
	 * Prefixes keep the cached production and test copies apart in private storage, e.g.
	 * "real-yessign-cert-client.txt" versus "test-yessign-cert-client.txt".
	 */
	private static final String FILE_PREFIX_REAL = "real-";
	private static final String FILE_PREFIX_TEST = "test-";
	/**
	 * Both timeouts are in milliseconds (5000 ms) and apply to each of the two connections
	 * separately.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 5 * 1000;
	
	/**
	 * First ';'-separated field a list line must carry to be considered by isTrustedApplication.
	 */
	private static final String ELEMENT_APPLICATION_LIST = "GW-APP";

	/**
	 * Receives either the result with a null exception or a null result with the failure.
	 */
	public static interface OnCompleteListener<T> {
		void onComplete(T object, Exception e);
	}
	
	/**
	 * Must be started where AsyncTask may be executed; the listener runs in onPostExecute, on the
	 * main thread. The two URLs are passed to execute in a fixed order, list first and signature
	 * second, which onPostExecute relies on as indices 0 and 1.
	 */
	public static void queryTrustedApplicationList(final Context context, final boolean testConfiguration, final OnCompleteListener<byte[]> listener) {
		URL urlApplicationList = null;
		URL urlApplicationListSignature = null;
		try {
			if (!testConfiguration) {
				urlApplicationList = new URL(SERVER_APPLICATION_LIST_REAL + "/" + FILE_APPLICATION_LIST);
				urlApplicationListSignature = new URL(SERVER_APPLICATION_LIST_REAL + "/"  + FILE_APPLICATION_LIST_SIG);
			} else {
				urlApplicationList = new URL(SERVER_APPLICATION_LIST_TEST + "/" + FILE_APPLICATION_LIST);
				urlApplicationListSignature = new URL(SERVER_APPLICATION_LIST_TEST + "/"  + FILE_APPLICATION_LIST_SIG);
			}
		} catch (MalformedURLException e) {throw new RuntimeException(e);}
		final OnCompleteListener<byte[]> fListener = listener;
		final boolean fTestConfiguration = testConfiguration;
		final Context fContext = context;
		new AsyncTask<URL, Void, List<byte[]>>(){
		// Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		// first finishes.
		private Exception exception;
			@Override
			protected List<byte[]> doInBackground(URL... params) {
				// When offline, no connection is opened and the failure message is recorded
				// instead.
				if (checkNetworkStatus(fContext)) {
					List<byte[]> list = new ArrayList<byte[]>();
					// Connections are kept in an array so the finally block can disconnect every
					// one opened, even when a later one fails.
					HttpURLConnection[] connections = new HttpURLConnection[params.length];
					try {
						for (int i=0; i<params.length; i++) {
							connections[i] = (HttpURLConnection)params[i].openConnection();
							connections[i].setConnectTimeout(CONNECT_TIMEOUT);
							connections[i].setReadTimeout(READ_TIMEOUT);
							connections[i].setUseCaches(false);
							// Any non-200 status aborts the whole fetch; e.g. a 404 on the
							// signature discards the list already read.
							if (connections[i].getResponseCode() != HttpURLConnection.HTTP_OK) {
								throw new IOException(fContext.getString(R.string.message_response_code) + connections[i].getResponseCode());
							}
							list.add(queryFile(connections[i]));
						}
						return list;
					} catch (IOException e) {
						// Wraps the cause's message; falling through returns null so onPostExecute
						// takes the cache path.
						exception = new IOException(fContext.getString(R.string.message_fail_fetch_trusted_app_list) + e.getMessage());
					} finally {
						for (int i=0; i<params.length; i++) {
							if (connections[i] != null) {
								connections[i].disconnect();
							}
						}
					}
				} else {
					exception = new IOException(fContext.getString(R.string.message_fail_internet_connection));
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<byte[]> result) {
				byte[] applicationList = null;
				if (exception == null) {
					if (result != null) {
						// The downloaded list is accepted only if its signature verifies with the
						// key for the chosen configuration.
						if (isValidTrustApplicationList(result.get(0), result.get(1), fTestConfiguration)) {
							applicationList = result.get(0);
						} else {
							// Clearing the result and setting an exception forces the cached copy
							// to be tried.
							result = null;
							exception = new IOException(fContext.getString(R.string.message_invalid_trusted_app_list_signature));
						}
					}
				}
				// Reached when offline, on an HTTP or read failure, or when the downloaded
				// signature does not verify; on each of these paths the exception field is set.
				if (applicationList == null) {
					// Fall back to the locally cached copy of the list
					try {
						byte[] fileApplicationList = null;
						byte[] fileApplicationListSignature = null;
						String prefix = null;
						if (!fTestConfiguration) {
							prefix = FILE_PREFIX_REAL;
						} else {
							prefix = FILE_PREFIX_TEST;
						}
						// If no copy was ever saved, opening the file throws, and the listener
						// gets the earlier network or signature failure.
						fileApplicationList = loadFile(fContext, prefix + FILE_APPLICATION_LIST);
						fileApplicationListSignature = loadFile(fContext, prefix + FILE_APPLICATION_LIST_SIG);
						if (isValidTrustApplicationList(fileApplicationList, fileApplicationListSignature, fTestConfiguration)) {
							applicationList = fileApplicationList;
						} else {
							// The cached copy also fails verification, so the earlier failure is
							// reported rather than a new one.
							fListener.onComplete(null, exception);
							return;
						}
					} catch (IOException e) {
						fListener.onComplete(null, exception);
						return;
					}
				} else {
					// Only a freshly verified download reaches here, so the cache holds verified
					// content, overwriting any previous copy.
					try {
						String prefix = null;
						if (!fTestConfiguration) {
							prefix = FILE_PREFIX_REAL;
						} else {
							prefix = FILE_PREFIX_TEST;
						}
						saveFile(fContext, prefix + FILE_APPLICATION_LIST, result.get(0));
						saveFile(fContext, prefix + FILE_APPLICATION_LIST_SIG, result.get(1));
					} catch (IOException e) {}
				}
				fListener.onComplete(applicationList, null);
			}
			
			// Reads the whole response body into memory in 4096-byte chunks, closing the stream
			// afterwards.
			private byte[] queryFile(final HttpURLConnection connection) throws IOException {
				InputStream is = null;
				ByteArrayOutputStream bos = null;
				byte data[] = new byte[4096];
				try {
					is = connection.getInputStream();
					bos = new ByteArrayOutputStream();
					int n = 0;
					while ((n = is.read(data, 0, data.length)) != -1) {
						bos.write(data, 0, n);
					}
					return bos.toByteArray();
				} finally {
					if (is != null) {
						is.close();
					}
					if (bos != null) {
						bos.close();
					}
				}
			}
		}.execute(urlApplicationList, urlApplicationListSignature);
	}

	/**
	 * Resolves the activities able to handle the intent and checks each candidate package (only
	 * packageNameUnique when it is given). When several pass, the last one in the resolver's order
	 * wins. Returns a clone of the intent bound to that package, or null when none passes; the
	 * caller's intent is left unchanged.
	 */
	public static Intent getExplicitIntent(final Context context, final byte[] trustedApplicationList, final Intent intent, 
			final String packageNameUnique) {
		String packageName = null;
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfoList) {
			if ((packageNameUnique != null && resolveInfo.activityInfo.packageName.equals(packageNameUnique))
					|| packageNameUnique == null) {
				Signature[] signatures = null;
				try {
					// A package that cannot be found turns into an unchecked exception rather than
					// being skipped.
					signatures = context.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
				} catch (PackageManager.NameNotFoundException e) {throw new RuntimeException(e);}
				// A candidate needs both a matching list entry and, on older platforms, a
				// consistent APK entry count.
				if (isTrustedApplication(trustedApplicationList, resolveInfo.activityInfo.packageName, signatures) && !isMasterKeyExploitApplication(context, resolveInfo.activityInfo.packageName)) {
					packageName = resolveInfo.activityInfo.packageName;
				}
			}
		}
		Intent explicitIntent = null;
		if (packageName == null) {
			explicitIntent = null;
		} else {
			explicitIntent = (Intent) intent.clone();
			explicitIntent.setPackage(packageName);
		}
		return explicitIntent;
	}
	
	/**
	 * Accepts the referrer only if its signatures match a list entry and its APK passes the
	 * entry-count check; an unknown referrer package throws an unchecked exception.
	 */
	public static boolean checkReceivedIntent(final Context context, final byte[] trustedApplicationList, final String referrerPackage, final Intent receivedIntent) {
		Signature[] signatures = null;
		try {
			signatures = context.getPackageManager().getPackageInfo(referrerPackage, PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException e) {throw new RuntimeException(e);}
		return (isTrustedApplication(trustedApplicationList, referrerPackage, signatures) && !isMasterKeyExploitApplication(context, referrerPackage));
	}
	
	/**
	 * True only when a connectivity service exists and its active network reports connected.
	 */
	public static boolean checkNetworkStatus(final Context context) {
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if ((networkInfo != null) && (networkInfo.isConnected())) {
				isConnected = true;
			}
		}
        return isConnected;
    }
	
	/**
	 * The signature file holds Base64 text; an IllegalArgumentException while decoding it gives
	 * false, while key or algorithm errors are rethrown unchecked. Verification uses SHA256withRSA
	 * with the configuration's X.509-encoded public key.
	 */
	private static boolean isValidTrustApplicationList(final byte[] applicationList, final byte[] signature, final boolean testConfiguration) {
		String pubkeyApplicationList = null;
		if (!testConfiguration) {
			pubkeyApplicationList = PUBKEY_APPLICATION_LIST_REAL;
		} else {
			pubkeyApplicationList = PUBKEY_APPLICATION_LIST_TEST;
		}
		byte[] signatureBytes = null;
		try {
			signatureBytes = Base64.decode(new String(signature));
		} catch (IllegalArgumentException e) {
			return false;
		}
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(pubkeyApplicationList));
			PublicKey pubKey = kf.generatePublic(ks);
			java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
			sig.initVerify(pubKey);
			sig.update(applicationList);
			return sig.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the bytes in private mode, replacing any earlier file of that name.
	 */
	private static void saveFile(final Context context, final String fileName, final byte[] data) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Reads the entire private file into memory; a missing file surfaces as an IOException from
	 * openFileInput.
	 */
	private static byte[] loadFile(final Context context, final String fileName) throws IOException {
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			fis = context.openFileInput(fileName);
			bos = new ByteArrayOutputStream();
			byte b[] = new byte[4096];
			int n = 0;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			return bos.toByteArray();
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
	}
	
	/**
	 * Digests each signing certificate with SHA-256 and Base64-encodes it, then scans the list
	 * line by line. A line matches when its fields are "GW-APP", the exact package name and one of
	 * those digests, e.g. "GW-APP;com.example.app;<digest>"; one matching signer is enough.
	 */
	private static boolean isTrustedApplication(final byte[] trustedApplicationList, final String packageName, final Signature[] signatures) {
		List<String> digestList = new ArrayList<String>();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA256");
			for (Signature signature : signatures) {
				// digest() resets the MessageDigest after each call, so one instance serves every
				// signature.
				byte[] digest = md.digest(signature.toByteArray());
				digestList.add(Base64.encodeToString(digest));
			}
		} catch (NoSuchAlgorithmException e) {throw new RuntimeException(e);}
		Scanner scanner = null;
		try {
			scanner = new Scanner(new String(trustedApplicationList));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				// Blank lines and lines starting with '#' are skipped after trimming.
				if ((line.length() != 0) && !line.startsWith("#")) {
					// The -1 limit keeps trailing empty fields; lines with fewer than three fields
					// are ignored and fields beyond the third are not checked.
					String[] elements = line.split(";", -1);
					if (elements.length >= 3) {
						String applicationList = elements[0];
						String packageNameList = elements[1];
						String sha256List = elements[2];
						if ((applicationList.equals(ELEMENT_APPLICATION_LIST)) 
								&& (packageNameList.equals(packageName))
								&& digestList.contains(sha256List)) {
							return true;
						}
					}
				}
			}
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return false;
	}
	
	/**
	 * Runs only below API 18 (JELLY_BEAN_MR2); later versions always get false. Flags the package
	 * when the entry count stored in its APK's end-of-central-directory record differs from the
	 * number of entries ZipFile reports. An I/O error while reading gives false, while an unknown
	 * package throws an unchecked exception.
	 */
	private static boolean isMasterKeyExploitApplication(final Context context, final String packageName) {
		boolean isMasterKeyExploitApplication = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {throw new RuntimeException(e);}
			RandomAccessFile raf = null;
			ZipFile zf = null;
			try {
				raf = new RandomAccessFile(packageInfo.applicationInfo.publicSourceDir, "r");
				zf = new ZipFile(packageInfo.applicationInfo.publicSourceDir);
				if (readZipFileEntryCount(raf) != zf.size()) {
					isMasterKeyExploitApplication = true;
				}
			} catch (IOException e) {isMasterKeyExploitApplication = false;} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					if (zf != null) {
						zf.close();
					}
				} catch (IOException e) {}
			}
		}
		return isMasterKeyExploitApplication;
	}
	
    /**
     * Reads the total entry count from a zip's end-of-central-directory record by scanning
     * backwards from the last possible record position. E.g. a 1000-byte file starts at offset 978
     * and, since 978 - 65536 is negative, searches down to offset 0.
     */
    private static int readZipFileEntryCount(RandomAccessFile raf) throws IOException {
        // 22 = size of the End Of Central Directory record
        long centralDirOffset = raf.length() - 22;
        if (centralDirOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }
        raf.seek(0);
        // readInt is big-endian, so reversing gives the little-endian value zip signatures are
        // defined in.
        int headerMagic = Integer.reverseBytes(raf.readInt());
        // End Of Central Directory signature
        if (headerMagic == 0x06054b50) {
            throw new ZipException("Empty zip archive not supported");
        }
        // Local file header signature
        if (headerMagic != 0x04034b50) {
            throw new ZipException("Not a zip archive");
        }
        // The record may be followed by a comment of up to 65535 bytes, so the search window
        // reaches that far back from the last possible position.
        long expectedPos = centralDirOffset - 65536;
        if (expectedPos < 0) {
            expectedPos = 0;
        }
        long pos = centralDirOffset;
        boolean found = false;
        do {
            raf.seek(pos);
            if (Integer.reverseBytes(raf.readInt()) == 0x06054b50) {
                found = true;
                break;
            }
            pos--;
        } while (pos >= expectedPos);
        if (!found) {
            throw new ZipException("End Of Central Directory signature not found");
        }
        // After the 4-byte signature, the next 18 bytes hold the record's fixed fields, each
        // number little-endian; e.g. bytes 0x05, 0x01 decode to 5 | (1 << 8) = 261.
        byte[] eocd = new byte[18];
        raf.readFully(eocd);
        int diskNumber = (eocd[0] & 0xff) | ((eocd[1] & 0xff) << 8);
        int diskWithCentralDir = (eocd[2] & 0xff) | ((eocd[3] & 0xff) << 8);
        int entryCount = (eocd[4] & 0xff) | ((eocd[5] & 0xff) << 8);
        int entryCountInDir = (eocd[6] & 0xff) | ((eocd[7] & 0xff) << 8);
        // Multi-disk archives or differing per-disk and total counts are rejected with an
        // exception.
        if (entryCount != entryCountInDir || diskNumber != 0 || diskWithCentralDir != 0) {
            throw new ZipException("Spanned archives not supported");
        }
        return entryCount;
    }

    /**
     * Parses the bytes as one X.509 certificate and returns its subject name string; parse
     * failures become unchecked exceptions.
     */
    public static String getCertSubjectDn(final byte[] cert) {
    	try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
			return x509Cert.getSubjectDN().getName();
		} catch (CertificateException e) {throw new RuntimeException(e);}
    }
    
    /**
     * Prints the message, data string and extras to standard output, joined by "|". Only String
     * and byte[] extras are included, byte arrays as Base64; other extra types are skipped.
     */
    public static void printIntent(final String msg, final Intent intent) {
		StringBuilder sb = new StringBuilder();
		sb.append(msg).append("|").append(intent.getDataString()).append("|");
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String) {
					sb.append(key).append(":").append((String)value).append("|");
				} else if (value instanceof byte[]) {
					sb.append(key).append(":").append(Base64.encodeToString((byte[])value)).append("|");
				}				
			}
		}
		System.out.println(sb.toString());
	}
}
