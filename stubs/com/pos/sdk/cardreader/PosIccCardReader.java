/*
 * Stand-in for the terminal's own device SDK (contact chip reader), not the real thing.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.card.PresentedCard;
import com.pos.sdk.utils.PosByteArray;

public class PosIccCardReader extends PosCardReaderBase {
	PosIccCardReader() {
		super(PresentedCard.IC);
	}

	/** 0 = exchanged; -1 = no card in the slot. */
	public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
		return PresentedCard.is(PresentedCard.IC) ? PresentedCard.transmit(apdu, rsp, sw) : -1;
	}
}
