// Stand-in for the billing library's purchase type (Google Play billing is not available here).
package com.veldevo.googleplay.billing.manager;

public enum PurchaseType {
	Consumable
}
