package com.tormerix.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of package names as one comma separated string and back.
 */
public class StringListConvert {

	public static String ListToString(List<Object> list) {
		// Each element is written by its toString. An element containing a comma comes back as
		// two.
		return TextUtils.join(",", list);
	}

	/** Always a new, changeable list; "" gives an empty one. */
	public static List<Object> StringToList(String s) {
		List<Object> list = new ArrayList<Object>();
		if (!s.isEmpty())
			list.addAll(Arrays.asList(s.split(",")));
		return list;
	}
}
