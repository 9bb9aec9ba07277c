/*
 * Fetches the player's item data from a server, draws item icons with their counts, and sends
 * item-use requests, all through one shared instance. initialize must run first and setUserParam
 * supplies the uid. A game loop then calls connect() repeatedly to run the fetch steps and
 * connectWithGameProc() to poll a use request. Both methods share mState, which setState and reset
 * move. Network calls go through BsHttp and are polled rather than awaited, and every dialog is
 * built inside a Runnable posted to mHandler. drawGameItem turns a tap on an item icon into the
 * use dialog, whose Yes button starts the use request.
 */
package com.veldevo.mahjong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;
import com.veldevo.googleplay.billing.helper.Base64;
import com.veldevo.googleplay.util.Logger;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManager {
	public static final String TAG = "ItemManager";
	
	/**
	 * Single shared instance returned by get(); all state below lives on it, so every caller sees
	 * the same item counts, state and dialogs.
	 */
	private static final ItemManager	self	= new ItemManager();
	
	/**
	 * Number of decimal digits calcPos writes into mNumArray; counts are split from the 10^7 place
	 * down to the ones place.
	 */
	private static final int MAX_NUM = 8;

	public static ItemManager get() {
		return self;
	}
	
    private int			mAppId;
    private int 		mCarrier;
    private String 		mUid;
    
    /**
     * Results returned by connectWithGameProc; NONE covers every state it does not handle,
     * including GAMEPLAY and the fetch states.
     */
    public static final int ITEM_CONNECT_NONE = 0;
    public static final int ITEM_CONNECT_START = 1;
    public static final int ITEM_CONNECT_CONNECT = 2;
    public static final int ITEM_CONNECT_FINISH = 10;
    public static final int ITEM_CONNECT_ERROR = 99;
    
    
    /**
     * Current step of both request flows; connect() and connectWithGameProc() branch on it, and
     * setState copies the prior value into mOldState.
     */
    State mState;
    State mOldState;
    
    //	Handler
    private Activity mActivity = null;
	private Handler  mHandler  = null;
	
	private Main.BsDrawEx	mBsDrawEx = null;
	private ProgressDialog mProgDialog = null;
	private AlertDialog mItemUseDialog = null;
	
	private String mItemGetUrl = null;
	private String mItemUseUrl = null;
	
	/**
	 * Transaction code sent with item-use requests, tied to the content id in mTransContent;
	 * createTransCode keeps it while that id is unchanged.
	 */
	private String mTransCode  = "";
	private int mTransContent = 0;
	
	/**
	 * Filled from a server reply's title and message, or a fixed string resource, when a request
	 * fails; connectWithGameProc shows them on ErrorInit.
	 */
	private String mErrorTitle = "";
	private String mErrorMessage = "";

	/**
	 * Indexed by PurchaseItemType id and sized by PurchaseItemType.MAX, so each type id below MAX
	 * has one slot; null until initialize gets a non-null bsDraw.
	 */
	private ItemInfo[] mItemInfos = null;
	/**
	 * Scratch digit buffer for drawRecordItem, ones digit at index 0.
	 */
	private int[] mNumArray		  = null;

	/**
	 * Scratch rectangle that isContain overwrites on each call.
	 */
	private Rectangle mRectTemp = new Rectangle();
    	
	/**
	 * Steps of the fetch flow (getInit, getConnect) and the use flow (USECONNECTINIT, USECONNECT),
	 * plus the ending states Finish, Error and ErrorInit; ErrorInit means the error dialog has not
	 * yet been shown.
	 */
	enum State {
		//初期状態
		UNKNOWN(0),
		//アイテム情報を取得する
		getInit(1),
		getConnect(2),
		//ゲーム進行中
    	GAMEPLAY(10),
    	// アイテム使用
    	USECONNECTINIT(11),
    	USECONNECT(12),
    	
    	ErrorInit(98),
    	Error(99),
    	Finish(999);
    	
    	final int id;
    	
    	State(int id)	{
    	    this.id	= id;
    	}
    	
    	int	getId() {
    	    return id;
    	}
    }
	
	/**
	 * Anchors form a 3x3 grid: anchor / 3 picks the row (upper, middle, lower) and anchor % 3 the
	 * column (left, centre, right); getLeftX and getUpperY convert an anchor point to a top-left
	 * corner.
	 */
	public static final int ANCHOR_UPPER_LEFT = 0;	// 左上
    public static final int ANCHOR_UPPER = 1;	// 上
    public static final int ANCHOR_UPPER_RIGHT = 2;	// 右上
    public static final int ANCHOR_LEFT = 3;	// 左
    public static final int ANCHOR_CENTER = 4;	// 中央
    public static final int ANCHOR_RIGHT = 5;	// 右
    public static final int ANCHOR_LOWER_LEFT = 6;	// 左下
    public static final int ANCHOR_LOWER = 7;	// 下
    public static final int ANCHOR_LOWER_RIGHT = 8;	// 右下

    /**
     * Must run before any draw or dialog call. When bsDraw is null only the activity and handler
     * are kept, and the URLs, app id, mItemInfos and mNumArray stay unset without reset() being
     * called. Methods that index mItemInfos therefore need a non-null bsDraw here.
     */
    public void initialize(Activity activity, Handler handler, final Main.BsDrawEx bsDraw, final int appid, final String getURL, final String useURL) {
		mActivity	= activity;
		mHandler	= handler;
		if (bsDraw == null) {
			BsLog.warning(TAG, "initialize failed.  bsDraw==null");
		} else {
			mBsDrawEx	= bsDraw;
		    mItemGetUrl = getURL;
		    mItemUseUrl = useURL;
		    mAppId = appid;
		    
		    mItemInfos = new ItemInfo[PurchaseItemType.MAX.getId()];
		    for(int i=0; i<mItemInfos.length; i++) {
		    	mItemInfos[i]= new ItemInfo();
		    }
		    
		    mNumArray = new int[MAX_NUM];

			// Puts the state at getInit so the first connect() call starts the item fetch.
			reset();
		}
	}
    
    public void setTransCode(String trans)
    {
    	mTransCode = trans;
    }
    
    public String getTransCode()
    {
    	return mTransCode;
    }

    public void setTransContent(int content_id) {
    	mTransContent = content_id;
    }
    
    public int getTransContent() {
    	return mTransContent;
    }
    /**
     * Keeps the current code when one exists for this content id, so a retried use of the same
     * item resends it. Otherwise it builds uid_appId_contentId_millis and Base64-encodes it; e.g.
     * uid "u1", app 5 and content 3 give u1_5_3_ followed by the current milliseconds before
     * encoding.
     */
    public void createTransCode(int content_id)
    {
    	if(mTransCode == "" || mTransContent != content_id)
    	{
    		String trans = "" + mUid + "_" + mAppId + "_" + content_id + "_" + System.currentTimeMillis();
    		mTransCode =  Base64.encode(trans.getBytes());
    		mTransContent = content_id;
    	}

    }
    //トランザクションコードのクリア
    public void clearTransCode()
    {
    	mTransCode = "";
    	mTransContent = 0;
    }
    //エラータイトルの取得
    public String getErrorTitle()
    {
    	return mErrorTitle;
    }
    //エラーメッセージの取得
    public String getErrorMessage()
    {
    	return mErrorMessage;
    }
    
    //ユーザー情報を設定する
    public boolean setUserParam(int carrier, String uid)
    {
    	boolean ret = true;
    	// reset() runs first even when the parameters are rejected, so the fetch restarts from
    	// getInit either way; a null uid or carrier 0 leaves the previous uid and carrier in
    	// place.
    	reset();
    	if( uid == null || carrier == 0) {
    		ret = false;
    		BsLog.warning(TAG, "setUserParam failed");
    	} else {
    		mUid 	  = uid;
    		mCarrier  = carrier;
	    	BsLog.warning(TAG, "setUserParam success car = " + mCarrier + " uid = " + mUid);
    	}
    	
    	return ret;
    }

    /**
     * Clears the cached tranId of that type's ItemInfo so setTranId will make a new one.
     */
    public void resetTranId(PurchaseItemType type) {
		int id = type.getId();
		if(mItemInfos[id] != null) {
			mItemInfos[id].resetTranId();
		}
    }
    
    /**
     * Turns an anchored y into the top edge: middle-row anchors subtract half the height,
     * lower-row anchors the full height, and upper-row or unknown anchors return y as is; e.g. y
     * 100, h 30 and ANCHOR_CENTER give 100 - 15 = 85.
     */
    public int getUpperY(int y, int h, int anchor) {
    	switch (anchor) {
    	case ItemManager.ANCHOR_LEFT:
    	case ItemManager.ANCHOR_CENTER:
    	case ItemManager.ANCHOR_RIGHT:
    		y = y - (h >> 1);
    		break;
    	case ItemManager.ANCHOR_LOWER_LEFT:
    	case ItemManager.ANCHOR_LOWER:
    	case ItemManager.ANCHOR_LOWER_RIGHT:
    		y = y - h;
    		break;
    	}
    	return y;
    }
    
    /**
     * Horizontal counterpart of getUpperY: centre-column anchors subtract half the width and
     * right-column anchors the full width; e.g. x 200, w 50 and ANCHOR_RIGHT give 150.
     */
    public int getLeftX(int x, int w, int anchor) {
    	switch (anchor) {
    	case ItemManager.ANCHOR_UPPER:
    	case ItemManager.ANCHOR_CENTER:
    	case ItemManager.ANCHOR_LOWER:
    		x = x - (w >> 1);
    		break;
    	case ItemManager.ANCHOR_UPPER_RIGHT:
    	case ItemManager.ANCHOR_RIGHT:
    	case ItemManager.ANCHOR_LOWER_RIGHT:
    		x = x - w;
    		break;
    	}
    	return x;
    }
    
    /**
     * Builds and shows the spinner inside a Runnable posted to mHandler, so the dialog is created
     * on that handler's thread; the null check runs on the caller's thread before posting.
     */
    public void startProgressDialog() {
    	BsLog.error(TAG, "startProgressDialog: " + mProgDialog);
		if (mHandler == null) {
			BsLog.error(TAG, "mHandler is null");
		}
		else if (mProgDialog == null) {
			mHandler.post(new Runnable() {
				public void run() {
					class ProgressDialogSub extends ProgressDialog{
						public ProgressDialogSub(Activity a){
							super(a);
						}
						
						/**
						 * Back cancels the running BsHttp request and closes the dialog; every key
						 * returns true, so the dialog consumes all key presses.
						 */
						public boolean onKeyDown(int keyCode, KeyEvent event){
							if(KeyEvent.KEYCODE_BACK == keyCode){
								BsHttp.get().cancel();
								stopProgressDialog();
							}
							return true;
						}
					}
					mProgDialog = new ProgressDialogSub(mActivity);
					mProgDialog.setIndeterminate(false);
					mProgDialog.setCancelable(false);
					mProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgDialog.setMessage("通信中・・・");
					mProgDialog.show();
				}
			});
		}
	}

	/**
	 * Dismisses on the calling thread and clears the field so the next startProgressDialog builds
	 * a new dialog; does nothing when none is showing.
	 */
	public void stopProgressDialog() {
		BsLog.error(TAG, "stopProgressDialog: " + mProgDialog);
		if (mProgDialog != null) {
			mProgDialog.dismiss();
			mProgDialog = null;
		}
	}
	
	public void showMessageDialog(String message) {
		showMessageDialog("", message, null);
	}
	
	public void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
		showMessageDialog("", message, listener);
	}
	
	public void showMessageDialog(String title, String message) {
		showMessageDialog(title, message, null);
	}
	
	/**
	 * Posts an AlertDialog with a single OK button to mHandler; listener may be null, and the
	 * overloads pass "" as the title, which selects the dialog_title string resource.
	 */
	public void showMessageDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		if (mHandler == null) {
			BsLog.error(TAG, "mHandler is null");
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					
					// ダイアログの設定
					if(title == "") {
						builder.setTitle(mActivity.getString(R.string.dialog_title));
					}
					else {
						builder.setTitle(title);
					}
					
					builder.setMessage(message);
					builder.setCancelable(true);
					
					builder.setPositiveButton("OK", listener);
					
					// ダイアログの作成と表示
					builder.show();
				}
			});
		}
	}
	
	
	/**
	 * Shows a read-only dialog with the item's name, count, effect and usage text. The values are
	 * copied into finals before posting, so the dialog shows them as they were at call time.
	 * Without loaded info it only logs.
	 */
	public void showItemInfo(PurchaseItemType type) {
    	int id = type.getId();
    	
    	if(!mItemInfos[id].isSetInfo) {
			BsLog.warning(TAG, "iteminfo none...");
    	}
    	else {
        	final String name   = mItemInfos[id].name;
        	final String effect = mItemInfos[id].effect;
        	final String use    = mItemInfos[id].use;
        	final String num	= String.valueOf(mItemInfos[id].num);
        	
        	mHandler.post(new Runnable() {
				public synchronized void run ()
				{
		    	    LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	    FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.iteminfo_dialog, null, false);
		    	    
		    	    TextView text = (TextView)layout.findViewById(R.id.text_itemname);
		    	    text.setText(name);
		    		text = (TextView)layout.findViewById(R.id.text_itemnum);
		    		text.setText("所持数:   ×" + num);
		    		text = (TextView)layout.findViewById(R.id.text_iteminfo);
		    		text.setText(effect);
		    		text = (TextView)layout.findViewById(R.id.text_itemuseinfo);
		    		text.setText(use);
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    		final AlertDialog dialog = builder.setView(layout).create();
				    //ダイアログが閉じられた時の動作（戻るボタンとかアプリの終了系も）
				    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dlg)
				        {
				            dialog.dismiss();
				        }
				    });
				    dialog.show();
				}
        	});
        }
	}
	
    /**
     * Without loaded info it stores a message and moves to ErrorInit, so the next
     * connectWithGameProc call shows the error dialog. Otherwise it posts the yes/no use dialog:
     * Yes closes it and starts the use request through useConnectInit, while No and cancel only
     * close it.
     */
    public void showItemUseDialog(final PurchaseItemType type) {
    	int id = type.getId();
    	
    	if(!mItemInfos[id].isSetInfo) 
    	{
			BsLog.warning(TAG, "iteminfo none...");
        	mErrorMessage = "アイテムを所持していません";
    		setState(State.ErrorInit);
    	}
    	else {
        	final String name   = mItemInfos[id].name;
        	final String effect = mItemInfos[id].effect;
        	final String num	= String.valueOf(mItemInfos[id].num);
        	
        	if(mItemUseDialog == null) {
	        	mHandler.post(new Runnable() {
					public synchronized void run ()
					{
						// Checked again here because several posts can be queued before the first
						// one assigns mItemUseDialog.
						if (mItemUseDialog != null) return;	// one use dialog at a time
			    	    LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	    FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.itemuse_dialog, null, false);
			    	    
			    	    TextView text = (TextView)layout.findViewById(R.id.text_itemname);
			    	    text.setText(name);
			    		text = (TextView)layout.findViewById(R.id.text_itemnum);
			    		text.setText("所持数: " + num +"枚");
			    		text = (TextView)layout.findViewById(R.id.text_iteminfo);
			    		text.setText(effect);
			    		
			    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			    		mItemUseDialog = builder.setView(layout).create();
			    		
			    		ImageButton button = (ImageButton)layout.findViewById(R.id.item_yesButton);
			    		button.setOnClickListener(new View.OnClickListener() {
			    			public void onClick( View v )
			    			{
			    				if( Logger.isEnable() ) Logger.info( TAG, "call ItemUse" );
			            		closeItemUseDialog();
			            		useConnectInit(type);
			    			}
			    		});
			    		button = (ImageButton)layout.findViewById(R.id.item_noButton);
			    		button.setOnClickListener(new View.OnClickListener() {
			    			public void onClick( View v )
			    			{
			            		closeItemUseDialog();
			    			}
			    		});
			    		
					    //ダイアログが閉じられた時の動作（戻るボタンとかアプリの終了系も）
			    		mItemUseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					        public void onCancel(DialogInterface dlg)
					        {
					        	closeItemUseDialog();
					        }
					    });
			    		mItemUseDialog.show();
					}
	        	});
        	}
        }
	}
    
    /**
     * Dismisses and nulls mItemUseDialog, which lets showItemUseDialog open a new one.
     */
    public void closeItemUseDialog() {
		if (mItemUseDialog != null) {
			mItemUseDialog.dismiss();
			mItemUseDialog = null;
		}
	}
    
    /**
     * Draws the item icon centred at (px, py) and its count to the right, digit by digit from the
     * ones place leftward; nothing is drawn when the item info is not loaded.
     */
    public void drawRecordItem(final int texId, final Rectangle img, final Rectangle[] imgNum, final int px, final int py, final PurchaseItemType type) {
    	int id = type.getId();
    	
    	if (mItemInfos[id] == null || !mItemInfos[id].isSetInfo) {
    		return;
    	}
    	
    	// nPlace is the index of the highest non-zero digit; e.g. count 305 fills mNumArray with
    	// 5, 0, 3, 0, ... and gives 2.
    	int nPlace = calcPos(mNumArray, mItemInfos[id].num);
    	mBsDrawEx.setTexture(texId, 1024.0f);
    	
    	mBsDrawEx.draw(px, py, img.x, img.y, img.w, img.h, ItemManager.ANCHOR_CENTER);

    	// The number's right edge starts past the icon's centre and is shifted by half the total
    	// digit width; e.g. img.w 80 and digit width 20 with nPlace 2 give px + 10 + (22 * 3 >> 1)
    	// = px + 43.
    	int numX = (px + ((img.w / 4) - 10));
    	numX += ((imgNum[0].w + 2) * (nPlace+1)) >> 1;
    	// Each digit is right-anchored at numX, which then moves left by that digit's width plus a
    	// 2-pixel gap; at most seven digits are drawn.
    	for (int i = 0; i < 7; i++) {
    		if (i <= nPlace) {
    			mBsDrawEx.draw(numX, py, imgNum[mNumArray[i]].x, imgNum[mNumArray[i]].y, imgNum[mNumArray[i]].w, imgNum[mNumArray[i]].h, ItemManager.ANCHOR_RIGHT);
    			numX -= imgNum[mNumArray[i]].w + 2;
    		} else {
    			break;
    		}
    	}
        
    	
    }
    
    /**
     * Draws the icon and runs a press-release tap check. A down event inside the icon marks the
     * item selected. An up event clears the mark and opens the use dialog only when the release is
     * also inside. Items without loaded info are neither drawn nor touchable.
     */
    public void drawGameItem(final int texId, final Rectangle img, final int px, final int py, final int anchor, final PurchaseItemType type, int touchX, int touchY, final int touchAction) {
    	int id = type.getId();
    	
    	if(mItemInfos[id] != null && mItemInfos[id].isSetInfo) {
		ItemInfo item = mItemInfos[id];
		
    	mBsDrawEx.draw(px, py, img.x, img.y, img.w, img.h, anchor);
    	
    	// 画像の中心座標
    	int cx = (getLeftX(px, img.w, anchor) + (img.w >> 1));
		int cy = (getUpperY(py, img.h, anchor) + (img.h >> 1));

    	if (BsTouchSynchronizer.isDownEvent(touchAction)) {
    		if (isContain(cx, cy, touchX, touchY, img)) {
    			item.isSelected = true;
    		}
    	} else if (BsTouchSynchronizer.isUpEvent(touchAction)) {
    		if (item.isSelected) {
    	    	if (isContain(cx, cy, touchX, touchY, img)) {
    	    		item.isSelected = false;	// the press ends with this tap
    	    		item.callShowItemUseDialog();
    	    	} else {
    	    		item.isSelected = false;
    	    	}
    		}
    	}
    	}
    }
    
    /**
     * Tests whether (x, y) lies in a rect-sized box centred at (px, py), edges included; a null
     * rect gives false. E.g. centre (100, 100) with size 40x20 accepts x 80..120 and y 90..110.
     */
    public boolean isContain(int px, int py, int x, int y, Rectangle rect) {
    	boolean ret = false;
    	
    	if (rect != null) {
    		mRectTemp.set(px - (rect.w >> 1), py - (rect.h >> 1), rect.w, rect.h);
    		if ((x >= mRectTemp.x) && (x <= mRectTemp.x + mRectTemp.w)
       			 && (y >= mRectTemp.y) && (y <= mRectTemp.y + mRectTemp.h)) {
       		 		ret = true;
    		}
    	}
    	
    	return ret;
    }
    
    // 各桁の数字を data に格納し、最上位桁の位置を返す
    private int calcPos(int[] data, int count) {
		// Walks from the 10^7 place down: each step stores count / nCnt, keeps the remainder and
		// divides nCnt by 10. nPlace takes the first non-zero index met, so it stays 0 for counts
		// 0 to 9; counts of 100,000,000 or more leave a value above 9 in data[7].
		int nIndex = MAX_NUM - 1;
		int nCnt = (int) Math.pow(10, nIndex);
		int nPlace = 0;
    	do {
    		data[nIndex] = count / nCnt;
    		count = count % nCnt;
    		nCnt = nCnt / 10;
    		
    		if ((nPlace == 0) && (data[nIndex] != 0)) {
    			nPlace = nIndex;
    		}
    		nIndex--;
    	} while (nIndex >= 0);

    	return nPlace;
    }
    
    /**
     * Drives the item-info fetch one step per call: getInit sends the request, getConnect polls
     * for the reply, and Finish or Error reset the state to UNKNOWN and return true. It returns
     * false while the fetch is pending and in every other state, so callers keep calling until it
     * returns true.
     */
    public boolean connect() {
    	boolean ret = false;

	    switch (mState) {
	    	//アイテム使用前の情報取得
	    	case getInit:
	    		getConnectInit();
	            break;
	        case getConnect:
	        	getConnect();
	        	ret = false;
	            break;
	    	case Finish:
	    		setState(State.UNKNOWN);
	    		ret = true;
	    		break;
	    	case Error:
	    		setState(State.UNKNOWN);
	    		ret = true;
	    		break;
	    }
    	return ret;
    }
    
    /**
     * Polls the item-use flow once per call. ErrorInit stops the spinner, shows the stored error
     * once, switches to Error and falls through to return ITEM_CONNECT_ERROR; later calls in Error
     * return it without a dialog. Finish leaves the state unchanged, so it keeps returning
     * ITEM_CONNECT_FINISH until the state is changed elsewhere.
     */
    public int connectWithGameProc() {
    	int ret = ITEM_CONNECT_NONE;
    	
	    switch (mState) {
		    // アイテム使用
	    	case Finish:
	    		stopProgressDialog();
	    		ret = ITEM_CONNECT_FINISH;
	    		break;
			case ErrorInit:
				stopProgressDialog();
				showMessageDialog(mErrorTitle, mErrorMessage);
				mState = State.Error;
			case Error:
				ret = ITEM_CONNECT_ERROR;
				break;
			case USECONNECTINIT:
				ret = ITEM_CONNECT_START;
				break;
	        case USECONNECT:
	        	useConnect();
	        	ret = ITEM_CONNECT_CONNECT;
	            break;
	    }
    	return ret;
    }
    
    /**
     * Sends uid, app_id and carrier as a URL-encoded json= form body to the item-info URL and
     * moves to getConnect. With no uid, or when building the body throws, it goes straight to
     * Error.
     */
    private void getConnectInit() {
    	if( mUid != null ) 
    	{
    	    final JSONObject json = new JSONObject();
    	    try
    	    {
        		//uid
    	    	json.put("uid", mUid);
        		//app_id
    	    	json.put("app_id", mAppId);
    	    	//carrier
    	    	json.put("carrier", mCarrier);
    	    	String dstData = URLEncoder.encode(json.toString());
    	    	dstData = "json=" + dstData;
            	BsHttp.get().connect(mItemGetUrl, dstData);
            	BsLog.warning(TAG, "getConnect() dst = " + dstData );
    		    setState(State.getConnect);
            } 
    	    catch (Exception e) 
    	    {
    	    	setState(State.Error);
    	    }
    	}
    	else {
    		setState(State.Error);
    	}
	}
    //アイテム情報の取得リクエスト
	private void getConnect()
    {	
    	// BsHttp state 1 is handled as a received reply, and 2 and 4 as failures, per the case
    	// comments; any other state changes nothing, so the next connect() call polls again.
    	switch(BsHttp.get().getState()) {
    
	    	case 1:
	    	   	//	レスポンスOK
	    		BsLog.warning(TAG, "Connect OK" );
	    		BsHttp.get().cancel();
	    		
	    		
			   	String retStr = BsHttp.get().getString(); 
			   	BsLog.warning(TAG, "retStr = " + retStr);
			   	
	           	try {
				   	JSONObject json = new JSONObject(retStr);
				   	// ret 1 means success. Only the entry whose item_id equals the COIN id is
				   	// stored, and item_id doubles as the mItemInfos index. Any JSON or decoding
				   	// exception ends in Error.
				   	if(json.getInt("ret") == 1) {
					   	JSONArray items = json.getJSONArray("items");
						for(int i=0; i < items.length(); i++){
							JSONObject item = items.getJSONObject(i);
				        	int itemId = item.getInt("item_id");
				        	
				        	//コインのみセット
				        	if(itemId == PurchaseItemType.COIN.getId()) 
				        	{
				       			String name   = java.net.URLDecoder.decode(item.getString("name"));
				       			String effect = java.net.URLDecoder.decode(item.getString("descript"));
				       			String use	  = java.net.URLDecoder.decode(item.getString("how_to"));
				    			int contentId = item.getInt("content_id");
				    			
				    			mItemInfos[itemId].setInfo(PurchaseItemType.COIN, name, effect, use, contentId);
				       			
				       			BsLog.warning(TAG, "getConnect() set ItemInfo Succes " );
				        	}
				        }
						
				        // user_item is optional; when present, its counts overwrite the stored
				        // ones.
				        if(json.has("user_item")) 
				        {
				    	   	JSONArray userItems = json.getJSONArray("user_item");
				    	   	setUserItemNum(userItems);
				        }
				        setState(State.Finish);
				    }
				   	else 
				   	{
				       	// On any ret other than 1, the server's title and message are kept for
				       	// display.
				       	mErrorTitle = java.net.URLDecoder.decode(json.getString("title"));
				       	mErrorMessage = java.net.URLDecoder.decode(json.getString("message"));
					   	BsLog.warning(TAG, "getConnect() set ItemInfo Faild! " + mErrorTitle + " " + mErrorMessage );
					   	setState(State.Error);
				    }
		       } 
	           catch (Exception e) 
		       {
		       	BsLog.warning(TAG, "getConnect() receive JsonObject create error e="+ e );
		       	setState(State.Error);
		       }
	           break;
	            
	        case 2:	// NG
	        case 4:	// TIMEOUT
	        	
	        	BsLog.warning(TAG, "taskConnect() BsHttp.NG || BsHttp.TIMEOUT" );
	            BsLog.warning(TAG, "ResponseCode=" + BsHttp.get().getResponseCode() + "::" + BsHttp.get().getError());
	        	// This failure path leaves mErrorTitle and mErrorMessage unchanged.
	        	setState(State.Error);
	            break;
	    }
    }
    
	//アイテム使用のリクエスト
	private void useConnectInit(PurchaseItemType type)
	{
    	// Clears old error texts first so an earlier failure's message is not shown for this
    	// request. It then reuses or builds the transaction code, posts uid, app, carrier, item
    	// id, content id and code to the use URL with the spinner up, and moves to USECONNECT; any
    	// failure here moves to ErrorInit instead.
    	int id = type.getId();
    	mErrorTitle = "";
    	mErrorMessage = "";
    	if( mUid != null && mItemInfos[id] != null ) 
    	{
            createTransCode(mItemInfos[id].contentId);

			final JSONObject json = new JSONObject();
    	    try
    	    {
        		//uid
    	    	json.put("uid", mUid);
        		//app_id
    	    	json.put("app_id", mAppId);
    	    	//carrier
    	    	json.put("carrier", mCarrier);
    	    	// item_id
    	    	json.put("item_id", id);  
    	    	// content_id
    	    	json.put("content_id", mItemInfos[id].contentId);
    	    	// trans_code
				json.put("trans_code", mTransCode);
				
    	    	String dstData = URLEncoder.encode(json.toString());
    	    	dstData = "json=" + dstData;
    	    	
    	    	// Shown before the request starts; connectWithGameProc stops it on Finish or
    	    	// ErrorInit.
    	    	startProgressDialog();
            	
            	BsHttp.get().connect(mItemUseUrl, dstData);
            	BsLog.warning(TAG, "getConnect() dst = " + dstData );
    		    setState(State.USECONNECT);
            } 
    	    catch (Exception e) 
    	    {
    	    	setState(State.ErrorInit);
    	    }
    	    
    	}
    	else {
    		setState(State.ErrorInit);
    	}
	}
	
	//アイテム使用のレスポンス処理
	private void useConnect()
	{
		// Same polling as getConnect but for the use reply; every failure goes to ErrorInit so
		// connectWithGameProc shows a dialog, and network or parse failures use the
		// con_error_message string.
		switch(BsHttp.get().getState()) {
	    case 1:
	    	//	レスポンスOK
	    	BsLog.warning(TAG, "UseConnect OK" );
	    	BsHttp.get().cancel();
	    	String retStr = BsHttp.get().getString(); 
	    	BsLog.warning(TAG, "retStr = " + retStr);
	           	try {
				   	JSONObject json = new JSONObject(retStr);
				   	// On success, the server's user_item counts replace the local ones, so the
				   	// drawn counts reflect the use.
				   	if(json.getInt("ret") == 1)
				   	{
				        //正常にアイテムの使用が完了したら、アイテム数を更新
				        if(json.has("user_item")) 
				        {
				    	   	JSONArray userItems = json.getJSONArray("user_item");
				    	   	setUserItemNum(userItems);
				        }
				        setState(State.Finish);
				    }
				   	else 
				   	{
				       	mErrorTitle = java.net.URLDecoder.decode(json.getString("title"));
				       	mErrorMessage = java.net.URLDecoder.decode(json.getString("message"));
					   	BsLog.warning(TAG, "getConnect() set ItemInfo Faild! " + mErrorTitle + " : " + mErrorMessage );
	
						setState(State.ErrorInit);
				    }
		       } 
	           catch (Exception e) 
		       {
		       	BsLog.warning(TAG, "getConnect() receive JsonObject create error e="+ e );
		       	mErrorMessage = mActivity.getString(R.string.con_error_message);
				setState(State.ErrorInit);
		       }
	           break;
	            
	        case 2:	// NG
	        case 4:	// TIMEOUT
	        	BsLog.warning(TAG, "taskConnect() BsHttp.NG || BsHttp.TIMEOUT" );
	            BsLog.warning(TAG, "ResponseCode=" + BsHttp.get().getResponseCode() + "::" + BsHttp.get().getError());
	            mErrorMessage = mActivity.getString(R.string.con_error_message);
				setState(State.ErrorInit);
	            break;
	    }		
	}
	
	//アイテムの所持数を保存しておく
	public void setUserItemNum(JSONArray userItems) 
	{
    	for(int i=0; i < userItems.length(); i++){
    		JSONObject user_item;
			try {
				user_item = userItems.getJSONObject(i);
	        	int id = user_item.getInt("item_id");
	        	if(mItemInfos[id] != null) {
	        		mItemInfos[id].setNum(user_item.getInt("num"));
	        	}
			} catch (JSONException e) {
				BsLog.warning(TAG, "userItems set error e=" + e);
			}
        }
	}
	
    /**
     * Records the previous state in mOldState before switching, and logs every change.
     */
    public void setState(State state)
    {
        mOldState   = mState;
        mState      = state;
        
    	BsLog.warning(TAG, "setState state = " + state.toString() );
    }
    
    /**
     * Restarts the fetch flow: the next connect() call sends a new item-info request.
     */
    public void reset() {
        mState = State.getInit;
        mOldState = State.UNKNOWN;
    }
    
    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or ""
     * for null or empty input or when MD5 is unavailable.
     */
    public static String convertToMD5(String source) {
    	String md5 = "";
    	
    	try {
    		if ((source != null) && (source.length() != 0)) {
    			MessageDigest md = MessageDigest.getInstance("MD5");
    			md.update(source.getBytes());
    			byte[] data = md.digest();
    			md5 = hashByteToMD5(data);
    		}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
    	return md5;
    }
    
    /**
     * Two hex digits per byte, padding values below 0x10 with a leading zero, e.g. byte 0x0A
     * becomes "0a"; a 16-byte digest gives 32 characters.
     */
    public static String hashByteToMD5(byte[] hash) {
    	
    	StringBuilder sb =  new StringBuilder();
    	
    	for(int idx=0; idx < hash.length; ++idx) {
    		if ((hash[idx]& 0x000000FF) < 0x10) {
    			sb.append("0" + Integer.toHexString(hash[idx]& 0x000000FF));
    		} else {
    			sb.append(Integer.toHexString(hash[idx]& 0x000000FF));
    		}
    	}

    	return sb.toString();
    }
    
	/**
	 * Per-type item data filled by getConnect and setUserItemNum; isSetInfo gates display, drawing
	 * and the use dialog, and isSelected carries a press from down to up in drawGameItem.
	 */
	class ItemInfo {
    	PurchaseItemType type;
    	boolean isSetInfo;
    	boolean isSelected;
    	String  name;
    	String  effect;
    	String  use;
    	// サーバーアクセス時(アイテム使用)の認証コード=(アプリプロセス起動中に有効)
    	String  tranId = "";
    	int		num;
    	int		contentId;
    	
    	public ItemInfo() {
    		type		= PurchaseItemType.UNKNOWN;
    		isSetInfo 	= false;
    		isSelected	= false;
    	}
    	
    	/**
    	 * Uses the stored type, which is UNKNOWN until setInfo runs.
    	 */
    	public void callShowItemUseDialog() {
    		showItemUseDialog(type);
    		BsLog.warning(TAG, "call ItemUseDIalogShow ");
    	}
    	
    	public void setInfo(PurchaseItemType type, String name, String effect, String use, int contentId)
    	{
    		this.type 		= type;
    		this.name		= name;
    		this.effect		= effect;
    		this.use		= use;
    		this.contentId	= contentId;
    		this.isSetInfo  = true;
    	}
    	public void setNum(int num) {
    		this.num = num;
    	}
    	/**
    	 * Creates tranId only when it is empty, from the MD5 of the current milliseconds;
    	 * resetTranId empties it so the next call makes a new one.
    	 */
    	public void setTranId() {
    		if(tranId == ""){
        		System.currentTimeMillis();
        		tranId = ItemManager.convertToMD5(String.valueOf(System.currentTimeMillis()));
        	}
    	}
    	public void resetTranId() {
    		tranId = "";
    	}
    }
}
