package com.tormerix.utils;

/**
 * Conversions used by the ISO 8583 packer: hex and bit text, BCD and ASCII lengths, padding.
 */
public class EncodeUtil {

	/**
	 * Uppercase hex text of the bytes; null gives ""
	 */
	public static String hex(byte[] bts) {
		return bts == null ? "" : BCDHelper.bcdToString(bts, 0, bts.length);
	}

	/**
	 * "0"/"1" text, 8 characters per byte, most significant bit first
	 */
	public static String binary(byte[] bts) {
		StringBuilder sb = new StringBuilder(bts.length * 8);
		for (byte b : bts) {
			for (int i = 7; i >= 0; i--) {
				// Only bits 0-7 are read, so sign extension of negative bytes does no harm.
				sb.append((b >> i) & 1);
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of binary(byte[]); the length must be a multiple of 8
	 */
	public static byte[] binary(String bits) {
		// Bits past the last multiple of 8 are ignored.
		byte[] bts = new byte[bits.length() / 8];
		for (int i = 0; i < bts.length; i++) {
			// Values up to 255 fit once cast. A character other than 0 or 1 throws
			// NumberFormatException.
			bts[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		}
		return bts;
	}

	/**
	 * Decimal digits of value as BCD in nBytes bytes, zero padded on the left
	 */
	public static byte[] bcd(int value, int nBytes) {
		byte[] bts = new byte[nBytes];
		for (int i = nBytes - 1; i >= 0; i--) {
			// The last byte takes the lowest two digits. bcd(1234, 3) gives 00 12 34, and digits
			// beyond 2 * nBytes are lost: bcd(123, 1) gives 23.
			bts[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
			value /= 100;
		}
		return bts;
	}

	/**
	 * Decimal digits of value as ASCII in nDigits bytes, zero padded on the left
	 */
	public static byte[] ascii(int value, int nDigits) {
		// Values longer than nDigits are not cut: ascii(12345, 3) gives 5 bytes.
		return String.format("%0" + nDigits + "d", value).getBytes();
	}

	/**
	 * Puts fill n times before s
	 */
	public static String addBlankLeft(String s, int n, String fill) {
		StringBuilder sb = new StringBuilder();
		// fill may be several characters; n of 0 or less adds nothing.
		for (int i = 0; i < n; i++) {
			sb.append(fill);
		}
		return sb.append(s).toString();
	}

	/**
	 * Puts fill n times after s
	 */
	public static String addBlankRight(String s, int n, String fill) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < n; i++) {
			sb.append(fill);
		}
		return sb.toString();
	}
}
