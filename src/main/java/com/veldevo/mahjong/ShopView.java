/*
 * Runs a shop dialog as one shared instance: it fetches the shop list from a server, lays the coin
 * entries out in a scrolling column, draws them clipped to the dialog and starts a consumable
 * billing purchase when a buy button is tapped. connect() walks the State machine (send the
 * request, poll BsHttp, parse the reply into shopItemList), and taskShop walks the TaskState
 * machine (fade in, fade out, wait for touches, exit fade) while draw() renders according to the
 * same state. connect() needs a UID from setUserParam, and taskShopInit needs initialize and
 * setDrawParam to have run, since it reads the background rectangle and renders each entry's text
 * into the shared image. Touch handling, layout and drawing share the scroll offset, the clip area
 * that drawShopDialog sets and each button's last drawn position.
 */
package com.veldevo.mahjong;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;
import com.veldevo.googleplay.billing.data.BillingReceipt;
import com.veldevo.googleplay.billing.listener.BillingResultListener;
import com.veldevo.googleplay.billing.manager.BillingManager;
import com.veldevo.googleplay.billing.manager.PurchaseType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopView
{
	public static final String TAG = "ItemShopView";

	//定義
	public static final int ITEMBOX_ORIGIN_X = 0;
	/**
	 * Vertical spacing in pixels between consecutive shop entries; taskShopInit steps each entry
	 * down by this much and also uses it for the scroll limit.
	 */
	public static final int ITEMBOX_OFFSET_Y = +143;
	/**
	 * Offset of the first entry's center from the screen center; with a 1280 px tall window it
	 * lands at 640 - 215 = 425.
	 */
	public static final int ITEMBOX_ORIGIN_Y = -215;

	//画像リスト
	public static final int ORIGIN_X = 0;
	public static final int ORIGIN_Y = 0;
	/**
	 * Indexes into ItemTextureInfo, whose rectangles are listed in this same order, so reordering
	 * that array means renumbering these.
	 */
	static final int IMG_ID_BACK = 0;
	static final int IMG_ID_COIN_ICON = 1;
	static final int IMG_ID_TOPIC_SHOP = 2;
	static final int IMG_ID_BUY_BUTTON = 3;
	static final int IMG_ID_SEPARATE = 4;
	static final int IMG_ID_TEXT_BASE = 5;
	static final int IMG_ID_INFORMATION = 6;

	// ユニーク
	private static final ShopView self = new ShopView();

	/**
	 * Returns the one instance created at class load; Item's buy listener reaches consumableStart
	 * through it.
	 */
	public static ShopView get()
	{
		return ShopView.self;
	}

	// 変数
	private Handler mHandler = null;	// ハンドラ
	/**
	 * Drawing helper used for every blit; it stays null if initialize received null, so the draw
	 * paths need initialize to have succeeded.
	 */
	private Main.BsDrawEx mBsDrawEx = null;

	private int mTexId;			// ダイアログテクスチャID
	private int mAppId;		//アプリケーションID
	private int mCarrier;	//キャリア
	private String mUid;	//UID

	private int windowX;		//ウィンドウサイズＸ
	private int windowY;		//ウィンドウサイズＹ

	/**
	 * Gate for taskShopInit: connect() clears it when the fetch ends in Error, and a later
	 * successful fetch sets it again.
	 */
	private boolean isEnable = true;
	/**
	 * Returned by taskShop; true from taskShopInit until the exit fade reaches FINISH.
	 */
	private boolean isActive = false;

	private String mShopItemGetUrl = null;
	private String mShopItemUseUrl = null;
	private String mShopItemPurchaseUrl = null;

	private Rectangle baseImg;		//背景イメージ
	private Rectangle titleImg ;	//タイトルイメージ

	/**
	 * Scratch rectangle reused by the seven-argument cropDraw, so each call overwrites the values
	 * of the previous one.
	 */
	private Rectangle mRectTemp = new Rectangle();

	/**
	 * Y of the last press, used to tell a tap from a drag.
	 */
	private int mTouchPosY;

	/**
	 * Current scroll in pixels: 0 at the top, negative as the list is dragged up, kept between
	 * -mScrollLimitY and 0.
	 */
	private int mScrollOffsetY = 0;		//スクロールオフセットＹ
	private int mScrollLimitY = 0;		//スクロールMax
	/**
	 * Y where the current drag was last applied, or -1 when the press started outside the dialog
	 * or the finger was released.
	 */
	private int mScrollTouchY;

	/**
	 * Dialog bounds set by drawShopDialog each frame: x is the center X and y the top edge.
	 * cropDraw clips against its vertical span.
	 */
	private Rectangle mRectArea = new Rectangle();
	/**
	 * Overlay alpha from 0 to 1, stepped by taskShop and read through getFadeAlpha.
	 */
	private float mFadeRectAlpha = 0;	// 領域の透明度
	/**
	 * Next free row in the texture column at x = 512 where item text is rendered; each item
	 * advances it by the heights of the lines it writes.
	 */
	private int imgTextPosY = 1;	//テキストイメージ管理変数


	/**
	 * Connection state driven by connect(); mOldState keeps the previous value.
	 */
	State mState;
	State mOldState;

	BsImage[] mImage = null;

	/**
	 * Display state driven by taskShop and checked by draw().
	 */
	TaskState mTaskState = TaskState.UNKNOWN;
	TaskState mTaskOldState = TaskState.UNKNOWN;

	/**
	 * Entries filled by getConnect from the server response; layout, touch handling and drawing
	 * all iterate it in this order.
	 */
	List<Item> shopItemList = new ArrayList<Item>();

	//status
	enum State
	{
		/**
		 * connect() acts on getInit, getConnect, Finish and Error; any other value makes it return
		 * false without doing anything.
		 */
		UNKNOWN(0),
		getInit(1),
		getConnect(2),

		Error(99),
		Finish(999);

		final int id;

		State(int id)
		{
			this.id = id;
		}

		int getId()
		{
			return this.id;
		}
	}

	/**
	 * Display lifecycle: FADEIN and FADEOUT ramp the alpha up and then down, WAIT handles touches,
	 * EXITFADEOUT ramps it up again and FINISH ends the shop. INIT, PROC and Error fall to
	 * taskShop's default case and change nothing.
	 */
	enum TaskState
	{
		UNKNOWN(0),
		INIT(1),
		FADEOUT(2),
		FADEIN(3),
		WAIT(4),
		PROC(5),
		EXITFADEOUT(6),

		Error(99),
		FINISH(999);

		final int id;

		TaskState(int id)
		{
			this.id = id;
		}

		int getId()
		{
			return this.id;
		}
	}

	// Billing（購入）リスナ（リストア）
	private BillingResultListener restoreListener = new BillingResultListener()
	{

		// Reports the outcome of a restore, started from an onNeedRestore dialog, as a message
		// dialog.
		@Override public void onCompleted(BillingReceipt receipt)
		{
			// 購入が無事終わった場合、ここに来ます。
			ItemManager.get().showMessageDialog("アイテムを購入が完了しました。");
		}

		@Override public void onFailed()
		{
			// 購入が失敗した場合、ここに来ます
			ItemManager.get().showMessageDialog("アイテムを購入に失敗しました");
		}

		@Override public void onCanceled()
		{
			// 購入をキャンセルした場合、ここに来ます
			ItemManager.get().showMessageDialog("アイテムの購入をキャンセルしました");
		}

		// Offers another restore: the dialog button requests it again with this same listener, so
		// a restore that still needs restoring comes back through the dialog.
		@Override public void onNeedRestore()
		{
			ItemManager.get().showMessageDialog("アイテムの購入が未完了のデータがあります。", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					BillingManager.get().requestRestoreTransaction(mShopItemPurchaseUrl, restoreListener);
				}
			});
		}

	};

	//初期化
	public void initialize(Activity activity, Handler handler, Main.BsDrawEx bsDraw, int appId, String shopGetUrl, String shopUseUrl, String shopPurchaseUrl)
	{
		// The handler is stored even when bsDraw is null, so consumableStart can still post; the
		// URLs, app id and images are not set in that case.
		mHandler = handler;
		if(bsDraw == null)
		{
			BsLog.warning(TAG, "initialize failed.  bsDraw==null");
		}
		else
		{
			mBsDrawEx = bsDraw;
			mShopItemGetUrl = shopGetUrl;
			mShopItemUseUrl = shopUseUrl;
			mShopItemPurchaseUrl = shopPurchaseUrl;
			this.mAppId = appId;

			// Background and title rectangles are fixed here; taskShopInit and update read
			// baseImg.h, so they need initialize to have succeeded.
			baseImg = ItemTextureInfo[IMG_ID_BACK];
			titleImg = ItemTextureInfo[IMG_ID_TOPIC_SHOP];
			// Puts the connection machine back at getInit so the next connect() call fetches the
			// list.
			reset();
		}
	}

	/**
	 *  消費アイテムを開始します。
	 *  @param consumableItem 購入したいアイテムコード（productを指定します）
	 */
	public void consumableStart(String consumableItem)
	{
		BsLog.warning(TAG, "call consumableStart Itemcode = " + consumableItem);

		// Registers the UID, carrier, app id and purchase URL with BillingManager before the
		// purchase request posted below.
		BillingManager.get().setConsumableUserInfo(BsTableGamesAuth3.get().getUID(), BsTableGamesAuth3.get().getCarrierID(),mAppId,mShopItemPurchaseUrl);

		// 購入処理はHandler経由で呼び出す
		mHandler.post(new Runnable()
		{

			// Runs on the thread of the handler given to initialize; the UID is read again at that
			// moment instead of being captured.
			@Override public synchronized void run()
			{
				callConsumable(consumableItem, BsTableGamesAuth3.get().getUID());
			}
		});

	}

	/**
	 *  消費アイテムの購入クエリを行います。
	 *  @param cosumableItem 購入したいアイテムコード（productを指定します）
	 */
	private void callConsumable(String cosumableItem, String uid)
	{
		// Starts a consumable purchase for the product code; the listener turns each billing
		// outcome into a message dialog.
		BillingManager.get().requestBuy(PurchaseType.Consumable, cosumableItem, new BillingResultListener()
		{
			@Override public void onCompleted(BillingReceipt receipt)
			{
				// 購入が無事終わった場合、ここに来ます。
				if(receipt != null)
				{
					BsLog.info(TAG, "ConsumableSample::BillingManager onCompleted() receipt="+ receipt.toString());
				}
				// After a purchase, BillingManager holds a JSON reply; its user_item array, when
				// present, updates the user's item counts.
				String message = BillingManager.get().getConsumableMessage();
				BsLog.info(TAG, "ConsumableSample::BillingManager onCompleted() message="+ message);
				if(message != null)
				{
					try
					{  //JSON形式をパースしてユーザーアイテム数を設定する
						// A JSON error is only logged; the success dialog below is still shown,
						// just as it is when message is null.
						JSONObject json = new JSONObject(message);
						if(json.has("user_item"))
						{
							JSONArray items = json.getJSONArray("user_item");
							ItemManager.get().setUserItemNum(items);
						}
					}
					catch(JSONException e)
					{
						BsLog.info(TAG, "ConsumableSample::BillingManager SetUserItemFaild message=" + e);
					}
				}

				ItemManager.get().showMessageDialog("アイテムを購入しました");
			}

			@Override public void onFailed()
			{
				// 購入が失敗した場合、ここに来ます
				BsLog.error(TAG, "ConsumableSample::BillingManager onFailed()");
				ItemManager.get().showMessageDialog("アイテムを購入に失敗しました");
			}

			@Override public void onCanceled()
			{
				// 購入をキャンセルした場合、ここに来ます
				BsLog.error(TAG, "ConsumableSample::BillingManager onCanceled()");
				ItemManager.get().showMessageDialog("アイテムを購入をキャンセルしました");
			}

			/**
			 *  購入未完了の場合、ここが呼ばれます。
			 */
			@Override public void onNeedRestore()
			{
				// Billing未完了の処理があります
				BsLog.error(TAG, "ConsumableSample::BillingManager onNeedRestore()");
				ItemManager.get().showMessageDialog("アイテムの購入が未完了のデータがあります。", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Same restore path as restoreListener.onNeedRestore, with the shared
						// restoreListener receiving the result.
						BillingManager.get().requestRestoreTransaction(mShopItemPurchaseUrl, restoreListener);

					}
				});
			}

		}, uid);
	}

	//ユーザID,キャリアセット
	public boolean setUserParam(int mCarrier, String mUid)
	{
		// Rejects a null UID or a carrier of 0 and keeps the previous values; the parameters
		// shadow the fields, hence the this prefixes.
		boolean ret = false;

		if(mUid ==null || mCarrier == 0)
		{
			BsLog.warning(TAG, "setUserParam failed");
		}
		else
		{
			this.mUid = mUid;
			this.mCarrier = mCarrier;
			ret = true;

			BsLog.warning(TAG, "setUserParam success car = " + mCarrier + " uid = " + mUid);
		}
		return ret;
	}

	/**
	 * Window size feeds getDrawCenterX/Y, and image[texId] is the image createItemInfoText renders
	 * text into, so this must run before taskShopInit.
	 */
	public void setDrawParam(int texId, int windowX, int windowY,BsImage image[])
	{
		this.mTexId = texId;
		this.windowX = windowX;
		this.windowY = windowY;
		this.mImage = image;

		BsLog.warning(TAG, "setUserParam success texID = " + this.mTexId);
	}

	/**
	 * Task 準備
	 */
	public boolean taskShopInit()
	{
		boolean ret = false;

		// Does nothing and returns false after a failed fetch, because connect() cleared isEnable.
		if( isEnable )
		{
			setTaskState(TaskState.FADEIN);
			mFadeRectAlpha = 0;
			isActive = true;

			// Entries are laid out from the screen center: with a 720 by 1280 window the first
			// sits at (360, 425), the next at (360, 568), and so on, 143 px apart.
			int imgX = getDrawCenterX(ITEMBOX_ORIGIN_X);
			int imgY = getDrawCenterY(ITEMBOX_ORIGIN_Y);

			// Restarts text packing at row 1, so every open re-renders each entry's text into the
			// same texture rows.
			imgTextPosY = 1;
			//Itemリストセット
			for(Item item : shopItemList)
			{
				// Each call builds the entry's buttons and text again; Item.draw uses the first
				// two buttons in its list.
				item.createItemBox( imgX, imgY );
				imgY = imgY + ITEMBOX_OFFSET_Y;
			}

			//スクロールリミット計算
			mScrollOffsetY = 0;
			// Scroll range is the total entry height minus the visible height of 600 - 40 = 560
			// px: 5 entries give 715 - 560 = 155, while 3 entries give -131, which is clamped to 0
			// below.
			mScrollLimitY = shopItemList.size() * ITEMBOX_OFFSET_Y - (baseImg.h  - 40);
			// 枠内に収まる場合はスクロールしない
			if(mScrollLimitY < 0)
			{
				mScrollLimitY = 0;
			}

			BsLog.warning(TAG, "TaskShopInit success  go to FADE state");

			ret = true;
		}

		return ret;
	}

	/**
	 * Task メイン
	 */
	public boolean taskShop(int touchX, int touchY, int touchEvent)
	{
		// Called once per frame; each case advances at most one step.
		switch( mTaskState )
		{
			case UNKNOWN:
				isActive = false;
				break;

			// The alpha rises by 0.05 per frame, so it takes about 20 frames to reach 1.
			case FADEIN:
				if(mFadeRectAlpha < 1)
				{
					mFadeRectAlpha = (float)(mFadeRectAlpha + 0.05);
				}
				else
				{
					// At full alpha the dialog starts being drawn (draw() skips FADEIN) while the
					// alpha falls back toward 0.
					setTaskState(TaskState.FADEOUT);
				}
				break;

			case FADEOUT:
				if(mFadeRectAlpha > 0)
				{
					mFadeRectAlpha = (float)(mFadeRectAlpha - 0.05);
				}
				else
				{
					mFadeRectAlpha = 0;
					// The last subtraction can leave the alpha slightly below zero, so it is reset
					// before WAIT.
					setTaskState(TaskState.WAIT);
				}
				break;

			// Only this state reacts to touches.
			case WAIT:
				update(touchX, touchY, touchEvent);
				break;

			// update enters this state when a press lands above or below the dialog; the alpha
			// ramps up again before FINISH.
			case EXITFADEOUT:
				if(mFadeRectAlpha < 1)
				{
					mFadeRectAlpha = (float)(mFadeRectAlpha + 0.05);
				}
				else
				{
					setTaskState(TaskState.FINISH);
				}
				break;

			case FINISH:
				isActive = false;
				break;

			// INIT, PROC and Error change nothing here, so isActive keeps its value.
			default:
				break;
		}

		//アイテムショップ表示 or 非表示を返す
		return isActive;
	}

	/**
	 * Handles one touch event per frame while in WAIT. selectedIndex is never changed, so the
	 * result is always -1.
	 */
	private int update(int touchX, int touchY, int touchEvent)
	{
		int selectedIndex = -1;

		if(shopItemList != null)
		{
			if( BsTouchSynchronizer.isDownEvent(touchEvent) )
			{
				BsLog.info(TAG, "touchDownEvent:" + touchEvent + ":" + touchX + ":" + touchY);

				// Starting point for the 5 px drag test on later move events.
				mTouchPosY = touchY;

				for(Item item : shopItemList)
				{
					// Marks any button under the press; doButtonListener fires it on release only
					// if the finger is still inside it.
					item.setButtonSelected(touchX,touchY);
				}

				// Only the vertical span of the background is tested, the center ± h/2 (± 300 px),
				// so a press beside the dialog at the same height still counts as inside.
				if(getDrawCenterY(ORIGIN_Y) - baseImg.h/2 < touchY && touchY < getDrawCenterY(ORIGIN_Y) + baseImg.h/2)
				{
					BsLog.info(TAG, "touchDownEvent:ScrollStart:" + touchEvent + ":" + getDrawCenterY(ITEMBOX_ORIGIN_Y) + "<" + touchY + ":" + (getDrawCenterY(ITEMBOX_ORIGIN_Y) + baseImg.h));
					mScrollTouchY = touchY;
				}
				else
				{
					mScrollTouchY = -1;
					// A press above or below the dialog closes the shop.
					setTaskState(TaskState.EXITFADEOUT);
				}

			}
			else if( BsTouchSynchronizer.isUpEvent(touchEvent) )
			{
				BsLog.info(TAG, "touchUpEvent:" + touchEvent + ":" + touchX + ":" + touchY);

				for(Item item : shopItemList)
				{
					// Buttons stay selected after release; only a drag of more than 5 px clears
					// them.
					item.doButtonListener(touchX,touchY);
				}
				// Ends the drag so further moves do not scroll.
				mScrollTouchY = -1;
			}
			else if( BsTouchSynchronizer.isMoveEvent(touchEvent) )
			{
				BsLog.info(TAG, "touchMoveEvent:" + touchEvent + ":" + touchX + ":" + touchY);

				//ボタンのイベント解除
				// Moving more than 5 px vertically turns a press into a drag, so no button fires
				// on release.
				if(Math.abs(touchY - mTouchPosY) > 5)
				{
					for(Item item : shopItemList)
					{
						item.clearButtonSelected();
					}
				}

				if(mScrollTouchY >= 0)
				{
					// Distance since the last applied position, not since the press.
					int slideY = touchY - mScrollTouchY;
					BsLog.info(TAG, "touchScroll:touchY=" + mScrollTouchY + ": add=" + slideY + ": scrollY=" + mScrollOffsetY);

					// Moves of 2 px or less are ignored, and because mScrollTouchY is not updated
					// they add up until they exceed the threshold.
					if( Math.abs(slideY) > 2 )
					{
						// Clamped to the range -mScrollLimitY to 0: with a limit of 155 and an
						// offset of -150, a 20 px upward drag gives -170, which is clamped to
						// -155.
						mScrollOffsetY += slideY;
						if(mScrollOffsetY > 0)
						{
							mScrollOffsetY = 0;
						}
						else if(mScrollOffsetY < -mScrollLimitY)
						{
							mScrollOffsetY = -mScrollLimitY;
						}
						mScrollTouchY = touchY;
					}
				}
			}
		}
		return selectedIndex;

	}

	//	描画
	public void draw()
	{
		// The dialog is not drawn during FADEIN, only once the alpha starts falling, while waiting
		// and during the exit fade.
		switch(mTaskState)
		{
			case FADEOUT:
			case WAIT:
			case EXITFADEOUT:
				drawShopDialog();
				break;

			default:
				break;
		}
	}

	//	ダイアログ描画
	private void drawShopDialog()
	{
		// Binds the shop texture before every blit below; all rectangles here are source
		// coordinates in it.
		mBsDrawEx.setTexture(mTexId, 1024f);

		int drawX = getDrawCenterX(ORIGIN_X);
		int drawY = getDrawCenterY(ORIGIN_Y);

		//背景フォントベース
		mBsDrawEx.draw(drawX, drawY, baseImg.x, baseImg.y, baseImg.w, baseImg.h, ItemManager.ANCHOR_CENTER);
		//タイトル
		mBsDrawEx.draw(drawX, drawY - 345, titleImg.x, titleImg.y, titleImg.w, titleImg.h, ItemManager.ANCHOR_CENTER);

		// Records the clip area before the entries draw, because cropDraw reads mRectArea; with a
		// 1280 px window its top edge is 640 - 300 = 340.
		mRectArea.set(drawX,drawY-baseImg.h/2,baseImg.w, baseImg.h);

		// Each entry draws itself at its own position plus the scroll offset, clipped by cropDraw.
		for(Item item : shopItemList)
		{
			item.draw();
		}
	}

	public void clearFadeAlpha()
	{
		mFadeRectAlpha = 0;
	}

	//描画
	public float getFadeAlpha()
	{
		return mFadeRectAlpha;
	}

	/**
	 * Turns an offset from the screen center into a screen X; windowX/2 uses integer division.
	 */
	private int getDrawCenterX(int px)
	{
		return windowX/2 + px;
	}

	private int getDrawCenterY(int py)
	{
		return windowY/2 + py;
	}

	//-------------------------------------------------------
	//	状態遷移
	//-------------------------------------------------------
	//taskState セット
	public void setTaskState(TaskState taskState)
	{
		this.mTaskOldState = this.mTaskState;
		this.mTaskState = taskState;
		BsLog.warning(TAG, "setState state = " + taskState.toString());
	}

	/**
	 * Wraps a texture region in the shared mRectTemp and draws it clipped; buttons and text use
	 * this overload.
	 */
	public void cropDraw(int x, int y, int u, int v, int w, int h, int anchor)
	{
		mRectTemp.set(u, v, w, h);
		cropDraw(x, y, mRectTemp, anchor);
	}

	/**
	 * Draws img so that only the part between 10 px below the top of mRectArea and 20 px above its
	 * bottom shows. Only one side is trimmed per call: the top if it overlaps, otherwise the
	 * bottom.
	 */
	public void cropDraw(int x, int y, Rectangle img, int anchor)
	{
		//上下の文字は表示しない
		int upPos = y - (img.h >> 1);
		// upPos and downPos treat y as the vertical center of the image, whatever the anchor.
		int downPos = y + (img.h >> 1);

		// Regions that the crop below would wholly remove are skipped.
		if(mRectArea.y + 10 - upPos >= img.h || downPos - (mRectArea.y + mRectArea.h) + 20 >= img.h)
		{
			return;
		}

		// Converts the anchored position to its upper-left corner so the trimmed draw can use
		// ANCHOR_UPPER_LEFT.
		int newX = ItemManager.get().getLeftX( x, img.w, anchor );
		int newY = ItemManager.get().getUpperY( y, img.h, anchor );

		// Pixels of the image that lie above and below the visible band. With the band from 350 to
		// 920, a 100 px icon centered at 380 has upPos 330, so upCrop is 20 and the icon is drawn
		// 20 px lower with 80 px of its height.
		int upCrop = mRectArea.y + 10 - upPos;
		int downCrop = downPos - ( mRectArea.y + mRectArea.h ) + 20;

		if(upCrop > 0)
		{
			mBsDrawEx.draw(newX, newY + upCrop, img.x, img.y + upCrop, img.w, img.h - upCrop, ItemManager.ANCHOR_UPPER_LEFT);
		}
		else if(downCrop > 0)
		{
			mBsDrawEx.draw(newX, newY, img.x, img.y, img.w, img.h - downCrop, ItemManager.ANCHOR_UPPER_LEFT);
		}
		else
		{
			mBsDrawEx.draw(newX, newY, img.x, img.y, img.w, img.h, ItemManager.ANCHOR_UPPER_LEFT);
		}

	}

	/**
	 *   接続状態を管理する。
	 *   @return 終了時にtrueを返す。
	 */
	public boolean connect()
	{
		// Call repeatedly until it returns true; each call does one step of the fetch.
		switch(mState)
		{
			case getInit:
				//初期化
				getConnectInit();
				break;

			case getConnect:
				getConnect();
				break;

			case Finish:
				return true;

			case Error:
				// Disables the shop, so taskShopInit refuses to open it until a later fetch
				// succeeds.
				isEnable = false;
				return true;

			default:
				break;
		}

		return false;
	}

	private void getConnectInit()
	{
		// Without a UID from setUserParam, the fetch fails at once.
		if(mUid != null)
		{
			JSONObject root = new JSONObject();

			try
			{
				root.put("uid", mUid);
				root.put("app_id", mAppId);
				root.put("carrier", mCarrier);

				// The request body is json= followed by the URL-encoded object; URLEncoder.encode
				// without a charset uses the platform default.
				String dst = URLEncoder.encode(root.toString());
				dst = "json=" + dst;
				// getConnect stops the progress dialog when the request finishes, whether it
				// succeeded or failed.
				ItemManager.get().startProgressDialog();
				BsHttp.get().connect(mShopItemGetUrl, dst);
				BsLog.warning(TAG, "getConnect() dst = " + dst);

				// From here on, each connect() call polls BsHttp's state in getConnect.
				setState(State.getConnect);

			}
			catch(Exception e)
			{
				setState(State.Error);
			}
		}
		else
		{
			setState(State.Error);
		}
	}

	private void getConnect()
	{
		switch(BsHttp.get().getState())
		{
			// 2 is the failure (NG) and 4 the timeout state. Any other state keeps polling.
			case 1:
			{
				BsLog.warning(TAG, "Connect OK");
				ItemManager.get().stopProgressDialog();
				BsHttp.get().cancel();
				String retStr = BsHttp.get().getString();
				BsLog.warning(TAG, "retStr = " + retStr);

				try
				{
					JSONObject result = new JSONObject(retStr);

					// A ret of 1 means the list is usable; any other value, or a missing field,
					// ends in Error.
					if(result.getInt("ret") == 1)
					{
						JSONArray items = result.getJSONArray("shops");
						// The old list is replaced, so a refetch does not duplicate entries.
						shopItemList.clear();

						for(int i = 0; i < items.length(); i++)
						{
							JSONObject item = items.getJSONObject(i);
							int itemId = item.getInt("item_id");

							// Only entries whose item_id matches the coin type are kept; the
							// others are skipped without a log line.
							if(itemId == PurchaseItemType.COIN.getId())
							{
								// Strings arrive URL-encoded and are decoded with the platform
								// default charset.
								String name = URLDecoder.decode(item.getString("name"));
								String des = URLDecoder.decode(item.getString("descript"));
								String productCode = URLDecoder.decode(item.getString("product_code"));
								int billingType = item.getInt("billing_type");
								int billingId = item.getInt("billing_id");
								int sortId = item.getInt("sort_id");
								int price = item.getInt("price");
								Item tempItem = new Item();

								tempItem.setInfo(PurchaseItemType.COIN, name, des, productCode, billingType, billingId,price, sortId);

								shopItemList.add(tempItem);

								BsLog.warning(TAG, "getConnect() set ShopItemInfo Succes ");
							}
						}
						isEnable = true;	// a list came in: the shop opens again after an earlier failed fetch
						setState(State.Finish);
					}
					else
					{
						// Error is set before title and message are read, so if those keys are
						// missing, the catch below sets Error again and only the log differs.
						setState(State.Error);
						String title = URLDecoder.decode(result.getString("title"));
						String message = URLDecoder.decode(result.getString("message"));

						BsLog.warning(TAG, "getConnect() set ShopItemInfo Faild! "  + title + " " + message);
					}

				}
				catch(Exception e)
				{
					BsLog.warning(TAG, "getConnect() receive JsonObject create error e=" + e);
					setState(State.Error);
				}

				break;
			}
			// On failure or timeout, the progress dialog is closed and the fetch ends in Error.
			case 2:

			case 4:
			{
				BsLog.warning(TAG, "taskConnect() BsHttp.NG || BsHttp.TIMEOUT");
				BsLog.warning(TAG, "ResponseCode=" + BsHttp.get().getResponseCode() + "::" + BsHttp.get().getError());
				ItemManager.get().stopProgressDialog();

				setState(State.Error);
			}
			break;
			default:
				break;
		}
	}

	//-------------------------------------------------------
	//	接続状態制御
	//-------------------------------------------------------

	// 接続ステータス切り替え
	private void setState(State state)
	{
		mOldState = mState;
		mState = state;
		BsLog.warning(TAG, "setState state = " + state.toString());
	}

	/**
	 *   status(getInit)
	 */
	public void reset()
	{
		// Also called from initialize; after Finish or Error, calling this lets connect() fetch
		// again.
		mState = State.getInit;
		mOldState = State.UNKNOWN;
	}

	//-------------------------------------------------------
	//	boxクラス
	//-------------------------------------------------------
	class Button
	{
		/**
		 * Center of the button as last drawn; isContain tests against it, so hit tests follow the
		 * scroll and use (0, 0) before the first draw.
		 */
		int px;
		int py;

		/**
		 * Source rectangle in the texture; a button with a null rect is neither drawn nor hit.
		 */
		Rectangle rect = null;
		Rectangle mRectTemp = new Rectangle();
		OnShopButtonClickListener listener;
		boolean isSelected;

		public Button(Rectangle rect, OnShopButtonClickListener listener)
		{
			this.rect = rect;
			this.listener = listener;
			this.isSelected = false;
		}

		public void draw(int px, int py)
		{
			if(this.rect != null)
			{
				this.px = px;
				this.py = py;
				cropDraw(px, py, this.rect.x, this.rect.y, this.rect.w, this.rect.h, ItemManager.ANCHOR_CENTER);
			}
		}

		public boolean isContain(int touchX, int touchY)
		{
			boolean ret = false;

			if(this.rect != null)
			{
				// Bounds are inclusive on all four edges: for a 176 by 30 rect centered at (460,
				// 470), X from 372 to 548 and Y from 455 to 485 count as inside.
				mRectTemp.set(px - (rect.w >> 1), py - (rect.h >> 1), rect.w, rect.h);

				if((touchX >= mRectTemp.x) &&
						(touchX <= mRectTemp.x + mRectTemp.w) &&
						(touchY >= mRectTemp.y) &&
						(touchY <= mRectTemp.y + mRectTemp.h))
				{
					ret = true;
				}
			}
			return ret;
		}

		public void doListener()
		{
			if(this.listener != null)
			{
				this.listener.onTouch();
			}
		}

		public void setSelected(boolean isSelect)
		{
			isSelected = isSelect;
		}

		public boolean isSelected()
		{
			return isSelected;
		}

	}

	/**
	 * One shop entry: its billing data, its two buttons and the texture rows that hold its
	 * rendered text. The offsets below are measured from the entry's center.
	 */
	class Item
	{
		//左側画像ICON
		Rectangle imgIcon = null;
		static final int IMG_ICON_X = -145;

		//セパレート画像
		Rectangle imgCharBase = null;
		static final int  IMG_SEP_Y = 70;
		Rectangle imgSep = null;
		static final int IMG_TEXTBASE_X = 42;
		static final int IMG_TEXTBASE_Y = -50;
		static final int IMG_INFOBUTTON_X = 174;
		static final int IMG_INFOBUTTON_Y = -50;
		static final int IMG_BUYBUTTON_X = 100;
		static final int IMG_BUYBUTTON_Y = 45;
		static final int IMG_ITEMNAME_X = -85;
		static final int IMG_ITEMNAME_Y = -50;
		static final int IMG_ITEMDES_X = -85;
		static final int IMG_ITEMDES_Y = -23;
		static final int IMG_ITEMPRICE_X = -70;
		static final int IMG_ITEMPRICE_Y = 45;

		/**
		 * Characters per description line before the half-width widening done in setInfo.
		 */
		static final int IMG_TEXT_LINENUM = 16;
		static final int IMG_TEXT_ITNAME_HEIGHT = 20;
		static final int IMG_TEXT_DES_HEIGHT = 18;
		/**
		 * Extra pixels added to the Y of each description line when it is drawn.
		 */
		static final int IMG_TEXT_ADLINE = 3;

		//変数
		boolean isEnable = false;

		//アイテムタイプ
		PurchaseItemType type;
		int id;
		int itemId;
		String name;
		String descript;

		String productCode;
		int billingType;
		int billingId;

		int addFree;
		int addPaid;
		int sortId;
		int price;

		/**
		 * Info button first, buy button second; draw relies on that order.
		 */
		List<Button> itemButtonList = new ArrayList<Button>();
		List<DescriptText> descriptTextList = new ArrayList<DescriptText>();

		//画像管理用
		int imgItemNameWidth;
		/**
		 * Widths and rows of the rendered text in the texture column at x = 512.
		 */
		int imgItemNameYOff;

		int imgItemDesWidth;
		int imgItemDesYOff;

		int imgItemPriceWidth;
		int imgItemPriceYOff;

		/**
		 * Entry center before scrolling, set by createItemBox or setPos.
		 */
		int px = 0;
		int py = 0;

		class DescriptText
		{
			String lineText;
			int width;
			int yOff;

			public DescriptText(String lineText)
			{
				this.lineText = lineText;
			}

		}

		//コンストラクタ
		public Item()
		{

		}

		//ItemBoxautoSize
		public void createItemBox(int px, int py)
		{
			// The position comes from taskShopInit's layout; the scroll offset is added only when
			// drawing.
			this.px = px;
			this.py = py;

			imgIcon = ItemTextureInfo[IMG_ID_COIN_ICON];
			imgCharBase = ItemTextureInfo[IMG_ID_TEXT_BASE];
			imgSep = ItemTextureInfo[IMG_ID_SEPARATE];

			OnShopButtonClickListener infoListener =  new OnShopButtonClickListener()
			{
				@Override public void onTouch()
				{
					ItemManager.get().showItemInfo(PurchaseItemType.COIN);
				}

			};

			OnShopButtonClickListener buyListener =  new OnShopButtonClickListener()
			{
				@Override public void onTouch()
				{
					// Buys this entry's product; productCode is read when the button fires, not
					// when the listener is created.
					ShopView.get().consumableStart(productCode);
				}

			};

			Button infoBtn = new Button(ItemTextureInfo[IMG_ID_INFORMATION], infoListener);
			Button buyBtn =  new Button(ItemTextureInfo[IMG_ID_BUY_BUTTON], buyListener );

			itemButtonList.add(infoBtn);
			itemButtonList.add(buyBtn);

			// Needs setInfo to have filled in the name, lines and price, and setDrawParam to have
			// supplied the image.
			createItemInfoText();

		}

		public void setRectangle( Rectangle rMode )
		{
		}

		public void setListener(final OnFooterClickListener listener)
		{

		}

		/**
		 * set Iteminfo text
		 */
		private boolean createItemInfoText()
		{
			boolean ret;

			// Without an image, nothing is rendered and imgTextPosY does not move.
			if(mImage[mTexId] == null)
			{
				ret = false;
			}
			else
			{
				// Name
				imgItemNameWidth = mImage[mTexId].setSubImage(name, 512,
															  imgTextPosY, IMG_TEXT_ITNAME_HEIGHT, 0, 0, 0, true);
				// Rows are packed one after another: starting at 1, the name takes rows 1 to 20,
				// two description lines start at 21 and 39, and the price at 57, leaving 77 for
				// the next entry.
				imgItemNameYOff = imgTextPosY;

				imgTextPosY = imgTextPosY + IMG_TEXT_ITNAME_HEIGHT;

				// description
				for(int i = 0; i < descriptTextList.size(); i++)
				{

					DescriptText tempDes = descriptTextList.get(i);
					tempDes.width = mImage[mTexId].setSubImage(tempDes.lineText, 512,
																imgTextPosY, IMG_TEXT_DES_HEIGHT, 0, 0, 0, true);
					tempDes.yOff = imgTextPosY;

					imgTextPosY = imgTextPosY + IMG_TEXT_DES_HEIGHT;
				}

				// price
				imgItemPriceWidth = mImage[mTexId].setSubImage("￥" + price, 512,
															   imgTextPosY, IMG_TEXT_ITNAME_HEIGHT, 255, 0, 0, true);
				imgItemPriceYOff = imgTextPosY;

				imgTextPosY = imgTextPosY + IMG_TEXT_ITNAME_HEIGHT;

				BsLog.warning(TAG, "init Iteminfo createText  yOff= "+ imgItemDesYOff + " width = " + imgItemDesWidth );

				ret = true;
			}

			return ret;
		}

		public void draw()
		{
			if(imgIcon != null)
			{
				// Every part of the entry moves with the scroll offset and is clipped to the
				// dialog by cropDraw.
				int drawY = py + mScrollOffsetY;

				cropDraw(px + IMG_ICON_X, drawY, imgIcon, ItemManager.ANCHOR_CENTER);
				cropDraw(px + IMG_TEXTBASE_X, drawY + IMG_TEXTBASE_Y, imgCharBase, ItemManager.ANCHOR_CENTER);
				cropDraw(px, drawY + IMG_SEP_Y, imgSep, ItemManager.ANCHOR_CENTER);

				itemButtonList.get(0).draw(px + IMG_INFOBUTTON_X ,drawY  + IMG_INFOBUTTON_Y);
				itemButtonList.get(1).draw(px + IMG_BUYBUTTON_X ,drawY  + IMG_BUYBUTTON_Y);

				// Text is copied from its packed row at x = 512, using the width the renderer
				// reported.
				cropDraw(px + IMG_ITEMNAME_X, drawY + IMG_ITEMNAME_Y, 512, imgItemNameYOff,imgItemNameWidth,IMG_TEXT_ITNAME_HEIGHT, ItemManager.ANCHOR_LEFT);
				cropDraw(px + IMG_ITEMPRICE_X, drawY + IMG_ITEMPRICE_Y, 512, imgItemPriceYOff,imgItemPriceWidth,IMG_TEXT_ITNAME_HEIGHT, ItemManager.ANCHOR_LEFT);

				for(int i = 0; i < descriptTextList.size(); i++)
				{
					DescriptText tempDesText = descriptTextList.get(i);

					int drawTempY = drawY + IMG_ITEMDES_Y + IMG_TEXT_DES_HEIGHT * i + IMG_TEXT_ADLINE;

					cropDraw(px + IMG_ITEMDES_X,drawTempY,512, tempDesText.yOff,tempDesText.width,IMG_TEXT_DES_HEIGHT, ItemManager.ANCHOR_LEFT);
				}
			}
		}

		/**
		 * Stores the entry data and splits the description into lines for later rendering; the
		 * lines are appended to descriptTextList.
		 */
		public void setInfo(PurchaseItemType type, String name, String des, String productCode, int billingType, int billingId,int price, int sortId)
		{

			setType(type);
			this.name = name;
			this.productCode = productCode;
			this.descript = des;
			this.billingType = billingType;
			this.billingId = billingId;
			this.sortId = sortId;
			this.price = price;

			int startPos = 0;

			// 半角文字を考慮して説明文を行ごとに分割する
			for(int i = 0; i < des.length(); i = i + IMG_TEXT_LINENUM)
			{
				// Applies the widening of the previous line so that the next line starts where it
				// ended.
				i = i + startPos;
				if(i >= des.length())
				{
					break;
				}

				int endPos = i + IMG_TEXT_LINENUM;

				// The final chunk takes whatever remains, without the byte check.
				if(endPos > des.length())
				{
					endPos = des.length();
					DescriptText tempDes = new DescriptText(des.substring(i, endPos));
					descriptTextList.add(tempDes);
				}
				else
				{
					try
					{
						String tempStr = des.substring(i, endPos);
						// Measures width in Shift_JIS, where half-width characters take one byte
						// and full-width ones take two.
						float byteLength = tempStr.getBytes("Shift_JIS").length/2.0f;
						// subNum is how many extra characters fit: 16 full-width characters give
						// 32 bytes, 16 and subNum 0; 10 full-width and 6 half-width give 26 bytes,
						// 13 and subNum 3, so the line takes 19 characters and the next line
						// starts 19 later.
						int subNum = tempStr.length() - Math.round(byteLength);
						startPos = subNum;

						// Math.min keeps the widened end inside the string.
						DescriptText tempDes = new DescriptText(des.substring(i, Math.min(endPos + subNum, des.length())));

						descriptTextList.add(tempDes);

						BsLog.warning(TAG, "init Iteminfo create Tex　getBytes = " + byteLength);
					}
					catch(UnsupportedEncodingException e)
					{
						BsLog.warning(TAG, "init Iteminfo Faild Mes = " + e);
						// Without Shift_JIS support, the split stops here and isEnable stays
						// false.
						return;
					}
				}
			}

			isEnable = true;

			BsLog.warning(TAG, "init Iteminfo desc = " + this.descript );

		}

		/**
		 * Only sets selection; it is cleared by clearButtonSelected, not by a press elsewhere.
		 */
		public void setButtonSelected(int touchX, int touchY)
		{
			if(itemButtonList != null)
			{
				for(Button btn : itemButtonList)
				{
					if(btn != null)
					{
						if(btn.isContain(touchX,touchY))
						{
							btn.setSelected(true);
						}
					}
				}
			}
		}

		/**
		 * Fires a button only when it was selected and the release point is still inside it.
		 */
		public void doButtonListener(int touchX, int touchY)
		{
			for(Button btn : itemButtonList)
			{
				if(btn.isSelected())
				{
					if(btn.isContain(touchX,touchY))
					{
						btn.doListener();
					}
				}
			}
		}


		public void clearButtonSelected()
		{
			if(itemButtonList != null)
			{
				for(Button btn : itemButtonList)
				{
					btn.setSelected(false);
				}
			}
		}

		public void setType(PurchaseItemType type)
		{
			this.type = type;
		}

		/**
		 * Item Position set
		 */
		public void setPos(int px, int py)
		{
			this.px = px;
			this.py = py;
		}

		/**
		 * Shifts the entry only when there are 5 or more entries.
		 */
		public void setPosScrollY(int py)
		{
			//スコロールが出現する場合のみ
			if(shopItemList.size() >= 5)
			{
				this.py = this.py + py;
			}
		}
	}

	//-------------------------------------------------------
	// テクスチャデータ
	// 形式を　[座標X][座標Y][幅][高さ]
	// とする
	//-------------------------------------------------------
	Rectangle[] ItemTextureInfo = {

			// 背景フォント
			new Rectangle(1,				1, 450, 600),
			// コインアイコン
			new Rectangle(1,   699, 100 , 100),
			// キーワードショップ
			new Rectangle(1, 609, 366, 54),
			//　購入ボタン
			new Rectangle(276, 666, 176, 30),
			// セパレート画像
			new Rectangle(1,  604, 386, 2),
			// 文字ベース
			new Rectangle(1,  665, 272, 32),
			// Information
			new Rectangle(369, 609, 40, 40),
	};
}
