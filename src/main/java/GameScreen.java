import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: a loading bar while a level loads, then the map.
 */
public class GameScreen extends Canvas implements Runnable {
    public static byte progress;                 // level loading progress, 0-100
    public static short viewLeft, viewTop, viewRight, viewBottom;   // visible map area in pixels
    public static short screenWidth, screenHeight;
    public static byte glyphWidth, glyphHeight, glyphStride, stepX, stepY;
    public static Tower selectedTower;
    public static byte selectedTowerIndex;

    public boolean running = true;               // cleared to stop the game thread

    public GameScreen() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // the view starts at the map's top-left and covers the whole screen
        viewLeft = 0;
        viewTop = 0;
        viewRight = screenWidth;
        viewBottom = screenHeight;
    }

    /**
     * Game thread: load the tables and trail level 1 (tower 0 selected), then tick.
     */
    public void run() {
        try {
            LevelLoader.loadTileData();
            LevelLoader.loadSpawnData();
            LevelLoader.loadLevel((byte) 1, (byte) 0, this, (byte) 0);
            while (running) {
                LevelLoader.updateSpawnTimer();
                repaint();
                Thread.sleep(50);
            }
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics graphics) {
        if (progress < 100) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, screenHeight / 2 - 4, screenWidth * progress / 100, 8);
            return;
        }
        LevelLoader.drawMap(graphics);
        LevelLoader.drawEdgeHighlights(graphics);
    }
}
