import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelLoader {
    public static byte levelId;                       // current level number (1-12)
    public static byte themeIndex;                    // theme/palette index
    public static byte levelIndex;                    // levelId - 1

    /**
     * Reset to -1 on every level load.
     */
    public static byte selectedIndex = -1;

    public static final short[] cooldowns = {1000, 930, 870, 800};
    public static final byte[] baseSpeeds = {94, 96, 98, 100};
    public static final byte[] altSpeeds = {104, 106, 108, 110};
    public static byte startLives = 3;
    public static final byte[] spawnCounts = {3, 5, 7};

    public static byte[] tileMap;           // flat tile data
    public static short tilesPerRow;               // tiles per row (mapWidth / 32)
    public static short mapDataLength;          // total tiles in grid
    public static short mapWidth;         // map pixel width
    public static short mapHeight;         // map pixel height
    public static boolean markerDrawn;       // bridge marker bar drawn yet
    public static int markerStartX;    // bridge start tile pixel X
    public static int markerStartY;    // bridge start tile pixel Y
    public static int markerEndX;      // bridge end tile pixel X
    public static int markerEndY;      // bridge end tile pixel Y

    public static byte[] tileTypes;         // loaded from "/td.dat"

    // path/tower state
    public static byte towerCount;    // towers found during level load
    public static Tower[] towers;       // towers loaded from the level

    //points slot indices
    public static byte indexX1 = 0, indexY1 = 1, indexFlag = 2;
    public static byte indexX2 = 3, indexY2 = 4, indexFlag2 = 5;
    public static byte pointSize = 6, maxPoints = 100;
    public static byte secondaryOffset = 64;                    // offset for secondary path arrays

    //points buffers (short[slot][6])
    public static short[][] pathPoints;         // primary points, indexed by path slot
    public static short[][] altPathPoints;      // secondary points

    //path segment geometry (int[branch][9])
    public static int[][] pathSegments;      // [p][8]=angle; [p][0..7]=four corner points
    public static int[][] altPathSegments;
    public static byte pathCount;      // number of primary path branches
    public static byte maxPathCount = 100;

    //entity arrays
    public static Entity[] entities;          // entity pool (one per path slot)
    public static final short[][] waypointIndices = {
            new short[0],
            {10},
            new short[0],
            new short[0],
            {2},
            {4, 7},
            new short[0],
            {12},
            new short[0],
            new short[0],
            {5, 7},
            new short[0]
    };
    public static Vector entityList;         // Entity list
    public static byte listSize;         // number of entities in the list
    public static byte spawnedCount;     // number of pre-placed entities
    public static byte extraWaves = 1;        // extra spawn target beyond 3

    public static int mode;           // 0 = Trail, 1 = Arena
    public static int frameCounter;
    public static final byte[][] lanePositions = {
            {0, 5, 10, 15},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 0, 0}
    };
    public static final boolean[] isSpecial = {
            false,
            true,
            false,
            false
    };
    public static final byte[] levelCosts = {0, 0, 0, -1, -1, -1, -2, -2};
    //trail mode theme, indexed by level
    public static final byte[] themeByLevel = {
            0,
            3,
            6,
            6,
            3,
            0,
            6,
            4,
            1,
            3,
            0,
            6
    };
    //arena mode theme, indexed by level
    public static final byte[] themeByLevelAlt = {
            0,
            5,
            2,
            7
    };
    public static byte[] bgTileIndex = {1, 7, 2, 4, 0, 5, 6, 3};
    public static byte[] overlayIndex = {3, 2, 0, 1, 5, 6, 4, 7};

    //image number for "/n{index}.png"
    public static byte[] glyphImageIndex = {0, 0, 0, 0, 0, 0, 1, 0};
    //per-level path offsets, indexed by mode then level
    public static final byte[][] pathOffsetsA = {
            {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2},
            {0, 1, 1, 2}
    };
    public static final byte[][] pathOffsetsB = {
            {0, 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4},
            {1, 2, 3, 4}
    };
    //theme palettes, indexed by theme
    public static final int[] themeBaseColors =
            {0xAAAAAA, 0x99887F, 0xD40000, 0xFFFF26, 0xFF834A, 0xD99A2E, 0xFFFFFF, 0xFEFF13};
    public static final int[] themeLightColors =
            {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFAA, 0xFFFFAA, 0xFFFFAA, 0xEEEEEE, 0xEEEEEE};
    public static final int[] themeAccentColors =
            {0xFF0000, 0xFF0000, 0xFF0000, 0xFF9900, 0xFF9900, 0xFF9900, 0xFFAAAA, 0xFFAAAA};
    public static final int[] themeFillColors =
            {0xBBBBBB, 0xAA9988, 0xEE1111, 0xFFFF55, 0xFF9955, 0xEEAA33, 0xF7F7F7, 0xFFFF44};
    public static final int[] themeShadowColors =
            {0x999999, 0x887766, 0xCC0000, 0xCCCC44, 0xCC7733, 0xCC8811, 0xDDDDEE, 0xDDDD00};
    public static final int[] themeDarkColors =
            {0x202020, 0x202010, 0x400000, 0xFF7700, 0xFF5500, 0xDD6600, 0xA9BFBF, 0xA9BF11};

    //extracted color globals per theme load
    public static int backgroundColor;  // themeBaseColors[themeIndex]
    public static int highlightColor;   // themeLightColors[themeIndex]
    public static int shadowColor;      // themeAccentColors[themeIndex]
    public static int fillColorA;       // themeFillColors[themeIndex]
    public static int fillColorB;       // themeShadowColors[themeIndex]
    public static int borderColor;      // themeDarkColors[themeIndex]
    public static int lineColor;        // always 0 (black)
    //per-stroke offsets for drawBeveledCorner
    public static final byte[] slantX = {0, 0, 1, 1, 2};
    public static final byte[] slantY = {0, 1, 1, 2, 2};
    public static int spawnTimer;       // countdown until next entity spawn
    static byte waveAttempts = 0;

    public static int minX;      // bridge tile extents (upper)
    public static int minY;      // bridge tile extents (upper)
    public static int maxX;      // bridge tile extents (lower)
    public static int maxY;      // bridge tile extents (lower)
    public static boolean topEdgeMarked;    // a tile 17 was found
    public static boolean bottomEdgeMarked;   // a tile 19 was found

    //tile type classification helpers
    public static boolean isGroundTile(byte tile) {
        return tile >= 8 && tile <= 16;
    }

    public static boolean isRampTile(byte tile) {
        return tile >= 17 && tile <= 25;
    }

    public static boolean isRampEndTile(byte tile) {
        return tile >= 20 && tile <= 25;
    }

    public static boolean isRampLeftTile(byte tile) {
        return tile >= 21 && tile <= 22;
    }

    public static boolean isRampRightTile(byte tile) {
        return tile >= 24 && tile <= 25;
    }

    // ===== Map coordinate helpers =====

    /**
     * Convert pixel (x,y) to linear map index: (x>>5) + (y>>5)*tilesPerRow
     */
    public static short pixelToIndex(int x, int y) {
        // Shifting by 5 divides by 32. For example x = 70, y = 40 with 10 tiles per row gives 2 +
        // 1 * 10 = 12.
        return (short) ((x >> 5) + (y >> 5) * tilesPerRow);
    }

    /**
     * Convert linear index to pixel X: (index % tilesPerRow) << 5
     */
    public static short indexToPixelX(short index) {
        // Index 12 with 10 tiles per row gives X = 2 * 32 = 64. The matching Y below is 1 * 32 =
        // 32.
        return (short) ((index % tilesPerRow) << 5);
    }

    /**
     * Convert linear index to pixel Y: (index / tilesPerRow) << 5
     */
    public static short indexToPixelY(short index) {
        return (short) ((index / tilesPerRow) << 5);
    }

    // ===== Dat loaders =====

    /**
     * Load tile type definitions from "/td.dat":
     * byte count, byte[] raw tile data.
     */
    public static void loadTileData() throws Exception {
        InputStream resourceAsStream = new Object().getClass()
                .getResourceAsStream("/td.dat");
        DataInputStream stream = new DataInputStream(resourceAsStream);

        byte count = stream.readByte();
        // The count is a signed byte, so at most 127 entries are read.
        tileTypes = new byte[count];
        for (short i = 0; i < count; i++) {
            tileTypes[i] = stream.readByte();
        }

        stream.close();
    }

    /**
     * Load entity spawn data from "/sd.dat":
     * byte totalBranchCount, for each branch: short objCount, for each: 14 shorts.
     * Sets Entity.spawnData. Creates a fallback entity if needed.
     */
    public static void loadSpawnData() throws Exception {
        InputStream resourceAsStream = new Object().getClass()
                .getResourceAsStream("/sd.dat");
        DataInputStream stream = new DataInputStream(resourceAsStream);

        byte branchCount = stream.readByte();
        Entity.spawnData = new short[branchCount][][];

        for (short i = 0; i < branchCount; i++) {
            // The count is read as a short but narrowed to a byte, so only values up to 127 are
            // kept intact.
            byte count = (byte) stream.readShort();
            Entity.spawnData[i] = new short[count][];

            for (int j = 0; j < count; j++) {
                Entity.spawnData[i][j] = new short[14];
                Entity.spawnData[i][j][0] = stream.readShort();
                Entity.spawnData[i][j][1] = stream.readShort();
                Entity.spawnData[i][j][2] = stream.readShort();
                Entity.spawnData[i][j][3] = stream.readShort();

                // Five value pairs fill slots 4-13, completing the 14 slots per record.
                for (int k = 0; k < 5; k++) {
                    Entity.spawnData[i][j][4 + k * 2] = stream.readShort();
                    Entity.spawnData[i][j][5 + k * 2] = stream.readShort();
                }
            }
        }

        stream.close();

        // The fallback entity is created once and kept across later loads.
        if (Tower.fallbackEntity == null) {
            Tower.fallbackEntity = new Entity((byte) 6, (byte) 5, 0, 0, (short) 0);
        }
    }

    // ===== Tile pixel helpers =====

    /**
     * Draw a five-stroke bevel in two halves; the second half uses the opposite
     * of the first half's color (highlight/shadow).
     */
    public static void drawBeveledCorner(Graphics graphics, int x, int y, int width, int height,
                                         boolean flipped, boolean inverted) {
        if (inverted) {
            graphics.setColor(highlightColor);
        } else {
            graphics.setColor(shadowColor);
        }
        for (int i = 0; i < 5; i++) {
            if (!flipped && !inverted) {
                graphics.drawLine(x + i, y - 1, x + width - 1 + slantX[i], y + height + slantY[i]);
            }
            if (!flipped && inverted) {
                graphics.drawLine(x + i, y, x + width - 1 + slantX[i], y + height - 1 - slantY[i]);
            }
            if (flipped && !inverted) {
                graphics.drawLine(x, y + i, x + width - 1 - slantX[i], y + height - 1 + slantY[i]);
            }
            if (flipped && inverted) {
                graphics.drawLine(x, y - 1 - i, x + width - 1 - slantX[i], y + height - slantY[i]);
            }
        }
        if (inverted) {
            graphics.setColor(shadowColor);
        } else {
            graphics.setColor(highlightColor);
        }
        for (int i = 0; i < 5; i++) {
            if (!flipped && !inverted) {
                graphics.drawLine(x + width + slantX[i], y + height - 1 + slantY[i],
                        x + width * 2 - 1, y + height * 2 + i);
            }
            if (!flipped && inverted) {
                graphics.drawLine(x + width + slantX[i], y + height - slantY[i],
                        x + width * 2 - 1, y + height * 2 - 1 - i);
            }
            if (flipped && !inverted) {
                graphics.drawLine(x + width - slantX[i], y + height + slantY[i],
                        x + width * 2 - 1 - i, y + height * 2 - 1);
            }
            if (flipped && inverted) {
                graphics.drawLine(x + width - slantX[i], y + height - 1 - slantY[i],
                        x + width * 2 - 1 - i, y + height * 2);
            }
        }
    }

    /**
     * Draw one side of a tile selection frame: eight parallel strokes stepping
     * along (dx, dy), plus one closing line on each end.
     */
    public static void drawTileFrame(Graphics graphics, int color, int x, int y, int dx, int dy) {
        int x2 = x + dy;
        int y2 = y + dx;
        byte i = 0;

        do {
            //first and last strokes cyan, the others in the caller's color
            if (i == 0 || i == 7) {
                graphics.setColor(0xDDFF);
            } else {
                graphics.setColor(color);
            }
            // Each stroke is 7 px long diagonally. The second line mirrors it on the other side of
            // the step axis.
            graphics.drawLine(x + i * dx, y + i * dy,
                    x + i * dx - 7 * dy + 7 * dx, y + i * dy - 7 * dx + 7 * dy);
            graphics.drawLine(x2 + i * dx, y2 + i * dy,
                    x2 + i * dx + 7 * dy + 7 * dx, y2 + i * dy + 7 * dx + 7 * dy);
            i++;
        } while (i < 8);

        // Closing lines sit one step past the last stroke at offset 8.
        graphics.drawLine(x - 8 * dy + 8 * dx, y - 8 * dx + 8 * dy,
                x + 5 * dx - 8 * dy + 8 * dx, y + 5 * dy - 8 * dx + 8 * dy);
        graphics.drawLine(x2 + 8 * dy + 8 * dx, y2 + 8 * dx + 8 * dy,
                x2 + 5 * dx + 8 * dy + 8 * dx, y2 + 5 * dy + 8 * dx + 8 * dy);
    }

    /**
     * getSlopeAngle — compute slope angle from endpoint coordinates
     * Returns: 0 when y1 == y2, 90 when x1 == x2, 45 when x1 < x2, else 135
     */
    public static short getSlopeAngle(short[] points) {
        // Equal y is checked first, so a point with both ends equal counts as horizontal. 45 is
        // returned for any x1 < x2, whatever the y direction.
        if (points[indexY1] == points[indexY2]) return 0;
        if (points[indexX1] == points[indexX2]) return 90;
        if (points[indexX1] < points[indexX2]) return 45;
        return 135;
    }

    /**
     * Build path segment geometry for one branch.
     * Layout (9 slots):
     * slots0-7: four (x, y) corner points around the segment
     * slot8 = angle
     */
    public static int[] buildPathSegments(short[] points, short angle) {
        // Angles other than 0, 45, 90 and 135 leave all eight corner slots at 0.
        int[] segment = new int[9];
        segment[8] = angle;

        if (angle == 0) {
            // horizontal
            segment[0] = points[indexX1] - 48;
            segment[1] = points[indexY1] + 16;
            segment[2] = points[indexX1] - 48;
            segment[3] = points[indexY1] - 16;
            segment[4] = points[indexX2] + 48;
            segment[5] = points[indexY2] - 16;
            segment[6] = points[indexX2] + 48;
            segment[7] = points[indexY2] + 16;
        } else if (angle == 90) {
            // vertical
            segment[0] = points[indexX1] - 16;
            segment[1] = points[indexY1] - 48;
            segment[2] = points[indexX1] + 16;
            segment[3] = points[indexY1] - 48;
            segment[4] = points[indexX2] + 16;
            segment[5] = points[indexY2] + 48;
            segment[6] = points[indexX2] - 16;
            segment[7] = points[indexY2] + 48;
        } else if (angle == 45) {
            segment[0] = points[indexX1] - 32;
            segment[1] = points[indexY1] - 16;
            segment[2] = points[indexX1] - 16;
            segment[3] = points[indexY1] - 32;
            segment[4] = points[indexX2] + 32;
            segment[5] = points[indexY2] + 16;
            segment[6] = points[indexX2] + 16;
            segment[7] = points[indexY2] + 32;
        } else if (angle == 135) {
            segment[0] = points[indexX2] - 32;
            segment[1] = points[indexY2] + 16;
            segment[2] = points[indexX1] + 16;
            segment[3] = points[indexY1] - 32;
            segment[4] = points[indexX1] + 32;
            segment[5] = points[indexY1] - 16;
            segment[6] = points[indexX2] - 16;
            segment[7] = points[indexY2] + 32;
        }

        return segment;
    }

    /**
     * Decrement spawn timer; when expired, spawn a new entity while fewer than
     * (3 + extraWaves) entities have been spawned beyond the pre-placed ones.
     */
    public static void updateSpawnTimer() {
        spawnTimer--;

        // Spawns only while the entities added beyond the pre-placed ones stay below 3 +
        // extraWaves, which is 3 or 4.
        if (spawnTimer <= 0 && (listSize - spawnedCount) < (3 + extraWaves)) {
            // nextInt() % 1 is always 0, so the spawned type is always 9.
            spawnEntity((byte) (9 + Math.abs(Tower.random.nextInt() % 1)));
        }
    }

    /**
     * Despawn entity at list index `index`:
     * clears entity from its branch slot and removes it from the list.
     */
    public static void removeEntityAt(byte index) {
        Entity entity = (Entity) entityList.elementAt(index);
        // Clears the slot before removing the entity from the list, since the entity is needed to
        // find its slot.
        entities[entity.slot] = null;
        entityList.removeElementAt(index);
        listSize--;
    }

    /**
     * Pre-spawn the initial entities: first 3 of types 10-12, then type 9 up to
     * (3 + extraWaves), each limited to 20 attempts.
     */
    public static void initWaves() {
        // entities is indexed by branch slot, and spawnEntity only picks slots below pathCount, so
        // this length covers every slot it uses.
        entities = new Entity[pathCount];

        // Each phase gives up after 20 attempts, because spawnEntity can reject a slot for many
        // reasons. waveAttempts is cleared after each phase so later runtime spawns are not
        // restricted.
        while ((listSize - spawnedCount) < 3) {
            waveAttempts++;
            if (waveAttempts > 20) break;
            // abs(nextInt() % 3) is 0..2, giving types 10-12.
            spawnEntity((byte) (10 + Math.abs(Tower.random.nextInt() % 3)));
        }
        waveAttempts = 0;

        while ((listSize - spawnedCount) < (3 + extraWaves)) {
            waveAttempts++;
            if (waveAttempts > 20) break;
            spawnEntity((byte) (9 + Math.abs(Tower.random.nextInt() % 1)));
        }
        waveAttempts = 0;
    }

    /**
     * Spawn one new entity on a random free branch slot.
     */
    public static void spawnEntity(byte type) {
        // nextInt() % (pathCount - 1) lies in -(pathCount - 2)..pathCount - 2, so after +1 and abs
        // the slot is 0..pathCount - 1. A remainder of -1 gives slot 0. pathCount must be at least
        // 2, since a modulus of zero throws.
        byte point = (byte) Math.abs(Tower.random.nextInt() % (pathCount - 1) + 1);

        // waveAttempts is non-zero only inside initWaves, so pre-spawning never uses the first or
        // last branch. Spawns from updateSpawnTimer may use them.
        if (waveAttempts > 0 && (point == 0 || point == pathCount - 1)) return;
        for (int i = 0; i < towerCount; i++) {
            // No spawn on a branch within one slot of any tower's slot.
            if (Math.abs(towers[i].slot - point) < 2) return;
        }
        if (entities[point] != null) return;
        // 30 + nextInt() % 40 lies in -9..69, so after abs t is 0..69, the percentage along the
        // branch where the entity appears.
        byte t = (byte) Math.abs(30 + (Tower.random.nextInt() % 40));
        short[] pts = pathPoints[point];

        // Linear interpolation between the branch end points by t percent. For example t = 25, X1
        // = 100, X2 = 300 gives (75*100 + 25*300) / 100 = 150.
        short x = (short) ((((100 - t) * pts[indexX1]) + (t * pts[indexX2])) / 100);
        short y = (short) ((((100 - t) * pts[indexY1]) + (t * pts[indexY2])) / 100);

        // Do not spawn inside the visible viewport
        if (x > GameScreen.viewLeft && x < GameScreen.viewRight && y > GameScreen.viewTop
                && y < GameScreen.viewBottom) return;

        Entity entity = new Entity(type, (byte) 5, x, y, (short) 0);
        entity.slot = point;
        // Stores the spawn percentage relative to the branch start's flag value.
        entity.offset = (byte) (t - pts[indexFlag]);

        //add to Vector and update parallel entities[] reference
        entityList.addElement(entity);
        listSize++;
        entities[point] = entity;
        // The timer is reset only when a spawn succeeds. Every early return leaves it at or below
        // zero, so updateSpawnTimer retries on the next tick.
        spawnTimer = 150;
    }

    /**
     * Build 128×32 road strips and tile-frame sprites
     * from the current theme's palette.
     */
    public static void buildTileImages() throws IOException {
        // Step 1: Extract palette colors from lookup tables
        if (mode == 1) {                                     // Arena mode
            // Arena levels index a four-entry theme table, and trail levels index a twelve-entry
            // one.
            themeIndex = themeByLevelAlt[levelIndex];
        } else {                                                        // Trail mode
            themeIndex = themeByLevel[levelIndex];
        }
        backgroundColor = themeBaseColors[themeIndex];
        highlightColor = themeLightColors[themeIndex];
        shadowColor = themeAccentColors[themeIndex];
        borderColor = themeDarkColors[themeIndex];
        fillColorA = themeFillColors[themeIndex];
        fillColorB = themeShadowColors[themeIndex];
        lineColor = 0;                                           // always black

        // Step 2: Load tile textures
        ImageBank.tileImages[1] = ImageBank.createBackground(bgTileIndex[themeIndex]);
        ImageBank.tileImages[0] = null;                    // populated below
        ImageBank.tileImages[3] = ImageBank.createOverlay(overlayIndex[themeIndex]);
        ImageBank.tileImages[4] = Image.createImage("/rs.png");

        // Step 3: glyph strip and its metrics
        ImageBank.spriteImages[10] = Image.createImage("/n" + glyphImageIndex[themeIndex] + ".png");
        // The glyph strip holds 13 glyphs side by side.
        GameScreen.glyphWidth = (byte) (ImageBank.spriteImages[10].getWidth() / 13);
        GameScreen.glyphHeight = (byte) ImageBank.spriteImages[10].getHeight();
        GameScreen.stepX = (byte) (GameScreen.glyphWidth / 5);
        GameScreen.stepY = (byte) (GameScreen.glyphHeight / 5);
        GameScreen.glyphStride = (byte) (GameScreen.glyphHeight + GameScreen.stepY);

        // Step 4: Create road strips
        ImageBank.tileImages[0] = Image.createImage(128, 32);
        ImageBank.tileImages[2] = Image.createImage(128, 32);
        Graphics graphics = ImageBank.tileImages[0].getGraphics();
        Graphics graphics1 = ImageBank.tileImages[2].getGraphics();

        // Background column: 0 if the first map tile is 0, else 1
        int bgIndex = 1;
        // A null map or a non-zero first tile uses the texture's second 32 px column.
        if (tileMap != null && tileMap[0] == 0) bgIndex = 0;
        // Themes 6 and 7 use a solid background instead of the texture
        int solid = 0;
        if (themeIndex == 6 || themeIndex == 7) solid = 1;

        for (int i = 0; i < 4; i++) {
            int x = i << 5;          // destination X offset in tile strip
            int y = 0;               // destination Y offset
            graphics.setClip(x, y, 32, 32);
            graphics1.setClip(x, y, 32, 32);
            if (solid != 0) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(x, y, 32, 32);
            } else {
                // Shifting left by bgIndex * 32 makes the chosen texture column land in every
                // cell.
                graphics.drawImage(ImageBank.tileImages[1], x - (bgIndex << 5), y, Graphics.TOP | Graphics.LEFT);
            }
            if (solid != 0) {
                graphics1.setColor(backgroundColor);
                graphics1.fillRect(x, y, 32, 32);
            } else {
                graphics1.drawImage(ImageBank.tileImages[1], x - (bgIndex << 5), y, Graphics.TOP | Graphics.LEFT);
            }
            if (i == 1 || i == 2) {
                // rs.png is laid over the two middle cells of the slope strip.
                graphics1.drawImage(ImageBank.tileImages[4], x, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Fill the diagonal halves with the background color
        graphics.setClip(0, 0, 128, 32);
        graphics.setColor(backgroundColor);
        byte col = 1;
        do {
            graphics.drawLine(col, 31, 31 + col, 0);
            col++;
        } while (col < 32);
        byte col2 = 65;
        do {
            graphics.drawLine(col2, 0, col2 + 32 - 1, 31);
            col2++;
        } while (col2 < 96);

        // A negative height makes the bevel climb upward from y. Each call draws five strokes of
        // shadow and five of highlight.
        drawBeveledCorner(graphics, 0, 32, 8, -8, false, false);
        drawBeveledCorner(graphics, 16, 16, 8, -8, false, false);
        drawBeveledCorner(graphics, 32, 32, 8, -8, true, true);
        drawBeveledCorner(graphics, 48, 16, 8, -8, true, true);
        drawBeveledCorner(graphics, 64, 0, 8, 8, false, true);
        drawBeveledCorner(graphics, 80, 16, 8, 8, false, true);
        drawBeveledCorner(graphics, 96, 0, 8, 8, true, false);
        drawBeveledCorner(graphics, 112, 16, 8, 8, true, false);

        // ---- tileImages[2]: slope strip ----
        graphics1.setClip(0, 0, 128, 32);
        graphics1.setColor(fillColorA);
        graphics1.fillRect(32, 0, 32, 16);
        graphics1.setColor(fillColorB);
        graphics1.fillRect(64, 0, 32, 16);

        //diagonal slope fill
        for (byte step = 0; step <= 16; step++) {
            graphics1.setColor(fillColorA);
            graphics1.drawLine(0, 31, 31, 16 + step);
            graphics1.drawLine(32, 31 - step, 63, 16);
            graphics1.setColor(fillColorB);
            graphics1.drawLine(64, 16, 95, 31 - step);
            graphics1.drawLine(96, 16 + step, 127, 31);
        }
        for (byte band = 0; band < 4; band++) {
            graphics1.setColor(shadowColor);
            graphics1.drawLine(0, 31 + band, 31, 16 + band);
            graphics1.drawLine(32, 31 - band, 63, 16 - band);
            graphics1.drawLine(64, 16 - band, 95, 31 - band);
            graphics1.drawLine(96, 16 + band, 127, 31 + band);
        }

        // Rail lines
        int offset8 = 8;
        graphics1.setColor(lineColor);
        graphics1.drawLine(32, 31 - offset8, 63, 16 - offset8);
        graphics1.drawLine(64, 16 - offset8, 95, 31 - offset8);
        graphics1.drawLine(0, 31 - offset8 + 2, 31, 16 - offset8 + 2);
        graphics1.drawLine(96, 16 - offset8 + 2, 127, 31 - offset8 + 2);

        // Vertical edges
        graphics1.drawLine(32, 31 - offset8, 32, 30);
        graphics1.drawLine(33, 31 - offset8, 33, 29);
        graphics1.drawLine(63, 15, 63, 16 - offset8);
        graphics1.drawLine(95, 31 - offset8, 95, 30);
        graphics1.drawLine(94, 31 - offset8, 94, 29);
        graphics1.drawLine(64, 15, 64, 16 - offset8);
        graphics1.drawLine(0, 31 - offset8 + 2, 0, 31);
        graphics1.drawLine(1, 31 - offset8 + 2, 1, 31);
        graphics1.drawLine(31, 17, 31, 16 - offset8 + 2);
        graphics1.drawLine(127, 32 - offset8 + 2, 127, 31);
        graphics1.drawLine(126, 32 - offset8 + 2, 126, 31);
        graphics1.drawLine(96, 17, 96, 16 - offset8 + 2);

        // Second rail line
        int offset4 = 4;
        graphics1.drawLine(32, 31 - offset4, 63, 16 - offset4);
        graphics1.drawLine(64, 16 - offset4, 95, 31 - offset4);
        graphics1.drawLine(0, 31 - offset4 + 2, 31, 16 - offset4 + 2);
        graphics1.drawLine(96, 16 - offset4 + 2, 127, 31 - offset4 + 2);

        // Step 5: Tile highlight frames — four sides of a 36x36 frame
        ImageBank.spriteImages[8] = Image.createImage(36, 36);
        Graphics graphics2 = ImageBank.spriteImages[8].getGraphics();
        graphics2.setColor(backgroundColor);
        graphics2.fillRect(0, 0, 36, 36);
        int edge2 = 2, edge8 = 8, edge26 = 26;
        // 36 - 2 - 1 = 33, the last pixel row and column inside the frame image.
        byte edgeEnd = (byte) (36 - edge2 - 1);      // = 33 — far edge
        // The four calls draw the four sides, each turned 90 degrees from the previous one by its
        // (dx, dy).
        drawTileFrame(graphics2, 0x66EE, edge2, edge8, 1, 0);
        drawTileFrame(graphics2, 0x66EE, edge26, edge2, 0, 1);
        drawTileFrame(graphics2, 0x66EE, edgeEnd, edge26 + 1, -1, 0);
        drawTileFrame(graphics2, 0x66EE, edge8 + 1, edgeEnd, 0, -1);

        // Same frame in another color
        ImageBank.spriteImages[9] = Image.createImage(36, 36);
        Graphics graphics3 = ImageBank.spriteImages[9].getGraphics();
        graphics3.setColor(backgroundColor);
        graphics3.fillRect(0, 0, 36, 36);
        drawTileFrame(graphics3, 0xDDFF, edge2, edge8, 1, 0);
        drawTileFrame(graphics3, 0xDDFF, edge26, edge2, 0, 1);
        drawTileFrame(graphics3, 0xDDFF, edgeEnd, edge26 + 1, -1, 0);
        drawTileFrame(graphics3, 0xDDFF, edge8 + 1, edgeEnd, 0, -1);
    }

    /**
     * Load a level from "/tr{id}.dat" (mode 0) or "/ar{id}.dat" (mode 1) and build
     * its tile images, towers, entities and paths.
     * Returns true once the level has been read and set up.
     */
    public static boolean loadLevel(byte levelIdArg, byte selected, GameScreen screen, byte modeArg)
    {
        mode = modeArg;

        //reset loading UI progress before binary read
        Tower.pendingTower = null;
        GameScreen.progress = 0;
        screen.repaint();
        screen.serviceRepaints();
        selectedIndex = -1;

        levelId = levelIdArg;
        levelIndex = (byte) (levelId - 1);

        // Level 9 and every arena level keep 3 extra entities, and all other trail levels keep 4.
        if (levelId == 9 || mode == 1) {
            extraWaves = 0;
        } else {
            extraWaves = 1;
        }

        boolean loaded = false;
        // Levels above 12 return false before any data is read, but mode, levelId and extraWaves
        // have already been changed.
        if (levelId > 12) return loaded;

        try {
            String path = "/tr" + levelIdArg + ".dat";
            if (mode == 1) path = "/ar" + levelIdArg + ".dat";

            InputStream resourceAsStream = new Object().getClass()
                    .getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);

            /*  map header:
                readShort  -> mapDataLength
                readShort  -> mapWidth (in tiles of the file's scale)
                readShort  -> mapHeight
                readByte   -> scale divisor
                readByte   -> (discarded)
            */
            mapDataLength = stream.readShort();
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            // tilesPerRow is taken from the header width before mapWidth is rescaled below, so
            // this line must stay ahead of the rescale.
            tilesPerRow = (short) (mapWidth / 32);
            byte divisor = stream.readByte();
            stream.readByte();
            // Width and height become 32 * value / divisor. For example 320 with divisor 16 gives
            // 640. A divisor of 0 throws, the catch swallows it, and the load returns false.
            mapWidth = (short) ((mapWidth * 32) / divisor);
            mapHeight = (short) ((mapHeight * 32) / divisor);

            tileMap = new byte[mapDataLength];
            int total = 0;
            int read;
            // read() may return fewer bytes than asked, so it is repeated until the grid is full.
            // If the stream ends early the loop stops and the remaining tiles keep their initial
            // 0.
            do {
                read = stream.read(tileMap, total, mapDataLength - total);
                total += read;
                if (read == -1) break;
            } while (total < mapDataLength);

            //build tile images once per level load.
            buildTileImages();

            GameScreen.progress = 40;
            screen.repaint();
            screen.serviceRepaints();

            // new Vector for entities, keep other arrays
            if (entityList == null) {
                entityList = new Vector();
            } else {
                entityList.removeAllElements();
            }
            listSize = 0;
            spawnedCount = 0;
            towerCount = 0;
            towers = new Tower[4];

            pathPoints = new short[maxPathCount][];
            altPathPoints = new short[maxPathCount][];
            pathCount = 0;

            GameScreen.progress = 39;
            screen.repaint();
            screen.serviceRepaints();

            /*  object records:
                readShort  -> totalObjectCount
                for each record:
                readByte   -> objType, readByte -> tile x, readByte -> tile y
                1-4   = tower (readShort -> extra, readByte -> rank)
                81-99 = pre-placed entity
                21-29 = path point (readByte -> path slot, readByte -> flag)
            */
            short objectCount = stream.readShort();

            for (short i = 0; i < objectCount; i++) {
                // Progress runs from 40 to 90 across the records. For example record 25 of 50
                // gives 65. With zero records the loop body never runs, so there is no division by
                // zero.
                GameScreen.progress = (byte) (40 + ((i * 50) / objectCount));
                byte objType = stream.readByte();
                short x = (short) (stream.readByte() * 32);
                short y = (short) (stream.readByte() * 32);

                //objType 1-4: a tower placement
                if (objType - 1 >= 0 && objType - 1 <= 3) {
                    short extra = stream.readShort();
                    byte rank = stream.readByte();
                    byte kind = (byte) (objType - 1);
                    short cost = cooldowns[objType - 1];
                    Tower tower = new Tower(screen, (byte) (objType - 1), kind, x + 16, y + 16, cost, extra);
                    // towers holds four entries. A fifth tower record throws, and the catch turns
                    // that into a failed load.
                    towers[towerCount] = tower;
                    towerCount++;
                    tower.rank = rank;

                    // the selected tower gets the alternate speed; the others get per-level path offsets
                    if (objType - 1 == selected) {
                        // Speeds are scaled by -4, so they are always negative. altSpeeds[0] = 104
                        // gives -416, and baseSpeeds[0] = 94 gives -376.
                        tower.moveSpeed = (short) ((altSpeeds[tower.typeIndex] * -400) / 100);
                        GameScreen.selectedTower = tower;
                        GameScreen.selectedTowerIndex = (byte) (towerCount - 1);
                    } else {
                        tower.moveSpeed = (short) ((baseSpeeds[tower.typeIndex] * -400) / 100);
                        tower.pathOffsets[0] = pathOffsetsA[mode][levelIndex];
                        tower.pathOffsets[1] = pathOffsetsB[mode][levelIndex];
                    }
                    tower.startSpeed = tower.moveSpeed;
                    tower.pathStep = 0;
                    tower.currentSpeed = tower.moveSpeed;
                    if (mode == 1) {
                        // In arena mode the lane row is chosen by level (arena has four levels,
                        // matching the four rows). In trail mode every tower starts in slot 0.
                        tower.slot = lanePositions[levelIndex][tower.typeIndex];
                    } else {
                        tower.slot = 0;
                    }
                    tower.laneStart = tower.slot;
                    tower.typeId = objType;
                    tower.waypointIndex = 0;
                    // Gold depends on the theme. Theme 6 has cost -2, giving 6000 - 800 = 5200.
                    // Every tower record writes the same value.
                    Tower.gold = (short) (6000 + (levelCosts[themeIndex] * 400));
                    Tower.setupTower(tower, levelCosts[themeIndex]);

                    //objType 81-99: a pre-placed entity
                } else if (objType > 80 && objType < 100) {
                    // objType 81 becomes type 9. Types 13 and above (objType 85 and above) are
                    // larger and shifted 7 px to keep them centred.
                    byte type = (byte) (9 + (objType - 81));
                    int size = 5;
                    if (type >= 13) {
                        size = 8;
                        x = (short) (x + 7);
                        y = (short) (y + 7);
                    }
                    Entity entity = new Entity(type, (byte) size, x, y, (short) 0);
                    // Pre-placed entities go into the list only. They get no branch slot and no
                    // entry in entities[].
                    entityList.addElement(entity);

                    //objType 21-29: a path point
                } else if (objType > 20 && objType < 30) {
                    short pathIndex = stream.readByte();
                    short endIndex = stream.readByte();
                    // Tile center in pixels
                    short cx = (short) (x + 16);
                    short cy = (short) (y + 16);

                    // Pick primary or alternate point array based on point slot range
                    // Slots from 64 upward go to the secondary arrays at slot - 64. Slot 70, for
                    // example, is altPathPoints[6].
                    if (pathIndex >= secondaryOffset) {
                        if (altPathPoints[pathIndex - secondaryOffset] == null)
                            altPathPoints[pathIndex - secondaryOffset] = new short[pointSize];
                    } else {
                        if (pathPoints[pathIndex] == null) {
                            // pathCount counts distinct primary slots. The segment loop below
                            // reads pathPoints[0..pathCount-1], so primary slots must be numbered
                            // from 0 without gaps.
                            pathCount++;                              // increment path branch count
                            pathPoints[pathIndex] = new short[pointSize];  // allocate points array once per branch
                        }
                    }

                    //start point types (21, 23, 27, 26) write slots 0-2
                    if (objType == 21 || objType == 23 || objType == 27 || objType == 26) {
                        if (pathIndex >= secondaryOffset) {
                            altPathPoints[pathIndex - secondaryOffset][indexX1] = cx;
                            altPathPoints[pathIndex - secondaryOffset][indexY1] = cy;
                            altPathPoints[pathIndex - secondaryOffset][indexFlag] = endIndex;
                        } else {
                            pathPoints[pathIndex][indexX1] = cx;
                            pathPoints[pathIndex][indexY1] = cy;
                            pathPoints[pathIndex][indexFlag] = endIndex;
                        }
                        // Path 0 start tile is the bridge start marker
                        if (pathIndex == 0) {
                            markerStartX = x;
                            markerStartY = y;
                        }
                    }
                    // End point types (22, 24, 25, 28) write slots 3-5
                    if (objType == 22 || objType == 24 || objType == 25 || objType == 28) {
                        if (pathIndex >= secondaryOffset) {
                            altPathPoints[pathIndex - secondaryOffset][indexX2] = cx;
                            altPathPoints[pathIndex - secondaryOffset][indexY2] = cy;
                            altPathPoints[pathIndex - secondaryOffset][indexFlag2] = endIndex;
                        } else {
                            pathPoints[pathIndex][indexX2] = cx;
                            pathPoints[pathIndex][indexY2] = cy;
                            pathPoints[pathIndex][indexFlag2] = endIndex;
                        }
                        // Path 0 end tile is the bridge end marker
                        if (pathIndex == 0) {
                            markerEndX = x;
                            markerEndY = y;
                        }
                    }
                }
            }

            //post-load: build path segments for each branch
            pathSegments = new int[pathCount][];
            // altPathSegments has the same length as pathSegments. Only secondary slots below
            // pathCount get geometry, and entries without a secondary point set stay null.
            altPathSegments = new int[pathCount][];
            for (byte p = 0; p < pathCount; p++) {
                short angle = getSlopeAngle(pathPoints[p]);
                pathSegments[p] = buildPathSegments(pathPoints[p], angle);
                if (altPathPoints[p] != null) {
                    short altAngle = getSlopeAngle(altPathPoints[p]);
                    altPathSegments[p] = buildPathSegments(altPathPoints[p], altAngle);
                }
            }

            //initialize entity counts and pre-spawn
            listSize = (byte) entityList.size();
            spawnedCount = listSize;

            initWaves();
            listSize = (byte) entityList.size();

            resourceAsStream.close();

            //8-iteration swap shuffle
            for (byte n = 0; n < 8; n++) {
                byte first = (byte) (Math.abs(Tower.random.nextInt()) % towerCount);
                byte second = (byte) (Math.abs(Tower.random.nextInt()) % towerCount);

                // Save tower[first] fields
                int swapSortKey = towers[first].sortKey;
                int swapLevel = towers[first].entityLevel;
                byte swapSlot = towers[first].slot;
                byte swapLane = towers[first].laneStart;
                short swapWeight = towers[first].weight;
                // Copy tower[second] -> tower[first]
                towers[first].sortKey = towers[second].sortKey;
                towers[first].entityLevel = towers[second].entityLevel;
                towers[first].weight = towers[second].weight;
                towers[first].slot = towers[second].slot;
                towers[first].laneStart = towers[second].laneStart;
                // Restore saved -> tower[second]
                towers[second].sortKey = swapSortKey;
                towers[second].entityLevel = swapLevel;
                towers[second].slot = swapSlot;
                towers[second].laneStart = swapLane;
                towers[second].weight = swapWeight;
            }

            for (byte i = 0; i < towerCount; i++) {
                Tower.resetTower(towers[i]);
            }
            // Lives come from the selected tower's weight after the shuffle, so they may be
            // another tower's original weight. If no tower matched selected, selectedTower is not
            // set here.
            Tower.lives = GameScreen.selectedTower.weight;
            GameScreen.progress = 100;
            screen.repaint();
            screen.serviceRepaints();

            //first path entity of each tower
            Tower.startEntities = new Entity[4];
            // Reads towers[0..3], so the level must define exactly four towers.
            for (byte i = 0; i < 4; i++) {
                Tower.startEntities[i] = towers[i].pathEntities[0];
            }
            //entity pool of 10 slots
            Tower.pool = new Entity[10];
            // loaded is set last, so an exception anywhere in the load returns false.
            loaded = true;
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Draw the visible tile grid to the back buffer.
     * Tiles below 12 are copied from the tile strips (runs of consecutive
     * background tiles in one call); tiles 12-25 get their own rendering.
     * Also records the extents of tiles 17-19 for drawEdgeHighlights.
     */
    public static void drawMap(Graphics graphics) {
        markerDrawn = false;

        // Reset bridge tile extents and edge flags to sentinels
        // meaning "no bridge tile found yet".
        minX = 30000;
        minY = 30000;
        maxX = -30000;
        maxY = -30000;
        topEdgeMarked = false;
        bottomEdgeMarked = false;
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // Clamp viewport to map bounds
        if (GameScreen.viewBottom > mapHeight) GameScreen.viewBottom = mapHeight;
        if (GameScreen.viewRight > mapWidth) GameScreen.viewRight = mapWidth;
        if (GameScreen.viewTop < 0) GameScreen.viewTop = 0;
        if (GameScreen.viewLeft < 0) GameScreen.viewLeft = 0;

        // Starting tile at viewport top-left
        short startIndex = pixelToIndex(GameScreen.viewLeft, GameScreen.viewTop);
        short colStart = indexToPixelX(startIndex);  // pixel X of starting column

        for (short row = indexToPixelY(startIndex); row < GameScreen.viewBottom; row += 32) {
            byte scanLen;
            for (short column = colStart; column < GameScreen.viewRight; column += scanLen * 32) {
                short index = pixelToIndex(column, row);   // linear tile index
                byte tile = tileMap[index];
                scanLen = 1;

                // Negative tiles are empty
                if (tile >= 0) {
                    int background = 1;                     // 1 -> background strip (tiles 0-7)
                    int frame = tile;
                    // Tiles 8-11 become frames 0-3 of the road strip, tileImages[0].
                    if (tile >= 8) {
                        background = 0;                     // 0 -> road strip (tiles 8-11)
                        frame -= 8;
                    }
                    // Decompose into row (group) and column (slot) of the strip
                    byte group = (byte) (frame / 4);
                    byte slot = (byte) (frame - group * 4);
                    // Screen position: subtract viewport origin
                    short drawX = (short) (column - GameScreen.viewLeft);
                    short drawY = (short) (row - GameScreen.viewTop);

                    // Extend a run of consecutive background frames within the strip row and viewport
                    if (background == 1) {
                        // Extends the run only while it stays in the same strip row (4 - slot
                        // cells remain), stays inside the grid, and the next tile continues the
                        // frame sequence. Tiles 4, 5, 6 starting at slot 0 are drawn as one 96 px
                        // wide copy.
                        for (; scanLen < 4 - slot
                                && index + scanLen < mapDataLength
                                && tileMap[index + scanLen] == frame + scanLen
                                && column + scanLen * 32 < GameScreen.viewRight; scanLen++) {
                        }
                    }
                    short sw = (short) (scanLen * 32);
                    int sh = 32;

                    // background is always 0 or 1, so this branch takes exactly the tiles 12 and
                    // above. Tiles 0-11 are copied from a strip.
                    if (background != 1 && (background != 0 || frame >= 4)) {
                        // Bridge marker bar between the path 0 start and end tiles (trail mode)
                        if (!markerDrawn && mode == 0) {
                            int startX = markerStartX - GameScreen.viewLeft;
                            int startY = markerStartY - GameScreen.viewTop;
                            int endX = markerEndX - GameScreen.viewLeft;
                            int endY = markerEndY - GameScreen.viewTop;
                            // The marker bar is drawn at most once per frame, on the first special
                            // tile inside the box between the path 0 start and end tiles.
                            if (drawX >= startX && drawX <= endX && drawY >= startY && drawY <= endY) {
                                markerDrawn = true;
                                if (startY == endY) {
                                    graphics.setColor(highlightColor);
                                    // A horizontal bar spans from start to end plus 24 px, placed
                                    // 12 px below the tile top.
                                    graphics.fillRect(startX + 4, startY + 8 + 4, endX - startX + 24, 8);
                                } else if (startX == endX) {
                                    graphics.setColor(highlightColor);
                                    graphics.fillRect(startX + 8 + 4, startY + 4, 8, endY - startY + 24);
                                }
                            }
                        }

                        switch (tile) {
                            // Tiles 12-15: dashed trim on one edge
                            case 12: // left edge
                                graphics.setColor(highlightColor);
                                graphics.fillRect(drawX, drawY, 4, 8);
                                graphics.fillRect(drawX, drawY + 16, 4, 8);
                                graphics.setColor(shadowColor);
                                graphics.fillRect(drawX, drawY + 8, 4, 8);
                                graphics.fillRect(drawX, drawY + 24, 4, 8);
                                break;
                            case 13: // right edge
                                graphics.setColor(shadowColor);
                                graphics.fillRect((drawX + 32) - 4, drawY, 4, 8);
                                graphics.fillRect((drawX + 32) - 4, drawY + 16, 4, 8);
                                graphics.setColor(highlightColor);
                                graphics.fillRect((drawX + 32) - 4, drawY + 8, 4, 8);
                                graphics.fillRect((drawX + 32) - 4, drawY + 24, 4, 8);
                                break;
                            case 14: // top edge
                                graphics.setColor(shadowColor);
                                graphics.fillRect(drawX, drawY, 8, 4);
                                graphics.fillRect(drawX + 16, drawY, 8, 4);
                                graphics.setColor(highlightColor);
                                graphics.fillRect(drawX + 8, drawY, 8, 4);
                                graphics.fillRect(drawX + 24, drawY, 8, 4);
                                break;
                            case 15: // bottom edge
                                graphics.setColor(highlightColor);
                                graphics.fillRect(drawX, (drawY + 32) - 4, 8, 4);
                                graphics.fillRect(drawX + 16, (drawY + 32) - 4, 8, 4);
                                graphics.setColor(shadowColor);
                                graphics.fillRect(drawX + 8, (drawY + 32) - 4, 8, 4);
                                graphics.fillRect(drawX + 24, (drawY + 32) - 4, 8, 4);
                                break;

                            // Tiles 17-19: bridge tiles; track their extents
                            case 17:
                                // Extents are in screen coordinates, and x and y are always
                                // updated together.
                                if (minX > drawX || minY > drawY) {
                                    minX = drawX;
                                    minY = drawY;
                                    topEdgeMarked = true;
                                }
                                if (maxX < drawX || maxY < drawY) {
                                    maxX = drawX;
                                    maxY = drawY;
                                    topEdgeMarked = true;
                                }
                                if (tileMap[index - 1] == 20) {
                                    graphics.setColor(highlightColor);
                                    graphics.fillRect(drawX, drawY, 4, 8);
                                    graphics.setColor(shadowColor);
                                    graphics.fillRect(drawX, drawY + 8, 4, 8);
                                }
                                if (tileMap[index + 1] == 23) {
                                    graphics.setColor(shadowColor);
                                    graphics.fillRect((drawX + 32) - 4, drawY, 4, 8);
                                    graphics.setColor(highlightColor);
                                    graphics.fillRect((drawX + 32) - 4, drawY + 8, 4, 8);
                                }
                                break;
                            case 18:
                                if (minX > drawX || minY > drawY) {
                                    minX = drawX;
                                    minY = drawY;
                                }
                                if (maxX < drawX || maxY < drawY) {
                                    maxX = drawX;
                                    maxY = drawY;
                                }
                                break;
                            case 19:
                                if (minX > drawX || minY > drawY) {
                                    minX = drawX;
                                    minY = drawY;
                                    bottomEdgeMarked = true;
                                }
                                if (maxX < drawX || maxY < drawY) {
                                    maxX = drawX;
                                    maxY = drawY;
                                    bottomEdgeMarked = true;
                                }
                                if (tileMap[index - 1] == 22) {
                                    graphics.setColor(highlightColor);
                                    graphics.fillRect(drawX, drawY + 16, 4, 8);
                                    graphics.setColor(shadowColor);
                                    graphics.fillRect(drawX, (drawY + 16) + 8, 4, 8);
                                }
                                if (tileMap[index + 1] == 25) {
                                    graphics.setColor(shadowColor);
                                    graphics.fillRect((drawX + 32) - 4, drawY + 16, 4, 8);
                                    graphics.setColor(highlightColor);
                                    graphics.fillRect((drawX + 32) - 4, (drawY + 16) + 8, 4, 8);
                                }
                                // Clips to the lower half of the tile, from 17 px down, before
                                // overlaying rs.png. The clip is restored after the switch.
                                graphics.setClip(drawX, drawY + 16 + 1, 32, 16);
                                graphics.drawImage(ImageBank.tileImages[4], drawX, drawY,
                                        Graphics.TOP | Graphics.LEFT);
                                break;

                            // Tiles 20-25: slope tiles
                            case 20:
                                // Image 2 is the slope strip, and column selects one of its four
                                // cells.
                                drawTile(graphics, drawX, drawY, sw, (short) sh, (short) 0, (short) 0, (byte) 2);
                                break;
                            case 21:
                                graphics.setColor(fillColorA);
                                graphics.fillRect(drawX, drawY, 32, 32);
                                break;
                            case 22:
                                drawTile(graphics, drawX, drawY, sw, (short) sh, (short) 1, (short) 0, (byte) 2);
                                break;
                            case 23:
                                drawTile(graphics, drawX, drawY, sw, (short) sh, (short) 3, (short) 0, (byte) 2);
                                break;
                            case 24:
                                graphics.setColor(fillColorB);
                                graphics.fillRect(drawX, drawY, 32, 32);
                                break;
                            case 25:
                                drawTile(graphics, drawX, drawY, sw, (short) sh, (short) 2, (short) 0, (byte) 2);
                                break;
                            default:
                                break;
                        }
                        // Restore clip to full-screen after case
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    } else {
                        drawTile(graphics, drawX, drawY, sw, (short) sh, slot, group, (byte) background);
                    }
                }
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Copy the 32px cell (column, row) of tileImages[imageIndex] to (x, y),
     * clipped to width x height and to the screen's top-left edge.
     */
    public static void drawTile(Graphics graphics, short x, short y, short width, short height,
                                short column, short row, byte imageIndex) {
        short clipX = x;
        short clipY = y;
        // Correct for off-screen spillage
        if (x < 0) {
            clipX = 0;
            width = (short) (width + x);
        }
        if (y < 0) {
            clipY = 0;
            height = (short) (height + y);
        }
        graphics.setClip(clipX, clipY, width, height);
        // Offset the image so the wanted cell lands in the clip rect
        graphics.drawImage(ImageBank.tileImages[imageIndex],
                x - column * 32, y - row * 32, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    // ===== Post-tile-render: bridge edge highlights =====

    /**
     * Draw tileImages[3] over every tile in the bridge extents recorded by drawMap.
     * When topEdgeMarked, the top row is trimmed and gets a rail edge; when
     * bottomEdgeMarked, the bottom row is trimmed and gets a rail edge.
     */
    public static void drawEdgeHighlights(Graphics graphics) {
        int startX = minX;

        // Walks the recorded extents in 32 px steps. With the initial sentinels the outer loop
        // never runs.
        for (int y = minY; y <= maxY; y += 32) {
            for (int x = startX; x <= maxX; x += 32) {
                int clipY = y;
                int clipHeight = 32;
                if (topEdgeMarked && y == minY) {
                    // The top row shows only the 12 px starting 20 px below its top.
                    clipY = y + 16 + 4;
                    clipHeight = 12;
                }
                if (bottomEdgeMarked && y == maxY) {
                    // The bottom row shows only its upper 13 px.
                    clipHeight = 13;
                }
                graphics.setClip(x, clipY, 32, clipHeight);
                graphics.drawImage(ImageBank.tileImages[3], x, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                if (y == minY && topEdgeMarked) {
                    // Band plus rail lines on the top row
                    graphics.setColor(shadowColor);
                    graphics.fillRect(x, y + 16, 32, 4);
                    graphics.setColor(lineColor);
                    graphics.drawLine(x, y + 16 - 8 + 1, x + 32 - 1, y + 16 - 8 + 1);
                    graphics.drawLine(x, y + 16 - 8 + 5, x + 32 - 1, y + 16 - 8 + 5);
                    graphics.drawLine(x, y + 16 - 8 + 1, x, y + 16 - 8 + 8 + 1);
                    graphics.drawLine(x + 32 - 1, y + 16 - 8 + 1, x + 32 - 1, y + 16 - 8 + 8 + 1);
                }
                if (y == maxY && bottomEdgeMarked) {
                    // Same pattern shifted up for the bottom row
                    graphics.setColor(shadowColor);
                    graphics.fillRect(x, y + 16 - 4 + 1, 32, 4);
                    graphics.setColor(lineColor);
                    graphics.drawLine(x, y + 16 - 8 - 1, x + 32 - 1, y + 16 - 8 - 1);
                    graphics.drawLine(x, y + 16 - 8 + 3, x + 32 - 1, y + 16 - 8 + 3);
                    graphics.drawLine(x, y + 16 - 8 - 1, x, y + 16 - 8 + 8 - 1);
                    graphics.drawLine(x + 32 - 1, y + 16 - 8 - 1, x + 32 - 1, y + 16 - 8 + 8 - 1);
                }
            }
        }
    }
}
