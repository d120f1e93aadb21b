/*
 * Turns hex strings into text. setKey builds a KeyedBlockCipher, and decrypt deciphers each
 * 16-byte block and maps two of its bytes to one character of charTables. setKey must run first;
 * otherwise decrypt hits a null cipher and returns an empty string.
 */
package com.dalvaza;

public class DalvaZa {

	private static byte[] keyBytes = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
			'D', 'E', 'R', '_', 'K', 'E', 'Y', '0' };

	KeyedBlockCipher cipher;

	/**
	 * Each pair of hex digits becomes one byte, high nibble first, so "4f" gives 0x4F. The input
	 * length must be even.
	 */
	public static  byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
					.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	CipherConfig config = new CipherConfig();
	static final String[] charTables = { "abcdefghijklmnopqrstuvwxyz",
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "1234567890`-=\\[];',./",
			"!@#$%^&*()~_+|{}:\"<>?", "1234567890", };
	
	public DalvaZa(){
		config.seed = "SEED";
	}

	public DalvaZa(String seed) {
		config.seed = seed;
	}

	public String decrypt(String encrypted) {
		// Each 32 hex characters form one 16-byte block and yield one character, so 64 characters
		// give two.
		if (encrypted == null || encrypted.length() < 32
				|| encrypted.length() % 32 != 0) {
			return "";
		}

		byte[] encrypted2 = hexToBytes(encrypted);

		int i, count;
		byte charTable, tablePos;
		String dString = "";
		byte[] aesInBlock = new byte[16];

		byte[] aesOutBlock;
		count = encrypted.length() / 32;
		for (i = 0; i < count; i++) {
			try {
				System.arraycopy(encrypted2, i * 16, aesInBlock, 0, 16);
				aesOutBlock = new byte[16];
				cipher.decryptBlock(config.key, aesInBlock, 16, aesOutBlock);
				// first byte selects the table (1-based), second the position in it
				charTable = aesOutBlock[0];
				tablePos = aesOutBlock[1];
				// Example: bytes 5 and 3 select charTables[4], "1234567890", and its third
				// character, '3'.
				dString = dString
						+ charTables[charTable - 1].charAt(tablePos - 1);
			} catch (Exception e) {
				// Any failure, such as an out-of-range table byte, discards all output.
				return "";
			}
		}

		return dString;
	}

	public void setKey(byte[] key) {
		config.key = key;
		cipher = new KeyedBlockCipher();
		cipher.init(config.key);
	}
}
