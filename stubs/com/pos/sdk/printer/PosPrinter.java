/*
 * Stand-in for the terminal's own device SDK (printer), not the real thing: one built-in printer of
 * 384 dots that lays the cached text and images onto a page and writes each printed page as a PNG
 * into the folder named by the system property pos.out (default java.io.tmpdir).
 * The system property pos.paper=0 means the printer has no paper.
 */
package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PosPrinter {

	private static final int DOTS = 384;
	private static final int NO_PAPER = 2;
	private static final int OTHER_ERROR = 3;
	private static int pages = 0;

	private final List<PrintData> cache = new ArrayList<PrintData>();
	private Parameters parameters = new Parameters();
	private EventListener listener;
	private volatile int state = 0;

	public interface EventListener {
		void onInfo(PosPrinter printer, int what, int extra);

		/** status 1 overheat, 2 no paper, 4 state error, 6 / 8 battery, other codes other errors. */
		void onError(PosPrinter printer, int status, int extra);

		void onCursorChanged(PosPrinter printer, int x, int y, int lastX, int lastY);
	}

	/** Font size in dots, effect 0 normal / 1 bold / 2 italic / 3 both, align 0 left / 1 centre / 2 right. */
	public static class Parameters {
		private int fontSize = 24;
		private int fontEffet = 0;
		private int printAlign = 0;
		private String fontName;
		private int printStepByKeyStroke = 1;
		private int printGray = 0;
		private int lineSpace = 0;

		public void setFontSize(int size) {
			fontSize = size;
		}

		public int getFontSize() {
			return fontSize;
		}

		public void setFontEffet(int effect) {
			fontEffet = effect;
		}

		public int getFontEffet() {
			return fontEffet;
		}

		public void setPrintAlign(int align) {
			printAlign = align;
		}

		public int getPrintAlign() {
			return printAlign;
		}

		public void setFontName(String ttfPath) {
			fontName = ttfPath;
		}

		public void setPrintStepByKeyStroke(int enable) {
			printStepByKeyStroke = enable;
		}

		public void setPrintGray(int gray) {
			printGray = gray;
		}

		public void setLineSpace(int space) {
			lineSpace = space;
		}

		public int getLineSpace() {
			return lineSpace;
		}

		private Parameters copy() {
			Parameters p = new Parameters();
			p.fontSize = fontSize;
			p.fontEffet = fontEffet;
			p.printAlign = printAlign;
			p.fontName = fontName;
			p.printStepByKeyStroke = printStepByKeyStroke;
			p.printGray = printGray;
			p.lineSpace = lineSpace;
			return p;
		}
	}

	/** One text or image item of a page, printed with its own parameters. */
	public class PrintData {
		private final Parameters params;
		private final String text;
		private final Bitmap bitmap;

		/** Without isText the string is the path of an image file, read at once. */
		public PrintData(Parameters params, boolean isText, String text) {
			this.params = params;
			this.text = isText ? text : null;
			this.bitmap = isText ? null : readImage(text);
		}

		public PrintData(Parameters params, Bitmap bitmap) {
			this.params = params;
			this.text = null;
			this.bitmap = bitmap;
		}

		/** Lays the item out from dot row y on, draws it when canvas is given, returns the next free row. */
		private int layOut(Canvas canvas, int y) {
			if (text == null) {
				if (bitmap == null) {
					return y;
				}
				Bitmap bmp = bitmap.getWidth() > DOTS
						? Bitmap.createScaledBitmap(bitmap, DOTS, bitmap.getHeight() * DOTS / bitmap.getWidth(), true) : bitmap;
				if (canvas != null) {
					canvas.drawBitmap(bmp, x(bmp.getWidth()), y, null);
				}
				return y + bmp.getHeight() + params.lineSpace;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(params.fontSize);
			Typeface face = params.fontName != null && new File(params.fontName).exists()
					? Typeface.createFromFile(params.fontName) : Typeface.DEFAULT;
			face = Typeface.create(face, params.fontEffet & 3);
			int missing = params.fontEffet & 3 & ~face.getStyle();
			paint.setTypeface(face);
			paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
			paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0);
			Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			// Each item starts a new line; a closing "\n" adds none, every other "\n" one.
			String lines = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
			for (String line : lines.split("\n", -1)) {
				do {
					int n = line.isEmpty() ? 0 : Math.max(1, paint.breakText(line, true, DOTS, null));
					String part = line.substring(0, n);
					if (canvas != null) {
						canvas.drawText(part, x((int) Math.ceil(paint.measureText(part))), y - fm.ascent, paint);
					}
					y += fm.descent - fm.ascent + params.lineSpace;
					line = line.substring(n);
				} while (!line.isEmpty());
			}
			return y;
		}

		private int x(int width) {
			switch (params.printAlign) {
				case 1:
					return (DOTS - width) / 2;
				case 2:
					return DOTS - width;
				default:
					return 0;
			}
		}
	}

	public static int getNumberOfPrinters() {
		return 1;
	}

	public static int getPrinterInfo(int index, PosPrinterInfo info) {
		if (index != 0) {
			return -1;
		}
		info.mType = 1;
		info.mName = "Built-in thermal printer";
		info.mPixelX = DOTS;
		info.mHavePaper = havePaper() ? 1 : 0;
		return 0;
	}

	public static PosPrinter open(int index) {
		return index == 0 ? new PosPrinter() : null;
	}

	public void release() {
		cache.clear();
	}

	public void cleanCache() {
		cache.clear();
	}

	public void setOnEventListener(EventListener l) {
		listener = l;
	}

	public Parameters getParameters() {
		return parameters.copy();
	}

	public void setParameters(Parameters p) {
		parameters = p.copy();
	}

	public void addTextToCurCache(String text) {
		cache.add(new PrintData(parameters.copy(), true, text));
	}

	public void addBmpToCurCache(String bmpPath) {
		cache.add(new PrintData(parameters.copy(), false, bmpPath));
	}

	/** An encoded image (PNG, JPEG, BMP). */
	public void addRawDataToCache(byte[] image) {
		cache.add(new PrintData(parameters.copy(), BitmapFactory.decodeByteArray(image, 0, image.length)));
	}

	public void addBatchDataToCache(List<PrintData> data) {
		cache.addAll(data);
	}

	public int getPrintStateInfo(PosPrintStateInfo info) {
		info.mState = state;
		return 0;
	}

	/** Prints the cache as one page and empties it; the result comes through the listener. */
	public void print() {
		final List<PrintData> page = new ArrayList<PrintData>(cache);
		cache.clear();
		state = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = output(page);
				state = 1;
				if (listener == null) {
					return;
				}
				if (status == 0) {
					listener.onInfo(PosPrinter.this, 1, 0);
				} else {
					listener.onError(PosPrinter.this, status, 0);
				}
			}
		}).start();
	}

	/** Prints the text at once with the current parameters, outside the cache and the listener. */
	public int printText(String text) {
		return output(Collections.singletonList(new PrintData(parameters.copy(), true, text)));
	}

	/** Feeds the paper by the given number of dot rows at once. */
	public int setPrintCtrlFeed(int dots) {
		return dots > 0 ? output(Collections.singletonList(
				new PrintData(new Parameters(), Bitmap.createBitmap(1, dots, Bitmap.Config.ARGB_8888)))) : 0;
	}

	/** Feed to the next black mark: this paper has none, so the plain feed is done. */
	public int setPrintCtrlFeed(int dots, int mark) {
		return setPrintCtrlFeed(dots);
	}

	public int setPrintCtrlFeed(int dots, int mark, int max) {
		return setPrintCtrlFeed(dots);
	}

	/** The decoded image file, null when it cannot be read. */
	private static Bitmap readImage(String path) {
		try {
			byte[] image = Files.readAllBytes(Paths.get(path));
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean havePaper() {
		return !"0".equals(System.getProperty("pos.paper"));
	}

	/** Writes the items as one page; returns 0, or the onError status. */
	private static int output(List<PrintData> items) {
		if (!havePaper()) {
			return NO_PAPER;
		}
		int height = 0;
		for (PrintData item : items) {
			height = item.layOut(null, height);
		}
		Bitmap page = Bitmap.createBitmap(DOTS, Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(Color.WHITE);
		int y = 0;
		for (PrintData item : items) {
			y = item.layOut(canvas, y);
		}
		File dir = new File(System.getProperty("pos.out", System.getProperty("java.io.tmpdir")));
		dir.mkdirs();
		int number;
		synchronized (PosPrinter.class) {
			number = ++pages;
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "page_" + System.currentTimeMillis() + "_" + number + ".png"))) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return OTHER_ERROR;
		}
		return 0;
	}
}
