// Stand-in for the billing library's Base64 helper (the library is not available here).
package com.veldevo.googleplay.billing.helper;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
