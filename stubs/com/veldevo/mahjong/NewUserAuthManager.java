// Stand-in for the maker's new-user sign-in service NewUserAuthManager (not available here). It
// holds the activity while it lives and starts no screens of its own, so no activity result is
// ever its own. The account itself is BsTableGamesAuth3's setting.
package com.veldevo.mahjong;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class NewUserAuthManager {

	private static final NewUserAuthManager sInstance = new NewUserAuthManager();

	private Activity mActivity;
	private Handler mHandler;
	private String mBillingNotesUrl;

	public static NewUserAuthManager get() {
		return sInstance;
	}

	public void initialize(Activity activity, Handler handler, String billingNotesUrl) {
		mActivity = activity;
		mHandler = handler;
		mBillingNotesUrl = billingNotesUrl;
	}

	public void onDestroy() {
		mActivity = null;
		mHandler = null;
	}

	// True when the result answers a request of its own: it starts none.
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
