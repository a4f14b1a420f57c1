package unnamed;

public final class GameObject implements Stage {

    int kind;
    int posX;
    int posY;
    int velX;
    int timer;
    int readTimer2;
    int state2;
    int phase;
    private static int frameCounter;

    byte [] data;
    short [] workspace;
    int [] ints;
    GameObject linked;
    GameObject[] children;
    GameObject next;
    private static boolean initialized;
    public static boolean enabled;
    private static int[] baseKinds = {1, 6, 4, 8};
    static final int[] baseKindList = {1, 6, 4, 8};
    private static int[] singleKinds = {1};
    private static int[] enemyKinds = {8, 27, 2, 31, 40};
    private static int[] bossKinds = {8};
    private static int[] colorValues = {35, 146, 189, 191, 36, 192, 46, 230, 32, 143};
    static final int[] solidKinds = {8, 27, 2, 40, 18, 41};
    public static int objectCount;
    public static int[] counters = new int[5];
    int offsetX;
    int offsetY;
    boolean flagged = false;
    int life;
    int delay;
    static int activeCount = 0;
    static boolean drawEnabled = true;
    static boolean updateEnabled = true;
    private static int scrollX;
    private static int scrollY;
    static int originX;
    static GameObject firstObject;
    static GameObject lastObject;
    static int originY;
    private static int[] offsets = {30, -30, 68, -68};
    private static int lastTick;
    private int animFrame = 0;
    private int animTimer = 0;
    private int direction;
    GameObject previous;
    private int cooldown;
    static short[] tileData = null;
    static Resource resource = null;
    static GameObject cachedObject = null;
    private static int spawnIndex = 0;
    private static int spawnTimer = 0;
    int spriteFrameIndex;
    private int boundLeft;
    private int boundRight;
    private int boundTop;

    // Allocates the per-kind state arrays and updates the world's object counters.
    GameObject(final int type) {
        this.kind = type;
        state2 = 0;
        // Kinds that never set a frame index keep this sentinel, which cannot be mistaken for any
        // of the small indices assigned below.
        spriteFrameIndex = Integer.MIN_VALUE;
        switch(type) {
            case 1:
                data = new byte[1];
                workspace = new short[8];
                break;
            case 2:
                data = new byte[5];
                state2 = 1;
                break;
            case 3:
                data = new byte[10];
                workspace = new short[3];
                spriteFrameIndex = 0;
                break;
            case 4:
                data = new byte[14];
                workspace = new short[3];
                spriteFrameIndex = 2;
                break;
            case 6:
                data = new byte[7];
                workspace = new short[4];
                break;
            case 7:
                data = new byte[14];
                workspace = new short[1];
                break;
            case 8:
                data = new byte[13];
                workspace = new short[17];
                spriteFrameIndex = 1;
                break;
            case 9:
                data = new byte[12];
                workspace = new short[3];
                break;
            case 10:
                data = new byte[1];
                workspace = new short[1];
                break;
            case 11:
                workspace = new short[256];
                break;
            case 14:
                data = new byte[8];
                workspace = new short[1];
                break;
            case 19:
                spriteFrameIndex = 2;
                break;
            case 22:
                spriteFrameIndex = 2;
                break;
            case 23:
                data = new byte[3];
                workspace = new short[2];
                break;
            case 24:
                workspace = new short[2];
                ints = new int[1];
                readTimer2 = 1;
                break;
            case 25:
                data = new byte[2];
                break;
            case 27:
                data = new byte[8];
                workspace = new short[1];
                break;
            case 30:
                data = new byte[2];
                workspace = new short[3];
                readTimer2 = 3;
                break;
            case 31:
                data = new byte[13];
                workspace = new short[2];
                // The companion is a full kind-6 object built and registered before this
                // constructor returns. Its own constructor runs the counter updates at the end for
                // itself, so the world counts it separately from this object.
                linked = new GameObject(6);
                linked.linked = this;
                // Kind 6 gets a 7-byte data array, so index 1 is in range. The back link above
                // lets each side of the pair reach the other.
                linked.data[1] = 1;
                GameWorld.addEntity(linked);
                break;
            case 32:
                workspace = new short[2];
                ints = new int[1];
                readTimer2 = 1;
                break;
            case 33:
                workspace = new short[2];
                data = new byte[1];
                // This writes to the player rather than to this object, so GameWorld.player must
                // already be set when a kind 33 is built. With scrollBase 5 its timer becomes 320.
                GameWorld.player.timer = Stage.scrollBase << 6;
                spriteFrameIndex = 2;
                state2 = 1;
                break;
            case 36:
                ints = new int[2];
                workspace = new short[3];
                data = new byte[1];
                workspace[0] = 30;
                workspace[2] = 512;
                spriteFrameIndex = 2;
                state2 = 1;
                // The call comes after this kind's arrays and presets are in place.
                setLevel(0);
                break;
            case 38:
                data = new byte[1];
                break;
            case 40:
                workspace = new short[7];
                workspace[0] = 30;
                spriteFrameIndex = 13;
                state2 = 1;
                break;
            case 41:
                data = new byte[12];
                workspace = new short[16];
                spriteFrameIndex = 8;
                setLevel(0);
                state2 = 1;
                break;
            case 43:
                workspace = new short[6];
                break;
            case 45:
                data = new byte[3];
                workspace = new short[2];
                break;
            case 46:
                data = new byte[6];
                workspace = new short[1];
                break;
            case 47:
                data = new byte[5];
                workspace = new short[5];
                break;
            case 48:
                data = new byte[1];
                workspace = new short[1];
                break;
            case 49:
                // Kind 49 gets an empty array instead of null. Null checks on data pass, but any
                // indexed access throws.
                data = new byte[0];
                workspace = new short[2];
                break;
            case 50:
                data = new byte[4];
                workspace = new short[4];
                break;
            case 51:
                data = new byte[3];
                workspace = new short[3];
                break;
            case 100:
                data = new byte[1];
                // This also needs GameWorld.player to exist first, or the link is left null.
                linked = GameWorld.player;
                // Addition binds tighter than the shift, so this is (scrollBase + 10) << 8. With
                // scrollBase 5 the timer becomes 15 << 8 = 3840.
                timer = Stage.scrollBase + 10 << 8;
                spriteFrameIndex = 0;
                break;
            case 103:
                data = new byte[1];
                readTimer2 = 3;
                break;
            case 104:
                spriteFrameIndex = 2;
                data = new byte[1];
                workspace = new short[6];
                ints = new int[2];
                break;
            case 105:
                workspace = new short[2];
                break;
            case 106:
                workspace = new short[3];
                ints = new int[2];
                readTimer2 = 3;
                phase = 0;
                break;
            // Unlisted kinds, like several listed ones, leave data, workspace and ints null.
            default:
                break;
        }
        // This runs after the switch so the check sees the per-kind fields set above.
        if (isActive()) {
            GameWorld.activeCount++;
        }
        // Kinds 27 and 31 return early, so each object adds to at most one of these per-kind
        // counters.
        if (kind == 27) {
            GameWorld.kind27Count++;
            return;
        }
        if (kind == 31) {
            GameWorld.kind31Count++;
            return;
        }
        if (kind == 36 || kind == 40) {
            GameWorld.kind36Or40Count++;
        }
    }
}
