/*
 * Holds one candidate arrangement of a hand as up to 15 tile keys, each with a flag word. From
 * these it derives a weight, a sort order, packed comparison keys, a score and a wait
 * classification, all by lookups into CKernel tables. init stores the tiles, merges mode bits into
 * the flags and calls computeWeight; sortTiles, computeKeys, computeScore and waitType then read
 * the stored tiles, flags and weight. A nonzero resultCode marks the arrangement as rejected. The
 * static arrays sortKeys, tileYakuMasks and blockSizes are scratch space shared by every instance
 * and rewritten on each call.
 */
package engine;

/**
 * 保存牌型分析结果。
 */
class HandAnalysis 
{
    /**
     * Zero while the arrangement is still acceptable; computeWeight sets 1, computeScore sets 32,
     * 64 or 128, and setResult only ever writes 0 or 1.
     */
    protected int resultCode;
    byte tileIndex;
    boolean yakuFlag;
    byte pairCount;
    boolean richi;
    int scoreBase;	//该牌型的得分权值
    int yakuMask;
    protected int keyHigh;
    /**
     * Filled by findWinTile with a tile key, or by computeScore with the value folded through
     * CKernel.getBonusValue; waitType reads it as four separate byte values.
     */
    int winTile;
    protected int keyLow;
    int yakuBits;
    /**
     * slot0 to slot3 are zeroed by init, set by the setMask methods, assignSlot and orSlot, and
     * ORed in from another analysis by mergeFlags.
     */
    int slot3;
    int slot2;
    int slot1;
    int slot0;
    /**
     * Each mask is -1 after init and changes only through its own setMask method.
     */
    short mask3;
    short mask2;
    short mask1;
    short mask0;
    short extraA;
    byte counterA;
    byte counterB;
    byte counterC;
    byte counterD;
    byte weight;	//牌型权值
    /**
     * Set by sortTiles to 4 minus the number of entries with none of flag bits 3 to 9; zero for a
     * seven-entry arrangement.
     */
    byte nakiLeft;
    byte tileCount;	//保存的牌个数
    byte maxTiles;	//牌的总数
    byte tiles[] = new byte[15];	//保存牌信息
    /**
     * Flag word per entry: bits 0 to 2 and bits 3 to 9 pick the sorting group in sortTiles, and
     * bits 10 to 16 are copied from the tile's mode in init.
     */
    int tileFlags[] = new int[15];
    short extraB;
    short extraC;

    HandAnalysis()
    {
        tileIndex = 0;
        extraB = 0;
        resultCode = 0;
        extraA = 0;
        extraC = 0;
        weight = 0;
        richi = false;
        maxTiles = 0;
        yakuFlag = false;
        nakiLeft = 0;
        pairCount = 0;
        counterB = 0;
        counterA = 0;
        counterD = 0;
        counterC = 0;
    }
	
    HandAnalysis(HandAnalysis analysis)
    {
        copyFrom(analysis);
    }
	
    private final void copyFrom(HandAnalysis analysis)
    {
        maxTiles = analysis.maxTiles;
        tileCount = analysis.tileCount;
        yakuMask = analysis.yakuMask;
        winTile = analysis.winTile;
        richi = analysis.richi;
        yakuFlag = analysis.yakuFlag;
        nakiLeft = analysis.nakiLeft;
        pairCount = analysis.pairCount;
        
        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = analysis.tiles[i];
        }
        for (int i = 0; i < tileFlags.length; i++)
        {
            tileFlags[i] = analysis.tileFlags[i];
        }

        yakuBits = analysis.yakuBits;
        slot3 = analysis.slot3;
        slot2 = analysis.slot2;
        slot1 = analysis.slot1;
        slot0 = analysis.slot0;
        mask3 = analysis.mask3;
        mask2 = analysis.mask2;
        mask1 = analysis.mask1;
        mask0 = analysis.mask0;
        extraA = analysis.extraA;
        extraB = analysis.extraB;
        extraC = analysis.extraC;
        counterA = analysis.counterA;
        counterB = analysis.counterB;
        counterC = analysis.counterC;
        counterD = analysis.counterD;
        weight = analysis.weight;
        tileIndex = analysis.tileIndex;
        scoreBase = analysis.scoreBase;
        keyLow = analysis.keyLow;
        keyHigh = analysis.keyHigh;
        resultCode = analysis.resultCode;
    }
    
    final HandAnalysis duplicate()
    {
        return new HandAnalysis(this);
    }
    
    /**
     * Shared scratch: sortKeys is indexed like tiles, while tileYakuMasks and blockSizes hold
     * per-entry data for computeScore and are sized for at most seven entries.
     */
    static int sortKeys[] = new int[15];
    static int tileYakuMasks[] = new int[7];
    static int blockSizes[] = new int[7];

    protected final void findWinTile()
    {
        // For example, weight 13 gives 13900; any other weight leaves winTile untouched.
        scoreBase = weight * 1000 + 900;

        if (weight == 13)
        {
            // For weight 13, tileFlags entries 0 to 2 are read as a given wait, a marker compared
            // with 1, and a mask of used tiles.
            int givenWait = tileFlags[0];
            int thirteenSided = tileFlags[1];
            int usedMask = tileFlags[2];
            richi = true;
            if (givenWait == 0 || thirteenSided != 1)
            {
                // 找第一张未被占用的幺九牌或字牌
                for (int key = 11; key < 54; key++)
                {
                    int number = key % 10;
                    // Only keys 11, 19, 21, 29, 31, 39, 41 to 44 and 51 to 53 pass, thirteen
                    // candidates tried in ascending order; if usedMask covers all of them, winTile
                    // keeps its previous value.
                    if ((key >= 41 || number == 1 || number == 9) && number != 0 && (key <= 44 || key >= 51))
                    {
                        if ((CKernel.handMasks[key][0] & usedMask) == 0)
                        {
                            winTile = key;
                            return;
                        }
                    }
                }
            }
            else
            {
                // The given wait is used directly only when it is nonzero and the marker equals 1.
                winTile = givenWait;
                return;
            }
        }
    }
    
    final boolean hasResult()
    {
        return resultCode != 0;
    }
    
    final boolean equalsShape(HandAnalysis analysis)
    {
        return this.tileCount == analysis.tileCount &&
               this.keyLow == analysis.keyLow &&
               this.keyHigh == analysis.keyHigh;
    }
    
    final int getYakuMask()
    {
        return yakuMask;
    }
    
    final int getWeight()
    {
        return weight;
    }
    
    final int waitType()
    {
        // Returns 0 unless there are five entries. Otherwise it returns 1 for an entry whose block
        // total is 1, or 2 for a bit-0-or-1 entry whose first value matches a byte of winTile,
        // whichever comes first; failing both, it returns an OR of 4, 8 and 16.
        int mask = 0;
        if (tileCount != 5)
        {
            return 0;
        }
        else
        {
            int byte0 = winTile & 0xff;
            int byte1 = (winTile & 0xff00) / 256;
            int byte2 = (winTile & 0xff0000) / 65536;
            int byte3 = (winTile & ~0xffffff) / 16777216;
            for (int i = 0; i < 5; i++)
            {
                Block info = CKernel.tileInfos[tiles[i]];
                if (info.total == 1)
                {
                    return 1;
                }
                // Only blocks with a total under 3 that are not ready are classified; all others
                // add nothing.
                if (info.total < 3 && !info.ready)
                {
                    if ((info.mode & 2) == 0 && (info.mode & 1) == 0)
                    {
                        if ((info.mode & 1016) != 0)
                        {
                            // A gap of 2 gives 16, e.g. values 3 and 5; otherwise a first value
                            // other than 1 or 8 gives 4, as with 4 and 5, and a first value of 1
                            // or 8 gives 8.
                            if (info.values[1] - info.values[0] == 2)
                            {
                                mask |= 16;
                            }
                            else if (info.values[0] != 1 && info.values[0] != 8)
                            {
                                mask |= 4;
                            }
                            else
                            {
                                mask |= 8;
                            }
                        }
                    }
                    else if (info.values[0] == byte0 || info.values[0] == byte1 || info.values[0] == byte2 ||
                             info.values[0] == byte3)
                    {
                        return 2;
                    }
                }
            }
            return mask;
        }
    }

    /*
     *计算排序键，并按键对牌排序
     */
    final void sortTiles()
    {
        byte count = tileCount;
        int start;
        // With five entries, entry 0 stays in place and only entries 1 to 4 are keyed and sorted.
        if (count == 5)
        {
            start = 1;
        }
        else
        {
            start = 0;
        }
        int plainCount = 0;
        int mixedCount = 0;
        for (int i = start; i < count; i++)
        {
            sortKeys[i] = tiles[i];
            int size = CKernel.tileInfos[sortKeys[i]].total;
            int flags = tileFlags[i];
            // Flags with nothing above bit 2 also pass the plain test below, so the two additions
            // make tile+2400 whatever the size; e.g. tile 23 with flags 1 and total 3 becomes 123,
            // then 2423.
            if ((flags & 7) == flags)
            {
                sortKeys[i] += (4 - size) * 100;
            }
            // Entries with both low bits and bits 3 to 9 sit 1000 above entries that have only
            // bits 3 to 9, which keep the bare tile value.
            if ((flags & 7) != 0 && (flags & 0x3f8) != 0)
            {
                sortKeys[i] += 1000;
                mixedCount++;
            }
            // No bits 3 to 9 counts as plain and adds size*100+2000, placing these entries last.
            if ((flags & ~0x3f8) == flags)
            {
                plainCount++;
                sortKeys[i] = size * 100 + 2000 + sortKeys[i];
            }
        }
        // Exchange sort into ascending key order; equal keys put the smaller flag word first, and
        // tiles and flags move with their keys.
        for (int i = start; i < count - 1; i++)
        {
            for (int j = i + 1; j < count; j++)
            {
                if (sortKeys[i] >= sortKeys[j] && (sortKeys[i] != sortKeys[j] || tileFlags[i] > tileFlags[j]))
                {
                    int key = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = key;
                    byte tile = tiles[i];
                    tiles[i] = tiles[j];
                    tiles[j] = tile;
                    int flag = tileFlags[i];
                    tileFlags[i] = tileFlags[j];
                    tileFlags[j] = flag;
                }
            }
        }
        nakiLeft = 0;
        pairCount = 0;
        // pairCount is the plain plus mixed count; for seven entries both counters stay zero.
        if (count != 7)
        {
            nakiLeft = (byte)(4 - plainCount);
            pairCount = (byte)(plainCount + mixedCount);
        }
    }
            
    /*
     *定义牌型中的哈希位和牌的信息，并为后续处理函数准备
     */
    final void init(int storedCount, int flaggedCount, int keys[], int givenFlags[])
    {
        // storedCount tiles are stored, but only the first flaggedCount get flags; the rest only
        // feed yakuMask.
        maxTiles = (byte)storedCount;
        tileCount = (byte)flaggedCount;
        weight = 0;
        yakuMask = 0;
        resultCode = 0;
        yakuBits = 0;
        tileIndex = 0;
        slot3 = 0;
        slot2 = 0;
        slot1 = 0;
        slot0 = 0;
        // The masks start at -1, reading as all bits set until a setMask call.
        mask3 = -1;
        mask2 = -1;
        mask1 = -1;
        mask0 = -1;
        counterA = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;
        scoreBase = 0;
        for (int i = 0; i < storedCount; i++)
        {
            tiles[i] = (byte)keys[i];	// 保存牌信息
            if (i < flaggedCount)
            {
                if (givenFlags != null)
                {
                    tileFlags[i] = givenFlags[i];
                }
                else
                {
                    tileFlags[i] = CKernel.tileInfos[keys[i]].mode;
                }
                // Bits 10 to 16 of the tile's own mode are always merged in, even when givenFlags
                // supplies the flags.
                tileFlags[i] |= CKernel.tileInfos[keys[i]].mode & 130048;
                // Bit 0 survives only at index 0 or when flaggedCount is not 5; with five
                // entries, entries 1 to 4 lose it.
                if (i == 0 || flaggedCount != 5)
                {
                    // The mask 130049 keeps only bit 0 and bits 10 to 16, so bits 1 to 9 are
                    // cleared on this path.
                    tileFlags[i] &= 130049;
                }
                else
                {
                    tileFlags[i] &= ~1;
                }
            }
        }
        // Weight is computed before the trailing entries are read, so those tiles never add to
        // weight; this call may also set resultCode to 1.
        computeWeight();
        for (int j = flaggedCount; j < storedCount; j++)
        {
            // Each trailing entry ORs its tile score into yakuMask, which computeScore later tests
            // against the per-entry masks it builds.
            yakuMask |= CKernel.tileInfos[keys[j]].score;
        }
    }
	
    final void setMask0(int value, int slotValue)
    {
        mask0 = (short)value;
        slot0 = slotValue;
    }
	
    final void setMask1(int value, int slotValue)
    {
        mask1 = (short)value;
        slot1 = slotValue;
    }
	
    final void setMask2(int value, int slotValue)
    {
        mask2 = (short)value;
        slot2 = slotValue;
    }
	
    final void setMask3(int value, int slotValue)
    {
        mask3 = (short)value;
        slot3 = slotValue;
    }
	
    final void assignSlot(int value, int level)
    {
        // The cases fall through, so level 3 writes all four slots, level 1 writes slot1 and
        // slot0, and a level outside 0 to 3 writes none.
        switch (level)
        {
            case 3:
                slot3 = value;

            case 2:
                slot2 = value;

            case 1:
                slot1 = value;

            case 0:
                slot0 = value;
        }
    }
	
    final void orSlot(int value, int level)
    {
        // The same fall-through as assignSlot, ORing value into the chosen slot and every lower
        // one.
        switch (level)
        {
            case 3:
                slot3 |= value;

            case 2:
                slot2 |= value;

            case 1:
                slot1 |= value;

            case 0:
                slot0 |= value;
        }
    }
	
    final void mergeFlags(HandAnalysis analysis)
    {
        // Only the slots and yakuBits are merged; masks, counters and keys are left alone.
        slot3 |= analysis.slot3;
        slot2 |= analysis.slot2;
        slot1 |= analysis.slot1;
        slot0 |= analysis.slot0;
        yakuBits |= analysis.yakuBits;
    }
	
    final void setResult(int value)
    {
        // Any nonzero value becomes 1, so codes 32, 64 and 128 cannot be set through this method.
        if (value != 0)
        {
            resultCode = 1;
        }
        else
        {
            resultCode = 0;
        }
    }
	
    final void computeKeys()
    {
        // Entry 0 goes in unshifted and ends up in the top bits of keyLow after the later shifts.
        int low = tiles[0];
        int high = 0;
		
        if (tileCount == 5)
        {
            int i;

            for (i = 1; i < 5; i++)
            {
                int tileValue = tiles[i];
                int flags = tileFlags[i];
                if ((flags & 2) != 0)
                {
                    // Bit 1 of the flags adds 16384, which lies above the 6-bit step, so it lands
                    // in higher groups of keyLow.
                    tileValue |= 16384;
                }
                // Example with tiles 11, 12, 13, 14, 15 and no bit 1: low ends as 11*64^4 +
                // 12*64^3 + 13*64^2 + 14*64 + 15 = 187749263.
                low = (low << 6) + tileValue;
                // keyHigh takes each entry's flags shifted right by 2 in 8-bit steps, so flag bits
                // 2 and up take part in the comparison.
                high = (high << 8) + (flags >> 2);
            }
        }
        else
        {
            int i;

            // Entries 0 to 3 pack into keyLow and entries 4 to 6 into keyHigh, 6 bits each, so
            // this path reads seven stored entries.
            for (i = 1; i < 4; i++)
            {
                low = (low << 6) + tiles[i];
            }
            for (i = 4; i < 7; i++)
            {
                high = tiles[i] + (high << 6);
            }
        }
        // equalsShape compares these keys and the entry count, so both analyses need computeKeys
        // after their last change to tiles or flags.
        keyLow = low;
        keyHigh = high;
    }
    
    /*
     *检查每张牌的权值
     */
    final void computeWeight()
    {
        int i;

        weight = 0;
        yakuFlag = false;
        // Two entries yield weight 0 and yakuFlag false with no checks.
        if (tileCount == 2)
        {
            return;
        }
        for (i = 0; i < tileCount; i++)
        {
            // An entry with none of flag bits 0 to 9 rejects the arrangement with code 1 and
            // stops, leaving weight as summed so far.
            if ((tileFlags[i] & 1023) == 0)
            {
                resultCode = 1;
                return;
            }
			
            int meldSize = CKernel.tileInfos[tiles[i]].total;
            // Without bit 0, the tile's furiten field feeds yakuFlag; with it, a nonzero
            // table[0][6] does.
            if ((tileFlags[i] & 1) == 0)
            {
                yakuFlag |= CKernel.tileInfos[tiles[i]].furiten;
            }
            else
            {
                yakuFlag |= CKernel.tileInfos[tiles[i]].table[0][6] != 0;
            }
            // A block counts 3 at most, and a total of 3 whose low flag bits equal 4 counts 2;
            // e.g. totals 2, 3, 3 and 4 with other flags give 2+3+3+3 = 11.
            if (meldSize == 3 && (tileFlags[i] & 7) == 4)
            {
                meldSize = 2;
            }
            if (meldSize > 3)
            {
                meldSize = 3;
            }
            weight = (byte)(meldSize + weight);
        }
    }
	
    final void computeScore()
    {
        // Two entries get only findWinTile's base score and wait.
        if (tileCount == 2)
        {
            findWinTile();
        }
        else
        {
            int yakuMask = 0;
            int cardsMask = 0;
            int value;
            int i;
			
            CKernel.fillInts(tileYakuMasks, 0);		// 清空每个牌的胡牌信息
            CKernel.fillInts(blockSizes, 0);			// 清空每个牌的副露牌型
            scoreBase = 1000;
            winTile = 0;
            // bonus is a one-element in-out argument: it goes in holding the entry's mask, zero
            // after the clear above, and the value left in it becomes the entry's mask.
            int bonus[] = new int[1];
            bonus[0] = 0;
            for (i = 0; i < tileCount; i++)
            {
                blockSizes[i] = CKernel.tileInfos[tiles[i]].total;
                bonus[0] = tileYakuMasks[i];
                value = CKernel.getHandPoints(tiles[i], tileFlags[i], bonus);
                // Each value acts as a factor in thousandths with integer division; e.g. values
                // 500 then 800 take 1000 to 500, then 400.
                scoreBase = scoreBase * value / 1000;
                tileYakuMasks[i] = bonus[0];
                yakuMask |= tileYakuMasks[i];
                if (blockSizes[i] > 1)
                {
                    cardsMask |= tileYakuMasks[i];
                }
            }
            // A zero product sets code 32 but scoring goes on, and later checks can overwrite it;
            // seat value 7 skips this check and the two below.
            if (scoreBase == 0 && CKernel.nPendingSeat != 7)
            {
                resultCode = 32;
            }
            // Weight is added in thousands after the product, so weight 12 with product 400 gives
            // 12400.
            scoreBase += weight * 1000;
            // this.yakuMask is the field filled by init from the trailing entries; the local
            // yakuMask is the OR of the per-entry masks.
            if ((this.yakuMask & yakuMask) != 0 && CKernel.nPendingSeat != 7)
            {
                // An overlap rejects with 128 below weight 12; at 12 or more it only sets
                // yakuFlag.
                if (weight < 12)
                {
                    resultCode = 128;
                    return;
                }
                yakuFlag = true;
            }
            if (tileCount != 7 && CKernel.nPendingSeat != 7)
            {
                for (i = 0; i < tileCount; i++)
                {
                    // Entries with a block total of 1 or less are checked in order against the
                    // masks of larger blocks and of earlier single entries; a hit rejects with 64.
                    if (blockSizes[i] <= 1)
                    {
                        if ((CKernel.handMasks[CKernel.tileInfos[tiles[i]].tile][0] & cardsMask) != 0)
                        {
                            resultCode = 64;
                            return;
                        }
                        cardsMask |= tileYakuMasks[i];
                    } 
                }
            }
            if (weight >= 12)
            {
                // The pending flag is set before the getBonusValue chain, and richi takes whatever
                // value it holds afterwards.
                CKernel.hasPendingRon = true;
                value = 0;
                for (i = 0; i < tileCount; i++)
                {
                    // value is threaded through every entry, each call receiving the previous
                    // result.
                    value = CKernel.getBonusValue(tiles[i], tileFlags[i], value);
                }
                winTile = value;
                richi = CKernel.hasPendingRon;
            }
        }
    }
}
