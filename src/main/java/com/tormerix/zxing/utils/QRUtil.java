package com.tormerix.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormerix.utils.SaveBitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Collections;

/**
 * Barcode (Code 128) and QR code images for printing.
 */
public class QRUtil {

	/** A Code 128 barcode of at least width x height pixels (wider when the content needs it). */
	public static Bitmap getBarcodeBMP(String content, int width, int height) {
		// The width and height are minimums: ZXing widens the matrix when the content needs more
		// modules, and toBitmap takes the matrix's own size.
		return toBitmap(new Code128Writer().encode(content, BarcodeFormat.CODE_128, width, height));
	}

	/** A QR code of size x size pixels; the content is encoded as UTF-8. */
	public static Bitmap createQRCode(String content, int size) {
		try {
			// ZXing encodes QR content as ISO-8859-1 unless this hint says otherwise, so
			// characters outside Latin-1 need UTF-8.
			return toBitmap(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
		} catch (WriterException e) {
			// Rethrown unchecked so callers need no catch; the WriterException is kept as the
			// cause.
			throw new IllegalArgumentException(e);
		}
	}

	/** Writes getBarcodeBMP as /sdcard/com.android.cuppos_aidl/sign/sign/fileName. */
	public static void getBarcodeWriteFile(String content, int width, int height, String fileName) throws IOException {
		SaveBitmap.writeBmp(getBarcodeBMP(content, width, height), fileName);
	}

	/** Writes createQRCode as /sdcard/com.android.cuppos_aidl/sign/sign/fileName. */
	public static void getRQWriteFile(String content, int size, String fileName) throws IOException {
		SaveBitmap.writeBmp(createQRCode(content, size), fileName);
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major with get(x, y) column first. For width 3, the dot at (2, 1) lands at
				// index 1 * 3 + 2 = 5.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
