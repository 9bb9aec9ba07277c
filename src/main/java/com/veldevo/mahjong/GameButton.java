/*
 * A screen button with a draw position, a centred hit box and an optional second texture shown
 * while touched. Each set() first resets everything through init and then derives the hit box from
 * a centre and size. The position setters move the hit centre by the same amount, which keeps any
 * offset between the two. isHit(px,py) records the touch state only when texture swapping is on,
 * and getTextureID reads that state.
 */
package com.veldevo.mahjong;

import com.veldevo.BsSDK.Point;
import com.veldevo.BsSDK.Rectangle;

// ボタンクラス //
public final class GameButton {
	// 変数宣言
	private int m_nTexID;			// ボタンの画像番号
	private int m_nTexIDhit;		// ボタンがHitした時の画像番号
	private Point m_ptPos;	// ボタンの座標
	private Rectangle m_rctSize;	// ボタンの大きさ
	private int m_nHitX1, m_nHitX2;	// Hit判定に使うX座標
	private int m_nHitY1, m_nHitY2;	// Hit判定に使うY座標
	private boolean m_bEnable;		// ボタンを有効にするかどうか
	private boolean m_bIsHit;		// ボタンがHitしているかどうか
	/**
	 * When false, isHit(px,py) still answers but leaves m_bIsHit untouched.
	 */
	private boolean m_bIsChange;	// ボタンの画像を変えるか変えないか
	/**
	 * When false, isCheckArea accepts any position.
	 */
	private boolean m_bCheckArea;	// 有効範囲の定義するかしないか
	private int m_areaTop;		// 有効範囲(y1)
	private int m_areaBottom;	// 有効範囲(y2)
	
	// コンストラクタ
	public GameButton() {
		init();
	}

	// 初期化
	public void init() {
		m_bEnable = true;
		m_bIsHit = false;
		m_bIsChange = true;
		m_bCheckArea = false;

		m_ptPos = new Point();
		m_ptPos.x = 0;
		m_ptPos.y = 0;

		m_rctSize = new Rectangle();
		m_rctSize.x = 0;
		m_rctSize.y = 0;
		m_rctSize.w = 0;
		m_rctSize.h = 0;

		m_nTexID = -1;
		m_nTexIDhit = -1;

		m_nHitX1 = 0;
		m_nHitX2 = 0;
		m_nHitY1 = 0;
		m_nHitY2 = 0;

		m_areaTop = 0;
		m_areaBottom = 0;
	}
	
	// ボタンHit判定
	public boolean isHit(int px, int py) {
		boolean isHit = false;

		// ヒット判定したのかチェック
		if ((px >= m_nHitX1) && (px <= m_nHitX2) && (py >= m_nHitY1) && (py <= m_nHitY2)) {
			isHit = true;
			// m_bIsHit changes only when swapping is on; otherwise it keeps its last value.
			if (m_bIsChange) m_bIsHit = true;
		} else {
			if (m_bIsChange) m_bIsHit = false;
		}
		return isHit;
	}

	/**
	 * 有効範囲のチェック
	 * @return 有効か否か
	 */
	public boolean isCheckArea() {
		// 有効範囲設定無効の場合は有効
		if (!m_bCheckArea) return true;		
		// Tests the draw position's y, not the hit box, against the inclusive range from
		// setCheckArea.
		if ((m_areaTop <= m_ptPos.y) && (m_ptPos.y <= m_areaBottom)) return true;
		return false;
	}

	// ボタン設定関数（ボタンの画像が変わらない限定）
	public void set(int px, int py, int sx, int sy, int tex) {
		set(px, py, sx, sy, tex, -1);
	}

	// ボタン設定関数
	public void set(int px, int py, int sx, int sy, int tex1, int tex2) {
		init();

		m_ptPos.x = px;
		m_ptPos.y = py;
		m_rctSize.x = px;
		m_rctSize.y = py;
		m_rctSize.w = sx;
		m_rctSize.h = sy;
		m_nTexID = tex1;
		m_nTexIDhit = tex2;

		// A negative hit texture turns swapping off, so isHit(px,py) will not record a hit unless
		// setChange(true) is called later.
		m_bIsChange = tex2 >= 0;
		// ヒット判定用の座標を設定
		updateHitArea();
	}
	
	/**
	 * ボタン設定関数（Hit判定座標を個別に指定）
	 *
	 * @param px 画像の描画位置X
	 * @param py 画像の描画位置Y
	 * @param hx ボタンHit判定座標X
	 * @param hy ボタンHit判定座標Y
	 * @param sx ボタンのサイズ
	 * @param sy ボタンのサイズ
	 * @param tex1 画像の番号
	 * @param tex2 Hitした時の画像の番号
	 */
	public void set(int px, int py, int hx, int hy, int sx, int sy, int tex1,
			int tex2) {
		init();

		m_ptPos.x = px;
		m_ptPos.y = py;
		// The hit centre may differ from the draw position, and later moves keep the offset: draw
		// (10,10) with hit (15,20), then setPos(50,50), puts the hit centre at (55,60).
		m_rctSize.x = hx;
		m_rctSize.y = hy;
		m_rctSize.w = sx;
		m_rctSize.h = sy;
		m_nTexID = tex1;
		m_nTexIDhit = tex2;

		m_bIsChange = tex2 >= 0;
		// ヒット判定用の座標を設定
		updateHitArea();
	}


	// ヒット領域設定
	private void updateHitArea() {
		// Half sizes use >>1 and both edges are inclusive: width 41 at x=100 gives 80..120.
		m_nHitX1 = m_rctSize.x - (m_rctSize.w >> 1);
		m_nHitX2 = m_rctSize.x + (m_rctSize.w >> 1);
		m_nHitY1 = m_rctSize.y - (m_rctSize.h >> 1);
		m_nHitY2 = m_rctSize.y + (m_rctSize.h >> 1);
	}

	// ボタン状態を返す
	public boolean isEnable() {
		return m_bEnable;
	}

	// ヒットしているかどうかを調べる
	public boolean isHit() {
		return m_bIsHit;
	}

	// ボタンを可能にするかどうかを設定
	public void setEnable(boolean flg) {
		m_bEnable = flg;
	}

	// ボタンを変えるかどうか
	public boolean isChange() {
		return m_bIsChange;
	}

	// ボタンを変えるかを設定
	public void setChange(boolean flg) {
		m_bIsChange = flg;
	}

	// ボタンのX座標を返す
	public int getX() {
		return m_ptPos.x;
	}

	// ボタンのY座標を返す
	public int getY() {
		return m_ptPos.y;
	}

	// ボタン位置設定
	public void setPos(int pX, int pY) {
		m_rctSize.x += pX - m_ptPos.x;		// Hit判定も同じだけ動かす
		m_rctSize.y += pY - m_ptPos.y;
		m_ptPos.x = pX;
		m_ptPos.y = pY;

		updateHitArea();	// ヒット判定座標を設定
	}

	// ボタンX座標設定
	public void setX(int pX) {
		m_rctSize.x += pX - m_ptPos.x;
		m_ptPos.x = pX;

		updateHitArea();	// ヒット判定座標を設定
	}
	
	// ボタンY座標設定
	public void setY(int pY) {
		m_rctSize.y += pY - m_ptPos.y;
		m_ptPos.y = pY;

		updateHitArea();	// ヒット判定座標を設定
	}
	
	// ボタンX座標加算
	public void addX(int addX) {
		m_ptPos.x += addX;
		m_rctSize.x += addX;

		updateHitArea();	// ヒット判定座標を設定
	}
	
	// ボタンY座標加算
	public void addY(int addY) {
		m_ptPos.y += addY;
		m_rctSize.y += addY;

		updateHitArea();	// ヒット判定座標を設定
	}

	// ボタンの画像を設定
	public void setTextureID(int tex1) {
		m_nTexID = tex1;
		// Drops the hit texture but leaves m_bIsChange as is; getTextureID then falls back to tex1
		// through its -1 check.
		m_nTexIDhit = -1;
	}

	// ボタンの画像を設定
	public void setTextureID(int tex1, int tex2) {
		m_nTexID = tex1;
		m_nTexIDhit = tex2;
	}

	// ボタンの画像を返す
	public int getTextureID() {
		return (m_bIsHit && (m_nTexIDhit != -1)) ? m_nTexIDhit : m_nTexID;
	}

	// Hit状態をクリア
	public void clearHit() {
		// Resets only the recorded state; the hit box is unchanged.
		m_bIsHit = false;
	}

	/**
	 * 有効範囲設定
	 * @param y1 有効範囲(上)
	 * @param y2 有効範囲(下)
	 */
	public void setCheckArea(int y1, int y2) {
		m_bCheckArea = true;
		m_areaTop = y1;
		m_areaBottom = y2;
	}
}
