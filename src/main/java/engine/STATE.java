/*
 * Public holder of round state whose arrays the constructor allocates zeroed: four 15-entry rows,
 * then arrays of 70, 14, 4 and 4 entries.
 */
package engine;

public class STATE {

    public int nFieldNo;
    public int nOya;
    public int nMainOya;
    public int nTsumis;
    public int nRichis;
    public int nNokori;
    public int[][] nHaiPais;
    public int[] nYamaArray;
    public int[] nWanPai;
    public int[] nMarks;
    public int[] nAgariCount;

    public STATE() {
        this.nHaiPais = new int[4][15];
        this.nYamaArray = new int[70];
        this.nWanPai = new int[14];
        this.nMarks = new int[4];
        this.nAgariCount = new int[4];
    }
}
