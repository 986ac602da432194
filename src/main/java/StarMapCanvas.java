/*
 * Drives a 240x300 MIDP canvas for the game's screens. It loads fonts, pictures, sprites and trig
 * tables from packed resource streams, keeps a set of timed animations, and draws each screen by a
 * numeric state. A subclass supplies handleCommand and onStateChanged. setState clears the shared
 * texts, lets onStateChanged fill them, then arms the text flash and picks the panel edge shapes.
 * update(state, delta) advances the shared timers, the background sparkles and a flying background
 * object, then the state's own animation, which may move to the next state; paint(graphics, state)
 * draws the matching screen, then the common footer, texts, message and soft-key icons.
 * loadCoreAssets and loadUiAssets must run before update or paint use the sprites, tables and slot
 * sequences they create.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class StarMapCanvas extends Dice {
    /**
     * Resource paths read by loadCoreAssets; as public statics they can be reassigned before that
     * call to load other font files.
     */
    public static String selectedFontPath = "/font-selected_8x6.cf";
    public static String headerFontPath = "/font-header_16x14.cf";
    /**
     * Indexed by the mode passed to initMap: true starts a 1500-unit fade that uncovers the map,
     * false shows the map at once and runs only the hold time.
     */
    private static final boolean[] timedModeFlags = {true, true, false};
    public static final int[] unlockCounts = {0, 0, 1, 2, 3, 5};
    /**
     * Maps a planet index to its entry in GameScreen.difficultyTextIds for drawInfo; here each
     * index maps to itself.
     */
    private static final int[] indexOrder = {0, 1, 2, 3, 4, 5};
    /**
     * Strip heights for fillBars, paired entry by entry with menuColors for a selected label; they
     * add up to 23, the height of the tab tiles drawn at both ends.
     */
    private static final int[] selectedBarHeights = {1, 1, 1, 13, 3, 1, 1, 2};
    /**
     * Strip heights paired with gradientColors for an unselected label, also 23 in total; strips
     * whose colour is 0 are left unpainted.
     */
    private static final int[] barHeights = {1, 2, 1, 1, 1, 1, 8, 2, 4, 2};
    /**
     * Vertical edge offsets looked up by edge codes: row 0 (positive) serves leftEdgeMap at the
     * panel's top, row 1 (negative) serves rightEdgeMap at its bottom; buildRuns turns them into
     * clip bands per 24-pixel column.
     */
    private static final byte[][] offsetTable = {{19, 19, 9, 9, 9, 19}, {-7, -7, -19, -19, -19, -7}};
    /**
     * Frame sizes of the five flying background objects, indexed by activeEffect; layoutEffect
     * uses them to start and end each flight fully off screen.
     */
    private static final int[] objectWidths = {60, 50, 9, 30, 60};
    private static final int[] objectHeights = {30, 25, 9, 30, 30};
    /**
     * Per card on the slot-select screen: x of the orbit centre from the header's left edge, and
     * orbit width and height whose halves are the radii given to scaleX and scaleY.
     */
    private static final int[] slotX = {82, 83, 86, 93, 101, 113};
    private static final int[] slotWidths = {60, 85, 107, 139, 173, 211};
    private static final int[] slotHeights = {60, 85, 107, 139, 171, 204};
    /**
     * Sign of slideDelta when moving from slot i to slot i+1; slideSlot negates it for the move
     * back, so five entries cover the six slots.
     */
    private static final int[] slotDirections = {-1, 1, -1, 1, 1};
    private static final int[] gradientColors = {0, -12120440, -11200612, -9622089, -5870359, -8635195, -9622089, -11200612, -12120440, 0};
    /**
     * Thirty-six triples of x, y and sparkle size 0..2; the size picks both the sprite in
     * tileSprites and the frame list in frameTable.
     */
    private static final int[] hotspotData = {47, 92, 0, 101, 54, 0, 168, 116, 0, 221, 25, 0, 81, 121, 0, 16, 51, 0, 146, 235, 0, 201, 194, 0, 209, 271, 0, 31, 266, 0, 31, 209, 0, 47, 164, 0, 113, 299, 0, 82, 194, 0, 83, 131, 0, 53, 61, 1, 217, 29, 1, 201, 72, 1, 147, 75, 1, 177, 92, 1, 185, 217, 1, 221, 281, 1, 119, 292, 1, 15, 281, 1, 10, 221, 1, 12, 31, 1, 17, 86, 1, 121, 184, 1, 76, 21, 2, 188, 29, 2, 199, 138, 2, 153, 260, 2, 66, 276, 2, 86, 157, 2, 155, 141, 2, 18, 153, 2};
    /**
     * Per loaded picture id, the rectangle that update keeps free of new sparkles while that
     * picture is the background.
     */
    private static final int[] regionX = {35, 0, 0, 0, 0, 0};
    private static final int[] regionY = {0, 135, 0, 175, 0, 200};
    private static final int[] regionWidths = {205, 240, 125, 240, 240, 240};
    private static final int[] regionHeights = {160, 185, 170, 145, 130, 120};
    /**
     * Icon codes for a full-width row of ten 24-pixel tiles drawn behind the top text (A) and the
     * bottom text (B).
     */
    private static final byte[] iconRowA = {0, 1, 1, 1, 1, 1, 1, 1, 1, 2};
    private static final byte[] iconRowB = {2, 3, 3, 3, 3, 3, 3, 3, 3, 0};
    /**
     * Edge code rows of ten 24-pixel columns that setState pairs as leftEdgeMap and rightEdgeMap;
     * each code indexes offsetTable and is also the icon tile drawTiled puts on that column.
     */
    private static final byte[] frameSeqA = {0, 0, 0, 1, 2, 3, 3, 3, 4, 5};
    private static final byte[] frameSeqB = {0, 0, 0, 0, 1, 2, 3, 3, 3, 3};
    private static final byte[] frameSeqC = {0, 0, 0, 0, 0, 1, 2, 3, 4, 5};
    private static final byte[] frameSeqD = {0, 0, 0, 1, 2, 3, 3, 3, 4, 5};
    private static final byte[] frameSeqE = {3, 3, 3, 3, 4, 5, 0, 0, 0, 0};
    private static final byte[] frameSeqF = {3, 3, 3, 4, 5, 0, 0, 0, 0, 1};
    private static final byte[] frameSeqG = {1, 2, 3, 3, 4, 5, 0, 0, 0, 0};
    private static final byte[] frameSeqH = {3, 3, 3, 3, 3, 4, 5, 0, 0, 1};
    /**
     * Square frame sizes of the three sparkle sprites, read in this order from the preload stream.
     */
    private static final int[] cardSizes = {3, 7, 11};
    /**
     * Starting angles of the six cards (256 steps per turn), and how far each card turns per
     * update while sliding; the unequal steps make the cards move at different speeds.
     */
    private static final int[] defaultSliderValues = {64, 135, 35, 110, 80, 220};
    private static final int[] sliderSteps = {12, 11, 8, 9, 10, 7};
    /**
     * Strip colours of a selected label, paired with selectedBarHeights.
     */
    private static final int[] menuColors = {-15449549, -15430813, -5051176, -1836819, -5051176, -1836819, -15449549, -16184051};
    /**
     * Outline colours of the state-63 selection flash; the array's length also sets how many steps
     * run before handleCommand is called.
     */
    private static final int[] flashColors = {15466484, -8283764, -11377061, -15525354};
    /**
     * Fill colours behind the panel tiles, indexed by activeHint as it counts down after a key
     * press.
     */
    private static final int[] highlightColors = {-14799319, -14140106, -12755887, -14140106, -14799319};
    /**
     * Frame lists for the big centre sprite and the highlight ring of the slot-select screen.
     */
    private static final byte[] slideStatesA = {0, 1, 2, 3, 2, 1};
    private static final byte[] slideStatesB = {0, 0, 1, 2, 3, 3};
    /**
     * Title sprite frames: cursorFrames while it runs over empty space, cursorFramesAlt while it
     * crosses the title text.
     */
    private static final byte[] cursorFrames = {6, 7, 8};
    private static final byte[] cursorFramesAlt = {0, 1, 2, 3, 4, 5};
    /**
     * HUD slot portrait frames: emptySlotFrames plays once when a slot is filled, bounceFrames is
     * the single frame a slot rests on after a finished loop, and shakeFrames is a short run of
     * frames 2 and 3.
     */
    private static final byte[] emptySlotFrames = {0, 1, 2};
    private static final byte[] bounceFrames = {2};
    private static final byte[] shakeFrames = {2, 2, 2, 3};
    /**
     * Pixel offsets that make the scroll arrows bob; paint adds scrollAnim's current value to the
     * arrow positions.
     */
    private static final byte[] scrollFrames = {0, 0, 0, 1, 2, 2, 1};
    /**
     * Frame lists for sparkle sizes 0, 1 and 2; a sparkle ends when its counter in cellStates
     * reaches the list length, after 6, 6 or 9 updates.
     */
    private static final byte[][] frameTable = {{0, 1, 1, 1, 1, 0}, {0, 1, 2, 2, 1, 0}, {0, 1, 2, 3, 4, 3, 2, 1, 0}};
    /**
     * Maps the code from softKeyIcon to a ringSprite tile; codes 0 and 1 share tile 0.
     */
    private static final int[] digitIndices = {0, 0, 1, 2, 3};
    private static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Frame lists of the five flying objects, indexed by activeEffect.
     */
    private static final byte[][] effectPatterns = {{2, 3, 4, 2, 3, 4, 0, 1}, {0, 0, 0, 1, 1, 2, 2, 0, 0, 0, 3, 3, 4, 4}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2}};
    public boolean running = false;
    /**
     * Id of the picture held in loadedBackground, -1 until setBackground loads one; it also
     * indexes the region arrays.
     */
    private int loadedImageId = -1;
    public String topText;
    public String bottomText;
    public String centerText;
    /**
     * Edge code rows used by drawTiled for the panel's top and bottom; only setState sets them,
     * and only for the states it lists.
     */
    private byte[] leftEdgeMap;
    private byte[] rightEdgeMap;
    /**
     * Fixed-point trig tables from the ui stream, one entry per step of a 256-step turn; callers
     * shift products right by 14, so 16384 stands for 1.
     */
    private short[] cosTable;
    private short[] sinTable;
    public int viewX;
    public int viewY;
    /**
     * One flag per 8x8 cell of the map picture, row by row, true while the cell is covered in
     * black; tileCols*tileRows must fit in its 1110 entries.
     */
    private boolean[] dirtyTiles = new boolean[1110];
    /**
     * Fade time and hold time left on the map screen, both lowered by update's delta.
     */
    private int fadeTimer;
    private int holdTimer;
    /**
     * Map tiling: cell counts, the picture's top-left corner and the cell grid's top-left corner,
     * both centred on (120,150).
     */
    private int tileCols;
    private int tileRows;
    private int imageX;
    private int imageY;
    private int gridX;
    private int gridY;
    public BitmapFont titleFont;
    public BitmapFont bodyFont;
    public String[] labels;
    public String[] labelsB;
    public String[] stageTexts;
    /**
     * Scratch output of wrapText shared by the ending text and the info, planet and message
     * screens, each of which wraps just before drawing. Index 1 is used as the block height; from
     * index 2 each line takes five ints: a value that is negative after the last line, one
     * drawScrolling skips, the line's y, its first char and its char count.
     */
    public int[] textLayout = new int[450];
    /**
     * Width the menu labels grow to while sliding in: menuWidth+24, capped at 120.
     */
    public int maxSlider;
    /**
     * Step of the state-63 outline flash, from -1 up to flashColors.length.
     */
    public int sliderIndex;
    public int sliderOffset;
    /**
     * Countdown from 5 set by onKey; update lowers it by one per tick and drawTiled uses it to
     * choose the panel fill colour.
     */
    public int activeHint;
    /**
     * Per menu item: true items flash the panel on keys 2, 3 and 4 and pass them on; false items
     * give no flash on keys 2 and 3, and key 4 starts the state-63 flash instead.
     */
    public boolean[] itemAdjustable;
    public boolean backAllowed;
    public String messageText;
    /**
     * Priority of messageText: a new message replaces it only if its priority number is not
     * higher. messageTimeout counts updates until it is cleared, 0 meaning it stays.
     */
    private int messagePriority;
    private int messageTimeout;
    private int[] messageLayout = new int[50];
    private boolean initialized;
    /**
     * Current angle of each card, 0..255; only the selected card is drawn at 64 instead once a
     * slide has stopped.
     */
    private int[] slotValues = new int[6];
    public int selectedSlot;
    /**
     * slideDelta is +1, -1 or 0 while cards turn; pendingSlide is a step queued by showSlotSelect
     * and applied on the next state-50 update.
     */
    public int slideDelta;
    public int pendingSlide;
    /**
     * Sprite id shown in each of the six HUD slots, -1 when free; slotSprites runs each slot's
     * portrait frames.
     */
    private int[] slotOccupants = new int[6];
    private FrameSequence[] slotSprites = new FrameSequence[6];
    /**
     * Blink counters: each counts down, and a bit mask tested on its value decides whether its
     * item shows.
     */
    private int flashTimer;
    private int alertBlinkTimer;
    private int pulseTimer;
    private int messageBlinkTimer;
    private boolean topTextVisible;
    private boolean bottomTextVisible;
    private int stepTimer;
    /**
     * Ending sequence: stage text shown (-1 before the first), updates left at the current stage,
     * chars typed so far, and whether the boss fight has run.
     */
    private int stageIndex;
    private int textCharIndex;
    private boolean bossDone;
    /**
     * Frame counter of each hotspot's sparkle, -1 when idle.
     */
    private int[] cellStates = new int[36];
    private int spawnTimer;
    /**
     * Flying object 0..4, or -1 when none. effectProgress counts the ticks of a flight, and while
     * none flies it counts down to the next one.
     */
    private int activeEffect = -1;
    /**
     * Start and end x, y of the current flight, filled by layoutEffect.
     */
    private int[] effectStart = new int[2];
    private int[] effectEnd = new int[2];
    private int effectProgress;
    private int effectDuration;
    /**
     * Right edge of the revealed title text, and the title sprite's x, in state 21.
     */
    private int slideX;
    public Image mapImage;
    private Image currentBackground;
    private Image mainBackground;
    private Image loadedBackground;
    private Image headerImage;
    private Image panelImage;
    private Image cursorImage;
    private Image selectedCursorImage;
    private Image overlayImage;
    private Image tileImage;
    private Image barImage;
    private Image footerImage;
    private Image titleBackdropImage;
    private TileSprite tabSprite;
    private TileSprite[] iconSprites = new TileSprite[3];
    public TileSprite badgeSprite;
    public TileSprite portraitSprite;
    private TileSprite bigSprite;
    private TileSprite cardSprite;
    private TileSprite highlightSprite;
    private TileSprite titleSprite;
    private TileSprite arrowSprite;
    private TileSprite ringSprite;
    private TileSprite[] tileSprites = new TileSprite[3];
    private TileSprite[] objectSprites = new TileSprite[5];
    private FrameSequence slideAnimA = new FrameSequence();
    private FrameSequence slideAnimB = new FrameSequence();
    private FrameSequence scrollAnim = new FrameSequence();
    private FrameSequence titleAnim = new FrameSequence();
    private FrameSequence effectAnim = new FrameSequence();


    /**
     * Marks every hotspot idle. spawnTimer and effectProgress start at 0, so the first running
     * update may start both a sparkle and a flight.
     */
    public StarMapCanvas(MIDlet dlet) {
        super(dlet);
        for (int index = 36; --index >= 0; ) {
            this.cellStates[index] = -1;
        }
    }

    /**
     * Receives the keys onKey passes on, and key 4 with the menu index when the state-63 flash
     * ends.
     */
    public abstract void handleCommand(int p0, int p1);

    /**
     * Called by setState after it clears topText, bottomText and messageText and before it reads
     * them, so an implementation sets the new state's texts here.
     */
    public abstract void onStateChanged(int p0);

    /**
     * Items come from the stream in the order these calls are made between openStream and endLoad,
     * since no call names an item; reordering them would put data into the wrong fields.
     */
    public final void loadCoreAssets() throws IOException {
        this.titleFont = new BitmapFont(selectedFontPath);
        this.bodyFont = new BitmapFont(headerFontPath);
        openStream("/preload.bin");
        this.mainBackground = readImage();
        // Sparkle sprites of 3, 7 and 11 pixels, centred so drawBackground can draw them straight
        // at the hotspot points.
        for (int i = 0; i < 3; i++) {
            this.tileSprites[i] = loadSprite(cardSizes[i], cardSizes[i]);
            this.tileSprites[i].centre();
        }
        this.footerImage = readImage();
        this.ringSprite = loadSprite(22, 22);
        this.cursorImage = readImage();
        this.selectedCursorImage = readImage();
        // The tab sheet holds the label end caps; the three icon sheets serve the panel's top edge
        // (0), its bottom edge (1) and the text bars (2).
        this.tabSprite = loadSpriteSheet(12, 23, 0);
        for (int i = 0; i < 3; i++) {
            this.iconSprites[i] = loadSpriteSheet(24, 19, 0);
        }
        this.panelImage = readImage();
        this.arrowSprite = loadSprite(11, 11);
        endLoad();
        // Starts the arrow bob, which update advances on every call.
        this.scrollAnim.play(scrollFrames);
    }

    public final void loadUiAssets() throws IOException {
        openStream("/ui.bin");
        // The trig tables come first in the ui stream; scaleX, scaleY and angleFromVector read
        // them.
        this.cosTable = readShorts();
        this.sinTable = readShorts();
        this.headerImage = readImage();
        this.bigSprite = loadSpriteSheet(41, 41, 8);
        this.cardSprite = loadSpriteSheet(22, 22, 8);
        this.highlightSprite = loadSpriteSheet(34, 34, 8);
        this.overlayImage = readImage();
        this.tileImage = readImage();
        this.badgeSprite = loadSprite(14, 10);
        this.portraitSprite = loadSprite(24, 16);
        this.barImage = readImage();
        this.titleBackdropImage = readImage();
        // Offsets of -27 and -24, half the 54x50 frame, shift the drawn frame so slideX marks its
        // middle; at slideX 267 its left edge is at 240.
        this.titleSprite = loadSprite(54, 50);
        this.titleSprite.offsetX = -27;
        this.titleSprite.offsetY = -24;
        endLoad();
        openStream("/bg-objects.bin");
        for (int i = 0; i < 5; i++) {
            this.objectSprites[i] = loadSprite(objectWidths[i], objectHeights[i]);
        }
        endLoad();
        // The slot sequences exist only after this loop, so addSlot, markSlotBounce, markSlotShake
        // and state 0 of update must not run before this method.
        for (int index = 6; --index >= 0; ) {
            this.slotSprites[index] = new FrameSequence();
        }
    }

    /**
     * A negative id selects the preloaded main picture. A non-negative id loads "/p" + id + ".png"
     * and reuses it while the id stays the same: setBackground(3) twice loads /p3.png once. Only
     * one loaded picture is kept at a time.
     */
    public final void setBackground(int id) {
        if (id < 0) {
            this.currentBackground = this.mainBackground;
        } else if (this.loadedImageId == id) {
            this.currentBackground = this.loadedBackground;
        } else {
            try {
                // The old picture is dropped before Dice.releaseMemory and the load. If the load
                // throws, the exception is swallowed and currentBackground keeps its previous
                // image.
                this.loadedBackground = null;
                Dice.releaseMemory();
                this.loadedBackground = Image.createImage("/p" + id + ".png");
                this.loadedImageId = id;
                this.currentBackground = this.loadedBackground;
            } catch (IOException ignored) {
            }
        }
        // Any flight is cancelled on every background change; effectProgress is left as it was, so
        // the next flight waits for that count to run down.
        this.activeEffect = -1;
    }

    public final void setState(int state) {
        // Texts are cleared first so each state starts with none; any the hook leaves null stay
        // hidden.
        this.messageText = null;
        this.bottomText = null;
        this.topText = null;
        onStateChanged(state);
        // Chooses the panel edge shapes for drawTiled; states not listed keep the previous pair.
        switch (state) {
            case 30:
            case 31:
                this.leftEdgeMap = frameSeqG;
                this.rightEdgeMap = frameSeqH;
                break;
            case 51:
            case 52:
                this.leftEdgeMap = frameSeqE;
                this.rightEdgeMap = frameSeqF;
                break;
            case 60:
            case 62:
                this.leftEdgeMap = frameSeqA;
                this.rightEdgeMap = frameSeqB;
                break;
            case 61:
                this.leftEdgeMap = frameSeqC;
                this.rightEdgeMap = frameSeqD;
                break;
        }
        if (this.topText != null) {
            // Entering 61 or 62 with a top text starts a 10-tick flash; other states show the text
            // at once, unless a flash is still running.
            if (state == 62 || state == 61) {
                this.flashTimer = 10;
            } else if (this.flashTimer == 0) {
                this.topTextVisible = true;
            }
        }
        // Restarting at 7 makes drawInfo's blinking heading start in its shown phase.
        this.pulseTimer = 7;
        if (this.bottomText != null) {
            this.bottomTextVisible = true;
        }
        // Messages set by the hook are wrapped to 152 pixels, as showMessageEx does.
        if (this.messageText != null) {
            wrapText(this.messageText, 152, this.messageLayout);
        }
    }

    /**
     * Called once per tick with the current state; within this method delta is read only by the
     * map screen (state 90).
     */
    public final void update(int state, int delta) {
        if (this.running) {
            int cell = 0;
            // hot points at the size entry, offset 2, of each hotspot triple.
            int hot = 2;
            while (cell < 36) {
                if (this.cellStates[cell] >= 0) {
                    int seq = hotspotData[hot];
                    int frame = ++this.cellStates[cell];
                    if (frame >= frameTable[seq].length) {
                        this.cellStates[cell] = -1;
                    }
                }
                cell++;
                hot += 3;
            }
            // When the spawn countdown runs out, one random hotspot starts its sparkle and the
            // next spawn is 10 plus Dice.nextInt(10) updates away; a hotspot that is already
            // sparkling restarts at frame 0.
            if (--this.spawnTimer <= 0) {
                int pick = Dice.nextInt(36);
                int base = pick * 3;
                int px = hotspotData[base];
                int py = hotspotData[base + 1];
                // no sparkles inside the loaded picture's own area
                if (this.currentBackground == this.loadedBackground && px >= regionX[this.loadedImageId] && px < regionX[this.loadedImageId] + regionWidths[this.loadedImageId] && py >= regionY[this.loadedImageId] && py < regionY[this.loadedImageId] + regionHeights[this.loadedImageId]) {
                    // A rejected pick leaves spawnTimer at or below 0, so another hotspot is tried
                    // on the next update.
                    pick = -1;
                }
                if (pick >= 0) {
                    this.cellStates[pick] = 0;
                    this.spawnTimer = 10 + Dice.nextInt(10);
                }
            }
        }
        if (this.running) {
            // No flight starts in states 70 and above; there the else branch runs instead.
            if (this.activeEffect < 0 && state < 70) {
                if (--this.effectProgress <= 0) {
                    // from and to are distinct edges, 0 top, 1 bottom, 2 left, 3 right, as laid
                    // out by layoutEffect; effect 4 is forced to fly from left to right.
                    this.activeEffect = Dice.nextInt(5);
                    int from = Dice.nextInt(4);
                    int to;
                    for (to = Dice.nextInt(4); from == to; to = Dice.nextInt(4)) {
                    }
                    if (this.activeEffect == 4) {
                        from = 2;
                        to = 3;
                    }
                    this.effectAnim.play(effectPatterns[this.activeEffect]);
                    layoutEffect(this.effectStart, from);
                    layoutEffect(this.effectEnd, to);
                    if (this.activeEffect == 4) {
                        // Copying the end y makes effect 4 fly level.
                        this.effectStart[1] = this.effectEnd[1];
                    }
                    // The flight takes one tick per 6 pixels of approximate distance: effect 4, 60
                    // wide, from x -60 to 240 covers about 300 pixels, so about 50 ticks.
                    this.effectDuration = GameScreen.approxDistance(this.effectStart[0] - this.effectEnd[0], this.effectStart[1] - this.effectEnd[1]) / 6;
                    this.effectProgress = 0;
                    this.effectAnim.play(effectPatterns[this.activeEffect]);
                }
            } else {
                // The same counter ends a flight and then rearms the idle wait to 80 plus
                // Dice.nextInt(80); in states 70 and up with nothing flying, this branch keeps
                // rearming it, so no flight begins there.
                if (++this.effectProgress >= this.effectDuration) {
                    this.activeEffect = -1;
                    this.effectProgress = 80 + Dice.nextInt(80);
                }
                this.effectAnim.advance();
            }
        }
        // 0x335 has bits 9, 8, 5, 4, 2 and 0 set, so over a 10-tick flash the top text shows at 9
        // and 8, hides at 7 and 6, shows at 5 and 4, hides at 3, shows at 2, hides at 1 and ends
        // shown at 0.
        if (this.flashTimer > 0) {
            this.flashTimer--;
            this.topTextVisible = (1 << this.flashTimer & 0x335) > 0;
        }
        if (--this.pulseTimer < 0) {
            this.pulseTimer = 7;
        }
        // Only a positive timeout expires a message.
        if (this.messageText != null && this.messageTimeout > 0 && --this.messageTimeout <= 0) {
            this.messageText = null;
        }
        // A blinking message cycles its counter 4 down to 0; -1 means no blink.
        if (this.messageBlinkTimer >= 0 && --this.messageBlinkTimer < 0) {
            this.messageBlinkTimer = 4;
        }
        if (this.activeHint > 0) {
            this.activeHint--;
        }
        this.scrollAnim.advance();
        this.titleAnim.advance();
        switch (state) {
            case 0:
                // Each occupied slot advances its portrait frames; once its sequence reports a
                // finished loop, it switches to the single-frame bounceFrames.
                for (int index = 6; --index >= 0; ) {
                    if (this.slotOccupants[index] >= 0) {
                        FrameSequence lp;
                        (lp = this.slotSprites[index]).advance();
                        if (lp.loopCount > 0) {
                            lp.play(bounceFrames);
                        }
                    }
                }
                return;
            case 21:
                // Half the title width sets the slow zone: with a 100-pixel title the sprite moves
                // 7 pixels per update between x 70 and 170 and 16 elsewhere, switching frame lists
                // on the way in and out.
                int half = this.bodyFont.stringWidth(this.centerText) >> 1;
                if (this.slideX >= 120 - half && this.slideX <= 120 + half) {
                    if (this.titleAnim.frames == cursorFrames) {
                        this.titleAnim.play(cursorFramesAlt);
                    }
                    this.slideX += 7;
                } else {
                    if (this.titleAnim.frames == cursorFramesAlt) {
                        this.titleAnim.play(cursorFrames);
                    }
                    this.slideX += 16;
                }
                // Starting at -27, the sprite is off screen by 267 and state 20 follows.
                if (this.slideX >= 267) {
                    setState(20);
                    return;
                }
                break;
            case 50:
                // A queued step is applied before turning, so the step from showSlotSelect starts
                // on the first update.
                if (this.pendingSlide != 0) {
                    int pending = this.pendingSlide;
                    this.pendingSlide = 0;
                    slideSlot(pending);
                }
                if (this.slideDelta != 0) {
                    boolean moved = false;
                    for (int slot = 6; --slot >= 0; ) {
                        int old;
                        // Each card turns by its own step, wrapped to 0..255: with delta -1, slot
                        // 1 at 135 and step 11 goes 124, 113, ... 69, then 58, crossing 64 and
                        // ending the slide.
                        int newValue = (old = this.slotValues[slot]) + this.slideDelta * sliderSteps[slot];
                        boolean wrapped = false;
                        if (newValue < 0) {
                            newValue += 256;
                            wrapped = true;
                        } else if (newValue >= 256) {
                            newValue -= 256;
                            wrapped = true;
                        }
                        // the selected slot stops once it crosses the front position (64)
                        if (slot == this.selectedSlot && !wrapped) {
                            // Wrapped steps are left out, since a jump such as 250 to 5 would
                            // otherwise test as crossing 64.
                            if (newValue >= 64 && old < 64 || newValue <= 64 && old > 64) {
                                moved = true;
                            }
                        }
                        this.slotValues[slot] = newValue;
                    }
                    // The selected card's stored angle stays where it crossed, and paint draws it
                    // at 64 once slideDelta is 0; setState(50) lets the hook set texts for the new
                    // slot.
                    if (moved) {
                        this.slideDelta = 0;
                        setState(50);
                    }
                }
                this.slideAnimA.advance();
                this.slideAnimB.advance();
                return;
            case 62:
                // Labels grow 12 pixels per update: a maxSlider of 84 is reached after 7 updates,
                // then input mode 1 is set and the menu becomes state 60.
                if ((this.sliderOffset += 12) >= this.maxSlider) {
                    this.sliderOffset = this.maxSlider;
                    super.inputMode = 1;
                    setState(60);
                    return;
                }
                break;
            case 63:
                // sliderIndex steps 0 to 3 through flashColors; the next update sends key 4 with
                // the current item to handleCommand.
                if (++this.sliderIndex >= flashColors.length) {
                    handleCommand(4, super.menuIndex);
                    return;
                }
                break;
            case 70:
                // When the current stage's time is up: after stage 2 the boss level loads once and
                // state 71 runs; otherwise the next stage text is wrapped to 180 pixels and given
                // its length plus 15 updates, and stage 5 switches to state 72, where it is shown
                // whole.
                if (this.stepTimer <= 0) {
                    if (this.stageIndex == 2 && !this.bossDone) {
                        try {
                            openStream("/boss6.bin");
                            GameEngine.loadLevel(this, 6);
                            endLoad();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.stepTimer = 20;
                        setState(71);
                        this.bossDone = true;
                        resetTimer();
                    } else {
                        this.stageIndex++;
                        wrapText(this.stageTexts[this.stageIndex], 180, this.textLayout);
                        this.stepTimer = this.stageTexts[this.stageIndex].length() + 15;
                        if (this.stageIndex == 5) {
                            setState(72);
                        }
                    }
                    this.textCharIndex = 0;
                    return;
                }
                // Typing: one char per update, and any spaces after it are passed in the same
                // update; every char passed, spaces included, takes one from stepTimer.
                do {
                    this.textCharIndex++;
                    this.stepTimer--;
                    if (this.textCharIndex >= this.stageTexts[this.stageIndex].length()) {
                        return;
                    }
                } while (this.stageTexts[this.stageIndex].charAt(this.textCharIndex) == 32);
                return;
            case 71:
                // Boss fight: 20 updates after it starts, GameEngine.recount runs. Once GameEngine
                // reports allRemoved with activeCount 0, a cue plays and 35 updates later state 70
                // shows the next stage; if this happens while the first countdown still runs, that
                // countdown leads to state 70 with no cue.
                if (GameEngine.allRemoved && GameEngine.activeCount == 0) {
                    if (this.stepTimer > 0) {
                        if (--this.stepTimer <= 0) {
                            setState(70);
                            return;
                        }
                        break;
                    }
                    playCue(5, 1);
                    this.stepTimer = 35;
                    return;
                }
                if (this.stepTimer > 0 && --this.stepTimer <= 0) {
                    GameEngine.recount();
                }
                Effect.updateAll();
                GameEngine.update();
                break;
            case 90:
                // Each update covers every cell again, then uncovers
                // (1500-fadeTimer)^2*cells/1500^2 random picks, growing with the square of elapsed
                // time: 600 cells give 150 picks at fadeTimer 750 and 600 at 0. Repeated picks
                // leave some cells covered.
                if (this.fadeTimer > 0) {
                    this.fadeTimer -= delta;
                    int count = this.tileCols * this.tileRows;
                    while (--count >= 0) {
                        this.dirtyTiles[count] = true;
                    }
                    // uncover a growing number of random tiles as the fade runs
                    int elapsed;
                    for (int clearLeft = elapsed = (elapsed = 1500 - this.fadeTimer) * elapsed * this.tileCols * this.tileRows / 2250000; --clearLeft >= 0; ) {
                        this.dirtyTiles[Dice.nextInt(this.tileCols * this.tileRows)] = false;
                    }
                    return;
                }
                // After the fade, holdTimer runs down by delta and then state 91 follows; with no
                // fade (mode 2) only the hold runs.
                if (this.holdTimer >= 0) {
                    this.holdTimer -= delta;
                    return;
                }
                setState(91);
                return;
        }
    }

    /**
     * Sets slots[0] and slots[1] for one edge. Top and bottom put y just off screen (-height or
     * 300) and x at 30 plus a random amount that keeps the object within x 30..210; left and right
     * put x just off screen (-width or 240) and keep it within y 30..270. activeEffect must
     * already be chosen.
     */
    private void layoutEffect(int[] slots, int mode) {
        int width = objectWidths[this.activeEffect];
        int height = objectHeights[this.activeEffect];
        switch (mode) {
            case 0:
            case 1:
                slots[0] = 30 + Dice.nextInt(240 - (60 + width));
                break;
            case 2:
                slots[0] = -width;
                break;
            case 3:
                slots[0] = 240;
                break;
        }
        switch (mode) {
            case 0:
                slots[1] = -height;
                return;
            case 1:
                slots[1] = 300;
                return;
            case 2:
            case 3:
                slots[1] = 30 + Dice.nextInt(300 - (60 + height));
                break;
        }
    }

    /**
     * Keys 0 and 1 always flash the panel and go on to handleCommand; keys 2 and 3 flash only on
     * an adjustable item. Key 4 on an adjustable item flashes and goes on; on any other item it
     * clears input and starts the state-63 flash, whose end sends the command. Other keys go
     * straight to handleCommand.
     */
    public final void onKey(int key, int arg) {
        switch (key) {
            case 0:
            case 1:
                this.activeHint = highlightColors.length;
                break;
            case 2:
            case 3:
                if (!this.itemAdjustable[super.menuIndex]) {
                    break;
                }
                this.activeHint = highlightColors.length;
                break;
            case 4:
                if (this.itemAdjustable[super.menuIndex]) {
                    this.activeHint = highlightColors.length;
                    break;
                }
                clearInput();
                this.sliderIndex = -1;
                setState(63);
                return;
        }
        handleCommand(key, arg);
    }

    /**
     * Needs mapImage set. Centres the picture on (120,150) and an 8x8 cell grid rounded up to
     * cover it: a 100x60 picture gives 13x8 cells (104x64), picture corner (70,120) and grid
     * corner (68,118), so the grid overhangs by 2 pixels on each side.
     */
    public final void initMap(int mode, int holdTime) {
        int width = this.mapImage.getWidth();
        int height = this.mapImage.getHeight();
        this.imageX = 120 - (width >> 1);
        this.imageY = 150 - (height >> 1);
        this.tileCols = width / 8;
        int fullWidth;
        if ((fullWidth = this.tileCols * 8) != width) {
            fullWidth += 8;
            this.tileCols++;
        }
        this.tileRows = height / 8;
        int fullHeight;
        if ((fullHeight = this.tileRows * 8) != height) {
            fullHeight += 8;
            this.tileRows++;
        }
        this.gridX = 120 - (fullWidth >> 1);
        this.gridY = 150 - (fullHeight >> 1);
        // All 1110 flags are set, not just the used cells, so the map starts fully covered.
        for (int n = 1110; --n >= 0; ) {
            this.dirtyTiles[n] = true;
        }
        if (timedModeFlags[mode]) {
            this.fadeTimer = 1500;
        } else {
            this.fadeTimer = 0;
        }
        this.holdTimer = holdTime;
        setState(90);
    }

    /**
     * Restarts the menu slide from zero width: menuWidth 60 gives maxSlider 84, while menuWidth
     * 100 gives 124, capped at 120.
     */
    public final void slideInMenu() {
        this.sliderOffset = 0;
        this.activeHint = 0;
        this.maxSlider = super.menuWidth + 48 - 24;
        if (this.maxSlider > 120) {
            this.maxSlider = 120;
        }
        clearInput();
        setState(62);
    }

    public final void openScrollText() {
        setState(61);
    }

    /**
     * At -27 drawTitle's clip width is negative, so the title text starts fully hidden.
     */
    public final void startSlide() {
        this.slideX = -27;
        this.titleAnim.play(cursorFrames);
        setState(21);
    }

    /**
     * Uses the main background. Card angles reset to their defaults on first use or when reset is
     * true, otherwise the last arrangement stays; slot is queued as a step for the first state-50
     * update, with 0 meaning none.
     */
    public final void showSlotSelect(boolean reset, int slot) {
        setBackground(-1);
        this.slideAnimA.play(slideStatesA);
        this.slideAnimB.play(slideStatesB);
        if (!this.initialized || reset) {
            for (int index = 6; --index >= 0; ) {
                this.slotValues[index] = defaultSliderValues[index];
            }
            this.slideDelta = 0;
            this.selectedSlot = 0;
            this.initialized = true;
        }
        this.pendingSlide = slot;
        setState(50);
    }

    public final void startEnding() {
        setBackground(-1);
        this.stageIndex = -1;
        // stepTimer 0 makes the first state-70 update go straight to stage 0.
        this.stepTimer = 0;
        this.bossDone = false;
        setState(70);
    }

    public final void showMessage(String text) {
        showMessageEx(text, 0, 0, false);
    }

    /**
     * A lower or equal priority number replaces the current message, and a higher one is dropped
     * while a message shows: with a priority-1 message up, priority 2 is ignored while 0 or 1
     * replaces it.
     */
    public final void showMessageEx(String text, int priority, int timeout, boolean blink) {
        if (this.messageText != null && priority > this.messagePriority) {
            return;
        }
        this.messageText = text;
        wrapText(this.messageText, 152, this.messageLayout);
        this.messagePriority = priority;
        this.messageTimeout = timeout;
        this.messageBlinkTimer = blink ? 4 : -1;
    }

    public final void clearMessage() {
        this.messageText = null;
    }

    public final void clearSlots() {
        for (int index = 6; --index >= 0; ) {
            this.slotOccupants[index] = -1;
        }
    }

    /**
     * Fills the first free slot and plays emptySlotFrames once; with all six slots taken the
     * sprite is not added.
     */
    public final void addSlot(int sprite) {
        for (int i = 0; i < 6; i++) {
            if (this.slotOccupants[i] < 0) {
                this.slotOccupants[i] = sprite;
                this.slotSprites[i].play(emptySlotFrames, 0, 1);
                return;
            }
        }
    }

    /**
     * Frees only one slot holding the sprite, searching from slot 5 down.
     */
    public final void removeSlot(int sprite) {
        for (int index = 6; --index >= 0; ) {
            if (this.slotOccupants[index] == sprite) {
                this.slotOccupants[index] = -1;
                return;
            }
        }
    }

    /**
     * Every slot holding the sprite plays shakeFrames; markSlotShake below sets bounceFrames
     * instead.
     */
    public final void markSlotBounce(int sprite) {
        for (int index = 6; --index >= 0; ) {
            if (this.slotOccupants[index] == sprite) {
                this.slotSprites[index].play(shakeFrames);
            }
        }
    }

    public final void markSlotShake(int sprite) {
        for (int index = 6; --index >= 0; ) {
            if (this.slotOccupants[index] == sprite) {
                this.slotSprites[index].play(bounceFrames);
            }
        }
    }

    /**
     * Ignored while a slide runs or one is queued, and past slot 0 or 5. Forward from slot 2 uses
     * slotDirections[2] and selects 3; back from 3 selects 2 and uses the negated
     * slotDirections[2], so a move and its return turn the cards in opposite directions.
     */
    public final void slideSlot(int step) {
        if (this.slideDelta != 0 || this.pendingSlide != 0) {
            return;
        }
        if (this.selectedSlot + step < 0 || this.selectedSlot + step >= 6) {
            return;
        }
        if (step > 0) {
            this.slideDelta = slotDirections[this.selectedSlot++];
        } else {
            this.slideDelta = -slotDirections[--this.selectedSlot];
        }
        // Bottom text and soft keys stay hidden during the slide; setState(50) at its end lets the
        // hook set them again.
        this.bottomTextVisible = false;
        setSoftKeys(new int[0]);
    }

    /**
     * Anchors are Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT and 36
     * BOTTOM|LEFT.
     */
    public final void paint(Graphics graphics, int state) {
        switch (state) {
            case 50:
                drawBackground(graphics);
                // Each card is centred on its orbit point, x from scaleX and y above 146 from
                // scaleY, and is drawn offset by half its 22-pixel size; the highlight is offset
                // by half its 34 pixels.
                int x0 = 120 - (this.headerImage.getWidth() >> 1);
                graphics.drawImage(this.headerImage, x0, 3, 20);
                this.bigSprite.drawTile(graphics, x0 + 59, 126, this.slideAnimA.value);
                for (int slot = 6; --slot >= 0; ) {
                    int value = this.slotValues[slot];
                    if (this.slideDelta == 0 && slot == this.selectedSlot) {
                        value = 64;
                    }
                    int cx = x0 + slotX[slot] + scaleX(value, slotWidths[slot] >> 1);
                    int cy = 146 - scaleY(value, slotHeights[slot] >> 1);
                    this.cardSprite.drawTile(graphics, cx - 11, cy - 11, slot);
                    if (this.slideDelta == 0 && slot == this.selectedSlot) {
                        this.highlightSprite.drawTile(graphics, cx - 17, cy - 17, this.slideAnimB.value);
                    }
                }
                // Arrows show only while idle and where a move that way is allowed; they bob
                // toward the centre by scrollAnim's value.
                if (this.slideDelta == 0 && this.selectedSlot > 0) {
                    this.arrowSprite.drawTile(graphics, 24 + this.scrollAnim.value, 250, 2);
                }
                if (this.slideDelta == 0 && this.selectedSlot < 5) {
                    this.arrowSprite.drawTile(graphics, 205 - this.scrollAnim.value, 250, 3);
                }
                break;
            case 60:
            case 62:
            case 63:
                drawBackground(graphics);
                // The panel reaches 50 pixels above and below the item block, which is centred on
                // y 150; each row steps down by the line height plus 22 and right by half that, so
                // the rows form a slant.
                int top = 150 - (super.menuHeight >> 1);
                int bottom = top;
                int topBand = top - 50;
                int bottomBand = top + super.menuHeight + 50;
                drawTiled(graphics, this.panelImage, topBand, bottomBand);
                int extra = 0;
                int lineStep = 22 + super.textFont.lineHeight;
                int row = 0;
                int x = 16;
                int y = bottom;
                while (row < super.menuItems.length) {
                    // In state 62 no item is selected, and labels are drawn only once sliderOffset
                    // is positive.
                    boolean selected = row == super.menuIndex && state != 62;
                    if (this.sliderOffset > 0) {
                        drawLabel(graphics, super.menuItems[row], x, y, this.sliderOffset, selected);
                    }
                    if (selected) {
                        if (this.itemAdjustable[row]) {
                            graphics.drawImage(this.selectedCursorImage, x + this.sliderOffset + 18, y - 8, 20);
                        } else {
                            graphics.drawImage(this.cursorImage, x + this.sliderOffset + 18, y - 8, 20);
                        }
                    }
                    row++;
                    x += lineStep >> 1;
                    y += lineStep;
                }
                int cardWidth = super.menuWidth + 48;
                // A parallelogram around the selected row, its bottom edge 9 pixels to the right
                // and its sides slanted; it grows 2 pixels per step of sliderIndex and takes that
                // step's colour.
                if (state == 63) {
                    graphics.setClip(0, 0, 240, 300);
                    int baseX = 16 + (lineStep * super.menuIndex >> 1);
                    int baseTop = bottom + lineStep * super.menuIndex - 8;
                    graphics.setColor(flashColors[this.sliderIndex]);
                    int inset = 2 * this.sliderIndex;
                    int x1 = baseX - inset;
                    int x2 = baseX + cardWidth - 10;
                    int x3 = baseX + 9;
                    int x4 = baseX + cardWidth + inset - 1;
                    int y1 = baseTop - inset;
                    int y2 = baseTop + 21 + inset - 1;
                    graphics.drawLine(x1, y1, x2, y1);
                    graphics.drawLine(x3, y2, x4, y2);
                    graphics.drawLine(x1, y1 + 1, x3, y2);
                    graphics.drawLine(x2, y1, x4, y2 - 1);
                }
                break;
            case 61:
                drawBackground(graphics);
                drawTiled(graphics, this.panelImage, 60, 240);
                drawScrollText(graphics, 20, 150 - (super.scrollTextHeight >> 1), 1);
                int flags;
                // Bit 1 of scrollFlags shows the upper arrow and bit 2 the lower one; both bob
                // away from the text.
                if (((flags = scrollFlags()) & 1) > 0) {
                    this.arrowSprite.drawTile(graphics, 115, 85 - this.scrollAnim.value, 0);
                }
                if ((flags & 2) > 0) {
                    this.arrowSprite.drawTile(graphics, 115, 204 + this.scrollAnim.value, 1);
                }
                break;
            case 70:
            case 72:
                drawBackground(graphics);
                // textLayout[1] is the block height, so the text is centred on y 150; stage 5 is
                // drawn whole and centred, earlier stages are typed from x 30 up to textCharIndex.
                int textY = 150 - (this.textLayout[1] >> 1);
                if (this.stageIndex >= 0) {
                    if (this.stageIndex == 5) {
                        drawWrapped(graphics, this.stageTexts[this.stageIndex], this.textLayout, 120, textY, 1);
                        break;
                    } else {
                        drawScrolling(graphics, this.stageTexts[this.stageIndex], this.textLayout, 30, textY, this.textCharIndex);
                        break;
                    }
                }
                break;
            case 71:
                drawBackground(graphics);
                GameEngine.paint(graphics);
                Effect.drawAll(graphics);
                break;
            case 90:
                // Black screen, the picture, then a black 8x8 square over each covered cell while
                // the fade runs.
                if (this.mapImage == null) {
                    break;
                }
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 300);
                graphics.drawImage(this.mapImage, this.imageX, this.imageY, 20);
                if (this.fadeTimer <= 0) {
                    break;
                }
                int idx = 0;
                int px = this.gridX;
                int py = this.gridY;
                int col = 0;
                int rowCount = 0;
                while (true) {
                    if (this.dirtyTiles[idx]) {
                        graphics.fillRect(px, py, 8, 8);
                    }
                    px += 8;
                    if (++col >= this.tileCols) {
                        px = this.gridX;
                        col = 0;
                        py += 8;
                        if (++rowCount >= this.tileRows) {
                            break;
                        }
                    }
                    idx++;
                }
                break;
        }
        // The footer is skipped on the map, ending and boss screens; over a loaded picture a black
        // strip is drawn first behind the footer's middle, x 32 to 208.
        if (state != 91 && state != 90 && state != 70 && state != 71) {
            graphics.setClip(0, 0, 240, 300);
            if (this.currentBackground == this.loadedBackground) {
                graphics.setColor(-16777216);
                graphics.fillRect(32, 273, 176, 27);
            }
            graphics.drawImage(this.footerImage, 0, 300, 36);
        }
        if (this.topText != null) {
            // The icon bar is drawn whenever a top text is set, while the text itself follows the
            // flash.
            drawIcons(graphics, 2, iconRowA, 15);
            if (this.topTextVisible) {
                graphics.setClip(0, 0, 240, 300);
                this.bodyFont.drawString(graphics, this.topText, 120, 8, 17);
            }
        }
        if (this.bottomText != null) {
            drawIcons(graphics, 2, iconRowB, 243);
            if (this.bottomTextVisible) {
                graphics.setClip(0, 0, 240, 300);
                this.bodyFont.drawString(graphics, this.bottomText, 120, 252, 17);
            }
        }
        if (this.messageText != null) {
            int msgY = 281;
            // On state 60 with menu 8, the message sits 8 pixels under the panel's lower edge
            // instead of at y 281.
            if (state == 60 && super.menuId == 8) {
                msgY = 150 + (super.menuHeight >> 1) + 50 + 8;
            }
            // 0x1c shows a blinking message at counts 4, 3 and 2 and hides it at 1 and 0.
            if (this.messageBlinkTimer < 0 || (1 << this.messageBlinkTimer & 0x1c) > 0) {
                graphics.setClip(0, 0, 240, 300);
                drawWrapped(graphics, this.messageText, this.messageLayout, 120, msgY, 1);
            }
        }
        int leftDigit = softKeyIcon(0);
        int rightDigit = softKeyIcon(1);
        if (leftDigit >= 0) {
            this.ringSprite.drawTile(graphics, 4, 274, digitIndices[leftDigit]);
        }
        if (rightDigit >= 0) {
            this.ringSprite.drawTile(graphics, 214, 274, digitIndices[rightDigit]);
        }
    }

    /**
     * Sparkle x and y lie two and one entries before the size entry. The flying object moves
     * linearly: x from -60 to 240 over 50 ticks is at 90 after 25.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.currentBackground, 0, 0, 20);
        int cell = 0;
        int hot = 2;
        while (cell < 36) {
            if (this.cellStates[cell] >= 0) {
                int seq = hotspotData[hot];
                this.tileSprites[seq].drawTile(graphics, hotspotData[hot - 2], hotspotData[hot - 1], frameTable[seq][this.cellStates[cell]]);
            }
            cell++;
            hot += 3;
        }
        if (this.activeEffect >= 0) {
            int ex = this.effectStart[0] + (this.effectEnd[0] - this.effectStart[0]) * this.effectProgress / this.effectDuration;
            int ey = this.effectStart[1] + (this.effectEnd[1] - this.effectStart[1]) * this.effectProgress / this.effectDuration;
            this.objectSprites[this.activeEffect].drawTile(graphics, ex, ey, this.effectAnim.value);
        }
        graphics.setClip(0, 0, 240, 300);
    }

    /**
     * Draws the HUD: count icons at 11-pixel steps, value right-aligned at x 236 with at least six
     * digits, alert as digits with a colon, the six slot portraits, and a bar for what is left of
     * total.
     */
    public final void drawPanel(Graphics graphics, int value, int alert, int count, int used, int total) {
        graphics.setClip(0, 0, 240, 300);
        graphics.drawImage(this.overlayImage, 0, 0, 20);
        int i = 0;
        int x = 2;
        while (i < count) {
            graphics.drawImage(this.tileImage, x, 2, 20);
            i++;
            x += 11;
        }
        drawTextRight(graphics, value, 236, 11, 6, 0);
        // An alert of 1 to 10 blinks: its counter cycles 9 to 0 per drawPanel call and 0x39d hides
        // it at 6, 5 and 1; for other alerts the counter is -1 and the alert stays shown.
        if (alert != 0 && alert <= 10) {
            if (--this.alertBlinkTimer < 0) {
                this.alertBlinkTimer = 9;
            }
        } else {
            this.alertBlinkTimer = -1;
        }
        if (this.alertBlinkTimer < 0 || (1 << this.alertBlinkTimer & 0x39d) > 0) {
            drawTextRight(graphics, alert, 126, 12, 3, 2);
        }
        int slot = 0;
        int X = 3;
        while (slot < 6) {
            int occupant;
            if ((occupant = this.slotOccupants[slot]) >= 0) {
                FrameSequence lp = this.slotSprites[slot];
                this.portraitSprite.drawTile(graphics, X, 252, lp.value);
                // The badge, tile occupant-2, appears once the slot has left emptySlotFrames.
                if (lp.frames != emptySlotFrames) {
                    this.badgeSprite.drawTile(graphics, X + 5, 255, occupant - 2);
                }
            }
            slot++;
            X += 22;
        }
        graphics.setClip(0, 0, 240, 300);
        if (total > 0) {
            // Width is the remaining share of 69 pixels, and the first colour is used once at most
            // an eighth remains: total 80 and used 72 leave 8, which is at most 10, giving a
            // 6-pixel bar in that colour.
            int width = 69 * (total - used) / total;
            int color = total - used <= total >> 3 ? -47289 : -43;
            graphics.drawImage(this.barImage, 149, 256, 20);
            graphics.setColor(color);
            graphics.fillRect(165, 261, width, 2);
        }
    }

    /**
     * Draws right to left from x and returns the left edge, with leading zeros up to digits, at
     * least one digit, and a colon once colonAt chars are out: with digits 3 and colonAt 2, 123
     * gives 1:23 and 5 gives 0:05. Alignment is set back to 0 before returning.
     */
    private int drawTextRight(Graphics graphics, int value, int x, int y, int digits, int colonAt) {
        this.bodyFont.setHighlightChars(digitChars);
        this.bodyFont.alignment = 3;
        int count = 0;
        while (true) {
            char c;
            if (colonAt > 0 && colonAt == count) {
                c = ':';
            } else {
                if (--digits < 0 && value == 0 && count != 0) {
                    this.bodyFont.alignment = 0;
                    return x;
                }
                c = digitChars[value % 10];
                value /= 10;
            }
            int nx = x - this.bodyFont.charWidth(c);
            this.bodyFont.drawChar(graphics, c, nx, y, true);
            x = nx - this.bodyFont.spacing;
            count++;
        }
    }

    /**
     * One tile per code from x 0 in 24-pixel steps, from icon sheet which.
     */
    private void drawIcons(Graphics graphics, int which, byte[] codes, int y) {
        int index = 0;
        int x = 0;
        while (index < codes.length) {
            this.iconSprites[which].drawTile(graphics, x, y, codes[index]);
            index++;
            x += 24;
        }
    }

    /**
     * Fills top..bottom with 32-pixel rows of image over a fill in the current hint colour. Rows
     * starting within 19 pixels of top, or ending within 19 of bottom, are cut into runs by
     * buildRuns, so each 24-pixel column starts at top plus its leftEdgeMap offset and ends at
     * bottom plus its rightEdgeMap offset. Edge icons are then drawn over both edges.
     */
    private void drawTiled(Graphics graphics, Image image, int top, int bottom) {
        for (int y = top; y < bottom; y += 32) {
            int runIdx = 0;
            int x = 0;
            while (x < 240) {
                int[] runs = null;
                if (y < top + 19) {
                    runs = buildRuns(0, this.leftEdgeMap, top - y);
                } else if (y + 32 > bottom - 19) {
                    runs = buildRuns(1, this.rightEdgeMap, bottom - (y + 32));
                }
                int rowH = 32;
                int clipX;
                int clipW;
                int offY;
                if (runs != null && runIdx < runs.length) {
                    clipX = runs[runIdx++];
                    clipW = runs[runIdx++];
                    // A negative offset shortens the row from below, and a positive one starts it
                    // lower and shortens it from above.
                    if ((offY = runs[runIdx++]) < 0) {
                        rowH = 32 + offY;
                        offY = 0;
                    } else if (offY > 0) {
                        rowH = 32 - offY;
                    }
                } else {
                    clipX = 0;
                    clipW = 240;
                    offY = 0;
                }
                graphics.setClip(clipX, y + offY, clipW, rowH);
                graphics.setColor(highlightColors[this.activeHint]);
                graphics.fillRect(clipX, y + offY, clipW, rowH);
                // Tiles are drawn until the run's clip is passed; a tile that straddles the run's
                // end is stepped back so the next run's clip draws its other part.
                while (true) {
                    if (x >= clipX + clipW) {
                        if (x > clipX + clipW && x < 240) {
                            x -= 32;
                        }
                        break;
                    }
                    graphics.drawImage(image, x, y, 20);
                    x += 32;
                }
            }
        }
        drawIcons(graphics, 0, this.leftEdgeMap, top);
        drawIcons(graphics, 1, this.rightEdgeMap, bottom - 19);
        graphics.setClip(0, 0, 240, 300);
    }

    // Groups consecutive 24px edge cells with equal vertical offset into (start, length, offset) triples.
    private static int[] buildRuns(int which, byte[] codes, int shift) {
        // Returns (x, width, offset) triples. shift moves each offset toward 0, stopping there:
        // positive offsets lose shift and negative ones gain it. frameSeqA on row 0 with shift 0
        // reads 19,19,19,19,9,9,9,9,9,19 and gives (0,96,19), (96,120,9) and (216,24,19).
        byte[] table = offsetTable[which];
        int runCount = 0;
        int lastValue = -1;
        // Counts runs of the unshifted offsets; equal offsets shift to equal values, so shifting
        // can only merge runs and the array is big enough, with any unused triples left at 0.
        for (int i = 0; i < codes.length; i++) {
            byte cell;
            if ((cell = table[codes[i]]) != lastValue) {
                runCount++;
                lastValue = cell;
            }
        }
        int[] runs = new int[runCount * 3];
        int i = 0;
        int runStart = 0;
        int runLen = 0;
        int out = 0;
        while (i <= codes.length) {
            boolean changed = false;
            int value;
            if (i < codes.length) {
                byte cell;
                if ((cell = table[codes[i]]) > 0 ? (value = cell - shift) < 0 : cell >= 0 || (value = cell + shift) > 0) {
                    value = 0;
                }
                if (runStart != 0 || runLen != 0) {
                    if (value != lastValue) {
                        changed = true;
                    }
                } else {
                    lastValue = value;
                }
            } else {
                // One pass past the last code flushes the final run.
                value = 0;
                changed = true;
            }
            if (changed) {
                runs[out++] = runStart;
                runs[out++] = runLen;
                runs[out++] = lastValue;
                runStart += runLen;
                lastValue = value;
                runLen = 0;
            }
            i++;
            runLen += 24;
        }
        return runs;
    }

    /**
     * Stacks colour strips of the given width between two tab caps, tiles 0 and 1 when selected
     * and 2 and 3 otherwise; the text appears only once the label reaches maxSlider.
     */
    private void drawLabel(Graphics graphics, String text, int x, int y, int width, boolean selected) {
        int offset = 0;
        int[] colors;
        int[] heights;
        BitmapFont font;
        if (selected) {
            colors = menuColors;
            heights = selectedBarHeights;
            font = this.titleFont;
        } else {
            colors = gradientColors;
            heights = barHeights;
            font = super.textFont;
            offset = 2;
        }
        fillBars(graphics, x + 12, y - 8, width, heights, colors);
        this.tabSprite.drawTile(graphics, x, y - 8, offset + 0);
        this.tabSprite.drawTile(graphics, x + 12 + width, y - 8, offset + 1);
        graphics.setClip(0, 0, 240, 300);
        if (width == this.maxSlider) {
            font.drawString(graphics, text, x + 12 + (this.maxSlider >> 1), y, 17);
        }
    }

    /**
     * Paints strips top-down, each heights[k] tall; a colour of 0 leaves a gap but still moves y
     * down.
     */
    private static void fillBars(Graphics graphics, int x, int y, int width, int[] heights, int[] colors) {
        graphics.setClip(0, 0, 240, 300);
        for (int k = 0; k < colors.length; k++) {
            if (colors[k] != 0) {
                graphics.setColor(colors[k]);
                graphics.fillRect(x, y, width, heights[k]);
            }
            y += heights[k];
        }
    }

    /**
     * The backdrop spans the full width, while the text is clipped to the left of slideX so it is
     * revealed behind the moving sprite; the sprite is drawn only in state 21.
     */
    public final void drawTitle(Graphics graphics, int state) {
        if (this.centerText == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 300);
        for (int x = 0; x < 240; x += 32) {
            graphics.drawImage(this.titleBackdropImage, x, 132, 20);
        }
        graphics.setClip(0, 0, this.slideX, 300);
        this.bodyFont.drawString(graphics, this.centerText, 120, 138, 17);
        if (state == 21) {
            this.titleSprite.drawTile(graphics, this.slideX, 144, this.titleAnim.value);
        }
    }

    /**
     * Builds the planet info page from fixed labelsB entries; the name, description and difficulty
     * come from GameScreen's id tables, and the rule text from ruleTextIds, which is negative when
     * there is none.
     */
    public final void drawInfo(Graphics graphics, int index, String text, int value) {
        drawBackground(graphics);
        drawTiled(graphics, this.panelImage, 51, 258);
        int pageId = GameScreen.ruleTextIds[index];
        this.titleFont.drawString(graphics, this.labelsB[11], 9, 78, 20);
        this.titleFont.drawString(graphics, this.labelsB[13], 9, 96, 20);
        this.titleFont.drawString(graphics, this.labelsB[12], 9, 112, 20);
        // 0xf8 covers bits 3 to 7, so when a rule page exists heading 14 shows for pulse counts 7
        // to 3 and hides for 2 to 0.
        if ((1 << this.pulseTimer & 0xf8) > 0 || pageId < 0) {
            this.titleFont.drawString(graphics, this.labelsB[14], 9, 166, 20);
        }
        this.titleFont.drawString(graphics, this.labelsB[15], 9, 218, 20);
        String label1 = this.labelsB[GameScreen.planetNameIds[index]];
        String label2 = this.labelsB[GameScreen.planetTextIds[index]];
        String label3 = this.labelsB[GameScreen.difficultyTextIds[indexOrder[index]]];
        String label4 = null;
        if (pageId >= 0) {
            label4 = this.labelsB[pageId];
        }
        super.textFont.drawString(graphics, label1, 231, 78, 24);
        super.textFont.drawString(graphics, label3, 231, 96, 24);
        wrapText(label2, 222, this.textLayout);
        drawWrapped(graphics, label2, this.textLayout, 9, 120, 4);
        if (label4 == null) {
            super.textFont.drawString(graphics, this.labelsB[22], 231, 179, 24);
        } else {
            wrapText(label4, 222, this.textLayout);
            drawWrapped(graphics, label4, this.textLayout, 9, 179, 4);
        }
        // An empty text shows placeholder 22 in place of the text and its value.
        if (text.equals("")) {
            super.textFont.drawString(graphics, this.labelsB[22], 231, 232, 24);
            return;
        }
        super.textFont.drawString(graphics, text, 9, 232, 20);
        super.textFont.drawInt(graphics, value, 231, 232, 24);
    }

    public final void drawPlanet(Graphics graphics, int index, int value, int other, boolean hasExtra) {
        drawBackground(graphics);
        drawTiled(graphics, this.panelImage, 51, 258);
        String name = this.labelsB[GameScreen.planetNameIds[index]];
        this.titleFont.drawString(graphics, this.labelsB[11], 9, 80, 20);
        super.textFont.drawString(graphics, name, 231, 80, 24);
        this.titleFont.drawString(graphics, this.labelsB[35], 9, 98, 20);
        super.textFont.drawInt(graphics, value, 231, 98, 24);
        // Each "%planet%" in the template is replaced by the planet's name before wrapping.
        String line1 = Dice.replace(this.labelsB[34], "%planet%", name);
        wrapText(line1, 222, this.textLayout);
        drawWrapped(graphics, line1, this.textLayout, 120, 107, 1);
        if (other >= 0) {
            String name2 = this.labelsB[GameScreen.planetNameIds[other]];
            String line2 = Dice.replace(this.labelsB[37], "%planet%", name2);
            wrapText(line2, 222, this.textLayout);
            drawWrapped(graphics, line2, this.textLayout, 120, 172, 1);
        }
        if (hasExtra) {
            String line3 = this.labelsB[36];
            wrapText(line3, 222, this.textLayout);
            drawWrapped(graphics, line3, this.textLayout, 120, 199, 1);
        }
    }

    /**
     * Six rows 27 pixels apart; names and values need at least six entries, and an empty name
     * shows placeholder 22.
     */
    public final void drawList(Graphics graphics, String[] names, int[] values) {
        drawBackground(graphics);
        drawTiled(graphics, this.panelImage, 42, 252);
        int i = 0;
        int y = 64;
        while (i < 6) {
            this.titleFont.drawString(graphics, this.labelsB[GameScreen.planetNameIds[i]], 120, y, 17);
            if (names[i].equals("")) {
                super.textFont.drawString(graphics, this.labelsB[22], 120, y + 8, 17);
            } else {
                super.textFont.drawString(graphics, names[i], 30, y + 8, 20);
                super.textFont.drawInt(graphics, values[i], 210, y + 8, 24);
            }
            i++;
            y += 27;
        }
    }

    /**
     * The entry box is sized for eight 'W' widths and centred on x 120, with the text left-aligned
     * inside it and clipped to the box.
     */
    public final void drawMessage(Graphics graphics, String text, String body, String header, int cursor) {
        drawBackground(graphics);
        drawTiled(graphics, this.panelImage, 70, 220);
        int inner = 8 * this.bodyFont.charWidth('W');
        int left = 120 - (inner >> 1);
        int width = inner + 10;
        int height = this.bodyFont.lineHeight + 5 + 5;
        int boxLeft = 120 - (width >> 1);
        super.textFont.drawString(graphics, header, 120, 103, 17);
        wrapText(body, 160, this.textLayout);
        drawWrapped(graphics, body, this.textLayout, 120, 163, 1);
        graphics.setColor(-16737946);
        graphics.drawRect(boxLeft, 119, width - 1, height - 1);
        graphics.setClip(boxLeft + 1, 120, width - 2, height - 2);
        this.bodyFont.drawString(graphics, text, left, 124, 20);
        graphics.setColor(-16737946);
        int length = text.length();
        int cursorX = left + this.bodyFont.stringWidth(text);
        int cursorW = this.bodyFont.charWidth('O');
        // With cursor below the length the underline sits under the last char; otherwise it marks
        // the next position at the width of 'O'. No underline is drawn once cursor reaches 8.
        if (cursor < length) {
            char charAt = text.charAt(length - 1);
            cursorW = this.bodyFont.charWidth(charAt);
            cursorX -= cursorW;
        }
        if (cursor < 8) {
            graphics.fillRect(cursorX, 124 + this.bodyFont.lineHeight + 1, cursorW, 1);
        }
    }

    /**
     * Draws wrapped lines until remaining chars run out: with lines of 10 and 8 chars and
     * remaining 13, the first line is drawn whole and the second up to 3 chars.
     */
    private void drawScrolling(Graphics graphics, String text, int[] layout, int start, int top, int remaining) {
        int i = 2;
        int count;
        for (; remaining > 0; remaining -= count) {
            if (i <= 0) {
                i = 2;
            }
            if (layout[i++] < 0) {
                return;
            }
            i++;
            int y = top + layout[i++];
            int offset = layout[i++];
            if ((count = layout[i++]) > remaining) {
                count = remaining;
            }
            super.textFont.drawSubstring(graphics, text, offset, count, start, y, 20);
        }
    }

    /**
     * Wraps the angle into 0..255 and scales the table entry by radius: an entry of 8192 with
     * radius 42 gives 8192*42>>14 = 21.
     */
    public final int scaleX(int angle, int radius) {
        while (angle < 0) {
            angle += 256;
        }
        while (angle >= 256) {
            angle -= 256;
        }
        return this.sinTable[angle] * radius >> 14;
    }

    public final int scaleY(int angle, int radius) {
        while (angle < 0) {
            angle += 256;
        }
        while (angle >= 256) {
            angle -= 256;
        }
        return this.cosTable[angle] * radius >> 14;
    }

    // Angle (0..255 per turn) of the vector, found by searching the cosine table within its octant.
    public final int angleFromVector(int dx, int dy, int target) {
        // Picks an octant and its base: angle 0 points to negative y and the angle grows toward
        // positive x, so 64 is right, 128 down and 192 left. Inside the octant the search index is
        // added to or taken from the base, and the result may be 256.
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int sign = 1;
        int scaled;
        int base;
        if (dx < 0) {
            if (dy < 0) {
                if (absX < absY) {
                    scaled = 16384 * absY;
                    sign = -1;
                    base = 256;
                } else {
                    scaled = 16384 * absX;
                    base = 192;
                }
            } else if (absX < absY) {
                scaled = 16384 * absY;
                base = 128;
            } else {
                scaled = 16384 * absX;
                sign = -1;
                base = 192;
            }
        } else if (dy < 0) {
            if (absX < absY) {
                scaled = 16384 * absY;
                base = 0;
            } else {
                scaled = 16384 * absX;
                sign = -1;
                base = 64;
            }
        } else if (absX < absY) {
            scaled = 16384 * absY;
            sign = -1;
            base = 128;
        } else {
            scaled = 16384 * absX;
            base = 64;
        }
        // Walks the cosine table until cosTable[idx]*target no longer exceeds 16384 times the
        // larger axis, then steps back one if the previous entry was nearer.
        int idx = 0;
        int prevErr = 0;
        while (true) {
            int err = this.cosTable[idx] * target;
            if (scaled >= err) {
                if (idx != 0 && prevErr - scaled < scaled - err) {
                    idx--;
                }
                return base + idx * sign;
            }
            prevErr = err;
            idx++;
        }
    }
}
