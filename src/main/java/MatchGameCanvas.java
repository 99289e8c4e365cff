/*
 * Runs a MIDP tile-matching puzzle on one full-screen canvas: menus, level select, random pair
 * dealing, a path search that joins two equal tiles with at most two bends, a countdown clock,
 * scoring, record-store saves and MIDI music. A java.util.Timer fires every 100 ms, advances
 * frameTick, runs handleMenuAction or updateAnimations depending on screenMode, and requests a
 * repaint; paint then calls drawScreen for menus or drawGameScreen for a level. Key and pointer
 * callbacks store their input in static fields and call the menu or level handlers, so the timer
 * thread, the event callbacks and paint all work on the same static state. Much of the game's
 * progress happens inside the drawing methods, including loading steps, score folding, clearing
 * matched pairs and the clock, so each of these moves one step per paint. While loadingScreen is
 * set, each paint runs one numbered step of loadStage or loadMenuImages instead of the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game state is held in static fields, and the constructor assigns instance so that static helpers
 * such as playMusicFile can reach the one canvas through it.
 */
public class MatchGameCanvas extends Canvas {
    /**
     * 0 runs the menu screens (drawScreen, handleMenuKeys) and 1 runs a level (drawGameScreen,
     * handleLevelKeys).
     */
    static int screenMode = 0;

    /**
     * loadImage reads from this sheet whenever it gets a non-negative id and forceFile is false;
     * in that case the path argument is used only in the error message.
     */
    SpriteSheet spriteSheet = new SpriteSheet("/image");
    /**
     * Indexed [column][row]. 0 is an empty cell and a positive value is a tile kind, which is also
     * the itemImages index drawn for it. startLevel fills only the inner cells, so column 0, row
     * 0, the last column and the last row stay 0.
     */
    public static int[][] board = null;

    /**
     * Maps timeBarFrame 0..7 to timeBarImages indexes for the clock marker: frame 0 shows image 4,
     * and while a flash runs the odd steps alternate between images 9 and 10.
     */
    public static final int[] flashFrameOrder = {4, 9, 4, 10, 4, 9, 4, 10};
    /**
     * Saved levelNumber for each level slot, indexed by levelIndex 0..9. A 0 means no save, and
     * enterLevel then keeps the level 1 set by the caller. The array is persisted as record store
     * Save_1.
     */
    public static int[] savedLevels = new int[10];
    /**
     * Chooses the in-level backdrop file. loadStage advances it before loading and wraps 7 back to
     * 1, so a start value of 5 shows bigmapdown6 on the first level and bigmapdown1 on the next.
     */
    public static int bigMapIndex = 0;
    public static boolean redealing = false;
    /**
     * Redeals left in this level; the star key or a bottom-right tap spends one. It indexes
     * digitImages for the on-screen count, and startLevel sets it back to 3.
     */
    public static int hintCount = 3;
    /**
     * True while the logo shows. The menu key and touch handlers ignore input on screen -1 until
     * drawScreen clears it.
     */
    static boolean introPhase = true;
    /**
     * Counts the frames a direction has been held, capped at 100. drawGameScreen moves the cursor
     * when the count is 1 and again on every frame from 8 on.
     */
    public static int cursorMoveCount = 0;
    static int menuBobCounter = 0;
    /**
     * menuSwayIndex moves one step on even frameTick values and wraps after 22, matching the 23
     * entries of the sway tables. menuBobCounter moves on multiples of three and wraps after 30.
     */
    public static int menuSwayIndex = 0;
    /**
     * Horizontal offsets added to the x of the three swaying title pieces, all read with
     * menuSwayIndex.
     */
    public static final int[] menuSwayOffsetA = {0, 2, 4, 6, 8, 10, 12, 14, 12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -6, -4, -2, 0};
    public static final int[] menuSwayOffsetB = {0, -2, -4, -6, -8, -10, -12, -13, -12, -10, -8, -6, -4, -2, 0, 2, 4, 6, 8, 6, 4, 2, 0};
    public static final int[] menuSwayOffsetC = {0, 2, 4, 6, 8, 10, 12, 14, 12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -6, -4, -2, 0};
    /**
     * Heights subtracted from 320 for the five bobbing figures at the bottom of the menus. They
     * are indexed by menuBobCounter % 2 or % 3, so the figures alternate between two or three
     * heights.
     */
    public static final int[] bounceOffsetA = {15, 22, 15};
    public static final int[] bounceOffsetB = {7, 16, 7, 16};
    public static final int[] bounceOffsetC = {16, 6, 16};
    public static final int[] bounceOffsetD = {15, 20, 26, 15};
    public static final int[] bounceOffsetE = {11, 24, 16, 24};
    /**
     * Counts result-screen frames. The next-level tile preview flickers on frames 6 to 8 and stays
     * still from frame 9 on.
     */
    public static int resultTicks = 0;
    /**
     * Measured once in initGame from smallFont. Every carousel label has four glyphs, so 2 *
     * charWidth is half a label's width and sets where the side arrows are drawn and touched.
     */
    public static int charWidth = 0;
    public static int fontHeight = 0;
    /**
     * Selected level slot 0..9 in the 5 x 2 level grid, with column levelIndex % 5 and row
     * levelIndex / 5. It picks the item sheet and indexes matchTileIds, tileFlags, tileOffsets and
     * savedLevels.
     */
    public static int levelIndex = 0;
    /**
     * Entry 0 is empty and never drawn. drawTitleMenu shows menuLabels[menuOrder[menuSelection -
     * 1]].
     */
    public static final String[] menuLabels = {"", "开始游戏", "读取游戏", "帮助关于", "游戏设置", "退出游戏", "更多游戏"};
    /**
     * Title-menu carousel. Position p, the 1-based menuSelection, shows item menuOrder[p - 1], and
     * handleMenuAction switches on that item number.
     */
    public static final int[] menuOrder = {1, 2, 4, 3, 5};
    /**
     * Six 20 x 20 line pieces, indexed by the corner type that buildPath stores in each
     * pendingPath triple.
     */
    public static Image[] effectImages = null;
    public static Image[] timeBarImages = null;
    /**
     * Set by selectCell to the findPath result while a joining line is shown. It holds triples of
     * column, row and corner type, with the first and last triples on the two tiles; drawBoard
     * reveals it and then sets it back to null.
     */
    public static int[] pendingPath = null;
    /**
     * Pairs still on the board. drawBoard subtracts one per cleared pair and declares a win at 0,
     * and the automatic redeal check runs only while it is above 1.
     */
    public static int pairsRemaining = 0;
    public static int pendingPathCount = 0;
    /**
     * Number of path points revealed so far. It grows by 1 per paint for paths with fewer than
     * three segments and by 2 for longer ones.
     */
    public static int pathRevealCount = 0;
    /**
     * cursorImages index. Frames 0 and 1 alternate every third tick while idle; 2 shows a press
     * and holds until a key or pointer release resets it to 0.
     */
    public static int cursorFrame = 0;
    /**
     * Length of the clock in timeElapsed steps, set in startLevel. On the 14 x 16 board, level 1
     * gets (224 - 33) * 100 - 50 = 19050.
     */
    public static int timeLimit = 200;
    /**
     * Goes up by 1 on paints with an even frameTick and drops by 5 for each cleared pair. The
     * level is lost once it reaches timeLimit - 5.
     */
    public static int timeElapsed = 0;
    /**
     * 0 while the clock marker is still. Setting it to 1 starts a flash that drawGameScreen steps
     * through 2 to 7 before returning it to 0.
     */
    public static int timeBarFrame = 0;
    public static Image lockOverlayImage = null;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * [0] counts the chosen cells: 0, 1, or 2 while a line is shown. [1] and [2] are the first
     * cell's column and row, and [3] and [4] are the second's. selectCell fills it, and drawBoard
     * clears [0] when the pair is removed.
     */
    static int[] selectionState = new int[5];
    /**
     * Held cursor direction: 1 up, -1 down, -2 left, 2 right, 0 none. Key or pointer release sets
     * it back to 0.
     */
    static int moveDirection = 0;
    /**
     * Cursor column and row. The moves in drawGameScreen wrap them within the inner cells
     * 1..boardCols-2 and 1..boardRows-2.
     */
    static int[] cursorCell = new int[2];
    static int spareCounter = 0;
    static boolean needsRepaint = true;
    static Image logoImage = null;
    static Image titleImage = null;
    static Image loadingBarImage = null;
    /**
     * Step counter shared by both loaders. Each loading paint runs the step with this number and
     * advances it, and 20 marks the end. The bar is loadProgress * 10 + 12 pixels wide, so step 3
     * fills 42 pixels.
     */
    static int loadProgress = 0;
    /**
     * While set, paint runs a loader step instead of the screen, and every key and touch handler
     * returns at once.
     */
    static boolean loadingScreen = false;
    static int introTicks = 0;
    static int pendingScore = 0;
    /**
     * Last key, normalised in keyPressed and set to 0 after keyReleased. Level handlers act on it
     * at press time; menu handlers act on it at release.
     */
    static int lastKeyCode = 0;
    /**
     * Last press or drag position. pointerReleased resets both to 0, which the touch handlers read
     * as no touch.
     */
    static int pointerX = 0;
    static int pointerY = 0;
    /**
     * Advanced by the timer every 100 ms and kept within 0..100. Drawing code uses its remainders
     * (% 2, % 3, % 10, % 20) to pace animations and the clock.
     */
    static int frameTick = 0;
    static int menuScrollOffset = 0;
    /**
     * 2 moves the info text by one step per paint, 1 moves it back toward the start, and 0 stops
     * it. It is set by held keys or touches on screen 5.
     */
    static int scrollDirection = 0;
    final int marginLeft = 8;
    final int marginTop = 10;
    final int tileWidth = 22;
    final int tileHeight = 22;
    final int maxRows = 10;
    final int maxCols = 10;
    final int stageCount = 5;
    /**
     * Screen x of the centre of column 0, since cells are drawn at col * 20 + boardOriginX with a
     * centred anchor. For 14 x 16 the origins are -10 and 10, so column 1 is centred at x 10 and
     * row 1 at y 30.
     */
    static int boardOriginX = 0;
    static int boardOriginY = 0;
    static int boardCols = 0;
    static int boardRows = 0;
    static int totalScore = 0;
    static int savedLevel = 0;
    static int levelScore = 0;
    /**
     * totalScore as six digit indexes into digitImages. It is rebuilt whenever pendingScore is
     * added.
     */
    static int[] scoreDigits = new int[6];
    static int[] levelDigits = new int[6];
    /**
     * Shared cursor. On the title menu it is the 1-based carousel position, where 0 means a choice
     * is waiting for handleMenuAction. In the in-level menu it is item 0..3.
     */
    static int menuSelection = 1;
    static boolean hintsOn = false;
    /**
     * Set by the startup prompt and the settings toggles. drawScreen and drawGameScreen compare it
     * with musicToggled to start or stop tracks.
     */
    static boolean musicOn = false;
    static boolean vibrateOn = true;
    static boolean extraOptionOn = false;
    static boolean musicToggled = true;
    /**
     * Multiplied with the clock to seed each new Random, so calls made within the same millisecond
     * get different seeds. It cycles through 0..1000.
     */
    static int randomCounter = 0;
    /**
     * Set by startLevel. While it is true, the opening wipe runs and the clock and time bar are
     * not drawn or advanced. updateAnimations clears it once animPhase reaches 0.
     */
    static boolean firstFrame = true;
    static boolean resetPending = true;
    /**
     * Wipe step shared by the opening reveal and the redeal. It counts 5 down to 0 while the board
     * is uncovered, and 6 asks the next paint to redeal.
     */
    static int animPhase = 0;
    static boolean leftPanelOpen = true;
    static int leftPanelOffset = 0;
    static boolean rightPanelOpen = true;
    static int rightPanelOffset = 0;
    /**
     * Set when the canvas is hidden or when OverlayRenderer.draw returns true. The next key or
     * touch in the level clears it.
     */
    static boolean paused = false;
    static boolean pauseFadeIn = true;
    static int pauseFadeOffset = 0;
    /**
     * Overlay flags for a level: the in-level menu, a notice cleared as soon as a paint sees it,
     * the music option screen and the result screen. drawGameScreen returns early for each one, so
     * play stops while it shows.
     */
    static boolean showLevelMenu = false;
    static boolean showNotice = false;
    static boolean showOptions = false;
    static boolean showResult = false;
    static boolean setupPending = false;
    static int selectionTick = 0;
    /**
     * Read by the result screen and by playTrack(2). It is false when the clock runs out and true
     * when pairsRemaining reaches 0.
     */
    static boolean won = true;
    static int bonusCounter = 0;
    static boolean unusedFlag = true;
    /**
     * Menu screen while screenMode is 0: -1 logo and music prompt, 0 title carousel, 2 level
     * select, 3 load result, 4 music setting, 5 scrolling info text, 6 exit confirmation.
     */
    static int screenState = -1;
    /**
     * A carousel choice sets chosenMenuItem and clears selectionDone. The timer's handleMenuAction
     * switches screens and sets selectionDone again, so each choice is acted on once.
     */
    static boolean selectionDone = true;
    static int chosenMenuItem = 0;
    /**
     * Level within the current slot. It starts at 1 or at the saved value, adds one tile kind per
     * level up to 18 kinds, and shortens the clock by 50 per level. Winning past level 25 returns
     * to the menu.
     */
    static int levelNumber = 0;
    static int[] levelDigitPair = {0, 0};
    /**
     * Cut from logomap by loadImageSet(2): [0] is the 30 x 46 tile that drawBackground repeats,
     * [1] the 240-wide bottom strip, [2..6] the bobbing figures and [7..9] the swaying pieces.
     */
    static Image[] backgroundImages = null;
    /**
     * Cut from submenu by loadImageSet(4). [3..6] are the in-level menu rows, [7] and [8] the
     * music on and off marks, [9] and [10] the carousel arrows, [11] and [12] the scroll arrows,
     * and [13] and [14] the win and loss banners.
     */
    static Image[] menuImages = null;
    static Image[] cursorImages = null;
    /**
     * [0] is drawn under every tile on slots 0..3, and [1] under a chosen tile on those slots.
     */
    static Image[] tileOverlayImages = null;
    static Image fontImage = null;
    static Image unusedImage = null;
    static Image[] digitImages = null;
    /**
     * One 20 x 20 image for every 20 pixels of the level's item sheet height. Tile kinds index it
     * directly; the higher indexes hold the two match-flash frames at matchTileIds and
     * matchTileIds + 1, and the chosen look at tile + tileOffsets.
     */
    static Image[] itemImages = null;
    /**
     * Ten level-select icons, drawn as two rows of five.
     */
    static Image[] roleImages = null;
    static Image bigMapImage = null;
    
    /**
     * The timer starts before any image is loaded. paint catches every exception, so an early
     * frame that reaches a missing image just stops drawing.
     */
    public MatchGameCanvas() {
        setFullScreenMode(true);
        // Must be set before the timer can paint, because playMusicFile reaches loadMusic through
        // instance.
        instance = this;
        new Timer().schedule(new TimerTask() {
            public void run() {
                frameTick++;
                // frameTick stays within 0..100, so % 2, % 3 and % 10 keep a steady rhythm apart
                // from the short jump at the wrap.
                if (frameTick > 100) {
                    frameTick = 0;
                }
                if (screenMode == 0) {
                    handleMenuAction();
                } else {
                    updateAnimations();
                }
                if (OverlayRenderer.active) {
                    OverlayRenderer.update();
                }
                repaint();
            }
        }, 0L, 100L);
        // Mode 0 loads the whole menu set in one call. Later returns from a level reload it step
        // by step through mode 1.
        loadMenuImages(0, 0);
        initGame();
        // randomInRange leaves out its upper bound, so the start value is 1..5. loadStage then
        // adds one before the first level loads.
        bigMapIndex = randomInRange(1, 6);
    }

    /**
     * Any exception ends the current frame without a message, so a null image or array leaves the
     * rest of that frame undrawn.
     */
    protected void paint(Graphics g) {
		try {
			// The font is set on every frame so that the drawn text matches the charWidth and
			// fontHeight measured from the same font.
			g.setFont(smallFont);
			if (screenMode == 0) {
			    drawScreen(g);
			} else {
			    drawGameScreen(g);
			}
		} catch (Exception e) {
		}
    }

    /**
     * Loads the records, measures the font and builds the help lines once. Slot 0 restores the
     * saved settings; on a first run there is no record 1, and loadRecords resets savedLevel to 0.
     */
    private void initGame() {
        OverlayRenderer.init();
        buildInfoLines();
        charWidth = smallFont.charWidth('正');
        fontHeight = smallFont.getHeight();
        loadRecords(0);
        try {
            // Id -1 makes loadImage read the PNG file directly instead of the sprite sheet.
            lockOverlayImage = loadImage("/M_001.png", -1, false);
        } catch (Exception e) {
        }
    }

    /**
     * Runs whenever a level is left for the title menu. It writes the settings record and clears
     * all scores.
     */
    public void resetScores() {
        needsRepaint = true;
        // Setting musicToggled makes the next menu paint start the title track. loadMusic closes
        // the level's player first.
        musicToggled = true;
        saveRecords(0);
        pendingScore = 0;
        levelScore = 0;
        totalScore = 0;
        scoreDigits = toDigits(totalScore, 6);
    }

    /**
     * Builds a fresh level from levelNumber and resets every per-level flag. The level images are
     * loaded afterwards, one loadStage step per paint, because loadingScreen is set here.
     */
    private void startLevel(int mode) {
        // OverlayRenderer.timer is incremented when it is non-negative, except on slots 2..9 while
        // OverlayRenderer.unlocked is 0 or less.
        if (levelIndex > 1 && OverlayRenderer.unlocked <= 0) {
        } else if (OverlayRenderer.timer >= 0) {
            OverlayRenderer.timer += 1;
        }
        firstFrame = true;
        resetPending = true;
        animPhase = 5;
        resultTicks = 0;
        OverlayRenderer.reset();
        onBoardChanged();
        needsRepaint = true;
        levelDigitPair = toDigits(levelNumber, 2);
        setupPending = false;
        selectionTick = 0;
        showResult = false;
        showLevelMenu = false;
        showNotice = false;
        showOptions = false;
        paused = false;
        pendingPath = null;
        pendingPathCount = 0;
        pathRevealCount = 0;
        cursorFrame = 0;
        hintCount = 3;
        boardCols = 14;
        boardRows = 16;
        // The inner cell count (boardCols - 2) * (boardRows - 2) is odd only when both sizes are
        // odd, so trimming one column leaves every tile a partner. 14 x 16 gives 12 x 14 = 168
        // inner cells.
        if (boardCols % 2 != 0 && boardRows % 2 != 0) {
            boardCols -= 1;
        }
        timeElapsed = 0;
        timeBarFrame = 0;
        bonusCounter = 0;
        // The clock shrinks by 50 steps per level. Level 10, for example, gets 19100 - 500 =
        // 18600.
        timeLimit = (boardCols * boardRows - 33) * 100 - levelNumber * 50;
        loadingScreen = true;
        for (int n = 0; n < 5; n++) {
            selectionState[n] = 0;
        }
        moveDirection = 0;
        // The cursor starts on the top-left inner cell, because the outer ring holds no tiles.
        cursorCell[0] = 1;
        cursorCell[1] = 1;
        System.gc();
        // randomInRange leaves out its upper bound, so the dealt kinds are 1..tileKinds-1. Level 1
        // gets kinds 1..10, and level 8 and above get 1..17.
        int tileKinds = levelNumber + 10;
        if (tileKinds > 18) {
            tileKinds = 18;
        }
        // (boardCols >> 1) * 20 moves half the board left of x 120. The last term adds 10 when the
        // column count is even, because cells are drawn centred. For 14 columns: 120 - 140 + 10 =
        // -10.
        boardOriginX = 120 - (boardCols >> 1) * 20 + (boardCols + 1) % 2 * 20 / 2;
        boardOriginY = 160 - (boardRows >> 1) * 20 + (boardRows + 1) % 2 * 20 / 2;
        board = new int[boardCols][boardRows];
        // Inner cells only; the outer ring stays empty so paths can go around the tiles.
        int cellCount = (boardCols - 2) * (boardRows - 2);
        // freeCells lists the unused inner cells as 0..cellCount-1. Each pick swaps the last entry
        // into the picked slot and shrinks the list, so no cell is used twice.
        int[] freeCells = new int[cellCount];
        int last = cellCount - 1;
        for (int n = 0; n < cellCount; n++) {
            freeCells[n] = n;
        }
        // Each iteration places two tiles of the same kind, so 168 inner cells give 84 pairs.
        pairsRemaining = cellCount / 2;
        int pair = 0;
        try {
            for (; pair < pairsRemaining; pair++) {
                int tile = randomInRange(1, tileKinds);
                // On levels 2..8 the first pair gets kind levelNumber + 10, which is 12..18. The
                // random draw above stops just below that value, so only this pair has it; the won
                // result screen previews it for the next level.
                if (pair == 0 && levelNumber > 1 && levelNumber < 9) {
                    tile = levelNumber + 10;
                }
                // randomInRange(0, last) returns 0..last-1.
                int pick = randomInRange(0, last);
                int cell = freeCells[pick];
                freeCells[pick] = freeCells[last];
                last -= 1;
                // Cell numbers run row by row over the inner area, with 1 added to step past the
                // outer ring. With 12 inner columns, cell 13 is row 13 / 12 + 1 = 2 and column 13
                // % 12 + 1 = 2.
                int row = cell / (boardCols - 2);
                row++;
                int col = cell % (boardCols - 2);
                col++;
                board[col][row] = tile;
                // last reaches 0 only on the final pair. The first pick then had to take index 0,
                // which received the last free cell, so the partner tile goes into freeCells[0].
                if (last > 0) {
                    int secondPick = randomInRange(0, last);
                    int secondCell = freeCells[secondPick];
                    freeCells[secondPick] = freeCells[last];
                    last -= 1;
                    row = secondCell / (boardCols - 2);
                    row++;
                    col = secondCell % (boardCols - 2);
                    col++;
                    board[col][row] = tile;
                } else {
                    cell = freeCells[0];
                    row = cell / (boardCols - 2);
                    row++;
                    col = cell % (boardCols - 2);
                    col++;
                    board[col][row] = tile;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the in-level load step given by step, which drawGameScreen passes as loadProgress. Step
     * 0 frees the menu art, step 1 only advances, steps 2 to 7 load the level images, and step 7
     * jumps to 20 to end loading. If a step throws, loadProgress is not advanced and the same step
     * runs again on the next paint.
     */
    protected boolean loadStage(int step) {
        try {
            switch (step) {
                case 0: {
                    releaseImages(2);
                    loadProgress += 1;
                    break;
                }
                case 1: {
                    loadProgress += 1;
                    break;
                }
                case 2: {
                    bigMapIndex += 1;
                    if (bigMapIndex > 6) {
                        bigMapIndex = 1;
                    }
                    bigMapImage = loadImage("/bigmapdown" + bigMapIndex + ".png", -1, false);
                    loadProgress += 1;
                    break;
                }
                case 3: {
                    itemImages = loadImageSet(0);
                    loadProgress += 1;
                    break;
                }
                case 4: {
                    cursorImages = loadImageSet(1);
                    loadProgress += 1;
                    break;
                }
                case 5: {
                    tileOverlayImages = loadImageSet(8);
                    loadProgress += 1;
                    break;
                }
                case 6: {
                    effectImages = loadImageSet(7);
                    loadProgress += 1;
                    break;
                }
                case 7: {
                    timeBarImages = loadImageSet(3);
                    loadProgress = 20;
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mode 0 loads every menu image at once. Any other mode runs a single step: step 0 frees the
     * level art, steps 1 to 3 reload the menu parts that releaseImages dropped, and any later step
     * sets loadProgress to 20 to end loading. Returns false after logging if a step throws.
     */
    public boolean loadMenuImages(int mode, int step) {
        try {
            switch (mode) {
                case 0: {
                    fontImage = loadImage("/fontR.png", 11, false);
                    titleImage = loadImage("/name60.png", 25, true);
                    logoImage = loadImage("/logo_1.png", -1, false);
                    digitImages = loadImageSet(9);
                    menuImages = loadImageSet(4);
                    loadingBarImage = loadImage("/loding.png", 22, false);
                    roleImages = loadImageSet(6);
                    backgroundImages = loadImageSet(2);
                    break;
                }
                default: {
                    switch (step) {
                        case 0: {
                            releaseImages(3);
                            loadProgress += 1;
                            break;
                        }
                        case 1: {
                            backgroundImages = loadImageSet(2);
                            loadProgress += 1;
                            break;
                        }
                        case 2: {
                            titleImage = loadImage("/name60.png", 25, true);
                            loadProgress += 1;
                            break;
                        }
                        case 3: {
                            roleImages = loadImageSet(6);
                            loadProgress += 1;
                            break;
                        }
                        default: {
                            loadProgress = 20;
                            break;
                        }
                    }
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("erro: GameMenuImage" + step);
            return false;
        }
    }

    /**
     * Mode 0 drops only the logo. Every other mode drops the level art and the menu parts that are
     * reloaded step by step, keeping backgroundImages[0], which drawBackground tiles behind
     * in-level overlays, plus digits, menu images, font and loading bar. It then asks the VM to
     * collect garbage.
     */
    public boolean releaseImages(int mode) {
        try {
            switch (mode) {
                case 0: {
                    logoImage = null;
                    break;
                }
                case 2: {
                    if (backgroundImages != null) {
                        for (int n = 1; n < backgroundImages.length; n++) {
                            backgroundImages[n] = null;
                        }
                    }
                    roleImages = null;
                    titleImage = null;
                    timeBarImages = null;
                    bigMapImage = null;
                    itemImages = null;
                    effectImages = null;
                    cursorImages = null;
                    tileOverlayImages = null;
                    break;
                }
                default: {
                    if (backgroundImages != null) {
                        for (int n = 1; n < backgroundImages.length; n++) {
                            backgroundImages[n] = null;
                        }
                    }
                    roleImages = null;
                    titleImage = null;
                    timeBarImages = null;
                    bigMapImage = null;
                    itemImages = null;
                    effectImages = null;
                    cursorImages = null;
                    tileOverlayImages = null;
                    break;
                }
            }
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sprite.TRANS_NONE copies the region as is; returns null on failure.
     */
    public Image cropImage(Image image, int x, int y, int width, int height) {
        try {
            return Image.createImage(image, x, y, width, height, Sprite.TRANS_NONE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the PNG file when forceFile is set or imageId is negative, and otherwise the sprite
     * sheet entry imageId. On failure it logs and returns null, so callers end up drawing or
     * cutting a null image.
     */
    public Image loadImage(String path, int imageId, boolean forceFile) {
        try {
            boolean fromFile = forceFile || imageId < 0;
            return fromFile ? Image.createImage(path) : spriteSheet.getImage(imageId);
        } catch (Exception e) {
            System.out.println("erro: CreateImage " + path + "<>" + imageId);
            return null;
        }
    }

    /**
     * Cuts one source image into an Image array according to the set number. If anything throws,
     * it returns an empty array, and any later index into that array throws inside paint.
     */
    public Image[] loadImageSet(int set) {
        try {
            Image[] images;
            switch (set) {
                case 0:
                    // The item sheet depends on levelIndex, and its height sets how many 20-pixel
                    // tiles it gives. A 780-pixel sheet, for example, gives 39 images, enough for
                    // index 38, the second flash frame on slots 4..9.
                    Image sheet = loadImage("/item00" + levelIndex + ".png", levelIndex + 12, false);
                    int count = sheet.getHeight() / 20;
                    images = new Image[count];
                    int n = 0;
                    while (n < count) {
                        images[n] = cropImage(sheet, 0, n * 20, 20, 20);
                        n++;
                    }
                    sheet = null;
                    break;
                case 1:
                    sheet = loadImage("/fist.png", 8, false);
                    images = new Image[3];
                    n = 0;
                    while (n < 3) {
                        images[n] = cropImage(sheet, n * 20, 0, 20, 20);
                        n++;
                    }
                    sheet = null;
                    break;
                case 2:
                    sheet = loadImage("/logomap.png", 24, false);
                    images = new Image[10];
                    // Mixed-size pieces are cut from fixed rectangles: the drawBackground tile,
                    // the bottom strip, five 25 x 50 figures, and three swaying pieces.
                    images[0] = cropImage(sheet, 203, 43, 30, 46);
                    images[1] = cropImage(sheet, 0, 0, 240, 43);
                    n = 0;
                    while (n < 5) {
                        images[n + 2] = cropImage(sheet, n * 25, 43, 25, 50);
                        n++;
                    }
                    images[7] = cropImage(sheet, 125, 43, 78, 48);
                    images[8] = cropImage(sheet, 0, 93, 60, 37);
                    images[9] = cropImage(sheet, 60, 93, 39, 24);
                    sheet = null;
                    break;
                case 3:
                    sheet = loadImage("/time.png", 29, false);
                    images = new Image[11];
                    // Pieces of the clock bar. [3] and [5] are the end caps, [6] is an 80-pixel
                    // frame segment, [8], [7] and [2] are the fills for the first, middle and last
                    // third of the time, [4], [9] and [10] are marker frames, and [1] is the label
                    // on the result screen.
                    images[0] = cropImage(sheet, 0, 0, 66, 24);
                    images[1] = cropImage(sheet, 74, 2, 36, 19);
                    images[2] = cropImage(sheet, 0, 26, 80, 5);
                    images[3] = cropImage(sheet, 0, 32, 5, 15);
                    images[4] = cropImage(sheet, 97, 24, 19, 18);
                    images[5] = cropImage(sheet, 85, 32, 5, 15);
                    images[6] = cropImage(sheet, 5, 32, 80, 15);
                    images[7] = cropImage(sheet, 0, 47, 80, 5);
                    images[8] = cropImage(sheet, 0, 52, 80, 5);
                    images[9] = cropImage(sheet, 97, 42, 19, 18);
                    images[10] = cropImage(sheet, 97, 60, 19, 18);
                    sheet = null;
                    break;
                case 4:
                    sheet = loadImage("/submenu.png", 28, false);
                    images = new Image[15];
                    n = 0;
                    while (n < 15) {
                        if (n < 3) {
                            // Rows 0..2 are 42 pixels wide, rows 3..5 are 88, and row 6 is 107.
                            // Entries 7..12 are 22-pixel squares from the columns at x 44 and 66,
                            // and entries 13 and 14 are the 101 x 46 banners.
                            images[n] = cropImage(sheet, 0, n * 22, 42, 22);
                        } else if (n < 6 && n > 2) {
                            images[n] = cropImage(sheet, 0, n * 22, 88, 22);
                        } else if (n == 6) {
                            images[6] = cropImage(sheet, 0, n * 22, 107, 22);
                        } else if (n == 7) {
                            images[7] = cropImage(sheet, 44, 0, 22, 22);
                        } else if (n == 8) {
                            images[8] = cropImage(sheet, 66, 0, 22, 22);
                        } else if (n == 9) {
                            images[9] = cropImage(sheet, 44, 22, 22, 22);
                        } else if (n == 10) {
                            images[10] = cropImage(sheet, 66, 22, 22, 22);
                        } else if (n == 11) {
                            images[11] = cropImage(sheet, 44, 44, 22, 22);
                        } else if (n == 12) {
                            images[12] = cropImage(sheet, 66, 44, 22, 22);
                        } else if (n == 13) {
                            images[13] = cropImage(sheet, 0, 154, 101, 46);
                        } else if (n == 14) {
                            images[14] = cropImage(sheet, 0, 204, 101, 46);
                        }
                        n++;
                    }
                    sheet = null;
                    break;
                case 6:
                    sheet = loadImage("/role.png", 27, false);
                    images = new Image[10];
                    n = 0;
                    while (n < 10) {
                        images[n] = cropImage(sheet, 0, n * 20, 20, 20);
                        n++;
                    }
                    sheet = null;
                    break;
                case 7:
                    // Six line pieces stacked 20 pixels apart, in the order of the cornerType
                    // codes 0..5.
                    sheet = loadImage("/001.png", 0, false);
                    images = new Image[6];
                    n = 0;
                    while (n < 6) {
                        images[n] = cropImage(sheet, 0, n * 20, 20, 20);
                        n++;
                    }
                    sheet = null;
                    break;
                case 8:
                    sheet = loadImage("/bigmap.png", 1, false);
                    images = new Image[2];
                    n = 0;
                    while (n < 2) {
                        images[n] = cropImage(sheet, n * 20, 0, 20, 20);
                        n++;
                    }
                    sheet = null;
                    break;
                default:
                    // Sets 9 and above give ten 8 x 10 digit glyphs laid side by side, indexed by
                    // digit value.
                    sheet = loadImage("/font.png", 9, false);
                    images = new Image[10];
                    n = 0;
                    while (n < 10) {
                        images[n] = cropImage(sheet, n * 8, 0, 8, 10);
                        n++;
                    }
                    sheet = null;
                    break;
            }
            return images;
        } catch (Exception e) {
            return new Image[0];
        }
    }

    /**
     * Called from keyReleased with the code that keyPressed stored, so menu actions happen on key
     * release. Input is ignored during loading and while the logo shows.
     */
    public void handleMenuKeys() {
        if (loadingScreen) {
            return;
        }
        switch (screenState) {
            case -1: {
                if (introPhase) {
                    return;
                }
                // On the music prompt, -21 or # turns music off and -22 or * turns it on. Either
                // key moves on to the title carousel.
                if (lastKeyCode == -21 || lastKeyCode == KEY_POUND) {
                    musicOn = false;
                    screenState = 0;
                } else if (lastKeyCode == -22 || lastKeyCode == KEY_STAR) {
                    musicOn = true;
                    screenState = 0;
                }
                break;
            }
            case 0: {
                // Left or up steps back one position and right or down steps forward. The value
                // can leave 1..5 here; drawTitleMenu wraps it on the next paint, so stepping back
                // from 1 gives 0, which is drawn as 5.
                if (lastKeyCode != -3 && lastKeyCode != KEY_NUM4 && lastKeyCode != -1 && lastKeyCode != KEY_NUM2) {
                    if (lastKeyCode == -4 || lastKeyCode == KEY_NUM6 || lastKeyCode == -2 || lastKeyCode == KEY_NUM8) {
                        menuSelection += 1;
                        return;
                    } else if (lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) {
                        // menuSelection 0 means a choice is already queued, and this guard also
                        // keeps menuOrder from being read at -1.
                        if (menuSelection != 0) {
                            chosenMenuItem = menuOrder[menuSelection - 1];
                            menuSelection = 0;
                            selectionDone = false;
                        }
                    }
                } else {
                    menuSelection -= 1;
                }
                break;
            }
            case 2: {
                // Left and right step through the slots with wrap. Up and down jump five places to
                // the other row: from slot 2, up gives -3 + 10 = 7.
                if (lastKeyCode == -3 || lastKeyCode == KEY_NUM4) {
                    levelIndex -= 1;
                    if (levelIndex < 0) {
                        levelIndex = 9;
                    }
                } else if (lastKeyCode == -4 || lastKeyCode == KEY_NUM6) {
                    levelIndex += 1;
                    if (levelIndex > 9) {
                        levelIndex = 0;
                    }
                } else if (lastKeyCode == -1 || lastKeyCode == KEY_NUM2) {
                    levelIndex -= 5;
                    if (levelIndex < 0) {
                        levelIndex += 10;
                    }
                } else if (lastKeyCode == -2 || lastKeyCode == KEY_NUM8) {
                    levelIndex += 5;
                    if (levelIndex > 9) {
                        levelIndex -= 10;
                    }
                } else if (lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) {
                    // Start always asks for level 1; enterLevel replaces it with the slot's saved
                    // level when there is one.
                    levelNumber = 1;
                    enterLevel(0);
                    menuSelection = 0;
                } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                    // Back goes to carousel position 1, the item that opened level select.
                    screenState = 0;
                    menuSelection = 1;
                }
                break;
            }
            case 3: {
                // Any key continues. If slot 1 loads, level select opens; otherwise the title
                // returns to position 2, the load item.
                if (lastKeyCode == 0) {
                    return;
                }
                if (loadRecords(1)) {
                    screenState = 2;
                    menuSelection = 0;
                } else {
                    screenState = 0;
                    menuSelection = 2;
                }
                break;
            }
            case 4: {
                if (lastKeyCode == -3 || lastKeyCode == KEY_NUM4 || lastKeyCode == -4 || lastKeyCode == KEY_NUM6 || lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) {
                    musicOn = !musicOn;
                } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                    // Position 3 of menuOrder is item 4, the settings entry, so the carousel comes
                    // back to where the user left it.
                    menuSelection = 3;
                    screenState = 0;
                }
                break;
            }
            case 5: {
                // Any key release stops the scrolling that keyPressed started. Back returns to
                // position 4, the item that opened this screen.
                scrollDirection = 0;
                if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                    screenState = 0;
                    menuSelection = 4;
                    selectionDone = true;
                    menuScrollOffset = 0;
                }
                break;
            }
            case 6: {
                if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                    // Both keys end the app. The select key does so through exitRequested, which
                    // the next timer tick turns into exitGame(1).
                    exitGame(1);
                } else if (lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) {
                    exitRequested = true;
                }
                break;
            }
        }
    }

    /**
     * Touch version of handleMenuKeys, acting on the press position rather than a key code. It
     * also ignores input during loading and while the logo shows.
     */
    public void handleMenuTouch() {
        if (loadingScreen) {
            return;
        }
        switch (screenState) {
            case -1: {
                if (introPhase) {
                    return;
                }
                // The bottom corners match the prompt labels drawn at x 4 and x 236: the left
                // corner turns music on and the right corner turns it off.
                if (pointerX > 200 && pointerY > 280) {
                    musicOn = false;
                    screenState = 0;
                } else if (pointerX < 40 && pointerY > 280) {
                    musicOn = true;
                    screenState = 0;
                }
                break;
            }
            case 0: {
                // The tap band is the label row, 11 pixels each side of 180 + fontHeight / 2. With
                // a 16-pixel font that is y 177 to 199.
                if (pointerY > 180 + (fontHeight >> 1) - 11 && pointerY < 180 + (fontHeight >> 1) + 11) {
                    // The arrow zones lie 8 to 30 pixels outside the label's half-width of 2 *
                    // charWidth. A tap between them picks the shown item.
                    if (pointerX < 120 - 2 * charWidth - 8 && pointerX > 120 - 2 * charWidth - 30) {
                        menuSelection -= 1;
                    } else if (pointerX > 120 + 2 * charWidth + 8 && pointerX < 120 + 2 * charWidth + 30) {
                        menuSelection += 1;
                    } else if (pointerX < 120 + 2 * charWidth + 8 && pointerX > 120 - 2 * charWidth - 8 && menuSelection != 0) {
                        chosenMenuItem = menuOrder[menuSelection - 1];
                        menuSelection = 0;
                        selectionDone = false;
                    }
                }
                break;
            }
            case 2: {
                int hitLevel = levelHitTest(pointerX, pointerY);
                // The bottom-right corner is checked first and goes back to the title.
                if (pointerX > 194 && pointerY > 296) {
                    screenState = 0;
                    menuSelection = 1;
                } else if (hitLevel != -1 && levelIndex != hitLevel) {
                    levelIndex = hitLevel;
                } else if (hitLevel != -1) {
                    levelNumber = 1;
                    enterLevel(0);
                    menuSelection = 0;
                }
                break;
            }
            case 3: {
                // Position 0,0 is the released state, so a zero position does not count as a
                // touch.
                if (pointerX == 0 && pointerY == 0) {
                    return;
                }
                if (loadRecords(1)) {
                    screenState = 2;
                    menuSelection = 0;
                } else {
                    screenState = 0;
                    menuSelection = 2;
                }
                break;
            }
            case 4: {
                // The y band 140..180 covers the on/off mark drawn centred at y 160.
                if (pointerY > 140 && pointerY < 180) {
                    musicOn = !musicOn;
                } else if (pointerX > 190 && pointerY > 290) {
                    menuSelection = 3;
                    screenState = 0;
                }
                break;
            }
            case 5: {
                if (pointerX > 196 && pointerY > 290) {
                    screenState = 0;
                    menuSelection = 4;
                    selectionDone = true;
                    menuScrollOffset = 0;
                } else if (pointerX > 105 && pointerX < 135 && pointerY < 30) {
                    scrollDirection = 2;
                } else if (pointerX > 105 && pointerX < 135 && pointerY > 290) {
                    scrollDirection = 1;
                }
                break;
            }
            case 6: {
                if (pointerX > 196 && pointerY > 290) {
                    exitGame(1);
                }
                // These are two separate checks, not an else chain. A bottom-left tap sets
                // exitRequested for the timer to act on.
                if (pointerX < 44 && pointerY > 290) {
                    exitRequested = true;
                }
                break;
            }
        }
    }

    /**
     * Paints the menu screens and also runs their timed logic: starting and stopping music, timing
     * the logo, and the step-by-step menu loader.
     */
    public void drawScreen(Graphics g) {
        // musicToggled set means no track is running from this logic. resetScores and hideNotify
        // set it so the next paint starts the current screen's track.
        if (musicOn && musicToggled) {
            playTrack(0);
            musicToggled = false;
        } else if (!musicOn && !musicToggled) {
            stopMusic();
            musicToggled = true;
        }
        // Screen -1 shows the logo while introPhase is set, then the music question.
        if (screenState < 0) {
            if (introPhase) {
                if (introTicks <= 10) {
                    g.setColor(16777215);
                } else if (introTicks <= 20) {
                    g.setColor(16777215);
                } else {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, 240, 320);
                if (logoImage != null) {
                    g.drawImage(logoImage, 120, 160, 3);
                }
                try {
                    // Once introTicks reaches 10 the logo phase ends and releaseImages(0) frees
                    // the logo image. introTicks rises only on even frameTick values.
                    if (introTicks >= 10) {
                        introPhase = false;
                        releaseImages(0);
                    } else if (introTicks == 10) {
                        logoImage = null;
                        logoImage = loadImage("/logo_2.png", -1, false);
                    } else if (introTicks == 20) {
                        logoImage = null;
                        logoImage = loadImage("/logo_3.png", -1, false);
                    }
                } catch (Exception e) {
                }
                if (frameTick % 2 == 0) {
                    introTicks += 1;
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("开启游戏音乐吗？", 120, 160, 33);
                g.drawString("是", 4, 316, 36);
                g.drawString("否", 236, 316, 40);
            }
        } else {
            // Draws the bar and then runs loader step loadProgress. At 20 the counter is reset and
            // the title carousel is shown. The return keeps any screen from drawing during
            // loading.
            if (loadingScreen) {
                g.setColor(16773632);
                g.fillRect(70, 290, loadProgress * 10 + 12, 12);
                g.drawImage(loadingBarImage, 70 + loadProgress * 10, 290, 0);
                g.setColor(458828);
                // Three nested rectangles, each one pixel larger, make a 3-pixel frame around the
                // 100-pixel bar.
                g.drawRect(70, 288, 100, 15);
                g.drawRect(69, 287, 102, 17);
                g.drawRect(68, 286, 104, 19);
                loadMenuImages(1, loadProgress);
                if (loadProgress >= 20) {
                    loadProgress = 0;
                    loadingScreen = false;
                    screenState = 0;
                }
                return;
            }
            // Every menu screen except the logo and prompt is drawn over the tiled background.
            drawBackground(g);
        }
        switch (screenState) {
            case 0: {
                drawTitleMenu(g);
                break;
            }
            case 2: {
                drawLevelSelect(g);
                break;
            }
            case 3: {
                // Slot 1 is read again on every paint to choose between the continue message and
                // the no-save message.
                if (loadRecords(1)) {
                    // Four black copies at one-pixel offsets with a white copy on top give the
                    // same outline as drawOutlinedText.
                    g.setColor(0);
                    g.drawString("按任意键继续", 119, 160, 33);
                    g.drawString("按任意键继续", 121, 160, 33);
                    g.drawString("按任意键继续", 120, 159, 33);
                    g.drawString("按任意键继续", 120, 161, 33);
                    g.setColor(16777215);
                    g.drawString("按任意键继续", 120, 160, 33);
                } else {
                    g.setColor(0);
                    g.drawString("无可读存档", 119, 160, 33);
                    g.drawString("无可读存档", 121, 160, 33);
                    g.drawString("无可读存档", 120, 159, 33);
                    g.drawString("无可读存档", 120, 161, 33);
                    g.setColor(16777215);
                    g.drawString("无可读存档", 120, 160, 33);
                }
                break;
            }
            case 4: {
                g.drawImage(fontImage, 120, 160, 3);
                g.drawImage(menuImages[1], 60, 160, 3);
                // menuImages[3] is 88 pixels wide, and this clip shows only its left 44 pixels in
                // the bottom-left corner.
                g.setClip(2, 296, 44, 22);
                g.drawImage(menuImages[3], 2, 318, 36);
                g.setClip(0, 0, 240, 320);
                if (musicOn) {
                    g.drawImage(menuImages[7], 180, 160, 3);
                } else {
                    g.drawImage(menuImages[8], 180, 160, 3);
                }
                break;
            }
            case 5: {
                g.setColor(0);
                g.setClip(10, 30, 220, 260);
                for (int line = 0; line < infoLines.length; line++) {
                    // Lines are 22 pixels apart, and each scroll step moves them 4 pixels. At
                    // offset -5 the first line sits at y 10, above the clip.
                    g.drawString(infoLines[line], 10, 30 + line * 22 + infoScrollOffset * 4, 0);
                }
                g.setClip(0, 0, 240, 320);
                g.setClip(2, 296, 44, 22);
                g.drawImage(menuImages[3], 2, 318, 36);
                g.setClip(0, 0, 240, 320);
                if (scrollDirection == 2) {
                    // Scrolling continues while the text is taller than 255 - offset * 4. Fifteen
                    // lines, 330 pixels tall, stop at offset -19, where 255 + 76 = 331.
                    if (infoLines.length * 22 > 255 - infoScrollOffset * 4) {
                        infoScrollOffset -= 1;
                    }
                } else if (scrollDirection == 1 && infoScrollOffset < 0) {
                    infoScrollOffset += 1;
                }
                // Each arrow appears only when there is more text in its direction, and bounces by
                // frameTick % 3 pixels.
                if (infoScrollOffset < 0) {
                    g.drawImage(menuImages[12], 120, 290 + frameTick % 3, 17);
                }
                if (infoLines.length * 22 > 265 - infoScrollOffset * 4) {
                    g.drawImage(menuImages[11], 120, 30 - frameTick % 3, 33);
                }
                break;
            }
        }
    }

    /**
     * Runs on every menu-mode timer tick. A queued carousel item becomes a screen: 1 opens level
     * select, 2 the load result, 3 the info text, 4 settings, 6 the exit confirmation, and 5
     * exits. After that, exitRequested is checked on every tick.
     */
    public void handleMenuAction() {
        switch (screenState) {
            case 0: {
                if (selectionDone) {
                    break;
                }
                if (chosenMenuItem == 4) {
                    screenState = 4;
                } else if (chosenMenuItem == 5) {
                    exitGame(0);
                } else if (chosenMenuItem == 3) {
                    screenState = 5;
                } else if (chosenMenuItem == 1) {
                    screenState = 2;
                } else if (chosenMenuItem == 2) {
                    screenState = 3;
                } else if (chosenMenuItem == 6) {
                    screenState = 6;
                }
                selectionDone = true;
                break;
            }
        }
        if (exitRequested) {
            exitGame(1);
        }
    }

    /**
     * Runs on the timer in level mode. It ends the opening wipe and eases the panel and pause
     * offsets.
     */
    public void updateAnimations() {
        // The opening wipe has counted down, so firstFrame is cleared and drawGameScreen starts
        // the clock and the time bar.
        if (firstFrame && animPhase == 0) {
            firstFrame = false;
            leftPanelOpen = false;
            rightPanelOpen = false;
        }
        if (!paused) {
            // Each panel offset moves 2 per tick toward 0 when open and toward 20 when closed.
            // While paused, pauseFadeOffset moves 10 per tick instead, and fading out to 0 ends
            // the pause.
            if (leftPanelOpen) {
                if (leftPanelOffset > 0) {
                    leftPanelOffset -= 2;
                } else {
                    leftPanelOffset = 0;
                }
            } else if (leftPanelOffset < 20) {
                leftPanelOffset += 2;
            } else {
                leftPanelOffset = 20;
            }
            if (rightPanelOpen) {
                if (rightPanelOffset > 0) {
                    rightPanelOffset -= 2;
                } else {
                    rightPanelOffset = 0;
                }
            } else if (rightPanelOffset < 20) {
                rightPanelOffset += 2;
            } else {
                rightPanelOffset = 20;
            }
        } else if (paused) {
            if (pauseFadeIn) {
                if (pauseFadeOffset < 100) {
                    pauseFadeOffset += 10;
                } else {
                    pauseFadeOffset = 100;
                }
            } else if (pauseFadeOffset > 0) {
                pauseFadeOffset -= 10;
            } else {
                pauseFadeOffset = 0;
                paused = false;
                pauseFadeIn = true;
            }
        }
    }

    /**
     * Called when the canvas leaves the screen. It pauses the level, stops the music and sets
     * musicToggled, so the first paint after returning starts the right track.
     */
    protected void hideNotify() {
        needsRepaint = true;
        paused = true;
        if (musicOn) {
            stopMusic();
        }
        musicToggled = true;
    }

    protected void showNotify() {
    }

    /**
     * Draws text with a one-pixel outline: the outline colour at four offsets, then the main
     * colour on top. The anchor applies to all five draws.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Paints a level and also moves it forward once per paint: loader steps, music, score, redeal,
     * cursor moves, clearing pairs through drawBoard, and the clock. Each overlay state returns
     * early, so play stops while it shows.
     */
    protected void drawGameScreen(Graphics g) {
        if (loadingScreen) {
            g.setColor(16773632);
            g.fillRect(70, 290, loadProgress * 10 + 12, 12);
            g.drawImage(loadingBarImage, 70 + loadProgress * 10, 290, 0);
            g.setColor(458828);
            g.drawRect(70, 288, 100, 15);
            g.drawRect(69, 287, 102, 17);
            g.drawRect(68, 286, 104, 19);
            loadStage(loadProgress);
            if (loadProgress >= 20) {
                loadProgress = 0;
                loadingScreen = false;
                screenState = 0;
            }
            return;
        }
        // The level track plays only during normal play. The wipe and the overlays stop it, except
        // the result screen, which starts the win or loss track through playTrack(2).
        if (firstFrame || showResult || showLevelMenu || showOptions || paused) {
            if (showResult) {
                if (musicOn && musicToggled) {
                    playTrack(2);
                    musicToggled = false;
                }
            } else if (musicOn && !musicToggled) {
                stopMusic();
                musicToggled = true;
            }
        } else if (musicOn && musicToggled) {
            playTrack(1);
            musicToggled = false;
        }
        g.drawImage(bigMapImage, 120, 160, 3);
        // If OverlayRenderer.draw returns true, the level is paused and nothing else is drawn this
        // frame.
        if (OverlayRenderer.draw(g, lastKeyCode, pointerX, pointerY, 0)) {
            paused = true;
            return;
        }
        if (paused) {
            drawBackground(g);
            needsRepaint = true;
            g.setColor(0);
            g.drawString("按任意键继续", 119, 160, 33);
            g.drawString("按任意键继续", 121, 160, 33);
            g.drawString("按任意键继续", 120, 159, 33);
            g.drawString("按任意键继续", 120, 161, 33);
            g.setColor(16777215);
            g.drawString("按任意键继续", 120, 160, 33);
            return;
        }
        if (showNotice) {
            showNotice = false;
        }
        if (showLevelMenu) {
            needsRepaint = true;
            drawBackground(g);
            int indent = 44;
            int wideIndent = 55;
            int spacing = 32;
            // Menu rows sit 32 pixels apart at y 96, 128, 160 and 192. The marker is drawn at x 5
            // and y 92 + 32 * menuSelection.
            g.drawImage(fontImage, 5, 160 - spacing * 2 + spacing * menuSelection - 4, 0);
            g.drawImage(menuImages[3], 120 - indent, 160 - spacing * 2, 0);
            g.drawImage(menuImages[4], 120 - indent, 160 - spacing, 0);
            g.drawImage(menuImages[5], 120 - indent, 160, 0);
            g.drawImage(menuImages[6], 120 - wideIndent, 160 + spacing, 0);
            return;
        }
        if (showOptions) {
            needsRepaint = true;
            drawBackground(g);
            g.drawImage(fontImage, 120, 160, 3);
            g.drawImage(menuImages[1], 60, 160, 3);
            g.setClip(2, 296, 44, 22);
            g.drawImage(menuImages[3], 2, 318, 36);
            g.setClip(0, 0, 240, 320);
            if (musicOn) {
                g.drawImage(menuImages[7], 180, 160, 3);
            } else {
                g.drawImage(menuImages[8], 180, 160, 3);
            }
            return;
        }
        if (showResult) {
            needsRepaint = false;
            resultTicks += 1;
            if (won) {
                g.drawImage(menuImages[13], 120, 80, 3);
            } else {
                drawBackground(g);
                g.drawImage(menuImages[14], 120, 80, 3);
            }
            // Six score digits are drawn 9 pixels apart from x 98, top-centre anchored.
            for (int n = 0; n < scoreDigits.length; n++) {
                g.drawImage(digitImages[scoreDigits[n]], 98 + n * 9, 182, 17);
            }
            g.drawImage(timeBarImages[1], 118, 162, 3);
            int bonusY = 200;
            int bonusX = 120 + charWidth;
            // After a win below level 8, the screen previews itemImages[levelNumber + 11]. That is
            // the special kind startLevel gives the first pair of the next level: after level 1,
            // kind 12.
            if (won && levelNumber < 8) {
                drawOutlinedText(g, "下关增加: ", bonusX, bonusY + 20, 40, 16777215, 16711680);
                if (levelIndex < 4) {
                    g.drawImage(tileOverlayImages[1], bonusX, bonusY, 20);
                }
                if (resultTicks > 8) {
                    g.drawImage(itemImages[levelNumber + 11], bonusX, bonusY, 20);
                } else if (resultTicks > 5) {
                    if (levelIndex < 4) {
                        g.drawImage(itemImages[19 + resultTicks % 2], bonusX, bonusY, 20);
                    } else {
                        g.drawImage(itemImages[37 + resultTicks % 2], bonusX, bonusY, 20);
                    }
                }
            }
            g.setClip(2, 296, 44, 22);
            g.drawImage(menuImages[3], 2, 318, 36);
            g.setClip(0, 0, 240, 320);
            g.drawImage(menuImages[0], 238, 318, 40);
        } else {
            // drawBoard adds to pendingScore while drawing, and the points are moved into the
            // totals on the next paint.
            if (pendingScore > 0) {
                totalScore += pendingScore;
                levelScore += pendingScore;
                scoreDigits = toDigits(totalScore, 6);
                pendingScore = 0;
            }
            if (redealing && animPhase == 6) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // The screen stays black during the redeal. If shuffleBoard fails, animPhase stays
                // 6 and the redeal is tried again on the next paint.
                if (shuffleBoard()) {
                    animPhase = 5;
                }
                return;
            }
            // A running flash steps 1 to 7 and then returns to 0, giving eight marker frames
            // through flashFrameOrder.
            if (timeBarFrame > 0) {
                timeBarFrame += 1;
                if (timeBarFrame > 7) {
                    timeBarFrame = 0;
                }
            }
            if (moveDirection != 0) {
                if (cursorMoveCount < 100) {
                    cursorMoveCount += 1;
                }
                // Moves once on press, then repeats after a short hold.
                if (cursorMoveCount > 7 || cursorMoveCount < 2) {
                    // -2 and 2 move along columns, and 1 and -1 along rows. Each move wraps inside
                    // the inner area, so moving left from column 1 lands on column boardCols - 2.
                    switch (moveDirection) {
                        case -2: {
                            cursorCell[0] -= 1;
                            if (cursorCell[0] < 1) {
                                cursorCell[0] = boardCols - 2;
                            }
                            break;
                        }
                        case -1: {
                            cursorCell[1] += 1;
                            if (cursorCell[1] > boardRows - 2) {
                                cursorCell[1] = 1;
                            }
                            break;
                        }
                        case 1: {
                            cursorCell[1] -= 1;
                            if (cursorCell[1] < 1) {
                                cursorCell[1] = boardRows - 2;
                            }
                            break;
                        }
                        case 2: {
                            cursorCell[0] += 1;
                            if (cursorCell[0] > boardCols - 2) {
                                cursorCell[0] = 1;
                            }
                            break;
                        }
                    }
                }
            }
            // drawBoard also runs the match sequence and may set showResult.
            drawBoard(g);
            // The cursor is drawn from its top-left corner at the cell-centre coordinates, so with
            // origin -10 the cursor for column 1 starts at x 10.
            g.drawImage(cursorImages[cursorFrame], cursorCell[0] * 20 + boardOriginX, cursorCell[1] * 20 + boardOriginY, 0);
            if (cursorFrame < 2 && frameTick % 3 == 0) {
                cursorFrame += 1;
                if (cursorFrame > 1) {
                    cursorFrame = 0;
                }
            }
            // redealing stays set until the wipe reaches 0. Until then, the redeal check below
            // is skipped.
            if (redealing) {
                if (animPhase < 6) {
                    drawWipe(g, animPhase);
                    if (animPhase > 0) {
                        animPhase -= 1;
                    } else {
                        redealing = false;
                    }
                }
            } else if (pairsRemaining > 1) {
                if (findJoinablePair(board, -1, -1, -1, -1) < 0) {
                    redealing = true;
                    animPhase = 6;
                }
            }
            // During the opening wipe the clock and time bar are neither drawn nor advanced.
            if (firstFrame) {
                drawWipe(g, animPhase);
                if (animPhase > 0) {
                    animPhase -= 1;
                }
            } else {
                // The caps are drawn at x 5 and 235, and three 80-pixel segments span the bar,
                // clipped to x 10..230.
                g.drawImage(timeBarImages[3], 5, 5, 20);
                g.drawImage(timeBarImages[5], 235, 5, 24);
                int segments = 3;
                int barHeight = 15;
                int inset = 10;
                int startX = 5;
                int segmentWidth = 80;
                g.setClip(inset, 5, 240 - inset * 2 + 1, barHeight);
                for (int n = 0; n < segments; n++) {
                    g.drawImage(timeBarImages[6], startX + n * segmentWidth, 5, 20);
                }
                // The fill clip narrows by progressWidth, so the fill shrinks from the right.
                // Halfway through the time, 110 of the 220 pixels remain.
                g.setClip(inset, 5, 240 - inset * 2 - progressWidth(timeElapsed), barHeight);
                for (int n = 0; n < segments; n++) {
                    // The fill image depends on the third of the time: [8] in the first third, [7]
                    // in the middle with a marker flash every 20 ticks, and [2] in the last third
                    // with a flash every 10 ticks. For 19050, the limits are 6350 and 12700.
                    if (timeElapsed < timeLimit / 3) {
                        g.drawImage(timeBarImages[8], 5 + n * 80, 9, 20);
                    } else if (timeElapsed > timeLimit - timeLimit / 3) {
                        if (frameTick % 10 == 0) {
                            timeBarFrame = 1;
                        }
                        g.drawImage(timeBarImages[2], 5 + n * 80, 9, 20);
                    } else {
                        if (frameTick % 20 == 0) {
                            timeBarFrame = 1;
                        }
                        g.drawImage(timeBarImages[7], 5 + n * 80, 9, 20);
                    }
                }
                g.setClip(0, 0, 240, 320);
                // The marker follows the right end of the fill and is not drawn left of x 20. Its
                // anchor is top-right.
                int markerX = 232 - progressWidth(timeElapsed);
                if (markerX < 20) {
                    markerX = 20;
                }
                g.drawImage(timeBarImages[flashFrameOrder[timeBarFrame]], markerX, 2, 24);
                if (!showResult && !paused && !showLevelMenu && !showOptions) {
                    g.setClip(2, 296, 44, 22);
                    g.drawImage(menuImages[3], 2, 318, 36);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(menuImages[2], 228, 305, 10);
                    // The remaining redeal count is drawn over menuImages[2] in the bottom-right
                    // corner.
                    g.drawImage(digitImages[hintCount], 230, 307, 6);
                }
                // The clock advances only on even frameTick values. Reaching timeLimit - 5 shows
                // the loss screen and sets musicToggled so the loss track starts.
                if (frameTick % 2 == 0) {
                    if (timeElapsed < timeLimit - 5) {
                        timeElapsed += 1;
                    } else {
                        showResult = true;
                        won = false;
                        musicToggled = true;
                    }
                }
            }
        }
    }

    /**
     * Draws tiles, chosen cells and the joining line, and also clears matched pairs in stages.
     * When the line is fully shown, both cells become matchTileIds[levelIndex]. The next pass
     * turns them into matchTileIds + 1, and the pass after that removes the pair, so each pair
     * shows two flash images before it disappears.
     */
    public static final void drawBoard(Graphics g) {
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                int tile = board[col]
                        [row];
                if (tile > 0) {
                    // On slots 0..3, tileFlags is negative, so a backing is drawn under each tile.
                    if (tileFlags[levelIndex] < 0) {
                        g.drawImage(tileOverlayImages[0], col * 20 + boardOriginX, row * 20 + boardOriginY, 3);
                    }
                    g.drawImage(itemImages[tile], col * 20 + boardOriginX, row * 20 + boardOriginY, 3);
                }
                // The first flash frame was just drawn, so the cell moves on to the second frame
                // for the next pass.
                if (tile == matchTileIds[levelIndex]) {
                    board[col][row] = matchTileIds[levelIndex] + 1;
                } else if (tile == matchTileIds[levelIndex] + 1) {
                    // A cleared pair takes 5 steps off the clock and adds 10 points.
                    if (timeElapsed > 0) {
                        timeElapsed -= 5;
                    } else {
                        timeElapsed = 0;
                    }
                    pendingScore += 10;
                    board[selectionState[1]]
                            [selectionState[2]] = 0;
                    board[selectionState[3]]
                            [selectionState[4]] = 0;
                    selectionState[0] = 0;
                    if (isSamePair(selectionState[1], selectionState[2], selectionState[3], selectionState[4])) {
                        onBoardChanged();
                    }
                    needsRefresh = true;
                    pairsRemaining -= 1;
                    if (pairsRemaining <= 0) {
                        showResult = true;
                        won = true;
                        musicToggled = true;
                    }
                }
            }
        }
        if (selectionState[0] > 0) {
            for (int n = 0; n < selectionState[0]; n++) {
                int tile = board[selectionState[n * 2 + 1]]
                        [selectionState[n * 2 + 2]];
                // Cells that are already flashing are skipped, so the chosen look shows only
                // before the match sequence starts.
                if (tile < matchTileIds[levelIndex]) {
                    if (tileFlags[levelIndex] < 0) {
                        g.drawImage(tileOverlayImages[1], selectionState[n * 2 + 1] * 20 + boardOriginX, selectionState[n * 2 + 2] * 20 + boardOriginY, 3);
                        g.drawImage(itemImages[tile], selectionState[n * 2 + 1] * 20 + boardOriginX, selectionState[n * 2 + 2] * 20 + boardOriginY, 3);
                    } else {
                        // On slots 4..9 a chosen tile uses its alternate image, 18 places further
                        // on: kind 5 uses itemImages[23].
                        g.drawImage(itemImages[tile + tileOffsets[levelIndex]], selectionState[n * 2 + 1] * 20 + boardOriginX, selectionState[n * 2 + 2] * 20 + boardOriginY, 3);
                    }
                }
            }
        }
        if (pendingPath != null) {
            // A path of L points has length 3L, so (3L - 1) / 3 = L - 1 segments. A line with two
            // bends has 4 points and 3 segments.
            int segments = (pendingPath.length - 1) / 3;
            if (pathRevealCount < segments) {
                if (segments < 3) {
                    pathRevealCount += 1;
                } else {
                    pathRevealCount += 2;
                }
                if (pathRevealCount > segments) {
                    pathRevealCount = segments;
                }
            }
            // Only the points between the two tiles get a line piece. The highest index drawn is
            // segments - 1 = L - 2, the last inner point.
            for (int n = 1; n < pathRevealCount; n++) {
                g.drawImage(
                        effectImages[pendingPath[n * 3 + 2]],
                        pendingPath[n * 3] * 20 + boardOriginX, pendingPath[n * 3 + 1] * 20 + boardOriginY, 3);
            }
            // Once the line is fully shown, both tiles enter the first flash frame. Adjacent tiles
            // have one segment and reach this on their first pass.
            if (pathRevealCount >= segments) {
                board[selectionState[1]]
                        [selectionState[2]] = matchTileIds[levelIndex];
                board[selectionState[3]]
                        [selectionState[4]] = matchTileIds[levelIndex];
                pathRevealCount = 0;
                pendingPath = null;
            }
        }
    }

    /**
     * The position is stored before dispatch because the handlers read pointerX and pointerY.
     */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (screenMode == 0) {
            handleMenuTouch();
        } else {
            handleLevelTouch();
        }
    }

    /**
     * A drag only updates the position; no handler runs until the next press.
     */
    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * Clearing the position makes the touch handlers see no touch. The else branch ends any held
     * cursor move or pressed cursor frame.
     */
    protected void pointerReleased(int x, int y) {
        pointerX = 0;
        pointerY = 0;
        if (screenMode == 0 && screenState == 5) {
            scrollDirection = 0;
        } else {
            cursorFrame = 0;
            cursorMoveCount = 0;
            moveDirection = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        // Codes 1 to 29 are made negative, so the checks for -1 to -22 match either sign. The
        // digit, star and pound codes are all above 29 and are left as they are.
        if (lastKeyCode > 0 && lastKeyCode < 30) {
            lastKeyCode *= -1;
        }
        // Help text scrolls while the key is held; the release runs handleMenuKeys, which sets
        // scrollDirection back to 0.
        if (screenMode == 0 && screenState == 5) {
            if (lastKeyCode == -1 || lastKeyCode == KEY_NUM2) {
                scrollDirection = 2;
            } else if (lastKeyCode == -2 || lastKeyCode == KEY_NUM8) {
                scrollDirection = 1;
            }
        }
        // In a level, keys act when pressed; menu keys wait for keyReleased.
        if (screenMode == 1) {
            handleLevelKeys();
        }
    }

    /**
     * handleMenuKeys must run before lastKeyCode is cleared, because it reads the code saved at
     * press. In a level, release ends a held cursor move.
     */
    protected void keyReleased(int keyCode) {
        if (screenMode == 0) {
            handleMenuKeys();
        } else {
            cursorFrame = 0;
            cursorMoveCount = 0;
            moveDirection = 0;
        }
        lastKeyCode = 0;
    }

    /**
     * Runs on key press during a level. The first active state (loading, paused, result, level
     * menu or options) takes the key, and only when none is active do keys steer the cursor.
     */
    public void handleLevelKeys() {
        if (loadingScreen) {
            return;
        }
        if (paused) {
            if (lastKeyCode == 0) {
                return;
            }
            // Any key ends the pause, and that key has no other effect.
            paused = false;
        } else if (showResult) {
            if (won) {
                if (lastKeyCode == KEY_STAR || lastKeyCode == -22) {
                    // The level goes up only if it is positive. Past 25, the run returns to the
                    // title menu, and loadingScreen makes the menu art reload.
                    if (levelNumber > 0) {
                        levelNumber += 1;
                    }
                    if (levelNumber > 25) {
                        menuSelection = 1;
                        screenState = 0;
                        resetScores();
                        loadingScreen = true;
                        screenMode = 0;
                        return;
                    } else {
                        startLevel(0);
                    }
                } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                    menuSelection = 1;
                    screenState = 0;
                    resetScores();
                    screenMode = 0;
                    loadingScreen = true;
                }
            } else if (lastKeyCode == KEY_STAR || lastKeyCode == -22) {
                startLevel(0);
            } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                menuSelection = 1;
                screenState = 0;
                resetScores();
                screenMode = 0;
                loadingScreen = true;
            }
        } else if (showLevelMenu) {
            // In-level menu items: 0 resume, 1 save, 2 options, 3 quit to the title.
            if (menuSelection > 0 && (lastKeyCode == -1 || lastKeyCode == KEY_NUM2)) {
                menuSelection -= 1;
            } else if (menuSelection < 3 && (lastKeyCode == -2 || lastKeyCode == KEY_NUM8)) {
                menuSelection += 1;
            } else if ((lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) && menuSelection == 2) {
                menuSelection = 0;
                showLevelMenu = false;
                showOptions = true;
            } else if ((lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) && menuSelection == 0) {
                menuSelection = 0;
                showLevelMenu = false;
            } else if ((lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) && menuSelection == 3) {
                menuSelection = 1;
                screenState = 0;
                resetScores();
                screenMode = 0;
                loadingScreen = true;
            } else if ((lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) && menuSelection == 1) {
                // Saves this slot's current level. The menu closes only if the record write
                // succeeded.
                savedLevels[levelIndex] = levelNumber;
                if (saveRecords(1)) {
                    menuSelection = 0;
                    showLevelMenu = false;
                }
            }
        } else if (showOptions) {
            if (lastKeyCode == -3 || lastKeyCode == KEY_NUM4 || lastKeyCode == -4 || lastKeyCode == KEY_NUM6 || lastKeyCode == -5 || lastKeyCode == -22 || lastKeyCode == KEY_NUM5) {
                // Options opens with menuSelection 0, so these keys toggle music.
                if (menuSelection == 0) {
                    musicOn = !musicOn;
                }
            } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
                menuSelection = 0;
                showOptions = false;
                showLevelMenu = true;
            }
        } else if (lastKeyCode == KEY_NUM2 || lastKeyCode == -1) {
            moveDirection = 1;
        } else if (lastKeyCode == KEY_NUM8 || lastKeyCode == -2) {
            moveDirection = -1;
        } else if (lastKeyCode == KEY_NUM4 || lastKeyCode == -3) {
            moveDirection = -2;
        } else if (lastKeyCode == KEY_NUM6 || lastKeyCode == -4) {
            moveDirection = 2;
        } else if (lastKeyCode == KEY_NUM5 || lastKeyCode == -5) {
            cursorFrame = 2;
            selectCell();
        } else if (lastKeyCode == KEY_STAR || lastKeyCode == -22) {
            // The star key spends one of the level's redeals and starts the same redeal sequence
            // as the automatic check.
            if (hintCount > 0) {
                hintCount -= 1;
                redealing = true;
                animPhase = 6;
            }
        } else if (lastKeyCode == KEY_NUM9) {
            onDebugKey();
        } else if (lastKeyCode == KEY_POUND || lastKeyCode == -21 || lastKeyCode == -8 || lastKeyCode == -9) {
            showLevelMenu = true;
        }
    }

    /**
     * Resumes the slot's saved level when savedLevels has one. startLevel sets loadingScreen, so
     * after the mode switch the next paint runs loadStage step 0.
     */
    void enterLevel(int mode) {
        levelDigits = toDigits(savedLevel, 6);
        if (savedLevels[levelIndex] != 0) {
            levelNumber = savedLevels[levelIndex];
        }
        startLevel(0);
        screenMode = 1;
    }

    /**
     * Returns min + |r| % (max - min) for a fresh random r, so the upper bound is not included:
     * min 1, max 18 and r 40 give 1 + 40 % 17 = 7. Equal bounds return min without drawing a
     * number.
     */
    static int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        }
        // The seed is the counter times the low 32 bits of the clock, so two calls in the same
        // millisecond still get different seeds.
        Random random = new Random(randomCounter * (int) System.currentTimeMillis());
        if (randomCounter < 1000) {
            randomCounter += 1;
        } else {
            randomCounter = 0;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return min + value % (max - min);
    }

    /**
     * Slot 0 writes five ints: savedLevel, then the music, hints, extra and vibrate flags as 1 or
     * 0. Slot 1 writes the ten savedLevels. Record 1 is overwritten when it exists and is added
     * otherwise. Returns false if anything throws.
     */
    public boolean saveRecords(int slot) {
        try {
            switch (slot) {
                case 0: {
                    RecordStore store = RecordStore.openRecordStore("Save_0", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(savedLevel);
                    if (musicOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }
                    if (hintsOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }
                    if (extraOptionOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }
                    if (vibrateOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }
                    out.flush();
                    byte[] data = bytes.toByteArray();
                    // In a new store the first added record gets id 1, which loadRecords reads.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    bytes.close();
                    out.close();
                    store.closeRecordStore();
                    break;
                }
                case 1: {
                    RecordStore store = RecordStore.openRecordStore("Save_1", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int n = 0; n < 10; n++) {
                        out.writeInt(savedLevels[n]);
                    }
                    out.flush();
                    byte[] data = bytes.toByteArray();
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    bytes.close();
                    out.close();
                    store.closeRecordStore();
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back the layout written by saveRecords. If the store has no record 1 yet, getRecord
     * throws: for slot 0, savedLevel is reset to 0, the store is closed, and false is returned.
     */
    private boolean loadRecords(int slot) {
        RecordStore store = null;
        try {
            switch (slot) {
                case 0: {
                    store = RecordStore.openRecordStore("Save_0", true);
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    savedLevel = in.readInt();
                    // The saved music flag is read past and not applied; musicOn comes from the
                    // startup prompt instead.
                    in.readInt();
                    int value = in.readInt();
                    if (value == 0) {
                        hintsOn = false;
                    } else {
                        hintsOn = true;
                    }
                    value = in.readInt();
                    if (value == 0) {
                        extraOptionOn = false;
                    } else {
                        extraOptionOn = true;
                    }
                    value = in.readInt();
                    if (value == 0) {
                        vibrateOn = false;
                    } else {
                        vibrateOn = true;
                    }
                    bytes.close();
                    in.close();
                    store.closeRecordStore();
                    break;
                }
                case 1: {
                    store = RecordStore.openRecordStore("Save_1", true);
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    for (int n = 0; n < 10; n++) {
                        savedLevels[n] = in.readInt();
                    }
                    bytes.close();
                    in.close();
                    store.closeRecordStore();
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            if (slot == 0) {
                savedLevel = 0;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            return false;
        }
    }

    /**
     * Saves the settings record before asking Diamonds.instance to exit. The mode argument is not
     * read.
     */
    public void exitGame(int mode) {
        saveRecords(0);
        Diamonds.instance.exitApp();
    }

    /**
     * Right-aligned decimal digits padded with zeros: 1234 with length 6 gives {0,0,1,2,3,4}.
     * Longer values keep their lowest digits, so 1234567 gives 234567. A minus sign fails to
     * parse, and the catch leaves the remaining leading entries at 0.
     */
    public static int[] toDigits(int value, int length) {
        char[] chars = String.valueOf(value).toCharArray();
        int source = chars.length - 1;
        int[] digits = new int[length];
        try {
            for (int n = length - 1; n >= 0; n--) {
                if (source >= 0) {
                    digits[n] = Integer.parseInt(String.valueOf(chars[source]));
                    source--;
                } else {
                    digits[n] = 0;
                }
            }
        } catch (Exception e) {
        }
        return digits;
    }

    /**
     * Track 0 is the menu, 1 the level, and 2 the result, chosen by won. A loop count of -1
     * repeats the track until it is stopped.
     */
    public static void playTrack(int track) {
        if (track == 0) {
            playMusicFile("mm.mid", -1);
        } else if (track == 1) {
            playMusicFile("dm.mid", -1);
        } else if (track == 2) {
            if (won) {
                playMusicFile("wm.mid", -1);
            } else {
                playMusicFile("lm.mid", -1);
            }
        }
    }

    /**
     * Closes and drops the shared player; the next play creates a new one.
     */
    public static void stopMusic() {
        closeMusicPlayer();
    }

    /**
     * Two-step selection. With no choice, a non-empty cell becomes the first. The same cell again
     * cancels, and a different kind or an empty cell also cancels. A cell of the same kind that
     * findPath can reach becomes the second, and the line starts. While two cells are chosen,
     * further presses do nothing until drawBoard clears the pair.
     */
    public static void selectCell() {
        if (selectionState[0] == 0) {
            if (board[cursorCell[0]]
                    [cursorCell[1]] != 0) {
                selectionState[1] = cursorCell[0];
                selectionState[2] = cursorCell[1];
                selectionState[0] = 1;
            }
        } else if (selectionState[0] == 1) {
            if (selectionState[1] == cursorCell[0] && selectionState[2] == cursorCell[1]) {
                selectionState[1] = 0;
                selectionState[2] = 0;
                selectionState[0] = 0;
            } else if (board[cursorCell[0]]
                    [cursorCell[1]] != board[selectionState[1]]
                    [selectionState[2]]) {
                selectionState[1] = 0;
                selectionState[2] = 0;
                selectionState[0] = 0;
            } else if (board[cursorCell[0]]
                    [cursorCell[1]] == board[selectionState[1]]
                    [selectionState[2]]) {
                pendingPath = findPath(selectionState[1], selectionState[2], cursorCell[0], cursorCell[1], board, boardCols, boardRows);
                if (pendingPath != null) {
                    selectionState[3] = cursorCell[0];
                    selectionState[4] = cursorCell[1];
                    selectionState[0] = 2;
                } else {
                    selectionState[1] = 0;
                    selectionState[2] = 0;
                    selectionState[0] = 0;
                }
            }
        }
    }

    /**
     * Converts clock steps to bar pixels out of 220. With timeLimit 19050, 9525 steps give 110.
     */
    public int progressWidth(int elapsed) {
        return elapsed * 220 / timeLimit;
    }

    /**
     * Combines four text blocks, each wrapped at 220 pixels, the width of the info screen's clip,
     * into the line list that screen 5 scrolls.
     */
    public void buildInfoLines() {
        try {
            String[] rules = wrapText("当先后点击相同图案的两个方块后，其方块产生连线并消失。在规定时间内消除所有方块为获胜。连线拐角两次以上的方块不能相连。", smallFont, 220);
            String[] credits = wrapText("示例工作室开发出品", smallFont, 220);
            String[] hotlineLabel = wrapText("客服电话：", smallFont, 220);
            String[] hotline = wrapText("000 - 00000000", smallFont, 220);
            infoLines = new String[rules.length + credits.length + hotlineLabel.length + hotline.length];
            int index = 0;
            int n = 0;
            while (n < rules.length) {
                infoLines[index] = rules[n];
                n += 1;
                index += 1;
            }
            n = 0;
            while (n < credits.length) {
                infoLines[index] = credits[n];
                n += 1;
                index += 1;
            }
            n = 0;
            while (n < hotlineLabel.length) {
                infoLines[index] = hotlineLabel[n];
                n += 1;
                index += 1;
            }
            n = 0;
            while (n < hotline.length) {
                infoLines[index] = hotline[n];
                n += 1;
                index += 1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Collects the coordinates of every non-empty cell and deals fresh pairs onto them, using the
     * same swap-and-shrink picking as startLevel. Returns false if dealing throws, and the caller
     * then tries again next paint.
     */
    public boolean shuffleBoard() {
        onBoardChanged();
        // Two ints per cell is room for every coordinate pair on the board.
        int[] cells = new int[boardCols * boardRows * 2];
        int count = 0;
        try {
            int col = 0;
            while (col < boardCols) {
                int row = 0;
                while (row < boardRows) {
                    if (board[col][row] != 0) {
                        cells[count * 2] = col;
                        cells[count * 2 + 1] = row;
                        count += 1;
                    }
                    row += 1;
                }
                col += 1;
            }
        } catch (Exception e) {
        }
        // After this step, last is the index of the final coordinate and count is the final pair
        // index. Ten tiles give last 9 and pairs 0..4; in pair 4 the second tile goes to the one
        // slot left.
        count -= 1;
        int last = count;
        count /= 2;
        int tileKinds = levelNumber + 10;
        if (tileKinds > 18) {
            tileKinds = 18;
        }
        int pair = 0;
        while (pair <= count) {
            int tile = 0;
            try {
                tile = randomInRange(1, tileKinds);
                int pick = randomInRange(0, last);
                int x = cells[(pick * 2)];
                int y = cells[pick * 2 + 1];
                cells[(pick * 2)] = cells[(last * 2)];
                cells[pick * 2 + 1] = cells[last * 2 + 1];
                last -= 1;
                board[x][y] = tile;
                if (last > 0) {
                    pick = randomInRange(0, last);
                    x = cells[(pick * 2)];
                    y = cells[pick * 2 + 1];
                    cells[(pick * 2)] = cells[(last * 2)];
                    cells[pick * 2 + 1] = cells[last * 2 + 1];
                    last -= 1;
                    board[x][y] = tile;
                } else {
                    x = cells[0];
                    y = cells[1];
                    board[x][y] = tile;
                    break;
                }
            } catch (Exception e) {
                return false;
            }
            pair++;
        }
        return true;
    }

    /**
     * Maps a tap to a level slot using the icon grid of drawLevelSelect: 20-pixel squares 30
     * pixels apart from x 50, on rows at y 180 and 210. x 115, y 215 gives slot 7, and anything
     * else gives -1.
     */
    public int levelHitTest(int x, int y) {
        if (y > 180 && y < 200) {
            if (x > 50 && x < 70) {
                return 0;
            }
            if (x > 80 && x < 100) {
                return 1;
            }
            if (x > 110 && x < 130) {
                return 2;
            }
            if (x > 140 && x < 160) {
                return 3;
            }
            if (x > 170 && x < 190) {
                return 4;
            }
        } else if (y > 210 && y < 230) {
            if (x > 50 && x < 70) {
                return 5;
            }
            if (x > 80 && x < 100) {
                return 6;
            }
            if (x > 110 && x < 130) {
                return 7;
            }
            if (x > 140 && x < 160) {
                return 8;
            }
            if (x > 170 && x < 190) {
                return 9;
            }
        }
        return -1;
    }

    /**
     * Touch version of handleLevelKeys, run at press time. The first active state takes the tap;
     * otherwise the tap picks a board cell, redeals (bottom right) or opens the level menu (bottom
     * left).
     */
    public void handleLevelTouch() {
        if (loadingScreen) {
            return;
        }
        if (paused) {
            // A press with x or y exactly 0 looks like the released state and does not end the
            // pause.
            if (pointerX != 0 && pointerY != 0) {
                paused = false;
            }
        } else if (showResult) {
            if (won) {
                if (pointerX < 50 && pointerY > 290) {
                    if (levelNumber > 0) {
                        levelNumber += 1;
                    }
                    if (levelNumber > 25) {
                        menuSelection = 1;
                        screenState = 0;
                        resetScores();
                        loadingScreen = true;
                        screenMode = 0;
                        return;
                    }
                    startLevel(0);
                } else if (pointerX > 190 && pointerY > 290) {
                    menuSelection = 1;
                    screenState = 0;
                    resetScores();
                    screenMode = 0;
                    loadingScreen = true;
                }
            } else if (pointerX < 50 && pointerY > 290) {
                startLevel(0);
            } else if (pointerX > 190 && pointerY > 290) {
                menuSelection = 1;
                screenState = 0;
                resetScores();
                screenMode = 0;
                loadingScreen = true;
            }
        } else if (showLevelMenu) {
            int spacing = 32;
            // The four bands run y 91–123, 123–155, 155–187 and 187–219 around the rows drawn at
            // 96, 128, 160 and 192. The first tap highlights a row and a tap on the highlighted
            // row runs it.
            if (pointerY > 160 - spacing * 2 - 5 && pointerY < 160 - spacing * 2 + 5 + 22) {
                if (menuSelection == 0) {
                    showLevelMenu = false;
                } else {
                    menuSelection = 0;
                }
            } else if (pointerY > 160 - spacing - 5 && pointerY < 160 - spacing + 5 + 22) {
                if (menuSelection == 1) {
                    savedLevels[levelIndex] = levelNumber;
                    if (saveRecords(1)) {
                        menuSelection = 0;
                        showLevelMenu = false;
                    }
                } else {
                    menuSelection = 1;
                }
            } else if (pointerY > 155 && pointerY < 187) {
                if (menuSelection == 2) {
                    menuSelection = 0;
                    showLevelMenu = false;
                    showOptions = true;
                } else {
                    menuSelection = 2;
                }
            } else if (pointerY > 160 + spacing - 5 && pointerY < 160 + spacing + 5 + 22) {
                if (menuSelection == 3) {
                    menuSelection = 1;
                    screenState = 0;
                    resetScores();
                    screenMode = 0;
                    loadingScreen = true;
                } else {
                    menuSelection = 3;
                }
            }
        } else if (showOptions) {
            if (pointerY > 140 && pointerY < 180) {
                musicOn = !musicOn;
            } else if (pointerY > 288) {
                menuSelection = 0;
                showOptions = false;
                showLevelMenu = true;
            }
        } else if (isInsideBoard(pointerX, pointerY)) {
            cursorFrame = 2;
            selectCell();
        } else if (pointerX > 190 && pointerY > 290) {
            if (hintCount > 0) {
                hintCount -= 1;
                redealing = true;
                animPhase = 6;
            }
        } else if (pointerX < 50 && pointerY > 290) {
            showLevelMenu = true;
        }
    }

    /**
     * Accepts taps on the inner cells only and sets cursorCell as a side effect. With origin -10,
     * 10 the bounds are x 0..240 and y 20..300, and x 25 maps to column (25 + 20) / 20 = 2.
     */
    public boolean isInsideBoard(int x, int y) {
        if (x > boardOriginX + 10 && x < boardOriginX + boardCols * 20 - 20 - 10 && y > boardOriginY + 10 && y < boardOriginY + boardRows * 20 - 20 - 10) {
            cursorCell[0] = (x - boardOriginX + 10) / 20;
            cursorCell[1] = (y - boardOriginY + 10) / 20;
            return true;
        } else {
            return false;
        }
    }

    public static final void onBoardChanged() {
    }

    public static final void onDebugKey() {
    }

    /**
     * True when either recorded cell (firstCellX/Y, secondCellX/Y) matches either argument cell.
     * While all four fields hold -1, no board cell matches.
     */
    public static boolean isSamePair(int x1, int y1, int x2, int y2) {
        if (firstCellX == x1 && firstCellY == y1 || secondCellX == x2 && secondCellY == y2) {
            return true;
        }
        if (firstCellX == x2 && firstCellY == y2 || secondCellX == x1 && secondCellY == y1) {
            return true;
        }
        return false;
    }

    /**
     * The redeal check: 0 while findPath can join two cells that hold the same non-zero value, and
     * -1 when no such pair can be joined. The coordinate arguments are not read.
     */
    public static final int findJoinablePair(int[][] cells, int x1, int y1, int x2, int y2) {
        int w = cells.length;
        int h = cells[0].length;
        // Linear index a stands for column a / h and row a % h. With h 16, index 35 is column 2,
        // row 3.
        for (int a = 0; a < w * h; a++) {
            for (int b = a + 1; b < w * h; b++) {
                if (cells[a / h][a % h] > 0 && cells[a / h][a % h] == cells[b / h][b % h]
                        && findPath(a / h, a % h, b / h, b % h, cells, w, h) != null) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Depth-first search for a connecting line between two cells. Every cell
     * carries a budget of 30 that drops by 10 on each turn, so a line may bend
     * at most twice. Returns x, y and corner type per step, or null.
     */
    public static final int[] findPath(int sx, int sy, int tx, int ty, int[][] board, int w, int h) {
        int capacity = w * h * 3;
        int[] trail = new int[capacity];
        // Low bits 1, 4, 16 and 64 record which exits from a cell have been tried. The same codes
        // doubled record the direction the cell was entered by.
        byte[][] tried = new byte[w][h];
        // Turn budget left on arrival, with 0 meaning not yet reached. The start holds 30, and
        // each turn on the way costs 10.
        byte[][] budget = new byte[w][h];

        int depth = 0;

        try {
            trail[(depth * 3) + 0] = sx;
            trail[(depth * 3) + 1] = sy;
            budget[sx]
          [sy] = 30;
        } catch (Exception e) {
            return null;
        }

        // Each pass extends or pops the cell on top of the trail; a pass ends either with continue
        // or by pushing a new cell.
        while (true) {
            try {
                int cx = trail[(depth * 3) + 0];
                int cy = trail[(depth * 3) + 1];
                int remaining = budget[cx]
                [cy];

                // Once all four exits are tried, the cell is popped. The rest of this pass still
                // works on that cell: directionCode finds no exit and returns -1, so the pass ends
                // and the next one resumes at the parent cell.
                if (isSealedCell(tried[cx]
                [cy])) {
                    depth--;

                    if (depth < 0) {
                        return null;
                    }
                }

                // ORing the -1 "no exit" result sets every bit, so the cell reads as sealed on the
                // next pass.
                byte direction = directionCode(cx, cy, tx, ty, tried[cx]
                [cy]);
                tried[cx]
                [cy] = (byte) (tried[cx]
                [cy] | direction);

                if (direction < 0) {
                    continue;
                }

                // The first step from the start cell never counts as a turn.
                if (depth != 0 && isTurn(tried[cx]
                [cy], direction)) {
                    remaining -= 10;
                }

                int nx = cx + directionDx(direction);
                int ny = cy + directionDy(direction);

                if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                    continue;
                }

                // A third turn would bring the budget to 0, so such moves are refused; 30 - 10 -
                // 10 leaves 10 for the final straight part.
                if (remaining <= 0) {
                    continue;
                }

                // A cell already reached is entered again only with at least as much budget as it
                // had. Its budget and tried bits are then reset so it can be searched again from
                // the new route.
                if (budget[nx]
                [ny] != 0) {
                    if (budget[nx][ny] > remaining) {
                        continue;
                    }

                    budget[nx]
                  [ny] = 0;
                    tried[nx]
                  [ny] = 0;
                }

                // Tiles block the line except for the target cell itself.
                if (board[nx]
                [ny] > 0) {
                    if (nx != tx || ny != ty) {
                        continue;
                    }
                }

                depth++;

                // Gives up once depth reaches capacity. An index outside trail throws and is
                // caught, which also returns null.
                if (depth >= capacity) {
                    return null;
                }

                // Records the entry direction so that isTurn can judge the next step; 64 becomes
                // 128 and is stored as -128.
                if (depth != 0 && hasNoEntry(tried[nx]
                [ny])) {
                    tried[nx]
                  [ny] = (byte) (tried[nx]
                  [ny] | (direction * 2));
                }

                trail[(depth * 3) + 0] = nx;
                trail[(depth * 3) + 1] = ny;
                budget[nx]
              [ny] = (byte) remaining;

                // The target is on top of the trail, so buildPath turns the trail into the result.
                if ((nx == tx) && (ny == ty)) {
                    return buildPath(trail, depth, tried);
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Direction codes: 1 is one column right, 16 one column left, and 4 and 64 move only
     * vertically.
     */
    public static final int directionDx(int direction) {
        if (direction == 16) {
            return -1;
        }
        if (direction == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * 4 is one row up and 64 one row down, because screen y grows downward.
     */
    public static final int directionDy(int direction) {
        if (direction == 4) {
            return -1;
        }
        if (direction == 64) {
            return 1;
        }
        return 0;
    }

    /**
     * True when leaving by direction is a turn: the cell was not entered moving that way.
     * Entry bits are the direction code doubled. For 64 that is 128, which does not fit a signed
     * byte: it is stored as -128 and sign-extended when read as int, so it is tested with the mask
     * -128.
     */
    public static final boolean isTurn(int flags, int direction) {
        if (direction == 1 && (flags & 2) != 0) {
            return false;
        }
        if (direction == 4 && (flags & 8) != 0) {
            return false;
        }
        if (direction == 16 && (flags & 32) != 0) {
            return false;
        }
        if (direction == 64 && (flags & -128) != 0) {
            return false;
        }
        return true;
    }

    /**
     * True only while no entry direction is recorded; -128 stands for the 128 bit, as in
     * isTurn.
     */
    public static final boolean hasNoEntry(int flags) {
        if ((flags & 2) != 0) {
            return false;
        }
        if ((flags & 8) != 0) {
            return false;
        }
        if ((flags & 32) != 0) {
            return false;
        }
        if ((flags & -128) != 0) {
            return false;
        }
        return true;
    }

    /**
     * True when exits 1, 4, 16 and 64 are all marked as tried. A flags value of -1 also passes,
     * since every bit is set.
     */
    public static final boolean isSealedCell(int flags) {
        if ((flags & 1) == 0) {
            return false;
        }
        if ((flags & 4) == 0) {
            return false;
        }
        if ((flags & 16) == 0) {
            return false;
        }
        if ((flags & 64) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Copies positions 0..last into column, row and type triples. Only the inner points get a
     * corner type, so both end triples keep type 0.
     */
    public static final int[] buildPath(int[] trail, int last, byte[][] flags) {
        int length = last + 1;
        int[] path = new int[length * 3];
        int n = 0;

        for (n = 0; n < length; n++) {
            path[(n * 3)] = trail[n * 3 + 0];
            path[n * 3 + 1] = trail[n * 3 + 1];
        }

        for (n = 1; n < length - 1; n++) {
            path[n * 3 + 2] = cornerType(path[(n - 1) * 3], path[(n - 1) * 3 + 1], path[n * 3], path[n * 3 + 1], path[(n + 1) * 3], path[(n + 1) * 3 + 1]);
        }

        return path;
    }

    /**
     * Line piece for an inner point: 0 straight horizontal, 1 straight vertical, 2 joins right and
     * down, 3 joins up and right, 4 joins left and down, and 5 covers the remaining case, left and
     * up.
     */
    public static int cornerType(int prevX, int prevY, int x, int y, int nextX, int nextY) {
        int type = 0;

        if (prevY == y && y == nextY) {
            type = 0;
        } else if (prevX == x && x == nextX) {
            type = 1;
        } else if (prevX > x && nextY > y || nextX > x && prevY > y) {
            type = 2;
        } else if (y > prevY && nextX > x || y > nextY && prevX > x) {
            type = 3;
        } else if (x > prevX && nextY > y || x > nextX && prevY > y) {
            type = 4;
        } else {
            type = 5;
        }
        return type;
    }

    /**
     * Returns the first untried exit, starting with the one that points toward the target on the
     * longer axis, or -1 when all four are tried. The fallback orders are: right 1,4,64,16; up
     * 4,16,1,64; left 16,4,64,1; down 64,16,1,4.
     */
    public static final byte directionCode(int x, int y, int tx, int ty, int flags) {
        int dx = x - tx;
        int dy = y - ty;
        int preferred = 0;

        if (dy == 0) {
            if (x > tx) {
                preferred = 16;
            } else {
                preferred = 1;
            }
        } else {
            // Integer division gives a ratio of magnitude at least 1 when |dx| >= |dy|, so
            // horizontal wins ties. From (2,5) toward (6,3): dx -4, dy 2, ratio -2, so it goes
            // right.
            int ratio = dx / dy;

            if (ratio >= 1 || ratio <= -1) {
                if (x > tx) {
                    preferred = 16;
                } else {
                    preferred = 1;
                }
            } else if (y > ty) {
                preferred = 4;
            } else {
                preferred = 64;
            }
        }
        if (preferred == 1) {
            if ((flags & 1) == 0) {
                return 1;
            }

            if ((flags & 4) == 0) {
                return 4;
            }

            if ((flags & 64) == 0) {
                return 64;
            }

            if ((flags & 16) == 0) {
                return 16;
            }
        } else if (preferred == 4) {
            if ((flags & 4) == 0) {
                return 4;
            }

            if ((flags & 16) == 0) {
                return 16;
            }

            if ((flags & 1) == 0) {
                return 1;
            }

            if ((flags & 64) == 0) {
                return 64;
            }

        } else if (preferred == 16) {
            if ((flags & 16) == 0) {
                return 16;
            }

            if ((flags & 4) == 0) {
                return 4;
            }

            if ((flags & 64) == 0) {
                return 64;
            }

            if ((flags & 1) == 0) {
                return 1;
            }

        } else {
            if ((flags & 64) == 0) {
                return 64;
            }

            if ((flags & 16) == 0) {
                return 16;
            }

            if ((flags & 1) == 0) {
                return 1;
            }

            if ((flags & 4) == 0) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Fills a square 2 * step wide, centred on every 10-pixel grid point. Step 5 covers the screen
     * black, step 3 leaves 4-pixel gaps between 6-pixel squares, and step 0 draws nothing, so
     * counting down uncovers the board.
     */
    public static final void drawWipe(Graphics g, int step) {
        int cols = 25;
        int rows = 33;

        g.setColor(0);

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                g.fillRect(col * 10 - step, row * 10 - step, step * 2, step * 2);
            }
        }
    }

    /**
     * Repeats the 30 x 46 tile over 9 x 7 spots, covering 270 x 322 pixels, enough for the 240 x
     * 320 screen.
     */
    public static final void drawBackground(Graphics g) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 7; row++) {
                g.drawImage(backgroundImages[0], col * 30, row * 46, 0);
            }
        }
    }

    /**
     * Breaks text into lines narrower than maxWidth by adding one character at a time. It holds at
     * most 20 lines; text that needs more raises an index exception.
     */
    public static final String[] wrapText(String s, Font font, int maxWidth) {
        String[] lines = new String[20];
        String[] result = null;
        int lineWidth = 0;
        int n = 0;

        for (n = 0; n < 20; n++) {
            lines[n] = "";
        }
        int lineIndex = 0;
        int index = 0;
        int length = s.length();

        while (index < length) {
            // A line takes a character only if the width stays strictly below maxWidth. With
            // 12-pixel glyphs and a limit of 220, a line holds 18 characters, since 216 + 12 =
            // 228.
            if (lineWidth + font.charWidth(s.charAt(index)) < maxWidth) {
                lines[lineIndex] += s.charAt(index);
                lineWidth += font.charWidth(s.charAt(index));
                index += 1;
            } else {
                lineIndex += 1;
                lineWidth = 0;
            }
        }
        result = new String[lineIndex + 1];

        for (n = 0; n < lineIndex + 1; n++) {
            result[n] = lines[n];
        }
        return result;
    }

    /**
     * Draws the animated title scene and the current carousel label. It also sets infoScrollOffset
     * back to 0, so the info screen opens at the top.
     */
    public static final void drawTitleMenu(Graphics g) {
        if (infoScrollOffset != 0) {
            infoScrollOffset = 0;
        }
        g.drawImage(backgroundImages[7], 220 + menuSwayOffsetA[menuSwayIndex], 164, 40);
        g.drawImage(backgroundImages[8], 149 + menuSwayOffsetB[menuSwayIndex], 58, 40);
        g.drawImage(backgroundImages[9], 60 + menuSwayOffsetC[menuSwayIndex], 134, 40);
        g.drawImage(backgroundImages[2], 49, 320 - bounceOffsetA[menuBobCounter % 2], 40);
        g.drawImage(backgroundImages[3], 95, 320 - bounceOffsetB[menuBobCounter % 3], 40);
        g.drawImage(backgroundImages[4], 140, 320 - bounceOffsetC[menuBobCounter % 2], 40);
        g.drawImage(backgroundImages[5], 173, 320 - bounceOffsetD[menuBobCounter % 3], 40);
        g.drawImage(backgroundImages[6], 238, 320 - bounceOffsetE[menuBobCounter % 3], 40);
        if (frameTick % 3 == 0) {
            menuBobCounter += 1;
        }
        if (menuBobCounter > 30) {
            menuBobCounter = 0;
        }
        if (frameTick % 2 == 0) {
            menuSwayIndex += 1;
        }
        if (menuSwayIndex > 22) {
            menuSwayIndex = 0;
        }
        g.drawImage(backgroundImages[1], 240, 320, 40);
        g.drawImage(titleImage, 120, 80, 3);
        g.drawImage(menuImages[9], 120 - 2 * charWidth - frameTick % 3 - 5, 180 + (fontHeight >> 1) - 11, 24);
        g.drawImage(menuImages[10], 120 + 2 * charWidth + frameTick % 3 + 5, 180 + (fontHeight >> 1) - 11, 20);
        // This is where out-of-range positions from the key and touch handlers wrap: 0 becomes 5
        // and 6 becomes 1.
        if (menuSelection - 1 < 0) {
            menuSelection = menuOrder.length;
        } else if (menuSelection - 1 >= menuOrder.length) {
            menuSelection = 1;
        }
        drawOutlinedText(g, menuLabels[menuOrder[menuSelection - 1]], 120, 180, 17, 16777215, 0);
    }

    /**
     * Draws the same animated scene as the title, then the 5 x 2 icon grid that levelHitTest
     * reads, with lock marks and a red frame around levelIndex.
     */
    public static final void drawLevelSelect(Graphics g) {
        g.drawImage(backgroundImages[7], 220 + menuSwayOffsetA[menuSwayIndex], 164, 40);
        g.drawImage(backgroundImages[8], 149 + menuSwayOffsetB[menuSwayIndex], 58, 40);
        g.drawImage(backgroundImages[9], 60 + menuSwayOffsetC[menuSwayIndex], 134, 40);
        g.drawImage(backgroundImages[2], 49, 320 - bounceOffsetA[menuBobCounter % 2], 40);
        g.drawImage(backgroundImages[3], 95, 320 - bounceOffsetB[menuBobCounter % 3], 40);
        g.drawImage(backgroundImages[4], 140, 320 - bounceOffsetC[menuBobCounter % 2], 40);
        g.drawImage(backgroundImages[5], 173, 320 - bounceOffsetD[menuBobCounter % 3], 40);
        g.drawImage(backgroundImages[6], 238, 320 - bounceOffsetE[menuBobCounter % 3], 40);
        if (frameTick % 3 == 0) {
            menuBobCounter += 1;
        }
        if (menuBobCounter > 30) {
            menuBobCounter = 0;
        }
        if (frameTick % 2 == 0) {
            menuSwayIndex += 1;
        }
        if (menuSwayIndex > 22) {
            menuSwayIndex = 0;
        }
        g.drawImage(backgroundImages[1], 240, 320, 40);
        g.drawImage(titleImage, 120, 80, 3);
        for (int n = 0; n < 5; n++) {
            g.drawImage(roleImages[0 + n], 50 + n * 30, 180, 20);
            // While OverlayRenderer.unlocked is 0 or less, the lock image covers top-row icons
            // 2..4 and the whole bottom row.
            if (OverlayRenderer.unlocked <= 0) {
                if (n > 1) {
                    g.drawImage(lockOverlayImage, 50 + n * 30, 180, 20);
                }
            }
        }
        for (int n = 0; n < 5; n++) {
            g.drawImage(roleImages[5 + n], 50 + n * 30, 210, 20);
            if (OverlayRenderer.unlocked <= 0) {
                g.drawImage(lockOverlayImage, 50 + n * 30, 210, 20);
            }
        }
        g.setColor(255, 0, 0);
        // The frame sits on the chosen icon: slot 7 is column 2, row 1, so the inner rectangle is
        // drawn at x 109, y 209.
        g.drawRect(49 + levelIndex % 5 * 30, 179 + levelIndex / 5 * 30, 21, 21);
        g.drawRect(48 + levelIndex % 5 * 30, 178 + levelIndex / 5 * 30, 23, 23);
    }

    /**
     * The one shared player. loadMusic replaces it, and closeMusicPlayer releases it.
     */
    public static Player musicPlayer;

    /**
     * Stops and closes any previous player before opening the resource as MIDI, then realizes it,
     * prefetches it, sets volume 100 and the loop count. Any failure is ignored and leaves
     * musicPlayer as it was when the failure occurred.
     */
    public void loadMusic(String path, int loops) {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(100);
            musicPlayer.setLoopCount(loops);
        } catch (Exception exception) {}
    }

    /**
     * Calls loadMusic through instance and then starts the player. Exceptions, such as a null
     * player, are ignored.
     */
    public static void playMusicFile(String path, int loops) {
        try {
            instance.loadMusic(path, loops);
            musicPlayer.start();
        } catch (Exception exception) {}
    }

    /**
     * With no player, the close throws inside the try and is ignored, so calling it while nothing
     * is playing has no effect.
     */
    public static void closeMusicPlayer() {
        try {
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception exception) {}
    }

    public static MatchGameCanvas instance = null;

    /**
     * First flash image for each slot: 19 for slots 0..3 and 37 for slots 4..9. Dealt kinds stop
     * at 18, so these values and the +1 frames never match a live tile.
     */
    public static final byte[] matchTileIds = {19, 19, 19, 19, 37, 37, 37, 37, 37, 37};
    /**
     * Negative for slots 0..3, where tiles get a backing and chosen tiles use
     * tileOverlayImages[1]. Zero for the rest, where chosen tiles use itemImages[tile +
     * tileOffsets].
     */
    public static final byte[] tileFlags = {-1, -1, -1, -1, 0, 0, 0, 0, 0, 0};
    public static final byte[] tileOffsets = {18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
    /**
     * Cells compared by isSamePair. They start at -1.
     */
    public static int firstCellX = -1;
    public static int firstCellY = -1;
    public static int secondCellX = -1;
    public static int secondCellY = -1;
    public static int[] spareBuffer = null;
    public static boolean needsRefresh = true;
    public static String[] infoLines = null;
    /**
     * handleMenuAction checks this on every menu tick and calls exitGame(1) when it is set.
     */
    public static boolean exitRequested = false;
    /**
     * 0 or negative; each step moves the info text 4 pixels.
     */
    public static int infoScrollOffset = 0;
}
