package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game in this JVM: MicroEmulator's device (for Image, Graphics, Font and an in-memory
 * RecordStore), one GameEngine canvas, and key presses handled by the engine's own loop step.
 */
final class Game {
    /**
     * Soft keys have no Canvas constant, so their raw key codes are used.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    /**
     * One engine for every test in the JVM; its state lives on in statics, which firstRun sets
     * back.
     */
    private static GameEngine engine;

    private Game() {
    }

    static synchronized GameEngine engine() throws Exception {
        if (engine == null) {
            Headless headless = new Headless();
            // The emulator is reached through reflection to set its start params: records kept in
            // memory and a 240 x 320 screen.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            ((Common) field.get(headless)).initParams(
                    new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            engine = new GameEngine();
        }
        return engine;
    }

    /**
     * Starts the game as on a phone that never ran it: no saved progress, the settings and name
     * letters as the game first has them, and no screen read yet.
     */
    static void firstRun() throws Exception {
        engine();
        try {
            // Throws when there is no store yet; that case is ignored.
            RecordStore.deleteRecordStore("progress");
        } catch (Exception e) {
            // nothing stored yet
        }
        // These statics outlive a test, so they are set back to their first-run values here.
        GameEngine.soundOn = true;
        GameEngine.autoFire = true;
        GameEngine.languageIndex = 0;
        GameEngine.selectedOption = 0;
        Arrays.fill(GameEngine.playerName, (byte) 0);
        Arrays.fill(GameEngine.screens, null);
        restart();
    }

    /**
     * A first run answered with auto-fire and no sound (the tone of every pickup would find no
     * sound device here), up to the main menu.
     */
    static void mainMenu() throws Exception {
        firstRun();
        // The right soft key keeps auto-fire on; down and fire then answer no to sound.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
    }

    /**
     * Starts the game again with what is stored, as after closing and reopening it.
     */
    static void restart() throws Exception {
        engine();
        // A key left held by an earlier test would otherwise carry into the new start.
        Input.keys = 0;
        GameEngine.startGame();
    }

    /**
     * A key pressed and let go, then one frame.
     */
    static void press(int keyCode) throws Exception {
        engine().keyPressed(keyCode);
        // Let go before the frame runs, unlike hold, where the key is down during the frames.
        engine().keyReleased(keyCode);
        GameEngine.tick();
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameEngine.tick();
        }
    }

    /**
     * Frames with a key held down.
     */
    static void hold(int keyCode, int count) throws Exception {
        engine().keyPressed(keyCode);
        frames(count);
        engine().keyReleased(keyCode);
    }

    /**
     * What the canvas shows now.
     */
    static int[] screenshot() throws Exception {
        // The same 240 x 320 size the device was given in engine().
        Image image = Image.createImage(240, 320);
        engine().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so rgb is given as 0xRRGGBB.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
