package com.tormerix.packet8583.model;

import java.util.List;

/**
 * Field n is bit n-1, most significant bit of the first byte first
 */
public class BitMap {

	private byte[] bits;

	public BitMap(int nBits) {
		// Rounds up: 64 bits give 8 bytes, 65 give 9.
		bits = new byte[(nBits + 7) / 8];
	}

	public BitMap(byte[] bits) {
		this.bits = bits;
	}

	/**
	 * Sets the bits of the given field numbers and returns the map
	 */
	public byte[] addBits(List<Integer> fieldNos) {
		for (int no : fieldNos) {
			// Field 1 sets 0x80 of byte 0, field 9 sets 0x80 of byte 1; numbers must run from 1 to
			// the map size.
			bits[(no - 1) / 8] |= (byte) (0x80 >> ((no - 1) % 8));
		}
		return bits;
	}

	public static BitMap addBits(byte[] received) {
		return new BitMap(received);
	}

	/**
	 * 1 when the bit is set, 0 otherwise or beyond the map
	 */
	public int getBit(int index) {
		if (index < 0 || index / 8 >= bits.length) {
			return 0;
		}
		// index is zero-based: field n is getBit(n - 1).
		return (bits[index / 8] >> (7 - index % 8)) & 1;
	}
}
