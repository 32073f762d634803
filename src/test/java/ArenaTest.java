/*
 * Checks the arena mode of LevelLoader on the level-1 data: where loadLevel puts towers, which
 * levels it refuses, and how removing an entity and ticking the spawn timer refill the entity
 * list. Each test works on the static state left by Emulator.start, so arena tests load their
 * level first and reseed Tower.random to get a repeatable lane shuffle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ArenaTest {
    /**
     * Loads level 1 in mode 1 with tower 0 selected; seed 3 fixes the shuffle so the lane checks
     * see the same order on every run.
     */
    private static void loadArena() throws Exception {
        GameScreen screen = Emulator.start();
        Tower.random = new Random(3);
        assertTrue(LevelLoader.loadLevel((byte) 1, (byte) 0, screen, (byte) 1));
    }

    @Test
    public void arenaLevelPutsTowersOnTheirLanes() throws Exception {
        loadArena();
        assertEquals(4, LevelLoader.towerCount);
        int lanes = 0;
        for (int i = 0; i < 4; i++) {
            Tower tower = LevelLoader.towers[i];
            assertEquals(tower.laneStart, tower.slot);
            // Each tower sets the bit of its slot, so two towers sharing a lane would leave the
            // mask one bit short of the four expected.
            lanes |= 1 << tower.slot;
        }
        // the shuffle swaps lanes between towers, each of 0, 5, 10 and 15 stays taken
        assertEquals((1 << 0) | (1 << 5) | (1 << 10) | (1 << 15), lanes);
        assertEquals(0, LevelLoader.extraWaves);
        // Three entities are pre-spawned beyond the pre-placed ones, with no extra waves added on
        // top.
        assertEquals(3, LevelLoader.listSize - LevelLoader.spawnedCount);
        assertEquals(LevelLoader.themeByLevelAlt[0], LevelLoader.themeIndex);
    }

    @Test
    public void missingAndIncompleteLevelsAreRefused() throws Exception {
        GameScreen screen = Emulator.start();
        byte[] tiles = LevelLoader.tileMap;
        assertFalse(LevelLoader.loadLevel((byte) 13, (byte) 0, screen, (byte) 0));
        // A refused load must keep the tile map of the level already loaded.
        assertSame(tiles, LevelLoader.tileMap);
        assertFalse(LevelLoader.loadLevel((byte) 2, (byte) 0, screen, (byte) 1));
        // the test data's trail level 12 holds one tower, not four
        assertFalse(LevelLoader.loadLevel((byte) 12, (byte) 0, screen, (byte) 0));
    }

    @Test
    public void removeEntityAtFreesTheSlotAndTheTimerRefillsIt() throws Exception {
        loadArena();
        Entity removed = (Entity) LevelLoader.entityList.elementAt(0);
        LevelLoader.removeEntityAt((byte) 0);
        assertFalse(LevelLoader.entityList.contains(removed));
        assertEquals(null, LevelLoader.entities[removed.slot]);
        assertEquals(2, LevelLoader.listSize);

        // The timer is set to 1 so the next tick expires it; the loop stops once the list is back
        // to three, capped at 100 ticks.
        LevelLoader.spawnTimer = 1;
        for (int i = 0; i < 100 && LevelLoader.listSize < 3; i++) LevelLoader.updateSpawnTimer();
        assertEquals(3, LevelLoader.listSize);
        Entity spawned = (Entity) LevelLoader.entityList.lastElement();
        assertEquals(9, spawned.type);
        assertSame(spawned, LevelLoader.entities[spawned.slot]);
        for (int i = 0; i < 4; i++) {
            assertTrue(Math.abs(LevelLoader.towers[i].slot - spawned.slot) >= 2);
        }
        assertTrue(spawned.x > GameScreen.viewRight || spawned.y > GameScreen.viewBottom);
        assertEquals(150, LevelLoader.spawnTimer);

        // the list is full: an expired timer adds none
        LevelLoader.spawnTimer = 0;
        LevelLoader.updateSpawnTimer();
        assertEquals(3, LevelLoader.listSize);
    }
}
