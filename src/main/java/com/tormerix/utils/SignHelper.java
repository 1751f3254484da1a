package com.tormerix.utils;

/**
 * Sorts key/value parameter pairs by key
 *
 */

public class SignHelper {

	private String[] keys= null;
	private String[] values = null;

	public SignHelper() {
	}
	/**
	 * Takes the parameters and sorts them by key
	 *
	 * @param params_key
	 * @param params_value
	 */
	public SignHelper(String[] params_key, String[] params_value) {
		keys = params_key;
		values = params_value;
		// Selection-style pairwise pass, O(n squared); sorts the caller's arrays in place. The
		// value array must be at least as long as the key array.
		for (int i = 0; i < keys.length - 1; i++)
			for (int j = i + 1; j < keys.length; j++)
				compareMinAndReplace(i, j);
	}

	/**
	 * Replaces the parameters and sorts them by key
	 *
	 * @param params_key
	 * @param params_value
	 */
	public void setParams(String[] params_key, String[] params_value) {
		// Same in-place sort as the constructor; the getters return these same arrays.
		keys = params_key;
		values = params_value;
		for (int i = 0; i < keys.length - 1; i++)
			for (int j = i + 1; j < keys.length; j++)
				compareMinAndReplace(i, j);
	}

	/**
	 * String sort
	 *
	 * @param before
	 * @param behind
	 */
	private void compareMinAndReplace(int before, int behind) {
		String tmpString = keys[before];
		String tmpvalueString = values[before];

		// The shared prefix is compared first; when it is equal the shorter key goes first, so
		// "ab" comes before "abc". A null key throws here.
		int len = keys[before].length() < keys[behind].length() ? keys[before]
				.length() : keys[behind].length();
		for (int i = 0; i <= len; i++)
			if (i == len ? keys[before].length() > len : keys[before].charAt(i) > keys[behind].charAt(i)) {
				// Keys and values are swapped together so each value stays paired with its key.
				keys[before] = keys[behind];
				keys[behind] = tmpString;
				values[before] = values[behind];
				values[behind] = tmpvalueString;
				return;
			} else if (i == len || keys[before].charAt(i) < keys[behind].charAt(i))
				return;

	}

	public String[] getKeys() {
		return keys;
	}

	public String[] getValues() {
		return values;
	}

}
