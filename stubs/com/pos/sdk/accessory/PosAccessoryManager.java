/*
 * Stand-in for the terminal's own device SDK accessory manager, not the real thing: one terminal's
 * beeper, LEDs, clock, version strings and the secure processor's raw printer channel. Every
 * request is written to android.util.Log under the tag "PosAccessoryManager", so a run reads back
 * what it was asked (and the LED state and printed dot rows) from the log.
 */
package com.pos.sdk.accessory;

import android.util.Log;

import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PosAccessoryManager {
	private static final String TAG = "PosAccessoryManager";
	private static final int ROW_BYTES = 48;
	private static final PosAccessoryManager instance = new PosAccessoryManager();

	private final Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
	private int leds = 0;
	private int flashingLeds = 0;
	/** Milliseconds the terminal clock runs ahead of the host clock. */
	private long clockOffset = 0;
	/** Dot rows of the page being printed so far (a frame with package number 1 starts a new page). */
	private int rows = 0;

	public interface EventListener {
		void onError(PosAccessoryManager manager, int code, int detail);

		void onInfo(PosAccessoryManager manager, int code, int detail);

		void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] reply);
	}

	public static PosAccessoryManager getDefault() {
		return instance;
	}

	/** 1 SP, 2 MP, 3 AP, 4 HW, 5 SDK, 6 PSN, 7 DSN, 8 DSN2, 9 kernel. */
	public String getVersion(int type) {
		String version;
		switch (type) {
			case 1:
				version = getSp();
				break;
			case 2:
				version = "1.2.0";
				break;
			case 3:
				version = "1.0.5";
				break;
			case 4:
				version = "V1.0";
				break;
			case 5:
				version = "2.1.40_20180620";
				break;
			case 6:
				version = "PSN00000001";
				break;
			case 7:
				version = "DSN00000001";
				break;
			case 8:
				version = "DSN200000001";
				break;
			case 9:
				version = "1.0.3";
				break;
			default:
				version = null;
		}
		Log.i(TAG, "getVersion(" + type + ") = " + version);
		return version;
	}

	public String getSpVersion() {
		Log.i(TAG, "getSpVersion() = " + getSp());
		return getSp();
	}

	private String getSp() {
		return "3.6.1";
	}

	public void setProperty(String key, String value) {
		Log.i(TAG, "setProperty(" + key + ", " + value + ")");
	}

	public void setBeep(boolean on, int freqHz, int durationMs) {
		Log.i(TAG, "setBeep(" + on + ", " + freqHz + ", " + durationMs + ")");
	}

	public synchronized void setLed(int mask, boolean on) {
		leds = on ? leds | mask : leds & ~mask;
		flashingLeds &= ~mask;
		Log.i(TAG, String.format("setLed(0x%02X, %b) leds=0x%02X flashing=0x%02X", mask, on, leds, flashingLeds));
	}

	public synchronized void setLedFlash(int mask, int onMs, int offMs) {
		flashingLeds |= mask;
		leds &= ~mask;
		Log.i(TAG, String.format("setLedFlash(0x%02X, %d, %d) leds=0x%02X flashing=0x%02X", mask, onMs, offMs, leds, flashingLeds));
	}

	public void setScannerLed(int spIndex, boolean on) {
		Log.i(TAG, "setScannerLed(" + spIndex + ", " + on + ")");
	}

	/** bcd: YYMMDDhhmmss, 6 bytes. */
	public synchronized void setDateTime(byte[] bcd) {
		Log.i(TAG, "setDateTime(" + PosUtils.bytesToHexString(bcd) + ")");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + bcdByte(bcd[0]), bcdByte(bcd[1]) - 1, bcdByte(bcd[2]), bcdByte(bcd[3]), bcdByte(bcd[4]), bcdByte(bcd[5]));
		clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
	}

	public synchronized byte[] getDateTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		int[] fields = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		byte[] bcd = new byte[6];
		for (int i = 0; i < 6; i++)
			bcd[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
		Log.i(TAG, "getDateTime() = " + PosUtils.bytesToHexString(bcd));
		return bcd;
	}

	private static int bcdByte(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	public void registerListener(EventListener listener) {
		Log.i(TAG, "registerListener");
		listeners.add(listener);
	}

	public void unregisterListener(EventListener listener) {
		Log.i(TAG, "unregisterListener");
		listeners.remove(listener);
	}

	public int transmitRawCmd(boolean sync, byte[] frame, PosByteArray reply) {
		return transmitRawCmdEx(0, sync, frame, reply);
	}

	/**
	 * Printer frame: 02 lenHi lenLo pkgNo cmd [rows|0x80] payload 03 LRC (LRC = XOR of the bytes
	 * after STX up to ETX). cmd 0x31 sets the gray level (payload 41 02 hi lo), cmd 0x32 prints
	 * dot rows of 48 bytes. The reply, 02 00 04 pkgNo cmd st1 st2 03 LRC, fills reply and goes to
	 * the listeners; st1 st2 = 00 00 when the frame was taken, FF FF when it was malformed, FD A7
	 * for dot rows while the printer has no paper (system property pos.paper=0).
	 */
	public synchronized int transmitRawCmdEx(int spIndex, boolean sync, byte[] frame, PosByteArray reply) {
		Log.i(TAG, "transmitRawCmdEx(" + spIndex + ", " + sync + ", " + PosUtils.bytesToHexString(frame) + ")");
		int len = frame.length >= 8 ? (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) : -1;
		boolean ok = len + 5 == frame.length && frame[0] == 0x02 && frame[len + 3] == 0x03
				&& frame[len + 4] == lrc(frame, len + 3);
		byte cmd = frame.length > 4 ? frame[4] : 0;
		boolean noPaper = ok && cmd == 0x32 && "0".equals(System.getProperty("pos.paper"));
		if (ok && cmd == 0x32 && !noPaper) {
			if (frame[3] == 1)
				rows = 0;
			for (int off = 6; off + ROW_BYTES <= len + 3; off += ROW_BYTES)
				Log.i(TAG, "row " + rows++ + ": " + PosUtils.bytesToHexString(Arrays.copyOfRange(frame, off, off + ROW_BYTES)));
		} else if (ok && cmd == 0x31 && len == 6) {
			Log.i(TAG, "gray " + ((frame[7] & 0xFF) << 8 | (frame[8] & 0xFF)));
		}
		byte status = ok ? 0 : (byte) 0xFF;
		byte[] ret = {0x02, 0x00, 0x04, frame.length > 3 ? frame[3] : 0, cmd, noPaper ? (byte) 0xFD : status, noPaper ? (byte) 0xA7 : status, 0x03, 0};
		ret[8] = lrc(ret, 7);
		reply.buffer = ret;
		reply.len = ret.length;
		for (EventListener l : listeners)
			l.onTransmitRawCmdRet(this, ret.clone());
		return ok ? 0 : -1;
	}

	private static byte lrc(byte[] data, int end) {
		byte lrc = 0;
		for (int i = 1; i <= end; i++)
			lrc ^= data[i];
		return lrc;
	}
}
