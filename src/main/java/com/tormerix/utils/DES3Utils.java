package com.tormerix.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES, ECB, no padding. A 16-byte key K1K2 is used as K1K2K1 (an 8-byte key as
 * K1K1K1, a 24-byte key as it is).
 */
public class DES3Utils {

	public static byte[] encryptMode(byte[] key, byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptMode(byte[] key, byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] run(int mode, byte[] key, byte[] data) throws Exception {
		byte[] k24 = new byte[24];
		// The key is repeated to 24 bytes: bytes 16-23 of a 16-byte key are its bytes 0-7. An
		// empty key throws ArithmeticException.
		for (int i = 0; i < 24; i++)
			k24[i] = key[i % key.length];
		// ECB encrypts each 8-byte block on its own; a length not a multiple of 8 makes doFinal
		// throw IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k24, "DESede"));
		return cipher.doFinal(data);
	}
}
