// Stand-in for the billing library's result listener (Google Play billing is not available here).
package com.veldevo.googleplay.billing.listener;

import com.veldevo.googleplay.billing.data.BillingReceipt;

public interface BillingResultListener {
	void onCompleted(BillingReceipt receipt);
	void onFailed();
	void onCanceled();
	void onNeedRestore();
}
