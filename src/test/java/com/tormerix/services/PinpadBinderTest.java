/*
 * Checks the PIN pad binder's results against values computed locally with JCE and BouncyCastle:
 * key loading and check values, data encryption, MACs, key owners, RSA, and SM2/SM3. A small set
 * of static helpers wraps BouncyCastle ciphers and MACs to build each expected value, and
 * PinpadPinTest reuses them through static imports. Most tests take the binder from
 * ServiceManager.getInstence().getPinpad() and load their keys before using them, so the load
 * calls must come first within a test. The ExtraPinpadBinder tests work on their own key indexes
 * and delete what they load.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tormerix.utils.GlobalTransData;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, data, MAC, key owners, RSA and SM2/SM3 through ServiceManager.getInstence().getPinpad(),
 * each value checked against JCE / BouncyCastle. Each test keeps to its own areas, as the binder
 * remembers which area's keys are in the secure processor.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {
	/**
	 * Passed straight to Cipher.getInstance in run, so every expected cipher value, SM4 included,
	 * comes from BouncyCastle's implementations.
	 */
	static final Provider BC = new BouncyCastleProvider();
	/**
	 * 24 bytes of data, which is three DES blocks but not a whole number of 16-byte blocks, so the
	 * AES and SM4 checks use D32 instead.
	 */
	static final String D = "0123456789ABCDEFFEDCBA98765432100011223344556677";
	/**
	 * 32 bytes, which is two AES or SM4 blocks or four DES blocks.
	 */
	static final String D32 = "00112233445566778899AABBCCDDEEFF0123456789ABCDEFFEDCBA9876543210";
	/**
	 * 21 characters with '=' as the separator; that length leads the decrypted track block the
	 * tests expect.
	 */
	static final String TRACK = "6225880123456789=2512";

	/** A 16-byte key, a different one for each n. */
	static String testKey(int n) throws Exception {
		// Takes the first 16 bytes of SHA-256 over the single byte n. The cast keeps only n's low
		// 8 bits, so n and n + 256 give the same key. The result serves as a two-key TDES, AES-128
		// or SM4 key.
		return hexOf(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(new byte[] {(byte) n}), 16));
	}

	static byte[] unhex(String hex) {
		return Hex.decode(hex);
	}

	static String hexOf(byte[] b) {
		// Upper case, so the results compare equal to the binder's hex strings in assertEquals.
		return Hex.toHexString(b).toUpperCase();
	}

	/** t e.g. "DESede/CBC/NoPadding"; iv null for ECB. */
	static byte[] run(String t, boolean encrypt, String key, byte[] iv, byte[] data) throws Exception {
		// With NoPadding, ECB and CBC need data that fills whole blocks; CFB in stream form takes
		// any length.
		Cipher c = Cipher.getInstance(t, BC);
		// The key algorithm is the text before the first '/', e.g. "DESede" from
		// "DESede/CBC/NoPadding"; a 16-byte DESede key works as two-key TDES.
		SecretKeySpec ks = new SecretKeySpec(unhex(key), t.substring(0, t.indexOf('/')));
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		// The iv picks the init form: the ECB callers here always pass null, while CBC and CFB
		// callers pass an IV of one block.
		if (iv == null)
			c.init(mode, ks);
		else
			c.init(mode, ks, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static String ecb(String alg, String key, String data) throws Exception {
		// Hex in and hex out; the data must fill whole blocks of the algorithm.
		return hexOf(run(alg + "/ECB/NoPadding", true, key, null, unhex(data)));
	}

	static String tdes(String key, String data) throws Exception {
		return ecb("DESede", key, data);
	}

	/**
	 * The key's TDES encryption of eight zero bytes, all 16 hex characters; tests cut it to 6 or 8
	 * characters where a load call takes a short check value.
	 */
	static String kcv(String key) throws Exception {
		return tdes(key, "0000000000000000");
	}

	/** The last block of the CBC encryption with a zero IV. */
	static String cbcMac(String alg, String key, String data, int bs) throws Exception {
		// A zero IV of bs bytes (8 for DES and TDES, 16 for SM4) makes the last ciphertext block
		// the CBC MAC; no padding is added, so the data must fill whole blocks.
		byte[] c = run(alg + "/CBC/NoPadding", true, key, new byte[bs], unhex(data));
		return hexOf(Arrays.copyOfRange(c, c.length - bs, c.length));
	}

	static String x919(String key, String data) {
		// ISO 9797-1 algorithm 3 (retail MAC): single-DES CBC with the key's left half, then a
		// final decrypt with the right half and encrypt with the left; 8-byte output. The inputs
		// here already fill whole blocks.
		ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
		mac.init(new KeyParameter(unhex(key)));
		mac.update(unhex(data), 0, unhex(data).length);
		byte[] out = new byte[8];
		mac.doFinal(out, 0);
		return hexOf(out);
	}

	/** The blocks of data XORed together. */
	static String xorBlocks(String data, int bs) {
		byte[] d = unhex(data);
		byte[] s = new byte[bs];
		// Byte i goes to position i % bs, so a short last block is XORed as if zero-filled; e.g. D
		// with bs 8 XORs its three 8-byte blocks together.
		for (int i = 0; i < d.length; i++)
			s[i % bs] ^= d[i];
		return hexOf(s);
	}

	/** The binder's software MAC: hex text of the XORed blocks, its halves encrypted in a chain, 8 hex characters. */
	static String swMac(String alg, String key, String data, int bs) throws Exception {
		// The XOR result becomes upper-case hex text and then its ASCII bytes, so bs bytes become
		// 2*bs bytes: 16 for TDES, 32 for SM4.
		byte[] a = xorBlocks(data, bs).getBytes();
		// The first half of the text is encrypted, XORed with the second half, then encrypted
		// again.
		byte[] e = run(alg + "/ECB/NoPadding", true, key, null, Arrays.copyOf(a, bs));
		for (int i = 0; i < bs; i++)
			e[i] ^= a[bs + i];
		// Keeps the first 8 hex characters, 4 bytes of the last ciphertext; tests compare the
		// binder's result with these characters or with the hex of their ASCII bytes.
		return hexOf(run(alg + "/ECB/NoPadding", true, key, null, e)).substring(0, 8);
	}

	/** TR-31 version C block (variant binding) of a TDES key, key field padded to 32 bytes. */
	static String tr31(String kbpk, String usage, String key) throws Exception {
		// A 16-character header: version C; total length 0088 (16 header + 64 encrypted-field + 8
		// MAC characters); the two-character usage; then algorithm, mode of use, key version,
		// exportability, optional-block count and reserved fields.
		String head = "C0088" + usage + "TN00N0000";
		// 0080 is the key length in bits, 128 for a 16-byte key, followed by the key and zeros up
		// to 64 hex characters (32 bytes); a 32-character key gets 28 zeros.
		String field = "0080" + key + "00000000000000000000000000000000".substring(0, 64 - 4 - key.length());
		byte[] kbek = unhex(kbpk);
		byte[] kbak = unhex(kbpk);
		// Variant binding: the encryption key is the protection key XORed with 0x45 in every byte,
		// and the MAC key is the protection key XORed with 0x4D.
		for (int i = 0; i < kbek.length; i++) {
			kbek[i] ^= 0x45;
			kbak[i] ^= 0x4D;
		}
		// The IV is the first 8 bytes of the header's ASCII text.
		String enc = hexOf(run("DESede/CBC/NoPadding", true, hexOf(kbek), Arrays.copyOf(head.getBytes(), 8), unhex(field)));
		// A TDES CBC MAC over the ASCII header followed by the encrypted field, cut to its first 4
		// bytes.
		String mac = cbcMac("DESede", hexOf(kbak), hexOf(head.getBytes()) + enc, 8).substring(0, 8);
		return head + enc + mac;
	}

	@Test
	public void keysByAreaAndTheirCheckValues() throws Exception {
		// Area 1 builds the chain protect key, main key, work keys; each wrapped key is the TDES
		// ECB encryption of the clear key under its parent, as tdes computes it.
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		String tlk = testKey(1), tmk = testKey(2), tpk = testKey(3), tak = testKey(4), tdk = testKey(5);
		assertTrue(pp.loadProtectKeyByArea(1, tlk));
		assertEquals(kcv(tlk), pp.calcKcvForProtectKeyByArea(1));
		assertEquals(kcv(tlk), pp.getProtectKeyKcvStringByArea(1));
		// A wrong check value makes the load fail; the first 6 hex characters of the main key's
		// check value make it succeed.
		assertFalse(pp.loadMainKeyWithKcvByArea(1, 1, tdes(tlk, tmk), "000000"));
		assertTrue(pp.loadMainKeyWithKcvByArea(1, 1, tdes(tlk, tmk), kcv(tmk).substring(0, 6)));
		assertEquals(kcv(tmk), pp.calcKcvForMainKeyByArea(1, 1));
		assertEquals(kcv(tmk), pp.getMainKeyKcvStringByArea(1, 1));
		assertTrue(pp.loadPinKeyByArea(1, 1, tdes(tmk, tpk), kcv(tpk).substring(0, 8)));
		// Loads with a null check value succeed.
		assertTrue(pp.loadMacKeyByArea(1, 1, tdes(tmk, tak), null));
		assertTrue(pp.loadTDKeyByArea(1, 1, tdes(tmk, tdk), null));
		// work-key types of the API: 1 PIN, 2 TD, 3 MAC
		assertEquals(kcv(tpk), pp.calcKcvForWorkKeyByArea(1, 1, 1));
		assertEquals(kcv(tdk), pp.calcKcvForWorkKeyByArea(1, 1, 2));
		assertEquals(kcv(tak), pp.calcKcvForWorkKeyByArea(1, 1, 3));
		assertEquals(kcv(tpk), pp.getPinKeyKcvStringByArea(1, 1));
		assertEquals(kcv(tak), pp.getMacKeyKcvStringByArea(1, 1));
		assertEquals(kcv(tdk), pp.getTDKeyKcvStringByArea(1, 1));

		// Area 2 takes both keys in clear, with no protect key.
		assertTrue(pp.loadMainKeyByArea(2, 1, testKey(6)));
		assertEquals(kcv(testKey(6)), pp.calcKcvForMainKeyByArea(2, 1));
		assertTrue(pp.loadTDESKeyByAreaWithoutEncrypt(2, 1, testKey(7)));
		assertEquals(kcv(testKey(7)), pp.getTDESKeyKcvStringByArea(2, 1));

		// TR-31: the main key under the protect key, the PIN key under the main key
		assertTrue(pp.loadProtectKeyByArea(3, tlk));
		// loadTr31KeyByArea reports success as 0, not as a boolean.
		assertEquals(0, pp.loadTr31KeyByArea(3, 1, tr31(tlk, "E1", tmk)));
		assertEquals(kcv(tmk), pp.calcKcvForMainKeyByArea(3, 1));
		assertEquals(0, pp.loadTr31KeyByArea(3, 1, tr31(tmk, "P0", tpk)));
		assertEquals(kcv(tpk), pp.getPinKeyKcvStringByArea(3, 1));

		// SM4: a key is taken only when it decrypts to the given check value
		String smkcv = ecb("SM4", tmk, "00000000000000000000000000000000").substring(0, 8);
		assertTrue(pp.loadProtectKeySM4ByArea(4, tlk));
		assertFalse(pp.loadMainKeyWithKcvSM4ByArea(4, 1, ecb("SM4", tlk, tmk), "00000000"));
		assertTrue(pp.loadMainKeyWithKcvSM4ByArea(4, 1, ecb("SM4", tlk, tmk), smkcv));
		String smtpk = ecb("SM4", tpk, "00000000000000000000000000000000").substring(0, 8);
		assertTrue(pp.loadPinKeySM4ByArea(4, 1, ecb("SM4", tmk, tpk), smtpk));
	}

	@Test
	public void dataAndMacByAreaStayWithTheirKeys() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// Areas 5 and 6 each get six keys from testKey(10*a + k): k 0 main, 1 PIN, 2 MAC, 3 TD, 4
		// clear TDES, 5 AES; area 5 uses 50 to 55.
		for (int a = 5; a <= 6; a++) {
			assertTrue(pp.loadMainKeyByArea(a, 1, testKey(10 * a)));
			assertTrue(pp.loadPinKeyByArea(a, 1, tdes(testKey(10 * a), testKey(10 * a + 1)), null));
			assertTrue(pp.loadMacKeyByArea(a, 1, tdes(testKey(10 * a), testKey(10 * a + 2)), null));
			assertTrue(pp.loadTDKeyByArea(a, 1, tdes(testKey(10 * a), testKey(10 * a + 3)), null));
			assertTrue(pp.loadTDESKeyByAreaWithoutEncrypt(a, 1, testKey(10 * a + 4)));
			assertTrue(pp.loadAESKeyByArea(a, 1, testKey(10 * a + 5)));
		}
		// The order 5, 6, 5 checks that after area 6's keys were used, area 5's calls get area 5's
		// keys again.
		for (int a : new int[] {5, 6, 5}) {
			// Data key types: 6 the clear TDES key, 2 TD, 1 PIN, 3 MAC (decrypted here), 24 AES
			// with the 32-byte D32.
			assertEquals(tdes(testKey(10 * a + 4), D), pp.encryptDataByArea(a, 1, 6, D));
			assertEquals(tdes(testKey(10 * a + 3), D), pp.encryptDataByArea(a, 1, 2, D));
			assertEquals(tdes(testKey(10 * a + 1), D), pp.encryptDataByArea(a, 1, 1, D));
			assertEquals(D, pp.decryptDataByArea(a, 1, 3, tdes(testKey(10 * a + 2), D)));
			assertEquals(ecb("AES", testKey(10 * a + 5), D32), pp.encryptDataByArea(a, 1, 24, D32));
			// MAC mode 2 is the retail MAC under the area's MAC key.
			assertEquals(x919(testKey(10 * a + 2), D), pp.calcMACByArea(a, 1, D, 2));
		}
		// tak and tdk are area 5's MAC and TD keys (52 and 53), used for the checks below.
		String tak = testKey(52), tdk = testKey(53), iv = "1122334455667788";
		String cbc = hexOf(run("DESede/CBC/NoPadding", true, tdk, unhex(iv), unhex(D)));
		assertEquals(cbc, pp.encryptDataCBCByArea(5, 1, 2, D, iv));
		assertEquals(D, pp.decryptDataCBCByArea(5, 1, 2, cbc, iv));
		String d20 = D.substring(0, 40);
		// CFB needs no whole blocks: 20 bytes under AES type 24 (key 55), with a 16-byte IV made
		// of iv twice.
		assertEquals(hexOf(run("AES/CFB/NoPadding", true, testKey(55), unhex(iv + iv), unhex(d20))), pp.encryptDataCFBByArea(5, 1, 24, d20, iv + iv));
		// calcMACByArea modes: 0 is TDES of the XORed blocks, 1 the TDES CBC MAC, 3 swMac as the
		// hex of its text, and 4 a single-DES CBC MAC with the key's left 8 bytes.
		assertEquals(tdes(tak, xorBlocks(D, 8)), pp.calcMACByArea(5, 1, D, 0));
		assertEquals(cbcMac("DESede", tak, D, 8), pp.calcMACByArea(5, 1, D, 1));
		assertEquals(hexOf(swMac("DESede", tak, D, 8).getBytes()), pp.calcMACByArea(5, 1, D, 3));
		assertEquals(cbcMac("DES", tak.substring(0, 16), D, 8), pp.calcMACByArea(5, 1, D, 4));
		// The binder's track block is decrypted with the TD key so its clear layout can be
		// compared.
		byte[] track = run("DESede/ECB/NoPadding", false, tdk, null, unhex(pp.encryptMagTrackByArea(5, 1, TRACK)));
		// The track length 21, then the track digits with '=' as D, then zeros up to 16 bytes.
		assertEquals("216225880123456789D2512000000000", hexOf(track));

		String tmk = testKey(70), tpk = testKey(71), smak = testKey(72), smdk = testKey(73);
		// Area 7 holds the SM4 chain: a clear main key with work keys SM4-encrypted under it.
		assertTrue(pp.loadMainKeySM4ByArea(7, 1, tmk));
		assertTrue(pp.loadPinKeySM4ByArea(7, 1, ecb("SM4", tmk, tpk), null));
		assertTrue(pp.loadMacKeySM4ByArea(7, 1, ecb("SM4", tmk, smak), null));
		assertTrue(pp.loadTDKeySM4ByArea(7, 1, ecb("SM4", tmk, smdk), null));
		assertEquals(ecb("SM4", tpk, D32), pp.encryptDataSM4ByArea(7, 1, 1, D32));
		assertEquals(ecb("SM4", smdk, D32), pp.encryptDataSM4ByArea(7, 1, 2, D32));
		assertEquals(D32, pp.decryptDataSM4ByArea(7, 1, 3, ecb("SM4", smak, D32)));
		// SM4 MACs are cut to 16 hex characters; modes 1, 2 and 4 all give the same SM4 CBC MAC.
		assertEquals(ecb("SM4", smak, xorBlocks(D32, 16)).substring(0, 16), pp.calcMACSM4ByArea(7, 1, D32, 0));
		String smcbc = cbcMac("SM4", smak, D32, 16).substring(0, 16);
		assertEquals(smcbc, pp.calcMACSM4ByArea(7, 1, D32, 1));
		assertEquals(smcbc, pp.calcMACSM4ByArea(7, 1, D32, 2));
		assertEquals(smcbc, pp.calcMACSM4ByArea(7, 1, D32, 4));
		assertEquals(hexOf(swMac("SM4", smak, D32, 16).getBytes()), pp.calcMACSM4ByArea(7, 1, D32, 3));
		// the last digit byte stays out; the block is filled with FF
		assertEquals(ecb("SM4", smdk, "6225880123456789D251FFFFFFFFFFFF"), pp.encryptMagTrackSM4ByArea(7, 1, TRACK));
	}

	@Test
	public void keyOwnersExistenceRandomSnKeyAndFormat() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// me is this app's package name, used as the owner name below.
		String me = GlobalTransData.getInstance().appPackageName, tmk = testKey(80), tdk = testKey(81);
		assertTrue(pp.loadMainKeyByArea(8, 1, tmk));
		assertTrue(pp.loadTDKeyByArea(8, 1, tdes(tmk, tdk), null));
		// KeyExists numbers types differently from encryptDataByArea: here 6 finds the TD key just
		// loaded, while type 4 reports absent.
		assertTrue(pp.KeyExists(8, 1, 6));
		assertTrue(pp.KeyNewExists(8, 1, 0, 2));
		assertFalse(pp.KeyExists(8, 1, 4));
		// Area 8 has no protect key until loadProtectKeyByArea.
		assertFalse(pp.KeyTlkExists(8));
		assertTrue(pp.loadProtectKeyByArea(8, testKey(82)));
		assertTrue(pp.KeyTlkExists(8));

		// the loader made this app an owner of the TD key; with another owner alone it is shut out
		assertTrue(pp.addKeyOwner(8, 1, 6, "com.other.app"));
		// Permission holds while this app stays in the owner list beside the added owner.
		assertTrue(pp.OwnerPermission(8, 1, 6));
		assertTrue(pp.deleteKeyOwner(8, 1, 6, me));
		assertFalse(pp.OwnerPermission(8, 1, 6));
		// With only the other app left as owner, using the key throws an exception whose message
		// contains "owner".
		try {
			pp.encryptDataByArea(8, 1, 2, D);
			fail("TD key of another owner used");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("owner"));
		}
		// Adding this app back restores use of the TD key.
		assertTrue(pp.addKeyOwner(8, 1, 6, me));
		assertEquals(tdes(tdk, D), pp.encryptDataByArea(8, 1, 2, D));

		// 8 random bytes come back as 16 upper-case hex characters, and two calls in a row must
		// differ.
		String random = pp.getRandom(8);
		assertTrue(random.matches("[0-9A-F]{16}"));
		assertNotEquals(random, pp.getRandom(8));

		String snk = testKey(83);
		// The SN key is an SM4 key used by encryptDataBySnKey and getEncryptedUniqueCode.
		assertTrue(pp.loadSnKey(snk));
		assertEquals(ecb("SM4", snk, D32), pp.encryptDataBySnKey(D32));
		// The unique code is swMac over the two arguments joined (19 ASCII bytes), so xorBlocks
		// leaves 3 bytes in a short second block.
		assertEquals(swMac("SM4", snk, hexOf("DSN0000000112345678".getBytes()), 16), pp.getEncryptedUniqueCode("DSN00000001", "12345678"));

		// After format, area 8's TD key, its protect key and the TD key's check value are all
		// gone.
		assertTrue(pp.format());
		assertFalse(pp.KeyExists(8, 1, 6));
		assertFalse(pp.KeyTlkExists(8));
		assertNull(pp.getTDKeyKcvStringByArea(8, 1));
	}

	@Test
	public void olderCallsWithoutArea() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// Calls without an area: keys 90 to 93 serve as main, PIN, MAC and TD keys.
		String tmk = testKey(90), tpk = testKey(91), tak = testKey(92), tdk = testKey(93);
		assertTrue(pp.loadMainKey(tmk));
		assertTrue(pp.loadPinKey(tdes(tmk, tpk), kcv(tpk).substring(0, 8)));
		// The MAC key is refused with a wrong check value, then taken as bytes with no check
		// value.
		assertFalse(pp.loadMacKey(tdes(tmk, tak), "00000000"));
		assertTrue(pp.loadMacKeyBytes(unhex(tdes(tmk, tak)), null));
		assertTrue(pp.loadTDKey(tdes(tmk, tdk), null));
		// Type 1 is the PIN key and type 2 the TD key here.
		assertEquals(tdes(tpk, D), pp.encryptData(1, D));
		assertEquals(D, pp.decryptData(2, tdes(tdk, D)));
		assertEquals(cbcMac("DESede", tak, D, 8), pp.calcMAC(D, 1));
		// calcMAC's modes 1 and 3 give the same results as calcMACByArea's.
		assertEquals(hexOf(swMac("DESede", tak, D, 8).getBytes()), pp.calcMAC(D, 3));
		byte[] track = run("DESede/ECB/NoPadding", false, tdk, null, unhex(pp.encryptMagTrack(TRACK)));
		assertEquals("216225880123456789D2512000000000", hexOf(track));

		// a main key under the protect key, taken only with its check value
		String pk = testKey(94), tmk2 = testKey(95), wk = testKey(96);
		assertTrue(pp.loadProtectKey(pk));
		assertFalse(pp.loadMainKeyWithKcv(tdes(pk, tmk2), "00000000"));
		assertTrue(pp.loadMainKeyWithKcv(tdes(pk, tmk2), kcv(tmk2).substring(0, 8)));
		// wk is wrapped under the new main key tmk2 and then used through decryptDataByindex with
		// the same 20.
		assertTrue(pp.loadWorkKey(1, 5, 20, tdes(tmk2, wk), kcv(wk).substring(0, 8)));
		assertEquals(D, pp.decryptDataByindex(20, tdes(wk, D)));
		// A MAC key loaded in clear; calcMAC with the extra argument 2 computes the retail MAC
		// with it.
		assertTrue(pp.loadMacKeyNotDecrpt(testKey(97)));
		assertEquals(x919(testKey(97), D), pp.calcMAC(D, 2, 2));
		// The clear TD key replaces the one loaded earlier: encryptData(2) now encrypts under
		// testKey(98).
		assertTrue(pp.loadTDKeyWithoutEncrypt(unhex(testKey(98))));
		assertEquals(tdes(testKey(98), D), pp.encryptData(2, D));
		// The work key 21 is accepted under tmk loaded with the index argument 3, with wk's check
		// value.
		assertTrue(pp.loadMainKey(3, tmk));
		assertTrue(pp.loadWorkKey(3, 5, 21, tdes(tmk, wk), kcv(wk).substring(0, 8)));
	}

	@Test
	public void rsaKeysEncryptSignAndStore() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// Index 3 gets a new RSA pair; its public key comes back X.509 encoded.
		pp.GenerateRsaKeyPair(3);
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pp.getRsaPublicKey(3)));
		byte[] msg = "PIN pad".getBytes();
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Private-key encryption is checked by decrypting with the public key under PKCS#1
		// padding, and the reverse direction with the binder's own calls.
		c.init(Cipher.DECRYPT_MODE, pub);
		assertArrayEquals(msg, c.doFinal(pp.encrypByRsaPri(3, msg)));
		assertArrayEquals(msg, pp.decryptByRsaPub(3, pp.encrypByRsaPri(3, msg)));
		c.init(Cipher.ENCRYPT_MODE, pub);
		// c now encrypts with the public key, and the binder's private key must decrypt the
		// result.
		assertArrayEquals(msg, pp.decryptByRsaPri(3, c.doFinal(msg)));
		assertArrayEquals(msg, pp.decryptByRsaPri(3, pp.encrypByRsaPub(3, msg)));
		// The signature covers the UTF-8 bytes of "data"; the one-letter change to "date" must
		// fail verification.
		byte[] sign = pp.signBySha256WithRsa(3, "data");
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(pub);
		s.update("data".getBytes("UTF-8"));
		assertTrue(s.verify(sign));
		assertTrue(pp.verifySignBySha256WithRsa(3, sign, "data"));
		assertFalse(pp.verifySignBySha256WithRsa(3, sign, "date"));
		// c still encrypts with the public key; area 30's protect key is loaded through the
		// binder's private-key decryption, and its check value shows the clear key arrived.
		assertTrue(pp.decryptByRsaPriAndLoadProtectKeyByArea(3, c.doFinal(unhex(testKey(30))), 30));
		assertEquals(kcv(testKey(30)), pp.calcKcvForProtectKeyByArea(30));

		RSAPublicKey rsa = (RSAPublicKey) pub;
		// Builds the X.509 encoding from hex-string or big-endian-byte modulus and exponent; both
		// forms must equal the JCE encoding.
		byte[] x509 = pp.covertPublicKey(rsa.getModulus().toString(16), rsa.getPublicExponent().toString(16));
		assertArrayEquals(pub.getEncoded(), x509);
		// The modulus is given without a sign byte; the exponent comes from toByteArray.
		assertArrayEquals(x509, pp.covertPublicKey(BigIntegers.asUnsignedByteArray(rsa.getModulus()), rsa.getPublicExponent().toByteArray()));
		// Index 4 holds only a public key.
		assertTrue(pp.loadRsaPublicKey(4, x509));
		assertArrayEquals(x509, pp.getRsaPublicKey(4));
		assertTrue(pp.storeCertificate(3, x509));
		assertArrayEquals(x509, pp.getCertificate(3));
		// After removal, both the public key lookup and private-key encryption for index 3 return
		// null.
		pp.removeRSAKey(3);
		assertNull(pp.getRsaPublicKey(3));
		assertNull(pp.encrypByRsaPri(3, msg));
	}

	@Test
	public void sm2AndSm3OnTheCryptoChip() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters dom = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
		// 32 bytes from two test keys, reduced modulo the curve order so the private key lies
		// below n.
		BigInteger d = new BigInteger(1, unhex(testKey(100) + testKey(101))).mod(p.getN());
		ECPoint q = p.getG().multiply(d).normalize();
		// The 64 bytes X || Y, which is the uncompressed point encoding without its leading 0x04
		// byte.
		byte[] pub = Arrays.copyOfRange(q.getEncoded(false), 1, 65);
		byte[] pri = BigIntegers.asUnsignedByteArray(32, d);
		byte[] msg = "message digest".getBytes();
		SM3Digest sm3 = new SM3Digest();
		sm3.update(msg, 0, msg.length);
		byte[] digest = new byte[32];
		sm3.doFinal(digest, 0);
		// The buffer holds the 32-byte SM3 hash.
		assertArrayEquals(digest, pp.GM_SM3_Digest(msg).buffer);

		// Both sides use C1C3C2 order: BouncyCastle decrypts the chip's ciphertext, then the chip
		// decrypts BouncyCastle's.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(d, dom));
		byte[] enc = pp.GM_SM2_Encrypt(pub, msg).buffer;
		assertArrayEquals(msg, engine.processBlock(enc, 0, enc.length));
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, dom), new SecureRandom()));
		assertArrayEquals(msg, pp.GM_SM2_Decrypt(pri, engine.processBlock(msg, 0, msg.length)).buffer);

		byte[] id = "1234567812345678".getBytes();
		// The BouncyCastle signer computes its own digest from id and msg, so verifying the chip's
		// signature over e passes only if e matches that digest.
		byte[] e = pp.GM_SM2_Digest(pub, id, msg).buffer;
		// Plain encoding is r || s, 32 bytes each, in both directions.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(false, new ParametersWithID(new ECPublicKeyParameters(q, dom), id));
		signer.update(msg, 0, msg.length);
		assertTrue(signer.verifySignature(pp.GM_SM2_Sign(pri, e).buffer));
		signer.init(true, new ParametersWithID(new ParametersWithRandom(new ECPrivateKeyParameters(d, dom)), id));
		signer.update(msg, 0, msg.length);
		byte[] sign = signer.generateSignature();
		assertTrue(pp.GM_SM2_Verify(pub, e, sign));
		// Byte 40 lies inside s, so flipping one bit there must make verification fail.
		sign[40] ^= 1;
		assertFalse(pp.GM_SM2_Verify(pub, e, sign));
	}

	@Test
	public void customKeysOfTheExtraBinder() throws Exception {
		// The same kind of 16-byte key serves TDES at index 7 and AES at index 8.
		ExtraPinpadBinder ex = ExtraPinpadBinder.getInstance();
		assertTrue(ex.loadKey(7, unhex(testKey(110))));
		assertTrue(ex.loadKey(8, unhex(testKey(111))));
		// getKcv returns 3 bytes, the first 6 hex characters of the TDES check value.
		assertArrayEquals(unhex(kcv(testKey(110)).substring(0, 6)), ex.getKcv(7));
		assertEquals(tdes(testKey(110), D32), hexOf(ex.encryptTDes(7, unhex(D32))));
		assertEquals(D32, hexOf(ex.decryptTDes(7, unhex(tdes(testKey(110), D32)))));
		assertEquals(ecb("AES", testKey(111), D32), hexOf(ex.encryptAes(8, unhex(D32))));
		assertEquals(D32, hexOf(ex.decryptAes(8, unhex(ecb("AES", testKey(111), D32)))));
		// Sets compare the indexes in whatever order getKeyList returns them.
		assertEquals(new HashSet<Integer>(Arrays.asList(7, 8)), new HashSet<Integer>(ex.getKeyList()));
		assertTrue(ex.deleteKey(7));
		assertEquals(Collections.singletonList(8), ex.getKeyList());
		// Deleting a key also removes its bytes from KeyTools; deleteAllKey does the same for
		// index 8.
		assertNull(KeyTools.GetKeyBytes(7, 22));
		assertTrue(ex.deleteAllKey());
		assertTrue(ex.getKeyList().isEmpty());
		assertNull(KeyTools.GetKeyBytes(8, 22));
	}

	@Test
	public void sm4LoadLeavesNoTdesMainKeyBehind() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// The PIN key of area 16, checked by its 8-character check value, must still unwrap under
		// area 16's TDES main key after the SM4 load in area 17.
		assertTrue(pp.loadMainKeyByArea(16, 1, testKey(160)));
		assertTrue(pp.loadMainKeySM4ByArea(17, 1, testKey(170)));
		assertTrue(pp.loadPinKeyByArea(16, 1, tdes(testKey(160), testKey(161)), kcv(testKey(161)).substring(0, 8)));
	}

	@Test
	public void aesLoadLeavesThePlainTdesKeyOfItsArea() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// Type 6 in area 18 must still use area 18's clear TDES key after area 19's TDES key and
		// area 18's AES key are loaded.
		assertTrue(pp.loadTDESKeyByAreaWithoutEncrypt(18, 1, testKey(180)));
		assertTrue(pp.loadTDESKeyByAreaWithoutEncrypt(19, 1, testKey(190)));
		assertTrue(pp.loadAESKeyByArea(18, 1, testKey(181)));
		assertEquals(tdes(testKey(180), D), pp.encryptDataByArea(18, 1, 6, D));
	}

	@Test
	public void tr31KeysUnderTheirOwnAreasKeys() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// Area 21's protect key is loaded last, but area 20's blocks must unwrap under area 20's
		// keys: the main key under 200, then the MAC key under that main key, used by MAC mode 3.
		assertTrue(pp.loadProtectKeyByArea(20, testKey(200)));
		assertTrue(pp.loadProtectKeyByArea(21, testKey(210)));
		assertEquals(0, pp.loadTr31KeyByArea(20, 1, tr31(testKey(200), "E1", testKey(201))));
		assertEquals(0, pp.loadTr31KeyByArea(20, 1, tr31(testKey(201), "M0", testKey(202))));
		assertEquals(hexOf(swMac("DESede", testKey(202), D, 8).getBytes()), pp.calcMACByArea(20, 1, D, 3));
	}

	@Test
	public void extraDeleteKeyTakesOnlyItsIndex() throws Exception {
		ExtraPinpadBinder ex = ExtraPinpadBinder.getInstance();
		// Deleting index 1 must leave index 11 working; 11 is deleted at the end.
		assertTrue(ex.loadKey(1, unhex(testKey(112))));
		assertTrue(ex.loadKey(11, unhex(testKey(113))));
		assertTrue(ex.deleteKey(1));
		assertEquals(tdes(testKey(113), D32), hexOf(ex.encryptTDes(11, unhex(D32))));
		assertTrue(ex.deleteKey(11));
	}

	@Test
	public void extraKcvOfNoKeyIsNull() throws Exception {
		// No test here loads index 9, so its check value is null.
		assertNull(ExtraPinpadBinder.getInstance().getKcv(9));
	}
}
