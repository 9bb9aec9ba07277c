/*
 * Draws and hit-tests a row of footer menu buttons from one texture atlas, shared through the
 * get() singleton. Call initialize first: it builds one Item per ItemType and gives each its icon
 * rectangle. loadImage supplies the texture slot. setFooterType (re-run by setMember) picks which
 * items show, always ending with OPTION, and lays them out 4 or 5 across. Each frame, update
 * passes touch events through the visible items and draw renders them, while the static touch time
 * and block flag allow one press per second.
 */
package com.veldevo.mahjong;

import com.veldevo.BsSDK.BsCanvas;
import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;

import java.util.ArrayList;

class FooterView {
	
	// フッターの表示形態
	public enum FooterType
	{
		AVATAR(0),
		NOAVATAR(1),
		SMARTPASS_AVATAR(2),
		SMARTPASS_NOAVATAR(3),
		;
		
		private final int id;
		FooterType(final int id){
			this.id = id;
		}
		public int getInt(){
			return id;
		}
	}
	
	// フッターの選択肢の種類（順序注意）
	public enum ItemType
	{
		/**
		 * Each id is the index of that item in mMenuItems, and MAX sizes that array, so ids must
		 * run 0 to MAX-1 without gaps and MAX must stay last.
		 */
		REGIST(0),
		LOGIN(1),
		AVATAR(2),
		PROFILE(3),
		HOWTO(4),
		APPCATALOG(5),
		SITE(6),
		OPTION(7),
		SHOP(8),
		TAKEOVER(9),
		PRIZE(10),
		MAX(11),
		;
		
		private final int id;
		ItemType(final int id){
			this.id = id;
		}
		public int getInt(){
			return id;
		}
	}
	
	/**
	 * Indices into TextureInfo; each must equal the position of its rectangle in that array.
	 */
	static final int IMG_ID_MENU_BUTTON00= 0;
	static final int IMG_ID_MENU_BUTTON00_96= 1;
	static final int IMG_ID_MENU_BUTTON01= 2;
	static final int IMG_ID_MENU_BUTTON01_96= 3;
	static final int IMG_ID_MENU_ICON_AVA= 4;
	static final int IMG_ID_MENU_ICON_PLA= 5;
	static final int IMG_ID_MENU_ICON_APP= 6;
	static final int IMG_ID_MENU_ICON_SIT= 7;
	static final int IMG_ID_MENU_ICON_OPT= 8;
	static final int IMG_ID_MENU_ICON_REGIST= 9;
	static final int IMG_ID_MENU_ICON_LOGIN= 10;
	static final int IMG_ID_MENU_ICON_PROF= 11;
	static final int IMG_ID_MENU_ICON_TWITTER= 12;
	static final int IMG_ID_MENU_ICON_SHOP= 13;
	static final int IMG_ID_MENU_ICON_TAKEOVER= 14;
	static final int IMG_ID_MENU_ICON_PRIZE= 15;

	/**
	 * One footer button: an icon rectangle in the atlas, a centre position and press state.
	 * isSelected marks a press that began on it, and isFocus picks the pushed background while the
	 * finger is over it.
	 */
	class Item {
		ItemType type;
		boolean isSelected = false;
		boolean isFocus = false;
		int px = 0;
		int py = 0;
		/**
		 * While null the item is neither drawn nor hit, since draw and isContain both skip it.
		 */
		Rectangle rect = null;
		OnFooterClickListener listener = null;

		public Item(){ }
		
		public void draw(){
			// Background first, then the icon at the same centre; the background rectangles are
			// the layout-wide ones chosen by setFooterType.
			if (rect != null ){
				if (isFocus){
					mBsDrawEx.draw(px, py, mRectItemBGPush.x, mRectItemBGPush.y, mRectItemBGPush.w, mRectItemBGPush.h, ItemManager.ANCHOR_CENTER);
				}else{
					mBsDrawEx.draw(px, py, mRectItemBG.x, mRectItemBG.y, mRectItemBG.w, mRectItemBG.h, ItemManager.ANCHOR_CENTER);
				}
				mBsDrawEx.draw(px, py, rect.x, rect.y, rect.w, rect.h, ItemManager.ANCHOR_CENTER);
			}
		}

		public boolean isContain(int x, int y){
			boolean ret = false;
			if (rect != null){
				// The hit box is the icon's size centred on (px,py), edges inclusive: an 84x61
				// icon at (300,800) spans x 258..342 and y 770..831, since 61>>1 is 30. mRectTemp
				// is shared by all items, so its value only holds within this call.
				mRectTemp.set(px - (rect.w >> 1), py - (rect.h >> 1), rect.w, rect.h);
				if (x >= mRectTemp.x && x <= (mRectTemp.x + mRectTemp.w) && y >= mRectTemp.y  && y <= (mRectTemp.y + mRectTemp.h) ){
					ret = true;
				}
			}
			return ret;
		}

		public void doListener(){
			if (listener != null){
				listener.onClick();
			}
		}

		public void setType(ItemType type){
			this.type = type;
		}

		public void setRectangle(Rectangle rect){
			this.rect = rect;
		}

		public void setListener(OnFooterClickListener listener){
			this.listener = listener;
		}

		public void setPos(int x, int y){
			this.px = x;
			this.py = y;
		}

		public void setSelected(boolean select){
			this.isSelected = select;
		}

		public void setFocus(boolean focus){
			isFocus = focus;
		}

		public boolean isSelected(){
			return isSelected;
		}
	}

	/**
	 * Time in milliseconds of the last accepted press; update refuses a new press within 1000 ms
	 * of it.
	 */
	public static long lFooterTouchTime = 0;//!< メイン画面タッチ可能にする時間
	/**
	 * Set when update refuses a press; while set, update returns 1000 for every event until an up
	 * event clears it.
	 */
	public static boolean bTouchFlag = false;

	private static final FooterView self = new FooterView();

	private int mCenterX = 0;
	private int mCenterY = 0;
	private int mTextureId = -1;
	private Main.BsDrawEx mBsDrawEx = null;
	private FooterType mFooterType;
	private boolean mIsMember = false;
	/**
	 * Indexed by ItemType id; null until initialize, and setListener, setFooterType and
	 * setRectangle do nothing while it is null.
	 */
	private Item[] mMenuItems = null;
	/**
	 * The visible items in left-to-right order; update returns indices into this list, not
	 * ItemType ids.
	 */
	private ArrayList<Item> mMenuDrawItems = null;
	private Rectangle mRectItemBG = null;//!< フッターアイテムのベース画像の矩形
	private Rectangle mRectItemBGPush = null;//!< フッターアイテムのベース画像(hit時)の矩形
	private Rectangle mRectTemp = new Rectangle();

	public static FooterView get(){return self;}

	// 矩形
	Rectangle[] TextureInfo = {
	new Rectangle(1,1,120,61)	// IMG_ID_MENU_BUTTON00
	,new Rectangle(123,1,96,61)	// IMG_ID_MENU_BUTTON00_96
	,new Rectangle(221,1,120,61)	// IMG_ID_MENU_BUTTON01
	,new Rectangle(343,1,96,61)	// IMG_ID_MENU_BUTTON01_96
	,new Rectangle(1,64,84,61)	// IMG_ID_MENU_ICON_AVA
	,new Rectangle(87,64,84,61)	// IMG_ID_MENU_ICON_PLA
	,new Rectangle(173,64,84,61)	// IMG_ID_MENU_ICON_APP
	,new Rectangle(259,64,84,61)	// IMG_ID_MENU_ICON_SIT
	,new Rectangle(345,64,84,61)	// IMG_ID_MENU_ICON_OPT
	,new Rectangle(1,127,84,61)	// IMG_ID_MENU_ICON_REGIST
	,new Rectangle(87,127,84,61)	// IMG_ID_MENU_ICON_LOGIN
	,new Rectangle(173,127,84,61)	// IMG_ID_MENU_ICON_PROF
	,new Rectangle(259,127,84,61)	// IMG_ID_MENU_ICON_TWITTER
	,new Rectangle(345,127,84,61)	// IMG_ID_MENU_ICON_SHOP
	,new Rectangle(87,190,84,59)	// IMG_ID_MENU_ICON_TAKEOVER
	,new Rectangle(1,190,84,59)	// IMG_ID_MENU_ICON_PRIZE
		};


	FooterView(){ }

	public void initialize(int w, int h, Main.BsDrawEx bsDraw){
		// With a null bsDraw nothing is built, so every method that needs the items stays a no-op.
		if (bsDraw == null){
			if (BsLog.isEnable()){BsLog.warning("FooterView", "initialize failed.  bsDraw==null");}
		}else{
			mCenterX = w/2;
			mCenterY = h/2;
			mBsDrawEx = bsDraw;

			// One Item per ItemType below MAX, built before any rectangle or listener is attached.
			mMenuItems = new Item[ItemType.MAX.getInt()];
			for (int i=0; i < mMenuItems.length; i++){
				mMenuItems[i] = new Item();
			}
			mMenuDrawItems = new ArrayList<Item>();


			setRectangle(ItemType.AVATAR, TextureInfo[IMG_ID_MENU_ICON_AVA]);
			setRectangle(ItemType.HOWTO, TextureInfo[IMG_ID_MENU_ICON_PLA]);
			setRectangle(ItemType.APPCATALOG, TextureInfo[IMG_ID_MENU_ICON_APP]);
			setRectangle(ItemType.SITE, TextureInfo[IMG_ID_MENU_ICON_SIT]);
			setRectangle(ItemType.OPTION, TextureInfo[IMG_ID_MENU_ICON_OPT]);
			setRectangle(ItemType.REGIST, TextureInfo[IMG_ID_MENU_ICON_REGIST]);
			setRectangle(ItemType.LOGIN, TextureInfo[IMG_ID_MENU_ICON_LOGIN]);
			setRectangle(ItemType.PROFILE, TextureInfo[IMG_ID_MENU_ICON_PROF]);
			setRectangle(ItemType.SHOP, TextureInfo[IMG_ID_MENU_ICON_SHOP]);
			setRectangle(ItemType.TAKEOVER, TextureInfo[IMG_ID_MENU_ICON_TAKEOVER]);
			setRectangle(ItemType.PRIZE, TextureInfo[IMG_ID_MENU_ICON_PRIZE]);

			if (BsLog.isEnable()){BsLog.warning("FooterView", String.format("initialize success. mCenterX = %d mCenterY = %d", mCenterX, mCenterY));}
		}
	}

	/**
	 * Centres for four 120-wide buttons: -180, -60, 60, 180, so neighbours meet edge to edge
	 * around mCenterX.
	 */
	private static final int ItemOffsetPosX_4[] = {
		-120/2 *3,
		-120/2 *1,
		 120/2 *1,
		 120/2 *3,
	};
	/**
	 * Centres for five 96-wide buttons: -192, -96, 0, 96, 192.
	 */
	private static final int ItemOffsetPosX_5[] = {
		-96/2 *4,
		-96/2 *2,
		 96/2 *0,
		 96/2 *2,
		 96/2 *4,
	};
	/**
	 * Every button sits this many pixels below mCenterY.
	 */
	private static final int ItemOffsetPosY = 369;


	public boolean loadImage(final int resId, BsImage[] img, int textureId) {
		// Records textureId for draw, then loads only if that slot in img is still empty, so a
		// repeat call reuses the texture; returns false only when reading or creating the texture
		// throws.
		boolean ret = true;
		mTextureId = textureId;

		if (img[mTextureId] == null) {
			try {
				final byte[] data = BsFile.loadZipResource(resId);
				img[mTextureId] = BsImage.createCompressedTexture(data, 0, data.length);
			} catch (Exception e) {
				BsLog.warning("FooterView", "CreateFooterView Texture Error" + e);
				ret = false;
			}
		}
		return ret;
	}

	public void setListener(ItemType type, OnFooterClickListener listener){
		if (mMenuItems != null){
			Item item = mMenuItems[type.getInt()];
			if (item != null){
				item.setListener(listener);
			}
		}
	}

	public void setFooterType(FooterType type){
		if (mMenuItems != null){
			mFooterType = type;

			// The visible list is rebuilt from scratch on each call.
			mMenuDrawItems.clear();

			// Each branch leaves 3 or 4 items, so with OPTION appended the list holds 4 or 5, the
			// two sizes the offset tables cover; for example NOAVATAR for a member gives TAKEOVER,
			// APPCATALOG, SITE, OPTION in the 120-wide layout.
			switch (mFooterType){
				case AVATAR:
					if ( mIsMember ){
						mMenuDrawItems.add(mMenuItems[ItemType.AVATAR.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.SHOP.getInt()]);
					}else{
						mMenuDrawItems.add(mMenuItems[ItemType.REGIST.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.AVATAR.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.SHOP.getInt()]);
					}
					break;
				case NOAVATAR:
					if (mIsMember){
						mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
					}else{
						mMenuDrawItems.add(mMenuItems[ItemType.REGIST.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.LOGIN.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
						mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
					}
					break;
				case SMARTPASS_AVATAR:
					mMenuDrawItems.add(mMenuItems[ItemType.PROFILE.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.HOWTO.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
					break;
				case SMARTPASS_NOAVATAR:
					mMenuDrawItems.add(mMenuItems[ItemType.HOWTO.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
			}
			mMenuDrawItems.add(mMenuItems[ItemType.OPTION.getInt()]);

			// アイテムの位置、テクスチャ座標を設定する
			int[] xList;
			// The item count picks both the spacing and the background width, so the button width
			// matches the spacing.
			if (mMenuDrawItems.size() == 4){
				xList = ItemOffsetPosX_4;
				mRectItemBG = TextureInfo[IMG_ID_MENU_BUTTON00];
				mRectItemBGPush = TextureInfo[IMG_ID_MENU_BUTTON01];
			}else{
				xList = ItemOffsetPosX_5;
				mRectItemBG = TextureInfo[IMG_ID_MENU_BUTTON00_96];
				mRectItemBGPush = TextureInfo[IMG_ID_MENU_BUTTON01_96];
			}
			int cnt = 0;
			for (Item item : mMenuDrawItems){
				if (item != null){
					item.setPos(mCenterX + xList[cnt], mCenterY + ItemOffsetPosY);
					cnt++;
				}
			}


		}
	}

	/**
	 * Re-lays out only on a real change, reusing the current footer type.
	 */
	public void setMember(boolean isMember){
		if (mIsMember != isMember){
			mIsMember = isMember;
			setFooterType(mFooterType);
		}
	}

	public int update(int touchX, int touchY, int touchPhase){
		// Returns -1 when nothing was clicked, the list index of an item released over after a
		// press on it, or 1000 while presses are blocked.
		int ret = -1;

		if (mMenuDrawItems == null){
			return ret;
		}

		// ブロック中の場合は即座に帰る
		if(bTouchFlag)
		{
			ret = 1000;
			// タッチが離れた場合はタッチの状態を解除
			if( BsTouchSynchronizer.isUpEvent(touchPhase) ) bTouchFlag = false;
			return ret;
		}

		int size = mMenuDrawItems.size();
		for (int i=0; i < size; i++){
			Item item = mMenuDrawItems.get(i);
			if (item == null) continue;

			// A press only selects; the listener waits for the matching release, so sliding off
			// and releasing cancels.
			if (BsTouchSynchronizer.isDownEvent(touchPhase)){
				if (item.isContain(touchX, touchY)){
					// 前回のタッチから 1 秒経過していない場合はブロック
					if( lFooterTouchTime >= System.currentTimeMillis() - 1000 )
					{
						// Blocked example: last press at 5000 ms and now 5600 gives 5000 >= 4600;
						// at 6100 the test fails and the press is accepted.
						ret = 1000;
						bTouchFlag = true;
						return ret;
					}

					item.setSelected(true);
					item.setFocus(true);
					// Only an accepted press updates the time, so refused presses do not extend
					// the block.
					lFooterTouchTime = System.currentTimeMillis();
				}
			}else if (BsTouchSynchronizer.isUpEvent(touchPhase)){
				// Each item visited loses focus on release; when a click fires, unselectedAll
				// clears the items the loop did not reach.
				item.setFocus(false);
				if (item.isSelected() && item.isContain(touchX, touchY)){
					// The listener runs before state is cleared, and the loop stops, so one
					// release fires at most one item.
					item.doListener();
					unselectedAll();
					ret = i;
					break;
				}
				// Released off the item: the press is dropped.
				item.setSelected(false);
			}else if (BsTouchSynchronizer.isMoveEvent(touchPhase)){
				if (item.isSelected()){
					// Focus follows the finger, so the pushed background shows only while a held
					// item is under it.
					item.setFocus(item.isContain(touchX, touchY));
				}
			}
		}

		return ret;
	}

	public void draw(){
		// Needs initialize and loadImage first; otherwise it only logs.
		if (mMenuDrawItems != null && mBsDrawEx != null && mTextureId != -1){
			// All items draw from this one texture, queued between setTexture and render.
			mBsDrawEx.setTexture(mTextureId, 512.0F);
			for (Item item : mMenuDrawItems){
				if (item != null){
					item.draw();
				}
			}
			mBsDrawEx.render(BsCanvas.getGL());
			mBsDrawEx.clear();
		}else{
			if (BsLog.isEnable()){BsLog.warning("FooterView", "draw() mMenuDrawItems==null || mBsDrawEx==null || mTextureId==-1 ");}
		}
	}

	private void setRectangle(ItemType type, Rectangle rect){
		// A no-op before initialize or for a null rectangle.
		if (mMenuItems != null && rect != null){
			Item item = mMenuItems[type.getInt()];
			if (item != null){
				item.setRectangle(rect);
			}
		}
	}

	private void unselectedAll(){
		// Clears press and focus on every visible item after a click so the next press starts
		// clean.
		for (Item item : mMenuDrawItems){
			if (item != null){
				item.setFocus(false);
				item.setSelected(false);
			}
		}
	}
}
