/*
 * Stand-in for the terminal's own device SDK (card manager), not the real thing.
 */
package com.pos.sdk.card;

public class PosCardInfo {
	public int mCardType;
	public byte[] mSerialNum;

	public PosCardInfo() {
	}
}
