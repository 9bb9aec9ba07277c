/*
 * Pairs two integers, nYaku and nHwang, with helpers to zero them or copy them.
 */
package engine;

public class AGARI_YAKU 
{
    public int nYaku;
    public int nHwang;
	
    public AGARI_YAKU(){}
    
    public final void clear()
    {
        nYaku = 0;
        nHwang = 0;
    }
    
    public final void copy(AGARI_YAKU yaku)
    {
        nYaku = yaku.nYaku;
        nHwang = yaku.nHwang;
    }
};
