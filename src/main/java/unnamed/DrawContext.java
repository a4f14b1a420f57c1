package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The surface the game draws on: the screen's Graphics while a frame is painted, or the Graphics
 * of an off-screen GameFrame.
 */
public final class DrawContext {
    // FrameFactory and SpriteSheet draw text and images straight onto it.
    Graphics graphics;

    /**
     * Paint sets this to the screen's Graphics at the start of every frame, so it only holds for
     * that paint.
     */
    void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Replaces the clip outright: unlike Graphics.clipRect, the old clip has no say in the new
     * one.
     */
    void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Anchor 0 is taken as top-left, which is what every caller means by it.
     */
    void drawFrame(GameFrame frame, int x, int y, int anchor) {
        graphics.drawImage(frame.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }
}
