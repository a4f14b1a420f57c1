package unnamed;

/**
 * The keys held down, as the engine last saw them.
 */
public final class Input {
    // Bit 0 up, 1 down, 2 left, 3 right, 4 fire; bits 9, 11, 13 and 15 are keypad 2, 4, 6 and 8,
    // so a mask such as 2052 (bits 2 and 11) means "left, by either key".
    static int keys;

    /**
     * True while any key of the mask is held.
     */
    static boolean isKeyDown(int mask) {
        // Any key of the mask counts, not all of them: isKeyDown(2052) is true with only keypad 4
        // held.
        return (keys & mask) != 0;
    }
}
