/*
 * Runs PIN entries on the binder and checks what a recording listener receives, with the expected
 * encrypted PIN blocks and DUKPT keys computed locally through PinpadBinderTest's helpers. The
 * listener turns each callback into a string on a blocking queue; after starting an entry, a test
 * reads the queue through entry() or result(), which wait for the closing confirm, error or cancel
 * event. The PIN for an entry comes from the property pos.pin, which tearDown clears after every
 * test. Other tests cover the fixed key layout, the key click played through PinpadBeepManager's
 * SoundPool, and handing the entry to a system PIN pad service by broadcast.
 */
package com.tormerix.services;

import static com.tormerix.services.PinpadBinderTest.ecb;
import static com.tormerix.services.PinpadBinderTest.unhex;
import static com.tormerix.services.PinpadBinderTest.testKey;
import static com.tormerix.services.PinpadBinderTest.kcv;
import static com.tormerix.services.PinpadBinderTest.run;
import static com.tormerix.services.PinpadBinderTest.tdes;
import static com.tormerix.services.PinpadBinderTest.hexOf;
import static com.tormerix.services.PinpadBinderTest.x919;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.utils.PinpadBeepManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PIN entry (online, DUKPT), the pad's layout and sound through ServiceManager.getInstence()
 * .getPinpad(); the secure processor's stand-in takes the typed PIN from the property pos.pin.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadPinTest {
	static final String PAN = "6225880123456789";
	/**
	 * Filled from the pad's callbacks and drained by the test thread; poll with a timeout lets the
	 * test wait for events from another thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Each callback becomes one line: "input" and the count, "error" and the id in hex, "confirm"
	 * and the data in hex, "cancel", or "show" and the key text.
	 */
	private final OnPinInputListener listener = new OnPinInputListener() {
		@Override
		public void onInput(int inputLens, int inputTimesnow) {
			events.add("input " + inputLens);
		}

		@Override
		public void onError(int errorid) {
			events.add("error " + Integer.toHexString(errorid));
		}

		@Override
		public void onConfirm(byte[] pindata, boolean isnullpin) {
			events.add("confirm " + hexOf(pindata));
		}

		@Override
		public void onCancel() {
			events.add("cancel");
		}

		@Override
		public void onPinpadShow(byte[] keyData) {
			// ISO-8859-1 maps each byte to one character, so control bytes in the layout survive
			// into the string.
			events.add("show " + new String(keyData, StandardCharsets.ISO_8859_1));
		}
	};

	/** The events of one PIN entry up to its result. */
	private List<String> entry() throws InterruptedException {
		List<String> got = new ArrayList<String>();
		String e;
		do {
			// Waits up to 10 seconds for each event; null means nothing came, and the test fails.
			e = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no PIN pad result", e);
			got.add(e);
		} while (!e.startsWith("confirm") && !e.startsWith("error") && !e.equals("cancel"));
		// the pad refuses an entry started within 10 ms of the last one
		Thread.sleep(20);
		return got;
	}

	/**
	 * Only the closing confirm, error or cancel line.
	 */
	private String result() throws InterruptedException {
		List<String> got = entry();
		return got.get(got.size() - 1);
	}

	/** ISO 9564 format 0 PIN field XOR PAN field (both bs bytes, padded with F and 0), encrypted. */
	static String pinBlock(String alg, String key, String pin, String pan, int bs) throws Exception {
		// PIN field: '0', the PIN length as one digit (right for lengths up to 9), the PIN, then F
		// fill cut to 2*bs characters; "1234" with bs 8 gives 041234FFFFFFFFFF.
		String field = ("0" + pin.length() + pin + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 2 * bs);
		// PAN field: zeros, then the 12 PAN digits before the last one; for 6225880123456789 and
		// bs 8 this gives 0000588012345678, and bs 16 uses 20 zeros.
		String panField = "00000000000000000000".substring(0, 2 * bs - 12) + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] b = unhex(field);
		byte[] p = unhex(panField);
		for (int i = 0; i < bs; i++)
			b[i] ^= p[i];
		return ecb(alg, key, hexOf(b));
	}

	@After
	public void tearDown() {
		System.clearProperty("pos.pin");
	}

	@Test
	public void onlinePinByArea() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		String tmk = testKey(120), tpk = testKey(121);
		assertTrue(pp.loadMainKeyByArea(12, 1, tmk));
		assertTrue(pp.loadPinKeyByArea(12, 1, tdes(tmk, tpk), null));
		pp.setOnPinInputListener(listener);
		System.setProperty("pos.pin", "1234");
		// Limits {4, 6}; the entry shows the pad first, then one input event per digit, then the
		// confirm.
		pp.inputOnlinePinByArea(12, 1, PAN, new byte[] {4, 6});
		List<String> got = entry();
		assertTrue(got.get(0).startsWith("show "));
		// the block comes as its hex text
		String block = hexOf(pinBlock("DESede", tpk, "1234", PAN, 8).getBytes());
		assertEquals(Arrays.asList("input 1", "input 2", "input 3", "input 4", "confirm " + block), got.subList(1, got.size()));

		// A pos.pin of "cancel" ends the entry with the cancel callback.
		System.setProperty("pos.pin", "cancel");
		pp.inputOnlinePinByArea(12, 1, PAN, new byte[] {4});
		assertEquals("cancel", result());
		// With no PIN set, the entry with timeout 60000 waits until ClosePinpad cancels it, and
		// the entry with timeout 1 ends in error ffff.
		System.clearProperty("pos.pin");
		pp.inputOnlinePinByArea(12, 1, 60000, PAN, new byte[] {4});
		pp.ClosePinpad();
		assertEquals("cancel", result());
		pp.inputOnlinePinByArea(12, 1, 1, PAN, new byte[] {4});
		assertEquals("error ffff", result());

		// Area 13 uses SM4 keys, so the expected PIN block is 16 bytes.
		String smk = testKey(122), smpk = testKey(123);
		assertTrue(pp.loadMainKeySM4ByArea(13, 1, smk));
		assertTrue(pp.loadPinKeySM4ByArea(13, 1, ecb("SM4", smk, smpk), null));
		System.setProperty("pos.pin", "123456");
		pp.inputOnlinePinSM4ByArea(13, 1, PAN, new byte[] {6});
		assertEquals("confirm " + hexOf(pinBlock("SM4", smpk, "123456", PAN, 16).getBytes()), result());

		// the older call: the PIN key 1 under the main key 1
		assertTrue(pp.loadMainKey(tmk));
		assertTrue(pp.loadPinKey(tdes(tmk, tpk), null));
		// pos.pin still holds "123456" from the SM4 entry, so the expected block uses that PIN,
		// which fits the limits {4, 6}.
		pp.inputOnlinePin(PAN, new byte[] {4, 6});
		assertEquals("confirm " + hexOf(pinBlock("DESede", tpk, "123456", PAN, 8).getBytes()), result());
	}

	/** The key of KSN counter 1: one non-reversible step of X9.24-1 from the IPEK. */
	static String firstDukptKey(String ipek, String ksn) throws Exception {
		// The register is the last 8 bytes of the 10-byte KSN, which hold the counter.
		byte[] reg = unhex(ksn.substring(4));
		byte[] out = new byte[16];
		// Half 0 makes the left 8 bytes with the IPEK XORed with C0C0C0C000000000 in both halves;
		// half 1 makes the right 8 bytes with the IPEK unchanged.
		for (int half = 0; half < 2; half++) {
			byte[] key = unhex(ipek);
			for (int i = 0; half == 0 && i < 16; i++)
				key[i] ^= (i % 8) < 4 ? (byte) 0xC0 : 0;
			byte[] right = Arrays.copyOfRange(key, 8, 16);
			// Register XOR the key's right half, single-DES encrypted under the key's left half,
			// then XOR the right half again.
			byte[] in = reg.clone();
			for (int i = 0; i < 8; i++)
				in[i] ^= right[i];
			byte[] r = run("DES/ECB/NoPadding", true, hexOf(Arrays.copyOf(key, 8)), null, in);
			for (int i = 0; i < 8; i++)
				out[half * 8 + i] = (byte) (r[i] ^ right[i]);
		}
		return hexOf(out);
	}

	/**
	 * The 8-byte mask is repeated to cover all 16 key bytes.
	 */
	static String variant(String key, String mask) {
		byte[] k = unhex(key);
		byte[] m = unhex(mask + mask);
		for (int i = 0; i < 16; i++)
			k[i] ^= m[i];
		return hexOf(k);
	}

	@Test
	public void dukptKeysAndKsn() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// ANSI X9.24-1 test data
		String ipek = "6AC292FAA1315B4D858AB3A3D7D5933A", ksn1 = "FFFF9876543210E00001";
		// Area 2's IPEK arrives TDES-encrypted under the loaded TLK, with a 6-character check
		// value; a wrong check value is refused.
		assertTrue(pp.loadDukptTLK(testKey(130)));
		assertTrue(pp.DupkExists(0));
		assertFalse(pp.loadDukptEncTIK(2, tdes(testKey(130), ipek), "FFFF9876543210E00000", "000000"));
		assertTrue(pp.loadDukptEncTIK(2, tdes(testKey(130), ipek), "FFFF9876543210E00000", kcv(ipek).substring(0, 6)));
		assertEquals(kcv(ipek), pp.getDukptIpekKcvStringByArea(2));
		// Area 3 takes a clear IPEK as bytes with its KSN and no check value.
		assertTrue(pp.loadDukptTIK(3, unhex(testKey(131)), unhex("FFFF9876543210E00000"), null));
		assertEquals(kcv(testKey(131)), pp.getDukptIpekKcvStringByArea(3));

		// Area 1 derives the IPEK from the BDK and the initial KSN, and its check value must match
		// the expected IPEK.
		assertTrue(pp.loadDukptTIKByBDK(1, "0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000"));
		assertEquals(kcv(ipek), pp.getDukptIpekKcvStringByArea(1));
		assertEquals(kcv("0123456789ABCDEFFEDCBA9876543210"), pp.getDukptBdkKcvStringByArea(1));
		assertTrue(pp.DupkExists(1));
		assertFalse(pp.DupkExists(4));
		// After IncreaseKsn the next KSN has counter 1: E00000 becomes E00001.
		assertEquals(0, pp.IncreaseKsn(1));
		PosByteArray ksn = new PosByteArray();
		assertEquals(0, pp.getKsnForNextTime(1, ksn));
		assertEquals(ksn1, hexOf(ksn.buffer));

		// The counter-1 key; each variant XORs one byte: the last for PIN, the second-last for
		// MAC, the third-last for data.
		String key = firstDukptKey(ipek, ksn1);
		pp.setOnPinInputListener(listener);
		System.setProperty("pos.pin", "1234");
		pp.inputOnlinePinDukpt(1, 0, 30, "4012345678909", new byte[] {4});
		String block = pinBlock("DESede", variant(key, "00000000000000FF"), "1234", "4012345678909", 8);
		assertEquals("1B9C1845EB993A7A", block);
		// Length-prefixed fields: 08 with the 8-byte block, then 0A with the 10-byte KSN.
		assertEquals("confirm 08" + block + "0A" + ksn1, result());

		String data = "4012345678909D987";
		PosByteArray mac = new PosByteArray();
		// The MAC call returns the KSN it used, still counter 1; the 17 data bytes are zero-filled
		// to 24 before the retail MAC.
		assertEquals(0, pp.calMacForDukpt(1, 2, data.getBytes(), mac, ksn));
		assertEquals(x919(variant(key, "000000000000FF00"), hexOf(Arrays.copyOf(data.getBytes(), 24))), hexOf(mac.buffer));
		assertEquals(ksn1, hexOf(ksn.buffer));
		String dataKey = variant(key, "0000000000FF0000");
		// The data key is the data variant TDES-encrypted under itself, both 8-byte halves.
		dataKey = tdes(dataKey, dataKey);
		PosByteArray out = new PosByteArray();
		assertEquals(0, pp.calDesForDukpt(1, 5, null, 1, unhex(PinpadBinderTest.D), out, ksn));
		assertEquals(tdes(dataKey, PinpadBinderTest.D), hexOf(out.buffer));
	}

	@Test
	public void fixedPadLayoutAndKeySound() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		// mSoundPool is private, so reflection reads it to reach the shadow's record of played
		// paths.
		Field f = PinpadBeepManager.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(PinpadBeepManager.getInstance());
		shadowOf(pool).clearPlayed();
		pp.PinBeepStart();
		assertTrue(shadowOf(pool).wasPathPlayed("/sdcard/tormerix/radio/click.wav"));

		try {
			// Mode 2 throws.
			pp.setPinpadMode(2);
			fail("mode 2 taken");
		} catch (Exception expected) {
		}
		assertTrue(pp.loadMainKeyByArea(14, 1, testKey(140)));
		assertTrue(pp.loadPinKeyByArea(14, 1, tdes(testKey(140), testKey(141)), null));
		pp.setOnPinInputListener(listener);
		// The finally block returns to random mode even if an assertion fails.
		pp.setPinpadMode(PinpadBinder.MODE_FIXED);
		try {
			System.setProperty("pos.pin", "1234");
			pp.inputOnlinePinByArea(14, 1, PAN, new byte[] {4});
			List<String> got = entry();
			// the app shows 1-9 and 0 in order; the pad's own order stays inside
			assertEquals("show 123456789\u001B0\b\r", got.get(0));
			// Layouts of 104 bytes, or 96 with the extra true argument, are taken; 100 bytes
			// throws.
			pp.setPinpadLayout(new byte[104]);
			pp.setPinpadLayout(new byte[96], true);
			try {
				pp.setPinpadLayout(new byte[100]);
				fail("layout of 100 bytes taken");
			} catch (Exception expected) {
			}
		} finally {
			pp.setPinpadMode(PinpadBinder.MODE_RANDOM);
		}
	}

	@Test
	public void systemPinpadServiceTakesTheEntry() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		assertTrue(pp.loadMainKeyByArea(15, 1, testKey(150)));
		assertTrue(pp.loadPinKeyByArea(15, 1, tdes(testKey(150), testKey(151)), null));
		final List<Intent> asked = new ArrayList<Intent>();
		Context app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				asked.add(intent);
			}
		}, new IntentFilter("startgetpinblock"));
		// With this property true, the binder hands the entry to another service by broadcast.
		ShadowSystemProperties.override("ro.scan.ifpinpadservicesupport", "true");
		pp.setOnPinInputListener(listener);
		pp.setPinpadBeep(false);
		try {
			pp.inputOnlinePinByArea(15, 1, PAN, new byte[] {4, 6});
		} finally {
			pp.setPinpadBeep(true);
		}
		// Idling the main looper delivers the queued broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, asked.size());
		assertEquals(PAN, asked.get(0).getStringExtra("panblock"));
		// The extras carry the PAN, "63" as tpkindex, the limits as "4,6" and the beep setting,
		// which is off here.
		assertEquals("63", asked.get(0).getStringExtra("tpkindex"));
		assertEquals("4,6", asked.get(0).getStringExtra("lenlimit"));
		assertFalse(asked.get(0).getBooleanExtra("beep", true));
		// resultData reaches the confirm callback as raw bytes, unlike the local pad's hex text;
		// after the idle, poll needs no wait.
		app.sendBroadcast(new Intent("recvpinblock").putExtra("resultCode", 0).putExtra("resultData", unhex("1122334455667788")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("confirm 1122334455667788", events.poll());
	}

	@Test
	public void beepOffSilencesTheLocalPad() throws Exception {
		PinpadBinder pp = ServiceManager.getInstence().getPinpad();
		assertTrue(pp.loadMainKeyByArea(22, 1, testKey(220)));
		assertTrue(pp.loadPinKeyByArea(22, 1, tdes(testKey(220), testKey(221)), null));
		Field f = PinpadBeepManager.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(PinpadBeepManager.getInstance());
		shadowOf(pool).clearPlayed();
		pp.setOnPinInputListener(listener);
		// Beep is off for this entry and restored in finally even if the entry fails.
		pp.setPinpadBeep(false);
		try {
			System.setProperty("pos.pin", "1234");
			pp.inputOnlinePinByArea(22, 1, PAN, new byte[] {4});
			assertTrue(result().startsWith("confirm"));
		} finally {
			pp.setPinpadBeep(true);
		}
		// The played paths were cleared before the entry, so after a full entry with beep off the
		// click must not appear.
		assertFalse(shadowOf(pool).wasPathPlayed("/sdcard/tormerix/radio/click.wav"));
	}
}
