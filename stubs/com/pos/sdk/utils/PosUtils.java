/*
 * Stand-in for the terminal's own device SDK helpers, not the real thing.
 */
package com.pos.sdk.utils;

public class PosUtils {

	public static void delayms(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Upper-case hex, null for null. */
	public static String bytesToHexString(byte[] data) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
