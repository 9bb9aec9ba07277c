// Stand-in for the billing library's BillingManager (Google Play billing is not available here).
// It always answers unpaid, on the main thread: a request without user info or product code
// fails; any other buy is cancelled, since no store can confirm it here; a restore fails, as there
// is no store to restore from. No purchase is ever completed.
package com.veldevo.googleplay.billing.manager;

import android.os.Handler;
import android.os.Looper;

import com.veldevo.googleplay.billing.listener.BillingResultListener;
import com.veldevo.googleplay.util.Logger;

public class BillingManager {

	private static final String TAG = "BillingManager";
	private static final BillingManager sInstance = new BillingManager();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUid;
	private String mConsumableMessage;

	public static BillingManager get() {
		return sInstance;
	}

	public void setConsumableUserInfo(String uid, int carrier, int appId, String url) {
		mUid = uid;
		if(Logger.isEnable()) Logger.info(TAG, "user info uid=" + uid + " carrier=" + carrier + " app=" + appId + " url=" + url);
	}

	public void requestBuy(PurchaseType type, String productCode, final BillingResultListener listener, String uid) {
		final boolean valid = type != null && productCode != null && productCode.length() > 0
			&& uid != null && uid.length() > 0 && uid.equals(mUid);
		mHandler.post(new Runnable() {
			public void run() {
				if(valid) {
					listener.onCanceled();
				}
				else {
					listener.onFailed();
				}
			}
		});
	}

	public void requestRestoreTransaction(String url, final BillingResultListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onFailed();
			}
		});
	}

	// The message of the last completed purchase: none here.
	public String getConsumableMessage() {
		return mConsumableMessage;
	}
}
