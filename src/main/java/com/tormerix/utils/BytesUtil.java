/*
 * Delegates a short-to-byte-array conversion to AppUtil.shortToByte2.
 */
package com.tormerix.utils;

public class BytesUtil {

	/** 2 bytes, big-endian. */
	public static byte[] shortToBytes(short s) {
		return AppUtil.shortToByte2(s);
	}
}
