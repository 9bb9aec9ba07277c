/*
 * Checks what CKernel reports about waiting hands: each wait with its han, the sort order of
 * analysed blocks, furiten, and riichi up to a one-shot ron. han scans a seat's WaitTable for the
 * entry whose column 0 is the wait. It returns that entry's column 3, or -1 when the tile is not a
 * wait.
 */
package engine;

import static engine.KernelTable.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Waits and their han, furiten and riichi through CKernel. */
public class WaitsTest
{
	/**
	 * Waits on 21 and 24 through the open 22-23, with 38 38 as the pair; ScoringTest uses it too.
	 */
	static final int TENPAI[] = { 12, 13, 14, 25, 26, 27, 34, 35, 36, 22, 23, 38, 38 };
	static final int JUNK[][] = {
		{ 21, 24, 24, 11, 15, 19, 31, 33, 37, 42, 44, 51, 53 },
		{ 24, 11, 18, 29, 32, 39, 41, 43, 52, 16, 27, 33, 44 },
		{ 19, 28, 31, 37, 42, 51, 53, 15, 17, 26, 32, 36, 39 } };

	static int han(int seat, int wait)
	{
		WaitTable t = CKernel.hands[seat].waitTable;
		for (int i = 0; i < t.size; i++)
			if (t.entries[i][0] == wait)
				return t.entries[i][3];
		return -1;
	}

	@Test
	public void waitsAndTheirHan()
	{
		// Mask 0 and no draws: the test only reads the waits of the dealt hands.
		deal(0, new int[][] {
			{ 11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 51, 52, 53 },
			{ 12, 13, 14, 25, 26, 27, 34, 35, 36, 22, 23, 17, 17 },
			{ 15, 16, 17, 25, 26, 27, 33, 34, 35, 18, 18, 38, 39 },
			{ 15, 16, 17, 24, 25, 26, 32, 33, 34, 18, 18, 37, 38 } }, new int[0], 43);
		// Any of seat 0's 13 different kinds completes it.
		assertEquals(13, CKernel.getWaits(0).length);
		// two-sided: pinfu, and all simples on 4p
		assertArrayEquals(new int[] { 21, 24 }, CKernel.getWaits(1));
		assertEquals(1, han(1, 21));
		assertEquals(2, han(1, 24));
		// 8-9 is an edge wait on 7 only: no pinfu
		assertArrayEquals(new int[] { 37 }, CKernel.getWaits(2));
		assertEquals(0, han(2, 37));
		// 7-8 is two-sided: pinfu
		assertArrayEquals(new int[] { 36, 39 }, CKernel.getWaits(3));
		assertEquals(2, han(3, 36));
		assertEquals(1, han(3, 39));
	}

	@Test
	public void shapesSortRunTypeBlocksFirstThenSameTileBlocksWhateverTheirSize()
	{
		CKernel.resetBlocks(new int[60]);
		int keys[] = { CKernel.blockId(CKernel.B_HEAD, 41), CKernel.blockId(CKernel.B_TRIPLET, 15),
			CKernel.blockId(CKernel.B_RUN, 37), CKernel.blockId(CKernel.B_PAIR, 12), CKernel.blockId(CKernel.B_ADJ, 23) };
		HandAnalysis ha = new HandAnalysis();
		ha.init(5, 5, keys, null);
		ha.sortTiles();
		// entry 0 stays; then by block id: run 37, two-tile run 23, then triplet 15 before pair 12
		assertArrayEquals(new byte[] { (byte)keys[0], (byte)keys[2], (byte)keys[4], (byte)keys[1], (byte)keys[3] },
			java.util.Arrays.copyOf(ha.tiles, 5));
	}

	@Test
	public void furitenBlocksRonButNotTsumo()
	{
		deal(15, new int[][] { JUNK[0], JUNK[1], JUNK[2], TENPAI }, new int[] { 19, 18, 37, 21, 33, 28, 42, 24 }, 43);
		toTurn(0);
		play(0, Global.STATE_DISCARD, 21);
		assertNotNull(find(3, Global.RON, 21));
		play(3, Global.CANCEL, 0);
		// passed a winning tile: no ron until its own discard
		toTurn(1);
		play(1, Global.STATE_DISCARD, 24);
		// Seat 1's 24 is also a wait, but seat 3 has passed the 21 since its own last discard.
		assertNull(find(3, Global.RON, 0));
		toTurn(3);
		assertNotNull(find(3, Global.TUMO, 21));
		// Throwing back the winning 21 keeps the hand waiting on 21 and 24, with one of those
		// waits now among its own discards.
		play(3, Global.STATE_DISCARD, 21);
		// a wait among its own discards: no ron, tsumo still
		toTurn(0);
		play(0, Global.STATE_DISCARD, 24);
		assertNull(find(3, Global.RON, 0));
		toTurn(3);
		// Seat 3's next draw is that 24.
		assertNotNull(find(3, Global.TUMO, 24));
	}

	@Test
	public void riichiThenOneShotRon()
	{
		deal(15, new int[][] { TENPAI, JUNK[1], JUNK[2], { 11, 19, 29, 31, 39, 41, 43, 44, 51, 52, 53, 15, 16 } },
			new int[] { 17, 37 }, 43);
		toTurn(0);
		// riichi only with the discard that keeps the hand tenpai
		assertEquals(14, count(0, Global.STATE_DISCARD));
		assertEquals(1, count(0, Global.RICHI));
		play(0, Global.RICHI, 17);
		toTurn(1);
		// One riichi stick comes out of seat 0's score and lies on the table.
		assertEquals(24000, CKernel.getScore(0));
		assertEquals(1, CKernel.getRiichiSticks());
		assertTrue(CKernel.isRichi(0));
		assertEquals(CKernel.DISCARD_RIICHI, CKernel.getDiscardFlags(0)[0] & CKernel.DISCARD_RIICHI);
		play(1, Global.STATE_DISCARD, 24);
		play(0, Global.RON, 24);
		assertEquals(Global.STATE_HANDOVER, CKernel.getPhase());
		AGARI_RESULT r = CKernel.agari[0];
		assertEquals(1, r.nFrom);
		// riichi on the first discard: double riichi
		assertEquals(5, r.nHan);
		// 2 han for double riichi plus ippatsu, pinfu and all simples make 5, which is capped at
		// mangan.
		assertEquals(CKernel.LIMIT_MANGAN, r.nLimit);
		assertEquals(30, r.nFu);
		int yaku = 0;
		for (int i = 0; i < r.nYakus; i++)
			yaku |= 1 << r.yaku[i].nYaku;
		assertEquals(1 << CKernel.Y_DRIICHI | 1 << CKernel.Y_IPPATSU | 1 << CKernel.Y_PINFU | 1 << CKernel.Y_TANYAO, yaku);
		assertEquals(12000, r.score.nMainScore);
		assertArrayEquals(new int[] { 12000, -12000, 0, 0 }, CKernel.getDeltas());
		// The deltas show the 12000 alone, yet the table is left with no stick.
		assertEquals(0, CKernel.getRiichiSticks());
		// the dealer won: the dealer stays, one more honba
		assertTrue(CKernel.step());
		assertEquals(0, CKernel.getDealer());
		assertEquals(1, CKernel.getHonba());
	}
}
