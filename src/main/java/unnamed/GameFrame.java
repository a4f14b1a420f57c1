package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An off-screen picture that can be drawn into (through image.getGraphics()) and then drawn onto
 * a DrawContext. Made by FrameFactory.createFrame.
 */
public final class GameFrame {
    // Mutable, so TileScroller can keep its ring buffer of tiles in it.
    Image image;

    GameFrame(Image image) {
        // The image is held by reference, so drawing into it through getGraphics changes what this
        // frame shows.
        this.image = image;
    }
}
