/*
 * Stand-in for the terminal's own device SDK (contactless reader), not the real thing.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.card.PresentedCard;
import com.pos.sdk.utils.PosByteArray;

public class PosPiccCardReader extends PosCardReaderBase {
	PosPiccCardReader() {
		super(PresentedCard.RF);
	}

	/** mode: the card types to poll for ("1"); 0 = one contactless card in the field. */
	public int detect(String mode) {
		return detect();
	}

	/** Ends the exchange with the card in the field. */
	public int removeCard() {
		return 0;
	}

	/** 0 = exchanged; -1 = no card in the field (communication error). */
	public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
		return PresentedCard.is(PresentedCard.RF) ? PresentedCard.transmit(apdu, rsp, sw) : -1;
	}
}
