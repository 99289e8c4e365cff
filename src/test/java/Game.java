import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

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

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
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
