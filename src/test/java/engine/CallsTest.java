/*
 * Tests what CKernel offers and applies when a seat may call another's discard, using KernelTable
 * to deal fixed hands with a fixed draw order. Each test moves to seat 0's turn with toTurn and
 * discards a chosen code with play. It then inspects the other seats' offered actions, melds, hand
 * sizes, discard flags, dora indicators and tiles left.
 */
package engine;

import static engine.KernelTable.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Calls on a discard through CKernel: which are offered, and chi, pon and kan applied. */
public class CallsTest
{
	/**
	 * One 13-tile row of codes per seat, in seat order; deal gives seat s row s.
	 */
	static final int HANDS[][] = {
		{ 12, 14, 16, 22, 24, 26, 32, 34, 36, 38, 41, 18, 28 },
		{ 23, 24, 25, 25, 26, 27, 28, 41, 41, 42, 43, 11, 19 },
		{ 23, 23, 23, 13, 15, 17, 33, 35, 37, 51, 53, 42, 21 },
		{ 44, 44, 44, 14, 16, 27, 29, 35, 37, 52, 53, 31, 11 } };

	@Test
	public void callsOfferedOnADiscard()
	{
		// Mask 15 sets all four seat bits, so every seat waits for the test; seat 0's first draw
		// is 15.
		deal(15, HANDS, new int[] { 15, 19, 29, 39, 25 }, 43);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 41);
		// an honour: pon, but no chi even with 42 and 43 in hand
		assertEquals(1, count(1, Global.PON));
		assertEquals(0, count(1, Global.CHI));
		// Seat 1 passes, so play goes on with no call.
		play(1, Global.CANCEL, 0);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 25);
		assertEquals(1, count(1, Global.PON));
		assertEquals(3, count(1, Global.CHI));
		// Each chi sets the bit of its lower held code minus 20: seat 1 can hold 23-24, 24-26 or
		// 26-27 for 25, giving bits 3, 4 and 6 (88).
		int low = 0;
		for (ACTION a : CKernel.getActions(1))
			if (a.state == Global.CHI)
				low |= 1 << Math.min(CKernel.tileCode(a.n2), CKernel.tileCode(a.n3)) - 20;
		assertEquals((1 << 3) | (1 << 4) | (1 << 6), low);
		// only the next seat may chi; seat 2 holds no 25
		assertEquals(0, CKernel.getActions(2).length);
	}

	@Test
	public void chiPonAndKansApplied()
	{
		deal(15, HANDS, new int[] { 15, 19, 29, 25, 44 }, 43);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 41);
		play(1, Global.PON, 41);
		assertEquals(Global.STATE_DISCARD, CKernel.getPhase());
		// 13 tiles less the two 41s that joined the pon; seat 1 has not discarded yet.
		assertEquals(11, CKernel.getHand(1).length);
		int pon[] = CKernel.getMelds(1)[0];
		assertArrayEquals(new int[] { Global.PON, 0, 41, 41, 41 }, new int[] { pon[0], pon[1], CKernel.tileCode(pon[2]),
			CKernel.tileCode(pon[3]), CKernel.tileCode(pon[5]) });
		// Seat 0's first discard, the 41, now carries the called flag.
		assertEquals(CKernel.DISCARD_CALLED, CKernel.getDiscardFlags(0)[0] & CKernel.DISCARD_CALLED);
		play(1, Global.STATE_DISCARD, 11);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 25);
		ACTION chi = null;
		for (ACTION a : CKernel.getActions(1))
			if (a.state == Global.CHI && CKernel.tileCode(a.n2) + CKernel.tileCode(a.n3) == 53)
				chi = a;
		assertTrue(CKernel.doAction(chi));
		assertArrayEquals(new int[] { 25, 26, 27 }, codes(java.util.Arrays.copyOfRange(CKernel.getMelds(1)[1], 3, 6)));
		// no discard of the called kind, nor of the other end of the run (28)
		assertNull(find(1, Global.STATE_DISCARD, 25));
		assertNull(find(1, Global.STATE_DISCARD, 28));
		assertNotNull(find(1, Global.STATE_DISCARD, 24));
		play(1, Global.STATE_DISCARD, 23);
		// open kan: replacement draw, its dora shown after the discard
		play(2, Global.TKAN, 23);
		assertEquals(Global.STATE_TUMO_KAN, CKernel.getPhase());
		assertTrue(CKernel.step());
		// The replacement draw is wall slot 132; the closed kan below draws slot 133.
		assertEquals(CKernel.wall[132], CKernel.getDrawnTile(2));
		assertEquals(1, CKernel.getDoraIndicators().length);
		// Seat 2's timeout action ends its kan turn; only after it does the second indicator
		// appear.
		assertTrue(CKernel.doAction(CKernel.getTimeoutAction(2)));
		assertEquals(2, CKernel.getDoraIndicators().length);
		// closed kan: the four tiles leave the hand, its dora at once
		toTurn(3);
		play(3, Global.ANKAN, 44);
		assertEquals(3, CKernel.getDoraIndicators().length);
		assertEquals(10, CKernel.getHand(3).length);
		assertEquals(4, codes(CKernel.getMelds(3)[0]).length - 3);
		assertTrue(CKernel.step());
		assertEquals(CKernel.wall[133], CKernel.getDrawnTile(3));
		// This works out to 63, with the two kan replacement draws counted apart from the five
		// ordinary draws.
		assertEquals(136 - 14 - 52 - 5 - 2, CKernel.getTilesLeft());
	}

	@Test
	public void ponBeatsChi()
	{
		// Seat 1 can chi the 36 with 34-35, and seat 2 can pon it with its two 36s.
		deal(15, new int[][] { ScoringTest.JUNK[0], { 34, 35, 11, 19, 21, 29, 41, 43, 52, 16, 27, 13, 44 },
			{ 19, 28, 31, 37, 42, 51, 53, 15, 17, 26, 32, 36, 36 }, ScoringTest.JUNK[2] }, new int[] { 36 }, 43);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 36);
		play(1, Global.CHI, 36);
		// Choosing the chi does not settle the call; the kernel still waits for seat 2's answer.
		assertEquals(Global.STATE_QUERYNAKI, CKernel.getPhase());
		play(2, Global.PON, 36);
		// The pon wins: the turn goes to seat 2, and seat 1's chi leaves it with no meld.
		assertEquals(2, CKernel.getTurnPlayer());
		assertEquals(1, CKernel.getMelds(2).length);
		assertEquals(0, CKernel.getMelds(1).length);
	}
}
