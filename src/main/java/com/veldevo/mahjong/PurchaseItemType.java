/*
 * Purchasable item kinds, each tied to a fixed integer id that getId returns.
 */
package com.veldevo.mahjong;

// 購入アイテムの種類
// The id indexes ItemManager's item slots (all below MAX) and is the item_id the web API uses.
public enum PurchaseItemType {
	UNKNOWN(0),
	COIN(1),	// コイン
	MAX(2);

	final int id;

	PurchaseItemType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
