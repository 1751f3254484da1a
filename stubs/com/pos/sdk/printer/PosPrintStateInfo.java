/*
 * Stand-in for the terminal's own device SDK (printer), not the real thing.
 */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
	/** 1 once the last print job is done. */
	public int mState;
}
