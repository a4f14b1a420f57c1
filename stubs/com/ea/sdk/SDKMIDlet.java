package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A small stand-in for the maker's SDK MIDlet class, which no registry serves. The game uses only
 * c(), to quit from the main menu, so that is all this holds.
 */
public abstract class SDKMIDlet extends MIDlet {
    // c() is static, so it needs the one MIDlet that is running.
    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    /**
     * Ends the running MIDlet.
     */
    public static void c() {
        try {
            running.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            // An unconditional destroy may not be refused, so the MIDlet ends anyway.
        }
        running.notifyDestroyed();
    }
}
