package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (the Chinese national block cipher), through BouncyCastle.
 */
public class SMS4 {

	/** SM4-ECB decryption of whole 16-byte blocks under a 16-byte key. */
	public static byte[] decodeSMS4(byte[] data, byte[] key) {
		SM4Engine engine = new SM4Engine();
		// The key must be 16 bytes or init throws.
		engine.init(false, new KeyParameter(key));
		byte[] out = new byte[data.length];
		// A length that is not a multiple of 16 makes the last processBlock throw.
		for (int off = 0; off < data.length; off += 16)
			engine.processBlock(data, off, out, off);
		return out;
	}
}
