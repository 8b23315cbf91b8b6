import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the GameScreen and runs its thread.
 */
public class GameMidlet extends MIDlet {

    static Display display;

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds the screen and starts
        // the thread, because a Thread can be started just once.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            // A second start() on the same thread would throw IllegalThreadStateException.
            GameScreen.gameThread.start();
        } else {
            // Resumed after pauseApp.
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Declared without a throws clause, so that GameScreen can call it directly.
     */
    protected void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
