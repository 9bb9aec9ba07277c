/*
 * Builds a full 136-tile wall for a test and lets the tests drive CKernel through it. deal turns
 * each requested code into a distinct tile id with take and lays out the hands, the draws and the
 * indicator in fixed slots. It fills the rest with the unused ids in a seeded shuffle and installs
 * the wall before the kernel's first step. The other helpers answer waiting seats with their
 * timeout actions, or find, count and apply listed actions by tile code.
 */
package engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Random;

/**
 * Lays out the wall of a hand (tests set each seat's 13 tiles and the draws by code) and drives the
 * kernel: other seats discard what they draw and pass on calls.
 */
class KernelTable
{
	/** Starts a game for mask and deals hands[seat]; draws come in order; dora and ura indicator codes. */
	static void deal(int mask, int hands[][], int draws[], int indicator)
	{
		int used[] = new int[34], w[] = new int[136], rest[] = new int[136], n = 0;
		boolean taken[] = new boolean[136];
		Arrays.fill(w, -1);
		for (int s = 0; s < 4; s++)
			for (int j = 0; j < 13; j++)
				w[4 * j + s] = take(hands[s][j], used, taken);
		for (int i = 0; i < draws.length; i++)
			w[52 + i] = take(draws[i], used, taken);
		// Slots 122 and 127 both get the indicator code, which uses two copies of it.
		w[122] = take(indicator, used, taken);
		w[127] = take(indicator, used, taken);
		for (int id = 0; id < 136; id++)
			if (!taken[id])
				rest[n++] = id;
		// A fixed seed, so the unused tiles land in the same slots on every run.
		Random r = new Random(7);
		for (int i = n - 1; i > 0; i--)
		{
			int j = r.nextInt(i + 1), t = rest[i];
			rest[i] = rest[j];
			rest[j] = t;
		}
		for (int i = 0, k = 0; i < 136; i++)
			if (w[i] < 0)
				w[i] = rest[k++];
		CKernel.startGame(1, new CRule(), mask);
		CKernel.stackedWall = w;
		CKernel.step();
	}

	/** An unused id of code c (copy 0, the red five, comes last). */
	static int take(int c, int used[], boolean taken[])
	{
		// Maps a code to one of 34 kinds: 24 gives (2-1)*9 + 4 - 1 = 12, 44 gives 30, 52 gives 32.
		int k = c < 40 ? (c / 10 - 1) * 9 + c % 10 - 1 : c < 50 ? c - 14 : c - 20;
		if (used[k] == 4)
			fail("a fifth " + c);
		int id = k * 4 + 3 - used[k]++;
		taken[id] = true;
		return id;
	}

	/** Plays on until seat is to discard: other seats discard what they draw, calls are passed. */
	static void toTurn(int seat)
	{
		// Bounded at 1000 moves, so a seat that never gets to discard fails the test instead of
		// looping.
		for (int i = 0; i < 1000; i++)
		{
			int m = CKernel.getWaitingMask();
			// The seat must be the turn player, in the discard phase, and awaited by the kernel.
			if (CKernel.getPhase() == Global.STATE_DISCARD && CKernel.getTurnPlayer() == seat && (m & 1 << seat) != 0)
				return;
			next(m);
		}
		fail("seat " + seat + " never got its turn");
	}

	static void toHandOver()
	{
		while (CKernel.getPhase() != Global.STATE_HANDOVER)
			next(CKernel.getWaitingMask());
	}

	static void next(int m)
	{
		// With nobody awaited the kernel steps on its own; otherwise every awaited seat takes its
		// timeout action.
		if (m == 0)
			assertTrue(CKernel.step());
		for (int s = 0; s < 4; s++)
			if ((m & 1 << s) != 0)
				assertTrue(CKernel.doAction(CKernel.getTimeoutAction(s)));
	}

	/** The first move of seat of that kind on a tile of code c (0: any tile). */
	static ACTION find(int seat, int state, int c)
	{
		for (ACTION a : CKernel.getActions(seat))
			if (a.state == state && (c == 0 || CKernel.tileCode(a.n1) == c))
				return a;
		return null;
	}

	static int count(int seat, int state)
	{
		int n = 0;
		for (ACTION a : CKernel.getActions(seat))
			n += a.state == state ? 1 : 0;
		return n;
	}

	static void play(int seat, int state, int c)
	{
		assertTrue("seat " + seat + " move " + state + " on " + c, CKernel.doAction(find(seat, state, c)));
	}

	static int[] codes(int ids[])
	{
		int c[] = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
			c[i] = CKernel.tileCode(ids[i]);
		return c;
	}
}
