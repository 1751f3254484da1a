/*
 * Stand-in for the terminal's own device SDK (card readers), not the real thing: what every
 * reader shares. A reader sees the card of its kind (PresentedCard) while it is open.
 */
package com.pos.sdk.cardreader;

import com.pos.sdk.card.PresentedCard;
import com.pos.sdk.utils.PosUtils;

abstract class PosCardReaderBase {
	/** One detect() looks at the field this long when no card answers. */
	private static final int POLL_MS = 20;
	private final String kind;
	protected volatile boolean opened = false;

	PosCardReaderBase(String kind) {
		this.kind = kind;
	}

	public int open() {
		opened = true;
		return 0;
	}

	/** 0 = a card of this reader's kind is present. */
	public int detect() {
		if (opened && PresentedCard.is(kind)) {
			return 0;
		}
		PosUtils.delayms(POLL_MS);
		return -1;
	}

	public int close() {
		opened = false;
		return 0;
	}
}
