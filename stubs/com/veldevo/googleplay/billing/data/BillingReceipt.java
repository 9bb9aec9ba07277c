// Stand-in for the billing library's receipt (Google Play billing is not available here). The
// stand-in BillingManager never completes a purchase, so none is ever made.
package com.veldevo.googleplay.billing.data;

public class BillingReceipt {
}
