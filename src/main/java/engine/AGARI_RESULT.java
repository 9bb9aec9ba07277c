/*
 * A plain holder with public fields. CKernel keeps four of these and rewrites them for every hand,
 * so a reader must copy what it needs before the next hand is scored. Only the first nYakus
 * entries of yaku and the first nHaiPais of nHaiPai carry data.
 */
package engine;

/**
 * One winner's result at the end of a hand, filled by CKernel.
 */
public class AGARI_RESULT
{
	public int nSeat;		// winning seat
	public int nFrom;		// seat that dealt in, -1 for tsumo
	public int nAgariPai;	// winning tile id
	public int nHan;		// han with dora (0 for yakuman)
	public int nFu;
	public int nYakuman;	// yakuman count, 0 for a normal hand
	public int nLimit;		// LIMIT_* of CKernel
	public int nYakus;
	/**
	 * Pre-filled by the constructor, so scoring writes nYaku and nHwang without allocating. Its
	 * size of 24 matches CKernel's per-shape yaku buffer.
	 */
	public AGARI_YAKU yaku[] = new AGARI_YAKU[24];
	public SCORE_DATA score = new SCORE_DATA();
	public int nHaiPai[] = new int[14];	// closed hand ids, winning tile last
	public int nHaiPais;

	public AGARI_RESULT()
	{
		for (int i = 0; i < yaku.length; i++)
		{
			yaku[i] = new AGARI_YAKU();
		}
	}
}
