package com.tormerix.utils;

import android.text.TextUtils;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(CharSequence s) {
		// A string of blanks is not empty.
		return TextUtils.isEmpty(s);
	}
}
