/*
 * Deals fixed hands through KernelTable and checks CKernel's scoring and the hand that follows.
 * The cases are a closed tsumo's fu and payments, and a yakuman ron that ends the game, with the
 * final ranks. They also cover tenpai payments on an exhaustive draw, an abortive nine-terminals
 * hand, and double ron under both rule values. Each test reads the result and deltas right after
 * the hand ends, then calls step once to check the next dealer, round and honba.
 */
package engine;

import static engine.KernelTable.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Points of known hands, the draw's payments, nine terminals, dealer rotation and the game's end. */
public class ScoringTest
{
	/**
	 * Rows that fill seats whose hands play no part in a test.
	 */
	static final int JUNK[][] = {
		{ 12, 14, 16, 22, 24, 26, 32, 34, 36, 38, 41, 18, 29 },
		{ 19, 28, 31, 37, 42, 51, 53, 15, 17, 26, 32, 36, 39 },
		{ 13, 17, 21, 25, 29, 31, 33, 37, 39, 43, 44, 51, 53 } };

	@Test
	public void tsumoPointsAndTheNextDealer()
	{
		deal(15, new int[][] { JUNK[0], { 11, 11, 11, 23, 23, 23, 34, 35, 36, 52, 52, 27, 28 }, JUNK[1], JUNK[2] },
			new int[] { 19, 31, 18, 13, 22, 26 }, 43);
		toTurn(1);
		// a win on its first draw would be chiihou
		play(1, Global.STATE_DISCARD, 31);
		// Seat 1's second draw is 26, which completes 27-28 into a run.
		toTurn(1);
		play(1, Global.TUMO, 26);
		AGARI_RESULT r = CKernel.agari[0];
		// closed tsumo only: 20 + 2 tsumo + 8 (1m concealed) + 4 (2p concealed) + 2 (green dragon pair) = 40 fu
		assertEquals(1, r.nHan);
		assertEquals(40, r.nFu);
		assertEquals(CKernel.Y_TSUMO, r.yaku[0].nYaku);
		assertEquals(320, r.score.nOrigScore);
		// A base of 320: non-dealers pay 320 rounded up to 400, the dealer pays 640 rounded up to
		// 700, so the winner gets 1500.
		assertArrayEquals(new int[] { -700, 1500, -400, -400 }, CKernel.getDeltas());
		assertTrue(CKernel.step());
		// Seat 1 was not the dealer, so the deal passes to it, honba go back to 0 and seat winds
		// shift by one.
		assertEquals(1, CKernel.getDealer());
		assertEquals(1, CKernel.getRoundNumber());
		assertEquals(0, CKernel.getHonba());
		assertEquals(0, CKernel.getSeatWind(1));
		assertEquals(3, CKernel.getSeatWind(0));
	}

	@Test
	public void yakumanRonBustsAndEndsTheGame()
	{
		deal(15, new int[][] { { 22, 24, 26, 32, 34, 36, 38, 41, 18, 29, 11, 17, 27 }, { 21, 23, 25, 27, 29, 31, 33, 35, 37, 39, 42, 43, 44 },
			{ 51, 51, 51, 52, 52, 52, 53, 53, 53, 12, 13, 19, 19 }, { 11, 15, 16, 22, 28, 31, 33, 38, 41, 42, 43, 44, 17 } },
			new int[] { 14 }, 43);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 14);
		play(2, Global.RON, 14);
		AGARI_RESULT r = CKernel.agari[0];
		assertEquals(1, r.nYakuman);
		assertEquals(CKernel.Y_DAISANGEN, r.yaku[0].nYaku);
		assertEquals(32000, r.score.nMainScore);
		// Seat 0 dealt in the 32000 and falls below zero.
		assertEquals(-7000, CKernel.getScore(0));
		assertTrue(CKernel.step());
		assertTrue(CKernel.isGameOver());
		assertFalse(CKernel.step());
		GAME_RESULT g[] = CKernel.getGameResult();
		int ranks[] = new int[4], results[] = new int[4];
		for (int s = 0; s < 4; s++)
		{
			ranks[s] = g[s].nRank;
			results[s] = g[s].nResult;
		}
		// equal points rank by seat order; uma 10-20 and the 20 oka to the top
		assertArrayEquals(new int[] { 4, 2, 1, 3 }, ranks);
		// Each result equals points in thousands minus 30, plus uma and oka: seat 2 gets 57 - 30 +
		// 20 + 20 = 67, seat 0 gets -7 - 30 - 20 = -57, and the four sum to 0.
		assertArrayEquals(new int[] { -57, 5, 67, -15 }, results);
		assertEquals(57000, g[2].nMark);
	}

	@Test
	public void exhaustiveDrawPaysTenpai()
	{
		deal(15, new int[][] { WaitsTest.TENPAI, { 11, 13, 19, 21, 28, 29, 31, 37, 42, 44, 51, 52, 53 },
			{ 15, 16, 17, 31, 32, 33, 41, 41, 41, 18, 18, 28, 29 }, { 11, 14, 19, 23, 27, 32, 39, 42, 43, 44, 51, 52, 53 } },
			new int[] { 16, 26, 36, 17 }, 43);
		toHandOver();
		assertEquals(CKernel.RESULT_DRAW, CKernel.getResultType());
		assertArrayEquals(new boolean[] { true, false, true, false }, CKernel.getTenpai());
		// Two tenpai seats each take 1500, and the two noten seats each pay 1500.
		assertArrayEquals(new int[] { 1500, -1500, 1500, -1500 }, CKernel.getDeltas());
		// the dealer was tenpai: it stays, with one more honba
		assertTrue(CKernel.step());
		assertEquals(0, CKernel.getDealer());
		assertEquals(1, CKernel.getHonba());
	}

	@Test
	public void nineTerminalsOnTheFirstDraw()
	{
		deal(15, new int[][] { { 11, 19, 21, 29, 31, 39, 41, 42, 12, 13, 14, 15, 16 }, { 11, 19, 21, 29, 31, 39, 43, 44, 51, 23, 24, 25, 26 },
			JUNK[1], JUNK[2] }, new int[] { 17, 27 }, 43);
		toTurn(0);
		// Seat 0 has only eight such kinds (11, 19, 21, 29, 31, 39, 41, 42) even with 17 drawn;
		// seat 1 has nine.
		assertEquals(0, count(0, Global.NINE));
		toTurn(1);
		play(1, Global.NINE, 0);
		assertEquals(CKernel.RESULT_NINE, CKernel.getResultType());
		// No payments on this draw; the dealer stays with one more honba.
		assertArrayEquals(new int[4], CKernel.getDeltas());
		assertTrue(CKernel.step());
		assertEquals(0, CKernel.getDealer());
		assertEquals(1, CKernel.getHonba());
	}

	@Test
	public void doubleRonByTheRules()
	{
		for (int twoRon = 1; twoRon >= 0; twoRon--)
		{
			CKernel.resetRules();
			// The rule is set by its slot in ruleValues; resetRules after the loop restores the
			// defaults for the other tests.
			CKernel.ruleValues[new CRule().m_b2Ron] = twoRon;
			deal(15, new int[][] { JUNK[0], WaitsTest.TENPAI, { 15, 16, 17, 32, 33, 34, 37, 37, 37, 22, 23, 18, 18 }, JUNK[2] },
				new int[] { 19 }, 43);
			toTurn(0);
			play(0, Global.STATE_DISCARD, 24);
			play(1, Global.RON, 24);
			play(2, Global.RON, 24);
			// 2 han 30 fu and 1 han 40 fu; without double ron the seat nearer the discarder's right wins alone
			assertEquals(1 + twoRon, CKernel.getWinCount());
			// 30·2^4·4 = 1920 rounds up to 2000, and 40·2^3·4 = 1280 rounds up to 1300, so seat 0
			// pays 3300.
			assertArrayEquals(twoRon == 1 ? new int[] { -3300, 2000, 1300, 0 } : new int[] { -2000, 2000, 0, 0 }, CKernel.getDeltas());
		}
		CKernel.resetRules();
	}
}
