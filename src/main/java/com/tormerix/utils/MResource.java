package com.tormerix.utils;

import android.content.Context;

public class MResource {

	/** Id of the resource named name of the given type ("layout", "id") in the app's package; 0 when absent. */
	public static int getIdByName(Context context, String type, String name) {
		// Resolved in the running app's package, by name at run time.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
