/*
 * Drives the app through its footer buttons, checking the app catalog dialog, the login web page
 * and the prize entry form. Each test starts the local web API server, clears the account and the
 * footer's touch state, and launches the app through Host. Helpers tap footer coordinates, wait
 * for dialogs by stepping frames, and read dialog messages, warnings and displayed bitmaps.
 * offline swaps the default proxy selector for one aimed at a closed port and restores it
 * afterwards.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.mahjong.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app catalog, the login page and the prize entry, through the app as the start command runs it,
 * with the web API stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.RealViewAnimator.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogLoginPrizeTest {

	/**
	 * Screen y of the footer buttons; the tests tap x 144 for login, 336 for the catalog and 432
	 * for the prize menu.
	 */
	static final int FOOTER_Y = 769;
	/**
	 * Prefix of the store page address; the test appends the app's id.
	 */
	static final String STORE = "market://details?id=com.veldevo.";

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Host h = new Host();

	@Before
	public void start() {
		server.WebApiServer.start(server.WebApiServer.DEFAULT_PORT);
		BsTableGamesAuth3.setAccount("");
		// Resetting FooterView's static touch time and flag keeps a press left over from an
		// earlier test from tripping the one-second footer guard.
		FooterView.lFooterTouchTime = 0;
		FooterView.bTouchFlag = false;
		h.launch();
		h.frames(1);
	}

	@Test
	public void catalogShowsTheServedAppsAndTheirImages() {
		Gallery g = openCatalog();
		assertEquals(5, g.getCount());
		// The first three are the bundled images.
		assertTrue(shown(g.getChildAt(0)).sameAs(BitmapFactory.decodeResource(ctx.getResources(), R.raw.othello_thumb)));
		assertTrue(shown(big()).sameAs(((BitmapDrawable)ctx.getDrawable(R.raw.othello)).getBitmap()));
		// Reaches the fourth entry through the third, with select checking each tap.
		select(g, 2);
		select(g, 3);
		// The fourth app's thumbnail and big image are the served ones (shogi: 96 and 320 px, brown).
		Bitmap thumb = shown(g.getSelectedView()), image = shown(big());
		assertEquals(96, thumb.getWidth());
		assertEquals(0xff6d4c41, thumb.getPixel(2, 2));
		assertEquals(320, image.getWidth());
		assertEquals(0xff6d4c41, image.getPixel(2, 2));
		h.click("閉じる");
		h.frames(2);
		assertNull(h.frontDialog());
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
	}

	@Test
	public void startingAnAbsentAppOffersItsStorePage() {
		openCatalog();
		h.pick(1);													// the start command's steps
		assertTrue(shown(big()).sameAs(((BitmapDrawable)ctx.getDrawable(R.raw.kiracle)).getBitmap()));
		h.click("アプリの画像");
		assertEquals("アプリを起動します。\nよろしいですか？", message());
		h.click("はい");
		assertEquals("アプリが見つかりません。\nストアページを開きますか？", message());
		h.click("OK");
		assertTrue(h.events.contains("opens: android.intent.action.VIEW " + STORE + "kiracle"));
		assertTrue(h.events.contains("the app ended"));
	}

	@Test
	public void anInstalledAppStartsAndNoOrBackLeaveTheCatalog() {
		// Registers the activity so the package manager reports the app as installed, which makes
		// "はい" start it instead of offering the store page.
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.veldevo.othello", "com.veldevo.othello.Main"));
		openCatalog();
		tapView(big());
		h.click("いいえ");											// the catalog stays
		h.frames(2);
		assertEquals(mahjong.VMODE_APPCATALOG, h.game().getMode());
		h.key("BACK");												// ends it
		h.frames(2);
		assertNull(h.frontDialog());
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		// The footer refuses a second press within a second, so time must pass before the catalog
		// can be reopened.
		aSecondLater();
		openCatalog();												// it opens again
		tapView(big());
		h.click("はい");
		assertTrue(h.events.toString(), h.events.contains("the app ended"));
		assertTrue(h.events.toString().contains("cmp=com.veldevo.othello/.Main"));
	}

	@Test
	public void aCatalogThatCannotBeHadIsReported() {
		// With every connection refused the catalog fetch fails, so an error dialog appears and
		// the mode stays at the title.
		offline(() -> {
			h.tap(336, FOOTER_Y);
			waitFor(() -> h.frontDialog() != null);
		});
		assertEquals("アプリカタログを取得できませんでした。", message());
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
	}

	@Test
	public void loginOpensItsPageAndBackReturnsToTheGame() {
		h.tap(144, FOOTER_Y);
		// The login page is the first WebView among the top activity's views; its last loaded URL
		// must equal the url_android_login string.
		WebView page = (WebView)Host.views(h.top().getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
		assertEquals(ctx.getString(R.string.url_android_login), shadowOf(page).getLastLoadedUrl());
		h.key("BACK");
		assertEquals(mahjong.class, h.top().getClass());
	}

	@Test
	public void anEmptyPrizeEntryIsRefusedAndAFullOneIsSentAndKeptAsThePlayersName() {
		openPrizeEntry();
		h.click("登録");
		assertEquals(ctx.getString(R.string.name_warning_no_input), warning(R.id.nameWarning));
		assertEquals(ctx.getString(R.string.mail_warning_no_input), warning(R.id.mailWarning));
		assertEquals(mahjong.VMODE_TITLE_NAME_CHANGE, h.game().getMode());
		send("花子", "hanako@example.com");
		assertEquals(ctx.getString(R.string.prize_entry_complete), message());
		h.click("OK");
		h.frames(2);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertEquals("花子", h.game().m_strPlayerName);
		// Backing out and relaunching shows that the name survives a restart.
		h.key("BACK");
		h.click("はい");
		h.launch();
		assertEquals("花子", h.game().m_strPlayerName);
	}

	@Test
	public void aWrongMailIsRefusedAndACancelledOrFailedEntryKeepsTheName() {
		openPrizeEntry();
		send("太郎", "taro.example.com");
		assertEquals(ctx.getString(R.string.mail_warning), warning(R.id.mailWarning));
		h.click("キャンセル");
		h.frames(2);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		aSecondLater();
		openPrizeEntry();
		// A send that cannot reach the server shows the connection error and leaves the player's
		// name empty.
		offline(() -> send("太郎", "taro@example.com"));
		assertEquals(ctx.getString(R.string.con_error_message), message());
		h.click("OK");
		h.frames(2);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertEquals("", h.game().m_strPlayerName);
	}

	/**
	 * Taps the catalog button and steps frames until the gallery dialog is in front.
	 */
	private Gallery openCatalog() {
		h.tap(336, FOOTER_Y);
		waitFor(() -> gallery() != null);
		h.screen();													// lays the dialog out as it shows
		return gallery();
	}

	/** The footer takes no press within a second of the last (on the wall clock). */
	private void aSecondLater() {
		// Frames follow the wall clock only while realTime is set.
		h.realTime = true;
		h.frames(21);
		h.realTime = false;
	}

	private void openPrizeEntry() {
		h.tap(432, FOOTER_Y);
		h.click("賞品の登録");
		h.frames(1);
	}

	/**
	 * Fills both fields and presses send, then waits until the progress dialog is gone, so the
	 * next read sees the result dialog or the warnings.
	 */
	private void send(String name, String mail) {
		h.click("名前");
		h.type(name);
		h.click("メールアドレス");
		h.type(mail);
		h.click("登録");
		waitFor(() -> !(h.frontDialog() instanceof ProgressDialog));
	}

	/** Runs step while this machine reaches no server (a proxy that refuses every connection). */
	private void offline(Runnable step) {
		ProxySelector was = ProxySelector.getDefault();
		int port;
		// Binding port 0 picks a free port; closing the socket at once leaves nothing listening,
		// so connections through this proxy are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Proxy refusing = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return List.of(refusing); }
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
		});
		try {
			step.run();
		} finally {
			// Restored in finally, so the default proxy selector comes back even when step fails
			// an assertion.
			ProxySelector.setDefault(was);
		}
	}

	/**
	 * Polls up to 250 times, 20 ms apart, stepping one frame each time, so it waits about five
	 * seconds of wall time before the final assertion reports a timeout.
	 */
	private void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			h.frames(1);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private Gallery gallery() {
		// null when no dialog is in front, so waitFor can poll before the catalog appears.
		return (h.frontDialog() == null) ? null : h.frontDialog().findViewById(R.id.gallery);
	}

	private View big() {
		return ((ImageSwitcher)h.frontDialog().findViewById(R.id.switcher)).getCurrentView();
	}

	private String message() {
		return String.valueOf(shadowOf((AlertDialog)h.frontDialog()).getMessage());
	}

	private String warning(int id) {
		TextView v = h.frontDialog().findViewById(id);
		// A hidden warning reads as null, so the equality checks fail when the warning is not
		// shown.
		return v.getVisibility() == View.VISIBLE ? String.valueOf(v.getText()) : null;
	}

	private static Bitmap shown(View v) {
		return ((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
	}

	/** Taps the gallery's item at pos (it must show), as a finger does. */
	private void select(Gallery g, int pos) {
		// The child index is relative to the first visible position, because a gallery holds only
		// its visible children.
		tapView(g.getChildAt(pos - g.getFirstVisiblePosition()));
		assertEquals(pos, g.getSelectedItemPosition());
		assertEquals(pos, mahjong.viewPos);
	}

	/** A finger's tap on the shown part of v in the front dialog. */
	private void tapView(View v) {
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share one timestamp and the centre of the visible rect, so no movement
			// is reported between them.
			MotionEvent e = MotionEvent.obtain(t, t, a, r.exactCenterX(), r.exactCenterY(), 0);
			h.frontDialog().getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
		// The gallery scrolls on the clock: let its time pass before the looper runs again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		h.frames(1);
	}
}
