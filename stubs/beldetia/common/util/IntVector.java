// Stand-in for the maker's IntVector: a growable int array.
package beldetia.common.util;

import java.util.Arrays;

/** Growable array of ints. */
public class IntVector {
    private int[] data;
    private int size;

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    public int get(int i) { return data[i]; }
    public int size() { return size; }
    public void sort() { Arrays.sort(data, 0, size); }
    public int[] toArray() { return Arrays.copyOf(data, size); }
}
