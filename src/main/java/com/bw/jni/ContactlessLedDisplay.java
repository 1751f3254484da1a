/*
 * Lights the contactless LEDs for each reader state through PosAccessoryManager; every event
 * method hands show a bit mask of the LEDs that should be on.
 */
package com.bw.jni;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.define.BwLedType;

/**
 * The four contactless LEDs: off / blue ready / blue+yellow processing / blue+yellow+green read
 * successfully / red error.
 */
public class ContactlessLedDisplay {
	private static final int ALL = BwLedType.LED_BLUE | BwLedType.LED_YELLOW | BwLedType.LED_GREEN | BwLedType.LED_RED;

	private static void show(int mask) {
		// Switches off every LED outside the mask first, so no LED of the previous state stays
		// lit.
		PosAccessoryManager.getDefault().setLed(ALL & ~mask, false);
		// A zero mask from EventNameNoReady or closeAll has already turned all four off, so the
		// second call is skipped.
		if (mask != 0) {
			PosAccessoryManager.getDefault().setLed(mask, true);
		}
	}

	public static void EventNameNoReady() {
		show(0);
	}

	public static void EventNameReadyRead() {
		show(BwLedType.LED_BLUE);
	}

	public static void EventNameProcessing() {
		show(BwLedType.LED_BLUE | BwLedType.LED_YELLOW);
	}

	public static void EventNameCardReadSuccessfully() {
		show(BwLedType.LED_BLUE | BwLedType.LED_YELLOW | BwLedType.LED_GREEN);
	}

	public static void EventNameProcessingError() {
		show(BwLedType.LED_RED);
	}

	public static void closeAll() {
		show(0);
	}
}
