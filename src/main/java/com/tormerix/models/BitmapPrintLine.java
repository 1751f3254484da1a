/*
 * A receipt line of type 1 that carries a bitmap at a given position.
 */
package com.tormerix.models;

import android.graphics.Bitmap;

public class BitmapPrintLine extends PrintLine {

	private Bitmap bitmap;

	public BitmapPrintLine(Bitmap bitmap, int position) {
		super(1, position);
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
