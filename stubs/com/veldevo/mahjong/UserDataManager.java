// Stand-in for the maker's user data service UserDataManager (not available here); the game's
// activity hands it its activity, handler and service kind at start, which it keeps.
package com.veldevo.mahjong;

import android.app.Activity;
import android.os.Handler;

public class UserDataManager {

	private static final UserDataManager sInstance = new UserDataManager();

	private Activity mActivity;
	private Handler mHandler;
	private int mKind;
	private boolean mDebug;

	public static UserDataManager get() {
		return sInstance;
	}

	public void initialize(Activity activity, Handler handler, int kind) {
		mActivity = activity;
		mHandler = handler;
		mKind = kind;
	}

	public void setDebugMode(boolean debug) {
		mDebug = debug;
	}
}
