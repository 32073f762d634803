import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images shared by the loader and the screen.
 */
public class ImageBank {
    public static Image[] tileImages = new Image[5];      // 0 road strip, 1 background, 2 slope strip, 3 overlay, 4 rs.png
    public static Image[] spriteImages = new Image[11];   // 8, 9 tile frames, 10 glyph strip

    /**
     * Load the theme's background texture "/b{index}.png": a 4 x 2 grid of 32 px cells.
     */
    public static Image createBackground(byte index) throws IOException {
        return Image.createImage("/b" + index + ".png");
    }

    /**
     * Load the 32 x 32 overlay "/o{index}.png" laid over bridge tiles.
     */
    public static Image createOverlay(byte index) throws IOException {
        return Image.createImage("/o" + index + ".png");
    }
}
