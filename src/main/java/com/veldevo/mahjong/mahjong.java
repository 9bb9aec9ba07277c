/*
 * The game's main activity. It creates the Main game view, passes each lifecycle callback on to
 * it, and builds the dialogs shown over it: options, chat, help, progress and an app catalog. The
 * dialogs report back through flags and fields rather than return values (m_bOKOptionDialog,
 * m_bOKChatEditDialog, m_bOKHelpDialog, dialogState, m_nMenuItemID), and they change settings in
 * gameView._v, an int array indexed by the V_* constants. Sound and vibration choices go both to
 * the system AudioManager and to gameView, which stores them with save(). onCreate must set
 * m_Context and create gameView before the option and chat dialogs are built, because both read
 * them.
 */
package com.veldevo.mahjong;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsMain;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ViewFactory for the catalog's ImageSwitcher through makeView, and as the Gallery's
 * item-selected listener; createAppliCatalogDialog wires both to this instance.
 */
public final class mahjong extends BsMain implements ViewSwitcher.ViewFactory,
	AdapterView.OnItemSelectedListener{

	/* MODE STATE定義 */
	static final int VMODE_AUTH				   = 68;		// user認証処理起動
	static final int VMODE_ERROR			   = 20;		// 限定エラー
	static final int VMODE_LOGO				   = 19;		// ロゴ
	static final int VMODE_DOWNLOAD 		   = 21;		// ダウンロード中
	static final int VMODE_LOADING 			   = 22;		// ロード中
	static final int VMODE_EXIT				   = 23;		// 終了確認
	static final int VMODE_TITLE			   = 24;		// タイトルメニュー表示
	static final int VMODE_TITLE_MENU		   = 25;		// tmenu起動
	static final int VMODE_TITLE_LOAD_CHECK    = 26;		// ロード選択の確認	
	static final int VMODE_TITLE_MAIN_MENU 	   = 36;		// タイトルメニュー選択確定
	static final int VMODE_TITLE_HELP		   = 28;		// タイトルメニューヘルプ画面
	static final int VMODE_REFUSED_GAME		   = 18;		// ゲーム自体利用不可
	static final int VMODE_OPTION			   = 29;		// オプション（保留
	static final int VMODE_TITLE_MENU_OPTION   = 30;
	static final int VMODE_VIBRATION		   = 31;		// バイブON/OFF設定
	static final int VMODE_VOLUME			   = 32;		// サウンドVOLUME設定
	static final int VMODE_TITLE_OPTION		   = 37;		// タイトルメニューオプション表示
	static final int VMODE_CALC_MAIN		   = 41;		// 計算機メイン
	static final int VMODE_CALC_RESULT		   = 42;		// 計算機結果
	static final int VMODE_3DSAMPLE		   		= 35;		// 3Dサンプル
	static final int VMODE_COMMUNICATION		= 44;		// 通信処理
	static final int VMODE_COMMUNICATION_STOP	= 45;		// 通信処理キャンセル
	static final int VMODE_COMMUNICATION_ERROR	= 46;		// 通信処理エラー
	static final int VMODE_RANKING_CON			= 43;		// 中断ランキング画面表示
	static final int VMODE_RANKING				= 48;		// ランキング画面表示
	static final int VMODE_RANKING_NONE			= 47;		// ランキング未設定
	static final int VMODE_DISP_ERROR_POINT		= 55;		// Disp ポイント取得 - Error
	static final int VMODE_DISP_NO_POINT		= 59;		// Disp ポイント取得 - 未承認
	static final int VMODE_DISP_SERVER_MESSAGE	= 60;		// Disp サーバメッセージあり - 未承認
	static final int VMODE_DISP_GET_CONDITION	= 62;		// Disp ポイント問い合わせ中
	static final int VMODE_POINT_NET_CHECK		= 51;		// ポイント送信前の通信チェック
	static final int VMODE_GET_CONDITION_NET_CHECK = 52;	// ポイント問い合わせ前の通信チェック
	static final int VMODE_STORE_POINT			= 54;		// ポイント送信に表示を送り数値のセットを行う
	static final int VMODE_SEND_POINT			= 57;		// ポイント送信
	static final int VMODE_RESEND_POINT			= 58;		// ポイント2回目送信
	static final int VMODE_GET_POINT			= 56;		// ポイント受信
	static final int VMODE_USE_POINT			= 53;		// 未回収ポイント使用
	static final int VMODE_TITLE_POINT			= 49;		// タイトルポイントの表示
	static final int VMODE_TITLE_WHAT_POINT		= 50;		// ポイントとは？メニュー
	static final int VMODE_GET_CONDITION		= 61;		// ポイントの状態を問い合わせ

	static final int VMODE_DISP_POINT			= 63;		// Disp ポイント取得 - 正常
	

	

	static final int VMODE_TITLE_LEVEL		= 39;		// 面選択
	static final int VMODE_TITLE_RULE		= 38;		// ルール説明タイトル
	static final int VMODE_PLT_CHANGE		= 34;		// 予備タイトル変更
	static final int VMODE_TITLE_NAME		= 64;		// 名前登録、変更
	static final int VMODE_TITLE_NAME_CHANGE = 66;		// 名前登録、変更
	static final int VMODE_TITLE_RETURN		= 67;		// メインメニューに戻りますか？
	static final int VMODE_TITLE_RETURN_ONLINE		= 508;// メインメニューに戻りますか？オンライン用
	static final int VMODE_TITLE_NAME_CONDITION = 65;	// 選択した名前の文字数が不足してた場合の状態
	static final int VMODE_TITLE_LOAD_MENU	= 27;		// ロード選択画面
	static final int VMODE_AFTERGAMESET  	= 501;		// アフターＧａｍｅ処理
	static final int VMODE_GAME  			= 40;		// ゲーム
	static final int VMODE_RECORD			= 500;		// 記録変更
	static final int VMODE_GP				= 502;		// GP処理
	static final int VMODE_QUERY_RECORD		= 503;		// 記録問い合わせ中
	static final int VMODE_QUERY_RANKING	= 505;		// ランキング問い合わせ中
	static final int VMODE_APPCATALOG		= 504;		// アプリカタログ
	static final int VMODE_AUTOMATCHING		= 510;		// 自動／通信メニュー
	static final int VMODE_MATCHING			= 506;		// フリーマッチングメニュー
	static final int VMODE_GAME_ONLINE		= 507;		// ゲーム
	static final int VMODE_HELP				= 69;		// ヘルプ
	static final int VMODE_HELP_ONLINE				= 509;		// ヘルプ
	static final int VMODE_SHOP				= 600;
	static final int VMODE_ONLINE_LOBBY		= 1000;		// 起動時にロビーへ移動
	static final int VMODE_SITE_RANK_PAGE	= 70;		// サイトランキングページへ


	static final int TITLE_SITE				= 33;
	
	
	
	
	/* GLOBAL VALUE定義 */
	// それぞれのSTATEの状態を表す定義
	static final int V_MODE					= 0;		// モード状態
	/**
	 * The V_* constants are indices into the game view's int array _v; this class itself reads
	 * _v[V_SND_FLG], _v[V_VIB_FLG] and _v[V_TIME_LIMIT]. Indices 0 to 64 have no gaps, then come
	 * 68 to 71 and 80 to 90.
	 */
	static final int V_MODE_NEXT            = 1;		// 現在モード状態
	static final int V_MODE_STATE			= 2;		// ステータス状態
	static final int V_WAIT_TIME			= 3;		// ウエイト時間
	static final int V_RES_DLFLG			= 4;		// リソースダウンロードフラグ (0:未処理 1:処理中 -1:処理完了)
	static final int V_SNDKEY_FLG			= 5;		// サウンドフラグ
	static final int V_SND_FLG				= 6;		// サウンドフラグ
	static final int V_VOLUME				= 7;		// 音量
	static final int V_VOLUME_SELECT		= 8;
	static final int V_VIB_FLG				= 9;		// バイブフラグ
	static final int V_PALETTE_CNT			= 10;		// パレットカウンタ
	static final int V_TMENU				= 11;
	static final int V_SEL_MSG_COUNT		= 12;		// 選択メッセージ有効時間カウンタ
	static final int V_HELP_CURSOR_COUNT	= 13;
	static final int V_HELP_CURSOR_ADD		= 14;
	static final int V_ROTATE				= 15;
	static final int V_SCALE				= 16;
	static final int V_SCALE_ADD			= 17;
	static final int V_DL_COUNT				= 18;		// ダウンロードカウンタ
	static final int V_DL_OFFSET			= 19;		// ダウンロードオフセット
	static final int V_DL_ERROR_COUNT		= 20;		// ダウンロードエラーカウンタ
	static final int V_DL_MAX_SIZE			= 21;		// ダウンロードサイズ（最大）
	static final int V_DL_SIZE				= 22;		// ダウンロードサイズ（現在）
	static final int V_DL_DRAW_COUNT 		= 23;		// ダウンロードバーアニメーションタイマー
	static final int V_DL_DRAW_TIME	 		= 24;		// ダウンロードバーアニメーション数値
	static final int V_POINT				= 25;		// pintフラグ
	static final int V_RANKING_CON			= 26;		// 中断ランキング自動・手動
	static final int V_BLINK 				= 27;
	static final int V_FRAME 				= 28;
	static final int V_COMMUNICATION 		= 29;
	static final int V_PLAYCNTS 			= 30;
	static final int V_FIRSTCNTS		    = 31;
	static final int V_YAKUMANCNTS	        = 32;		//　役満かのチェック
	static final int V_EXIT			        = 33;		//　ゲームの終了チェック
	/**
	 * The option dialog treats 0 as time limit off and any other value as on.
	 */
	static final int V_TIME_LIMIT		    = 34;		//　制時間ゲーム
	static final int V_HIGH_SPEED	        = 35;		// ゲームスピード速い
	static final int V_VERUP_THROUGH	    = 36;		// ver_upスルーチェック
	static final int V_NAME_PAGE_NUM	    = 37;		// 名前登録ページ数
	static final int V_NAME_CURSOR_POS	    = 38;		// 名前登録カーソル位置
	static final int V_NAME_RANDOM_WORD	    = 39;		// ランダムで取得した名前位置移動
	static final int V_RANKING_SCORE	    = 40;
	// ステータスの各種チェック用
	static final int	V_GAME_COUNT		= 41;			// ゲームプレイ回数
	static final int	V_AGARI_COUNT		= 42;			// 和了回数
	static final int	V_TUMO_COUNT		= 43;			// ツモ回数
	static final int	V_RON_COUNT			= 44;			// ロン回数
	static final int	V_MENZEN_COUNT		= 45;			// 面前回数
	static final int	V_HURIKOMI_COUNT	= 46;			// ふりこみ回数
	static final int	V_RICHI_COUNT		= 47;			// リーチ回数
	static final int	V_RICHI_AGARI_COUNT	= 48;			// リーチ和了回数
	static final int	V_MANGAN_COUNT		= 49;			// 満貫回数
	static final int	V_HANEMAN_COUNT		= 50;			// 跳満回数
	static final int	V_BAIMAN_COUNT		= 51;			// 倍満回数
	static final int	V_SANBAIMAN_COUNT	= 52;			// 三倍満回数
	static final int	V_KAZOE_YAKUMAN_COUNT	= 53;		// 数え役満回数
	static final int	V_YAKUMAN_COUNT		= 54;			// 役満回数
	static final int	V_FIRST_COUNT		= 55;			// 東風戦回数
	static final int	V_SECOND_COUNT		= 56;			// 半荘戦回数
	static final int	V_THIRD_COUNT		= 57;			// 一荘戦回数
	static final int	V_LAST_COUNT		= 58;			// ラス回数
	static final int	V_HAKOTEN_COUNT		= 59;			// 箱点回数
	static final int	V_BEST_SCORE		= 60;			// ベストスコア
	static final int	V_WORST_SCORE		= 61;			// ワーストスコア
	static final int	V_MAX_RENTYAN		= 62;			// 最大連荘数
	static final int	V_STARTING_CHECK	= 63;			// 多重起動を避けつつ最初に開始したかのチェック	
	static final int	V_OLD_LENG_BOTTOM	= 64;			// 最初の文字列の長さ
	
	
	
	// 前回のステータスを保存
	static final int	V_MODE_PREV			= 68;
	static final int	V_MODE_STATE_PREV	= 69;	
	static final int	V_MODE_FROM			= 70;
	static final int	V_MODE_STATE_FROM	= 71;	

	static final int	V_OLD_MODE_STATE_LOBBY	= 80;	
	static final int	V_MODE_STATE_LOBBY	= 81;	// 現在のステータス即ちロビーの時のステータス
	static final int	V_MODE_NEXTSTATE	= 82;
	static final int	V_MODE_PREVSTATE	= 83;		
	static final int	V_MODE_SUBSTATE		= 84;
	static final int	V_MODE_NEXTSUBSTATE	= 85;
	static final int	V_MODE_PREVSUBSTATE	= 86;	
	static final int	V_MODE_TASKSTATE	= 87;
	static final int	V_BACKCON_STATE		= 88;
	static final int	V_LAST_BACKCON_STATE	= 89;
	static final int	V_GCM_SETTING_FLG	= 90;
	
	
	
	
	
	/**
	 * The last result of getNetworkType: 0 before any check or after initNetworkType, 1 for
	 * mobile, 2 for Wi-Fi, -1 for any other type or no connection.
	 */
	private int m_nConnectType = 0;//接続中の種類を一時的に保存する変数
	/**
	 * The value m_nConnectType held before the latest getNetworkType call; isSameConnection
	 * compares the two.
	 */
	private int m_nOldConnectType = 0;//接続中の種類を一時的に保存する変数
	
	/**
	 * Soft-key layout identifiers, numbered 0 to 20 without gaps.
	 */
	public static final int SOFTKEY_MAIN_MENU			= 0;
	public static final int SOFTKEY_MENU				= 1;
	public static final int SOFTKEY_RESULT				= 2;
	public static final int SOFTKEY_CALC_MAIN			= 3;
	public static final int SOFTKEY_CALC_RESULT		= 4;
	public static final int SOFTKEY_NAME				= 5;
	public static final int SOFTKEY_RULE_BOTH			= 6;
	public static final int SOFTKEY_RULE_UP			= 7;
	public static final int SOFTKEY_RULE_DOWN			= 8;
	public static final int SOFTKEY_LOBBY_BOTH			= 9;
	public static final int SOFTKEY_LOBBY_LEFT			= 10;
	public static final int SOFTKEY_LOBBY_RIGHT		= 11;

	public static final int SOFTKEY_LOBBY_MATCHING		= 12;		// タッチ不参加ロビーレフト
	public static final int SOFTKEY_ONLINE_FREE		= 13;		// タッチフリーマッチング
	public static final int SOFTKEY_FREE_MATCHING		= 14;		// タッチ不参加フリーマッチング
	public static final int SOFTKEY_GAME_MAIN			= 15;
	public static final int SOFTKEY_GAME_NOT_MYTURN	= 16;
	public static final int SOFTKEY_GAME_AFTER			= 17;
	public static final int SOFTKEY_OPTION				= 18;
	public static final int SOFTKEY_OPTION_CHAT		= 19;
	public static final int SOFTKEY_OUT				= 20;

	
	
	static final	int	DIALOG_STATE_NONE		= 0;								// リザーブ
	static final	int	DIALOG_STATE_CANCEL		= 1;								// キャンセル
	static final	int	DIALOG_STATE_BUTTON		= 3;								// ボタン選択
	static final	int	MAX_V					= 100;	
	/**
	 * Shared by all progress dialogs from createProgressDialog. It is NONE while one is open,
	 * BUTTON if its button closed it, and CANCEL if the back key did.
	 */
	static			int	dialogState				= DIALOG_STATE_NONE;	
	
	public static int resume_flag = 0;
	public static int restart_flag = 0;		// リスタートのタイミングでブロックをとばすためのフラグ
	/**
	 * onCreate sets this to the full URI of a VIEW intent, or to an empty string otherwise.
	 */
	public static String	m_strStartParam = new String();
	public static String	m_strStartID = new String();
	public static String	m_strStartImsi = new String();
	public static String	m_strStartImei = new String();
	private static String	m_strDeviceModel = new String();
	
	public static int viewPos;
	
	public static boolean  m_bCarrierAU = false;
		

	public static AudioManager m_AudioManager;
	public static RadioButton m_RadioButton_timelimit_on;
	public static RadioButton m_RadioButton_timelimit_off;
	public static RadioButton m_RadioButton_handmode_right;
	public static RadioButton m_RadioButton_handmode_left;
	/**
	 * Only the help dialog's OK button writes this field, and it only sets it to true; this class
	 * never clears it.
	 */
	public static boolean	m_bOKHelpDialog = false;
	public static boolean	m_bCarrierUnknown = false;
	public static boolean	m_bPushHomeKey = false;
	
	/**
	 * Picks between two UI variants. True gives key-driven buttons and toggles (m_sdChangeButton,
	 * m_timeLimitToggle, icon title bar). False gives the seek bar, radio buttons and no title
	 * bar. Nothing in this class assigns it.
	 */
	public static boolean	IsGarapho = false;								// ガラケーの場合
	public static AlertDialog  m_optionDialog;								// オプションダイアログ
	public static AlertDialog  m_helpDialog;
	public static boolean	m_bOKOptionDialog = false;						// オプションOKボタン押下時true
	public static boolean	m_bGCMSettingDialog = false;						// GCMの設定ダイアログ
	/**
	 * True from a key-down until its key-up in the option dialog, so the focus wrap acts only on
	 * the first down of a press and not on auto-repeats.
	 */
	private static boolean	m_bKeyOptionLongPressFlag = false;
	/**
	 * Refreshed only in createOptionDialog's IsGarapho-false branch; vibrateStart reads it.
	 */
	private static boolean	m_bSilentMannerMode;							// サイレントMODEの時はtrue
	public static AlertDialog  m_appliCatalogDialog;						// アプリカタログダイアログ
    private static ImageSwitcher m_switcher;
    private static Vibrator m_vibrator;										// バイブクラス
    /**
     * Chooses the options menu layout in onPrepareOptionsMenu: 2, 3, or any other value.
     */
    public static int m_nMenuType = 0;
    public int m_nMenuItemID = 0;										// ゲーム中メニュー選択の時に対応
    private static String	m_strDeviceID = null;
    private static String	m_strSubscriberID = null;
	public static EditText m_editText = null;								// テキスト入力ウィンドウ
	/**
	 * Chat history, most recent first, always ten slots. onCreate fills each slot with an empty
	 * string, and createChatEditDialog calls equals on slot 0, so no slot may be null.
	 */
	public static String[] m_strChatRecord = new String[10];// ChatRecord
	private String  m_strChatMessage = new String();						// チャット画面の文字列
	public static boolean	m_bCloseTextEditDialog = false;					// テキスト入力を何もいれずにキャンセルした場合
	public static AlertDialog    m_chatEditDialog = null;					// テキスト入力ポップアップ
	public static AlertDialog  m_textEditDialog;							// テキスト入力ポップアップ
	public static ToggleButton m_vibToggle;
	public static ToggleButton m_soundflagToggle;
	public static ToggleButton m_timeLimitToggle;
	private static int			m_nChatEditDialogType = 0;					// 文字入力ダイアログタイプ
	public static ToggleButton m_gpcheckToggle;
	public static SeekBar m_volumeSeekBar;
	public static boolean	m_bOKChatEditDialog = false;						// チャット入力OKボタン押下時　true
	public static Button m_sdChangeButton;									// ガラケーの音選択ボタン
	public static Button m_handChangeButton;									// ガラケーの右左手持ちボタン
	public int m_nTouchToggle = 0;
	public int m_nTouchToggle_GPCheck = 0;
	/**
	 * 0 means right-handed and 1 left-handed. The option dialog's radio buttons set it and then
	 * call gameView.save().
	 */
	public int m_nHandMode = 0;
	/**
	 * Music-stream volume in AudioManager units, from 0 to getStreamMaxVolume. The seek bar, the
	 * step button, changeSoundButtonText and setAudioFlag all share it.
	 */
	public int m_Volume;
	ListView listView;
	ChatAdapter chatAdapter;
    private Handler m_handler;
	// Chatの履歴
    static private List<String> dataList = new ArrayList<String>();

    
    
	/**
	 * Created in onCreate before any dialog is built. Most handlers in this class use it without a
	 * null check.
	 */
	private Main gameView;
	static private View optionScrollView;
    static private Context m_Context;
	
	
	//Gallery関連
    private Integer[] mThumbIds = {
            R.raw.othello_thumb,
            R.raw.kiracle_thumb,
            R.raw.hanafuda_thumb
    };

    /**
     * Full-size images for catalog positions 0 to 2, used by onItemSelected; mThumbIds above holds
     * their thumbnails. Positions from 3 on are decoded from gameView's downloaded byte buffers.
     */
    private Integer[] mImageIds = {
            R.raw.othello,
            R.raw.kiracle,
            R.raw.hanafuda,
    };
	
	
	
	/**
	 * Builds a new option dialog on every call and keeps its root view in optionScrollView, but
	 * does not show it. Callers assign the result to m_optionDialog, which the handlers inside
	 * dismiss. It needs m_Context and gameView to be set. In the IsGarapho-false case it also
	 * refreshes m_AudioManager, m_volumeSeekBar and m_bSilentMannerMode, which setAudioFlag and
	 * vibrateStart depend on.
	 */
	public AlertDialog createOptionDialog() {
		View entryView;
		LayoutInflater factory = LayoutInflater.from(this);
		// オプションダイアログの場合
		if(IsGarapho == true) {
			if(m_bCarrierAU == true) {
				entryView = factory.inflate(R.layout.option_au, null);
			}
			else {
				entryView = factory.inflate(R.layout.option, null);
			}
		}
		else {
			if(m_bCarrierAU == true) {
				entryView = factory.inflate(R.layout.option_au, null);
			}
			else {
				entryView = factory.inflate(R.layout.option_au, null);
			}
		}
		// Kept so the key listener below can find the OK button and the volume row after the
		// dialog is created.
		optionScrollView = entryView;
		
		//ユーザID
		String strUserID = BsTableGamesAuth3.get().getUserID();
		TextView userIdLabel = (TextView)entryView.findViewById(R.id.label_userid_core);
		// A null or empty user ID shows a row of dashes instead.
		if(strUserID != null && !strUserID.equals("")) {
			userIdLabel.setText(strUserID);
		} else {
			userIdLabel.setText("----------------");
		}
		
		// SS用のオプションの場合
		if(IsGarapho == false) {
			m_volumeSeekBar = (SeekBar)entryView.findViewById(R.id.volume_seek_bar);
			m_AudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			// サイレントMODEの状態を取得し、サイレントなら音声ONの状態であってもバイブを行わない
			if(m_AudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				m_bSilentMannerMode = true;
			}
			else {
				m_bSilentMannerMode = false;
			}
			// The seek bar starts at the stream's current volume. Writing that same value back
			// with flags 0 shows no system volume panel.
			m_Volume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max_volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			m_volumeSeekBar.setMax(max_volume);
			m_volumeSeekBar.setProgress(m_Volume);
			m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,m_Volume,0);
			m_volumeSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {        
				@Override       
				public void onStopTrackingTouch(SeekBar seekBar) {}        
				@Override        
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override      
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each drag step is applied at once, and FLAG_SHOW_UI makes the system volume
					// panel appear.
					m_Volume = progress;            
					m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,m_Volume,AudioManager.FLAG_SHOW_UI);        
				}
			});
			//音選択ボタン
			m_soundflagToggle = (ToggleButton)entryView.findViewById(R.id.soundflag_button);
			// The toggle's checked state comes from _v[V_SND_FLG], where 1 means on.
			m_soundflagToggle.setChecked(gameView._v[V_SND_FLG] == 1);
			m_soundflagToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is written to _v before setAudioFlag runs. Sound is then resumed or
					// suspended, and the choice is stored with gameView.save().
					if(m_soundflagToggle.isChecked()) {
						gameView._v[V_SND_FLG] = 1;
						setAudioFlag(1);
						gameView.m_bAppliSound = true;
						gameView.replaySound();
					}
					else {
						gameView._v[V_SND_FLG] = 0;
						setAudioFlag(0);
						gameView.m_bAppliSound = false;
						gameView.suspendSound();
					}
					gameView.save();
				}
			}); //ガラケーの場合
			}
		else {
			// Key-driven variant: a button steps through fixed volume levels instead of a seek
			// bar. changeSoundButtonText sets its first label from the current stream volume.
			m_AudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			m_Volume =  m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_sdChangeButton = (Button)entryView.findViewById(R.id.soundflag_button);
			changeSoundButtonText();
			m_sdChangeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String nowCondition;
					int max_volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Each press steps the label 無 → 小 → 中 → 大 → 無. With max_volume 15 the volumes
					// are 5, 10, 15 and 0, and only the step to 無 turns the sound flag off. Any
					// label outside these four is treated like 無 and goes to 小.
					if(m_sdChangeButton.getText().equals("大")) {								// 現在「大」の表記
						nowCondition = "無";
						m_Volume = 0;
						gameView.setSoundFlag(0);
					}
					else {
						if(m_sdChangeButton.getText().equals("中")) {							// 現在「中」の表記の場合
							nowCondition = "大";
							m_Volume = max_volume;
						}
						else if(m_sdChangeButton.getText().equals("小")) {						// 現在「小」の表記の場合
							nowCondition = "中";
							m_Volume = (max_volume / 3) * 2;
						}
						else {																	// 現在「無」の表記の場合
							nowCondition = "小";
							m_Volume = max_volume / 3;
						}
						gameView.setSoundFlag(1);
					}
					m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,m_Volume, AudioManager.FLAG_SHOW_UI);
					gameView.save();
					m_sdChangeButton.setText(nowCondition);
				}
			});
		}
		
		//バイブON/OFF
		m_vibToggle = (ToggleButton)entryView.findViewById(R.id.vibration_button);
		//マルチタッチ使用用の変数
		m_nTouchToggle = 0;
		// Turning vibration on gives a 300 ms buzz as feedback, unless silent mode was detected.
		m_vibToggle.setChecked(gameView._v[V_VIB_FLG] == 1);
		m_vibToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_vibToggle.isChecked() == true) {
					vibrateStart(300);
					gameView.setVibrationFlag(1);
				}
				else {
					gameView.setVibrationFlag(0);
				}
			}
		});
		
		// SS用のオプションの場合		
		if(IsGarapho == false) {
			m_RadioButton_timelimit_on = (RadioButton) entryView.findViewById(R.id.RadioButton_timelimit_yes);			
			m_RadioButton_timelimit_on.setOnClickListener(new View.OnClickListener() { 
				@Override			
				public void onClick(View v) {
					// Only the radio button that ends up checked acts. The flag is changed through
					// gameView.setTimeLimitFlag.
					if (m_RadioButton_timelimit_on.isChecked()) {
						gameView.setTimeLimitFlag(1);						
					}
				}
			});
			m_RadioButton_timelimit_off = (RadioButton) entryView.findViewById(R.id.RadioButton_timelimit_no);
			m_RadioButton_timelimit_off.setOnClickListener(new View.OnClickListener() {
				@Override			
				public void onClick(View v) {																// OFF設定ボタン
					if (m_RadioButton_timelimit_off.isChecked()) {
						gameView.setTimeLimitFlag(0);										// 制時間ゲームOFF
						// While online, time limit OFF cannot stay selected; the radios and the
						// flag are put back to ON.
						if (gameView.getOwnOnline() != null && gameView.getOwnOnline().IsOnline()) {		// ONLINE時は制時間ONのみ遷移する
							m_RadioButton_timelimit_on.setChecked(true);					// 制時間ON設定
							m_RadioButton_timelimit_off.setChecked(false);					// 制時間OFF設定			
							gameView.setTimeLimitFlag(1);
							return;
						}
					}
				}
			});
			
			// The radios are set after their listeners are attached. setChecked does not fire an
			// OnClickListener, so this only shows the stored flag and does not change it.
			if (gameView._v[V_TIME_LIMIT] == 0) {
				m_RadioButton_timelimit_off.setChecked(true);
				m_RadioButton_timelimit_on.setChecked(false);
			} else {
				m_RadioButton_timelimit_on.setChecked(true);
				m_RadioButton_timelimit_off.setChecked(false);
			}

			// 左手右手持ちラジオボタン		
			m_RadioButton_handmode_right = (RadioButton) entryView.findViewById(R.id.RadioButton_handmode_right);			
			m_RadioButton_handmode_right.setOnClickListener(new View.OnClickListener() { 
				@Override			
				public void onClick(View v) {
					if (m_RadioButton_handmode_right.isChecked()) {
						m_nHandMode = 0;											// 手持ちモード右手持ちに設定
						gameView.save();
					}
				}
			});
			m_RadioButton_handmode_left = (RadioButton) entryView.findViewById(R.id.RadioButton_handmode_left);
			m_RadioButton_handmode_left.setOnClickListener(new View.OnClickListener() {
				@Override			
				public void onClick(View v) {
					if (m_RadioButton_handmode_left.isChecked()) {
						m_nHandMode = 1;											// 手持ちモード左手持ちに設定
						gameView.save();
					}
				}
			});
			
			// Any nonzero m_nHandMode selects the left-hand radio.
			if(m_nHandMode == 0) {
				m_RadioButton_handmode_right.setChecked(true);
				m_RadioButton_handmode_left.setChecked(false);
			}
			else {
				m_RadioButton_handmode_left.setChecked(true);
				m_RadioButton_handmode_right.setChecked(false);
			}

		}
		//ガラケーの場合
		else {
			//制時間ゲームON/OFF
			m_timeLimitToggle = (ToggleButton)entryView.findViewById(R.id.timelimit_button);
			// Any nonzero V_TIME_LIMIT shows the toggle as on.
			m_timeLimitToggle.setChecked(gameView._v[V_TIME_LIMIT] != 0);
			m_timeLimitToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(m_timeLimitToggle.isChecked()) {	
						gameView.setTimeLimitFlag(1);
					}
					else {
						gameView.setTimeLimitFlag(0);
						// Online play keeps the time-limit toggle checked and the flag on.
						if (gameView.getOwnOnline() != null && gameView.getOwnOnline().IsOnline()) {		// ONLINE時は制時間ONのみ遷移する
							m_timeLimitToggle.setChecked(true);
							gameView.setTimeLimitFlag(1);
						}
					}
				}
			});
		}

		
		//ＯＫ閉じるボタン
		Button positiveDialogButton = (Button)entryView.findViewById(R.id.dialog_positivebutton);
		positiveDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag records that the dialog was closed by OK; the back key in the key
				// listener sets it too.
				m_bOKOptionDialog = true;
				if(m_optionDialog != null) {
					m_optionDialog.dismiss();					
				}
			}
		});

		//「遊び方」ボタン		
		Button howtoButton = (Button)entryView.findViewById(R.id.howto_button);
		howtoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the option dialog, then posts gameView's help runnable to gameView's
				// handler instead of running it here. Nothing happens if gameView or its handler
				// is null.
				if(m_optionDialog != null) {
					m_optionDialog.dismiss();
				}
				if(gameView != null) {
					Handler handler = gameView.getHandler();
					if(handler != null) {
						handler.post(gameView.m_RunnableHelpDialog);	
					}
				}
			}
		});		

		// 賞金ステージ本登録ボタン
		Button prizeSettingButton = (Button)entryView.findViewById(R.id.setting_button);
		prizeSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the dialog, starts the name-and-mail entry through PrizeManager, and
				// moves the game view into its name-change state.
				if(m_optionDialog != null) {
					m_optionDialog.dismiss();
				}
				PrizeManager.get().executeInputNameAndMail(1);
				gameView.setNameChangeState();
			}
		});

		// The dialog is not cancelable, so the back key does not close it on its own; the key
		// listener below closes it and raises m_bOKOptionDialog.
		AlertDialog dialog = new AlertDialog.Builder(this)		
				.setTitle(m_Context.getString(R.string.menu_option))
				.setCancelable(false)
				.setView(entryView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyevent) {
						// Volume keys are passed to the game view on key-down only, so each press
						// is handled once.
						if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							if(keyevent.getAction() == KeyEvent.ACTION_DOWN) {
								gameView.onKeyDown(keyCode, keyevent);
							}
						}
						
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							if(m_optionDialog != null) {
								m_optionDialog.dismiss();
							}
							m_bOKOptionDialog = true;
						}
						// SS以外の場合のオプションダイアログＯＫボタンをキーで選択した場合のキー取得処理
						
						if((keyevent.getAction() == KeyEvent.ACTION_DOWN) && IsGarapho == true) {		// ガラケーの場合
							if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {		
								switch(m_optionDialog.getCurrentFocus().getId()) {			// 現在のフォーカスIDを取得
								// The flag is set to the opposite of the toggle's current state,
								// then the toggle is flipped to match. Turning vibration on buzzes
								// for 300 ms.
								case R.id.LinearLayout_vibration:
									if(m_vibToggle.isChecked() == false) {
										gameView.setVibrationFlag(1);
										vibrateStart(300);
									}
									else {
										gameView.setVibrationFlag(0);
									}
									
									if(m_vibToggle.isChecked() == false) {
										m_vibToggle.setChecked(true);
									}
									else {
										m_vibToggle.setChecked(false);
									}
									break;
								case R.id.LinearLayout_timelimit:
									if(m_timeLimitToggle.isChecked() == false) {
										gameView.setTimeLimitFlag(1);
									}
									else {
										gameView.setTimeLimitFlag(0);
									}

									if(m_timeLimitToggle.isChecked() == false) {
										m_timeLimitToggle.setChecked(true);
									}
									else {
										m_timeLimitToggle.setChecked(false);
										if (gameView.getOwnOnline() != null && gameView.getOwnOnline().IsOnline()) {		// ONLINE時は制時間ONのみ遷移する
											m_timeLimitToggle.setChecked(true);
										}
									}
									break;
								// Uses the same four-step cycle as the volume button's click
								// handler.
								case R.id.LinearLayout_volume:
									String nowCondition;
									int max_volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									if(m_sdChangeButton.getText().equals("大")) {                            // 現在「大」の表記
										nowCondition = "無";
										m_Volume = 0;
										gameView.setSoundFlag(0);
									}
									else {
										if(m_sdChangeButton.getText().equals("中")) {                            // 現在「中」の表記の場合
											nowCondition = "大";
											m_Volume = max_volume;
										}
										else if(m_sdChangeButton.getText().equals("小")) {                        // 現在「小」の表記の場合
											nowCondition = "中";
											m_Volume = (max_volume / 3) * 2;
										}
										else {                                                                  // 現在「無」の表記の場合
											nowCondition = "小";
											m_Volume = max_volume / 3;
										}
										gameView.setSoundFlag(1);
									}
									m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,m_Volume, AudioManager.FLAG_SHOW_UI);
									gameView.save();
									m_sdChangeButton.setText(nowCondition);
									break;
								}
							}
							else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
								if(m_optionDialog.getCurrentFocus().getId() == R.id.LinearLayout_volume) {
									if(m_bKeyOptionLongPressFlag == true) {
										return true;
									}
									Button btn = (Button)optionScrollView.findViewById(R.id.dialog_positivebutton);
									btn.requestFocus();
									return true;
								}
								m_bKeyOptionLongPressFlag = true;
							}
							else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
								if(m_optionDialog.getCurrentFocus().getId() == R.id.dialog_positivebutton) {
									if(m_bKeyOptionLongPressFlag == true) {
										return true;
									}
									LinearLayout linearlayout = (LinearLayout)optionScrollView.findViewById(R.id.LinearLayout_volume);
									linearlayout.requestFocus();
									return true;
								}
								m_bKeyOptionLongPressFlag = true;
							}
							m_bKeyOptionLongPressFlag = true;
						}
						else if(keyevent.getAction() == KeyEvent.ACTION_UP) {
							m_bKeyOptionLongPressFlag = false;
						}
						// Keys other than the wrap cases return false, so normal focus movement and
						// other keys keep their default handling.
						return false;
					}
				}).create();

		// Sets the same root view again, this time with 2 pixels of spacing above it.
		dialog.setView(optionScrollView, 0, 2, 0, 0);
		return dialog;
	}
	
	
	// 時間制限 trueのとき ON falseのときOFF
	void setOption_TimeLimit(final boolean i_bRadioOn, final boolean i_bRadioOff) {
		// Changes only the widgets, not the time-limit flag. The Handler is bound to the calling
		// thread's Looper, so the change runs later from that thread's queue. With IsGarapho true
		// only i_bRadioOn is used.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				if (IsGarapho == false) {
					m_RadioButton_timelimit_on.setChecked(i_bRadioOn);
					m_RadioButton_timelimit_off.setChecked(i_bRadioOff);
				} else {
					m_timeLimitToggle.setChecked(i_bRadioOn);
				}
			}
		});
	}
	
	
	/**
	 * Picks a label by thirds of max_volume, comparing m_Volume*3 so that no division is needed.
	 * With max 15: 11 gives 大 (33 > 30), 10 gives 中 (30 > 15), 5 gives 小, and 0 gives 無. If sound
	 * is off the label is always 無.
	 */
	public void changeSoundButtonText() {
		if(IsGarapho == true) {
			String nowCondition = "無";								// 現在の音量
			int max_volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > max_volume * 2) {
				nowCondition = "大";
			}
			else if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > max_volume) {
				nowCondition = "中";
			}
			else if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > 0) {
				nowCondition = "小";
			}				
			m_sdChangeButton.setText(nowCondition);
		}
	}
	
	/**
	 * Android calls this before each display of the menu, so all six item IDs are removed first;
	 * without that, each opening would add another copy of the items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem option;
		MenuItem help;
		MenuItem sitejump;
		MenuItem title;
		MenuItem textchat;

		
		// m_nMenuType 2 adds option, help and back-to-title. Type 3 adds text chat first, then
		// option, help and back-to-title. Any other value adds option, help and site jump.
		switch(m_nMenuType) {
		default:
			if (menu != null) {
				menu.removeItem(MENU_ITEM_OPTION);
				menu.removeItem(MENU_ITEM_HELP);
				menu.removeItem(MENU_ITEM_SITEJUMP);
				menu.removeItem(MENU_ITEM_CALCULATOR);
				menu.removeItem(MENU_ITEM_TITLE);
				menu.removeItem(MENU_ITEM_TEXTCHAT);
			}
			option = menu.add(0, MENU_ITEM_OPTION, 0, m_Context.getString(R.string.menu_option));
			help = menu.add(0, MENU_ITEM_HELP, 0, m_Context.getString(R.string.menu_help));
			sitejump = menu.add(0, MENU_ITEM_SITEJUMP, 0, m_Context.getString(R.string.menu_sitejump));
			option.setIcon(android.R.drawable.ic_menu_preferences);
			help.setIcon(android.R.drawable.ic_menu_help);
			sitejump.setIcon(android.R.drawable.ic_menu_set_as);
			break;
		case 2:
			if (menu != null) {
				menu.removeItem(MENU_ITEM_OPTION);
				menu.removeItem(MENU_ITEM_HELP);
				menu.removeItem(MENU_ITEM_SITEJUMP);
				menu.removeItem(MENU_ITEM_CALCULATOR);
				menu.removeItem(MENU_ITEM_TITLE);
				menu.removeItem(MENU_ITEM_TEXTCHAT);
			}
			option = menu.add(0, MENU_ITEM_OPTION, 0, m_Context.getString(R.string.menu_option));
			help = menu.add(0, MENU_ITEM_HELP, 0, m_Context.getString(R.string.menu_help));
			title = menu.add(0, MENU_ITEM_TITLE, 0, m_Context.getString(R.string.menu_back_title));
			option.setIcon(android.R.drawable.ic_menu_preferences);
			help.setIcon(android.R.drawable.ic_menu_help);
			title.setIcon(android.R.drawable.ic_menu_rotate);
			break;
		case 3:
			if (menu != null) {
				menu.removeItem(MENU_ITEM_OPTION);
				menu.removeItem(MENU_ITEM_HELP);
				menu.removeItem(MENU_ITEM_SITEJUMP);
				menu.removeItem(MENU_ITEM_CALCULATOR);
				menu.removeItem(MENU_ITEM_TITLE);
				menu.removeItem(MENU_ITEM_TEXTCHAT);
			}
			textchat = menu.add(0, MENU_ITEM_TEXTCHAT, 0, m_Context.getString(R.string.menu_textchat));
			option = menu.add(0, MENU_ITEM_OPTION, 0, m_Context.getString(R.string.menu_option));
			help = menu.add(0, MENU_ITEM_HELP, 0, m_Context.getString(R.string.menu_help));
			title = menu.add(0, MENU_ITEM_TITLE, 0, m_Context.getString(R.string.menu_back_title));
			textchat.setIcon(android.R.drawable.ic_menu_edit);
			option.setIcon(android.R.drawable.ic_menu_preferences);
			help.setIcon(android.R.drawable.ic_menu_help);
			title.setIcon(android.R.drawable.ic_menu_rotate);
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		// A new option dialog is built each time, so it shows the current settings.
		case MENU_ITEM_OPTION:
			m_optionDialog = createOptionDialog();
			m_optionDialog.show();
			break;
		// Help, chat, calculator and title only record their item ID in m_nMenuItemID; the action
		// is taken where that field is read.
		case MENU_ITEM_HELP:
			m_nMenuItemID = MENU_ITEM_HELP;
			break;
		case MENU_ITEM_SITEJUMP:
			{
				// The site URL resource is a format string that is filled with the auth UID.
				String strURL = String.format(m_Context.getString(R.string.url_android_site)
								,BsTableGamesAuth3.get().getUID());
				siteJump(mahjong.this, strURL);
			}
			break;
		case MENU_ITEM_TEXTCHAT:
			m_nMenuItemID = MENU_ITEM_TEXTCHAT;
			break;
		case MENU_ITEM_CALCULATOR:
			m_nMenuItemID = MENU_ITEM_CALCULATOR;
			break;
		case MENU_ITEM_TITLE:
			m_nMenuItemID = MENU_ITEM_TITLE;
			break;
		}
		return true;
	}			
	
	
	
	private static final int MENU_ITEM_OPTION 		= 0;
	static final int MENU_ITEM_HELP   		= 1;
	private static final int MENU_ITEM_SITEJUMP 	= 2;
	private static final int MENU_ITEM_CALCULATOR 	= 3;
	static final int MENU_ITEM_TITLE 		= 4;
	static final int MENU_ITEM_TEXTCHAT 	= 5;
	
	
	/**
	 * サイトにジャンプ
	 **/
	public void siteJump(Context context, String url) {
	    // Any exception is ignored, such as when no app can handle the URL.
	    try {
	        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
	        context.startActivity(intent);
	    } catch (Exception ex) {
	    }
	}		

	/**
	 * "はい" launches the catalog entry at viewPos through startAppActivity; "いいえ" and cancelling do
	 * nothing.
	 */
	public AlertDialog createStartAppDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);		
		alertDialogBuilder.setMessage("アプリを起動します。\nよろしいですか？");
		alertDialogBuilder.setPositiveButton("はい",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){startAppActivity();}});
		alertDialogBuilder.setNegativeButton("いいえ",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){}});
		alertDialogBuilder.setCancelable(true);
		return alertDialogBuilder.create();
	}
	/**
	 * OK opens the selected entry's store URL through marketJump.
	 */
	public AlertDialog createMarketJump(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);		
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){marketJump();}});
		alertDialogBuilder.setCancelable(true);
		return alertDialogBuilder.create();
	}


	/**
	 * Launches the selected catalog app by the package and class read from m_AppJsonObj[viewPos],
	 * both URL-decoded. On success it closes the catalog and finishes this activity. If the launch
	 * throws, it closes the start dialog and offers the market-jump dialog instead. A JSON error
	 * leaves everything as it was.
	 */
	public void startAppActivity()
	{
		try
		{
			String pkg_str = URLDecoder.decode(gameView.m_AppJsonObj[viewPos].getString("package"));
			String cls_str = URLDecoder.decode(gameView.m_AppJsonObj[viewPos].getString("class"));
			Intent appIntent = new Intent();
			appIntent.setClassName(pkg_str, cls_str);
			// NEW_TASK starts the other app in its own task, since this activity finishes straight
			// after.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				startActivity(appIntent);
				m_appliCatalogDialog.dismiss();
				m_appliCatalogDialog = null;
				finish();
			} catch (Exception ex)
			{
				gameView.m_startAppDialog.dismiss();
				gameView.callMarketJumpDialog();
			}
		} catch (Exception ex)
		{

		}
	}
	/**
	 * Opens the entry's "url" value with ACTION_VIEW, then closes the catalog and finishes. Any
	 * exception is swallowed and the catalog stays open.
	 */
	private void marketJump()
	{
		try
		{
			String mkt_url = URLDecoder.decode(gameView.m_AppJsonObj[viewPos].getString("url"));
			Intent siteIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(mkt_url) );
			startActivity(siteIntent);
			m_appliCatalogDialog.dismiss();
			m_appliCatalogDialog = null;
			finish();
		} catch (Exception ex)
		{

		}
	}

	
	/**
	 * Starts at position 0. The Gallery below sets viewPos and the large image, and a tap on the
	 * large image goes to gameView.callStartAppDialog. Closing or cancelling marks the catalog as
	 * ended and drops gameView's catalog JSON and both image buffer arrays.
	 */
	public AlertDialog createAppliCatalogDialog()
	{     
		viewPos = 0;

        LayoutInflater factory = LayoutInflater.from(this);
        final View entryView = factory.inflate(R.layout.appli_catalog, null);  
        m_switcher = (ImageSwitcher)entryView.findViewById(R.id.switcher);
        // This activity's makeView supplies the ImageSwitcher's image views.
        m_switcher.setFactory(this);
        m_switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in)); 
        m_switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        m_switcher.setOnClickListener( new ImageViewOnClick());
        
        Gallery g = (Gallery)entryView.findViewById(R.id.gallery);
        g.setAdapter(new ImageAdapter(this));
        g.setOnItemSelectedListener(this);
		return new AlertDialog.Builder(this)
			.setTitle("")
			.setView(entryView) 
			.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						gameView.m_bAppcatalog_End = true;
						gameView.m_AppJsonObj = null;
						gameView.m_thum_buf = null;
						gameView.m_main_buf = null;
					}
			}) 
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					gameView.m_bAppcatalog_End = true;
					gameView.m_AppJsonObj = null;
					gameView.m_thum_buf = null;
					gameView.m_main_buf = null;
				}
			})
			.create();
	}
	
	// Gallery 
    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * The count comes from gameView.m_nAppCtlgNum, so for positions from 3 on, m_thum_buf must
         * have at least that many entries.
         */
        public int getCount() {
            return gameView.m_nAppCtlgNum;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(mContext);
            
            // Positions 0 to 2 use the bundled thumbnails. Later positions decode the downloaded
            // bytes and stay blank when their slot is null. A new ImageView is created on every
            // call; convertView is not reused.
            if(position < 3)
            {
            	Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mThumbIds[position]);
            	BitmapDrawable bd = new BitmapDrawable(bmp);
            	i.setImageDrawable(bd);
            	
            }
            else
            {
            	if(gameView.m_thum_buf[position] != null)
            	{
	            	Bitmap bmp = BitmapFactory.decodeByteArray(gameView.m_thum_buf[position], 0, gameView.m_thum_buf[position].length);
	            	i.setImageBitmap(bmp);
            	}
            }
            
            i.setAdjustViewBounds(true);
            i.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            i.setBackgroundResource(R.raw.picture_frame);

            return i;
        }

        private Context mContext;

    }
    
    @Override
	public void onItemSelected(AdapterView parent, View v, int position,
			long id) {
    	// Records the position for startAppActivity and marketJump, then shows the large image: a
    	// bundled one for positions 0 to 2, otherwise one decoded from m_main_buf. A null buffer
    	// leaves the previous image in place.
    	viewPos = position;

    	if( m_switcher != null )
    	{
    		if(position < 3)
    		{
				m_switcher.setImageResource( mImageIds[position] );
    		}
    		else
    		{
	        	if(gameView.m_main_buf[position] != null)
	        	{
	            	Bitmap bmp = BitmapFactory.decodeByteArray(gameView.m_main_buf[position], 0, gameView.m_main_buf[position].length);
                    BitmapDrawable bd = new BitmapDrawable(bmp);
                    m_switcher.setImageDrawable(bd);
	        	}
	        }
    	}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
	
	@Override
	public View makeView() {
    	// The ImageSwitcher calls this for each of its views: a black background, filling the
    	// frame, with the image scaled to fit.
    	ImageView i = new ImageView(this);
    	i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}
	
	
	public class ImageViewOnClick implements View.OnClickListener {
		public void onClick( View v )
		{
			gameView.callStartAppDialog();
		}
	}
	
	
	
	
	/**
	 * Shows each chat line with R.layout.listtext, reusing convertView when one is given. It reads
	 * the list it was built on, so clearing dataList empties it as well.
	 */
	public class ChatAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private List<String> items;

        public ChatAdapter(Context context, int resID, List<String> items) {
            super(context, resID, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.listtext, null);
            }

            String str = items.get(position);
            TextView text = (TextView) v.findViewById(R.id.list_text);
            text.setText(str);
 
            return v;
        }

	}
	
	
	@Override
	public String getDeviceID(){
		// Null IDs are reported as empty strings; getSubscriberID below does the same.
		return (m_strDeviceID == null) ? "" : m_strDeviceID;
	}
	
	@Override
	public String getSubscriberID(){
		return (m_strSubscriberID == null) ? "" : m_strSubscriberID;
	}
	
	@Override
	public String getPlatform() {
		return Build.DEVICE;
	}

	public void getDeviceInfo() {
		
	}
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The order in this method matters. m_Context comes first because createOptionDialog and
		// createChatEditDialog read it. gameView must exist before createOptionDialog, which reads
		// gameView._v. The chat slots are filled before createChatEditDialog, which calls equals
		// on slot 0. requestWindowFeature runs before setContentView, as Android requires.
		m_Context = this;
		
		doCreate(savedInstanceState);
		{
			BsHttp.get().setCarrierId(23);
			getDeviceInfo();
	        // The user-data and auth managers share this Handler, which is created on the main
	        // thread because onCreate runs there.
	        m_handler = new Handler();
	        UserDataManager.get().initialize(this, m_handler, 2);
	        UserDataManager.get().setDebugMode(false);

	        String billingNotesUrl = getString(R.string.url_billing_notes_release);
	        NewUserAuthManager.get().initialize(this, m_handler, billingNotesUrl);
		}

		// 機種名の取得
		m_strDeviceModel = Build.MODEL;
		
		// 外部からログインをさせる場合調整
		m_strStartParam = "";
		
		{
			Intent intent = getIntent();
			String strAct = intent.getAction();
			// For a VIEW intent, the full URI is kept and everything after "login=" (none: empty)
			// becomes m_strStartID.
			if(Intent.ACTION_VIEW.equals(strAct)) {
				Uri uri = intent.getData();
				m_strStartParam = uri.toString();
				int idx = m_strStartParam.indexOf("login=");
				m_strStartID = (idx < 0) ? "" : m_strStartParam.substring(idx + 6);
			}
		}
		
		gameView = new Main(this);														// ゲームビュー生成(Main.java)
		// Built here although it is not shown. This also sets m_AudioManager and the volume
		// widgets that setAudioFlag uses later.
		m_optionDialog = createOptionDialog();							// オプション画面
		m_vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		for(int i=0; i<10; i++)
		{
			m_strChatRecord[i] = new String();
		}
		
		m_chatEditDialog = createChatEditDialog();

		try {
		    System.setProperty("networkaddress.cache.ttl" , "0");
		} catch (Exception e) {} 
		
		try {
		    System.setProperty("networkaddress.negative.ttl" , "0");
		} catch (Exception e) {}
		

		// IsGarapho false removes the title bar. True keeps a title with an icon on its left; the
		// icon is set after setContentView.
		if(IsGarapho == false) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		setContentView(gameView);
		if(IsGarapho == true) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		}
	}
	
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	// The leave counts as a Home press only while this package is still the top task. Then the
    	// flag is raised and sound is suspended; onResume clears the flag.
    	if (isMe() == true) {
    		m_bPushHomeKey = true;
    		gameView.suspendSound();
    	}
    }
    private boolean isMe() { 
    	return getPackageName().equals(getTopPackageName()); 
    }
    private String getTopPackageName() { 
		ActivityManager	amgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one running task and reads the top activity's package from the first entry.
		List<ActivityManager.RunningTaskInfo> taskInfo = amgr.getRunningTasks(1);
		ActivityManager.RunningTaskInfo info = taskInfo.get(0);
		ComponentName topActivity = info.topActivity;
		return topActivity.getPackageName();
    }
	
	@Override
	protected void onPause() {
		// Each lifecycle callback calls super first and then the matching gameView method.
		super.onPause();			
		gameView.doPause();
	}
	
	@Override
	protected void onStop() {											// 非表示時、または停止時
		super.onStop();
		gameView.doStop();
		// restart_flag keeps its value past onStop only while the game view asks for a restart;
		// onDestroy always clears it.
		if(gameView.m_bIsNeedRestart == false) {
			restart_flag = 0;
		}
	}
	
	@Override
	protected void onDestroy() {										// 終了時
		super.onDestroy();
	    NewUserAuthManager.get().onDestroy();
		gameView.doDestroy();
		restart_flag = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.doResume();
		m_bPushHomeKey = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		gameView.doRestart();
	}
	
	public void eraseTitle() {
		Activity activity = (Activity)m_Context;
		// Android accepts requestWindowFeature only before the content view is set, so this has an
		// effect only if it is called before that.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

	}
	
	public void setFullScreen() {
		Activity activity = (Activity)m_Context;
		Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * バイブ開始　ms:ミリ秒　サイレントMODEの時は行わない
	 **/
	public void vibrateStart(int ms) {
		// Does nothing if no vibrator was obtained, or if silent mode was seen the last time the
		// option dialog was built.
		if(m_vibrator == null || m_bSilentMannerMode) {
			return;
		}
		m_vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	/**
	 * ログイン画面へ
	 **/
	public void startupLogin() {
		// Leaves the login URL in GlobalShar for LoginActivity, then starts that activity by its
		// explicit class name. Launch errors are ignored.
		GlobalShar.setURL(getString(R.string.url_android_login));
		try {
			Intent intent = new Intent();
			intent.setClassName("com.veldevo.mahjong", "com.veldevo.mahjong.LoginActivity");
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} catch(Exception ex) {
		}
	} //startupLogin
	
	/**
	 * サインアップ画面へ
	 **/
	public void startupSignup() {
		// Same as startupLogin, but with the signup URL.
		GlobalShar.setURL(getString(R.string.url_android_signup));
		try {
			Intent intent = new Intent();
			intent.setClassName("com.veldevo.mahjong", "com.veldevo.mahjong.LoginActivity");
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} catch(Exception ex) {
		}
	} //startupSignup
	
	public void callAppliCatalog() {
		// m_appliCatalogDialog must already have been created with createAppliCatalogDialog.
		m_appliCatalogDialog.show();
	}
	
	
	/**
	 * 音声　音量フラグ　0:なし　1:あり
	 **/
	public void setAudioFlag(int flg) {
		// For flg 1, a muted stream is raised to a third of its maximum (max 15 gives 5). If the
		// stream is not muted, m_Volume is written as it stands.
		if(flg == 1) {
			int nowVol = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(nowVol <= 0) {
				m_Volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3;
			}
		}
		if(flg == 1) {
			// The volume is read back afterwards, so the seek bar or label shows what the stream
			// actually holds.
			m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,m_Volume,AudioManager.FLAG_SHOW_UI);
			m_AudioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			m_Volume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// The label check reads _v[V_SND_FLG] as it is now, since setSoundFlag runs only
			// further down; the sound toggle's handler sets _v first.
			if(IsGarapho == false) {	
				m_volumeSeekBar.setProgress(m_Volume);
			} else {
				String nowCondition = "無";								// 現在の音量
				int max_volume = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > max_volume * 2) {
					nowCondition = "大";
				}
				else if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > max_volume) {
					nowCondition = "中";
				}
				else if(gameView._v[V_SND_FLG] == 1 && m_Volume * 3 > 0) {
					nowCondition = "小";
				}				
				m_sdChangeButton.setText(nowCondition);
			}			
		}
		// In both cases the game's sound flag is updated and replaySound is called, including for
		// flg 0.
		if(flg == 1) {
			gameView.setSoundFlag(1);
		}
		else {
			gameView.setSoundFlag(0);
		}
		gameView.replaySound();
	}
	
	
	public ProgressDialog createProgressDialog(
			final String str_title,
			final String str_mes,
			final String str_button,
			final int   key_flag) {
		
		// dialogState lets callers tell how the dialog closed. The dialog is not cancelable, so
		// only the button or, when key_flag is 1, the back key close it. The search key is
		// swallowed and all other keys fall through.
		dialogState = DIALOG_STATE_NONE;
		final ProgressDialog progressDialog = new ProgressDialog(m_Context);
		progressDialog.setIndeterminate(false);
		progressDialog.setTitle(str_title);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(str_mes);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton(
			DialogInterface.BUTTON_NEGATIVE,
			str_button,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialogState = DIALOG_STATE_BUTTON;
					progressDialog.cancel();
				}
			});
		if ( key_flag == 1 ) {                           // ボタンを効かせる場合
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        		boolean ret_flg = true;
					if ( KeyEvent.KEYCODE_SEARCH == keyCode ) {      // 検索ボタンは無効
					} else if( KeyEvent.KEYCODE_BACK == keyCode ) {
						dialogState = DIALOG_STATE_CANCEL;
						progressDialog.cancel();						
					} else {
						ret_flg = false;
					}
					return ret_flg;
				}
			});
		}
		return progressDialog;
	}

	
	public boolean isNetError() {
		boolean		ret;
		ConnectivityManager cm = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// そもそも接続自体が出来ない場合
		if(ni != null) {
			// A network that is still connecting does not count as an error; only no active
			// network, or one neither connected nor connecting, returns true.
			ret = ni.isConnectedOrConnecting() == false;
		}
		else {
			ret = true;
		}
		return ret;
	}
	
	
	
	/**
	 * ネットワークがWI-FIかdocomo携帯か
	 * WI-FI：2、ドコモ：1、その他：-1
	 **/
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The previous type is saved before the new one is worked out, so the pair describes the
		// latest change.
		m_nOldConnectType = m_nConnectType;
		if(netInfo != null) {
			if(netInfo.isConnected() == true) {
				switch(netInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					m_nConnectType = 1;	// ドコモ
					break;
				case ConnectivityManager.TYPE_WIFI:
					m_nConnectType = 2;	// WIFI
					break;
				default:
					m_nConnectType = -1; // その他
					break;
				}
			}
			else {
				m_nConnectType = -1; // その他
			}
		}
		else {
			m_nConnectType = -1; // その他
		}
		// After initNetworkType the old value is 0, so the first check copies the new type into it
		// and isSameConnection reports true. Example: Wi-Fi first gives old 2, new 2; a later
		// mobile check gives old 2, new 1, and isSameConnection returns false.
		if(m_nOldConnectType == 0) {
			m_nOldConnectType = m_nConnectType;
		}
		return m_nConnectType;
	}
	
	
	/**
	 * 前回と同じ接続環境化の確認
	 * WIFI→ドコモはダメ、他前後環境が同じ場合はトゥルーを返す
	 **/
	public boolean isSameConnection() {
		boolean retflag = false;
		// Any change counts as different, including a change to or from -1.
		if (m_nOldConnectType != m_nConnectType) {
			retflag = false;
		} else {
			retflag = true;
		}
		return retflag;
	}
	
	/**
	 * 接続環境種類の初期化
	 **/
	public void initNetworkType() {
		m_nConnectType = 0;
		m_nOldConnectType = 0;
	}


	// 機種名を返す
	public String getstrDeviceModel() {
		return m_strDeviceModel;
	}
	
	
	// チャットダイアログを閉じる
	public void closeChatEditDialog() {
		// Drops the list view and its adapter, empties the shared dataList, and dismisses the
		// dialog. createChatEditDialog must run again before the chat dialog is used next.
		if (listView != null) {
			listView = null;
		}
		if (chatAdapter != null) {
			chatAdapter = null;
		}
		dataList.clear();
		if(m_chatEditDialog != null) {
			m_chatEditDialog.dismiss();
			m_chatEditDialog = null;
		}
	}
	
	// テキストダイアログを閉じる
	public void closeTextEditDialog() {
		if(m_textEditDialog != null) {
			m_textEditDialog.dismiss();
			m_textEditDialog = null;
		}
	}
	
	// チャットダイアログのタイプ設定
	public void setChatEditDialogType(int i_nType) {
		m_nChatEditDialogType = i_nType;
	}
	
	
	// チャットダイアログ生成
	public AlertDialog createChatEditDialog() {
		// Builds the chat dialog: a single-line field of at most 24 characters, a list whose
		// tapped line fills the field, four buttons that change the list, and a send button that
		// records the message in m_strChatRecord.
		if(m_chatEditDialog != null) {
			m_chatEditDialog = null;
		}
		View entryView;
		LayoutInflater factory = LayoutInflater.from(this);
		entryView = factory.inflate(R.layout.chat, null);		
		
		m_editText = (EditText)entryView.findViewById(R.id.editText1); 
		m_editText.setTextSize(11);
		m_editText.setHint("好きなメッセージを入力");
		// 入力桁数制限
		InputFilter[] inputFilter = new InputFilter[1];
		// 24 characters times 3 bytes is 72, the slot size saveChatRecord uses for each message.
		inputFilter[0] = new InputFilter.LengthFilter(24);
		m_editText.setFilters(inputFilter);
		// 単一入力
		m_editText.setMaxLines(1);
		m_editText.setInputType(InputType.TYPE_CLASS_TEXT);	
		
		m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// An IME action comes with a null event; both that case and Enter hide the soft
			// keyboard. Returning true in every case consumes the action.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IMEのアクションまたはEnterキーでソフトキーボードを閉じる
                if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
               	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          	    	   imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
              	    	   imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
			}
		});

		
		listView = (ListView)entryView.findViewById(R.id.listView1); 
		// 背景色を指定
		listView.setBackgroundColor(Color.WHITE);
		
		// チャットリストの保存記録の設定
		dataList.clear();
		// If slot 0 is empty the first phrase set is shown instead of the history. Otherwise all
		// ten slots are listed, empty ones included.
		if(!m_strChatRecord[0].equals("")) {
			for(int i=0; i<10; i++) {
				dataList.add(m_strChatRecord[i]);
			}
		}
		else {
			dataList.add(m_Context.getString(R.string.chatlist1_01));
			dataList.add(m_Context.getString(R.string.chatlist1_02));
			dataList.add(m_Context.getString(R.string.chatlist1_03));
			dataList.add(m_Context.getString(R.string.chatlist1_04));
			dataList.add(m_Context.getString(R.string.chatlist1_05));
			dataList.add(m_Context.getString(R.string.chatlist1_06));
			dataList.add(m_Context.getString(R.string.chatlist1_07));
		}
		chatAdapter = new ChatAdapter(this, R.layout.listtext, dataList);
		listView.setAdapter(chatAdapter);
		
		// リストクリック処理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_strChatMessage = dataList.get(position);
				m_editText.setText(m_strChatMessage);
			}
		});

		// リストセレクト処理
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		Button button1;
		Button button2;
		Button button3;
		Button button4;
		// button1 shows the ten history slots; button2, button3 and button4 show phrase sets of 7,
		// 10 and 10 strings. Each one clears and refills dataList and then attaches a new adapter.
		button1 = (Button)entryView.findViewById(R.id.button1); 
		button2 = (Button)entryView.findViewById(R.id.button2);
		button3 = (Button)entryView.findViewById(R.id.button3);
		button4 = (Button)entryView.findViewById(R.id.button4);
		
		// 表のボタン設定
		button1.setOnClickListener(new View.OnClickListener() { 
			@Override			
			public void onClick(View v) {
				// リストの再設定
				dataList.clear();
				for(int i=0; i<10; i++) {
					dataList.add(m_strChatRecord[i]);
				}
				chatAdapter = new ChatAdapter(m_Context, R.layout.listtext, dataList);
				listView.setAdapter(chatAdapter);
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() { 
			@Override			
			public void onClick(View v) {
				// リストの再設定
				dataList.clear();
				dataList.add(m_Context.getString(R.string.chatlist1_01));
				dataList.add(m_Context.getString(R.string.chatlist1_02));
				dataList.add(m_Context.getString(R.string.chatlist1_03));
				dataList.add(m_Context.getString(R.string.chatlist1_04));
				dataList.add(m_Context.getString(R.string.chatlist1_05));
				dataList.add(m_Context.getString(R.string.chatlist1_06));
				dataList.add(m_Context.getString(R.string.chatlist1_07));
				chatAdapter = new ChatAdapter(m_Context, R.layout.listtext, dataList);
				listView.setAdapter(chatAdapter);
			}
			});
			
			button3.setOnClickListener(new View.OnClickListener() { 
				@Override			
				public void onClick(View v) {
					// リストの再設定
					dataList.clear();
					dataList.add(m_Context.getString(R.string.chatlist2_01));
					dataList.add(m_Context.getString(R.string.chatlist2_02));
					dataList.add(m_Context.getString(R.string.chatlist2_03));
					dataList.add(m_Context.getString(R.string.chatlist2_04));
					dataList.add(m_Context.getString(R.string.chatlist2_05));
					dataList.add(m_Context.getString(R.string.chatlist2_06));
					dataList.add(m_Context.getString(R.string.chatlist2_07));
					dataList.add(m_Context.getString(R.string.chatlist2_08));
					dataList.add(m_Context.getString(R.string.chatlist2_09));
					dataList.add(m_Context.getString(R.string.chatlist2_10));
					
					chatAdapter = new ChatAdapter(m_Context, R.layout.listtext, dataList);
					listView.setAdapter(chatAdapter);
				}
			});
					
			button4.setOnClickListener(new View.OnClickListener() { 
				@Override			
				public void onClick(View v) {
					// リストの再設定
					dataList.clear();					
					dataList.add(m_Context.getString(R.string.chatlist3_01));
					dataList.add(m_Context.getString(R.string.chatlist3_02));
					dataList.add(m_Context.getString(R.string.chatlist3_03));
					dataList.add(m_Context.getString(R.string.chatlist3_04));
					dataList.add(m_Context.getString(R.string.chatlist3_05));
					dataList.add(m_Context.getString(R.string.chatlist3_06));
					dataList.add(m_Context.getString(R.string.chatlist3_07));
					dataList.add(m_Context.getString(R.string.chatlist3_08));
					dataList.add(m_Context.getString(R.string.chatlist3_09));
					dataList.add(m_Context.getString(R.string.chatlist3_10));
					chatAdapter = new ChatAdapter(m_Context, R.layout.listtext, dataList);
					listView.setAdapter(chatAdapter);
				}
			});
			
			
			if(IsGarapho == true) {
				button1.setGravity(Gravity.TOP);
				button2.setGravity(Gravity.TOP);
				button3.setGravity(Gravity.TOP);
				button4.setGravity(Gravity.TOP);				
			}
			
			return new AlertDialog.Builder(this)
				.setView(entryView) 
				.setPositiveButton("発言", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Empty text records nothing, and the button's default close still
							// applies. A message already in the history moves to slot 0 while the
							// slots before it shift down one, and then the handler returns before
							// the dismiss block. A new message shifts every slot down and drops
							// slot 9. Example: [A,B,C,…] with C gives [C,A,B,…]; with D it gives
							// [D,A,B,…].
							m_strChatMessage = m_editText.getText().toString();
							if(!m_strChatMessage.equals("")) {
								{
								    String strChatRecordTemp;
									// m_bOKChatEditDialog is raised only for non-empty text.
									m_bOKChatEditDialog = true;
									// 既に履歴にある発言は先頭へ移動
									for(int i=0; i<10; i++) {
										if(m_strChatMessage.equals(m_strChatRecord[i])) {											
											strChatRecordTemp = m_strChatRecord[i];
											for(int j=i; j>0; j--) {
												m_strChatRecord[j] = m_strChatRecord[j-1];								
											}																							
											m_strChatRecord[0] = strChatRecordTemp;			
											return;
										}
									}
								}
								for(int i=9; i>=1; i--) {
									m_strChatRecord[i] = m_strChatRecord[i-1];
								}																							
								m_strChatRecord[0] = m_strChatMessage;			
							}
							if(m_chatEditDialog != null) {
								m_chatEditDialog.dismiss();
								m_chatEditDialog = null;
							}
						}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						if(m_chatEditDialog != null) {
							m_chatEditDialog.dismiss();
							m_chatEditDialog = null;
						}
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning false leaves every key to the dialog's default handling.
						return false;
					}
				}).create();
			
				
				
	}
	
	// ChatEditDialogから呼び出して入力チャット文字列を取得
	public String getChatString() {
		return m_strChatMessage;
	}
	
	public void saveChatRecord() {
		// File layout: a 4-byte version value of 1, then ten 72-byte slots, 724 bytes in all. The
		// rest of the 1024-byte buffer stays zero and is written as well.
		byte buf[] = new byte[1 * 1024];
		int index = 0;

		BsFile.intToByte(buf, index, 1);
		index += 4;
		
		for(int i=0; i<10; i++) {
			byte bufChatRecord[] = m_strChatRecord[i].getBytes();
			int len = bufChatRecord.length;
			// Bytes past 72 are cut off, and shorter strings are padded with zero bytes.
			for (int j = 0; j < 24 * 3; j++) {
				if (j < len) {
					buf[index + j] = bufChatRecord[j];
				} else {
					buf[index + j] = 0;
				}
			}
		
			index += 24 * 3;
		}
		
		BsFile.write(m_Context, "chat_record.dat", buf, buf.length);
	}
	
	public void loadChatRecord() {
		byte buf[] = new byte[1 * 1024]; // Save & Load Buffer
		int index = 0;
		int ret = -1;

		try {
			ret = BsFile.read(m_Context, "chat_record.dat", buf, buf.length);
		} catch (Exception ex) {}

		// ret 0 means the file was read. A stored version of 0, or any failed read, resets all ten
		// slots to empty and rewrites the file.
		if (ret == 0) { // Save Data Found

			// [Common]
			int ver = BsFile.byteToInt(buf, index);
			if ( ver != 0 ) {
				index += 4;
				
				for(int i=0; i<10; i++) {
					// trim removes the zero padding, because String.trim strips characters up to
					// U+0020; spaces at either end of a message are lost as well.
					m_strChatRecord[i] = new String(buf, index, 72);
					m_strChatRecord[i] = m_strChatRecord[i].trim();
					
					index += 72;
				}
			} else {
				for(int i=0; i<10; i++) {
					m_strChatRecord[i] = "";
				}
				saveChatRecord();
			}
		} else { // Save Data NotFound
			for(int i=0; i<10; i++) {
				m_strChatRecord[i] = "";
			}
			saveChatRecord();
		}
	}
	
	
	
    @Override	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
    	// The auth manager gets the first chance at each result; super runs only when it reports
    	// the result as not its own.
    	if (!NewUserAuthManager.get().onActivityResult(requestCode, resultCode, data)) {
    	    super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
    // ヘルプ画面表示
    public AlertDialog createHelpDialog() {
		// Not cancelable, so only OK closes it, which raises m_bOKHelpDialog.
		return new AlertDialog.Builder(this)
			.setTitle("遊び方")
			.setCancelable(false)
			.setMessage(m_Context.getString(R.string.howtoplay)) 
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						m_bOKHelpDialog = true;
					}
			}) 
			.create();
    }

	public void changeKeyFont(Window window, int mode) {
	}
    
	public void setDialogPageScroll(AlertDialog scrollDialog) {
	}
	
	public void setDialogPageScroll(Dialog scrollDialog) {
	}

}
