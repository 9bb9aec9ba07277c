// Stand-in for the maker's BsSDK BsMain (the SDK is not available here): the Activity base of the
// game's activity. doCreate runs Activity.onCreate and hands the context to BsFile.
package com.veldevo.BsSDK;

import android.app.Activity;
import android.os.Bundle;

public abstract class BsMain extends Activity {

	protected void doCreate(Bundle b) {
		super.onCreate(b);
		BsFile.setContext(this);
	}

	public String getDeviceID() {
		return "";
	}

	public String getSubscriberID() {
		return "";
	}

	public String getPlatform() {
		return "";
	}
}
