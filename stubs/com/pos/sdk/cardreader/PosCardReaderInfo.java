/*
 * Stand-in for the terminal's own device SDK (card readers), not the real thing.
 */
package com.pos.sdk.cardreader;

public class PosCardReaderInfo {
	public int mCardType;
	public byte[] mSerialNum;

	public PosCardReaderInfo() {
	}
}
