/*
 * One callback with no arguments, so an implementer learns only that a press happened.
 */
package com.veldevo.mahjong;

// フッターのアイテムが押された時のリスナ
public interface OnFooterClickListener {
	void onClick();
}
