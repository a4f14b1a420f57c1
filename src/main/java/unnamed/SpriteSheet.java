package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image, and animation sequences made of those frames.
 *
 * The definition (resource read by load, big-endian):
 *   u8 frameCount; frameCount x {s16 x, s16 y, s16 width, s16 height, s16 offsetX, s16 offsetY}
 *   u8 sequenceCount; sequenceCount x {u8 n; n x {u8 frame, u8 ticks}}
 * A frame is the image region (x, y, width, height), drawn with its top-left corner at
 * (drawX + offsetX, drawY + offsetY). A sequence step of 0 ticks never advances.
 *
 * Transform bits: 1 mirrors X, 2 mirrors Y, 4 then turns the frame 90 degrees clockwise. The
 * frame turns about the draw point, offset included, so a mirrored frame lies on the other side
 * of the point: frame (0, 0, 30, 30) with offset 0 mirrored in X at x = 100 covers 70 to 100.
 */
public final class SpriteSheet {
    // {left, top, right, bottom} of the last computeBounds; right and bottom are exclusive.
    static int[] bounds = new int[4];

    // Every sheet draws onto this, so the engine and TileScroller set it before drawing.
    private static DrawContext target;

    // Set by the engine after load. Without it frames still have their sizes, but nothing draws.
    Image image;

    // Six shorts per frame: x, y, width, height, offsetX, offsetY.
    private short[] frames;
    private int frameTotal;
    // sequenceFrames[s][i] and sequenceTicks[s][i] describe step i of sequence s.
    private byte[][] sequenceFrames;
    private byte[][] sequenceTicks;

    // Variant 1 draws every frame white, for a hit flash.
    private int variant;
    private Image flashImage;
    // The image flashImage was made from, so a new image gets a new white copy.
    private Image flashSource;

    // drawFrame places the region here, leaving bounds to the callers of computeBounds.
    private static final int[] placed = new int[4];

    // Sprite transform for each combination of the mirror and turn bits.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE,
        Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR_ROT90,
        // Mirror Y is mirror X and half a turn; a quarter turn more makes three quarters.
        Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_ROT270
    };

    static void setTarget(DrawContext context) {
        target = context;
    }

    void load(DataReader reader) throws IOException {
        // Six shorts follow for each frame, in the order x, y, width, height, offsetX, offsetY.
        frameTotal = reader.read();
        frames = new short[frameTotal * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = reader.readShort();
        }
        int sequenceCount = reader.read();
        sequenceFrames = new byte[sequenceCount][];
        sequenceTicks = new byte[sequenceCount][];
        for (int s = 0; s < sequenceCount; s++) {
            int steps = reader.read();
            sequenceFrames[s] = new byte[steps];
            sequenceTicks[s] = new byte[steps];
            for (int i = 0; i < steps; i++) {
                // These are stored as bytes. frameAt and frameDuration read them back with & 0xff,
                // so values from 128 to 255 still count as positive.
                sequenceFrames[s][i] = (byte) reader.read();
                sequenceTicks[s][i] = (byte) reader.read();
            }
        }
    }

    /**
     * Frames and sequences stay, so computeBounds and the durations still work. Nothing draws
     * until an image is set again.
     */
    void release() {
        image = null;
        flashImage = null;
        flashSource = null;
    }

    void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * Writes the screen rectangle the frame covers when drawn at (x, y) into bounds. A frame the
     * sheet doesn't have covers nothing: the rectangle is the point (x, y).
     */
    void computeBounds(int frame, int x, int y, int transform) {
        // This overwrites the shared bounds, so a caller must read it before the next call.
        place(frame, x, y, transform, bounds);
    }

    void drawFrame(int frame, int x, int y, int transform) {
        // place fills placed with the top-left corner the region is drawn at.
        if (image == null || target == null || !place(frame, x, y, transform, placed)) {
            return;
        }
        Image source = image;
        if (variant == 1) {
            // The white copy is made once per image and made again after the engine sets a new
            // image.
            if (flashSource != image) {
                flashImage = whiteCopy(image);
                flashSource = image;
            }
            source = flashImage;
        }
        int f = frame * 6;
        // With a TOP | LEFT anchor, drawRegion puts the transformed region's top-left corner at
        // the anchor point, which is the corner place computed.
        target.graphics.drawRegion(source, frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                TRANSFORMS[transform & 7], placed[0], placed[1], Graphics.TOP | Graphics.LEFT);
    }

    void drawAnimation(int sequence, int step, int x, int y, int transform) {
        drawFrame(frameAt(sequence, step), x, y, transform);
    }

    /**
     * The frame shown at step of sequence, or -1 when the sheet has no such step.
     */
    int frameAt(int sequence, int step) {
        if (!hasStep(sequence, step)) {
            return -1;
        }
        return sequenceFrames[sequence][step] & 0xff;
    }

    int stepCount(int sequence) {
        // Checked here so that frameAt, frameDuration and sequenceDuration accept any sequence
        // number, even before load.
        return sequence >= 0 && sequenceFrames != null && sequence < sequenceFrames.length
                ? sequenceFrames[sequence].length : 0;
    }

    /**
     * Ticks that step of sequence lasts; 0 for an untimed step and for a step the sheet lacks.
     */
    int frameDuration(int sequence, int step) {
        return hasStep(sequence, step) ? sequenceTicks[sequence][step] & 0xff : 0;
    }

    /**
     * Ticks that the whole sequence lasts.
     */
    int sequenceDuration(int sequence) {
        int total = 0;
        // A missing sequence has 0 steps, so its duration is 0.
        for (int i = stepCount(sequence) - 1; i >= 0; i--) {
            total += sequenceTicks[sequence][i] & 0xff;
        }
        return total;
    }

    private boolean hasStep(int sequence, int step) {
        return step >= 0 && step < stepCount(sequence);
    }

    /**
     * Puts the rectangle of frame drawn at (x, y) with transform into rect, as {left, top,
     * right, bottom}. Returns false, with the empty rectangle at (x, y), for a missing frame.
     */
    private boolean place(int frame, int x, int y, int transform, int[] rect) {
        if (frame < 0 || frame >= frameTotal) {
            // The rectangle is empty, so a caller measuring it gets a width and height of 0.
            rect[0] = rect[2] = x;
            rect[1] = rect[3] = y;
            return false;
        }
        int f = frame * 6;
        int left = frames[f + 4];
        int top = frames[f + 5];
        int right = left + frames[f + 2];
        int bottom = top + frames[f + 3];
        // Example: offset (-10, -20) and size 30 x 40 give left -10 and right 20. Mirrored in X,
        // that becomes left -20 and right 10.
        if ((transform & 1) != 0) {
            int mirrored = -right;
            right = -left;
            left = mirrored;
        }
        if ((transform & 2) != 0) {
            int mirrored = -bottom;
            bottom = -top;
            top = mirrored;
        }
        // The turn is applied after both mirrors, matching TRANSFORMS, where bit 4 turns the
        // already mirrored frame. Example: left -10, top -20, right 20, bottom 20 turns to left
        // -20, top -10, right 20, bottom 20.
        if ((transform & 4) != 0) {
            // Clockwise, a point (dx, dy) goes to (-dy, dx).
            int turnedLeft = -bottom;
            int turnedRight = -top;
            bottom = right;
            top = left;
            left = turnedLeft;
            right = turnedRight;
        }
        rect[0] = x + left;
        rect[1] = y + top;
        rect[2] = x + right;
        rect[3] = y + bottom;
        return true;
    }

    /**
     * A copy of the image with every pixel that isn't fully transparent made white, keeping its
     * alpha, so frames keep their outline when flashing.
     */
    private static Image whiteCopy(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] argb = new int[width * height];
        source.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            // Only the colour bytes are set, and alpha is kept, so 0x80112233 becomes 0x80FFFFFF.
            if ((argb[i] & 0xff000000) != 0) {
                argb[i] |= 0x00ffffff;
            }
        }
        // Passing true keeps the alpha. Without it, the transparent surround would draw as well.
        return Image.createRGBImage(argb, width, height, true);
    }
}
