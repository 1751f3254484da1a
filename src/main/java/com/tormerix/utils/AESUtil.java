/*
 * Encrypts or decrypts with AES in ECB mode without padding through javax.crypto, with one helper
 * serving both directions.
 */
package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES, ECB, no padding: data must be a multiple of 16 bytes.
 */
public class AESUtil {

	public static byte[] encryptECB(byte[] data, byte[] key) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptECB(byte[] data, byte[] key) throws Exception {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		// SecretKeySpec accepts any length, so a key that is not 16, 24 or 32 bytes fails here in
		// init.
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
