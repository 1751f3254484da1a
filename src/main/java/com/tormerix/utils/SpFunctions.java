package com.tormerix.utils;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

/**
 * PED wrapper over the secure processor (PosSecurityManager) and the card readers. Int results: 0
 * is success unless stated.
 * <p>
 * Key types: 2 TMK, 3 TPK, 4 TAK, 5 data key (TDK), 6 TD key. The older calls without area use
 * fixed slots: TMK (2, idx); TPK (3, 1) with its data-key copy (5, 10); TAK (4, 2) with its copy
 * (5, 11); track/data key (5, 6); protect key (5, 9); temporary key (5, 12).
 */
public class SpFunctions {
	private static final int TMK = 2;
	private static final int TPK = 3;
	private static final int TAK = 4;
	private static final int TDK = 5;
	private static final int TEK = 6;

	private static final int ALG_TDES = 0;
	private static final int ALG_SM4 = 0x20;

	/**
	 * Mode numbers, key types and result codes pass through to PosSecurityManager unchanged.
	 */
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

	/** n random bytes from the secure processor; buffer is exactly n long. */
	public PosByteArray getRandom(int n) {
		PosByteArray random = new PosByteArray();
		mPosSecManager.PedGetRandom(n, random);
		return random;
	}

	/** Powers the contact card down. */
	public int IccEject() {
		PosEmvCoreManager.getDefault().EmvDevRelease();
		// Always 0.
		return 0;
	}

	/** Closes the contactless card. */
	public int PiccClose() {
		PosCardManager.getDefault().close();
		return 0;
	}

	public int PedSetIntervaltime(int time) {
		return mPosSecManager.PedSetIntervaltime(time);
	}

	public int PedErase() {
		return mPosSecManager.PedErase();
	}

	/**
	 * Runs len bytes of in through the data key (type 5, or type 6 when no data key has that
	 * index) at keyIdx. mode 0 ECB decrypt, 1 ECB encrypt, 2 CBC decrypt, 3 CBC encrypt (zero IV).
	 */
	public int PedDes(int keyIdx, int len, byte[] in, byte[] out, int mode) {
		byte[] data = new byte[len];
		// in may be longer than len; a shorter in throws.
		System.arraycopy(in, 0, data, 0, len);
		PosByteArray result = new PosByteArray();
		int ret = mPosSecManager.PedCalcDes(TDK, keyIdx, mode, data, result);
		// Any non-zero result tries type 6, and its result code is the one returned.
		if (ret != 0)
			ret = mPosSecManager.PedCalcDes(TEK, keyIdx, mode, data, result);
		if (ret == 0)
			System.arraycopy(result.buffer, 0, out, 0, result.len);
		return ret;
	}

	/** MAC of len bytes of in with the TAK at keyIdx: mode 0 MOD1, 1 MOD2, 2 X9.19, 3 X9.9. */
	public int PedGetMac(int keyIdx, int len, byte[] in, byte[] out, int mode) {
		byte[] data = new byte[len];
		// Only the first len bytes of in go into the MAC.
		System.arraycopy(in, 0, data, 0, len);
		PosByteArray result = new PosByteArray();
		int ret = mPosSecManager.PedGetMac(keyIdx, mode, data, result);
		if (ret == 0)
			System.arraycopy(result.buffer, 0, out, 0, result.len);
		return ret;
	}

	/** Check value of the key as upper-case hex, null when it cannot be had. */
	public String PedGetKcv(int keyType, int keyIdx, int mode, byte[] checkBuf) {
		PosByteArray kcv = new PosByteArray();
		// Any non-zero result gives null, so the error code is lost.
		if (mPosSecManager.PedGetKcv(keyType, keyIdx, new PedKcvInfo(mode, checkBuf), kcv) != 0)
			return null;
		return PosUtils.bytesToHexString(kcv.buffer);
	}

	/** kcv: [length] + check value, checked when kcvMode is 1. */
	public int PedWriteKey(int srcType, int srcIdx, int dstType, int dstIdx, int algFlag, int keyLen, byte[] key, int kcvMode, byte[] kcv) {
		return mPosSecManager.PedWriteKey(new PedKeyInfo(srcType, srcIdx, dstType, dstIdx, algFlag, keyLen, key), new PedKcvInfo(kcvMode, kcv));
	}

	/** A TDES key encrypted under the TMK (2, tmkIdx). */
	public int PedWriteKey(int keyType, int keyIdx, int tmkIdx, byte[] key, int kcvMode, byte[] kcv) {
		// keyLen is always key.length here.
		return PedWriteKey(TMK, tmkIdx, keyType, keyIdx, ALG_TDES, key.length, key, kcvMode, kcv);
	}

	public int PedWriteTMK(byte[] key, int idx, int len) {
		// Source (0, 0) writes the key in plaintext. kcvMode 0 with a null kcv means no check.
		return PedWriteKey(0, 0, TMK, idx, ALG_TDES, len, key, 0, null);
	}

	public int PedWriteTMKSM4(byte[] key, int idx, int len) {
		return PedWriteKey(0, 0, TMK, idx, ALG_SM4, len, key, 0, null);
	}

	public int PedWriteTDK(int idx, byte[] key, int len) {
		return PedWriteKey(0, 0, TDK, idx, ALG_TDES, len, key, 0, null);
	}

	public int PedWriteTAK(int tmkIdx, byte[] key, int len, byte[] kcv) {
		// The TAK goes to (4, 2), with its copy in (5, 11).
		return writeWithCopy(tmkIdx, TAK, 2, 11, key, len, kcv);
	}

	public int PedWriteTPK(int tmkIdx, byte[] key, int len, byte[] kcv) {
		return writeWithCopy(tmkIdx, TPK, 1, 10, key, len, kcv);
	}

	public int PedWriteTRK(int tmkIdx, byte[] key, int len, byte[] kcv) {
		// The check value is checked only when kcv is given.
		return PedWriteKey(TMK, tmkIdx, TDK, 6, ALG_TDES, len, key, kcv == null ? 0 : 1, kcv);
	}

	/** The plaintext TAK; gives the number of key bytes written, or a negative error. */
	public int PedWriteTAKNotDecrpt(byte[] key, int len) {
		int ret = writeWithCopy(0, TAK, 2, 11, key, len, null);
		// Success gives len; error code e gives -e.
		return ret == 0 ? len : -ret;
	}

	public int PedWriteProtectKeyWithoutKcv(byte[] key, int len) {
		return PedWriteTDK(9, key, len);
	}

	public int PedWriteTmpKeyWithoutKcv(byte[] key, int len) {
		return PedWriteTDK(12, key, len);
	}

	/** The key to (keyType, idx) and to the data-key slot dataIdx, under the TMK (2, tmkIdx), or plaintext for tmkIdx 0. */
	private int writeWithCopy(int tmkIdx, int keyType, int idx, int dataIdx, byte[] key, int len, byte[] kcv) {
		// Source type 0 writes the key in plaintext.
		int srcType = tmkIdx == 0 ? 0 : TMK;
		int kcvMode = kcv == null ? 0 : 1;
		int ret = PedWriteKey(srcType, tmkIdx, keyType, idx, ALG_TDES, len, key, kcvMode, kcv);
		// The copy is written only after the first write succeeds. If the copy fails, (keyType,
		// idx) already holds the new key and the copy's error is returned.
		if (ret == 0)
			ret = PedWriteKey(srcType, tmkIdx, TDK, dataIdx, ALG_TDES, len, key, kcvMode, kcv);
		return ret;
	}
}
