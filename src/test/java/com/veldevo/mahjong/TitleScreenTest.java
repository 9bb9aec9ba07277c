/*
 * Drives the title screen through Host as a user would. Each test starts from a fresh launch of
 * the launcher activity, steps frames, and then checks what is drawn, which pages or activities
 * open, and which settings survive ending and relaunching the app. The pixel checks compare the
 * rendered screen with the app's own art, so they depend on the footer geometry below. Static
 * state shared with the app (the footer's press block, the menu type, the account) is set by the
 * tests before the steps that read it.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.BsSDK.Rectangle;
import com.veldevo.mahjong.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The title screen's jobs, through the app as the start command runs it (host.Host): launcher
 * activity, frame loop, and a user's taps, keys, menu choices and clicks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleScreenTest {

	/**
	 * Centre row of the footer icons, in game-screen pixels that Host.touch maps onto the view.
	 */
	static final int FOOTER_Y = Main.SCREEN_H / 2 + 369;
	/**
	 * Centres of the five footer slots: the 480-pixel width split into slots of 96, so slot i is
	 * centred at 48 + 96 * i.
	 */
	static final int[] FOOTER_X = { 48, 144, 240, 336, 432 };

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Host h = new Host();

	@Before
	public void start() {
		// A new process: a guest, and no footer press yet.
		BsTableGamesAuth3.setAccount("");
		// These statics hold the last footer press, so they are cleared to keep a press from an
		// earlier test from blocking this test's taps.
		FooterView.lFooterTouchTime = 0;
		FooterView.bTouchFlag = false;
		// The new Host's stack is empty, so launch builds the activity from scratch.
		h.launch();
		h.frames(1);
	}

	@Test
	public void startShowsTheTitleWithTheGuestFooter() {
		h.frames(2);
		assertNull(h.frontDialog());
		Bitmap screen = h.screen();
		// The title art's 480x400 rectangle, centred at (240, 200), starts at the screen's
		// top-left corner.
		assertTrue(drawn(screen, 240, 200, R.raw.img_title01, new Rectangle(0, 0, 480, 400)));
		// Guest footer order, left to right; slot i must show the atlas rectangle of guest[i].
		int[] guest = { FooterView.IMG_ID_MENU_ICON_REGIST, FooterView.IMG_ID_MENU_ICON_LOGIN,
			FooterView.IMG_ID_MENU_ICON_TAKEOVER, FooterView.IMG_ID_MENU_ICON_APP, FooterView.IMG_ID_MENU_ICON_OPT };
		for (int i = 0; i < 5; i++) {
			assertTrue("footer item " + i, icon(screen, i, guest[i]));
		}
	}

	@Test
	public void footerItemsFireOnReleaseAndAPressWithinASecondIsBlockedUntilRelease() {
		String takeover = "opens: android.intent.action.VIEW " + ctx.getString(R.string.url_android_takeover);
		h.touch(MotionEvent.ACTION_DOWN, FOOTER_X[2], FOOTER_Y);			// pressed, released off it: dropped
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, 240, 300);
		h.frames(1);
		h.touch(MotionEvent.ACTION_DOWN, 240, 300);							// a later touch released on it fires nothing
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, FOOTER_X[2], FOOTER_Y);
		h.frames(1);
		assertFalse(h.events.contains(takeover));
		// Waits out the block left by the presses above, so that the next press counts.
		waitASecond();
		h.touch(MotionEvent.ACTION_DOWN, FOOTER_X[2], FOOTER_Y);			// TAKEOVER
		h.frames(1);
		// Nothing opens on the press itself; the item fires only on the release.
		assertFalse(h.events.contains(takeover));
		h.touch(MotionEvent.ACTION_UP, FOOTER_X[2], FOOTER_Y);
		h.frames(1);
		assertTrue(h.events.contains(takeover));

		h.touch(MotionEvent.ACTION_DOWN, FOOTER_X[0], FOOTER_Y);			// REGIST, within a second
		h.frames(1);
		// Waiting here does not lift the block: it holds until the finger is lifted, as the moves
		// and release below show.
		waitASecond();
		h.touch(MotionEvent.ACTION_MOVE, 240, 460);							// slides onto 対局開始: still blocked
		h.frames(1);
		h.touch(MotionEvent.ACTION_MOVE, 240, 470);
		h.frames(1);
		h.touch(MotionEvent.ACTION_UP, 240, 470);							// the release only ends the block
		h.frames(1);
		// Still only the title activity, and the menu type still 0, so sliding onto the start
		// button started no game.
		assertEquals(1, h.stack.size());
		assertEquals(0, mahjong.m_nMenuType);
		// After the release, a fresh tap on REGIST goes through and opens the sign-up page in
		// LoginActivity.
		h.tap(FOOTER_X[0], FOOTER_Y);
		assertEquals(LoginActivity.class, h.top().getClass());
		assertEquals(ctx.getString(R.string.url_android_signup), GlobalShar.getURL());
		// BACK finishes LoginActivity; Host's settle pops it and resumes the title.
		h.key("BACK");
		assertEquals(mahjong.class, h.top().getClass());

		// A member: the sign-in stand-in holds an account when the app comes back.
		BsTableGamesAuth3.setAccount("u123");
		// HOME and then launch resume the same title activity, so the footer has to show the
		// member's icons without a fresh start.
		h.key("HOME");
		h.launch();
		// Waits out the block from the REGIST tap so that the AVATAR tap below fires.
		waitASecond();
		int[] member = { FooterView.IMG_ID_MENU_ICON_AVA, FooterView.IMG_ID_MENU_ICON_TAKEOVER,
			FooterView.IMG_ID_MENU_ICON_APP, FooterView.IMG_ID_MENU_ICON_SHOP, FooterView.IMG_ID_MENU_ICON_OPT };
		Bitmap screen = h.screen();
		for (int i = 0; i < 5; i++) {
			assertTrue("member item " + i, icon(screen, i, member[i]));
		}
		h.tap(FOOTER_X[0], FOOTER_Y);									// AVATAR
		// The site page is url_android_site with the account filled in for its %s.
		assertTrue(h.events.contains("opens: android.intent.action.VIEW "
				+ String.format(ctx.getString(R.string.url_android_site), "u123")));
	}

	@Test
	public void aMovedButtonIsHitWhereItIsDrawn() {
		GameButton b = new GameButton();
		b.set(100, 100, 40, 20, 0, 1);
		b.setPos(300, 500);
		// setPos moves the hit area with the button: the new position hits and the old one no
		// longer does.
		assertTrue(b.isHit(300, 500));
		assertFalse(b.isHit(100, 100));
		// addY shifts the button up by 100, so (300, 400) now hits.
		b.addY(-100);
		assertTrue(b.isHit(300, 400));
	}

	@Test
	public void optionsMenuFollowsTheMenuTypeAndActs() {
		String option = ctx.getString(R.string.menu_option), help = ctx.getString(R.string.menu_help);
		String site = ctx.getString(R.string.menu_sitejump), back = ctx.getString(R.string.menu_back_title);
		// As a guest on the title, the menu holds option, help and the site jump, in that order.
		assertEquals(Arrays.asList(option, help, site), h.menuTitles());
		h.menu(site);
		// A guest has no account, so the site page gets an empty string for its %s.
		assertTrue(h.events.contains("opens: android.intent.action.VIEW " + String.format(ctx.getString(R.string.url_android_site), "")));
		h.menu(option);
		assertTrue(h.describe().contains("dialog: " + option));
		h.click("OK");
		assertNull(h.frontDialog());

		// Once a game is started, the third item becomes the way back to the title, and confirming
		// it restores the title's menu.
		h.tap(240, 470);												// 対局開始
		assertEquals(Arrays.asList(option, help, back), h.menuTitles());
		h.menu(back);
		h.frames(1);
		assertEquals("タイトルに戻りますか？", message());
		h.click("はい");
		h.frames(1);
		assertEquals(Arrays.asList(option, help, site), h.menuTitles());
	}

	@Test
	public void optionDialogControlsActAndAreKeptAtTheNextStart() {
		Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
		AudioManager audio = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		// Sound plays from the start, and each サウンド click toggles it.
		assertTrue(h.game().isSoundPlaying());
		h.tap(FOOTER_X[4], FOOTER_Y);									// OPTION
		assertTrue(h.describe().contains("dialog: " + ctx.getString(R.string.menu_option)));
		h.click("サウンド");
		assertFalse(h.game().isSoundPlaying());
		h.click("サウンド");
		assertTrue(h.game().isSoundPlaying());
		// Leaves sound off, clicks vibration twice, and picks あり and 左手, so the state checked
		// after the restart is sound off, vibration on, あり and 左手.
		h.click("サウンド");
		h.click("バイブレーション");
		h.click("バイブレーション");
		// The last vibration requested lasted 300 ms.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		h.click("あり");
		h.click("左手");
		// The volume bar sets the music stream directly.
		h.seek("音量", 5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		h.click("OK");
		assertNull(h.frontDialog());

		// Ending and relaunching the app must bring every one of these settings back, as the
		// dialog's description shows.
		restart();
		assertFalse(h.game().isSoundPlaying());
		h.menu(ctx.getString(R.string.menu_option));
		assertTrue(h.describe(), h.describe().contains("seek: 音量: 5/15\n    buttons: [サウンド: OFF (off)] "
				+ "[バイブレーション: ON (on)] [あり (on)] [なし (off)] [右手 (off)] [左手 (on)]"));
	}

	@Test
	public void helpDialogShowsHowToPlayAndOkClosesIt() {
		h.menu(ctx.getString(R.string.menu_help));
		h.frames(1);
		assertTrue(h.describe().contains("dialog: 遊び方"));
		assertEquals(ctx.getString(R.string.howtoplay), message());
		h.click("OK");
		assertNull(h.frontDialog());
		// The same help text also opens from the option dialog's howto button.
		h.tap(FOOTER_X[4], FOOTER_Y);
		h.click(ctx.getString(R.string.howto_button));					// from the option dialog
		assertEquals(ctx.getString(R.string.howtoplay), message());
	}

	@Test
	public void chatKeepsTenMessagesNewestFirstAcrossAStart() {
		mahjong.m_nMenuType = 3;										// as the online game sets it
		chat();
		assertEquals(ctx.getString(R.string.chatlist1_02), h.listItems().get(1));	// no history yet: the first preset list
		h.click(ctx.getString(R.string.chatlist1_02));
		h.click("発言");
		h.frames(1);
		// Newest first: after m1..m10 the list is m10..m1, and repeating m5 makes it m5, m10, m9,
		// m8, m7, m6, m4, m3, m2, m1, still ten entries.
		List<String> expected = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			say("m" + i);
			expected.add(0, "m" + i);
		}
		say("m5");														// known: moves to the front
		expected.remove("m5");
		expected.add(0, "m5");
		say("");														// empty: not kept
		// The history must come through ending and relaunching the app.
		restart();
		// Set again before the chat that follows the restart, as it was for the first chat.
		mahjong.m_nMenuType = 3;
		chat();
		assertEquals(expected, h.listItems());
	}

	@Test
	public void soundStopsOnHomeAndBackOnTheTitleAsksBeforeEnding() {
		// Held before the steps, because after BACK and はい the stack is empty and top() would
		// throw.
		Activity app = h.top();
		assertTrue(h.game().isSoundPlaying());
		// HOME stops the game's sound; launch after HOME resumes the same activity and its sound.
		h.key("HOME");
		assertFalse(h.game().isSoundPlaying());
		h.launch();
		assertTrue(h.game().isSoundPlaying());
		h.key("BACK");
		assertEquals(ctx.getString(R.string.exit_play_message), message());
		// いいえ leaves the app running, while はい finishes it, and Host then destroys it and empties
		// the stack.
		h.click("いいえ");
		assertFalse(app.isFinishing());
		h.key("BACK");
		h.click("はい");
		assertTrue(app.isDestroyed());
		assertTrue(h.stack.isEmpty());
	}

	//-------------------------------------------------------
	private void waitASecond() {
		h.realTime = true;												// the footer's block runs on the wall clock
		// 21 frames at wall-clock pace, so the footer's one-second block can lapse.
		h.frames(21);
		// Back to instant frames, so that later steps do not sleep.
		h.realTime = false;
	}

	/** The app ended from the title (BACK, yes) and started again from the launcher. */
	private void restart() {
		h.key("BACK");
		h.click("はい");
		// Only an empty stack means the activity was destroyed, which makes the relaunch a fresh
		// start rather than a resume.
		assertTrue(h.stack.isEmpty());
		h.launch();
		h.frames(1);
	}

	private void chat() {
		h.menu(ctx.getString(R.string.menu_textchat));
		h.frames(1);
	}

	private void say(String msg) {
		// Each message reopens the chat dialog, then types and sends it.
		chat();
		h.type(msg);
		h.click("発言");
		h.frames(1);
	}

	private String message() {
		// The front dialog is cast to AlertDialog, so this fits only alert dialogs.
		return String.valueOf(shadowOf((android.app.AlertDialog)h.frontDialog()).getMessage());
	}

	private boolean icon(Bitmap screen, int slot, int img) {
		// The icon's rectangle in the footer atlas, taken from FooterView's own texture table and
		// centred on the slot.
		Rectangle r = FooterView.get().TextureInfo[img];
		return drawn(screen, FOOTER_X[slot], FOOTER_Y, R.raw.footermenu, r);
	}

	/** Whether the opaque pixels of rectangle r of the art are on the screen, centred at (cx, cy). */
	private boolean drawn(Bitmap screen, int cx, int cy, int art, Rectangle r) {
		// Decoded for each check; the atlas pixels are read at their own coordinates inside r.
		Bitmap atlas = BitmapFactory.decodeResource(ctx.getResources(), art);
		int same = 0, opaque = 0;
		for (int y = 0; y < r.h; y++) {
			for (int x = 0; x < r.w; x++) {
				int a = atlas.getPixel(r.x + x, r.y + y);
				// Only fully opaque art pixels count, so transparent or blended edges over a
				// different background cannot fail a match.
				if (Color.alpha(a) == 255) {
					opaque++;
					int s = screen.getPixel(cx - r.w / 2 + x, cy - r.h / 2 + y);
					// A summed channel difference under 24 counts as the same colour; for example,
					// (200,100,50) against (210,105,55) differs by 20 and counts.
					if (Math.abs(Color.red(a) - Color.red(s)) + Math.abs(Color.green(a) - Color.green(s))
							+ Math.abs(Color.blue(a) - Color.blue(s)) < 24) {
						same++;
					}
				}
			}
		}
		// More than 90% must match: with 100 opaque pixels, 91 are needed, since 100 * 9 / 10 is
		// 90. Art with no opaque pixels never counts as drawn.
		return opaque > 0 && same > opaque * 9 / 10;
	}
}
