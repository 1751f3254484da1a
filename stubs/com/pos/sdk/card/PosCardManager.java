/*
 * Stand-in for the terminal's own device SDK (card manager), not the real thing: it reaches the
 * card described in PresentedCard.
 */
package com.pos.sdk.card;

import com.pos.sdk.utils.PosByteArray;

public class PosCardManager {
	/** Slot 2 holds the contactless (and M1) card. */
	private static final int SLOT_PICC = 2;
	private static final PosCardManager instance = new PosCardManager();

	private PosCardManager() {
	}

	public static PosCardManager getDefault() {
		return instance;
	}

	/** Powers the cards down; the next exchange powers them up again. */
	public void close() {
	}

	public int getCardInfo(int type, PosCardInfo info) {
		if (type != SLOT_PICC || !(PresentedCard.is(PresentedCard.RF) || PresentedCard.is(PresentedCard.M1))) {
			return -1;
		}
		info.mCardType = PresentedCard.is(PresentedCard.M1) ? 8 : 2;
		info.mSerialNum = PresentedCard.uid();
		return 0;
	}

	public int transmitApduToCard(byte[] apdu, int len, PosByteArray rsp, PosByteArray sw) {
		if (!(PresentedCard.is(PresentedCard.IC) || PresentedCard.is(PresentedCard.RF))) {
			return -1;
		}
		return PresentedCard.transmit(java.util.Arrays.copyOf(apdu, len), rsp, sw);
	}
}
