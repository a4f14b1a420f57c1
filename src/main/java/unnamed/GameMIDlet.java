package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;

/**
 * The start: shows the game's canvas and runs its loop, one frame about every 50 ms.
 */
public final class GameMIDlet extends SDKMIDlet implements Runnable {
    private static final int FRAME_MILLIS = 50;

    private GameEngine canvas;
    // The thread running the loop; a thread that is no longer this one ends its loop.
    private volatile Thread loop;
    // startGame() runs once, in the first loop thread, so startApp returns at once.
    private boolean gameStarted;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameEngine();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // pauseApp clears loop, so a resume starts a new thread. The old thread sees loop != self
        // and ends after its current frame.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Paused by the phone: the loop stops (the canvas is hidden, which pauses a running level)
     * and startApp starts it again.
     */
    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Synchronized so that two loop threads started close together can't both start the game.
        synchronized (this) {
            if (!gameStarted) {
                gameStarted = true;
                GameEngine.startGame();
            }
        }
        // This is read each frame, and loop is volatile, so a write from pauseApp on another
        // thread is seen here.
        while (loop == self) {
            long frameStart = System.currentTimeMillis();
            GameEngine.tick();
            // serviceRepaints waits for the paint, so tick and paint never overlap and the frame's
            // time includes the drawing.
            canvas.repaint();
            canvas.serviceRepaints();
            // Whatever is left of the 50 ms is slept: 30 ms of work sleeps 20. A slow frame still
            // sleeps 1 ms.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // woken early: the next frame simply starts sooner
            }
        }
    }
}
