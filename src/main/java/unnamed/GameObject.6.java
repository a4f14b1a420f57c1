package unnamed;

import java.io.IOException;

public final class GameObject implements Stage {
    int kind;
    int ammo;
    int facing;
    int posX;
    int posY;
    int blinkTimer;
    int state;
    int phase;
    private static int activeCount;
    byte[] attributes;
    short[] shorts;
    int[] ints;
    GameObject owner;
    GameObject[] children;
    GameObject follower;
    public static boolean enabled;
    public static int[] scratch = new int[5];
    int drawX;
    int level;
    private static int stepCount;
    static GameObject cannonLeft;
    static GameObject cannonRight;
    static int frameCount;
    private int mode = 0;
    GameObject target;
    private int stateValue;
    private static int baseValue = 0; // Running offset for values read by top-level objects
    private static int altOffset = 0; // Running offset for values read by owned objects
    int animFrame;

    /**
     * Codes pair up onto indices 256 to 261, and any other code gives 0.
     */
    private static int codeToIndex(int code) {
        switch (code) {
            case 4:
            case 10:
                return 256;
            case 5:
            case 11:
                return 257;
            case 6:
            case 12:
                return 258;
            case 7:
            case 15:
                return 259;
            case 8:
            case 13:
                return 260;
            case 9:
            case 14:
                return 261;
        }
        return 0;
    }

    /**
     * Resets to state 1, phase 0. When attributes[5] is non-zero, a kind-19 child owned by this
     * object is added.
     */
    final void init() {
        state = 1;
        phase = 0;
        if (attributes[5] != 0) {
            GameObject child;
            GameEngine.addEntity(child = new GameObject(19));
            child.owner = this;
            child.blinkTimer = 2;
        }
    }

    // Reads this object's data from the reader; the layout depends on its kind
    final GameObject load(DataReader reader) {
        try {
            switch (this.kind) {
                case 2:
                    // The shift by 8 stores the position in fixed point with 8 fractional bits, so
                    // 100 becomes 25600.
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    readHeader(reader);
                    break;
                case 3: {
                    readHeader(reader);
                    int first = reader.read() << 1;
                    int second = reader.read() << 1;
                    animFrame = 0;
                    attributes[5] = (byte) first;
                    attributes[6] = (byte) second;
                    attributes[8] = (byte) reader.read();
                    // Loading this kind also replaces the engine-wide activeBonus as a side
                    // effect.
                    GameEngine.activeBonus = GameEngine.getEntityType(attributes[8] & 0xff);
                    shorts[0] = (short) (reader.read() << 8);
                    shorts[1] = shorts[0];
                    attributes[7] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    shorts[2] = reader.readShort();
                    if (attributes[9] != 0) {
                        GameObject child;
                        GameEngine.addEntity(child = new GameObject(19));
                        child.owner = this;
                        child.blinkTimer = 2;
                        (GameObject.cannonLeft = new GameObject(19)).owner = this;
                        GameObject.cannonLeft.blinkTimer = 2;
                        (GameObject.cannonRight = new GameObject(19)).owner = this;
                        GameObject.cannonRight.blinkTimer = 2;
                    }
                    GameObject child;
                    GameEngine.addEntity(child = new GameObject(22));
                    child.owner = this;
                    child.target = null;
                    child.blinkTimer = 2;
                    // Starts horizontally centred and on the bottom edge. A width of 240 gives 120
                    // pixels, which is 30720 in fixed point.
                    posX = Stage.screenWidth >> 1 << 8;
                    this.posY = Stage.screenHeight << 8;
                    setLevel(0);
                    break;
                }
                case 23:
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    shorts[1] = reader.readShort();
                    break;
                case 41: {
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    // Keeps a pixel copy of the starting position. It is truncated to a short.
                    shorts[14] = (short) (posX >> 8);
                    shorts[15] = (short) (this.posY >> 8);
                    readHeader(reader);
                    shorts[10] = reader.readShort();
                    shorts[11] = shorts[10];
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    attributes[11] = (byte) reader.read();
                    shorts[12] = reader.readShort();
                    shorts[13] = reader.readShort();
                    attributes[7] = 0;
                    animFrame = 8;
                    facing = 2;
                    blinkTimer = 2;
                    setLevel(0);
                    // Masking gives an unsigned count from 0 to 255.
                    int count = reader.read() & 0xff;
                    // The count byte is always consumed, but child records are read only when
                    // header byte 0 is 4. In that case the stream must carry exactly count child
                    // records.
                    if (attributes[0] == 4 && count != 0) {
                        children = new GameObject[count];
                        for (int i = 0; i < count; i++) {
                            int childKind = reader.read() & 0xff;
                            GameObject gameObject;
                            (gameObject = new GameObject(childKind)).load(reader);
                            // Subtraction binds tighter than the shift, so this is (child -
                            // parent) >> 8, the child's offset from this object in whole pixels. A
                            // child at 25600 under a parent at 24576 ends up at 4.
                            gameObject.posX = gameObject.posX - posX >> 8;
                            gameObject.posY = gameObject.posY - this.posY >> 8;
                            children[i] = gameObject;
                            // Owner is assigned only after the child has loaded, unlike kinds 6
                            // and 8, which set it before calling load.
                            gameObject.owner = this;
                            if (childKind == 43) {
                                GameEngine.addEntity(gameObject);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    ammo = reader.readShort();
                    int count = reader.read() & 0xff;
                    int index = 0;
                    // Each entry is a type and a halved value. Type 0 adds two more shorts, type 1
                    // adds four, and any other type adds none. For example, a type-0 entry
                    // followed by a type-1 entry uses slots 0 to 9.
                    for (int i = 0; i < count; i++) {
                        short type = reader.readShort();
                        shorts[index++] = type;
                        // Integer division truncates toward zero, so 7 becomes 3 and -7 becomes
                        // -3.
                        shorts[index++] = (short) (reader.readShort() / 2);
                        if (type == 0) {
                            shorts[index++] = reader.readShort();
                            shorts[index++] = reader.readShort();
                        } else if (type == 1) {
                            shorts[index++] = reader.readShort();
                            shorts[index++] = reader.readShort();
                            shorts[index++] = reader.readShort();
                            shorts[index++] = reader.readShort();
                        }
                    }
                    // A -1 after the last entry marks the end of the list, so shorts must have
                    // room for every entry plus this one slot.
                    shorts[index] = -1;
                    break;
                }
                case 10: {
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    attributes[0] = (byte) reader.read();
                    shorts[0] = (short) (reader.readShort() / 2);
                    GameObject type = GameEngine.getEntityType(attributes[0] & 0xff);
                    if (type.attributes[6] == -1) {
                        byte value = type.attributes[7];
                        animFrame = type.animFrame;
                        setLevel(value);
                    }
                    break;
                }
                case 36:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    break;
                case 25:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    animFrame = reader.read();
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    break;
                case 7: {
                    ammo = reader.readShort();
                    readHeader(reader);
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    attributes[11] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    attributes[8] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    attributes[12] = (byte) reader.read();
                    attributes[13] = (byte) reader.read();
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    int count = reader.read() & 0xff;
                    if (attributes[0] == 4 && count != 0) {
                        children = new GameObject[count];
                        for (int i = 0; i < count; i++) {
                            GameObject gameObject;
                            (gameObject = new GameObject(2)).kind = reader.read() & 0xff;
                            // Positions in this kind stay in pixels, without the 8-bit shift, so a
                            // child holds a raw offset from this object.
                            gameObject.posX = reader.readShort() - posX;
                            gameObject.posY = reader.readShort() - this.posY;
                            gameObject.readHeader(reader);
                            children[i] = gameObject;
                        }
                    }
                    blinkTimer = 0;
                    break;
                }
                case 30:
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    shorts[2] = reader.readShort();
                    attributes[1] = (byte) reader.read();
                    if (!GameEngine.autoFire) {
                        // Without autoFire, these two ids are replaced before use.
                        if (shorts[1] == 129) {
                            shorts[1] = 294;
                        } else if (shorts[1] == 168) {
                            shorts[1] = 295;
                        }
                    }
                    break;
                case 14:
                    ammo = reader.readShort();
                    attributes[1] = (byte) reader.read();
                    attributes[0] = (byte) reader.read();
                    attributes[3] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    attributes[4] = (byte) reader.read();
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    shorts[0] = (short) (reader.readShort() / 2);
                    break;
                case 24:
                case 32: {
                    int size = reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    state = 0;
                    blinkTimer = 1;
                    // Children here get no owner and are not added to the global loaded list.
                    children = new GameObject[size];
                    for (int loadIdx2 = 0; loadIdx2 < size; loadIdx2++) {
                        GameObject child2 = new GameObject(reader.read() & 0xff);
                        children[loadIdx2] = child2;
                        child2.load(reader);
                    }
                    break;
                }
                case 6: {
                    int count = reader.read();
                    children = new GameObject[count];
                    attributes[3] = (byte) count;
                    attributes[5] = (byte) reader.read();
                    shorts[3] = reader.readShort();
                    attributes[6] = (byte) reader.read();
                    short offset = reader.readShort();
                    // Offsets accumulate across objects. With baseValue 0 and offsets 10 then 5,
                    // the values stored are 10 and then 15.
                    shorts[0] = (short) (offset + baseValue);
                    baseValue += offset;
                    attributes[0] = (byte) reader.read();
                    attributes[4] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    // Clearing here makes the offsets of this group's owned children start again
                    // from zero.
                    altOffset = 0;
                    for (int i = 0; i < count; i++) {
                        GameObject gameObject = new GameObject(reader.read() & 0xff);
                        // Each child is registered in the global list before its own load, so
                        // nested descendants come after their parent (pre-order). loadedCount is
                        // advanced once per child.
                        GameEngine.loadedObjects.children[GameEngine.loadedCount++] = gameObject;
                        children[i] = gameObject;
                        // The owner must be set before load, because a kind-8 child uses it to
                        // choose between baseValue and altOffset.
                        gameObject.owner = this;
                        gameObject.load(reader);
                    }
                    break;
                }
                case 9:
                    ammo = reader.readShort();
                    readHeader(reader);
                    attributes[5] = (byte) reader.read();
                    animFrame = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    shorts[1] = reader.readShort();
                    attributes[8] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    if (attributes[5] == 13) {
                        // The text is rewritten from the start, so an earlier entry in tinyText is
                        // overwritten.
                        GameEngine.tinyText.setCursor(0);
                        GameEngine.tinyText.append("+");
                        GameEngine.tinyText.append(shorts[1]);
                    }
                    break;
                case 8: {
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    attributes[4] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    shorts[11] = reader.readShort();
                    attributes[8] = (byte) reader.read();
                    int offset = reader.readShort() / 2;
                    // Top-level objects add to the global running offset; owned ones add to
                    // altOffset, which kind 6 clears before its group. Both running sums are
                    // cumulative: offsets 10 and 6 give values 10 and 16.
                    if (owner == null) {
                        shorts[10] = (short) (offset + baseValue);
                        baseValue += offset;
                    } else {
                        shorts[10] = (short) (offset + altOffset);
                        altOffset += offset;
                    }
                    attributes[2] = (byte) reader.read();
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    attributes[3] = (byte) reader.read();
                    shorts[13] = reader.readShort();
                    shorts[14] = reader.readShort();
                    shorts[15] = reader.readShort();
                    shorts[16] = (short) (reader.readShort() << 1);
                    GameObject type;
                    if ((type = GameEngine.getEntityType(attributes[4] & 0xff)) != null) {
                        shorts[12] = type.shorts[0];
                        attributes[11] = type.attributes[6];
                        attributes[12] = type.attributes[7];
                        // -1 in a type's byte acts as "not set". The level is applied only when
                        // the first is unset and the second is set.
                        if (attributes[11] == -1 && attributes[12] != -1) {
                            setLevel(attributes[12]);
                        }
                    }
                    int count;
                    if ((count = reader.read() & 0xff) != 0) {
                        children = new GameObject[count];
                        for (int i = 0; i < count; i++) {
                            int childKind = reader.read() & 0xff;
                            GameObject gameObject = new GameObject(childKind);
                            GameEngine.loadedObjects.children[GameEngine.loadedCount++] = gameObject;
                            children[i] = gameObject;
                            gameObject.owner = this;
                            gameObject.load(reader);
                        }
                        // Once children are loaded, these two fields are cleared, whatever was
                        // read into them above.
                        attributes[10] = 0;
                        blinkTimer = 0;
                    }
                    break;
                }
                case 40:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    shorts[4] = reader.readShort();
                    break;
                case 38:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    attributes[0] = (byte) reader.read();
                    break;
                case 1:
                    shorts[1] = reader.readShort();
                    if (shorts[1] > 0) {
                        // This uses the running baseValue before it is cleared below; only
                        // positive values are shifted by it.
                        shorts[1] += baseValue;
                    }
                    shorts[0] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    shorts[4] = reader.readShort();
                    shorts[5] = reader.readShort();
                    shorts[6] = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    // From here on, later objects start their running offset again from zero.
                    baseValue = 0;
                    children = new GameObject[reader.read() & 255];
                    break;
                case 47:
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    attributes[4] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    shorts[4] = reader.readShort();
                    attributes[3] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    drawX = posX;
                    level = 0;
                    // Mode 1 moves drawX by the full width shorts[3], and mode 2 by half. A width
                    // of 40 gives +40 or +20.
                    if (attributes[3] == 1) {
                        drawX += shorts[3];
                    }
                    if (attributes[3] == 2) {
                        drawX += shorts[3] / 2;
                    }
                    // attributes[0] is a signed byte, so counts above 127 read as negative and no
                    // children are built.
                    if (attributes[0] > 0) {
                        children = new GameObject[attributes[0]];
                        for (short s = 0; s < attributes[0]; s = (short) (s + 1)) {
                            stateValue = reader.read() & 255;
                            children[s] = new GameObject(stateValue);
                            children[s].load(reader);
                            if (shorts[0] > 0) {
                                // Each later child sits another 2 pixels further left in fixed
                                // point; child 3 is 3<<1<<8 = 1536 lower.
                                children[s].posX = drawX - (shorts[0] << 8) - (s << 1 << 8);
                            } else {
                                children[s].posX = drawX;
                            }
                            // Children are stacked downwards, shorts[1] apart.
                            children[s].posY = posY + s * shorts[1];
                        }
                        // The owner is set and the object queued only when it has children.
                        owner = GameEngine.screenDefinition;
                        GameEngine.queueEvent(this);
                    }
                    break;
                case 45:
                    attributes[1] = (byte) reader.read();
                    attributes[0] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    attributes[2] = 0;
                    // This kind is queued before its children are read, and even when it has none.
                    GameEngine.queueEvent(this);
                    if (attributes[1] > 0) {
                        children = new GameObject[attributes[1]];
                        for (short s = 0; s < attributes[1]; s = (short) (s + 1)) {
                            stateValue = reader.read() & 255;
                            children[s] = new GameObject(stateValue);
                            children[s].load(reader);
                        }
                    }
                    break;
                case 46:
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    attributes[3] = (byte) reader.read();
                    attributes[4] = (byte) reader.read();
                    attributes[5] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    animFrame = attributes[3];
                    if (attributes[2] == 1) {
                        setLevel(attributes[5]);
                    }
                    owner = GameEngine.screenDefinition;
                    if (attributes[0] == 15) {
                        // This writes to the shared screen definition, so it needs
                        // screenDefinition to be set before this kind loads.
                        owner.level = 0;
                        GameEngine.queueEvent(this);
                    }
                    break;
                case 48:
                    shorts[0] = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    break;
                case 49:
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    break;
                case 33:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    // The cast keeps only the low 8 bits as a signed value, so 300 becomes 44.
                    shorts[1] = (byte) reader.readShort();
                    attributes[0] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    // The position read above only advances the stream; the object is placed at
                    // 0,0.
                    posX = 0;
                    this.posY = 0;
                    break;
                case 43:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    shorts[4] = reader.readShort();
                    shorts[5] = reader.readShort();
                    break;
                case 37:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    animFrame = reader.read();
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    break;
                case 50:
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    attributes[1] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    attributes[3] = (byte) reader.read();
                    shorts[1] = 0;
                    owner = GameEngine.screenDefinition;
                    GameEngine.queueEvent(this);
                    break;
                case 44:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    break;
                case 4:
                    ammo = reader.readShort();
                    readHeader(reader);
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    attributes[8] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    attributes[11] = (byte) reader.read();
                    attributes[13] = (byte) reader.read();
                    attributes[12] = (byte) reader.read();
                    break;
                case 51:
                    posX = reader.readShort();
                    this.posY = reader.readShort();
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    shorts[2] = reader.readShort();
                    attributes[2] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    owner = GameEngine.screenDefinition;
                    break;
            }
        } catch (Exception ex) {
        }
        // This runs once per loaded object, including kind-8 children loaded recursively, so
        // nested objects also add to the engine tallies.
        if (isSpecialKind() && (attributes[4] & 0xff) != 2) {
            GameEngine.enemiesKilled++;
            if (attributes[1] != 0) {
                GameEngine.coinsCollected++;
            }
            if ((attributes[4] & 0xff) == 104) {
                GameEngine.bulletsHit++;
            }
            if ((attributes[4] & 0xff) == 191) {
                GameEngine.timeLeftTarget++;
            }
        }
        return this;
    }

    /**
     * Fills attributes[0] to [4] in stream order; callers store further fields from index 5
     * onwards.
     */
    private void readHeader(DataReader reader) throws IOException {
        int value = reader.read();
        attributes[0] = (byte) value;
        attributes[1] = (byte) reader.read();
        attributes[2] = (byte) reader.read();
        attributes[3] = (byte) reader.read();
        attributes[4] = (byte) reader.read();
    }

    /**
     * True only for kind 8 whose attributes[4] is neither 46 nor 32.
     */
    private boolean isSpecialKind() {
        if (kind == 8 && (attributes[4] & 0xff) != 46 && (attributes[4] & 0xff) != 32) {
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        // Active means: special kinds, kind 8 with attributes[4] of 46 or 35, and kinds 27, 18,
        // 41, 36 and 40. Kind 8 with attributes[4] of 32 is never active.
        if (!isSpecialKind() && (kind != 8 || (attributes[4] & 0xff) != 46 && (attributes[4] & 0xff) != 35) && kind != 27 && kind != 18 && kind != 41 && kind != 36 && kind != 40) {
            return false;
        }
        return true;
    }
}
