/*
 * Plays a four-seat riichi mahjong game as a state machine over static fields. startGame sets the
 * seed, rules and human seats; each step call makes one automatic move (deal, draw, a CPU turn,
 * call resolution, next hand); human seats act through getActions and doAction. Every change bumps
 * version, and that is the only thing that invalidates the per-seat action lists cached by
 * getActions. Wait and scoring code shares scratch state (tileInfos, blockIds, handMasks, anaList,
 * tmpCodes, the ev* results), so each call to analyze, handValue or evalShape overwrites what the
 * previous call left.
 */
package engine;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * The game kernel: the table (wall, dead wall, hands, discards, melds, dora), the steps of a hand,
 * the rules (CRule's fields index ruleValues), waits and scoring, and the CPU seats. Everything is
 * static: one game at a time. The only randomness is a Random seeded by startGame, so the same seed
 * and the same human moves give the same game on every client.
 *
 * Tiles: an id 0..135 (four copies per kind) is held in a Hand slot as the raw value 200+id;
 * toTileCode turns it into its code (suit*10+number: 11-39, winds 41-44, dragons 51-53).
 */
public class CKernel
{
	public static final int STATE_END = 23;
	/** getLastAction's state for a draw (n1 the id, n2 1 from the dead wall); no move kind has this value. */
	public static final int ACT_DRAW = 4;
	public static final int DISCARD_RIICHI = 1, DISCARD_CALLED = 2, DISCARD_TSUMOGIRI = 4;
	public static final int RESULT_WIN = 1, RESULT_DRAW = 2, RESULT_NINE = 3, RESULT_ABORT = 4, RESULT_NAGASI = 5;
	public static final int LIMIT_NONE = 0, LIMIT_MANGAN = 1, LIMIT_HANEMAN = 2, LIMIT_BAIMAN = 3, LIMIT_SANBAIMAN = 4,
		LIMIT_YAKUMAN = 5;

	// ---- what the engine classes read and write ----

	/** Block records of the analysis running now (ids given by blockId). */
	static Block tileInfos[] = new Block[128];
	/** Row per tile code, column 0: a fixed bit per terminal or honour kind, bits given per analysis to simples. */
	static int handMasks[][] = new int[60][1];
	static int fixedCount;
	static int maxValue;
	static int nBaseScore;
	static int nPendingSeat;
	static boolean hasPendingRon;
	@SuppressWarnings("unchecked")
	static Vector<int[]> nakiLists[] = new Vector[4];
	static IntList discardLists[] = new IntList[4];
	static int currentPai;
	static int turnPlayer;
	static int agariFlags;
	static int kanCount;
	static boolean suppressUpdate;
	static NAKI_CANDI nakiCandi[] = new NAKI_CANDI[48];
	static int nakiCandiCount;
	static int nakiSelect;
	static int pairIndices[] = new int[72];
	static int pairCount;
	static int pairCursor;

	// ---- rules ----

	/** The rule table: CRule's fields are indexes into it (see resetRules for the defaults). */
	public static int ruleValues[] = new int[59];
	static CRule rule = new CRule();
	static int ruleFlags;
	static int minHan;

	// ---- the table ----

	static Random rnd = new Random(0);
	static int humanMask;
	static int phase = STATE_END;
	/**
	 * Wall order: 0..51 the deal (dealer first, round the table), then the draws; 122.. dora indicators,
	 * 127.. ura dora indicators, 132.. replacement tiles.
	 */
	static int wall[] = new int[Global.MAXPAI];
	/** When set, the next deal uses this wall order instead of a shuffle (a hand laid out in advance). */
	static int stackedWall[];
	static int wallPos, kanDraws, doraShown, doraPending, kanSeats;
	static Hand hands[] = new Hand[4];
	static int scores[] = new int[4], startScores[] = new int[4], pay[] = new int[4];
	static int dealer, roundWind, roundNo, honba, sticks;
	static int drawn[] = new int[4], riichi[] = new int[4];
	static boolean ippatsu[] = new boolean[4];
	static boolean noCall, rinshan, riichiNow, renchan, uraShown;
	static IntList discardIds[] = new IntList[4], discardFlags[] = new IntList[4];
	static int melds[][][] = new int[4][4][7], meldCount[] = new int[4];
	static int visible[] = new int[60];
	static int kuikae[] = new int[2];
	static ACTION answers[] = new ACTION[4];
	static int askFlags[] = new int[4];
	static int askMask, lastTile;
	static ACTION lastAction = new ACTION();
	static int resultType, winCount, agariCount[] = new int[4], deltas[] = new int[4];
	static boolean tenpai[] = new boolean[4];
	/** One per winner of the last hand (getWinCount of them). */
	public static AGARI_RESULT agari[] = new AGARI_RESULT[4];
	static GAME_RESULT results[];
	/**
	 * Bumped on every change to the table; getActions reuses actCache[seat] only while
	 * actVersion[seat] still equals it.
	 */
	static int version = 1, actVersion[] = new int[4];
	static ACTION actCache[][] = new ACTION[4][];

	/**
	 * Runs at class load, so every per-seat list, Hand, Block and AGARI_RESULT exists and the
	 * default rules are in place before the first startGame.
	 */
	static
	{
		for (int i = 0; i < tileInfos.length; i++)
			tileInfos[i] = new Block();
		for (int i = 0; i < 4; i++)
		{
			nakiLists[i] = new Vector<int[]>();
			discardLists[i] = new IntList();
			discardIds[i] = new IntList();
			discardFlags[i] = new IntList();
			hands[i] = new Hand();
			hands[i].reset(i);
			agari[i] = new AGARI_RESULT();
		}
		resetRules();
	}

	// ---- helpers the engine classes call ----

	static void fillInts(int a[], int v) { for (int i = 0; i < a.length; i++) a[i] = v; }
	static void fillBytes(byte a[], int v) { for (int i = 0; i < a.length; i++) a[i] = (byte)v; }
	static void fillMatrix(int a[][], int v) { for (int i = 0; i < a.length; i++) fillInts(a[i], v); }
	static void copyArray(int dst[], int src[], int n) { System.arraycopy(src, 0, dst, 0, n); }
	static void copyArray(byte dst[], byte src[], int n) { System.arraycopy(src, 0, dst, 0, n); }
	static void copyMatrix(int dst[][], int src[][], int rows)
	{
		for (int i = 0; i < rows; i++)
			copyArray(dst[i], src[i], src[i].length);
	}

	/** Code of a raw slot value (200+id, 700+id with the SKIP mark), of a code, or -1 for a cleared slot. */
	static int toTileCode(int v)
	{
		if (v >= 700)
			return tileCode(v - 700) + Global.SKIP;
		// Example: raw 205 is id 5, kind 5 / 4 = 1, code 12. A value that is already a code, or
		// -1, is returned unchanged.
		if (v >= 200 && v < 336)
			return tileCode(v - 200);
		return v;
	}

	public static boolean isRichi(int seat) { return riichi[seat] != 0; }

	static void incTileCounts(int a, int b, int c, int d)
	{
		visible[a]++;
		visible[b]++;
		visible[c]++;
		visible[d]++;
		// Callers pass 0 for unused arguments. Index 0 is no tile code, so it serves as a sink and
		// is zeroed again.
		visible[0] = 0;
	}

	/** After a kan meld is added: a closed kan gives up its fourth copy, then the replacement draw follows. */
	static void onKanMeld(int seat)
	{
		// Reads the newest meld row {code, type}. Only a closed kan clears one held copy and
		// counts it as visible; every kan then goes through kanDone.
		Hand h = hands[seat];
		int e[] = nakiLists[seat].lastElement();
		if (e[1] == Global.ANKAN)
		{
			h.clearSlot(h.lastIndexOf(e[0]));
			h.sortHand();
			incTileCounts(e[0], 0, 0, 0);
		}
		kanDone(seat, e[1] == Global.ANKAN);
	}

	/** Refuses chi on honours and calls that would leave only tiles the kuikae rules forbid to discard. */
	static boolean checkNakiCandi(int seat, int tile, NAKI_CANDI naki)
	{
		// Codes above 40 are winds and dragons, which cannot form a run.
		if (naki.type == Global.CHI && tile > 40)
			return false;
		if ((naki.type & (Global.CHI | Global.PON)) == 0 || rv(rule.m_bActualKuikae) == 0)
			return true;
		Hand h = hands[seat];
		// With the suji rule, the candidate's idChyombo is forbidden too; 0 matches no code, so
		// without the rule nothing extra is forbidden.
		int suji = rv(rule.m_bSujiKuikae) != 0 ? naki.idChyombo : 0;
		// Succeeds as soon as one tile outside the two used slots is neither the called code nor
		// the suji code. A hand holding only such tiles would have no discard that getActions
		// allows after the call.
		for (int i = 0; i < h.handCount; i++)
		{
			int c = h.handTiles[i];
			if (i != naki.no[0] && i != naki.no[1] && c != tile && c != suji)
				return true;
		}
		return false;
	}

	/** Flags candidates of the same type on the same tiles as an earlier one (copies of a kind). */
	static void markDuplicateNaki(int seat)
	{
		int t[] = hands[seat].handTiles;
		// Candidate 0 is never flagged. A later candidate is flagged when an earlier one has the
		// same type and count and the same codes at its slots, for example two pons built from
		// different copies of 25.
		for (int i = 1; i < nakiCandiCount; i++)
		{
			NAKI_CANDI a = nakiCandi[i];
			for (int j = 0; j < i && !a.flagged; j++)
			{
				NAKI_CANDI b = nakiCandi[j];
				boolean same = a.type == b.type && a.count == b.count && a.count > 0;
				for (int k = 0; same && k < a.count; k++)
					same = t[a.no[k]] == t[b.no[k]];
				a.flagged = same;
			}
		}
	}

	/**
	 * The CPU's choice among nakiCandi for seat: ron always; pon or chi when the hand's value after the
	 * call and the best discard is not below its value now and the hand keeps a yaku. Returns the index
	 * or -1; act, when given, receives the move.
	 */
	static int cpuChooseNaki(int seat, ACTION act)
	{
		int best = -1, bestValue = -1;
		Hand h = hands[seat];
		int cnt[] = new int[60];
		for (int i = 0; i < nakiCandiCount; i++)
		{
			NAKI_CANDI nc = nakiCandi[i];
			// The first ron candidate wins outright and is not weighed against calls.
			if ((nc.type & Global.RON) != 0)
			{
				best = i;
				break;
			}
			// Flagged duplicates, kans and seats in riichi are never called here.
			if (nc.flagged || (nc.type & (Global.PON | Global.CHI)) == 0 || riichi[seat] != 0)
				continue;
			// The baseline, the value of the hand as it stands, is computed once, at the first
			// callable candidate.
			if (bestValue < 0)
				bestValue = handValue(closedCounts(h, cnt), seat, 0, 0);
			// Refilled because the previous candidate's loop left two tiles removed.
			closedCounts(h, cnt);
			int low = h.handTiles[nc.no[0]];
			cnt[low]--;
			cnt[h.handTiles[nc.no[1]]]--;
			int type = nc.type == Global.PON ? Global.PON : Global.CHI;
			// The meld block is keyed by its lowest code: holding 34 and 35 and calling chi on 33
			// gives low 33.
			if (type == Global.CHI && currentPai < low)
				low = currentPai;
			if (!keepsYaku(seat, cnt, type == Global.PON ? currentPai : 0))
				continue;
			// Each remaining code is tried as the discard after the call. The called code and
			// idChyombo are skipped because the kuikae rules may forbid them.
			for (int c = 11; c < 54; c++)
			{
				if (cnt[c] == 0 || c == currentPai || c == nc.idChyombo)
					continue;
				cnt[c]--;
				int v = handValue(cnt, seat, low, type);
				cnt[c]++;
				// The first candidate needs only to equal the baseline; every later candidate must
				// beat the best value so far.
				if (v > bestValue || (v == bestValue && best < 0))
				{
					bestValue = v;
					best = i;
				}
			}
		}
		if (act != null && best >= 0)
			act.copy(candiAction(seat, nakiCandi[best]));
		return best;
	}

	/**
	 * Situational han of seat now: the return for a tsumo (riichi, one-shot, last tile, after a kan,
	 * first draw), acc[0] raised by those of a ron (riichi, one-shot, last discard, robbing a kan).
	 * Dora are no yaku and are not counted here.
	 */
	static int countUraDora(int seat, int flags, boolean ura, int acc[])
	{
		// riichi[seat] is 2 for a double riichi, so that counts as 2 han.
		int both = riichi[seat] + (ippatsu[seat] ? 1 : 0);
		// agariFlags is TENPAI only while exhaustiveDraw checks tenpai; then only riichi and
		// one-shot count.
		if (agariFlags == Global.TENPAI)
		{
			acc[0] += both;
			return both;
		}
		int last = getTilesLeft() == 0 ? 1 : 0;
		boolean first = noCall && discardIds[seat].getCount() == 0;
		// Example: riichi with one-shot on the last tile, no kan: both is 2 and last is 1, so 3 is
		// added to acc[0] and 3 is returned. A replacement-tile win returns 1 for rinshan in place
		// of the last-tile han.
		acc[0] += both + last + (phase == Global.STATE_QUERY_CHANKAN ? 1 : 0)
			+ (first && rv(rule.m_bRenho) != 0 ? 13 : 0);
		return both + (rinshan ? 1 : last) + (first ? 13 : 0);
	}

	static int getLimit()
	{
		// Example: with the rule on, honba 5 and minHan 1 give a limit of 2. Once minHan is 2 or
		// more, the rule changes nothing.
		return rv(rule.m_b2HangSibari) != 0 && honba >= 5 && minHan < 2 ? 2 : minHan;
	}

	/** 1: every wait must reach the limit, 8: pinfu counts on a tsumo, 2048: formal tenpai at the draw. */
	static int getFlag(int mask) { return ruleFlags & mask; }

	static void loadRuleFlags()
	{
		// Bit 1 is never set here. minHan is at least 1 even when the rule value is 0.
		ruleFlags = (rv(rule.m_nSelPinhuTsumo) != 0 ? 8 : 0) | (rv(rule.m_bKeisikiTenpai) != 0 ? 2048 : 0);
		minHan = Math.max(1, rv(rule.m_nHangSibari));
	}

	static int rv(int index) { return ruleValues[index]; }

	/** The default rules (one value per CRule index). */
	public static void resetRules()
	{
		CRule r = new CRule();
		// Every index not listed below defaults to 0.
		fillInts(ruleValues, 0);
		int on[] = { r.m_nHangSibari, r.m_nMajangForm, r.m_bHakoware, r.m_bKuitanyaoYaku, r.m_bRedDora, r.m_n5MRedDora,
			r.m_n5PRedDora, r.m_n5SRedDora, r.m_bKanDora, r.m_bKanUraDora, r.m_bUraDora, r.m_bIPatu, r.m_nSelPinhuTsumo,
			r.m_bKeisikiTenpai, r.m_b2Ron, r.m_bActualKuikae, r.m_bSujiKuikae, r.m_nNagasi, r.m_bAllLastEnd, r.m_nSelDecideTop,
			r.m_nSel13Kokusimuso, r.m_nSel4AnkoDanki, r.m_nSel9Churenboton, r.m_nSelTaisusi, r.m_nSel4Kantsu,
			r.m_nSelTenho, r.m_nSelChiho };
		for (int i = 0; i < on.length; i++)
			ruleValues[on[i]] = 1;
		ruleValues[r.m_nSelMarkOnHand] = 25000;
		ruleValues[r.m_nSel3Ron] = CRule.RON3_NAGARE;
		ruleValues[r.m_nSelUma] = 2;
	}

	// ---- blocks: the records of tileInfos ----

	static final int ORPHANS[] = { 11, 19, 21, 29, 31, 39, 41, 42, 43, 44, 51, 52, 53 };
	/**
	 * Block kinds index SHAPES, MODES, SCORES and the rows of blockIds. Kinds 1-7 are closed
	 * shapes and 8-11 called melds; the meld kinds have no SHAPES entry and never reach tryBlock.
	 */
	static final int B_SINGLE = 1, B_HEAD = 2, B_PAIR = 3, B_TRIPLET = 4, B_RUN = 5, B_ADJ = 6, B_GAP = 7;
	static final int B_CHI = 8, B_PON = 9, B_MINKAN = 10, B_ANKAN = 11;
	/**
	 * Offsets from the block's lowest code: B_RUN {0,1,2} takes c, c+1 and c+2, while B_GAP {0,2}
	 * takes c and c+2.
	 */
	static final int SHAPES[][] = { {}, {0}, {0, 0}, {0, 0}, {0, 0, 0}, {0, 1, 2}, {0, 1}, {0, 2} };
	static final int MODES[] = { 0, 1, 3, 3, 2, 8, 16, 32, 8 | 1024, 2 | 1024, 2 | 1024, 2 | 2048 };
	static final int SCORES[] = { 0, 1, 2, 2, 3, 3, 2, 2, 4, 4, 4, 4 };
	/**
	 * One id per kind and code for the current analysis. 0 means unassigned, so ids start at 1.
	 */
	static int blockIds[][] = new int[12][60];
	static int blockCount;

	/**
	 * Honours (above 40) and the suit numbers 1 and 9.
	 */
	static boolean isOrphan(int c) { return c > 40 || c % 10 == 1 || c % 10 == 9; }

	/** Starts a new analysis: frees the block ids and gives the simples in cnt their mask bits. */
	static void resetBlocks(int cnt[])
	{
		fillMatrix(blockIds, 0);
		blockCount = 1;
		// Orphan codes take bits 0-12 by their ORPHANS position, whether held or not. Each simple
		// present in cnt takes the next bit from 13 on; absent simples, and any past bit 31, get
		// 0.
		int bit = 13, o = 0;
		for (int c = 11; c < 54; c++)
		{
			if (o < 13 && ORPHANS[o] == c)
				handMasks[c][0] = 1 << o++;
			else
				handMasks[c][0] = cnt[c] > 0 && bit < 32 ? 1 << bit++ : 0;
		}
	}

	/**
	 * The record of a block of kind (B_*) whose lowest tile is c: total tiles, mode bits, HandEvaluation
	 * score, values (the code for same-tile blocks, the numbers for runs), ready for finished blocks (the
	 * pair of a hand's head, called melds).
	 */
	static int blockId(int kind, int c)
	{
		// Returns the existing id for (kind, c), or else claims the next record. Once all 127
		// records are taken it returns 0.
		int id = blockIds[kind][c];
		if (id == 0 && blockCount < tileInfos.length)
		{
			id = blockIds[kind][c] = blockCount++;
			Block b = tileInfos[id];
			b.clear();
			b.kind = kind;
			b.tile = c;
			b.mode = MODES[kind];
			b.score = SCORES[kind];
			// total is 1 for a single, 2 for kinds scored 2 (head, pair, adjacent, gap), and 3
			// otherwise, kans included.
			b.total = kind == B_SINGLE ? 1 : (b.score == 2 ? 2 : 3);
			b.ready = kind == B_HEAD || kind >= B_CHI;
			boolean run = kind == B_RUN || kind == B_ADJ || kind == B_GAP || kind == B_CHI;
			// Runs keep suit numbers: B_GAP at 33 gets values 3 and 5, and B_RUN at 33 gets 3 and
			// 4. Same-tile blocks keep the code twice.
			b.values[0] = run ? c % 10 : c;
			b.values[1] = run ? c % 10 + (kind == B_GAP ? 2 : 1) : c;
		}
		return id;
	}

	static int meldBlock(int e[])
	{
		int t = e[1];
		// Any type other than CHI, PON or ANKAN maps to B_MINKAN, so open and added kans share one
		// kind.
		return blockId(t == Global.CHI ? B_CHI : t == Global.PON ? B_PON : t == Global.ANKAN ? B_ANKAN : B_MINKAN, e[0]);
	}

	static boolean tryBlock(int cnt[], int kind, int c)
	{
		int s[] = SHAPES[kind];
		for (int i = 0; i < s.length; i++)
		{
			int t = c + s[i];
			// An offset on an honour or past 9, or a missing tile, gives back the tiles already
			// taken. B_RUN at 38 takes 38 and 39, fails at offset 2 (8 + 2 > 9) and returns both.
			if ((s[i] > 0 && (c > 40 || c % 10 + s[i] > 9)) || cnt[t] == 0)
			{
				while (--i >= 0)
					cnt[c + s[i]]++;
				return false;
			}
			cnt[t]--;
		}
		return true;
	}

	static void putBlock(int cnt[], int kind, int c)
	{
		int s[] = SHAPES[kind];
		for (int i = 0; i < s.length; i++)
			cnt[c + s[i]]++;
	}

	static int waitBuf[] = new int[4];

	/** The live waits of a block into out: -1 when it waits only on tiles the seat holds all of, 0 when complete. */
	static int blockWaits(int id, int out[])
	{
		// Reads anaOwn, so the result applies to the hand of the latest analyze. A wait code is
		// dropped when the seat itself holds all four copies.
		Block b = tileInfos[id];
		int c = b.tile, k = 0, n = 0;
		switch (b.kind)
		{
			case B_SINGLE: case B_PAIR: out[k++] = c; break;
			case B_GAP: out[k++] = c + 1; break;
			case B_ADJ:
				// Adjacent pairs: 11-12 waits only on 13, 18-19 only on 17, and 34-35 on 33 and
				// 36.
				if (c % 10 > 1) out[k++] = c - 1;
				if (c % 10 < 8) out[k++] = c + 2;
				break;
			default: return 0;
		}
		for (int i = 0; i < k; i++)
			if (anaOwn[out[i]] < 4)
				out[n++] = out[i];
		return n == 0 ? -1 : n;
	}

	/** Per-mille factor of an entry: 0 for a dead wait, else 1000; no out mask (no entry is absorbed). */
	static int getHandPoints(int id, int flags, int bonus[])
	{
		// Only the live-or-dead test matters; bonus is always 0 and flags is not read.
		bonus[0] = 0;
		return blockWaits(id, waitBuf) < 0 ? 0 : 1000;
	}

	/** Folds an entry's live waits into value, one code per byte. */
	static int getBonusValue(int id, int flags, int value)
	{
		int n = blockWaits(id, waitBuf);
		// Each wait shifts in one byte: from value 0, waits 33 and 36 give (33 << 8) | 36.
		// shapeWaits reads them back lowest byte first. A dead block (n = -1) leaves value
		// unchanged.
		for (int i = 0; i < n; i++)
			value = (value << 8) | waitBuf[i];
		return value;
	}

	// ---- waits: decompositions through HandAnalysis ----

	static HandAnalysis anaList[] = new HandAnalysis[64];
	static int anaCount, anaMelds;
	static int anaCnt[] = new int[60], anaOwn[] = new int[60], anaKeys[] = new int[8];

	/** Every tenpai decomposition of n closed codes plus the melds (rows {code, type}) into anaList. */
	static void analyze(int codes[], int n, Vector<int[]> ml)
	{
		anaCount = 0;
		// anaCnt holds the closed tiles only and is consumed by the search. anaOwn adds the meld
		// tiles, a kan's fourth included, and feeds the masks, the waits and the scoring.
		fillInts(anaCnt, 0);
		for (int i = 0; i < n; i++)
			anaCnt[codes[i]]++;
		copyArray(anaOwn, anaCnt, 60);
		anaMelds = ml.size();
		for (int i = 0; i < anaMelds; i++)
		{
			int e[] = ml.elementAt(i);
			for (int k = 0; k < 3; k++)
				anaOwn[e[0] + (e[1] == Global.CHI ? k : 0)]++;
			if ((e[1] & Global.KAN) != 0)
				anaOwn[e[0]]++;
		}
		resetBlocks(anaOwn);
		for (int i = 0; i < anaMelds; i++)
			anaKeys[5 - anaMelds + i] = meldBlock(ml.elementAt(i));
		for (int c = 11; c < 54; c++)
		{
			// Slot 0 holds the block the pair comes from. A lone single waits for its pair and
			// uses up the one partial block; a finished head still lets splitSets use one partial.
			for (int kind = B_SINGLE; kind <= B_HEAD; kind++)
			{
				if (tryBlock(anaCnt, kind, c))
				{
					anaKeys[0] = blockId(kind, c);
					splitSets(1, kind == B_SINGLE);
					putBlock(anaCnt, kind, c);
				}
			}
		}
		// Seven pairs and thirteen orphans exist only for a fully closed 13-tile hand.
		if (anaMelds > 0 || n != 13)
			return;
		int pairs = 0, kinds = 0, orphans = 0, used = 0, pair = 0;
		for (int c = 11; c < 54; c++)
		{
			if (anaCnt[c] == 0)
				continue;
			kinds++;
			if (anaCnt[c] == 2)
				anaKeys[pairs++ % 7] = blockId(B_HEAD, c);
			else
				anaKeys[6] = blockId(B_SINGLE, c);
			if (isOrphan(c))
			{
				orphans += anaCnt[c];
				used |= handMasks[c][0];
				pair = anaCnt[c] == 2 ? c : pair;
			}
		}
		// Six pairs among seven kinds: the seventh kind is the lone tile waiting for its pair.
		if (pairs == 6 && kinds == 7)
			addShape(7, 0, 0);
		// Thirteen orphan tiles over at least 12 kinds. With a pair, one kind is missing. Without
		// one, all 13 kinds are held, and givenWait 11 marks the thirteen-way wait.
		if (orphans == 13 && kinds >= 12)
		{
			anaKeys[0] = blockId(pair > 0 ? B_HEAD : B_SINGLE, pair > 0 ? pair : 11);
			anaKeys[1] = blockId(B_SINGLE, 53);
			addShape(2, pair > 0 ? 0 : 11, used);
		}
	}

	/** Fills anaKeys[k..] with sets (and one partial block unless partial is spent) from anaCnt. */
	static void splitSets(int k, boolean partial)
	{
		// A block always starts at the lowest remaining code, so each decomposition is produced
		// once per key order.
		int c = 11;
		while (c < 54 && anaCnt[c] == 0)
			c++;
		// With every tile used, a shape counts only when all closed slots (5 - anaMelds) are
		// filled.
		if (c == 54)
		{
			if (k == 5 - anaMelds)
				addShape(5, 0, 0);
			return;
		}
		// All slots filled with tiles left over is a dead end.
		if (k >= 5 - anaMelds)
			return;
		for (int kind = B_PAIR; kind <= B_GAP; kind++)
		{
			// Pair, adjacent and gap blocks are partial. At most one is allowed per shape, namely
			// the block the winning tile completes.
			boolean part = kind == B_PAIR || kind >= B_ADJ;
			if ((part && partial) || !tryBlock(anaCnt, kind, c))
				continue;
			anaKeys[k] = blockId(kind, c);
			splitSets(k + 1, partial || part);
			putBlock(anaCnt, kind, c);
		}
	}

	/** Runs one decomposition through HandAnalysis and keeps it when it is a new, live tenpai shape. */
	static void addShape(int count, int givenWait, int used)
	{
		// At most 64 shapes are kept; any beyond that are dropped silently.
		if (anaCount >= anaList.length)
			return;
		// Entries from anaCount on are scratch, overwritten by the next candidate.
		HandAnalysis ha = anaList[anaCount];
		if (ha == null)
			ha = anaList[anaCount] = new HandAnalysis();
		ha.init(count, count, anaKeys, null);
		ha.sortTiles();
		// The thirteen-orphans shape is given weight 13 directly. tileFlags carries the given
		// wait, whether it is the thirteen-way form, and the orphan mask.
		if (count == 2)
		{
			ha.weight = 13;
			ha.tileFlags[0] = givenWait;
			ha.tileFlags[1] = givenWait != 0 ? 1 : 0;
			ha.tileFlags[2] = used;
		}
		else if (ha.hasResult() || ha.getWeight() != 13)
			return;
		ha.computeKeys();
		// A shape equal to a kept one under equalsShape is dropped.
		for (int i = 0; i < anaCount; i++)
			if (anaList[i].equalsShape(ha))
				return;
		// shapeWaits later reads winTile as the packed waits, so it must start from 0 before
		// computeScore.
		ha.winTile = 0;
		ha.computeScore();
		if (!ha.hasResult() && ha.winTile != 0)
			anaCount++;
	}

	/** The waits of a kept decomposition (all thirteen for a thirteen-sided orphans wait). */
	static int shapeWaits(HandAnalysis ha, int out[])
	{
		int n = 0;
		// The thirteen-way form is marked by tileFlags[1] == 1 and yields every orphan code, so
		// out must hold 13 entries.
		if (ha.tileCount == 2 && ha.tileFlags[1] == 1)
		{
			for (int i = 0; i < 13; i++)
				out[n++] = ORPHANS[i];
			return n;
		}
		// Unpacks one code per byte, lowest byte first.
		for (int v = ha.winTile; v != 0; v >>>= 8)
			out[n++] = v & 0xff;
		return n;
	}

	static int tmpCodes[] = new int[20];

	/**
	 * Refills seat's waitTable from its 13-tile hand: [0] a wait, [1] fu and [3] han (yaku only) of a ron
	 * on it, [4] 2 when a closed tsumo adds no han (pinfu, with pinfu on a tsumo not allowed).
	 */
	static void analyzeWaits(int seat)
	{
		Hand h = hands[seat];
		WaitTable wt = h.waitTable;
		h.buildTally();
		int n = 0;
		for (int i = 0; i < h.tileTally.getCount(); i++)
			if (h.tileTally.get(i) != 40)
				tmpCodes[n++] = h.tileTally.get(i);
		nPendingSeat = seat;
		analyze(tmpCodes, n, nakiLists[seat]);
		// Waits are scored as a ron with no situational yaku, so the han in the table cover the
		// hand shape alone.
		setContext(false, seat);
		wt.clear();
		int w[] = new int[13];
		// At most 20 waits, in ascending code order.
		for (int c = 11; c < 54 && wt.size < 20; c++)
		{
			int best = -1;
			for (int i = 0; i < anaCount; i++)
			{
				int k = shapeWaits(anaList[i], w);
				while (--k >= 0 && w[k] != c)
					;
				if (k < 0)
					continue;
				evalShape(anaList[i], c);
				// Among the shapes waiting on c, the one with the most han wins, and a tie goes to
				// more fu. A shape without yaku leaves evHan at 0, which still beats best = -1, so
				// such a wait is recorded with han 0.
				if (evHan > best || (evHan == best && evFu > wt.entries[wt.size][1]))
				{
					best = evHan;
					wt.entries[wt.size][1] = evFu;
					wt.entries[wt.size][4] = evPinfu && getFlag(8) == 0 ? 2 : 0;
				}
			}
			if (best >= 0)
			{
				wt.entries[wt.size][0] = c;
				wt.entries[wt.size++][3] = best;
			}
		}
	}

	// ---- scoring ----

	public static final String YAKU_NAMES[] = { "立直", "ダブル立直", "一発", "門前清自摸和", "平和", "断幺九", "一盃口", "白", "發",
		"中", "自風牌", "場風牌", "海底摸月", "河底撈魚", "嶺上開花", "槍槓", "七対子", "三色同順", "一気通貫", "混全帯幺九", "対々和",
		"三暗刻", "三色同刻", "三槓子", "小三元", "混老頭", "混一色", "純全帯幺九", "二盃口", "清一色", "ドラ", "赤ドラ", "裏ドラ",
		"国士無双", "国士無双十三面", "四暗刻", "四暗刻単騎", "大三元", "小四喜", "大四喜", "字一色", "清老頭", "緑一色", "九蓮宝燈",
		"純正九蓮宝燈", "四槓子", "天和", "地和", "人和", "流し満貫" };
	/**
	 * Each Y_ constant is the index of its name in YAKU_NAMES; Y_HAKU + (c - 51) picks one of the
	 * three dragon entries.
	 */
	static final int Y_RIICHI = 0, Y_DRIICHI = 1, Y_IPPATSU = 2, Y_TSUMO = 3, Y_PINFU = 4, Y_TANYAO = 5, Y_IIPEIKOU = 6,
		Y_HAKU = 7, Y_SEATWIND = 10, Y_ROUNDWIND = 11, Y_HAITEI = 12, Y_HOUTEI = 13, Y_RINSHAN = 14, Y_CHANKAN = 15,
		Y_CHIITOI = 16, Y_SANSHOKU = 17, Y_ITTSU = 18, Y_CHANTA = 19, Y_TOITOI = 20, Y_SANANKOU = 21, Y_DOUKOU = 22,
		Y_SANKANTSU = 23, Y_SHOUSANGEN = 24, Y_HONROUTOU = 25, Y_HONITSU = 26, Y_JUNCHAN = 27, Y_RYANPEIKOU = 28,
		Y_CHINITSU = 29, Y_DORA = 30, Y_AKA = 31, Y_URA = 32, Y_KOKUSHI = 33, Y_KOKUSHI13 = 34, Y_SUUANKOU = 35,
		Y_SUUANKOU1 = 36, Y_DAISANGEN = 37, Y_SHOUSUUSHII = 38, Y_DAISUUSHII = 39, Y_TSUUIISOU = 40, Y_CHINROUTOU = 41,
		Y_RYUUIISOU = 42, Y_CHUUREN = 43, Y_CHUUREN9 = 44, Y_SUUKANTSU = 45, Y_TENHOU = 46, Y_CHIIHOU = 47, Y_RENHOU = 48,
		Y_NAGASHI = 49;
	static final String LIMIT_NAMES[] = { "", "満貫", "跳満", "倍満", "三倍満", "役満" };

	// context of the hand being scored
	static boolean ctxTsumo, ctxOya, ctxRinshan, ctxChankan, ctxFirst, ctxLast, ctxIppatsu;
	static int ctxSeatWind, ctxRoundWind, ctxRiichi, ctxDora;
	// result of evalShape
	static int evYaku[] = new int[24], evHans[] = new int[24], evN, evHan, evFu, evYakuman, evLimit;
	static boolean evPinfu;
	static int evTc[] = new int[60], setCode[] = new int[5], setKind[] = new int[5];
	static boolean setConc[] = new boolean[5];

	static void setContext(boolean tsumo, int seat)
	{
		ctxTsumo = tsumo;
		ctxOya = seat == dealer;
		// Seat wind counts from the dealer: seat 2 with dealer 3 gives (2 - 3 + 4) % 4 = 3.
		ctxSeatWind = (seat - dealer + 4) % 4;
		ctxRoundWind = roundWind;
		// Situational flags and dora are cleared here; evaluateAgari sets them itself instead of
		// calling this.
		ctxRinshan = ctxChankan = ctxFirst = ctxLast = ctxIppatsu = false;
		ctxRiichi = ctxDora = 0;
	}

	static void addYaku(int id, int han)
	{
		evYaku[evN] = id;
		evHans[evN++] = han;
		evHan += han;
	}

	/** A yakuman of a rule switch (0 off, 1 single, 2 double); fixed ones pass 1. */
	static void addYakuman(int id, int times)
	{
		if (times > 0)
		{
			// A double yakuman adds 26 han and 2 to evYakuman; times 0 (rule off) adds nothing.
			addYaku(id, 13 * times);
			evYakuman += times;
		}
	}

	/**
	 * Scores decomposition ha completed by wait w in the current context: fills evYaku/evHans/evHan/
	 * evFu/evYakuman/evLimit and returns the basic points (fu * 2^(han+2) or the limit's), -1 without yaku.
	 */
	static int evalShape(HandAnalysis ha, int w)
	{
		int tc[] = evTc, head = 0, ns = 0, runs = 0, kans = 0, anko = 0, wait = ha.waitType();
		boolean closed = true;
		// tc is the whole hand: anaOwn, meaning closed plus meld tiles, together with the winning
		// tile.
		copyArray(tc, anaOwn, 60);
		tc[w]++;
		evN = evHan = evYakuman = evFu = 0;
		evPinfu = false;
		// Only five-block shapes have sets; seven pairs and thirteen orphans skip this loop.
		for (int i = 0; ha.tileCount == 5 && i < 5; i++)
		{
			Block b = tileInfos[ha.tiles[i]];
			int c = b.tile, k = b.kind;
			if (k == B_HEAD || k == B_SINGLE)
			{
				head = c;
				continue;
			}
			boolean run = k == B_RUN || k == B_ADJ || k == B_GAP || k == B_CHI;
			// An adjacent pair completed below itself starts its run at w: 34-35 won on 33 is the
			// run from 33.
			setCode[ns] = k == B_ADJ && w < c ? w : c;
			// setKind is 0 for a run, 1 for a triplet and 2 for a kan.
			setKind[ns] = run ? 0 : (k >= B_MINKAN ? 2 : 1);
			// A pair completed to a triplet is concealed only on a tsumo. After a ron it counts as
			// open for the concealed-triplet yaku and for fu.
			setConc[ns] = k == B_TRIPLET || k == B_ANKAN || (k == B_PAIR && ctxTsumo);
			// Any chi, pon or open or added kan opens the hand; a closed kan does not.
			closed &= k < B_CHI || k == B_ANKAN;
			runs += run ? 1 : 0;
			kans += setKind[ns] == 2 ? 1 : 0;
			anko += setConc[ns++] ? 1 : 0;
		}
		int suits = 0, sw = 41 + ctxSeatWind, rw = 41 + ctxRoundWind;
		boolean simple = true, orphan = true, honour = true, term = true, green = true;
		for (int c = 11; c < 54; c++)
		{
			if (tc[c] == 0)
				continue;
			// suits bits: 1 man (11-19), 2 pin, 4 sou, 8 honours.
			suits |= c > 40 ? 8 : 1 << (c / 10 - 1);
			simple &= !isOrphan(c);
			orphan &= isOrphan(c);
			honour &= c > 40;
			term &= c < 40 && isOrphan(c);
			// The green codes are 32, 33, 34, 36, 38 and 52.
			green &= c == 32 || c == 33 || c == 34 || c == 36 || c == 38 || c == 52;
		}
		// yakuman
		if (ctxFirst)
			addYakuman(ctxTsumo ? (ctxOya ? Y_TENHOU : Y_CHIIHOU) : Y_RENHOU,
				rv(ctxTsumo ? (ctxOya ? rule.m_nSelTenho : rule.m_nSelChiho) : rule.m_bRenho));
		if (ha.tileCount == 2)
		{
			boolean thirteen = ha.tileFlags[1] == 1;
			// The thirteen-way form doubles only when its rule value is 2; the ordinary form is
			// always single.
			addYakuman(thirteen ? Y_KOKUSHI13 : Y_KOKUSHI, thirteen && rv(rule.m_nSel13Kokusimuso) == 2 ? 2 : 1);
		}
		if (honour)
			addYakuman(Y_TSUUIISOU, 1);
		if (term)
			addYakuman(Y_CHINROUTOU, 1);
		if (green)
			addYakuman(Y_RYUUIISOU, 1);
		int dragons = 0, winds = 0;
		for (int i = 0; i < ns; i++)
		{
			// Counts triplets and kans of dragons (above 50) and of winds (41-44).
			dragons += setKind[i] > 0 && setCode[i] > 50 ? 1 : 0;
			winds += setKind[i] > 0 && setCode[i] > 40 && setCode[i] < 50 ? 1 : 0;
		}
		if (ha.tileCount == 5)
		{
			if (anko == 4)
				addYakuman(wait == 1 ? Y_SUUANKOU1 : Y_SUUANKOU, wait == 1 && rv(rule.m_nSel4AnkoDanki) == 2 ? 2 : 1);
			if (dragons == 3)
				addYakuman(Y_DAISANGEN, 1);
			if (winds == 4)
				addYakuman(Y_DAISUUSHII, rv(rule.m_nSelTaisusi) == 2 ? 2 : 1);
			else if (winds == 3 && head > 40 && head < 50)
				addYakuman(Y_SHOUSUUSHII, 1);
			if (kans == 4)
				addYakuman(Y_SUUKANTSU, rv(rule.m_nSel4Kantsu));
			// Only a one-suit hand without honours gets a base: man 10, pin 20, sou 30. Otherwise
			// nine gates cannot occur.
			int s = suits == 1 ? 10 : suits == 2 ? 20 : suits == 4 ? 30 : 0;
			// Nine gates needs a closed hand with no kan, at least three each of the 1 and the 9,
			// and at least one of each of 2-8.
			boolean chuuren = closed && s > 0 && kans == 0 && tc[s + 1] >= 3 && tc[s + 9] >= 3;
			for (int i = 2; chuuren && i < 9; i++)
				chuuren = tc[s + i] >= 1;
			if (chuuren)
			{
				// The pure form means the hand held the nine-gates shape before winning: the
				// winning tile then has 4 copies if it is a 1 or 9, otherwise 2.
				boolean nine = tc[w] == (w == s + 1 || w == s + 9 ? 4 : 2);
				addYakuman(nine ? Y_CHUUREN9 : Y_CHUUREN, nine && rv(rule.m_nSel9Churenboton) == 2 ? 2 : 1);
			}
		}
		// Any yakuman ends scoring: normal yaku are not added, evHan stays at 13 per yakuman, and
		// the points are 8000 per yakuman.
		if (evYakuman > 0)
		{
			evLimit = LIMIT_YAKUMAN;
			return 8000 * evYakuman;
		}
		evN = evHan = 0;
		// one-han and situational yaku
		if (ctxRiichi > 0)
			addYaku(ctxRiichi == 2 ? Y_DRIICHI : Y_RIICHI, ctxRiichi);
		if (ctxIppatsu)
			addYaku(Y_IPPATSU, 1);
		if (closed && ctxTsumo)
			addYaku(Y_TSUMO, 1);
		// The last-tile yaku is not given together with a replacement-tile win.
		if (ctxLast && !ctxRinshan)
			addYaku(ctxTsumo ? Y_HAITEI : Y_HOUTEI, 1);
		if (ctxRinshan)
			addYaku(Y_RINSHAN, 1);
		if (ctxChankan)
			addYaku(Y_CHANKAN, 1);
		if (simple && (closed || rv(rule.m_bKuitanyaoYaku) != 0))
			addYaku(Y_TANYAO, 1);
		int open = closed ? 0 : 1;
		// Exactly one suit bit: 3 han with honours, 6 without, one less when the hand is open.
		if (Integer.bitCount(suits & 7) == 1)
			addYaku((suits & 8) != 0 ? Y_HONITSU : Y_CHINITSU, ((suits & 8) != 0 ? 3 : 6) - open);
		// All terminals and honours; the all-honours and all-terminals cases have already returned
		// as yakuman.
		if (orphan)
			addYaku(Y_HONROUTOU, 2);
		if (ha.tileCount == 7)
		{
			// A nonzero rv(m_nSelZitoi) scores seven pairs as 1 han and 50 fu; otherwise they are
			// 2 han and 25 fu.
			int one = rv(rule.m_nSelZitoi);
			addYaku(Y_CHIITOI, one != 0 ? 1 : 2);
			evFu = one != 0 ? 50 : 25;
		}
		else
		{
			boolean yakuHead = head > 50 || head == sw || head == rw;
			// The pinfu shape needs a closed hand, four runs, a head that is no dragon, seat wind
			// or round wind, and wait type 4.
			evPinfu = closed && runs == 4 && !yakuHead && wait == 4;
			// On a tsumo, pinfu counts only with flag 8. Without it evPinfu is cleared and the
			// hand takes the normal fu path.
			if (evPinfu && (!ctxTsumo || getFlag(8) != 0))
				addYaku(Y_PINFU, 1);
			else
				evPinfu = false;
			int peiko = 0;
			// Identical closed runs are paired off by marking both -1, so a run joins at most one
			// pair. Two pairs, such as two runs from 23 and two from 56, make ryanpeikou at 3 han.
			for (int i = 0; closed && i < ns; i++)
				for (int j = i + 1; j < ns && setKind[i] == 0; j++)
					if (setKind[j] == 0 && setCode[i] == setCode[j])
					{
						setKind[i] = setKind[j] = -1;
						peiko++;
					}
			// The -1 marks are turned back into runs before any other yaku read setKind.
			for (int i = 0; i < ns; i++)
				setKind[i] = setKind[i] < 0 ? 0 : setKind[i];
			if (peiko > 0)
				addYaku(peiko == 2 ? Y_RYANPEIKOU : Y_IIPEIKOU, peiko == 2 ? 3 : 1);
			// Chanta needs an orphan head and at least one run, every run starting at 1 or 7, and
			// every triplet an orphan. Without honours it is junchan (3 han, 2 open); otherwise
			// chanta (2 han, 1 open).
			boolean chanta = isOrphan(head) && runs > 0;
			for (int i = 0; i < ns; i++)
			{
				int c = setCode[i];
				if (setKind[i] > 0)
				{
					if (c > 50)
						addYaku(Y_HAKU + c - 51, 1);
					// A triplet of a wind that is both seat and round wind passes both tests and
					// adds two entries.
					if (c == sw)
						addYaku(Y_SEATWIND, 1);
					if (c == rw)
						addYaku(Y_ROUNDWIND, 1);
				}
				chanta &= setKind[i] == 0 ? c % 10 == 1 || c % 10 == 7 : isOrphan(c);
			}
			if (chanta)
				addYaku((suits & 8) != 0 ? Y_CHANTA : Y_JUNCHAN, ((suits & 8) != 0 ? 2 : 3) - open);
			if (runs == 0)
				addYaku(Y_TOITOI, 2);
			if (anko == 3)
				addYaku(Y_SANANKOU, 2);
			if (kans == 3)
				addYaku(Y_SANKANTSU, 2);
			if (dragons == 2 && head > 50)
				addYaku(Y_SHOUSANGEN, 2);
			for (int n = 1; n <= 9; n++)
			{
				int r = 0, t = 0;
				for (int i = 0; i < ns; i++)
				{
					int c = setCode[i];
					// Bits 1 << (c / 10) are man 2, pin 4 and sou 8, so 14 means the same number
					// in all three suits. Runs and triplets are tallied apart.
					int bit = c < 40 && c % 10 == n ? 1 << (c / 10) : 0;
					r |= setKind[i] == 0 ? bit : 0;
					t |= setKind[i] > 0 ? bit : 0;
				}
				if (r == 14)
					addYaku(Y_SANSHOKU, 2 - open);
				if (t == 14)
					addYaku(Y_DOUKOU, 2);
			}
			for (int s = 10; s < 40; s += 10)
			{
				int r = 0;
				for (int i = 0; i < ns; i++)
					r |= setKind[i] == 0 && setCode[i] / 10 == s / 10 ? 1 << (setCode[i] % 10) : 0;
				// Runs starting at 1, 4 and 7 set bits 2, 16 and 128, which together make 0x92.
				if ((r & 0x92) == 0x92)
					addYaku(Y_ITTSU, 2 - open);
			}
			// fu
			if (evPinfu)
				evFu = ctxTsumo ? 20 : 30;
			else
			{
				// Base 20, plus 10 for a closed ron, plus 2 for a tsumo.
				int fu = 20 + (closed && !ctxTsumo ? 10 : 0) + (ctxTsumo ? 2 : 0);
				for (int i = 0; i < ns; i++)
					if (setKind[i] > 0)
						fu += 2 << ((isOrphan(setCode[i]) ? 1 : 0) + (setConc[i] ? 1 : 0) + (setKind[i] == 2 ? 2 : 0));
				// A head that is both seat and round wind gets 4.
				fu += (head > 50 ? 2 : 0) + (head == sw ? 2 : 0) + (head == rw ? 2 : 0);
				// Wait types with bit 1, 8 or 16 add 2.
				fu += (wait & (1 | 8 | 16)) != 0 ? 2 : 0;
				// Rounded up to a multiple of 10, so 32 becomes 40; an open hand still at 20 is
				// raised to 30.
				evFu = (fu + 9) / 10 * 10;
				if (evFu == 20)
					evFu = 30;
			}
		}
		// Dora are added only after this test, so dora alone never make a hand scorable.
		if (evHan == 0)
			return -1;
		// ctxDora holds the dora, red and ura counts in bytes 0, 1 and 2, added as Y_DORA, Y_AKA
		// and Y_URA.
		int dora[] = { ctxDora & 0xff, (ctxDora >> 8) & 0xff, (ctxDora >> 16) & 0xff };
		for (int i = 0; i < 3; i++)
			if (dora[i] > 0)
				addYaku(Y_DORA + i, dora[i]);
		return basePoints(evHan, evFu);
	}

	/** Basic points of han and fu with the limits (sets evLimit). */
	static int basePoints(int han, int fu)
	{
		// Example: 30 fu and 4 han give 30 << 6 = 1920, which is mangan only under the round-up
		// rule. 40 fu and 4 han give 2560, which is mangan.
		int b = fu << (han + 2);
		evLimit = han >= 13 ? LIMIT_YAKUMAN : han >= 11 ? LIMIT_SANBAIMAN : han >= 8 ? LIMIT_BAIMAN : han >= 6 ? LIMIT_HANEMAN
			: han >= 5 || b >= 2000 || (rv(rule.m_bKiriageMangan) != 0 && b >= 1920) ? LIMIT_MANGAN : LIMIT_NONE;
		final int LIMITS[] = { b, 2000, 3000, 4000, 6000, 8000 };
		return LIMITS[evLimit];
	}

	/**
	 * Scores a winning hand: info.nHaiPai holds the closed codes with the winning tile last (14 - 3 per
	 * meld), info.nakiData the melds (nType a Global meld type, nPais[0] its lowest code), nDoras the dora,
	 * red fives and ura dora counts packed as dora | red<<8 | ura<<16. Fills res (yaku, han, fu, limit,
	 * score.nOrigScore = basic points, nMainScore = the hand's points) and returns the basic points, or
	 * -1 when the hand is not a winning hand with a yaku.
	 */
	static int evaluateAgari(AGARI_BOARD_INFO info, AGARI_RESULT res)
	{
		// n counts the closed tiles including the winning one: 14 with no melds, 8 with two.
		int n = 14 - 3 * info.nakiDatas, w = info.nHaiPai[n - 1], best = -1, out[] = new int[13];
		Vector<int[]> ml = new Vector<int[]>();
		for (int i = 0; i < info.nakiDatas; i++)
			ml.addElement(new int[] { info.nakiData[i].nPais[0], info.nakiData[i].nType, info.nakiData[i].nFrom });
		// The hand is analyzed in its 13-tile form, without the winning tile, and only shapes
		// waiting on w are scored.
		analyze(info.nHaiPai, n - 1, ml);
		ctxTsumo = info.bTumoAgari;
		ctxOya = info.bOya;
		ctxRinshan = info.bRinsyan;
		ctxChankan = info.bChankan;
		ctxFirst = info.bFirstTumo;
		ctxLast = info.bAtLast;
		ctxSeatWind = info.nMenHuen;
		ctxRoundWind = info.nJangPai;
		ctxRiichi = info.nRichiInfo & 3;
		ctxIppatsu = (info.nRichiInfo & 4) != 0;
		ctxDora = info.nDoras;
		for (int i = 0; i < anaCount; i++)
		{
			int k = shapeWaits(anaList[i], out);
			while (--k >= 0 && out[k] != w)
				;
			int b = k < 0 ? -1 : evalShape(anaList[i], w);
			// The highest basic points win, and equal points go to more han. The comparison reads
			// res.nHan, which win sets to 0 before calling.
			if (b > best || (b == best && b >= 0 && evHan > res.nHan))
			{
				best = b;
				res.nHan = evYakuman > 0 ? 0 : evHan;
				res.nFu = evFu;
				res.nYakuman = evYakuman;
				res.nLimit = evLimit;
				res.nYakus = evN;
				for (int j = 0; j < evN; j++)
				{
					res.yaku[j].nYaku = evYaku[j];
					res.yaku[j].nHwang = evHans[j];
				}
			}
		}
		res.score.clear();
		res.score.nOrigScore = best;
		res.nYakus = best < 0 ? 0 : res.nYakus;
		// Example at 1920 basic points: a non-dealer ron is 7680, rounded to 7700, and a dealer
		// ron 11520, rounded to 11600. A non-dealer tsumo is 3900 + 2 * 2000 = 7900, and a dealer
		// tsumo 3 * 3900 = 11700.
		res.score.nMainScore = info.bTumoAgari ? (info.bOya ? 3 * up100(2 * best) : up100(2 * best) + 2 * up100(best))
			: up100(best * (info.bOya ? 6 : 4));
		return best;
	}

	/**
	 * Rounds up to the next 100: 7680 gives 7700, and exact hundreds stay.
	 */
	static int up100(int v) { return (v + 99) / 100 * 100; }

	// ---- the CPU ----

	static HandEvaluation eval = new HandEvaluation();

	static int[] closedCounts(Hand h, int cnt[])
	{
		fillInts(cnt, 0);
		// % Global.SKIP strips the SKIP mark, so marked tiles count under their own code.
		for (int i = 0; i < h.handCount; i++)
			cnt[h.handTiles[i] % Global.SKIP]++;
		return cnt;
	}

	/**
	 * The hand's value for the CPU (13 - shanten, 14 complete): the best HandEvaluation over every
	 * partition of the closed counts into blocks, with seat's melds (and one more, when type != 0).
	 */
	static int handValue(int cnt[], int seat, int code, int type)
	{
		// resetBlocks rebuilds the shared block ids, so ids from an earlier analyze are no longer
		// valid after this call.
		resetBlocks(cnt);
		eval.reset();
		for (int i = 0; i < nakiLists[seat].size(); i++)
			eval.add(meldBlock(nakiLists[seat].elementAt(i)));
		if (type != 0)
			eval.add(meldBlock(new int[] { code, type }));
		// fixedCount is the number of meld blocks placed before the search.
		fixedCount = eval.size();
		maxValue = nBaseScore = 0;
		partition(cnt, 11);
		// Only a hand with no melds may return nBaseScore when it exceeds maxValue.
		return fixedCount == 0 && nBaseScore > maxValue ? nBaseScore : maxValue;
	}

	static void partition(int cnt[], int c)
	{
		while (c < 54 && cnt[c] == 0)
			c++;
		if (c == 54)
		{
			eval.evaluatePreserving();
			return;
		}
		for (int kind = B_SINGLE; kind <= B_GAP; kind++)
		{
			// Heads are skipped, since B_PAIR covers two copies, and a single is tried only with
			// fewer than three copies. Each full decomposition is evaluated at the leaf, and the
			// block is popped afterwards.
			if (kind != B_HEAD && (kind != B_SINGLE || cnt[c] < 3) && tryBlock(cnt, kind, c))
			{
				eval.add(blockId(kind, c));
				partition(cnt, c);
				eval.count--;
				putBlock(cnt, kind, c);
			}
		}
	}

	static boolean isYakuhai(int seat, int c)
	{
		return c > 50 || c == 41 + roundWind || c == 41 + (seat - dealer + 4) % 4;
	}

	/** A yaku the hand can keep after a call: a yakuhai set, all simples (open tanyao), or one suit. */
	static boolean keepsYaku(int seat, int cnt[], int pon)
	{
		int suits = 0;
		// All simples needs open tanyao allowed and a simple called tile.
		boolean simple = rv(rule.m_bKuitanyaoYaku) != 0 && !isOrphan(currentPai);
		for (int c = 11; c < 54; c++)
		{
			if (cnt[c] >= 3 && isYakuhai(seat, c))
				return true;
			if (cnt[c] > 0)
			{
				// Here suits is honours 1, man 2, pin 4 and sou 8, so one bit in suits & 14 means
				// a single suit, honours allowed.
				suits |= c > 40 ? 1 : 1 << (c / 10);
				simple &= !isOrphan(c);
			}
		}
		if (pon > 0 && isYakuhai(seat, pon))
			return true;
		suits |= currentPai > 40 ? 1 : 1 << (currentPai / 10);
		for (int i = 0; i < meldCount[seat]; i++)
		{
			int c = tileCode(melds[seat][i][3]);
			if (melds[seat][i][0] != Global.CHI && isYakuhai(seat, c))
				return true;
			suits |= c > 40 ? 1 : 1 << (c / 10);
			// A chi starting at 7 ends in 9, so c + 2 is checked as well.
			simple &= !isOrphan(c) && (melds[seat][i][0] != Global.CHI || !isOrphan(c + 2));
		}
		return simple || Integer.bitCount(suits & 14) == 1;
	}

	/** Tiles kept rather than discarded among equal values: neighbours, pairs, yakuhai, dora, red fives. */
	static int keepScore(int seat, int cnt[], int c, int id)
	{
		// cnt already lacks the discarded copy: a pair gives 0, a triplet less one gives 4, and a
		// yakuhai pair adds 4 more.
		int k = (cnt[c] - 1) * 4 + (isYakuhai(seat, c) && cnt[c] > 1 ? 4 : 0);
		if (c < 40)
			for (int d = -2; d <= 2; d++)
				k += d != 0 && c + d > c / 10 * 10 && c + d < c / 10 * 10 + 10 ? cnt[c + d] * (3 - Math.abs(d)) : 0;
		else
			k += isYakuhai(seat, c) ? 1 : 0;
		k += isOrphan(c) ? 0 : 1;
		// Each shown indicator that points to c adds 3, and a red five adds 3.
		for (int i = 0; i < doraShown; i++)
			k += doraOf(tileCode(wall[Global.MAX_YAMA + i])) == c ? 3 : 0;
		k += isRedTile(id) ? 3 : 0;
		// Each copy of c in a riichi seat's discards subtracts 6. cpuMove subtracts this score, so
		// it leans toward discarding those tiles.
		for (int s = 0; s < 4; s++)
			if (s != seat && riichi[s] != 0 && discardLists[s].getCount() > 0)
				for (int i = 0; i < discardLists[s].getCount(); i++)
					k -= discardLists[s].get(i) == c ? 6 : 0;
		return k;
	}

	/** The CPU's move in its turn: tsumo, nine terminals, a closed kan, riichi or the best discard. */
	static ACTION cpuMove(int seat)
	{
		ACTION acts[] = getActions(seat), best = null;
		int cnt[] = closedCounts(hands[seat], new int[60]), bestValue = Integer.MIN_VALUE;
		// Tsumo, nine terminals or a lone legal move is taken at once, the first one in list
		// order.
		for (int i = 0; i < acts.length; i++)
			if (acts[i].state == Global.TUMO || acts[i].state == Global.NINE || acts.length == 1)
				return acts[i];
		// In riichi the first discard is taken; getActions then offers only the drawn tile.
		if (riichi[seat] != 0)
			for (int i = 0; i < acts.length; i++)
				if (acts[i].state == Global.STATE_DISCARD)
					return acts[i];
		int riichiBest = -1;
		for (int i = 0; i < acts.length; i++)
		{
			ACTION a = acts[i];
			int c = tileCode(a.n1), v;
			if (a.state == Global.RICHI)
			{
				cnt[c]--;
				v = 0;
				for (int k = 11; k < 54; k++)
				{
					cnt[k]++;
					// Each code that completes the hand adds its unseen copies, 4 - visible -
					// held, where + 1 undoes the trial increment. Example: a wait on 33 with 1
					// visible and none held adds 3.
					v += handValue(cnt, seat, 0, 0) == 14 ? Math.max(0, 4 - visible[k] - cnt[k] + 1) : 0;
					cnt[k]--;
				}
				cnt[c]++;
				if (v > riichiBest)
				{
					riichiBest = v;
					best = a;
				}
			}
		}
		// Any offered riichi is declared, even when no unseen winning tile is counted.
		if (best != null)
			return best;
		for (int i = 0; i < acts.length; i++)
		{
			ACTION a = acts[i];
			int c = tileCode(a.n1), v;
			// Discards are listed in hand order, so equal codes sit together and only the first is
			// scored.
			if (a.state == Global.STATE_DISCARD && (i == 0 || tileCode(acts[i - 1].n1) != c || acts[i - 1].state != a.state))
			{
				cnt[c]--;
				v = handValue(cnt, seat, 0, 0) * 1000 - keepScore(seat, cnt, c, a.n1);
				cnt[c]++;
			}
			else if (a.state == Global.ANKAN)
			{
				cnt[c] -= 4;
				// A kan's value carries +500 where a discard carries -keepScore, so at equal hand
				// value the kan wins.
				v = handValue(cnt, seat, c, Global.ANKAN) * 1000 + 500;
				cnt[c] += 4;
			}
			else
				continue;
			if (v > bestValue)
			{
				bestValue = v;
				best = a;
			}
		}
		// Copied so the tile change below leaves the cached action intact.
		best = new ACTION(best);
		// When the chosen code equals the drawn tile's code, the drawn copy itself is discarded.
		if (best.state == Global.STATE_DISCARD && drawn[seat] >= 0 && tileCode(drawn[seat]) == tileCode(best.n1))
			best.n1 = drawn[seat];
		return best;
	}

	// ---- the game API ----

	public static void startGame(long seed, CRule r, int mask)
	{
		// A fresh Random from seed drives deal's shuffle, so equal seeds give equal walls.
		rnd = new Random(seed);
		rule = r;
		humanMask = mask;
		r.PackRuleParams();
		for (int s = 0; s < 4; s++)
		{
			scores[s] = rv(r.m_nSelMarkOnHand);
			agariCount[s] = 0;
		}
		dealer = roundWind = roundNo = honba = sticks = 0;
		resultType = winCount = 0;
		results = null;
		phase = Global.STATE_PREPARE;
		// Bumping version drops every cached action list.
		version++;
	}

	/** One automatic step; false when the kernel waits for a human or the game is over. */
	public static boolean step()
	{
		// A human with two or more choices blocks the step. A human with one choice is played by
		// cpuMove or resolveQuery here.
		if (getWaitingMask() != 0 || phase == STATE_END)
			return false;
		switch (phase)
		{
			case Global.STATE_PREPARE: deal(); break;
			case Global.STATE_NORMAL: draw(false); break;
			case Global.STATE_TUMO_KAN: draw(true); break;
			case Global.STATE_DISCARD: apply(cpuMove(turnPlayer)); break;
			case Global.STATE_QUERYNAKI:
			case Global.STATE_QUERY_CHANKAN: resolveQuery(); break;
			case Global.STATE_HANDOVER: nextHand(); break;
		}
		version++;
		return true;
	}

	public static int getPhase() { return phase; }

	public static int getWaitingMask()
	{
		int m = 0;
		for (int s = 0; s < 4; s++)
			if ((humanMask & 1 << s) != 0 && getActions(s).length > 1)
				m |= 1 << s;
		return m;
	}

	/** Every legal move of seat now. */
	public static ACTION[] getActions(int seat)
	{
		// The cache stays valid until version changes, so every change to the table must bump
		// version.
		if (actVersion[seat] == version)
			return actCache[seat];
		Vector<ACTION> v = new Vector<ACTION>();
		Hand h = hands[seat];
		if (phase == Global.STATE_DISCARD && seat == turnPlayer)
		{
			int d = drawn[seat], cnt[] = closedCounts(h, new int[60]);
			// A kan needs a tile left to replace it and fewer than four kans so far.
			boolean open = false, canKan = getTilesLeft() > 0 && kanCount < 4;
			for (int i = 0; i < meldCount[seat]; i++)
				open |= melds[seat][i][0] != Global.ANKAN;
			if (d >= 0 && h.canRonTile(tileCode(d), Global.TUMO))
				v.addElement(act(Global.TUMO, seat, d, 0, 0, 0));
			if (noCall && discardIds[seat].getCount() == 0 && h.isNineTerminals(new int[1], new int[1]))
				v.addElement(act(Global.NINE, seat, 0, 0, 0, 0));
			// d is -1 after a call or kan, so no tsumo, kan or riichi is offered then.
			for (int c = 11; d >= 0 && canKan && c < 54; c++)
			{
				// In riichi, a closed kan is allowed only on the drawn code and only when the
				// waits stay the same.
				if (cnt[c] == 4 && (riichi[seat] == 0 || (c == tileCode(d) && sameWaitsWithout(seat, c))))
					v.addElement(act(Global.ANKAN, seat, idAt(h, h.lastIndexOf(c)), c, 0, 0));
				for (int i = 0; i < meldCount[seat] && riichi[seat] == 0 && cnt[c] > 0; i++)
					if (melds[seat][i][0] == Global.PON && tileCode(melds[seat][i][3]) == c)
						v.addElement(act(Global.SKAN, seat, idAt(h, h.lastIndexOf(c)), c, 0, 0));
			}
			// Riichi needs no open meld (closed kans allowed), a drawn tile, 1000 points and at
			// least 4 tiles left.
			boolean canRiichi = riichi[seat] == 0 && !open && d >= 0 && scores[seat] >= 1000 && getTilesLeft() >= 4;
			boolean tenpaiAfter = false;
			for (int i = 0; i < h.handCount; i++)
			{
				int id = idAt(h, i), c = h.handTiles[i];
				// In riichi only the drawn tile may go. Otherwise the kuikae codes of a call just
				// made are withheld.
				if (riichi[seat] != 0 ? id != d : (c == kuikae[0] || c == kuikae[1]))
					continue;
				v.addElement(act(Global.STATE_DISCARD, seat, id, 0, 0, 0));
				// Tenpai is tested once per code; the hand is sorted, so later copies reuse
				// tenpaiAfter.
				if (canRiichi && (i == 0 || h.handTiles[i - 1] != c))
					tenpaiAfter = tenpaiWithout(seat, c);
				if (canRiichi && tenpaiAfter)
					v.addElement(act(Global.RICHI, seat, id, 0, 0, 0));
			}
		}
		else if ((phase == Global.STATE_QUERYNAKI || phase == Global.STATE_QUERY_CHANKAN) && (askMask & 1 << seat) != 0
			&& answers[seat] == null)
		{
			h.evaluateCall(tileCode(lastTile), askFlags[seat], true);
			for (int i = 0; i < nakiCandiCount; i++)
				if (!nakiCandi[i].flagged)
					v.addElement(candiAction(seat, nakiCandi[i]));
			// CANCEL is always last; resolveQuery and getTimeoutAction rely on that.
			v.addElement(act(Global.CANCEL, seat, 0, 0, 0, 0));
		}
		actVersion[seat] = version;
		return actCache[seat] = v.toArray(new ACTION[v.size()]);
	}

	static ACTION act(int state, int player, int n1, int n2, int n3, int n4)
	{
		ACTION a = new ACTION();
		a.state = state;
		a.player = player;
		a.n1 = n1;
		a.n2 = n2;
		a.n3 = n3;
		a.n4 = n4;
		return a;
	}

	static int idAt(Hand h, int slot) { return h.sortedKeys[slot] % Global.SKIP - 200; }

	static ACTION candiAction(int seat, NAKI_CANDI nc)
	{
		Hand h = hands[seat];
		if (nc.type == Global.RON)
			return act(Global.RON, seat, lastTile, turnPlayer, 0, 0);
		// Ron: n1 is the discarded id and n2 the discarder. Calls: n1 is the called id and n2-n4
		// the hand ids by slot, with n4 0 for a two-tile call.
		return act(nc.type, seat, lastTile, idAt(h, nc.no[0]), idAt(h, nc.no[1]), nc.count > 2 ? idAt(h, nc.no[2]) : 0);
	}

	/** Closed codes of seat without one tile of code c (and without all of them when all is true). */
	static int closedWithout(int seat, int c, boolean all)
	{
		Hand h = hands[seat];
		int n = 0;
		boolean skip = true;
		for (int i = 0; i < h.handCount; i++)
		{
			int t = h.handTiles[i] % Global.SKIP;
			// Only the first copy of c is skipped, or every copy when all is set.
			if (t == c && (skip || all))
				skip = false;
			else
				tmpCodes[n++] = t;
		}
		return n;
	}

	static boolean tenpaiWithout(int seat, int c)
	{
		analyze(tmpCodes, closedWithout(seat, c, false), nakiLists[seat]);
		return anaCount > 0;
	}

	/** A closed kan of c under riichi: allowed when the waits stay the same. */
	static boolean sameWaitsWithout(int seat, int c)
	{
		int n = closedWithout(seat, c, true), w[] = new int[13], changed = 0;
		// A copy of the melds gets the trial kan, leaving the seat's own list unchanged.
		Vector<int[]> ml = new Vector<int[]>(nakiLists[seat]);
		ml.addElement(new int[] { c, Global.ANKAN, 3 });
		analyze(tmpCodes, n, ml);
		WaitTable wt = hands[seat].waitTable;
		for (int i = 0; i < anaCount; i++)
			for (int k = shapeWaits(anaList[i], w); --k >= 0; )
				changed |= hands[seat].isWait(w[k]) ? 0 : 1;
		for (int i = 0; i < wt.size && changed == 0; i++)
		{
			boolean found = false;
			for (int j = 0; j < anaCount; j++)
				for (int k = shapeWaits(anaList[j], w); --k >= 0; )
					found |= w[k] == wt.entries[i][0];
			changed |= found ? 0 : 1;
		}
		return changed == 0 && anaCount > 0;
	}

	/** Applies a human move; false when it is not one of getActions(a.player) or the seat is a CPU seat. */
	public static boolean doAction(ACTION a)
	{
		if (a == null || a.player < 0 || a.player > 3 || (humanMask & 1 << a.player) == 0)
			return false;
		ACTION acts[] = getActions(a.player);
		for (int i = 0; i < acts.length; i++)
		{
			ACTION b = acts[i];
			// The player field is not compared, and the matching cached action b is applied, not
			// a.
			if (b.state == a.state && b.n1 == a.n1 && b.n2 == a.n2 && b.n3 == a.n3 && b.n4 == a.n4)
			{
				apply(b);
				version++;
				return true;
			}
		}
		return false;
	}

	public static ACTION getTimeoutAction(int seat)
	{
		ACTION acts[] = getActions(seat), last = null;
		for (int i = 0; i < acts.length; i++)
		{
			ACTION a = acts[i];
			// Prefers a pass, then discarding the drawn tile, then the last discard listed;
			// returns null when the seat has none of these.
			if (a.state == Global.CANCEL || (a.state == Global.STATE_DISCARD && a.n1 == drawn[seat]))
				return a;
			last = a.state == Global.STATE_DISCARD ? a : last;
		}
		return last;
	}

	public static void setHuman(int seat, boolean human)
	{
		humanMask = human ? humanMask | 1 << seat : humanMask & ~(1 << seat);
		version++;
	}

	public static ACTION getLastAction() { return lastAction; }

	static void apply(ACTION a)
	{
		lastAction.copy(a);
		version++;
		int s = a.player;
		switch (a.state)
		{
			case Global.STATE_DISCARD: discard(s, a.n1, false); break;
			case Global.RICHI: discard(s, a.n1, true); break;
			case Global.TUMO: win(new int[] { s }, 1, -1); break;
			case Global.NINE: abort(RESULT_NINE); break;
			case Global.ANKAN: ankan(s, a.n2); break;
			case Global.SKAN: skan(s, a.n1); break;
			default:
				// An answer to a query is stored, and the query resolves once no human seat is
				// still awaited.
				answers[s] = new ACTION(a);
				version++;
				if (getWaitingMask() == 0)
					resolveQuery();
				break;
		}
	}

	// ---- the steps of a hand ----

	static void deal()
	{
		for (int i = 0; i < Global.MAXPAI; i++)
			wall[i] = stackedWall != null ? stackedWall[i] : i;
		for (int i = 135; i > 0 && stackedWall == null; i--)
		{
			int j = rnd.nextInt(i + 1), t = wall[i];
			wall[i] = wall[j];
			wall[j] = t;
		}
		stackedWall = null;
		wallPos = kanDraws = doraPending = kanCount = kanSeats = resultType = winCount = 0;
		doraShown = 1;
		noCall = true;
		rinshan = riichiNow = uraShown = false;
		fillInts(visible, 0);
		fillInts(kuikae, 0);
		for (int s = 0; s < 4; s++)
		{
			hands[s].reset(s);
			hands[s].setLocked(false);
			nakiLists[s].clear();
			discardLists[s].clear();
			discardIds[s].clear();
			discardFlags[s].clear();
			meldCount[s] = riichi[s] = deltas[s] = 0;
			ippatsu[s] = tenpai[s] = false;
			drawn[s] = -1;
			startScores[s] = scores[s];
		}
		// Tiles go out one at a time round the table from the dealer, 13 each; the dealer gets
		// wall[0], wall[4] and so on.
		for (int k = 0; k < 52; k++)
			hands[(dealer + k) % 4].addTile(200 + wall[wallPos++]);
		for (int s = 0; s < 4; s++)
		{
			hands[s].sortHand();
			analyzeWaits(s);
		}
		turnPlayer = dealer;
		phase = Global.STATE_NORMAL;
		lastAction.clear();
		lastAction.state = Global.STATE_PREPARE;
	}

	static void draw(boolean dead)
	{
		// Replacement tiles come from 132 on in order, and kanDraws also lowers getTilesLeft.
		int t = turnPlayer, id = dead ? wall[132 + kanDraws++] : wall[wallPos++];
		hands[t].addTile(200 + id);
		hands[t].sortHand();
		drawn[t] = id;
		rinshan = dead;
		kuikae[0] = kuikae[1] = 0;
		phase = Global.STATE_DISCARD;
		lastAction.copy(act(ACT_DRAW, t, id, dead ? 1 : 0, 0, 0));
	}

	static void discard(int s, int id, boolean declare)
	{
		Hand h = hands[s];
		int code = tileCode(id);
		h.clearSlot(h.indexOfTile(200 + id));
		h.sortHand();
		discardLists[s].add(code);
		discardIds[s].add(id);
		discardFlags[s].add((id == drawn[s] ? DISCARD_TSUMOGIRI : 0) | (declare ? DISCARD_RIICHI : 0));
		// Ippatsu ends with the riichi seat's next discard. The declaring discard runs this before
		// riichi is set, so it keeps the flag set below.
		if (riichi[s] != 0)
			ippatsu[s] = false;
		else
			h.setLocked(false);
		if (declare)
		{
			// Double riichi (2) applies when no call has happened and this is the seat's first
			// discard.
			riichi[s] = noCall && discardIds[s].getCount() == 1 ? 2 : 1;
			ippatsu[s] = rv(rule.m_bIPatu) != 0;
			riichiNow = true;
		}
		drawn[s] = -1;
		rinshan = false;
		kuikae[0] = kuikae[1] = 0;
		incTileCounts(code, 0, 0, 0);
		currentPai = code;
		turnPlayer = s;
		lastTile = id;
		analyzeWaits(s);
		// Kan dora held back after an open or added kan appear now.
		doraShown += doraPending;
		doraPending = 0;
		boolean winds = noCall && code > 40 && code < 45;
		// Four equal wind discards, each seat's first and only one with no calls, abort the hand.
		for (int i = 0; i < 4; i++)
			winds &= discardIds[i].getCount() == 1 && discardLists[i].get(0) == code;
		if (winds)
			abort(RESULT_ABORT);
		else
			startQuery(Global.STATE_QUERYNAKI, code);
	}

	static void startQuery(int state, int code)
	{
		phase = state;
		askMask = 0;
		for (int i = 1; i < 4; i++)
		{
			int s = (turnPlayer + i) % 4, avail = Global.RON;
			// Ron is always asked. With tiles left, pon and kan are asked too, and chi only of the
			// next seat. A kan-robbing query asks ron only.
			if (state == Global.STATE_QUERYNAKI && getTilesLeft() > 0)
				avail |= Global.UPR_NAKI | (i == 1 ? Global.CHI : 0);
			answers[s] = null;
			askFlags[s] = hands[s].nakiFlags(code, avail);
			askMask |= askFlags[s] != 0 ? 1 << s : 0;
		}
		// With no one to ask, the query resolves at once.
		if (askMask == 0)
			resolveQuery();
	}

	static void resolveQuery()
	{
		int t = turnPlayer, code = tileCode(lastTile), w[] = new int[3], n = 0;
		for (int i = 1; i < 4; i++)
		{
			int s = (t + i) % 4;
			if ((askMask & 1 << s) != 0 && answers[s] == null)
			{
				ACTION acts[] = getActions(s);
				// An unanswered human reaches this point only with a single choice, the pass at
				// the end of getActions.
				if ((humanMask & 1 << s) != 0)
					answers[s] = acts[acts.length - 1];
				else
				{
					hands[s].evaluateCall(code, askFlags[s], true);
					int k = hands[s].chooseNaki();
					answers[s] = k < 0 ? act(Global.CANCEL, s, 0, 0, 0, 0) : candiAction(s, nakiCandi[k]);
				}
			}
			// Ron seats are collected in turn order from the discarder.
			if (answers[s] != null && answers[s].state == Global.RON)
				w[n++] = s;
			else if (hands[s].isWait(code))
				hands[s].setLocked(true);
		}
		askMask = 0;
		if (n > 0)
		{
			if (n == 3 && rv(rule.m_nSel3Ron) == CRule.RON3_NAGARE)
			{
				abort(RESULT_ABORT);
				return;
			}
			// Without double ron, or with three rons under RON3_FIRST, only the first seat in turn
			// order wins.
			if (rv(rule.m_b2Ron) == 0 || (n == 3 && rv(rule.m_nSel3Ron) == CRule.RON3_FIRST))
				n = 1;
			// A riichi declared with the discard that was ronned is withdrawn, and its stick is
			// never paid.
			if (riichiNow)
				riichi[t] = 0;
			lastAction.copy(answers[w[0]]);
			win(w, n, t);
			return;
		}
		// A passed kan-robbing query completes the added kan.
		if (phase == Global.STATE_QUERY_CHANKAN)
		{
			kanDone(t, false);
			return;
		}
		if (riichiNow)
		{
			// The riichi stick is paid only once the declaring discard has passed.
			scores[t] -= 1000;
			sticks++;
			riichiNow = false;
			if (riichi[0] != 0 && riichi[1] != 0 && riichi[2] != 0 && riichi[3] != 0)
			{
				abort(RESULT_ABORT);
				return;
			}
		}
		// pon and kan before chi
		for (int pass = 0; pass < 2; pass++)
			for (int i = 1; i < 4; i++)
			{
				// Pass 0 takes pon or kan and pass 1 chi; within a pass the nearest seat wins.
				ACTION a = answers[(t + i) % 4];
				if (a != null && (pass == 0 ? a.state == Global.PON || a.state == Global.TKAN : a.state == Global.CHI))
				{
					call((t + i) % 4, a);
					return;
				}
			}
		// Four kans by more than one seat abort the hand; four by one seat let play go on.
		if (kanCount == 4 && Integer.bitCount(kanSeats) > 1)
			abort(RESULT_ABORT);
		else if (getTilesLeft() == 0)
			exhaustiveDraw();
		else
		{
			turnPlayer = (t + 1) % 4;
			phase = Global.STATE_NORMAL;
		}
	}

	static void call(int s, ACTION a)
	{
		lastAction.copy(a);
		int t = turnPlayer, code = tileCode(a.n1), k = discardFlags[t].getCount() - 1;
		Hand h = hands[s];
		// DISCARD_CALLED is added to the discarder's last flag by adding the new value and then
		// removing the old one.
		discardFlags[t].add(discardFlags[t].get(k) | DISCARD_CALLED);
		discardFlags[t].removeAt(k);
		int row[] = melds[s][meldCount[s]++];
		// Row layout: [0] type, [1] discarder, [2] called id, [3..6] the called id and then the
		// hand ids, -1 where unused.
		int ids[] = { a.n1, a.n2, a.n3, a.state == Global.TKAN ? a.n4 : -1 };
		if (a.state == Global.CHI && tileCode(ids[1]) > tileCode(ids[2]))
		{
			ids[1] = a.n3;
			ids[2] = a.n2;
		}
		row[0] = a.state;
		row[1] = t;
		row[2] = a.n1;
		for (int i = 0; i < 4; i++)
			row[3 + i] = ids[i];
		// For chi, one bubble pass orders [3..5] by code: called 36 with 34 and 35 goes 36,34,35
		// to 34,36,35 to 34,35,36.
		for (int i = 0; a.state == Global.CHI && i < 2; i++)
		{
			if (tileCode(row[3 + i]) > tileCode(row[4 + i]))
			{
				row[4 + i] = row[3 + i];
				row[3 + i] = ids[i + 1];
			}
		}
		noCall = false;
		fillBool(ippatsu, false);
		// The called code may not be discarded next. After a two-sided chi under the suji rule,
		// the code at the far end is barred too: calling 33 with 34-35 bars 36.
		kuikae[0] = a.state == Global.TKAN ? 0 : code;
		kuikae[1] = 0;
		int low = tileCode(ids[1]), high = tileCode(ids[2]);
		if (a.state == Global.CHI && high == low + 1 && low % 10 > 1 && high % 10 < 9 && rv(rule.m_bSujiKuikae) != 0)
			kuikae[1] = code < low ? code + 3 : code - 3;
		if (rv(rule.m_bActualKuikae) == 0)
			kuikae[0] = kuikae[1] = 0;
		currentPai = code;
		// Slots are found before applyAction changes the hand.
		int sl[] = { h.indexOfTile(200 + ids[1]), h.indexOfTile(200 + ids[2]), ids[3] >= 0 ? h.indexOfTile(200 + ids[3]) : 0 };
		phase = Global.STATE_DISCARD;
		h.applyAction(a.state, code, sl[0], sl[1], sl[2]);
		turnPlayer = s;
		// drawn -1 keeps tsumo, kans and riichi off until the next draw.
		drawn[s] = -1;
	}

	static void fillBool(boolean a[], boolean v) { for (int i = 0; i < a.length; i++) a[i] = v; }

	static void ankan(int s, int code)
	{
		Hand h = hands[s];
		int row[] = melds[s][meldCount[s]++], sl[] = new int[4], n = 0;
		for (int i = 0; i < h.handCount && n < 4; i++)
			if (h.handTiles[i] == code)
				sl[n++] = i;
		row[0] = Global.ANKAN;
		row[1] = s;
		// -1 means no tile was called.
		row[2] = -1;
		for (int i = 0; i < 4; i++)
			row[3 + i] = idAt(h, sl[i]);
		currentPai = code;
		turnPlayer = s;
		drawn[s] = -1;
		h.applyAction(Global.ANKAN, code, sl[0], sl[1], sl[2]);
	}

	static void skan(int s, int id)
	{
		Hand h = hands[s];
		int code = tileCode(id);
		for (int i = 0; i < meldCount[s]; i++)
			if (melds[s][i][0] == Global.PON && tileCode(melds[s][i][3]) == code)
			{
				// The pon row becomes an added kan, with the fourth id stored at [6]; the
				// nakiLists row changes type too.
				melds[s][i][0] = Global.SKAN;
				melds[s][i][6] = id;
			}
		for (int i = 0; i < nakiLists[s].size(); i++)
			if (nakiLists[s].elementAt(i)[0] == code && nakiLists[s].elementAt(i)[1] == Global.PON)
				nakiLists[s].elementAt(i)[1] = Global.SKAN;
		h.clearSlot(h.indexOfTile(200 + id));
		h.sortHand();
		incTileCounts(code, 0, 0, 0);
		drawn[s] = -1;
		lastTile = id;
		currentPai = code;
		turnPlayer = s;
		// Other seats may rob the kan; resolveQuery then either ends the hand or calls kanDone.
		startQuery(Global.STATE_QUERY_CHANKAN, code);
	}

	static void kanDone(int seat, boolean closedKan)
	{
		kanCount++;
		kanSeats |= 1 << seat;
		noCall = false;
		fillBool(ippatsu, false);
		if (rv(rule.m_bKanDora) != 0)
		{
			// A closed kan, or the immediate-flip rule, reveals the new indicator now; otherwise
			// it waits for the next discard.
			if (closedKan || rv(rule.m_bKanSokuNori) != 0)
				doraShown++;
			else
				doraPending++;
		}
		analyzeWaits(seat);
		turnPlayer = seat;
		drawn[seat] = -1;
		// The next step draws the replacement tile.
		phase = Global.STATE_TUMO_KAN;
	}

	static int doraOf(int c)
	{
		if (c > 50)
			return c == 53 ? 51 : c + 1;
		if (c > 40)
			return c == 44 ? 41 : c + 1;
		// Examples: 35 gives 36, 19 gives 11, 44 gives 41 and 53 gives 51.
		return c % 10 == 9 ? c - 8 : c + 1;
	}

	/** Dora, red fives and ura dora among ids, packed dora | red<<8 | ura<<16. */
	static int countDora(int ids[], int n, boolean ura)
	{
		int d = 0, r = 0, u = 0;
		for (int i = 0; i < n; i++)
		{
			int c = tileCode(ids[i]);
			r += isRedTile(ids[i]) ? 1 : 0;
			for (int k = 0; k < doraShown; k++)
			{
				d += doraOf(tileCode(wall[Global.MAX_YAMA + k])) == c ? 1 : 0;
				// Ura indicators sit at 127 + k; those past the first count only under the kan-ura
				// rule.
				u += ura && doraOf(tileCode(wall[127 + k])) == c && (k == 0 || rv(rule.m_bKanUraDora) != 0) ? 1 : 0;
			}
		}
		return d | r << 8 | u << 16;
	}

	static void win(int w[], int n, int from)
	{
		resultType = RESULT_WIN;
		winCount = n;
		fillInts(pay, 0);
		renchan = false;
		for (int i = 0; i < n; i++)
		{
			// winId is the drawn id for a tsumo (from < 0) and the discard otherwise.
			int s = w[i], winId = from < 0 ? drawn[s] : lastTile, k = 0;
			Hand h = hands[s];
			AGARI_RESULT r = agari[i];
			AGARI_BOARD_INFO info = new AGARI_BOARD_INFO();
			int ids[] = new int[18];
			for (int j = 0; j < h.handCount; j++)
				if (idAt(h, j) != winId)
					ids[k++] = idAt(h, j);
			// The winning id goes last, as evaluateAgari expects. Meld ids are appended after
			// nHaiPais only to count dora, which is why 18 = 14 plus four kan fourths.
			ids[k++] = winId;
			r.nHaiPais = k;
			for (int j = 0; j < k; j++)
			{
				r.nHaiPai[j] = ids[j];
				info.nHaiPai[j] = tileCode(ids[j]);
			}
			info.nakiDatas = meldCount[s];
			for (int j = 0; j < meldCount[s]; j++)
			{
				int row[] = melds[s][j];
				info.nakiData[j].nType = row[0];
				info.nakiData[j].nFrom = row[1];
				for (int m = 0; m < 4; m++)
				{
					// For a chi, call's sort put the lowest code in row[3], so nPais[0] is where
					// the run starts.
					info.nakiData[j].nPais[m] = row[3 + m] < 0 ? 0 : tileCode(row[3 + m]);
					if (row[3 + m] >= 0)
						ids[k++] = row[3 + m];
				}
			}
			boolean ura = riichi[s] != 0 && rv(rule.m_bUraDora) != 0;
			uraShown |= ura;
			info.bOya = s == dealer;
			info.bTumoAgari = from < 0;
			info.bRinsyan = from < 0 && rinshan;
			info.bChankan = phase == Global.STATE_QUERY_CHANKAN;
			info.bFirstTumo = noCall && discardIds[s].getCount() == 0;
			info.bAtLast = getTilesLeft() == 0;
			info.nMenHuen = (s - dealer + 4) % 4;
			info.nJangPai = roundWind;
			info.nRichiInfo = riichi[s] | (ippatsu[s] ? 4 : 0);
			info.nDoras = countDora(ids, k, ura);
			// Cleared because evaluateAgari's tie-break compares against it.
			r.nHan = 0;
			// A hand without yaku scores 0 basic points rather than -1.
			int base = Math.max(0, evaluateAgari(info, r));
			r.nSeat = s;
			r.nFrom = from;
			r.nAgariPai = winId;
			SCORE_DATA sd = r.score;
			// Only the first winner takes the honba (300 each) and the riichi sticks.
			sd.nTsumiScore = i == 0 ? honba * 300 : 0;
			sd.nRichiScore = i == 0 ? sticks * 1000 : 0;
			if (from >= 0)
				pay[from] -= sd.nMainScore + sd.nTsumiScore;
			else
				for (int p = 0; p < 4; p++)
					pay[p] -= p == s ? 0 : up100(base * (info.bOya || p == dealer ? 2 : 1)) + honba * 100;
			sd.nResultScore = sd.nMainScore + sd.nTsumiScore + sd.nRichiScore;
			pay[s] += sd.nResultScore;
			agariCount[s]++;
			// A dealer win keeps the deal.
			renchan |= s == dealer;
		}
		sticks = 0;
		endHand();
	}

	static void exhaustiveDraw()
	{
		resultType = RESULT_DRAW;
		fillInts(pay, 0);
		// agariFlags is TENPAI only around these tenpai checks; countUraDora reads it.
		agariFlags = Global.TENPAI;
		int k = 0;
		for (int s = 0; s < 4; s++)
		{
			tenpai[s] = hands[s].checkTenpaiState(null);
			k += tenpai[s] ? 1 : 0;
		}
		agariFlags = 0;
		winCount = 0;
		for (int s = 0; s < 4 && rv(rule.m_nNagasi) != 0; s++)
		{
			boolean all = true;
			for (int i = 0; i < discardIds[s].getCount(); i++)
				all &= isOrphan(discardLists[s].get(i)) && (discardFlags[s].get(i) & DISCARD_CALLED) == 0;
			if (all)
			{
				AGARI_RESULT r = agari[winCount++];
				r.nSeat = s;
				r.nFrom = -1;
				r.nAgariPai = -1;
				r.nHan = 5;
				r.nFu = r.nYakuman = r.nHaiPais = 0;
				r.nLimit = LIMIT_MANGAN;
				r.nYakus = 1;
				r.yaku[0].nYaku = Y_NAGASHI;
				r.yaku[0].nHwang = 5;
				r.score.clear();
				r.score.nOrigScore = 2000;
				for (int p = 0; p < 4; p++)
				{
					int v = p == s ? 0 : (s == dealer || p == dealer ? 4000 : 2000);
					pay[p] -= v;
					r.score.nMainScore += v;
				}
				pay[s] += r.score.nResultScore = r.score.nMainScore;
			}
		}
		if (winCount > 0)
			resultType = RESULT_NAGASI;
		else if (k > 0 && k < 4)
			for (int s = 0; s < 4; s++)
				pay[s] = tenpai[s] ? 3000 / k : -3000 / (4 - k);
		// The dealer keeps the deal when tenpai.
		renchan = tenpai[dealer];
		endHand();
	}

	static void abort(int type)
	{
		fillInts(pay, 0);
		// A riichi declared on the last discard is withdrawn, and its stick is not paid.
		if (riichiNow)
			riichi[turnPlayer] = 0;
		resultType = type;
		winCount = 0;
		// An aborted hand keeps the dealer; nextHand then raises honba.
		renchan = true;
		endHand();
	}

	static void endHand()
	{
		for (int s = 0; s < 4; s++)
		{
			scores[s] += pay[s];
			// deltas are measured from the scores at deal time, so they cover the whole hand.
			deltas[s] = scores[s] - startScores[s];
		}
		riichiNow = false;
		phase = Global.STATE_HANDOVER;
	}

	static void nextHand()
	{
		int form = rv(rule.m_nMajangForm) != 0 ? 1 : 0;
		// Form 0 ends after the fourth hand of any wind; form 1 ends only from the second wind on.
		boolean last = roundWind >= form && roundNo == 3, bust = false;
		for (int s = 0; s < 4; s++)
			bust |= scores[s] < 0 && rv(rule.m_bHakoware) != 0;
		if (renchan)
		{
			honba++;
			// Keeping the deal ends the game only on a bust, or in the last hand when the all-last
			// rule is on, the dealer is first and the hand was not aborted.
			if (bust || (last && rv(rule.m_bAllLastEnd) != 0 && rank(dealer) == 1 && resultType != RESULT_ABORT))
			{
				endGame();
				return;
			}
		}
		else
		{
			if (bust || last)
			{
				endGame();
				return;
			}
			// honba resets after a win and grows otherwise.
			honba = resultType == RESULT_WIN ? 0 : honba + 1;
			dealer = (dealer + 1) % 4;
			// roundNo 3 becomes 4, which adds 1 to roundWind, and then wraps to 0.
			roundWind += ++roundNo / 4;
			roundNo %= 4;
		}
		deal();
	}

	static int rank(int seat)
	{
		int r = 1;
		for (int s = 0; s < 4; s++)
			r += scores[s] > scores[seat] || (scores[s] == scores[seat] && s < seat) ? 1 : 0;
		return r;
	}

	static void endGame()
	{
		if (rv(rule.m_nSelDecideTop) != 0)
			for (int s = 0; s < 4; s++)
				scores[s] += rank(s) == 1 ? sticks * 1000 : 0;
		sticks = 0;
		final int UMA[][] = { { 0, 0 }, { 5, 10 }, { 10, 20 }, { 10, 30 } };
		// The uma row is clamped to 0-3; the default 2 gives +20, +10, -10 and -20 by rank.
		int u[] = UMA[Math.min(3, Math.max(0, rv(rule.m_nSelUma)))], sum = 0, top = 0;
		// The return point is at least 30000.
		int back = Math.max(30000, rv(rule.m_nSelMarkOnHand));
		results = new GAME_RESULT[4];
		for (int s = 0; s < 4; s++)
		{
			GAME_RESULT g = results[s] = new GAME_RESULT();
			g.nRank = rank(s);
			g.nMark = scores[s];
			g.nUma = g.nRank == 1 ? u[1] : g.nRank == 2 ? u[0] : g.nRank == 3 ? -u[0] : -u[1];
			// Rounded to thousands with halves up. 31600 gives (1600 + 500) floorDiv 1000 = 2
			// before uma. floorDiv rounds negative results down as well, so -2600 gives -3.
			g.nResult = Math.floorDiv(scores[s] - back + 500, 1000) + g.nUma;
			if (g.nRank == 1)
				top = s;
			else
				sum += g.nResult;
		}
		// The top seat takes minus the others' sum, so the results always add up to 0.
		results[top].nResult = -sum;
		phase = STATE_END;
	}

	// ---- reading the table ----

	public static int tileCode(int id)
	{
		int k = id / 4;
		// Example: id 50 is kind 12, giving (12 / 9 + 1) * 10 + 12 % 9 + 1 = 24. Kinds 27-30 give
		// 41-44, and 31-33 give 51-53.
		return k < 27 ? (k / 9 + 1) * 10 + k % 9 + 1 : k < 31 ? 41 + k - 27 : 51 + k - 31;
	}

	public static boolean isRedTile(int id)
	{
		int k = id / 4, i = k == 4 ? rule.m_n5MRedDora : k == 13 ? rule.m_n5PRedDora : k == 22 ? rule.m_n5SRedDora : -1;
		// Kinds 4, 13 and 22 are the fives. The rule value is the number of red copies, matched as
		// id % 4 below it; with 1, only id 16 is red among the man fives.
		return i >= 0 && rv(rule.m_bRedDora) != 0 && id % 4 < rv(i);
	}

	public static String tileName(int c)
	{
		final String SUITS = "萬筒索", HONOURS = "東南西北 白發中";
		return c < 40 ? (c % 10) + SUITS.substring(c / 10 - 1, c / 10) : HONOURS.substring(c - 41, c - 40);
	}

	public static String yakuName(int nYaku) { return YAKU_NAMES[nYaku]; }
	public static String limitName(int limit) { return LIMIT_NAMES[limit]; }

	public static int[] getHand(int seat)
	{
		Hand h = hands[seat];
		int n = 0, out[] = new int[h.handCount];
		for (int i = 0; i < h.handCount; i++)
			if (idAt(h, i) != drawn[seat])
				out[n++] = idAt(h, i);
		return Arrays.copyOf(out, n);
	}

	public static int getDrawnTile(int seat) { return drawn[seat]; }

	static int[] toArray(IntList l)
	{
		int a[] = new int[l.getCount()];
		for (int i = 0; i < a.length; i++)
			a[i] = l.get(i);
		return a;
	}

	public static int[] getDiscards(int seat) { return toArray(discardIds[seat]); }
	public static int[] getDiscardFlags(int seat) { return toArray(discardFlags[seat]); }

	public static int[][] getMelds(int seat)
	{
		int m[][] = new int[meldCount[seat]][];
		for (int i = 0; i < m.length; i++)
			m[i] = melds[seat][i].clone();
		return m;
	}

	public static int[] getDoraIndicators() { return Arrays.copyOfRange(wall, Global.MAX_YAMA, Global.MAX_YAMA + doraShown); }
	public static int[] getUraIndicators() { return uraShown ? Arrays.copyOfRange(wall, 127, 127 + doraShown) : new int[0]; }
	public static int getRoundWind() { return roundWind; }
	public static int getRoundNumber() { return roundNo; }
	public static int getHonba() { return honba; }
	public static int getRiichiSticks() { return sticks; }
	/**
	 * Replacement draws shorten the live wall, so every kan draw lowers this by one.
	 */
	public static int getTilesLeft() { return Global.MAX_YAMA - kanDraws - wallPos; }
	public static int getScore(int seat) { return scores[seat]; }
	public static int getSeatWind(int seat) { return (seat - dealer + 4) % 4; }
	public static int getDealer() { return dealer; }
	public static int getTurnPlayer() { return turnPlayer; }

	public static int[] getWaits(int seat)
	{
		int w[] = new int[20];
		return Arrays.copyOf(w, hands[seat].fillWaits(w, 20));
	}

	public static STATE getState()
	{
		STATE st = new STATE();
		// nFieldNo is roundWind * 4 + roundNo; the second wind's third hand gives 6.
		st.nFieldNo = roundWind * 4 + roundNo;
		st.nOya = dealer;
		st.nTsumis = honba;
		st.nRichis = sticks;
		st.nNokori = getTilesLeft();
		for (int s = 0; s < 4; s++)
		{
			for (int i = 0; i < hands[s].handCount; i++)
				st.nHaiPais[s][i] = hands[s].handTiles[i];
			st.nMarks[s] = scores[s];
			st.nAgariCount[s] = agariCount[s];
		}
		// At most 70 upcoming wall tiles are copied, in draw order.
		for (int i = 0; i < st.nNokori && i < 70; i++)
			st.nYamaArray[i] = wall[wallPos + i];
		System.arraycopy(wall, Global.MAX_YAMA, st.nWanPai, 0, 14);
		return st;
	}

	public static int getResultType() { return resultType; }
	public static int getWinCount() { return winCount; }
	public static int[] getDeltas() { return deltas.clone(); }
	public static boolean[] getTenpai() { return tenpai.clone(); }
	public static boolean isGameOver() { return phase == STATE_END; }
	public static GAME_RESULT[] getGameResult() { return results; }
}
