package unnamed;

/**
 * Screen constants shared by GameObject and TileScroller, which implement this interface.
 */
public interface GameListener {
    /**
     * Pixels. The status strips, the boss health column and the part's ticks are all placed from
     * these two values.
     */
    int SCREEN_WIDTH = 240;
    int SCREEN_HEIGHT = 320;
    // The health marks of a boss or a type-46 enemy body: a column of ten 5 x 2 marks from
    // y = 23, 6 pixels apart, 7 pixels in from the right edge of the screen.
    int BAR_MARK = SCREEN_WIDTH - 12;
    // A type-46 enemy's part shows its health as ten more ticks from y = 83, so they continue
    // the body's column (BAR_MARK) straight below it.
    int HUD_X = SCREEN_WIDTH - 12;
}
