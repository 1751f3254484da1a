package com.tormerix.utils;

public class SimpleUtil {

	/**
	 * True only for a non-empty string of digits
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Only ASCII digits count, so other Unicode digits give false.
			if (str.charAt(i) < '0' || str.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
