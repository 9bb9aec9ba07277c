/*
 * Carries the facts about a winning board as public flags and counts. The constructor sets every
 * flag to false and every count to 0, and preallocates fixed-size arrays for the called melds and
 * the hand tiles.
 */
package engine;

public class AGARI_BOARD_INFO 
{
    public boolean bOya;
    public boolean bTumoAgari;
    public boolean bRinsyan;
    public boolean b8Ren;
    public boolean bChankan;
    public boolean bKanburi;
    public boolean bFirstTumo;
    public boolean bAtLast;
    public int nMenHuen;
    public int nJangPai;
    public int nDoras;
    public int nRichiInfo;
    public int nakiDatas;	/* 副露牌个数*/
    public NAKIED_DATA nakiData[];
    public int nHaiPai[];	/* 手中拍和自摸拍*/

    public AGARI_BOARD_INFO()
    {
        bOya = false;		//庄家
        bTumoAgari = false;	//自摸
        bRinsyan = false;	//岭上
        b8Ren = false;
        bChankan = false;	//抢杠
        bKanburi = false;
        bFirstTumo = false;	//天胡
        bAtLast = false;	//海底
        nMenHuen = 0;
        nJangPai = 0;
        nDoras = 0;
        nRichiInfo = 0;
        nakiDatas = 0;		//副露数

        // Five entries are created up front so callers can fill nakiData in place; nakiDatas says
        // how many of them are in use.
        nakiData = new NAKIED_DATA[5];
        for (int i = 0; i < 5; i++)
        {
            nakiData[i] = new NAKIED_DATA();
        }

        // Twenty zeroed slots.
        nHaiPai = new int[20];
    }
}
