import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM as the host does, and drives it with keys and taps.
 * Surefire gives each test class a JVM of its own, since the game's state is static.
 */
public class Game {
    public static final int SELECT = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int STAR = 42;
    public static final int HASH = 35;

    static MatchGameCanvas canvas;

    /**
     * Starts Diamonds and answers the music prompt with '#', which leaves music off on the
     * title.
     */
    static synchronized MatchGameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "Diamonds"});
            waitFor("the music prompt", () -> MatchGameCanvas.instance != null
                    && MatchGameCanvas.screenState == -1 && !MatchGameCanvas.introPhase);
            canvas = MatchGameCanvas.instance;
            key(HASH);
            waitFor("the title", () -> MatchGameCanvas.screenState == 0);
        }
        return canvas;
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /**
     * Holds the key down until the condition holds, as a held cursor key moves on paints.
     */
    static void hold(int code, String what, Callable<Boolean> condition) {
        canvas.keyPressed(code);
        waitFor(what, condition);
        canvas.keyReleased(code);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /**
     * On the title: moves to the item of menuOrder and selects it.
     */
    static void choose(int item) {
        while (MatchGameCanvas.menuOrder[MatchGameCanvas.menuSelection - 1] != item) {
            key(RIGHT);
            waitFor("the title to wrap", () -> MatchGameCanvas.menuSelection >= 1
                    && MatchGameCanvas.menuSelection <= 5);
        }
        key(SELECT);
    }

    /**
     * From the title: opens the level select, chooses the icon and waits for its stage loader to
     * finish.
     */
    static void play(int icon) {
        choose(1);
        waitFor("the level select", () -> MatchGameCanvas.screenState == 2);
        while (MatchGameCanvas.levelIndex != icon) {
            key(RIGHT);
        }
        key(SELECT);
        waitFor("the stage loader", () -> MatchGameCanvas.screenMode == 1
                && !MatchGameCanvas.loadingScreen);
    }

    /**
     * Waits for the opening wipe to end, so the level takes picks.
     */
    static void waitPlaying() {
        waitFor("the level to play", () -> !MatchGameCanvas.firstFrame);
    }

    /**
     * Quits a level through its menu ('#', the fourth item) and waits for the title.
     */
    static void quit() {
        key(HASH);
        while (MatchGameCanvas.menuSelection < 3) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("the title", () -> MatchGameCanvas.screenMode == 0
                && !MatchGameCanvas.loadingScreen && MatchGameCanvas.screenState == 0);
    }

    /**
     * Puts the given tiles, as {column, row, kind} triples, on an otherwise empty board.
     */
    static void deal(int[]... tiles) {
        int[][] board = new int[14][16];
        for (int[] tile : tiles) {
            board[tile[0]][tile[1]] = tile[2];
        }
        MatchGameCanvas.pairsRemaining = tiles.length / 2;
        MatchGameCanvas.board = board;
    }

    /**
     * Moves the cursor to the cell and presses select there.
     */
    static void pick(int col, int row) {
        MatchGameCanvas.cursorCell[0] = col;
        MatchGameCanvas.cursorCell[1] = row;
        key(SELECT);
    }

    /**
     * Deals one last pair, picks both and waits for the won result.
     */
    static void win() {
        deal(new int[] {1, 1, 1}, new int[] {2, 1, 1});
        pick(1, 1);
        pick(2, 1);
        waitFor("the won result", () -> MatchGameCanvas.showResult && MatchGameCanvas.won);
    }

    static int occupied() {
        int count = 0;
        for (int[] column : MatchGameCanvas.board) {
            for (int tile : column) {
                count += tile != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * The strings that one paint of the canvas draws; the rest of the frame is dropped.
     */
    static List<String> texts() {
        final List<String> texts = new ArrayList<String>();
        canvas.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }

            public void setFont(Font font) {
            }

            public void setColor(int color) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        });
        return texts;
    }

    /**
     * Polls the condition every 20 ms for at most 10 seconds; the timer thread and the paints
     * move the game on meanwhile.
     */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
