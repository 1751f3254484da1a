package com.tormerix.models;

/**
 * One line of a receipt: type 0 text or 1 bitmap, position 0 left, 1 centre or 2 right.
 */
public class PrintLine {

	private int type;
	private int position;

	/**
	 * Subclasses fix the type: TextPrintLine 0, BitmapPrintLine 1.
	 */
	protected PrintLine(int type, int position) {
		this.type = type;
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}
}
