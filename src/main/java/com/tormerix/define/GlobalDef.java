package com.tormerix.define;

/**
 * Only shared constants; keyTypes lists the key type codes the PIN pad accepts.
 */
public class GlobalDef {

	/**
	 * Key types the PIN pad accepts: 0 plaintext source, 1 TLK, 2 TMK, 3 TPK, 4 TAK, 5 TDK,
	 * 6 TEK, 21 DUKPT IPEK, 24 AES key.
	 */
	public static final int[] keyTypes = { 0, 1, 2, 3, 4, 5, 6, 21, 24 };
}
