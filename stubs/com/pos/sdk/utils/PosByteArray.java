/*
 * Stand-in for the terminal's own device SDK class (an output holder), not the real thing.
 */
package com.pos.sdk.utils;

public class PosByteArray {
	/** Exactly len bytes once a call has filled it. */
	public byte[] buffer;
	public int len;

	public PosByteArray() {
	}
}
