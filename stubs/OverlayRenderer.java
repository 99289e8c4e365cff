import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's purchase overlay, the part that sells the locked levels. Billing can't
 * be had here, so it always answers unpaid: unlocked stays 0, and a locked level is held under a
 * plain "not purchased" notice. Nothing in it makes a level paid.
 */
public class OverlayRenderer {
    /**
     * The overlay never runs an animation of its own, so update is never called.
     */
    public static boolean active = false;
    /**
     * Counted level starts; MatchGameCanvas bumps it.
     */
    public static int timer = 0;
    /**
     * 0 or below: unpaid, so level icons 2 to 9 are locked.
     */
    public static int unlocked = 0;

    public static void init() {
    }

    public static void reset() {
    }

    public static void update() {
    }

    /**
     * Returns true, holding the level, on a level that drawLevelSelect shows locked.
     */
    public static boolean draw(Graphics g, int keyCode, int pointerX, int pointerY, int mode) {
        if (MatchGameCanvas.levelIndex <= 1 || unlocked > 0) {
            return false;
        }
        g.setColor(0);
        g.fillRect(20, 130, 200, 60);
        g.setColor(16777215);
        g.drawString("本关未购买", 120, 166, 33);
        return true;
    }
}
