/*
 * Holds five score ints. With no constructor they start at zero; clear sets them back to zero, and
 * copy takes all five from another instance.
 */
package engine;

public class SCORE_DATA {

    public int nOrigScore;
    public int nMainScore;
    public int nTsumiScore;
    public int nRichiScore;
    public int nResultScore;

    public final void clear() {

        this.nResultScore = 0;
        this.nMainScore = 0;
        this.nTsumiScore = 0;
        this.nRichiScore = 0;
        this.nOrigScore = 0;
    }

    public final void copy(SCORE_DATA other) {

        this.nResultScore = other.nResultScore;
        this.nMainScore = other.nMainScore;
        this.nTsumiScore = other.nTsumiScore;
        this.nRichiScore = other.nRichiScore;
        this.nOrigScore = other.nOrigScore;
    }
}
