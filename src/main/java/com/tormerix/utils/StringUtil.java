package com.tormerix.utils;

public class StringUtil {

	public static String toHexString(byte[] b) {
		return BCDHelper.bcdToString(b, 0, b.length);
	}

	/** With blank, the bytes are separated by one blank. */
	public static String toHexString(byte[] b, boolean blank) {
		// With blank, 01 A2 gives "01 A2".
		return blank ? BCDHelper.hex2DebugHexString(b, b.length) : toHexString(b);
	}

	/** Strips the trailing F padding of track 2. */
	public static String trimF(String s) {
		// The stripping itself is done by AppUtil.
		return AppUtil.removeTailF(s);
	}
}
