import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletLoadsTrailLevelOneAndPaintsTheMap() throws Exception {
        GameScreen screen = Emulator.start();
        assertNotNull("level not loaded", Tower.pool);
        assertEquals(1, LevelLoader.levelId);
        assertEquals(0, LevelLoader.mode);
        assertEquals(100, GameScreen.progress);
        // glyph strip /n0.png is 8 px high: stride is the height plus a fifth of it
        assertEquals(9, GameScreen.glyphStride);

        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        screen.paint(frame.getGraphics());
        // tile 0 at (0, 2) is copied from the theme's texture /b1.png
        assertEquals(0x206030, Emulator.pixel(frame, 4, 68));
    }
}
