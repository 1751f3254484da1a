/*
 * Stand-in for the terminal's own device SDK (M1 card reader), not the real thing.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.card.PresentedCard;

public class PosMifareCardReader extends PosCardReaderBase {
	/** Card type reported for an M1 card. */
	private static final int M1_CARD = 8;

	PosMifareCardReader() {
		super(PresentedCard.M1);
	}

	public PosCardReaderInfo getCardReaderInfo() {
		PosCardReaderInfo info = new PosCardReaderInfo();
		if (PresentedCard.is(PresentedCard.M1)) {
			info.mCardType = M1_CARD;
			info.mSerialNum = PresentedCard.uid();
		}
		return info;
	}
}
