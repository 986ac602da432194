/*
 * Abstract full-screen canvas that a game subclass builds on: it reads length-prefixed chunks from
 * a resource pack into images, arrays and sound players, keeps save data in one record store,
 * wraps and scrolls text with inline icons, and turns key events into bit masks. Key events are
 * queued on the UI thread by keyPressed and keyReleased. Each frame the game thread must call
 * readKeys, then flushKeys, then tick for a press to be dispatched that frame. tick sends presses
 * to the menu (inputMode 1), to the scroll text (inputMode 2), or to a queue read by pollKey
 * (inputMode 0). wrapText fills an int layout array that drawWrapped, setItemText and
 * drawScrollText read back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas of the game: resource packs, texts, menus, keys, records,
 * sound and the frame timing that GameScreen builds on.
 */
public abstract class Dice extends Canvas {
    // key bits, as LevelTables lays them out
    public static final int KEY_UP = 1024;
    /**
     * The low bits 1 to 512 are the digit keys 0 to 9 (see keyBits), so these direction and soft
     * key bits start above them.
     */
    public static final int KEY_DOWN = 2048;
    public static final int KEY_LEFT = 4096;
    public static final int KEY_RIGHT = 8192;
    public static final int KEY_FIRE = 16384;
    public static final int KEY_SOFT_LEFT = 32768;
    public static final int KEY_SOFT_RIGHT = 65536;

    /**
     * One store holds every save slot; slot index i is record ID i + 1.
     */
    private static final String RECORD_STORE = "save";
    /**
     * Milliseconds an up or down key must stay held before tick repeats it, and the interval
     * between repeats.
     */
    private static final int REPEAT_DELAY = 400;

    private static Random random = new Random();

    private MIDlet midlet;

    // --- resources ---
    public DataInputStream dataStream;

    // --- timing ---
    public long frameTime;
    /**
     * -1 means no clip has started; resumeMusic sets it back to -1 so that playCue restarts a
     * looping cue it would otherwise skip.
     */
    public long musicStartTime = -1L;
    /**
     * Written by hideNotify and showNotify on the UI thread and read by tick on the game thread,
     * hence volatile.
     */
    private volatile boolean hidden;

    // --- sound and vibration ---
    public int soundLevel;
    public boolean vibrationOn;
    public boolean rumbleOn;
    /**
     * Indexed by cue id and sized by the types array of the first loadSounds call.
     */
    private Player[] players;
    /**
     * Last looping cue asked for, kept even while sound is off so that resumeMusic can start it
     * later.
     */
    private int musicCue = -1;
    private int playingCue = -1;

    // --- keys ---
    public int keyState;
    /**
     * tick repeats a held key only while this is zero or below; this class never changes it.
     */
    public int inputCooldown;
    /**
     * Each entry packs keyCode << 1 with bit 0 set for a press; once 32 are queued in a frame,
     * further events are dropped.
     */
    private int[] uiEvents = new int[32];
    private int uiEventCount;
    private int[] gameEvents = new int[32];
    private int gameEventCount;
    /**
     * Key codes pressed in this frame; flushKeys fills it and tick empties it.
     */
    private int[] newPresses = new int[32];
    private int newPressCount;
    private int heldBits;
    /**
     * Single key bits in press order, read oldest first by pollKey while inputMode is 0.
     */
    private int[] pressed = new int[64];
    private int pressedCount;
    /**
     * Bits of the latest press, used for auto-repeat; a release of any key sharing its bits clears
     * it.
     */
    private int heldKey;
    private int heldTime;

    // --- soft keys ---
    private int[] softKeys = {-1, -1};

    // --- menus ---
    public int menuId;
    public String[] menuItems;
    public int menuIndex;
    public int menuWidth;
    public int menuHeight;
    /**
     * 0 sends keys to the pressed queue, 1 to the menu, 2 to the scroll text.
     */
    public int inputMode;
    public BitmapFont textFont;

    // --- scrolling text ---
    public int scrollTextId;
    public int scrollTextHeight;
    private String scrollText;
    private int[] scrollLayout;
    /**
     * Box width used to centre or right-align the visible scroll lines.
     */
    private int scrollWidth;
    private int scrollTop;
    private int scrollLines;

    public Dice(MIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode is set so the canvas gets the soft keys and the whole screen.
        setFullScreenMode(true);
    }

    // --- hooks implemented by the game ---

    public abstract void drawFrame(Graphics graphics);

    public abstract void requestPause();

    public abstract void markFrameTime();

    /**
     * Receives the soft key value set by setSoftKeys.
     */
    public abstract void onCommand(int command);

    /**
     * Key is 0 up, 1 down, 2 left, 3 right, 4 select; arg is the menu index after the move.
     */
    public abstract void onKey(int key, int arg);

    /**
     * Commands: 5 back from a menu with its index, 6 and 7 scroll up and down, 8 leave the text, 9
     * '#' on menu 0.
     */
    public abstract void handleCommand(int command, int arg);

    /**
     * Frame is the digit after '@' in wrapped text; x is the icon's centre.
     */
    public abstract void drawPowerUpIcon(Graphics graphics, int frame, int x, int y);

    /**
     * Width an '@' icon takes in wrapped text, and the line height when it exceeds the font's.
     */
    public abstract int getIconSize();

    // --- canvas ---

    public void paint(Graphics graphics) {
        drawFrame(graphics);
    }

    // Also called as the MIDlet is destroyed, just before its display stops painting.
    protected void hideNotify() {
        // Setting hidden makes tick stop waiting for paints; the game is asked to pause.
        hidden = true;
        requestPause();
    }

    protected void showNotify() {
        hidden = false;
        // The frame clock is marked again so that time spent hidden is not counted as one long
        // frame.
        markFrameTime();
    }

    // --- random numbers and memory ---

    public static int nextInt(int n) {
        // A bound of zero or below returns 0 instead of throwing.
        if (n <= 0) {
            return 0;
        }
        // >>> 1 clears the sign bit so the remainder lies in 0..n-1; for n = 6 the result is 0 to
        // 5 even when nextInt() is negative.
        return (random.nextInt() >>> 1) % n;
    }

    public static boolean nextBoolean() {
        return (random.nextInt() & 1) == 0;
    }

    public static void releaseMemory() {
        System.gc();
    }

    // --- resource packs: each chunk is [int byteLength][payload] ---

    public final void openStream(String path) throws IOException {
        // A missing resource throws IOException with the path as its message.
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        dataStream = new DataInputStream(in);
    }

    public final void endLoad() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (IOException ignored) {
        }
        dataStream = null;
    }

    public final void readBytes(byte[] data) throws IOException {
        // Raw bytes with no length prefix; the caller knows how many to read.
        dataStream.readFully(data);
    }

    private byte[] readChunk() throws IOException {
        // Chunk layout: an int byte count, then that many bytes; a short pack ends in EOFException
        // from readFully.
        byte[] data = new byte[dataStream.readInt()];
        dataStream.readFully(data);
        return data;
    }

    public final Image readImage() throws IOException {
        byte[] data = readChunk();
        return Image.createImage(data, 0, data.length);
    }

    public final short[] readShorts() throws IOException {
        // The prefix counts bytes, so shifting by 1 gives the number of shorts; 10 bytes give 5
        // values.
        short[] values = new short[dataStream.readInt() >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = dataStream.readShort();
        }
        return values;
    }

    public final int[] readIntArray() throws IOException {
        // Four bytes per int: a prefix of 12 gives 3 values.
        int[] values = new int[dataStream.readInt() >> 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = dataStream.readInt();
        }
        return values;
    }

    public final void skipChunks(int chunks) throws IOException {
        // Runs exactly `chunks` times; zero or a negative count skips nothing.
        while (--chunks >= 0) {
            int left = dataStream.readInt();
            while (left > 0) {
                int skipped = dataStream.skipBytes(left);
                // skipBytes may skip fewer bytes than asked; a result of 0 means the stream ended,
                // and this throws rather than looping forever.
                if (skipped <= 0) {
                    throw new IOException("skipChunks");
                }
                left -= skipped;
            }
        }
    }

    public final TileSprite loadSpriteSheet(int width, int height, int columnShift) throws IOException {
        return new TileSprite(readImage(), width, height, columnShift);
    }

    public final TileSprite loadSprite(int width, int height) throws IOException {
        // Always passes 8 as the column shift.
        return loadSpriteSheet(width, height, 8);
    }

    // One text per line, UTF-8.
    public String[] loadFile(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Stops at end of stream (-1) and also on a 0-byte read.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector found = new Vector();
        int start = 0;
        // Splits on '\n' only, so a '\r' stays at the end of a line; a trailing newline adds no
        // empty line, "a\n\nb" gives "a", "" and "b", and an empty file gives no lines.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            found.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] lines = new String[found.size()];
        found.copyInto(lines);
        return lines;
    }

    // Sounds from the open pack: type 0 MIDI, 1 WAV.
    public final void loadSounds(int[] types, int first, int count) throws IOException {
        if (players == null) {
            players = new Player[types.length];
        }
        // Reads one chunk per cue, first to first + count - 1, even when a player fails, so the
        // stream stays aligned with the pack.
        for (int i = first; i < first + count; i++) {
            byte[] data = readChunk();
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(data),
                        types[i] == 0 ? "audio/midi" : "audio/x-wav");
                // Realizing and prefetching here keeps the later start() call short.
                player.realize();
                player.prefetch();
                players[i] = player;
            } catch (Exception ex) {
                // A failed clip leaves a null slot; playCue then plays nothing for that id.
                players[i] = null;
            }
        }
    }

    public static String replace(String text, String key, String value) {
        int at;
        // Replaces every occurrence, searching from the start each time; replace("@S pts", "@S",
        // 5) gives "5 pts".
        while ((at = text.indexOf(key)) >= 0) {
            text = text.substring(0, at) + value + text.substring(at + key.length());
        }
        return text;
    }

    public static String replace(String text, String key, int value) {
        return replace(text, key, Integer.toString(value));
    }

    public static String replace(String text, String[] keys, int[] values) {
        // keys and values are paired by index.
        for (int i = 0; i < keys.length; i++) {
            text = replace(text, keys[i], values[i]);
        }
        return text;
    }

    // --- record store ---

    public final byte[] readRecord(int index) {
        // Null when the slot was never written or the store could not be read.
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (index < store.getNumRecords()) {
                data = store.getRecord(index + 1);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }

    public final boolean writeRecord(int index, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE, true);
            // Pads with empty records so that record IDs stay contiguous: writing index 3 into a
            // store of 1 record adds IDs 2, 3 and 4, then sets ID 4.
            while (store.getNumRecords() <= index) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    // --- sound and vibration ---

    // Cues 0..5 are the clips of s.bin (loops 0: repeat until stopped); the others are tones.
    public final void playCue(int id, int loops) {
        if (loops == 0) {
            // The same looping cue already started is left running instead of restarting from the
            // beginning.
            if (musicCue == id && playingCue == id && musicStartTime >= 0) {
                return;
            }
            musicCue = id;
        }
        // Sound level 0 or below is silent, but musicCue has already been recorded above.
        if (soundLevel <= 0) {
            return;
        }
        try {
            // Ids inside the loaded clip array play clips; any other id, or any id when no clips
            // are loaded, plays a short tone.
            if (players != null && id < players.length) {
                // Only one clip plays at a time: the current one is stopped first.
                stopSound();
                Player player = players[id];
                if (player != null) {
                    // A loop count of -1 repeats the clip until it is stopped.
                    player.setLoopCount(loops == 0 ? -1 : loops);
                    player.start();
                    playingCue = id;
                    musicStartTime = System.currentTimeMillis();
                }
            } else {
                // Note 40 + id / 4 for 80 ms at volume 60; id 12 gives note 43.
                Manager.playTone(40 + id / 4, 80, 60);
            }
        } catch (Exception ignored) {
        }
    }

    private void stopSound() {
        if (playingCue >= 0 && players[playingCue] != null) {
            try {
                players[playingCue].stop();
                // Rewinding means the next start of this clip plays from the beginning.
                players[playingCue].setMediaTime(0);
            } catch (Exception ignored) {
            }
        }
        playingCue = -1;
    }

    // sound switched off: the music stops
    public final void stopMusic() {
        // Without loaded clips nothing can be playing.
        if (players != null) {
            stopSound();
        }
    }

    // sound switched on: the music comes back
    public final void resumeMusic() {
        if (musicCue >= 0) {
            // Clearing the start time defeats the already-playing check in playCue, so the cue is
            // started again.
            musicStartTime = -1L;
            playCue(musicCue, 0);
        }
    }

    public final void vibrate(int millis) {
        if (vibrationOn) {
            Display.getDisplay(midlet).vibrate(millis);
        }
    }

    // --- timing ---

    public final void resetTimer() {
        frameTime = 0L;
    }

    public final void enter() {
        // Drops queued presses and restarts the repeat delay, so keys from the last screen do not
        // act on the new one.
        pressedCount = 0;
        heldTime = 0;
    }

    public final void refresh() {
        heldTime = 0;
    }

    // Once a frame: draws the frame, then hands the new key presses on and repeats a held menu or text key.
    public final void tick(int elapsed) {
        // repaint only queues a paint; serviceRepaints waits for it, and it is skipped while the
        // canvas is hidden.
        repaint();
        if (!hidden) {
            serviceRepaints();
        }
        for (int i = 0; i < newPressCount; i++) {
            int keyCode = newPresses[i];
            // '#' on menu 0 in menu mode becomes command 9 instead of a normal key.
            if (inputMode == 1 && menuId == 0 && keyCode == Canvas.KEY_POUND) {
                handleCommand(9, 0);
            } else {
                dispatch(keyBits(keyCode));
            }
        }
        newPressCount = 0;
        // Only up and down repeat, and only in a menu or text. heldTime sums frame times; dispatch
        // sets it back to 0, so with 90 ms frames the fifth frame (450 ms) repeats, then the count
        // starts again.
        if (heldKey != 0 && inputMode != 0 && (heldKey & (KEY_UP | KEY_DOWN)) != 0) {
            heldTime += elapsed;
            if (heldTime >= REPEAT_DELAY && inputCooldown <= 0) {
                dispatch(heldKey);
            }
        }
    }

    // --- keys ---

    protected void keyPressed(int keyCode) {
        queueEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        queueEvent(keyCode, false);
    }

    // A '#' whose release came as a '3' (Shift let go first) comes back as repeats only.
    protected void keyRepeated(int keyCode) {
        // Other repeats are ignored because tick does its own repeating.
        if (keyCode == Canvas.KEY_POUND) {
            queueEvent(keyCode, true);
        }
    }

    private synchronized void queueEvent(int keyCode, boolean down) {
        if (uiEventCount < uiEvents.length) {
            // Pressing '5' (code 53) queues 107 and releasing it queues 106; a negative code such
            // as -6 survives, since >> 1 in flushKeys restores the sign.
            uiEvents[uiEventCount++] = down ? keyCode << 1 | 1 : keyCode << 1;
        }
    }

    // Takes the key events of the UI thread into the game thread.
    public final synchronized void readKeys() {
        // Synchronized with queueEvent so that no event arrives between the copy and the reset.
        System.arraycopy(uiEvents, 0, gameEvents, 0, uiEventCount);
        gameEventCount = uiEventCount;
        uiEventCount = 0;
    }

    // Applies the events taken by readKeys to the held bits; a key tapped within the frame counts as held for it.
    public final void flushKeys() {
        int tapped = 0;
        for (int i = 0; i < gameEventCount; i++) {
            int event = gameEvents[i];
            int bits = keyBits(event >> 1);
            // Bit 0 clear means a release.
            if ((event & 1) == 0) {
                heldBits &= ~bits;
                // Stops auto-repeat when a key sharing bits with the repeating key is let go.
                if ((heldKey & bits) != 0) {
                    heldKey = 0;
                }
            } else {
                heldBits |= bits;
                // A key pressed and released within one frame leaves heldBits unchanged, but
                // tapped keeps it in keyState for that frame.
                tapped |= bits;
                heldKey = bits;
                heldTime = 0;
                if (newPressCount < newPresses.length) {
                    newPresses[newPressCount++] = event >> 1;
                }
            }
        }
        gameEventCount = 0;
        // keyState is what the game reads as held this frame.
        keyState = heldBits | tapped;
    }

    private void dispatch(int bits) {
        heldTime = 0;
        if (inputMode == 1) {
            int count = menuItems.length;
            if ((bits & KEY_UP) != 0) {
                // Wraps around: with 4 items, up from index 0 gives (0 + 3) % 4 = 3.
                menuIndex = (menuIndex + count - 1) % count;
                onKey(0, menuIndex);
            } else if ((bits & KEY_DOWN) != 0) {
                menuIndex = (menuIndex + 1) % count;
                onKey(1, menuIndex);
            } else if ((bits & KEY_LEFT) != 0) {
                onKey(2, menuIndex);
            } else if ((bits & KEY_RIGHT) != 0) {
                onKey(3, menuIndex);
            } else if ((bits & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
                // Fire and the left soft key both select the item.
                onKey(4, menuIndex);
            } else if ((bits & KEY_SOFT_RIGHT) != 0) {
                handleCommand(5, menuIndex);
            }
        } else if (inputMode == 2) {
            if ((bits & KEY_UP) != 0) {
                // scrollTop stays within 0 and lines minus visible lines; the command is sent even
                // when it does not move.
                if (scrollTop > 0) {
                    scrollTop--;
                }
                handleCommand(6, 0);
            } else if ((bits & KEY_DOWN) != 0) {
                if (scrollTop + scrollLines < scrollLayout[0]) {
                    scrollTop++;
                }
                handleCommand(7, 0);
            } else if ((bits & (KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0) {
                handleCommand(8, 0);
            }
        } else {
            // Each set bit is queued on its own, lowest first: key 2 gives bit 4, then KEY_UP.
            for (int bit = 1; bit <= KEY_SOFT_RIGHT; bit <<= 1) {
                if ((bits & bit) != 0 && pressedCount < pressed.length) {
                    pressed[pressedCount++] = bit;
                }
            }
            // The left soft key wins when both soft bits are set.
            if ((bits & KEY_SOFT_LEFT) != 0 && softKeys[0] >= 0) {
                onCommand(softKeys[0]);
            } else if ((bits & KEY_SOFT_RIGHT) != 0 && softKeys[1] >= 0) {
                onCommand(softKeys[1]);
            }
        }
    }

    private int keyBits(int keyCode) {
        switch (keyCode) {
            // Digits 2, 4, 5, 6 and 8 carry their digit bit and a direction bit, so they work both
            // as numbers and as a keypad.
            case Canvas.KEY_NUM2:
                return 4 | KEY_UP;
            case Canvas.KEY_NUM4:
                return 16 | KEY_LEFT;
            case Canvas.KEY_NUM5:
                return 32 | KEY_FIRE;
            case Canvas.KEY_NUM6:
                return 64 | KEY_RIGHT;
            case Canvas.KEY_NUM8:
                return 256 | KEY_DOWN;
            // Codes -6 and -7 are taken as the left and right soft keys.
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Other digits map to 1 << digit: '0' gives 1, '9' gives 512.
            return 1 << (keyCode - Canvas.KEY_NUM0);
        }
        int action = 0;
        try {
            // getGameAction throws for a code the device does not know; such keys then map to 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        switch (action) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.FIRE:
                return KEY_FIRE;
        }
        return 0;
    }

    // Next pressed key bit, 0 when none.
    public final int pollKey() {
        if (pressedCount == 0) {
            return 0;
        }
        int bit = pressed[0];
        // Shifts the rest down so the queue stays oldest first.
        System.arraycopy(pressed, 1, pressed, 0, --pressedCount);
        return bit;
    }

    public final void clearInput() {
        pressedCount = 0;
        newPressCount = 0;
        keyState = 0;
        heldBits = 0;
        heldKey = 0;
        // Unlike releaseKeys, this also empties the queues and leaves menu and text mode.
        inputMode = 0;
    }

    // Held keys must be pressed again before they act on the next screen.
    public final void releaseKeys() {
        keyState = 0;
        heldBits = 0;
        heldKey = 0;
        heldTime = 0;
    }

    // --- soft keys: icon per side, -1 none ---

    public final void setSoftKeys(int[] icons) {
        // A shorter array leaves the missing sides at -1.
        softKeys[0] = icons.length > 0 ? icons[0] : -1;
        softKeys[1] = icons.length > 1 ? icons[1] : -1;
    }

    public final int softKeyIcon(int side) {
        return softKeys[side];
    }

    // --- menus ---

    public final void setMenu(int id, String[] items) {
        // textFont must be set before this is called.
        menuId = id;
        menuItems = items;
        menuIndex = 0;
        menuWidth = 0;
        for (int i = items.length; --i >= 0; ) {
            int width = textFont.stringWidth(items[i]);
            if (width > menuWidth) {
                menuWidth = width;
            }
        }
        // Item lines plus a 22-pixel gap between each: 3 items with a 10-pixel font give 2 * 32 +
        // 10 = 74.
        menuHeight = (items.length - 1) * (22 + textFont.lineHeight) + textFont.lineHeight;
    }

    // --- wrapped text: layout[0] lines, layout[1] height, then [width, x, y, firstChar, charCount] a line, then -1 ---

    public final void wrapText(String text, int width, int[] layout) {
        int length = text.length();
        // Line entries start after the two header slots.
        int out = 2;
        int lines = 0;
        int y = 0;
        int start = 0;
        // Needs room for five more entries plus the closing -1; text beyond the array's capacity
        // is not laid out.
        while (start < length && out + 6 <= layout.length) {
            int end = start;
            int lineWidth = 0;
            int breakAt = -1;
            int breakWidth = 0;
            boolean icon = false;
            while (end < length) {
                char c = text.charAt(end);
                int w;
                int step = 1;
                // '@' followed by a digit is one icon that takes two characters and getIconSize
                // pixels.
                if (isIcon(text, end)) {
                    w = getIconSize();
                    step = 2;
                } else {
                    w = textFont.charWidth(c) + textFont.spacing;
                }
                // Remembers the last space and the width before it as the fallback break.
                if (c == ' ') {
                    breakAt = end;
                    breakWidth = lineWidth;
                }
                // The end > start test puts at least one character or icon on each line, even one
                // wider than the box.
                if (lineWidth + w > width && end > start) {
                    break;
                }
                icon |= step == 2;
                lineWidth += w;
                end += step;
            }
            // When the line ran out of room and had a space after its start, it breaks there;
            // otherwise a word is cut mid-word.
            if (end < length && breakAt > start) {
                end = breakAt;
                lineWidth = breakWidth;
            }
            // A line holding an icon taller than the font takes the icon's height.
            int height = icon && getIconSize() > textFont.lineHeight ? getIconSize() : textFont.lineHeight;
            layout[out++] = lineWidth;
            // The x offset is always 0 here; drawLines adds it to the caller's x.
            layout[out++] = 0;
            layout[out++] = y;
            layout[out++] = start;
            layout[out++] = end - start;
            // One pixel between lines.
            y += height + 1;
            lines++;
            start = end;
            // Leading spaces of the next line are skipped.
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
        }
        layout[out] = -1;
        layout[0] = lines;
        // The last line's gap is not counted: two 10-pixel lines end with y = 22 and a height of
        // 21.
        layout[1] = lines > 0 ? y - 1 : 0;
    }

    private boolean isIcon(String text, int at) {
        return text.charAt(at) == '@' && at + 1 < text.length()
                && text.charAt(at + 1) >= '0' && text.charAt(at + 1) <= '9';
    }

    public final void drawWrapped(Graphics graphics, String text, int[] layout, int x, int y, int anchor) {
        // With a box width of 0, HCENTER centres each line on x and RIGHT ends each line at x.
        drawLines(graphics, text, layout, 0, layout[0], x, y, anchor, 0);
    }

    private void drawLines(Graphics graphics, String text, int[] layout, int first, int count, int x, int y,
                           int anchor, int boxWidth) {
        // The y of the first drawn line is subtracted so a scrolled window starts at the given y.
        int top = layout[2 + first * 5 + 2];
        for (int line = first; line < first + count; line++) {
            int at = 2 + line * 5;
            int lineWidth = layout[at];
            int lineX = x + layout[at + 1];
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (boxWidth - lineWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += boxWidth - lineWidth;
            }
            int lineY = y + layout[at + 2] - top;
            int start = layout[at + 3];
            int end = start + layout[at + 4];
            // The slot runs to the next line's y, or the text height + 1 for the last line; text
            // is centred in it, so a 16-pixel icon line with a 10-pixel font gives (17 - 1 - 10) /
            // 2 = 3.
            int nextTop = line + 1 < layout[0] ? layout[at + 7] : layout[1] + 1;
            int textY = lineY + (nextTop - layout[at + 2] - 1 - textFont.lineHeight) / 2;
            int runStart = start;
            // Runs to end inclusive so the last run of text is drawn when i reaches end.
            for (int i = start; i <= end; i++) {
                boolean icon = i < end && isIcon(text, i);
                if (i == end || icon) {
                    if (i > runStart) {
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        // 20 is Graphics.TOP | Graphics.LEFT.
                        textFont.drawSubstring(graphics, text, runStart, i - runStart, lineX, textY, 20);
                        lineX += textFont.stringWidth(text.substring(runStart, i)) + textFont.spacing;
                    }
                    if (icon) {
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        drawPowerUpIcon(graphics, text.charAt(i + 1) - '0', lineX + (getIconSize() >> 1), lineY);
                        lineX += getIconSize();
                        // Skips the icon's digit; the next text run starts after it.
                        i++;
                        runStart = i + 1;
                    }
                }
            }
        }
    }

    // A text with a scroll window of the given number of lines.
    public final void setItemText(int id, String text, int[] layout, int width, int lines) {
        scrollTextId = id;
        scrollText = text;
        scrollLayout = layout;
        scrollWidth = width;
        scrollTop = 0;
        wrapText(text, width, layout);
        // The visible window never exceeds the number of wrapped lines.
        scrollLines = lines < layout[0] ? lines : layout[0];
        scrollTextHeight = 0;
        if (scrollLines > 0) {
            int last = 2 + (scrollLines - 1) * 5;
            // Height runs from the top to the bottom of the last visible line.
            scrollTextHeight = layout[last + 2] + textFont.lineHeight;
        }
        // Up, down and select now scroll and close this text instead of moving a menu.
        inputMode = 2;
    }

    public final void drawScrollText(Graphics graphics, int x, int y, int anchor) {
        if (scrollText != null) {
            drawLines(graphics, scrollText, scrollLayout, scrollTop, scrollLines, x, y, anchor, scrollWidth);
        }
    }

    // 1: more text above, 2: more below
    public final int scrollFlags() {
        int flags = 0;
        if (scrollTop > 0) {
            flags |= 1;
        }
        // Needs setItemText first, which sets scrollLayout.
        if (scrollTop + scrollLines < scrollLayout[0]) {
            flags |= 2;
        }
        return flags;
    }
}
