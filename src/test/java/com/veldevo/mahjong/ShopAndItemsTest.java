/*
 * Tests the shop list and the coin item with the web API server started in this process at its
 * default port and the app run under Host. Every test but one uses a fresh uid through member(),
 * so each starts from the same coin count. Network steps are awaited by until, which steps frames
 * and sleeps. Failures are produced by sending the app's HTTP requests through a local proxy that
 * is either closed or answers a fixed page, and screen checks compare pixels with the shop atlas
 * or count text strokes.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.mahjong.host.Host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shop (footer SHOP) and the coin item of the offline game, against the web API stand-in, through the app
 * as the start command runs it (host.Host).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopAndItemsTest {

	/**
	 * A new Host for each test, since JUnit makes a new instance for each.
	 */
	private final Host h = new Host();

	@Before
	public void start() {
		// Started before every test at the default port.
		server.WebApiServer.start(server.WebApiServer.DEFAULT_PORT);
		// Statics survive between tests, so the footer's press gate is cleared.
		FooterView.lFooterTouchTime = 0;
		FooterView.bTouchFlag = false;
		// The singletons outlive a test (not a process): no dialog of the last one is held.
		ItemManager.get().closeItemUseDialog();
		ItemManager.get().stopProgressDialog();
	}

	@Test
	public void shopShowsTheServedListAndBuyingIsAnsweredUnpaid() {
		member();
		openShop();
		List<ShopView.Item> list = ShopView.get().shopItemList;
		assertEquals(5, list.size());								// the entry of item 9 is not the app's
		assertEquals("コイン1枚", list.get(0).name);
		assertEquals("コインが1枚手に入ります。", list.get(0).descript);
		assertEquals(100, list.get(0).price);
		assertEquals(3800, list.get(4).price);
		Bitmap s = h.screen();
		Bitmap atlas = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.shop);
		// The title pixel must be within 24 summed channel steps of the atlas colour.
		assertTrue(near(atlas.getPixel(20, 620), s.getPixel(76, 39)));	// the title, from the atlas
		assertTrue(strokes(s, 155, 126, 100, 20) > 30);				// the first name, from the text texture

		// Info on the first entry shows three coins owned, as a fresh uid has.
		h.tap(414, 135);											// info
		assertEquals("所持数:   ×3", text(R.id.text_itemnum));
		h.key("BACK");
		// The buy ends in the cancel message, which must be closed before leaving.
		h.tap(340, 230);											// buy
		h.frames(2);
		assertEquals("アイテムを購入をキャンセルしました", message());
		h.click("OK");
		// A tap outside the list closes the shop; 25 frames let it return to the title.
		h.tap(240, 760);											// outside the list
		h.frames(25);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
	}

	@Test
	public void usingACoinLowersTheCount() {
		member();
		game();
		// The count's pixels before use, compared afterwards to show it was redrawn.
		int[] count = count();
		assertTrue(strokes(h.screen(), 400, 108, 40, 24) > 10);		// the count under the coin
		h.tap(Main.COIN_X, Main.COIN_Y);
		assertEquals("所持数: 3枚", text(R.id.text_itemnum));
		use();
		assertNull(h.frontDialog());
		assertFalse(Arrays.equals(count, count()));
		h.tap(Main.COIN_X, Main.COIN_Y);
		assertEquals("所持数: 2枚", text(R.id.text_itemnum));
		// Declines the second use, then goes back and confirms, leaving for the title.
		h.click("いいえ");
		h.key("BACK");
		h.click("はい");
		h.tap(240, 570);											// the record screen: the coin and its count
		assertEquals(mahjong.VMODE_RECORD, h.game().getMode());
		assertTrue(strokes(h.screen(), 410, 34, 40, 24) > 10);
	}

	@Test
	public void usingACoinWithNoneLeftShowsTheServersRefusal() {
		// A fixed uid, for which the count below shows zero coins.
		member("nocoin");
		game();
		h.tap(Main.COIN_X, Main.COIN_Y);
		assertEquals("所持数: 0枚", text(R.id.text_itemnum));
		use();
		AlertDialog d = (AlertDialog)h.frontDialog();
		assertEquals("アイテム使用", String.valueOf(shadowOf(d).getTitle()));
		assertEquals("コインを持っていません。", String.valueOf(shadowOf(d).getMessage()));
	}

	@Test
	public void aFailedOrMalformedAnswerKeepsTheShopShutAndTellsTheUserUntilAListComes() {
		member();
		for (String answer : new String[] { null, "<html>a page</html>" }) {		// no server; a page, not the list
			// For each answer, the footer's shop tap must fall back to the title with the failure
			// message.
			through(answer, () -> {
				h.tap(336, 769);
				until(() -> h.game().getMode() == mahjong.VMODE_TITLE);
			});
			assertEquals("ショップを開けませんでした。", message());
			h.click("OK");
			FooterView.lFooterTouchTime = 0;						// a second later (the footer takes one press a second)
		}
		// With the default proxy back, the shop opens as usual.
		openShop();
		h.key("BACK");

		// A coin's use that gets no answer shows the connection error.
		game();
		h.tap(Main.COIN_X, Main.COIN_Y);
		// A null answer closes the proxy port, so the coin's request gets no answer.
		through(null, this::use);
		assertEquals(h.top().getString(R.string.con_error_message), message());
	}

	@Test
	public void theListScrollsNoFurtherThanItsEnds() {
		member();
		openShop();
		// 673 is the lowest buy row with the list at its top.
		assertEquals(673, lastBuyRow());							// entries 1 to 4 in view
		for (int i = 0; i < 2; i++) {
			// Two 500 px drags up both give 661, so the list stops at its lower end.
			drag(600, 100);
			assertEquals(661, lastBuyRow());						// entry 5 in view, 155 px up at most
		}
		// Two drags down return it to the top, with the same 673.
		drag(150, 690);
		drag(150, 690);
		assertEquals(673, lastBuyRow());
	}

	@Test
	public void theUseDialogShowsOneAtATimeAndOpensOnlyOnATapOfTheCoin() {
		member();
		game();
		for (int i = 0; i < 2; i++) {								// two taps in one frame, then one more
			h.touch(MotionEvent.ACTION_DOWN, Main.COIN_X, Main.COIN_Y);
			h.touch(MotionEvent.ACTION_UP, Main.COIN_X, Main.COIN_Y);
		}
		h.frames(1);
		h.tap(Main.COIN_X, Main.COIN_Y);
		// Only one use dialog shows, whatever the number of taps.
		assertEquals(1, h.showingDialogs().size());
		h.click("いいえ");
		// A press away from the coin, released on it, must open no dialog.
		h.touch(MotionEvent.ACTION_DOWN, 240, 400);
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, Main.COIN_X, Main.COIN_Y);
		h.frames(1);
		assertNull(h.frontDialog());
	}

	/** A member of a uid of its own (the stand-in starts a new uid with 3 coins), with the item list in. */
	private void member() {
		// nanoTime gives each test its own uid.
		member("u" + System.nanoTime());
	}

	private void member(String uid) {
		BsTableGamesAuth3.setAccount(uid);
		h.launch();
		// Waits until ItemManager's state is UNKNOWN before the test goes on.
		until(() -> ItemManager.get().mState == ItemManager.State.UNKNOWN);
	}

	private void openShop() {
		h.tap(336, 769);
		// The shop is open once the mode state is 1 and the shop's task is waiting.
		until(() -> h.game()._v[mahjong.V_MODE_STATE] == 1 && ShopView.get().mTaskState == ShopView.TaskState.WAIT);
	}

	private void game() {
		h.tap(240, 470);
		h.frames(2);
	}

	/** Yes in the use dialog, then until the answer is in. */
	private void use() {
		h.click("はい");
		until(() -> ItemManager.get().mState == ItemManager.State.GAMEPLAY);
		h.frames(1);
	}

	/**
	 * One frame after each of down, move and up, so each event is handled in its own frame.
	 */
	private void drag(int fromY, int toY) {
		h.touch(MotionEvent.ACTION_DOWN, 240, fromY);
		h.frames(1);
		h.touch(MotionEvent.ACTION_MOVE, 240, toY);
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, 240, toY);
		h.frames(1);
	}

	/** The lowest screen row of a buy button in the list (its left part, column x 300). */
	private int lastBuyRow() {
		// Keeps the last row from y 100 to 699 at x 300 whose colour is near the atlas pixel at
		// (324, 670), or -1 if none matches.
		Bitmap atlas = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.shop);
		Bitmap s = h.screen();
		int last = -1;
		for (int y = 100; y < 700; y++) {
			last = near(atlas.getPixel(324, 670), s.getPixel(300, y)) ? y : last;
		}
		return last;
	}

	private void until(BooleanSupplier done) {
		boolean ok = false;
		// At most 1000 tries, one frame and 5 ms each, before the assertion fails.
		for (int i = 0; i < 1000 && !(ok = done.getAsBoolean()); i++) {
			h.frames(1);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(ok);
	}

	private int[] count() {
		// A 40 by 24 px block at (400, 108), with a row stride of 40.
		int[] px = new int[40 * 24];
		h.screen().getPixels(px, 0, 40, 400, 108, 40, 24);
		return px;
	}

	/** Runs step while the app's requests go through a proxy on this machine: none there (answer null), or one answering answer. */
	private void through(String answer, Runnable step) {
		ProxySelector was = ProxySelector.getDefault();
		// Port 0 gives a free port; a null answer closes the socket at once, so connections to the
		// proxy are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", s.getLocalPort()));
			if (answer == null) {
				s.close();
			} else {
				new Thread(() -> serve(s, answer)).start();
			}
			// Every URI goes through the proxy; the earlier selector is restored in finally.
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) { return List.of(p); }
				public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
			});
			step.run();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			ProxySelector.setDefault(was);
		}
	}

	private static void serve(ServerSocket s, String answer) {
		try {
			for (;;) {
				try (Socket c = s.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
					long len = 0;
					// Reads header lines up to the blank one, keeping Content-Length (the 15
					// characters of "content-length:"), then skips that many body bytes; for
					// example, "Content-Length: 12" skips 12.
					for (String l; (l = in.readLine()) != null && !l.isEmpty();) {
						len = l.toLowerCase().startsWith("content-length:") ? Long.parseLong(l.substring(15).trim()) : len;
					}
					for (long n = len; n > 0 && in.read() >= 0; n--) {
					}
					// The body's byte length is sent in the header, and the connection closes when
					// try ends.
					byte[] b = answer.getBytes(StandardCharsets.UTF_8);
					c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + b.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					c.getOutputStream().write(b);
				}
			}
		} catch (IOException e) {
			// closed after the step
		}
	}

	private String message() {
		return String.valueOf(shadowOf((AlertDialog)h.frontDialog()).getMessage());
	}

	private String text(int id) {
		return String.valueOf(((TextView)h.frontDialog().findViewById(id)).getText());
	}

	private static boolean near(int a, int b) {
		// Sum of the red, green and blue differences under 24; alpha is ignored.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	/** Pixels brighter or darker than their right neighbour by much: the strokes of text in the area. */
	private static int strokes(Bitmap s, int x0, int y0, int w, int hgt) {
		int n = 0;
		for (int y = y0; y < y0 + hgt; y++) {
			for (int x = x0; x < x0 + w; x++) {
				// Compares each pixel with the one to its right, so x0 + w is read as well.
				n += near(s.getPixel(x, y), s.getPixel(x + 1, y)) ? 0 : 1;
			}
		}
		return n;
	}
}
