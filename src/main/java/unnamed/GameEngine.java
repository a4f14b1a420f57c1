package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game: one canvas, and all game state in static members, as every class reads it through
 * GameEngine.member. It holds the loop, keys, painting, menu screens, texts, sprite sheets, saved
 * progress, scores and objective summaries, and the gameplay: the running level and its objects.
 */
public final class GameEngine extends Canvas {
    // A menu screen is up. A level under it (pause, death, level end) is drawn but not updated.
    static final int STATE_MENU = 1;
    /**
     * Play: tick updates the world and takes only the soft keys from the action queue. Movement
     * and fire are read from Input.keys.
     */
    static final int STATE_PLAY = 2;
    // Main-menu item 5, "Quick play": the next tick starts the highest unlocked level.
    static final int STATE_QUICK_PLAY = 17;
    /**
     * STATE_MENU, STATE_PLAY or STATE_QUICK_PLAY. It is 0 until startGame shows its first screen.
     */
    static int gameState;

    // tick() and paint() take turns on this, as a paint the system asks for may come at any time.
    private static final Object frameLock = new Object();
    // Set once startGame() has loaded everything that paint() draws.
    private static boolean started;

    // Key actions wait here for the loop thread: 0 up, 1 down, 2 left, 3 right, 4 fire/select,
    // 5 left soft key, 6 right soft key, 7 '*', 8 '#'.
    private static final int[] actionQueue = new int[16];
    private static int queueHead;
    /**
     * A ring buffer: queueHead is the oldest action, and queueCount how many are waiting. Both
     * change only under the actionQueue lock.
     */
    private static int queueCount;
    // Key codes MicroEmulator gives the soft keys (keyboard F1 and F2).
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    static final int SCREEN_COUNT = 17;
    /**
     * screens[id] keeps the last definition loaded for screen id. Its soft keys (shorts[0],
     * shorts[1]), and screen 7's level, carry over to the next load of that screen.
     */
    static GameObject[] screens = new GameObject[SCREEN_COUNT];
    /**
     * The definition loadScreen is filling. It is set before its load runs.
     */
    static GameObject screenDefinition;
    /**
     * Objects that queueEvent registers while a screen loads go here. It is null while a level is
     * played without a menu.
     */
    static MenuScreen currentScreen;
    // -1 while a level is played without a menu over it.
    static int currentScreenId = -1;
    // Screens to return to with goBackScreen; HISTORY_PLAY stands for the running level.
    private static final int HISTORY_PLAY = -1;
    private static final int[] history = new int[8];
    /**
     * At most 8 entries; pushHistory drops the oldest beyond that.
     */
    private static int historyCount;

    /**
     * Indexed by sheet id: sheet i is read from resource 100 + i. startGame loads all 16.
     */
    static SpriteSheet[] spriteSheets = new SpriteSheet[16];
    // Images 256 to 261, drawn by drawSpriteImage.
    private static final int FIRST_IMAGE = 256;
    /**
     * Index = image id - 256. Each image is read on its first draw and kept.
     */
    private static final Image[] spriteImages = new Image[6];
    private static final DrawContext screenContext = new DrawContext();
    // Translucent strips setColorClip draws with, and their colours.
    private static final int VEIL_ROWS = 16;
    private static final Image[] veilStrips = new Image[4];
    private static final int[] veilColors = new int[4];
    /**
     * The slot the next new colour takes; after four colours it wraps round to the oldest.
     */
    private static int nextVeilSlot;
    // Darkens a level under a menu screen.
    private static final int MENU_VEIL = 0xB0000000;

    // Settings.
    static boolean soundOn = true;
    static boolean autoFire = true;
    /**
     * Picks /lang<n>.txt. initTextResources reloads the texts after a change.
     */
    static int languageIndex;
    // Screen 4's page, 0 to 2.
    static int selectedOption;

    // Progress.
    static int levelIndex;
    /**
     * clearProgress leaves level 0 unlocked.
     */
    static boolean[] levelUnlocked = new boolean[8];
    /**
     * The furthest level reached; continue starts here when no level is in progress.
     */
    static int maxLevelReached;
    static int money;
    // Owned tier + 1 of each of the four shop slots, 0 = none.
    static int[] ownedTiers = new int[4];
    // The shop's slot (list row) and tier (0 to 2).
    static int shopSlot;
    static int shopTier;
    // Bit i: objective row i of that level was achieved.
    static int[] medalFlags = new int[8];
    /**
     * Health in 1/256 points at each level's boss checkpoint. 0 means no checkpoint.
     */
    static int[] savedHealth = new int[8];
    /**
     * Continues used in the level being played. Above 0, loadLevel looks for a checkpoint.
     */
    static int continuesUsed;
    // Set by pause -> restart: the level is restarted without reading it again.
    static boolean skipLoading;
    // A level was started and not finished, so "continue" restarts it.
    private static boolean levelInProgress;
    // No progress was stored yet: the first-run prompts are shown.
    private static boolean firstRun;
    // Progress to store once the current frame's key actions are done.
    private static boolean savePending;

    // Scores. Names are indices into the alphabet of text 233. The overall table is best first;
    // a level's five entries are at [level * 5 + rank] with rank 4 the best.
    static byte[] playerName = new byte[7];
    /**
     * Best first: [0] is the best entry and [4] the lowest that still counts.
     */
    static int[] highScores = new int[5];
    /**
     * Seven letter indices per name, stored next to the score of the same rank.
     */
    static byte[][] highScoreNames = new byte[5][7];
    static int[][] levelHighScores = new int[8][5];
    /**
     * 40 = 8 levels x 5 ranks.
     */
    static byte[][] levelHighScoreNames = new byte[40][7];

    // Texts. scratchText is the buffer every loadText of the moment reuses; workText is built
    // anew by whatever draws next.
    static TextBuffer scratchText;
    static TextBuffer workText;
    static TextBuffer nameText;
    static TextBuffer randomText;
    static int randomTimer;
    static TextBuffer scoreText;
    static TextBuffer tinyText;
    static TextBuffer lineZeroText;
    static TextBuffer lineOneText;
    static TextBuffer lineTwoText;
    static TextBuffer creditsText;
    /**
     * The wrapText layout of creditsText in the credits font. It is null until buildCredits runs.
     */
    static short[] creditsLayout;
    // The wrapped lines of the text box being drawn.
    static short[] scrollLayout;
    static Font defaultFont;
    // Font 2 is the large one the credits use.
    private static final int CREDITS_FONT = 2;
    private static final int CREDITS_TEXT = 400;
    /**
     * '|' (124): it starts a new line in wrapped text and separates the summary's rows.
     */
    static final short BREAK_CHAR = 124;
    /**
     * Text id of each level's name, by level index.
     */
    static final short[] levelNameIds = { 300, 301, 302, 303, 304, 305, 306, 307 };
    // Upgrade tier names, [slot * 3 + tier].
    static final short[] tierNameIds = { 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321 };

    // Objective summary: the level name, then one row per objective, split by '|'.
    private static final int OBJECTIVE_TEXT = 410;
    private static final int OBJECTIVE_ROWS = 3;
    // Objective types of each level's three rows (types: see objectiveAchieved).
    private static final byte[] objectiveTypes = {
        0, 3, 5,
        0, 4, 5,
        1, 3, 5,
        2, 0, 5,
        4, 3, 5,
        1, 2, 3,
        0, 4, 3,
        3, 0, 5,
    };
    // Rows are indented so the row icons drawn at the box's left edge don't cover them.
    private static final String ROW_INDENT = "      ";
    /**
     * The level name and its three rows, rebuilt by buildSummary.
     */
    private static TextBuffer summaryText;
    // The level summaryText describes and the box width it was last wrapped to.
    private static int summaryLevel;
    /**
     * Width the summary is wrapped to; prepareTextBox sets it to the box that draws it.
     */
    private static int summaryWidth = GameListener.SCREEN_WIDTH - 40;
    /**
     * Position in summaryText of each row's indent, just after its '|'.
     */
    private static final int[] summaryRowStarts = new int[OBJECTIVE_ROWS];
    // Wrapped line of each row, the last row index, and each row's icon on sheet 12.
    static int[] summaryRowLines = new int[OBJECTIVE_ROWS];
    static int lastSummaryRow;
    static int[] summaryRowIcons = new int[OBJECTIVE_ROWS];

    private static final String SAVE_STORE = "progress";
    /**
     * loadGame ignores a record whose first byte differs from this, so this number and the layout
     * in writeProgress change together.
     */
    private static final int SAVE_VERSION = 1;

    GameEngine() {
        // Full screen: the game paints every pixel itself, soft-key captions included.
        setFullScreenMode(true);
    }

    /**
     * Loads saved progress, texts and sprite sheets, then shows the first screen: the auto-fire
     * and sound prompts on the first run, the main menu after that.
     */
    static void startGame() {
        // Under frameLock, so paint sees nothing half-loaded. started is set last.
        synchronized (frameLock) {
            // loadGame comes first: languageIndex picks the texts, and firstRun picks the first
            // screen.
            loadGame();
            initTextResources();
            for (int i = 0; i < spriteSheets.length; i++) {
                loadSprite(i);
            }
            // The code writes the shop's soft keys and the level-select choice before it shows
            // those screens, so they exist from the start.
            MenuScreen shown = currentScreen;
            for (int id = 6; id <= 7; id++) {
                // Each load registers its objects in currentScreen, so a throwaway screen takes
                // them. The screen shown before is put back after.
                currentScreen = new MenuScreen();
                screens[id] = loadScreen(id);
            }
            currentScreen = shown;
            // Level select opens on the furthest level reached.
            screens[7].level = maxLevelReached;
            // replace: the first screen leaves no history entry.
            changeScreen(firstRun ? 12 : 0, true);
            started = true;
        }
    }

    /**
     * One frame: queued key actions, then the level or the menu moves on.
     */
    static void tick() {
        synchronized (frameLock) {
            // Actions are handled before the world or screen moves, so a pause pressed now stops
            // this frame's update.
            for (int action = nextAction(); action >= 0; action = nextAction()) {
                if (gameState == STATE_PLAY) {
                    // Either soft key pauses the level.
                    if (action == 5 || action == 6) {
                        changeScreen(9, false);
                    }
                } else if (currentScreen != null) {
                    dispatchAction(action);
                }
            }
            if (savePending) {
                savePending = false;
                saveGame();
            }
            // Quick play: enterLevel sets STATE_PLAY, so the world already updates in this tick.
            if (gameState == STATE_QUICK_PLAY) {
                levelIndex = highestUnlockedLevel();
                enterLevel(false);
            }
            if (gameState == STATE_PLAY) {
                updateWorld();
            } else if (currentScreen != null) {
                currentScreen.update();
            }
        }
    }

    /**
     * Gives one action to the screen's queued objects in order. It stops as soon as one of them
     * changed the screen, its page, screen 4's option or the game state: otherwise the list of the
     * page just opened would take the same key press as well.
     */
    private static void dispatchAction(int action) {
        MenuScreen screen = currentScreen;
        if (screen.definition == null) {
            return;
        }
        // attributes[2] of a screen definition is its current page.
        int page = screen.definition.attributes[2];
        int option = selectedOption;
        int state = gameState;
        for (int i = 0; i < screen.count; i++) {
            screen.objects[i].handleKey(action, currentScreenId);
            if (currentScreen != screen || screen.definition == null || gameState != state
                    || selectedOption != option || screen.definition.attributes[2] != page) {
                break;
            }
        }
        // Screen 4 shows the page its three-way selector points at.
        if (currentScreen == screen && screen.definition != null && currentScreenId == 4) {
            screen.definition.attributes[2] = (byte) selectedOption;
        }
    }

    static void setGameState(int state) {
        gameState = state;
    }

    private static int highestUnlockedLevel() {
        // The highest set flag wins, even past a gap; 0 when no other level is unlocked.
        int level = 0;
        for (int i = 0; i < levelUnlocked.length; i++) {
            if (levelUnlocked[i]) {
                level = i;
            }
        }
        return level;
    }

    // ---- keys

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        int action = menuAction(keyCode);
        synchronized (actionQueue) {
            Input.keys |= bits;
            // With 16 actions waiting, a press is dropped from the queue, but its held bits are
            // still set.
            if (action >= 0 && queueCount < actionQueue.length) {
                // The slot after the last waiting action: head 14 with 3 waiting writes slot (14 +
                // 3) % 16 = 1.
                actionQueue[(queueHead + queueCount) % actionQueue.length] = action;
                queueCount++;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (actionQueue) {
            // Clears the same bits the press set.
            Input.keys &= ~bits;
        }
    }

    /**
     * Keys held when the canvas is hidden would stay down, and a level left running would go on
     * unseen, so the keys are let go and a running level is paused.
     */
    protected void hideNotify() {
        synchronized (actionQueue) {
            Input.keys = 0;
            // Only a running level is paused; a menu needs no pausing.
            if (gameState == STATE_PLAY && queueCount < actionQueue.length) {
                // Action 6 is the right soft key, which tick turns into the pause screen.
                actionQueue[(queueHead + queueCount) % actionQueue.length] = 6;
                queueCount++;
            }
        }
    }

    private static int nextAction() {
        synchronized (actionQueue) {
            if (queueCount == 0) {
                // -1 ends tick's loop over the queue.
                return -1;
            }
            int action = actionQueue[queueHead];
            queueHead = (queueHead + 1) % actionQueue.length;
            queueCount--;
            return action;
        }
    }

    /**
     * Input bits of a key: 0 up, 1 down, 2 left, 3 right, 4 fire by game action; keypad 2, 4, 6
     * and 8 also set bits 9, 11, 13 and 15 (bit = 7 + digit), and keypad 5 fires.
     */
    private int keyBits(int keyCode) {
        int bits = 0;
        switch (keyCode) {
            case KEY_NUM2:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM8:
                // KEY_NUM0 is '0' (48), so keypad 2 gives 1 << 9 = 512. Read together with the
                // game-action bits, 513 is up or keypad 2 and 32770 is down or keypad 8.
                bits = 1 << (7 + keyCode - KEY_NUM0);
                break;
            case KEY_NUM5:
                // The same bit as FIRE.
                bits = 16;
                break;
        }
        // A key may set both its keypad bit and its game-action bit.
        switch (gameActionOf(keyCode)) {
            case UP:
                bits |= 1;
                break;
            case DOWN:
                bits |= 2;
                break;
            case LEFT:
                bits |= 4;
                break;
            case RIGHT:
                bits |= 8;
                break;
            case FIRE:
                bits |= 16;
                break;
        }
        return bits;
    }

    private int menuAction(int keyCode) {
        // Keypad digits are checked first, so 2, 8, 4, 6 and 5 move and select even where the
        // device maps them to other game actions.
        switch (keyCode) {
            case KEY_SOFT_LEFT:
                return 5;
            case KEY_SOFT_RIGHT:
                return 6;
            case KEY_STAR:
                return 7;
            case KEY_POUND:
                return 8;
            case KEY_NUM2:
                return 0;
            case KEY_NUM8:
                return 1;
            case KEY_NUM4:
                return 2;
            case KEY_NUM6:
                return 3;
            case KEY_NUM5:
                return 4;
        }
        switch (gameActionOf(keyCode)) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }

    private int gameActionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Soft keys may be no valid key code for the implementation: no game action.
            return 0;
        }
    }

    // ---- painting

    protected void paint(Graphics g) {
        // The same lock as tick, so a paint never sees a frame half-updated.
        synchronized (frameLock) {
            screenContext.setGraphics(g);
            // The whole screen is drawn on every paint, whatever region the system asked for.
            screenContext.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
            // Drawing goes through these targets, which may still point at an off-screen frame.
            FrameFactory.target = screenContext;
            SpriteSheet.setTarget(screenContext);
            // started keeps paints that come before startGame has finished from touching unloaded
            // data.
            boolean world = started && worldLoaded();
            if (world) {
                drawWorld(screenContext);
                // The background may have drawn its tiles through another target.
                screenContext.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
                SpriteSheet.setTarget(screenContext);
                FrameFactory.target = screenContext;
            }
            GameObject definition = started && currentScreen != null ? currentScreen.definition : null;
            // A menu over a running level darkens it with MENU_VEIL, whose alpha 0xB0 covers about
            // 69 %.
            if (world && definition != null) {
                setColorClip(screenContext, MENU_VEIL, 0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
            } else if (!world) {
                screenContext.setColor(0);
                screenContext.fillRect(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
            }
            if (definition != null) {
                drawMenu(screenContext, definition);
            }
        }
    }

    /**
     * The screen's parts in their load order (panels first, so what follows is drawn over
     * them), then the definition itself, which draws the soft-key captions on top.
     */
    private static void drawMenu(DrawContext ctx, GameObject definition) {
        FrameFactory.setFont(defaultFont);
        GameObject[] parts = definition.children;
        for (int i = 0; parts != null && i < parts.length; i++) {
            GameObject part = parts[i];
            // Kind 50 is a text box: its layout is built just before it draws.
            if (part.kind == 50) {
                prepareTextBox(part);
            }
            if (part.kind == 46 && (part.attributes[0] == 25 || part.attributes[0] == 30)) {
                // The credits header and body are drawn in the large font; both widgets set the
                // default font back themselves.
                if (creditsText == null) {
                    buildCredits();
                }
                FrameFactory.setFont(FrameFactory.font(CREDITS_FONT));
            }
            part.draw(ctx);
            // Each part starts in the default font, whatever the part before it left.
            FrameFactory.setFont(defaultFont);
        }
        definition.draw(ctx);
    }

    /**
     * A text box draws the lines of scrollLayout, so its text is wrapped right before it is
     * drawn, to its width in shorts[2]. Text 98 and boxes with attributes[2] set show the
     * objective summary through workText, which the widgets drawn before have cleared.
     */
    private static void prepareTextBox(GameObject box) {
        // shorts[0] -1 means no text. attributes[3] is the page the box belongs to, so boxes of
        // other pages are not prepared.
        if (box.shorts[0] == -1 || box.attributes[3] != box.owner.attributes[2]) {
            return;
        }
        // Without a set width, the box runs from posX to 10 px short of the screen's right edge.
        int width = box.shorts[2] > 0 ? box.shorts[2] : GameListener.SCREEN_WIDTH - box.posX - 10;
        if (box.shorts[0] == 98 || box.attributes[2] != 0) {
            summaryWidth = width;
            workText.setLength(0);
            workText.append(summaryText);
            buildSummaryRows();
        } else {
            // scratchText is shared: its text holds only until the next loadText into it.
            scratchText = FrameFactory.loadText(box.shorts[0], scratchText);
            scrollLayout = FrameFactory.wrapText(scratchText, scrollLayout, width, BREAK_CHAR);
        }
    }

    /**
     * Fills the rectangle with a colour whose top byte is its opacity, such as 0xCC000000 for
     * a dark panel. The colour is a small translucent image drawn over the rectangle, since
     * drawRGB may copy the alpha into the screen instead of blending it.
     */
    static void setColorClip(DrawContext ctx, int argb, int x, int y, int width, int height) {
        Image strip = veilStrip(argb);
        Graphics g = ctx.graphics;
        // The caller's clip is kept and put back, so only the part of the rectangle inside both
        // clips is drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Tiles the strip 16 rows down and one screen width across at a time; the clip trims the
        // last strip.
        for (int top = y; top < y + height; top += VEIL_ROWS) {
            for (int left = x; left < x + width; left += GameListener.SCREEN_WIDTH) {
                g.drawImage(strip, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A screen-wide strip of the colour. The last few colours are kept, as a frame usually
     * draws the same two or three (the veil, the panels, a dialog box).
     */
    private static Image veilStrip(int argb) {
        for (int i = 0; i < veilStrips.length; i++) {
            if (veilStrips[i] != null && veilColors[i] == argb) {
                return veilStrips[i];
            }
        }
        // SCREEN_WIDTH x 16 pixels, all of the one ARGB colour.
        int[] pixels = new int[GameListener.SCREEN_WIDTH * VEIL_ROWS];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        int slot = nextVeilSlot;
        // Round robin: with four slots, the fifth new colour replaces the first one made.
        nextVeilSlot = (nextVeilSlot + 1) % veilStrips.length;
        // true: the top byte of each pixel is read as its opacity.
        veilStrips[slot] = Image.createRGBImage(pixels, GameListener.SCREEN_WIDTH, VEIL_ROWS, true);
        veilColors[slot] = argb;
        return veilStrips[slot];
    }

    /**
     * Draws image 256 to 261 ("/<id>.png"); other ids have no image. A MIDP anchor without a
     * vertical part is taken as top, without a horizontal part as left, so 0 is top-left.
     */
    static void drawSpriteImage(int imageId, int x, int y, int anchor) {
        int index = imageId - FIRST_IMAGE;
        if (index < 0 || index >= spriteImages.length) {
            return;
        }
        if (spriteImages[index] == null) {
            try {
                // Read once and kept. A missing image is looked for again on its next draw.
                spriteImages[index] = readImage(imageId);
            } catch (IOException e) {
                return;
            }
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        // Through FrameFactory.target, so the image lands on whatever surface is being drawn.
        FrameFactory.target.graphics.drawImage(spriteImages[index], x, y, anchor);
    }

    /**
     * Left edge of a box of the given width whose point named by align is at x: 0 top-left,
     * 1 top-right, 2 bottom-left, 3 bottom-right, 4 centre.
     */
    static int alignX(int align, int x, int width) {
        switch (align) {
            case 1:
            case 3:
                return x - width;
            case 4:
                // width >> 1 rounds down: width 7 at x 50 gives 47.
                return x - (width >> 1);
            default:
                return x;
        }
    }

    /**
     * Top edge of a box of the given height, with the codes of alignX.
     */
    static int alignY(int align, int y, int height) {
        switch (align) {
            case 2:
            case 3:
                return y - height;
            case 4:
                return y - (height >> 1);
            default:
                return y;
        }
    }

    /**
     * A number from min to max, both included.
     */
    static int randomRange(int min, int max) {
        // Needs max >= min, as Random.nextInt throws on a bound of 0 or less. randomRange(3, 5)
        // gives 3, 4 or 5.
        return min + nextRandom(max - min + 1);
    }

    // ---- menu screens

    /**
     * Registers an object of the screen being loaded for updates and key actions.
     */
    static void queueEvent(GameObject object) {
        // Needs a currentScreen; startGame and changeScreen make a fresh MenuScreen before
        // loadScreen runs.
        currentScreen.add(object);
    }

    /**
     * Shows menu screen id, read anew from resource 50 + id. The soft keys of the screen's last
     * definition are kept (the code sets them before it changes screen), and so is screen 7's
     * level choice. Unless replace is set, the screen or level being left is remembered for
     * goBackScreen.
     */
    static void changeScreen(int id, boolean replace) {
        if (!replace) {
            // Going back from a screen opened over the level returns to play.
            if (gameState == STATE_PLAY) {
                pushHistory(HISTORY_PLAY);
            } else if (currentScreenId >= 0) {
                pushHistory(currentScreenId);
            }
        }
        // The tally unlocks the next level only after it has changed screen, so that is saved
        // once its key action is done.
        if (currentScreenId == 8) {
            savePending = true;
        }
        if (id == 0) {
            // The main menu is the root: nothing to go back to, and no level under it.
            historyCount = 0;
            if (worldLoaded()) {
                // true: the background's tiles go too.
                resetWorld(true);
            }
        }
        if (currentScreen != null) {
            // The old screen's objects are stopped before the new ones register.
            currentScreen.stop();
        }
        // Makes sure sheets 11 and 12 are in memory before the screen loads; nothing happens when
        // they already are.
        loadSprite(11);
        loadSprite(12);
        // The last definition of this id, read before loadScreen replaces it.
        GameObject previous = screens[id];
        currentScreen = new MenuScreen();
        GameObject definition = loadScreen(id);
        if (previous != null) {
            // Soft keys carry over only from an earlier definition of the same screen.
            definition.shorts[0] = previous.shorts[0];
            definition.shorts[1] = previous.shorts[1];
            if (id == 7) {
                definition.level = previous.level;
            }
        }
        screens[id] = definition;
        currentScreen.definition = definition;
        currentScreenId = id;
        gameState = STATE_MENU;
        switch (id) {
            case 0:
                if (firstRun) {
                    // The first-run prompts are answered: they aren't asked again.
                    firstRun = false;
                    saveGame();
                }
                break;
            case 3:
                buildCredits();
                break;
            case 4:
                // Opens on the page of the last chosen option.
                definition.attributes[2] = (byte) selectedOption;
                break;
            case 6:
                // The list's cursor starts on the first slot, so its description and tiers show.
                shopSlot = 0;
                shopTier = 0;
                break;
            case 7:
                // The summary of the level under the level-select cursor.
                buildSummary(definition.level);
                buildSummaryRows();
                break;
            case 10:
                buildSummary(levelIndex);
                buildSummaryRows();
                break;
            case 16:
                // finishLevel comes first: it records the medals and money and saves before the
                // summary is built.
                finishLevel();
                buildSummary(levelIndex);
                buildSummaryRows();
                break;
        }
    }

    private static GameObject loadScreen(int id) {
        // Kind 45 is a screen definition. A missing or cut resource leaves whatever the load got
        // through.
        screenDefinition = new GameObject(45);
        try {
            DataReader reader = new DataReader(50 + id);
            screenDefinition.load(reader);
            reader.close();
        } catch (IOException e) {
        }
        return screenDefinition;
    }

    private static void pushHistory(int entry) {
        if (historyCount == history.length) {
            // The oldest entry goes; the main menu is reached from anywhere anyway.
            System.arraycopy(history, 1, history, 0, historyCount - 1);
            historyCount--;
        }
        history[historyCount++] = entry;
    }

    /**
     * Returns to the screen shown before, or to the level the pause screen was opened from.
     */
    static void goBackScreen() {
        // Empty history: back to the main menu.
        if (historyCount == 0) {
            changeScreen(0, true);
            return;
        }
        int previous = history[--historyCount];
        if (previous != HISTORY_PLAY) {
            changeScreen(previous, true);
        } else if (worldLoaded()) {
            // The menu goes, held keys are cleared, and the level goes on where it was paused.
            dropMenu();
            gameState = STATE_PLAY;
        } else {
            // The level under the pause screen is gone, so back to the main menu.
            changeScreen(0, true);
        }
    }

    private static void dropMenu() {
        if (currentScreen != null) {
            currentScreen.stop();
            currentScreen = null;
        }
        currentScreenId = -1;
        // Play keeps no history: changeScreen pushes HISTORY_PLAY when a menu next opens over it.
        historyCount = 0;
        synchronized (actionQueue) {
            // Keys held in the menu must not steer or fire in the level.
            Input.keys = 0;
        }
    }

    // ---- levels

    /**
     * Starts level levelIndex. A continue is counted, and a fresh start clears the count. Each
     * level is scored on its own, so the score starts at 0.
     */
    static void enterLevel(boolean continued) {
        // The menu goes first, so its objects stop and held keys clear before the level starts.
        dropMenu();
        if (continued) {
            // continuesUsed above 0 makes loadLevel look for the checkpoint.
            continuesUsed++;
        } else {
            continuesUsed = 0;
        }
        score = 0;
        // The dialogs and summaries show the goals of the level entered, however it was entered.
        buildSummaryText();
        buildSummaryRows();
        // Pause -> restart: the world was reset, and reloadPending makes the first frame of play
        // read the level.
        if (skipLoading) {
            skipLoading = false;
        } else {
            loadLevel(levelIndex);
        }
        levelInProgress = true;
        // Saved at once with levelInProgress set, so leaving mid-level still lets continue restart
        // it.
        saveGame();
        gameState = STATE_PLAY;
    }

    /**
     * Main menu "continue": a level that was started and not finished is played again as a
     * continue; otherwise the furthest level reached starts (level 0 when nothing was saved).
     */
    static void continueLevel() {
        if (levelInProgress) {
            enterLevel(true);
            return;
        }
        levelIndex = maxLevelReached;
        enterLevel(false);
    }

    /**
     * The level is over (screen 16): each objective row achieved sets its medal bit, and each
     * medal won for the first time earns one unit of upgrade money.
     */
    private static void finishLevel() {
        int medals = 0;
        for (int row = 0; row < OBJECTIVE_ROWS; row++) {
            if (objectiveAchieved(objectiveTypes[levelIndex * OBJECTIVE_ROWS + row])) {
                medals |= 1 << row;
            }
        }
        // Only medals not held before earn money. Held 0b011 and achieved 0b110 give won 0b100:
        // one unit.
        int won = medals & ~medalFlags[levelIndex];
        for (int row = 0; row < OBJECTIVE_ROWS; row++) {
            if ((won & 1 << row) != 0) {
                money++;
            }
        }
        // Medals only add up; a worse replay keeps the old ones.
        medalFlags[levelIndex] |= medals;
        levelInProgress = false;
        saveGame();
    }

    /**
     * Objective types: 0 every special ship destroyed, 1 every type-104 ship, 2 every type-191
     * ship, 3 three quarters of the enemies, 4 every dasher and mine, 5 no life lost. A level
     * without such targets has the objective achieved.
     */
    private static boolean objectiveAchieved(int type) {
        switch (type) {
            case 0:
                return bonusKills >= bonusTargets;
            case 1:
                return coinKills >= coinTargets;
            case 2:
                return defendKills >= defendTargets;
            case 3:
                // kills / count >= 3 / 4 in whole numbers: 6 of 8 gives 24 >= 24. With no enemies,
                // 0 >= 0 holds.
                return activeKills * 4 >= activeCount * 3;
            case 4:
                return flagKills >= kind36Or40Count;
            default:
                // Type 5, and any other type, asks that no life was lost.
                return livesLost == 0;
        }
    }

    // ---- sprite sheets

    /**
     * Loads sheet id from resource 100 + id and its image, unless it is loaded.
     */
    static void loadSprite(int id) {
        if (spriteSheets[id] != null) {
            return;
        }
        try {
            SpriteSheet sheet = new SpriteSheet();
            DataReader reader = new DataReader(100 + id);
            sheet.load(reader);
            reader.close();
            // The image id is the same as the sheet's resource id.
            initSprite(sheet, 100 + id, 0);
            // Stored only after both reads succeed, so a failed sheet is tried again on the next
            // call.
            spriteSheets[id] = sheet;
        } catch (IOException e) {
        }
    }

    /**
     * Gives a loaded sheet its image "/<imageId>.png". Every caller passes flags 0: the image is
     * used as it is.
     */
    static void initSprite(SpriteSheet sheet, int imageId, int flags) throws IOException {
        sheet.image = readImage(imageId);
    }

    /**
     * Image "/<id>.png", read through the game's own class, so it is found wherever the game's
     * classes and resources are.
     */
    private static Image readImage(int id) throws IOException {
        InputStream in = GameEngine.class.getResourceAsStream("/" + id + ".png");
        // getResourceAsStream gives null for a missing resource. That becomes an IOException, so
        // callers deal with one kind of failure.
        if (in == null) {
            throw new IOException("missing image /" + id + ".png");
        }
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    static void unloadSprite(int id) {
        if (spriteSheets[id] != null) {
            spriteSheets[id].release();
            spriteSheets[id] = null;
        }
    }

    /**
     * Reads length bytes into target (a new array when target is too short) and returns it.
     */
    static byte[] readByteArray(DataReader reader, int length, byte[] target) throws IOException {
        // A target longer than length keeps its bytes after length.
        if (target == null || target.length < length) {
            target = new byte[length];
        }
        for (int i = 0; i < length; i++) {
            // read() gives 0..255, and the cast stores 128..255 as -128..-1.
            target[i] = (byte) reader.read();
        }
        return target;
    }

    // ---- texts

    /**
     * Loads the texts of language languageIndex and makes the text buffers anew, so they take
     * the language's font. The credits are made again when they are next shown.
     */
    static void initTextResources() {
        FrameFactory.loadTexts(languageIndex);
        defaultFont = FrameFactory.font(0);
        FrameFactory.setFont(defaultFont);
        scratchText = new TextBuffer(32, defaultFont);
        workText = new TextBuffer(64, defaultFont);
        nameText = new TextBuffer(1, defaultFont);
        scoreText = new TextBuffer(8, defaultFont);
        tinyText = new TextBuffer(8, defaultFont);
        lineZeroText = new TextBuffer(32, defaultFont);
        lineOneText = new TextBuffer(32, defaultFont);
        lineTwoText = new TextBuffer(32, defaultFont);
        summaryText = new TextBuffer(128, defaultFont);
        // Set to null so their next use builds them in the new language.
        randomText = null;
        creditsText = null;
        creditsLayout = null;
        // The same level's summary again, in the new language.
        buildSummary(summaryLevel);
    }

    private static void buildCredits() {
        // Wrapped in the large font, the one drawMenu draws the credits in; the default font is
        // put back after.
        FrameFactory.setFont(FrameFactory.font(CREDITS_FONT));
        creditsText = FrameFactory.loadText(CREDITS_TEXT, creditsText);
        creditsLayout = FrameFactory.wrapText(creditsText, creditsLayout, GameListener.SCREEN_WIDTH - 20, BREAK_CHAR);
        FrameFactory.setFont(defaultFont);
    }

    /**
     * The objective summary of levelIndex: its name and its three objectives, which also go to
     * lineZeroText, lineOneText and lineTwoText.
     */
    static void buildSummaryText() {
        buildSummary(levelIndex);
    }

    private static void buildSummary(int level) {
        summaryLevel = level;
        summaryText.setLength(0);
        // The level name comes first, before any '|'.
        scratchText = FrameFactory.loadText(levelNameIds[level], scratchText);
        summaryText.append(scratchText);
        for (int row = 0; row < OBJECTIVE_ROWS; row++) {
            TextBuffer line = row == 0 ? lineZeroText : row == 1 ? lineOneText : lineTwoText;
            // A row's text id is OBJECTIVE_TEXT + its type: type 3 reads text 413.
            FrameFactory.loadText(OBJECTIVE_TEXT + objectiveTypes[level * OBJECTIVE_ROWS + row], line);
            // The '|' is BREAK_CHAR, so each row starts on a line of its own.
            summaryText.append("|");
            // Taken before the indent, so buildSummaryRows finds the line where the row starts.
            summaryRowStarts[row] = summaryText.length();
            summaryText.append(ROW_INDENT);
            summaryText.append(line);
        }
        // workText gets a copy; prepareTextBox copies it there again before each draw.
        workText.setLength(0);
        workText.append(summaryText);
    }

    /**
     * Wraps the summary into scrollLayout and finds the line each objective row starts on
     * (summaryRowLines), with its icon (summaryRowIcons, a frame of sheet 12).
     */
    static void buildSummaryRows() {
        // Wrapped at summaryWidth, which the last text box drawn set.
        scrollLayout = FrameFactory.wrapText(summaryText, scrollLayout, summaryWidth, BREAK_CHAR);
        int lines = scrollLayout[0];
        int line = 0;
        for (int row = 0; row < OBJECTIVE_ROWS; row++) {
            // Line k starts at scrollLayout[k + 1].
            while (line + 1 < lines && scrollLayout[line + 2] <= summaryRowStarts[row]) {
                line++;
            }
            summaryRowLines[row] = line;
            // A row's icon is its objective type.
            summaryRowIcons[row] = objectiveTypes[summaryLevel * OBJECTIVE_ROWS + row];
        }
        lastSummaryRow = OBJECTIVE_ROWS - 1;
    }

    // ---- settings, progress, scores

    static void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
    }

    /**
     * True when the score enters the level's top five or the overall table.
     */
    static boolean isTopScore(int level, int points) {
        // The level table rises, so its [0] is its lowest entry; the overall table is best first,
        // so its [4] is. A score equal to the lowest does not enter.
        return points > levelHighScores[level][0] || points > highScores[highScores.length - 1];
    }

    /**
     * Enters the score under playerName in the level's table (kept rising, best last) and
     * in the overall table (best first), wherever it is high enough, then saves.
     */
    static void insertTopScore(int level, int points) {
        int[] scores = levelHighScores[level];
        if (points > scores[0]) {
            // Rank 0 is the lowest place: the new score starts there and climbs.
            int rank = 0;
            // Lower entries move down one place; the lowest drops out.
            while (rank + 1 < scores.length && scores[rank + 1] < points) {
                // {10, 20, 30, 40, 50} with 35 becomes {20, 30, 35, 40, 50}. An equal older score
                // stays above the new one.
                scores[rank] = scores[rank + 1];
                // Names move with their scores: name [level * 5 + rank] goes with scores[rank].
                System.arraycopy(levelHighScoreNames[level * 5 + rank + 1], 0, levelHighScoreNames[level * 5 + rank], 0, 7);
                rank++;
            }
            scores[rank] = points;
            System.arraycopy(playerName, 0, levelHighScoreNames[level * 5 + rank], 0, 7);
        }
        int last = highScores.length - 1;
        if (points > highScores[last]) {
            int rank = last;
            // {50, 40, 30, 20, 10} with 35 becomes {50, 40, 35, 30, 20}. Equal older scores stay
            // above the new one.
            while (rank > 0 && highScores[rank - 1] < points) {
                highScores[rank] = highScores[rank - 1];
                System.arraycopy(highScoreNames[rank - 1], 0, highScoreNames[rank], 0, 7);
                rank--;
            }
            highScores[rank] = points;
            System.arraycopy(playerName, 0, highScoreNames[rank], 0, 7);
        }
        saveGame();
    }

    /**
     * Options "reset": progress and scores go, the settings stay.
     */
    static void resetSessionState() {
        clearProgress();
        // Level select goes back to level 0, which clearProgress keeps unlocked.
        screens[7].level = 0;
        saveGame();
    }

    private static void clearProgress() {
        for (int i = 0; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = i == 0;
            medalFlags[i] = 0;
            savedHealth[i] = 0;
        }
        maxLevelReached = 0;
        money = 0;
        for (int i = 0; i < ownedTiers.length; i++) {
            ownedTiers[i] = 0;
        }
        continuesUsed = 0;
        levelInProgress = false;
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
            for (int c = 0; c < 7; c++) {
                highScoreNames[i][c] = 0;
            }
        }
        for (int level = 0; level < levelHighScores.length; level++) {
            for (int rank = 0; rank < 5; rank++) {
                levelHighScores[level][rank] = 0;
                for (int c = 0; c < 7; c++) {
                    levelHighScoreNames[level * 5 + rank][c] = 0;
                }
            }
        }
    }

    /**
     * Stores settings, progress and scores as one record (layout in writeProgress). A store that
     * cannot be written leaves the progress to this run only.
     */
    static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeProgress(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            // true: the store is made on the first save.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                // One record only: the first addRecord gives it record id 1, and later saves
                // overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Layout: u8 version, bool soundOn, bool autoFire, u8 language, u8 levelIndex,
     * u8 maxLevelReached, u8 continuesUsed, bool levelInProgress, int money, 8 bool levelUnlocked,
     * 4 u8 ownedTiers, 8 u8 medalFlags, 8 int savedHealth, 7 u8 playerName, 5 x (int score,
     * 7 u8 name) overall, 40 x (int score, 7 u8 name) by level (index level * 5 + rank).
     */
    private static void writeProgress(DataOutputStream out) throws IOException {
        // 566 bytes in all: 8 one-byte fields, money 4, then 8 + 4 + 8 + 32 + 7, then 5 x 11 and
        // 40 x 11.
        out.writeByte(SAVE_VERSION);
        out.writeBoolean(soundOn);
        out.writeBoolean(autoFire);
        // writeByte keeps only the low 8 bits, so these values must stay within 0..255 to read
        // back.
        out.writeByte(languageIndex);
        out.writeByte(levelIndex);
        out.writeByte(maxLevelReached);
        out.writeByte(continuesUsed);
        out.writeBoolean(levelInProgress);
        out.writeInt(money);
        for (int i = 0; i < 8; i++) {
            out.writeBoolean(levelUnlocked[i]);
        }
        for (int i = 0; i < 4; i++) {
            out.writeByte(ownedTiers[i]);
        }
        for (int i = 0; i < 8; i++) {
            out.writeByte(medalFlags[i]);
        }
        for (int i = 0; i < 8; i++) {
            out.writeInt(savedHealth[i]);
        }
        // Exactly 7 bytes per name, so the name arrays must hold at least 7.
        out.write(playerName, 0, 7);
        for (int rank = 0; rank < 5; rank++) {
            out.writeInt(highScores[rank]);
            out.write(highScoreNames[rank], 0, 7);
        }
        for (int entry = 0; entry < 40; entry++) {
            // entry / 5 is the level and entry % 5 the rank: entry 13 is level 2, rank 3.
            out.writeInt(levelHighScores[entry / 5][entry % 5]);
            out.write(levelHighScoreNames[entry], 0, 7);
        }
        out.flush();
    }

    /**
     * Reads the stored record; without one (or with an older layout) the progress is new and
     * the first-run prompts come up.
     */
    private static void loadGame() {
        // Defaults come first, so any early return leaves a fresh start.
        clearProgress();
        byte[] data = null;
        try {
            // false: when there is no store, openRecordStore throws RecordStoreNotFoundException,
            // which is a RecordStoreException.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            try {
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
        // Set before the checks: only a record of this version clears it.
        firstRun = true;
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readUnsignedByte() != SAVE_VERSION) {
                return;
            }
            soundOn = in.readBoolean();
            autoFire = in.readBoolean();
            // Read as 0..255, the way they were written.
            languageIndex = in.readUnsignedByte();
            levelIndex = in.readUnsignedByte();
            maxLevelReached = in.readUnsignedByte();
            continuesUsed = in.readUnsignedByte();
            levelInProgress = in.readBoolean();
            money = in.readInt();
            for (int i = 0; i < 8; i++) {
                levelUnlocked[i] = in.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                ownedTiers[i] = in.readUnsignedByte();
            }
            for (int i = 0; i < 8; i++) {
                medalFlags[i] = in.readUnsignedByte();
            }
            for (int i = 0; i < 8; i++) {
                savedHealth[i] = in.readInt();
            }
            in.readFully(playerName);
            for (int rank = 0; rank < 5; rank++) {
                highScores[rank] = in.readInt();
                in.readFully(highScoreNames[rank]);
            }
            for (int entry = 0; entry < 40; entry++) {
                levelHighScores[entry / 5][entry % 5] = in.readInt();
                in.readFully(levelHighScoreNames[entry]);
            }
            firstRun = false;
        } catch (IOException e) {
            // A cut record: what was read stays, the rest keeps its defaults.
            firstRun = false;
        }
    }

    // ======================================================================================
    // Gameplay: the running level, its objects, the bullets, power-ups, collisions, scoring and
    // the HUD. A level is read from its resource as records (loadLevel) and runs segment by
    // segment.
    // ======================================================================================

    // ---- the level in memory

    // Score of the level being played; enterLevel clears it and the tally (screen 8) adds the end
    // bonus.
    static int score;
    /**
     * The kind-3 record of the level; null between levels.
     */
    static GameObject player;
    // Type record (kind 4) of the player's gun; GameObject's kind-3 load sets it, the player's update
    // fires its id.
    static GameObject playerGun;
    // The running segment: children[0 .. shorts[7]-1] are its objects, phase is its clock.
    static GameObject currentSegment;
    // The segment being loaded and how many objects it holds so far; kinds 6 and 8 register their
    // members here themselves while they load.
    static GameObject loadingSegment;
    static int loadedCount;

    // Every record kind that refers to another does it by an id of 0..255, so two flat tables do.
    private static final GameObject[] types = new GameObject[256];
    /**
     * Kind-11 records, by id.
     */
    private static final GameObject[] paths = new GameObject[256];
    // The kind-9 types again, in load order: power-up timers live in them and the HUD lists them.
    static GameObject[] pickupTypes = new GameObject[16];
    static int pickupTypeCount;
    // Stands in for a path id nothing defines: its kind is not 11, so a mover simply stays put.
    private static GameObject noPath;

    /**
     * Kind-1 records in file order; the array doubles when full.
     */
    private static GameObject[] segments = new GameObject[8];
    // The objective totals that the records before each segment added (bonusTargets, coinTargets,
    // defendTargets, activeCount, kind36Or40Count). A continue from the checkpoint takes off those
    // of the segments it skips, as its kill counts start again there too.
    private static int[][] totalsBefore = new int[8][];
    private static int segmentCount;
    private static int segmentIndex;
    // Per child of the running segment: started yet, and when it starts (a clock value or a rule).
    private static boolean[] segmentStarted = new boolean[0];
    /**
     * segmentStart[i] is a clock value >= 0, or START_RELEASED or START_WITH_OWNER.
     */
    private static int[] segmentStart = new int[0];
    /**
     * Waits until something else sets the enemy's state.
     */
    private static final int START_RELEASED = -1;
    /**
     * Started by its owner's startObject.
     */
    private static final int START_WITH_OWNER = -2;
    // Frames the running segment has been cleared for (its s0 delay counts against this).
    private static int clearTimer;
    private static boolean levelEnding;
    /**
     * Frames left between the last segment clearing and screen 16.
     */
    private static int endTimer;

    // The live objects: each gets update() once a frame and is drawn by its layer.
    private static GameObject[] entities = new GameObject[64];
    private static int entityCount;
    // While updateWorld walks the list a removal only blanks the slot; the walk packs it after,
    // so no object is skipped because the one before it went away.
    private static boolean walking;

    // Pickups on screen, for the magnet.
    static GameObject[] powerups = new GameObject[16];
    static int powerupCount;

    // 50 bullets of 7 ints: shooter kind (-1 = free slot; 1 player, 5 player with power-up 4,
    // 2 enemy), x, y (fx), vx, vy (fx per frame), shot type id, age in frames.
    static int[] bullets = new int[350];

    /**
     * Set at the end of loadLevel. Paint draws the world, and tick updates it, only while this is
     * set.
     */
    private static boolean worldReady;
    // Pause -> restart drops the level; the next frame of play reads it again from the start.
    private static boolean reloadPending;
    private static boolean tilesReady;
    /**
     * TileScroller.init runs once per run.
     */
    private static boolean tileFrameMade;
    // Background scroll: the distance flown (fx) and the map y the level started at (px).
    private static int scrollPos;
    private static int scrollStart;
    /**
     * Frames played in this level. The fire double press, pickup pairs and spark spacing are all
     * timed against it.
     */
    private static int frameCount;

    // ---- play state the objects read

    // Speed throttle: up raises it to 10, down lowers it to -10, letting go brings it back to 0.
    static int throttle;
    // Ground scroll speeds of the running segment (fx/frame): [0] normal, [1] [2] faster,
    // [3] [4] slower; baseSpeed is the one the throttle picked.
    static int[] speedLevels = new int[5];
    static int baseSpeed;
    // Set by the player's update while up (upHeld) or down (downHeld) is held; cleared
    // here once the key is let go, so the throttle only decays after a release.
    static boolean upHeld;
    static boolean downHeld;
    // Fire key held (manual fire when auto-fire is off).
    static boolean fireHeld;
    // While the vertical beam (item 2) runs: the ship doesn't fire and the lock-on beams idle.
    static boolean verticalBeamActive;
    // The capture beam waits after a plain capture before it takes the next enemy.
    static boolean captureLocked;
    // 1 while the level is ending: popups go away.
    static int clearingPopups;
    // Damage (1/256 health) an enemy does to the player on contact, and a thrown enemy to others.
    static int contactDamage = 10 << 8;
    static int throwDamage = 100;
    // Fixed hitboxes of dashers (kind 36) and mines (kind 40).
    static GameObject homingHitbox;
    static GameObject mineHitbox;
    // HUD strips; the player ticks them and draws them over itself.
    static StatusBar topBar;
    static StatusBar bottomBar;
    // Frames the HUD health bar still flashes after damage.
    static int damageFlash;
    /**
     * Frames the white blast flash still shows; flashScreen sets 2.
     */
    private static int flashTimer;
    // Sheet-15 portrait frame of each dialog speaker (kind 30 attributes[1]); frames 4..9 also
    // get image 256..261 below them.
    static int[] portraitFrames = {4, 5, 6, 7, 8, 9, 0, 1};

    // Upgrades from the shop's slots (setUpPlayer): the capture beam converts, regeneration.
    static boolean captureConverts;
    static boolean regenEnabled;
    /**
     * The amount regeneration restores, in 1/256 health.
     */
    static int regenAmount;
    // Never 0: the player's update takes phase modulo this.
    static int regenInterval = 1;
    // Slot 3: power-up timers skip one tick in every this many frames (0 = never).
    private static int powerupStretch;

    // Fire-key edges, for using queued items.
    private static boolean fireWasDown;
    /**
     * -100, so the first press is never taken as a double press.
     */
    private static int lastFirePress = -100;
    // Set while the player plays its hit blink (state 4), so it gets its flight look back after.
    private static boolean playerRecovering;
    /**
     * -100, so the first hit always throws sparks.
     */
    private static int lastHitEffect = -100;
    // The last pickup collected, for the pair bonus.
    private static int lastPickupType = -1;
    private static int lastPickupFrame;
    private static int pickupPairs;

    // ---- objective counters (the summary and the medals read them)

    // Totals, counted while the level loads (GameObject's constructor and load add to them).
    static int bonusTargets;
    static int coinTargets;
    static int defendTargets;
    static int activeCount;
    static int carrierCount;
    static int kind27Count;
    static int kind31Count;
    static int kind36Or40Count;
    // What the player did.
    static int bonusKills;
    static int coinKills;
    static int defendKills;
    static int activeKills;
    static int flagKills;
    static int rescueKills;
    static int shotKills;
    static int timeHits;
    static int convertedCount;
    static int hitsTaken;
    static int livesLost;
    // Requests for the every-third drop (type 24).
    static int dropRequests;

    private static final java.util.Random random = new java.util.Random();

    // sin of 0..90 degrees times 65536: a shot speed in px/frame times this, shifted right by 8,
    // is a velocity in fx/frame.
    private static final int[] SINE = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
            11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
            22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
            32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
            50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
            56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
            61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
            65536
    };

    // Shop slots (ownedTiers index) and what each tier gives.
    private static final int SLOT_ARMOUR = 0;
    private static final int SLOT_REPAIR = 1;
    private static final int SLOT_CAPTURE = 2;
    private static final int SLOT_MAGNET = 3;
    /**
     * Indexed by ownedTiers value, 0 = nothing owned. Each tier's amount pairs with the interval
     * at the same index: tier 3 gives 256 (one point) at interval 20.
     */
    private static final int[] REGEN_AMOUNTS = {0, 128, 192, 256};
    private static final int[] REGEN_INTERVALS = {1, 30, 25, 20};
    private static final int[] THROW_DAMAGE = {100, 100, 200, 400};
    /**
     * Stretch 2 skips every second frame, so timers last twice as long; 4 skips one frame in four,
     * so they last a third longer.
     */
    private static final int[] STRETCH = {0, 4, 3, 2};

    // ---- loading a level

    static boolean worldLoaded() {
        return worldReady;
    }

    /**
     * Reads level resource 70 + level (records until the end: types, paths, the player, segments
     * and their objects), applies the upgrades, and sets the level up to play from its first
     * segment, or from the boss checkpoint when a continue finds one saved.
     */
    static void loadLevel(int level) {
        // Read before clearLevel and resetCounters, as the continue decides both the counters and
        // the start.
        boolean continued = continuesUsed > 0;
        clearLevel();
        resetCounters(continued);
        try {
            DataReader reader = new DataReader(70 + level);
            // The records run to the end of the data, where read() throws.
            try {
                while (true) {
                    // Every record starts with its kind byte.
                    readRecord(reader, reader.read());
                }
            } catch (IOException end) {
            }
            reader.close();
        } catch (IOException e) {
        }
        // Closes the last segment, as no kind-1 record follows it.
        finishSegment();
        loadingSegment = null;
        // Boxes centred on the object: 12 x 12 from (-6, -6) and 16 x 16 from (-8, -8).
        homingHitbox = makeBox(-6, -6, 12, 12);
        mineHitbox = makeBox(-8, -8, 16, 16);
        // After the records, as the upgrades add to the health and magnet values the player record
        // loaded.
        setUpPlayer();
        int first = 0;
        if (continued && savedHealth[level] > 0) {
            // A checkpoint never gives more than full health (shorts[1], armour included).
            player.shorts[0] = (short) Math.min(savedHealth[level], player.shorts[1]);
            first = checkpointSegment();
            // With 7 bonus targets in the level, 5 of them before the checkpoint segment, 2 remain
            // to count.
            int[] skipped = totalsBefore[first];
            bonusTargets -= skipped[0];
            coinTargets -= skipped[1];
            defendTargets -= skipped[2];
            activeCount -= skipped[3];
            kind36Or40Count -= skipped[4];
        } else {
            // A fresh start forgets an old checkpoint, so it can't send a later start to the boss.
            savedHealth[level] = 0;
        }
        topBar = new StatusBar(true);
        bottomBar = new StatusBar(false);
        loadBackground();
        beginSegment(first);
        // Set last, so paint and tick see the level only when it is complete.
        worldReady = true;
    }

    private static void readRecord(DataReader reader, int kind) {
        GameObject object = new GameObject(kind);
        switch (kind) {
            case 4:
            case 7:
            case 9:
            case 14:
                object.load(reader);
                // A record with an id outside 0..255 is read but nothing can refer to it.
                if (object.id >= 0 && object.id < types.length) {
                    types[object.id] = object;
                    if (kind == 9) {
                        if (pickupTypeCount == pickupTypes.length) {
                            pickupTypes = grow(pickupTypes, pickupTypeCount << 1);
                        }
                        pickupTypes[pickupTypeCount++] = object;
                    }
                }
                break;
            case 11:
                object.load(reader);
                if (object.id >= 0 && object.id < paths.length) {
                    paths[object.id] = object;
                }
                break;
            case 3:
                // Set first: the ship's beams and magnet get it as their owner while it loads.
                player = object;
                object.load(reader);
                break;
            case 1:
                // A kind-1 record opens a new segment, and the one before gets its count.
                finishSegment();
                object.load(reader);
                // The totals are taken here, before this segment's children load and add to them.
                addSegment(object);
                loadingSegment = object;
                loadedCount = 0;
                break;
            default:
                // Groups and enemies register their members straight into the array, so it gets
                // room for the largest group a record can hold before the load, not after.
                if (loadingSegment.children.length - loadedCount < 256) {
                    // Example: 300 slots with 100 used leaves only 200 free, so the array grows to
                    // 612.
                    loadingSegment.children = grow(loadingSegment.children, loadedCount + 512);
                }
                // Placed before its load, so the members a group registers come after it.
                loadingSegment.children[loadedCount++] = object;
                object.load(reader);
                break;
        }
    }

    private static void finishSegment() {
        if (loadingSegment != null) {
            // shorts[7] is how many children belong to the segment; the rest of the array is spare
            // room.
            loadingSegment.shorts[7] = (short) loadedCount;
        }
    }

    private static void addSegment(GameObject segment) {
        if (segmentCount == segments.length) {
            segments = grow(segments, segmentCount << 1);
            // totalsBefore grows with segments, so both keep one entry per segment.
            int[][] totals = new int[segmentCount << 1][];
            System.arraycopy(totalsBefore, 0, totals, 0, segmentCount);
            totalsBefore = totals;
        }
        totalsBefore[segmentCount] = new int[] {bonusTargets, coinTargets, defendTargets, activeCount, kind36Or40Count};
        segments[segmentCount++] = segment;
    }

    // The first segment flagged as a checkpoint (a0 bit 0), else the first one holding the boss.
    private static int checkpointSegment() {
        for (int i = 0; i < segmentCount; i++) {
            if ((segments[i].attributes[0] & 1) != 0) {
                return i;
            }
        }
        for (int i = 0; i < segmentCount; i++) {
            GameObject segment = segments[i];
            for (int c = 0; c < segment.shorts[7]; c++) {
                // Kind 41 is the boss.
                if (segment.children[c].kind == 41) {
                    return i;
                }
            }
        }
        // With no checkpoint and no boss, the continue starts at the beginning and nothing is
        // taken off the totals.
        return 0;
    }

    private static GameObject makeBox(int x, int y, int width, int height) {
        // Kind 2 is a box: attributes[1..4] hold x, y, width and height. Width and height are read
        // back as 0..255.
        GameObject box = new GameObject(2);
        box.attributes[1] = (byte) x;
        box.attributes[2] = (byte) y;
        box.attributes[3] = (byte) width;
        box.attributes[4] = (byte) height;
        return box;
    }

    /**
     * The ship starts flying, gets the shop's upgrades and the equipment every level has: the
     * capture beam and the two side cannons that power-up 8 brings up.
     */
    private static void setUpPlayer() {
        // State 1 is normal flight, the only state damagePlayer and useItem act in.
        player.state = 1;
        player.phase = 0;
        int armour = ownedTiers[SLOT_ARMOUR];
        int repair = ownedTiers[SLOT_REPAIR];
        int capture = ownedTiers[SLOT_CAPTURE];
        int magnet = ownedTiers[SLOT_MAGNET];
        // Health is a short in 1/256 points, so 127 points is the most it holds. Repairs and
        // regeneration add before they cap at full health, so the figures keep full health at the
        // top tier (88 + 9 points) plus the largest repair (30) or regeneration step (1) within it.
        player.shorts[1] += armour * 3 << 8;
        player.shorts[0] = player.shorts[1];
        // The shift comes after the subtraction: 10, 8, 6 and 4 points for tiers 0 to 3.
        contactDamage = 10 - 2 * armour << 8;
        regenEnabled = repair > 0;
        regenAmount = REGEN_AMOUNTS[repair];
        regenInterval = REGEN_INTERVALS[repair];
        captureConverts = capture > 0;
        throwDamage = THROW_DAMAGE[capture];
        // Adds 15 per magnet tier to the player's shorts[2], 45 at tier 3.
        player.shorts[2] += 15 * magnet;
        powerupStretch = STRETCH[magnet];
        GameObject beam = new GameObject(39);
        beam.owner = player;
        // Layer 2, drawn over ground objects and enemies.
        beam.blinkTimer = 2;
        addEntity(beam);
        for (int side = 0; side < 2; side++) {
            // Parked below the screen until power-up 8 calls them up beside the ship.
            GameObject cannon = new GameObject(100);
            cannon.attributes[0] = (byte) side;
            cannon.owner = player;
            addEntity(cannon);
        }
    }

    /**
     * The tile background: the map (resource 27) is shared by every level and repeats, so the
     * view starts at the row its first byte names and then flies up through it.
     */
    private static void loadBackground() {
        if (!tilesReady) {
            if (!tileFrameMade) {
                // init runs once per run, before any tiles or map load.
                TileScroller.init();
                tileFrameMade = true;
            }
            TileScroller.loadTiles(0, 0);
            int startRow = TileScroller.loadMap(0);
            // loadMap leaves the map empty when it fails, and an empty map can't be drawn.
            tilesReady = TileScroller.mapPixelHeight > 0;
            // The ring buffer starts with the rows at scrollY, and at least 11 rows (330 px) of
            // map stay below the start.
            scrollStart = Math.max(0, Math.min(startRow * 30, TileScroller.mapPixelHeight - 330));
        }
        scrollPos = 0;
        if (tilesReady) {
            // Every level starts the view at the same map row, scrollStart.
            TileScroller.scrollY = scrollStart;
            TileScroller.needsReset = true;
            TileScroller.scrollView();
        }
    }

    // Everything of the last level goes; settings and progress stay.
    private static void clearLevel() {
        // resetEntities drops the player too.
        resetEntities();
        resetPowerups();
        resetPathTypes();
        clearSegments();
        reloadPending = false;
        levelEnding = false;
        clearingPopups = 0;
        throttle = 0;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        verticalBeamActive = false;
        captureLocked = false;
        damageFlash = 0;
        flashTimer = 0;
        frameCount = 0;
        // true, so a fire key held over from the menu isn't taken as a new press.
        fireWasDown = true;
        playerRecovering = false;
        lastPickupType = -1;
        pickupPairs = 0;
        // GameObject keeps some level state in statics: the spare beams of the old ship, the open
        // dialog and its cached text.
        GameObject.cannonLeft = null;
        GameObject.cannonRight = null;
        GameObject.activeDialog = null;
        GameObject.textLines = null;
        GameObject.messageText = null;
    }

    private static void resetCounters(boolean continued) {
        bonusTargets = 0;
        coinTargets = 0;
        defendTargets = 0;
        activeCount = 0;
        carrierCount = 0;
        kind27Count = 0;
        kind31Count = 0;
        kind36Or40Count = 0;
        bonusKills = 0;
        coinKills = 0;
        defendKills = 0;
        activeKills = 0;
        flagKills = 0;
        rescueKills = 0;
        shotKills = 0;
        timeHits = 0;
        convertedCount = 0;
        hitsTaken = 0;
        dropRequests = 0;
        // A continue plays the same level on: a life lost before it still counts.
        if (!continued) {
            livesLost = 0;
        }
    }

    // ---- tearing down

    static void resetEntities() {
        for (int i = 0; i < entityCount; i++) {
            entities[i] = null;
        }
        entityCount = 0;
        for (int b = 0; b < bullets.length; b += 7) {
            // -1 frees every bullet slot.
            bullets[b] = -1;
        }
        player = null;
    }

    static void resetPowerups() {
        for (int i = 0; i < powerupCount; i++) {
            powerups[i] = null;
        }
        powerupCount = 0;
        // The running power-ups are the timers in the pickup types.
        for (int i = 0; i < pickupTypeCount; i++) {
            pickupTypes[i].shorts[2] = 0;
            pickupTypes[i].attributes[11] = 0;
        }
        GameObject.queuedItemCount = 0;
    }

    /**
     * Drops the level's path and type tables (both are read from the level file).
     */
    static void resetPathTypes() {
        for (int i = 0; i < types.length; i++) {
            types[i] = null;
            paths[i] = null;
        }
        for (int i = 0; i < pickupTypeCount; i++) {
            pickupTypes[i] = null;
        }
        pickupTypeCount = 0;
        playerGun = null;
    }

    /**
     * Drops the segments. Pause -> restart calls this with the other resets and then starts the
     * level without loading it, so the level is read again on its first frame of play.
     */
    static void resetLevelSegments() {
        clearSegments();
        // Only when a level was loaded: with no world, there is nothing to read again.
        reloadPending = worldReady;
    }

    private static void clearSegments() {
        for (int i = 0; i < segmentCount; i++) {
            segments[i] = null;
        }
        segmentCount = 0;
        segmentIndex = 0;
        currentSegment = null;
        loadingSegment = null;
        loadedCount = 0;
        // Empty arrays rather than null, so loops over them simply do nothing.
        segmentStarted = new boolean[0];
        segmentStart = new int[0];
    }

    /**
     * Leaves the level (quit to the main menu). releaseTiles also frees the background's tiles
     * and map; without it they stay for the next level.
     */
    static void resetWorld(boolean releaseTiles) {
        clearLevel();
        worldReady = false;
        if (releaseTiles) {
            TileScroller.unloadTiles();
            TileScroller.clearTileData();
            tilesReady = false;
        }
    }

    // ---- segments

    /**
     * Makes segment index the running one: its clock starts at 0, each child gets its start
     * rule (startRule), and the scroll speeds are its own.
     */
    private static void beginSegment(int index) {
        GameObject old = currentSegment;
        if (old != null) {
            // Pickups and dialogs of the old segment still waiting for its clock would read the
            // new one's, so they go, and so do its overlays and decorations.
            for (int i = 0; i < segmentStarted.length; i++) {
                // segmentStarted still belongs to the old segment here, so its indices match
                // old.children.
                GameObject child = old.children[i];
                if (segmentStarted[i] && (child.kind == 33 || child.kind == 37
                        || child.state == 0 && (child.kind == 10 || child.kind == 30))) {
                    removeEntity(child);
                }
            }
        }
        segmentIndex = index;
        GameObject segment = segments[index];
        currentSegment = segment;
        // The new segment's clock starts at 0.
        segment.phase = 0;
        int count = segment.shorts[7];
        // Fresh arrays: nothing of the new segment has started yet.
        segmentStarted = new boolean[count];
        segmentStart = new int[count];
        for (int i = 0; i < count; i++) {
            segmentStart[i] = startRule(segment.children[i]);
            // The vertical beam scans every child of the segment, started or not.
            giveBox(segment.children[i]);
        }
        for (int i = 0; i < speedLevels.length; i++) {
            // The segment's shorts[2..6] are its five scroll speeds.
            speedLevels[i] = segment.shorts[2 + i];
        }
        // The throttle starts at the normal speed.
        baseSpeed = speedLevels[0];
        clearTimer = 0;
    }

    private static int startRule(GameObject object) {
        switch (object.kind) {
            case 8:
                // Bit 1 (value 2) of attributes[3]: the enemy waits to be released.
                if ((object.attributes[3] & 2) != 0) {
                    return START_RELEASED;
                }
                if (object.owner == null) {
                    // Its own delay shorts[10]; a negative delay counts as 0.
                    return Math.max(0, object.shorts[10]);
                }
                if (object.owner.kind == 6) {
                    // A group member starts at the group's start plus its own delay: a group at
                    // 100 and a delay of 20 give 120.
                    return Math.max(0, object.owner.shorts[0] + object.shorts[10]);
                }
                return START_WITH_OWNER;
            case 6:
                return Math.max(0, object.shorts[0]);
            default:
                return 0;
        }
    }

    // Starts the running segment's children whose time has come.
    private static void startDueObjects() {
        GameObject segment = currentSegment;
        int clock = segment.phase;
        for (int i = 0; i < segmentStarted.length; i++) {
            if (segmentStarted[i]) {
                continue;
            }
            GameObject object = segment.children[i];
            int rule = segmentStart[i];
            // An enemy someone else set going (a scroll section releases its waiting enemies by
            // setting state 1; a blast may destroy one still waiting) joins the world now.
            if (object.kind == 8 && object.state != 0 && rule != START_WITH_OWNER) {
                startObject(i, object);
            } else if (rule >= 0 && clock >= rule) {
                startObject(i, object);
            }
        }
    }

    private static void startObject(int index, GameObject object) {
        // Marked first, so a part reached again through its carrier is not started twice.
        segmentStarted[index] = true;
        switch (object.kind) {
            case 8:
                // State 1 here means a scroll section released it; 2 or 3 that a blast or beam
                // destroyed it before its time, and then it only plays its death out.
                if (object.state == 0 || object.state == 1) {
                    object.init();
                }
                prepareHoming(object);
                if (object.attributes[7] == -1) {
                    // A homing enemy falls for its first 16 frames before it turns; then it is
                    // pulled toward the ship at its own speed.
                    object.shorts[3] = 0;
                    object.shorts[4] = object.shorts[16];
                    object.shorts[5] = object.shorts[16];
                }
                addEntity(object);
                // Parts start with the enemy that carries them.
                if (object.children != null) {
                    for (int c = 0; c < object.children.length; c++) {
                        GameObject part = object.children[c];
                        int at = segmentIndexOf(part);
                        // Only parts that are children of the running segment; others have no slot
                        // here.
                        if (at >= 0 && !segmentStarted[at]) {
                            startObject(at, part);
                        }
                    }
                }
                break;
            case 24:
            case 32:
                // A scroll section starts with nothing scrolled.
                object.state = 1;
                object.ints[0] = 0;
                if (object.children != null) {
                    for (int c = 0; c < object.children.length; c++) {
                        object.children[c].owner = object;
                    }
                }
                addEntity(object);
                break;
            default:
                addEntity(object);
                break;
        }
    }

    private static int segmentIndexOf(GameObject object) {
        for (int i = 0; i < segmentStarted.length; i++) {
            if (currentSegment.children[i] == object) {
                return i;
            }
        }
        return -1;
    }

    // The homing move (move mode -1) turns sideways by shorts[9] over shorts[6], which no record
    // loads (startObject gives it its pull): a gentle turn, so within 80 px it drifts round.
    private static void prepareHoming(GameObject enemy) {
        // shorts[6] 0 means nothing has set the turn yet. It runs every frame as well, so the
        // values hold after init too.
        if (enemy.attributes[7] == -1 && enemy.shorts[6] == 0) {
            enemy.shorts[9] = 1;
            enemy.shorts[6] = 512;
        }
    }

    /**
     * A segment is cleared when every enemy, dasher, mine and boss of it is gone, its scroll
     * sections have passed and its dialogs have been shown.
     */
    private static boolean segmentCleared() {
        GameObject segment = currentSegment;
        for (int i = 0; i < segmentStarted.length; i++) {
            GameObject child = segment.children[i];
            switch (child.kind) {
                case 8:
                case 24:
                case 30:
                case 32:
                case 36:
                case 40:
                case 41:
                    // State 3 means gone for all these kinds. A child not started yet (state 0)
                    // keeps the segment going.
                    if (child.state != 3) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    // Hands over to the next segment or ends the level.
    private static void advanceSegments() {
        // States 1, 4 and 6: flying, hit blink and blast.
        boolean alive = player.state == 1 || player.state == 4 || player.state == 6;
        if (levelEnding) {
            if (!alive) {
                // Dying in the last moments: the death screen comes instead.
                levelEnding = false;
                clearingPopups = 0;
            } else if (--endTimer <= 0) {
                levelEnding = false;
                // The level is done: its checkpoint is of no more use.
                savedHealth[levelIndex] = 0;
                changeScreen(16, false);
            }
            return;
        }
        GameObject next = segmentIndex + 1 < segmentCount ? segments[segmentIndex + 1] : null;
        // A next segment with shorts[1] > 0 starts on the clock once phase reaches it, cleared or
        // not.
        if (next != null && next.shorts[1] > 0) {
            if (currentSegment.phase >= next.shorts[1]) {
                beginSegment(segmentIndex + 1);
            }
            return;
        }
        if (!segmentCleared()) {
            clearTimer = 0;
            return;
        }
        // shorts[0] is a delay after clearing: with 30, the next segment starts on the 31st
        // cleared frame.
        if (clearTimer++ < currentSegment.shorts[0]) {
            return;
        }
        if (next != null) {
            beginSegment(segmentIndex + 1);
        } else if (alive) {
            levelEnding = true;
            clearingPopups = 1;
            // 40 frames before screen 16.
            endTimer = 40;
        }
    }

    // ---- one frame of play

    /**
     * One frame: input, the segment's schedule, the player, every live object, the bullets, the
     * power-up timers, the background, and the segment clock.
     */
    static void updateWorld() {
        // Pause -> restart: the level is read here, inside the frame of play.
        if (reloadPending) {
            reloadPending = false;
            loadLevel(levelIndex);
        }
        if (!worldReady || player == null || currentSegment == null) {
            return;
        }
        frameCount++;
        readPlayKeys();
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (damageFlash > 0) {
            damageFlash--;
        }
        startDueObjects();
        player.update();
        // The hit blink (state 4) is over: back to sequence 0, unless the ship has gone on to
        // another state.
        if (playerRecovering && player.state != 4) {
            playerRecovering = false;
            if (player.state == 1) {
                player.startAnimation(0);
            }
        }
        walking = true;
        // Counted once: objects added during the walk wait for the next frame.
        int count = entityCount;
        for (int i = 0; i < count; i++) {
            GameObject object = entities[i];
            if (object == null) {
                continue;
            }
            int scrolled = 0;
            if (object.kind == 24 || object.kind == 32) {
                scrolled = object.ints[0];
            } else if (object.kind == 8) {
                prepareHoming(object);
            }
            object.update();
            if (object.kind == 24 || object.kind == 32) {
                carryDecals(object, object.ints[0] - scrolled);
            }
            if (isFinished(object)) {
                removeEntity(object);
                removePowerup(object);
            }
        }
        walking = false;
        packEntities();
        moveBullets();
        tickPowerups();
        scrollBackground();
        // The clock moves on after the updates, so a child due at 0 starts on the first frame.
        currentSegment.phase++;
        advanceSegments();
    }

    private static void readPlayKeys() {
        // The throttle flags stay set while their key is held, so it only decays after a release.
        if (!Input.isKeyDown(513)) {
            upHeld = false;
        }
        if (!Input.isKeyDown(32770)) {
            downHeld = false;
        }
        boolean fireDown = Input.isKeyDown(16);
        fireHeld = fireDown;
        // Queued items go off with the fire key: any new press with auto-fire (the key is free
        // then), a double press without it (a single press just shoots).
        if (fireDown && !fireWasDown) {
            // A second press within 8 frames of the first.
            if (autoFire || frameCount - lastFirePress <= 8) {
                useItem();
                // -100, so a third press isn't taken as another double press.
                lastFirePress = -100;
            } else {
                lastFirePress = frameCount;
            }
        }
        fireWasDown = fireDown;
    }

    // A scroll section moves its decals by what it scrolled this frame.
    private static void carryDecals(GameObject section, int step) {
        if (step == 0 || section.children == null) {
            return;
        }
        for (int c = 0; c < section.children.length; c++) {
            section.children[c].posY += step;
        }
    }

    // Objects whose state 3 means "gone"; for beams (kind 19) it is a working state.
    private static boolean isFinished(GameObject object) {
        switch (object.kind) {
            case 8:
            case 10:
            case 24:
            case 27:
            case 30:
            case 31:
            case 32:
            case 36:
            case 40:
            case 41:
            case 105:
                return object.state == 3;
            case 6:
                // A group stays while any member is still to come or alive.
                for (int c = 0; object.children != null && c < object.children.length; c++) {
                    if (object.children[c] != null && object.children[c].state != 3) {
                        return false;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private static void packEntities() {
        int kept = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                // Order is kept, so the drawing order within a layer stays the same.
                entities[kept++] = entities[i];
            }
        }
        for (int i = kept; i < entityCount; i++) {
            entities[i] = null;
        }
        entityCount = kept;
    }

    private static void scrollBackground() {
        // scrollPos is in fx, 256 to the pixel: a speed of 384 moves 1.5 px a frame.
        scrollPos += baseSpeed;
        if (tilesReady) {
            // Flying up: the map moves down the screen, so the view's map y falls. The map repeats,
            // so it may go below 0.
            TileScroller.scrollY = scrollStart - (scrollPos >> 8);
            TileScroller.scrollView();
        }
    }

    // Running power-ups count down; a power-up whose time is up loses its level too.
    private static void tickPowerups() {
        // With a stretch of 4, every frame where frameCount % 4 == 0 is skipped.
        if (powerupStretch > 0 && frameCount % powerupStretch == 0) {
            return;
        }
        for (int i = 0; i < pickupTypeCount; i++) {
            GameObject type = pickupTypes[i];
            // Only running timers count down; the level is cleared on the frame the timer reaches
            // 0.
            if (type.shorts[2] > 0 && --type.shorts[2] == 0) {
                type.attributes[11] = 0;
            }
        }
    }

    // ---- drawing

    /**
     * The background, then the objects by layer (blinkTimer: 1 ground, 0 the rest, 2 beams and
     * bosses, 3 dialogs and popups), the bullets under layer 2, the player (which draws the HUD)
     * over layer 2, and the blast flash on top.
     */
    static void drawWorld(DrawContext ctx) {
        if (tilesReady) {
            TileScroller.fillBackground(ctx);
        } else {
            ctx.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
            ctx.setColor(0);
            ctx.fillRect(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
        }
        ctx.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
        SpriteSheet.setTarget(ctx);
        FrameFactory.target = ctx;
        drawLayer(ctx, 1);
        drawLayer(ctx, 0);
        drawBullets();
        drawLayer(ctx, 2);
        if (player != null) {
            player.draw(ctx);
        }
        drawLayer(ctx, 3);
        if (flashTimer > 0) {
            setColorClip(ctx, 0x90FFFFFF, 0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
        }
    }

    private static void drawLayer(DrawContext ctx, int layer) {
        for (int i = 0; i < entityCount; i++) {
            GameObject object = entities[i];
            // drawWorld draws the player itself, between layers 2 and 3.
            if (object == null || object == player) {
                continue;
            }
            int objectLayer = object.blinkTimer;
            // A layer outside 0..3 draws with layer 0.
            if (objectLayer < 0 || objectLayer > 3) {
                objectLayer = 0;
            }
            if (objectLayer == layer) {
                object.draw(ctx);
            }
        }
    }

    // A bullet is its shot type's frame (a5), alternating with a6 when that is set.
    private static void drawBullets() {
        for (int b = 0; b < bullets.length; b += 7) {
            if (bullets[b] == -1) {
                continue;
            }
            GameObject type = getEntityType(bullets[b + 5]);
            if (type == null || spriteSheets[type.sheetIndex] == null) {
                continue;
            }
            int frame = type.attributes[5] & 0xff;
            // Bit 1 of the age flips every 2 frames: ages 0 and 1 show a5, ages 2 and 3 show a6.
            if (type.attributes[6] != -1 && (bullets[b + 6] & 2) != 0) {
                frame = type.attributes[6] & 0xff;
            }
            // Positions are fx; >> 8 gives px.
            spriteSheets[type.sheetIndex].drawFrame(frame, bullets[b + 1] >> 8, bullets[b + 2] >> 8, 0);
        }
    }

    // ---- the live list

    static void addEntity(GameObject object) {
        // Adding an object twice does nothing.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == object) {
                return;
            }
        }
        if (entityCount == entities.length) {
            // The array doubles when full.
            entities = grow(entities, entityCount << 1);
        }
        entities[entityCount++] = object;
        giveBox(object);
    }

    /**
     * Dashers and mines keep their hitbox in fixed records, but the vertical beam (kind 42) reads
     * every hittable object's box from its own attributes[1..4]; a dasher's array holds only its
     * blink value and a mine has none. They get the array with their box, a dasher keeping its
     * attributes[0].
     */
    private static void giveBox(GameObject object) {
        GameObject box = object.kind == 36 ? homingHitbox : object.kind == 40 ? mineHitbox : null;
        // Nothing happens for kinds other than 36 and 40, or when the object already has 5
        // attributes.
        if (box == null || object.attributes != null && object.attributes.length >= 5) {
            return;
        }
        byte[] attributes = new byte[5];
        if (object.attributes != null && object.attributes.length > 0) {
            attributes[0] = object.attributes[0];
        }
        for (int i = 1; i < 5; i++) {
            attributes[i] = box.attributes[i];
        }
        object.attributes = attributes;
    }

    static void removeEntity(GameObject object) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == object) {
                if (walking) {
                    entities[i] = null;
                } else {
                    System.arraycopy(entities, i + 1, entities, i, entityCount - i - 1);
                    entities[--entityCount] = null;
                }
                return;
            }
        }
    }

    static void addPowerup(GameObject pickup) {
        for (int i = 0; i < powerupCount; i++) {
            if (powerups[i] == pickup) {
                return;
            }
        }
        if (powerupCount == powerups.length) {
            powerups = grow(powerups, powerupCount << 1);
        }
        powerups[powerupCount++] = pickup;
    }

    static void removePowerup(GameObject pickup) {
        for (int i = 0; i < powerupCount; i++) {
            if (powerups[i] == pickup) {
                System.arraycopy(powerups, i + 1, powerups, i, powerupCount - i - 1);
                powerups[--powerupCount] = null;
                return;
            }
        }
    }

    private static GameObject[] grow(GameObject[] array, int size) {
        GameObject[] grown = new GameObject[size];
        // size must be at least array.length.
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    // ---- tables

    static GameObject getEntityType(int id) {
        return id >= 0 && id < types.length ? types[id] : null;
    }

    static GameObject getPathType(int id) {
        GameObject path = id >= 0 && id < paths.length ? paths[id] : null;
        if (path == null) {
            if (noPath == null) {
                // Made once and shared by every missing path; its kind is 0.
                noPath = new GameObject(0);
            }
            return noPath;
        }
        return path;
    }

    // ---- bullets

    static void addProjectile(int shooterKind, int shotType, int x, int y, int vx, int vy) {
        // The first free slot from the start is used.
        for (int b = 0; b < bullets.length; b += 7) {
            if (bullets[b] == -1) {
                bullets[b] = shooterKind;
                bullets[b + 1] = x;
                bullets[b + 2] = y;
                bullets[b + 3] = vx;
                bullets[b + 4] = vy;
                bullets[b + 5] = shotType;
                bullets[b + 6] = 0;
                return;
            }
        }
        // All 50 in flight: the shot is lost.
    }

    static void removeBullet(int index) {
        bullets[index] = -1;
    }

    private static final int[] bulletRect = new int[4];
    private static final int[] targetRect = new int[4];

    private static void moveBullets() {
        for (int b = 0; b < bullets.length; b += 7) {
            int shooter = bullets[b];
            if (shooter == -1) {
                continue;
            }
            // Velocity is in fx per frame: vx 512 moves 2 px.
            bullets[b + 1] += bullets[b + 3];
            bullets[b + 2] += bullets[b + 4];
            bullets[b + 6]++;
            int x = bullets[b + 1] >> 8;
            int y = bullets[b + 2] >> 8;
            GameObject type = getEntityType(bullets[b + 5]);
            // An unknown shot type, or a bullet more than 16 px past any edge, frees the slot.
            if (type == null || x < -16 || x > GameListener.SCREEN_WIDTH + 16 || y < -16
                    || y > GameListener.SCREEN_HEIGHT + 16) {
                bullets[b] = -1;
                continue;
            }
            // bulletRect is read by the hit tests below.
            boxRect(x, y, type, bulletRect);
            if (shooter == 2) {
                // Shooter 2 hits only the player; 1 and 5 hit only enemies.
                bulletAtPlayer(b, type);
            } else {
                bulletAtEnemies(b, type, shooter);
            }
        }
    }

    private static void bulletAtPlayer(int b, GameObject type) {
        if (player.state != 1 && player.state != 4 && player.state != 6) {
            return;
        }
        int px = player.posX >> 8;
        int py = player.posY >> 8;
        // The front arc of power-up 7 spans the upper half of the ship, 12 px wider all round:
        // shots coming down into it stop there.
        if (hasPowerup(7) && bullets[b + 4] > 0) {
            int left = px + player.attributes[1] - 12;
            int top = py + player.attributes[2] - 12;
            int width = (player.attributes[3] & 0xff) + 24;
            int height = (player.attributes[4] & 0xff) / 2 + 12;
            if (rectsOverlap(bulletRect[0], bulletRect[1], bulletRect[2], bulletRect[3], left, top, width, height)) {
                bullets[b] = -1;
                spawnSmallExplosion(bullets[b + 1], bullets[b + 2]);
                return;
            }
        }
        boxRect(px, py, player, targetRect);
        if (!rectsOverlap(bulletRect[0], bulletRect[1], bulletRect[2], bulletRect[3], targetRect[0], targetRect[1],
                targetRect[2], targetRect[3])) {
            return;
        }
        bullets[b] = -1;
        // a8 is in points; << 8 makes it 1/256 health.
        int damage = (type.attributes[8] & 0xff) << 8;
        int before = player.shorts[0];
        damagePlayer(damage);
        // Only a hit that took health counts: the shield, blink or blast leave it unchanged.
        if (player.shorts[0] != before) {
            showDamage(damage);
            registerHit();
        }
    }

    private static void bulletAtEnemies(int b, GameObject type, int shooter) {
        // Enemies take a8 as it is, not shifted.
        int damage = type.attributes[8] & 0xff;
        for (int i = 0; i < entityCount; i++) {
            GameObject target = entities[i];
            if (target == null || !isShootable(target) || !bulletHits(target)) {
                continue;
            }
            // One target per bullet: the first hit in list order.
            target.hit(damage, false);
            // Power-up 4's shots and shot types with flag bit 0 burst where they hit.
            if (shooter == 5 || (type.attributes[7] & 1) != 0) {
                spawnSmallExplosion(bullets[b + 1], bullets[b + 2]);
            }
            bullets[b] = -1;
            return;
        }
    }

    private static boolean isShootable(GameObject object) {
        int state = object.state;
        switch (object.kind) {
            case 8:
                return state == 1 || state == 4 || state == 6 || state == 7 || state == 8;
            case 36:
            case 40:
                return state == 1 || state == 4 || state == 6 || state == 8;
            case 27:
            case 31:
            case 41:
                return state == 1;
            default:
                return false;
        }
    }

    // Does the bullet in bulletRect touch the object? A boss is hit through its kind-2 parts.
    private static boolean bulletHits(GameObject object) {
        int x = object.posX >> 8;
        int y = object.posY >> 8;
        if (object.kind == 41 && object.children != null) {
            boolean anyPart = false;
            for (int c = 0; c < object.children.length; c++) {
                GameObject part = object.children[c];
                if (part == null || part.kind != 2) {
                    continue;
                }
                anyPart = true;
                boxRect(x, y, part, targetRect);
                if (rectsOverlap(bulletRect[0], bulletRect[1], bulletRect[2], bulletRect[3], targetRect[0],
                        targetRect[1], targetRect[2], targetRect[3])) {
                    return true;
                }
            }
            // A boss with parts is hit only through them; without parts, its own box counts.
            if (anyPart) {
                return false;
            }
        }
        // An object without a box is never hit.
        if (!boxRect(x, y, boxOf(object), targetRect)) {
            return false;
        }
        return rectsOverlap(bulletRect[0], bulletRect[1], bulletRect[2], bulletRect[3], targetRect[0], targetRect[1],
                targetRect[2], targetRect[3]);
    }

    // ---- geometry

    /**
     * Length of (dx, dy) within about 4 %: 0.96 of the longer side plus 0.4 of the shorter.
     */
    static int approximateDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int longer = dx > dy ? dx : dy;
        int shorter = dx > dy ? dy : dx;
        // 123/128 is 0.96, 51/128 is 0.4, and + 64 rounds. For (3, 4): 4*123 + 3*51 + 64 = 709,
        // and 709 >> 7 = 5.
        return longer * 123 + shorter * 51 + 64 >> 7;
    }

    /**
     * sin of an angle in degrees (0 = straight down, 90 = right, 180 = up for the shot code),
     * times 65536.
     */
    static int sinScaled(int angle) {
        // Java's % keeps the sign, hence the + 360 for negative angles.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return SINE[angle];
        }
        if (angle <= 180) {
            // Mirrored about 90: sin 120 = sin 60.
            return SINE[180 - angle];
        }
        if (angle <= 270) {
            return -SINE[angle - 180];
        }
        return -SINE[360 - angle];
    }

    static int cosScaled(int angle) {
        // cos a = sin (a + 90).
        return sinScaled(angle + 90);
    }

    static int nextRandom(int n) {
        // Gives 0..n-1; n must be positive.
        return random.nextInt(n);
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes whose edges only touch don't overlap: (0, 0, 10, 10) and (10, 0, 10, 10) don't.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // The right and bottom edges are outside.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    static boolean isPointInCircle(int px, int py, int cx, int cy, int radius) {
        int dx = px - cx;
        int dy = py - cy;
        // Squares avoid a root; a point on the edge counts as inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    // The record holding an object's hitbox in attributes[1..4]: an enemy's or a pickup's type,
    // the fixed boxes of dashers and mines, else the object itself.
    private static GameObject boxOf(GameObject object) {
        switch (object.kind) {
            case 8:
                // a4 is the enemy's type id, read as 0..255.
                return getEntityType(object.attributes[4] & 0xff);
            case 10:
                return getEntityType(object.attributes[0] & 0xff);
            case 36:
                return homingHitbox;
            case 40:
                return mineHitbox;
            default:
                return object;
        }
    }

    // The px rectangle {x, y, w, h} of box placed at (x, y) px; a kind-2 part sits at its own
    // pixel offset from that point.
    private static boolean boxRect(int x, int y, GameObject box, int[] rect) {
        if (box == null || box.attributes == null || box.attributes.length < 5) {
            return false;
        }
        if (box.kind == 2) {
            x += box.posX;
            y += box.posY;
        }
        // Offsets are signed bytes (-128..127); sizes are read as 0..255.
        rect[0] = x + box.attributes[1];
        rect[1] = y + box.attributes[2];
        rect[2] = box.attributes[3] & 0xff;
        rect[3] = box.attributes[4] & 0xff;
        return true;
    }

    private static final int[] boxA = new int[4];
    private static final int[] boxB = new int[4];

    /**
     * Does box (attributes[1..4]) at fx position (x, y) touch the player's box?
     */
    static boolean collidesWithPlayer(int x, int y, GameObject box) {
        if (!boxRect(x >> 8, y >> 8, box, boxA) || !boxRect(player.posX >> 8, player.posY >> 8, player, boxB)) {
            return false;
        }
        return rectsOverlap(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
    }

    /**
     * Do two boxes touch, each at its position in px? A box may be a record or the object itself
     * (an enemy stands for its type's box).
     */
    static boolean entitiesCollide(int x1, int y1, GameObject box1, int x2, int y2, GameObject box2) {
        if (!boxRect(x1, y1, boxOf(box1), boxA) || !boxRect(x2, y2, boxOf(box2), boxB)) {
            return false;
        }
        return rectsOverlap(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
    }

    /**
     * The nearest live object to from within range px whose kind and state are listed and whose
     * family (enemies only) is not excluded; only objects on screen count. Null if none.
     */
    static GameObject findNearestEnemy(GameObject from, int range, int[] kinds, int[] states, int[] excluded) {
        return findNearest(from, range, kinds, states, excluded);
    }

    static GameObject findNearestTarget(GameObject from, int[] kinds, int[] states, int[] excluded) {
        return findNearest(from, -1, kinds, states, excluded);
    }

    private static GameObject findNearest(GameObject from, int range, int[] kinds, int[] states, int[] excluded) {
        GameObject best = null;
        int bestDistance = Integer.MAX_VALUE;
        int fromX = from.posX >> 8;
        int fromY = from.posY >> 8;
        for (int i = 0; i < entityCount; i++) {
            GameObject object = entities[i];
            if (object == null || object == from || !listed(kinds, object.kind) || !listed(states, object.state)) {
                continue;
            }
            // An enemy's family is its type id, a4.
            if (excluded != null && object.kind == 8 && listed(excluded, object.attributes[4] & 0xff)) {
                continue;
            }
            int x = object.posX >> 8;
            int y = object.posY >> 8;
            // Points on the screen's edges count as on screen.
            if (x < 0 || x > GameListener.SCREEN_WIDTH || y < 0 || y > GameListener.SCREEN_HEIGHT) {
                continue;
            }
            int dx = x - fromX;
            int dy = y - fromY;
            // Compared squared, so no root is needed. A range of -1 means no limit.
            int distance = dx * dx + dy * dy;
            if (range >= 0 && distance > range * range) {
                continue;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = object;
            }
        }
        return best;
    }

    private static boolean listed(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // ---- power-ups and items

    /**
     * A power-up runs while a pickup type of that item type has time left.
     */
    static boolean hasPowerup(int id) {
        // Power-up 11 runs the ship's spare beams, which exist only when it has a beam config.
        if (id == 11 && GameObject.cannonLeft == null) {
            return false;
        }
        for (int i = 0; i < pickupTypeCount; i++) {
            GameObject type = pickupTypes[i];
            // A pickup type's attributes[5] is its item type, and shorts[2] its time left.
            if (type.attributes[5] == id && type.shorts[2] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level (1 or 2) of a running power-up; 0 when it isn't running. Only 9 and 11 level up;
     * the others run at 1.
     */
    static int getPowerupValue(int id) {
        int value = 0;
        for (int i = 0; i < pickupTypeCount; i++) {
            GameObject type = pickupTypes[i];
            if (type.attributes[5] == id && type.shorts[2] > 0) {
                // attributes[11] 0 reads as level 1.
                int level = type.attributes[11] > 0 ? type.attributes[11] : 1;
                if (level > value) {
                    value = level;
                }
            }
        }
        return value;
    }

    // Item types whose pickups level up (to 2) instead of only running longer.
    static boolean levelsUp(byte itemType) {
        return itemType == 9 || itemType == 11;
    }

    /**
     * Uses the newest queued item: 1 blast, 2 vertical beam, 15 shock wave. The newest goes
     * first, so the level-0 pickup that is used at once is the one just taken.
     */
    static void useItem() {
        // Only in normal flight; otherwise the item stays queued.
        if (GameObject.queuedItemCount == 0 || player == null || player.state != 1) {
            return;
        }
        // Last in, first out.
        int item = GameObject.queuedItems[--GameObject.queuedItemCount];
        switch (item) {
            case 1: {
                // The ship waits in state 6 (no moving, no damage) until the blast gives it back.
                GameObject blast = new GameObject(35);
                blast.state = 1;
                player.state = 6;
                addEntity(blast);
                break;
            }
            case 2: {
                if (verticalBeamActive) {
                    // One beam at a time: the item stays queued.
                    GameObject.queuedItems[GameObject.queuedItemCount++] = item;
                    break;
                }
                // The ship is faster while the beam runs; the beam takes the 5 back when it ends.
                verticalBeamActive = true;
                player.attributes[5] += 5;
                player.attributes[6] += 5;
                GameObject beam = new GameObject(42);
                beam.blinkTimer = 2;
                addEntity(beam);
                break;
            }
            case 15: {
                GameObject wave = new GameObject(105);
                wave.posX = player.posX;
                wave.posY = player.posY;
                wave.shorts[0] = 160;
                wave.shorts[1] = 0;
                wave.state = 1;
                addEntity(wave);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pair bonus: the same item type collected twice within 3 seconds scores 300 times the pairs
     * made so far in the level.
     */
    static void checkPickupPair(byte itemType) {
        if (itemType == lastPickupType && frameCount - lastPickupFrame <= 60) {
            pickupPairs++;
            // The first pair scores 300, the second 600, the third 900.
            score += 300 * pickupPairs;
            // -1, so a third pickup of the same type starts a new pair rather than adding to this
            // one.
            lastPickupType = -1;
            return;
        }
        lastPickupType = itemType;
        lastPickupFrame = frameCount;
    }

    // ---- damage, hits and effects

    /**
     * Takes amount (1/256 health) from the player. Only a ship in normal flight is hurt: the hit
     * blink (state 4) and the blast (state 6) protect it, and so does the shield (power-up 3).
     */
    static void damagePlayer(int amount) {
        if (amount <= 0 || player.state != 1 || hasPowerup(3)) {
            return;
        }
        int health = player.shorts[0] - amount;
        // Health never goes below 0.
        player.shorts[0] = (short) (health < 0 ? 0 : health);
    }

    /**
     * Damage feedback: the HUD's health bar flashes and sparks fly off the ship.
     */
    static void showDamage(int amount) {
        if (amount <= 0) {
            return;
        }
        // The health bar flashes for 6 frames.
        damageFlash = 6;
        // A laser hurts every frame; one spark every 4 frames is plenty.
        if (frameCount - lastHitEffect < 4) {
            return;
        }
        lastHitEffect = frameCount;
        GameObject spark = new GameObject(12);
        // Kind 12 sits relative to the ship: a random spot on it.
        spark.posX = nextRandom(17) - 8 << 8;
        spark.posY = nextRandom(17) - 12 << 8;
        spark.sheetIndex = 1;
        spark.startAnimation(1);
        spark.blinkTimer = 2;
        addEntity(spark);
    }

    /**
     * The ship was struck (dasher, mine, laser, shot): it blinks for a moment (state 4, sheet 0
     * sequence 1) and can't be hurt meanwhile.
     */
    static void registerHit() {
        // Counted even while the ship is already blinking.
        hitsTaken++;
        if (player != null && player.state == 1) {
            player.state = 4;
            player.startAnimation(1);
            playerRecovering = true;
        }
    }

    static void flashScreen() {
        // Two frames of the white veil (0x90FFFFFF) that drawWorld draws.
        flashTimer = 2;
    }

    /**
     * A small explosion at fx (x, y): sheet 1 sequence 1, gone when it has played.
     */
    static void spawnSmallExplosion(int x, int y) {
        GameObject explosion = new GameObject(21);
        explosion.posX = x;
        explosion.posY = y;
        explosion.sheetIndex = 1;
        explosion.startAnimation(1);
        explosion.blinkTimer = 2;
        addEntity(explosion);
    }

    /**
     * A floating popup (kind 106) at fx (x, y) drifting vy per frame for life frames: image
     * imageId (256..261), or -2 for the tinyText label (a score pickup's "+N").
     */
    static void spawnPopup(int imageId, int x, int y, int vy, int life) {
        GameObject popup = new GameObject(106);
        popup.posX = x;
        popup.posY = y;
        popup.shorts[0] = (short) imageId;
        popup.shorts[1] = (short) vy;
        popup.shorts[2] = (short) life;
        popup.blinkTimer = 3;
        addEntity(popup);
    }

    /**
     * A pickup's companion appears: another pickup (a kind-9 id) or a guard enemy (a kind-7 id)
     * falling 2 px per frame, which becomes the pickup's follower.
     */
    static void spawnEntityAt(int typeId, int x, int y, GameObject owner) {
        GameObject type = getEntityType(typeId);
        if (type == null || currentSegment == null) {
            return;
        }
        if (type.kind == 9) {
            GameObject pickup = new GameObject(10);
            pickup.attributes[0] = (byte) typeId;
            // Already showing: its appear time has passed, so it skips its own companion.
            pickup.shorts[0] = (short) (currentSegment.phase + 1);
            pickup.posX = x;
            pickup.posY = y;
            pickup.state = 1;
            if (type.attributes[6] == -1) {
                pickup.sheetIndex = type.sheetIndex;
                pickup.startAnimation(type.attributes[7]);
            }
            addEntity(pickup);
            addPowerup(pickup);
            return;
        }
        if (type.kind == 7) {
            GameObject guard = new GameObject(8);
            guard.posX = x;
            guard.posY = y;
            guard.attributes[4] = (byte) typeId;
            // 512 fx is 2 px per frame.
            guard.shorts[16] = 512;
            guard.shorts[12] = type.shorts[0];
            guard.attributes[11] = type.attributes[6];
            guard.attributes[12] = type.attributes[7];
            guard.sheetIndex = type.attributes[5];
            if (guard.attributes[11] == -1 && guard.attributes[12] != -1) {
                guard.startAnimation(guard.attributes[12]);
            }
            guard.init();
            addEntity(guard);
            if (owner != null) {
                owner.follower = guard;
            }
        }
    }

    /**
     * An enemy the capture beam turned into a missile (state 5) glows while it flies: a kind-15
     * effect (sheet 14 sequence 1) that follows it.
     */
    static void convertEnemy(GameObject enemy) {
        GameObject glow = new GameObject(15);
        glow.owner = enemy;
        glow.posX = enemy.posX;
        glow.posY = enemy.posY;
        glow.sheetIndex = 14;
        glow.startAnimation(1);
        glow.blinkTimer = 2;
        addEntity(glow);
    }

    // A special ship thrown by the capture beam is worth extra.
    static void onBonusConverted() {
        score += 500;
    }

    // A whole group destroyed: 250 points times the combo of groups destroyed in a row.
    static void applyBonus(int comboCount) {
        score += 250 * comboCount;
    }

    // Kill score: the enemy type's a10 times 10, and 500 more for a carrier (a1 != 0).
    static void addKillScore(GameObject killed) {
        GameObject type = getEntityType(killed.attributes[4] & 0xff);
        if (type != null) {
            // An a10 of 25 scores 250.
            score += (type.attributes[10] & 0xff) * 10;
        }
        if (killed.attributes[1] != 0) {
            score += 500;
        }
    }

    static void incrementBonusObjective() {
        bonusKills++;
    }

    static void incrementCoinObjective() {
        coinKills++;
    }

    static void incrementDefendObjective() {
        defendKills++;
    }

    static void incrementFlagObjective() {
        flagKills++;
    }

    static void incrementRescueObjective() {
        rescueKills++;
    }

    static void incrementShotObjective() {
        shotKills++;
    }

    static void incrementTimeObjective() {
        timeHits++;
    }

    // ---- level milestones

    /**
     * The boss has entered its last phase: the ship's health is the checkpoint a later continue
     * of this level starts the boss fight with.
     */
    static void saveLevelState() {
        // At least 1, as 0 means no checkpoint.
        savedHealth[levelIndex] = Math.max(1, player.shorts[0]);
        saveGame();
    }

    // The death animation has played: the continue screen.
    static void handlePlayerDeath() {
        // Cleared so a death in the last moments doesn't end the level as well.
        levelEnding = false;
        changeScreen(11, false);
    }
}
