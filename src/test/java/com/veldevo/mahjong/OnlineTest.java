/*
 * Plays online matches through a session server started in this process, with the app under Host
 * in one seat and plain BsOnline clients, driven by the test, in the others. Each test starts the
 * server on a free port, and a listener on the fixed default port of a random loopback address
 * forwards every connection to that port, so clients dialling the fixed port reach this run's
 * server. Replies arrive on network threads, so until steps app frames on the wall clock until a
 * condition holds. The app's CKernel statics are read directly to check that moves sent over the
 * wire land on its table.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.mahjong.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import ValroVel.BsOnline;
import ValroVel.BsSocket;
import engine.ACTION;
import engine.CKernel;
import engine.CRule;
import engine.Global;

/**
 * Online play against the session server stand-in: the app (Host) and plain BsOnline clients that the test drives as
 * the other players. The app's CKernel is the one the test reads (one game per process, as on a device).
 * BsOnline always dials port 5340, where a start command may be serving: the test's own server runs on a free port,
 * reached through port 5340 of a loopback address of this run's own (127.0.x.y).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {

	/**
	 * Chosen once per process as 127.0.x.y, with x and y each from 1 to 254; the relay bound there
	 * lives for the whole process.
	 */
	private static String host;
	/**
	 * Static because the relay reads it on every accepted connection, so a test that changes it,
	 * as the sequence test does, redirects new connections.
	 */
	private static int port;
	private final Host h = new Host();
	/**
	 * Every client made in a test is recorded here so end() can disconnect it.
	 */
	private final List<BsOnline> clients = new ArrayList<>();

	@Before
	public void start() throws IOException {
		// Only the first test in the process binds the relay; later tests reuse it and only start
		// a new server.
		if (host == null) {
			host = "127.0." + (1 + new Random().nextInt(254)) + "." + (1 + new Random().nextInt(254));
			ServerSocket relay = new ServerSocket(server.SessionServer.DEFAULT_PORT, 50, InetAddress.getByName(host));
			daemon(() -> {
				while (true) {
					// For each connection, one daemon thread copies server to client and closes
					// both sockets when it ends, while this thread copies client to server and
					// closes the server side through try.
					Socket c = relay.accept();
					daemon(() -> {
						Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
						daemon(() -> s.getInputStream().transferTo(c.getOutputStream()), c, s);
						try (s) {
							c.getInputStream().transferTo(s.getOutputStream());
						}
					}, c);
				}
			});
		}
		System.setProperty(BsSocket.HOST_PROPERTY, host);
		System.setProperty("mahjong.session.wait", "2500");
		// Starting with 0 returns the free port the server got, which the relay then forwards to.
		port = server.SessionServer.start(0);
		BsTableGamesAuth3.setAccount("alice");
		h.launch();
	}

	@After
	public void end() {
		// Ends the app's own connection, if it has one, and every client's, so that no connection
		// carries over into the next test.
		if (h.game().getOwnOnline() != null) {
			h.game().getOwnOnline().Disconnect();
		}
		for (BsOnline o : clients) {
			o.Disconnect();
		}
	}

	interface Job {
		void run() throws IOException;
	}

	/** Runs job in the background; then closes the sockets (a closed side ends the other). */
	private static void daemon(Job job, Socket... close) {
		// Exceptions are swallowed because the job ending, whether by error or by a closed socket,
		// is the expected end; the listed sockets are then closed.
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
			}
			for (Socket s : close) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		});
		// Daemon threads don't keep the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
	}

	/** A plain client, once logged in (the order of logins is the order of seats). */
	private BsOnline client(String uid, String name, int p0, int p1) throws InterruptedException {
		BsOnline o = new BsOnline();
		assertTrue(o.Connect(uid, false));
		// p0 and p1 go in as two 4-byte ints at offsets 0 and 4; the order test reads them back
		// from another client's order.
		byte[] p = new byte[8];
		BsFile.intToByte(p, 0, p0);
		BsFile.intToByte(p, 4, p1);
		o.SetClientInfo(name.toCharArray(), p, 8, uid.toCharArray(), null);
		clients.add(o);
		// Returns only after the server has accepted the login, so logins happen in the order
		// client is called.
		until(() -> o.GetStatus() == BsOnline.ONLINE_LOGIN_OK);
		return o;
	}

	/** Runs the app's frames (on the wall clock's pace for the network) until c holds. */
	private void until(BooleanSupplier c) throws InterruptedException {
		// Limited to 20 seconds, with a 2 ms sleep between frames so network threads can progress.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(2)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			h.frames(1);
		}
	}

	private static void matched(BsOnline o) {
		// The order is read into throwaway buffers before the match is confirmed.
		o.SetRecvOrder(new char[64], new byte[8], 8, new char[64], 0);
		o.SetMatchingSuccess();
	}

	/**
	 * Packs state and n1 to n5 as six 4-byte ints in 24 bytes; the tests check that they arrive as
	 * the text line "state n1 n2 n3 n4 n5".
	 */
	private static void send(BsOnline o, ACTION a) {
		byte[] d = new byte[24];
		int[] v = { a.state, a.n1, a.n2, a.n3, a.n4, a.n5 };
		for (int i = 0; i < 6; i++) {
			BsFile.intToByte(d, i * 4, v[i]);
		}
		o.SetSendMessage(d, d.length);
	}

	/** Bob logs in first (seat 1 on the wire, kernel seat 0) and sends the seed; the app (alice) is seat 2. */
	private BsOnline matchWithBob(long seed) throws InterruptedException {
		// Bob logs in first and the name is set before the tap, so the app's login comes second
		// and carries that name.
		BsOnline bob = client("bob", "ボブ", 3, 1);
		h.game().m_strPlayerName = "アリス";
		h.tap(240, 670);
		assertTrue(h.describe().contains("対戦相手を探しています"));
		// Once bob has the order, he confirms the match and is then asked for data.
		until(bob::IsCopyRecvOrder);
		matched(bob);
		until(() -> bob.GetStatus() == BsOnline.ONLINE_REQUEST_DATA);
		byte[] d = new byte[8];
		// The seed goes as two ints, high half first; for example, 0x123456789A sends 0x12 and
		// then 0x3456789A.
		BsFile.intToByte(d, 0, (int)(seed >> 32));
		BsFile.intToByte(d, 4, (int)seed);
		bob.SetSendEx(d, "SEND_DATA DATA=".toCharArray(), 8);
		until(() -> h.game().getMode() == mahjong.VMODE_GAME_ONLINE);
		assertTrue(h.game().getOwnOnline().IsOnline());
		assertEquals(3, mahjong.m_nMenuType);
		return bob;
	}

	@Test
	public void twoClientsAreMatchedAndPlayTheSameTableMoveForMove() throws Exception {
		// The expected hands are dealt locally with the same seed, rule and count before matching,
		// because the app's game then runs on the same CKernel statics.
		long seed = 0x123456789AL;
		CKernel.resetRules();
		CKernel.startGame(seed, new CRule(), 3);
		CKernel.step();
		int[][] dealt = { CKernel.getHand(0), CKernel.getHand(1) };
		BsOnline bob = matchWithBob(seed);
		assertEquals(1, h.game().getOwnOnline().GetID());
		assertEquals("ボブ", h.game().m_strSeatName[0]);
		assertEquals("CPU", h.game().m_strSeatName[2]);
		// The app waits for bob's first move on the hand dealt from his seed
		until(() -> (CKernel.getWaitingMask() & 1) != 0);
		assertArrayEquals(dealt[0], CKernel.getHand(0));
		assertArrayEquals(dealt[1], CKernel.getHand(1));
		// The time-out action is the move the kernel would make for seat 0; sending it as bob's
		// move discards its n1.
		ACTION a = CKernel.getTimeoutAction(0);
		send(bob, a);
		until(() -> CKernel.getDiscards(0).length == 1);
		assertEquals(a.n1, CKernel.getDiscards(0)[0]);
		// Bob answers whatever the app's table asks of his seat; the app's own discard reaches him
		byte[] order = new byte[4];
		char[][] data = { null };
		int[] asked = { -1 };
		until(() -> {
			// The key changes with every draw and phase, so each wait on bob's seat is answered
			// once.
			int key = CKernel.getTilesLeft() * 32 + CKernel.getPhase();
			if ((CKernel.getWaitingMask() & 1) != 0 && asked[0] != key) {
				asked[0] = key;
				send(bob, CKernel.getTimeoutAction(0));
			}
			// When the app's seat (kernel seat 1) is waited on with a tile drawn, the screen is
			// tapped at (450, 738) for the app's move.
			if ((CKernel.getWaitingMask() & 2) != 0 && CKernel.getDrawnTile(1) >= 0) {
				h.tap(450, 738);
			}
			// order receives the sender's wire seat (2 for the app) and data the relayed line; the
			// loop ends on the first discard line from seat 2.
			bob.SetRecvSendMessage(order, data[0] = new char[128]);
			return BsFile.byteToInt(order, 0) == 2 && new String(data[0]).trim().startsWith(Global.STATE_DISCARD + " ");
		});
		int[] mine = CKernel.getDiscards(1);
		// The line carries the app's latest discard, with zeros for n2 to n5.
		assertEquals(Global.STATE_DISCARD + " " + mine[mine.length - 1] + " 0 0 0 0", new String(data[0]).trim());
	}

	@Test
	public void chatsGoBothWaysAndLeavingRetiresTheSeat() throws Exception {
		BsOnline bob = matchWithBob(7);
		h.menu("テキストチャット");
		h.frames(1);
		// The ampersand and percent sign check that chat text crosses the wire exactly as typed.
		h.type("よろしく & 50%");
		h.click("発言");
		h.frames(1);
		char[] name = new char[128], msg = new char[256];
		until(() -> bob.SetRecvPlayerChat(name, msg));
		assertEquals("アリス", new String(name).trim());
		assertEquals("よろしく & 50%", new String(msg).trim());
		bob.SetSendPlayerChat("ボブ".toCharArray(), "こんにちは".toCharArray());
		until(() -> h.game().m_ChatLines.contains("ボブ: こんにちは"));
		// The app's own line is kept first in its chat list.
		assertEquals("アリス: よろしく & 50%", h.game().m_ChatLines.get(0));
		// Back to the title (asked first): the app quits and bob's table gets its seat retired
		h.menu("タイトルへ戻る");
		h.frames(1);
		h.click("はい");
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertNull(h.game().getOwnOnline());
		int[] retired = { -1 };
		until(() -> (retired[0] = bob.GetRetireNum()) != -1);
		// 2 is the app's wire seat.
		assertEquals(2, retired[0]);
	}

	@Test
	public void aPlayerWhoLeavesPlaysOnAsCpuAndALostConnectionEndsTheGame() throws Exception {
		BsOnline bob = matchWithBob(11);
		until(() -> (CKernel.getWaitingMask() & 1) != 0);
		// Bob leaves mid-game while his seat is waited on.
		bob.Disconnect_Lifegame();
		// Bob's seat moves without him; the app's own waits are answered by its time limit
		until(() -> CKernel.getDiscards(0).length >= 2);
		assertEquals("CPU", h.game().m_strSeatName[0]);
		assertFalse(bob.IsOnline());
		// Stopping the server drops the app's connection, which sends it back to the title with a
		// message.
		server.SessionServer.stop();
		until(() -> h.game().getMode() == mahjong.VMODE_TITLE);
		assertTrue(h.describe().contains("サーバーとの接続が切れました"));
		assertNull(h.game().getOwnOnline());
	}

	@Test
	public void aGuestIsAskedToSignInBackCancelsTheWaitAndARefusedConnectionIsReported() {
		// With an empty account, a tap on online asks for sign-in, and no declines it.
		BsTableGamesAuth3.setAccount("");
		h.tap(240, 670);
		assertTrue(h.describe().contains("ログインが必要です"));
		h.click("いいえ");
		BsTableGamesAuth3.setAccount("alice");
		h.tap(240, 670);
		// With an account, the same tap connects at once; back then cancels the wait and drops the
		// connection.
		assertTrue(h.game().getOwnOnline().IsOnline());
		h.key("BACK");
		h.frames(1);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertNull(h.game().getOwnOnline());
		System.setProperty(BsSocket.HOST_PROPERTY, "127.0.0.2");		// nothing listens there
		h.tap(240, 670);
		assertTrue(h.describe().contains("サーバーに接続できませんでした"));
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertNull(h.game().getOwnOnline());
	}

	/** Three plain clients: their order lines, the seed, a move, chats and a retire, each in sequence. */
	@Test
	public void orderAndTheRelayedLinesArriveInSequence() throws Exception {
		// The second name holds & and =, the separators of the line format, to check that names
		// cross the wire intact.
		BsOnline[] c = { client("u1", "アリス", 12, 3), client("u2", "B&o b=2", 0, 0), client("u3", "キャロル", 40, 15) };
		for (BsOnline o : c) {
			until(o::IsCopyRecvOrder);
		}
		// Each client reads four order entries: the three names in login order and an empty
		// fourth; entry 2 carries 40 and 15.
		for (int k = 0; k < 3; k++) {
			byte[] p = new byte[8];
			for (int i = 0; i < 4; i++) {
				char[] name = new char[64], extra = new char[64];
				assertTrue(c[k].SetRecvOrder(name, p, 8, extra, i));
				String n = new String(name).trim();
				assertEquals(new String[] { "アリス", "B&o b=2", "キャロル", "" }[i], n);
				if (i == 2) {
					assertEquals(40, BsFile.byteToInt(p, 0));
					assertEquals(15, BsFile.byteToInt(p, 4));
				}
			}
			// The ID is the login index, 0 to 2.
			assertEquals(k, c[k].GetID());
			c[k].SetMatchingSuccess();
		}
		until(() -> c[0].GetStatus() == BsOnline.ONLINE_REQUEST_DATA);
		// The bytes read back as two ints, 0,0,1,0 as 256 and -1,-1,-1,-2 as -2, which the other
		// clients check.
		c[0].SetSendEx(new byte[] { 0, 0, 1, 0, -1, -1, -1, -2 }, "SEND_DATA DATA=".toCharArray(), 8);
		for (BsOnline o : new BsOnline[] { c[1], c[2] }) {
			until(o::GetRecvVsData);
			byte[] d = new byte[8];
			assertTrue(o.SetRecv(d, "DATA=".toCharArray(), 8));
			// The received data is acknowledged and its flag cleared, so the next data is seen as
			// new.
			o.SetRecvStatusSuccess();
			o.SetRecvVsData(false);
			assertEquals(256, BsFile.byteToInt(d, 0));
			assertEquals(-2, BsFile.byteToInt(d, 4));
		}
		// A move from seat 2, acknowledged: the sender's ack must not take the next lines as data
		ACTION a = new ACTION();
		a.state = Global.PON;
		a.n1 = 5;
		send(c[1], a);
		byte[] order = new byte[4];
		char[] data = new char[128];
		until(() -> {
			c[0].SetRecvSendMessage(order, data);
			// An order of -1 means no message has arrived yet.
			return BsFile.byteToInt(order, 0) != -1;
		});
		assertEquals(2, BsFile.byteToInt(order, 0));
		assertEquals(Global.PON + " 5 0 0 0 0", new String(data).trim());
		// Status 1 is the server's ack of the move; GetRecvVsData staying false shows the lines
		// after it were not read as data.
		until(() -> c[1].GetMessage_ok_Status() == 1);
		assertFalse(c[1].GetRecvVsData());
		// A chat made of command words must still arrive as a chat.
		c[0].SetSendPlayerChat("アリス".toCharArray(), "RETIRE SEND_DATA".toCharArray());
		char[] name = new char[128], msg = new char[256];
		until(() -> c[1].SetRecvPlayerChat(name, msg));
		assertEquals("RETIRE SEND_DATA", new String(msg).trim());
		Thread.sleep(200);
		assertFalse(c[0].SetRecvPlayerChat(name, msg));	// its own 200 PLAYER_CHAT OK is no chat
		// Carol quits: the others get RETIRE 3, and a chat after it is still a chat
		c[2].Disconnect_Lifegame();
		// Waits for carol's client to go offline before looking for the retire on the others.
		until(() -> !c[2].IsOnline());
		for (BsOnline o : new BsOnline[] { c[0], c[1] }) {
			int[] r = { -1 };
			until(() -> (r[0] = o.GetRetireNum()) != -1);
			assertEquals(3, r[0]);
		}
		c[1].SetSendPlayerChat("B".toCharArray(), "またね".toCharArray());
		char[] msg2 = new char[256];
		until(() -> c[0].SetRecvPlayerChat(name, msg2));
		assertEquals("またね", new String(msg2).trim());
	}

	/** Lines that the stand-in does not send, from a server the test plays itself: sequence numbers, NEXT_ORDER, an error. */
	@Test
	public void sequenceNumbersTheNextOrderAndTheErrorLineAreRead() throws Exception {
		// The test's own server takes the port, so the relay forwards this client's connection to
		// it.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		BsOnline o = new BsOnline();
		clients.add(o);
		assertTrue(o.Connect("u1", false));
		try (server; Socket s = server.accept()) {
			s.setSoTimeout(20000);
			// Retire with sequence 12, an ack, data 42 with sequence 13, two moves from seat 1
			// with "+" for the space, a next order of 2, and an NG line.
			s.getOutputStream().write(("RETIRE 3&NO=12\r\n200 SEND_MESSAGE OK\r\nSEND_DATA DATA=42&NO=13\r\nSEND_MESSAGE ORDER=1&DATA=12+3\r\n"
					+ "SEND_MESSAGE ORDER=1&DATA=5+3\r\nNEXT_ORDER ORDER=2\r\nNG sequential data\r\n").getBytes(StandardCharsets.US_ASCII));
			byte[] seq = new byte[4], d = new byte[4], from = new byte[4];
			int[] r = { -1 };
			// GetRetireNum with an array also writes the sequence number into it.
			until(() -> (r[0] = o.GetRetireNum(seq)) != -1);
			assertEquals(3, r[0]);
			assertEquals(12, BsFile.byteToInt(seq, 0));
			// the ack after it is no second retire: one 200 RETIRE OK before the chat sent after the ack
			until(() -> o.GetMessage_ok_Status() == 1);
			// The chat marks where the client's acks end, so every line before PLAYER_CHAT is
			// counted.
			o.SetSendPlayerChat("a".toCharArray(), "b".toCharArray());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			int acks = 0;
			for (String line; !(line = in.readLine().trim()).startsWith("PLAYER_CHAT");) {
				acks += line.equals("200 RETIRE OK") ? 1 : 0;
			}
			assertEquals(1, acks);
			until(o::GetRecvVsData);
			o.SetSendMessFlg(true);			// SEND_MESSAGE's gate is SetRecv's, not SetRecvEx's
			// The data arrives together with its sequence number, 13.
			assertTrue(o.SetRecvEx(d, "DATA=".toCharArray(), 4, seq));
			assertEquals(42, BsFile.byteToInt(d, 0));
			assertEquals(13, BsFile.byteToInt(seq, 0));
			o.SetRecvStatusSuccess();
			for (String move : new String[] { "12 3", "5 3" }) {	// the shorter line keeps none of the longer one
				char[] m = new char[128];
				until(() -> {
					o.SetRecvSendMessage(from, m);
					return BsFile.byteToInt(from, 0) != -1;
				});
				assertEquals(move, new String(m).trim());
			}
			int[] next = { -1 };
			// Returns -1 until a next order is read.
			until(() -> (next[0] = o.SetRecvNextOrder()) != -1);
			assertEquals(2, next[0]);
			// The NG line puts the client into the error state.
			until(() -> o.GetStatus() == BsOnline.ONLINE_ERROR);
		}
	}
}
