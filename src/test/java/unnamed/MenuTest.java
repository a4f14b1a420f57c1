package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menus as a player drives them with keys: first-run prompts, main menu, options, language
 * and the info screens, and the list and page rules they rest on.
 */
public class MenuTest {

    private static String text(int id) {
        // Only the first length chars are the text; the array can be longer.
        return new String(FrameFactory.loadText(id, null).chars, 0, FrameFactory.loadText(id, null).length);
    }

    /** From the main menu: the item at row, chosen with fire. */
    private static void choose(int row) throws Exception {
        // Counts rows from the first item, so the cursor must be there; going back with the right
        // soft key leaves it there, as the main menu test relies on.
        Game.press(Game.DOWN, row);
        Game.press(Game.FIRE);
    }

    @Test
    public void firstRunPromptsSetAutoFireAndSoundThenTheMenuComes() throws Exception {
        Game.firstRun();
        // Screen 12 is where a first run starts; the left soft key there turns auto-fire off.
        assertEquals(12, GameEngine.currentScreenId);
        // Texts are drawn white on the black menu background.
        assertTrue(Game.count(Game.screenshot(), 0xFFFFFF) > 50);
        Game.press(Game.SOFT_LEFT);
        assertFalse(GameEngine.autoFire);
        assertEquals(1, GameEngine.currentScreenId);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(GameEngine.soundOn);
        assertEquals(0, GameEngine.currentScreenId);
        // Answered once: the next start goes straight to the menu with the same settings.
        Game.restart();
        assertEquals(0, GameEngine.currentScreenId);
        assertFalse(GameEngine.autoFire);
        assertFalse(GameEngine.soundOn);
    }

    @Test
    public void mainMenuItemsLeadToTheirScreens() throws Exception {
        Game.mainMenu();
        // Rows 1 (continue) and 5 (quick play) start play instead of opening a screen, so they are
        // left out.
        int[] rows = {0, 2, 3, 4, 6, 7, 8};
        int[] screens = {7, 6, 14, 4, 5, 2, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(rows[i]);
            assertEquals(screens[i], GameEngine.currentScreenId);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(0, GameEngine.currentScreenId);
        }
        // Quit asks first; its "no" goes back to the items.
        Game.press(Game.SOFT_RIGHT);
        // attributes[2] is the screen's page: 1 is the quit question, 0 the items.
        assertEquals(1, GameEngine.screens[0].attributes[2]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, GameEngine.screens[0].attributes[2]);
        choose(0);
        assertEquals(7, GameEngine.currentScreenId);
    }

    @Test
    public void quickPlayLeavesTheMenusForTheHighestUnlockedLevel() throws Exception {
        Game.mainMenu();
        // Unlocked in memory only, not stored.
        GameEngine.levelUnlocked[1] = true;
        // Level select shows level 0's goals; back at the menu, quick play enters level 1.
        choose(0);
        Game.press(Game.SOFT_RIGHT);
        choose(5);
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        assertEquals(1, GameEngine.levelIndex);
        assertTrue(GameEngine.worldLoaded());
        // The same icons level select shows for level 1.
        assertArrayEquals(new int[] {0, 4, 5}, GameEngine.summaryRowIcons);
    }

    @Test
    public void optionsAreSwitchedConfirmedAndKept() throws Exception {
        Game.mainMenu();
        choose(6);
        assertEquals(5, GameEngine.currentScreenId);
        // Sound was turned off in mainMenu, so the first fire turns it on.
        Game.press(Game.FIRE);
        assertTrue(GameEngine.soundOn);
        Game.press(Game.FIRE);
        assertFalse(GameEngine.soundOn);
        // Auto-fire has a confirmation page.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Page 1 of the options screen is the auto-fire confirmation; its fire switches auto-fire
        // and goes back to page 0.
        assertEquals(1, GameEngine.screens[5].attributes[2]);
        assertTrue(GameEngine.autoFire);
        Game.press(Game.FIRE);
        assertFalse(GameEngine.autoFire);
        assertEquals(0, GameEngine.screens[5].attributes[2]);
        // Language: the texts on screen change.
        String english = text(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(15, GameEngine.currentScreenId);
        // One row down is language 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, GameEngine.languageIndex);
        assertNotEquals(english, text(1));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(5, GameEngine.currentScreenId);
        // Both settings come back after a restart, so they were stored.
        Game.restart();
        assertEquals(1, GameEngine.languageIndex);
        assertFalse(GameEngine.autoFire);
        assertNotEquals(english, text(1));
    }

    @Test
    public void resetProgressNeedsItsConfirmation() throws Exception {
        Game.mainMenu();
        GameEngine.money = 5;
        GameEngine.levelUnlocked[3] = true;
        choose(6);
        Game.press(Game.DOWN, 3);
        Game.press(Game.FIRE);
        // Page 2 is the reset question.
        assertEquals(2, GameEngine.screens[5].attributes[2]);
        // "No" keeps everything.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, GameEngine.money);
        // Fire asks again; up and fire answer yes.
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(0, GameEngine.money);
        assertFalse(GameEngine.levelUnlocked[3]);
        Game.restart();
        assertEquals(0, GameEngine.money);
        assertTrue(GameEngine.autoFire);
    }

    @Test
    public void infoScreensGoBackAndTheHelpSelectorStaysInItsRange() throws Exception {
        Game.mainMenu();
        choose(4);
        // The selector stops at its ends: left at 0 stays 0, three rights from 0 stop at 2.
        Game.press(Game.LEFT);
        assertEquals(0, GameEngine.selectedOption);
        Game.press(Game.RIGHT, 3);
        assertEquals(2, GameEngine.selectedOption);
        // The help page follows the selector.
        assertEquals(2, GameEngine.screens[4].attributes[2]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameEngine.currentScreenId);
        // Leaving the credits reloads the texts, in the language chosen.
        choose(8);
        assertEquals(3, GameEngine.currentScreenId);
        // Set directly, so only the reload on leaving the credits can bring the new texts.
        GameEngine.languageIndex = 1;
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameEngine.currentScreenId);
        assertEquals("Deutsch", text(62));
        assertNotEquals("Play", text(1));
    }

    @Test
    public void listCursorSkipsHiddenItemsAndScrollsTheWindow() throws Exception {
        Game.engine();
        GameObject screen = new GameObject(45);
        GameObject list = new GameObject(47);
        list.owner = screen;
        list.posY = 100;
        // A window two rows high, rows 20 pixels apart.
        list.shorts[1] = 20;
        // The window holds the rows at 100 and 120; the row at 140 starts below it.
        list.shorts[4] = (short) (20 + FrameFactory.lineHeight());
        list.children = new GameObject[4];
        for (int i = 0; i < 4; i++) {
            list.children[i] = new GameObject(48);
            list.children[i].posY = 100 + i * 20;
        }
        // Row 1 is hidden, so the first down moves from row 0 to row 2.
        list.children[1].attributes[0] = 4;
        list.handleKey(1, 5);
        assertEquals(2, list.level);
        // Row 2 was below the window, so every row moved up one step.
        assertEquals(80, list.children[0].posY);
        list.handleKey(1, 5);
        // Down from the last row stays there: 2, 3, 3.
        list.handleKey(1, 5);
        assertEquals(3, list.level);
        // Up skips row 1 as well: 3, 2, 0.
        list.handleKey(0, 5);
        list.handleKey(0, 5);
        assertEquals(0, list.level);
        // A list on another page than its screen's takes no keys.
        list.attributes[2] = 1;
        list.handleKey(1, 5);
        assertEquals(0, list.level);
    }
}
