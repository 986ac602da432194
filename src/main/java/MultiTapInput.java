/**
 * Builds an uppercase name of at most eight characters from phone-style multi-tap key presses.
 * pressKey maps a key bit to its letter group. Pressing the same key again before timeout runs out
 * replaces the last letter with the next one in the group; otherwise a new letter is appended.
 * tick counts timeout down by the elapsed time, and once it expires the cursor moves to the end of
 * the text.
 */
public final class MultiTapInput {
    private static final char[][] keyLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    private static final int[] keyCodes = {4, 8, 16, 32, 64, 128, 256, 512};
    public int cursor;
    public int length;
    private StringBuffer text = new StringBuffer(8);
    private int lastKey;
    private int timeout;
    private int cycleIndex;

    public final String getText() {
        return text.toString();
    }

    public final void setText(String text) {
        this.text = new StringBuffer(text);
        length = this.text.length();
        cursor = length;
        timeout = 0;
    }

    public final void backspace() {
        if (length > 0) {
            text.delete(length - 1, length);
            --length;
            if (cursor > length) {
                --cursor;
            }
            timeout = 0;
        }
    }

    public final void tick(int elapsed) {
        timeout -= elapsed;
        if (timeout < 0) {
            if (cursor < length) {
                cursor = length;
            }
            timeout = 0;
        }
    }

    public final void pressKey(int key) {
        int index = keyCodes.length;
        // Searches keyCodes from the end; a code that is not listed leaves index at -1, and the
        // press is ignored.
        while (--index >= 0 && key != keyCodes[index])
            ;

        if (index < 0) {
            return;
        }

        char[] letters = keyLetters[index];
        boolean same = false;

        // repeated press of the same key within the timeout cycles the last letter
        if (key == lastKey && timeout > 0) {
            // Cycling wraps: a fourth quick press on the key with A, B, C gives A again.
            ++cycleIndex;
            if (cycleIndex >= letters.length) {
                cycleIndex = 0;
            }
            same = true;
        } else {
            if (length >= 8) {
                timeout = 0;
                return;
            }

            if (cursor < length) {
                cursor = length;
            }
            cycleIndex = 0;
        }
        char ch = letters[cycleIndex];
        if (same) {
            text.setCharAt(length - 1, ch);
        } else {
            text.append(ch);
            ++length;
        }

        lastKey = key;
        if (letters.length > 1) {
            timeout = 1000;
        }
    }
}
