import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator inside the test's JVM, waits until the game
 * has loaded trail level 1, then stops the game thread so tests own the statics.
 */
public class Emulator {
    private static GameScreen screen;

    public static GameScreen start() throws Exception {
        if (screen != null) return screen;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // Tower.pool is set last by loadLevel
        for (int i = 0; i < 200 && Tower.pool == null; i++) Thread.sleep(50);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        midlet.destroyApp(true);
        Thread.sleep(200);
        return screen;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
