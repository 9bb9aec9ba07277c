/*
 * Stores up to 15 tile ids as bytes in a fixed array, with count as the used length. add writes at
 * position count and then raises it, so a sixteenth add throws ArrayIndexOutOfBoundsException.
 */
package engine;

class TileList {

    static byte[] scratch = new byte[15];

    short count;
    byte[] tiles = new byte[15];

    TileList() {
        this.clear();
    }

    TileList(TileList list) {
        this.copyFrom(list);
    }

    final int size() {
        return this.count;
    }

    final void add(int tileId) {
        this.tiles[this.count++] = (byte) tileId;
    }

    final int get(int index) {
        return this.tiles[index];
    }

    final void clear() {
        CKernel.fillBytes(this.tiles, 0);
        this.count = 0;
    }

    final void copyFrom(TileList other) {
        int i;

        // Copies all 15 slots, not just the first count, so entries past count carry over too.
        for (i = 0; i < this.tiles.length; i++)
            this.tiles[i] = other.tiles[i];

        this.count = other.count;
    }
}
