package com.tormerix.utils;

/**
 * Byte helpers of the software MAC steps.
 */
public class PSAM {

	/** a XOR b over the length of a. */
	public static byte[] XOR(byte[] a, byte[] b) {
		// b must be at least as long as a; its extra bytes are ignored.
		return MacUtil.XorBcd(a, b, a.length);
	}

	public static String bytes2HexString(byte[] b) {
		return BCDHelper.bcdToString(b, 0, b.length);
	}

	/** b[start..end). */
	public static byte[] subByte(byte[] b, int start, int end) {
		// An end past the array pads the copy with zeros.
		return java.util.Arrays.copyOfRange(b, start, end);
	}

	public static byte[] hexString2Bytes(String hex) {
		return BCDHelper.StrToBCD(hex);
	}
}
