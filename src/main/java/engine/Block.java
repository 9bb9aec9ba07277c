/*
 * A mutable record that the analysis code addresses by id in CKernel.tileInfos. Records are reused
 * across analyses: blockId calls clear and then fills the identity fields each time it hands out
 * an id. For that reason reset zeroes arrays in place, and copies fill the target's own arrays
 * rather than sharing the source's.
 */
package engine;

/**
 * Per-block record (a single, pair, run, partial run or called meld of a hand's decomposition)
 * that CKernel.tileInfos holds; HandAnalysis reads its total, mode, values, furiten and table.
 */
class Block 
{
    int tile;
    int total;
    int score;
    boolean ready;
    boolean furiten;
    boolean tsumo;
    int kind;
    int sum;
    int mode;
    int[] values = new int[4];
    int[][] table = new int[6][7];

    Block()
    {
    }
	
    /**
     * Arrays already exist from their initializers here, so copyFrom fills this instance's own
     * arrays.
     */
    Block(Block other)
    {
        copyFrom(other);
    }
	
    /**
     * Zeroes every scalar and every array element in place, keeping the array objects themselves.
     */
    private void reset()
    {
        tile = 0;
        total = 0;
        score = 0;
        ready = false;
        furiten = false;
        tsumo = false;
        kind = 0;
        sum = 0;
        mode = 0;
        CKernel.fillInts(values, 0);
		
        for (int i = 0; i < table.length; i++)
        {
            CKernel.fillInts(table[i], 0);
        }
    }
    
    /**
     * A new record with its own arrays holding equal contents, so changing the copy leaves this
     * one untouched.
     */
    final Block duplicate()
    {
        return new Block(this);
    }
    
    final void copyFrom(Block other)
    {
        tile = other.tile;
        total = other.total;
        score = other.score;
        ready = other.ready;
        furiten = other.furiten;
        tsumo = other.tsumo;
        kind = other.kind;
        sum = other.sum;
        mode = other.mode;

        // Row count comes from the source table, so it must not exceed this table's 6 rows.
        CKernel.copyArray(values, other.values, other.values.length);
        CKernel.copyMatrix(table, other.table, other.table.length);
    }
    
    final void clear()
    {
        // blockId uses this before it fills a reused id.
        reset();
    }
};
