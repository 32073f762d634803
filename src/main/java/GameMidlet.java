import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the game screen and runs the game thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp is called again after a pause; the game is created once
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) screen.running = false;
    }
}
