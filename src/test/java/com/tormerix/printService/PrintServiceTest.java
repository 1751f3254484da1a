/*
 * Drives PrintService as an app does: clear the cache, add bitmaps, print with a listener, then
 * compare the listener's events and the dot rows logged under the PosAccessoryManager tag. Each
 * row is 48 bytes, 384 dots, with the leftmost dot in the top bit of the first byte. The pos.paper
 * property switches the paper off for one job and is cleared after each test.
 */
package com.tormerix.printService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.payneteasy.tlv.HexUtil;
import com.tormerix.aidl.OnPrinterListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Raster printing through the secure processor: the dot rows reach the accessory in PrintCmd frames. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

	/**
	 * The listener posts one string per callback; expect takes them in order and waits up to 10
	 * seconds for each.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final OnPrinterListener listener = new OnPrinterListener() {
		public void onStart() { events.add("start"); }
		public void onFinish() { events.add("finish"); }
		public void onError(int code, String msg) { events.add("error " + code); }
	};

	@After
	public void tearDown() {
		// Keeps the no-paper setting from reaching the other test.
		System.clearProperty("pos.paper");
	}

	private void expect(String... want) throws Exception {
		for (String w : want)
			assertEquals(w, events.poll(10, TimeUnit.SECONDS));
	}

	/**
	 * Messages come back in the order they were logged; ShadowLog.clear empties them between jobs.
	 */
	private static List<String> log() {
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PosAccessoryManager"))
			log.add(item.msg);
		return log;
	}

	/** The dot rows the accessory received, as hex. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Keeps the text after the first ": " of each message that begins with "row ".
		for (String msg : log())
			if (msg.startsWith("row "))
				rows.add(msg.substring(msg.indexOf(": ") + 2));
		return rows;
	}

	@Test
	public void bitmapRowsReachTheSecureProcessor() throws Exception {
		// 30 rows of a 24-dot pattern, then the default line space of 10 blank rows: two full frames
		Bitmap bmp = Bitmap.createBitmap(24, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		List<String> want = new ArrayList<String>();
		// The expected rows are built alongside the bitmap. y runs to 40 to cover the 10 blank
		// line-space rows, which stay all zero because the x loop stops once y reaches 30. Pixel x
		// sets bit 7 - x % 8 of byte x / 8; for example, x = 10 gives row[1] |= 0x20.
		for (int y = 0; y < 40; y++) {
			byte[] row = new byte[48];
			for (int x = 0; y < 30 && x < 24; x++)
				if ((x + y) % 5 == 0) {
					bmp.setPixel(x, y, Color.BLACK);
					row[x / 8] |= 0x80 >> (x % 8);
				}
			want.add(HexUtil.toHexString(row));
		}
		PrintService ps = PrintService.getInstance();
		// Empties the cache first so the job holds only this bitmap.
		ps.cleanCache();
		ps.addBmpToCurCache(bmp);
		ps.print(listener);
		expect("start", "finish");
		assertEquals(want, rows());
		// setPrintGray is checked only through the "gray 2000" message it logs.
		ps.setPrintGray(2000);
		assertTrue(log().contains("gray 2000"));

		// With pos.paper at 0 the job still reports start, then error -40002, and sends no rows;
		// clearing the log keeps the first job's rows out of this check.
		System.setProperty("pos.paper", "0");
		ShadowLog.clear();
		ps.cleanCache();
		ps.addBmpToCurCache(bmp);
		ps.print(listener);
		expect("start", "error -40002");
		assertTrue(rows().isEmpty());
	}

	@Test
	public void anEmptyJobAndABitmapWiderThanThePaperFinish() throws Exception {
		PrintService ps = PrintService.getInstance();
		ps.cleanCache();
		// A job with nothing in the cache still reports start, then finish.
		ps.print(listener);
		expect("start", "finish");

		// 500 black dots, centred: the paper takes the first 384
		Bitmap wide = Bitmap.createBitmap(500, 2, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLACK);
		ShadowLog.clear();
		ps.cleanCache();
		ps.addBmpToCurCache(wide, new PrintParams(1, 1, 0));
		ps.print(listener);
		expect("start", "finish");
		// A full row is 48 bytes of 0xFF: the black 500-dot row covers every paper dot, so only
		// row 0 is compared.
		byte[] full = new byte[48];
		Arrays.fill(full, (byte) 0xFF);
		assertEquals(HexUtil.toHexString(full), rows().get(0));
	}
}
