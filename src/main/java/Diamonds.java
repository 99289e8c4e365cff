import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. MatchGameCanvas does the rest and calls exitApp to end.
 */
public class Diamonds extends MIDlet {
    /**
     * The running MIDlet.
     */
    public static Diamonds instance = null;

    private MatchGameCanvas canvas = null;

    public Diamonds() {
        instance = this;
    }

    /**
     * startApp runs again after a pause; the canvas is made and shown the first time only.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new MatchGameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        notifyDestroyed();
    }
}
