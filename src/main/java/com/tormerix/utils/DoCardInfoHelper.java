package com.tormerix.utils;

/**
 * Card number, expiry and service code out of track 2 data. The separator after the PAN is '='
 * on a magnetic stripe and 'D' in a chip's track 2 equivalent; start sentinels are skipped.
 */
public class DoCardInfoHelper {

	/** Index of the separator after the PAN, or -1. */
	private static int separator(byte[] track2, int len) {
		// The first match wins; PAN digits never equal '=' or 'D'.
		for (int i = 0; i < len; i++) {
			if (track2[i] == '=' || track2[i] == 'D' || track2[i] == 'd')
				return i;
		}
		return -1;
	}

	/** The digits before the separator. */
	public static String GetCardNumber(byte[] track2, int len) {
		if (track2 == null)
			return null;
		// len is clamped to the array, so a larger len does not throw.
		int sep = separator(track2, Math.min(len, track2.length));
		if (sep < 0)
			return null;
		StringBuilder pan = new StringBuilder();
		// Anything but digits before the separator, such as a start sentinel, is dropped.
		for (int i = 0; i < sep; i++) {
			if (track2[i] >= '0' && track2[i] <= '9')
				pan.append((char) track2[i]);
		}
		return pan.toString();
	}

	/** With mask, keeps the first 6 and last 4 digits and stars the rest. */
	public static String formatCardNum(String pan, boolean mask) {
		// With 10 digits or fewer, the first 6 and last 4 would leave nothing to star, so the
		// number is returned as it is. 16 digits give 6 digits, 6 stars, 4 digits.
		if (pan == null || !mask || pan.length() <= 10)
			return pan;
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++)
			sb.append('*');
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}

	/** Expiry date YYMM: the 4 digits after the separator. */
	public static String getMagCardExtDate(byte[] track2) {
		return afterSeparator(track2, 0, 4);
	}

	/** Service code: the 3 digits after the expiry date. */
	public static String getMagCardServerCode(byte[] track2) {
		return afterSeparator(track2, 4, 3);
	}

	private static String afterSeparator(byte[] track2, int skip, int n) {
		if (track2 == null)
			return null;
		// With no separator, separator gives -1, so start equals skip.
		int start = separator(track2, track2.length) + 1 + skip;
		// The start <= skip test catches a missing separator. The length test catches data too
		// short for n digits.
		if (start <= skip || start + n > track2.length)
			return null;
		return new String(track2, start, n);
	}
}
