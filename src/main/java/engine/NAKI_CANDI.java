/*
 * Holds one candidate: four numbers in no, a count, a type, idChyombo and a flag. clear zeroes
 * every field, while copy, the copy constructor and duplicate copy no element by element, so
 * instances never share it.
 */
package engine;

public class NAKI_CANDI {

    public int[] no = new int[4];
    public int count;
    public int type;
    public int idChyombo;
    boolean flagged;

    public NAKI_CANDI() {
    }

    public NAKI_CANDI(NAKI_CANDI other) {
        this.copy(other);
    }

    final NAKI_CANDI duplicate() {
        return new NAKI_CANDI(this);
    }

    public final void clear() {

        for (int i = 0; i < 4; i++)
            this.no[i] = 0;

        this.count = 0;
        this.type = 0;
        this.idChyombo = 0;
        this.flagged = false;
    }

    public final void copy(NAKI_CANDI other) {

        for (int i = 0; i < 4; i++)
            this.no[i] = other.no[i];

        this.count = other.count;
        this.type = other.type;
        this.idChyombo = other.idChyombo;
        this.flagged = other.flagged;
    }
}
