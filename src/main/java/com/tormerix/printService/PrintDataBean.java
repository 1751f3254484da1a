package com.tormerix.printService;

import android.graphics.Bitmap;

/**
 * A text or a bitmap queued for PrintService, with the params it is laid out with.
 */
public class PrintDataBean {

	private Object data;
	private PrintParams params;

	public PrintDataBean(String text, PrintParams params) {
		this.data = text;
		this.params = params;
	}

	public PrintDataBean(Bitmap bitmap, PrintParams params) {
		this.data = bitmap;
		this.params = params;
	}

	/** The String or the Bitmap. */
	public Object getData() {
		// Either a String or a Bitmap, as only the two constructors set it; null if given null.
		return data;
	}

	public PrintParams getParams() {
		return params;
	}
}
