/*
 * Stand-in for the terminal's own device SDK (printer), not the real thing.
 */
package com.pos.sdk.printer;

public class PosPrinterInfo {
	public int mType;
	public String mName;
	public String mAddress;
	public int mPixelX;
	public int mHavePaper;
}
