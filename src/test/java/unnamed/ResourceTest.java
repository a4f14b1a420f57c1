package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that reading data, wrapping text and timing sprite frames rest on.
 */
public class ResourceTest {

    @BeforeClass
    public static void device() throws Exception {
        // The engine is set up once for every test in this class.
        Game.engine();
    }

    @Test
    public void dataIsReadBigEndianWithUnsignedBytes() throws Exception {
        DataReader reader = new DataReader(9000);
        // A byte of 0xFF must read as 255, not -1.
        assertEquals(255, reader.read());
        assertEquals(0x1234, reader.readShort());
        // Shorts are signed, so bytes FF FE give -2.
        assertEquals(-2, reader.readShort());
        try {
            reader.read();
            fail("read past the end");
        } catch (EOFException e) {
            // the end of the data is an error, not a zero
        }
    }

    @Test
    public void textWrapsAtSpacesAndAtTheBreakCharacter() {
        FrameFactory.setFont(FrameFactory.font(0));
        TextBuffer text = new TextBuffer(16, null);
        text.append("aaa bbb|cc");
        // The full text's width is taken before truncating, for the second wrap.
        int width = FrameFactory.textWidth(text);
        text.setLength(7);
        // One pixel short of "aaa bbb": the second word goes to the next line.
        short[] layout = FrameFactory.wrapText(text, null, FrameFactory.textWidth(text) - 1, (short) '|');
        // layout[0] is the line count, followed by each line's start offset.
        assertEquals(2, layout[0]);
        assertEquals(0, layout[1]);
        assertEquals(4, layout[2]);
        text.setLength(0);
        text.append("aaa bbb|cc");
        // At full width only the break character splits the line, so the second line starts after
        // it, at 8.
        layout = FrameFactory.wrapText(text, layout, width, (short) '|');
        assertEquals(2, layout[0]);
        assertEquals(8, layout[2]);
        // The last offset is the end of the text, its length 10.
        assertEquals(10, layout[3]);
    }

    @Test
    public void spriteFramesAdvanceOnTheirTicksAndHoldWhenAsked() throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        DataReader reader = new DataReader(9001);
        sheet.load(reader);
        assertEquals(2, sheet.stepCount(0));
        assertEquals(3, sheet.sequenceDuration(0));
        SpriteSheet replaced = GameEngine.spriteSheets[3];
        // An object finds its sheet through spriteSheets, so the test sheet goes in slot 3. The
        // original is restored even if a check fails.
        GameEngine.spriteSheets[3] = sheet;
        try {
            checkFrames(sheet);
        } finally {
            GameEngine.spriteSheets[3] = replaced;
        }
    }

    private static void checkFrames(SpriteSheet sheet) {
        GameObject object = new GameObject(0);
        object.sheetIndex = 3;
        object.startAnimation(0);
        object.advanceFrame();
        object.advanceFrame();
        assertEquals(0, object.facing & 32);
        // The last frame's one tick ends the sequence: it wraps and says so once.
        object.advanceFrame();
        assertEquals(32, object.facing & 32);
        object.advanceFrame();
        assertEquals(0, object.facing & 32);
        // With the hold bit the sequence stops on its last frame and stays finished.
        object.facing = 2048;
        object.startAnimation(0);
        for (int i = 0; i < 6; i++) {
            object.advanceFrame();
        }
        assertEquals(32, object.facing & 32);
        sheet.computeBounds(sheet.frameAt(0, 1), 50, 60, 0);
        assertEquals(50, SpriteSheet.bounds[0]);
        assertEquals(54, SpriteSheet.bounds[2]);
        // An untimed sequence never moves.
        object.facing = 0;
        object.startAnimation(1);
        object.advanceFrame();
        assertFalse((object.facing & 32) != 0);
        // A duration of 0 marks a frame as untimed.
        assertTrue(sheet.frameDuration(1, 0) == 0);
    }
}
