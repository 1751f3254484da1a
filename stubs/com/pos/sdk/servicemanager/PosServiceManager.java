/*
 * Stand-in for the terminal's own device SDK service manager, not the real thing: a terminal with
 * one secure processor.
 */
package com.pos.sdk.servicemanager;

public class PosServiceManager {
	private static final int SP_COUNT = 1;
	private static final PosServiceManager instance = new PosServiceManager();

	public static PosServiceManager getDefault() {
		return instance;
	}

	public int getNumberOfSp() {
		return SP_COUNT;
	}

	public int getNumOfSpCount() {
		return SP_COUNT;
	}
}
