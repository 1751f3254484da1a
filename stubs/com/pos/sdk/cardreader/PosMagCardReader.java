/*
 * Stand-in for the terminal's own device SDK (magnetic stripe reader), not the real thing.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.card.PresentedCard;

public class PosMagCardReader extends PosCardReaderBase {
	PosMagCardReader() {
		super(PresentedCard.MAG);
	}

	/** ASCII data of the swiped card's track (1..3), null when absent. */
	public byte[] getTraceData(int track) {
		return PresentedCard.is(PresentedCard.MAG) ? PresentedCard.track(track) : null;
	}
}
