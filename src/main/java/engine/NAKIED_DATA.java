/*
 * Records a type, a source and four ints. The copy constructor, duplicate and copy all copy nPais
 * element by element, so copies never share the array.
 */
package engine;

public class NAKIED_DATA {

    public int nType;
    public int nFrom;
    public int[] nPais = new int[4];

    public NAKIED_DATA() {
    }

    public NAKIED_DATA(NAKIED_DATA other) {

        this.nType = other.nType;
        this.nFrom = other.nFrom;

        for (int i = 0; i < 4; i++)
            this.nPais[i] = other.nPais[i];
    }

    public final NAKIED_DATA duplicate() {
        return new NAKIED_DATA(this);
    }

    public final void copy(NAKIED_DATA other) {

        this.nType = other.nType;
        this.nFrom = other.nFrom;

        for (int i = 0; i < 4; i++)
            this.nPais[i] = other.nPais[i];
    }
}
