/*
 * Stand-in for the terminal's own device SDK class, not the real thing.
 * checkMode 0: no check (checkBuf[0] is the check-value length a query wants); 1: checkBuf[0] bytes
 * of check value follow in checkBuf; 0x80: checkBuf[0] then the ASCII TR-31 key block.
 */
package com.pos.sdk.security;

public class PedKcvInfo {
	public int checkMode;
	public byte[] checkBuf;

	public PedKcvInfo() {
	}

	public PedKcvInfo(int checkMode, byte[] checkBuf) {
		this.checkMode = checkMode;
		this.checkBuf = checkBuf;
	}
}
