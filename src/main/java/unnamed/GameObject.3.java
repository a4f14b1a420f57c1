package unnamed;

/**
 * An in-world object. What it does each frame and how it reacts to hits
 * depends on its {@link #kind}; per-kind state is kept in the
 * {@link #shorts}, {@link #attributes} and {@link #ints} slots, read and
 * written by numeric index.
 */
public final class GameObject implements Stage {

    /** In-world x in sub-pixel units (world pixels << 8); use {@code posX >> 8} for pixels. */
    int posX;
    /** In-world y in sub-pixel units (world pixels << 8); use {@code posY >> 8} for pixels. */
    int posY;

    /** Value of {@link #phase} when this object last fired. */
    int lastTick;
    /** Lifecycle state; 2 means destroyed and 3 means it left the screen. */
    int state;
    /** Frame counter of this object. */
    int phase;
    /** Object type; selects the behaviour of this object. */
    int kind;
    int ammo;
    /** Horizontal flip: 1 while moving left. */
    int facing;
    /** Per-kind int slots. */
    int[] ints;
    /** Per-kind short slots (timers, motion terms). */
    short[] shorts;
    /** Per-kind byte slots. */
    byte[] attributes;
    int blinkTimer;
    int animFrame;
    /** Shots fired in the current burst. */
    int shotCount;
    /** Direction frame picked from the last movement step (0 to 12). */
    private int baseFrame;
    /** Object this one belongs to. */
    GameObject owner;
    /** Parts or members owned by this object. */
    GameObject[] children;
    GameObject children2;
    boolean dirty = false;
    public static boolean enabled;
    static final int[] costTable = {1, 6, 4, 8};

    static final int[] blockedTypes = {8, 27, 2, 40, 18, 41};

    public static int[] slotValues = new int[5];

    static int globalCounter;

    /** Combo counter for finished groups; reset when an object leaves the screen. */
    static int pendingCount2;

    static short[] sharedShorts = null;

    private static int sharedIndex = 0;

    /**
     * Applies {@code amount} damage to this object according to its kind.
     * Returns true when the hit destroyed it (or it was already finished).
     *
     * <p>{@code force} is only passed on to the kind-8 handler.
     */
    public final boolean setFlag(int amount, boolean force) {
        // Finished objects report true without taking damage again, and they skip the bonus and
        // objective counts below.
        if (state == 2 || state == 3) return true;
        boolean accepted = false;
        switch (this.kind) {
            case 2:
                // Parts of a two-part object pass the damage to their owner.
                if (this == owner.children[0]) accepted = owner.damageDoor(amount, false);
                if (this == owner.children[1]) accepted = owner.damageDoor(amount, true);
                break;
            case 8:
                accepted = advanceTimer(amount, force);
                break;
            case 27:
                // The result is narrowed to a byte, so a hit that takes it below -128 wraps round:
                // 10 minus 200 leaves 66 and the object survives.
                attributes[5] -= amount;
                if (attributes[5] <= 0) {
                    state = 2;
                    // Leaves a kind-21 object in its place.
                    GameObject drop = new GameObject(21);
                    drop.posX = posX;
                    drop.posY = posY;
                    drop.animFrame = 1;
                    drop.setLevel(0);
                    GameWorld.addEntity(drop);
                    accepted = true;
                }
                break;
            case 31:
                shorts[1] -= amount;
                if (shorts[1] <= 0) {
                    state = 2;
                    GameWorld.spawnSparkAt(posX, posY);
                    accepted = true;
                }
                break;
            case 36:
                shorts[0] -= amount;
                if (shorts[0] <= 0) {
                    animFrame = 1;
                    setLevel(0);
                    state = 2;
                    GameWorld.incrementFlagObjective();
                    accepted = true;
                }
                break;
            case 40:
                shorts[0] -= amount;
                if (shorts[0] <= 0) {
                    animFrame = 1;
                    setLevel(0);
                    GameWorld.incrementFlagObjective();
                    state = 2;
                    accepted = true;
                }
                break;
            case 41:
                shorts[10] -= amount;
                if (shorts[10] <= 0) {
                    phase = 0;
                    state = 2;
                    accepted = true;
                }
                break;
            default:
                break;
        }
        // Bonus and objectives count only on the hit that destroys the object, because accepted is
        // only set then.
        if (accepted) {
            if (isActive()) {
                GameWorld.lastBonusValue++;
            }
            if (isSpecialKind()) {
                GameWorld.incrementRescueObjective();
            }
        }
        return accepted;
    }

    /**
     * Damages one of the two health values of a two-part object. When it runs
     * out, this object and both parts are destroyed and the parts removed.
     */
    private boolean damageDoor(int amount, boolean left) {
        // Either value reaching zero finishes the whole object, whatever the other one still
        // holds.
        if (left) {
            this.attributes[5] -= amount;
            if (this.attributes[5] <= 0) {
                state = 2;
                children[0].state = 2;
                children[1].state = 2;
                GameWorld.removeEntity(children[0]);
                GameWorld.removeEntity(children[1]);
                return true;
            }
        } else {
            this.attributes[6] -= amount;
            if (this.attributes[6] <= 0) {
                state = 2;
                children[0].state = 2;
                children[1].state = 2;
                GameWorld.removeEntity(children[0]);
                GameWorld.removeEntity(children[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Fires the shot pattern of shot type {@code shooterId} from (px, py) when
     * its timing allows. Pattern 0 fires a fan of shots at fixed angles,
     * pattern 1 fires one shot aimed at the player.
     *
     * @return the frames left until the next shot, or -1 when there is none
     *         to wait for.
     */
    private int compute(int shooterKind, int shooterId, int px, int py, int offsetY) {
        if (shooterId == 0 || shooterId == -1) {
            return -1;
        }
        GameObject projType = GameWorld.getEntityType(shooterId);
        if (projType == null) {
            return -1;
        }

        byte attackA = projType.attributes[9];
        short attackB = projType.shorts[2];
        byte attackC = projType.attributes[11];
        short attackD = projType.shorts[0];
        short attackE = projType.shorts[1];
        byte attackF = projType.attributes[10];
        byte idleFrames = projType.attributes[12];
        byte fireFrame = projType.attributes[13];

        int elapsed = this.phase - lastTick;

        // After the last shot of a burst the shooter waits attackB frames from its last shot, then
        // clears the count. The value returned is zero or below on the frame the count is cleared.
        if (this.shotCount == fireFrame) {
            if (elapsed >= attackB) {
                this.lastTick = this.phase;
                this.shotCount = 0;
            }
            return attackB - elapsed;
        }

        // Shots within a burst are spaced idleFrames apart; the first shot of a burst is not held
        // back.
        if (this.shotCount != 0 && elapsed < idleFrames) {
            return -1;
        }

        // Phase is reset here, before lastTick is taken, so the next elapsed count starts from
        // zero.
        if (this.state == 7) {
            this.state = 1;
            this.phase = 0;
        }

        this.lastTick = this.phase;
        this.shotCount++;

        switch (attackA) {
            case 0:
                int dualShot;
                if (attackF <= 1) {
                    int angle = attackD;
                    int vx = (attackC * GameWorld.sinScaled(angle)) >> 8;
                    int vy = (attackC * GameWorld.cosScaled(angle)) >> 8;
                    vy += offsetY;

                    // Only shooter kind 1 with power-up 9 fires several shots. Value 1 fires two
                    // shots 5 pixels either side (1280 is 5 << 8), value 2 fires three shots 7
                    // pixels apart, and any other value fires nothing.
                    if (shooterKind == 1 && GameWorld.hasPowerup(9)) {
                        if ((dualShot = GameWorld.getPowerupValue(9)) == 1) {
                            int spreadX = 1280;
                            GameWorld.addProjectile(shooterKind, shooterId, px - spreadX, py, vx, vy);
                            GameWorld.addProjectile(shooterKind, shooterId, px + spreadX, py, vx, vy);
                        } else if (dualShot == 2) {
                            int spreadX = 1792;
                            GameWorld.addProjectile(shooterKind, shooterId, px - spreadX, py, vx, vy);
                            GameWorld.addProjectile(shooterKind, shooterId, px, py, vx, vy);
                            GameWorld.addProjectile(shooterKind, shooterId, px + spreadX, py, vx, vy);
                        }
                    } else {
                        GameWorld.addProjectile(shooterKind, shooterId, px, py, vx, vy);
                    }
                } else {
                    // Spreads attackF shots evenly from attackD to attackE: from 0 to 60 with 4
                    // shots the step is 20, giving 0, 20, 40 and 60. Integer division can leave
                    // the last angle short of attackE. attackF is at least 2 here, so the divisor
                    // is never zero.
                    int sweepCount = ((int)attackE - (int)attackD) / (int)(attackF - 1);
                    int currentAngle = attackD;
                    for (int shot = 0; shot < attackF; shot++) {
                        int vx = (attackC * GameWorld.sinScaled(currentAngle)) >> 8;
                        int vy = (attackC * GameWorld.cosScaled(currentAngle)) + offsetY;
                        vy >>= 8;
                        vy += offsetY;

                        GameWorld.addProjectile(shooterKind, shooterId, px, py, vx, vy);
                        currentAngle += sweepCount;
                    }
                }
                break;
            case 1:
                int playerDx = GameWorld.player.posX - px;
                int playerDy = GameWorld.player.posY - py;
                int aimDist = GameWorld.approximateDistance(playerDx, playerDy);
                // A player exactly at the muzzle would otherwise cause a division by zero.
                if (aimDist == 0) {
                    aimDist = 1;
                }
                // Speed attackC is moved from pixels to sub-pixels and scaled by the direction
                // over the distance: speed 2 with dx 300 at distance 500 gives vx 307.
                int vx = (attackC << 8) * playerDx / aimDist;
                int vy = (attackC << 8) * playerDy / aimDist;
                GameWorld.addProjectile(shooterKind, shooterId, px, py, vx, vy);
                break;
        }

        return idleFrames - elapsed;
    }

    /** Cuts the value down to 20% while {@link #enabled} is set. */
    private static int scaleForDifficulty(int value, boolean rising) {
        // For example, 256 becomes 256 - 204 = 52.
        return enabled ? value + (-1 * (value * 80 / 100)) : value;
    }

    /**
     * Moves one frame along a quadratic Bezier curve whose control points are
     * in shorts[3..8]; shorts[9] is the length of the curve in frames and
     * shorts[0] the frames left.
     */
    private void followCurve() {
        short span = shorts[9];
        short time = this.shorts[0];

        // Frames already travelled along the curve.
        int t = span - time;
        int invSpan = span * span;

        // Weights of the three control points in the step from t to t + 1.
        int dinThis = (t << 1) - (span << 1) + 1;
        int dinNext = (span - (t << 1) - 1) << 1;
        int dinPrev = (t << 1) + 1;

        int x = (shorts[3] * dinThis + shorts[5] * dinNext + shorts[7] * dinPrev) << 8;
        // The pixel control points were shifted to sub-pixels before this division, so the
        // fraction of a pixel per frame is kept. The result is this frame's step, not a position.
        x = x / invSpan;

        int y = (shorts[4] * dinThis + shorts[6] * dinNext + shorts[8] * dinPrev) << 8;
        y = y / invSpan;


        // Direction frames follow the curve only in states 1 and 7.
        if (state == 1 || state == 7) {
            updateDirection(x, y);
        }

        posX += x;
        posY += y;
    }

    /**
     * Picks {@link #baseFrame} (one of 13 direction frames) and {@link #facing}
     * from a movement step, for types that use direction frames.
     */
    private void updateDirection(int dx, int dy) {
        // Only types with bit 0 of attributes[9] set use direction frames.
        GameObject obj = GameWorld.getEntityType(attributes[4] & 0xFF);
        if ((obj.attributes[9] & 1) == 0) {
            return;
        }

        this.baseFrame = 0;
        if (dy < 0) {
            this.baseFrame = 12;
        }

        if (dy == 0) {
            this.baseFrame = 6;
        }

        // With dy zero, angleScaled stays 0 and no branch below matches, so a purely sideways step
        // keeps frame 6. With dx zero the frame is 0 going down or 12 going up.
        if (dx == 0) {
            return;
        }

        int angleScaled = 0;

        if (dy != 0) {
            angleScaled = (dx << 8) / dy;
        }

        // The ratio is mirrored for leftward steps so both sides share one table, and facing
        // records the flip. After this the sign follows dy: positive values give frames 0 to 6
        // when moving down, negative values give 7 to 12 when moving up.
        this.facing = 0;
        if (dx < 0) {
            angleScaled = -angleScaled;
            this.facing = 1;
        }

        // angleScaled is 256 times dx over dy, so larger values mean flatter steps: dx 2 and dy 1
        // give 512 and frame 5.
        if (angleScaled > 1944 || angleScaled < -1944) {
            this.baseFrame = 6;
        } else if (angleScaled > 618) {
            this.baseFrame = 5;
        } else if (angleScaled > 333) {
            this.baseFrame = 4;
        } else if (angleScaled > 196) {
            this.baseFrame = 3;
        } else if (angleScaled > 106) {
            this.baseFrame = 2;
        } else if (angleScaled > 34) {
            this.baseFrame = 1;
        } else if (angleScaled > 0) {
            this.baseFrame = 0;
        } else if (angleScaled < -618) {
            this.baseFrame = 7;
        } else if (angleScaled < -333) {
            this.baseFrame = 8;
        } else if (angleScaled < -196) {
            this.baseFrame = 9;
        } else if (angleScaled < -106) {
            this.baseFrame = 10;
        } else if (angleScaled < -34) {
            this.baseFrame = 11;
        } else if (angleScaled < 0) {
            this.baseFrame = 12;
        }
    }

    /**
     * Spawns a kind-104 object at (originX, originY) that remembers this
     * object's position and has this object as its owner.
     */
    private void apply(int originX, int originY, int vx, int vy,
                                      int kind, int angle, int velocity) {
        GameObject bullet = new GameObject(104);
        bullet.posX = originX;
        bullet.posY = originY;
        bullet.ints[0] = this.posX;
        bullet.ints[1] = this.posY;
        bullet.shorts[1] = (short)vx;
        bullet.shorts[2] = (short)vy;
        bullet.shorts[0] = (short)angle;
        bullet.shorts[5] = 0;
        bullet.attributes[0] = (byte)kind;
        bullet.state = 1;
        bullet.owner = this;
        GameWorld.addEntity(bullet);
    }

    /**
     * Spawns a pickup of type {@code dropKindByte} at the given position.
     * Type 24 is only dropped on every third call.
     */
    private static void process(int anchorX, int anchorY, int dropKindByte) {
        if (dropKindByte == 0) {
            return;
        }
        // killStreak advances only for type 24, so that type drops on the third, sixth and later
        // such calls.
        if (dropKindByte == 24) {
            GameWorld.killStreak++;
            if (GameWorld.killStreak % 3 != 0) return;
        }

        GameObject spawned = new GameObject(10);

        spawned.attributes[0] = (byte)dropKindByte;
        spawned.shorts[0] = (short)(GameWorld.currentSegment.phase + 1);
        spawned.posX = anchorX;
        spawned.posY = anchorY;
        spawned.state = 1;

        // Types with attribute 6 set to -1 take their animation from the type.
        GameObject dropType = GameWorld.getEntityType(dropKindByte);
        byte playOnce = dropType.attributes[6];
        if (playOnce == -1) {
            byte frame5 = dropType.attributes[7];
            spawned.animFrame = dropType.animFrame;
            spawned.setLevel(frame5);
        }

        GameWorld.addEntity(spawned);
        GameWorld.addPowerup(spawned);
    }

    /**
     * Counts this object off its kind-6 owner's group. When the last member is
     * done, awards the combo bonus and spawns the group's drop.
     */
    private void tryFire() {
        if (owner == null) return;
        if (owner.kind != 6) return;

        // attributes[3] counts the members still to finish; only the last one goes on to the bonus
        // and drop.
        if (owner.attributes[3] > 1) {
            owner.attributes[3]--;
            return;
        }

        // Groups under a kind-31 object, or with attributes[2] at -1, give no bonus or drop, and
        // their count is not cleared.
        if (owner.owner != null && owner.owner.kind == 31) return;
        if (owner.attributes[2] == -1) return;

        if (++pendingCount2 > 0) {
            GameWorld.applyBonus(pendingCount2);

            GameObject effect = new GameObject(103);
            GameWorld.addEntity(effect);
            effect.animFrame = 12;
            effect.setLevel(0xE);
            effect.attributes[0] = (byte) pendingCount2;
            effect.state = 1;
            effect.posX = this.posX;
            effect.posY = this.posY;
        }

        owner.attributes[3] = 0;

        // The group's own drop is given only while the player's shorts[0] and shorts[1] differ.
        // Otherwise groups with more than two members drop type 24.
        if (owner.attributes[4] != 0 && GameWorld.player.shorts[0] != GameWorld.player.shorts[1]) {
            process(posX, posY, owner.attributes[4] & 0xFF);
        } else if (owner.children.length > 2) {
            process(posX, posY, 24);
        }
    }

    private static int[] deltaTable = {30, -30, 68, -68};
    private static int lastSpread = 0;

    /**
     * Places the given object below this one at a random horizontal offset,
     * never the same offset twice in a row, and adds it when on screen.
     */
    private void link(GameObject parent) {
        int random;
        // Rerolls until the pick differs from the previous one. This needs at least two entries in
        // deltaTable, or the loop never ends.
        for (random = GameWorld.nextRandom(deltaTable.length);
             random == lastSpread;
             random = GameWorld.nextRandom(deltaTable.length)) {
        }
        lastSpread = random;

        parent.posX = this.posX + (deltaTable[random] << 8);
        parent.posY = this.posY + (20 << 8);
        parent.shorts[1] = 0x100;
        // An object placed off either side of the screen is never added to the world.
        if ((parent.posX >> 8) > 0 && (parent.posX >> 8) < SCREEN_WIDTH) {
            GameWorld.addEntity(parent);
        }
    }

    /**
     * Follows the movement pattern chosen by attributes[7], reading the next
     * step from the pattern object when the current one ends. While moving,
     * spawns kind-36 and kind-40 objects at even intervals.
     */
    private void updateBehavior() {
        int patternId = 0;
        if (this.attributes[7] == 0) {
            patternId = this.attributes[9] & 0xFF;
        } else if (this.attributes[7] == 3) {
            patternId = this.attributes[11] & 0xFF;
        } else if (this.attributes[7] == 2) {
            patternId = this.attributes[10] & 0xFF;
        }

        if (this.shorts[0] > 0) {
            if (this.attributes[7] == 0 && this.state != 7) {
                // Spreads attributes[5] spawns over the segment: a 60-frame segment with 3 spawns
                // one whenever the frames left are a multiple of 20. attributes[5] must not exceed
                // shorts[9], or the divisor is zero.
                if (this.attributes[5] != 0 && this.shorts[0] % (this.shorts[9] / this.attributes[5]) == 0) {
                    GameObject bullet = new GameObject(36);
                    bullet.shorts[2] = 0x400;
                    link(bullet);
                }
                if (this.attributes[6] != 0 && this.shorts[0] % (this.shorts[9] / this.attributes[6]) == 0) {
                    GameObject bullet = new GameObject(40);
                    bullet.shorts[3] = 0x64;
                    bullet.shorts[4] = 0x64;
                    bullet.shorts[2] = 0x78;
                    link(bullet);
                }
            }

            this.shorts[0]--;
            if (this.shorts[2] == 1) {
                followCurve();
            } else if (this.shorts[2] == 0) {
                // The segment moves the object by shorts[3], shorts[4] pixels over shorts[9]
                // frames: 100 pixels over 50 frames is 512 sub-pixels a frame.
                int stepX = (this.shorts[3] << 8) / this.shorts[9];
                int stepY = (this.shorts[4] << 8) / this.shorts[9];
                this.posX += stepX;
                this.posY += stepY;
            }
        } else {
            GameObject script = GameWorld.getPathType(patternId);
            // Only kind-11 pattern objects are followed; any other kind leaves the object
            // standing.
            if (script.kind != 11) {
                return;
            }

            short[] ptrn = script.shorts;
            int patternListInd = this.shorts[1];
            // A -1 entry ends the pattern. Modes 0 and 3 start over from the position in
            // shorts[14] and shorts[15].
            if (ptrn[patternListInd] == -1) {
                if (this.attributes[7] == 0 || this.attributes[7] == 3) {
                    this.shorts[1] = 0;
                    this.shorts[0] = 0;
                    this.phase = 0;
                    this.posX = this.shorts[14] << 8;
                    this.posY = this.shorts[15] << 8;
                    return;
                }
                if (this.attributes[7] == 2) {
                    GameWorld.removeEntity(this.children[0]);
                    this.children[0] = null;
                    this.shorts[1] = 0;
                    this.shorts[0] = 0;
                    this.phase = 0;
                    // Mode 2 ends by removing its first child, switching to mode 3 and activating
                    // every remaining child that is not kind 2.
                    this.attributes[7] = 3;
                    GameWorld.saveLevelState();
                    for (int i = 0; i < this.children.length; i++) {
                        GameObject child = this.children[i];
                        if (child == null) {
                            continue;
                        }
                        if (child.kind != 2) {
                            child.state = 1;
                        }
                    }
                }
            }

            // A segment record is 0, frames, dx, dy for a straight line, or 1, frames, then two
            // control point offsets from where the segment starts.
            this.shorts[2] = ptrn[patternListInd++];
            switch (this.shorts[2]) {
                case 0:
                    this.shorts[0] = ptrn[patternListInd++];
                    this.shorts[3] = ptrn[patternListInd++];
                    this.shorts[4] = ptrn[patternListInd++];
                    this.shorts[9] = this.shorts[0];
                    break;
                case 1:
                    this.shorts[0] = ptrn[patternListInd++];
                    short curvePosX = ptrn[patternListInd++];
                    short curvePosY = ptrn[patternListInd++];
                    short curvePosX2 = ptrn[patternListInd++];
                    short curvePosY2 = ptrn[patternListInd++];
                    this.shorts[3] = (short)(this.posX >> 8);
                    this.shorts[4] = (short)(this.posY >> 8);
                    this.shorts[5] = (short)(this.shorts[3] + curvePosX);
                    this.shorts[6] = (short)(this.shorts[4] + curvePosY);
                    this.shorts[7] = (short)(this.shorts[3] + curvePosX2);
                    this.shorts[8] = (short)(this.shorts[4] + curvePosY2);
                    this.shorts[9] = this.shorts[0];
                    // The first curve step is taken in the same frame the segment is read.
                    this.shorts[0]--;
                    followCurve();
                    break;
            }

            this.shorts[1] = (short)patternListInd;
        }
    }

    /**
     * Moves the object by its movement mode: -1 homes in on the player, 0
     * falls down the screen, 1 flies straight at where the player was, any
     * other mode runs a script. Sets state 3 once the object has left the
     * screen.
     */
    private void updateMovement() {
        int patternByte4 = -1;
        // Masking turns any other value into 0 to 255, so -1 comes only from attributes[7] itself;
        // the owner values read below are never -1.
        if (this.attributes[7] != -1) {
            patternByte4 = this.attributes[7] & 0xFF;
        }
        if (patternByte4 == 0 && this.owner != null) {
            if (this.owner.kind == 6) {
                patternByte4 = this.owner.attributes[5] & 0xFF;
            } else if (this.owner.owner != null) {
                patternByte4 = this.owner.owner.attributes[5] & 0xFF;
            }
        }

        if (patternByte4 != 0) {
            if (patternByte4 == -1) {
                GameObject entity = this;
                int spinUpVelX = entity.shorts[3];
                int spinUpVelY = entity.shorts[4];
                // For the first 16 frames the object keeps its starting velocity from shorts[3]
                // and shorts[4]. The steered velocity is not stored back, so it is worked out
                // again each frame.
                if (entity.phase > 15) {
                    int dx = GameWorld.player.posX - entity.posX;
                    int dy = GameWorld.player.posY - entity.posY;
                    int distance = GameWorld.approximateDistance(dx, dy);
                    if (distance == 0) distance = 1;

                    short accel = entity.shorts[5];
                    short mass = entity.shorts[9];
                    short thrust = entity.shorts[6];
                    short q = entity.shorts[7];
                    // Within 80 pixels (20 << 10 sub-pixels) the pull toward the player is
                    // dropped, leaving only the sideways term.
                    if (distance <= 20 << 10) accel = 0;

                    int qY = dy + (q << 8);
                    int qX = dx + (q << 8);
                    int hm = (accel * qX) / distance;
                    int hn = (accel * qY) / distance;
                    // This term is (qX, qY) turned a quarter turn and scaled by mass over thrust,
                    // so shorts[6] must not be zero.
                    int vm = (mass * qY) / thrust;
                    int vn = -(mass * qX) / thrust;
                    spinUpVelX = vm + hm;
                    spinUpVelY = vn + hn;
                }

                entity.posX += spinUpVelX;
                entity.posY += spinUpVelY;

                // Direction frames are updated only on even frames.
                if ((entity.phase & 1) == 0) {
                    entity.updateDirection(spinUpVelX, spinUpVelY);
                }
                return;
            }
            if (patternByte4 == 1) {
                // The velocity is aimed once, at where the player is on that frame. A speed in
                // shorts[16] that rounds both terms to zero makes it aim again each frame.
                if (shorts[3] == 0 && shorts[4] == 0) {
                    int dirX = GameWorld.player.posX - posX;
                    int dirY = GameWorld.player.posY - posY;
                    int normLen = GameWorld.approximateDistance(dirX, dirY);
                    if (normLen == 0) normLen = 1;
                    shorts[3] = (short)((shorts[16] * dirX) / normLen);
                    shorts[4] = (short)((shorts[16] * dirY) / normLen);
                    updateDirection(dirX, dirY);
                } else {
                    posX += shorts[3];
                    posY += shorts[4];
                    boolean inBounds = posX > 0 && posX < (SCREEN_WIDTH << 8)
                            && posY > 0 && posY < (SCREEN_HEIGHT << 8);
                    // shorts[9] records that the object has been on screen; it is only marked as
                    // gone once it leaves after having entered.
                    if (shorts[9] == 0 && inBounds) {
                        shorts[9] = 1;
                    }
                    if (inBounds || shorts[9] != 1) {
                        return;
                    }
                }
            } else {
                runScript(patternByte4, false);
                return;
            }
        } else {
            if ((this.attributes[4] & 0xFF) == 0x92 || (this.attributes[4] & 0xFF) == 0xE6)
                posY += scaleForDifficulty(this.shorts[16], true);
            else
                posY += this.shorts[16];

            if (posY >> 8 <= SCREEN_HEIGHT) {
                return;
            }
            // A falling object leaving the bottom resets the combo unless attributes[4] is 2.
            if ((this.attributes[4] & 0xFF) != 2) {
                pendingCount2 = 0;
            }
        }

        state = 3;
    }

}
