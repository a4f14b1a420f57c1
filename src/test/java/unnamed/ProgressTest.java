package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress: the upgrade shop, the high-score tables and what is kept across runs.
 */
public class ProgressTest {


    /**
     * The shop is reached from the main menu, and its purchases must persist through
     * Game.restart() at the end.
     */
    @Test
    public void theShopSellsATierForMoneyAndKeepsIt() throws Exception {
        Game.mainMenu();
        // 4 buys tier 1 (cost 3) and leaves 1, which is less than the 3 still owed for tier 2.
        GameEngine.money = 4;
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(6, GameEngine.currentScreenId);
        // Tier 1 of the first slot costs 3.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, GameEngine.money);
        // A slot's owned value is the bought tier plus one, so tier 1 gives 2.
        assertEquals(2, GameEngine.ownedTiers[0]);
        // Tier 2 costs 6 less the 3 paid: too much for what is left.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, GameEngine.money);
        assertEquals(2, GameEngine.ownedTiers[0]);
        // A tier below the owned one is not sold again.
        Game.press(Game.LEFT, 2);
        Game.press(Game.FIRE);
        assertEquals(1, GameEngine.money);
        // The next slot has its own tiers; choosing another row starts at tier 0.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Tier 0 of the second slot takes the last 1 and records 1.
        assertEquals(0, GameEngine.money);
        assertEquals(1, GameEngine.ownedTiers[1]);
        // Opened again, the shop shows the first slot, where its cursor stands.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(6, GameEngine.currentScreenId);
        assertEquals(0, GameEngine.shopSlot);
        // A restart reloads stored progress, so tiers and money must come back as left.
        Game.restart();
        assertEquals(2, GameEngine.ownedTiers[0]);
        assertEquals(1, GameEngine.ownedTiers[1]);
        assertEquals(0, GameEngine.money);
    }

    @Test
    public void aTopScoreIsEnteredUnderTheNameTyped() throws Exception {
        Game.mainMenu();
        GameEngine.levelIndex = 2;
        GameEngine.score = 5000;
        GameEngine.continuesUsed = 1;
        GameEngine.changeScreen(8, false);
        Game.press(Game.SOFT_LEFT);
        // 5000 + the level bonus of 100000 less 10000 for the continue.
        assertEquals(95000, GameEngine.score);
        assertEquals(13, GameEngine.currentScreenId);
        // Finishing level index 2 unlocks index 3.
        assertTrue(GameEngine.levelUnlocked[3]);
        // The first letter goes one up, the second one down (wrapping to the last letter).
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertEquals(6, GameEngine.currentScreenId);
        // Level tables rise, so the best score sits at the last index, 4.
        assertEquals(95000, GameEngine.levelHighScores[2][4]);
        assertEquals(95000, GameEngine.highScores[0]);
        // Level name rows are level * 5 + rank. Letters start at 0, so one up gives 1 and one down
        // wraps to 25.
        assertEquals(1, GameEngine.levelHighScoreNames[2 * 5 + 4][0]);
        assertEquals(25, GameEngine.levelHighScoreNames[2 * 5 + 4][1]);
        Game.restart();
        assertEquals(95000, GameEngine.highScores[0]);
        assertTrue(GameEngine.levelUnlocked[3]);
    }

    @Test
    public void tablesKeepTheirOrderAndDropTheLowest() throws Exception {
        Game.mainMenu();
        // Six scores into five places: the 100 must fall out.
        int[] scores = {300, 100, 500, 200, 400, 600};
        for (int i = 0; i < scores.length; i++) {
            assertTrue(GameEngine.isTopScore(0, scores[i]));
            // Each score gets its entry order as a name, to show where it landed.
            GameEngine.playerName[0] = (byte) i;
            GameEngine.insertTopScore(0, scores[i]);
        }
        // A level's table rises to its best, the overall one falls from it.
        assertArrayEquals(new int[] {200, 300, 400, 500, 600}, GameEngine.levelHighScores[0]);
        assertArrayEquals(new int[] {600, 500, 400, 300, 200}, GameEngine.highScores);
        // 600 was entered sixth, so it carries name 5.
        assertEquals(5, GameEngine.highScoreNames[0][0]);
        // Row 3 holds 500, entered third with name 2.
        assertEquals(2, GameEngine.levelHighScoreNames[3][0]);
        // 150 is below the lowest kept score of 200.
        assertFalse(GameEngine.isTopScore(0, 150));
    }

    @Test
    public void progressSurvivesARestartAndTheTablesCanBeBrowsed() throws Exception {
        Game.mainMenu();
        GameEngine.levelUnlocked[5] = true;
        GameEngine.maxLevelReached = 5;
        GameEngine.medalFlags[4] = 5;
        GameEngine.savedHealth[2] = 77;
        GameEngine.saveGame();
        Game.restart();
        assertTrue(GameEngine.levelUnlocked[5]);
        assertEquals(5, GameEngine.maxLevelReached);
        assertEquals(5, GameEngine.medalFlags[4]);
        assertEquals(77, GameEngine.savedHealth[2]);
        Game.press(Game.DOWN, 3);
        Game.press(Game.FIRE);
        assertEquals(14, GameEngine.currentScreenId);
        // Eight level tables and the overall one, round and round.
        Game.press(Game.LEFT);
        // LEFT from table 0 wraps to 8, the overall table; RIGHT wraps back to 0.
        assertEquals(8, GameEngine.screens[14].level);
        Game.press(Game.RIGHT);
        assertEquals(0, GameEngine.screens[14].level);
    }
}
