/*
 * Checks LevelLoader's geometry helpers against hand-worked numbers: slope angles, the corner
 * boxes built around path segments, and tile index to pixel conversions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathRulesTest {
    /**
     * Two path points in the x, y, 0 layout the helpers read, three shorts per point.
     */
    private static short[] points(int x1, int y1, int x2, int y2) {
        return new short[] {(short) x1, (short) y1, 0, (short) x2, (short) y2, 0};
    }

    @Test
    public void slopeAngleAndSegmentCorners() {
        assertEquals(0, LevelLoader.getSlopeAngle(points(10, 10, 10, 10)));
        assertEquals(90, LevelLoader.getSlopeAngle(points(10, 10, 10, 50)));
        assertEquals(45, LevelLoader.getSlopeAngle(points(10, 50, 40, 10)));
        assertEquals(135, LevelLoader.getSlopeAngle(points(40, 10, 10, 50)));

        // A flat segment from x 100 to 200 gets corners 48 px past each end (52, 248) and 16 px
        // either side (84, 116), with the angle stored last.
        assertArrayEquals(new int[] {52, 116, 52, 84, 248, 84, 248, 116, 0},
                LevelLoader.buildPathSegments(points(100, 100, 200, 100), (short) 0));
        assertArrayEquals(new int[] {84, 52, 116, 52, 116, 248, 84, 248, 90},
                LevelLoader.buildPathSegments(points(100, 100, 100, 200), (short) 90));
        assertArrayEquals(new int[] {68, 84, 84, 68, 232, 216, 216, 232, 45},
                LevelLoader.buildPathSegments(points(100, 100, 200, 200), (short) 45));
        assertArrayEquals(new int[] {68, 216, 216, 68, 232, 84, 84, 232, 135},
                LevelLoader.buildPathSegments(points(200, 100, 100, 200), (short) 135));
        // An angle of 30 yields all-zero corners, the angle still stored last.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 30},
                LevelLoader.buildPathSegments(points(100, 100, 200, 200), (short) 30));
    }

    @Test
    public void mapIndexConversions() {
        LevelLoader.tilesPerRow = 10;
        // With 32 px tiles and 10 per row, (70, 40) is column 2, row 1, so index 1 * 10 + 2 = 12;
        // index 12 maps back to x 64, y 32.
        assertEquals(12, LevelLoader.pixelToIndex(70, 40));
        assertEquals(64, LevelLoader.indexToPixelX((short) 12));
        assertEquals(32, LevelLoader.indexToPixelY((short) 12));
    }
}
