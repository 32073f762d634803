/**
 * A thing standing on the map: a spawned or pre-placed entity, or a tower.
 */
public class Entity {
    public static short[][][] spawnData;   // loaded from "/sd.dat", [branch][record][14]

    public byte type;
    public byte size;
    public int x;
    public int y;
    public short angle;

    public byte slot;          // path slot the entity stands on
    public byte offset;        // spawn percentage relative to the path start's flag
    public int entityLevel;

    public Entity(byte type, byte size, int x, int y, short angle) {
        this.type = type;
        this.size = size;
        this.x = x;
        this.y = y;
        this.angle = angle;
    }
}
