package com.tormerix.utils;

import com.payneteasy.tlv.HexUtil;

/**
 * Hex text and packed bytes ("BCD") conversions and small byte-array helpers.
 */
public class BCDHelper {

	/** Uppercase hex of b[off..off+len). */
	public static String bcdToString(byte[] b, int off, int len) {
		return HexUtil.toHexString(b, off, len);
	}

	/** Hex text to bytes; an odd length gets a leading 0 nibble ("800" gives 08 00). */
	public static byte[] StrToBCD(String hex) {
		return HexUtil.parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
	}

	/** Converts the first nDigits hex characters. */
	public static byte[] StrToBCD(String hex, int nDigits) {
		// nDigits beyond the string length throws StringIndexOutOfBoundsException.
		return StrToBCD(hex.substring(0, nDigits));
	}

	public static byte[] stringToBcd(String hex, int nDigits) {
		return StrToBCD(hex, nDigits);
	}

	/** Hex of the first len bytes, one blank between bytes, for logs. */
	public static String hex2DebugHexString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0)
				sb.append(' ');
			// Two hex characters per byte, so 3 bytes give "01 A2 FF".
			sb.append(bcdToString(b, i, 1));
		}
		return sb.toString();
	}

	/** True when the len bytes of a at aOff equal those of b at bOff. */
	public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		// len 0 gives true.
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i])
				return false;
		}
		return true;
	}

	public static void memset(byte[] b, byte v, int n) {
		// Fills from index 0; an n beyond the array length throws.
		java.util.Arrays.fill(b, 0, n, v);
	}

	public static boolean ifContain(byte[] b, byte v) {
		for (byte x : b) {
			if (x == v)
				return true;
		}
		return false;
	}

	/** Drops trailing 0x00 bytes and blanks. */
	public static byte[] trim(byte[] b) {
		int n = b.length;
		// Stops at the first byte from the end that is neither 0x00 nor a blank, so inner zeros
		// stay; an all-padding array gives an empty one.
		while (n > 0 && (b[n - 1] == 0 || b[n - 1] == ' '))
			n--;
		return java.util.Arrays.copyOf(b, n);
	}
}
