/*
 * Runs the game on the main thread. A Handler posts frame() every FRAME_MS; each frame takes the
 * queued touches, lets the current mode handle them, updates that mode and redraws a 480x800 back
 * buffer, which onDraw scales into the view. The mode and its sub-state live in _v (V_MODE,
 * V_MODE_STATE) alongside the settings and records, and setMode() resets the sub-state and picks
 * the music. Offline and online games both drive CKernel; online, every device starts from the
 * same seed and exchanges actions through BsOnline. The shop, item and footer singletons are
 * updated and drawn from the same loop.
 */
package com.veldevo.mahjong;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.veldevo.BsSDK.BsCanvas;
import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ValroVel.BsOnline;
import engine.ACTION;
import engine.AGARI_RESULT;
import engine.CKernel;
import engine.CRule;
import engine.GAME_RESULT;
import engine.Global;

/**
 * ゲームビュー: draws a 480x800 screen into a back buffer each frame and shows it scaled to the view.
 */
public class Main extends View {

	/**
	 * 50 ms per frame gives 20 frames a second; the frame counts below depend on this, so 200
	 * frames is 10 seconds.
	 */
	public static final int FRAME_MS = 50;						// 1フレームの時間(ms)
	static final int SCREEN_W = 480;
	static final int SCREEN_H = 800;

	// テクスチャ番号
	static final int TEX_TITLE = 0;
	static final int TEX_FOOTER = 1;
	static final int TEX_GAME = 2;
	static final int TEX_SHOP = 3;
	/**
	 * Size of m_Textures. This class fills only slots 0 to 3, and BsDrawEx.setTexture treats an
	 * empty slot as no bitmap.
	 */
	static final int TEX_MAX = 8;

	static final String SAVE_FILE = "mahjong_save.dat";
	/**
	 * load() accepts a file only when its first int equals this, so a layout change with a new
	 * number makes old files fall back to the defaults.
	 */
	static final int SAVE_VERSION = 1;

	/**
	 * Indexed by the mahjong.V_* constants. The record slots from V_GAME_COUNT to V_MAX_RENTYAN
	 * must stay contiguous, because save, load and drawRecord all walk them as one range.
	 */
	public int[] _v = new int[mahjong.MAX_V];					// 設定と記録 (mahjong.V_*)
	public boolean m_bAppliSound = true;
	public boolean m_bIsNeedRestart = false;

	// アプリカタログ
	public JSONObject[] m_AppJsonObj = null;
	/**
	 * Parallel to m_AppJsonObj and filled by the download thread from index 3 on; the first three
	 * entries, and any image that can't be fetched, stay null.
	 */
	public byte[][] m_thum_buf = null;
	public byte[][] m_main_buf = null;
	/**
	 * No code in this class sets it to true; state 4 of updateAppCatalog waits for it and clears
	 * it again.
	 */
	public boolean m_bAppcatalog_End = false;
	public int m_nAppCtlgNum = 0;
	public AlertDialog m_startAppDialog = null;

	private mahjong m_Activity;
	private Handler m_Handler;
	private BsOnline m_Online = null;
	/**
	 * Guards the frame loop: startFrameLoop posts only while it is false, and the runnable stops
	 * reposting once stopFrameLoop clears it.
	 */
	private boolean m_bRunning = false;
	/**
	 * True between doResume and doPause; playBgm starts the music only while it is set.
	 */
	private boolean m_bResumed = false;
	private boolean m_bChatLoaded = false;
	String m_strPlayerName = "";								// プレイヤー名 (賞金ステージ登録名)
	/**
	 * Counts frames since creation. onDraw treats 0 as no frame drawn yet, and updateOnline uses
	 * it to check the network every 20th frame.
	 */
	private int m_nFrame = 0;

	// 裏画面
	private Bitmap m_BackBuffer;
	private Canvas m_BackCanvas;
	private final Matrix m_Matrix = new Matrix();
	private final Paint m_BltPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float m_fScale = 1.0f;
	private float m_fOffX = 0;
	private float m_fOffY = 0;
	final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	BsImage[] m_Textures = new BsImage[TEX_MAX];
	private BsDrawEx m_BsDrawEx;

	// タッチ (x, y, phase) の待ち行列
	private final ArrayList<int[]> m_TouchQueue = new ArrayList<int[]>();

	// サウンド
	private MediaPlayer m_Bgm = null;
	/**
	 * Resource id of the loaded BGM, or 0 when none is loaded; playBgm builds a new player only
	 * for a different id.
	 */
	private int m_nBgmRes = 0;

	// タイトルのボタン
	private GameButton m_BtnStart = new GameButton();
	private GameButton m_BtnRecord = new GameButton();
	private GameButton m_BtnOnline = new GameButton();
	private AlertDialog m_ConfirmDialog = null;

	// タイトル画像 img_title01 の矩形
	static final Rectangle RC_TITLE_BG = new Rectangle(0, 0, SCREEN_W, SCREEN_H);
	/**
	 * Source rectangles in the title texture. drawButton uses the _HIT rectangle when the button's
	 * getTextureID() returns 1.
	 */
	static final Rectangle RC_BUTTON = new Rectangle(512, 0, 240, 72);
	static final Rectangle RC_BUTTON_HIT = new Rectangle(512, 80, 240, 72);

	/**
	 * ヘルプダイアログ表示
	 */
	public Runnable m_RunnableHelpDialog = new Runnable() {
		public void run() {
			mahjong.m_bOKHelpDialog = false;
			mahjong.m_helpDialog = m_Activity.createHelpDialog();
			mahjong.m_helpDialog.show();
		}
	};

	private final Runnable m_FrameRunnable = new Runnable() {
		public void run() {
			// stopFrameLoop removes pending callbacks, but a run that was already executing or
			// posted can still arrive; this check skips both its frame and its repost.
			if (!m_bRunning) {
				return;
			}
			frame();
			// Reposting after frame() makes the real interval FRAME_MS plus the time the frame
			// itself took, not a fixed rate.
			m_Handler.postDelayed(this, FRAME_MS);
		}
	};

	public Main(mahjong activity) {
		super(activity);
		m_Activity = activity;
		// Frames, dialog runnables and the download thread's completion all run on this
		// main-looper Handler, so the game state is only touched on the UI thread; the touch queue
		// is the one shared list.
		m_Handler = new Handler(Looper.getMainLooper());
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// All game coordinates are in this fixed 480x800 buffer; onDraw scales it, and
		// onTouchEvent maps touches back into it.
		m_BackBuffer = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
		m_BackCanvas = new Canvas(m_BackBuffer);
		m_BsDrawEx = new BsDrawEx(m_Textures);

		// load() runs first, so settings, hand mode and records are in _v before anything below or
		// the first frame reads them.
		load();
		PrizeManager.get().initialize(m_Activity);

		// 画像
		loadTexture(TEX_TITLE, R.raw.img_title01);
		loadTexture(TEX_GAME, R.raw.img_game01);
		FooterView.get().initialize(SCREEN_W, SCREEN_H, m_BsDrawEx);
		FooterView.get().loadImage(R.raw.footermenu, m_Textures, TEX_FOOTER);
		// initShop loads TEX_SHOP and builds the digit glyphs that drawCoin and drawRecord need
		// later.
		initFooter();
		initShop();

		// set() takes the centre point, matching the ANCHOR_CENTER used by drawButton; x 240 is
		// half of SCREEN_W, and the buttons are 100 px apart.
		m_BtnStart.set(240, 470, RC_BUTTON.w, RC_BUTTON.h, 0, 1);
		m_BtnRecord.set(240, 570, RC_BUTTON.w, RC_BUTTON.h, 0, 1);
		m_BtnOnline.set(240, 670, RC_BUTTON.w, RC_BUTTON.h, 0, 1);
		// The action buttons start disabled at (0, 0); refreshActions places and enables them on
		// each frame the player may act.
		for (int i = 0; i < BTN_MAX; i++) {
			m_GameBtn[i] = new GameButton();
			m_GameBtn[i].set(0, 0, RC_GBUTTON.w, RC_GBUTTON.h, 0, 1);
			m_GameBtn[i].setEnable(false);
			m_Acts[i] = new ArrayList<ACTION>();
		}
		// Entering the title also loads the title BGM; it only starts once doResume sets
		// m_bResumed.
		setMode(mahjong.VMODE_TITLE);
	}

	//-------------------------------------------------------
	//	mahjong から呼ばれるもの
	//-------------------------------------------------------
	@Override
	public Handler getHandler() {
		// Overrides View.getHandler so callers get this main-looper Handler even before the view
		// is attached to a window.
		return m_Handler;
	}

	public BsOnline getOwnOnline() {
		return m_Online;
	}

	public void doPause() {
		m_bResumed = false;
		stopFrameLoop();
	}

	public void doStop() {
		suspendSound();
	}

	public void doResume() {
		if (!m_bChatLoaded) {
			// mahjong.onCreate empties the chat slots after creating this view: load them here
			m_bChatLoaded = true;
			m_Activity.loadChatRecord();
		}
		m_bResumed = true;
		requestFocus();
		updateFooterType();
		startFrameLoop();
		replaySound();
	}

	public void doRestart() {
	}

	/**
	 * Frames stop first so no update touches the session while it closes. quitOnline hands any
	 * session to m_Quit, and updateQuit(true) then disconnects it at once rather than waiting
	 * QUIT_WAIT frames.
	 */
	public void doDestroy() {
		stopFrameLoop();
		quitOnline();
		updateQuit(true);
		releaseBgm();
	}

	public void callStartAppDialog() {
		m_startAppDialog = m_Activity.createStartAppDialog();
		m_startAppDialog.show();
	}

	public void callMarketJumpDialog() {
		m_Activity.createMarketJump("アプリが見つかりません。\nストアページを開きますか？").show();
	}

	/**
	 * 賞金ステージ登録: PrizeManager のダイアログが閉じるまで待ち、タイトルへ戻る
	 */
	public void setNameChangeState() {
		setMode(mahjong.VMODE_TITLE_NAME_CHANGE);
	}

	//-------------------------------------------------------
	//	設定と記録
	//-------------------------------------------------------
	private static final int[] SAVE_INDEX = {
		mahjong.V_SND_FLG, mahjong.V_VOLUME, mahjong.V_VIB_FLG, mahjong.V_TIME_LIMIT,
	};

	/**
	 * Layout: version, the settings of SAVE_INDEX, hand mode, then V_GAME_COUNT..V_MAX_RENTYAN (4 bytes each),
	 * then the player's name (its length, then its UTF-8 bytes).
	 */
	public void save() {
		// The order is version, the SAVE_INDEX settings, hand mode, the record range and then the
		// name, 4 bytes per int. Reordering SAVE_INDEX or the V_* range changes what load() reads
		// back.
		byte[] buf = new byte[512];
		int index = 0;
		// The current system music volume is stored, not the last value in _v.
		AudioManager am = getAudioManager();
		if (am != null) {
			_v[mahjong.V_VOLUME] = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		BsFile.intToByte(buf, index, SAVE_VERSION);
		index += 4;
		for (int i = 0; i < SAVE_INDEX.length; i++) {
			BsFile.intToByte(buf, index, _v[SAVE_INDEX[i]]);
			index += 4;
		}
		BsFile.intToByte(buf, index, m_Activity.m_nHandMode);
		index += 4;
		for (int i = mahjong.V_GAME_COUNT; i <= mahjong.V_MAX_RENTYAN; i++) {
			BsFile.intToByte(buf, index, _v[i]);
			index += 4;
		}
		byte[] name = m_strPlayerName.getBytes(StandardCharsets.UTF_8);
		// The name takes whatever room is left after its 4-byte length. For example, with index at
		// 100 it can use at most 512 - 100 - 4 = 408 bytes, and a longer name is cut.
		int len = Math.min(name.length, buf.length - index - 4);
		BsFile.intToByte(buf, index, len);
		System.arraycopy(name, 0, buf, index + 4, len);
		index += 4 + len;
		// Only the first index bytes are written, not the whole 512-byte buffer.
		BsFile.write(m_Activity, SAVE_FILE, buf, index);
	}

	/**
	 * Reads what save() wrote; without a file the defaults stay (sound and vibration on, time limit off).
	 */
	public void load() {
		byte[] buf = new byte[512];
		int index = 0;
		int ret = -1;
		_v[mahjong.V_SND_FLG] = 1;
		_v[mahjong.V_VIB_FLG] = 1;
		_v[mahjong.V_TIME_LIMIT] = 0;
		// -1 marks "no saved volume", so the system volume is left alone below.
		_v[mahjong.V_VOLUME] = -1;
		try {
			ret = BsFile.read(m_Activity, SAVE_FILE, buf, buf.length);
		} catch (Exception e) {}
		// A return of 0 counts as a successful read. A failed read, a missing file or a different
		// version keeps the defaults set above and leaves the name empty.
		if (ret == 0 && BsFile.byteToInt(buf, 0) == SAVE_VERSION) {
			index += 4;
			for (int i = 0; i < SAVE_INDEX.length; i++) {
				_v[SAVE_INDEX[i]] = BsFile.byteToInt(buf, index);
				index += 4;
			}
			m_Activity.m_nHandMode = BsFile.byteToInt(buf, index);
			index += 4;
			for (int i = mahjong.V_GAME_COUNT; i <= mahjong.V_MAX_RENTYAN; i++) {
				_v[i] = BsFile.byteToInt(buf, index);
				index += 4;
			}
			int len = BsFile.byteToInt(buf, index);
			// The length is checked against the bytes left after it, so a corrupt length can't
			// read past the buffer; 0 keeps the current name.
			if (len > 0 && len <= buf.length - index - 4) {
				m_strPlayerName = new String(buf, index + 4, len, StandardCharsets.UTF_8);
			}
		}
		m_bAppliSound = (_v[mahjong.V_SND_FLG] == 1);
		AudioManager am = getAudioManager();
		// A saved volume of 0 or more is applied to the music stream and mirrored in m_Volume for
		// the option dialog.
		if (am != null && _v[mahjong.V_VOLUME] >= 0) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, _v[mahjong.V_VOLUME], 0);
			m_Activity.m_Volume = _v[mahjong.V_VOLUME];
		}
	}

	/**
	 * The vibration and time-limit setters save at once; setSoundFlag below only changes memory,
	 * and its flag reaches the file at the next save().
	 */
	public void setVibrationFlag(int flg) {
		_v[mahjong.V_VIB_FLG] = flg;
		save();
	}

	public void setTimeLimitFlag(int flg) {
		_v[mahjong.V_TIME_LIMIT] = flg;
		save();
	}

	private AudioManager getAudioManager() {
		// Fetched once and cached in a static field that the activity shares.
		if (mahjong.m_AudioManager == null) {
			mahjong.m_AudioManager = (AudioManager)m_Activity.getSystemService(Context.AUDIO_SERVICE);
		}
		return mahjong.m_AudioManager;
	}

	//-------------------------------------------------------
	//	サウンド
	//-------------------------------------------------------
	public void setSoundFlag(int flg) {
		_v[mahjong.V_SND_FLG] = flg;
		m_bAppliSound = (flg == 1);
		if (!m_bAppliSound) {
			suspendSound();
		}
	}

	/**
	 * 現在のBGMを (音ありのとき) 再生する
	 */
	public void replaySound() {
		// Music needs both the runtime flag and the stored setting on, and a player that is
		// already playing is not restarted. Exceptions from a released or errored player are
		// swallowed.
		if (m_bAppliSound && _v[mahjong.V_SND_FLG] == 1 && m_Bgm != null && !m_Bgm.isPlaying()) {
			try {
				m_Bgm.start();
			} catch (Exception e) {}
		}
	}

	public void suspendSound() {
		if (m_Bgm != null) {
			try {
				if (m_Bgm.isPlaying()) {
					m_Bgm.pause();
				}
			} catch (Exception e) {}
		}
	}

	boolean isSoundPlaying() {
		return m_Bgm != null && m_Bgm.isPlaying();
	}

	private void playBgm(int resId) {
		// Asking for the BGM that is already loaded keeps the player and its position; only the
		// start below is retried.
		if (m_nBgmRes != resId) {
			releaseBgm();
			m_nBgmRes = resId;
			try {
				// MediaPlayer.create gives null when the resource can't be prepared. Either that
				// or an exception leaves m_Bgm null, and the game then runs without music.
				m_Bgm = MediaPlayer.create(m_Activity, resId);
			} catch (Exception e) {
				m_Bgm = null;
			}
			if (m_Bgm != null) {
				m_Bgm.setLooping(true);
			}
		}
		if (m_bResumed) {
			replaySound();
		}
	}

	private void releaseBgm() {
		if (m_Bgm != null) {
			try {
				m_Bgm.release();
			} catch (Exception e) {}
			m_Bgm = null;
		}
		// Reset to 0 so that the next playBgm reloads for any id.
		m_nBgmRes = 0;
	}

	//-------------------------------------------------------
	//	フレーム処理
	//-------------------------------------------------------
	private void startFrameLoop() {
		if (!m_bRunning) {
			m_bRunning = true;
			// The first frame comes FRAME_MS after the start, not at once; until then onDraw draws
			// the buffer itself.
			m_Handler.postDelayed(m_FrameRunnable, FRAME_MS);
		}
	}

	private void stopFrameLoop() {
		m_bRunning = false;
		m_Handler.removeCallbacks(m_FrameRunnable);
	}

	void setMode(int mode) {
		// The previous mode goes to V_MODE_PREV, and the sub-state restarts at 0 on every call,
		// even when the mode is unchanged.
		_v[mahjong.V_MODE_PREV] = _v[mahjong.V_MODE];
		_v[mahjong.V_MODE] = mode;
		_v[mahjong.V_MODE_STATE] = 0;
		switch (mode) {
		case mahjong.VMODE_TITLE:
		case mahjong.VMODE_RECORD:
			// Going to the title or the records always ends any online session, so onlineError,
			// cancelling the match and every return to the title all disconnect through here.
			quitOnline();
			mahjong.m_nMenuType = 0;
			playBgm(R.raw.bgm_title);
			break;
		case mahjong.VMODE_GAME:
		case mahjong.VMODE_GAME_ONLINE:
			// m_nMenuType is 0 on the title and records, 2 in an offline game and 3 online; the
			// other modes leave it as it was.
			mahjong.m_nMenuType = (mode == mahjong.VMODE_GAME) ? 2 : 3;
			playBgm(R.raw.bgm_play1);
			break;
		}
	}

	int getMode() {
		return _v[mahjong.V_MODE];
	}

	/**
	 * 1フレーム: メニュー選択、タッチ、モード処理、描画
	 */
	void frame() {
		m_nFrame++;
		checkMenuItem();
		int[][] touches;
		// onTouchEvent adds to this list, so it is copied and emptied under its lock; the rest of
		// the frame works on the private copy.
		synchronized (m_TouchQueue) {
			touches = m_TouchQueue.toArray(new int[m_TouchQueue.size()][]);
			m_TouchQueue.clear();
		}
		// The same touches are kept for this frame so updateShop and drawCoin can replay them
		// after touch() has run.
		m_FrameTouches = touches;
		for (int[] t : touches) {
			touch(t[0], t[1], t[2]);
		}
		// The order matters: touches change state first, then update advances it, then drawing
		// shows the result, all within the same frame.
		update();
		drawFrame();
		invalidate();
	}

	private void checkMenuItem() {
		// The menu id is read and cleared together, so each menu choice is handled in only one
		// frame.
		int id = m_Activity.m_nMenuItemID;
		m_Activity.m_nMenuItemID = 0;
		switch (id) {
		case mahjong.MENU_ITEM_HELP:		// ヘルプ
			m_Handler.post(m_RunnableHelpDialog);
			break;
		case mahjong.MENU_ITEM_TITLE:		// タイトルへ
			askBackToTitle();
			break;
		case mahjong.MENU_ITEM_TEXTCHAT:		// チャット
			mahjong.m_bOKChatEditDialog = false;
			mahjong.m_chatEditDialog = m_Activity.createChatEditDialog();
			mahjong.m_chatEditDialog.show();
			break;
		}
		// 発言されたら履歴を保存
		if (mahjong.m_bOKChatEditDialog) {
			// The chat dialog sets the OK flag. The history is saved every time, but sendChat
			// passes the line on only during an online game.
			mahjong.m_bOKChatEditDialog = false;
			m_Activity.saveChatRecord();
			sendChat(m_Activity.getChatString());
		}
	}

	private void touch(int x, int y, int phase) {
		switch (getMode()) {
		case mahjong.VMODE_TITLE:
			touchTitle(x, y, phase);
			break;
		case mahjong.VMODE_GAME:
		case mahjong.VMODE_GAME_ONLINE:
			touchGame(x, y, phase);
			break;
		case mahjong.VMODE_RECORD:
			// On the records screen any release goes back to the title.
			if (BsTouchSynchronizer.isUpEvent(phase)) {
				setMode(mahjong.VMODE_TITLE);
			}
			break;
		}
	}

	private void update() {
		// Item handling and the quit countdown run every frame, whatever the mode.
		updateItem();
		updateQuit(false);
		switch (getMode()) {
		case mahjong.VMODE_GAME:
			updateGame();
			break;
		case mahjong.VMODE_GAME_ONLINE:
			// updateOnline returns false after an error, which has already switched to the title,
			// so the game is not advanced that frame.
			if (updateOnline()) {
				updateGame();
			}
			break;
		case mahjong.VMODE_AUTOMATCHING:
		case mahjong.VMODE_MATCHING:
			updateMatching();
			break;
		case mahjong.VMODE_SHOP:
			updateShop();
			break;
		case mahjong.VMODE_APPCATALOG:
			updateAppCatalog();
			break;
		case mahjong.VMODE_TITLE_NAME_CHANGE:
			// PrizeManager のダイアログが閉じるまで待つ
			if (!PrizeManager.get().isOpen()) {
				// A null entry name means nothing was entered; the stored name and file are then
				// left as they are.
				String name = PrizeManager.get().getEntryName();
				if (name != null) {
					m_strPlayerName = name;
					save();
				}
				setMode(mahjong.VMODE_TITLE);
			}
			break;
		}
	}

	//-------------------------------------------------------
	//	アプリカタログ
	//-------------------------------------------------------
	/**
	 * V_MODE_STATE 0: 一覧を要求 1: 応答待ち 2: 画像の取得待ち 3: ダイアログ表示 4: 閉じるまで待つ
	 * The first three apps show the images bundled in the app; the others' images are downloaded.
	 */
	private void updateAppCatalog() {
		switch (_v[mahjong.V_MODE_STATE]) {
		case 0:
			// The catalog request waits while the item list is being fetched.
			if (m_bItemConnect) {
				break;											// BsHttp は一度に一つ: アイテム一覧の取得が済むまで待つ
			}
			m_bAppcatalog_End = false;
			try {
				JSONObject root = new JSONObject();
				// The request body is the JSON with uid and carrier, URL-encoded as UTF-8 into the
				// json form field.
				root.put("uid", BsTableGamesAuth3.get().getUID());
				root.put("carrier", BsTableGamesAuth3.get().getCarrierID());
				BsHttp.get().connect(m_Activity.getString(R.string.url_android_appcatalog_get),
						"json=" + URLEncoder.encode(root.toString(), "UTF-8"));
				_v[mahjong.V_MODE_STATE] = 1;
			} catch (Exception e) {
				appCatalogError();
			}
			break;
		case 1:
			// Any other state means the request is still running, and the check repeats on the
			// next frame.
			int state = BsHttp.get().getState();
			if (state != BsHttp.OK && state != BsHttp.NG && state != BsHttp.TIMEOUT) {
				break;
			}
			BsHttp.get().cancel();
			try {
				// NG and TIMEOUT are parsed as an empty object. Its missing apps key throws, so
				// they take the same error path as a bad reply, a ret other than 1 or an empty
				// list.
				JSONObject json = new JSONObject(state == BsHttp.OK ? BsHttp.get().getString() : "{}");
				JSONArray apps = json.getJSONArray("apps");
				if (json.getInt("ret") != 1 || apps.length() == 0) {
					throw new Exception("no apps");
				}
				final JSONObject[] list = new JSONObject[apps.length()];
				// The arrays are published to the public fields before the thread fills them, so
				// readers see null for any image that is not downloaded yet.
				final byte[][] thum = new byte[list.length][], main = new byte[list.length][];
				for (int i = 0; i < list.length; i++) {
					list[i] = apps.getJSONObject(i);
				}
				m_AppJsonObj = list;
				m_thum_buf = thum;
				m_main_buf = main;
				m_nAppCtlgNum = list.length;
				_v[mahjong.V_MODE_STATE] = 2;
				new Thread(new Runnable() {
					public void run() {
						// The downloads run one after another on this background thread, two per
						// app, each with its own 15-second limits.
						for (int i = 3; i < list.length; i++) {
							thum[i] = download(list[i], "thumbnail");
							main[i] = download(list[i], "image");
						}
						// The result comes back on the main thread. It moves to state 3 only if
						// the catalog is still in state 2, so a catalog the user has already left
						// is not reopened.
						m_Handler.post(new Runnable() {
							public void run() {
								if (getMode() == mahjong.VMODE_APPCATALOG && _v[mahjong.V_MODE_STATE] == 2) {
									_v[mahjong.V_MODE_STATE] = 3;
								}
							}
						});
					}
				}).start();
			} catch (Exception e) {
				appCatalogError();
			}
			break;
		// State 2 has no case: the frames idle until the posted runnable moves the state to 3.
		case 3:
			mahjong.m_appliCatalogDialog = m_Activity.createAppliCatalogDialog();
			m_Activity.callAppliCatalog();
			// The dialog is built and shown only once, because the state leaves 3 right away.
			_v[mahjong.V_MODE_STATE] = 4;
			break;
		case 4:
			if (m_bAppcatalog_End) {
				m_bAppcatalog_End = false;
				setMode(mahjong.VMODE_TITLE);
			}
			break;
		}
	}

	private void appCatalogError() {
		showMessage("アプリカタログ", "アプリカタログを取得できませんでした。");
		setMode(mahjong.VMODE_TITLE);
	}

	/**
	 * The image at the URL-encoded address app[key], or null when it can't be had.
	 */
	private static byte[] download(JSONObject app, String key) {
		try {
			// The stored address is URL-decoded as UTF-8 before use. The 15-second limits apply to
			// connecting and to each read.
			URLConnection con = new URL(URLDecoder.decode(app.getString(key), "UTF-8")).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			// The loop reads until read() returns -1 or 0. Any exception, including a missing key
			// or a bad address, makes the whole result null.
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	//-------------------------------------------------------
	//	タイトル
	//-------------------------------------------------------
	private void initFooter() {
		// Registers one action per footer item: APPCATALOG and SHOP change the mode here, and the
		// others open pages or dialogs through the activity.
		FooterView fv = FooterView.get();
		fv.setListener(FooterView.ItemType.REGIST, new OnFooterClickListener() {
			public void onClick() { m_Activity.startupSignup(); }
		});
		fv.setListener(FooterView.ItemType.LOGIN, new OnFooterClickListener() {
			public void onClick() { m_Activity.startupLogin(); }
		});
		fv.setListener(FooterView.ItemType.TAKEOVER, new OnFooterClickListener() {
			public void onClick() {
				m_Activity.siteJump(m_Activity, m_Activity.getString(R.string.url_android_takeover));
			}
		});
		fv.setListener(FooterView.ItemType.AVATAR, new OnFooterClickListener() {
			public void onClick() {
				// The site address is a format string filled with the current UID.
				m_Activity.siteJump(m_Activity, String.format(m_Activity.getString(R.string.url_android_site),
						BsTableGamesAuth3.get().getUID()));
			}
		});
		fv.setListener(FooterView.ItemType.APPCATALOG, new OnFooterClickListener() {
			public void onClick() { setMode(mahjong.VMODE_APPCATALOG); }
		});
		fv.setListener(FooterView.ItemType.SHOP, new OnFooterClickListener() {
			public void onClick() { startShop(); }
		});
		fv.setListener(FooterView.ItemType.OPTION, new OnFooterClickListener() {
			public void onClick() { showOption(); }
		});
		// The footer type is chosen now; doResume calls updateFooterType again, so a login made in
		// another activity shows up on return.
		updateFooterType();
	}

	/**
	 * 会員 (UID あり) と ゲストでフッターを切り替える
	 */
	private void updateFooterType() {
		String uid = BsTableGamesAuth3.get().getUID();
		// A null or empty UID counts as a guest.
		boolean member = (uid != null && !uid.equals(""));
		FooterView.get().setFooterType(member ? FooterView.FooterType.AVATAR : FooterView.FooterType.NOAVATAR);
		FooterView.get().setMember(member);
	}

	private void startShop() {
		// The shop is reset and given the current user each time it opens; state 0 of updateShop
		// then fetches its list.
		ShopView.get().reset();
		ShopView.get().setUserParam(BsTableGamesAuth3.get().getCarrierID(), BsTableGamesAuth3.get().getUID());
		setMode(mahjong.VMODE_SHOP);
	}

	private void showOption() {
		mahjong.m_bOKOptionDialog = false;
		mahjong.m_optionDialog = m_Activity.createOptionDialog();
		mahjong.m_optionDialog.show();
	}

	private void touchTitle(int x, int y, int phase) {
		// A touch that a footer item takes (result 0 or more) does not reach the buttons behind
		// it.
		if (FooterView.get().update(x, y, phase) >= 0) {
			return;
		}
		// Down and move only mark the buttons under the finger; nothing happens until the release.
		if (BsTouchSynchronizer.isDownEvent(phase) || BsTouchSynchronizer.isMoveEvent(phase)) {
			m_BtnStart.isHit(x, y);
			m_BtnRecord.isHit(x, y);
			m_BtnOnline.isHit(x, y);
		} else if (BsTouchSynchronizer.isUpEvent(phase)) {
			// A button fires only if it was marked during the press and the release is still
			// inside it, so sliding off a button cancels it.
			boolean start = m_BtnStart.isHit() && m_BtnStart.isHit(x, y);
			boolean record = m_BtnRecord.isHit() && m_BtnRecord.isHit(x, y);
			boolean online = m_BtnOnline.isHit() && m_BtnOnline.isHit(x, y);
			m_BtnStart.clearHit();
			m_BtnRecord.clearHit();
			m_BtnOnline.clearHit();
			if (start) {
				startGame();
			} else if (record) {
				setMode(mahjong.VMODE_RECORD);
			} else if (online) {
				startOnline();
			}
		}
	}


	private void askBackToTitle() {
		if (getMode() == mahjong.VMODE_TITLE) {
			return;
		}
		confirm("タイトルに戻りますか？", new Runnable() {
			public void run() { setMode(mahjong.VMODE_TITLE); }
		});
	}

	private void confirm(String message, final Runnable yes) {
		// Only one confirmation can show at a time; a second request while one is showing is
		// dropped, not queued.
		if (m_ConfirmDialog != null && m_ConfirmDialog.isShowing()) {
			return;
		}
		m_ConfirmDialog = new AlertDialog.Builder(m_Activity)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { yes.run(); }
			})
			.setNegativeButton("いいえ", null)
			.create();
		m_ConfirmDialog.show();
	}

	void showMessage(String title, String message) {
		new AlertDialog.Builder(m_Activity).setTitle(title).setMessage(message)
			.setPositiveButton("OK", null).create().show();
	}

	//-------------------------------------------------------
	//	ショップとアイテム (ShopView, ItemManager)
	//-------------------------------------------------------
	static final int APP_ID = 2;								// アプリID (Web API へ送る)
	// shop 画像: コインのアイコン、アイコンと右の空き (drawRecordItem が個数を描く欄)
	static final Rectangle RC_COIN = new Rectangle(1, 699, 100, 100);
	static final Rectangle RC_COIN_COUNT = new Rectangle(1, 699, 200, 100);
	/**
	 * Zero width and height make BsDrawEx.draw return early, so nothing is drawn for this
	 * rectangle.
	 */
	static final Rectangle RC_NO_IMAGE = new Rectangle(0, 0, 0, 0);
	static final int COIN_X = 420;								// 対局中のコインの中心
	static final int COIN_Y = 52;
	/**
	 * A phase of -1 matches none of the actions onTouchEvent queues; it lets the shop and coin run
	 * once on frames with no touch.
	 */
	static final int[] NO_TOUCH = { 0, 0, -1 };

	private final Rectangle[] m_RcNum = new Rectangle[10];		// 個数の数字 (shop 画像の空きに描く)
	private boolean m_bItemConnect = false;						// アイテム一覧の取得中 (BsHttp を使う)
	private int[][] m_FrameTouches = new int[0][];				// このフレームのタッチ

	/**
	 * 起動時: ItemManager と ShopView の用意、個数の数字、会員はアイテム一覧と所持数の取得
	 */
	private void initShop() {
		ItemManager.get().initialize(m_Activity, m_Handler, m_BsDrawEx, APP_ID,
				m_Activity.getString(R.string.url_android_gpcheck), m_Activity.getString(R.string.url_android_gpuse));
		ShopView.get().initialize(m_Activity, m_Handler, m_BsDrawEx, APP_ID, m_Activity.getString(R.string.url_android_entries),
				m_Activity.getString(R.string.url_android_gpuse), m_Activity.getString(R.string.url_consumable));
		loadTexture(TEX_SHOP, R.raw.shop);
		ShopView.get().setDrawParam(TEX_SHOP, SCREEN_W, SCREEN_H, m_Textures);
		for (int i = 0; i < 10; i++) {
			// Digit glyphs are rendered into the shop texture at y 960, 20 px apart. Each width
			// starts at 0 and takes setSubImage's result, so without the texture the digits have
			// zero width and draw skips them.
			m_RcNum[i] = new Rectangle(2 + i * 20, 960, 0, 24);
			if (m_Textures[TEX_SHOP] != null) {
				m_RcNum[i].w = m_Textures[TEX_SHOP].setSubImage(String.valueOf(i), m_RcNum[i].x, m_RcNum[i].y, 24, 255, 255, 255, true);
			}
		}
		String uid = BsTableGamesAuth3.get().getUID();
		if (uid != null && !uid.equals("")) {
			// Only members start the item fetch; for guests m_bItemConnect stays false and the
			// shop and catalog never wait for it.
			m_bItemConnect = ItemManager.get().setUserParam(BsTableGamesAuth3.get().getCarrierID(), uid);
		}
	}

	/**
	 * 毎フレーム: アイテム一覧の取得 (connect)、対局中のコイン使用の応答 (connectWithGameProc)
	 */
	private void updateItem() {
		ItemManager im = ItemManager.get();
		if (m_bItemConnect) {
			// connect() is polled every frame and returns true when it has finished. Until then
			// the in-game coin reply below is not checked.
			m_bItemConnect = !im.connect();
			return;
		}
		// Both finish and error put the manager back in GAMEPLAY; only a finish clears the
		// transaction code.
		switch (im.connectWithGameProc()) {
		case ItemManager.ITEM_CONNECT_FINISH:
			im.clearTransCode();
			im.setState(ItemManager.State.GAMEPLAY);
			break;
		case ItemManager.ITEM_CONNECT_ERROR:
			im.setState(ItemManager.State.GAMEPLAY);
			break;
		}
	}

	/**
	 * V_MODE_STATE 0: 一覧の取得 (アイテム一覧の取得が済んでから) 1: ショップ表示、外のタッチで閉じる
	 */
	private void updateShop() {
		ShopView sv = ShopView.get();
		if (_v[mahjong.V_MODE_STATE] == 0) {
			// State 0 waits both for the item list and for ShopView.connect() to report done
			// before the shop is set up.
			if (m_bItemConnect || !sv.connect()) {
				return;
			}
			if (sv.taskShopInit()) {
				_v[mahjong.V_MODE_STATE] = 1;
			} else {
				showMessage("ショップ", "ショップを開けませんでした。");
				setMode(mahjong.VMODE_TITLE);
			}
			return;
		}
		boolean open = true;
		// The i == 0 clause runs the body at least once, with NO_TOUCH when the frame had no
		// touches. With several touches, only the last call's result decides whether the shop
		// stays open.
		for (int i = 0; i == 0 || i < m_FrameTouches.length; i++) {
			int[] t = (i < m_FrameTouches.length) ? m_FrameTouches[i] : NO_TOUCH;
			open = sv.taskShop(t[0], t[1], t[2]);
		}
		if (!open) {
			setMode(mahjong.VMODE_TITLE);
		}
	}

	/**
	 * タイトルの上にショップと開閉のフェード
	 */
	private void drawShop() {
		ShopView.get().draw();
		m_BsDrawEx.render(m_BackCanvas);
		m_BsDrawEx.clear();
		// The fade alpha is scaled to 0-255; for example, 0.5 gives (int)(127.5) = 127.
		m_Paint.setColor(Color.argb((int)(ShopView.get().getFadeAlpha() * 255), 0, 0, 0));
		m_BackCanvas.drawRect(0, 0, SCREEN_W, SCREEN_H, m_Paint);
	}

	/**
	 * 対局中のコイン (タッチで使用ダイアログ) と、その下に所持数
	 */
	private void drawCoin() {
		ItemManager im = ItemManager.get();
		m_BsDrawEx.setTexture(TEX_SHOP, 1024.0f);
		for (int i = 0; i == 0 || i < m_FrameTouches.length; i++) {
			int[] t = (i < m_FrameTouches.length) ? m_FrameTouches[i] : NO_TOUCH;
			im.drawGameItem(TEX_SHOP, RC_COIN, COIN_X, COIN_Y, ItemManager.ANCHOR_CENTER, PurchaseItemType.COIN, t[0], t[1], t[2]);
		}
		// 数字だけ (画像なし): drawRecordItem は数字を px - 10 を中心に並べる
		im.drawRecordItem(TEX_SHOP, RC_NO_IMAGE, m_RcNum, COIN_X + 10, COIN_Y + 66, PurchaseItemType.COIN);
		m_BsDrawEx.render(m_BackCanvas);
		m_BsDrawEx.clear();
	}

	//-------------------------------------------------------
	//	オフライン対局
	//-------------------------------------------------------
	// 対局中の状態 (_v[V_MODE_STATE])
	static final int GS_PLAY = 0;
	/**
	 * Sub-states of a game in V_MODE_STATE; setMode resets it to 0, which is GS_PLAY.
	 */
	static final int GS_RESULT = 1;
	static final int GS_END = 2;

	/**
	 * 6 frames is 0.3 s between CPU steps at 20 frames a second.
	 */
	static final int CPU_WAIT = 6;								// CPU の一手の間 (フレーム)
	static final int TIME_LIMIT_FRAMES = 200;					// 制限時間 10秒
	static final int AUTO_NEXT_FRAMES = 100;					// 制限時間ありの結果表示 5秒

	// 卓の中心と画像 img_game01 の配置
	static final int TC_X = 240;
	static final int TC_Y = 290;
	static final int HAND_X = 12;
	static final int HAND_Y = 716;
	/**
	 * Sheet index 37 is the face-down tile, and also the fallback for any tile code that maps
	 * outside 0-36.
	 */
	static final int KIND_BACK = 37;
	static final Rectangle RC_GBUTTON = new Rectangle(0, 220, 100, 52);
	static final Rectangle RC_GBUTTON_HIT = new Rectangle(104, 220, 100, 52);

	// ボタン
	static final int BTN_TUMO = 0;
	static final int BTN_RON = 1;
	static final int BTN_RICHI = 2;
	static final int BTN_KAN = 3;
	static final int BTN_PON = 4;
	static final int BTN_CHI = 5;
	static final int BTN_NINE = 6;
	static final int BTN_PASS = 7;
	static final int BTN_MAX = 8;
	/**
	 * Indexed by the BTN_* constants, in the same order as m_GameBtn and m_Acts.
	 */
	static final String[] BTN_LABEL = { "ツモ", "ロン", "リーチ", "カン", "ポン", "チー", "九種九牌", "パス" };
	/**
	 * Indexed by the relative seat that rel() returns, with 0 being the player.
	 */
	static final String[] SEAT_NAME = { "自分", "下家", "対面", "上家" };
	/**
	 * One character per wind number 0-3, used for the seat winds, the round and the seat list in
	 * readOrder.
	 */
	static final String WIND = "東南西北";

	private GameButton[] m_GameBtn = new GameButton[BTN_MAX];
	/**
	 * Java can't create generic arrays, so a raw ArrayList array is made and filled in the
	 * constructor.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ACTION>[] m_Acts = new ArrayList[BTN_MAX];
	/**
	 * Discard actions have no button; touchGame matches them against the tile under the finger by
	 * n1.
	 */
	private ArrayList<ACTION> m_DiscardActs = new ArrayList<ACTION>();
	private int m_nMySeat = 0;									// 自分の席
	private boolean m_bWaiting = false;							// 自分の操作待ち
	private boolean m_bRichiSelect = false;						// リーチ宣言牌の選択中
	private int m_nChoice = -1;									// 選択肢を表示中のボタン
	/**
	 * Tile id under the finger at the last press, or -1. A discard needs the release on the same
	 * tile, and drawGame raises this tile by 8 px.
	 */
	private int m_nTouchTile = -1;
	/**
	 * Frames left on the current countdown: the turn limit while the player is asked, or the
	 * auto-advance on the result and end screens.
	 */
	private int m_nTimer = 0;
	/**
	 * Frames left before the next CKernel.step(); doAction sets it to 0 so the table moves on at
	 * once.
	 */
	private int m_nStepWait = 0;
	/**
	 * Rule value for the match length; countGame clamps it to 0-2 to pick one of three consecutive
	 * record counters.
	 */
	private int m_nGameForm = 1;
	/**
	 * Dealer seat at the last hand's end, or -1 before the first hand; nextHand compares it with
	 * the new dealer.
	 */
	private int m_nPrevDealer = -1;
	private int m_nRentyan = 0;

	void startGame() {
		CRule rule = new CRule();
		CKernel.resetRules();
		m_nGameForm = CKernel.ruleValues[rule.m_nMajangForm];
		// Online, every device passes the shared seed and human mask so all tables play the same
		// way. Offline the clock is the seed and only the player's seat is human; quitOnline
		// resets that seat to 0.
		CKernel.startGame((m_Online != null) ? m_lSeed : System.currentTimeMillis(), rule,
				(m_Online != null) ? m_nHumanMask : 1 << m_nMySeat);
		m_nRentyan = 0;
		m_nPrevDealer = -1;
		setMode((m_Online != null) ? mahjong.VMODE_GAME_ONLINE : mahjong.VMODE_GAME);
		resetTurn();
		m_nStepWait = CPU_WAIT;
	}

	private boolean isTimeLimit() {
		return _v[mahjong.V_TIME_LIMIT] != 0 || m_Online != null;		// オンラインは常に制限時間あり
	}

	private int rel(int seat) {
		// Returns the seat counted from the player: 0 for self up to 3. For example, with
		// m_nMySeat 2, seat 1 gives (1 - 2 + 4) % 4 = 3.
		return (seat - m_nMySeat + 4) % 4;
	}

	private void resetTurn() {
		m_bWaiting = false;
		m_bRichiSelect = false;
		m_nChoice = -1;
		m_nTouchTile = -1;
	}

	private void updateGame() {
		switch (_v[mahjong.V_MODE_STATE]) {
		case GS_PLAY:
			int phase = CKernel.getPhase();
			if (phase == Global.STATE_HANDOVER) {
				enterResult();
				return;
			}
			if (phase == CKernel.STATE_END) {
				enterGameEnd();
				return;
			}
			// The kernel's waiting mask has one bit per seat that must act; only the player's own
			// bit matters here.
			boolean wait = (CKernel.getWaitingMask() & (1 << m_nMySeat)) != 0;
			if (wait) {
				// The timer is set only on the first frame of a wait, so it runs across frames
				// instead of restarting with each refreshActions.
				if (!m_bWaiting) {
					m_bWaiting = true;
					m_nTimer = TIME_LIMIT_FRAMES;
				}
				// The actions are rebuilt on every waiting frame, so the buttons always follow
				// what the kernel currently allows.
				refreshActions();
				// With the limit on, 200 waiting frames (10 s) end in the kernel's timeout action;
				// with it off, the wait has no end.
				if (isTimeLimit() && --m_nTimer <= 0) {
					ACTION a = CKernel.getTimeoutAction(m_nMySeat);
					if (a != null) {
						doAction(a);
					}
				}
				return;
			}
			m_bWaiting = false;
			// While the player isn't asked, step() runs only once every m_nStepWait + 1 frames, so
			// CPU moves can be followed.
			if (m_nStepWait > 0) {
				m_nStepWait--;
				return;
			}
			if (CKernel.step()) {
				ACTION last = CKernel.getLastAction();
				m_nStepWait = CPU_WAIT;
				if (last != null) {
					// Draws pause for 0 frames on the player's own draw and 2 for the others,
					// shorter than the CPU_WAIT after other actions.
					if (last.state == CKernel.ACT_DRAW) {
						m_nStepWait = (last.player == m_nMySeat) ? 0 : 2;
					}
					// 自分の捨て牌がロンされたらバイブ
					if (last.state == Global.RON && last.n2 == m_nMySeat && _v[mahjong.V_VIB_FLG] == 1) {
						m_Activity.vibrateStart(500);
					}
				}
			}
			break;
		case GS_RESULT:
			if (isTimeLimit() && --m_nTimer <= 0) {
				nextHand();
			}
			break;
		case GS_END:
			if (isTimeLimit() && --m_nTimer <= 0) {
				setMode(mahjong.VMODE_TITLE);
			}
			break;
		}
	}

	private void doAction(ACTION a) {
		// Only actions the kernel accepts are sent, so a refused tap never reaches the other
		// devices.
		if (CKernel.doAction(a) && m_Online != null) {
			sendAction(a);
		}
		resetTurn();
		// The player's own action resets the step wait, so the table reacts on the next frame.
		m_nStepWait = 0;
	}

	/**
	 * 自分のできる操作をボタンごとに分ける
	 */
	private void refreshActions() {
		for (int i = 0; i < BTN_MAX; i++) {
			m_Acts[i].clear();
		}
		m_DiscardActs.clear();
		for (ACTION a : CKernel.getActions(m_nMySeat)) {
			switch (a.state) {
			// Every kind of kan shares the one kan button and CANCEL becomes pass; states not
			// listed get no button.
			case Global.STATE_DISCARD:	m_DiscardActs.add(a); break;
			case Global.TUMO:			m_Acts[BTN_TUMO].add(a); break;
			case Global.RON:			m_Acts[BTN_RON].add(a); break;
			case Global.RICHI:			m_Acts[BTN_RICHI].add(a); break;
			case Global.PON:			m_Acts[BTN_PON].add(a); break;
			case Global.CHI:			m_Acts[BTN_CHI].add(a); break;
			case Global.TKAN:
			case Global.ANKAN:
			case Global.SKAN:			m_Acts[BTN_KAN].add(a); break;
			case Global.NINE:			m_Acts[BTN_NINE].add(a); break;
			case Global.CANCEL:			m_Acts[BTN_PASS].add(a); break;
			}
		}
		// 手持ちモード: 0 右手 (右から並べる) 1 左手
		int n = 0;
		for (int i = 0; i < BTN_MAX; i++) {
			GameButton b = m_GameBtn[i];
			if (m_Acts[i].isEmpty()) {
				b.setEnable(false);
				continue;
			}
			// Enabled buttons go in rows of four, 108 px apart, from the right edge in hand mode 0
			// and from the left otherwise; each further row is 60 px higher. For example, the
			// fifth button (n 4) in mode 0 sits at x 480 - 62 = 418, y 610 - 60 = 550.
			int col = n % 4;
			int x = (m_Activity.m_nHandMode == 0) ? SCREEN_W - 62 - col * 108 : 62 + col * 108;
			int y = 610 - (n / 4) * 60;
			// set() で当たり判定ごと置く (有効にもなる)
			if (!b.isEnable() || b.getX() != x || b.getY() != y) {
				b.set(x, y, RC_GBUTTON.w, RC_GBUTTON.h, 0, 1);
			}
			n++;
		}
		// A choice row or riichi selection whose actions have disappeared is dropped, so stale
		// options are neither drawn nor touchable.
		if (m_nChoice >= 0 && m_Acts[m_nChoice].isEmpty()) {
			m_nChoice = -1;
		}
		if (m_bRichiSelect && m_Acts[BTN_RICHI].isEmpty()) {
			m_bRichiSelect = false;
		}
	}

	private void touchGame(int x, int y, int phase) {
		boolean up = BsTouchSynchronizer.isUpEvent(phase);
		switch (_v[mahjong.V_MODE_STATE]) {
		case GS_RESULT:
			if (up) {
				nextHand();
			}
			return;
		case GS_END:
			if (up) {
				setMode(mahjong.VMODE_TITLE);
			}
			return;
		}
		// Outside the player's turn, touches on the table do nothing.
		if (!m_bWaiting) {
			return;
		}
		if (!up) {
			for (GameButton b : m_GameBtn) {
				if (b.isEnable()) {
					b.isHit(x, y);
				}
			}
			if (BsTouchSynchronizer.isDownEvent(phase)) {
				// Only the press records the tile; moves keep it, so sliding to another tile
				// before release cancels the discard.
				m_nTouchTile = handTileAt(x, y);
			}
			return;
		}
		for (int i = 0; i < BTN_MAX; i++) {
			GameButton b = m_GameBtn[i];
			// The same press-and-release rule as the title buttons. The first hit button wins, and
			// its action ends the touch.
			boolean hit = b.isEnable() && b.isHit() && b.isHit(x, y);
			b.clearHit();
			if (hit) {
				pressButton(i);
				return;
			}
		}
		if (m_nChoice >= 0) {
			ArrayList<ACTION> l = m_Acts[m_nChoice];
			for (int i = 0; i < l.size(); i++) {
				int[] r = choiceRect(i);
				if (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) {
					doAction(l.get(i));
					return;
				}
			}
		}
		// A discard needs the press and the release on the same tile. During riichi selection only
		// riichi actions count, matched through their n1 tile id.
		int id = handTileAt(x, y);
		if (id >= 0 && id == m_nTouchTile) {
			for (ACTION a : m_bRichiSelect ? m_Acts[BTN_RICHI] : m_DiscardActs) {
				if (a.n1 == id) {
					doAction(a);
					break;
				}
			}
		}
		m_nTouchTile = -1;
	}

	private void pressButton(int kind) {
		ArrayList<ACTION> l = m_Acts[kind];
		switch (kind) {
		case BTN_RICHI:
			// Riichi toggles selection mode and closes any open choice row.
			m_bRichiSelect = !m_bRichiSelect;
			m_nChoice = -1;
			break;
		case BTN_PON:
		case BTN_CHI:
		case BTN_KAN:
			// A single option acts at once. Several options open a row of choices, and pressing
			// the same button again closes it.
			if (l.size() == 1) {
				doAction(l.get(0));
			} else {
				m_nChoice = (m_nChoice == kind) ? -1 : kind;
				m_bRichiSelect = false;
			}
			break;
		default:
			// Every other button takes the first action in its list; a button is only enabled when
			// that list is not empty.
			doAction(l.get(0));
			break;
		}
	}

	/**
	 * 手牌の位置 (ツモ牌は少し離す) にある牌の id、無ければ -1
	 */
	private int handTileAt(int x, int y) {
		// Accepts y from HAND_Y - 12 to HAND_Y + 56, a band a little taller than the 44 px tiles.
		if (y < HAND_Y - 12 || y > HAND_Y + 56) {
			return -1;
		}
		int[] hand = CKernel.getHand(m_nMySeat);
		// Tiles are 32 px wide from HAND_X; for example, x 80 gives (80 - 12) / 32 = 2, the third
		// tile. The x >= HAND_X test is needed because the division rounds toward zero, so x 0
		// would also give index 0.
		int i = (x - HAND_X) / 32;
		if (x >= HAND_X && i < hand.length) {
			return hand[i];
		}
		// The drawn tile sits 8 px after the last hand tile, matching drawGame.
		int drawX = HAND_X + hand.length * 32 + 8;
		int drawn = CKernel.getDrawnTile(m_nMySeat);
		if (drawn >= 0 && x >= drawX && x < drawX + 32) {
			return drawn;
		}
		return -1;
	}

	private static int[] choiceTiles(ACTION a) {
		// Chi and pon options are shown by the two hand tiles n2 and n3; other options are shown
		// by n1 alone.
		if (a.state == Global.CHI || a.state == Global.PON) {
			return new int[] { a.n2, a.n3 };
		}
		return new int[] { a.n1 };
	}

	private int[] choiceRect(int index) {
		ArrayList<ACTION> l = m_Acts[m_nChoice];
		int x = 12;
		int w = 0;
		// Widths add up along the row: each option is tiles * 22 + 12 padding + an 8 px gap. For
		// example, two 2-tile chi options are 64 px apart, so option 1 starts at x 12 + 64 = 76.
		for (int i = 0; i <= index; i++) {
			x += w;
			w = choiceTiles(l.get(i)).length * 22 + 12 + 8;
		}
		// In hand mode 0 the row is mirrored from the right edge; in the example above, option 0
		// starts at 480 - 12 - 64 + 8 = 412.
		if (m_Activity.m_nHandMode == 0) {
			x = SCREEN_W - x - w + 8;
		}
		// The returned width leaves out the 8 px gap, so the boxes don't touch; all rows sit at y
		// 496 and are 42 px tall.
		return new int[] { x, 496, w - 8, 42 };
	}

	private void enterResult() {
		_v[mahjong.V_MODE_STATE] = GS_RESULT;
		m_nTimer = AUTO_NEXT_FRAMES;
		// The dealer is stored before the next hand starts, so nextHand can tell whether the
		// player kept the deal.
		m_nPrevDealer = CKernel.getDealer();
		resetTurn();
		countHand();
	}

	private void nextHand() {
		_v[mahjong.V_MODE_STATE] = GS_PLAY;
		// One step() leaves the handover state; the phase and dealer checks below read the table
		// after it.
		CKernel.step();
		// 自分の親の連荘
		if (CKernel.getPhase() != CKernel.STATE_END && m_nPrevDealer == m_nMySeat && CKernel.getDealer() == m_nMySeat) {
			// Keeping the deal twice in a row makes m_nRentyan 2. The record only rises, and is
			// saved, when a run beats it.
			m_nRentyan++;
			if (m_nRentyan > _v[mahjong.V_MAX_RENTYAN]) {
				_v[mahjong.V_MAX_RENTYAN] = m_nRentyan;
				save();
			}
		} else {
			m_nRentyan = 0;
		}
		m_nStepWait = CPU_WAIT;
	}

	private void enterGameEnd() {
		_v[mahjong.V_MODE_STATE] = GS_END;
		m_nTimer = AUTO_NEXT_FRAMES;
		resetTurn();
		countGame();
	}

	/**
	 * 局の記録
	 */
	private void countHand() {
		int me = m_nMySeat;
		if (CKernel.isRichi(me)) {
			// Riichi is counted for every hand the player declared it in, won or not.
			_v[mahjong.V_RICHI_COUNT]++;
		}
		if (CKernel.getResultType() == CKernel.RESULT_WIN) {
			boolean dealtIn = false;
			for (int i = 0; i < CKernel.getWinCount(); i++) {
				AGARI_RESULT a = CKernel.agari[i];
				if (a.nSeat == me) {
					_v[mahjong.V_AGARI_COUNT]++;
					// A negative nFrom marks a tsumo; otherwise the win was by ron from that seat.
					_v[(a.nFrom < 0) ? mahjong.V_TUMO_COUNT : mahjong.V_RON_COUNT]++;
					if (isClosed(me)) {
						_v[mahjong.V_MENZEN_COUNT]++;
					}
					if (CKernel.isRichi(me)) {
						_v[mahjong.V_RICHI_AGARI_COUNT]++;
					}
					if (a.nYakuman > 0) {
						_v[mahjong.V_YAKUMAN_COUNT]++;
					} else if (a.nLimit >= CKernel.LIMIT_MANGAN && a.nLimit <= CKernel.LIMIT_YAKUMAN) {
						// Limits from mangan up map onto consecutive record slots starting at
						// V_MANGAN_COUNT; a win already counted as yakuman through nYakuman is not
						// also counted here.
						_v[mahjong.V_MANGAN_COUNT + a.nLimit - CKernel.LIMIT_MANGAN]++;
					}
				} else if (a.nFrom == me) {
					// Dealing in is counted once per hand, even when two players won off the
					// player's discard.
					dealtIn = true;
				}
			}
			if (dealtIn) {
				_v[mahjong.V_HURIKOMI_COUNT]++;
			}
		}
		save();
	}

	private boolean isClosed(int seat) {
		// A hand counts as closed when it has no melds or only concealed kans; m[0] holds the meld
		// kind.
		for (int[] m : CKernel.getMelds(seat)) {
			if (m[0] != Global.ANKAN) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 対局の記録
	 */
	private void countGame() {
		GAME_RESULT r = CKernel.getGameResult()[m_nMySeat];
		if (r == null) {
			return;
		}
		// The first recorded game sets best and worst to its own score, so the max and min below
		// never compare against the initial 0.
		if (_v[mahjong.V_GAME_COUNT] == 0) {
			_v[mahjong.V_BEST_SCORE] = r.nMark;
			_v[mahjong.V_WORST_SCORE] = r.nMark;
		}
		_v[mahjong.V_GAME_COUNT]++;
		// Clamping keeps an unexpected rule value inside the three match-length counters.
		_v[mahjong.V_FIRST_COUNT + Math.max(0, Math.min(2, m_nGameForm))]++;
		if (r.nRank == 4) {
			_v[mahjong.V_LAST_COUNT]++;
		}
		if (r.nMark < 0) {
			_v[mahjong.V_HAKOTEN_COUNT]++;
		}
		_v[mahjong.V_BEST_SCORE] = Math.max(_v[mahjong.V_BEST_SCORE], r.nMark);
		_v[mahjong.V_WORST_SCORE] = Math.min(_v[mahjong.V_WORST_SCORE], r.nMark);
		save();
	}

	//	対局の描画
	private static int tileKind(int id) {
		// Maps a tile id to its index in the tile sheet. Suited codes use tens for the suit and
		// units for the number, so code 15 gives 0 * 9 + 5 - 1 = 4. Codes 41-44 give 27-30, codes
		// from 51 give 31 on, and red tiles give 34 plus their tens digit minus 1.
		if (id < 0) {
			return KIND_BACK;
		}
		int c = CKernel.tileCode(id);
		int k;
		if (CKernel.isRedTile(id)) {
			k = 34 + c / 10 - 1;
		} else if (c < 40) {
			k = (c / 10 - 1) * 9 + c % 10 - 1;
		} else if (c < 50) {
			k = 27 + c - 41;
		} else {
			k = 31 + c - 51;
		}
		// Any code outside the sheet falls back to the face-down tile.
		return (k >= 0 && k < KIND_BACK) ? k : KIND_BACK;
	}

	/**
	 * 牌 (id, -1 で裏) を左上 (x, y) に: size 0 大, 1 小, 2 小 横向き
	 */
	private void drawTile(int x, int y, int id, int size) {
		int k = tileKind(id);
		switch (size) {
		case 0:
			// Each size has its own grid of 16 tiles per row: 32x44 from the top left, 22x30 from
			// u 512, and sideways 30x22 from v 140. For example, sheet index 20 at size 0 is read
			// at u (20 % 16) * 32 = 128, v 44.
			m_BsDrawEx.draw(x, y, (k % 16) * 32, (k / 16) * 44, 32, 44, ItemManager.ANCHOR_UPPER_LEFT);
			break;
		case 1:
			m_BsDrawEx.draw(x, y, 512 + (k % 16) * 22, (k / 16) * 30, 22, 30, ItemManager.ANCHOR_UPPER_LEFT);
			break;
		default:
			m_BsDrawEx.draw(x, y, (k % 16) * 30, 140 + (k / 16) * 22, 30, 22, ItemManager.ANCHOR_UPPER_LEFT);
			break;
		}
	}

	private int meldWidth(int[] m) {
		// Must match drawMeld's advance: 30 for the sideways called tile (m[2]), 22 for each other
		// tile and 4 after the meld, with negative slots skipped. For example, a pon is 30 + 22 +
		// 22 + 4 = 78.
		int w = 4;
		for (int j = 3; j < 7; j++) {
			if (m[j] >= 0) {
				w += (m[j] == m[2]) ? 30 : 22;
			}
		}
		return w;
	}

	/**
	 * 鳴いた面子を左上 (x, y) から: 鳴いた牌は横向き、暗槓は両端を裏に
	 */
	private int drawMeld(int x, int y, int[] m) {
		for (int j = 3; j < 7; j++) {
			int id = m[j];
			if (id < 0) {
				continue;
			}
			if (id == m[2]) {
				// The sideways tile is 22 px tall against 30 for the upright ones, so it is
				// lowered 8 px to line up the bottoms.
				drawTile(x, y + 8, id, 2);
				x += 30;
			} else {
				// In a concealed kan, the first and last of slots 3-6 are drawn face down.
				drawTile(x, y, (m[0] == Global.ANKAN && (j == 3 || j == 6)) ? -1 : id, 1);
				x += 22;
			}
		}
		return x + 4;
	}

	private void drawTileRow(int x, int y, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			drawTile(x + i * 22, y, ids[i], 1);
		}
	}

	private void drawGame() {
		Canvas gl = m_BackCanvas;
		gl.drawColor(0xFF0B4D2C);
		m_Paint.setColor(0xFF06331C);
		gl.drawRect(TC_X - 80, TC_Y - 80, TC_X + 80, TC_Y + 80, m_Paint);

		// 各席: 捨て牌、(他家の) 手牌と鳴き。自分の位置で描いて回す
		for (int s = 0; s < 4; s++) {
			int r = rel(s);
			m_BsDrawEx.setTexture(TEX_GAME, 1024.0f);
			int[] dis = CKernel.getDiscards(s);
			int[] flags = CKernel.getDiscardFlags(s);
			int n = 0;
			int x = TC_X - 66;
			for (int i = 0; i < dis.length; i++) {
				int f = (i < flags.length) ? flags[i] : 0;
				// Discards that another player called are left out of the river.
				if ((f & CKernel.DISCARD_CALLED) != 0) {
					continue;
				}
				// Six tiles per row. The row is capped at 3, and x is reset only at n 0, 6, 12 and
				// 18, so every tile from the 25th on continues the fourth row instead of starting
				// a new one.
				int row = Math.min(n / 6, 3);
				if (n == row * 6 && n < 24) {
					x = TC_X - 66;
				}
				int y = TC_Y + 86 + row * 30;
				if ((f & CKernel.DISCARD_RIICHI) != 0) {
					drawTile(x, y + 8, dis[i], 2);
					x += 30;
				} else {
					drawTile(x, y, dis[i], 1);
					x += 22;
				}
				n++;
			}
			if (r != 0) {
				// 伏せた手牌は重ねて (14px 間隔) 並べ、鳴きと合わせて中央に
				int[] hand = CKernel.getHand(s);
				int[][] melds = CKernel.getMelds(s);
				// Width: 14 per hidden tile, 8 + 22 + 6 for the drawn-tile slot and gaps, plus
				// each meld. For example, 13 hidden tiles and no melds give 13 * 14 + 36 = 218, so
				// drawing starts 109 px left of centre.
				int w = hand.length * 14 + 8 + 22 + 6;
				for (int[] m : melds) {
					w += meldWidth(m);
				}
				x = TC_X - w / 2;
				int y = TC_Y + 186;
				for (int i = 0; i < hand.length; i++) {
					drawTile(x, y, -1, 1);
					x += 14;
				}
				if (CKernel.getDrawnTile(s) >= 0) {
					// The hidden drawn tile is set 14 px apart from the end of the hand.
					drawTile(x + 14, y, -1, 1);
				}
				x += 8 + 22 + 6;
				for (int[] m : melds) {
					x = drawMeld(x, y, m);
				}
			}
			// Each seat's sprites are laid out as if at the bottom, then drawn with the canvas
			// rotated -90 degrees per relative seat around the table centre. Rendering between
			// save and restore keeps the rotation to this seat only.
			gl.save();
			gl.rotate(-90 * r, TC_X, TC_Y);
			m_BsDrawEx.render(gl);
			// リーチ棒
			if (CKernel.isRichi(s)) {
				m_Paint.setColor(Color.WHITE);
				gl.drawRect(TC_X - 30, TC_Y + 70, TC_X + 30, TC_Y + 75, m_Paint);
				m_Paint.setColor(Color.RED);
				gl.drawCircle(TC_X, TC_Y + 72.5f, 2.5f, m_Paint);
			}
			gl.restore();
			m_BsDrawEx.clear();
		}

		// 場の情報
		drawLabel(WIND.charAt(Math.min(2, CKernel.getRoundWind())) + "" + (CKernel.getRoundNumber() + 1) + "局",
				TC_X, TC_Y - 30, 22, Color.WHITE);
		drawLabel(CKernel.getHonba() + "本場", TC_X, TC_Y - 4, 14, Color.WHITE);
		drawLabel("供託 " + CKernel.getRiichiSticks(), TC_X, TC_Y + 14, 14, Color.WHITE);
		drawLabel("残り " + CKernel.getTilesLeft(), TC_X, TC_Y + 32, 14, Color.WHITE);
		int turn = CKernel.getTurnPlayer();
		for (int s = 0; s < 4; s++) {
			int r = rel(s);
			int color = (s == turn) ? Color.YELLOW : Color.WHITE;
			String wind = String.valueOf(WIND.charAt(CKernel.getSeatWind(s)));
			String score = String.valueOf(CKernel.getScore(s));
			// The player and the seat across get one line below or above the centre; the side
			// seats get wind and score stacked 60 px to the side.
			if (r == 0 || r == 2) {
				drawLabel(wind + " " + score, TC_X, (r == 0) ? TC_Y + 58 : TC_Y - 58, 15, color);
			} else {
				int lx = (r == 1) ? TC_X + 60 : TC_X - 60;
				drawLabel(wind, lx, TC_Y - 12, 15, color);
				drawLabel(score, lx, TC_Y + 8, 12, color);
			}
		}

		// ドラ表示牌 (5枚分、めくられていないものは裏)
		m_BsDrawEx.setTexture(TEX_GAME, 1024.0f);
		// There are always five slots; those without an indicator yet are drawn face down.
		int[] dora = CKernel.getDoraIndicators();
		for (int i = 0; i < 5; i++) {
			drawTile(58 + i * 23, 8, (i < dora.length) ? dora[i] : -1, 1);
		}

		// 自分の鳴きと手牌
		int x = SCREEN_W - 10;
		// The player's melds are placed from the right edge leftwards, each one meldWidth before
		// the previous.
		for (int[] m : CKernel.getMelds(m_nMySeat)) {
			x -= meldWidth(m);
			drawMeld(x, 668, m);
		}
		int[] hand = CKernel.getHand(m_nMySeat);
		for (int i = 0; i < hand.length; i++) {
			// The tile pressed last is raised 8 px as feedback, both in the hand and as the drawn
			// tile.
			drawTile(HAND_X + i * 32, HAND_Y - ((hand[i] == m_nTouchTile) ? 8 : 0), hand[i], 0);
		}
		int drawn = CKernel.getDrawnTile(m_nMySeat);
		if (drawn >= 0) {
			drawTile(HAND_X + hand.length * 32 + 8, HAND_Y - ((drawn == m_nTouchTile) ? 8 : 0), drawn, 0);
		}

		// 操作ボタンと選択肢
		boolean play = (_v[mahjong.V_MODE_STATE] == GS_PLAY && m_bWaiting);
		if (play) {
			for (GameButton b : m_GameBtn) {
				if (b.isEnable()) {
					Rectangle rc = (b.getTextureID() == 1) ? RC_GBUTTON_HIT : RC_GBUTTON;
					m_BsDrawEx.draw(b.getX(), b.getY(), rc.x, rc.y, rc.w, rc.h, ItemManager.ANCHOR_CENTER);
				}
			}
			if (m_nChoice >= 0) {
				ArrayList<ACTION> l = m_Acts[m_nChoice];
				for (int i = 0; i < l.size(); i++) {
					int[] rc = choiceRect(i);
					drawTileRow(rc[0] + 6, rc[1] + 6, choiceTiles(l.get(i)));
				}
			}
		}
		// These boxes go straight onto the canvas before render(), so the queued choice tiles are
		// painted on top of them.
		if (m_nChoice >= 0 && play) {
			m_Paint.setColor(0xC0FFFFFF);
			for (int i = 0; i < m_Acts[m_nChoice].size(); i++) {
				int[] rc = choiceRect(i);
				gl.drawRect(rc[0], rc[1], rc[0] + rc[2], rc[1] + rc[3], m_Paint);
			}
		}
		m_BsDrawEx.render(gl);
		m_BsDrawEx.clear();
		drawText("ドラ", 12, 30, 18, Color.WHITE);

		if (play) {
			for (int i = 0; i < BTN_MAX; i++) {
				GameButton b = m_GameBtn[i];
				if (b.isEnable()) {
					drawLabel(BTN_LABEL[i], b.getX(), b.getY(), (i == BTN_NINE) ? 18 : 24,
							(i == BTN_RICHI && m_bRichiSelect) || i == m_nChoice ? Color.YELLOW : Color.WHITE);
				}
			}
			// リーチ宣言中は宣言できない牌を暗く
			if (m_bRichiSelect) {
				m_Paint.setColor(0x90000000);
				// Walks the hand plus one more slot for the drawn tile, shading every tile that
				// has no riichi action; the extra slot is shifted 8 px like the drawn tile.
				for (int i = 0; i <= hand.length; i++) {
					int id = (i < hand.length) ? hand[i] : drawn;
					if (id < 0 || findAct(m_Acts[BTN_RICHI], id)) {
						continue;
					}
					int tx = HAND_X + i * 32 + ((i == hand.length) ? 8 : 0);
					gl.drawRect(tx, HAND_Y, tx + 32, HAND_Y + 44, m_Paint);
				}
			}
			if (isTimeLimit()) {
				// Frames turn into seconds rounded up; for example, 181 frames left gives (181 +
				// 19) / 20 = 10.
				int sec = (m_nTimer + 19) / 20;
				drawLabel("残り " + sec + " 秒", (m_Activity.m_nHandMode == 0) ? 60 : SCREEN_W - 60, 560, 20,
						(sec <= 3) ? Color.RED : Color.YELLOW);
			}
		}
		// The coin and its count show only during play, not over the result screens.
		if (_v[mahjong.V_MODE_STATE] == GS_PLAY) {
			drawCoin();
		}
		if (_v[mahjong.V_MODE_STATE] == GS_RESULT) {
			drawResult();
		} else if (_v[mahjong.V_MODE_STATE] == GS_END) {
			drawGameEnd();
		}
	}

	private static boolean findAct(ArrayList<ACTION> l, int id) {
		for (ACTION a : l) {
			if (a.n1 == id) {
				return true;
			}
		}
		return false;
	}

	private String seatName(int seat) {
		return WIND.charAt(CKernel.getSeatWind(seat)) + " " + SEAT_NAME[rel(seat)];
	}

	private void drawPanel(int top, int bottom) {
		m_Paint.setColor(0xF0000000);
		m_BackCanvas.drawRect(8, top, SCREEN_W - 8, bottom, m_Paint);
	}

	/**
	 * 局の結果: 和了者ごとに役と点、または流局の聴牌者; 各席の点の増減
	 */
	private void drawResult() {
		drawPanel(60, 700);
		int y = 96;
		int type = CKernel.getResultType();
		// A nagashi result is listed in the same way as a win, one block per entry in agari.
		if (type == CKernel.RESULT_WIN || type == CKernel.RESULT_NAGASI) {
			int n = CKernel.getWinCount();
			for (int w = 0; w < n; w++) {
				AGARI_RESULT a = CKernel.agari[w];
				String how = (type == CKernel.RESULT_NAGASI) ? "流し満貫"
						: (a.nFrom < 0) ? "ツモ" : "ロン (" + SEAT_NAME[rel(a.nFrom)] + ")";
				drawText(seatName(a.nSeat) + "  " + how, 24, y, 22, Color.YELLOW);
				y += 10;
				m_BsDrawEx.setTexture(TEX_GAME, 1024.0f);
				int x = 24;
				for (int i = 0; i < a.nHaiPais; i++) {
					drawTile(x, y, a.nHaiPai[i], 1);
					// The last tile is set apart: the step before it is 28 px instead of 22.
					x += (i == a.nHaiPais - 2) ? 28 : 22;
				}
				x += 6;
				for (int[] m : CKernel.getMelds(a.nSeat)) {
					x = drawMeld(x, y, m);
				}
				m_BsDrawEx.render(m_BackCanvas);
				m_BsDrawEx.clear();
				y += 54;
				for (int i = 0; i < a.nYakus; i++) {
					int cx = (i % 2 == 0) ? 30 : 250;
					int han = a.yaku[i].nHwang;
					drawText(CKernel.yakuName(a.yaku[i].nYaku), cx, y, 18, Color.WHITE);
					m_Paint.setTextAlign(Paint.Align.RIGHT);
					// The right-aligned han text reuses the size and colour that drawText just
					// set; 13 or more han shows as yakuman.
					m_BackCanvas.drawText((han >= 13) ? "役満" : han + "翻", cx + 190, y, m_Paint);
					// Yaku go two per line, so y advances after each right-hand entry or after the
					// last one.
					if (i % 2 == 1 || i == a.nYakus - 1) {
						y += 24;
					}
				}
				// Fu and han are left out for a yakuman.
				String pt = (a.nYakuman > 0) ? "" : a.nFu + "符 " + a.nHan + "翻 ";
				drawText(pt + CKernel.limitName(a.nLimit) + "  " + a.score.nMainScore + "点", 30, y + 6, 20, Color.WHITE);
				y += 40;
			}
			int[] ura = CKernel.getUraIndicators();
			if (ura.length > 0) {
				drawText("裏ドラ", 24, y + 20, 16, Color.WHITE);
				m_BsDrawEx.setTexture(TEX_GAME, 1024.0f);
				drawTileRow(80, y, ura);
				m_BsDrawEx.render(m_BackCanvas);
				m_BsDrawEx.clear();
				y += 40;
			}
		} else {
			String title = (type == CKernel.RESULT_NINE) ? "九種九牌" : (type == CKernel.RESULT_ABORT) ? "途中流局" : "流局";
			drawText(title, 24, y, 24, Color.YELLOW);
			y += 16;
			boolean[] tenpai = CKernel.getTenpai();
			// Tenpai lines are listed only for an ordinary draw; nine-tiles and aborted hands show
			// just the title.
			for (int s = 0; s < 4 && type == CKernel.RESULT_DRAW; s++) {
				drawText(seatName(s) + (tenpai[s] ? "  聴牌" : "  不聴"), 24, y + 20, 18, tenpai[s] ? Color.YELLOW : Color.GRAY);
				if (tenpai[s]) {
					m_BsDrawEx.setTexture(TEX_GAME, 1024.0f);
					int[] hand = CKernel.getHand(s);
					drawTileRow(24, y + 28, hand);
					int x = 24 + hand.length * 22 + 8;
					for (int[] m : CKernel.getMelds(s)) {
						x = drawMeld(x, y + 28, m);
					}
					m_BsDrawEx.render(m_BackCanvas);
					m_BsDrawEx.clear();
					y += 34;
				}
				y += 30;
			}
		}
		// 各席の点の増減
		int[] delta = CKernel.getDeltas();
		// The score table starts at y 560 at the least, and lower when the entries above run long.
		y = Math.max(y + 10, 560);
		for (int s = 0; s < 4; s++) {
			int d = delta[s];
			drawText(seatName(s), 40, y + s * 24, 18, Color.WHITE);
			m_Paint.setTextAlign(Paint.Align.RIGHT);
			m_BackCanvas.drawText(String.valueOf(CKernel.getScore(s)), 330, y + s * 24, m_Paint);
			m_Paint.setColor((d > 0) ? Color.GREEN : (d < 0) ? Color.RED : Color.WHITE);
			m_BackCanvas.drawText(((d > 0) ? "+" : "") + d, 440, y + s * 24, m_Paint);
		}
		drawLabel(isTimeLimit() ? "次の局へ " + (m_nTimer + 19) / 20 : "タッチで次の局へ", SCREEN_W / 2, 680, 18, Color.YELLOW);
	}

	/**
	 * 終局: 順位と持ち点
	 */
	private void drawGameEnd() {
		drawPanel(160, 560);
		drawLabel("終局", SCREEN_W / 2, 210, 32, Color.YELLOW);
		GAME_RESULT[] res = CKernel.getGameResult();
		for (int s = 0; s < 4; s++) {
			if (res[s] == null) {
				continue;
			}
			// Rows are placed by rank, not by seat: ranks 1-4 give y 290 to 440.
			int y = 240 + res[s].nRank * 50;
			int color = (s == m_nMySeat) ? Color.YELLOW : Color.WHITE;
			drawText(res[s].nRank + "位  " + SEAT_NAME[rel(s)], 60, y, 24, color);
			m_Paint.setTextAlign(Paint.Align.RIGHT);
			m_BackCanvas.drawText(res[s].nMark + "点", 320, y, m_Paint);
			m_BackCanvas.drawText(((res[s].nResult > 0) ? "+" : "") + res[s].nResult, 430, y, m_Paint);
		}
		drawLabel(isTimeLimit() ? "タイトルへ " + (m_nTimer + 19) / 20 : "タッチでタイトルへ", SCREEN_W / 2, 530, 18, Color.YELLOW);
	}

	//-------------------------------------------------------
	//	オンライン対局 (BsOnline): どの端末も同じ種から同じ卓を進め、各プレイヤーの操作を送り合う
	//-------------------------------------------------------
	static final int QUIT_WAIT = 20;							// QUIT の応答 (切断) を待つフレーム
	static final int CHAT_FRAMES = 200;							// チャットの表示 10秒

	private BsOnline m_Quit = null;								// QUIT を送って切断待ち
	private int m_nQuitWait = 0;
	private ProgressDialog m_ProgressDialog = null;
	private long m_lSeed = 0;
	private int m_nHumanMask = 0;								// プレイヤーのいる席 (他は CPU)
	private int m_nRetireMask = 0;								// 退出した席 (届いた操作を済ませてから CPU に)
	String[] m_strSeatName = new String[4];
	private final ArrayList<ACTION> m_RemoteActs = new ArrayList<ACTION>();	// 他の席の操作 (届いた順)
	final ArrayList<String> m_ChatLines = new ArrayList<String>();
	private int m_nChatTimer = 0;

	private String playerName() {
		return m_strPlayerName.equals("") ? "プレイヤー" : m_strPlayerName;
	}

	/**
	 * タイトルの「対戦」: 通信の確認、会員の UID で接続し、名前と記録 (対局数、和了回数) を送ってマッチングを待つ
	 */
	private void startOnline() {
		String uid = BsTableGamesAuth3.get().getUID();
		if (m_Activity.isNetError()) {
			showMessage("オンライン対戦", "ネットワークに接続されていません。");
			return;
		}
		if (uid == null || uid.equals("")) {
			confirm("オンライン対戦にはログインが必要です。ログインしますか？", new Runnable() {
				public void run() { m_Activity.startupLogin(); }
			});
			return;
		}
		m_Activity.initNetworkType();
		m_Activity.getNetworkType();
		m_Online = new BsOnline();
		if (!m_Online.Connect(uid, false)) {
			quitOnline();
			showMessage("オンライン対戦", "サーバーに接続できませんでした。");
			return;
		}
		// The player's record goes out as 8 bytes, game count then win count; readOrder decodes
		// the other players' records in the same layout.
		byte[] param = new byte[8];
		BsFile.intToByte(param, 0, _v[mahjong.V_GAME_COUNT]);
		BsFile.intToByte(param, 4, _v[mahjong.V_AGARI_COUNT]);
		m_Online.SetClientInfo(playerName().toCharArray(), param, param.length, uid.toCharArray(), null);
		m_nRetireMask = 0;
		m_RemoteActs.clear();
		m_ChatLines.clear();
		m_ProgressDialog = m_Activity.createProgressDialog("オンライン対戦", "対戦相手を探しています…", "キャンセル", 1);
		m_ProgressDialog.show();
		setMode(mahjong.VMODE_AUTOMATCHING);
	}

	/**
	 * VMODE_AUTOMATCHING: 順番 (ORDER) を待つ。VMODE_MATCHING: 最初の席は種を送り、他の席は受け取って対局へ
	 */
	private void updateMatching() {
		BsOnline o = m_Online;
		// Any dialog state other than DIALOG_STATE_NONE is taken as a cancel; returning to the
		// title also ends the session.
		if (mahjong.dialogState != mahjong.DIALOG_STATE_NONE) {
			setMode(mahjong.VMODE_TITLE);						// キャンセル
			return;
		}
		if (!o.IsOnline()) {
			onlineError();
			return;
		}
		if (getMode() == mahjong.VMODE_AUTOMATCHING) {
			if (o.IsCopyRecvOrder()) {
				readOrder(o);
				o.SetMatchingSuccess();
				setMode(mahjong.VMODE_MATCHING);
			}
			return;
		}
		byte[] d = new byte[8];
		// The device the server asks for data makes the seed from its clock and sends it as high
		// and low 32-bit halves; the others wait for those 8 bytes.
		if (o.GetStatus() == BsOnline.ONLINE_REQUEST_DATA) {
			m_lSeed = System.currentTimeMillis();
			BsFile.intToByte(d, 0, (int)(m_lSeed >> 32));
			BsFile.intToByte(d, 4, (int)m_lSeed);
			o.SetSendEx(d, "SEND_DATA DATA=".toCharArray(), d.length);
		} else if (o.GetRecvVsData()) {
			boolean ok = o.SetRecv(d, "DATA=".toCharArray(), d.length);
			o.SetRecvStatusSuccess();
			o.SetRecvVsData(false);
			// If the copy fails, the flags are still reset, and matching waits for the next data.
			if (!ok) {
				return;
			}
			// The low half is masked to unsigned so its sign doesn't spill into the high bits; for
			// example, halves 1 and -1 rebuild 0x1FFFFFFFF.
			m_lSeed = ((long)BsFile.byteToInt(d, 0) << 32) | (BsFile.byteToInt(d, 4) & 0xFFFFFFFFL);
		} else {
			return;
		}
		m_ProgressDialog.dismiss();
		m_Activity.setOption_TimeLimit(true, false);
		startGame();
	}

	/**
	 * 順番の受信データから各席の名前と記録、自分の席 (名前のない席は CPU)
	 */
	private void readOrder(BsOnline o) {
		StringBuilder sb = new StringBuilder("対戦相手が決まりました。");
		m_nHumanMask = 0;
		for (int i = 0; i < 4; i++) {
			char[] name = new char[64];
			byte[] p = new byte[8];
			try {
				o.SetRecvOrder(name, p, p.length, new char[64], i);
			} catch (Exception e) {}
			String s = new String(name).trim();
			m_strSeatName[i] = s.equals("") ? "CPU" : s;
			sb.append("\n" + WIND.charAt(i) + "  " + m_strSeatName[i]);
			if (!s.equals("")) {
				m_nHumanMask |= 1 << i;
				sb.append("  (対局 " + BsFile.byteToInt(p, 0) + " 和了 " + BsFile.byteToInt(p, 4) + ")");
			}
		}
		// The player's seat comes from the server's ID, so rel() and the human mask line up with
		// the other devices.
		m_nMySeat = o.GetID();
		m_ProgressDialog.setMessage(sb.toString());
	}

	/**
	 * 対局中の毎フレーム: 切断の確認、他の席の操作 (席ごとに届いた順、受け付けられるまで待つ)、退出した席、チャット
	 */
	private boolean updateOnline() {
		BsOnline o = m_Online;
		// The network type is checked every 20th frame, about once a second.
		if (m_nFrame % 20 == 0) {
			m_Activity.getNetworkType();
		}
		// A changed connection type counts as losing the session, the same as going offline.
		if (!o.IsOnline() || !m_Activity.isSameConnection()) {
			onlineError();
			return false;
		}
		// 退出の通知はその席の操作より後に届く: 先に読む
		for (int n; (n = o.GetRetireNum()) > 0;) {
			// GetRetireNum gives a 1-based seat, and 0 when none is left.
			m_nRetireMask |= 1 << (n - 1);
		}
		byte[] order = new byte[4];
		for (;;) {
			char[] data = new char[128];
			o.SetRecvSendMessage(order, data);
			// order holds the sender's 1-based seat; 0 means no more messages this frame.
			int from = BsFile.byteToInt(order, 0) - 1;
			if (from < 0) {
				break;
			}
			try {
				// The text is six space-separated numbers: state then n1 to n5. A malformed
				// message throws and is dropped.
				String[] v = new String(data).trim().split(" ");
				ACTION a = new ACTION();
				a.player = from;
				a.state = Integer.parseInt(v[0]);
				a.n1 = Integer.parseInt(v[1]);
				a.n2 = Integer.parseInt(v[2]);
				a.n3 = Integer.parseInt(v[3]);
				a.n4 = Integer.parseInt(v[4]);
				a.n5 = Integer.parseInt(v[5]);
				m_RemoteActs.add(a);
			} catch (Exception e) {}
		}
		int pendingSeats = 0;
		// Applies queued actions while keeping each seat's order: once a seat's action is refused,
		// its later ones are skipped, and any success restarts the scan because the table has
		// changed. For example, with the queue [A refused, B accepted], B applies, the scan
		// restarts, and A is tried again.
		for (int i = 0; i < m_RemoteActs.size(); i++) {
			ACTION a = m_RemoteActs.get(i);
			if ((pendingSeats & 1 << a.player) == 0 && CKernel.doAction(a)) {
				m_RemoteActs.remove(i);
				i = -1;
				pendingSeats = 0;
			} else {
				pendingSeats |= 1 << a.player;
			}
		}
		for (int s = 0; s < 4; s++) {
			// A retired seat passes to the CPU only when none of its actions is still waiting, so
			// its last moves are played first.
			if ((m_nRetireMask & ~pendingSeats & 1 << s) != 0) {
				m_nRetireMask &= ~(1 << s);
				CKernel.setHuman(s, false);
				addChat(m_strSeatName[s], "退出しました");
				m_strSeatName[s] = "CPU";
			}
		}
		char[] name = new char[128];
		char[] msg = new char[256];
		// Fresh buffers for each message, so a short message carries no leftover characters from
		// the one before.
		while (o.SetRecvPlayerChat(name, msg)) {
			addChat(new String(name).trim(), new String(msg).trim());
			name = new char[128];
			msg = new char[256];
		}
		if (m_nChatTimer > 0) {
			m_nChatTimer--;
		}
		return true;
	}

	private void onlineError() {
		setMode(mahjong.VMODE_TITLE);
		showMessage("オンライン対戦", "サーバーとの接続が切れました。");
	}

	/**
	 * 自分の操作 (種類と n1..n5) を他の端末へ
	 */
	private void sendAction(ACTION a) {
		// Six ints make 24 bytes, in the order state, n1 to n5; updateOnline reads other players'
		// actions back in that order.
		int[] v = { a.state, a.n1, a.n2, a.n3, a.n4, a.n5 };
		byte[] d = new byte[v.length * 4];
		for (int i = 0; i < v.length; i++) {
			BsFile.intToByte(d, i * 4, v[i]);
		}
		m_Online.SetSendMessage(d, d.length);
	}

	private void sendChat(String msg) {
		// Chat goes out only during an online game, and shows locally only if the send succeeded.
		if (getMode() == mahjong.VMODE_GAME_ONLINE && m_Online.SetSendPlayerChat(playerName().toCharArray(), msg.toCharArray())) {
			addChat(playerName(), msg);
		}
	}

	private void addChat(String name, String msg) {
		m_ChatLines.add(name + ": " + msg);
		// Only the last two chat lines are kept.
		if (m_ChatLines.size() > 2) {
			m_ChatLines.remove(0);
		}
		m_nChatTimer = CHAT_FRAMES;
	}

	/**
	 * 退出: QUIT を送り (他の卓ではこの席が CPU に)、応答か時間切れで切断する
	 */
	private void quitOnline() {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
		if (m_Online != null) {
			// Any earlier session still in m_Quit is disconnected first, because the field holds
			// only one.
			updateQuit(true);
			boolean login = m_Online.GetSessionLoginFlg();		// ログイン前は QUIT を送らずに切断
			// The session moves to m_Quit so updateQuit can finish it: at once if it never logged
			// in, otherwise when it goes offline or after QUIT_WAIT frames (1 s).
			m_Quit = m_Online;
			m_Online = null;
			m_nQuitWait = QUIT_WAIT;
			m_Quit.Disconnect_Lifegame();
			updateQuit(!login);
			// Resetting the seat means the next offline game uses seat 0.
			m_nMySeat = 0;
		}
	}

	private void updateQuit(boolean now) {
		// With now false, the countdown only runs while the session is still online; the
		// short-circuit skips the decrement otherwise.
		if (m_Quit != null && (now || !m_Quit.IsOnline() || --m_nQuitWait <= 0)) {
			m_Quit.Disconnect();
			m_Quit = null;
		}
	}

	/**
	 * 他の席の名前 (画面下) とチャット
	 */
	private void drawOnline() {
		String s = "";
		for (int r = 1; r < 4; r++) {
			s += SEAT_NAME[r] + " " + m_strSeatName[(m_nMySeat + r) % 4] + "   ";
		}
		drawLabel(s.trim(), SCREEN_W / 2, 782, 14, Color.WHITE);
		if (m_nChatTimer > 0) {
			m_Paint.setColor(0xA0000000);
			// The box grows by 24 px per chat line.
			m_BackCanvas.drawRect(8, 644, 320, 650 + m_ChatLines.size() * 24, m_Paint);
			for (int i = 0; i < m_ChatLines.size(); i++) {
				drawText(m_ChatLines.get(i), 16, 666 + i * 24, 16, Color.WHITE);
			}
		}
	}

	//-------------------------------------------------------
	//	描画
	//-------------------------------------------------------
	private void drawFrame() {
		BsCanvas.setGL(m_BackCanvas);
		m_BackCanvas.drawColor(Color.BLACK);
		switch (getMode()) {
		case mahjong.VMODE_RECORD:
			drawRecord();
			break;
		case mahjong.VMODE_GAME:
			drawGame();
			break;
		case mahjong.VMODE_GAME_ONLINE:
			drawGame();
			drawOnline();
			break;
		case mahjong.VMODE_SHOP:
			drawTitle();
			// The shop covers the title only once state 1 is reached; during the fetch only the
			// title shows.
			if (_v[mahjong.V_MODE_STATE] == 1) {
				drawShop();
			}
			break;
		// Every other mode, including matching, the catalog and name entry, shows the title
		// screen.
		default:
			drawTitle();
			break;
		}
	}

	private void drawTitle() {
		m_BsDrawEx.setTexture(TEX_TITLE, 1024.0f);
		m_BsDrawEx.draw(0, 0, RC_TITLE_BG.x, RC_TITLE_BG.y, RC_TITLE_BG.w, RC_TITLE_BG.h, ItemManager.ANCHOR_UPPER_LEFT);
		drawButton(m_BtnStart);
		drawButton(m_BtnRecord);
		drawButton(m_BtnOnline);
		m_BsDrawEx.render(m_BackCanvas);
		m_BsDrawEx.clear();
		drawLabel("対局開始", m_BtnStart.getX(), m_BtnStart.getY(), 30, Color.WHITE);
		drawLabel("記録", m_BtnRecord.getX(), m_BtnRecord.getY(), 30, Color.WHITE);
		drawLabel("対戦", m_BtnOnline.getX(), m_BtnOnline.getY(), 30, Color.WHITE);
		FooterView.get().draw();
	}

	private void drawButton(GameButton b) {
		Rectangle r = (b.getTextureID() == 1) ? RC_BUTTON_HIT : RC_BUTTON;
		m_BsDrawEx.draw(b.getX(), b.getY(), r.x, r.y, r.w, r.h, ItemManager.ANCHOR_CENTER);
	}

	/**
	 * 中央揃えの文字
	 */
	void drawLabel(String s, int cx, int cy, int size, int color) {
		m_Paint.setTextSize(size);
		m_Paint.setColor(color);
		m_Paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = m_Paint.getFontMetrics();
		// Centres the text vertically: ascent is negative, so subtracting (ascent + descent) / 2
		// moves the baseline down until the text's middle sits at cy.
		m_BackCanvas.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2, m_Paint);
	}

	void drawText(String s, int x, int y, int size, int color) {
		m_Paint.setTextSize(size);
		m_Paint.setColor(color);
		m_Paint.setTextAlign(Paint.Align.LEFT);
		m_BackCanvas.drawText(s, x, y, m_Paint);
	}

	private static final String[] RECORD_NAMES = {
		"ゲーム回数", "和了回数", "ツモ回数", "ロン回数", "面前和了", "放銃回数", "リーチ回数", "リーチ和了",
		"満貫", "跳満", "倍満", "三倍満", "数え役満", "役満", "東風戦", "半荘戦", "一荘戦", "ラス回数",
		"箱点回数", "ベストスコア", "ワーストスコア", "最大連荘",
	};

	private void drawRecord() {
		m_BackCanvas.drawColor(0xFF103020);
		drawLabel("記録", SCREEN_W / 2, 50, 36, Color.WHITE);
		for (int i = 0; i < RECORD_NAMES.length; i++) {
			int y = 110 + i * 28;
			drawText(RECORD_NAMES[i], 60, y, 22, Color.WHITE);
			// Row i shows _v[V_GAME_COUNT + i], so RECORD_NAMES must follow the order of the
			// record slots.
			String val = String.valueOf(_v[mahjong.V_GAME_COUNT + i]);
			// Best and worst are shown as "-" until one game has been played, since they only hold
			// a score from then on.
			if (_v[mahjong.V_GAME_COUNT] == 0 && (i + mahjong.V_GAME_COUNT == mahjong.V_BEST_SCORE
					|| i + mahjong.V_GAME_COUNT == mahjong.V_WORST_SCORE)) {
				val = "-";
			}
			m_Paint.setTextAlign(Paint.Align.RIGHT);
			m_BackCanvas.drawText(val, 420, y, m_Paint);
		}
		// コインの所持数 (会員)
		ItemManager.get().drawRecordItem(TEX_SHOP, RC_COIN_COUNT, m_RcNum, 390, 46, PurchaseItemType.COIN);
		m_BsDrawEx.render(m_BackCanvas);
		m_BsDrawEx.clear();
		drawLabel("タッチでタイトルへ", SCREEN_W / 2, 760, 22, Color.YELLOW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before the first frame the back buffer is still empty, so it is drawn here once.
		if (m_nFrame == 0) {
			drawFrame();
		}
		int w = getWidth();
		int h = getHeight();
		// A uniform scale fits 480x800 inside the view with black bars. For example, a 1080x1920
		// view gives min(2.25, 2.4) = 2.25, with offsets 0 and (1920 - 1800) / 2 = 60.
		m_fScale = Math.min((float)w / SCREEN_W, (float)h / SCREEN_H);
		m_fOffX = (w - SCREEN_W * m_fScale) / 2;
		m_fOffY = (h - SCREEN_H * m_fScale) / 2;
		canvas.drawColor(Color.BLACK);
		m_Matrix.setScale(m_fScale, m_fScale);
		m_Matrix.postTranslate(m_fOffX, m_fOffY);
		canvas.drawBitmap(m_BackBuffer, m_Matrix, m_BltPaint);
	}

	//-------------------------------------------------------
	//	入力
	//-------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A cancel is treated as a release so that marked buttons get cleared.
		if (action == MotionEvent.ACTION_CANCEL) {
			action = MotionEvent.ACTION_UP;
		}
		// Other actions, such as a second pointer, are swallowed without being queued.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE) {
			return true;
		}
		// The guard avoids dividing by zero before the view has a size.
		float scale = (m_fScale > 0) ? m_fScale : 1.0f;
		// The inverse of onDraw's mapping; in the 1080x1920 example, view y 660 gives (660 - 60) /
		// 2.25 = 266.
		int x = (int)((event.getX() - m_fOffX) / scale);
		int y = (int)((event.getY() - m_fOffY) / scale);
		synchronized (m_TouchQueue) {
			m_TouchQueue.add(new int[] { x, y, action });
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_fScale = Math.min((float)w / SCREEN_W, (float)h / SCREEN_H);
		m_fOffX = (w - SCREEN_W * m_fScale) / 2;
		m_fOffY = (h - SCREEN_H * m_fScale) / 2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// On the title, BACK asks before finishing the activity; records and shop return at
			// once, and other modes ask through askBackToTitle.
			if (getMode() == mahjong.VMODE_TITLE) {
				confirm(m_Activity.getString(R.string.exit_play_message), new Runnable() {
					public void run() { m_Activity.finish(); }
				});
			} else if (getMode() == mahjong.VMODE_RECORD || getMode() == mahjong.VMODE_SHOP) {
				setMode(mahjong.VMODE_TITLE);
			} else {
				askBackToTitle();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			AudioManager am = getAudioManager();
			if (am != null) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				// The new level is read back and mirrored to the option dialog's seek bar if that
				// bar exists.
				m_Activity.m_Volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (mahjong.m_volumeSeekBar != null) {
					mahjong.m_volumeSeekBar.setProgress(m_Activity.m_Volume);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadTexture(int texId, int resId) {
		try {
			byte[] data = BsFile.loadZipResource(resId);
			m_Textures[texId] = BsImage.createCompressedTexture(data, 0, data.length);
		} catch (Exception e) {
			// A failed load leaves the slot null; setTexture then finds no bitmap, and draws from
			// it are skipped.
			m_Textures[texId] = null;
		}
	}

	//-------------------------------------------------------
	//	BsDrawEx: 一枚のテクスチャから切り出した矩形をまとめて描く
	//-------------------------------------------------------
	public static class BsDrawEx {
		/**
		 * The same array object as Main.m_Textures, so textures loaded after construction are seen
		 * here.
		 */
		private final BsImage[] m_Images;
		private Bitmap m_Bitmap = null;
		private float m_fTexScale = 1.0f;
		/**
		 * Sprites queued by draw() until render(); callers must clear() afterwards or the next
		 * render repeats them.
		 */
		private final ArrayList<Sprite> m_List = new ArrayList<Sprite>();
		private final Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		private static class Sprite {
			Bitmap bmp;
			final Rect src = new Rect();
			final Rect dst = new Rect();
		}

		public BsDrawEx(BsImage[] images) {
			m_Images = images;
		}

		/**
		 * texSize is the atlas size the (u, v) coordinates are given in.
		 */
		public void setTexture(int texId, float texSize) {
			m_Bitmap = null;
			if (m_Images != null && texId >= 0 && texId < m_Images.length && m_Images[texId] != null) {
				m_Bitmap = m_Images[texId].getBitmap();
			}
			// The (u, v) values are given for a texSize-wide sheet and scaled to the bitmap's real
			// width. For example, a 512 px bitmap with texSize 1024 gives 0.5, so u 640 reads from
			// x 320.
			m_fTexScale = (m_Bitmap != null && texSize > 0) ? m_Bitmap.getWidth() / texSize : 1.0f;
		}

		/**
		 * (x, y) is the point named by anchor (ItemManager.ANCHOR_*); (u, v, w, h) the rectangle in the texture.
		 */
		public void draw(int x, int y, int u, int v, int w, int h, int anchor) {
			if (m_Bitmap == null || w <= 0 || h <= 0) {
				return;
			}
			switch (anchor) {
			case ItemManager.ANCHOR_UPPER:
			case ItemManager.ANCHOR_CENTER:
			case ItemManager.ANCHOR_LOWER:
				// The anchor turns (x, y) into the top-left corner: centre anchors subtract half
				// the width or height, and right or lower anchors subtract all of it.
				x -= (w >> 1);
				break;
			case ItemManager.ANCHOR_UPPER_RIGHT:
			case ItemManager.ANCHOR_RIGHT:
			case ItemManager.ANCHOR_LOWER_RIGHT:
				x -= w;
				break;
			}
			switch (anchor) {
			case ItemManager.ANCHOR_LEFT:
			case ItemManager.ANCHOR_CENTER:
			case ItemManager.ANCHOR_RIGHT:
				y -= (h >> 1);
				break;
			case ItemManager.ANCHOR_LOWER_LEFT:
			case ItemManager.ANCHOR_LOWER:
			case ItemManager.ANCHOR_LOWER_RIGHT:
				y -= h;
				break;
			}
			Sprite sp = new Sprite();
			// Each sprite keeps the bitmap current at draw time, so changing the texture between
			// draws within one batch is fine.
			sp.bmp = m_Bitmap;
			sp.src.set((int)(u * m_fTexScale), (int)(v * m_fTexScale), (int)((u + w) * m_fTexScale), (int)((v + h) * m_fTexScale));
			// The destination is in screen pixels and unscaled; only the source rectangle follows
			// the texture scale.
			sp.dst.set(x, y, x + w, y + h);
			m_List.add(sp);
		}

		public void render(Canvas gl) {
			if (gl == null) {
				return;
			}
			// Sprites are painted in queue order, so later draws cover earlier ones.
			for (Sprite sp : m_List) {
				gl.drawBitmap(sp.bmp, sp.src, sp.dst, m_Paint);
			}
		}

		public void clear() {
			m_List.clear();
		}
	}
}
