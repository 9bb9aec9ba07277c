/*
 * Keeps one line-based text session with a game server over BsSocket and makes it available to
 * game code through getters and setters that the game code polls. Connect opens the socket and
 * starts a daemon Timer that calls timerExpired every 5 ms. On each tick _msgProc reads at most
 * one incoming line into recv, maps its prefix to a status code, reacts to it, and writes at most
 * one queued line from the send buffer. Game code appends outgoing lines through the Set* methods
 * and reads results through GetStatus and the SetRecv* parsers, which empty the queues and the
 * recv buffer that the timer thread fills. SetClientInfo must run after Connect and before the
 * server's connected line, because that line triggers the login send.
 */
package ValroVel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance owns one connection; the static ReconnectFlag and tempStatus are shared by all
 * instances.
 */
public class BsOnline {
	/*
	 * オンラインモジュールクラス
	 */
    	//ステータス定数
    	public static final int ONLINE_NONE = 0;
    	/**
    	 * GetStatus also returns this whenever the socket reports a session error, whatever status
    	 * holds; a server line starting with "NG sequential data" sets it directly.
    	 */
    	public static final int ONLINE_ERROR = 1;
    	public static final int ONLINE_CONNECT = 2;
    	public static final int ONLINE_CONNECTED = 3;
    	public static final int ONLINE_CLIENTINFO = 4;
    	public static final int ONLINE_CLIENTINFO_AS = 5;
    	public static final int ONLINE_ORDER = 6;
    	public static final int ONLINE_REQUEST_DATA = 7;
    	public static final int ONLINE_REQUEST_DATA_AS = 8;
    	public static final int ONLINE_SEND_DATA = 9;
    	public static final int ONLINE_CLOSE = 10;
    	public static final int ONLINE_RETIRE = 11;
    	public static final int ONLINE_INTERRUPT = 13; //回線中 13

    	public static final int ONLINE_STATUS = 14; //ステータス 14

    	public static final int ONLINE_LOGIN_OK = 15; //ログインOK 15

    	public static final int ONLINE_MATCHING_SUCCESS = 16; //マッチング成功状態 16

    	public static final int ONLINE_SEND_MESSAGE_OK = 17;
    	/**
    	 * Set for a line starting with SEND_DATA and replaced by ONLINE_SEND_DATA within the same
    	 * _msgProc pass.
    	 */
    	public static final int __ONLINE_SEND_DATA = 18;
    	public static final int ONLINE_SEND_MESSAGE = 12;

    	//セッション用ステータス
    	public static final int ONLINE_S_CONNECT = 19; //接続 鯖 19
    	public static final int ONLINE_S_CONNECTED = 20; //接続完了 鯖 20
    	public static final int ONLINE_S_CLOSE = 21; //終了 鯖 21
    	public static final int ONLINE_S_REQUEST = 22; //順番呼び出し 鯖 22
    	public static final int ONLINE_S_TIME = 23; //経過時間 鯖 23
    	public static final int ONLINE_S_NG_CONNECT = 24; //接続失敗 鯖 24
    	public static final int ONLINE_S_NG_ERR_ID = 25; //ID指定エラー 鯖 25

        public static final int ONLINE_PLAYERINFO = 26; //接続プレイヤー情報 26
    	public static final int ONLINE_PLAYERCHAT = 27; //チャット情報 27
    	public static final int ONLINE_PLAYERCHAT_OK = 28; //チャット情報送信OK 28

    	public static final int ONLINE_NEXTORDER = 29; //次のオーダー番号 29

    	public static final int	ONLINE_S_NG_EXISTS_ID = 30; //ログインしているID指定エラー 鯖 30
    	public static final int ONLINE_RESTART_BEGIN = 31;//リスタート開始 31
    	public static final int ONLINE_RESTART_END = 32;//リスタート終了 32
    	
    	public static final int ONLINE_AUTO_RECONNECT = 33;//自動再接続識別 33
    	public static final int ONLINE_S_NG_FORWARD = 34;//転送接続に失敗
    	/**
    	 * One past the highest code in use, ONLINE_S_NG_FORWARD (34).
    	 */
    	public static final int ONLINE_STATUS_MAX = 35;//ステータス数

    private int	uWait			= 0;

    //	自分のIDNo(オーダー時)
    private int	nMyOrder		= 0;
    /**
     * Chooses the keep-alive: POLLING once true, STATUS before; set by "OK login",
     * SetMatchingSuccess or SetReconnect, and cleared by _reset.
     */
    private boolean	matching 	= false;

    //状態変数
    private int		status		= ONLINE_NONE;

    /**
     * Holds one received line, padded with NULs, until it is processed; most handlers replace it
     * with a fresh zeroed array so the tail of an old line never mixes with the next one.
     */
    private char[]	recv = null;	//通信バッファ
    /**
     * Snapshot of the last ORDER line, parsed by SetRecvOrder and cleared by SetMatchingSuccess.
     */
    private char[]	recvsv = null;	//待避バッファ
    private char[]	recvbuf2 = null;

    /**
     * Status to restore after the transient SEND_MESSAGE and SEND_MESSAGE_OK notifications; RETIRE
     * never overwrites it either.
     */
    private int	old_status	= ONLINE_NONE;

    /**
     * Outgoing lines joined by CRLF and padded with NULs to 5120 chars; _setsendend or SetSend
     * append to it and _separate drains it one line per tick.
     */
    private char[]	send = null;	//通信バッファ
    /**
     * Receives the single line cut off the front of send before that line goes to the socket.
     */
    private char[]	sendsv = null;	//待避バッファ

    /**
     * Login line built by SetClientInfo and sent when "100 CONNECTED TO LIFEGAME" arrives.
     */
    private char[]	clientinfo = null;	//ログインパラメータ

    private int	sendrequest = 0;
    /**
     * Number of SEND_MESSAGE acknowledgements held back while sendreq was non-zero; each is
     * written only when the send buffer is empty.
     */
    private int	sendmessage_cancel = 0;
    /**
     * 2 after SetSendEx or SetSendMessage queue a line, 1 when the server answers "200
     * SEND_MESSAGE OK", 10 after an incoming SEND_MESSAGE is acknowledged; callers may overwrite
     * it with SetMessage_ok_Status.
     */
    private int	send_message_ok_state	= 0;

    //	通信再送信回数
    private int	sendreq 		= 0;
    //	ターン
    private int turn			= 0;
    //	ポーリングタイマー
    private long pollingtimer	= 0;
    //	受信タイミング
    private boolean bRecv = false;
    	//XMLデータ受信フラグ
    	private boolean bRecvVsData = false;
    	/**
    	 * While true, _msgProc reads nothing new and keeps the SEND_DATA payload in recv until the
    	 * caller calls SetRecvStatusSuccess.
    	 */
    	private boolean bRecvDataStart = false;

    private int		TimeOutStatus = 0;

    /**
     * Replaced by Connect and ReConnect and set to null by _reset; GetStatus returns -1 while it
     * is null.
     */
    private BsSocket _socket = null;
    /**
     * Static, so shared by every instance: true after ReConnect with a known LoginID. It makes the
     * session greeting get the answer LOGIN= instead of NEW_CONNECT, and it holds back keep-alives
     * until "OK login" clears it.
     */
    private static boolean ReconnectFlag = false;
    /**
     * Text after "OK ID=" in the session reply; _reset leaves it, so it survives Disconnect for
     * ReConnect and Disconnect_Lifegame.
     */
    private String LoginID;
    private char[] onlineLoginID = null;
    /**
     * True from "OK ID=" until an NG reply, until QUIT is queued, or until _reset.
     */
    private boolean onlineLoginFlg;
    /**
     * Holds whatever SetSessionStatus stored; GetSessionStatus returns it unchanged.
     */
    private short onlineRecvStatus_Temp = 0;
    /**
     * Drives _msgProc through timerExpired; Disconnect cancels it.
     */
    private Timer m_Timer = null;
    /**
     * Time the last line was handed to the socket; the next line goes out only after more than 10
     * ms have passed.
     */
    private long basesendtime = 0;
    private int retireNum = 0;
    //	受信オーダーデータチェック
    private boolean bRecvOrder = false;
    //	プレイヤー情報キュー
    BsOnlineQueue m_RecvPlayerInfo = new BsOnlineQueue();
    //	プレイヤーチャット情報キュー
    BsOnlineQueue m_RecvPlayerChat = new BsOnlineQueue();
    //	送信メッセージキュー
    BsOnlineQueue m_SendMessage = new BsOnlineQueue();
    //	リタイア番号キュー
    BsOnlineQueue m_RetireQueue = new BsOnlineQueue();

    private int send_message_flag = 0;
    private boolean bSendMessFlg = false;

    /**
     * Set together with m_NextOrderLine on NEXT_ORDER and consumed once by SetRecvNextOrder.
     */
    private boolean bNextOrder = false;
    private String m_NextOrderLine;
    /**
     * Value after the last "&NO=" suffix; the sequence-number overloads copy it into caller byte
     * arrays, and it is queued alongside SEND_MESSAGE and RETIRE entries.
     */
    private int m_nSequenceID = 0;
    /**
     * Set when a line carried "&RES_OK": the next acknowledgement that would be queued is skipped
     * instead, and the flag is cleared.
     */
    private boolean bResOk = false;

    private boolean bRestartBegin = false;
    private boolean bRestartEnd = false;
    private int m_nRestartBeginNum = 0;
    private int m_nRestartEndNum = 0;

    //auto reconnect
    private boolean bAutoReconnect = false;
    /**
     * Static; written only by setTempStatus.
     */
    private static int tempStatus = 0;

    /**
     * Parallel to m_RetireQueue with one sequence number per RETIRE; GetRetireNum(byte[]) dequeues
     * it after a number is returned.
     */
    BsOnlineQueue m_RetireSeqNo = new BsOnlineQueue();
    /**
     * Parallel to m_SendMessage; the three-argument SetRecvSendMessage reads it.
     */
    BsOnlineQueue m_SendMessageSeqNo = new BsOnlineQueue();

    //接続先バージョン確認
    private boolean m_bReconnectOK = false;

    /**
     * Starts with no socket, no buffers and no timer, so Connect or ReConnect must run before any
     * send method has a buffer to write to.
     */
    public BsOnline()
    {
    	_reset();
    }

    /**
     * Stores the uid for the NEW_CONNECT line and connects to a fixed host on port 5340; returns
     * false if the socket cannot connect.
     */
    public boolean Connect(String uid, boolean allowReconnect)
    {
    		String TargetAddress = "mmo1.session.example";

    		m_strUid = uid;
    		m_bAllowReconnect = allowReconnect;

    		return this.Connect(TargetAddress, 5340);
    }

    /**
     * Calling Disconnect first cancels any earlier timer and socket, so two timers never drive the
     * same instance.
     */
    private boolean Connect(String address, int port)
    {
    	Disconnect();
    	// All buffers are 5120 chars, which is the limit _setsendend, SetSend and _separate
    	// assume.
    	this.recv		= new char[5120];
    	this.recvsv		= new char[5120];
    	this.recvbuf2	= new char[5120];
    	this.send		= new char[5120];
    	this.sendsv		= new char[5120];
    	this.clientinfo	= new char[256];

    	this.onlineLoginID = new char[128];

    	this._socket = new BsSocket();
    	// Set before connecting so that the tick sends no keep-alives until a server line changes
    	// the status.
    	status = ONLINE_CONNECT;

    	// On failure the buffers stay allocated but no timer runs, so nothing is read or sent.
    	if (!_socket.connect(address, port)) {
    		return false;
    	}

    	//---------------------------------------------------------------------
    	// 定期処理用スレッドを生成（タイムアウトの度にtimerExpiredが呼ばれる）
    	//---------------------------------------------------------------------

    	m_Timer = new Timer(true);
    	// Daemon timer, so it does not keep the JVM alive; the first run is immediate and later
    	// runs come every 5 ms, all on the timer thread rather than the caller's.
    	m_Timer.schedule(new TimerTask(){
    		public void run() {
    			BsOnline.this.timerExpired();
    		}
    	} , 0 , 5);


    	// Both clocks start now, so the first keep-alive comes no earlier than 5000 ms and the
    	// first send only after more than 10 ms.
    	pollingtimer = System.currentTimeMillis();
    	basesendtime = System.currentTimeMillis();
    	nMyOrder	= 0;
    	matching	= false;
    	send_message_ok_state	= 0;
    	// -1 means no turn yet; REQUEST_DATA sets 1 and SEND_DATA sets 0.
    	turn		= -1;
    	// A fresh connect always answers the session greeting with NEW_CONNECT.
    	ReconnectFlag = false;


		return true;
    }

    /**
     * Same setup as Connect but uses connectWithTimeout and relies on LoginID, which _reset leaves
     * in place; matching, nMyOrder and turn come back from _reset as false and 0.
     */
    private boolean ReConnect(String address, int port)
    {
    	Disconnect();
    	this.recv		= new char[5120];
    	this.recvsv		= new char[5120];
    	this.recvbuf2	= new char[5120];
    	this.send		= new char[5120];
    	this.sendsv		= new char[5120];
    	this.clientinfo	= new char[256];

    	this.onlineLoginID = new char[128];

    	this._socket = new BsSocket();
    	this.status = BsOnline.ONLINE_CONNECT;

    	// A failed connect returns false with no timer running.
    	if (this._socket != null && !this._socket.connectWithTimeout(address, port)) {
    		return false;
    	}

    	//---------------------------------------------------------------------
    	// 定期処理用スレッドを生成（タイムアウトの度にtimerExpiredが呼ばれる）
    	//---------------------------------------------------------------------

    	m_Timer = new Timer(true);
    	m_Timer.schedule(new TimerTask(){
    		public void run() {
    			BsOnline.this.timerExpired();
    		}
    	} , 0 , 5);

    	this.pollingtimer = System.currentTimeMillis();
    	this.basesendtime = System.currentTimeMillis();

    	// With a stored id the session greeting gets the answer LOGIN=<id>, which resumes the
    	// earlier login; without one it falls back to NEW_CONNECT.
    	if(this.LoginID != null){
    		BsOnline.ReconnectFlag = true;
    	}

		return true;
    }

   /* ----------------------------------------------------------------
    * 機能	: 経過時間が指定値を超えたかを判定する
    * 引数	:
    * 戻り値:
    * ---------------------------------------------------------------- */
    private boolean _IsTimeOver(long time,int limit)
    {
      if(time > limit){
        return true;
      }else{
        return false;
      }
    }

    /* ----------------------------------------------------------------
    * 機能	: 接続と同時に呼び出されログインステータスへ移行しログイン作業を行う
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private void _event()
    {
        String buf,lineSend,recvbuf = new String(); //マルチバイト
        // Snapshots recv before the ORDER case replaces it.
        buf = new String(clientinfo);
        recvbuf = new String(recv);
        lineSend = new String();

        // For ONLINE_CONNECTED the whole clientinfo array is queued, so SetClientInfo must already
        // have filled it after Connect.
        switch (status) {
        //接続された
        case BsOnline.ONLINE_CONNECTED:
        	//ログイン情報をセット
        	_setsendend(buf,buf.length());
        break;

        // The server's closing line ends the session locally: the socket is closed, the timer
        // cancelled and all state reset.
        case BsOnline.ONLINE_CLOSE:
        	//ソケットを閉じる
        	Disconnect();
        break;

        case BsOnline.ONLINE_ORDER:

        	//受信データ格納
            recv = new char[5120];
            // The line moves to recvsv, where it stays until SetMatchingSuccess, while recv is
            // emptied for the next line; getlength limits the copy to the trimmed text.
            System.arraycopy(recvbuf.toCharArray(),0,recvsv,0, getlength(recvbuf));
            // IsCopyRecvOrder reports this flag so game code knows SetRecvOrder has data.
            bRecvOrder = true;

        break;

        case BsOnline.ONLINE_S_CONNECT:
        	// LOGIN resumes the id from the previous session; NEW_CONNECT asks for a new session
        	// using the uid given to Connect.
        	if(ReconnectFlag){
        		lineSend = "LOGIN="+LoginID;
        	}else{
        		lineSend = "NEW_CONNECT UUID="+m_strUid;
        	}
        	_setsendend(lineSend,lineSend.length());
        break;
        }

    }

    /* ----------------------------------------------------------------
    * 機能	: 受信メッセージを処理する
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private void _msgProc()
    {
        String buf = new String();
        // Snapshot of send taken before this tick appends anything; it is used only to see whether
        // the buffer is empty.
        String sbuf = new String(send);
        String	str		= new String();

        String buffer = new String();
        buf = new String("200 SEND_MESSAGE OK");
        str = new String("STATUS");
        String polling = new String("POLLING");

        //ソケットが切断されていたら切断処理
        if(_socket.getDisconnectFlag()){
          Disconnect();
          return;
        }

        //	受信タイミング
        if(bRecv == false && bRecvDataStart == false){
        	_socket.receive();
          buffer = _socket.dequeueRecvData();

          if(buffer != null && buffer.length() > 0){
          	//シーケンス番号を取り出す
            int n = buffer.indexOf(new String("&NO="));
            if(n != -1){
            	m_nSequenceID = Integer.parseInt(new String(buffer.toCharArray(),n + 4 ,buffer.length()-(n+4)));
            	buffer = buffer.substring(0, n);
            }

          	// The "&RES_OK" marker and anything after it is removed; bResOk then suppresses the
          	// next acknowledgement.
          	int resok = buffer.indexOf("&RES_OK");
            if(resok != -1){
            	bResOk = true;
            	buffer = buffer.substring(0,resok);
            }
          	// A line longer than recv is not copied and bRecv stays false, so that line is
          	// dropped.
          	if(buffer.length() <= recv.length){
          		recv = new char[5120];	// 前の受信の残りを消す
          		System.arraycopy(buffer.toCharArray(),0,recv,0,buffer.length());
          		bRecv = true;
          	}
          }
        }


        // Sending is paced: once more than 10 ms have passed since the last line went out, one
        // line leaves per tick.
        if(_IsTimeOver(System.currentTimeMillis() - basesendtime,10)){
        	//送信バッファに残がなければポーリング
        	if(getlength(sbuf) == 0){

        		//送信バッファにのっていないメッセージ返答の応答処理
            	if(sendmessage_cancel > 0){
            		//送信バッファに保存
              		send_message_flag = 1;
            		_setsendend("200 SEND_MESSAGE OK",buf.length());
            		sendmessage_cancel--;
            	}
        	}
        	//送信バッファに残があればセット
        	else{
        		// A fresh sendsv keeps any tail of a longer earlier line from being sent; trim
        		// then strips the CRLF and the NUL padding before the line is queued on the
        		// socket.
        		sendsv	= new char[5120];
        		_separate(send,sendsv);

        		//送信バッファをソケットにセット
        		String bufd = new String(sendsv).trim();
        		if(bufd != null && getlength(bufd) > 0){
        			_socket.enqueueSendData(bufd);
        		}
        		// Returning here leaves keep-alives and the pending received line for a later
        		// tick.
        		_socket.send();
        		basesendtime = System.currentTimeMillis();

        		return;
        	}

        }
        //	マッチング中
        if(matching == true){


          //	ポーリング
          if(_IsTimeOver(System.currentTimeMillis()-pollingtimer,5000)){
        	  // During matching a POLLING line is queued every 5000 ms unless a connect is in
        	  // progress, SEND_DATA or REQUEST traffic is under way, or a reconnect login is
        	  // pending; the timer restarts even when nothing is queued.
        	  if(status != BsOnline.ONLINE_SEND_DATA && status != ONLINE_CONNECT
        			  && status != ONLINE_S_CONNECT
						  && buffer.indexOf("SEND_DATA") == -1 && buffer.indexOf("REQUEST")
        					  == -1 && ReconnectFlag == false){
                    	_setsendend("POLLING",polling.length());
                	}
	               	pollingtimer = System.currentTimeMillis();
                }
        }
        //	マッチング前
        else{
          // Before matching the keep-alive is STATUS, with the same 5000 ms period and the same
          // connect and reconnect exceptions.
          if(_IsTimeOver(System.currentTimeMillis()-pollingtimer,5000)){
        	  if(status != ONLINE_CONNECT
						  && status != ONLINE_S_CONNECT && ReconnectFlag == false){


                    	_setsendend(str,str.length());
                    }

					pollingtimer = System.currentTimeMillis();
          }
        }

        //	受信メッセージ周回
        if(bRecv == true){
        	// Re-read from recv, since buffer is empty when the line was read on an earlier tick.
        	buffer = new String(recv).trim();	// 送信で処理が次の周回になった受信も

        	// statusData and receivePrefixes are parallel: index n of one belongs to index n of
        	// the other, so both must change together.
        	int[] statusData = {
        		  ONLINE_CLIENTINFO_AS,//クライアントインフォ AS
        		  ONLINE_CLIENTINFO,//クライアントインフォ
        	      ONLINE_ORDER,
        	      ONLINE_REQUEST_DATA_AS,//REQUEST_DATA AS
   	       		  ONLINE_REQUEST_DATA,//REQUEST_DATA
   	       		  __ONLINE_SEND_DATA,//SEND_DATA
     	   		  ONLINE_RETIRE,//RETIRE
     	   		  ONLINE_SEND_MESSAGE_OK,
     	   		  ONLINE_SEND_MESSAGE,
     	   		  ONLINE_CONNECTED,//鯖 100 CONNECTED
     	   		  ONLINE_CLOSE,//鯖 101 CLOSE
     	   		  ONLINE_LOGIN_OK,
     	   		  ONLINE_STATUS,
     	   		  ONLINE_S_CONNECT,//セッションへ接続
     	   		  ONLINE_S_CONNECTED,//セッション接続完了（接続可能時）
     	   		  ONLINE_S_CLOSE,//セッション終了
     	   		  ONLINE_S_REQUEST,//順番呼び出し
     	   		  ONLINE_S_TIME,//経過時間
     	   		  ONLINE_S_NG_CONNECT,//セッション接続失敗
     	   		  ONLINE_S_NG_ERR_ID,//ID指定エラー
     	   		  ONLINE_PLAYERINFO,//接続プレイヤー情報
     	   		  ONLINE_PLAYERCHAT,//プレイヤーチャット
     	   		  ONLINE_PLAYERCHAT_OK,//プレイヤーチャットOK
     	   		  ONLINE_NEXTORDER,
     	   		  ONLINE_S_NG_EXISTS_ID,
     	   		  ONLINE_RESTART_BEGIN,//リスタート時
     	   		  ONLINE_RESTART_END,//リスタート終了時
     	   		  ONLINE_AUTO_RECONNECT,//自動再接続通知
     	   		 ONLINE_S_NG_FORWARD,
     	   		 ONLINE_ERROR
        	  };

        	// Matched with startsWith in this order, and the first hit wins, so "CLIENTINFO AS"
        	// must stay ahead of "CLIENTINFO" and "REQUEST_DATA AS" ahead of "REQUEST_DATA".
        	String receivePrefixes[] = {
          		"CLIENTINFO AS",
        		  "CLIENTINFO",
      			  "ORDER ",
	       		  "REQUEST_DATA AS",
	       		  "REQUEST_DATA",
   	       		  "SEND_DATA",
     	   		  "RETIRE",
     	   		  "200 SEND_MESSAGE OK",
     	   		  "SEND_MESSAGE",
     	   		  "100 CONNECTED TO LIFEGAME",
     	   		  "101 CLOSING CONNECTION",
     	   		  "200 LOGIN OK",
     	   		  "200 STATUS",
     	   		  "100 CONNECTED TO SESSION",
     	   		  "OK ID=",
     	   		  "OK logout",
	       		  "OK login",
	       		  "OK time",
	       		  "NG connection",
	       		  "NG error ID",
	       		  "PLAYER_INFO",
     	   		  "PLAYER_CHAT",
     	   		  "200 PLAYER_CHAT OK",
     	   		  "NEXT_ORDER",
     	   		  "NG exists ID",
     	   		  "GAME_RESTART_BEGIN",
     	   		  "GAME_RESTART_END",
     	   		  "AUTO RECONNECT",
     	   		 "NG forward connection",
     	   	"NG sequential data"
     	   		  };
        	for(int n = 0; n < receivePrefixes.length; n++) {
        		if(buffer.startsWith(receivePrefixes[n]))
        		{
        			//自動再接続判定にはステイタスコードを代入しない
        			if(statusData[n] == ONLINE_PLAYERINFO
        			|| statusData[n] == ONLINE_PLAYERCHAT
        			|| statusData[n] == ONLINE_PLAYERCHAT_OK
        			|| statusData[n] == ONLINE_RESTART_BEGIN
        			|| statusData[n] == ONLINE_RESTART_END
        			|| statusData[n] == ONLINE_AUTO_RECONNECT){
        				//ステータスコード代入しない (ステータス別の処理はしない)
        				if(statusData[n] == ONLINE_PLAYERINFO){
        					//プレイヤー情報バッファに格納
        					m_RecvPlayerInfo.enqueue(new String(recv));
        				}
        				else if(statusData[n] == ONLINE_PLAYERCHAT){
        					//プレイヤーチャットバッファに格納
        					m_RecvPlayerChat.enqueue(new String(recv));
        				}
        				// These six lines leave status and old_status untouched: player info and
        				// chat lines are queued whole for SetRecvPlayerInfo and SetRecvPlayerChat,
        				// and the other three are only consumed.
        				SetRecvStatusSuccess();
        				return;
        			}
        			else{
    					//ステータスへ代入
            			status = statusData[n];
            		}

        			// Transient notifications are kept out of old_status so that the status they
        			// interrupt can be restored.
        			if(status != ONLINE_SEND_MESSAGE && status != ONLINE_SEND_MESSAGE_OK && status != ONLINE_RETIRE){	// RETIRE は通知: 応答で戻さない
        				old_status	= status;
        			}

                    if(status == ONLINE_SEND_MESSAGE_OK)
                    {
                    	this.send_message_ok_state = 1;
                    }


        			// REQUEST_DATA marks our turn and frees recv at once; _event is not called.
        			if(status == ONLINE_REQUEST_DATA){
        					turn = 1;

        					SetRecvStatusSuccess();
        					return;
        			}

        			// Incoming game data is acknowledged with "200 SEND_DATA OK" unless the server
        			// sent RES_OK. bRecvDataStart keeps the payload in recv for SetRecv or
        			// SetRecvEx and blocks further reads until SetRecvStatusSuccess; bRecvVsData
        			// tells the caller data has arrived.
        			if(status == __ONLINE_SEND_DATA){
        				turn = 0;
        				if(!bResOk){
        					_setsendend("200 SEND_DATA OK","200 SEND_DATA OK".length());
        				}
        				else{
        					bResOk = false;
        				}
        				status = ONLINE_SEND_DATA;

        				bRecvVsData = true;
        				bRecv = false;
        				bRecvDataStart = true;
        				return;
        			}

      	       		 // An incoming message is acknowledged and status returns to old_status; the
      	       		 // whole line and its sequence number are queued as a pair for
      	       		 // SetRecvSendMessage. send_message_flag lets SetRecv read while bSendMessFlg
      	       		 // is set.
      	       		 if(status == ONLINE_SEND_MESSAGE){
       	        		//メッセージキャンセルしない
       	        		if(sendreq == 0){
       	        			send_message_flag = 1;
        					if(!bResOk){
        						_setsendend("200 SEND_MESSAGE OK","200 SEND_MESSAGE OK".length());
        					}
        					else{
        						bResOk = false;
        					}
       	        			this.send_message_ok_state = 10;
       	        			status = old_status;

       	        			//送信メッセージバッファキューに格納
       	        			m_SendMessage.enqueue(new String(recv));
       	        			//シーケンス番号バッファ格納
       	        			m_SendMessageSeqNo.enqueue(new String(Integer.toString(m_nSequenceID)));
       	        			bRecv = false;
       	        			return;
       	        		}
       	        		//メッセージをキャンセルする
       	        		else{
       	        			// With sendreq non-zero, the acknowledgement is held back through
       	        			// sendmessage_cancel and status becomes ONLINE_NONE.
       	        			sendmessage_cancel++;
       	        	    	status = ONLINE_NONE;
       	        	    	bRecv	= false;
       	        			return;
       	        		}
       	        	}

                    // A confirmation of our own message records state 1 above, restores the
                    // previous status, and falls through to _event and SetRecvStatusSuccess.
                    if(status == ONLINE_SEND_MESSAGE_OK)
                    {
                    	status = old_status;
                    }

                    // RETIRE leaves status as ONLINE_RETIRE, acknowledges the line, and queues the
                    // retiring number with its sequence number for GetRetireNum.
                    if(status == ONLINE_RETIRE){
    					if(!bResOk){
    						_setsendend("200 RETIRE OK","200 RETIRE OK".length());
    					}
    					else{
    						bResOk = false;
    					}
                    	// recv[7] is the first character after "RETIRE " and is read as a single
                    	// digit: "RETIRE 3" queues 3, so only 0 to 9 are carried.
                    	bRecv	= false;

                    	//RETIRE番号格納
                    	this.retireNum = Integer.parseInt(""+recv[7]);
                    	//管理RetireNumバッファ格納
                    	m_RetireQueue.enqueue(new String(Integer.toString(retireNum)));
                    	m_RetireSeqNo.enqueue(new String(Integer.toString(m_nSequenceID)));
                    	SetRecvStatusSuccess();

                    	return;
                    }

                    // A session greeting without "VER 0.2.0" marks the server as able to resume a
                    // login, which IsSessionReconnectOKVersion reports.
                    if(status == ONLINE_S_CONNECT){
                    	if(buffer.indexOf("100 CONNECTED TO SESSION VER 0.2.0")!= -1){
                    		m_bReconnectOK = false;
                    	}
                    	else{
                    		m_bReconnectOK = true;
                    	}

                    }

                    else  if(status == ONLINE_S_CONNECTED){
            		    // The id is everything after "OK ID=", so "OK ID=abc" stores "abc"; the
            		    // loop body runs at most once.
            		    this.onlineLoginID = new char[128];

                    	if(getlength(buffer) > 0){
                    		String id = new String("OK ID=");
                    		while(true){
                    			int pos = buffer.indexOf(id);
                    			if(pos == -1){
                    				break;
                    			}
                    			pos = pos + "OK ID=".length();

                    			LoginID = buffer.substring(pos,buffer.length());
                    			onlineLoginFlg = true;

                    			break;
                    		}
                    	}
                    }
                    else  if(status == ONLINE_S_REQUEST){
                    	// "OK login" ends a reconnect and switches keep-alives to POLLING.
                    	ReconnectFlag = false;

                    	matching = true;

                    }
                    else  if(status == ONLINE_S_CLOSE){
                    	//何もしない
                    }
                    else  if(status == ONLINE_S_NG_CONNECT){
                    	// NG connection and NG error ID clear the login flag and blank the id
                    	// buffer.
                    	onlineLoginFlg = false;
                		 onlineLoginID = new char[128];
                    }
                    else  if(status == ONLINE_S_NG_ERR_ID){
                		onlineLoginFlg = false;
            			 onlineLoginID = new char[128];
                    }
                    else  if(status == ONLINE_S_NG_EXISTS_ID){
                    	//再接続に失敗

                    }
        			// NEXT_ORDER is remembered in addition to the normal status handling;
        			// SetRecvNextOrder consumes it.
        			if(statusData[n] == ONLINE_NEXTORDER){
        				//ネクストオーダーを記憶
        				bNextOrder = true;
        				m_NextOrderLine = new String(recv).trim();
        			}

        			// _event sends any reply the new status needs, then recv is freed for the next
        			// line.
        			_event();

        			SetRecvStatusSuccess();
        			return;
        		}
			}
			// An unrecognised line is discarded by releasing bRecv; the next read replaces recv.
			bRecv = false;
        }
    }
    /* ----------------------------------------------------------------
    * 機能	: インスタンスを無効にする
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private void _reset()
    {
    	uWait				= 0;
    	nMyOrder			= 0;
    	matching 			= false;
    	status				= ONLINE_NONE;
    	recv				= null;
    	recvsv				= null;
    	recvbuf2			= null;
    	old_status			= ONLINE_NONE;
    	send				= null;
    	sendsv				= null;
    	clientinfo			= null;
    	sendrequest			= 0;
    	sendmessage_cancel			= 0;
    	send_message_ok_state		= 0;
    	sendreq				= 0;
    	turn				= 0;
    	pollingtimer		= 0;
    	bRecv 				= false;
    	bRecvVsData = false;
    	bRecvDataStart = false;

    	//リスタートフラグ
    	this.bRestartBegin = false;
    	this.bRestartEnd = false;

    	TimeOutStatus		= 0;

    	this.onlineLoginID = null;
    	this.onlineLoginFlg = false;
    	onlineRecvStatus_Temp = 0;

    	this._socket = null;

    	this.m_bReconnectOK = false;

    	this.basesendtime = 0;
    	this.m_Timer = null;
    }

   /* ----------------------------------------------------------------
    * 機能	: 送信バッファから、先頭の1行を切り出す
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private synchronized void _separate(char[] src,char[] dest)
    {
    	String buf = new String(src);
    	String strRn = new String("\r\n");

    	int num = buf.indexOf(strRn);

		// Nothing moves when there is no CRLF or it sits at index 0; src is expected to be 5120
		// chars.
		if(num > 0){
		int peer = num + strRn.length();

			System.arraycopy( src,0,dest,0,peer);

			int index	= 0;
			for(index = 0; index < buf.length() - peer; ++index){
				src[index] = src[peer + index];
			}

			src[index]	= '\0';

			for(++index; index < 5120; ++index){
				src[index]	= '\0';
			}
		}
    }
   /* ----------------------------------------------------------------
    * 機能	: 受信Uint32バイト配列をcharへセット
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private void _setbuffer(byte[] dat,int size,char[] buf,int destnum){
    int	sor		= 0;
    int length	= 0;
    int	count	= 0;
    String	str;

    	count	= size / 4;

    	//--4バイトずつintに変換し、'+'区切りの文字列としてbufに格納する
    	for(int i=0; i < count; i++) {
    		int value = (dat[i * 4] & 0xff) << 24 | (dat[i * 4 + 1] & 0xff) << 16 | (dat[i * 4 + 2] & 0xff) << 8 | (dat[i * 4 + 3] & 0xff);

    		str		= new String(value + "+");

    		// destnum advances by the length of the previous piece, so each piece follows the
    		// last.
    		destnum = destnum + length;
    		length = str.length();
    		System.arraycopy(str.toCharArray(),sor,buf, destnum, length);
    	}

    	buf[destnum + length - 1]	= '\0';
    }

   /* ----------------------------------------------------------------
    * 機能	: 指定の文字データを送信バッファにセットする
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private boolean _setsendend(String buffer,int count)
    {
    	return _setsendend(buffer,count,false);
    }

   /* ----------------------------------------------------------------
    * 機能	: 指定の文字データを送信バッファにセットする
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private synchronized boolean	_setsendend(String buffer,int count, boolean flag)
    {
    int		pos = 0;
    boolean	set = false;
    String buf,strRn;

    	buf	= new String(send);
    	strRn = new String("\r\n");
    	pos	= getlength(buf);

    	if(pos > 0){
    		pos += strRn.length();
    	}

		if(pos + count + 2 < 5120){
			System.arraycopy(
					buffer.toCharArray(),0,send,pos,count);
			System.arraycopy(
				strRn.toCharArray(),0,send,pos+count,strRn.length());

			set = true;
		}

    	return set;
    }

   /* ----------------------------------------------------------------
    * 機能	: intをUint32バイト配列に変換
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private void setInt(byte[] b,int num)
    {
    	b[0] = (byte)((num & 0xff000000) >> 24);
    	b[1] = (byte)((num &   0xff0000) >> 16);
    	b[2] = (byte)((num &     0xff00) >> 8);
    	b[3] = (byte)((num &       0xff) >> 0);
    }

   /* ----------------------------------------------------------------
    * 機能	: 指定の文字列の長さを調べる
    * 引数	:
    * 戻り値	:
    * ---------------------------------------------------------------- */
    private int	getlength(String buffer)
    {
    int		length	= 0;

       	buffer	= buffer.trim();
    	length	= buffer.length();

        for(int i=0; i < buffer.length(); i++) {
		if(buffer.charAt(i) == ' '){
			if(i == buffer.length()-1){
				return buffer.length()-1;
			}
			if(buffer.charAt(i+1) == ' '){
				return i;
			}
		}
		}

		return length;
    }
    /**
     * Set by the public Connect and sent in NEW_CONNECT; _reset leaves it.
     */
    private String m_strUid;
    private boolean m_bAllowReconnect;

    public static boolean isReconnecting(){
    	return ReconnectFlag;
    }

    public static void setTempStatus(int tempStatus){
    	BsOnline.tempStatus = tempStatus;
    }

    /**
     * Also runs on the timer thread on socket loss or a closing line; Timer.cancel called from
     * inside a task lets that run finish and stops later runs.
     */
    public synchronized void Disconnect(){
    	if(_socket != null){
    		_socket.disconnect();
	    	}

    	if(m_Timer != null){
    		m_Timer.cancel();
    	}

        _reset();
    }

    /**
     * Queues QUIT only when logged in with a non-empty id. The socket stays open until the line is
     * sent; the server's "101 CLOSING CONNECTION" reply maps to ONLINE_CLOSE, which disconnects.
     */
    public synchronized void Disconnect_Lifegame(){
    	String buf	= (onlineLoginFlg && send != null) ? LoginID : "";
    	String str = new String("QUIT");
    	if(getlength(buf) > 0){
    		_setsendend(str,str.length());
    		onlineLoginFlg = false;
    	}
    }

    /**
     * Zero-based own position from YOURORDER in the last parsed ORDER line; 0 until one is parsed.
     */
    public int GetID(){
    	return nMyOrder;
    }

    public int  GetMessage_ok_Status(){return send_message_ok_state;}

    public int  GetRecvStatus(){
    	return	0;
    }

    public boolean  GetRecvVsData(){return bRecvVsData;}
    /**
     * Returns -1 when no RETIRE is queued, otherwise the oldest retiring number; each call
     * consumes one.
     */
    public int GetRetireNum()
    {
    	if(m_RetireQueue.count() == 0)
    	{
    		return -1;
    	}
    	else
    	{
    		return Integer.parseInt(m_RetireQueue.dequeue());
    	}
    }

    /**
     * Pops the paired sequence number only when a retiring number was popped, keeping both queues
     * in step; seqno gets 0 otherwise.
     */
    public int GetRetireNum(byte[] seqno)
    {
    	int nRet = this.GetRetireNum();
    	int n = 0;

    	if(nRet != -1){
    		n = Integer.parseInt(m_RetireSeqNo.dequeue());
    	}

    	this.setInt(seqno, n);
    	return nRet;
    }

    public int  GetSendStatus(){
    	return	0;
    }

    public boolean GetSessionLoginFlg(){
    	return onlineLoginFlg;
    }

    public short GetSessionStatus(){
    	return onlineRecvStatus_Temp;
    }

    /**
     * -1 means not connected, before Connect or after Disconnect; a session error reported by the
     * socket overrides status with ONLINE_ERROR.
     */
    public synchronized int  GetStatus(){
    	int ret;    	
    	if(_socket == null)
        {
            ret = -1;
        }        
        else if(_socket != null && _socket.getSessionErrFlag())
        { 
        	ret = ONLINE_ERROR;
        }
        else
        {
            ret = status;
        }
        
        return ret;
    }

    /**
     * Writes the latest sequence number big-endian into seqno before reading the status.
     */
    public int GetStatus(byte[] seqno){
        this.setInt(seqno, m_nSequenceID);
    	return this.GetStatus();
    }

    public int  GetTimeOutStatus(){return TimeOutStatus;}
    // 接続から切断まで true (接続失敗・通信エラーは false)
    public boolean IsOnline(){
    	// Reads _socket once into a local, so the null check and the flag read use the same object
    	// even if the timer thread clears the field in between.
    	BsSocket socket = _socket;
    	return socket != null && !socket.getSessionErrFlag();
    }
    public boolean	IsCopyRecvOrder(){return bRecvOrder;}
    public boolean	IsSessionReconnectOKVersion(){return m_bReconnectOK;}

    /**
     * Uses the same host and port as Connect; it resumes the old login only if LoginID was
     * received earlier.
     */
    public boolean  ReConnect(){
        String TargetAddress = "mmo1.session.example";
        return this.ReConnect(TargetAddress,5340);

    }

    /**
     * One-shot read: returns true once if bAutoReconnect was set, and clears it.
     */
    public boolean SetAutoReconnect(){
    	boolean flag = false;
    	if(this.bAutoReconnect == true){
    		this.bAutoReconnect = false;
    		flag = true;
    	}
    	return flag;
    }

    /**
     * Builds "LOGIN SESSION=<token>&NAME=<url-encoded name>&PARAM=<ints joined by +>", with
     * other_param appended after '&' when given, and clears the receive queues so nothing from an
     * earlier game is read. Returns false and changes nothing when the name's length reaches 256.
     * Connect replaces clientinfo, so this must be called after it.
     */
    public synchronized boolean  SetClientInfo(char[] playername,byte[] param,int param_length,
                                                                char[] token,char[] other_param)
    {
    	boolean flag	= false;
    int		length	= 0;
    String	str_param = new String();

    String	buf;				//マルチバイト
    String	str_token = new String();
    char[]	buf_param_char =new char[256];
    String  temp;
    String tTemp2;

    	buf = new String(playername);
    	temp	= new String();

    	length	= getlength(buf);

    	//名前の長さチェック
    	if(length < 256){
    		//UrlEncode
    	    temp = BsOnlineUtil.urlEncode(buf);

    	    // param_length bytes become decimal text such as "5+12" in buf_param_char, which holds
    	    // up to 256 chars.
    	    this._setbuffer(param,param_length,buf_param_char,0);
        	str_token = new String(token);
        	str_param = new String(buf_param_char);

        	str_param = str_param.trim();

			if(other_param == null){
				tTemp2 = new String("LOGIN SESSION="+str_token
					+"&"+"NAME="+temp+"&PARAM="+str_param);
				clientinfo = tTemp2.toCharArray();
			}
			else{
		    	tTemp2 = new String(other_param);
				tTemp2 = new String("LOGIN SESSION="+str_token
				+"&"+"NAME="+temp+"&PARAM="+str_param+"&"+tTemp2);
				clientinfo = tTemp2.toCharArray();
			}

			 m_RecvPlayerInfo.clear();
			 m_RecvPlayerChat.clear();
			 bNextOrder = false;
			 m_SendMessage.clear();

			 m_RetireQueue.clear();
			 m_RetireSeqNo.clear();
			 m_SendMessageSeqNo.clear();

			flag = true;
    	}

    	return flag;
    }

    /**
     * Acknowledges the ORDER line and drops its snapshot, so call it after reading every player
     * with SetRecvOrder; keep-alives then switch to POLLING.
     */
    public synchronized void SetMatchingSuccess(){
    	String temp	= "200 ORDER OK";

    	_setsendend(temp,temp.length());

    	status = ONLINE_MATCHING_SUCCESS;
    	matching = true;
    	recvsv = new char[5120];
    	bRecvOrder = false;

    }

    public boolean  SetMessage_ok_Status(int state){
    		send_message_ok_state	= state;
    		return	true;
    }

       /**
        * Only switches keep-alives to POLLING.
        */
       public void  SetReconnect(){
    	   matching = true;
       }
    /**
     * Decodes the '+'-separated ints after key and its first '=' in recv into dat as big-endian
     * 4-byte groups, then blanks recv. For example, with recv "SEND_DATA DATA=5+12" and key
     * "SEND_DATA", action is " DATA=5+12" (n is 10). 5 goes to dat[0..3] with dataRest 7, then 12
     * to dat[4..7] with dataRest 10, which reaches n and returns true. dat must hold 4 bytes per
     * value.
     */
    public synchronized boolean  SetRecv(byte[] dat,char[] key,int size){

    	// With bSendMessFlg set, reading waits until an acknowledged SEND_MESSAGE has set
    	// send_message_flag; a successful read clears it again.
    	if(bSendMessFlg && send_message_flag == 0){
    		return false;
    	}

    int 	value	= 0;

        String	str_in	= new String(key);
        String	data		= new String(recv);
        String	action			= new String();
        String	action2			= new String();
        // getlength trims key, so a trailing space in key is ignored.
        int 	strlen			= getlength(str_in);
        int 	dataRest		= 0;
        int 	j = 0;

    int position = data.indexOf(str_in);

       	if(position == -1){
    		return false;
    	}

    	action = new String(recv,position + strlen,getlength(data) - (position + strlen));

    	int n = action.length();
    	j = 0;

    	int temp_int	= action.indexOf("=") + 1;
    	int posi_save	= 0;

    	//全データを読み終えるまで'+'区切りで数値を取り出す
    	for(int i = 0; ; i++){
    		char[]	temp_char = new char[88];
    		// After the first value, reading resumes just past the next '+'; running out of '+'
    		// before all of action is consumed returns false.
    		if(i > 0){
    			temp_int = action.indexOf("+");
    			if(temp_int == -1){
    				return false;
    			}
    			temp_int += 1;
    		}

        	action2 = new String(action.toCharArray(),temp_int,action.length()-temp_int);

        	if(temp_int != -1){
        		posi_save = action2.indexOf("+");
        		if(posi_save == -1){
        			posi_save = action2.length();
        		}

            	System.arraycopy(
        			action2.toCharArray(),0,temp_char,0,posi_save);
            	temp_char[posi_save]	= '\0';
            	String	temp_string	= new String(temp_char);

                temp_string	= temp_string.trim();

                value	= Integer.parseInt(temp_string);

            	dat[j * 4]	= (byte)((value & 0xff000000) >> 24);
            	dat[j * 4 +1]	= (byte)((value &   0xff0000) >> 16);
            	dat[j * 4 +2]	= (byte)((value &     0xff00) >> 8);
            	dat[j * 4 +3]	= (byte)((value &       0xff) >> 0);

        		j++;
        		//制御コードの分を忘れずに足す
        		dataRest	= dataRest + temp_int + posi_save;

				// dataRest counts the chars consumed, including the '=' or '+' skipped before each
				// value; once it reaches action's length, every value has been read.
				if(n <= dataRest){
	            	for(int k = 0; k< getlength(data); k++){
	            		recv[k]	= '\0';
	            	}
	            	send_message_flag = 0;
					return true;
				}

				action	= new String(action.toCharArray(),temp_int + posi_save,action.length()-(posi_save + temp_int));
				action2	= "";
        	}
    	}

    }
    /**
     * Writes the latest sequence number into sequenceNo before decoding.
     */
    public boolean SetRecv(byte[] dat,char[] key,int size, byte[] sequenceNo){
     this.setInt(sequenceNo, m_nSequenceID);
     return SetRecv(dat, key, size);
    }

    /**
     * Reads one int that follows key up to the end of the trimmed line, stores it big-endian in
     * dat[0..3] and blanks recv. For example, recv "200 STATUS 42" with key "200 STATUS" gives "
     * 42" and then 42. Returns false if key is absent or the value text is 16 chars or longer.
     */
    public synchronized boolean  SetRecvEx(byte[] dat,char[] key,int count){

    int 	value	= 0;
        char[]	temp	= new char[16];

        String buffer				= new String(key);
        String	temp_string			= new String(recv);

        int 	strlen	= getlength(buffer);
        int     position = 0;


    	position = temp_string.indexOf(buffer);

    	if(position == -1){
    		return false;
    	}

    	int valueStart = strlen + position;
    	int length = new String(recv, valueStart, getlength(temp_string) - valueStart).length();

    	if(length >= temp.length){
    		return false;
    	}

    	System.arraycopy(recv, valueStart, temp, 0, length);
    	temp[length]	= '\0';

        //10進数に変換
        value	= Integer.parseInt(new String(temp).trim());

		dat[0]	= (byte)((value & 0xff000000) >> 24);
		dat[1]	= (byte)((value &   0xff0000) >> 16);
		dat[2]	= (byte)((value &     0xff00) >> 8);
		dat[3]	= (byte)((value &       0xff) >> 0);

    	for(int i = 0; i < getlength(temp_string); i++){
    		recv[i]	= '\0';
    	}

    	return true;
    }
    public boolean SetRecvEx(byte[] dat,char[] key,int count,byte[] sequenceNo){
    	this.setInt(sequenceNo, m_nSequenceID);
    	return SetRecvEx(dat, key, count);
    }

    /**
     * Returns the number after '=' in the stored NEXT_ORDER line once, so "NEXT_ORDER=3" gives 3.
     * Returns -1 when nothing is pending, when the line does not split into exactly two parts, or
     * when the number does not parse.
     */
    public int SetRecvNextOrder(){
    	int n = -1;
    	String orderString[];
    	if(bNextOrder){
    		//順番もらったので直ぐにfalse 次の準備して待つ
    		bNextOrder = false;

    		orderString = m_NextOrderLine.split("=");

    		if(orderString.length == 2){
    			try{
    				n = Integer.parseInt(orderString[1]);
    			}catch(Exception e){}
    		}

    	}
    	return n;
    }


    /*
     * game ネットdataの読み方
     * name ... 相手の名前
     * data ... 各相手のデータ
     * other_param ... 相手のplayer id
     */


    public synchronized boolean SetRecvOrder(char[] name,byte[] data,int numofdata,char[]other_param,int aite){

    String buffer			= new String();
    String action			= new String(recvsv);
  	String temp_char;

  	int temp_int16			= 0;
  	int number				= 0;
    String paramstr = new String("&PARAM=");
    String aite_num = new String(aite+1+"=NAME=");
    char[] buf2 = new char[256];
    int n = 0;
    int loop = 0;
  	String	temp	= new String();
  	String	temp_data	= new String();
  	int value	= 0;
  	int index	= 0;
    String and = new String("&");
    String yourorder = new String("&YOURORDER=");
    String plus = new String("+");

    String aite_num2 = new String("&"+(aite+2)+"=NAME=");

  	   if(bRecvOrder == false){
    		return false;
    	}
  	   //順位の名前と，データをセットする

    	   if((temp_int16	= action.indexOf(aite_num)) != -1){
    		   buffer = new String(recvsv,temp_int16,getlength(action)-temp_int16);

    		   if((n	= buffer.indexOf(paramstr)) != -1){
    			   //相手のNAME
    			   if(n - aite_num.length() < 0 || n - aite_num.length() > buf2.length){
    				   return false;
    			   }
    			   System.arraycopy(recvsv,temp_int16+aite_num.length(),buf2,0,n-aite_num.length());

    			   temp_data = BsOnlineUtil.urlDecode(new String(buf2).trim());
    			   if(getlength(temp_data) + 1 >= name.length){
    				   return false;
    			   }

        		   System.arraycopy(
    					   temp_data.toCharArray(),0,name,0,getlength(temp_data));
        		   name[getlength(temp_data)+1]	= '\0';

        		   //相手のデータ
        		   loop = new String(recvsv,temp_int16+n+1,getlength(action) - (temp_int16+n+1)).indexOf(and);
        		   if(loop != -1){
        			   temp = new String(buffer.toCharArray(),n+1,buffer.length()-(n+1));
        			   // 6 is the length of "PARAM=", the offset of the first value in temp.
        			   number = 6;
        			   int n1 = temp.indexOf(and);
        			   int n2 = temp.indexOf(yourorder);

        			   for (int i = 0; i < numofdata / 4; i++) {
        				   int p = temp.indexOf(plus);
        				   if(i >= numofdata / 4 - 1 || n1 >= p){
        					   if(p != -1 && p < n1){
        						   n1 = p;
        					   }
        					   // Values are read only while their terminator lies at or before
        					   // "&YOURORDER=", so YOURORDER is never taken as data; an empty
        					   // value or one of 64 chars or more stops the loop.
        					   if (n1 != -1 && n1 <= n2) {
        						   int num2 = n1 - number;
        						   if(num2 <= 0 || num2 >= 64){
        							   break;
        						   }
        						   char[] temp_char64 = new char[64];
        						   System.arraycopy(temp.toCharArray(),number,temp_char64,0,num2);
        						   temp_char64[num2]	= '\0';
        						   // number moves past the value and its terminator; temp is then
        						   // cut there and the offset reset to 0 for the next value.
        						   number = num2 + number + 1;
        						   value	= Integer.parseInt(new String(temp_char64).trim());
        						   if(data != null){
        							   data[index]	= (byte)((value & 0xff000000) >> 24);
        							   data[index+1]	= (byte)((value &   0xff0000) >> 16);
        							   data[index+2]	= (byte)((value &     0xff00) >> 8);
        							   data[index+3]	= (byte)((value &       0xff) >> 0);
        						   }
        						   index += 4;
        					   }
        					   temp = new String(temp.toCharArray(),number,temp.length()-number);
        					   number = 0;
        					   n1 = temp.indexOf(and);
        					   n2 = temp.indexOf(yourorder);
        				   }
        			   }
        			   	//end of 相手のデータ
        		   }

        		   //相手のパラメータ
        		   int param_first = temp_int16+n+loop+2;
        		   // param_first lands just past the '&' that ends the PARAM field, because loop
        		   // is the index of that '&' counted from "PARAM=".
        		   int param_len;
        		   int next_pos = action.indexOf(aite_num2);
        		   if(next_pos != -1){
        			   param_len = next_pos - param_first;
        		   }
        		   else{
        			   param_len = action.indexOf(yourorder) - param_first;
        		   }
        		   if(param_len < 0){
        			   param_len = 0;
        		   }
        		   temp_char	= new String(recvsv,param_first,
        				   						(getlength(action)-param_first));
        		   if(param_len > temp_char.length() || param_len >= other_param.length){
        			   return false;
        		   }
        		   System.arraycopy(
        				   temp_char.toCharArray(),0,other_param,0,param_len);
        		   other_param[param_len]	= '\0';

        		   //自分の順番
        		   int order_pos = action.indexOf(yourorder);
        		   if(order_pos != -1){
        			   int order_len = getlength(action) - (yourorder.length() + order_pos);
        			   char[] order_char = new char[64];
        			   if(order_len >= 0 && order_len <= order_char.length){
        				   System.arraycopy(recvsv,order_pos + yourorder.length(),order_char,0,order_len);
        				   // YOURORDER is one-based in the line and nMyOrder zero-based, so
        				   // "&YOURORDER=2" gives 1.
        				   nMyOrder	= Integer.parseInt(new String(order_char).trim())-1;
        			   }
        		   }
    		   }
    	   }

      	return true;
    }

    /**
     * Pops one chat line and splits it in the format SetSendPlayerChat writes. The name runs from
     * "NAME=" up to the char before "DATA=", the data runs up to the next '&', and both are
     * URL-decoded, so "PLAYER_CHAT NAME=abc&DATA=hi&ENC=SJIS" gives "abc" and "hi". Returns false
     * on an empty queue, a missing key, DATA= before NAME=, or an oversized part; the line is
     * consumed either way.
     */
    public boolean SetRecvPlayerChat(char[] name,char[] dataarea){

    int	temp_integer	= 0;
    int temp_int16	= 0;

    char[] temp_char = new char[128];
    char[] temp_char16 = new char[256];
    String temp_string				= null;
    String temp_string16				= new String();
    String temp_string_name		= "NAME=";
    String	temp_string_data	= "DATA=";
    boolean 	ret	= false;

    	if(m_RecvPlayerChat.count() != 0){

    		temp_string = m_RecvPlayerChat.dequeue();

    		if((temp_integer = temp_string.indexOf( temp_string_name)) != -1){
    			if((temp_int16	= temp_string.indexOf( temp_string_data)) != -1){

    				if(temp_int16 < temp_integer){
    					return ret;
    				}

    				temp_string_name = temp_string.substring(temp_integer + temp_string_name.length(),temp_int16 - 1);
    				temp_string16	= temp_string.substring(temp_int16 + temp_string_data.length()).split("&")[0];

    				if(getlength(temp_string_name) > temp_char.length
    						|| getlength(temp_string16) > temp_char16.length){
    					return ret;
    				}

    				System.arraycopy(temp_string_name.toCharArray(),0,temp_char,0,getlength(temp_string_name));
    				System.arraycopy(temp_string16.toCharArray(),0,temp_char16,0,getlength(temp_string16));

    				temp_string_name	= BsOnlineUtil.urlDecode(new String(temp_char).trim());
    				temp_string16	= BsOnlineUtil.urlDecode(new String(temp_char16).trim());

    				if(getlength(temp_string_name) + 1 >= name.length
    						|| getlength(temp_string16) + 1 >= dataarea.length){
    					return ret;
    				}

    				System.arraycopy(temp_string_name.toCharArray(),0,name,0,getlength(temp_string_name));
    				name[getlength(temp_string_name) + 1]	= '\0';
    				System.arraycopy(temp_string16.toCharArray(),0,dataarea,0,getlength(temp_string16));
    				dataarea[getlength(temp_string16) + 1]	= '\0';

    				ret = true;
    			}
    		}
    	}

    	return ret;
    }

    /**
     * Pops one player-info line and fills entries 0 to count-1 from "<i+1>=NAME=": name[i] gets
     * the URL-decoded name up to "&PARAM=", and parameter[i] the text up to the next
     * "&<i+2>=NAME=" or the end. It stops at the first missing or oversized entry but still
     * returns true; it returns false only when no line is queued.
     */
    public boolean SetRecvPlayerInfo(char[][] name,char[][] parameter,int count){

        String temp_string;
        String temp_string16;
        char[] temp_char;
        String temp_string_name;
        String temp_string_name2;


    //	順位の名前と，パラメータをセット

    boolean 	ret	= false;
      	if(m_RecvPlayerInfo.count() != 0){

      		temp_string = m_RecvPlayerInfo.dequeue();

      		for(int i = 0; i < count; i++){
      			temp_string_name = i+1+"=NAME=";

      			int n = temp_string.indexOf(temp_string_name);
      			if(n != -1){
      				temp_string_name2= "&PARAM=";
      				String temp_string_name3 = "&"+(i+2)+"=NAME=";

    				  //相手のNAMEを取得
    				temp_char = new char[128];

    				temp_string16 = new String(temp_string.toCharArray(),n,getlength(temp_string)-n);
    				int n1 = temp_string16.indexOf(temp_string_name2);

    				if(n != -1){
    					int num = n1 - temp_string_name.length();
    					if(n1 == -1 || num < 0 || num > temp_char.length){
    						break;
    					}
      		   			System.arraycopy(
								temp_string.toCharArray(),n + temp_string_name.length(),temp_char,0,num);
      					String temp_string16_result = BsOnlineUtil.urlDecode(new String(temp_char).trim());
      					if(getlength(temp_string16_result) + 1 >= name[i].length){
      						break;
      					}
						System.arraycopy(temp_string16_result.toCharArray(),0,name[i],0,getlength(temp_string16_result));
	                    name[i][getlength(temp_string16_result) + 1]	= '\0';

						// n1 now points past the '&', at the P of PARAM=, so the parameter keeps
						// its key: "1=NAME=abc&PARAM=5+6&2=NAME=x" gives "PARAM=5+6".
						n1++;

						int number = temp_string16.indexOf(temp_string_name3);
						if ( number != -1) {
							number -= n1;
						} else {
							number = getlength(temp_string16) - n1;
						}
						if(number < 0 || number >= parameter[i].length){
							break;
						}

      		   			String temp_string16_result2 = new String(temp_string16.toCharArray(),n1,number);
                        System.arraycopy(
                                temp_string16_result2.toCharArray(), 0, parameter[i], 0, number);
                        parameter[i][number] = '\0';
    				}else{
    					break;
    				}
      			}else{
      				break;
      			}
      		}

      		ret = true;
    	}
      	return ret;


    }

    public void  SetRecvSendMessage(byte[]dat,char[] dataarea)
    {
           /**
            * 受信したSEND_MESSAGEから送信元の順番とデータを取り出す．
            * 取り出せない場合は順番に-1を返す
            **/
   	String tag			= "SEND_MESSAGE ";
   	String orderstr			= "ORDER=";
   	String data			= "&DATA=";
   	String order			= new String();
   	String playerresult[];
   	String temp;

    	// Example: "SEND_MESSAGE ORDER=2&DATA=abc" writes 2 big-endian into dat and "abc" into
    	// dataarea.
    	if(this.m_SendMessage.count() != 0){
    	temp	= m_SendMessage.dequeue();

      	int n1 = temp.indexOf(tag);
      	int n2 = temp.indexOf(orderstr);
      	int n3 = temp.indexOf(data);
		if(n1 != -1 && n2 != -1 && n3 != -1) {
			order = temp.substring(n2);
		}
		else{
			//戻り値-1
			this.setInt(dat, -1);
			return;
		}
		playerresult = order.split("&");
		playerresult[0] = playerresult[0].substring(orderstr.length());

		try{
			this.setInt(dat, Integer.parseInt(playerresult[0]));
		}
		catch(Exception e)
		{
			this.setInt(dat, -1);
			return;
		}

		// split removed the '&', so substring(5) drops "DATA="; only the text up to the next '&'
		// is kept.
		playerresult[1] = playerresult[1].substring(data.length() - 1);
		playerresult[1] = BsOnlineUtil.urlDecode(playerresult[1].trim());
		System.arraycopy(
   				  			playerresult[1].toCharArray(),0,dataarea,0,getlength(playerresult[1]));
    	}
    	else{
			//戻り値-1				
			this.setInt(dat, -1);			
			return;
    	}
    }
    /**
     * The order written by the two-argument form decides whether the paired sequence number is
     * popped; -1 leaves the sequence queue as it is and writes 0.
     */
    public void SetRecvSendMessage(byte[] dat, char[] dataarea, byte[] sequenceNo)
    {
    	this.SetRecvSendMessage(dat, dataarea);

    	int nRet = 0;
    	int value = (dat[0] & 0xff) << 24 | (dat[1] & 0xff) << 16 | (dat[2] & 0xff) << 8 | dat[3] & 0xff;

    	if(value != -1)
    	{
    		nRet = Integer.parseInt(m_SendMessageSeqNo.dequeue());
    	}
    	else
    	{
    		nRet = 0;
    	}
    	this.setInt(sequenceNo, nRet);

    }

    /**
     * Frees recv and lifts the SEND_DATA hold so the next tick reads a new line; game code calls
     * it after reading a SEND_DATA payload.
     */
    public synchronized void SetRecvStatusSuccess(){
	    recv = new char[5120];
	    bRecv = false;
	    bRecvDataStart = false;

    }

    /**
     * Lets game code clear the SEND_DATA arrival flag after handling it.
     */
    public void SetRecvVsData(boolean vsdata){
    	bRecvVsData = vsdata;
    }

    /**
     * Returns -1 unless bRestartBegin is set; in that case it clears the flag and returns
     * m_nRestartBeginNum once.
     */
    public int SetRestartBegin(){
    	int ret = -1;
    	if(this.bRestartBegin){
    		this.bRestartBegin = false;
    		ret = m_nRestartBeginNum;
    	}
    	return ret;
    }

    /**
     * Same one-shot pattern as SetRestartBegin, for bRestartEnd and m_nRestartEndNum.
     */
    public int SetRestartEnd(){
    	int ret = -1;
    	if(this.bRestartEnd){
    		this.bRestartEnd = false;
    		ret = m_nRestartEndNum;
    	}
    	return ret;
    }
    /**
     * Appends raw bytes, decoded with the platform default charset, as one line plus CRLF; count
     * is the number of decoded chars copied. Returns false when not connected or when pos + count
     * + 2 would reach 5120.
     */
    public synchronized boolean SetSend(byte[] dat,int count){

	int		pos = 0;
	boolean		set = false;
    String buf, str, bufdata;
    buf = new String();
    str = new String();
    bufdata = new String();
    	if(send == null){
    		return false;
    	}

    	buf	= new String(send);
    	str = new String("\r\n");
    	bufdata = new String(dat);
    	pos	= getlength(buf);

    	if(pos > 0){
    		pos += str.length();
    	}

		if(pos + count + str.length() >= 5120){
			return false;
		}

		System.arraycopy(bufdata.toCharArray(),0,
				send,pos,count);
		System.arraycopy(str.toCharArray(),0,
				send,pos+count,str.length());
		set	= true;

    	return set;

    }
    /**
     * Queues dataarea's text followed by dat's ints joined by '+', so "SEND_DATA DATA=" with ints
     * 5 and 12 becomes "SEND_DATA DATA=5+12". getlength trims, so the prefix should end in a
     * non-space char or its trailing spaces are overwritten.
     */
    public void  SetSendEx(byte[] dat,char[] dataarea,int count)
    {
    	char[] buf;
    	buf = new char[5120];
    	String str;
    	str = new String(dataarea);


    	System.arraycopy(dataarea,0,buf,0,getlength(str));

        _setbuffer(dat,count,buf,getlength(new String(buf)));

       	String str_in	= new String(buf);

        _setsendend(str_in,getlength(str_in));

        send_message_ok_state = 2;
    }

    public void  SetSendMessFlg(boolean flg){
    	bSendMessFlg = flg;
    }

    /**
     * Same as SetSendEx with the fixed prefix "SEND_MESSAGE DATA="; state 2 becomes 1 when the
     * server confirms.
     */
    public void  SetSendMessage(byte[] dat,int count){


        char[] lineBuf = new char[5120];
        String command	= "SEND_MESSAGE DATA=";
        System.arraycopy(command.toCharArray(),0,lineBuf,0, command.length());

        _setbuffer(dat,count,lineBuf,getlength(new String(lineBuf)));

        String	line	= new String(lineBuf);
        _setsendend(line,getlength(line));

        send_message_ok_state	= 2;
    }

    /**
     * Queues "PLAYER_CHAT NAME=..&DATA=..&ENC=SJIS" with both parts URL-encoded, the format
     * SetRecvPlayerChat splits.
     */
    public boolean SetSendPlayerChat(char[] name, char[] dataarea){
    String temp_char_name;
    String temp_char_data;

    	temp_char_name = new String(name);
		temp_char_data = new String(dataarea);

		boolean 	ret		= false;

		if(temp_char_name != null){
			if(temp_char_data != null){

				temp_char_name = BsOnlineUtil.urlEncode(temp_char_name);
				temp_char_data = BsOnlineUtil.urlEncode(temp_char_data);

				String line = new String("PLAYER_CHAT NAME="+temp_char_name+"&"+
															"DATA="+temp_char_data+"&ENC=SJIS");
	            _setsendend(line,line.length());

				ret		= true;
			}
		}
		return ret;
    }

    public void SetSessionStatus(short status){
    	onlineRecvStatus_Temp = status;
    }

    /**
     * Sets old_status too, so a later SEND_MESSAGE or its confirmation restores this value.
     */
    public void SetStatus(int status){
    	this.status = status;
    	old_status = status;
    }

    /**
     * Runs on the Timer thread every 5 ms. Exceptions are swallowed because one escaping a
     * TimerTask would stop the Timer, and with it all reading and sending.
     */
    public synchronized void timerExpired() {
    	try{
    		_msgProc();
    	}catch(Exception e){
    		//例外は無視する
    	}
    }

}
