/*
 * Stand-in for the terminal's own device SDK class, not the real thing.
 * The card's PIN encipherment public key and its challenge, filled by the EMV core
 * (EmvGetIccRsaPinKey) and used by PosSecurityManager.PedVerifyCipherPin.
 */
package com.pos.sdk.security;

public class PedRsaPinKey {
	/** Modulus length in bytes; the modulus is mod[0 .. modlen), big-endian. */
	public int modlen;
	public byte[] mod = new byte[256];
	/** Public exponent, big-endian (e.g. {0x03} or {0x01, 0x00, 0x01}). */
	public byte[] exp = new byte[4];
	/** The 8-byte ICC unpredictable number from GET CHALLENGE. */
	public byte[] iccrandom = new byte[8];
}
