/*
 * Groups search counters with fixed buffers. The actions array starts as 600 null references.
 */
package engine;

class SearchState {

    int actionCount;
    int cursor;
    int depth;
    int flags;
    int generation;
    int index;
    int limit;
    int size;

    int[] scores = new int[136];
    int[] counts = new int[4];

    ACTION[] actions = new ACTION[600];

    int[] extras = new int[4];
}
