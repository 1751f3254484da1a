/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing.
 */
package com.pos.sdk.emvcore;

/** A certification authority public key (SM2 point Px, Py). */
public class PosEmvSmCapk {
	public byte[] RID = new byte[5];
	public byte KeyID;
	public byte HashInd;
	public byte ArithInd;
	public byte[] Px = new byte[32];
	public byte[] Py = new byte[32];
	public byte[] Exponent = new byte[3];
	public int ExponentLen;
	public byte[] ExpDate = new byte[3];
	public byte[] checkSum = new byte[20];

	public PosEmvSmCapk() {
	}
}
