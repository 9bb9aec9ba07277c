// Stand-in for the maker's BsSDK BsFile (the SDK is not available here): reads the app's raw
// resources and reads and writes its private files.
package com.veldevo.BsSDK;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BsFile {

	private static Context sContext;

	public static void setContext(Context c) {
		sContext = c;
	}

	// All bytes of raw resource resId, or null when it can't be read.
	public static byte[] loadZipResource(int resId) {
		try(InputStream in = sContext.getResources().openRawResource(resId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		catch(Exception e) {
			BsLog.error("BsFile", "loadZipResource " + resId + ": " + e);
			return null;
		}
	}

	// Reads up to len bytes of the file into buf: 0 when read, -1 when there is no such file.
	public static int read(Context context, String name, byte[] buf, int len) {
		try(FileInputStream in = context.openFileInput(name)) {
			int total = 0;
			int n;
			while(total < len && (n = in.read(buf, total, len - total)) > 0) {
				total += n;
			}
			return 0;
		}
		catch(IOException e) {
			return -1;
		}
	}

	// Writes len bytes of buf as the whole file: 0 when written, -1 on failure.
	public static int write(Context context, String name, byte[] buf, int len) {
		try(FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(buf, 0, len);
			return 0;
		}
		catch(IOException e) {
			BsLog.error("BsFile", "write " + name + ": " + e);
			return -1;
		}
	}

	public static void intToByte(byte[] buf, int index, int value) {
		buf[index] = (byte)(value >>> 24);
		buf[index + 1] = (byte)(value >>> 16);
		buf[index + 2] = (byte)(value >>> 8);
		buf[index + 3] = (byte)value;
	}

	public static int byteToInt(byte[] buf, int index) {
		return ((buf[index] & 0xff) << 24) | ((buf[index + 1] & 0xff) << 16)
			| ((buf[index + 2] & 0xff) << 8) | (buf[index + 3] & 0xff);
	}
}
