/*
 * Scores a hand of up to 15 tile ids held in the inherited TileList storage, using per-tile data
 * from CKernel.tileInfos. evaluate sorts the tiles by score, derives handValue and handPoints, and
 * raises the global maxima CKernel.maxValue and CKernel.nBaseScore. evaluatePreserving wraps
 * evaluate so the tile order survives. sortIndices records the positions of tiles in two flag
 * groups, and primaryTile and secondaryTile read those positions back. The static scratch arrays
 * are shared by every instance, so two evaluations must not run at the same time.
 */
package engine;

class HandEvaluation extends TileList {

    /**
     * Scratch buffers shared by all instances: valueScores for evaluate, sortKeys for sortIndices
     * and savedTiles for evaluatePreserving.
     */
    static int[] valueScores = new int[15];
    static int[] sortKeys = new int[15];
    static byte[] savedTiles = new byte[15];

    short secondaryCount;
    short primaryCount;
    short handValue;
    short handPoints;

    /**
     * These hold positions into tiles, not tile ids. sortIndices fills them, and they stay valid
     * only while the tile order is unchanged.
     */
    byte[] primaryIndices = new byte[15];
    byte[] secondaryIndices = new byte[15];

    HandEvaluation() {
        reset();
    }

    HandEvaluation(HandEvaluation state) {
        super(state);
        copyFromState(state);
    }

    // Sorts the tiles by score, computes handValue and handPoints and raises CKernel's maxima
    private final void evaluate() {

        int tileCount = this.size();

        if (tileCount == 0)
            return;

        // Cleared first so that positions past tileCount do not carry scores from an earlier call
        // when the points loop below reaches them in a hand of fewer than four tiles.
        CKernel.fillInts(valueScores, 0);

        for (int i = 0; i < tileCount; i++) {
            Block info = CKernel.tileInfos[this.tiles[i]];
            valueScores[i] = info.score;
            // A tile with none of the low ten mode bits scores zero, so it sinks to the end of the
            // sort.
            if ((info.mode & 0x3FF) == 0)
                valueScores[i] = 0;
        }

        // Exchange sort, descending by score, that swaps each tile along with its score so the two
        // arrays stay aligned.
        for (int i = 0; i < tileCount - 1; i++) {
            for (int j = i + 1; j < tileCount; j++) {

                if (valueScores[i] < valueScores[j]) {
                    int tmpScore = valueScores[i];
                    byte tmpTile;
                    valueScores[i] = valueScores[j];
                    valueScores[j] = tmpScore;
                    tmpTile = this.tiles[i];
                    this.tiles[i] = this.tiles[j];
                    this.tiles[j] = tmpTile;
                }

                // Among tiles that both score 2, a tile with mode bit 0x01 is moved behind a later
                // tile carrying any of bits 0x3F8.
                if (valueScores[i] == 2 && valueScores[j] == 2 &&
                        (CKernel.tileInfos[this.tiles[i]].mode & 0x01) != 0 &&
                        (CKernel.tileInfos[this.tiles[j]].mode & 0x3F8) != 0) {

                    int tmpScore = valueScores[i];
                    byte tmpTile;
                    valueScores[i] = valueScores[j];
                    valueScores[j] = tmpScore;
                    tmpTile = this.tiles[i];
                    this.tiles[i] = this.tiles[j];
                    this.tiles[j] = tmpTile;
                }
            }
        }

        // Example: with fixedCount 1 and sorted scores 5,4,2,1, points are 1 + min(4,3) + 2 + 1 =
        // 7, so handValue becomes 7 + 1*3 = 10.
        int points = 1;

        for (int j = CKernel.fixedCount; j < 4; j++) {
            int v = valueScores[j];
            if (v > 3)
                v = 3;
            points += v;
        }

        // Adds at most one bonus point, for the first tile from position 4 onward that scores 2
        // and has mode bit 0x01.
        for (int j = 4; j < tileCount; j++) {
            if (valueScores[j] == 2 && (CKernel.tileInfos[this.tiles[j]].mode & 0x01) != 0) {
                points++;
                break;
            }
        }

        int mask = 0;
        int sum = 0;
        int count = 0;

        // Greedy pick in descending score order: a tile whose handMasks entry overlaps nothing
        // taken so far adds its score to handPoints. The loop stops after seven picks.
        for (int i = 0; i < tileCount; i++) {

            if ((CKernel.tileInfos[this.tiles[i]].mode & 0x01) != 0 &&
                    CKernel.tileInfos[this.tiles[i]].tile != 40) {

                int m = CKernel.handMasks[CKernel.tileInfos[this.tiles[i]].tile][0];

                if ((m & mask) == 0) {
                    mask |= m;
                    sum += valueScores[i];
                    count++;
                    if (count >= 7)
                        break;
                }
            }
        }

        this.handValue = (short) (points + CKernel.fixedCount * 3);
        this.handPoints = (short) sum;

        // The global maxima only ever rise here and are never lowered.
        if (CKernel.maxValue < this.handValue)
            CKernel.maxValue = this.handValue;

        if (CKernel.nBaseScore < this.handPoints)
            CKernel.nBaseScore = this.handPoints;
    }

    final void resetCount() {
        this.count = 0;
    }

    // Evaluates the hand and restores the original tile order afterwards
    final void evaluatePreserving() {
        int tileCount = this.size();
        CKernel.copyArray(savedTiles, this.tiles, tileCount);
        evaluate();
        CKernel.copyArray(this.tiles, savedTiles, tileCount);
    }

    final void reset() {
        this.clear();
        this.resetCount();
        this.handPoints = 0;
        this.handValue = 0;
        this.secondaryCount = 0;
        this.primaryCount = 0;
        CKernel.fillBytes(this.primaryIndices, 0);
        CKernel.fillBytes(this.secondaryIndices, 0);
    }

    final HandEvaluation cloneState() {
        return new HandEvaluation(this);
    }

    /**
     * Returns the tile id at the given primary slot. The index must be below primaryCount after
     * sortIndices has run.
     */
    final int primaryTile(int index) {
        return this.tiles[this.primaryIndices[index]];
    }

    /**
     * Copies element by element, so the two objects never share index arrays.
     */
    final void copyFromState(HandEvaluation other) {
        int i;
        super.copyFrom(other);
        this.handValue = other.handValue;
        this.handPoints = other.handPoints;
        this.primaryCount = other.primaryCount;
        this.secondaryCount = other.secondaryCount;

        for (i = 0; i < this.primaryIndices.length; i++)
            this.primaryIndices[i] = other.primaryIndices[i];

        for (i = 0; i < this.secondaryIndices.length; i++)
            this.secondaryIndices[i] = other.secondaryIndices[i];
    }

    /**
     * Appends each tile in turn. Going past 15 tiles in total throws
     * ArrayIndexOutOfBoundsException from add.
     */
    final void addTilesFrom(TileList list) {
        int count = list.size();
        for (int i = 0; i < count; i++)
            this.add(list.get(i));
    }

    /**
     * Copies only the tiles and count, so the scores and index groups are dropped.
     */
    final TileList toTileList() {
        return new TileList(this);
    }

    final int secondaryTile(int index) {
        return this.tiles[this.secondaryIndices[index]];
    }

    // Collects tile indices by flag group and sorts each group by descending score
    final void sortIndices() {
        this.secondaryCount = 0;
        this.primaryCount = 0;

        int tileCount = this.size();

        for (int i = 0; i < tileCount; i++) {

            // A tile enters both groups when its mode has bits from both 0x3F8 and 0x07.
            if ((CKernel.tileInfos[this.tiles[i]].mode & 0x3F8) != 0)
                this.primaryIndices[this.primaryCount++] = (byte) i;

            if ((CKernel.tileInfos[this.tiles[i]].mode & 0x07) != 0)
                this.secondaryIndices[this.secondaryCount++] = (byte) i;
        }

        // Each group is exchange-sorted in turn, descending by tileInfos score, using the shared
        // sortKeys buffer and swapping positions alongside keys.
        int count = this.primaryCount;
        for (int i = 0; i < count; i++)
            sortKeys[i] = CKernel.tileInfos[this.get(this.primaryIndices[i])].score;

        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (sortKeys[i] < sortKeys[j]) {
                    int tmpKey = sortKeys[i];
                    byte tmpIndex;
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = tmpKey;
                    tmpIndex = this.primaryIndices[i];
                    this.primaryIndices[i] = this.primaryIndices[j];
                    this.primaryIndices[j] = tmpIndex;
                }
            }
        }

        count = this.secondaryCount;
        for (int i = 0; i < count; i++)
            sortKeys[i] = CKernel.tileInfos[this.get(this.secondaryIndices[i])].score;

        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (sortKeys[i] < sortKeys[j]) {
                    int tmpKey = sortKeys[i];
                    byte tmpIndex;
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = tmpKey;
                    tmpIndex = this.secondaryIndices[i];
                    this.secondaryIndices[i] = this.secondaryIndices[j];
                    this.secondaryIndices[j] = tmpIndex;
                }
            }
        }
    }
}
