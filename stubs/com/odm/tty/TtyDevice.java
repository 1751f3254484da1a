// Stand-in for the terminal's serial device (com.odm.tty), not the real thing.
package com.odm.tty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A serial line. When the device path exists (a file or a named pipe) the line reads from and writes
 * to it; otherwise it is a loopback line: what is written is read back.
 * Reads do not wait: 0 means nothing has arrived yet.
 */
public class TtyDevice {

	private final String devicePath;
	private boolean opened = false;
	// device file (read and write, so opening a pipe does not wait for the other side)
	private RandomAccessFile device;
	private FileInputStream in;
	private FileOutputStream out;
	// loopback line: bytes written and not yet read
	private ByteArrayOutputStream loopback;

	public TtyDevice(String devicePath) {
		this.devicePath = devicePath;
	}

	/**
	 * @param flags open flags of the device (ignored: the line is always opened for reading and writing)
	 * @return 0, or -1 if the device path cannot be opened
	 */
	public synchronized int ttyOpen(int flags) {
		File file = new File(devicePath);
		try {
			if (file.exists()) {
				device = new RandomAccessFile(file, "rw");
				in = new FileInputStream(device.getFD());
				out = new FileOutputStream(file, true);
			} else {
				loopback = new ByteArrayOutputStream();
			}
		} catch (IOException e) {
			return -1;
		}
		opened = true;
		return 0;
	}

	public synchronized boolean isOpened() {
		return opened;
	}

	public synchronized int ttyClose() {
		opened = false;
		loopback = null;
		try {
			if (device != null) {
				out.close();
				device.close();
				device = null;
			}
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * A file or loopback line has no USB side to set up.
	 */
	public synchronized int ttyUsbInit(boolean usb) {
		return opened ? 0 : -1;
	}

	/**
	 * A file or loopback line carries bytes the same at any speed and framing.
	 */
	public synchronized int ttyInit(int baud, byte dataBits, byte stopBits, byte parity) {
		return opened ? 0 : -1;
	}

	public synchronized int ttyRead(byte[] buf) {
		return ttyRead(buf, buf.length);
	}

	/**
	 * @return the number of bytes read (at most expectedLen), 0 if nothing has arrived, -1 on error
	 */
	public synchronized int ttyRead(byte[] buf, int expectedLen) {
		if (!opened)
			return -1;
		if (device == null) {
			byte[] pending = loopback.toByteArray();
			int n = Math.min(pending.length, expectedLen);
			System.arraycopy(pending, 0, buf, 0, n);
			loopback.reset();
			loopback.write(pending, n, pending.length - n);
			return n;
		}
		try {
			int n = Math.min(in.available(), expectedLen);
			return n > 0 ? in.read(buf, 0, n) : 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * @return the number of bytes written, -1 on error
	 */
	public synchronized int ttyWrite(byte[] data) {
		if (!opened)
			return -1;
		if (device == null) {
			loopback.write(data, 0, data.length);
			return data.length;
		}
		try {
			out.write(data);
			out.flush();
			return data.length;
		} catch (IOException e) {
			return -1;
		}
	}
}
