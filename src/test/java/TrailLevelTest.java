/*
 * Checks trail-mode loading on the level-1 data: the tile and spawn tables, what loadLevel places
 * and sets, the theme choice for road backgrounds, and the extents drawMap records for the visible
 * bridge. Most tests start the emulator first so the static state of a loaded level is present;
 * the table test calls the loaders directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrailLevelTest {
    @Test
    public void tablesAreReadAndTheFallbackEntityIsMadeOnce() throws Exception {
        LevelLoader.loadTileData();
        assertEquals(26, LevelLoader.tileTypes.length);
        assertEquals(2, LevelLoader.tileTypes[25]);

        LevelLoader.loadSpawnData();
        Entity fallback = Tower.fallbackEntity;
        assertEquals(3, Entity.spawnData.length);
        assertEquals(2, Entity.spawnData[1].length);
        assertEquals(5, Entity.spawnData[1][1][13]);
        // A second load must keep the same fallback entity object, since resetTower hands it to
        // towers as their path entity.
        LevelLoader.loadSpawnData();
        assertSame(fallback, Tower.fallbackEntity);
    }

    @Test
    public void loadLevelPlacesTowersPathsAndEntities() throws Exception {
        GameScreen screen = Emulator.start();
        // Seed 7 fixes the random choices, and the second argument selects tower 2.
        Tower.random = new Random(7);
        assertTrue(LevelLoader.loadLevel((byte) 1, (byte) 2, screen, (byte) 0));

        assertEquals(4, LevelLoader.towerCount);
        for (int i = 0; i < 4; i++) {
            Tower tower = LevelLoader.towers[i];
            // The selected tower takes its speed from altSpeeds, the others from baseSpeeds,
            // scaled by -4; each starts at slot 0 moving at that speed.
            byte[] speeds = i == 2 ? LevelLoader.altSpeeds : LevelLoader.baseSpeeds;
            assertEquals(speeds[i] * -4, tower.moveSpeed);
            assertEquals(tower.moveSpeed, tower.currentSpeed);
            assertEquals(0, tower.slot);
            assertNotNull(Tower.startEntities[i]);
        }
        assertSame(LevelLoader.towers[2], GameScreen.selectedTower);
        assertEquals(2, GameScreen.selectedTowerIndex);
        assertEquals(LevelLoader.pathOffsetsB[0][0], LevelLoader.towers[0].pathOffsets[1]);

        assertEquals(12, LevelLoader.pathCount);
        // Element 8 of each segment holds its angle: path 0 is flat, 3 and 11 diagonal, 4
        // vertical.
        assertEquals(0, LevelLoader.pathSegments[0][8]);
        assertEquals(45, LevelLoader.pathSegments[3][8]);
        assertEquals(90, LevelLoader.pathSegments[4][8]);
        assertEquals(135, LevelLoader.pathSegments[11][8]);
        // Path 0 has an alternative segment and path 1 has none.
        assertNotNull(LevelLoader.altPathSegments[0]);
        assertNull(LevelLoader.altPathSegments[1]);
        assertEquals(32, LevelLoader.markerStartX);
        assertEquals(160, LevelLoader.markerEndX);
        assertEquals(160, LevelLoader.markerEndY);

        // four pre-placed, then 3 + extraWaves pre-spawned on free slots off the view
        assertEquals(4, LevelLoader.spawnedCount);
        assertEquals(8, LevelLoader.listSize);
        // The pre-spawned entities, elements 4 to 7, each sit in the entities array at their own
        // slot, between slots 2 and 10, below the visible area.
        for (int i = 4; i < 8; i++) {
            Entity entity = (Entity) LevelLoader.entityList.elementAt(i);
            assertSame(entity, LevelLoader.entities[entity.slot]);
            assertTrue(entity.slot >= 2 && entity.slot <= 10);
            assertTrue(entity.y > GameScreen.viewBottom);
        }
        assertEquals(3, Tower.lives);
        assertEquals(6000, Tower.gold);
        assertEquals(100, GameScreen.progress);
        assertEquals(10, Tower.pool.length);
    }

    @Test
    public void themesSixAndSevenUseASolidRoadBackground() throws Exception {
        Emulator.start();
        // Mode and levelIndex pick the theme for buildTileImages; the sampled pixel lies inside
        // road tile image 0.
        LevelLoader.mode = 0;
        LevelLoader.levelIndex = 0;                  // theme 0: texture /b1.png
        LevelLoader.buildTileImages();
        assertEquals(0x206030, Emulator.pixel(ImageBank.tileImages[0], 4, 4));

        LevelLoader.levelIndex = 2;                  // theme 6
        LevelLoader.buildTileImages();
        assertEquals(0xFFFFFF, Emulator.pixel(ImageBank.tileImages[0], 4, 4));

        LevelLoader.mode = 1;
        LevelLoader.levelIndex = 3;                  // theme 7
        LevelLoader.buildTileImages();
        assertEquals(0xFEFF13, Emulator.pixel(ImageBank.tileImages[0], 4, 4));
    }

    @Test
    public void drawMapRecordsTheVisibleBridge() throws Exception {
        Emulator.start();
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        LevelLoader.drawMap(frame.getGraphics());
        // The bridge seen on screen spans x 64 and y 64 to 128, and its top and bottom edges and
        // the marker are all flagged.
        assertEquals(64, LevelLoader.minX);
        assertEquals(64, LevelLoader.minY);
        assertEquals(64, LevelLoader.maxX);
        assertEquals(128, LevelLoader.maxY);
        assertTrue(LevelLoader.topEdgeMarked && LevelLoader.bottomEdgeMarked);
        assertTrue(LevelLoader.markerDrawn);

        // scrolled past the bridge: extents keep their sentinels
        GameScreen.viewLeft = 320;
        GameScreen.viewRight = 640;
        LevelLoader.drawMap(frame.getGraphics());
        assertEquals(30000, LevelLoader.minX);
        assertFalse(LevelLoader.topEdgeMarked || LevelLoader.bottomEdgeMarked || LevelLoader.markerDrawn);
    }
}
