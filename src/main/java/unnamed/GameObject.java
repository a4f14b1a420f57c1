/*
 * Implements every game and menu object in one class whose integer kind picks its behaviour. The
 * constructor sizes the attributes, shorts and ints arrays for that kind, load fills them from a
 * level or screen stream, update runs one frame of logic, draw renders it, hit applies damage and
 * handleKey handles menu actions. Objects reach each other through owner, children and target: a
 * group drives its members, a beam, magnet or capture works on its target, and a menu item reads
 * its screen through owner. Most game positions are 8.8 fixed point, while the menu kinds keep
 * plain pixels. phase counts frames, rising at the end of update, and most state changes reset it
 * so that the next stage is timed from zero. Much of the logic reads and writes static GameEngine
 * state and a few statics here, such as the knock-back, the combo counter and the dialog text,
 * which every instance shares.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;

import com.ea.sdk.SDKMIDlet;

/**
 * Implementing GameListener gives the class SCREEN_WIDTH, SCREEN_HEIGHT, BAR_MARK and HUD_X.
 * placeBelow and updateMovement use SCREEN_WIDTH and SCREEN_HEIGHT without a qualifier through
 * this interface, and the rest of the code names them through GameListener.
 */
public final class GameObject implements GameListener {

    /**
     * Selects the behaviour in the constructor, load, update, draw, hit and handleKey. It is set
     * in the constructor, but loading a kind 7 builds each part as kind 2 and then overwrites the
     * part's kind with a byte from the stream, so a part keeps kind-2 arrays whatever kind it ends
     * up with.
     */
    int kind;
    /**
     * Identifier read from the stream for type records (kinds 4, 7, 9 and 14) and path records
     * (kind 11). For the player's gun record, id becomes the shot type that the ship fires each
     * frame.
     */
    int id;
    /**
     * Low three bits are the sprite transform passed to drawAnimation and drawFrame. Bit 0x20
     * marks a finished animation and bit 0x800 holds the last step, as advanceFrame uses them.
     * updateDirection assigns 0 or 1 outright, which clears both of those bits.
     */
    int facing;
    /**
     * Positions are 8.8 fixed point for most kinds, so >> 8 gives pixels and << 8 converts a pixel
     * count. Menu kinds 46, 47, 49, 50 and 51, and type records of kind 7, keep plain pixel
     * values. Parts loaded under a kind-41 boss, and kind 43 emitters, hold pixel offsets from
     * their owner instead.
     */
    int posX;
    int posY;
    /**
     * Multi-use integer. The constructor and loaders set small constants 1, 2 or 3 on several
     * kinds. updateSlide uses it as a horizontal slide offset, with -1 meaning arrived. On the
     * screen definition object it holds the running best total that kind 46 code 8 prints as ten
     * digits.
     */
    int blinkTimer;
    // state = 1 while active, 2 while the death animation plays, 3 when gone, 5 while thrown
    // (knocked away by a killing hit, or converted by the capture beam).
    int state;
    /**
     * Frame counter raised by one at the end of update. Many transitions set it back to 0, so each
     * stage measures its own length from its start. fireShots compares it with lastTick, so
     * resetting phase alone leaves lastTick ahead of it; resetFiring clears both together.
     */
    int phase;

    /**
     * Byte fields whose meaning depends on kind. The constructor sizes the array for each kind, so
     * any index beyond that size throws, and kinds it leaves without an array throw on any access.
     * The bytes are signed, so the code masks with & 0xff wherever a value up to 255 is meant,
     * such as type ids in attributes[4].
     */
    byte [] attributes;
    /**
     * Short fields whose meaning depends on kind, sized in the constructor. A kind-11 path record
     * uses all 256 entries as its segment list, and kind-8 enemies use up to index 16 for health,
     * timers, velocity and curve points.
     */
    short [] shorts;
    /**
     * Extra int fields for kinds that track an owner's last position (lasers, popups) or a scroll
     * offset (kinds 24 and 32). Kind 36 keeps its locked dash direction here.
     */
    int [] ints;
    /**
     * Parent link. It is the group (kind 6) for enemies loaded inside one, the emitter for lasers
     * and beams, the screen definition for menu items, and the boss for its parts. Many update
     * cases dereference it without a null check, so those kinds must be given an owner before
     * their first update.
     */
    GameObject owner;
    /**
     * Sub-objects created in load, with the length taken from the stream's count. Kinds that never
     * load children leave it null, and several loops assume it is non-null and that every slot is
     * filled.
     */
    GameObject[] children;
    /**
     * Only cleared in the shown code, by a kind-21 effect whose owner is the player when that
     * effect's animation finishes.
     */
    GameObject follower;
    /**
     * When set, scaleForSlowMotion keeps a fifth of its input. The active kind 24 and 32 scroller
     * clears it on every frame after scaling its own step, so it lasts until the next scroller
     * update.
     */
    public static boolean slowMotion;
    /**
     * State filter passed with beamTargetKinds to findNearestEnemy when a player beam picks a
     * first target or, with powerup 6, a second one to chain to.
     */
    private static int[] beamTargetStates = {1, 6, 4, 8};
    /**
     * Only enemies in state 1 are offered to the capture beam and to a thrown enemy's search for
     * something to fly at.
     */
    private static int[] captureStates = {1};
    /**
     * Kinds a player beam may lock on to. The draw code gives targets of kind 36 and 40 a fixed
     * half width of 3 px, since their box is not taken from a type record.
     */
    private static int[] beamTargetKinds = {8, 27, 2, 31, 40};
    /**
     * The capture beam offers only kind-8 objects.
     */
    private static int[] captureKinds = {8};
    /**
     * Family ids (attributes[4] of a kind 8) passed as the last argument of findNearestEnemy and
     * findNearestTarget by the capture code, where player beams pass null instead.
     */
    private static int[] uncapturableFamilies = {35, 146, 189, 191, 36, 192, 46, 230, 32, 143};
    /**
     * Number of entries in queuedItems now in use. The pickup code checks it against 5 before
     * every append, so it never passes the array length.
     */
    public static int queuedItemCount;
    /**
     * Up to five queued pickup types, each 1, 2 or 15, appended by the kind-10 pickup code in the
     * order collected.
     */
    public static int[] queuedItems = new int[5];
    /**
     * Multi-use. Kind 21 uses it as the x offset from its owner, kind 47 as the x where its
     * children's slide-in stops, and the screen definition as a counter stepping through 0 to 3
     * during the kind-46 code-25 wipe.
     */
    int drawX;
    /**
     * Multi-use. It is kind 21's y offset from its owner, the selected row of a kind-47 list, the
     * cursor of kind-45 name and option screens, the selected level on the screen definition, and
     * the wipe x during kind-46 code 25.
     */
    int level;
    /**
     * Set while a beam or the capture code holds this object. A kind-8 enemy then skips its first
     * leave timer, and a kind-21 effect on it is not removed when the effect's animation finishes.
     */
    boolean heldByBeam = false;
    // Value of phase when this object last fired.
    int lastTick;
    // Shots fired in the current burst.
    int shotCount;
    /**
     * Sideways lean that the player's update moves one step per frame toward -14 while left is
     * held, toward 14 while right is held, and back toward 0 otherwise. With powerup 14 it snaps
     * to 0 on release or reversal. Kind 100's draw picks one of three frames from it.
     */
    static int steer = 0;
    /**
     * When false, the player ship skips both its held-fire and auto-fire paths, and ending the
     * vertical beam does not reset the player's firing a second time.
     */
    static boolean fireEnabled = true;
    /**
     * When false, the player's kind-19 beam drops its target each frame and its draw shows
     * nothing; enemy beams ignore it.
     */
    static boolean showBeams = true;
    // Knock-back shared by all objects. pushX and pushY are added to the player's motion, and
    // pushFrames counts frames since the last contact.
    private static int pushFrames;
    private static int pushX;
    static int pushY;
    /**
     * Spare kind-19 beams created when the player loads with attributes[9] set. They are not added
     * to the entity list; the ship's own update and draw drive them, and only while powerup 11 is
     * held.
     */
    static GameObject cannonLeft;
    static GameObject cannonRight;
    // Combo counter for finished groups; reset when an object leaves the screen.
    static int comboCount;
    /**
     * Horizontal offsets in pixels, picked at random by placeBelow for objects dropped under a
     * kind-41 boss: two near the middle and two farther out.
     */
    private static int[] spreadOffsets = {30, -30, 68, -68};
    /**
     * Index picked by the previous placeBelow call, which the next pick must differ from. Its
     * first value is 0, so the very first pick is never index 0.
     */
    private static int lastSpread;
    // The beam's progress on a 0 to 256 scale; 256 means the beam has reached its target.
    private int beamProgress = 0;
    /**
     * Position of the beam tip across the target's width once the beam is fully extended, as a
     * fraction over 256 that the draw code scales by the target's width.
     */
    private int sweep = 0;
    /**
     * Signed amount added to sweep each frame of a hold. The code negates it when sweep leaves the
     * open range 0 to 255, so the tip bounces between the target's edges.
     */
    private int sweepStep;
    /**
     * Object that a beam, magnet or capture points at. On a thrown enemy it is the object the
     * enemy flies at, and on a beam's target it is the second enemy for a chained beam under
     * powerup 6.
     */
    GameObject target;
    /**
     * Holds the kind byte read for each child while kinds 45 and 47 load their children; it has no
     * meaning after load.
     */
    private int childKind;
    /**
     * Cached line layout of the active dialog's text. Setting it to null when a dialog starts
     * makes the next draw wrap the new text once and reuse that layout afterwards.
     */
    static short[] textLines = null;
    /**
     * Text buffer that the dialog draw loads into and passes back to loadText, so the same buffer
     * can be reused from frame to frame.
     */
    static TextBuffer messageText = null;
    /**
     * The kind-30 dialog now showing, or null once it has run out.
     */
    static GameObject activeDialog = null;
    private static int baseValue = 0; // Running offset for values read by top-level objects
    private static int altOffset = 0; // Running offset for values read by owned objects
    /**
     * Index into GameEngine.spriteSheets that startAnimation, advanceFrame and draw2 all read, so
     * it must name a loaded sheet before any of them runs. Death code switches it to 1 before
     * restarting the animation.
     */
    int sheetIndex;
    /**
     * Sequence within the sheet now playing, set only by startAnimation.
     */
    private int animation;
    /**
     * Step within the sequence for animated objects. Enemies with direction frames overwrite it
     * with the frame chosen by updateDirection, and family 191 stores its lean frame here during
     * draw.
     */
    private int baseFrame;
    /**
     * Frames left on the current step. A value of 0 means the object has no running animation, and
     * both advanceFrame and isFrameDone treat that as finished. Family 191 reuses it as a draw
     * counter for its lean.
     */
    private int frameCounter;

    // Allocates the per-kind state arrays and updates the world's object counters.
    GameObject(final int type) {
        this.kind = type;
        // Most kinds start in state 0, which several updates treat as waiting. The switch below
        // raises a few kinds straight to state 1.
        state = 0;
        // Kinds that never set a sheet index keep this sentinel, which cannot be mistaken for any
        // of the small indices assigned below.
        sheetIndex = Integer.MIN_VALUE;
        // The sizes chosen here bound every index used for that kind in load, update, draw and
        // hit. Raising an index elsewhere needs a larger array here first.
        switch(type) {
            case 1:
                attributes = new byte[1];
                shorts = new short[8];
                break;
            case 2:
                attributes = new byte[5];
                state = 1;
                break;
            case 3:
                attributes = new byte[10];
                shorts = new short[3];
                sheetIndex = 0;
                break;
            case 4:
                attributes = new byte[14];
                shorts = new short[3];
                sheetIndex = 2;
                break;
            case 6:
                attributes = new byte[7];
                shorts = new short[4];
                break;
            case 7:
                attributes = new byte[14];
                shorts = new short[1];
                break;
            case 8:
                attributes = new byte[13];
                shorts = new short[17];
                sheetIndex = 1;
                break;
            case 9:
                attributes = new byte[12];
                shorts = new short[3];
                break;
            case 10:
                attributes = new byte[1];
                shorts = new short[1];
                break;
            case 11:
                shorts = new short[256];
                break;
            case 14:
                attributes = new byte[8];
                shorts = new short[1];
                break;
            case 19:
                sheetIndex = 2;
                break;
            case 22:
                sheetIndex = 2;
                break;
            case 23:
                attributes = new byte[3];
                shorts = new short[2];
                break;
            case 24:
                shorts = new short[2];
                ints = new int[1];
                blinkTimer = 1;
                break;
            case 25:
                attributes = new byte[2];
                break;
            case 37:
                attributes = new byte[2];
                break;
            case 27:
                attributes = new byte[8];
                shorts = new short[1];
                break;
            case 30:
                attributes = new byte[2];
                shorts = new short[3];
                blinkTimer = 3;
                break;
            case 31:
                attributes = new byte[13];
                shorts = new short[2];
                // A kind 31 builds its own kind-6 group and registers it with the engine from
                // inside this constructor, so the group is in the entity list before the kind 31
                // is.
                owner = new GameObject(6);
                owner.owner = this;
                // Kind 6 gets a 7-byte attributes array, so index 1 is in range. The back link above
                // lets each side of the pair reach the other.
                owner.attributes[1] = 1;
                GameEngine.addEntity(owner);
                break;
            case 32:
                shorts = new short[2];
                ints = new int[1];
                blinkTimer = 1;
                break;
            case 33:
                shorts = new short[2];
                attributes = new byte[1];
                // This writes to the player rather than to this object, so GameEngine.player must
                // already be set when a kind 33 is built. The player's posY becomes
                // SCREEN_HEIGHT << 6 = 20480, which is 80 px.
                GameEngine.player.posY = GameListener.SCREEN_HEIGHT << 6;
                sheetIndex = 2;
                state = 1;
                break;
            case 36:
                ints = new int[2];
                shorts = new short[3];
                attributes = new byte[1];
                // A kind 36 starts with 30 hit points in shorts[0], which hit subtracts from.
                // shorts[2] is its dash speed in 1/256 px per frame; load replaces both shorts[1]
                // and shorts[2] from the stream.
                shorts[0] = 30;
                shorts[2] = 512;
                sheetIndex = 2;
                state = 1;
                // startAnimation reads spriteSheets[sheetIndex], so sheetIndex is assigned before
                // it here, and likewise for kind 41 below.
                startAnimation(0);
                break;
            case 38:
                attributes = new byte[1];
                break;
            case 40:
                shorts = new short[7];
                // A mine starts with 30 hit points in shorts[0]; its fall speed, arming radius and
                // laser timings fill shorts[1] to shorts[4] from load or from placeBelow.
                shorts[0] = 30;
                sheetIndex = 13;
                state = 1;
                break;
            case 41:
                attributes = new byte[12];
                shorts = new short[16];
                sheetIndex = 8;
                startAnimation(0);
                state = 1;
                break;
            case 43:
                shorts = new short[6];
                break;
            case 45:
                attributes = new byte[3];
                shorts = new short[2];
                break;
            case 46:
                attributes = new byte[6];
                shorts = new short[1];
                break;
            case 47:
                attributes = new byte[5];
                shorts = new short[5];
                break;
            case 48:
                attributes = new byte[1];
                shorts = new short[1];
                break;
            case 49:
                // Kind 49 gets an empty array instead of null. Null checks on attributes pass, but
                // any indexed access throws.
                attributes = new byte[0];
                shorts = new short[2];
                break;
            case 50:
                attributes = new byte[4];
                shorts = new short[4];
                break;
            case 51:
                attributes = new byte[3];
                shorts = new short[3];
                break;
            case 100:
                attributes = new byte[1];
                // This also needs GameEngine.player to exist first, or the link is left null.
                owner = GameEngine.player;
                // Addition binds tighter than the shift, so this is (SCREEN_HEIGHT + 10) << 8: posY
                // starts parked 10 px below the screen, where its draw parks it.
                posY = GameListener.SCREEN_HEIGHT + 10 << 8;
                sheetIndex = 0;
                break;
            case 103:
                attributes = new byte[1];
                blinkTimer = 3;
                break;
            case 104:
                sheetIndex = 2;
                attributes = new byte[1];
                shorts = new short[6];
                ints = new int[2];
                break;
            case 105:
                shorts = new short[2];
                break;
            case 106:
                shorts = new short[3];
                ints = new int[2];
                blinkTimer = 3;
                phase = 0;
                break;
            // Unlisted kinds, like several listed ones, leave attributes, shorts and ints null.
            default:
                break;
        }
        // For a kind 8, attributes[4] is still 0 here because load has not run yet, so every enemy
        // counts as special and active at this point. Family checks in isActive only matter for
        // counts taken after load.
        if (isActive()) {
            GameEngine.activeCount++;
        }
        // Kinds 27 and 31 return after raising their own counter, and kinds 36 and 40 share one
        // counter.
        if (kind == 27) {
            GameEngine.kind27Count++;
            return;
        }
        if (kind == 31) {
            GameEngine.kind31Count++;
            return;
        }
        if (kind == 36 || kind == 40) {
            GameEngine.kind36Or40Count++;
        }
    }

    /**
     * Per-frame update; the behaviour depends on {@link #kind}.
     */
    final void update() {
        // One case per kind. Cases end with break so that phase++ at the bottom runs; only the
        // dash hit in kind 36 and the end of a kind-105 wave return before it.
        switch (this.kind) {
            case 3:
                {
                    // Player ship
                    if (state != 1 && state != 4) {
                        // State 2 plays the death animation once. When it finishes the ship moves
                        // to state 3, one life is counted as lost and the engine handles the
                        // death. Other inactive states do nothing here.
                        if (state == 2) {
                            advanceFrame();
                            if (isFrameDone()) {
                                state = 3;
                                GameEngine.livesLost++;
                                phase = 0;
                                GameEngine.handlePlayerDeath();
                            }
                        }
                        break;
                    }
                    advanceFrame();
                    // The two HUD bars tick only while the ship is alive, so they freeze during
                    // the death sequence.
                    GameEngine.topBar.tick();
                    GameEngine.bottomBar.tick();
                    // Regeneration adds regenAmount every regenInterval frames, capped at the
                    // maximum in shorts[1]. regenInterval is a modulus here, so it must be nonzero
                    // whenever regenEnabled is true.
                    if (GameEngine.regenEnabled && phase % GameEngine.regenInterval == 0) {
                        shorts[0] += GameEngine.regenAmount;
                        if (shorts[0] > shorts[1]) {
                            shorts[0] = shorts[1];
                        }
                    }
                    // Health at or below 0 starts the death sequence on sheet 1. The rest of this
                    // frame still runs, including movement and firing.
                    if (shorts[0] <= 0) {
                        state = 2;
                        sheetIndex = 1;
                        startAnimation(0);
                    }
                    // State 4 goes back to 1 once its animation has finished.
                    if (state == 4 && isFrameDone()) {
                        state = 1;
                    }
                    // vx and vy are in 1/256 px, built from the speed bytes read at load.
                    int vx = 0;
                    int vy = 0;
                    // Horizontal speed per frame, taken from attributes[5], scaled for slow motion
                    // and moved into 1/256-pixel units.
                    int speedX = scaleForSlowMotion(attributes[5], true) << 8;
                    // Powerup 14 makes a reversal snap steer to 0 and, further down, applies the
                    // position change twice.
                    boolean fastMove = GameEngine.hasPowerup(14);
                    // The first key test moves in negative x and takes priority over the second,
                    // so holding both moves only that way.
                    if (Input.isKeyDown(2052)) {
                        vx = -speedX;
                        if (fastMove && steer > 0) {
                            steer = 0;
                        }
                        if (steer >= -13) {
                            steer--;
                        }
                    } else if (Input.isKeyDown(8200)) {
                        vx = speedX;
                        if (fastMove && steer < 0) {
                            steer = 0;
                        }
                        if (steer <= 13) {
                            steer++;
                        }
                    } else {
                        if (steer > 0) {
                            steer--;
                        }
                        if (steer < 0) {
                            steer++;
                        }
                        if (fastMove) {
                            steer = 0;
                        }
                    }
                    if (!GameEngine.upHeld && !GameEngine.downHeld && GameEngine.throttle != 0) {
                        // Steps the throttle one unit toward zero on each frame that neither up nor
                        // down is held. throttle / -|throttle| is -1 for positive values and +1
                        // for negative ones, so 5 becomes 4 and -5 becomes -4. The != 0 test keeps
                        // the divisor nonzero.
                        GameEngine.throttle += GameEngine.throttle / -Math.abs(GameEngine.throttle);
                    }
                    int speedY = scaleForSlowMotion(attributes[6], true) << 8;
                    // Both vertical tests can pass on one frame, and then their speeds cancel.
                    // Each frame held also moves throttle one step; past 10 it drops to 9, and
                    // past -10 it rises to -9, so a held key keeps it between 9 and 10 in size.
                    if (Input.isKeyDown(513)) {
                        vy = -speedY;
                        // While either flag is true, the throttle decay above is skipped.
                        GameEngine.upHeld = true;
                        if (++GameEngine.throttle > 10) {
                            GameEngine.throttle = 9;
                        }
                    }
                    if (Input.isKeyDown(32770)) {
                        vy += speedY;
                        GameEngine.downHeld = true;
                        if (--GameEngine.throttle < -10) {
                            GameEngine.throttle = -9;
                        }
                    }
                    // Throttle bands choose baseSpeed: above 8 level 2, from 4 to 8 level 1, from
                    // 0 to 3 level 0. The second chain handles negatives: below -8 level 4, from
                    // -8 to -4 level 3. It also leaves 0 at level 0 and does not touch positive
                    // values.
                    if (GameEngine.throttle > 8) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[2];
                    } else if (GameEngine.throttle > 3) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[1];
                    } else if (GameEngine.throttle >= 0) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[0];
                    }
                    if (GameEngine.throttle < -8) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[4];
                    } else if (GameEngine.throttle < -3) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[3];
                    } else if (GameEngine.throttle <= 0) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[0];
                    }
                    // Knock-back decays and blocks input while it lasts
                    pushX = (pushX << 2) / 5;
                    pushY = (pushY << 2) / 5;
                    // Each frame keeps 4/5 of the push, so 1500 becomes 1200, then 960. A new
                    // contact zeroes pushFrames, and eleven frames later the push is cut to 0
                    // outright. While any push remains, key input is ignored.
                    if (++pushFrames > 10) {
                        pushX = 0;
                        pushY = 0;
                        pushFrames = 0;
                    } else if (pushX != 0 || pushY != 0) {
                        vx = 0;
                        vy = 0;
                    }
                    // With fastMove the same step is added a second time, so input and push both
                    // travel twice as far.
                    posX += vx + pushX;
                    posY += vy + pushY;
                    if (fastMove) {
                        posX += vx + pushX;
                        posY += vy + pushY;
                    }
                    // Clamps the ship to stay 20 px from the left, right and bottom edges and 50
                    // px from the top; 5120 is 20 << 8 and 12800 is 50 << 8.
                    if (posX >> 8 < 20) {
                        posX = 5120;
                    }
                    if (posX >> 8 > GameListener.SCREEN_WIDTH - 20) {
                        posX = GameListener.SCREEN_WIDTH - 20 << 8;
                    }
                    if (posY >> 8 < 50) {
                        posY = 12800;
                    }
                    if (posY >> 8 > GameListener.SCREEN_HEIGHT - 20) {
                        posY = GameListener.SCREEN_HEIGHT - 20 << 8;
                    }
                    // The ship does not fire while the vertical beam is active.
                    if (!GameEngine.verticalBeamActive) {
                        int shotType = GameEngine.playerGun.id;
                        // Powerup 4 changes the shot type to 15 and the shooter kind to 5, and
                        // both are tested every frame.
                        if (GameEngine.hasPowerup(4)) {
                            shotType = 15;
                        }
                        int shooterKind = 1;
                        if (GameEngine.hasPowerup(4)) {
                            shooterKind = 5;
                        }
                        // Without autoFire, shots need fireHeld; with autoFire, they need
                        // playerGun. Shots leave 33 px above the ship, since 8448 is 33 << 8.
                        if (!GameEngine.autoFire && GameEngine.fireHeld && fireEnabled) {
                            fireShots(shooterKind, shotType, posX, posY - 8448, 0);
                        } else if (GameEngine.autoFire && GameEngine.playerGun != null && fireEnabled) {
                            fireShots(shooterKind, shotType, posX, posY - 8448, 0);
                        }
                        // Under powerup 11, value 1 updates only the left spare beam and leaves
                        // the case there, while value 2 updates both.
                        if (GameEngine.hasPowerup(11)) {
                            int value = GameEngine.getPowerupValue(11);
                            if (value == 1) {
                                cannonLeft.update();
                                break;
                            }
                            if (value == 2) {
                                cannonLeft.update();
                                cannonRight.update();
                            }
                        }
                    }
                    break;
                }
            case 6:
                // Formation: assign which members follow the player
                if (this.attributes[1] == 1) {
                    // Mode 1 alternates attributes[0] between 0 and 1 over the live members in
                    // order, so the first, third and later live members get 0. Case 8 lets only
                    // members with 0 fire.
                    int pairIdx = 0;
                    for (int t = 0; t < children.length; t++) {
                        if (children[t] != null && children[t].state == 1) {
                            children[t].attributes[0] = (byte) (pairIdx & 1);
                            pairIdx++;
                        }
                    }
                    break;
                }
                // Mode 2 sets every member to 1 and then clears attributes[0] on live members
                // outward from the middle, middle first, then alternately left and right. At most
                // attributes[2] + 1 members are cleared. With five members and attributes[2] of 1,
                // members 2 and 1 may fire.
                if (this.attributes[1] == 2) {
                    int clearsLeft = this.attributes[2];
                    int anchor = children.length >> 1;
                    for (int t = 0; t < children.length; t++) {
                        // Unlike mode 1, this loop needs every child to be non-null.
                        children[t].attributes[0] = 1;
                    }
                    if (children[anchor].state == 1) {
                        children[anchor].attributes[0] = 0;
                        if (--clearsLeft < 0) {
                            break;
                        }
                    }
                    for (int s = 1; s <= anchor; s++) {
                        if (children[anchor - s].state == 1) {
                            children[anchor - s].attributes[0] = 0;
                            if (--clearsLeft < 0) {
                                break;
                            }
                        }
                        if (anchor + s < children.length && children[anchor + s].state == 1) {
                            children[anchor + s].attributes[0] = 0;
                            if (--clearsLeft < 0) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 8:
                {
                    // Enemy
                    GameObject self = this;
                    // family is the entity type id in attributes[4], read unsigned; it selects the
                    // type record for collision, damage and death rules.
                    int family = this.attributes[4] & 0xff;
                    // Contact with the player is tested in states 1, 4, 6 and 8. Family 2 deals
                    // its type's attributes[8] scaled by 256, and every other family deals
                    // contactDamage.
                    if (self.state == 6 || self.state == 1 || self.state == 4 || self.state == 8) {
                        GameObject type = GameEngine.getEntityType(family);
                        if (GameEngine.collidesWithPlayer(self.posX, self.posY, type)) {
                            if (family == 2) {
                                GameEngine.damagePlayer(GameEngine.getEntityType(family).attributes[8] << 8);
                            } else {
                                GameEngine.damagePlayer(GameEngine.contactDamage);
                            }
                            if (family == 2) {
                                GameEngine.incrementTimeObjective();
                            }
                            // The enemy takes the player's attributes[7] as contact damage, and
                            // the push below is applied whether or not that kills it.
                            self.hit(GameEngine.player.attributes[7], false);
                            // The push points from the enemy toward the player with length 1500 in
                            // 1/256 px, about 6 px. If approximateDistance returns 500 for ddx 300
                            // and ddy 400, pushX is 900 and pushY 1200. The distance is forced to
                            // at least 1 so an exact overlap does not divide by zero.
                            int ddx = GameEngine.player.posX - self.posX;
                            int ddy = GameEngine.player.posY - self.posY;
                            int ddist;
                            if ((ddist = GameEngine.approximateDistance(ddx, ddy)) == 0) {
                                ddist = 1;
                            }
                            pushX = ddx * 1500 / ddist;
                            pushY = ddy * 1500 / ddist;
                            pushFrames = 0;
                        }
                    }
                    // State 2 is the death stage.
                    if (self.state == 2) {
                        // Family 32 keeps moving while its death frames play and is removed only
                        // when updateMovement sets state 3 off screen.
                        if (family == 32) {
                            if (!self.isFrameDone()) {
                                self.advanceFrame();
                            }
                            self.updateMovement();
                            break;
                        }
                        // The && chain groups first, and phase > 40 is or-ed onto it. Families 35,
                        // 46, 146 and 192 get the 40-frame explosion burst
                        // below. Once phase passes 40 they fall through to the plain death
                        // animation like every other enemy.
                        if (family != 35 && family != 46 && family != 146 && self.kind != 18 && self.kind != 41
                                && family != 192 || self.phase > 40) {
                            // Family 2 advances its animation twice per frame and runs its
                            // movement script while the animation is still running and
                            // attributes[7] is nonzero.
                            if (family == 2) {
                                self.advanceFrame();
                                if (!self.isFrameDone() && self.attributes[7] != 0) {
                                    self.runScript(self.attributes[7] & 0xff, false);
                                }
                            }
                            self.advanceFrame();
                            // When the death animation finishes the enemy is gone and drops the
                            // pickup type in its attributes[6]; spawnDrop ignores type 0.
                            if (self.isFrameDone()) {
                                self.state = 3;
                                spawnDrop(self.posX, self.posY, self.attributes[6] & 0xff);
                            }
                            break;
                        }
                        // Burst of explosions over the sprite's bounds
                        int frame = GameEngine.spriteSheets[self.sheetIndex].frameAt(self.animation, self.baseFrame);
                        GameEngine.spriteSheets[self.sheetIndex].computeBounds(frame, 0, 0, 0);
                        int height = SpriteSheet.bounds[3] - SpriteSheet.bounds[1] << 8;
                        int width = SpriteSheet.bounds[2] - SpriteSheet.bounds[0] << 8;
                        int orgX = self.posX - width / 2;
                        int orgY = self.posY - height / 2;
                        // At phase 40 the enemy switches to sheet 1, animation 0, and bursts in
                        // the three centre-column cells. After that phase exceeds 40, and the
                        // plain death branch above takes over.
                        if (self.phase == 40) {
                            self.sheetIndex = 1;
                            self.startAnimation(0);
                            placeInSlot(orgX, orgY, width, height, 4);
                            placeInSlot(orgX, orgY, width, height, 5);
                            placeInSlot(orgX, orgY, width, height, 6);
                            break;
                        }
                        // Every fourth frame three consecutive cells burst, starting two cells
                        // past phase / 4 modulo 9. At phase 8 that is cells 4, 5 and 6, and at
                        // phase 28 it is cells 0, 1 and 2.
                        if (self.phase % 4 == 0) {
                            int cell = self.phase / 4 % 9;
                            cell += 2;
                            placeInSlot(orgX, orgY, width, height, cell % 9);
                            cell++;
                            placeInSlot(orgX, orgY, width, height, cell % 9);
                            cell++;
                            placeInSlot(orgX, orgY, width, height, cell % 9);
                        }
                        break;
                    }
                    // States other than 1, 4 and 7 are handled here: 5 is a thrown enemy, 6 is
                    // held by capture and 8 is a timed stop.
                    if (self.state != 1 && self.state != 4 && self.state != 7) {
                        if (self.state == 5) {
                            // Converted enemy flying at its target
                            if (self.posX < GameEngine.player.posX) {
                                self.facing = 1;
                            }
                            self.advanceFrame();
                            // shorts[3] and shorts[4] hold the throw velocity set by takeDamage or
                            // by the capture code.
                            self.posX += self.shorts[3];
                            self.posY += self.shorts[4];
                            // While on screen, a thrown enemy damages the player on contact and
                            // hits any other enemy in state 1 or 7 that it touches, ending itself.
                            // Leaving the screen ends it too.
                            if (self.posY >> 8 <= GameListener.SCREEN_HEIGHT && self.posX >> 8 <= GameListener.SCREEN_WIDTH
                                    && self.posY >> 8 >= 0 && self.posX >> 8 >= 0) {
                                GameObject type = GameEngine.getEntityType(family);
                                if (GameEngine.collidesWithPlayer(self.posX, self.posY, type)) {
                                    GameEngine.damagePlayer(GameEngine.contactDamage);
                                    self.takeDamage(100, false);
                                }
                                // currentSegment.shorts[7] is the number of filled entries in
                                // currentSegment.children that this loop scans.
                                for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                                    GameObject other = GameEngine.currentSegment.children[t];
                                    if (other.kind == 8 && other != self
                                            && (other.state == 1 || other.state == 7)) {
                                        GameObject otherType = GameEngine.getEntityType(other.attributes[4] & 0xff);
                                        if (GameEngine.entitiesCollide(self.posX >> 8, self.posY >> 8, type,
                                                other.posX >> 8, other.posY >> 8, otherType)) {
                                            GameEngine.incrementShotObjective();
                                            other.takeDamage(GameEngine.throwDamage, false);
                                            self.takeDamage(100, false);
                                            // State 3 is set after takeDamage, so the thrown enemy
                                            // ends here whatever state takeDamage left it in.
                                            self.state = 3;
                                        }
                                    }
                                }
                                break;
                            }
                            self.state = 3;
                            break;
                        }
                        // State 6, held by capture. Families not listed sink one pixel per frame
                        // until they are below the screen.
                        if (self.state == 6) {
                            if (family != 46 && family != 143 && family != 35 && family != 32 && family != 146) {
                                self.posY += 256;
                                if (self.posY >> 8 > GameListener.SCREEN_HEIGHT) {
                                    self.state = 3;
                                }
                                break;
                            }
                            // Families 46, 143, 35, 32 and 146 return to state 1 after 80 frames
                            // with firing reset. Family 146 also sinks by twice shorts[16], scaled
                            // for slow motion.
                            if (self.phase > 80) {
                                self.state = 1;
                                self.resetFiring();
                            }
                            if (family == 146) {
                                self.posY += scaleForSlowMotion(self.shorts[16] << 1, true);
                                if (self.posY >> 8 > GameListener.SCREEN_HEIGHT) {
                                    self.state = 3;
                                }
                            }
                            break;
                        }
                        if (self.state == 8) {
                            // The stop length is shorts[11], or the group's shorts[3] when that is
                            // 0. When phase passes it the enemy returns to state 1.
                            short timer = self.shorts[11];
                            if (timer == 0 && self.owner != null && self.owner.kind == 6) {
                                timer = self.owner.shorts[3];
                            }
                            if (self.phase <= timer) {
                                // The entry animation plays first; the family-191 firing below
                                // starts only once it has finished.
                                if (!self.isFrameDone()) {
                                    self.advanceFrame();
                                    break;
                                }
                                if (family == 191) {
                                    int shotType = self.attributes[2] & 0xff;
                                    // A shotType of 0 falls back to the formation owner's
                                    // attributes[0].
                                    if (shotType == 0 && self.owner != null && self.owner.kind == 6) {
                                        shotType = self.owner.attributes[0];
                                    }
                                    if (shotType != 0) {
                                        // Animation sequence 2 starts when fireShots returns the length
                                        // of sheet 10's sequence 2.
                                        if (self.fireShots(2, shotType, self.posX, self.posY, 0)
                                                == GameEngine.spriteSheets[10].sequenceDuration(2)) {
                                            self.startAnimation(2);
                                        }
                                        break;
                                    }
                                    // Setting shorts[13] to -1 makes this spawnLaser call run once per
                                    // stay in state 8. The call reaches from the enemy to the
                                    // bottom edge and lasts for the frames left in that stay.
                                    if (self.shorts[13] != -1) {
                                        self.spawnLaser(self.posX, self.posY, 1, GameListener.SCREEN_HEIGHT - (self.posY >> 8), 10,
                                                timer - self.phase, 0);
                                        self.shorts[13] = -1;
                                    }
                                }
                                break;
                            }
                            self.state = 1;
                        }
                        break;
                    }
                    self.updateMovement();
                    if (self.attributes[11] == -1 && self.attributes[12] != -1) {
                        self.advanceFrame();
                    }
                    // An enemy shoots only when its attributes[0] is 0 and it is strictly inside
                    // the screen. Family 191 fires only during its state-8 stop above.
                    if (family != 191 && self.attributes[0] == 0 && self.posX >> 8 > 0
                            && self.posX >> 8 < GameListener.SCREEN_WIDTH && self.posY >> 8 > 0
                            && self.posY >> 8 < GameListener.SCREEN_HEIGHT) {
                        int shotType = self.attributes[2] & 0xff;
                        if (shotType == 0 && self.owner != null && self.owner.kind == 6) {
                            shotType = self.owner.attributes[0];
                        }
                        // shorts[13] is a fire delay measured against phase. When it runs out it
                        // is set to 0, so delayLeft stays at or below zero and fireShots is called
                        // on every later frame.
                        int delayLeft = self.shorts[13] - self.phase;
                        if (delayLeft <= 0) {
                            self.shorts[13] = 0;
                            int res = self.fireShots(2, shotType, self.posX, self.posY, 0);
                            if (family == 32) {
                                // Family 32 shows sequence 3 when fireShots reports that many
                                // frames until the next shot, and goes back to still frame 11 when
                                // fireShots returns 0 or less.
                                if (res == GameEngine.spriteSheets[5].sequenceDuration(3)) {
                                    self.attributes[11] = -1;
                                    self.attributes[12] = 3;
                                    self.startAnimation(3);
                                }
                                if (res <= 0) {
                                    self.attributes[11] = 11;
                                    self.attributes[12] = -1;
                                }
                            }
                        }
                        // Family 32 starts sequence 2 when the frames left on its fire delay equal
                        // that sequence's length, so the sequence length in frames matches the
                        // delay still to run.
                        if (family == 32 && delayLeft == GameEngine.spriteSheets[5].sequenceDuration(2)) {
                            self.attributes[11] = -1;
                            self.attributes[12] = 2;
                            self.startAnimation(2);
                        }
                    }
                    // Types with attributes[13] set give the enemy two leave timers that send it
                    // to state 7.
                    GameObject type = GameEngine.getEntityType(self.attributes[4] & 0xff);
                    if (type.attributes[13] != 0) {
                        short timeLimit = 0;
                        if (self.shorts[14] == -1) {
                            timeLimit = -1;
                        } else if (self.shorts[14] == 0) {
                            if (self.owner != null && self.owner.kind == 6) {
                                timeLimit = self.owner.shorts[1];
                            }
                        } else {
                            timeLimit = self.shorts[14];
                        }
                        // heldByBeam marks an enemy held by a beam, and such an enemy never takes this
                        // first switch to state 7. In shorts[14], -1 means the first limit has
                        // passed and 0 means use the formation owner's shorts[1]. Any other value
                        // is the limit itself.
                        if (self.phase > timeLimit && self.shorts[14] >= 0 && !self.heldByBeam) {
                            self.shorts[14] = -1;
                            self.phase = 0;
                            self.state = 7;
                        }
                        short edgeLimit = 0;
                        if (self.shorts[15] == 0) {
                            if (self.owner != null && self.owner.kind == 6) {
                                edgeLimit = self.owner.shorts[2];
                            }
                        } else {
                            edgeLimit = self.shorts[15];
                        }
                        // This second timer has no heldByBeam check. After the first switch, an enemy
                        // back in state 1 leaves again once phase exceeds shorts[15], or the
                        // formation's shorts[2] when shorts[15] is 0.
                        if (self.state == 1 && self.phase > edgeLimit && self.shorts[14] == -1) {
                            self.phase = 0;
                            self.state = 7;
                        }
                    }
                    break;
                }
            case 10:
                {
                    // Falling power-up
                    GameObject type = GameEngine.getEntityType(this.attributes[0] & 0xff);
                    // A waiting pickup appears once the segment's phase reaches shorts[0]. If the
                    // type's shorts[0] is not -1, spawnEntityAt is called with a point 20 px below
                    // it (5120 is 20 << 8).
                    if (state == 0 && GameEngine.currentSegment.phase >= shorts[0]) {
                        if (type.shorts[0] != -1) {
                            GameEngine.spawnEntityAt(type.shorts[0], posX, this.posY + 5120, this);
                        }
                        byte item = type.attributes[5];
                        // If the item levels up and is already at value 2, the pickup is removed
                        // at once, though it is still passed to addPowerup below.
                        if (GameEngine.levelsUp(item) && GameEngine.hasPowerup(item)
                                && GameEngine.getPowerupValue(item) == 2) {
                            state = 3;
                            GameEngine.removeEntity(this);
                        } else {
                            state = 1;
                        }
                        GameEngine.addPowerup(this);
                    }
                    if (state == 1) {
                        advanceFrame();
                        // Falls by twice the type's attributes[8] in 1/256 px each frame and is
                        // removed once it reaches the bottom edge.
                        int speed = (type.attributes[8] & 0xff) << 1;
                        this.posY += speed;
                        if (this.posY >> 8 >= GameListener.SCREEN_HEIGHT) {
                            state = 3;
                            GameEngine.removeEntity(this);
                            GameEngine.removePowerup(this);
                            break;
                        }
                        GameObject player = GameEngine.player;
                        if (GameEngine.entitiesCollide(posX >> 8, this.posY >> 8, type, player.posX >> 8,
                                player.posY >> 8, player)) {
                            if (GameEngine.soundOn) {
                                // A tone that cannot be played is ignored.
                                try {
                                    Manager.playTone(80, 400, 60);
                                } catch (Exception e) {}
                            }
                            // pickupType is the shared type record, so the counters changed below belong
                            // to the type, not to this pickup.
                            GameObject pickupType = GameEngine.getEntityType(attributes[0] & 0xff);
                            short amount = pickupType.shorts[1];
                            GameEngine.checkPickupPair(pickupType.attributes[5]);
                            switch (pickupType.attributes[5]) {
                                case 0:
                                    // amount is scaled by 256 before being added, and health is
                                    // capped at shorts[1].
                                    player.shorts[0] += amount << 8;
                                    if (player.shorts[0] > player.shorts[1]) {
                                        player.shorts[0] = player.shorts[1];
                                    }
                                    break;
                                case 1:
                                    // queuedItems holds at most five queued items; further pickups of
                                    // these types are dropped.
                                    if (queuedItemCount < 5) {
                                        queuedItems[queuedItemCount++] = 1;
                                    }
                                    break;
                                case 2:
                                    if (queuedItemCount < 5) {
                                        queuedItems[queuedItemCount++] = 2;
                                    }
                                    if (GameEngine.levelIndex == 0) {
                                        GameEngine.useItem();
                                    }
                                    break;
                                // Types 9 and 11: picking one up while the timer in shorts[2] is
                                // still running raises the level in attributes[11] up to 2, and
                                // otherwise the level restarts at 1. The timer is set back to
                                // amount either way.
                                case 9:
                                case 11:
                                    if (pickupType.shorts[2] > 0) {
                                        if (pickupType.attributes[11] < 2) {
                                            pickupType.attributes[11]++;
                                        }
                                    } else {
                                        pickupType.attributes[11] = 1;
                                    }
                                    pickupType.shorts[2] = amount;
                                    break;
                                case 13:
                                    // Score pickups add amount to the score and spawn a popup at
                                    // the player.
                                    GameEngine.score += amount;
                                    GameEngine.spawnPopup(-2, player.posX, player.posY, -512, 40);
                                    break;
                                case 15:
                                    if (queuedItemCount < 5) {
                                        queuedItems[queuedItemCount++] = 15;
                                    }
                                    break;
                                default:
                                    // Other types extend the timer by amount.
                                    pickupType.shorts[2] += amount;
                                    break;
                            }
                            // Any collected pickup leaves both the entity list and the powerup
                            // list.
                            state = 3;
                            GameEngine.removeEntity(this);
                            GameEngine.removePowerup(this);
                        }
                    }
                    break;
                }
            case 12:
                // Plays its animation once and then removes itself.
                advanceFrame();
                if (isFrameDone()) {
                    GameEngine.removeEntity(this);
                }
                break;
            case 15:
                // Rides on its owner while the owner is thrown (state 5) and removes itself as
                // soon as the owner is in any other state.
                if (owner.state == 5) {
                    advanceFrame();
                    posX = owner.posX;
                    this.posY = owner.posY;
                    break;
                }
                GameEngine.removeEntity(this);
                break;
            case 16:
                // Snap to owner position while owner is alive; self-remove otherwise
                if (owner.state != 5 && owner.state != 6) {
                    GameEngine.removeEntity(this);
                    break;
                }
                advanceFrame();
                posX = owner.posX;
                this.posY = owner.posY;
                break;
            case 19:
                {
                    // Beam that locks on to a target
                    // playerBeam is true when the beam belongs to the player ship (kind 3).
                    boolean playerBeam = owner.kind == 3;
                    // The beam works only while its owner is alive and neither held nor thrown.
                    // Otherwise an enemy's beam removes itself, while a player beam just idles
                    // until its owner recovers.
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0 && owner.state != 6
                            && owner.state != 5) {
                        // Nothing happens to either beam while the vertical beam is active.
                        if (!GameEngine.verticalBeamActive) {
                            if (playerBeam) {
                                if (!showBeams) {
                                    state = 0;
                                    target = null;
                                    break;
                                }
                                if (state != 0 && target == null) {
                                    state = 0;
                                }
                                // Ranges and timings come from the type record named by the
                                // owner's attributes[9]: [5] long range, [4] short range, [6]
                                // sideways tolerance, [3] sweep speed, [2] ramp speed, [1] damage
                                // and [0] charge time.
                                GameObject config = GameEngine.getEntityType(owner.attributes[9] & 0xff);
                                int longRange = config.attributes[5] & 0xff;
                                int shortRange = config.attributes[4] & 0xff;
                                switch (state) {
                                    case 0:
                                        // State 0 searches. A nearest target beyond short range
                                        // and more than attributes[6] px sideways from the player
                                        // is replaced by the nearest one within short range, which
                                        // may be none.
                                        target = GameEngine.findNearestEnemy(GameEngine.player, longRange, beamTargetKinds, beamTargetStates, null);
                                        if (target != null) {
                                            int tx = owner.posX - target.posX >> 8;
                                            int ty = owner.posY - target.posY >> 8;
                                            int dist2 = tx * tx + ty * ty;
                                            if (dist2 > shortRange * shortRange
                                                    && Math.abs(target.posX - GameEngine.player.posX >> 8) > config.attributes[6]) {
                                                target = GameEngine.findNearestEnemy(GameEngine.player, shortRange, beamTargetKinds, beamTargetStates, null);
                                            }
                                        }
                                        if (target != null) {
                                            // sweep starts at 128 and bounces between 0 and 255 by
                                            // sweepStep. The sign of sweepStep comes from
                                            // the low bit of a random value.
                                            sweep = 128;
                                            sweepStep = config.attributes[3];
                                            if ((GameEngine.nextRandom(100) & 1) == 0) {
                                                sweepStep = -sweepStep;
                                            }
                                            phase = 0;
                                            beamProgress = 0;
                                            // heldByBeam keeps the target out of the first state-7 exit
                                            // in case 8.
                                            target.heldByBeam = true;
                                            state = 1;
                                        }
                                        break;
                                    case 1:
                                        {
                                            // State 1 extends the beam while the target stays on
                                            // screen and within long range. Otherwise the lock is
                                            // dropped and the search starts again next frame.
                                            int tx = owner.posX - target.posX >> 8;
                                            int ty = owner.posY - target.posY >> 8;
                                            if (target.posX >> 8 <= GameListener.SCREEN_WIDTH && target.posX >> 8 >= 0
                                                    && target.posY >> 8 <= GameListener.SCREEN_HEIGHT
                                                    && target.posY >> 8 >= 0 && tx * tx + ty * ty <= longRange * longRange) {
                                                // beamProgress ramps up by attributes[2] per frame. Passing
                                                // 256 clamps it and starts the damage stage.
                                                beamProgress += config.attributes[2];
                                                if (beamProgress > 256) {
                                                    beamProgress = 256;
                                                    state = 2;
                                                    phase = 0;
                                                }
                                                break;
                                            }
                                            target.heldByBeam = false;
                                            target = null;
                                            state = 0;
                                            break;
                                        }
                                    case 2:
                                        {
                                            // State 2 holds the target for chargeTime frames,
                                            // hitting it with 0 damage each frame and with the
                                            // real damage on the last one. The hold breaks if the
                                            // target leaves range or the screen or starts dying.
                                            byte chargeTime = config.attributes[0];
                                            int tx = owner.posX - target.posX >> 8;
                                            int ty = owner.posY - target.posY >> 8;
                                            if (target.posX >> 8 <= GameListener.SCREEN_WIDTH && target.posX >> 8 >= 0
                                                    && target.posY >> 8 <= GameListener.SCREEN_HEIGHT
                                                    && target.posY >> 8 >= 0 && tx * tx + ty * ty <= longRange * longRange
                                                    && phase <= chargeTime && target.state != 2) {
                                                // Powerup 6 chains the beam to one more enemy within
                                                // 320 of the target, and drops it again if it stops
                                                // being in state 1.
                                                if (target.target == null && GameEngine.hasPowerup(6)) {
                                                    target.target = GameEngine.findNearestEnemy(target, 320, beamTargetKinds, beamTargetStates, null);
                                                }
                                                if (GameEngine.hasPowerup(6) && target.target != null
                                                        && target.target.state != 1) {
                                                    target.target = null;
                                                }
                                                // A zero hit routes to takeDamage for a kind 8. That
                                                // does not count as a kill, but it turns a leaving
                                                // enemy (state 7) back to state 1 on every frame of
                                                // the hold.
                                                target.hit(0, true);
                                                if (phase == chargeTime) {
                                                    if (GameEngine.hasPowerup(6) && target.target != null) {
                                                        target.target.hit(config.attributes[1], true);
                                                    }
                                                    // A destroying hit ends the lock through state 3. If
                                                    // the target survives, the next frame fails phase <=
                                                    // chargeTime and also moves to state 3.
                                                    if (target.hit(config.attributes[1], true)) {
                                                        phase = 0;
                                                        state = 3;
                                                        break;
                                                    }
                                                }
                                                sweep += sweepStep;
                                                if (sweep < 255 && sweep > 0) {
                                                    break;
                                                }
                                                sweepStep = -sweepStep;
                                                break;
                                            }
                                            phase = 0;
                                            state = 3;
                                            break;
                                        }
                                    case 3:
                                        // State 3 waits 5 frames before releasing the target and
                                        // searching again.
                                        if (phase >= 5) {
                                            target.heldByBeam = false;
                                            target = null;
                                            state = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Enemy-owned beams aim only at the player, using the type record
                            // named by the owner's attributes[5].
                            GameObject config = GameEngine.getEntityType(owner.attributes[5] & 0xff);
                            int range = config.attributes[5] & 0xff;
                            GameObject previousTarget = target;
                            target = GameEngine.player;
                            int tx = owner.posX - target.posX >> 8;
                            int ty = owner.posY - target.posY >> 8;
                            // The player is targeted while alive and within range, but a fresh
                            // lock waits until phase reaches config.shorts[0].
                            if (target.state != 2 && tx * tx + ty * ty <= range * range) {
                                if (previousTarget == null && phase < config.shorts[0]) {
                                    target = null;
                                }
                            } else {
                                target = null;
                            }
                            // targetChanged is true when a lock is gained or lost; only a gain
                            // restarts the sweep and ramp below.
                            boolean targetChanged = previousTarget != target;
                            if (target != null) {
                                int dx = owner.posX - target.posX >> 8;
                                int dy = owner.posY - target.posY >> 8;
                                if (target.posX >> 8 <= GameListener.SCREEN_WIDTH && target.posX >> 8 >= 0
                                        && target.posY >> 8 <= GameListener.SCREEN_HEIGHT && target.posY >> 8 >= 0
                                        && dx * dx + dy * dy <= range * range) {
                                    if (targetChanged) {
                                        sweep = 0;
                                        sweepStep = config.attributes[3];
                                        phase = 0;
                                        beamProgress = 0;
                                        target.heldByBeam = true;
                                    }
                                    beamProgress += config.attributes[2];
                                    if (beamProgress > 256) {
                                        beamProgress = 256;
                                    } else {
                                        // phase is held at 0 until beamProgress saturates, so the damage
                                        // interval counts only from full strength.
                                        phase = 0;
                                    }
                                    byte interval = config.attributes[0];
                                    if (beamProgress == 256) {
                                        // At full strength damagePlayer(0) runs every frame. The
                                        // real damage, attributes[1] scaled by 256, lands on a
                                        // frame where phase is a multiple of interval, so interval
                                        // must be nonzero.
                                        GameEngine.damagePlayer(0);
                                        if (phase % interval == 0) {
                                            GameEngine.damagePlayer(config.attributes[1] << 8);
                                            GameEngine.showDamage(config.attributes[1] << 8);
                                            // After each damaging tick the target is dropped and
                                            // phase is reset. On the next frame previousTarget is
                                            // null, so the lock waits again until phase reaches
                                            // config.shorts[0], and targetChanged then restarts
                                            // beamProgress from 0. config.shorts[0] is therefore the
                                            // pause between shots.
                                            phase = 0;
                                            target = null;
                                        }
                                        sweep += sweepStep;
                                        if (sweep >= 255 || sweep <= 0) {
                                            sweepStep = -sweepStep;
                                        }
                                    }
                                    advanceFrame();
                                    break;
                                }
                                // The player left the screen or range this frame, so the lock is
                                // released.
                                target.heldByBeam = false;
                                target = null;
                                break;
                            }
                            // With no lock this frame the ramp restarts from 0.
                            beamProgress = 0;
                        }
                        break;
                    }
                    if (!playerBeam) {
                        GameEngine.removeEntity(this);
                    }
                    break;
                }
            case 21:
                // An owned effect follows its owner at offset (drawX, level) and is removed as
                // soon as the owner dies.
                if (owner != null) {
                    if (owner.state == 2 || owner.state == 3) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    posX = owner.posX + drawX;
                    this.posY = owner.posY + level;
                }
                advanceFrame();
                if (isFrameDone()) {
                    // When the animation ends, the effect is removed unless the owner is held by a beam.
                    // The player's follower link is cleared either way.
                    if (owner == null || !owner.heldByBeam) {
                        GameEngine.removeEntity(this);
                    }
                    if (owner == GameEngine.player) {
                        GameEngine.player.follower = null;
                    }
                }
                break;
            case 22:
                {
                    // Magnet: pulls the nearest power-up towards the owner
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0) {
                        // The owner's shorts[2] is the pull radius in pixels. The search starts
                        // with its square as the best distance, so only the nearest candidate
                        // strictly inside the radius is chosen.
                        short radius = owner.shorts[2];
                        if (target == null) {
                            GameObject player = GameEngine.player;
                            int r2sq = radius * radius;
                            GameObject bestGo = null;
                            for (int t = 0; t < GameEngine.powerupCount; t++) {
                                GameObject c = GameEngine.powerups[t];
                                if (c.state == 1) {
                                    byte type = GameEngine.getEntityType(c.attributes[0] & 0xff).attributes[5];
                                    // Candidates are only types 0, 1, 2 and 13 that are at least
                                    // 10 px from the top and bottom edges.
                                    if ((type == 0 || type == 1 || type == 2 || type == 13) && c.posY >> 8 >= 10
                                            && c.posY >> 8 <= GameListener.SCREEN_HEIGHT - 10) {
                                        int dx = player.posX - c.posX >> 8;
                                        int dy = player.posY - c.posY >> 8;
                                        int dist = dx * dx + dy * dy;
                                        if (r2sq == -1 || dist < r2sq) {
                                            r2sq = dist;
                                            bestGo = c;
                                        }
                                    }
                                }
                            }
                            target = bestGo;
                            // The frame that chooses a target moves nothing; pulling starts on the
                            // next frame.
                            break;
                        }
                        if (target.state == 3) {
                            target = null;
                            break;
                        }
                        int dx = owner.posX - target.posX;
                        int dy = owner.posY - target.posY;
                        int dist = GameEngine.approximateDistance(dx, dy);
                        int divisor = dist == 0 ? 1 : dist;
                        // Each frame the pickup moves 1536 in 1/256 px, which is 6 px, toward the
                        // owner, split between axes by the offset over the distance.
                        int stepX = dx * 1536 / divisor;
                        int stepY = dy * 1536 / divisor;
                        target.posX += stepX;
                        target.posY += stepY;
                    }
                    break;
                }
            case 24:
            case 32:
                if (state == 1) {
                    // ints[0] is a scroll offset in 1/256 px. It grows until it exceeds shorts[1]
                    // + SCREEN_HEIGHT px, and then the object ends.
                    int scrollStep = scaleForSlowMotion(shorts[0] << 1, true);
                    slowMotion = false;
                    if (ints[0] >> 8 <= shorts[1] + GameListener.SCREEN_HEIGHT) {
                        ints[0] += scrollStep;
                    } else {
                        state = 3;
                    }
                    // The release scan also runs on the frame that state becomes 3.
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject launch = GameEngine.currentSegment.children[t];
                        // Waiting enemies flagged by bit 1 (0x02) of attributes[3] are released once posY
                        // passes -ints[0] + 2560 (10 px). On release posY is shifted by that same
                        // amount and phase restarts.
                        if (launch.kind == 8 && launch.state == 0 && (launch.attributes[3] & 2) != 0) {
                            int offset = -ints[0];
                            if (launch.posY > offset + 2560) {
                                launch.posY -= offset + 2560;
                                launch.state = 1;
                                launch.phase = 0;
                            }
                        }
                    }
                }
                break;
            case 27:
                {
                    // A turret waits in state 0 until it is 10 px into the screen, then calls
                    // fireShots every frame until it falls below the bottom.
                    if (state == 0) {
                        if (posY >> 8 >= 10) {
                            state = 1;
                        }
                        break;
                    }
                    if (state == 1) {
                        short offsetY = 0;
                        // When owned by a kind-24 object, that object's shorts[0] is passed to
                        // fireShots.
                        if (owner != null && owner.kind == 24) {
                            offsetY = owner.shorts[0];
                        }
                        // attributes[7] is the shot type; fireShots itself decides on which frames
                        // a shot actually leaves.
                        int framesToShot = fireShots(2, attributes[7] & 0xff, posX, posY, offsetY);
                        byte fireSequence = attributes[6];
                        // The animation steps until fireShots's result reaches the step count of
                        // sequence attributes[6], which is then shown.
                        if (framesToShot < GameEngine.spriteSheets[sheetIndex].stepCount(fireSequence)) {
                            advanceFrame();
                        } else {
                            startAnimation(fireSequence);
                        }
                        if (posY >> 8 > GameListener.SCREEN_HEIGHT) {
                            state = 3;
                        }
                    }
                    break;
                }
            case 30:
                // The end test runs before activation, so the frame that activates the object
                // never ends it. While active it is the shared activeDialog, and the static textLines
                // and messageText are cleared for it.
                if (state == 1 && phase > shorts[2]) {
                    activeDialog = null;
                    state = 3;
                }
                if (state == 0 && GameEngine.currentSegment.phase > shorts[0]) {
                    state = 1;
                    phase = 0;
                    textLines = null;
                    messageText = null;
                    activeDialog = this;
                }
                break;
            case 35:
                // Screen-wide blast
                if (phase <= 10) {
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject other = GameEngine.currentSegment.children[t];
                        if (other.isActive() && other.posX > 0 && other.posX < GameListener.SCREEN_WIDTH << 8
                                && other.posY > 0 && other.posY < GameListener.SCREEN_HEIGHT << 8) {
                            other.hit(100, false);
                        }
                    }
                    GameEngine.flashScreen();
                }
                if (phase > 100) {
                    GameEngine.player.state = 1;
                    GameEngine.removeEntity(this);
                }
                break;
            case 36:
                if (state != 0) {
                    // Falls at twice shorts[1], scaled for slow motion. State 6 follows the scroll
                    // speed instead, and state 4 dashes.
                    int fallSpeed = scaleForSlowMotion(shorts[1] << 1, true);
                    if (state != 4 && state != 6) {
                        this.posY += fallSpeed;
                    }
                    if (state == 6) {
                        this.posY += GameEngine.baseSpeed;
                    }
                    advanceFrame();
                    // Reaching the bottom or either side removes it.
                    if (this.posY >> 8 < GameListener.SCREEN_HEIGHT && posX >> 8 < GameListener.SCREEN_WIDTH && posX >> 8 > 0) {
                        if (state == 1) {
                            if (this.posY >> 8 >= 0) {
                                // Within 73 px of the player it locks its offset to the player and
                                // dashes (state 4). Within 95 px, attributes[0] gets the distance
                                // beyond 73, which draw uses as a blink period; at 80 px that is
                                // 7, and otherwise it is 0.
                                if (GameEngine.isPointInCircle(GameEngine.player.posX >> 8, GameEngine.player.posY >> 8,
                                        posX >> 8, this.posY >> 8, 73)) {
                                    ints[0] = GameEngine.player.posX - posX;
                                    ints[1] = GameEngine.player.posY - this.posY;
                                    state = 4;
                                    break;
                                }
                                if (GameEngine.isPointInCircle(GameEngine.player.posX >> 8, GameEngine.player.posY >> 8,
                                        posX >> 8, this.posY >> 8, 95)) {
                                    int dist = GameEngine.approximateDistance(GameEngine.player.posX - posX,
                                            GameEngine.player.posY - this.posY) >> 8;
                                    this.attributes[0] = (byte) (dist - 73);
                                    break;
                                }
                                this.attributes[0] = 0;
                            }
                            break;
                        }
                        if (state == 4) {
                            // Dash along the locked direction
                            int dist;
                            // Moves shorts[2] / 256 px per frame along the direction locked when
                            // the dash began, without turning toward the player again.
                            if ((dist = GameEngine.approximateDistance(ints[0], ints[1])) == 0) {
                                dist = 1;
                            }
                            short speed = shorts[2];
                            int stepX = speed * ints[0] / dist;
                            int stepY = speed * ints[1] / dist;
                            posX += stepX;
                            this.posY += stepY;
                            // Touching the player deals 128, counts a hit and destroys it through
                            // hit. The return skips this frame's phase increment.
                            if (GameEngine.collidesWithPlayer(posX, this.posY, GameEngine.homingHitbox)) {
                                GameEngine.damagePlayer(128);
                                GameEngine.registerHit();
                                hit(100, false);
                                return;
                            }
                            boolean hitAny = false;
                            for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                                GameObject other = GameEngine.currentSegment.children[t];
                                if (other.kind == 8 && other.state != 3 && other.state != 0) {
                                    GameObject otherType = GameEngine.getEntityType(other.attributes[4] & 0xff);
                                    if (GameEngine.entitiesCollide(posX >> 8, this.posY >> 8, GameEngine.homingHitbox,
                                            other.posX >> 8, other.posY >> 8, otherType)) {
                                        other.takeDamage(100, false);
                                        hitAny = true;
                                    }
                                }
                            }
                            // Touching any enemy starts its own death animation, and state 2 then
                            // removes it once that has finished.
                            if (hitAny) {
                                state = 2;
                                sheetIndex = 1;
                                startAnimation(0);
                            }
                            break;
                        }
                        if (state == 2 && isFrameDone()) {
                            state = 3;
                            GameEngine.removeEntity(this);
                        }
                        break;
                    }
                    state = 3;
                    GameEngine.removeEntity(this);
                }
                break;
            case 39:
                {
                    // Capture beam: takes over an enemy and throws it at others
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0) {
                        short range = owner.shorts[2];
                        if (target == null) {
                            // A lock left by a plain capture is released after 40 frames without a
                            // target, letting a new capture start.
                            if (GameEngine.captureLocked && phase > 40) {
                                GameEngine.captureLocked = false;
                            }
                            if (!GameEngine.captureLocked) {
                                target = GameEngine.findNearestEnemy(GameEngine.player, range, captureKinds, captureStates, uncapturableFamilies);
                                // With captureConverts or power-up 16 the target is marked heldByBeam, so
                                // the first leave timer in case 8 skips it.
                                if (target != null && (GameEngine.captureConverts || GameEngine.hasPowerup(16))) {
                                    target.heldByBeam = true;
                                }
                                phase = 0;
                            }
                            break;
                        }
                        if (target.state != 3 && target.state != 2) {
                            // Without conversion the target is only held in state 6 for up to 10
                            // frames, and further captures are locked out.
                            if (!GameEngine.captureConverts && !GameEngine.hasPowerup(16)) {
                                if (phase > 10) {
                                    target = null;
                                    break;
                                }
                                if (target.state == 1) {
                                    target.state = 6;
                                    GameEngine.captureLocked = true;
                                }
                                break;
                            }
                            // With conversion the target is held for 10 frames, then thrown (state
                            // 5) at the nearest other enemy or, failing that, the player, and
                            // steered for up to 20 frames.
                            if (phase > 20) {
                                target = null;
                                break;
                            }
                            if (target.state == 1) {
                                target.state = 6;
                            }
                            if (target.state == 6 && phase > 10) {
                                target.state = 5;
                                GameEngine.convertEnemy(target);
                                target.leaveGroup();
                                if (target.isActive()) {
                                    GameEngine.convertedCount++;
                                }
                                if (target.isSpecialKind()) {
                                    GameEngine.onBonusConverted();
                                }
                                target.shorts[1] = 0;
                                target.shorts[0] = 0;
                                if (target.target == null) {
                                    target.target = GameEngine.findNearestTarget(target, captureKinds, captureStates, uncapturableFamilies);
                                }
                                if (target.target == null) {
                                    target.target = GameEngine.player;
                                }
                                int dx = target.posX - target.target.posX;
                                int dy = target.posY - target.target.posY;
                                int dist;
                                if ((dist = GameEngine.approximateDistance(dx, dy)) != 0) {
                                    // (dx << 12) / dist gives a velocity of length 4096 in 1/256
                                    // px, 16 px per frame. The same frame the block below
                                    // recomputes it, so in effect a thrown enemy aimed at the
                                    // player flies away from the player, and one aimed at an enemy
                                    // flies toward it.
                                    target.shorts[3] = (short) ((dx << 12) / dist);
                                    target.shorts[4] = (short) ((dy << 12) / dist);
                                    target.updateDirection(dx, dy);
                                }
                            }
                            if (target != null && target.target != null && target.state == 5) {
                                int dx = 0;
                                int dy = 0;
                                if (target != null && target.target != null && target.target == GameEngine.player) {
                                    dx = target.posX - target.target.posX;
                                    dy = target.posY - target.target.posY;
                                } else if (target != null && target.target != null) {
                                    dx = target.target.posX - target.posX;
                                    dy = target.target.posY - target.posY;
                                }
                                int dist;
                                if ((dist = GameEngine.approximateDistance(dx, dy)) != 0) {
                                    target.shorts[3] = (short) ((dx << 12) / dist);
                                    target.shorts[4] = (short) ((dy << 12) / dist);
                                }
                                // Reaching the aim hits it for 100 on every frame of contact.
                                if (GameEngine.entitiesCollide(target.posX >> 8, target.posY >> 8, target,
                                        target.target.posX >> 8, target.target.posY >> 8, target.target)) {
                                    target.target.hit(100, false);
                                }
                            }
                            break;
                        }
                        target = null;
                    }
                    break;
                }
            case 40:
                // Mine
                if (state != 0) {
                    if (state == 8 || state == 2) {
                        advanceFrame();
                    }
                    // State 6 drifts with the scroll speed; other states fall by shorts[1] per
                    // frame.
                    if (state == 6) {
                        this.posY += GameEngine.baseSpeed;
                    } else {
                        this.posY += shorts[1];
                    }
                    if (this.posY >> 8 >= GameListener.SCREEN_HEIGHT) {
                        state = 3;
                        GameEngine.removeEntity(this);
                    }
                    // Touching the player damages it, counts a hit and destroys the mine.
                    if (state != 2 && state != 3 && GameEngine.collidesWithPlayer(posX, this.posY, GameEngine.mineHitbox)) {
                        GameEngine.damagePlayer(GameEngine.contactDamage);
                        GameEngine.registerHit();
                        hit(100, false);
                        break;
                    }
                    if (state == 1) {
                        // The mine arms when the player is within shorts[2] px, playing sequence 3
                        // for 30 frames in state 8 before it starts firing.
                        if (this.posY >> 8 >= 0 && GameEngine.isPointInCircle(posX >> 8, this.posY >> 8,
                                GameEngine.player.posX >> 8, GameEngine.player.posY >> 8, shorts[2])) {
                            startAnimation(3);
                            phase = 0;
                            state = 8;
                        }
                        break;
                    }
                    if (state == 8) {
                        if (phase > 30) {
                            startAnimation(2);
                            state = 4;
                            phase = 0;
                        }
                        break;
                    }
                    // State 4 cycles: shorts[6] counts shorts[3] frames, sequence 2 plays to its
                    // end, four lasers fire lasting shorts[4] frames, and shorts[5] waits
                    // shorts[4] frames before shorts[6] reloads. The -1 and -2 values mark the
                    // stages.
                    if (state == 4) {
                        if (shorts[6] > 0) {
                            shorts[6]--;
                            advanceFrame();
                        }
                        if (shorts[5] > 0) {
                            shorts[5]--;
                        }
                        if (shorts[6] == 0) {
                            startAnimation(2);
                            shorts[6] = -1;
                            break;
                        }
                        if (shorts[6] == -1) {
                            if (!isFrameDone()) {
                                advanceFrame();
                                break;
                            }
                            // Four lasers along +x, +y, -x and -y, each one screen long, with
                            // damage 10 and lasting shorts[4] frames.
                            spawnLaser(posX, this.posY, GameListener.SCREEN_WIDTH, 1, 10, shorts[4], 0);
                            spawnLaser(posX, this.posY, 1, GameListener.SCREEN_HEIGHT, 10, shorts[4], 0);
                            spawnLaser(posX, this.posY, -GameListener.SCREEN_WIDTH, 1, 10, shorts[4], 0);
                            spawnLaser(posX, this.posY, 1, -GameListener.SCREEN_HEIGHT, 10, shorts[4], 0);
                            shorts[5] = shorts[4];
                            shorts[6] = -2;
                            break;
                        }
                        if (shorts[5] == 0) {
                            startAnimation(3);
                            shorts[6] = shorts[3];
                            shorts[5] = -1;
                        }
                        break;
                    }
                    if (state == 2 && isFrameDone()) {
                        state = 3;
                        GameEngine.removeEntity(this);
                    }
                }
                break;
            case 41:
                if (state != 0 && state != 3) {
                    // During the death stage a small explosion appears every 6 frames at a random
                    // spot in the box given by attributes[1] to [4], and the boss ends at phase
                    // 100. On other frames it keeps moving and colliding below.
                    if (state == 2) {
                        if (phase == 100) {
                            sheetIndex = 1;
                            startAnimation(0);
                            state = 3;
                            break;
                        }
                        if (phase % 6 == 0) {
                            GameEngine.spawnSmallExplosion(
                                    posX + (this.attributes[1] + GameEngine.nextRandom(this.attributes[3]) << 8),
                                    this.posY + (this.attributes[2] + GameEngine.nextRandom(this.attributes[4]) << 8));
                            break;
                        }
                    }
                    // attributes[7] is the boss stage: 0 follows path attributes[9], 1 flies off
                    // the top, 2 follows path attributes[10] and 3 follows path attributes[11].
                    if (this.attributes[7] == 0 || this.attributes[7] == 3) {
                        advanceFrame();
                        followPath();
                        // Stage 3 starts at index 1 because the end of stage 2 removed children[0]
                        // and left its slot null.
                        for (int t = this.attributes[7] == 0 ? 0 : 1; t < children.length; t++) {
                            GameObject part = children[t];
                            // Only kind-2 parts count as hitboxes. Contact damages both sides and
                            // pushes the player away as in case 8.
                            if (part.kind == 2 && GameEngine.collidesWithPlayer(posX, this.posY, part)) {
                                GameEngine.damagePlayer(GameEngine.contactDamage);
                                hit(GameEngine.player.attributes[7], false);
                                int ddx = GameEngine.player.posX - posX;
                                int ddy = GameEngine.player.posY - this.posY;
                                int ddist;
                                if ((ddist = GameEngine.approximateDistance(ddx, ddy)) == 0) {
                                    ddist = 1;
                                }
                                pushX = ddx * 1500 / ddist;
                                pushY = ddy * 1500 / ddist;
                                pushFrames = 0;
                            }
                        }
                    }
                    if (this.attributes[7] == 0) {
                        // Stage 0 ends once health in shorts[10] falls to half of the starting
                        // value kept in shorts[11].
                        if (shorts[10] <= shorts[11] >> 1) {
                            this.attributes[7] = 1;
                        }
                        break;
                    }
                    if (this.attributes[7] == 1) {
                        // Rises 2 px per frame. Once 46 px above the top (11776 is 46 << 8) it
                        // resets its path and recentres for stage 2.
                        this.posY -= 512;
                        if (this.posY < -11776) {
                            shorts[1] = 0;
                            shorts[0] = 0;
                            phase = 0;
                            facing = 0;
                            posX = GameListener.SCREEN_WIDTH >> 1 << 8;
                            this.attributes[7] = 2;
                        }
                        break;
                    }
                    if (this.attributes[7] == 2) {
                        followPath();
                    }
                }
                break;
            case 42:
                {
                    // Vertical beam above the player: hits enemies and clears bullets
                    int beamX = (GameEngine.player.posX >> 8) - 20;
                    int beamHeight = (GameEngine.player.posY >> 8) - 20;
                    blinkTimer = 2;
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject other = GameEngine.currentSegment.children[t];
                        if (other.isActive()) {
                            // box holds x, y, width and height in pixels. Kind 8 reads its type
                            // record, while other kinds use their own attributes[1] to [4].
                            int[] box = new int[4];
                            if (other.kind == 8) {
                                GameObject otherType = GameEngine.getEntityType(other.attributes[4] & 0xff);
                                box[0] = (other.posX >> 8) + otherType.attributes[1];
                                box[1] = (other.posY >> 8) + otherType.attributes[2];
                                box[2] = otherType.attributes[3] & 0xff;
                                box[3] = otherType.attributes[4] & 0xff;
                            } else {
                                box[0] = (other.posX >> 8) + other.attributes[1];
                                box[1] = (other.posY >> 8) + other.attributes[2];
                                box[2] = other.attributes[3] & 0xff;
                                box[3] = other.attributes[4] & 0xff;
                            }
                            // The beam spans 40 px wide from 20 px left of the player, reaching
                            // from the top of the screen down to 20 px above the player.
                            if (GameEngine.rectsOverlap(beamX, 0, 40, beamHeight, box[0], box[1], box[2], box[3])) {
                                other.hit(50, false);
                            }
                        }
                    }
                    // The bullet table is read as 50 records of 7 ints (350 / 7). Records with -1
                    // in their first value are skipped, and values 1 and 2 are the x and y tested.
                    for (int b = 0; b < 350; b += 7) {
                        if (GameEngine.bullets[b] != -1 && GameEngine.pointInRect(GameEngine.bullets[b + 1] >> 8,
                                GameEngine.bullets[b + 2] >> 8, beamX, 0, 40, beamHeight)) {
                            GameEngine.removeBullet(b);
                        }
                    }
                    // The beam lasts while verticalBeamActive stays set, for at most 251 frames.
                    if (GameEngine.verticalBeamActive && phase <= 250) {
                        break;
                    }
                    // Ending resets firing, clears the flag, removes the beam and lowers the
                    // player's attributes[5] and attributes[6] by 5 each.
                    GameEngine.player.resetFiring();
                    GameEngine.verticalBeamActive = false;
                    GameEngine.removeEntity(this);
                    if (fireEnabled) {
                        GameEngine.player.resetFiring();
                    }
                    GameEngine.player.attributes[5] -= 5;
                    GameEngine.player.attributes[6] -= 5;
                    break;
                }
            case 43:
                {
                    if (owner.state == 2) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    // posX and posY hold pixel offsets from the owner, so baseX and baseY are
                    // built in 1/256 px.
                    int baseX = owner.posX + (posX << 8);
                    int baseY = owner.posY + (this.posY << 8);
                    int toBottom = GameListener.SCREEN_HEIGHT - (baseY >> 8);
                    // After shorts[3] frames a laser with x span 5 and damage shorts[4] lasting
                    // shorts[1] frames starts state 101. After shorts[1] frames, a span-10 laser
                    // with damage shorts[5] lasting shorts[2] frames starts 102, which ends after
                    // shorts[1] frames. State 103 waits shorts[0] frames and restarts 101 with a
                    // span-10 laser.
                    if (state == 1) {
                        if (phase > shorts[3]) {
                            state = 101;
                            spawnLaser(baseX, baseY, 5, toBottom, shorts[4], shorts[1], 0);
                            phase = 0;
                        }
                    } else if (state == 101) {
                        if (phase > shorts[1]) {
                            state = 102;
                            spawnLaser(baseX, baseY, 10, toBottom, shorts[5], shorts[2], 0);
                            phase = 0;
                        }
                    } else if (state == 102 && phase > shorts[1]) {
                        state = 103;
                        phase = 0;
                    }
                    if (state == 103 && phase > shorts[0]) {
                        state = 101;
                        spawnLaser(baseX, baseY, 10, toBottom, shorts[4], shorts[1], 0);
                        phase = 0;
                    }
                    break;
                }
            case 45:
            case 46:
            case 47:
            case 49:
            case 50:
                {
                    switch (this.kind) {
                        case 45:
                            // A kind 45 updates every child each frame.
                            for (int t = 0; children != null && t < children.length; t++) {
                                children[t].update();
                            }
                            break;
                        case 46:
                            if (attributes[2] == 1) {
                                advanceFrame();
                                // Loops level attributes[5], restarting it when it ends or when
                                // animation differs from that value.
                                if (isFrameDone() || animation != attributes[5]) {
                                    startAnimation(attributes[5]);
                                }
                            }
                            break;
                        case 47:
                            // Kind 47 slides its children right by shorts[2] per frame until they
                            // reach drawX. Checking the last child stops the loop once that one
                            // has arrived.
                            if (attributes[4] == 0
                                    && (children.length <= 0 || children[children.length - 1].posX != drawX)) {
                                for (int t = 0; t < children.length; t++) {
                                    if ((children[t].posX += shorts[2]) > drawX) {
                                        children[t].posX = drawX;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 100:
                // Under powerup 8 it rises 800 per frame, about 3 px, until level with the player,
                // and sits 20 px left or right of it by attributes[0]. With powerup 14 it then
                // moves another 800 up. It fires shot type 3 as shooter kind 1 whenever the player
                // fires.
                if (GameEngine.hasPowerup(8)) {
                    if ((this.posY -= 800) < GameEngine.player.posY) {
                        this.posY = GameEngine.player.posY;
                    }
                    if (GameEngine.hasPowerup(14)) {
                        this.posY -= 800;
                    }
                    if (this.attributes[0] == 0) {
                        posX = GameEngine.player.posX - 5120;
                    } else {
                        posX = GameEngine.player.posX + 5120;
                    }
                    if (!GameEngine.autoFire && !GameEngine.fireHeld) {
                        break;
                    }
                    fireShots(1, 3, posX, this.posY - 8448, 0);
                }
                break;
            case 103:
                // Rises 2 px per frame and ends after 20 frames, or at once while clearingPopups
                // is 1.
                if (GameEngine.clearingPopups == 1) {
                    GameEngine.removeEntity(this);
                }
                this.posY -= 512;
                advanceFrame();
                if (phase > 20) {
                    GameEngine.removeEntity(this);
                }
                break;
            case 104:
                {
                    // Laser line from the owner, clipped at the player
                    if (phase < shorts[0] && owner != null && owner.state != 2 && owner.state != 6
                            && owner.state != 3) {
                        if (owner != null) {
                            // Moves by the owner's displacement since the last frame, so the laser
                            // travels with its emitter.
                            posX += owner.posX - ints[0];
                            posY += owner.posY - ints[1];
                            ints[0] = owner.posX;
                            ints[1] = owner.posY;
                            // A kind-43 emitter holds a pixel offset from its own owner, so the
                            // start is rebuilt from that each frame and the y span runs 50 px past
                            // the bottom.
                            if (owner.kind == 43) {
                                posX = (owner.posX << 8) + owner.owner.posX;
                                posY = (owner.posY << 8) + owner.owner.posY;
                                shorts[2] = (short) (GameListener.SCREEN_HEIGHT - (posY >> 8) + 50);
                            }
                        }
                        GameObject player = GameEngine.player;
                        int startX = posX >> 8;
                        int startY = posY >> 8;
                        int endX = startX + shorts[1];
                        int endY = startY + shorts[2];
                        int playerX = player.attributes[1] + (player.posX >> 8);
                        int playerY = player.attributes[2] + (player.posY >> 8);
                        byte playerW = player.attributes[3];
                        byte playerH = player.attributes[4];
                        shorts[3] = (short) endX;
                        shorts[4] = (short) endY;
                        // For a mostly horizontal laser the end x is cut to the left of the
                        // player's box when that lies between start and end; for a vertical one
                        // the end y is cut the same way. Draw uses shorts[3] and [4]: the full end
                        // when the player is missed and the cut end when hit.
                        if (Math.abs(shorts[1]) > Math.abs(shorts[2])) {
                            if (shorts[1] > 0 && playerX >= startX && playerX <= endX
                                    || shorts[1] < 0 && playerX <= startX && playerX >= endX) {
                                endX = playerX;
                            }
                        } else if (shorts[2] > 0 && playerY >= startY && playerY <= endY
                                || shorts[2] < 0 && playerY <= startY && playerY >= endY) {
                            endY = playerY;
                        }
                        if (GameEngine.pointInRect(endX, endY, playerX, playerY, playerW, playerH)) {
                            // attributes[0] is raw damage on each frame of contact. Lasers whose
                            // owner is kind 40 also count a hit.
                            GameEngine.damagePlayer(attributes[0]);
                            GameEngine.showDamage(attributes[0]);
                            if (owner != null && owner.kind == 40) {
                                GameEngine.registerHit();
                            }
                            shorts[3] = (short) endX;
                            shorts[4] = (short) endY;
                        }
                        break;
                    }
                    GameEngine.removeEntity(this);
                    break;
                }
            case 105:
                // Expanding shock wave
                if (state == 1) {
                    // Grows 7 px per frame until it passes shorts[0], hitting each kind-8 enemy in
                    // state 1 or 6 inside the radius for 20 every frame. The return skips phase++
                    // on the last frame.
                    shorts[1] += 7;
                    if (shorts[1] > shorts[0]) {
                        state = 3;
                        return;
                    }
                    short radius = shorts[1];
                    int radiusSq = radius * radius;
                    if (radius != 0) {
                        for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                            GameObject other = GameEngine.currentSegment.children[t];
                            if (other.kind == 8 && (other.state == 1 || other.state == 6)) {
                                int dx = posX - other.posX >> 8;
                                int dy = posY - other.posY >> 8;
                                if (dx * dx + dy * dy < radiusSq) {
                                    other.hit(20, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 106:
                // Follows its owner's movement the way a laser does; without an owner it falls by
                // shorts[1] for shorts[2] frames.
                if (GameEngine.clearingPopups == 1) {
                    GameEngine.removeEntity(this);
                }
                if (owner != null) {
                    if (owner.state == 3) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    posX += owner.posX - ints[0];
                    this.posY += owner.posY - ints[1];
                    ints[0] = owner.posX;
                    ints[1] = owner.posY;
                } else {
                    if (shorts[2] > 0) {
                        shorts[2]--;
                    }
                    if (shorts[2] == 0) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    this.posY += shorts[1];
                }
                if (this.posY >> 8 > GameListener.SCREEN_HEIGHT) {
                    GameEngine.removeEntity(this);
                    break;
                }
                advanceFrame();
                break;
            default:
                break;
        }
        // Early returns, the dash hit in kind 36 and the end of a kind-105 wave, skip this
        // increment.
        phase++;
    }

    /**
     * Applies {@code amount} damage to this object according to its kind.
     * Returns true when the hit destroyed it (or it was already finished).
     *
     * <p>{@code knockback} is only passed on to the kind-8 handler.
     */
    public final boolean hit(int amount, boolean knockback) {
        // Objects already dying or gone report true without taking more damage.
        if (state == 2 || state == 3) return true;
        boolean destroyed = false;
        switch (this.kind) {
            case 2:
                // Parts of a two-part object pass the damage to their owner.
                if (this == owner.children[0]) destroyed = owner.damageDoor(amount, false);
                if (this == owner.children[1]) destroyed = owner.damageDoor(amount, true);
                break;
            case 8:
                destroyed = takeDamage(amount, knockback);
                break;
            case 27:
                // attributes[5] is a signed byte, so hit points for kind 27 stay between -128 and
                // 127.
                attributes[5] -= amount;
                if (attributes[5] <= 0) {
                    state = 2;
                    // Leaves a kind-21 object in its place.
                    GameObject drop = new GameObject(21);
                    drop.posX = posX;
                    drop.posY = posY;
                    drop.sheetIndex = 1;
                    drop.startAnimation(0);
                    GameEngine.addEntity(drop);
                    destroyed = true;
                }
                break;
            case 31:
                // Kind 31 keeps hit points in shorts[1].
                shorts[1] -= amount;
                if (shorts[1] <= 0) {
                    state = 2;
                    GameEngine.spawnSmallExplosion(posX, posY);
                    destroyed = true;
                }
                break;
            case 36:
                // Kinds 36 and 40 keep hit points in shorts[0] and switch to sheet 1, animation 0,
                // before entering state 2.
                shorts[0] -= amount;
                if (shorts[0] <= 0) {
                    sheetIndex = 1;
                    startAnimation(0);
                    state = 2;
                    GameEngine.incrementFlagObjective();
                    destroyed = true;
                }
                break;
            case 40:
                shorts[0] -= amount;
                if (shorts[0] <= 0) {
                    sheetIndex = 1;
                    startAnimation(0);
                    GameEngine.incrementFlagObjective();
                    state = 2;
                    destroyed = true;
                }
                break;
            case 41:
                // The boss keeps hit points in shorts[10]. phase restarts so the death burst in
                // update is timed from the killing hit.
                shorts[10] -= amount;
                if (shorts[10] <= 0) {
                    phase = 0;
                    state = 2;
                    destroyed = true;
                }
                break;
            default:
                break;
        }
        // Bonus and objectives count only on the hit that destroys the object, because destroyed is
        // only set then.
        if (destroyed) {
            if (isActive()) {
                GameEngine.activeKills++;
            }
            if (isSpecialKind()) {
                GameEngine.incrementRescueObjective();
            }
        }
        return destroyed;
    }

    /**
     * Damages one of the two health values of a two-part object. When it runs
     * out, this object and both parts are destroyed and the parts removed.
     */
    private boolean damageDoor(int amount, boolean left) {
        // Either health value reaching 0 destroys the object and both parts, so this needs at
        // least two non-null children.
        if (left) {
            this.attributes[5] -= amount;
            if (this.attributes[5] <= 0) {
                state = 2;
                children[0].state = 2;
                children[1].state = 2;
                GameEngine.removeEntity(children[0]);
                GameEngine.removeEntity(children[1]);
                return true;
            }
        } else {
            this.attributes[6] -= amount;
            if (this.attributes[6] <= 0) {
                state = 2;
                children[0].state = 2;
                children[1].state = 2;
                GameEngine.removeEntity(children[0]);
                GameEngine.removeEntity(children[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Fires the shot pattern of shot type {@code shotType} from (px, py) when
     * its timing allows. Pattern 0 fires a fan of shots at fixed angles,
     * pattern 1 fires one shot aimed at the player.
     *
     * @return the frames left until the next shot, or -1 when there is none
     *         to wait for or the burst is between shots.
     */
    private int fireShots(int shooterKind, int shotType, int px, int py, int offsetY) {
        // Shot types 0 and -1 mean no gun.
        if (shotType == 0 || shotType == -1) {
            return -1;
        }
        GameObject projType = GameEngine.getEntityType(shotType);
        if (projType == null) {
            return -1;
        }

        // Shot parameters come from the type record: attributes[9] pattern, [10] fan count, [11]
        // speed, [12] frames between shots in a burst and [13] burst size, with shorts[0] and [1]
        // the angles and shorts[2] the pause after a burst.
        byte pattern = projType.attributes[9];
        short burstPause = projType.shorts[2];
        byte speed = projType.attributes[11];
        short startAngle = projType.shorts[0];
        short endAngle = projType.shorts[1];
        byte fanCount = projType.attributes[10];
        byte idleFrames = projType.attributes[12];
        byte burstSize = projType.attributes[13];

        // With burst size 3, gap 5 and pause 30, shots leave at phase 0, 5 and 10. At phase 40 the
        // count clears, and the next burst starts at phase 41.
        int elapsed = this.phase - lastTick;

        // After the last shot of a burst the shooter waits burstPause frames from its last shot, then
        // clears the count. The value returned is zero or below on the frame the count is cleared.
        if (this.shotCount == burstSize) {
            if (elapsed >= burstPause) {
                this.lastTick = this.phase;
                this.shotCount = 0;
            }
            return burstPause - elapsed;
        }

        if (this.shotCount != 0 && elapsed < idleFrames) {
            return -1;
        }

        // Firing from state 7 pulls the enemy back to state 1 with phase 0, which restarts its
        // leave timers.
        if (this.state == 7) {
            this.state = 1;
            this.phase = 0;
        }

        this.lastTick = this.phase;
        this.shotCount++;

        switch (pattern) {
            case 0:
                int spreadLevel;
                // A single shot uses startAngle. Shooter kind 1 under powerup 9 fires two shots 5
                // px to either side at value 1, or three shots 7 px apart at value 2; another
                // value fires nothing.
                if (fanCount <= 1) {
                    int vx = (speed * GameEngine.sinScaled(startAngle)) >> 8;
                    int vy = (speed * GameEngine.cosScaled(startAngle)) >> 8;
                    vy += offsetY;

                    if (shooterKind == 1 && GameEngine.hasPowerup(9)) {
                        if ((spreadLevel = GameEngine.getPowerupValue(9)) == 1) {
                            int spreadX = 1280;
                            GameEngine.addProjectile(shooterKind, shotType, px - spreadX, py, vx, vy);
                            GameEngine.addProjectile(shooterKind, shotType, px + spreadX, py, vx, vy);
                        } else if (spreadLevel == 2) {
                            int spreadX = 1792;
                            GameEngine.addProjectile(shooterKind, shotType, px - spreadX, py, vx, vy);
                            GameEngine.addProjectile(shooterKind, shotType, px, py, vx, vy);
                            GameEngine.addProjectile(shooterKind, shotType, px + spreadX, py, vx, vy);
                        }
                    } else {
                        GameEngine.addProjectile(shooterKind, shotType, px, py, vx, vy);
                    }
                } else {
                    // Spreads fanCount shots evenly from startAngle to endAngle: from 0 to 60 with 4
                    // shots the step is 20, giving 0, 20, 40 and 60. Integer division can leave
                    // the last angle short of endAngle. fanCount is at least 2 here, so the divisor
                    // is never zero.
                    int angleStep = (endAngle - startAngle) / (fanCount - 1);
                    int currentAngle = startAngle;
                    for (int shot = 0; shot < fanCount; shot++) {
                        int vx = (speed * GameEngine.sinScaled(currentAngle)) >> 8;
                        int vy = (speed * GameEngine.cosScaled(currentAngle));
                        vy >>= 8;
                        vy += offsetY;

                        GameEngine.addProjectile(shooterKind, shotType, px, py, vx, vy);
                        currentAngle += angleStep;
                    }
                }
                break;
            case 1:
                int playerDx = GameEngine.player.posX - px;
                int playerDy = GameEngine.player.posY - py;
                int aimDist = GameEngine.approximateDistance(playerDx, playerDy);
                if (aimDist == 0) {
                    aimDist = 1;
                }
                // speed is moved from pixels to sub-pixels and scaled by the direction
                // over the distance: speed 2 with dx 300 at distance 500 gives vx 307.
                int vx = (speed << 8) * playerDx / aimDist;
                int vy = (speed << 8) * playerDy / aimDist;
                GameEngine.addProjectile(shooterKind, shotType, px, py, vx, vy);
                break;
        }

        // elapsed was taken before lastTick moved, so this refers to the gap that ended with this
        // shot, and a shot inside a burst returns 0 or less.
        return idleFrames - elapsed;
    }

    /** Cuts the value down to 20% while {@link #slowMotion} is set. */
    private static int scaleForSlowMotion(int value, boolean rising) {
        // value * 80 / 100 truncates toward zero. For example 7 gives 7 - 5 = 2 and -7 gives -2.
        return slowMotion ? value - value * 80 / 100 : value;
    }

    /**
     * Moves one frame along a quadratic Bezier curve whose control points are
     * in shorts[3..8]; shorts[9] is the length of the curve in frames and
     * shorts[0] the frames left.
     */
    private void followCurve() {
        short span = shorts[9];
        short framesLeft = this.shorts[0];

        // Frames already travelled along the curve; the caller has already counted this one off
        // the frames left.
        int t = span - framesLeft - 1;
        // spanSquared divides the weighted sums below, so shorts[9] must be nonzero.
        int spanSquared = span * span;

        // Weights of the three control points in the step from t to t + 1.
        int weightStart = (t << 1) - (span << 1) + 1;
        int weightControl = (span - (t << 1) - 1) << 1;
        int weightEnd = (t << 1) + 1;

        // These weights are the change in the three quadratic Bezier terms from t to t + 1, times
        // span squared, so over the whole span the steps move from the start point in shorts[3..4]
        // to the end in shorts[7..8]. With span 2 they are -3, 2, 1 then -1, -2, 3, summing to end
        // minus start.
        int stepX = (shorts[3] * weightStart + shorts[5] * weightControl + shorts[7] * weightEnd) << 8;
        stepX = stepX / spanSquared;

        int stepY = (shorts[4] * weightStart + shorts[6] * weightControl + shorts[8] * weightEnd) << 8;
        stepY = stepY / spanSquared;


        // Only moving states update the facing frame.
        if (state == 1 || state == 7) {
            updateDirection(stepX, stepY);
        }

        posX += stepX;
        posY += stepY;
    }

    /**
     * Picks {@link #baseFrame} (one of 13 direction frames) and {@link #facing}
     * from a movement step, for types that use direction frames.
     */
    private void updateDirection(int dx, int dy) {
        // attributes[4] must name an entity type. Types without bit 0 of attributes[9] keep their
        // current frame.
        GameObject entityType = GameEngine.getEntityType(attributes[4] & 0xFF);
        if ((entityType.attributes[9] & 1) == 0) {
            return;
        }

        this.baseFrame = 0;
        if (dy < 0) {
            this.baseFrame = 12;
        }

        if (dy == 0) {
            this.baseFrame = 6;
        }

        // With dy zero, slope stays 0 and no branch below matches, so a purely sideways step
        // keeps frame 6. With dx zero the frame is 0 going down or 12 going up.
        if (dx == 0) {
            return;
        }

        int slope = 0;

        if (dy != 0) {
            // For dx 3 and dy -1, slope is -768. A positive dx keeps it, and -768 < -618 gives
            // frame 7.
            slope = (dx << 8) / dy;
        }

        // facing is assigned outright, 0 or 1 for leftward steps, which also drops any animation
        // bits held in it.
        this.facing = 0;
        if (dx < 0) {
            slope = -slope;
            this.facing = 1;
        }

        // slope is 256 times dx over dy, so larger values mean flatter steps: dx 2 and dy 1
        // give 512 and frame 4.
        if (slope > 1944 || slope < -1944) {
            this.baseFrame = 6;
        } else if (slope > 618) {
            this.baseFrame = 5;
        } else if (slope > 333) {
            this.baseFrame = 4;
        } else if (slope > 196) {
            this.baseFrame = 3;
        } else if (slope > 106) {
            this.baseFrame = 2;
        } else if (slope > 34) {
            this.baseFrame = 1;
        } else if (slope > 0) {
            this.baseFrame = 0;
        } else if (slope < -618) {
            this.baseFrame = 7;
        } else if (slope < -333) {
            this.baseFrame = 8;
        } else if (slope < -196) {
            this.baseFrame = 9;
        } else if (slope < -106) {
            this.baseFrame = 10;
        } else if (slope < -34) {
            this.baseFrame = 11;
        } else if (slope < 0) {
            this.baseFrame = 12;
        }
    }

    /**
     * Spawns a kind-104 object at (originX, originY) that remembers this
     * object's position and has this object as its owner.
     */
    private void spawnLaser(int originX, int originY, int spanX, int spanY,
                                      int damage, int duration, int velocity) {
        // The new laser's ints remember this emitter's position, so the laser's update can add the
        // emitter's later movement.
        GameObject laser = new GameObject(104);
        laser.posX = originX;
        laser.posY = originY;
        laser.ints[0] = this.posX;
        laser.ints[1] = this.posY;
        laser.shorts[1] = (short)spanX;
        laser.shorts[2] = (short)spanY;
        laser.shorts[0] = (short)duration;
        // shorts[5] is the sequence whose first frame the laser's draw measures.
        laser.shorts[5] = 0;
        laser.attributes[0] = (byte)damage;
        laser.state = 1;
        laser.owner = this;
        GameEngine.addEntity(laser);
    }

    /**
     * Spawns a pickup of type {@code dropKindByte} at the given position.
     * Type 24 is only dropped on every third call.
     */
    private static void spawnDrop(int anchorX, int anchorY, int dropKind) {
        if (dropKind == 0) {
            return;
        }
        // dropRequests advances only for type 24, so that type drops on the third, sixth and later
        // such calls.
        if (dropKind == 24) {
            GameEngine.dropRequests++;
            if (GameEngine.dropRequests % 3 != 0) return;
        }

        GameObject spawned = new GameObject(10);

        spawned.attributes[0] = (byte)dropKind;
        // The pickup appears on the segment's next frame. State is set to 1 directly, so update
        // skips the waiting branch, and it is registered as a powerup below instead.
        spawned.shorts[0] = (short)(GameEngine.currentSegment.phase + 1);
        spawned.posX = anchorX;
        spawned.posY = anchorY;
        spawned.state = 1;

        // Types with attribute 6 set to -1 take their animation from the type.
        GameObject dropType = GameEngine.getEntityType(dropKind);
        byte stillFrame = dropType.attributes[6];
        if (stillFrame == -1) {
            byte sequence = dropType.attributes[7];
            spawned.sheetIndex = dropType.sheetIndex;
            spawned.startAnimation(sequence);
        }

        GameEngine.addEntity(spawned);
        GameEngine.addPowerup(spawned);
    }

    /**
     * Counts this object off its kind-6 owner's group. When the last member is
     * done, awards the combo bonus and spawns the group's drop.
     */
    private void leaveGroup() {
        if (owner == null) return;
        if (owner.kind != 6) return;

        // The group's attributes[3] counts the members still in it. Each leaving member lowers it
        // until the last one, which carries on below.
        if (owner.attributes[3] > 1) {
            owner.attributes[3]--;
            return;
        }

        // Groups owned by a kind 31, or with attributes[2] of -1, give no bonus and no drop.
        if (owner.owner != null && owner.owner.kind == 31) return;
        if (owner.attributes[2] == -1) return;

        // comboCount rises with each finished group, so the bonus and the number in the popup grow
        // for groups finished in a row until an object leaves the screen.
        if (++comboCount > 0) {
            GameEngine.applyBonus(comboCount);

            GameObject effect = new GameObject(103);
            GameEngine.addEntity(effect);
            effect.sheetIndex = 12;
            effect.startAnimation(14);
            effect.attributes[0] = (byte) comboCount;
            effect.state = 1;
            effect.posX = this.posX;
            effect.posY = this.posY;
        }

        owner.attributes[3] = 0;

        // The group's own drop in attributes[4] is given only while the player is below full
        // health. Otherwise groups of more than two members give type 24, which spawnDrop lets
        // through on every third call.
        if (owner.attributes[4] != 0 && GameEngine.player.shorts[0] != GameEngine.player.shorts[1]) {
            spawnDrop(posX, posY, owner.attributes[4] & 0xFF);
        } else if (owner.children.length > 2) {
            spawnDrop(posX, posY, 24);
        }
    }

    /**
     * Places the given object below this one at a random horizontal offset,
     * never the same offset twice in a row, and adds it when on screen.
     */
    private void placeBelow(GameObject placed) {
        int random;
        // Rerolls until the pick differs from the previous one. This needs at least two entries in
        // spreadOffsets, or the loop never ends.
        for (random = GameEngine.nextRandom(spreadOffsets.length);
             random == lastSpread;
             random = GameEngine.nextRandom(spreadOffsets.length)) {
        }
        lastSpread = random;

        // shorts[1] = 0x100 is the fall speed. A kind 40 adds it as is, 1 px per frame, while a
        // kind 36 doubles it. Objects placed off either side are never added.
        placed.posX = this.posX + (spreadOffsets[random] << 8);
        placed.posY = this.posY + (20 << 8);
        placed.shorts[1] = 0x100;
        if ((placed.posX >> 8) > 0 && (placed.posX >> 8) < SCREEN_WIDTH) {
            GameEngine.addEntity(placed);
        }
    }

    /**
     * Follows the movement pattern chosen by attributes[7], reading the next
     * step from the pattern object when the current one ends. While moving,
     * spawns kind-36 and kind-40 objects at even intervals.
     */
    private void followPath() {
        // The stage in attributes[7] picks which path id runs.
        int patternId = 0;
        if (this.attributes[7] == 0) {
            patternId = this.attributes[9] & 0xFF;
        } else if (this.attributes[7] == 3) {
            patternId = this.attributes[11] & 0xFF;
        } else if (this.attributes[7] == 2) {
            patternId = this.attributes[10] & 0xFF;
        }

        // shorts[0] counts frames left in the current segment; when it reaches 0 the next segment
        // is read.
        if (this.shorts[0] > 0) {
            if (this.attributes[7] == 0 && this.state != 7) {
                // During stage 0 a kind 36 drops attributes[5] times per segment and a kind 40
                // attributes[6] times, every shorts[9] / count frames. With shorts[9] 60 and count
                // 3, drops come at 60, 40 and 20 frames left. shorts[9] must be at least the
                // count, or the modulus is zero.
                if (this.attributes[5] != 0 && this.shorts[0] % (this.shorts[9] / this.attributes[5]) == 0) {
                    GameObject spawned = new GameObject(36);
                    spawned.shorts[2] = 0x400;
                    placeBelow(spawned);
                }
                if (this.attributes[6] != 0 && this.shorts[0] % (this.shorts[9] / this.attributes[6]) == 0) {
                    GameObject spawned = new GameObject(40);
                    spawned.shorts[3] = 100;
                    spawned.shorts[4] = 100;
                    spawned.shorts[2] = 120;
                    placeBelow(spawned);
                }
            }

            this.shorts[0]--;
            if (this.shorts[2] == 1) {
                followCurve();
            } else if (this.shorts[2] == 0) {
                // A straight segment moves shorts[3] and [4] px over shorts[9] frames in equal
                // 1/256-px steps, dropping any remainder.
                int stepX = (this.shorts[3] << 8) / this.shorts[9];
                int stepY = (this.shorts[4] << 8) / this.shorts[9];
                this.posX += stepX;
                this.posY += stepY;
            }
        } else {
            // Path records are kind 11; any other record leaves the boss where it is.
            GameObject script = GameEngine.getPathType(patternId);
            if (script.kind != 11) {
                return;
            }

            short[] ptrn = script.shorts;
            int patternListInd = this.shorts[1];
            // A -1 ends the path. Stages 0 and 3 loop back to the start position saved at load in
            // shorts[14] and [15]. Stage 2 removes children[0], wakes the non-part children, saves
            // the level state and switches to stage 3.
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
                    GameEngine.removeEntity(this.children[0]);
                    this.children[0] = null;
                    this.shorts[1] = 0;
                    this.shorts[0] = 0;
                    this.phase = 0;
                    this.attributes[7] = 3;
                    GameEngine.saveLevelState();
                    for (int i = 0; i < this.children.length; i++) {
                        GameObject child = this.children[i];
                        if (child == null) {
                            continue;
                        }
                        if (child.kind != 2) {
                            child.state = 1;
                        }
                    }
                    // The mode-3 pattern starts from its first entry on the next frame.
                    return;
                }
            }

            // Segment layout as written by the kind-11 loader: type, frames, then two values for a
            // line or four for a curve.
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
                    short ctrlDx = ptrn[patternListInd++];
                    short ctrlDy = ptrn[patternListInd++];
                    short endDx = ptrn[patternListInd++];
                    short endDy = ptrn[patternListInd++];
                    // A curve starts at the current pixel position, with control and end points as
                    // offsets from it, and its first step runs at once.
                    this.shorts[3] = (short)(this.posX >> 8);
                    this.shorts[4] = (short)(this.posY >> 8);
                    this.shorts[5] = (short)(this.shorts[3] + ctrlDx);
                    this.shorts[6] = (short)(this.shorts[4] + ctrlDy);
                    this.shorts[7] = (short)(this.shorts[3] + endDx);
                    this.shorts[8] = (short)(this.shorts[4] + endDy);
                    this.shorts[9] = this.shorts[0];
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
        // An attributes[7] of -1 keeps mode -1. Mode 0 takes the group's attributes[5], or the
        // owner's owner's attributes[5] when the owner is not a group.
        int moveMode = -1;
        if (this.attributes[7] != -1) {
            moveMode = this.attributes[7] & 0xFF;
        }
        if (moveMode == 0 && this.owner != null) {
            if (this.owner.kind == 6) {
                moveMode = this.owner.attributes[5] & 0xFF;
            } else if (this.owner.owner != null) {
                moveMode = this.owner.owner.attributes[5] & 0xFF;
            }
        }

        if (moveMode != 0) {
            if (moveMode == -1) {
                int velX = shorts[3];
                int velY = shorts[4];
                // Mode -1 flies the velocity in shorts[3] and [4] for 15 frames, then recomputes
                // it each frame from a pull shorts[5] toward the player's position shifted by
                // shorts[7] px, plus a sideways term shorts[9] / shorts[6]. Within 80 px (20 << 10
                // is 80 << 8) the pull stops. shorts[6] must be nonzero.
                if (phase > 15) {
                    int dx = GameEngine.player.posX - posX;
                    int dy = GameEngine.player.posY - posY;
                    int distance = GameEngine.approximateDistance(dx, dy);
                    if (distance == 0) distance = 1;

                    short accel = shorts[5];
                    short mass = shorts[9];
                    short thrust = shorts[6];
                    short q = shorts[7];
                    if (distance <= 20 << 10) accel = 0;

                    int qY = dy + (q << 8);
                    int qX = dx + (q << 8);
                    int pullX = (accel * qX) / distance;
                    int pullY = (accel * qY) / distance;
                    int sideX = (mass * qY) / thrust;
                    int sideY = -(mass * qX) / thrust;
                    velX = sideX + pullX;
                    velY = sideY + pullY;
                }

                posX += velX;
                posY += velY;

                // The facing frame refreshes only on even frames.
                if ((phase & 1) == 0) {
                    updateDirection(velX, velY);
                }
                return;
            }
            if (moveMode == 1) {
                // Mode 1 picks speed shorts[16] toward the player once, while the velocity is
                // still 0, then flies straight. shorts[9] records entering the screen, and the
                // enemy ends only after it has entered and then left.
                if (shorts[3] == 0 && shorts[4] == 0) {
                    int dirX = GameEngine.player.posX - posX;
                    int dirY = GameEngine.player.posY - posY;
                    int normLen = GameEngine.approximateDistance(dirX, dirY);
                    if (normLen == 0) normLen = 1;
                    shorts[3] = (short)((shorts[16] * dirX) / normLen);
                    shorts[4] = (short)((shorts[16] * dirY) / normLen);
                    updateDirection(dirX, dirY);
                } else {
                    posX += shorts[3];
                    posY += shorts[4];
                    boolean inBounds = posX > 0 && posX < (SCREEN_WIDTH << 8)
                            && posY > 0 && posY < (SCREEN_HEIGHT << 8);
                    if (shorts[9] == 0 && inBounds) {
                        shorts[9] = 1;
                    }
                    if (inBounds || shorts[9] != 1) {
                        return;
                    }
                }
            } else {
                // Other modes are script ids run by runScript, which sets state 3 itself when the
                // script ends with nothing to follow.
                runScript(moveMode, false);
                return;
            }
        } else {
            // Mode 0 falls by shorts[16]. Families 146 and 230 (0x92 and 0xE6) are slowed by slow
            // motion.
            if ((this.attributes[4] & 0xFF) == 0x92 || (this.attributes[4] & 0xFF) == 0xE6)
                posY += scaleForSlowMotion(this.shorts[16], true);
            else
                posY += this.shorts[16];

            if (posY >> 8 <= SCREEN_HEIGHT) {
                return;
            }
            // Falling off the bottom breaks the combo, except for family 2.
            if ((this.attributes[4] & 0xFF) != 2) {
                comboCount = 0;
            }
        }

        state = 3;
    }

    // Runs one step of the object's movement script.
    private void runScript(int scriptId, boolean isPlayer) {
        // Uses the same segment format as followPath, stepping the current segment until shorts[0]
        // runs out.
        if (shorts[0] > 0) {
            shorts[0]--;
            switch (shorts[2]) {
            case 0:
                int dx = (shorts[3] << 8) / shorts[9];
                int dy = (shorts[4] << 8) / shorts[9];
                posX += dx;
                posY += dy;
                break;
            case 1:
                followCurve();
                break;
            }
            return;
        }

        GameObject go;
        if ((go = GameEngine.getPathType(scriptId)).kind != 11) return;

        short[] def = go.shorts;
        int skip = shorts[1];

        // At the end of the script, nextScript is attributes[8], or the group's attributes[6] when
        // that is 0.
        if (def[skip] == -1) {
            int nextScript;
            if ((nextScript = attributes[8]) == 0) {
                if (owner != null) {
                    if (owner.kind == 6)
                        nextScript = owner.attributes[6] & 255;
                    else if (owner.owner != null)
                        nextScript = owner.owner.attributes[6] & 255;
                }
            }

            // A nonzero nextScript restarts the script from its start; zero removes the object (state
            // 3).
            if (nextScript != 0) {
                // attributes[7] takes attributes[8], which is 0 when nextScript came from the
                // group. updateMovement then sees mode 0 and takes the group's attributes[5].
                attributes[7] = attributes[8];
                attributes[8] = 0;
                shorts[1] = (shorts[0] = 0);
                shorts[3] = (shorts[4] = 0);
                phase = 0;

                // Family 191 (0xBF) finishing a script while active stops in state 8 on sheet 10,
                // sequence 2, and keeps shorts[9].
                if ((attributes[4] & 255) == 0xBF && state == 1) {
                    sheetIndex = 10;
                    startAnimation(2);
                    state = 8;
                }

                if ((attributes[4] & 255) != 0xBF)
                    shorts[9] = 0;
            } else {
                state = 3;

                if ((attributes[4] & 255) != 2)
                    comboCount = 0;
                // Family 35 (0x23) ending its script also counts itself off its group.
                if ((attributes[4] & 255) == 0x23) {
                    if (owner != null && owner.kind == 6)
                        owner.attributes[3] -= 1;
                }
            }

            return;
        }

        int offset = shorts[1];
        shorts[2] = def[offset++];

        switch (shorts[2]) {
        case 0:
            int frames = def[offset++];
            int dx = def[offset++];
            int dy = def[offset++];

            shorts[0] = (short) frames;
            shorts[3] = (short) dx;
            shorts[4] = (short) dy;
            shorts[9] = shorts[0];

            // updateDirection gets pixel offsets here rather than 1/256-px steps; only the ratio
            // and signs matter to it.
            updateDirection(dx, dy);
            break;
        case 1:
            shorts[0] = def[offset++];
            int ctrlDx = def[offset++];
            int ctrlDy = def[offset++];
            int endDx = def[offset++];
            int endDy = def[offset++];
            shorts[3] = (short) (posX >> 8);
            shorts[4] = (short) (posY >> 8);
            shorts[5] = (short) (shorts[3] + ctrlDx);
            shorts[6] = (short) (shorts[4] + ctrlDy);
            shorts[7] = (short) (shorts[3] + endDx);
            shorts[8] = (short) (shorts[4] + endDy);
            shorts[9] = shorts[0];
            shorts[0] -= 1;

            followCurve();
            break;
        }

        shorts[1] = (short) offset;
    }

    // Spawns an effect at a random spot inside one cell of a 3x3 grid laid
    // over the given area.
    private static void placeInSlot(int x, int y, int width, int height, int cell) {
        int ex = x;
        int ey = y;

        // Cells are width / 3 by height / 3. Cell 0 is top-left, 1 bottom-right, 2 top-right, 3
        // bottom-left, 4 centre, 5 bottom-middle, 6 top-middle, 7 middle-left and 8 middle-right.
        int aw = width / 3;
        int ah = height / 3;

        switch (cell) {
        case 0:
            ex = (x);
            ey = (y);
            break;
        case 1:
            ex = (x + aw * 2);
            ey = (y + ah * 2);
            break;
        case 2:
            ex = (x + aw * 2);
            ey = (y);
            break;
        case 3:
            ex = (x);
            ey = (y + ah * 2);
            break;
        case 4:
            ex = (x + aw);
            ey = (y + ah);
            break;
        case 5:
            ex = (x + aw);
            ey = (y + ah * 2);
            break;
        case 6:
            ex = (x + aw);
            ey = (y);
            break;
        case 7:
            ex = (x);
            ey = (y + ah);
            break;
        case 8:
            ex = (x + aw * 2);
            ey = (y + ah);
            break;
        }

        // The random offsets scatter the burst inside the cell, in the same 1/256-px units as the
        // bounds passed in.
        GameEngine.spawnSmallExplosion(ex + GameEngine.nextRandom(aw), ey + GameEngine.nextRandom(ah));
    }

    public final void resetFiring() {
        // Zeroes the shot count, the last-shot tick and phase together, so fireShots starts a
        // fresh burst.
        shotCount = (lastTick = (phase = 0));
    }

    /**
     * Damage for kind-8 enemies: subtracts from hit points in shorts[12] and, on the killing hit,
     * scores it and picks the death. The enemy is thrown away from the player, sets a flag on its
     * owner, damages its owner, or plays the usual death animation. Returns true only on the
     * killing hit.
     */
    private boolean takeDamage(int damage, boolean knockback) {
        // Once hit points are down to zero, further damage is ignored unless the object is thrown.
        if (shorts[12] <= 0 && damage != 0 && state != 5)
            return false;

        shorts[12] -= damage; // Take damage.

        int typeId = attributes[4] & 255;

        // Any hit, even of 0, stops an enemy that is leaving.
        if (state == 7) {
            state = 1;
            phase = 0;
        }

        if (shorts[12] <= 0 && damage != 0) {
            // Special enemies count toward the bonus objective; families 104 (0x68) and 191 (0xBF)
            // also count toward their own objectives.
            if (isSpecialKind()) {
                GameEngine.incrementBonusObjective();
                if ((attributes[4] & 255) == 0x68)
                    GameEngine.incrementCoinObjective();
                else if ((attributes[4] & 255) == 0xBF)
                    GameEngine.incrementDefendObjective();
            }

            GameEngine.addKillScore(this);

            // A knockback kill of an enemy whose attributes[1] is 0 and whose family is not listed
            // makes it a thrown enemy. It drops type 24 (let through every third call) and its own
            // drop, and flies 500 / 256 px per frame away from the player on sheet 14.
            if (knockback && attributes[1] == 0 && typeId != 0x23 && typeId != 0x2E
                    && typeId != 2 && typeId != 0x20 && typeId != 0xE6 && typeId != 0xBF
                    && typeId != 0x92) {
                state = 5;
                spawnDrop(posX, posY, 24);
                shorts[1] = (shorts[0] = 0);
                sheetIndex = 14;

                int ox = posX - GameEngine.player.posX;
                int oy = posY - GameEngine.player.posY;

                int distance = GameEngine.approximateDistance(ox, oy);
                if (distance == 0) distance = 1;

                // Project speed on x and y axis accordingly, base speed 500.
                shorts[3] = (short) (ox * 500 / distance);
                shorts[4] = (short) (oy * 500 / distance);

                startAnimation(0);
                leaveGroup();
                spawnDrop(posX, posY, attributes[6] & 255);
            } else if (typeId == 0x8F) {
                state = 3;
                owner.attributes[10] = 1;
            } else if (typeId == 0x20) {
                state = 2;
                attributes[11] = (byte) (4 + GameEngine.nextRandom(4));
                attributes[12] = -1;

                GameObject linked = GameEngine.getEntityType(typeId);
                owner.hit(linked.attributes[8], false);
            } else {
                // Only members still in state 1 or 6 count themselves off the group, and family 46
                // (0x2E) does not.
                if ((state == 1 || state == 6) && typeId != 0x2E)
                    leaveGroup();

                state = 2;

                // Family 146 (0x92) keeps its sheet and animation while dying.
                if (typeId != 0x92) {
                    sheetIndex = 1;

                    startAnimation(0);
                }

                phase = 0;
            }

            // Family 46 ends every child of family 32 at once, giving a random frame to those it
            // owns.
            if (typeId == 0x2E) {
                for (int i = 0; i < children.length; i++)
                    if ((children[i].attributes[4] & 255) == 0x20) {
                        if (children[i].owner != null && (children[i].owner.attributes[4] & 255) == 0x2E)
                            children[i].baseFrame = (4 + GameEngine.nextRandom(4));
                        children[i].state = 3;
                    }
            }

            return true;
        } else if (typeId == 0x23)
            setMode(knockback ? 2 : 1);
        if (typeId == 0x8F)
            owner.setMode(knockback ? 2 : 1);

        return false;
    }

    private void setMode(int mode) {
        // The first mode sticks: once attributes[9] is nonzero, only mode 3 replaces it.
        if (attributes[9] != 0 && mode != 3) return;

        attributes[9] = (byte) mode;
    }

    /**
     * Draws at most ten marks, one for each tenth of maxAmount that amount still exceeds.
     */
    private static void drawBar(DrawContext ctx, int maxAmount, int amount) {
        for (int count = 0; count < 10; count++) {
            // With maxAmount 20 and amount 10, only counts 0 to 4 pass, so five marks are drawn, 6
            // pixels apart down from y = 23, in a column at x = BAR_MARK.
            if ((count * maxAmount / 10) < amount)
                ctx.fillRect(GameListener.BAR_MARK, 23 + count * 6, 5, 2);
        }
    }

    /**
     * Renders this object according to its kind and state.
     */
    final void draw(DrawContext g) {
        // The label lets the dialog layouts below leave the whole switch from inside their nested
        // switch.
        outer: switch (this.kind) {
            case 3:
                {
                    // The ship draws while alive, held or in state 4, and during its death
                    // animation until that finishes.
                    if (state != 1 && state != 4 && state != 6) {
                        if (state == 2 && !isFrameDone()) {
                            draw2(g);
                        }
                    } else {
                        draw2(g);
                        int x = posX >> 8;
                        int y = posY >> 8;
                        // The shield ellipse reaches 7 pixels past the object's box on every side,
                        // shifted one pixel to the left.
                        int left = attributes[1] + x - 8;
                        int top = attributes[2] + y - 7;
                        int width = attributes[3] + 14;
                        int height = attributes[4] + 14;
                        // Powerup 3 adds a full ellipse around the ship, and powerup 7 three
                        // stacked partial arcs.
                        if (GameEngine.hasPowerup(3)) {
                            g.setColor(8359935);
                            g.drawArc(left, top, width, height, 0, 360);
                        }
                        if (GameEngine.hasPowerup(7)) {
                            g.setColor(8359935);
                            g.drawArc(left - 5, top, width + 10, height >> 1, 10, 160);
                            g.drawArc(left - 5, top + 1, width + 10, height >> 1, 10, 160);
                            g.drawArc(left - 5, top + 2, width + 10, height >> 1, 10, 160);
                        }
                        // The HUD bars are drawn from the ship's own draw, so they disappear
                        // whenever the ship is not drawn.
                        GameEngine.topBar.draw(g);
                        GameEngine.bottomBar.draw(g);
                        if (GameEngine.hasPowerup(11)) {
                            int spareBeams;
                            // A powerup value of 1 draws only the first spare beam, 2 draws both, and
                            // any other value draws neither.
                            if ((spareBeams = GameEngine.getPowerupValue(11)) == 1) {
                                cannonLeft.draw(g);
                                break;
                            }
                            if (spareBeams == 2) {
                                cannonLeft.draw(g);
                                cannonRight.draw(g);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 8:
                {
                    int typeId;
                    GameObject type = GameEngine.getEntityType(typeId = attributes[4] & 0xff);
                    // The first branch covers dead, thrown, leaving and stopping enemies. The else
                    // branch draws live ones, plus dying families 35, 46 and 146 during their
                    // 40-frame burst and family 230 for 90 frames.
                    if (state != 1 && state != 6 && state != 4
                            && (state != 2 || typeId != 35 && typeId != 46 && typeId != 146 || phase > 40)
                            && (state != 2 || typeId != 230 || phase > 90)) {
                        if (state == 2 || state == 5) {
                            // A dying family 32 shows the still frame in attributes[11] from sheet
                            // 5.
                            if (typeId == 32) {
                                GameEngine.spriteSheets[5].drawFrame(attributes[11], posX >> 8, posY >> 8, 0);
                                break;
                            }
                            // A direction-frame enemy still on its type's sheet shows its last
                            // direction frame; once takeDamage has switched sheets, the animation
                            // plays instead.
                            if (sheetIndex == type.attributes[5] && (type.attributes[9] & 1) != 0) {
                                GameEngine.spriteSheets[sheetIndex].drawFrame(baseFrame, posX >> 8, posY >> 8, facing);
                                break;
                            }
                            draw2(g);
                            break;
                        }
                        if (state == 7) {
                            // blink faster at first, slower afterwards
                            if (phase < 30 && (phase < 15 && (phase & 2) != 0 || phase >= 15 && (phase & 4) != 0)) {
                                draw2(g);
                            }
                            break;
                        }
                        if (state == 8) {
                            draw2(g);
                        }
                    } else {
                        // Family 191 leans by its horizontal velocity: the straight-line step in
                        // shorts[3], or for a curve the Bezier x step worked out as in
                        // followCurve.
                        if (typeId == 191) {
                            if (state != 1 && state != 6 && state != 4) {
                                break;
                            }
                            int velocity = 0;
                            switch (shorts[2]) {
                                case 0:
                                    velocity = shorts[3];
                                    break;
                                case 1:
                                    {
                                        short duration;
                                        int elapsed = (duration = shorts[9]) - shorts[0];
                                        int durationSquared = duration * duration;
                                        int twiceElapsed;
                                        int coefficient = (twiceElapsed = elapsed << 1) - (duration << 1) + 1;
                                        velocity = (shorts[3] * coefficient + shorts[5] * (duration - twiceElapsed - 1 << 1)
                                                + shorts[7] * (twiceElapsed + 1) << 8) / durationSquared;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Lean frame 2 is chosen for negative velocity, 4 for positive and 0
                            // for none. For the first 5 draws after a change, the frame before it
                            // (1 or 3) is shown.
                            int leanFrame = 0;
                            // frameCounter counts draws since leanFrame last changed. It
                            // grows on every draw, even while velocity is zero.
                            frameCounter++;
                            if (velocity < 0) {
                                if (baseFrame > 2 || baseFrame == 0) {
                                    frameCounter = 0;
                                }
                                leanFrame = 2;
                            } else if (velocity > 0) {
                                if (baseFrame <= 2) {
                                    frameCounter = 0;
                                }
                                leanFrame = 4;
                            }
                            // use the transition frame until leanFrame has been held long enough
                            if (frameCounter < 5 && leanFrame != 0) {
                                leanFrame--;
                            }
                            baseFrame = leanFrame;
                            int paletteFlag;
                            // A nonzero attributes[2], or the group's attributes[0] when that is
                            // 0, selects variant 1 on sheetIndex, while the frame itself is drawn
                            // from sheet 10.
                            if ((paletteFlag = attributes[2] & 0xff) == 0 && owner != null && owner.kind == 6) {
                                paletteFlag = owner.attributes[0];
                            }
                            if (paletteFlag != 0) {
                                GameEngine.spriteSheets[sheetIndex].setVariant(1);
                            } else {
                                GameEngine.spriteSheets[sheetIndex].setVariant(0);
                            }
                            GameEngine.spriteSheets[10].drawFrame(leanFrame, posX >> 8, posY >> 8, 0);
                            break;
                        }
                        // Other live enemies draw from their type's sheet: a direction frame, the
                        // still frame in attributes[11], or the running animation when
                        // attributes[12] names one.
                        sheetIndex = type.attributes[5];
                        byte frame = attributes[11];
                        if ((type.attributes[9] & 1) != 0) {
                            GameEngine.spriteSheets[sheetIndex].drawFrame(baseFrame, posX >> 8, posY >> 8, facing);
                        } else if (frame != -1) {
                            GameEngine.spriteSheets[sheetIndex].drawFrame(frame, posX >> 8, posY >> 8, facing);
                        } else if (attributes[12] != -1) {
                            draw2(g);
                        }
                        GameEngine.spriteSheets[sheetIndex].setVariant(0);
                        // Family 46 shows two bars of ten marks: its own health at BAR_MARK and
                        // children[0]'s health at HUD_X from y 83, each against its type's
                        // maximum.
                        if (typeId == 46 && (state == 1 || state == 6)) {
                            short maxHealth = type.shorts[0];
                            g.setColor(16777215);
                            drawBar(g, maxHealth, shorts[12]);
                            GameObject part = children[0];
                            short partMaxHealth = GameEngine.getEntityType(part.attributes[4] & 0xff).shorts[0];
                            g.setColor(16711680);
                            for (int i = 0; i < 10; i++) {
                                if (i * partMaxHealth / 10 < part.shorts[12]) {
                                    g.fillRect(GameListener.HUD_X, 83 + i * 6, 5, 2);
                                }
                            }
                        }
                    }
                    return;
                }
            case 10:
                // Pickups draw only when their type record is kind 9: the type's still frame, or
                // the running animation when that frame is -1.
                if (state == 1) {
                    int x = this.posX >> 8;
                    int y = this.posY >> 8;
                    GameObject type;
                    if ((type = GameEngine.getEntityType(attributes[0] & 0xff)).kind == 9) {
                        byte frame;
                        if ((frame = type.attributes[6]) != -1) {
                            GameEngine.spriteSheets[type.sheetIndex].drawFrame(frame, x, y, 0);
                            return;
                        }
                        draw2(g);
                        return;
                    }
                }
                break;
            case 12:
                {
                    // Kind 12 positions are offsets from the player.
                    GameEngine.spriteSheets[sheetIndex].drawAnimation(animation, baseFrame,
                            this.posX + GameEngine.player.posX >> 8, this.posY + GameEngine.player.posY >> 8, facing & 7);
                    return;
                }
            case 15:
            case 16:
            case 17:
            case 21:
                draw2(g);
                return;
            case 19:
                {
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0 && owner.state != 6 && owner.state != 5) {
                        // While the vertical beam is active, drawing also drops the target.
                        if (GameEngine.verticalBeamActive) {
                            target = null;
                            break;
                        }
                        boolean fromPlayer;
                        if ((!(fromPlayer = owner.kind == 3) || showBeams) && target != null) {
                            int startX = owner.posX >> 8;
                            int startY = owner.posY >> 8;
                            // Beams aimed at an enemy start 25 px above the owner.
                            if (target.kind == 8) {
                                startY -= 25;
                            }
                            int targetX = target.posX >> 8;
                            int targetY = target.posY >> 8;
                            int endY = targetY;
                            int halfWidth;
                            // halfWidth is half the target's box width: from the type record for
                            // enemies, from the object's own attributes[3] for others, and fixed
                            // at 3 for kinds 36 and 40.
                            if (target.kind == 8) {
                                halfWidth = GameEngine.getEntityType(target.attributes[4] & 0xff).attributes[3] >> 1;
                            } else if (target.kind != 36 && target.kind != 40) {
                                halfWidth = target.attributes[3] >> 1;
                            } else {
                                halfWidth = 3;
                            }
                            int left = targetX - halfWidth;
                            int width = halfWidth << 1;
                            int endX;
                            // beamProgress, the beam's progress, is a fraction in 1/256 steps. Below 256 the beam tip
                            // moves along the line toward the target; for example, dx 100 at
                            // progress 128 puts the tip 50 pixels along.
                            if (beamProgress < 256) {
                                // beam still extending towards the target
                                int dx = targetX - startX;
                                int dy = targetY - startY;
                                endX = startX + (dx * beamProgress >> 8);
                                endY = startY + (dy * beamProgress >> 8);
                            } else {
                                // Once fully extended, the tip sweeps across the target's width by
                                // sweep/256. For example, half width 10 and sweep 64 give left
                                // + 5.
                                endX = left + (width * sweep >> 8);
                                if (state == 2) {
                                    posX = endX << 8;
                                    posY = endY << 8;
                                    draw2(g);
                                }
                            }
                            // Player beams draw their line only while extending or holding; enemy
                            // beams draw whenever they have a target.
                            if (fromPlayer) {
                                g.setColor(16711680);
                                if (state == 2 || state == 1) {
                                    g.drawLine(startX, startY, endX, endY);
                                }
                            } else {
                                g.setColor(65280);
                                g.drawLine(startX, startY, endX, endY);
                            }
                            // The chain to the second enemy sweeps across its width with the same
                            // sweep value and draws the beam sprite at its end.
                            if (showBeams && state == 2 && GameEngine.hasPowerup(6) && target.target != null) {
                                GameObject next;
                                int nextX = (next = target.target).posX >> 8;
                                int nextY = next.posY >> 8;
                                int nextHalfWidth;
                                if (next.kind == 8) {
                                    nextHalfWidth = GameEngine.getEntityType(next.attributes[4] & 0xff).attributes[3] >> 1;
                                } else if (next.kind != 36 && next.kind != 40) {
                                    nextHalfWidth = next.attributes[3] >> 1;
                                } else {
                                    nextHalfWidth = 3;
                                }
                                int chainX = nextX - nextHalfWidth + ((nextHalfWidth << 1) * sweep >> 8);
                                g.drawLine(endX, endY, chainX, nextY);
                                posX = chainX << 8;
                                posY = nextY << 8;
                                draw2(g);
                            }
                        }
                        return;
                    }
                    break;
                }
            case 22:
            case 39:
                {
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0) {
                        if (target != null) {
                            // Two lines from 25 px above the owner to points 7 px left and 8 px
                            // right of the target.
                            int startX = owner.posX >> 8;
                            int startY = (owner.posY >> 8) - 25;
                            int endX = (target.posX >> 8) - 7;
                            int endY = target.posY >> 8;
                            g.setColor(255);
                            g.drawLine(startX, startY, endX, endY);
                            g.drawLine(startX, startY, endX + 15, endY);
                        }
                        return;
                    }
                    break;
                }
            case 24:
            case 32:
                if (state == 1) {
                    // Only kind-25 children are drawn, and only when their bounds overlap the
                    // screen vertically.
                    for (int i = 0; i < children.length; i++) {
                        GameObject child;
                        if ((child = children[i]).kind == 25) {
                            byte frame = child.attributes[0];
                            byte flags = child.attributes[1];
                            GameEngine.spriteSheets[child.sheetIndex].computeBounds(frame, child.posX >> 8, child.posY >> 8, flags);
                            if (SpriteSheet.bounds[3] >= 0 && SpriteSheet.bounds[1] <= GameListener.SCREEN_HEIGHT) {
                                GameEngine.spriteSheets[child.sheetIndex].drawFrame(frame, child.posX >> 8, child.posY >> 8, flags);
                            }
                        }
                    }
                }
                break;
            case 30:
                {
                    if (state == 1 || state == 4) {
                        // attributes[0] picks the layout: 0 puts the portrait at the top with text
                        // to its right, 1 a box centred vertically, and 3 a box at the bottom of
                        // the view.
                        switch (attributes[0]) {
                            case 0:
                                {
                                    // portraitFrames maps attributes[1] to a frame of sheet 15,
                                    // and codeToIndex picks the image drawn beneath that frame.
                                    int frame = GameEngine.portraitFrames[attributes[1]];
                                    GameEngine.spriteSheets[15].computeBounds(frame, 0, 0, 0);
                                    int bottom = SpriteSheet.bounds[3];
                                    GameEngine.spriteSheets[15].drawFrame(frame, 0, 0, 0);
                                    GameEngine.drawSpriteImage(codeToIndex(frame), 0, bottom, 0);
                                    GameEngine.spriteSheets[15].drawFrame(3, 34, 5, 0);
                                    messageText = FrameFactory.loadText(shorts[1], messageText);
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(messageText, null, GameListener.SCREEN_WIDTH - 50, (short) 95);
                                    }
                                    FrameFactory.drawLines(messageText, textLines, 1, textLines[0], 50, 12, 0);
                                    // The closing marker sits 10 px below the last line of text.
                                    GameEngine.spriteSheets[15].drawFrame(3, 34, 12 + textLines[0] * FrameFactory.lineHeight() + 10, 2);
                                    break outer;
                                }
                            case 1:
                                {
                                    int frame = GameEngine.portraitFrames[attributes[1]];
                                    GameEngine.spriteSheets[15].computeBounds(frame, GameListener.SCREEN_WIDTH >> 1, GameListener.SCREEN_HEIGHT >> 1, 0);
                                    int imageHeight;
                                    int boxHeight = (imageHeight = SpriteSheet.bounds[3] - SpriteSheet.bounds[1]) + (FrameFactory.lineHeight() << 1);
                                    int boxTop = GameListener.SCREEN_HEIGHT - boxHeight >> 1;
                                    GameEngine.setColorClip(g, 1962934272, 0, boxTop, GameListener.SCREEN_WIDTH, boxHeight);
                                    GameEngine.spriteSheets[15].drawFrame(frame, 15, boxTop, 0);
                                    GameEngine.drawSpriteImage(codeToIndex(frame), 15, boxTop + imageHeight, 0);
                                    messageText = FrameFactory.loadText(shorts[1], messageText);
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(messageText, null, GameListener.SCREEN_WIDTH - 55, (short) 95);
                                    }
                                    FrameFactory.drawLines(messageText, textLines, 1, textLines[0], 55, GameListener.SCREEN_HEIGHT >> 1, 2);
                                    break outer;
                                }
                            case 3:
                                {
                                    TextBuffer text;
                                    if (shorts[1] == 0) {
                                        text = GameEngine.lineOneText;
                                    } else if (shorts[1] == 1) {
                                        text = GameEngine.lineTwoText;
                                    } else {
                                        text = FrameFactory.loadText(shorts[1], null);
                                    }
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(text, null, TileScroller.viewWidth - 20, (short) 95);
                                    }
                                    // These sizes come from SpriteSheet.bounds as left by the last
                                    // computeBounds call made anywhere.
                                    int frameWidth = SpriteSheet.bounds[2] - SpriteSheet.bounds[0];
                                    int frameHeight = SpriteSheet.bounds[3] - SpriteSheet.bounds[1];
                                    int boxHeight = textLines[0] * FrameFactory.lineHeight() + 10 + 30;
                                    int textTop = TileScroller.viewHeight - boxHeight + 30;
                                    GameEngine.setColorClip(g, 1962934272, 30, TileScroller.viewHeight - boxHeight, TileScroller.viewWidth, boxHeight);
                                    int promptY = TileScroller.viewHeight - boxHeight + frameHeight / 2;
                                    int promptId = 291;
                                    // Prompt text 292 is used for texts beyond the two fixed
                                    // lines, and 291 otherwise.
                                    if (shorts[1] > 1) {
                                        promptId = 292;
                                    }
                                    int promptWidth = FrameFactory.textWidth(GameEngine.scratchText = FrameFactory.loadText(promptId, GameEngine.scratchText));
                                    int promptX = GameListener.SCREEN_WIDTH - (frameWidth >> 1) - promptWidth >> 1;
                                    FrameFactory.drawText(GameEngine.scratchText, promptX + (frameWidth >> 1), promptY - (frameHeight >> 2), 0);
                                    FrameFactory.drawLines(text, textLines, 1, textLines[0], 40, textTop, 0);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 33:
                if (state != 1) {
                    return;
                }
                draw2(g);
                return;
            case 35:
                // For the first 11 frames a full-screen fill is drawn, its top byte lowered by
                // phase * 95 / 10 each frame.
                if (phase <= 10) {
                    GameEngine.setColorClip(g, -54999 - (phase * 95 / 10 << 24), 0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
                    return;
                }
                break;
            case 36:
                if (state != 0 && state != 3) {
                    // A waiting mine shows frame 1 for the first half of each attributes[0]-frame
                    // period, which update sets from the distance to the player.
                    if (state == 1) {
                        if (attributes[0] > 0 && phase % attributes[0] <= attributes[0] / 2) {
                            GameEngine.spriteSheets[13].drawFrame(1, this.posX >> 8, this.posY >> 8, 0);
                            return;
                        }
                        GameEngine.spriteSheets[13].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                    if (state == 4) {
                        GameEngine.spriteSheets[13].drawFrame(1, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                    if (state == 2) {
                        draw2(g);
                        return;
                    }
                    if (state == 6) {
                        GameEngine.spriteSheets[13].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                }
                break;
            case 37:
                GameEngine.spriteSheets[sheetIndex].drawFrame(attributes[0], this.posX >> 8, this.posY >> 8, 0);
                return;
            case 38:
                return;
            case 40:
                if (state != 0 && state != 3) {
                    // Live mines show step 0 of sequence 3; arming, firing and dying mines play
                    // their current animation.
                    if (state != 1 && state != 6) {
                        if (state != 8 && state != 4 && state != 2) {
                            break;
                        }
                        draw2(g);
                        return;
                    }
                    GameEngine.spriteSheets[sheetIndex].drawAnimation(3, 0, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                break;
            case 41:
                if (state != 3) {
                    // A dying boss shows frame 0 untransformed. Stages 0 and 1 draw it with
                    // transform 2, later stages untransformed, and the health bar draws in every
                    // visible state.
                    if (state == 2) {
                        GameEngine.spriteSheets[8].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                    } else if (state != 0 && state != 7) {
                        int flags = attributes[7] != 0 && attributes[7] != 1 ? 0 : 2;
                        GameEngine.spriteSheets[8].drawFrame(0, this.posX >> 8, this.posY >> 8, flags);
                    }
                    if (state != 0) {
                        g.setColor(16777215);
                        drawBar(g, shorts[11], shorts[10]);
                        return;
                    }
                }
                break;
            case 42:
                return;
            case 43:
                return;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                {
                    switch (this.kind) {
                        case 45:
                            if (shorts[0] != -1 && attributes[2] != 1 && attributes[2] != 2) {
                                drawCaption(g, shorts[0], true);
                            }
                            if (shorts[1] != -1) {
                                drawCaption(g, shorts[1], false);
                                return;
                            }
                            break;
                        case 46:
                            {
                                if (attributes[2] == 1) {
                                    // menu items keep pixel coordinates; the sprite drawer expects fixed point
                                    posX <<= 8;
                                    posY <<= 8;
                                    draw2(g);
                                    posX >>= 8;
                                    posY >>= 8;
                                }
                                // Mode 2 draws frame attributes[4] of its sheet, aligned by
                                // attributes[1].
                                if (attributes[2] == 2 && GameEngine.spriteSheets[sheetIndex] != null) {
                                    GameEngine.spriteSheets[sheetIndex].computeBounds(attributes[4], 0, 0, 0);
                                    int height = SpriteSheet.bounds[3] - SpriteSheet.bounds[1];
                                    int width = SpriteSheet.bounds[2] - SpriteSheet.bounds[0];
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    GameEngine.spriteSheets[sheetIndex].drawFrame(attributes[4], x, y, 0);
                                }
                                // Mode 4 draws text shorts[0], aligned by attributes[1].
                                if (attributes[2] == 4) {
                                    GameEngine.scratchText = FrameFactory.loadText(shorts[0], GameEngine.scratchText);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameEngine.scratchText);
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameEngine.scratchText, x, y, 2 | flags);
                                }
                                // attributes[0] selects the extra content drawn after the base
                                // item.
                                GameEngine.workText.setLength(0);
                                if (attributes[0] == 1) {
                                    if (GameEngine.randomText == null) {
                                        GameEngine.randomText = new TextBuffer(5, GameEngine.scratchText.font());
                                        GameEngine.randomTimer = 40;
                                    }
                                    // A new random number every 41 draws, shown as three digits, a
                                    // point and one digit: 4567 becomes 456.7.
                                    if (++GameEngine.randomTimer > 40) {
                                        GameEngine.randomTimer = 0;
                                        int number = GameEngine.randomRange(1000, 9999);
                                        GameEngine.randomText.setLength(0);
                                        GameEngine.randomText.append(number % 10000 / 10);
                                        GameEngine.randomText.append(".");
                                        GameEngine.randomText.append(number % 10);
                                    }
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameEngine.randomText);
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameEngine.randomText, x, y, 2 | flags);
                                }
                                // On screen 6 the item's loop sequence follows the selected slot
                                // and tier.
                                if (attributes[0] == 3 && GameEngine.currentScreenId == 6) {
                                    // Three tiers per slot, so slot 1 tier 2 gives 2 + 3 + 2 = 7.
                                    attributes[5] = (byte) (2 + GameEngine.shopSlot * 3 + GameEngine.shopTier);
                                }
                                if (attributes[0] == 2) {
                                    GameEngine.workText.setLength(0);
                                    GameEngine.workText.append(GameEngine.money);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameEngine.workText);
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameEngine.workText, x, y, 2 | flags);
                                }
                                if (attributes[0] == 4) {
                                    for (int i = 0; i < 3; i++) {
                                        // Each of the slot's three tier icons is frame 6 when owned,
                                        // 5 when affordable and 8 otherwise. They are 24 pixels
                                        // apart.
                                        int frame = GameEngine.ownedTiers[GameEngine.shopSlot] > i ? 6
                                                : GameEngine.money >= getUpgradeCost(i, GameEngine.shopSlot) ? 5 : 8;
                                        GameEngine.spriteSheets[11].drawFrame(frame, posX + i * 24, posY, 0);
                                    }
                                    // The tier cursor sits on the selected icon, shifted 2 pixels
                                    // left and 3 up.
                                    GameEngine.spriteSheets[11].drawFrame(20, posX + GameEngine.shopTier * 24 - 2, posY - 3, 0);
                                }
                                if (attributes[0] == 5) {
                                    int cost;
                                    if ((cost = getUpgradeCost(GameEngine.shopTier, GameEngine.shopSlot)) < 0) {
                                        cost = 0;
                                    }
                                    GameEngine.workText.setLength(0);
                                    GameEngine.workText.append(cost);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameEngine.workText);
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameEngine.workText, x, y, 2 | flags);
                                }
                                if (attributes[0] == 6) {
                                    GameEngine.scratchText = FrameFactory.loadText(
                                            GameEngine.tierNameIds[GameEngine.shopSlot * 3 + GameEngine.shopTier], GameEngine.scratchText);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameEngine.scratchText);
                                    int x = GameEngine.alignX(attributes[1], posX, width);
                                    int y = GameEngine.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    short[] lines = FrameFactory.wrapText(GameEngine.scratchText, null, 125, GameEngine.BREAK_CHAR);
                                    FrameFactory.drawLines(GameEngine.scratchText, lines, 1, lines[0], x, y, flags);
                                }
                                if (attributes[0] == 8) {
                                    // zero-padded ten digit number
                                    GameEngine.workText.setLength(0);
                                    GameEngine.workText.append("0000000000");
                                    // Digits are written from the right, so 1234 gives 0000001234
                                    // and 0 leaves all ten zeros.
                                    int remaining = owner.blinkTimer;
                                    int index = 10;
                                    for (; remaining > 0; remaining /= 10) {
                                        index--;
                                        GameEngine.workText.setCharAt(index, (char) ('0' + remaining % 10));
                                    }
                                    FrameFactory.drawText(GameEngine.workText, posX, posY, 3);
                                }
                                if (attributes[0] == 9) {
                                    // blinkTimer is the slide offset from updateSlide. Text is
                                    // drawn at posX + blinkTimer + 1, so it is at posX when
                                    // blinkTimer is -1, and -1 marks the slide as finished.
                                    updateSlide(0);
                                    FrameFactory.drawText(GameEngine.scratchText = FrameFactory.loadText(60, GameEngine.scratchText),
                                            posX + blinkTimer + 1, posY, 0);
                                    // The screen definition's blinkTimer keeps the highest total
                                    // reached, which code 8 prints.
                                    if (blinkTimer == -1 && owner.blinkTimer < GameEngine.score) {
                                        owner.blinkTimer = GameEngine.score;
                                    }
                                    if (blinkTimer == -1) {
                                        GameEngine.workText.setLength(0);
                                        GameEngine.workText.append(GameEngine.score);
                                        FrameFactory.drawText(GameEngine.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 11) {
                                    // Starts 50 px farther out than code 9, so it arrives later.
                                    // Once in place it shows the continue bonus and raises the
                                    // stored total to score plus that bonus.
                                    updateSlide(50);
                                    GameEngine.workText.setLength(0);
                                    GameEngine.scratchText = FrameFactory.loadText(265, GameEngine.scratchText);
                                    GameEngine.workText.append(GameEngine.scratchText);
                                    GameEngine.workText.append(" ");
                                    GameEngine.workText.append(GameEngine.continuesUsed);
                                    GameEngine.workText.append(":");
                                    FrameFactory.drawText(GameEngine.workText, posX + blinkTimer + 1, posY, 0);
                                    // With 2 continues used the bonus is 100000 - 20000 = 80000.
                                    if (blinkTimer == -1 && owner.blinkTimer < GameEngine.score + 100000 - GameEngine.continuesUsed * 10000) {
                                        owner.blinkTimer = GameEngine.score + 100000 - GameEngine.continuesUsed * 10000;
                                    }
                                    if (blinkTimer == -1) {
                                        GameEngine.workText.setLength(0);
                                        GameEngine.workText.append(100000 - GameEngine.continuesUsed * 10000);
                                        FrameFactory.drawText(GameEngine.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 12) {
                                    GameEngine.workText.setLength(0);
                                    GameEngine.scratchText = FrameFactory.loadText(61, null);
                                    GameEngine.workText.append(GameEngine.scratchText);
                                    GameEngine.workText.append(":  ");
                                    GameEngine.workText.append(GameEngine.score);
                                    FrameFactory.drawText(GameEngine.workText, posX, posY, 10);
                                }
                                // A left arrow shows when a lower level exists, and a right arrow
                                // when the next level up to 7 is unlocked.
                                if (attributes[0] == 15) {
                                    TextBuffer label;
                                    FrameFactory.drawText(label = FrameFactory.loadText(GameEngine.levelNameIds[owner.level], null),
                                            posX, posY, 1);
                                    int width = FrameFactory.textWidth(label);
                                    if (owner.level > 0) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX - 8 - (width >> 1), posY + 5, 1);
                                    }
                                    if (owner.level < 7 && GameEngine.levelUnlocked[owner.level + 1]) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX + 8 + (width >> 1), posY + 5, 0);
                                    }
                                }
                                if (attributes[0] == 16) {
                                    // Levels 0 to 3 use text 23, 4 to 7 text 25, and 8 or more
                                    // text 288.
                                    int textId = owner.level > 3 ? 25 : 23;
                                    if (owner.level >= 8) {
                                        textId = 288;
                                    }
                                    FrameFactory.drawText(GameEngine.scratchText = FrameFactory.loadText(textId, GameEngine.scratchText), posX, posY, 1);
                                }
                                if (attributes[0] == 17) {
                                    int medals = 0;
                                    for (int bit = 0; bit < 3; bit++) {
                                        // This counts the set bits among the low three medal bits
                                        // of the current level.
                                        if ((GameEngine.medalFlags[GameEngine.levelIndex] & 1 << bit) != 0) {
                                            medals++;
                                        }
                                    }
                                    GameEngine.workText.setLength(0);
                                    GameEngine.workText.append(medals);
                                    GameEngine.workText.append(" ");
                                    GameEngine.scratchText = FrameFactory.loadText(262, GameEngine.scratchText);
                                    GameEngine.workText.append(GameEngine.scratchText);
                                    FrameFactory.drawText(GameEngine.workText, posX, posY, 0);
                                }
                                // Codes 18 to 20 switch their frame to 53 when medal bit 0, 1 or 2
                                // of the current level is set.
                                if (attributes[0] == 18 && (GameEngine.medalFlags[GameEngine.levelIndex] & 1) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 19 && (GameEngine.medalFlags[GameEngine.levelIndex] & 2) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 20 && (GameEngine.medalFlags[GameEngine.levelIndex] & 4) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 21) {
                                    if (owner.level > 0) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX - 8, posY + 10, 1);
                                    }
                                    if (owner.level < 6) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX + 143, posY + 10, 0);
                                    }
                                    // The name has seven characters, 20 pixels apart. The cursor
                                    // marks sit above and below the selected one. The left arrow
                                    // shows above 0 and the right arrow below 6.
                                    int cursorX = posX + 9 + owner.level * 20;
                                    GameEngine.spriteSheets[11].drawFrame(9, cursorX, posY + 20, 4);
                                    GameEngine.spriteSheets[11].drawFrame(9, cursorX, posY - 5, 5);
                                    // Each name character is an index into text 233, drawn one at
                                    // a time 20 px apart.
                                    for (int i = 0; i < 7; i++) {
                                        GameEngine.nameText.setLength(1);
                                        GameEngine.nameText.setCharAt(0, FrameFactory.loadText(233, null).charAt(GameEngine.playerName[i]));
                                        FrameFactory.drawText(GameEngine.nameText, posX + 6 + i * 20, posY + 3, 0);
                                    }
                                }
                                if (attributes[0] == 22) {
                                    // Level 8 shows the overall table. Other levels show title 26
                                    // + level % 4 and five entries, stored lowest first, so rank 4
                                    // is drawn as number 1.
                                    if (owner.level == 8) {
                                        int y = posY + 13;
                                        int x = posX - 70;
                                        for (int rank = 0; rank < GameEngine.highScores.length; rank++) {
                                            GameEngine.workText.setLength(0);
                                            GameEngine.workText.append(rank + 1);
                                            GameEngine.workText.append(".");
                                            FrameFactory.drawText(GameEngine.workText, x, y, 4);
                                            GameEngine.workText.setLength(7);
                                            TextBuffer alphabet = FrameFactory.loadText(233, null);
                                            for (int i = 0; i < 7; i++) {
                                                GameEngine.workText.setCharAt(i, alphabet.charAt(GameEngine.highScoreNames[rank][i]));
                                            }
                                            FrameFactory.drawText(GameEngine.workText, x + 10, y, 4);
                                            GameEngine.workText.setLength(0);
                                            GameEngine.workText.append(GameEngine.highScores[rank]);
                                            FrameFactory.drawText(GameEngine.workText, posX + 70, y, 8);
                                            y += 20;
                                        }
                                    } else {
                                        FrameFactory.drawText(GameEngine.scratchText = FrameFactory.loadText(26 + owner.level % 4, GameEngine.scratchText),
                                                posX, posY, 1);
                                        GameEngine.spriteSheets[11].drawFrame(9, posX - 40, posY + 5, 1);
                                        GameEngine.spriteSheets[11].drawFrame(9, posX + 40, posY + 5, 0);
                                        int y = posY + 13;
                                        int x = posX - 70;
                                        for (int rank = 4; rank > -1; rank--) {
                                            GameEngine.workText.setLength(0);
                                            GameEngine.workText.append(5 - rank);
                                            GameEngine.workText.append(".");
                                            FrameFactory.drawText(GameEngine.workText, x, y, 4);
                                            GameEngine.workText.setLength(0);
                                            for (int i = 0; i < 7; i++) {
                                                GameEngine.workText.append(new Character(FrameFactory.loadText(233, null)
                                                        .charAt(GameEngine.levelHighScoreNames[owner.level * 5 + rank][i])).toString());
                                            }
                                            FrameFactory.drawText(GameEngine.workText, x + 10, y, 4);
                                            GameEngine.workText.setLength(0);
                                            GameEngine.workText.append(GameEngine.levelHighScores[owner.level][rank]);
                                            FrameFactory.drawText(GameEngine.workText, posX + 70, y, 8);
                                            y += 20;
                                        }
                                    }
                                }
                                if (attributes[0] == 23) {
                                    // Starts 100 px farther out. Once in place with autoFire off,
                                    // the stored total becomes twice score plus bonus, the doubled
                                    // figure the level-end screen gives.
                                    updateSlide(100);
                                    short[] lines = FrameFactory.wrapText(GameEngine.scratchText = FrameFactory.loadText(267, GameEngine.scratchText), null, 105, GameEngine.BREAK_CHAR);
                                    FrameFactory.drawLines(GameEngine.scratchText, lines, 1, lines[0], posX + blinkTimer + 1, posY, 4);
                                    if (blinkTimer == -1 && !GameEngine.autoFire
                                            && owner.blinkTimer < 2 * (GameEngine.score + 100000 - GameEngine.continuesUsed * 10000)) {
                                        owner.blinkTimer = 2 * (GameEngine.score + 100000 - GameEngine.continuesUsed * 10000);
                                    }
                                    if (blinkTimer == -1) {
                                        GameEngine.workText.setLength(0);
                                        GameEngine.workText.append(GameEngine.autoFire ? "0" : "x2");
                                        FrameFactory.drawText(GameEngine.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 25) {
                                    GameEngine.workText.setLength(0);
                                    GameEngine.scratchText = FrameFactory.loadText(289, GameEngine.scratchText);
                                    GameEngine.workText.append(GameEngine.scratchText);
                                    GameEngine.workText.append("|");
                                    GameEngine.scratchText = FrameFactory.loadText(290, GameEngine.scratchText);
                                    GameEngine.workText.append(GameEngine.scratchText);
                                    short[] lines = FrameFactory.wrapText(GameEngine.workText, null, 160, GameEngine.BREAK_CHAR);
                                    FrameFactory.drawLines(GameEngine.workText, lines, 1, lines[0], posX, posY, 3);
                                    FrameFactory.setFont(GameEngine.defaultFont);
                                    // owner.level serves here as a fixed-point x for a black wipe 50
                                    // pixels high. It grows by 3000 per draw, about 11.7 pixels,
                                    // and stops once it passes the screen width. owner.drawX steps
                                    // through 0 to 3 meanwhile.
                                    if (owner.level >> 8 <= GameListener.SCREEN_WIDTH) {
                                        owner.level += 3000;
                                        g.setColor(0);
                                        g.fillRect(owner.level >> 8, 0, GameListener.SCREEN_WIDTH - (owner.level >> 8), 50);
                                        owner.drawX = (owner.drawX + 1) % 4;
                                    }
                                }
                                // Codes 26 to 28 show the three medal lines sliding in 50 px
                                // apart, with frame 53 when the medal is earned and 54 when not.
                                if (attributes[0] == 26 || attributes[0] == 27 || attributes[0] == 28) {
                                    TextBuffer text = attributes[0] == 26 ? GameEngine.lineZeroText
                                            : attributes[0] == 27 ? GameEngine.lineOneText : GameEngine.lineTwoText;
                                    int medalBit = attributes[0] == 26 ? 1 : attributes[0] == 27 ? 2 : 4;
                                    short[] lines = FrameFactory.wrapText(text, null, 115, GameEngine.BREAK_CHAR);
                                    updateSlide(50 * (attributes[0] - 26));
                                    FrameFactory.drawLines(text, lines, 1, lines[0], posX + blinkTimer + 20, posY - 10, 4);
                                    if (blinkTimer == -1) {
                                        if ((GameEngine.medalFlags[GameEngine.levelIndex] & medalBit) != 0) {
                                            GameEngine.spriteSheets[11].drawFrame(53, posX, posY, 0);
                                        } else {
                                            GameEngine.spriteSheets[11].drawFrame(54, posX, posY, 0);
                                        }
                                    }
                                }
                                if (attributes[0] == 30) {
                                    FrameFactory.drawLines(GameEngine.creditsText, GameEngine.creditsLayout, 1, GameEngine.creditsLayout[0], posX, posY, 3);
                                    FrameFactory.setFont(GameEngine.defaultFont);
                                }
                                return;
                            }
                        case 47:
                            // On screen 5 the low two bits of the first two children mirror
                            // soundOn and autoFire, 1 when on and 2 when off, and drawItemList
                            // shows text 85 or 86 beside them.
                            if (attributes[2] == 0 && GameEngine.currentScreenId == 5) {
                                boolean[] settings = {GameEngine.soundOn, GameEngine.autoFire};
                                for (int i = 0; i < settings.length; i++) {
                                    children[i].attributes[0] &= ~3;
                                    if (settings[i]) {
                                        children[i].attributes[0] |= 1;
                                    } else {
                                        children[i].attributes[0] |= 2;
                                    }
                                }
                            }
                            drawItemList(g);
                            return;
                        case 49:
                            {
                                int left;
                                // An outline whose top-right corner is cut by a 10 px diagonal.
                                int cornerX = (left = posX) + shorts[0] - 10;
                                int right = left + shorts[0];
                                int top;
                                int cornerY = (top = posY) + 10;
                                int bottom = top + shorts[1];
                                g.setColor(4473924);
                                g.drawLine(left, top, cornerX, top);
                                g.drawLine(cornerX, top, right, cornerY);
                                g.drawLine(right, cornerY, right, bottom);
                                g.drawLine(right, bottom, left, bottom);
                                g.drawLine(left, bottom, left, top);
                                return;
                            }
                        case 50:
                            // Only the text box whose attributes[3] matches the screen's focus in
                            // owner.attributes[2] draws.
                            if (shorts[0] != -1 && attributes[3] == owner.attributes[2]) {
                                boolean canScrollUp = false;
                                boolean canScrollDown = false;
                                GameEngine.scratchText = FrameFactory.loadText(shorts[0], GameEngine.scratchText);
                                // pull the scroll position back while the remaining lines don't fill the box
                                while ((GameEngine.scrollLayout[0] - shorts[1] + 1) * FrameFactory.lineHeight() < shorts[3]) {
                                    shorts[1]--;
                                    if (shorts[1] < 0) {
                                        shorts[1] = 0;
                                        break;
                                    }
                                }
                                int visibleLines;
                                // At most as many lines as fit in shorts[3] px, and no more than
                                // remain after the scroll.
                                if ((visibleLines = shorts[3] / FrameFactory.lineHeight()) > GameEngine.scrollLayout[0] - shorts[1]) {
                                    visibleLines = GameEngine.scrollLayout[0] - shorts[1];
                                }
                                // Text 98, or a box whose attributes[2] is nonzero, shows workText
                                // instead of the loaded text.
                                FrameFactory.drawLines(shorts[0] != 98 && attributes[2] == 0 ? GameEngine.scratchText : GameEngine.workText,
                                        GameEngine.scrollLayout, 1 + shorts[1], visibleLines, posX, posY, 4);
                                if (shorts[1] > 0) {
                                    canScrollUp = true;
                                }
                                if ((GameEngine.scrollLayout[0] - shorts[1]) * FrameFactory.lineHeight() > shorts[3]) {
                                    canScrollDown = true;
                                }
                                if (GameEngine.spriteSheets[11] != null) {
                                    if (canScrollUp) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX - 14, posY + 2, 5);
                                    }
                                    if (canScrollDown) {
                                        GameEngine.spriteSheets[11].drawFrame(9, posX - 14, posY + shorts[3], 4);
                                    }
                                    drawMarkers(g);
                                    return;
                                }
                            }
                            break;
                        case 51:
                            // A panel drawn when its attributes[1] matches the screen focus;
                            // attributes[2] places its title left, right or centre.
                            if (attributes[1] == owner.attributes[2] && attributes[0] == 0) {
                                GameEngine.setColorClip(g, -872415232, posX, posY, shorts[0], shorts[1]);
                                g.setColor(10066329);
                                g.drawRect(posX, posY, shorts[0], shorts[1]);
                                if (shorts[2] != -1) {
                                    GameEngine.scratchText = FrameFactory.loadText(shorts[2], GameEngine.scratchText);
                                    switch (attributes[2]) {
                                        case 0:
                                            FrameFactory.drawText(GameEngine.scratchText, posX + 10, posY + 10, 0);
                                            break;
                                        case 1:
                                            FrameFactory.drawText(GameEngine.scratchText, posX + shorts[0] - 10, posY + 10, 8);
                                            return;
                                        case 2:
                                            FrameFactory.drawText(GameEngine.scratchText, posX + shorts[0] / 2, posY + 10, 1);
                                            return;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 100:
                // Without powerup 8 it sinks by 800 per draw and parks 10 px below the screen;
                // this movement happens in draw, not in update.
                if (!GameEngine.hasPowerup(8) && (this.posY += 800) > GameListener.SCREEN_HEIGHT << 8) {
                    this.posY = GameListener.SCREEN_HEIGHT + 10 << 8;
                    return;
                }
                // Frame 38 is used for steer from -1 to 1, 39 below that and 40 above.
                if (steer <= 1 && steer >= -1) {
                    GameEngine.spriteSheets[sheetIndex].drawFrame(38, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                if (steer < -1) {
                    GameEngine.spriteSheets[sheetIndex].drawFrame(39, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                if (steer > 1) {
                    GameEngine.spriteSheets[sheetIndex].drawFrame(40, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                break;
            case 103:
                {
                    // Shows attributes[0] as a number beside the popup animation; value 2 is
                    // shifted right by the width of text 100.
                    GameEngine.scoreText.setLength(0);
                    GameEngine.scoreText.append(attributes[0]);
                    if (attributes[0] == 2) {
                        int labelWidth = FrameFactory.textWidth(FrameFactory.loadText(100, null));
                        GameEngine.spriteSheets[sheetIndex].drawAnimation(animation, baseFrame, (this.posX >> 8) + 2 + labelWidth, (this.posY >> 8) + 4, 0);
                        FrameFactory.drawText(GameEngine.scoreText, (this.posX >> 8) + 13 + labelWidth, this.posY >> 8, 1);
                        return;
                    }
                    if (attributes[0] > 0) {
                        GameEngine.spriteSheets[sheetIndex].drawAnimation(animation, baseFrame, (this.posX >> 8) + 2, (this.posY >> 8) + 4, 0);
                        FrameFactory.drawText(GameEngine.scoreText, (this.posX >> 8) + 13, this.posY >> 8, 1);
                        return;
                    }
                    break;
                }
            case 104:
                {
                    // Draws one line from the position to the end in shorts[3] and [4], vertical
                    // when dy is larger and horizontal otherwise. A horizontal line from a kind-43
                    // emitter is not drawn.
                    GameEngine.spriteSheets[2].computeBounds(GameEngine.spriteSheets[2].frameAt(shorts[5], 0), 0, 0, 0);
                    int x = this.posX >> 8;
                    int y = this.posY >> 8;
                    short endX = shorts[3];
                    short endY = shorts[4];
                    int dx = Math.abs(x - endX);
                    int dy;
                    if ((dy = Math.abs(y - endY)) > dx) {
                        if (endY < y) {
                            y = endY;
                        }
                        g.setColor(65280);
                        g.drawLine(x, y, x, y + dy);
                        return;
                    }
                    if (owner.kind != 43) {
                        if (endX < x) {
                            x = endX;
                        }
                        g.setColor(65280);
                        g.drawLine(x, y, x + dx, y);
                        return;
                    }
                    break;
                }
            case 106:
                {
                    // shorts[0] of -2 shows tinyText; any other value names an image.
                    if (shorts[0] == -2) {
                        FrameFactory.drawText(GameEngine.tinyText, this.posX >> 8, this.posY >> 8, 1);
                        return;
                    }
                    GameEngine.drawSpriteImage(shorts[0], this.posX >> 8, this.posY >> 8, 1);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Maps pairs of portrait frame codes to image indices 256 to 261; any other code gives 0.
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
     * Activates the object and gives it a kind-19 beam when attributes[5] is nonzero, so the kind
     * must have an attributes array of at least six entries.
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
        // Any exception from the reader is caught below, leaving later fields at their defaults,
        // and the object is still returned.
        try {
            switch (this.kind) {
                case 2:
                    // Stream positions are pixels, stored shifted into 1/256 px.
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    readHeader(reader);
                    break;
                case 3: {
                    readHeader(reader);
                    // Speeds are read doubled. Health is read in whole units and stored times 256
                    // as both the current and the maximum value.
                    int speedX = reader.read() << 1;
                    int speedY = reader.read() << 1;
                    sheetIndex = 0;
                    attributes[5] = (byte) speedX;
                    attributes[6] = (byte) speedY;
                    attributes[8] = (byte) reader.read();
                    // Loading this kind also replaces the engine-wide playerGun as a side
                    // effect.
                    GameEngine.playerGun = GameEngine.getEntityType(attributes[8] & 0xff);
                    shorts[0] = (short) (reader.read() << 8);
                    shorts[1] = shorts[0];
                    attributes[7] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    shorts[2] = reader.readShort();
                    // A nonzero attributes[9] gives the ship one beam in the entity list plus the
                    // two spare beams, which the ship's own update and draw drive.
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
                    // Every ship also gets a kind-22 object owned by it.
                    GameEngine.addEntity(child = new GameObject(22));
                    child.owner = this;
                    child.target = null;
                    child.blinkTimer = 2;
                    // The ship starts centred on the bottom edge; its first update clamps it 20 px
                    // up.
                    posX = GameListener.SCREEN_WIDTH >> 1 << 8;
                    this.posY = GameListener.SCREEN_HEIGHT << 8;
                    startAnimation(0);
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
                    // The start position is kept in shorts[14] and [15] for paths that loop.
                    shorts[14] = (short) (posX >> 8);
                    shorts[15] = (short) (this.posY >> 8);
                    readHeader(reader);
                    shorts[10] = reader.readShort();
                    // shorts[11] keeps the starting health for the half-health test and the health
                    // bar.
                    shorts[11] = shorts[10];
                    attributes[5] = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    attributes[11] = (byte) reader.read();
                    shorts[12] = reader.readShort();
                    shorts[13] = reader.readShort();
                    attributes[7] = 0;
                    sheetIndex = 8;
                    facing = 2;
                    blinkTimer = 2;
                    startAnimation(0);
                    int count = reader.read() & 0xff;
                    // Parts load only when attributes[0] is 4. Their positions become pixel
                    // offsets from the boss, and kind-43 parts are also added as entities.
                    if (attributes[0] == 4 && count != 0) {
                        children = new GameObject[count];
                        for (int i = 0; i < count; i++) {
                            int childKind = reader.read() & 0xff;
                            GameObject child;
                            (child = new GameObject(childKind)).load(reader);
                            child.posX = child.posX - posX >> 8;
                            child.posY = child.posY - this.posY >> 8;
                            children[i] = child;
                            child.owner = this;
                            if (childKind == 43) {
                                GameEngine.addEntity(child);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // A path record: each segment is a type and a frame count read halved, then
                    // two or four values; a -1 ends the list, and the 256-entry array caps its
                    // length.
                    id = reader.readShort();
                    int count = reader.read() & 0xff;
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        short type = reader.readShort();
                        shorts[index++] = type;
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
                    shorts[index] = -1;
                    break;
                }
                case 10: {
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    attributes[0] = (byte) reader.read();
                    // The appearance time is stored halved, compared later with the segment's
                    // phase.
                    shorts[0] = (short) (reader.readShort() / 2);
                    GameObject type = GameEngine.getEntityType(attributes[0] & 0xff);
                    if (type.attributes[6] == -1) {
                        sheetIndex = type.sheetIndex;
                        startAnimation(type.attributes[7]);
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
                    sheetIndex = reader.read();
                    attributes[0] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    break;
                case 7: {
                    // A type record with parts. Each part is built as kind 2, then given the kind
                    // byte from the stream, with its position taken relative to this record in
                    // plain units.
                    id = reader.readShort();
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
                            GameObject child;
                            (child = new GameObject(2)).kind = reader.read() & 0xff;
                            child.posX = reader.readShort() - posX;
                            child.posY = reader.readShort() - this.posY;
                            child.readHeader(reader);
                            children[i] = child;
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
                    // Without autoFire, texts 129 and 168 are replaced by 294 and 295.
                    if (!GameEngine.autoFire) {
                        if (shorts[1] == 129) {
                            shorts[1] = 294;
                        } else if (shorts[1] == 168) {
                            shorts[1] = 295;
                        }
                    }
                    break;
                case 14:
                    id = reader.readShort();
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
                    // A scroller and its children; it starts waiting in state 0.
                    int size = reader.read();
                    shorts[0] = reader.readShort();
                    shorts[1] = reader.readShort();
                    state = 0;
                    blinkTimer = 1;
                    children = new GameObject[size];
                    for (int i = 0; i < size; i++) {
                        GameObject child = new GameObject(reader.read() & 0xff);
                        children[i] = child;
                        child.load(reader);
                    }
                    break;
                }
                case 6: {
                    // A group. The member count also seeds the countdown in attributes[3].
                    // shorts[0] accumulates in baseValue across groups, and altOffset restarts so
                    // members' offsets accumulate from 0.
                    int count = reader.read();
                    children = new GameObject[count];
                    attributes[3] = (byte) count;
                    attributes[5] = (byte) reader.read();
                    shorts[3] = reader.readShort();
                    attributes[6] = (byte) reader.read();
                    short offset = reader.readShort();
                    shorts[0] = (short) (offset + baseValue);
                    baseValue += offset;
                    attributes[0] = (byte) reader.read();
                    attributes[4] = (byte) reader.read();
                    attributes[1] = (byte) reader.read();
                    attributes[2] = (byte) reader.read();
                    shorts[1] = reader.readShort();
                    shorts[2] = reader.readShort();
                    altOffset = 0;
                    for (int i = 0; i < count; i++) {
                        GameObject child = new GameObject(reader.read() & 0xff);
                        // Members are also placed into loadingSegment.children, which must have
                        // room for them.
                        GameEngine.loadingSegment.children[GameEngine.loadedCount++] = child;
                        children[i] = child;
                        child.owner = this;
                        child.load(reader);
                    }
                    break;
                }
                case 9:
                    id = reader.readShort();
                    readHeader(reader);
                    attributes[5] = (byte) reader.read();
                    sheetIndex = (byte) reader.read();
                    attributes[6] = (byte) reader.read();
                    attributes[7] = (byte) reader.read();
                    shorts[1] = reader.readShort();
                    attributes[8] = (byte) reader.read();
                    attributes[9] = (byte) reader.read();
                    attributes[10] = (byte) reader.read();
                    shorts[0] = reader.readShort();
                    // A pickup type of 13 writes '+' and its amount into the shared tinyText.
                    if (attributes[5] == 13) {
                        GameEngine.tinyText.setLength(0);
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
                    // Top-level enemies accumulate their offset in baseValue and group members in
                    // altOffset; the offset is read halved.
                    int offset = reader.readShort() / 2;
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
                    // The fall speed is read doubled.
                    shorts[16] = (short) (reader.readShort() << 1);
                    GameObject type;
                    // Health, still frame and sequence come from the type; a type without a still
                    // frame starts its sequence at once.
                    if ((type = GameEngine.getEntityType(attributes[4] & 0xff)) != null) {
                        shorts[12] = type.shorts[0];
                        attributes[11] = type.attributes[6];
                        attributes[12] = type.attributes[7];
                        if (attributes[11] == -1 && attributes[12] != -1) {
                            startAnimation(attributes[12]);
                        }
                    }
                    int count;
                    if ((count = reader.read() & 0xff) != 0) {
                        children = new GameObject[count];
                        for (int i = 0; i < count; i++) {
                            int childKind = reader.read() & 0xff;
                            GameObject child = new GameObject(childKind);
                            GameEngine.loadingSegment.children[GameEngine.loadedCount++] = child;
                            children[i] = child;
                            child.owner = this;
                            child.load(reader);
                        }
                        // Once children are loaded, these two fields are cleared.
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
                    // A positive shorts[1] is made relative to the running baseValue, which is
                    // then reset to 0.
                    if (shorts[1] > 0) {
                        shorts[1] += baseValue;
                    }
                    shorts[0] = reader.readShort();
                    shorts[2] = reader.readShort();
                    shorts[3] = reader.readShort();
                    shorts[4] = reader.readShort();
                    shorts[5] = reader.readShort();
                    shorts[6] = reader.readShort();
                    attributes[0] = (byte) reader.read();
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
                    // drawX is where the children settle: posX, plus shorts[3] when attributes[3]
                    // is 1 or half of it when 2. Children start to its left by an amount from
                    // shorts[0] and their index, unless shorts[0] is 0.
                    drawX = posX;
                    level = 0;
                    if (attributes[3] == 1) {
                        drawX += shorts[3];
                    }
                    if (attributes[3] == 2) {
                        drawX += shorts[3] / 2;
                    }
                    if (attributes[0] > 0) {
                        children = new GameObject[attributes[0]];
                        for (short s = 0; s < attributes[0]; s = (short) (s + 1)) {
                            childKind = reader.read() & 255;
                            children[s] = new GameObject(childKind);
                            children[s].load(reader);
                            if (shorts[0] > 0) {
                                children[s].posX = drawX - (shorts[0] << 8) - (s << 1 << 8);
                            } else {
                                children[s].posX = drawX;
                            }
                            // Rows are shorts[1] px apart.
                            children[s].posY = posY + s * shorts[1];
                        }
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
                    GameEngine.queueEvent(this);
                    if (attributes[1] > 0) {
                        children = new GameObject[attributes[1]];
                        for (short s = 0; s < attributes[1]; s = (short) (s + 1)) {
                            childKind = reader.read() & 255;
                            children[s] = new GameObject(childKind);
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
                    sheetIndex = attributes[3];
                    if (attributes[2] == 1) {
                        startAnimation(attributes[5]);
                    }
                    owner = GameEngine.screenDefinition;
                    // Code 15 resets the selected level on the screen definition and queues this
                    // item.
                    if (attributes[0] == 15) {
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
                    // The position read here is discarded, as both coordinates are set to 0.
                    shorts[1] = (byte) reader.readShort();
                    attributes[0] = (byte) reader.read();
                    shorts[0] = reader.readShort();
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
                    sheetIndex = reader.read();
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
                    // Each text box starts unscrolled.
                    shorts[1] = 0;
                    owner = GameEngine.screenDefinition;
                    GameEngine.queueEvent(this);
                    break;
                case 44:
                    posX = reader.readShort() << 8;
                    this.posY = reader.readShort() << 8;
                    break;
                case 4:
                    // A shot type record, in the layout fireShots reads. attributes[13] is read
                    // before attributes[12].
                    id = reader.readShort();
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
        // After any load, special enemies other than family 2 add to the bonus targets. A nonzero
        // attributes[1] also counts a carrier, family 104 a coin target and family 191 a defend
        // target.
        if (isSpecialKind() && (attributes[4] & 0xff) != 2) {
            GameEngine.bonusTargets++;
            if (attributes[1] != 0) {
                GameEngine.carrierCount++;
            }
            if ((attributes[4] & 0xff) == 104) {
                GameEngine.coinTargets++;
            }
            if ((attributes[4] & 0xff) == 191) {
                GameEngine.defendTargets++;
            }
        }
        return this;
    }

    /**
     * Reads five bytes into attributes[0] to [4]. attributes[1] to [4] serve as box offsets and
     * sizes in the vertical beam and laser hit tests.
     */
    private void readHeader(DataReader reader) throws IOException {
        attributes[0] = (byte) reader.read();
        attributes[1] = (byte) reader.read();
        attributes[2] = (byte) reader.read();
        attributes[3] = (byte) reader.read();
        attributes[4] = (byte) reader.read();
    }

    /**
     * True for kind-8 enemies except families 46 and 32.
     */
    private boolean isSpecialKind() {
        return kind == 8 && (attributes[4] & 0xff) != 46 && (attributes[4] & 0xff) != 32;
    }

    /**
     * True for special enemies, kind-8 family 46, and kinds 27, 18, 41, 36 and 40; family 32 and
     * every other kind give false.
     */
    public final boolean isActive() {
        if (!isSpecialKind() && (kind != 8 || (attributes[4] & 0xff) != 46 && (attributes[4] & 0xff) != 35) && kind != 27 && kind != 18 && kind != 41 && kind != 36 && kind != 40) {
            return false;
        }
        return true;
    }

    /**
     * Restarts `sequence` at frame 0 with that frame's duration and clears the finished bit
     * 0x20. A hold bit left in `facing` still applies.
     */
    public final void startAnimation(int sequence) {
        this.animation = sequence;
        this.baseFrame = 0;
        this.frameCounter = GameEngine.spriteSheets[this.sheetIndex].frameDuration(this.animation, this.baseFrame);
        this.facing &= ~32;
    }

    /**
     * Returns at once when no animation is running, or when both the hold bit 0x800 and the
     * finished bit 0x20 are set, so a held animation freezes on its last step.
     */
    public final void advanceFrame() {
        if (this.frameCounter == 0 || (this.facing & 2080) == 2080) {
            return;
        }
        this.facing &= ~32;
        this.frameCounter--;
        if (this.frameCounter <= 0) {
            SpriteSheet sheet = GameEngine.spriteSheets[this.sheetIndex];
            this.baseFrame++;
            if (this.baseFrame >= sheet.stepCount(this.animation)) {
                // bit 0x800 holds the last frame instead of starting over
                if ((this.facing & 2048) != 0) {
                    this.baseFrame--;
                } else {
                    this.baseFrame = 0;
                }
                // bit 0x20 marks the animation as finished
                this.facing |= 32;
            }
            // The counter reloads for the new step, including after wrapping to step 0.
            this.frameCounter = sheet.frameDuration(this.animation, this.baseFrame);
        }
    }

    /**
     * True when no animation is running or the last one has finished; only startAnimation and
     * advanceFrame clear the finished bit.
     */
    private boolean isFrameDone() {
        return this.frameCounter == 0 || (this.facing & 32) != 0;
    }

    public final void draw2(DrawContext ctx) {
        SpriteSheet sheet = GameEngine.spriteSheets[this.sheetIndex];
        SpriteSheet.setTarget(ctx);
        // Positions are 8.8 fixed point, so 0x1280 draws at pixel 18. The low three bits of facing
        // go to drawAnimation as its transform.
        sheet.drawAnimation(this.animation, this.baseFrame, this.posX >> 8, this.posY >> 8, this.facing & 7);
    }

    /**
     * When onRight is false, the label and its outline sit at the left edge. Otherwise x is
     * mirrored through SCREEN_WIDTH. With a text width of 30, the line runs to 35, steps 5 pixels
     * right and down to 40, then drops to the bottom.
     */
    private static void drawCaption(DrawContext ctx, int textId, boolean onRight) {
        int textWidth = FrameFactory.textWidth(GameEngine.scratchText = FrameFactory.loadText(textId, GameEngine.scratchText));
        int textHeight = FrameFactory.lineHeight();
        int textX = onRight ? GameListener.SCREEN_WIDTH - textWidth / 2 - 5 : textWidth / 2 + 5;
        int textY = GameListener.SCREEN_HEIGHT - textHeight - 2;
        int x0 = 0;
        int y0 = GameListener.SCREEN_HEIGHT - textHeight - 5;
        int x1 = textWidth + 5;
        int y1 = y0;
        int x2 = x1 + 5;
        int y2 = y1 + 5;
        int x3 = x2;
        int y3 = GameListener.SCREEN_HEIGHT;
        if (onRight) {
            x0 = GameListener.SCREEN_WIDTH;
            x1 = GameListener.SCREEN_WIDTH - x1;
            x2 = GameListener.SCREEN_WIDTH - x2;
            x3 = GameListener.SCREEN_WIDTH - x3;
        }

        FrameFactory.drawText(GameEngine.scratchText, textX, textY, 3);
        ctx.setColor(6854904);
        ctx.drawLine(x0, y0, x1, y1);
        ctx.drawLine(x1, y1, x2, y2);
        ctx.drawLine(x2, y2, x3, y3);
    }

    /**
     * The cost is the tier's cumulative price (1, 3 or 6) minus what the owned level has already
     * paid, floored at 0. Owning level 1 and buying tier 2 costs 6 - 1 = 5.
     */
    private static int getUpgradeCost(int tier, int slot) {
        int cost = 0;
        switch (tier) {
        case 0:
            cost = 1;
            break;
        case 1:
            cost = 3;
            break;
        case 2:
            cost = 6;
            break;
        }

        switch (GameEngine.ownedTiers[slot]) {
        case 1:
            cost--;
            break;
        case 2:
            cost -= 3;
            break;
        case 3:
            cost -= 6;
        }

        if (cost < 0) {
            cost = 0;
        }

        return cost;
    }

    /**
     * Maps an alignment code to Graphics anchor bits: 0 and 2 give 4 (LEFT), 1 and 3 give 8
     * (RIGHT), 4 gives 1 (HCENTER), and any other code gives 4.
     */
    private static int alignFlags(int align) {
        int anchor = 4;
        switch (align) {
        case 0:
        case 2:
            anchor = 4;
            break;
        case 1:
        case 3:
            anchor = 8;
            break;
        case 4:
            anchor = 1;
        }

        return anchor;
    }

    /**
     * Draws per-row icons beside a kind-50 text box, following its scroll in shorts[1].
     * attributes[0] of 1 draws medal frames, and 2 draws summaryRowIcons clipped to the box.
     */
    private void drawMarkers(DrawContext ctx) {
        if (this.attributes[0] == 1) {
            int i = 0;

            // Rows 0 to lastSummaryRow inclusive are drawn, each placed by its summary value minus
            // the scroll in shorts[1]. A cleared medalFlags bit picks frame 72 instead of 73.
            while (i < GameEngine.lastSummaryRow + 1) {
                int frame = 73;
                if (GameEngine.currentScreenId == 10 && (GameEngine.medalFlags[GameEngine.levelIndex] & 1 << i) == 0) {
                    frame = 72;
                }

                if (GameEngine.currentScreenId == 7 && (GameEngine.medalFlags[this.owner.level] & 1 << i) == 0) {
                    frame = 72;
                }

                if (GameEngine.summaryRowLines[i] - this.shorts[1] >= 0) {
                    GameEngine.spriteSheets[11].drawFrame(frame, this.posX,
                            this.posY + (GameEngine.summaryRowLines[i] - this.shorts[1]) * FrameFactory.lineHeight() - 3, 0);
                }

                ++i;
            }
        }

        if (this.attributes[0] == 2) {
            ctx.setClip(0, this.posY, GameListener.SCREEN_WIDTH, this.shorts[3]);
            int i = 0;

            while (i < GameEngine.lastSummaryRow + 1) {
                int frame = GameEngine.summaryRowIcons[i];
                if (GameEngine.summaryRowLines[i] - this.shorts[1] >= 1
                        && (GameEngine.summaryRowLines[i] - this.shorts[1]) * FrameFactory.lineHeight() < this.shorts[3]) {
                    GameEngine.spriteSheets[12].drawFrame(frame, this.posX + 5,
                            this.posY + (GameEngine.summaryRowLines[i] - this.shorts[1]) * FrameFactory.lineHeight() - 8, 0);
                }

                ++i;
            }

            ctx.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
        }
    }

    /**
     * Draws a kind-47 menu: visible rows as text, the selection frame around children[level] when
     * this list has focus, and arrows when rows are hidden above or below.
     */
    private void drawItemList(DrawContext ctx) {
        if (this.attributes[4] == 0) {
            // attributes[3] of 0 aligns left, 1 right, and anything else centre.
            int anchor = this.attributes[3] == 0 ? 4 : (this.attributes[3] == 1 ? 8 : 1);
            boolean moreAbove = false;
            boolean moreBelow = false;

            for (int i = 0; i < this.children.length; ++i) {
                // Rows with bit 2 (value 4) set in attributes[0] are hidden and skipped.
                if (this.children[i].shorts[0] != -1 && (this.children[i].attributes[0] & 4) == 0) {
                    if (this.children[i].posY < this.posY) {
                        moreAbove = true;
                    } else if (this.children[i].posY + FrameFactory.lineHeight() > this.posY + this.shorts[4]) {
                        moreBelow = true;
                    } else {
                        FrameFactory.drawText(
                                GameEngine.scratchText = FrameFactory.loadText(this.children[i].shorts[0], GameEngine.scratchText),
                                this.children[i].posX, this.children[i].posY, anchor | 2);
                        // Bit 0 or bit 1 adds text 85 or 86, shorts[3] px to the right of the row.
                        if ((this.children[i].attributes[0] & 1) != 0) {
                            FrameFactory.drawText(GameEngine.scratchText = FrameFactory.loadText(85, GameEngine.scratchText),
                                    this.children[i].posX + this.shorts[3], this.children[i].posY, 10);
                        } else if ((this.children[i].attributes[0] & 2) != 0) {
                            FrameFactory.drawText(GameEngine.scratchText = FrameFactory.loadText(86, GameEngine.scratchText),
                                    this.children[i].posX + this.shorts[3], this.children[i].posY, 10);
                        }
                    }
                }
            }

            int width = FrameFactory.textWidth(GameEngine.scratchText = FrameFactory.loadText(this.children[this.level].shorts[0], GameEngine.scratchText));
            int left = this.children[this.level].posX + 16;
            int top = this.children[this.level].posY;
            int right = this.children[this.level].posX + width - 16;
            int bottom = this.children[this.level].posY + FrameFactory.lineHeight() + 2;
            if (this.attributes[3] == 2) {
                left -= width / 2;
                right -= width / 2;
            }

            if (this.attributes[3] == 1) {
                left -= width;
                right -= width;
            }

            if (this.attributes[2] == this.owner.attributes[2]) {
                if (GameEngine.spriteSheets[11] != null) {
                    GameEngine.spriteSheets[11].drawFrame(70, left, top, 0);
                    GameEngine.spriteSheets[11].drawFrame(70, left, bottom, 2);
                    GameEngine.spriteSheets[11].drawFrame(70, right, top, 1);
                    GameEngine.spriteSheets[11].drawFrame(70, right, bottom, 3);
                } else {
                    left -= 16;
                    right += 16;
                }

                ctx.setColor(10665417);
                if (left < right) {
                    ctx.drawLine(left, top - 1, right, top - 1);
                    ctx.drawLine(left, bottom, right, bottom);
                }
            }

            if (GameEngine.spriteSheets[11] != null) {
                if (moreAbove) {
                    GameEngine.spriteSheets[11].drawFrame(9, this.posX - 14, this.posY + 2, 5);
                }

                if (moreBelow) {
                    GameEngine.spriteSheets[11].drawFrame(9, this.posX - 14, this.posY + this.shorts[4] - this.shorts[1] - 2, 4);
                }
            }
        }
    }

    /**
     * blinkTimer 0 starts a slide at SCREEN_WIDTH + offset px. Each call moves it 40 px closer,
     * and reaching 0 or below sets -1, meaning arrived; a start of 200 arrives on the fifth call.
     */
    private void updateSlide(int offset) {
        if (this.blinkTimer == 0) {
            this.blinkTimer = GameListener.SCREEN_WIDTH + offset;
        } else if (this.blinkTimer != -1) {
            this.blinkTimer -= 40;
            if (this.blinkTimer <= 0) {
                this.blinkTimer = -1;
            }
        }
    }

    /**
     * Applies a menu action to this object: first per-kind list or scroll movement, then
     * per-screen handling chosen by screenId.
     */
    public final void handleKey(int action, int screenId) {
        switch (this.kind) {
        case 47:
            if (this.attributes[4] == 0) {
                // Moves the selection up, skipping hidden rows, and scrolls every row by shorts[1]
                // when the selection goes above the top. On screen 6 the tier resets.
                if (this.attributes[2] == this.owner.attributes[2] && action == 0) {
                    do {
                        --this.level;
                        if (this.level < 0) {
                            this.level = 0;
                        } else if (GameEngine.currentScreenId == 6) {
                            GameEngine.shopTier = 0;
                        }
                    } while ((this.children[this.level].attributes[0] & 4) != 0);

                    if (this.children[this.level].posY < this.posY) {
                        for (int i = 0; i < this.children.length; ++i) {
                            this.children[i].posY += this.shorts[1];
                        }
                    }
                }

                // Moves the selection down the same way, scrolling up when the row would pass the
                // bottom of the list area in shorts[4].
                if (this.attributes[2] == this.owner.attributes[2] && action == 1) {
                    do {
                        ++this.level;
                        if (this.level >= this.children.length) {
                            this.level = this.children.length - 1;
                        } else if (GameEngine.currentScreenId == 6) {
                            GameEngine.shopTier = 0;
                        }
                    } while ((this.children[this.level].attributes[0] & 4) != 0);

                    if (this.children[this.level].posY + FrameFactory.lineHeight() > this.posY + this.shorts[4]) {
                        for (int i = 0; i < this.children.length; ++i) {
                            this.children[i].posY -= this.shorts[1];
                        }
                    }
                }
            }
            break;
        case 50:
            // Scrolls a text box one line; drawing pulls it back when too few lines remain.
            if (action == 0 || action == 7) {
                --this.shorts[1];
            }

            if (action == 1 || action == 8) {
                ++this.shorts[1];
            }

            if (this.shorts[1] < 0) {
                this.shorts[1] = 0;
            }
        }

        switch (screenId) {
        case 0:
            if (this.kind == 45 && action == 6) {
                this.attributes[2] = 1;

                for (int i = 0; i < this.children.length; ++i) {
                    if (this.children[i].kind == 47) {
                        this.children[i].attributes[4] = 0;
                    }
                }
            }

            if (action != 5 && action != 4 || this.kind != 47) {
                break;
            }

            // On screen 0, a focused item of the focus-1 dialog either calls SDKMIDlet.c or closes
            // the dialog.
            if (this.attributes[2] == 1 && this.owner.attributes[2] == this.attributes[2]) {
                switch (this.level) {
                case 0:
                    SDKMIDlet.c();
                    return;
                case 1:
                    this.owner.attributes[2] = 0;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 1) {
                            this.owner.children[i].attributes[4] = 1;
                        }
                    }
                }

                return;
            }

            // Otherwise the main list's selected row picks a screen or action.
            if (this.owner.attributes[2] == this.attributes[2]) {
                switch (this.level) {
                case 0:
                    GameEngine.changeScreen(7, false);
                    break;
                case 1:
                    GameEngine.continueLevel();
                    break;
                case 2:
                    // Screen 6 is given text 30 for shorts[0] and no text for shorts[1].
                    GameEngine.screens[6].shorts[0] = 30;
                    GameEngine.screens[6].shorts[1] = -1;
                    GameEngine.changeScreen(6, false);
                    break;
                case 3:
                    GameEngine.changeScreen(14, false);
                    break;
                case 4:
                    GameEngine.changeScreen(4, false);
                    break;
                case 5:
                    FrameFactory.unloadFont(2);
                    GameEngine.currentScreen.stop();
                    GameEngine.setGameState(GameEngine.STATE_QUICK_PLAY);
                    break;
                case 6:
                    GameEngine.changeScreen(5, false);
                    break;
                case 7:
                    GameEngine.changeScreen(2, false);
                    break;
                case 8:
                    GameEngine.changeScreen(3, false);
                }

                return;
            }

            break;
        case 1:
            if (action == 4 && this.kind == 47) {
                // Row 0 turns sound on; any other row turns it off.
                boolean enableSound = this.level == 0;
                GameEngine.setSoundEnabled(enableSound);
                GameEngine.changeScreen(0, false);
                return;
            }

            break;
        case 2:
            if (action == 6) {
                GameEngine.goBackScreen();
                return;
            }

            break;
        case 3:
            if (action == 6) {
                GameEngine.changeScreen(0, false);
                GameEngine.scratchText = null;
                // The text buffer is dropped and a collection requested before text resources are
                // reloaded.
                Runtime.getRuntime().gc();
                GameEngine.initTextResources();
                return;
            }

            break;
        case 4:
            if (action == 6) {
                GameEngine.goBackScreen();
            }

            // selectedOption stays within 0 to 2.
            if (action == 2) {
                GameEngine.selectedOption--;
                if (GameEngine.selectedOption < 0) {
                    GameEngine.selectedOption = 0;
                }
            }

            if (action == 3) {
                ++GameEngine.selectedOption;
                if (GameEngine.selectedOption > 2) {
                    GameEngine.selectedOption = 2;
                }

                return;
            }

            break;
        case 5:
            if (this.kind == 47 && this.attributes[2] == 1 && this.attributes[2] == this.owner.attributes[2]) {
                if (action != 5 && action != 4) {
                    break;
                }

                this.owner.attributes[2] = 0;

                for (int i = 0; i < this.owner.children.length; ++i) {
                    if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 1) {
                        this.owner.children[i].attributes[4] = 1;
                    }
                }

                // Confirming the focus-1 dialog on screen 5 toggles autoFire.
                GameEngine.autoFire = !GameEngine.autoFire;
                return;
            }

            if (this.kind == 47 && this.attributes[2] == 2 && this.attributes[2] == this.owner.attributes[2]) {
                if (action == 5 || action == 4) {
                    this.owner.attributes[2] = 0;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 2) {
                            this.owner.children[i].attributes[4] = 1;
                        }
                    }

                    // Row 0 of the focus-2 dialog resets the session and goes back.
                    if (this.level == 0) {
                        GameEngine.resetSessionState();
                        GameEngine.goBackScreen();
                    }
                }

                break;
            }

            if (action == 6 && this.kind == 47 && this.attributes[2] == this.owner.attributes[2]) {
                GameEngine.goBackScreen();
                return;
            }

            if (this.kind == 47 && this.attributes[2] == 0 && this.attributes[2] == this.owner.attributes[2] && (action == 5 || action == 4)) {
                switch (this.level) {
                case 0:
                    GameEngine.setSoundEnabled(!GameEngine.soundOn);
                    if (GameEngine.soundOn) {
                        try {
                            Manager.playTone(80, 400, 60);
                        } catch (Exception e) {
                            // a tone that cannot be played is ignored
                        }
                    }
                    break;
                case 1:
                    this.owner.attributes[2] = 1;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 1) {
                            this.owner.children[i].attributes[4] = 0;
                        }
                    }
                    break;
                case 2:
                    GameEngine.changeScreen(15, false);
                    break;
                case 3:
                    this.owner.attributes[2] = 2;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 2) {
                            this.owner.children[i].attributes[4] = 0;
                        }
                    }
                }

                // Any row chosen on the main list saves the game.
                GameEngine.saveGame();
                return;
            }

            break;
        case 6:
            if (this.kind == 45 && action == 6) {
                switch (this.shorts[0]) {
                case 30:
                    GameEngine.goBackScreen();
                    break;
                case 227:
                    GameEngine.changeScreen(9, false);
                }
            }

            if (this.kind == 45 && action == 5) {
                switch (this.shorts[1]) {
                case 182:
                    GameEngine.changeScreen(7, false);
                    int savedLevel = GameEngine.levelIndex;
                    GameEngine.levelIndex = GameEngine.screens[7].level;
                    GameEngine.buildSummaryText();
                    GameEngine.buildSummaryRows();
                    GameEngine.levelIndex = savedLevel;
                }
            }

            if (this.kind == 47) {
                // The shop slot follows the selected row, and the tier moves within 0 to 2.
                GameEngine.shopSlot = (byte) this.level;
                if (action == 2) {
                    --GameEngine.shopTier;
                }

                if (action == 3) {
                    ++GameEngine.shopTier;
                }

                if (GameEngine.shopTier < 0) {
                    GameEngine.shopTier = 0;
                }

                if (GameEngine.shopTier > 2) {
                    GameEngine.shopTier = 2;
                }

                // A purchase needs a tier above the owned one, which is ownedTiers - 1. On
                // success the flag becomes tier + 1, so owning tier 0 and buying tier 2 sets it
                // from 1 to 3.
                if (action == 4 && GameEngine.shopTier > GameEngine.ownedTiers[GameEngine.shopSlot] - 1) {
                    int cost = getUpgradeCost(GameEngine.shopTier, GameEngine.shopSlot);
                    if (GameEngine.money >= cost) {
                        GameEngine.money -= cost;
                        GameEngine.ownedTiers[GameEngine.shopSlot] = GameEngine.shopTier + 1;
                        GameEngine.saveGame();
                        return;
                    }
                }
            }

            break;
        case 7:
            if (action == 6) {
                GameEngine.changeScreen(0, false);
            }

            if ((action == 4 || action == 5) && this.kind == 46 && this.attributes[0] == 15) {
                GameEngine.levelIndex = this.owner.level;
                GameEngine.enterLevel(false);
            }

            if (action == 2 && this.kind == 46) {
                --this.owner.level;
                if (this.owner.level < 0) {
                    ++this.owner.level;
                } else {
                    int savedLevel = GameEngine.levelIndex;
                    GameEngine.levelIndex = this.owner.level;
                    GameEngine.buildSummaryText();
                    GameEngine.buildSummaryRows();
                    GameEngine.levelIndex = savedLevel;
                }
            }

            if (action == 3 && this.kind == 46) {
                ++this.owner.level;
                // Moves right only up to level 7 and only into unlocked levels; otherwise the
                // level is put back.
                if (this.owner.level <= 7 && (this.owner.level > 7 || GameEngine.levelUnlocked[this.owner.level])) {
                    int savedLevel = GameEngine.levelIndex;
                    GameEngine.levelIndex = this.owner.level;
                    GameEngine.buildSummaryText();
                    GameEngine.buildSummaryRows();
                    GameEngine.levelIndex = savedLevel;
                    return;
                }

                --this.owner.level;
                return;
            }

            break;
        case 8:
            if (action == 4 || action == 5) {
                // The bonus is 100000 minus 10000 per continue used, and then the whole score
                // doubles when autoFire is off. For example, score 50000 with 3 continues gives
                // 120000, or 240000 without autoFire.
                GameEngine.score += 100000 - GameEngine.continuesUsed * 10000;
                if (!GameEngine.autoFire) {
                    GameEngine.score <<= 1;
                }

                if (GameEngine.isTopScore(GameEngine.levelIndex, GameEngine.score)) {
                    GameEngine.changeScreen(13, false);
                } else {
                    GameEngine.screens[6].shorts[0] = -1;
                    GameEngine.screens[6].shorts[1] = 182;
                    GameEngine.changeScreen(6, false);
                }

                // Unlocks the next level and selects it, up to level 7.
                if (GameEngine.levelIndex < 7) {
                    GameEngine.maxLevelReached = GameEngine.levelIndex + 1;
                    GameEngine.levelUnlocked[GameEngine.levelIndex + 1] = true;
                    GameEngine.screens[7].level = GameEngine.levelIndex + 1;
                }
            }

            break;
        case 9:
            if (action != 5 && action != 6 && action != 4 || this.kind != 47) {
                break;
            }

            if (this.attributes[2] == 1 && this.owner.attributes[2] == this.attributes[2]) {
                if (action != 6) {
                    this.owner.attributes[2] = 0;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47 && this.owner.children[i].attributes[2] == 1) {
                            this.owner.children[i].attributes[4] = 1;
                        }
                    }

                    // Row 0 clears the entity, powerup, path and segment lists and re-enters the
                    // level with skipLoading set.
                    if (this.level == 0) {
                        GameEngine.resetEntities();
                        GameEngine.resetPowerups();
                        GameEngine.resetPathTypes();
                        GameEngine.resetLevelSegments();
                        GameEngine.skipLoading = true;
                        GameEngine.enterLevel(false);
                    }
                }

                return;
            }

            if ((action == 4 || action == 6 || action == 5) && this.owner.attributes[2] == 0) {
                if (action == 6) {
                    GameEngine.goBackScreen();
                    return;
                }

                switch (this.level) {
                case 0:
                    this.owner.attributes[2] = 1;

                    for (int i = 0; i < this.owner.children.length; ++i) {
                        if (this.owner.children[i].kind == 47) {
                            this.owner.children[i].attributes[4] = 0;
                        }
                    }

                    return;
                case 1:
                    GameEngine.changeScreen(5, false);
                    break;
                case 2:
                    GameEngine.resetWorld(true);
                    GameEngine.changeScreen(0, false);
                }

                return;
            }

            break;
        case 10:
            if (action == 5) {
                GameEngine.changeScreen(8, false);
                return;
            }

            break;
        case 11:
            if (action == 6) {
                GameEngine.changeScreen(0, false);
            }

            if (action == 5) {
                GameEngine.savedHealth[GameEngine.levelIndex] = 0;
                GameEngine.unloadSprite(11);
                GameEngine.enterLevel(true);
                return;
            }

            break;
        case 12:
            if (action == 5 || action == 6) {
                // Action 5 turns autoFire off and action 6 turns it on.
                GameEngine.autoFire = action != 5;
                GameEngine.changeScreen(1, false);
                return;
            }

            break;
        case 13:
            if (action == 4 || action == 5) {
                GameEngine.insertTopScore(GameEngine.levelIndex, GameEngine.score);
                GameEngine.screens[6].shorts[0] = -1;
                GameEngine.screens[6].shorts[1] = 182;
                GameEngine.changeScreen(6, false);
            }

            if (this.kind == 45) {
                // The cursor moves over seven letters, and each letter cycles through the
                // characters of text 233, wrapping at both ends.
                this.level += action == 2 ? -1 : (action == 3 ? 1 : 0);
                if (this.level < 0) {
                    this.level = 0;
                }

                if (this.level >= 7) {
                    this.level = 6;
                }

                GameEngine.playerName[this.level] += action == 0 ? 1 : (action == 1 ? -1 : 0);
                int maxIndex = FrameFactory.loadText(233, null).length() - 1;
                if (GameEngine.playerName[this.level] > maxIndex) {
                    GameEngine.playerName[this.level] = 0;
                    return;
                }

                if (GameEngine.playerName[this.level] < 0) {
                    GameEngine.playerName[this.level] = (byte) maxIndex;
                    return;
                }
            }
            break;
        case 14:
            if (action == 6) {
                GameEngine.goBackScreen();
            }

            if (this.kind == 45) {
                // Wraps the cursor over 9 positions, so -1 becomes 8.
                this.level += action == 2 ? -1 : (action == 3 ? 1 : 0);
                if (this.level < 0) {
                    this.level = 9 + this.level;
                }

                this.level %= 9;
                return;
            }

            break;
        case 15:
            if (action == 6) {
                GameEngine.goBackScreen();
            }

            if (action == 5 || action == 4) {
                // Selecting applies the language and rebuilds the texts; any action on this screen
                // saves.
                GameEngine.languageIndex = this.level;
                GameEngine.initTextResources();
                GameEngine.buildSummaryText();
            }

            GameEngine.saveGame();
            return;
        case 16:
            if (action == 5) {
                GameEngine.changeScreen(10, false);
            }
        }

    }
}
