/*
 * One callback with no arguments, so an implementer learns only that the button was touched.
 */
package com.veldevo.mahjong;

// ショップのボタンが押された時のリスナ
public interface OnShopButtonClickListener {
	void onTouch();
}
