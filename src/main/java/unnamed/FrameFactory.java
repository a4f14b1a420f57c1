package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, fonts and off-screen frames. Texts come from one file per language; they are measured
 * and drawn in the current font, onto target.
 */
public final class FrameFactory {
    // Text is drawn in this colour whatever colour the caller last set: the lines and boxes drawn
    // around texts set their own colours, and text must stay readable over them.
    private static final int TEXT_COLOR = 0xFFFFFF;

    // The engine sets this before anything draws text.
    static DrawContext target;

    // texts[id] is line id of the current language file.
    private static String[] texts = new String[0];

    // Font 0 is the default small font, 1 the bold one, 2 the large credits font.
    private static Font[] fonts = new Font[3];
    /**
     * Measuring and drawing use this font. It stays null until setFont or the first currentFont
     * call, which picks font 0.
     */
    private static Font current;

    /**
     * A mutable image, so it can be drawn on; MIDP fills a new mutable image with white.
     */
    static GameFrame createFrame(int width, int height) {
        return new GameFrame(Image.createImage(width, height));
    }

    /**
     * Reads "/lang<language>.txt": UTF-8, one text per line, so a text's id is its line number
     * counted from 0. An empty line is an unused id.
     */
    static void loadTexts(int language) {
        InputStream in = FrameFactory.class.getResourceAsStream("/lang" + language + ".txt");
        String all = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // The whole file is gathered before decoding, so a multi-byte UTF-8 character split
            // between two chunks still decodes.
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            all = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
        }
        // One more text than there are newlines. A file ending in '\n' gives an empty last text,
        // and an empty or unread file gives one empty text.
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        String[] table = new String[count];
        int start = 0;
        for (int id = 0; id < count; id++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                // The last text has no newline after it and runs to the end of the data.
                end = all.length();
            }
            // Lines end at '\n' only: a '\r' before it stays part of the text.
            table[id] = all.substring(start, end);
            start = end + 1;
        }
        texts = table;
    }

    /**
     * Copies text id into reuse, or into a new buffer when reuse is null, and returns it. An id
     * that the language file doesn't have gives an empty text.
     */
    static TextBuffer loadText(int id, TextBuffer reuse) {
        String text = id >= 0 && id < texts.length ? texts[id] : "";
        // A new buffer is sized to the text. A reused one is emptied and refilled, so whatever it
        // held before is gone.
        TextBuffer buffer = reuse != null ? reuse : new TextBuffer(text.length(), currentFont());
        buffer.setLength(0);
        buffer.append(text);
        // A reused buffer takes the font current now, not the one it was made with.
        buffer.font = currentFont();
        return buffer;
    }

    /**
     * Font id 0 is the default small font, 1 the bold one and 2 the large credits font. A font
     * is made when first asked for, and again after unload.
     */
    static Font font(int id) {
        // id must be 0..2, as fonts has three slots; any id above 1 gets the large bold font.
        if (fonts[id] == null) {
            switch (id) {
                case 0:
                    fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    break;
                case 1:
                    fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    break;
                default:
                    fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    break;
            }
        }
        return fonts[id];
    }

    /**
     * null makes the next measure or draw fall back to font 0.
     */
    static void setFont(Font font) {
        current = font;
    }

    /**
     * Drops the cached font id; the main menu does it to the credits font before a game starts.
     */
    static void unloadFont(int id) {
        // The current font is left alone: a font set with setFont stays in use until setFont is
        // called again.
        fonts[id] = null;
    }

    private static Font currentFont() {
        if (current == null) {
            current = font(0);
        }
        return current;
    }

    static int textWidth(TextBuffer text) {
        // The width is in the current font, which may differ from the text.font the buffer was
        // filled with.
        return currentFont().charsWidth(text.chars, 0, text.length);
    }

    static int lineHeight() {
        return currentFont().getHeight();
    }

    /**
     * Draws the text with an anchor of 1 HCENTER, 4 LEFT, 8 RIGHT, ORed with 2 for the top edge;
     * a missing horizontal part means left, so 0 and 2 are both top-left. The callers box a
     * line drawn with 2 between y and y + lineHeight(), so 2 is the top and not a centre.
     */
    static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawChars(text.chars, 0, text.length, x, y, anchor);
    }

    /**
     * end is exclusive: characters start..end-1 are drawn.
     */
    private static void drawChars(char[] chars, int start, int end, int x, int y, int anchor) {
        Graphics g = target.graphics;
        Font font = currentFont();
        // The left edge is worked out here, so the text is always drawn from its top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halving rounds down, so the extra pixel of an odd width goes to the right: width 41
            // at x 100 starts at 80.
            x -= font.charsWidth(chars, start, end - start) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.charsWidth(chars, start, end - start);
        }
        // The caller's colour is put back, so the lines and boxes drawn after the text keep
        // theirs.
        int color = g.getColor();
        g.setFont(font);
        g.setColor(TEXT_COLOR);
        // Only the horizontal part of the anchor counts: y is always the top edge.
        g.drawChars(chars, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }

    /**
     * Splits the text into lines at most maxWidth pixels wide, breaking at spaces (or inside a
     * word that is wider than a line). breakChar always starts a new line and is not drawn.
     * The layout is [0] = line count n, [1..n] = index of the first character of each line,
     * [n + 1] = end of the text, [n + 2] = breakChar, so drawLines can leave it out. reuse is
     * filled when it is long enough, else a new array is returned.
     */
    static short[] wrapText(TextBuffer text, short[] reuse, int maxWidth, short breakChar) {
        Font font = currentFont();
        char[] chars = text.chars;
        int length = text.length;
        // Line starts are gathered here first, as the line count is known only at the end.
        short[] starts = new short[8];
        int lines = 0;
        int start = 0;
        // An empty text has no lines; every line holds at least one character, so this ends.
        while (start < length) {
            if (lines == starts.length) {
                // Doubles each time: 8, 16, 32 starts.
                short[] grown = new short[lines << 1];
                System.arraycopy(starts, 0, grown, 0, lines);
                starts = grown;
            }
            starts[lines++] = (short) start;
            int width = 0;
            int lastSpace = -1;
            // When no break is found, the rest of the text is one line.
            int next = length;
            for (int i = start; i < length; i++) {
                char c = chars[i];
                if (c == breakChar) {
                    // The breakChar belongs to the line it ends, and the next line starts after
                    // it.
                    next = i + 1;
                    break;
                }
                width += font.charWidth(c);
                if (width > maxWidth && c != ' ' && i > start) {
                    // Break after the last space, or inside the word when it fills the line.
                    next = lastSpace > start ? lastSpace + 1 : i;
                    // The spaces that end a line are not carried to the start of the next one.
                    while (next < length && chars[next] == ' ') {
                        next++;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
            }
            start = next;
        }
        // The layout needs lines + 3 shorts. A longer reuse array keeps whatever it held after
        // [lines + 2].
        short[] layout = reuse != null && reuse.length >= lines + 3 ? reuse : new short[lines + 3];
        layout[0] = (short) lines;
        System.arraycopy(starts, 0, layout, 1, lines);
        // Each line ends where the next one starts, so the last line needs this end mark.
        layout[lines + 1] = (short) length;
        // Kept in the layout, as drawLines gets only the layout and must trim this character.
        layout[lines + 2] = breakChar;
        return layout;
    }

    /**
     * Draws count lines of a wrapText layout from line first (1-based, as layout[first] is its
     * start), one lineHeight apart from y, each line placed by the anchor.
     */
    static void drawLines(TextBuffer text, short[] layout, int first, int count, int x, int y, int anchor) {
        int lines = layout[0];
        short breakChar = layout[lines + 2];
        int height = lineHeight();
        // The loop stops at the last line, so count may run past it.
        for (int line = first; line < first + count && line <= lines; line++) {
            int start = layout[line];
            // The next line's start, or for the last line the text end at layout[lines + 1].
            int end = layout[line + 1];
            // The breakChar and the spaces that end a line take no room on screen.
            while (end > start && (text.chars[end - 1] == ' ' || text.chars[end - 1] == breakChar)) {
                end--;
            }
            // Counted from first, so line first is drawn at y.
            drawChars(text.chars, start, end, x, y + (line - first) * height, anchor);
        }
    }
}
