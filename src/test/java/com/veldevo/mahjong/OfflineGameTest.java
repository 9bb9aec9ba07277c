/*
 * Drives the offline game through Host taps and frame steps, reading the engine's state from
 * CKernel's static accessors and the rendered screen as a Bitmap. Each test starts from the title
 * that start() launched. It taps the start button and then steps frames until seat 0 is waited on
 * (bit 0 of the waiting mask), because only then does a tap on the hand become a move. Screen
 * checks compare pixel blocks of the hand row, button art decoded from the game image, and the
 * colours of the overlay and the timer text. The record test relaunches the app to check that the
 * counters kept over the relaunch match the game just played.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.mahjong.host.Host;

import engine.ACTION;
import engine.CKernel;
import engine.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The offline game against three CPU seats, played from the title as a user plays it (host.Host).
 * Games are seeded by the clock, so the tests hold for any deal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineGameTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own Host.
	 */
	private final Host h = new Host();

	@Before
	public void start() {
		// Statics outlive a test within one process, so the account and the footer's touch gate
		// are reset before each launch.
		BsTableGamesAuth3.setAccount("");
		FooterView.lFooterTouchTime = 0;
		FooterView.bTouchFlag = false;
		h.launch();
		// One frame after launch, so the title has run once before the first tap.
		h.frames(1);
	}

	@Test
	public void tableShowsTheOwnHandATouchedTileIsDiscardedAndPassIsOffered() {
		h.tap(240, 470);												// 対局開始
		assertEquals(mahjong.VMODE_GAME, h.game().getMode());
		framesUntilMyTurn();
		// Seat 0 is the user's seat; while a tile is drawn the hand still reports 13 tiles and the
		// drawn one is held apart, which the discard check below relies on.
		int[] hand = CKernel.getHand(0);
		assertEquals(13, hand.length);
		// Face up as the kernel says: two places look alike exactly when their tiles are of one kind.
		Bitmap screen = h.screen();
		// Checks all 78 pairs of the 13 places; the message "i/j" names the failing pair.
		for (int i = 0; i < 13; i++) {
			for (int j = i + 1; j < 13; j++) {
				assertEquals(i + "/" + j, kind(hand[i]) == kind(hand[j]), sameTile(screen, i, j));
			}
		}
		// Kept so that, after hand[0] is discarded, the drawn tile can be shown to have joined the
		// hand, keeping it at 13.
		int drawn = CKernel.getDrawnTile(0);
		// Offsets 16 and 22 are the middle of the first 32 by 44 place that sameTile reads.
		h.tap(Main.HAND_X + 16, Main.HAND_Y + 22);						// the first tile of the hand
		assertArrayEquals(new int[] { hand[0] }, CKernel.getDiscards(0));
		assertEquals(13, CKernel.getHand(0).length);
		assertTrue(contains(CKernel.getHand(0), drawn));

		// Discard the drawn tile until a call on a discard is offered, then pass on it.
		int kinds = 0, called = -1;
		// On each frame this either closes a result screen or, on seat 0's turn, reads the offered
		// actions; it stops at the first offer that includes CANCEL, and gives up after 6000
		// frames.
		for (int f = 0; kinds == 0; f++) {
			assertTrue("no call offered", f < 6000);
			h.frames(1);
			if (h.game()._v[mahjong.V_MODE_STATE] == Main.GS_RESULT) {
				// Tapping the result screen starts the next hand, so the search carries on across
				// hands.
				h.tap(240, 400);
			} else if ((CKernel.getWaitingMask() & 1) != 0) {
				java.util.Set<Integer> offered = new java.util.HashSet<>();
				for (ACTION a : CKernel.getActions(0)) {
					offered.add(a.state);										// a button each
					// Keeps n1 of the last action that isn't CANCEL as the tile being called, so
					// the check after passing can look for it.
					called = (a.state != Global.CANCEL) ? a.n1 : called;
				}
				if (offered.contains(Global.CANCEL)) {
					kinds = offered.size();
				} else {
					// With no pass on offer it is an ordinary turn: the drawn tile sits one place
					// plus an 8 px gap right of the hand, so with 13 tiles this taps HAND_X + 416
					// + 24.
					h.tap(Main.HAND_X + CKernel.getHand(0).length * 32 + 8 + 16, Main.HAND_Y + 22);
				}
			}
		}
		// The pass button is taken as the last of the kinds buttons, four to a row, with rows 60
		// px apart going up from 610; for example, 3 kinds gives column 2, row 0, y 610, and 5
		// kinds gives column 0, y 550.
		int col = (kinds - 1) % 4;
		// Columns step by 108 px from the right edge when m_nHandMode is 0 and from the left edge
		// otherwise; x is the button's centre, 62 px in for column 0.
		int x = (((mahjong)h.top()).m_nHandMode == 0) ? Main.SCREEN_W - 62 - col * 108 : 62 + col * 108;
		int y = 610 - (kinds - 1) / 4 * 60;
		Bitmap art = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.raw.img_game01);
		h.frames(1);													// drawn in the next frame
		Bitmap shown = h.screen();
		// Six samples (dx 2 to 17): opaque art pixels must appear unchanged on screen, and
		// transparent ones must show the backdrop, read at (0, 400).
		for (int dx = 2; dx < 20; dx += 3) {							// the パス button, left of its label
			int a = art.getPixel(Main.RC_GBUTTON.x + dx, Main.RC_GBUTTON.y + Main.RC_GBUTTON.h / 2);
			assertEquals(Color.alpha(a) == 255 ? a : shown.getPixel(0, 400),
					shown.getPixel(x - Main.RC_GBUTTON.w / 2 + dx, y));
		}
		h.tap(x, y);
		for (ACTION a : CKernel.getActions(0)) {
			// After the tap, no remaining action other than a discard may name the tile that was
			// passed on.
			assertTrue("still offered", a.state == Global.STATE_DISCARD || a.n1 != called);	// passed on it
		}
		// Passing leaves seat 0 without melds.
		assertEquals(0, CKernel.getMelds(0).length);
	}

	@Test
	public void withTheTimeLimitTheTurnEndsByItselfAndTheNextHandHasTheRightDealer() {
		timeLimitOn();
		h.tap(240, 470);
		framesUntilMyTurn();
		int drawn = CKernel.getDrawnTile(0);
		// Twenty frames short of the limit, nothing is discarded yet and the countdown text is on
		// screen.
		h.frames(Main.TIME_LIMIT_FRAMES - 20);
		assertEquals(0, CKernel.getDiscards(0).length);
		assertTrue(yellowNear(h.screen(), 60, 560));					// 残り n 秒
		h.frames(20);
		// The time-out discards the drawn tile, not one from the hand.
		assertArrayEquals(new int[] { drawn }, CKernel.getDiscards(0));

		// Steps of 10 frames, up to 15000 frames in all, until the hand's result state is reached.
		for (int f = 0; h.game()._v[mahjong.V_MODE_STATE] != Main.GS_RESULT; f++) {
			assertTrue("the hand does not end", f < 1500);
			h.frames(10);
		}
		assertEquals(Global.STATE_HANDOVER, CKernel.getPhase());
		int dark = h.screen().getPixel(12, 690);						// the overlay over the table
		assertTrue(Integer.toHexString(dark), Color.green(dark) < 20);
		int dealer = CKernel.getDealer(), honba = CKernel.getHonba(), type = CKernel.getResultType();
		boolean stays = true;											// nine terminals, aborts
		if (type == CKernel.RESULT_WIN) {
			stays = false;
			for (int i = 0; i < CKernel.getWinCount(); i++) {
				// On a win, the dealer stays if any of the winners (there may be several) is the
				// dealer.
				stays |= CKernel.agari[i].nSeat == dealer;
			}
		} else if (type == CKernel.RESULT_DRAW || type == CKernel.RESULT_NAGASI) {
			// On an exhaustive draw or nagashi, the dealer stays exactly when the dealer is
			// tenpai.
			stays = CKernel.getTenpai()[dealer];
		}
		// One frame past AUTO_NEXT_FRAMES lets the result screen move on to the next hand by
		// itself.
		h.frames(Main.AUTO_NEXT_FRAMES + 1);
		assertEquals(Main.GS_PLAY, h.game()._v[mahjong.V_MODE_STATE]);
		// The deal passes modulo 4; for example, dealer 3 passes to seat 0.
		assertEquals(stays ? dealer : (dealer + 1) % 4, CKernel.getDealer());
		// The honba count grows by one when the dealer stays or the hand is not a win, and goes
		// back to 0 when a non-dealer wins.
		assertEquals(stays || type != CKernel.RESULT_WIN ? honba + 1 : 0, CKernel.getHonba());
	}

	@Test
	public void aWholeGameEndsOnTheTitleAndItsRecordIsSavedAndShown() {
		timeLimitOn();
		// Captured before play so the record screen can be compared by pixels once a game is
		// recorded.
		Bitmap before = recordScreen();
		h.tap(240, 470);
		int wins = 0, dealtIn = 0;
		boolean counted = false;
		// With the time limit on, seat 0 plays itself, so steps of 50 frames run the whole game
		// until the mode leaves play.
		for (int f = 0; h.game().getMode() == mahjong.VMODE_GAME; f++) {
			assertTrue("the game does not end", f < 2000);
			h.frames(50);
			// The result must be both on screen and in the kernel's handover phase before it is
			// counted.
			boolean result = h.game()._v[mahjong.V_MODE_STATE] == Main.GS_RESULT
					&& CKernel.getPhase() == Global.STATE_HANDOVER;
			// counted holds the previous step's result flag, so a result screen that spans several
			// steps is counted only on the first of them.
			if (result && !counted && CKernel.getResultType() == CKernel.RESULT_WIN) {
				for (int i = 0; i < CKernel.getWinCount(); i++) {
					wins += CKernel.agari[i].nSeat == 0 ? 1 : 0;
				}
				// A deal-in is counted once per hand, from the first winner's nFrom only, when
				// that is seat 0.
				dealtIn += CKernel.agari[0].nFrom == 0 ? 1 : 0;
			}
			counted = result;
		}
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		assertTrue(CKernel.isGameOver());
		// Seat 0's nMark is read before the relaunch; as the only game played, it must become the
		// best score.
		int mark = CKernel.getGameResult()[0].nMark;

		// Back and then yes ends the app; launch starts a new run, which shows the counters as
		// they were kept.
		h.key("BACK");													// the app ends and starts again
		h.click("はい");
		h.launch();
		h.frames(1);
		int[] v = h.game()._v;
		assertEquals(1, v[mahjong.V_GAME_COUNT]);
		assertEquals(1, v[mahjong.V_FIRST_COUNT + 1]);					// 半荘戦
		assertEquals(wins, v[mahjong.V_AGARI_COUNT]);
		assertEquals(dealtIn, v[mahjong.V_HURIKOMI_COUNT]);
		assertEquals(mark, v[mahjong.V_BEST_SCORE]);
		// V_LAST_COUNT is 1 exactly when seat 0 finished fourth.
		assertEquals(CKernel.getGameResult()[0].nRank == 4 ? 1 : 0, v[mahjong.V_LAST_COUNT]);
		Bitmap after = recordScreen();
		assertFalse(same(before, after, 300, 90, 130, 24));				// ゲーム回数 0 -> 1
	}

	//-------------------------------------------------------
	private void timeLimitOn() {
		h.tap(432, 769);												// オプション
		// Picks "あり" (on) for the time limit and confirms, which leaves the caller on the title.
		h.click("あり");
		h.click("OK");
	}

	/**
	 * Opens the record screen from the title, captures one drawn frame and taps back, checking
	 * both mode changes so the caller is on the title again.
	 */
	private Bitmap recordScreen() {
		h.tap(240, 570);												// 記録
		assertEquals(mahjong.VMODE_RECORD, h.game().getMode());
		h.frames(1);
		Bitmap b = h.screen();
		h.tap(240, 400);
		assertEquals(mahjong.VMODE_TITLE, h.game().getMode());
		return b;
	}

	private void framesUntilMyTurn() {
		// Waits at most 200 frames for bit 0; the extra frame lets the turn be drawn before the
		// screen is read.
		for (int f = 0; (CKernel.getWaitingMask() & 1) == 0; f++) {
			assertTrue(f < 200);
			h.frames(1);
		}
		h.frames(1);
	}

	private static int kind(int id) {
		// The code is doubled and the red flag added, so a red tile and a plain tile of one code
		// count as different kinds, as sameTile tells their faces apart.
		return CKernel.tileCode(id) * 2 + (CKernel.isRedTile(id) ? 1 : 0);
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameTile(Bitmap s, int i, int j) {
		// Compares place i with place j, each a 32 by 44 px block at HAND_Y, within one bitmap.
		return same(s, s, Main.HAND_X + i * 32, Main.HAND_Y, 32, 44, Main.HAND_X + j * 32);
	}

	private static boolean same(Bitmap a, Bitmap b, int x, int y, int w, int hgt) {
		return same(a, b, x, y, w, hgt, x);
	}

	/**
	 * Exact pixel match; the first difference returns false, and bx shifts only b's block
	 * sideways.
	 */
	private static boolean same(Bitmap a, Bitmap b, int x, int y, int w, int hgt, int bx) {
		for (int dy = 0; dy < hgt; dy++) {
			for (int dx = 0; dx < w; dx++) {
				if (a.getPixel(x + dx, y + dy) != b.getPixel(bx + dx, y + dy)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Scans a 100 by 20 px box around (cx, cy) for a yellow pixel (red and green over 200, blue
	 * under 60) or a red one (red over 200, green under 60).
	 */
	private static boolean yellowNear(Bitmap s, int cx, int cy) {
		for (int y = cy - 10; y < cy + 10; y++) {
			for (int x = cx - 50; x < cx + 50; x++) {
				int p = s.getPixel(x, y);
				if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 60
						|| Color.red(p) > 200 && Color.green(p) < 60) {
					return true;
				}
			}
		}
		return false;
	}
}
