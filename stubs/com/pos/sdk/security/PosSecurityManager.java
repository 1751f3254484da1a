/*
 * Stand-in for the terminal's own device SDK secure processor (PED), not the real thing.
 *
 * Keys live in memory for the process, by (key type, index); a key written under another key is
 * decrypted with it (ECB, with that key's algorithm) and its check value is compared when one is
 * given. Check value = leftmost bytes of the key's encryption of a zero block. Key types as the
 * project uses them: 1 DUKPT TLK, 2 TLK/TMK, 3 TPK, 4 TAK, 5 data key (TDK), 6 TD/TE key,
 * 7 DUKPT IPEK (index = group). Algorithms (PedKeyInfo.algFlag): 0 TDES, 0x10 AES, 0x20 SM4.
 * Named entries (PedSetKeyEntry ...) are kept in memory too.
 *
 * PIN entry reads the keys typed from the Java system property "pos.pin": digits, "cancel" for the
 * cancel key; unset means nobody types and the entry runs into its timeout. Events go to the
 * registered EventListeners from the entry's own thread.
 */
package com.pos.sdk.security;

import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PosSecurityManager {
	private static final int ERR_INVALID_ARGUMENT = 0x21;
	private static final int ERR_UNSUPPORTED = 0x25;
	private static final int ERR_BUSY = 0x26;
	private static final int ERR_NO_SUCH_KEY = 0x27;
	private static final int ERR_FAIL_TO_AUTH = 0x29;
	private static final int ERR_DUKPT_OVERFLOW = 0x2C;
	private static final int ERR_PIN_TOO_FREQUENTLY = 0x48;
	private static final int ERR_DUKPT_NOT_INITED = 0x49;
	private static final int ERR_TLK_EXISTS = 0xFEC7;
	private static final int ERR_NO_ENTRY = -1;

	/** onError(what, extra) of a PIN entry: what is the entry kind, extra the result. */
	private static final int ONLINE_PIN = 0x83;
	private static final int OFFLINE_PIN = 0x86;
	private static final int OFFLINE_EN_PIN = 0x87;
	private static final int PIN_VERIFY_FAILED = 0xFC07;
	private static final int PIN_NO_CARD_KEY = 0xFC08;
	private static final int PIN_USER_CANCEL = 0xFFFB;
	private static final int PIN_BYPASS = 0xFFFC;
	private static final int PIN_CANCELLED = 0xFFFD;
	private static final int PIN_EMPTY = 0xFECF;
	private static final int PIN_TIMEOUT = 0xFFFF;

	private static final int ALG_TDES = 0;
	private static final int ALG_AES = 0x10;
	private static final int ALG_SM4 = 0x20;
	private static final int TYPE_DUKPT_TLK = 1;
	private static final int TYPE_TPK = 3;
	private static final int TYPE_TAK = 4;
	private static final int TYPE_DUKPT = 7;

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

	private static final PosSecurityManager instance = new PosSecurityManager();

	private final Map<String, Key> keys = new HashMap<String, Key>();
	private final Map<Integer, byte[]> ksns = new HashMap<Integer, byte[]>();
	private final Map<String, byte[]> entries = new TreeMap<String, byte[]>();
	private final Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
	private final SecureRandom random = new SecureRandom();
	private final Object pinLock = new Object();
	private boolean pinBusy = false;
	private boolean pinCancel = false;
	private long lastPinEntry = 0;
	private int pinIntervalMs = 0;

	public interface EventListener {
		void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout);

		void onKeyboardInput(PosSecurityManager manager, int count);

		void onPedPinBlockRet(PosSecurityManager manager, int what, byte[] keyval);

		void onPedVerifyPin(PosSecurityManager manager, int what, byte[] keyval);

		void onError(PosSecurityManager manager, int what, int extra);

		void onInfo(PosSecurityManager manager, int what, int extra);

		void onHwSelfCheckRet(PosSecurityManager manager, int what, int extra);

		void onHwSensorTriggered(PosSecurityManager manager, int what, byte[] first, byte[] second);

		void onPedKeyManageRet(PosSecurityManager manager, int what);
	}

	private static class Key {
		final int alg;
		final byte[] value;

		Key(int alg, byte[] value) {
			this.alg = alg;
			// a single-length DES key is kept as the double-length key K|K, which encrypts alike
			this.value = alg == ALG_TDES && value.length == 8 ? concat(value, value) : value;
		}
	}

	/** Reports the PIN entry's result for a confirmed PIN. */
	private interface PinSink {
		void confirmed(String pin);
	}

	public static PosSecurityManager getDefault() {
		return instance;
	}

	public void registerListener(EventListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(EventListener listener) {
		listeners.remove(listener);
	}

	// ---------------------------------------------------------------- keys

	public synchronized int PedWriteKey(PedKeyInfo info, PedKcvInfo kcvInfo) {
		byte[] value = Arrays.copyOf(info.key, info.keyLen);
		int alg = info.algFlag;
		if (info.srcKeyType != 0) {
			Key src = keys.get(slot(info.srcKeyType, info.srcKeyIdx));
			if (src == null)
				return ERR_NO_SUCH_KEY;
			if (kcvInfo != null && kcvInfo.checkMode == 0x80) {
				String block = new String(kcvInfo.checkBuf, 1, kcvInfo.checkBuf.length - 1, StandardCharsets.US_ASCII);
				value = tr31Unwrap(src, block);
				if (value == null)
					return ERR_FAIL_TO_AUTH;
				alg = block.charAt(7) == 'A' ? ALG_AES : ALG_TDES;
			} else {
				if (value.length % blockSize(src.alg) != 0)
					return ERR_INVALID_ARGUMENT;
				value = run(engine(src.alg), src.value, value, null, false);
			}
		} else if (info.dstKeyType == TYPE_DUKPT_TLK && keys.containsKey(slot(TYPE_DUKPT_TLK, info.dstKeyIdx))) {
			return ERR_TLK_EXISTS;
		}
		if (!validLength(alg, value.length))
			return ERR_INVALID_ARGUMENT;
		Key key = new Key(alg, value);
		if (kcvInfo != null && kcvInfo.checkMode == 1 && !kcvMatches(key, kcvInfo.checkBuf))
			return ERR_FAIL_TO_AUTH;
		keys.put(slot(info.dstKeyType, info.dstKeyIdx), key);
		return 0;
	}

	/** out: the first checkBuf[0] bytes (a whole block when 0) of the key's encryption of zeros. */
	public synchronized int PedGetKcv(int keyType, int keyIdx, PedKcvInfo kcvInfo, PosByteArray out) {
		Key key = keys.get(slot(keyType, keyIdx));
		if (key == null)
			return ERR_NO_SUCH_KEY;
		int bs = blockSize(key.alg);
		byte[] buf = kcvInfo == null ? null : kcvInfo.checkBuf;
		int n = buf == null || buf.length == 0 || buf[0] <= 0 ? bs : Math.min(buf[0], bs);
		return fill(out, Arrays.copyOf(kcv(key), n));
	}

	/** mode 0 ECB decrypt, 1 ECB encrypt, 2 CBC decrypt, 3 CBC encrypt (zero IV). */
	public synchronized int PedCalcDes(int keyType, int keyIdx, int mode, byte[] data, PosByteArray out) {
		Key key = keys.get(slot(keyType, keyIdx));
		if (key == null)
			return ERR_NO_SUCH_KEY;
		return cipher(key.alg, key.value, mode, data, new byte[blockSize(key.alg)], out);
	}

	/** Same modes with a plaintext TDES key (8, 16 or 24 bytes) and the given IV. */
	public int PedCalcDesEx(int mode, byte[] key, byte[] data, byte[] iv, PosByteArray out) {
		if (!validLength(ALG_TDES, key.length))
			return ERR_INVALID_ARGUMENT;
		return cipher(ALG_TDES, new Key(ALG_TDES, key).value, mode, data, Arrays.copyOf(iv, 8), out);
	}

	/**
	 * MAC with the TAK (type 4) at keyIdx. mode 0: XOR of the blocks, encrypted once; 1: CBC-MAC
	 * with the whole key; 2: ANSI X9.19; 3: ANSI X9.9 (single DES, left key half). Data is padded
	 * with zeros to whole blocks; for AES and SM4 keys modes 1 to 3 are the CBC-MAC.
	 */
	public synchronized int PedGetMac(int keyIdx, int mode, byte[] data, PosByteArray out) {
		Key key = keys.get(slot(TYPE_TAK, keyIdx));
		if (key == null)
			return ERR_NO_SUCH_KEY;
		if (mode < 0 || mode > 3)
			return ERR_INVALID_ARGUMENT;
		return fill(out, mac(key.alg, key.value, mode, data));
	}

	public int PedGetRandom(int len, PosByteArray out) {
		byte[] data = new byte[len];
		random.nextBytes(data);
		return fill(out, data);
	}

	/** Erases every key and DUKPT group; the named entries stay. */
	public synchronized int PedErase() {
		keys.clear();
		ksns.clear();
		return 0;
	}

	/** Status report to the terminal's key management; nothing here acts on it. */
	public void PedSetWriteKeyResult(int success, int fail) {
	}

	/** Status report to the terminal's key management; nothing here acts on it. */
	public void SysSetWriteKeyResult(int result) {
	}

	// ---------------------------------------------------------------- named entries

	public synchronized int PedSetKeyEntry(String name, byte[] data) {
		if (name == null || data == null)
			return ERR_INVALID_ARGUMENT;
		entries.put(name, data.clone());
		return 0;
	}

	public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
		byte[] data = entries.get(name);
		if (data == null)
			return ERR_NO_ENTRY;
		return fill(out, data.clone());
	}

	public synchronized int PedDeleteKeyEntry(String name) {
		return entries.remove(name) == null ? ERR_NO_ENTRY : 0;
	}

	/** Names starting with prefix ("" lists all). */
	public synchronized String[] PedListKeyEntry(String prefix) {
		List<String> names = new ArrayList<String>();
		for (String name : entries.keySet())
			if (name.startsWith(prefix))
				names.add(name);
		return names.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- DUKPT (ANSI X9.24-1)

	/** srcKeyIdx 0: tik is the plaintext IPEK; otherwise it is encrypted under the DUKPT TLK (1, srcKeyIdx). */
	public synchronized int PedWriteTIK(int group, int srcKeyIdx, int len, byte[] tik, byte[] ksn, PedKcvInfo kcvInfo) {
		byte[] ipek = Arrays.copyOf(tik, len);
		if (srcKeyIdx != 0) {
			Key tlk = keys.get(slot(TYPE_DUKPT_TLK, srcKeyIdx));
			if (tlk == null)
				return ERR_NO_SUCH_KEY;
			if (len % blockSize(tlk.alg) != 0)
				return ERR_INVALID_ARGUMENT;
			ipek = run(engine(tlk.alg), tlk.value, ipek, null, false);
		}
		if (len != 8 && len != 16)
			return ERR_INVALID_ARGUMENT;
		Key key = new Key(ALG_TDES, ipek);
		if (kcvInfo != null && kcvInfo.checkMode == 1 && !kcvMatches(key, kcvInfo.checkBuf))
			return ERR_FAIL_TO_AUTH;
		keys.put(slot(TYPE_DUKPT, group), key);
		// a KSN given without its counter (8 bytes) starts at counter 0
		ksns.put(group, Arrays.copyOf(ksn, 10));
		return 0;
	}

	/** The KSN the group's next operation uses (10 bytes). */
	public synchronized int PedGetDukptKsn(int group, PosByteArray ksn) {
		byte[] cur = ksns.get(group);
		if (cur == null)
			return ERR_DUKPT_NOT_INITED;
		return fill(ksn, cur.clone());
	}

	/** Moves the transaction counter to the next value with at most ten one-bits. */
	public synchronized int PedDukptIncreaseKsn(int group) {
		byte[] ksn = ksns.get(group);
		if (ksn == null)
			return ERR_DUKPT_NOT_INITED;
		int counter = (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF);
		do {
			counter++;
		} while (Integer.bitCount(counter) > 10);
		if (counter > 0x1FFFFF)
			return ERR_DUKPT_OVERFLOW;
		ksn[7] = (byte) ((ksn[7] & 0xE0) | counter >> 16);
		ksn[8] = (byte) (counter >> 8);
		ksn[9] = (byte) counter;
		return 0;
	}

	/** MAC (modes as PedGetMac) with the MAC-request variant of the current key; ksn gets the KSN used. */
	public synchronized int PedGetMacDukpt(int group, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) {
		byte[] key = dukptKey(group, TYPE_TAK);
		if (key == null)
			return ERR_DUKPT_NOT_INITED;
		if (mode < 0 || mode > 3)
			return ERR_INVALID_ARGUMENT;
		fill(ksn, ksns.get(group).clone());
		return fill(mac, mac(ALG_TDES, key, mode, data));
	}

	/**
	 * keyType picks the variant of the current key: 3 PIN, 4 MAC request, 5 or 6 data-encryption
	 * request (with the one-way step of X9.24-1 2009). mode as PedCalcDes, with iv for CBC.
	 */
	public synchronized int PedDukptDes(int group, int keyType, byte[] iv, int mode, byte[] data, PosByteArray ksn, PosByteArray out) {
		if (keyType < 3 || keyType > 6)
			return ERR_INVALID_ARGUMENT;
		byte[] key = dukptKey(group, keyType);
		if (key == null)
			return ERR_DUKPT_NOT_INITED;
		fill(ksn, ksns.get(group).clone());
		return cipher(ALG_TDES, key, mode, data, Arrays.copyOf(iv == null ? new byte[8] : iv, 8), out);
	}

	/** The current key of the group by the non-reversible key generation process, XOR the variant. */
	private byte[] dukptKey(int group, int keyType) {
		Key ipek = keys.get(slot(TYPE_DUKPT, group));
		byte[] ksn = ksns.get(group);
		if (ipek == null || ksn == null)
			return null;
		byte[] key = ipek.value.clone();
		byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
		int counter = (reg[5] & 0x1F) << 16 | (reg[6] & 0xFF) << 8 | (reg[7] & 0xFF);
		reg[5] &= 0xE0;
		reg[6] = 0;
		reg[7] = 0;
		for (int bit = 0x100000; bit > 0; bit >>= 1) {
			if ((counter & bit) == 0)
				continue;
			reg[5] |= bit >> 16;
			reg[6] |= bit >> 8;
			reg[7] |= bit;
			key = nonReversibleKey(key, reg);
		}
		// variant byte in each half: PIN 7, MAC request 6, data request 5
		int pos = keyType == TYPE_TPK ? 7 : keyType == TYPE_TAK ? 6 : 5;
		key[pos] ^= (byte) 0xFF;
		key[pos + 8] ^= (byte) 0xFF;
		if (pos == 5)
			key = run(new DESedeEngine(), key, key, null, true);
		return key;
	}

	private static byte[] nonReversibleKey(byte[] key, byte[] reg) {
		byte[] out = new byte[16];
		for (int half = 0; half < 2; half++) {
			byte[] k = key.clone();
			if (half == 0)
				for (int i : new int[] {0, 1, 2, 3, 8, 9, 10, 11})
					k[i] ^= (byte) 0xC0;
			byte[] right = Arrays.copyOfRange(k, 8, 16);
			byte[] r = run(new DESEngine(), Arrays.copyOf(k, 8), xor(reg, right), null, true);
			System.arraycopy(xor(r, right), 0, out, half * 8, 8);
		}
		return out;
	}

	// ---------------------------------------------------------------- PIN entry

	/**
	 * Online PIN. keySystem 1: ISO 9564 format 0 block under the TPK (3, keyIndex), result
	 * keyval = [n, n bytes of block]; 2: DUKPT group keyIndex, keyval = [8, block, 10, KSN].
	 * panBlock: 16 ASCII digits ("0000" + 12 PAN digits) then 8 bytes. For a 16-byte-block TPK
	 * (AES, SM4) the PIN field is padded with F and the PAN field with leading zeros to 16 bytes.
	 */
	public int PedGetPinBlock(int keySystem, final int keyIndex, int format, int timeoutMs, final byte[] panBlock, String lengths) {
		final byte[] ksn;
		final int alg;
		final byte[] keyValue;
		synchronized (this) {
			if (format != 0)
				return ERR_INVALID_ARGUMENT;
			if (keySystem == 2) {
				keyValue = dukptKey(keyIndex, TYPE_TPK);
				if (keyValue == null)
					return ERR_DUKPT_NOT_INITED;
				ksn = ksns.get(keyIndex).clone();
				alg = ALG_TDES;
			} else {
				Key key = keys.get(slot(TYPE_TPK, keyIndex));
				if (key == null)
					return ERR_NO_SUCH_KEY;
				keyValue = key.value;
				alg = key.alg;
				ksn = null;
			}
		}
		return startEntry(ONLINE_PIN, timeoutMs, lengths, new PinSink() {
			@Override
			public void confirmed(String pin) {
				int bs = blockSize(alg);
				byte[] pan = new byte[bs];
				for (int i = 0; i < 16; i++)
					pan[bs - 8 + i / 2] |= (byte) ((panBlock[i] - '0') << (i % 2 == 0 ? 4 : 0));
				byte[] block = run(engine(alg), keyValue, xor(pinField(pin, bs, 0), pan), null, true);
				byte[] keyval = concat(new byte[] {(byte) bs}, block);
				if (ksn != null)
					keyval = concat(keyval, concat(new byte[] {10}, ksn));
				for (EventListener l : listeners)
					l.onPedPinBlockRet(PosSecurityManager.this, ONLINE_PIN, keyval);
			}
		});
	}

	/** Offline plaintext PIN: VERIFY to the card; onPedVerifyPin gets [2, SW1, SW2]. */
	public int PedVerifyPlainPin(int slot, int mode, int timeoutMs, String lengths) {
		return startEntry(OFFLINE_PIN, timeoutMs, lengths, new PinSink() {
			@Override
			public void confirmed(String pin) {
				verify(OFFLINE_PIN, 0x80, pinField(pin, 8, 2));
			}
		});
	}

	/**
	 * Offline enciphered PIN: 7F | plaintext PIN block | ICC challenge | random pad, RSA-encrypted
	 * with the card's PIN key, VERIFY with P2 = 88.
	 */
	public int PedVerifyCipherPin(int slot, int mode, int timeoutMs, String lengths, final PedRsaPinKey pinKey) {
		return startEntry(OFFLINE_EN_PIN, timeoutMs, lengths, new PinSink() {
			@Override
			public void confirmed(String pin) {
				if (pinKey == null || pinKey.modlen < 17) {
					fireError(OFFLINE_EN_PIN, PIN_NO_CARD_KEY);
					return;
				}
				byte[] m = new byte[pinKey.modlen];
				random.nextBytes(m);
				m[0] = 0x7F;
				System.arraycopy(pinField(pin, 8, 2), 0, m, 1, 8);
				System.arraycopy(pinKey.iccrandom, 0, m, 9, 8);
				BigInteger c = new BigInteger(1, m).modPow(new BigInteger(1, pinKey.exp),
						new BigInteger(1, Arrays.copyOf(pinKey.mod, pinKey.modlen)));
				verify(OFFLINE_EN_PIN, 0x88, BigIntegers.asUnsignedByteArray(pinKey.modlen, c));
			}
		});
	}

	private void verify(int what, int p2, byte[] data) {
		byte[] apdu = concat(new byte[] {0x00, 0x20, 0x00, (byte) p2, (byte) data.length}, data);
		PosByteArray rsp = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		if (PosCardManager.getDefault().transmitApduToCard(apdu, apdu.length, rsp, sw) != 0 || sw.buffer == null || sw.buffer.length < 2) {
			fireError(what, PIN_VERIFY_FAILED);
			return;
		}
		byte[] keyval = {2, sw.buffer[0], sw.buffer[1]};
		for (EventListener l : listeners)
			l.onPedVerifyPin(this, what, keyval);
	}

	/** Ends a running entry; its listeners get onError(what, 0xFFFD). */
	public void PedCancelPinBlock() {
		synchronized (pinLock) {
			pinCancel = true;
			pinLock.notifyAll();
		}
	}

	/** layout: 8 bytes per key, 12 or 13 keys. */
	public int PedSetKeyLayout(byte[] layout, int mode) {
		return layout != null && (layout.length == 96 || layout.length == 104) ? 0 : ERR_INVALID_ARGUMENT;
	}

	public int PedSetKeyLayoutEx(byte[] layout, int mode, boolean cancelMode) {
		return PedSetKeyLayout(layout, mode);
	}

	/** Least time in milliseconds between the starts of two PIN entries. */
	public int PedSetIntervaltime(int ms) {
		pinIntervalMs = ms;
		return 0;
	}

	/**
	 * The pad shows 13 keys: digits, shuffled, at 0-8 and 10; cancel (0x1B) at 9, clear (0x08) at
	 * 11, enter (0x0D) at 12. Then one onKeyboardInput per digit typed (count so far), and enter.
	 */
	private int startEntry(final int what, final int timeoutMs, final String lengths, final PinSink sink) {
		final String typed = System.getProperty("pos.pin");
		synchronized (pinLock) {
			if (pinBusy)
				return ERR_BUSY;
			if (System.currentTimeMillis() - lastPinEntry < pinIntervalMs)
				return ERR_PIN_TOO_FREQUENTLY;
			pinBusy = true;
			pinCancel = false;
			lastPinEntry = System.currentTimeMillis();
		}
		new Thread("PosSecurityManager-pin") {
			@Override
			public void run() {
				for (EventListener l : listeners)
					l.onKeyboardShow(PosSecurityManager.this, padKeys(), timeoutMs);
				int extra = 0;
				String pin = "";
				if (typed == null) {
					extra = waitForCancel(timeoutMs) ? PIN_CANCELLED : PIN_TIMEOUT;
				} else if (typed.equals("cancel")) {
					extra = PIN_USER_CANCEL;
				} else {
					int max = 0;
					for (String n : lengths.split(","))
						max = Math.max(max, Integer.parseInt(n.trim()));
					for (int i = 0; i < typed.length() && pin.length() < max; i++) {
						pin += typed.charAt(i);
						for (EventListener l : listeners)
							l.onKeyboardInput(PosSecurityManager.this, pin.length());
					}
					boolean allowed = ("," + lengths.replace(" ", "") + ",").contains("," + pin.length() + ",");
					if (pinCancelled())
						extra = PIN_CANCELLED;
					else if (pin.length() == 0)
						extra = allowed ? PIN_BYPASS : PIN_EMPTY;
					else if (!allowed)
						// enter is refused for a length not allowed, so the entry runs out
						extra = waitForCancel(timeoutMs) ? PIN_CANCELLED : PIN_TIMEOUT;
				}
				synchronized (pinLock) {
					pinBusy = false;
				}
				if (extra != 0)
					fireError(what, extra);
				else
					sink.confirmed(pin);
			}
		}.start();
		return 0;
	}

	private boolean waitForCancel(int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (pinLock) {
			long left;
			while (!pinCancel && (left = end - System.currentTimeMillis()) > 0) {
				try {
					pinLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return pinCancel;
		}
	}

	private boolean pinCancelled() {
		synchronized (pinLock) {
			return pinCancel;
		}
	}

	private byte[] padKeys() {
		List<Byte> digits = new ArrayList<Byte>();
		for (char c = '0'; c <= '9'; c++)
			digits.add((byte) c);
		java.util.Collections.shuffle(digits, random);
		byte[] pad = new byte[13];
		for (int i = 0, d = 0; i < 11; i++)
			pad[i] = i == 9 ? 0x1B : digits.get(d++);
		pad[11] = 0x08;
		pad[12] = 0x0D;
		return pad;
	}

	private void fireError(int what, int extra) {
		for (EventListener l : listeners)
			l.onError(this, what, extra);
	}

	/** control nibble, PIN length, PIN digits, F padding; bs bytes. */
	private static byte[] pinField(String pin, int bs, int control) {
		byte[] f = new byte[bs];
		Arrays.fill(f, (byte) 0xFF);
		f[0] = (byte) (control << 4 | pin.length());
		for (int i = 0; i < pin.length(); i++) {
			int pos = i + 2;
			int nibble = pin.charAt(i) - '0';
			f[pos / 2] = (byte) (pos % 2 == 0 ? (f[pos / 2] & 0x0F) | nibble << 4 : (f[pos / 2] & 0xF0) | nibble);
		}
		return f;
	}

	// ---------------------------------------------------------------- GM chip (SM2 / SM3)

	/** No raw command set is known to this chip. */
	public int GmTransmitData(byte[] tlv, PosByteArray out) {
		return ERR_UNSUPPORTED;
	}

	/** pub: X|Y (64 bytes) or 04|X|Y; out: C1 (04|X|Y) | C3 | C2. */
	public int GmSM2Encrypt(byte[] pub, byte[] data, PosByteArray out) {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(pub), SM2_DOMAIN), random));
			return fill(out, engine.processBlock(data, 0, data.length));
		} catch (Exception e) {
			return ERR_INVALID_ARGUMENT;
		}
	}

	public int GmSM2Decrypt(byte[] pri, byte[] data, PosByteArray out) {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, pri), SM2_DOMAIN));
			return fill(out, engine.processBlock(data, 0, data.length));
		} catch (Exception e) {
			return ERR_INVALID_ARGUMENT;
		}
	}

	/** Signs the digest e (GmSM2Digest); out: r|s, 64 bytes. */
	public int GmSM2Sign(byte[] pri, byte[] hash, PosByteArray out) {
		BigInteger n = SM2.getN();
		BigInteger d = new BigInteger(1, pri);
		BigInteger e = new BigInteger(1, hash);
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (r.add(k).equals(n))
				r = BigInteger.ZERO;
		} while (r.signum() == 0 || s.signum() == 0);
		return fill(out, concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)));
	}

	/** 0 when sig (r|s) is the signature of the digest under the public key. */
	public int GmSM2Verify(byte[] pub, byte[] hash, byte[] sig) {
		try {
			BigInteger n = SM2.getN();
			BigInteger r = new BigInteger(1, Arrays.copyOf(sig, 32));
			BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
			BigInteger t = r.add(s).mod(n);
			if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0)
				return ERR_FAIL_TO_AUTH;
			ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, sm2Point(pub), t).normalize();
			BigInteger v = new BigInteger(1, hash).add(p.getAffineXCoord().toBigInteger()).mod(n);
			return v.equals(r) ? 0 : ERR_FAIL_TO_AUTH;
		} catch (Exception e) {
			return ERR_INVALID_ARGUMENT;
		}
	}

	/** e = SM3(Z | data), Z = SM3(ENTL | id | a | b | xG | yG | xA | yA). */
	public int GmSM2Digest(byte[] pub, byte[] id, byte[] data, PosByteArray out) {
		try {
			ECPoint p = sm2Point(pub);
			int bits = id.length * 8;
			byte[] z = sm3(new byte[] {(byte) (bits >> 8), (byte) bits}, id,
					SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
					SM2.getG().getAffineXCoord().getEncoded(), SM2.getG().getAffineYCoord().getEncoded(),
					p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
			return fill(out, sm3(z, data));
		} catch (Exception e) {
			return ERR_INVALID_ARGUMENT;
		}
	}

	public int GmSM3Digest(byte[] data, PosByteArray out) {
		return fill(out, sm3(data));
	}

	private static ECPoint sm2Point(byte[] pub) {
		return SM2.getCurve().decodePoint(pub.length == 64 ? concat(new byte[] {0x04}, pub) : pub).normalize();
	}

	private static byte[] sm3(byte[]... parts) {
		SM3Digest digest = new SM3Digest();
		for (byte[] part : parts)
			digest.update(part, 0, part.length);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	// ---------------------------------------------------------------- TR-31

	/** TR-31 key block, versions A and C (variant binding) and B (derivation binding), TDES key block protection key. */
	private static byte[] tr31Unwrap(Key kbpk, String block) {
		try {
			char version = block.charAt(0);
			int total = Integer.parseInt(block.substring(1, 5));
			int header = 16;
			for (int n = Integer.parseInt(block.substring(12, 14)); n > 0; n--)
				header += Integer.parseInt(block.substring(header + 2, header + 4), 16);
			int macHex = version == 'B' ? 16 : 8;
			byte[] head = block.substring(0, header).getBytes(StandardCharsets.US_ASCII);
			byte[] enc = HexUtil.parseHex(block.substring(header, total - macHex));
			byte[] mac = HexUtil.parseHex(block.substring(total - macHex, total));
			byte[] plain;
			if (kbpk.alg != ALG_TDES)
				return null;
			if (version == 'B') {
				plain = run(new DESedeEngine(), tr31Derive(kbpk.value, 0), enc, mac, false);
				if (!Arrays.equals(mac, cmac(tr31Derive(kbpk.value, 1), concat(head, plain))))
					return null;
			} else if (version == 'A' || version == 'C') {
				byte[] cbc = run(new DESedeEngine(), xorEach(kbpk.value, 0x4D), concat(head, enc), new byte[8], true);
				if (!Arrays.equals(mac, Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length - 4)))
					return null;
				plain = run(new DESedeEngine(), xorEach(kbpk.value, 0x45), enc, Arrays.copyOf(head, 8), false);
			} else {
				return null;
			}
			int bits = (plain[0] & 0xFF) << 8 | (plain[1] & 0xFF);
			return Arrays.copyOfRange(plain, 2, 2 + bits / 8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** usage 0 encryption key, 1 MAC key; CMAC over counter | usage | 00 | algorithm | length. */
	private static byte[] tr31Derive(byte[] kbpk, int usage) {
		int blocks = kbpk.length / 8;
		byte[] out = new byte[kbpk.length];
		for (int i = 0; i < blocks; i++) {
			byte[] data = {(byte) (i + 1), 0, (byte) usage, 0, 0, (byte) (blocks == 3 ? 1 : 0), 0, (byte) (blocks == 3 ? 0xC0 : 0x80)};
			System.arraycopy(cmac(kbpk, data), 0, out, i * 8, 8);
		}
		return out;
	}

	private static byte[] cmac(byte[] key, byte[] data) {
		CMac mac = new CMac(new DESedeEngine());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[8];
		mac.doFinal(out, 0);
		return out;
	}

	// ---------------------------------------------------------------- helpers

	private static String slot(int keyType, int keyIdx) {
		return keyType + ":" + keyIdx;
	}

	private static int blockSize(int alg) {
		return alg == ALG_TDES ? 8 : 16;
	}

	private static boolean validLength(int alg, int len) {
		if (alg == ALG_TDES)
			return len == 8 || len == 16 || len == 24;
		if (alg == ALG_AES)
			return len == 16 || len == 24 || len == 32;
		return alg == ALG_SM4 && len == 16;
	}

	private static BlockCipher engine(int alg) {
		if (alg == ALG_SM4)
			return new SM4Engine();
		return alg == ALG_AES ? AESEngine.newInstance() : new DESedeEngine();
	}

	private static byte[] kcv(Key key) {
		return run(engine(key.alg), key.value, new byte[blockSize(key.alg)], null, true);
	}

	private static boolean kcvMatches(Key key, byte[] checkBuf) {
		int n = checkBuf[0] & 0xFF;
		return n <= blockSize(key.alg) && n < checkBuf.length
				&& Arrays.equals(Arrays.copyOf(kcv(key), n), Arrays.copyOfRange(checkBuf, 1, 1 + n));
	}

	private static int cipher(int alg, byte[] key, int mode, byte[] data, byte[] iv, PosByteArray out) {
		if (mode < 0 || mode > 3 || data.length % blockSize(alg) != 0)
			return ERR_INVALID_ARGUMENT;
		return fill(out, run(engine(alg), key, data, mode >= 2 ? iv : null, mode % 2 == 1));
	}

	private static byte[] mac(int alg, byte[] key, int mode, byte[] data) {
		int bs = blockSize(alg);
		byte[] d = Arrays.copyOf(data, Math.max(1, (data.length + bs - 1) / bs) * bs);
		if (mode == 0) {
			byte[] x = new byte[bs];
			for (int i = 0; i < d.length; i++)
				x[i % bs] ^= d[i];
			return run(engine(alg), key, x, null, true);
		}
		if (mode == 1 || alg != ALG_TDES)
			return lastBlock(run(engine(alg), key, d, new byte[bs], true), bs);
		byte[] left = Arrays.copyOf(key, 8);
		byte[] r = lastBlock(run(new DESEngine(), left, d, new byte[8], true), 8);
		if (mode == 2)
			r = run(new DESEngine(), left, run(new DESEngine(), Arrays.copyOfRange(key, 8, 16), r, null, false), null, true);
		return r;
	}

	/** ECB when iv is null, else CBC; data is a whole number of blocks. */
	private static byte[] run(BlockCipher engine, byte[] key, byte[] data, byte[] iv, boolean encrypt) {
		BlockCipher c = iv == null ? engine : CBCBlockCipher.newInstance(engine);
		c.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += c.getBlockSize())
			c.processBlock(data, i, out, i);
		return out;
	}

	private static byte[] lastBlock(byte[] data, int bs) {
		return Arrays.copyOfRange(data, data.length - bs, data.length);
	}

	private static int fill(PosByteArray out, byte[] data) {
		out.buffer = data;
		out.len = data.length;
		return 0;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			out[i] = (byte) (a[i] ^ b[i]);
		return out;
	}

	private static byte[] xorEach(byte[] a, int v) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			out[i] = (byte) (a[i] ^ v);
		return out;
	}
}
