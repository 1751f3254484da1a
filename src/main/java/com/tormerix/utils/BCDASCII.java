package com.tormerix.utils;

/**
 * ASCII hex digits to BCD nibbles and back. An odd digit count is padded with one 0 nibble, first
 * when padLeft is true, last otherwise. Track characters 0x3A-0x3F map to A-F, so '=' becomes D.
 */
public class BCDASCII {

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	private static int nibble(byte c) {
		return c >= 'A' ? (c & 0x0F) + 9 : c & 0x0F;
	}

	/**
	 * Odd positions OR into the byte the previous even position set, so the digits must be written
	 * in order. With "123": padLeft gives 01 23, and otherwise 12 30.
	 */
	public static void fromASCIIToBCD(byte[] asc, int ascOff, int ascLen, byte[] bcd, int bcdOff, boolean padLeft) {
		int pad = (ascLen % 2 == 1 && padLeft) ? 1 : 0;
		if (pad == 1) {
			// The pad nibble is never written by the loop, so this byte is zeroed first for the OR
			// below.
			bcd[bcdOff] = 0;
		}
		for (int i = 0; i < ascLen; i++) {
			int pos = i + pad;
			int n = nibble(asc[ascOff + i]);
			if (pos % 2 == 0) {
				bcd[bcdOff + pos / 2] = (byte) (n << 4);
			} else {
				bcd[bcdOff + pos / 2] |= (byte) n;
			}
		}
		if (pad == 1) {
			// Keeps the pad nibble 0 in the high half.
			bcd[bcdOff] &= 0x0F;
		}
	}

	public static byte[] fromASCIIToBCD(byte[] asc, int ascOff, int ascLen, boolean padLeft) {
		// (ascLen + 1) / 2 bytes; 3 digits need 2.
		byte[] bcd = new byte[(ascLen + 1) / 2];
		fromASCIIToBCD(asc, ascOff, ascLen, bcd, 0, padLeft);
		return bcd;
	}

	public static byte[] fromASCIIToBCD(String asc, int off, int len, boolean padLeft) {
		// getBytes uses the default charset; off and len count bytes, which equal characters only
		// for ASCII text.
		return fromASCIIToBCD(asc.getBytes(), off, len, padLeft);
	}

	/**
	 * Writes ascLen uppercase hex digits; for an odd count with padLeft the first nibble is skipped
	 */
	public static void fromBCDToASCII(byte[] bcd, int bcdOff, byte[] asc, int ascOff, int ascLen, boolean padLeft) {
		int pad = (ascLen % 2 == 1 && padLeft) ? 1 : 0;
		for (int i = 0; i < ascLen; i++) {
			int pos = i + pad;
			// b is sign-extended, so the high-nibble shift is masked to 4 bits.
			int b = bcd[bcdOff + pos / 2];
			// Example: 01 23 with ascLen 3 and padLeft gives "123", and without padLeft it gives
			// "012".
			asc[ascOff + i] = HEX[pos % 2 == 0 ? (b >> 4) & 0x0F : b & 0x0F];
		}
	}

	public static byte[] fromBCDToASCII(byte[] bcd, int bcdOff, int ascLen, boolean padLeft) {
		byte[] asc = new byte[ascLen];
		fromBCDToASCII(bcd, bcdOff, asc, 0, ascLen, padLeft);
		return asc;
	}

	public static String bytesToHexString(byte[] bts, int len) {
		// Uppercase hex of the first len bytes.
		return BCDHelper.bcdToString(bts, 0, len);
	}
}
