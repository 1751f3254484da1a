package com.tormerix.printService;

/**
 * Laid-out print data: line dot rows of 48 bytes each.
 */
public class PrintStackBean {

	private byte[] data;
	private int line;

	/**
	 * data holds line × 48 bytes, so 10 lines are 480 bytes.
	 */
	public PrintStackBean(byte[] data, int line) {
		this.data = data;
		this.line = line;
	}

	public byte[] getData() {
		return data;
	}

	public int getLine() {
		return line;
	}
}
