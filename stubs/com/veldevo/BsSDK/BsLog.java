// Stand-in for the maker's BsSDK BsLog (the SDK is not available here): writes to android.util.Log.
package com.veldevo.BsSDK;

import android.util.Log;

public class BsLog {

	public static boolean isEnable() {
		return Log.isLoggable("mahjong", Log.INFO);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
