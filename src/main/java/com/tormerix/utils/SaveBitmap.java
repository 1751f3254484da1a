package com.tormerix.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves images where the printer reads them by path, and encodes them for the printer's cache.
 */
public class SaveBitmap {

	private static final String DIR = "/sdcard/com.android.cuppos_aidl/sign/sign/";

	/** Writes the bitmap as a BMP file to /sdcard/com.android.cuppos_aidl/sign/sign/fileName. */
	public static void saveBmp(Bitmap bitmap, String fileName) {
		// Failures are only printed; the caller cannot tell.
		try {
			writeBmp(bitmap, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** As saveBmp, for callers that handle the failure: a 24-bit BMP, rows bottom up. */
	public static void writeBmp(Bitmap bitmap, String fileName) throws IOException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row is padded to a multiple of 4 bytes: width 10 gives 30 bytes, rounded to 32.
		int rowSize = (width * 3 + 3) / 4 * 4;
		// 54 = 14-byte file header + 40-byte info header.
		ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		// A positive height means rows are stored bottom up. 2835 pixels per metre is about 72
		// dpi.
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		int[] row = new int[width];
		for (int y = height - 1; y >= 0; y--) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int pixel : row) {
				// BMP stores blue, green, red, which are the low three bytes of an ARGB pixel;
				// alpha is dropped.
				bmp.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
			}
			// Skips the row padding, which stays 0 from allocate.
			bmp.position(bmp.position() + rowSize - width * 3);
		}
		File dir = new File(DIR);
		dir.mkdirs();
		// An existing file of that name is overwritten.
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(bmp.array());
		} finally {
			out.close();
		}
	}

	/** The bitmap encoded as PNG; the bitmap stays usable unless needRecycle. */
	public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
		// Without needRecycle only an ARGB_8888 copy is handed on.
		return AppTools.getBytes(needRecycle ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false));
	}
}
