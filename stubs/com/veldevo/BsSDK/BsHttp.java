// Stand-in for the maker's BsSDK BsHttp (the SDK is not available here): one HTTP POST at a time,
// run in a background thread, polled through getState().
package com.veldevo.BsSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BsHttp {

	public static final int NONE = 0;
	public static final int OK = 1;
	public static final int NG = 2;
	public static final int CONNECTING = 3;
	public static final int TIMEOUT = 4;

	private static final int TIMEOUT_MS = 15000;
	private static final BsHttp sInstance = new BsHttp();

	int mCarrierId;
	private int mState = NONE;
	private int mRequest;
	private String mString = "";
	private int mResponseCode;
	private String mError = "";

	public static BsHttp get() {
		return sInstance;
	}

	public void setCarrierId(int id) {
		mCarrierId = id;
	}

	public synchronized void connect(final String url, final String body) {
		final int request = ++mRequest;
		mState = CONNECTING;
		mString = "";
		mResponseCode = 0;
		mError = "";
		Thread t = new Thread(new Runnable() {
			public void run() {
				post(request, url, body);
			}
		}, "BsHttp");
		t.setDaemon(true);
		t.start();
	}

	private void post(int request, String url, String body) {
		int state;
		int code = 0;
		String text = "";
		String error = "";
		try {
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			try(OutputStream out = con.getOutputStream()) {
				out.write(data);
			}
			code = con.getResponseCode();
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			if(in != null) {
				try(InputStream is = in) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					int n;
					while((n = is.read(b)) > 0) {
						buf.write(b, 0, n);
					}
					text = buf.toString("UTF-8");
				}
			}
			con.disconnect();
			state = (code == HttpURLConnection.HTTP_OK) ? OK : NG;
			if(state == NG) {
				error = "HTTP " + code;
			}
		}
		catch(SocketTimeoutException e) {
			state = TIMEOUT;
			error = e.toString();
		}
		catch(Exception e) {
			state = NG;
			error = e.toString();
		}
		synchronized(this) {
			// A request that was cancelled or replaced keeps its answer to itself.
			if(request == mRequest && mState == CONNECTING) {
				mResponseCode = code;
				mString = text;
				mError = error;
				mState = state;
			}
		}
	}

	public synchronized int getState() {
		return mState;
	}

	// Drops a running request and returns to NONE; the last answer stays readable.
	public synchronized void cancel() {
		mRequest++;
		mState = NONE;
	}

	public synchronized String getString() {
		return mString;
	}

	public synchronized int getResponseCode() {
		return mResponseCode;
	}

	public synchronized String getError() {
		return mError;
	}
}
