/*
 * Holds a copy of round progress: the wall position, turn and round counts, two flags, a stage
 * number and two 15-entry value arrays. cloneState and the copy constructor copy the arrays
 * element by element, so a clone can change without touching its source.
 */
package engine;

class HandSnapshot {

    int wallPosition;
    int turnCount;
    int roundCount;

    boolean primaryFlag;
    boolean secondaryFlag;
    int stage;

    int[] primaryValues = new int[15];
    int[] secondaryValues = new int[15];

    HandSnapshot() {
    }

    HandSnapshot(HandSnapshot state) {
        this.copyFrom(state);
    }

    private final void copyFrom(HandSnapshot other) {
        int i;
        for (i = 0; i < this.primaryValues.length; i++)
            this.primaryValues[i] = other.primaryValues[i];

        for (i = 0; i < this.secondaryValues.length; i++)
            this.secondaryValues[i] = other.secondaryValues[i];

        this.turnCount = other.turnCount;
        this.wallPosition = other.wallPosition;
        this.roundCount = other.roundCount;
        this.primaryFlag = other.primaryFlag;
        this.secondaryFlag = other.secondaryFlag;
        this.stage = other.stage;
    }

    final HandSnapshot cloneState() {
        return new HandSnapshot(this);
    }
}
