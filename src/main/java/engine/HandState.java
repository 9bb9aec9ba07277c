package engine;

/**
 * Per-tile record that CKernel.tileInfos holds; HandAnalysis reads its total, mode, values,
 * furiten and table.
 */
class HandState 
{
    int count;
    int total;
    int score;
    boolean ready;
    boolean furiten;
    boolean tsumo;
    int extra;
    int sum;
    int mode;
    int[] values = new int[4];
    int[][] table = new int[6][7];

    HandState()
    {
    }
	
    /**
     * Arrays already exist from their initializers here, so copyFrom fills this instance's own
     * arrays.
     */
    HandState(HandState state)
    {
        copyFrom(state);
    }
	
    private void reset()
    {
        count = 0;
        total = 0;
        score = 0;
        ready = false;
        furiten = false;
        tsumo = false;
        extra = 0;
        sum = 0;
        mode = 0;
        CKernel.fillInts(values, 0);
		
        for (byte i = 0; i < table.length; i++)
        {
            CKernel.fillInts(table[i], 0);
        }
    }
    
    final HandState duplicate()
    {
        return new HandState(this);
    }
    
    final void copyFrom(HandState state)
    {
        count = state.count;
        total = state.total;
        score = state.score;
        ready = state.ready;
        furiten = state.furiten;
        tsumo = state.tsumo;
        extra = state.extra;
        sum = state.sum;
        mode = state.mode;

        // Row count comes from the source table, so it must not exceed this table's 6 rows.
        CKernel.copyArray(values, state.values, state.values.length);
        CKernel.copyMatrix(table, state.table, state.table.length);
    }
    
    final void clear()
    {
        reset();
    }
};
