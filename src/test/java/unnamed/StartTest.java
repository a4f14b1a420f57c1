package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game comes up in its host as the MIDlet starts it.
 */
public class StartTest {

    @Test
    public void firstRunShowsTheAutoFirePromptWithItsTexts() throws Exception {
        Game.firstRun();
        assertEquals(12, GameEngine.currentScreenId);
        // Texts are drawn white on the black menu background.
        assertTrue(Game.count(Game.screenshot(), 0xFFFFFF) > 50);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, GameEngine.currentScreenId);
        assertTrue(GameEngine.autoFire);
    }
}
