/*
 * Checks that whole games of CPU seats run the same way for a given seed and end in a consistent
 * result. play starts a game and steps it to its end. It records each last action and the final
 * scores in one string, so two runs can be compared for equality.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Whole games of CPU seats through CKernel. */
public class GameTest
{
	/** Plays the game to its end; returns a trace of every event with the final scores. */
	static String play(long seed, int mask, int handOverAt)
	{
		StringBuilder trace = new StringBuilder();
		CKernel.startGame(seed, new CRule(), mask);
		for (int n = 0; !CKernel.isGameOver(); n++)
		{
			// From step handOverAt on, seat 0 is a CPU seat; the check after the step makes sure
			// nothing waits for it any more.
			if (n == handOverAt)
				CKernel.setHuman(0, false);
			// A step that makes no progress is allowed only while some seat is still awaited.
			if (!CKernel.step())
				assertNotEquals("no progress with CPU seats only", 0, CKernel.getWaitingMask());
			ACTION a = CKernel.getLastAction();
			trace.append(a.state).append(',').append(a.player).append(',').append(a.n1).append(';');
			if (n == handOverAt)
				assertEquals(0, CKernel.getWaitingMask());
		}
		for (int s = 0; s < 4; s++)
			trace.append(CKernel.getScore(s)).append(' ');
		return trace.toString();
	}

	@Test
	public void cpuGameRunsToItsEndTheSameEveryTime()
	{
		String first = play(42, 0, -1);
		assertEquals(first, play(42, 0, -1));
		GAME_RESULT g[] = CKernel.getGameResult();
		int ranks = 0, sum = 0, points = 0;
		boolean bust = false;
		for (int s = 0; s < 4; s++)
		{
			ranks |= 1 << g[s].nRank;
			sum += g[s].nResult;
			points += g[s].nMark;
			bust |= g[s].nMark < 0;
		}
		// Ranks 1 to 4, each used once, set bits 1 to 4: 2 + 4 + 8 + 16 = 30.
		assertEquals(30, ranks);
		assertEquals(0, sum);
		// Points only move between seats, so the four totals keep summing to the same amount.
		assertEquals(100000, points);
		assertTrue(bust || CKernel.getRoundWind() == 1 && CKernel.getRoundNumber() == 3);
	}

	@Test
	public void aSeatLeftByItsPlayerIsPlayedByTheCpu()
	{
		// seat 0 is human until the kernel first waits for it, then a CPU seat: the game goes on alike
		CKernel.startGame(7, new CRule(), 1);
		int n = 0;
		while (CKernel.getWaitingMask() == 0)
		{
			assertTrue(CKernel.step());
			n++;
		}
		// With seat 0 still human, the kernel now cannot go on without it.
		assertFalse(CKernel.step());
		// Handing seat 0 to the CPU at step n must give a game identical, event for event, to an
		// all-CPU game with seed 7.
		assertEquals(play(7, 0, -1), play(7, 1, n));
	}
}
