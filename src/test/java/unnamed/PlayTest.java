package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Playing a level with keys: level select, the running level, pause, death and continue, level
 * end, and the rules of collisions, bullets, power-ups and objectives that play rests on.
 */
public class PlayTest {


    private static void play(int level) throws Exception {
        Game.mainMenu();
        // Skips level select: the level is set and entered directly, then one frame runs.
        GameEngine.levelIndex = level;
        GameEngine.enterLevel(false);
        Game.frames(1);
    }

    /** Frames until the screen comes up, with the ship kept whole unless mortal. */
    private static void playUntilScreen(int screen, int limit, boolean mortal) {
        for (int i = 0; i < limit && GameEngine.currentScreenId != screen; i++) {
            // While state is 1, health shorts[0] is refilled to shorts[1] before each frame,
            // unless mortal.
            if (!mortal && GameEngine.player.state == 1) {
                GameEngine.player.shorts[0] = GameEngine.player.shorts[1];
            }
            GameEngine.tick();
        }
        // Fails if limit frames pass without the screen.
        assertEquals(screen, GameEngine.currentScreenId);
    }

    @Test
    public void levelSelectOffersUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        Game.mainMenu();
        GameEngine.levelUnlocked[1] = true;
        // Fire on the first item opens level select, which starts on level 0.
        Game.press(Game.FIRE);
        assertEquals(7, GameEngine.currentScreenId);
        assertArrayEquals(new int[] {0, 3, 5}, GameEngine.summaryRowIcons);
        Game.press(Game.RIGHT);
        assertEquals(1, GameEngine.screens[7].level);
        assertArrayEquals(new int[] {0, 4, 5}, GameEngine.summaryRowIcons);
        // Level 2 is locked.
        Game.press(Game.RIGHT);
        assertEquals(1, GameEngine.screens[7].level);
        // The left soft key starts the level shown.
        Game.press(Game.SOFT_LEFT);
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        assertEquals(1, GameEngine.levelIndex);
        assertTrue(GameEngine.worldLoaded());
        assertNotNull(GameEngine.currentSegment);
        assertEquals(3, GameEngine.player.kind);
    }

    @Test
    public void theShipMovesShootsAndScores() throws Exception {
        play(0);
        // The running level is painted: the tile background, the ship and the HUD's health bar.
        int[] screen = Game.screenshot();
        // The background colour fills more than 48000 of the 76800 pixels.
        assertTrue(Game.count(screen, 0x284028) > 240 * 200);
        assertTrue(Game.count(screen, 0x468CE6) > 100);
        assertTrue(Game.count(screen, 0x20C040) > 20);
        int x = GameEngine.player.posX;
        Game.hold(Game.LEFT, 10);
        assertTrue(GameEngine.player.posX < x);
        boolean shot = false;
        GameObject[] objects = GameEngine.currentSegment.children;
        // shorts[7] is the count of children in use; only those are checked.
        boolean[] whole = new boolean[GameEngine.currentSegment.shorts[7]];
        for (int i = 0; i < 600 && GameEngine.score == 0; i++) {
            // Health kept full so the ship stays alive until something scores.
            GameEngine.player.shorts[0] = GameEngine.player.shorts[1];
            for (int c = 0; c < whole.length; c++) {
                // Taken before each frame, so the enemy downed in the scoring frame can be found
                // after it.
                whole[c] = objects[c].kind == 8 && objects[c].shorts[12] > 0;
            }
            Game.frames(1);
            // Bullet records are 7 ints apart; a record with 1 in its first int counts as a shot.
            for (int b = 0; b < GameEngine.bullets.length; b += 7) {
                shot |= GameEngine.bullets[b] == 1;
            }
        }
        assertTrue(shot);
        // The first points are the kill of the ship shot down: its type's a10 times 10.
        GameObject killed = null;
        for (int c = 0; c < whole.length; c++) {
            if (whole[c] && objects[c].shorts[12] <= 0) {
                // More than one enemy downed in that frame would leave the score's source unclear.
                assertNull(killed);
                killed = objects[c];
            }
        }
        // The low byte of attributes[4] is the type index.
        assertEquals(GameEngine.getEntityType(killed.attributes[4] & 0xff).attributes[10] * 10, GameEngine.score);
    }

    @Test
    public void pauseFreezesResumesRestartsAndQuits() throws Exception {
        play(0);
        Game.frames(20);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(9, GameEngine.currentScreenId);
        int clock = GameEngine.currentSegment.phase;
        Game.frames(10);
        assertEquals(clock, GameEngine.currentSegment.phase);
        Game.press(Game.SOFT_RIGHT);
        // The frame of the key press already runs the level on.
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        assertEquals(clock + 1, GameEngine.currentSegment.phase);
        // Restart asks first, then plays the level from its start.
        Game.press(Game.SOFT_LEFT);
        // Fire picks restart, then fire again confirms it.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        Game.frames(2);
        // The clock was past 20 before; after two frames of the restarted level it is lower.
        assertTrue(GameEngine.currentSegment.phase < clock);
        // Options and back, then quit to the main menu.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, GameEngine.currentScreenId);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(9, GameEngine.currentScreenId);
        // The cursor is still on options, so two more rows reach quit.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        assertEquals(0, GameEngine.currentScreenId);
        assertFalse(GameEngine.worldLoaded());
    }

    @Test
    public void deathOffersAContinueAndTheMenuContinuesTheLevel() throws Exception {
        play(0);
        // Damage equal to the full health downs the ship.
        GameEngine.damagePlayer(GameEngine.player.shorts[0]);
        // Screen 11 offers the continue; mortal, so health is not refilled.
        playUntilScreen(11, 400, true);
        Game.press(Game.SOFT_LEFT);
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        assertEquals(1, GameEngine.continuesUsed);
        // The continue gives back full health.
        assertEquals(GameEngine.player.shorts[1], GameEngine.player.shorts[0]);
        // Dead again, back to the menu: "continue" plays the level on.
        GameEngine.damagePlayer(GameEngine.player.shorts[0]);
        playUntilScreen(11, 400, true);
        // Declining goes to the main menu, whose second row continues the level.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, GameEngine.currentScreenId);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(GameEngine.STATE_PLAY, GameEngine.gameState);
        assertEquals(2, GameEngine.continuesUsed);
    }

    @Test
    public void theEndOfALevelIsTalliedAndOpensTheNext() throws Exception {
        play(0);
        // Screen 16 tallies the level end.
        playUntilScreen(16, 4000, false);
        // The ship was kept whole: the no-life-lost row (bit 2) has its medal, and each medal won
        // paid one unit.
        assertEquals(4, GameEngine.medalFlags[0] & 4);
        // Each medal pays one unit, so money equals the number of set bits.
        assertEquals(Integer.bitCount(GameEngine.medalFlags[0]), GameEngine.money);
        Game.press(Game.SOFT_LEFT);
        assertEquals(10, GameEngine.currentScreenId);
        Game.press(Game.SOFT_LEFT);
        assertEquals(8, GameEngine.currentScreenId);
        Game.press(Game.SOFT_LEFT);
        assertEquals(13, GameEngine.currentScreenId);
        assertTrue(GameEngine.levelUnlocked[1]);
        // Level select now shows level 1.
        assertEquals(1, GameEngine.screens[7].level);
    }

    @Test
    public void medalsFollowTheObjectivesAndPayOnlyOnce() throws Exception {
        play(0);
        // Level 0: every special ship, three quarters of the enemies, no life lost.
        GameEngine.bonusTargets = 4;
        GameEngine.bonusKills = 4;
        GameEngine.activeCount = 8;
        GameEngine.activeKills = 5;
        GameEngine.livesLost = 0;
        GameEngine.changeScreen(16, false);
        assertEquals(5, GameEngine.medalFlags[0]);
        assertEquals(2, GameEngine.money);
        // 6 of 8 is three quarters, adding bit 1 for 7; only that new medal pays, so money goes
        // from 2 to 3.
        GameEngine.activeKills = 6;
        GameEngine.changeScreen(16, false);
        assertEquals(7, GameEngine.medalFlags[0]);
        assertEquals(3, GameEngine.money);
    }

    @Test
    public void collisionAndDistanceRules() throws Exception {
        Game.engine();
        // Rectangles that only touch do not overlap.
        assertTrue(GameEngine.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(GameEngine.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        // The right edge is outside: x 10 in a rect from 0 and 10 wide is not in.
        assertTrue(GameEngine.pointInRect(0, 9, 0, 0, 10, 10));
        assertFalse(GameEngine.pointInRect(10, 5, 0, 0, 10, 10));
        // The edge counts: 3, 4 is exactly 5 away; 4, 4 is about 5.66.
        assertTrue(GameEngine.isPointInCircle(3, 4, 0, 0, 5));
        assertFalse(GameEngine.isPointInCircle(4, 4, 0, 0, 5));
        // The exact distance is 500; the result may be off by less than 20.
        int distance = GameEngine.approximateDistance(-300, 400);
        assertTrue(distance > 480 && distance < 520);
        // Angles in degrees, results with 16 fraction bits: 65536 is 1.0.
        assertEquals(65536, GameEngine.sinScaled(90));
        assertEquals(-65536, GameEngine.sinScaled(-90));
        assertEquals(-65536, GameEngine.cosScaled(180));
        assertEquals(0, GameEngine.sinScaled(360));
    }

    @Test
    public void bulletsFillFreeRecordsMoveAndAreFreed() throws Exception {
        play(0);
        // All records are freed so the first two adds land in records 0 and 1.
        for (int b = 0; b < GameEngine.bullets.length; b += 7) {
            GameEngine.removeBullet(b);
        }
        GameEngine.addProjectile(2, 0, 100 << 8, 10 << 8, 0, 512);
        GameEngine.addProjectile(2, 0, 50 << 8, 10 << 8, 256, 0);
        assertEquals(2, GameEngine.bullets[0]);
        assertEquals(2, GameEngine.bullets[7]);
        // Offset 1 of a record holds x, offset 2 y, both with 8 fraction bits.
        assertEquals(50 << 8, GameEngine.bullets[8]);
        GameEngine.removeBullet(0);
        // The first free record, 0, is reused.
        GameEngine.addProjectile(2, 0, 30 << 8, 10 << 8, 0, 256);
        assertEquals(30 << 8, GameEngine.bullets[1]);
        // The ship's own bullets are cleared too, so only the two records move this frame.
        GameEngine.player.state = 6;
        GameEngine.updateWorld();
        // A step of 256 is one pixel a frame: y 10 becomes 11, and record 1's x 50 becomes 51.
        assertEquals(11 << 8, GameEngine.bullets[2]);
        assertEquals(51 << 8, GameEngine.bullets[8]);
    }

    @Test
    public void aPowerUpRunsOutWithItsTimer() throws Exception {
        play(1);
        GameObject shield = null;
        for (int i = 0; i < GameEngine.pickupTypeCount; i++) {
            if (GameEngine.pickupTypes[i].attributes[5] == 3) {
                shield = GameEngine.pickupTypes[i];
            }
        }
        assertNotNull(shield);
        assertFalse(GameEngine.hasPowerup(3));
        // A timer of 2 frames.
        shield.shorts[2] = 2;
        assertTrue(GameEngine.hasPowerup(3));
        int health = GameEngine.player.shorts[0];
        // No damage while it runs.
        GameEngine.damagePlayer(100);
        assertEquals(health, GameEngine.player.shorts[0]);
        Game.frames(2);
        assertFalse(GameEngine.hasPowerup(3));
        GameEngine.damagePlayer(100);
        // Once it ran out, the full 100 is taken.
        assertEquals(health - 100, GameEngine.player.shorts[0]);
    }

    @Test
    public void aShipAtFullHealthWithTheTopUpgradesSurvivesRepairs() throws Exception {
        Game.mainMenu();
        // Heavy armour and repair drones bought.
        GameEngine.ownedTiers[0] = 3;
        GameEngine.ownedTiers[1] = 3;
        GameEngine.levelIndex = 0;
        GameEngine.enterLevel(false);
        GameObject repair = null;
        for (int i = 0; i < GameEngine.pickupTypeCount; i++) {
            GameObject type = GameEngine.pickupTypes[i];
            // The type with the largest shorts[1] among those with attributes[5] 0.
            if (type.attributes[5] == 0 && (repair == null || type.shorts[1] > repair.shorts[1])) {
                repair = type;
            }
        }
        assertEquals(30, repair.shorts[1]);
        GameObject ship = GameEngine.player;
        GameEngine.spawnEntityAt(repair.id, ship.posX, ship.posY, null);
        // The spawned pickup is the last in powerups.
        GameObject pickup = GameEngine.powerups[GameEngine.powerupCount - 1];
        // The repair is caught at once, then the hull regenerates three times.
        Game.frames(60);
        assertEquals(3, pickup.state);
        assertEquals(1, ship.state);
        // Full health after the regeneration.
        assertEquals(ship.shorts[1], ship.shorts[0]);
    }

    @Test
    public void theBossTakesItsLastPathFromItsFirstEntry() throws Exception {
        Game.mainMenu();
        // A continue with a saved checkpoint starts at the boss.
        GameEngine.levelIndex = 6;
        GameEngine.savedHealth[6] = 1000;
        GameEngine.continuesUsed = 1;
        GameEngine.enterLevel(true);
        // The goals count only the segments played from there, as the kills do: no ship before
        // the boss is to be downed.
        assertEquals(0, GameEngine.bonusTargets);
        GameObject boss = null;
        // Health kept full while waiting up to 200 frames for an active kind 41 object.
        for (int i = 0; i < 200 && boss == null; i++) {
            GameEngine.player.shorts[0] = GameEngine.player.shorts[1];
            Game.frames(1);
            for (int c = 0; c < GameEngine.currentSegment.shorts[7]; c++) {
                GameObject object = GameEngine.currentSegment.children[c];
                if (object.kind == 41 && object.state == 1) {
                    boss = object;
                }
            }
        }
        assertNotNull(boss);
        // Straight to the end of its mode-2 path.
        boss.attributes[7] = 2;
        boss.shorts[0] = 0;
        boss.shorts[1] = 0;
        for (int i = 0; i < 2000 && boss.attributes[7] != 3; i++) {
            GameEngine.player.shorts[0] = GameEngine.player.shorts[1];
            Game.frames(1);
        }
        assertEquals(3, boss.attributes[7]);
        // One more frame for mode 3 to read its path.
        Game.frames(1);
        // The mode-3 path read from its start: its first entry, a line (type 0) of four values.
        assertEquals(0, boss.shorts[2]);
        assertEquals(4, boss.shorts[1]);
    }

    @Test
    public void aHomingEnemyClosesInOnTheShip() throws Exception {
        play(1);
        // Auto-fire off so the ship does not shoot the enemy before it closes in.
        GameEngine.autoFire = false;
        GameObject homer = null;
        for (int i = 0; i < 3000 && homer == null; i++) {
            GameEngine.player.shorts[0] = GameEngine.player.shorts[1];
            // The ship is held at x 30 pixels so its place stays fixed.
            GameEngine.player.posX = 30 << 8;
            Game.frames(1);
            for (int c = 0; c < GameEngine.currentSegment.shorts[7]; c++) {
                GameObject object = GameEngine.currentSegment.children[c];
                if (object.kind == 8 && object.attributes[7] == -1 && object.state == 1) {
                    homer = object;
                }
            }
        }
        assertNotNull(homer);
        Game.frames(20);
        int before = GameEngine.approximateDistance(homer.posX - GameEngine.player.posX, homer.posY - GameEngine.player.posY);
        Game.frames(40);
        int after = GameEngine.approximateDistance(homer.posX - GameEngine.player.posX, homer.posY - GameEngine.player.posY);
        // 40 << 8 is 40 pixels: it closed in by more than a pixel a frame.
        assertTrue(after < before - (40 << 8));
    }

    @Test
    public void aDownedEnemyBurstsOverItsBodyAndScoresOnce() throws Exception {
        play(4);
        GameEngine.autoFire = false;
        GameObject enemy = null;
        // The first kind 8 object of type 35 in this segment.
        for (int c = 0; c < GameEngine.currentSegment.shorts[7] && enemy == null; c++) {
            GameObject object = GameEngine.currentSegment.children[c];
            if (object.kind == 8 && (object.attributes[4] & 0xff) == 35) {
                enemy = object;
            }
        }
        // Moved on screen at pixel 120, 100 and made active.
        enemy.posX = 120 << 8;
        enemy.posY = 100 << 8;
        enemy.state = 1;
        GameEngine.addEntity(enemy);
        // A hit of exactly its hit points downs it.
        int score = GameEngine.score;
        // shorts[12] is the hit points; state 2 follows the kill.
        enemy.hit(enemy.shorts[12], false);
        assertEquals(2, enemy.state);
        assertTrue(GameEngine.score > score);
        score = GameEngine.score;
        // Its burst puts each explosion of a frame in a cell of its own of the 3 x 3 grid over
        // its body.
        enemy.phase = 28;
        // entities is read through reflection; the copy tells the new explosions from the old.
        Field field = GameEngine.class.getDeclaredField("entities");
        field.setAccessible(true);
        List<GameObject> before = Arrays.asList(((GameObject[]) field.get(null)).clone());
        Game.frames(1);
        // The body the burst measured.
        int width = SpriteSheet.bounds[2] - SpriteSheet.bounds[0] << 8;
        int height = SpriteSheet.bounds[3] - SpriteSheet.bounds[1] << 8;
        Set<Integer> cells = new HashSet<Integer>();
        for (GameObject object : (GameObject[]) field.get(null)) {
            if (object != null && object.kind == 21 && !before.contains(object)) {
                // Offset from the body's top left, scaled to a column of 0 to 2; the row likewise.
                int column = (object.posX - enemy.posX + width / 2) * 3 / width;
                int row = (object.posY - enemy.posY + height / 2) * 3 / height;
                cells.add(row * 3 + column);
            }
        }
        // Three new explosions in three different cells.
        assertEquals(3, cells.size());
        // A mine that runs into it while it burns does not down it a second time.
        GameObject mine = new GameObject(36);
        mine.posX = enemy.posX;
        mine.posY = enemy.posY;
        mine.state = 4;
        mine.ints[1] = 1;
        GameEngine.addEntity(mine);
        Game.frames(1);
        assertEquals(2, mine.state);
        // Score unchanged: no second kill.
        assertEquals(score, GameEngine.score);
    }
}
