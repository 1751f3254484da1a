package com.tormerix.printService;

/**
 * What PrintStack hands out: status 0 nothing ready, 1 a chunk, 2 the last chunk.
 */
public class PrintStatusBean {

	private byte[] data;
	private int status;

	/**
	 * Status 2 marks the last chunk; stop asking after it.
	 */
	public PrintStatusBean(byte[] data, int status) {
		this.data = data;
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}
}
