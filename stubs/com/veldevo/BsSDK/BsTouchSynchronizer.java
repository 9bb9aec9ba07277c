// Stand-in for the maker's BsSDK BsTouchSynchronizer (the SDK is not available here): a touch
// phase is the MotionEvent action.
package com.veldevo.BsSDK;

import android.view.MotionEvent;

public class BsTouchSynchronizer {

	public static boolean isDownEvent(int action) {
		return action == MotionEvent.ACTION_DOWN;
	}

	public static boolean isUpEvent(int action) {
		return action == MotionEvent.ACTION_UP;
	}

	public static boolean isMoveEvent(int action) {
		return action == MotionEvent.ACTION_MOVE;
	}
}
