package com.tormerix.utils;

public class MacUtil {

	/** A copy of data whose first n bytes are XORed with those of iv. */
	public static byte[] XorBcd(byte[] data, byte[] iv, int n) {
		byte[] out = data.clone();
		// Bytes past n are copied unchanged; n beyond either array throws.
		for (int i = 0; i < n; i++)
			out[i] ^= iv[i];
		return out;
	}
}
