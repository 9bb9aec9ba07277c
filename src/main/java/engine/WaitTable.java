/*
 * Holds up to 20 wait rows of 7 ints with a count of rows in use and a flag. Construction and
 * clear zero everything, and copyFrom takes all three from another table.
 */
package engine;

class WaitTable
{
    int size;
    boolean dirty;
    /**
     * Up to 20 rows of 7 ints, all zeroed by reset.
     */
    int[][] entries = new int[20][7];

    WaitTable()
    {
        reset();
    }

    private void reset()
    {
        this.size = 0;
        this.dirty = false;
        CKernel.fillMatrix(this.entries, 0);
    }

    final void clear()
    {
        reset();
    }

    final void copyFrom(WaitTable other)
    {
        this.size = other.size;
        this.dirty = other.dirty;

        // Copies all 20 rows regardless of size.
        CKernel.copyMatrix(this.entries, other.entries, other.entries.length);
    }
}
