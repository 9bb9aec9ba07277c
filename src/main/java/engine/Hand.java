/*
 * Keeps one seat's tiles and works out which calls it may make on a discard and whether a wait can
 * win. Tiles enter through addTile, which stores the toTileCode form in handTiles and the raw
 * value in the parallel sortedKeys. Removals leave -1 in both arrays until sortHand compacts them
 * and shrinks handCount. evaluateCall and nakiFlags read the tiles to build candidates in
 * CKernel's shared nakiCandi and pairIndices buffers, and applyAction turns a chosen call into a
 * meld on CKernel.nakiLists. Win checks read waitTable rows: column 0 is the tile, column 3 the
 * ron han and column 4 a bit flag.
 */
package engine;

/**
 * Seat-local hand with tile slots, call detection and wait checks. Slot values above 500 carry a
 * 500 offset, which most reads strip before comparing. A cleared slot holds -1 until sortHand
 * compacts it.
 */
class Hand {
	boolean furiten;

	protected int seatIndex;
	int scanIndex;
	int handCount;
	int handTiles[]=new int[15];
	/**
	 * Filled by buildTally with offset-free tile codes, the called tile on a ron, and a 40 when
	 * the tile total is short.
	 */
	IntList tileTally;
	int tileCounts[][] = new int[5][23];
	WaitTable waitTable;
	int nakiTable[][]=new int[15][27];
	/**
	 * One-element out parameter that canRonTile passes to checkTenpaiState to receive its
	 * ron-ready flag.
	 */
	private boolean ronReadyOut[]=new boolean[1];
	/**
	 * One-element accumulator through which countUraDora returns the extra ron han; canRonTile and
	 * checkTenpaiState zero it before each call.
	 */
	private int ronHanAcc[]=new int[1];
	/**
	 * Parallel to handTiles, but keeps the raw value passed to addTile where handTiles keeps its
	 * toTileCode form.
	 */
	int sortedKeys[]=new int[15];
	/**
	 * Changed through setLocked; while true, isFuriten returns true whatever the waits are.
	 */
	boolean locked;

	Hand() {
		tileTally=new IntList();
		waitTable=new WaitTable();
		reset(0);
		locked = false;
	}

	/**
	 * Turns the called discard plus two hand tiles into a chi meld. It records the meld on this
	 * seat's list keyed by the run's lowest tile, updates the shared tile counts, removes the two
	 * hand tiles and compacts the hand. It returns false only when no partner slot can be found.
	 */
	private final boolean applyChi(int discardTile, int declareSlot, int partnerSlot) {
		// Read before clearSlot below, since a cleared slot holds -1.
		int declareTile = handTiles[declareSlot];

		// 相方の牌が未指定なら組み合わせ候補から探す
		if (partnerSlot < 0) {
			// In the partner lookup, the last pair whose first slot is declareSlot wins. With no
			// match the hand is left unchanged and false is returned.
			countSequences(discardTile);
			for (int ii = 0; ii < CKernel.pairCount; ii += 2) {
				if (CKernel.pairIndices[ii] == declareSlot) {
					partnerSlot = CKernel.pairIndices[ii + 1];
				}
			}
			if (partnerSlot < 0) {
				return false;
			}
		}

		// When declareSlot is the first slot of a pair, the smaller value is the lowest tile of the
		// run: called 25 with 26,27 gives 25, and called 25 with 23,24 gives 23.
		if (discardTile > declareTile) {
			discardTile = declareTile;
		}

		CKernel.nakiLists[seatIndex].addElement(
			new int[] { discardTile, Global.CHI, (discardTile + 2) - CKernel.currentPai });

		// Must run before the two slots are cleared, because it reads their tiles.
		CKernel.incTileCounts(handTiles[declareSlot], handTiles[partnerSlot], 0, 0);

		// 手牌から 2 枚削除
		clearSlot(declareSlot);
		clearSlot(partnerSlot);

		// Compacts the two -1 slots and shrinks handCount by two.
		sortHand();

		return true;
	}

	/**
	 * Tries the three run shapes (t-2,t-1), (t-1,t+1) and (t+1,t+2). Returns how many shapes
	 * matched, while pairCount counts stored slot indices, two per combination.
	 */
	private final int countSequences(int tileData) {
		int count = 0;
		// Resetting both globals drops any earlier pair list, because addPairPositions appends
		// after pairCount.
		CKernel.pairCount = 0;
		CKernel.pairCursor = 0;

		if (addPairPositions(tileData - 2, tileData - 1)) {
			count++;
		}

		if (addPairPositions(tileData - 1, tileData + 1)) {
			count++;
		}

		if (addPairPositions(tileData + 1, tileData + 2)) {
			count++;
		}

		return count;
	}

	/**
	 * Records a pon or kan built from the given hand slots as a meld on this seat, updates the
	 * shared tile counts and removes the hand tiles. slots must hold valid indices for every tile
	 * removed: three for a kan, two otherwise.
	 */
	private final void addMeld(final int slots[], final int meldType) {
		int i;
		int meldTile;
		int playerIndex;
		int removeCount;

		// Looked up before any slot is cleared, since a cleared slot reads back as -1.
		meldTile = tileAt(slots[0]);
		playerIndex = seatIndex;

		// Seat offset example: turnPlayer 0 and seat 1 give (0+3-1)%4 = 2. The +3 keeps the sum
		// non-negative for seats 0 to 3.
		CKernel.nakiLists[playerIndex].addElement(
			new int[] { meldTile, meldType, (CKernel.turnPlayer + 3 - playerIndex) % 4 });

		CKernel.incTileCounts(meldTile, meldTile, (meldType & Global.KAN) != 0 ? meldTile : 0, 0);

		// カンなら 3 枚、それ以外は 2 枚
		removeCount = (meldType & Global.KAN) != 0 ? 3 : 2;

		// 手牌から削除
		for (i = 0; i < removeCount; i++) {
			clearSlot(slots[i]);
		}

		// With suppressUpdate set, cleared slots stay -1 and handCount is unchanged until a later
		// sortHand.
		if (!CKernel.suppressUpdate) {

			sortHand();

			if ( (meldType & Global.KAN) != 0) {
				// Runs only after sortHand, so the kan handler sees the compacted hand.
				CKernel.onKanMeld(playerIndex);
			}
		}

	}

	/**
	 * Marks a slot empty in both parallel arrays without changing handCount, so the slot still
	 * counts until sortHand drops it.
	 */
	final void clearSlot(int slotIndex) {
		handTiles[slotIndex] = -1;
		sortedKeys[slotIndex] = -1;
	}
	/**
	 * Returns -1 with no candidates, 0 when the first candidate has the RON bit, and otherwise
	 * the CPU's choice among the candidates.
	 */
	final int chooseNaki() {
		int result = 0;
		if (CKernel.nakiCandiCount < 1) {
			result = -1;
		}
		else if ( ( CKernel.nakiCandi[0].type & Global.RON ) == 0  ) {
			result = CKernel.cpuChooseNaki( seatIndex , null );
		}

		return result;
	}
	/**
	 * Counts slots below handCount that equal tileData once the 500 offset is stripped from both
	 * sides, so 523 and 23 match.
	 */
	final int countTile(int tileData) {
		int count;
		int hitData;
		int idx;
		count = 0;

		if (tileData > Global.SKIP) {
			tileData -= Global.SKIP;
		}

		for (idx = 0; idx < handCount; idx++) {

			hitData = handTiles[idx];

			if (hitData > Global.SKIP) {

				hitData -= Global.SKIP;
			}
			if (tileData == hitData) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Returns the set of call bits this seat could use on tileData, limited to the kinds in
	 * availMask. RON comes from canRonTile, PON and TKAN from copies held, and CHI from
	 * neighbouring tiles. Unlike evaluateCall, it stores no candidates.
	 */
	final int nakiFlags(int tileData, int availMask) {
		int actionFlags;
		int countA, countB, countC, countD;
		int number;
		// Starts with the RON bit so a ronnable tile keeps it. Under riichi, only that bit can be
		// returned.
		actionFlags = Global.RON;

		// ロン
		if ( ( availMask & Global.RON ) != 0 ) {

			if ( ! canRonTile( tileData , Global.RON ) )	actionFlags = 0;

			if (CKernel.isRichi(seatIndex)) {
				return actionFlags;
			}
		}
		else {
			actionFlags = 0;
		}

		// A riichi seat that was not offered RON always ends with 0 here.
		if (CKernel.isRichi(seatIndex)) {
			actionFlags = 0;
		}
		else {

			// ポン・カン
			if ( ( availMask & Global.UPR_NAKI ) != 0 ) {

				// Two copies allow PON, and exactly three also allow TKAN.
				countB = countTile(tileData);
				if (countB >= 2) {
					actionFlags |= Global.PON;
				}
				if (countB == 3) {
					actionFlags |= Global.TKAN;
				}
			}

			// チー
			if ( ( availMask & Global.CHI ) != 0 ) {

				countA = countTile(tileData - 1);
				countB = countTile(tileData - 2);
				countC = countTile(tileData + 1);
				countD = countTile(tileData + 2);

				number = tileData % 10;

				// Codes of 40 and above never get the CHI bit.
				if (tileData >= 40) {
				}
				else {

					// A 1 cannot use the tile two below, nor a 9 the tile two above, because those
					// codes lie in the next ten (e.g. 21 - 2 = 19).
					if (number == 1)	countB = 0;
					if (number == 9)	countD = 0;

					// The three tests are the shapes (t-2,t-1), (t-1,t+1) and (t+1,t+2); e.g.
					// called 24 with 22 and 23 held sets CHI through the first.
					if ( countB != 0 && countA != 0 ) actionFlags |= Global.CHI;
					if ( countA != 0 && countC != 0 ) actionFlags |= Global.CHI;
					if ( countC != 0 && countD != 0 ) actionFlags |= Global.CHI;
				}
			}
		}

		return actionFlags;
	}
	/**
	 * Returns -1 for an index outside 0 to handCount-1; otherwise the stored value as is, 500
	 * offset included.
	 */
	final int tileAt(int index) {
		int data;
		data = -1;
		if (index >= 0 && index < handCount) {

			data = handTiles[index];
		}

		return data;
	}

	/**
	 * Rebuilds tileTally from the slots below getHandCount, skipping -1 slots and stripping the
	 * offset.
	 */
	final void buildTally() {
		int i, n;
		int t;

		tileTally.clear();

		for (i = 0; i < getHandCount(); i++) {

			t = handTiles[i];

			if (t >= 0 ) {

				if (t > Global.SKIP) {
					t -= Global.SKIP;
				}
				tileTally.add(t);
			}

		}

		if ( (CKernel.agariFlags & Global.RON) != 0 ) {
			// On a ron the called tile is not in handTiles, so it is added here from currentPai.
			tileTally.add(CKernel.toTileCode(CKernel.currentPai));
		}

		// Each meld counts as three tiles. Below 14 a 40 is appended, e.g. 10 tiles plus one meld
		// make 13.
		n = tileTally.getCount() + CKernel.nakiLists[seatIndex].size() * 3;

		if (n < 14) {
			tileTally.add(40);
		}
	}

	/**
	 * Matches with or without the 500 offset. A count of 0 or less clears every match, because
	 * removed is compared only after incrementing. Slots are left at -1 for sortHand.
	 */
	final void removeTile(int tileData, int count) {
		int i;
		int removed = 0;

		for (i = 0; i < handCount; i++) {

			// The second test finds an offset slot only when tileData itself has no offset.
			if ( (handTiles[i] == tileData) || (handTiles[i] == tileData + Global.SKIP) ) {

				clearSlot(i);
				removed++;

				if (removed == count) {
					break;
				}
			}
		}
	}

	final int getHandCount() {
		return handCount;
	}
	/**
	 * Scans from the end, so with duplicates the highest slot index is returned; -1 when the tile
	 * is absent.
	 */
	final int lastIndexOf(int tileData) {
		int i;
		int t;


		if (tileData > Global.SKIP) {

			tileData -= Global.SKIP;

		}

		for (i = handCount - 1; i >= 0; i--) {

			t = handTiles[i];

			if (t > Global.SKIP) {
				t -= Global.SKIP;
			}

			if (tileData == t) {
				return i;
			}

		}

		return -1;
	}

	/**
	 * Bounds-checked read of sortedKeys; -1 outside the hand.
	 */
	final int sortKeyAt(int slotIndex) {
		int data;
		data = -1;
		if (slotIndex >= 0 && slotIndex < handCount) {

			data = sortedKeys[slotIndex];
		}

		return data;
	}

	/**
	 * Strips the 500 offset from every slot, sorts handTiles ascending, shifts out the leading -1
	 * slots and shrinks handCount. sortedKeys gets its own sort, by toTileCode, followed by the
	 * same shift. Because the two arrays are sorted separately, slot i in one lines up with slot i
	 * in the other only through their ordering.
	 */
	final void sortHand() {
		int i, j;
		int skip;
		int tmp;
		int n;
		int t;
		int ni;
		int keyI, keyJ;
		int swap;

		n = getHandCount();

		for (i = 0; i < n; i++) {

			if (handTiles[i] > Global.SKIP) {

				handTiles[i] -= Global.SKIP;
			}
		}

		// Ascending order moves every -1 slot to the front, where the loop below counts them.
		for (i = 0; i < n - 1; i++) {

			for (j = i + 1; j < n; j++) {

				if (handTiles[i] > handTiles[j]) {

					tmp = handTiles[i];
					handTiles[i] = handTiles[j];
					handTiles[j] = tmp;
				}
			}
		}

		// 先頭に並んだ空き(負の値)を数える
		skip = 0;
		while (true) {

			t = handTiles[skip];
			if ( t < 0 ) {

				skip++;
			}
			else {

				break;
			}
		}

		for (ni = 0; ni < n - skip; ni++) {

			handTiles[ni] = handTiles[ni+skip];
		}

		// Slots from n - skip to n - 1 keep stale values but fall outside handCount.
		handCount = n - skip;

		// Runs over the old n, not the new handCount, so the keys of cleared slots are processed
		// too.
		for (i = 0; i < n; i++) {
			if (sortedKeys[i] > Global.SKIP)
				sortedKeys[i] -= Global.SKIP;
		}

		// Keys with equal toTileCode are ordered by raw key, larger first.
		for (i = 0; i < n - 1; i++) {

			for (j = i + 1; j < n; j++) {

				keyI = CKernel.toTileCode(sortedKeys[i]);
				keyJ = CKernel.toTileCode(sortedKeys[j]);
				swap = ( keyI > keyJ ) ? 1 : 0;

				if (keyI == keyJ)
					swap = ( sortedKeys[i] < sortedKeys[j] ) ? 1 : 0;

				if ( swap != 0 ) {
					tmp = sortedKeys[i];
					sortedKeys[i] = sortedKeys[j];
					sortedKeys[j] = tmp;
				}
			}
		}


		// Reuses skip from handTiles, so this relies on the same number of -1 keys having sorted
		// to the front.
		for ( ni = 0; ni < n - skip; ni++) {

			sortedKeys[ni] = sortedKeys[ni+skip];
		}

	}

	/**
	 * Appends without sorting. Once 15 slots are filled it returns false, because the arrays hold
	 * 15 entries.
	 */
	final boolean addTile(int tileData) {
		int tmpData;

		boolean result;
		if (handCount > 14) {
			result = false;
		}
		else {
			tmpData = CKernel.toTileCode(tileData);
			sortedKeys[handCount] = tileData;

			handTiles[handCount++] = tmpData;
			result = true;
		}
		return result;
	}

	/**
	 * Builds this seat's call candidates for candidateTile into CKernel.nakiCandi in the order
	 * RON, PON, KAN, then one CHI per slot pair found by countSequences, each gated by availFlags.
	 * PON, KAN and CHI must also pass checkNakiCandi before they are stored. markDuplicateNaki
	 * then runs over the seat's list.
	 */
	final int evaluateCall(int candidateTile, int availFlags, boolean bClearFlag) {
		int ri;
		int highTile;
		int result, lowTile;
		NAKI_CANDI naki;

		// Without clearing, new candidates are appended after the existing ones.
		if (bClearFlag) {
			CKernel.nakiCandiCount = 0;
			CKernel.nakiSelect = -1;
		}

		// ロン
		if ( ( availFlags & Global.RON ) != 0   ) {

			if ( canRonTile( candidateTile , Global.RON ) ) {
				naki = new NAKI_CANDI();
				naki.count = 0;
				naki.type = Global.RON;
				CKernel.nakiCandi[CKernel.nakiCandiCount++] = naki;
			}
		}

		// ポン・カン
		ri = countTile(candidateTile);
		if (ri >= 2 && (availFlags & Global.PON) != 0) {

			addNaki( candidateTile , 2 );
		}
		// With three copies this adds a separate KAN candidate, so such a hand gets both a PON
		// entry and a KAN entry.
		if (ri == 3 && (availFlags & Global.KAN) != 0) {

			addNaki( candidateTile , 3 );
		}

		// The return is the ron, pon and kan candidate count plus the number of run shapes, not
		// the number of chi candidates added.
		result = CKernel.nakiCandiCount;

		// チー
		if ( (availFlags & Global.CHI) != 0 ) {

			result += countSequences( candidateTile );

			for (ri = 0; ri < CKernel.pairCount / 2; ri++) {
				naki = new NAKI_CANDI();
				naki.count = 2;
				naki.type = Global.CHI;
				naki.no[0] = CKernel.pairIndices[ri * 2];
				naki.no[1] = CKernel.pairIndices[ri * 2 + 1];

				lowTile = handTiles[naki.no[0]];
				highTile = handTiles[naki.no[1]];

				// Set only for consecutive hand tiles whose low tile is not a 1 and high tile not
				// a 9. Hand 23,24 with 22 called gives 25, and with 25 called gives 22.
				if (lowTile % 10 > 1 && highTile % 10 < 9) {

					if (lowTile + 1 == highTile) {

						naki.idChyombo = ((candidateTile < lowTile) ? 3 : -3) + candidateTile;
					}
				}

				if (CKernel.checkNakiCandi(seatIndex, candidateTile, naki)) {
					CKernel.nakiCandi[CKernel.nakiCandiCount++] = naki;
				}
			}
		}

		CKernel.markDuplicateNaki(seatIndex);

		return result;
	}

	/**
	 * buffer must hold waitTable.size entries (up to 20), since that is the copy length.
	 */
	final int fillWaits(int buffer[], int maxCount) {
		int i;

		// Column 0 of each row is the wait tile.
		for (i = 0; i < waitTable.size; i++) {
			buffer[i] = waitTable.entries[i][0];
		}

		return waitTable.size;
	}

	/**
	 * Dispatches a chosen call: meld types go to addMeld with the three slot options, and CHI goes
	 * to applyChi.
	 */
	final void applyAction(int type, int discardTile, int optA, int optB, int optC) {
		// A type carrying both these bits and CHI runs both branches.
		final int TYPE_NAKI = Global.KAN | Global.UPR_NAKI  | Global.ANKAN;
		int arrKan[] = new int[3];

		if ( (type & TYPE_NAKI) != 0 ) {

			arrKan[0] = optA;
			arrKan[1] = optB;
			arrKan[2] = optC;
			addMeld(arrKan, type);
		}

		if ( (type & Global.CHI) != 0 ) {

			// optA is the declaring slot and optB the partner slot. A negative optB makes
			// applyChi search the pair list.
			applyChi(discardTile, optA, optB);
		}
	}

	final void setLocked(boolean f) {
		locked = f;
	}
	/**
	 * True when locked, or when any wait tile appears in this seat's own discards.
	 */
	final boolean isFuriten() {
		boolean result;
		int i, m;

		result = false;

		if (locked) {
			return true;
		}

		// 待ち牌のいずれかが捨て牌に含まれるか
		for (i = 0; i < waitTable.size; i++ ) {
			m = waitTable.entries[i][0];
			if (containsDiscard( m ) ) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Linear search of this seat's discard list; a tile of 0 or below is never found.
	 */
	final boolean  containsDiscard(int tile) {
		boolean result;
		int i;

		result = false;

		if (tile <= 0) {

		}
		else {
			for (i = 0; i < CKernel.discardLists[seatIndex].getCount(); i++) {
				if ( tile == CKernel.discardLists[seatIndex].get(i) ) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	/**
	 * Decides whether tile wins with enough han. The hand must be tenpai; a ron query also needs
	 * no wait among its own discards and the ron-ready flag. Only the first matching wait is
	 * scored. Ron han is column 3 plus countUraDora's ron share, and tsumo han is tsumoHan plus
	 * countUraDora's return. Reaching getLimit with the ron han is enough; the tsumo han counts
	 * only when selfFlags has TUMO.
	 */
	final boolean  canRonTile(int tile, int selfFlags) {
		int i;
		int ronHan;
		int tsumoHanTotal;
		boolean enoughHan;
		int limit;

		boolean discarded;
		boolean tenpai;
		boolean ronReady;

		enoughHan = false;

		if (tile > Global.SKIP) {
			tile -= Global.SKIP;
		}

		// isFuriten is also true while locked, which blocks a ron the same way.
		discarded = isFuriten();

		tenpai = checkTenpaiState(ronReadyOut);
		ronReady = ronReadyOut[0];

		// A ron query also needs no wait in own discards plus the ready flag from
		// checkTenpaiState. A non-ron query needs only tenpai.
		if (tenpai && (
			(selfFlags & Global.RON) == 0
			|| ( ! discarded && ronReady )
			) ) {

			// Only the first wait equal to the tile is scored.
			for ( i = 0; i < waitTable.size; i++) {

				if (waitTable.entries[i][0] == tile ) {

					ronHan = waitTable.entries[i][3];

					tsumoHanTotal = tsumoHan(i);

					ronHanAcc[0]=0;
					tsumoHanTotal += CKernel.countUraDora(seatIndex, Global.RON | Global.TUMO, false, ronHanAcc );
					ronHan += ronHanAcc[0];

					limit = CKernel.getLimit();

					if ( ronHan >= limit ) {

						enoughHan = true;
					}
					else if ( ( selfFlags & Global.TUMO ) != 0 && tsumoHanTotal >= limit ) {

						enoughHan = true;
					}
					break;
				}
			}
		}

		return enoughHan;
	}
	/**
	 * Requires no discards, 14 tiles and no melds at any seat. The one-element arrays receive the
	 * distinct and total counts of qualifying tiles.
	 */
	final boolean isNineTerminals(int kindsOut[], int totalOut[]) {
		int i;
		int t;
		int n;
		int count;
		int kinds;
		boolean result;
		// Indexed by tile code, so codes must stay below 60.
		byte yaochu_list[] = new byte[60];

		result = false;

		if (CKernel.discardLists[seatIndex].getCount() <= 0 && getHandCount() == 14 ) {

			kinds = 0;
			count  = 0;
			for (i = 0; i < getHandCount(); i++) {
				t = tileAt(i);
				if (t > Global.SKIP) {
					t -= Global.SKIP;
				}
				// n is the digit within the ten; codes of 41 and up qualify whatever their digit.
				n = t % 10;

				// 么九牌
				if (t >= 41 || n == 1 || n == 9) {

					if (yaochu_list[t] == 0 ) {

						kinds++;
					}
					yaochu_list[t] = 1;
					count++;
				}
			}

			// count never falls below kinds, so this reduces to at least nine distinct kinds.
			if (kinds >= 8 && count >= 9 && kinds >= 9) {

				// Stops at the first seat with a meld, so i reaches 4 only when no seat has one.
				for (i = 0; i < 4 && CKernel.nakiLists[i].size() <= 0 ; i++)
				{
				}

				if (i >= 4) {
					kindsOut[0] = kinds;
					totalOut[0] = count;
					result = true;
				}
			}

		}

		return result;
	}
	/**
	 * Scores every wait in waitTable against the han limit and reports whether the hand counts as
	 * tenpai. When readyRonTile is given, its first element receives whether ron may be declared.
	 * With flag 2048 set during a TENPAI check, the limit drops to 0, so every counted wait ranks
	 * 100.
	 */
	final boolean  checkTenpaiState(boolean readyRonTile[]) {
		int i, m, count;
		int ronHan;
		int tsumoHanTotal;
		int limit;
		int rank;

		int okCount;
		int ronOkCount;
		boolean result, ronReady, allCount;

		// Starts true, so with flag 1 clear and okCount above 0 the result stays true.
		result = true;

		limit=CKernel.getLimit();

		if ( CKernel.agariFlags == Global.TENPAI
			 && CKernel.getFlag(2048) != 0 ) {
				limit = 0;
		}

		okCount = 0;
		ronOkCount = 0;
		count = 0;
		for ( i = 0; i < waitTable.size; i++ ) {
			m = waitTable.entries[i][0];

			// Codes 0 and 40 are not counted as waits.
			if ( m == 0 || m == 40 ) {
				continue;
			}

			ronHan = waitTable.entries[i][3];

			tsumoHanTotal = tsumoHan(i);
			ronHanAcc[0]=0;
			tsumoHanTotal += CKernel.countUraDora(seatIndex, Global.RON | Global.TUMO, false, ronHanAcc );

			ronHan = ronHanAcc[0] + ronHan;

			// 10: tsumoHanTotal が上限以上, 100: ronHan が上限以上
			rank = ( tsumoHanTotal >= limit ) ? 10 : 0;
			// With limit 1, tsumo 1 and ron 0 give rank 10, and ron 1 gives 100 whatever the tsumo
			// total.
			if ( ronHan >= limit ) {
				rank = 100;
			}
			count++;

			// Rank 0 counts toward neither total, rank 10 toward okCount only, and rank 100
			// toward both.
			switch (rank) {

				case 0:

				continue;

				case 10:

				break;

				case 100:

					ronOkCount++;

				break;

				default:

				continue;

			}

			okCount++;
		}

		// No waits other than codes 0 and 40 means neither tenpai nor ron-ready.
		if (count == 0) {

			ronReady = false;
			result = false;
		}
		else {

			// Three waits ranked 100, 0, 0: with flag 1 clear, ronReady and result are both true;
			// with flag 1 set, both are false.
			ronReady  = ( count == ronOkCount );
			allCount = ( count == okCount );

			if (CKernel.getFlag(1) == 0) {

				if (ronOkCount != 0) {
					ronReady = true;
				}
				if ( okCount == 0) {
					result = allCount;
				}

			}
			else {

				result = allCount;

			}

		}

		if (readyRonTile != null) {
			readyRonTile[0] = ronReady;
		}

		return result;
	}

	/**
	 * Compares column 0 exactly, so an offset tile never matches unless the caller strips it
	 * first.
	 */
	final boolean  isWait(int tile) {
		boolean result;
		int i;

		result = false;

		for (i = 0; i < waitTable.size; i++) {

			if (waitTable.entries[i][0] == tile) {

				result = true;
				break;
			}
		}

		return result;
	}
	/**
	 * Searches sortedKeys rather than handTiles, so the index is a position in the raw-key order.
	 * The match compares the raw key with only the 500 offset removed, not its toTileCode form.
	 */
	final int indexOfTile(int tileData) {
		int i;
		int t;

		if (tileData > Global.SKIP) {

			tileData -= Global.SKIP;

		}
		for (i = 0; i < getHandCount(); i++) {

			t = sortKeyAt(i);

			if (t > Global.SKIP) {

				t -= Global.SKIP;
			}
			if (t == tileData) {

				return i;
			}
		}

		return -1;
	}

	/**
	 * Only the count is reset; slot contents and waitTable are kept.
	 */
	final void reset(int seatIndex) {
		this.seatIndex=seatIndex;
		handCount=0;
	}

	/**
	 * Gathers into one candidate the first limit slots holding candidateTile, offset stripped. Two
	 * slots make a PON and three a TKAN. A duplicate of the local candidate is the one stored.
	 */
	final void addNaki(int candidateTile, int limit) {
		int i, n, cmpData;
		NAKI_CANDI naki;

		naki = new NAKI_CANDI();

		for (i = 0, n = getHandCount(); i < n; i++) {
			cmpData = tileAt(i);

			if (cmpData > Global.SKIP) {
				cmpData -= Global.SKIP;
			}

			if (cmpData == candidateTile && naki.count < limit) {

				naki.no[naki.count++] = i;
			}
		}

		// Zero matches add nothing, and a TKAN is refused once kanCount is 4 or more.
		if (naki.count == 0) {

		}
		else {
			if (naki.count == 2) {
				naki.type = Global.PON;
			}

			if (naki.count == 3) {
				naki.type = Global.TKAN;
			}

			if (naki.type == Global.TKAN && CKernel.kanCount >= 4) {

			}
			else {

				if (CKernel.checkNakiCandi(seatIndex, candidateTile, naki)) {

					CKernel.nakiCandi[CKernel.nakiCandiCount++]=naki.duplicate();
				}

			}
		}
	}
	/**
	 * Any meld whose type is not exactly ANKAN counts, including chi melds (type 1).
	 */
	final boolean hasNonAnkan() {
		boolean result;
		int i;


		result = false;

		for (i = 0; i < CKernel.nakiLists[seatIndex].size(); i++) {

			// Column 1 of a meld entry is its type, as addMeld and applyChi store it.
			if ( CKernel.nakiLists[seatIndex].elementAt(i)[1] != Global.ANKAN) {

				result = true;

			}
		}

		return result;
	}
	protected final int tsumoHan(int index) {
		int han;

		// Adds one when every meld is ANKAN or there are none, and entry bit 2 is clear or flag 8
		// is set; e.g. 3 becomes 4.
		han = waitTable.entries[index][3];
		if ( ! hasNonAnkan()
			&& ( (waitTable.entries[index][4] & 2) == 0
				|| CKernel.getFlag(8) != 0 ) ) {

			han++;

		}
		return han;
	}
	/**
	 * Appends every combination of a tile1 slot and a tile2 slot to CKernel.pairIndices after the
	 * existing pairCount entries, and returns true when any was added. For example, two 23s and
	 * one 24 add two pairs. Tiles are compared by their stored code, with no offset stripping.
	 */
	protected final boolean addPairPositions(int tile1, int tile2) {
		int count1, count2;
		int[] slots2;
		boolean result;
		int[] slots1;
		int i, j, m;

		result = false;
		m  = CKernel.pairCount;
		// Four slots per tile, so more than four equal tiles would overflow these buffers.
		slots1 = new int[4];
		slots2 = new int[4];

		// 同じ種類の牌どうしのみ
		if ( ( tile1 / 10 ) == ( tile2 / 10 ) ) {

			for (count1 = 0, j = 0; j < handCount; j++) {
				if (handTiles[j] == tile1) {

					slots1[count1] = j;
					count1++;
				}
			}

			for (count2 = 0, j = 0; j < handCount; j++) {
				if (handTiles[j] == tile2) {

					slots2[count2] = j;
					count2++;
				}
			}

			// 全組み合わせの位置を登録
			for (i = 0; i < count1; i++) {

				for (j = 0; j < count2; j++) {

					CKernel.pairIndices[m++] = slots1[i];
					CKernel.pairIndices[m++] = slots2[j];
					result = true;
				}
			}
			CKernel.pairCount = m;
			// Each call resets the cursor, so readers start from the first stored pair.
			CKernel.pairCursor = 0;
		}

		return result;
	}
}
