package com.tormerix.language;

import android.content.Context;

/**
 * Picks the Chinese or the English text by the app's current locale.
 */
public class LanguageUtils {

	private static final LanguageUtils instance = new LanguageUtils();

	private Context context;

	public static LanguageUtils getInstanse() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public String getLanguageString(String zh, String en) {
		// Throws NullPointerException if init has not run, as context is still null.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		// Any non-Chinese locale, "fr" for one, gets the English text.
		return "zh".equals(lang) ? zh : en;
	}
}
