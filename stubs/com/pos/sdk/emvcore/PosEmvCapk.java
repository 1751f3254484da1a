/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing.
 */
package com.pos.sdk.emvcore;

/** A certification authority public key (RSA). */
public class PosEmvCapk {
	public byte[] RID = new byte[5];
	public byte KeyID;
	public byte HashInd;
	public byte ArithInd;
	public byte[] Modul = new byte[248];
	public int ModulLen;
	public byte[] Exponent = new byte[3];
	public int ExponentLen;
	public byte[] ExpDate = new byte[3];
	public byte[] CheckSum = new byte[20];

	public PosEmvCapk() {
	}
}
