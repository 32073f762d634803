import java.util.Random;

/**
 * A tower placed by the level file.
 */
public class Tower extends Entity {
    public static Random random = new Random();
    public static Entity fallbackEntity;    // stands in when no entity is on a tower's path
    public static Tower pendingTower;
    public static short gold;
    public static short lives;
    public static Entity[] startEntities;   // first path entity of each tower
    public static Entity[] pool;

    public byte rank;
    public byte typeIndex;
    public byte laneStart;                  // slot the tower starts on
    public byte typeId;                     // objType from the level file
    public short moveSpeed;
    public short startSpeed;
    public short currentSpeed;
    public short weight;                    // lives the tower brings
    public int sortKey;                     // start order
    public int pathStep;
    public int waypointIndex;
    public byte[] pathOffsets = new byte[2];
    public Entity[] pathEntities = new Entity[1];

    /**
     * kind and position go to Entity; screen, cost and extra are not kept, nothing reads them.
     */
    public Tower(GameScreen screen, byte typeIndex, byte kind, int x, int y, short cost, short extra) {
        super(kind, (byte) 5, x, y, (short) 0);
        this.typeIndex = typeIndex;
    }

    /**
     * Give the tower its lives (startLives plus the level cost) and its start order.
     */
    public static void setupTower(Tower tower, byte cost) {
        tower.weight = (short) (LevelLoader.startLives + cost);
        tower.sortKey = tower.rank;
    }

    /**
     * Put the tower at its start and find the first entity on the path at or after its slot.
     */
    public static void resetTower(Tower tower) {
        tower.slot = tower.laneStart;
        tower.currentSpeed = tower.startSpeed;
        tower.pathStep = 0;
        tower.waypointIndex = 0;
        tower.pathEntities[0] = fallbackEntity;
        for (int i = tower.slot; i < LevelLoader.entities.length; i++) {
            if (LevelLoader.entities[i] != null) {
                tower.pathEntities[0] = LevelLoader.entities[i];
                break;
            }
        }
    }
}
