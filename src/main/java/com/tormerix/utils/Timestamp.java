package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timestamp {

	/** The current time to the millisecond, "yyyyMMddHHmmssSSS", used as a file name. */
	public static String GetTimesTamp() {
		// A new formatter each call, as SimpleDateFormat is not thread-safe. Two calls in the same
		// millisecond give the same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
}
