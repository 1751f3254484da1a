/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing.
 */
package com.pos.sdk.emvcore;

/** Transaction options of the EMV core; 1 = on. */
public class PosTermInfo implements Cloneable {
	public byte bForcedOnline;
	public byte bTermEcSpt;
	public byte bSurportPSESel;
	public byte bBypassPIN;
	public byte bTransType;
	public byte bHolderConfirm;
	public byte bExceptionFile;

	public PosTermInfo() {
	}

	PosTermInfo copy() {
		try {
			return (PosTermInfo) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
