// Stand-in for the billing library's Logger (the library is not available here): writes to
// android.util.Log.
package com.veldevo.googleplay.util;

import android.util.Log;

public class Logger {
	public static boolean isEnable() {
		return Log.isLoggable("billing", Log.INFO);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
