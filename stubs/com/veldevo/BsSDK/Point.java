// Stand-in for the maker's BsSDK Point (the SDK is not available here).
package com.veldevo.BsSDK;

public class Point {
	public int x;
	public int y;
}
