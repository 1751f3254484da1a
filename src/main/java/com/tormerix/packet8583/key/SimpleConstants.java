/*
 * Holds shared string constants: the GBK text encoding and two field keys.
 */
package com.tormerix.packet8583.key;

public class SimpleConstants {

	public static final String ENCODING = "GBK";
    // 位图的key
	public static final String BITMAP = "bitmap";
	// 报文类型的key
	public static final String MSGID = "msgid";
}
