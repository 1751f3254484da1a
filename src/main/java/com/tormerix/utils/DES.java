package com.tormerix.utils;

public class DES {

	/** Triple DES ECB of hex data under a hex key; mode 1 decrypts, any other encrypts. Hex result. */
	public static String DES_3_ECB(String dataHex, String keyHex, int mode) throws Exception {
		// Odd-length hex gets a leading 0 nibble.
		byte[] data = BCDHelper.StrToBCD(dataHex);
		byte[] key = BCDHelper.StrToBCD(keyHex);
		// With no padding, the data must be whole 8-byte blocks or doFinal throws.
		byte[] out = mode == 1 ? DES3Utils.decryptMode(key, data) : DES3Utils.encryptMode(key, data);
		return BCDHelper.bcdToString(out, 0, out.length);
	}
}
