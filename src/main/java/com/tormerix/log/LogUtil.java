package com.tormerix.log;

import android.util.Log;

import com.tormerix.utils.GlobalTransData;

/**
 * Logging over android.util.Log. Info lines are written while ifShowLog is on; lines given a
 * flag (LOG_INIT, LOG_8583, LOG_PRINT, LOG_PBOC) only while that flag is on as well. Errors are
 * always written.
 */
public class LogUtil {

	public static boolean ifShowLog = false;
	public static boolean LOG_INIT = false;
	public static boolean LOG_8583 = false;
	public static boolean LOG_PRINT = false;
	public static boolean LOG_PBOC = false;

	private static String tag(Class<?> c) {
		String name = c.getName();
		// Simple class name as tag: "com.a.Foo" gives "Foo"; nested classes keep "Outer$Inner".
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void openAllLog() {
		ifShowLog = true;
		LOG_INIT = true;
		LOG_8583 = true;
		LOG_PRINT = true;
		LOG_PBOC = true;
	}

	/**
	 * Leaves LOG_8583, LOG_PRINT and LOG_PBOC as they were.
	 */
	public static void openLog() {
		ifShowLog = true;
		LOG_INIT = true;
	}

	public static void closeLog() {
		ifShowLog = false;
		LOG_INIT = false;
		LOG_8583 = false;
		LOG_PRINT = false;
		LOG_PBOC = false;
	}

	public static void si(Class<?> c, String msg) {
		// String.valueOf turns a null message into "null", which Log would not accept.
		if (ifShowLog)
			Log.i(tag(c), String.valueOf(msg));
	}

	public static void si(Class<?> c, boolean flag, String msg) {
		if (ifShowLog && flag)
			Log.i(tag(c), String.valueOf(msg));
	}

	public static void i(Class<?> c, String msg) {
		si(c, msg);
	}

	/** Key-loading trace. */
	public static void see(Class<?> c, String msg) {
		if (ifShowLog)
			Log.d(tag(c), String.valueOf(msg));
	}

	/** One EMV IC-data tag of the current transaction. */
	public static void siicdata(Class<?> c, String msg) {
		si(c, msg);
	}

	public static void se(Class<?> c, String msg) {
		Log.e(tag(c), String.valueOf(msg));
	}

	/**
	 * Unlike the unflagged se, this error is dropped when the flag is off, whatever ifShowLog is.
	 */
	public static void se(Class<?> c, boolean flag, String msg) {
		if (flag)
			Log.e(tag(c), String.valueOf(msg));
	}

	public static void se(Class<?> c, Throwable t) {
		// t must not be null; its message may be, and logs as "null".
		Log.e(tag(c), String.valueOf(t.getMessage()), t);
	}

	/** The IC data list is the one GlobalTransData keeps. */
	public static void clearIcData() {
		GlobalTransData.getInstance().clearIcData();
	}

	public static void addIcData(String data) {
		GlobalTransData.getInstance().addIcData(data);
	}
}
