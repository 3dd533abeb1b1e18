/*
 * Starts the game: the first startApp creates the game canvas, shows it and runs it on its own
 * thread. A later startApp only shows the canvas again, and destroyApp acts once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftFGT2 extends MIDlet {

    static GloftFGT2 instance;

    private GameCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        instance = this;
        // The null check means a second startApp call, such as a resume after pauseApp, never
        // starts a second game thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The flag makes any repeated destroyApp call do nothing.
        if (!destroyed) {
            destroyed = true;
            // ends the game loop and saves the profile
            GameCanvas.resetState();
            notifyDestroyed();
        }
    }
}
