package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A text that can be rebuilt in place, so texts drawn every frame don't make new Strings.
 */
public final class TextBuffer {
    char[] chars;
    int length;
    // The font that was current when the text was made or loaded, so a new buffer can be made
    // for the same font. Drawing and measuring use FrameFactory's current font.
    Font font;

    TextBuffer(int capacity, Font font) {
        // A zero or negative capacity still gets a one-char array, as new char[] with a negative
        // size would throw.
        chars = new char[capacity > 0 ? capacity : 1];
        this.font = font;
    }

    Font font() {
        return font;
    }

    int length() {
        return length;
    }

    char charAt(int index) {
        return chars[index];
    }

    void setCharAt(int index, char c) {
        chars[index] = c;
    }

    /**
     * Cuts the text, or pads it with spaces: name entry sets the length first and then fills
     * every character with setCharAt.
     */
    void setLength(int newLength) {
        ensureCapacity(newLength);
        // Only a longer length pads; a shorter one just lowers length and leaves the old chars
        // past it in place.
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    /**
     * Appends the decimal form of the number, with a minus sign when it is negative.
     */
    void append(int number) {
        if (number == 0) {
            append("0");
            return;
        }
        // Digits are taken from the negative side, which also holds Integer.MIN_VALUE.
        int rest = number > 0 ? -number : number;
        int digits = 0;
        // Counts the digits on the negative value: -305 and 305 both give 3.
        for (int n = rest; n != 0; n /= 10) {
            digits++;
        }
        // One slot ahead of the digits is kept for the minus sign.
        int start = length + (number < 0 ? 1 : 0);
        ensureCapacity(start + digits);
        if (number < 0) {
            chars[length] = '-';
        }
        for (int i = start + digits - 1; i >= start; i--) {
            // A negative rest gives a remainder of 0 to -9, so '0' minus it is the digit; for 305
            // the digits 5, 0, 3 are written from the right.
            chars[i] = (char) ('0' - rest % 10);
            rest /= 10;
        }
        length = start + digits;
    }

    void append(String text) {
        int count = text.length();
        ensureCapacity(length + count);
        text.getChars(0, count, chars, length);
        length += count;
    }

    void append(TextBuffer text) {
        ensureCapacity(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            // Doubling keeps a text that grows one piece at a time from copying on every append.
            char[] grown = new char[Math.max(capacity, chars.length << 1)];
            // Only the first length chars are copied, which is why setLength pads after growing.
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }
}
