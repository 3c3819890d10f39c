/**
 * Fixed-size set of bits kept in 32-bit words, with a cursor for walking the set bits in
 * ascending order.
 */
public final class BitSet {
    public int[] words;

    private int cursor = -1;

    public BitSet(int words) {
        this.words = new int[words];
    }

    /**
     * Copies the given words, so the new set does not share them.
     */
    public BitSet(int[] words) {
        this.words = new int[words.length];
        System.arraycopy(words, 0, this.words, 0, words.length);
    }

    public void set(int i) {
        // Word i >> 5, bit i & 31: index 37 is bit 5 of word 1. An index outside 0..words * 32 - 1
        // throws.
        words[i >> 5] |= 1 << (i & 31);
    }

    public boolean get(int i) {
        // >>> keeps bit 31 from reading as a sign.
        return (words[i >> 5] >>> (i & 31) & 1) != 0;
    }

    public void clear() {
        for (int i = 0; i < words.length; i++) {
            words[i] = 0;
        }
    }

    public void setAll() {
        for (int i = 0; i < words.length; i++) {
            words[i] = -1;
        }
    }

    public void rewind() {
        cursor = -1;
    }

    /**
     * Moves the cursor to the next set bit and returns its index, or -1 once none is left.
     */
    public int nextSetBit() {
        int size = words.length << 5;

        while (++cursor < size) {
            if (get(cursor)) {
                return cursor;
            }
        }

        // Pinned at the end, so later calls keep returning -1 until rewind.
        cursor = size;
        return -1;
    }
}
