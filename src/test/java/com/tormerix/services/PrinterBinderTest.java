/*
 * Drives PrinterBinder through queued print lines, JSON receipts, direct text and paper feeds, and
 * checks each printed page by its pixels. setUp points the pos.out property at a fresh temporary
 * directory. Every page() call expects exactly one image file there, decodes it and deletes it, so
 * each print must be followed by exactly one page() before the next print. Listener callbacks land
 * in a queue that expect() consumes in order. bands() reduces a page to runs of inked rows for the
 * assertions to measure, and decode() reads barcodes back with ZXing.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.TextPrintLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Printing through the binder; each page the printer writes into pos.out is read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterBinderTest {

	private File out;
	private PrinterBinder printer;
	/**
	 * 64 by 40 dots; setUp fills it black, so every one of its 2560 dots counts as ink in bands()
	 * and the assertions can demand exactly 64 * 40.
	 */
	private final Bitmap logo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
	/**
	 * A blocking queue, so expect() can wait up to ten seconds for each callback and take them in
	 * the order they arrived.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final OnPrinterListener listener = new OnPrinterListener() {
		public void onStart() { events.add("start"); }
		public void onFinish() { events.add("finish"); }
		// Only the code is kept, so noPaper can compare against "error " plus
		// PRINTER_ERROR_NO_PAPER.
		public void onError(int code, String msg) { events.add("error " + code); }
	};

	@Before
	public void setUp() throws Exception {
		out = Files.createTempDirectory("pages").toFile();
		// The printer writes its page images into the directory named by this property; a fresh
		// directory per test keeps page() from seeing files from earlier tests.
		System.setProperty("pos.out", out.getPath());
		printer = ServiceManager.getInstence().getPrinter();
		logo.eraseColor(Color.BLACK);
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("pos.out");
		System.clearProperty("pos.paper");
		// Font size and line space are reset while type 0 is set, the type
		// directPrintingAndSettings uses when changing them. Type 2, which receiptLineByLine names
		// the default, is restored last.
		printer.setPrintTypesettingType(0);
		printer.setLineSpace(0);
		printer.setFontSize(24);
		printer.setBottomFeedLine(0);
		printer.setPrintTypesettingType(2);
	}

	private void expect(String... want) throws Exception {
		// A callback that does not arrive within ten seconds polls as null and fails the
		// comparison; callbacks beyond those listed stay in the queue.
		for (String w : want)
			assertEquals(w, events.poll(10, TimeUnit.SECONDS));
	}

	private Bitmap page() throws Exception {
		File[] f = out.listFiles();
		// Exactly one file must be present: the print under test must have finished writing, and
		// the previous page must already have been consumed.
		assertEquals(1, f.length);
		byte[] png = Files.readAllBytes(f[0].toPath());
		// Deleting the file leaves the next print's page as the only one in the directory.
		f[0].delete();
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/** Runs of rows holding dark dots, top to bottom: {top, bottom, left, right, dark dots}. */
	private static List<int[]> bands(Bitmap page) {
		List<int[]> bands = new ArrayList<int[]>();
		int[] band = null;
		for (int y = 0; y < page.getHeight(); y++) {
			int left = -1, right = -1, ink = 0;
			for (int x = 0; x < page.getWidth(); x++)
				if (Color.red(page.getPixel(x, y)) < 128) {
					if (left < 0)
						left = x;
					right = x;
					ink++;
				}
			// A blank row closes the current band, so two printed lines become two bands only when
			// at least one blank row separates them. For example, ink on rows 10-12 and on row 14
			// gives {10,12,...} and {14,14,...}.
			if (left < 0) {
				band = null;
			} else if (band == null) {
				bands.add(band = new int[] {y, y, left, right, ink});
			} else {
				band[1] = y;
				band[2] = Math.min(band[2], left);
				band[3] = Math.max(band[3], right);
				band[4] += ink;
			}
		}
		return bands;
	}

	private static String decode(Bitmap page, BarcodeFormat format) throws Exception {
		int w = page.getWidth(), h = page.getHeight();
		int[] px = new int[w * h];
		page.getPixels(px, 0, w, 0, 0, w, h);
		// Limiting the hint to one format makes the test prove that this barcode type is on the
		// page. ZXing throws when no such code is found, which fails the test.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
				Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format))).getText();
	}

	@Test
	public void receiptLineByLine() throws Exception {
		// type 2 (the default): PrinterLayout renders the page; type 0: the printer lays the lines out
		for (int type : new int[] {2, 0}) {
			printer.setPrintTypesettingType(type);
			printer.cleanCache();
			// The second argument is the alignment as the assertions read it: 0 left, 1 center, 2
			// right.
			printer.addPrintLine(new TextPrintLine("MERCHANT", 0, 24, false, false));
			printer.addPrintLine(new TextPrintLine("MERCHANT", 1, 24, true, false));
			printer.addPrintLine(new BitmapPrintLine(logo, 2));
			printer.addPrintLine(new TextPrintLine("TOTAL 12.00", 2, 32, false, false));
			printer.beginPrint(listener);
			expect("start", "finish");
			List<int[]> b = bands(page());
			assertEquals(4, b.size());
			assertTrue(b.get(0)[2] < 8);
			// Centered on a 384-dot line: left + right comes to about 383 (0 + 383 for a
			// full-width run), within 4 dots.
			assertTrue(Math.abs(b.get(1)[2] + b.get(1)[3] - 383) <= 4);
			assertTrue(b.get(1)[4] > b.get(0)[4] * 5 / 4);
			// The right-aligned logo must span rows top to top + 39 and columns 320 to 383 (384 -
			// 64 = 320), and be solid, with 2560 inked dots.
			assertArrayEquals(new int[] {b.get(2)[0] + 39, 320, 383, 64 * 40}, Arrays.copyOfRange(b.get(2), 1, 5));
			assertTrue(b.get(3)[3] > 375);
			// Size 32 against 24 should make the glyphs about 4/3 as tall, which is checked as
			// more than 5/4.
			assertTrue(b.get(3)[1] - b.get(3)[0] > (b.get(0)[1] - b.get(0)[0]) * 5 / 4);
		}
	}

	@Test
	public void jsonReceipt() throws Exception {
		// The JSON uses single quotes. The jpg item has no content and takes its image from the
		// Bitmap array passed with the call.
		String json = "{'spos':[{'content-type':'txt','content':'SALE','size':2,'position':'center','bold':1}"
				+ ",{'content-type':'jpg','position':'right'}"
				+ ",{'content-type':'one-dimension','content':'6901234567890','size':1,'height':1,'position':'left'}"
				+ ",{'content-type':'two-dimension','content':'https://example.com/r/42','size':4,'position':'center'}]}";
		printer.printNoFeed(json, new Bitmap[] {logo}, listener);
		expect("start", "finish");
		Bitmap page = page();
		List<int[]> b = bands(page);
		assertTrue(Math.abs(b.get(0)[2] + b.get(0)[3] - 383) <= 4);
		// Cropping 40 rows from the top of the second band isolates the logo, which must fill
		// columns 320-383 entirely.
		assertArrayEquals(new int[] {0, 39, 320, 383, 64 * 40}, bands(Bitmap.createBitmap(page, 0, b.get(1)[0], 384, 40)).get(0));
		assertEquals("6901234567890", decode(page, BarcodeFormat.CODE_128));
		assertEquals("https://example.com/r/42", decode(page, BarcodeFormat.QR_CODE));

		// print adds 3 + the bottom feed lines of blank text after the content
		printer.setBottomFeedLine(2);
		printer.print(json, new Bitmap[] {logo}, listener);
		expect("start", "finish");
		// page still holds the printNoFeed page, so the difference is the feed alone: 3 + 2 = 5
		// blank lines, each between 24 and 35 rows tall. For example, 30-row lines give 150.
		int feed = page().getHeight() - page.getHeight();
		assertEquals(0, feed % 5);
		assertTrue(feed / 5 >= 24 && feed / 5 < 36);
	}

	@Test
	public void directPrintingAndSettings() throws Exception {
		assertEquals(1, printer.getPrinterNum());
		assertEquals(1, printer.getPrinterInfo().size());
		// Only index 0 exists, matching the one printer reported above.
		assertFalse(printer.selectPosPrinter(1));
		assertTrue(printer.selectPosPrinter(0));
		assertTrue(printer.queryIfHavePaper());

		// printText prints at once with the printer's font size and line space
		printer.printText("8\n8");
		// printText takes no listener, so calling page() right after it needs the page file to
		// exist by the time printText returns.
		List<int[]> small = bands(page());
		printer.setPrintTypesettingType(0);
		printer.setFontSize(48);
		printer.setLineSpace(10);
		printer.printText("8\n8");
		List<int[]> big = bands(page());
		assertEquals(2, big.size());
		// The distance between the tops of the two default lines. For example, 30 at the default
		// size means the big lines must start 70 rows apart, within 2.
		int pitch = small.get(1)[0] - small.get(0)[0];
		assertEquals(2 * pitch + 10, big.get(1)[0] - big.get(0)[0], 2);
		// Doubling the font from 24 to 48 must double the glyph height, within 2 rows.
		assertEquals(2 * (small.get(0)[1] - small.get(0)[0]), big.get(0)[1] - big.get(0)[0], 2);

		try {
			// The typesetting type is still 0 here, so this call must throw.
			printer.setPrintFontForCppTypesetting(0);
			fail("the native typesetting font is for type 1 only");
		} catch (Exception expected) {
		}

		// a feed is a blank stretch of the given number of dot rows
		printer.PrintStep(40);
		Bitmap feed = page();
		assertEquals(40, feed.getHeight());
		assertTrue(bands(feed).isEmpty());
		// PrintStepI returns 0 and writes one blank page of exactly the given height.
		assertEquals(0, printer.PrintStepI(16));
		assertEquals(16, page().getHeight());
	}

	@Test
	public void noPaper() throws Exception {
		// The printer reports being out of paper until tearDown clears this property.
		System.setProperty("pos.paper", "0");
		assertFalse(printer.queryIfHavePaper());
		printer.cleanCache();
		printer.addPrintLine(new TextPrintLine("MERCHANT", 0, 24, false, false));
		printer.beginPrint(listener);
		expect("start", "error " + PrinterBinder.PRINTER_ERROR_NO_PAPER);
		printer.print("{'spos':[{'content-type':'txt','content':'SALE','size':2,'position':'left'}]}", null, listener);
		expect("start", "error " + PrinterBinder.PRINTER_ERROR_NO_PAPER);
		// Neither failing print may leave a page behind.
		assertEquals(0, out.list().length);
	}
}
