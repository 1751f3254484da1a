/*
 * Stand-in for the terminal's own device SDK (card readers), not the real thing. Its presence
 * makes the project search cards through these readers.
 */
package com.pos.sdk.cardreader;

import android.content.Context;

public class PosCardReaderManager {
	private static PosCardReaderManager instance;
	private final PosMagCardReader mag = new PosMagCardReader();
	private final PosIccCardReader icc = new PosIccCardReader();
	private final PosPiccCardReader picc = new PosPiccCardReader();
	private final PosMifareCardReader mifare = new PosMifareCardReader();

	private PosCardReaderManager() {
	}

	public static synchronized PosCardReaderManager getDefault(Context context) {
		if (instance == null) {
			instance = new PosCardReaderManager();
		}
		return instance;
	}

	public PosMagCardReader getMagCardReader() {
		return mag;
	}

	public PosIccCardReader getIccCardReader() {
		return icc;
	}

	public PosPiccCardReader getPiccCardReader() {
		return picc;
	}

	public PosMifareCardReader getMifareCardReader() {
		return mifare;
	}
}
