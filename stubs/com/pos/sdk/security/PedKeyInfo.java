/*
 * Stand-in for the terminal's own device SDK class, not the real thing.
 * srcKeyType 0: key is plaintext; otherwise key is encrypted under (srcKeyType, srcKeyIdx).
 * algFlag: 0 TDES, 0x10 AES, 0x20 SM4.
 */
package com.pos.sdk.security;

public class PedKeyInfo {
	public int srcKeyType;
	public int srcKeyIdx;
	public int dstKeyType;
	public int dstKeyIdx;
	public int algFlag;
	public int keyLen;
	public byte[] key;

	public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algFlag, int keyLen, byte[] key) {
		this.srcKeyType = srcKeyType;
		this.srcKeyIdx = srcKeyIdx;
		this.dstKeyType = dstKeyType;
		this.dstKeyIdx = dstKeyIdx;
		this.algFlag = algFlag;
		this.keyLen = keyLen;
		this.key = key;
	}
}
