// Stand-in for the maker's BsSDK BsCanvas (its GL renderer is not available here): a plain
// renderer that hands out the android.graphics.Canvas of the frame being drawn.
package com.veldevo.BsSDK;

import android.graphics.Canvas;

public class BsCanvas {

	private static Canvas sCanvas;

	public static Canvas getGL() {
		return sCanvas;
	}

	public static void setGL(Canvas c) {
		sCanvas = c;
	}
}
