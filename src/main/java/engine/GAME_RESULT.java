/*
 * Plain holder of five int results for one game, all starting at zero.
 */
package engine;

public class GAME_RESULT {

	public int nRank;
	public int nMark;
	public int nResult;
	public int nUma;
	public int nYakitori;

}
