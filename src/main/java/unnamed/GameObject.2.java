package unnamed;

import javax.microedition.media.Manager;

/**
 * One entity of any kind; kind decides what state, phase and the attributes, shorts and ints
 * arrays mean. Positions are in 1/256 pixel, so posX >> 8 is the pixel column.
 */
public final class GameObject implements GameListener {

    int kind;
    int subtype;
    int facing;
    int posX;
    int posY;
    int drawMode;
    int state;
    int phase;
    private static int drainCounter;
    byte[] attributes;
    short[] shorts;
    int[] ints;
    GameObject owner;
    GameObject[] children;
    GameObject follower;
    private static boolean enabled2;
    public static boolean enabled;
    private static int[] rateTable = {1, 6, 4, 8};
    private static int[] lookTypes = {1};
    private static int[] avoidTypes = {8, 27, 2, 31, 40};
    private static int[] defaultStat = {8};
    private static int[] codeTable = {35, 146, 189, 191, 36, 192, 46, 230, 32, 143};
    static final int[] blockedTypes = {8, 27, 2, 40, 18, 41};
    public static int globalCount;
    public static int[] buffer2 = new int[5];
    int drawX;
    int level;
    boolean dirty = false;
    /**
     * Steering lean, kept within -14..14 by the player update.
     */
    static int steer = 0;
    static boolean leftEnabled = true;
    static boolean rightEnabled = true;
    private static int activeCount2;
    /**
     * Knock-back shared by all objects. pushX and current are added to the player's motion, and
     * activeCount2 counts frames since the last contact.
     */
    private static int pushX;
    static int current;
    static GameObject cannonLeft;
    static GameObject cannonRight;
    private int blend = 0;
    private int mode = 0;
    private int pendingCount;
    GameObject target;
    static short[] buffer = null;
    static TextBuffer font = null;
    static GameObject activeBoss = null;
    private static int altOffset = 0;
    int animFrame;
    private int accumulator;
    private int baseFrame;

    /**
     * Per-frame update; the behaviour depends on {@link #kind}.
     */
    final void reset() {
        switch (this.kind) {
            case 3:
                {
                    // Player ship
                    GameObject self = this;
                    if (state != 1 && self.state != 4) {
                        if (self.state == 2) {
                            self.advanceFrame();
                            if (self.isFrameDone()) {
                                self.state = 3;
                                GameEngine.livesLost++;
                                self.phase = 0;
                                GameEngine.handlePlayerDeath();
                            }
                        }
                        break;
                    }
                    self.advanceFrame();
                    GameEngine.primaryTimer.tick();
                    GameEngine.secondaryTimer.tick();
                    // regenInterval must be nonzero whenever regenEnabled is set, or the modulo
                    // throws ArithmeticException. Health in shorts[0] is capped at the maximum in
                    // shorts[1].
                    if (GameEngine.regenEnabled && self.phase % GameEngine.regenInterval == 0) {
                        self.shorts[0] += GameEngine.regenAmount;
                        if (self.shorts[0] > self.shorts[1]) {
                            self.shorts[0] = self.shorts[1];
                        }
                    }
                    // Health at zero switches to the dying state, but the rest of this frame still
                    // runs. The ship still moves this frame and can still fire.
                    if (self.shorts[0] <= 0) {
                        self.state = 2;
                        self.animFrame = 1;
                        self.setLevel(0);
                    }
                    if (self.state == 4 && self.isFrameDone()) {
                        self.state = 1;
                    }
                    int vx = 0;
                    int vy = 0;
                    // Horizontal speed per frame, taken from attributes[5], scaled for difficulty
                    // and moved into 1/256-pixel units.
                    int ammoCharacterId = scaleForDifficulty(self.attributes[5], true) << 8;
                    boolean customWeaponActive = GameEngine.hasPowerup(14);
                    if (Input.isKeyDown(2052)) {
                        vx = 0 - ammoCharacterId;
                        // With power-up 14, reversing direction drops steer to 0 at once instead
                        // of letting it ramp back through zero.
                        if (customWeaponActive && steer > 0) {
                            steer = 0;
                        }
                        // The bound is tested before the step, so -13 can still move to -14 but no
                        // further.
                        if (steer >= -13) {
                            steer--;
                        }
                    } else if (Input.isKeyDown(8200)) {
                        vx = ammoCharacterId + 0;
                        if (customWeaponActive && steer < 0) {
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
                        if (customWeaponActive) {
                            steer = 0;
                        }
                    }
                    if (!GameEngine.leftSoftHeld && !GameEngine.rightSoftHeld && GameEngine.difficulty != 0) {
                        // Steps difficulty one unit toward zero on each frame that neither soft
                        // key is held. difficulty / -|difficulty| is -1 for positive values and +1
                        // for negative ones, so 5 becomes 4 and -5 becomes -4. The != 0 test keeps
                        // the divisor nonzero.
                        GameEngine.difficulty += GameEngine.difficulty / -Math.abs(GameEngine.difficulty);
                    }
                    int weaponSpriteId = scaleForDifficulty(self.attributes[6], true) << 8;
                    if (Input.isKeyDown(513)) {
                        vy = 0 - weaponSpriteId;
                        if (false == GameEngine.leftSoftHeld) {
                            GameEngine.leftSoftHeld = true;
                        }
                        // Overshooting 10 snaps back to 9, so a held key keeps the value between 9
                        // and 10. The mirror rule below keeps it between -10 and -9.
                        if (++GameEngine.difficulty > 10) {
                            GameEngine.difficulty = 9;
                        }
                    }
                    if (Input.isKeyDown(32770)) {
                        vy += weaponSpriteId;
                        if (false == GameEngine.rightSoftHeld) {
                            GameEngine.rightSoftHeld = true;
                        }
                        if (--GameEngine.difficulty < -10) {
                            GameEngine.difficulty = -9;
                        }
                    }
                    // Bands: above 8 uses speedLevels[2], 4 to 8 uses [1], -3 to 3 uses [0], -8 to
                    // -4 uses [3] and below -8 uses [4]. Zero satisfies both chains and gets [0]
                    // either way.
                    if (GameEngine.difficulty > 8) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[2];
                    } else if (GameEngine.difficulty > 3) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[1];
                    } else if (GameEngine.difficulty >= 0) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[0];
                    }
                    if (GameEngine.difficulty < -8) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[4];
                    } else if (GameEngine.difficulty < -3) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[3];
                    } else if (GameEngine.difficulty <= 0) {
                        GameEngine.baseSpeed = GameEngine.speedLevels[0];
                    }
                    // Knock-back decays and blocks input while it lasts
                    pushX = (pushX << 2) / 5;
                    current = (current << 2) / 5;
                    // Each frame keeps 4/5 of the push, so 1500 becomes 1200, then 960. A new
                    // contact zeroes activeCount2, and eleven frames later the push is cut to 0
                    // outright. While any push remains, key input is ignored.
                    if (++activeCount2 > 10) {
                        pushX = 0;
                        current = 0;
                        activeCount2 = 0;
                    } else if (pushX != 0 || current != 0) {
                        vx = 0;
                        vy = 0;
                    }
                    self.posX += vx + pushX;
                    self.posY += vy + current;
                    // Power-up 14 applies the step a second time, doubling both movement and
                    // knock-back.
                    if (customWeaponActive) {
                        self.posX += vx + pushX;
                        self.posY += vy + current;
                    }
                    // Clamps to the play area: 5120 is 20 px from the left edge and 12800 is 50 px
                    // from the top. The right and bottom edges keep 20 px clear.
                    if (self.posX >> 8 < 20) {
                        self.posX = 5120;
                    }
                    if (self.posX >> 8 > GameListener.screenWidth - 20) {
                        self.posX = GameListener.screenWidth - 20 << 8;
                    }
                    if (self.posY >> 8 < 50) {
                        self.posY = 12800;
                    }
                    if (self.posY >> 8 > GameListener.screenHeight - 20) {
                        self.posY = GameListener.screenHeight - 20 << 8;
                    }
                    if (!GameEngine.warningShown) {
                        int attrFrames = GameEngine.activeBonus.index;
                        if (GameEngine.hasPowerup(4)) {
                            attrFrames = 15;
                        }
                        int attrState = 1;
                        if (GameEngine.hasPowerup(4)) {
                            attrState = 5;
                        }
                        if (!GameEngine.autoFire && GameEngine.boosting && leftEnabled) {
                            // Shots start 33 px above the ship (8448 = 33 << 8).
                            self.compute(attrState, attrFrames, self.posX, self.posY - 8448, 0);
                        } else if (GameEngine.autoFire && GameEngine.activeBonus != null && leftEnabled) {
                            self.compute(attrState, attrFrames, self.posX, self.posY - 8448, 0);
                        }
                        // Power-up 11 with value 1 runs only the left cannon's update, value 2
                        // runs both, and other values run neither.
                        if (GameEngine.hasPowerup(11)) {
                            int value = GameEngine.getPowerupValue(11);
                            if (value == 1) {
                                cannonLeft.reset();
                                break;
                            }
                            if (value == 2) {
                                cannonLeft.reset();
                                cannonRight.reset();
                            }
                        }
                    }
                    break;
                }
            case 6:
                // Formation: assign which members follow the player
                if (this.attributes[1] == 1) {
                    // Mode 1: live members (state 1) get 0, 1, 0, ... in attributes[0]. Dead and
                    // null slots are skipped, so the alternation counts only live members.
                    int pairIdx = 0;
                    for (int t = 0; t < children.length; t++) {
                        if (children[t] != null && children[t].state == 1) {
                            children[t].attributes[0] = (byte) (pairIdx & 1);
                            pairIdx++;
                        }
                    }
                    break;
                }
                // Mode 2: every member is set to 1, then live members are cleared to 0 from the
                // middle outwards, left before right, until attributes[2] + 1 of them are cleared.
                // With attributes[2] = 2 and five live members, indices 2, 1 and 3 are cleared.
                // Unlike mode 1, no child may be null here.
                if (this.attributes[1] == 2) {
                    int absDist = this.attributes[2];
                    // For an even count the anchor is the upper middle, so the right side runs one
                    // slot short; hence the bounds check on anchor + s.
                    int anchor = children.length >> 1;
                    for (int t = 0; t < children.length; t++) {
                        children[t].attributes[0] = 1;
                    }
                    if (children[anchor].state == 1) {
                        children[anchor].attributes[0] = 0;
                        if (--absDist < 0) {
                            break;
                        }
                    }
                    for (int s = 1; s <= anchor; s++) {
                        if (children[anchor - s].state == 1) {
                            children[anchor - s].attributes[0] = 0;
                            if (--absDist < 0) {
                                break;
                            }
                        }
                        if (anchor + s < children.length && children[anchor + s].state == 1) {
                            children[anchor + s].attributes[0] = 0;
                            if (--absDist < 0) {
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
                    // The family is the unsigned type index held in attributes[4].
                    int family = this.attributes[4] & 0xff;
                    if (self.state == 6 || self.state == 1 || self.state == 4 || self.state == 8) {
                        GameObject assets = GameEngine.getEntityType(family);
                        // On contact in states 1, 4, 6 or 8 the player takes damage, the enemy
                        // takes the player's attributes[7], and the player is pushed away. For
                        // family 2 the damage is its type's attributes[8] scaled by 256.
                        if (GameEngine.collidesWithPlayer(self.posX, self.posY, assets)) {
                            if (family == 2) {
                                GameEngine.damagePlayer(GameEngine.getEntityType(family).attributes[8] << 8);
                            } else {
                                GameEngine.damagePlayer(GameEngine.mapWidth);
                            }
                            if (family == 2) {
                                GameEngine.incrementTimeObjective();
                            }
                            self.hit(GameEngine.player.attributes[7], false);
                            int ddx = GameEngine.player.posX - self.posX;
                            int ddy = GameEngine.player.posY - self.posY;
                            int ddist;
                            // A zero distance is replaced by 1 so the division stays defined.
                            if ((ddist = GameEngine.approximateDistance(ddx, ddy)) == 0) {
                                ddist = 1;
                            }
                            // The push is about 1500 units long (under 6 px) along the
                            // enemy-to-player line. A player straight to the right gives pushX
                            // 1500 and current 0.
                            pushX = ddx * 1500 / ddist;
                            current = ddy * 1500 / ddist;
                            activeCount2 = 0;
                        }
                    }
                    if (self.state == 2) {
                        if (family == 32) {
                            if (!self.isFrameDone()) {
                                self.advanceFrame();
                            }
                            self.updateMovement();
                            break;
                        }
                        // The && chain groups first, and phase > 40 is or-ed onto it. Families 35,
                        // 46, 146 and 192 and kinds 18 and 41 get the 40-frame explosion burst
                        // below. Once phase passes 40 they fall through to the plain death
                        // animation like every other enemy.
                        if (family != 35 && family != 46 && family != 146 && self.kind != 18 && self.kind != 41
                                && family != 192 || self.phase > 40) {
                            if (family == 2) {
                                self.advanceFrame();
                                if (!self.isFrameDone() && self.attributes[7] != 0) {
                                    self.triggerEffect(self.attributes[7] & 0xff, false);
                                }
                            }
                            self.advanceFrame();
                            if (self.isFrameDone()) {
                                self.state = 3;
                                spawnDeathEffect(self.posX, self.posY, self.attributes[6] & 0xff);
                            }
                            break;
                        }
                        // Burst of explosions over the sprite's bounds
                        int framesCmd = GameEngine.spriteSheets[self.animFrame].frameAt(self.accumulator, self.baseFrame);
                        GameEngine.spriteSheets[self.animFrame].setFrame(framesCmd, 0, 0, 0);
                        // The - operator binds tighter than <<, so the difference is what gets
                        // shifted.
                        int height = Sheet.bounds[3] - Sheet.bounds[1] << 8;
                        int width = Sheet.bounds[2] - Sheet.bounds[0] << 8;
                        int orgX = self.posX - width / 2;
                        int orgY = self.posY - height / 2;
                        // Phase 40 ends the burst with three last explosions and switches to the
                        // plain death animation. The next frame runs that animation because phase
                        // is then above 40.
                        if (self.phase == 40) {
                            self.animFrame = 1;
                            self.setLevel(0);
                            placeInSlot(orgX, orgY, width, height, 4);
                            placeInSlot(orgX, orgY, width, height, 5);
                            placeInSlot(orgX, orgY, width, height, 6);
                            break;
                        }
                        // Every fourth frame, three neighbouring slots of the nine-slot pattern
                        // get an explosion, and the start moves one slot per burst. At phase 0 the
                        // slots are 2, 3 and 4; at phase 4 they are 3, 4 and 5.
                        if (self.phase % 4 == 0) {
                            int matrixIdx = self.phase / 4 % 9;
                            matrixIdx += 2;
                            placeInSlot(orgX, orgY, width, height, matrixIdx % 9);
                            matrixIdx++;
                            placeInSlot(orgX, orgY, width, height, matrixIdx);
                            matrixIdx++;
                            placeInSlot(orgX, orgY, width, height, matrixIdx % 9);
                        }
                        break;
                    }
                    if (self.state != 1 && self.state != 4 && self.state != 7) {
                        if (self.state == 5) {
                            // Converted enemy flying at its target
                            int dirX = self.posX < GameEngine.player.posX ? 1 : 0;
                            if (dirX != 0) {
                                self.facing = 1;
                            }
                            self.advanceFrame();
                            // shorts[3] and shorts[4] hold the velocity set in case 39: a unit
                            // vector scaled by 4096, which is 16 px per frame.
                            self.posX += self.shorts[3];
                            self.posY += self.shorts[4];
                            // A thrown enemy ends when it leaves the screen. While on screen it
                            // hurts the player on contact and destroys any enemy in state 1 or 7
                            // it touches, counting each one for the shot objective.
                            if (self.posY >> 8 <= GameListener.screenHeight && self.posX >> 8 <= GameListener.screenWidth
                                    && self.posY >> 8 >= 0 && self.posX >> 8 >= 0) {
                                GameObject assets = GameEngine.getEntityType(family);
                                if (GameEngine.collidesWithPlayer(self.posX, self.posY, assets)) {
                                    GameEngine.damagePlayer(GameEngine.mapWidth);
                                    self.advanceTimer(100, false);
                                }
                                for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                                    GameObject flameBurst = GameEngine.currentSegment.children[t];
                                    if (flameBurst.kind == 8 && flameBurst != self
                                            && (flameBurst.state == 1 || flameBurst.state == 7)) {
                                        GameObject spell = GameEngine.getEntityType(flameBurst.attributes[4] & 0xff);
                                        if (GameEngine.entitiesCollide(self.posX >> 8, self.posY >> 8, assets,
                                                flameBurst.posX >> 8, flameBurst.posY >> 8, spell)) {
                                            GameEngine.incrementShotObjective();
                                            flameBurst.advanceTimer(GameEngine.mapHeight, false);
                                            self.advanceTimer(100, false);
                                            self.state = 3;
                                        }
                                    }
                                }
                                break;
                            }
                            self.state = 3;
                            break;
                        }
                        if (self.state == 6) {
                            // Families other than 46, 143, 35, 32 and 146 drop 1 px per frame
                            // (256) and end below the screen. The listed families return to state
                            // 1 after 80 frames.
                            if (family != 46 && family != 143 && family != 35 && family != 32 && family != 146) {
                                self.posY += 256;
                                if (self.posY >> 8 > GameListener.screenHeight) {
                                    self.state = 3;
                                }
                                break;
                            }
                            if (self.phase > 80) {
                                self.state = 1;
                                self.updateBehavior();
                            }
                            if (family == 146) {
                                self.posY += scaleForDifficulty(self.shorts[16] << 1, true);
                                if (self.posY >> 8 > GameListener.screenHeight) {
                                    self.state = 3;
                                }
                            }
                            break;
                        }
                        if (self.state == 8) {
                            // shorts[11] is how long state 8 lasts; 0 means use the formation
                            // owner's shorts[3]. The animation plays out first, and only then does
                            // family 191 act.
                            short timer = self.shorts[11];
                            if (timer == 0 && self.owner != null && self.owner.kind == 6) {
                                timer = self.owner.shorts[3];
                            }
                            if (self.phase <= timer) {
                                if (!self.isFrameDone()) {
                                    self.advanceFrame();
                                    break;
                                }
                                if (family == 191) {
                                    int spellbook = self.attributes[2] & 0xff;
                                    // A spellbook of 0 falls back to the formation owner's
                                    // attributes[0].
                                    if (spellbook == 0 && self.owner != null && self.owner.kind == 6) {
                                        spellbook = self.owner.attributes[0];
                                    }
                                    if (spellbook != 0) {
                                        // The level-2 animation starts when compute returns sheet
                                        // 10's level-2 duration.
                                        if (self.compute(2, spellbook, self.posX, self.posY, 0)
                                                == GameEngine.spriteSheets[10].frameDuration(2)) {
                                            self.setLevel(2);
                                        }
                                        break;
                                    }
                                    // Setting shorts[13] to -1 makes this apply call run once per
                                    // stay in state 8. The call reaches from the enemy to the
                                    // bottom edge and lasts for the frames left in that stay.
                                    if (self.shorts[13] != -1) {
                                        self.apply(self.posX, self.posY, 1, GameListener.screenHeight - (self.posY >> 8), 10,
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
                    // attributes[11] = -1 with attributes[12] set marks a one-off animation, level
                    // 2 or 3 below, which is stepped here.
                    if (self.attributes[11] == -1 && self.attributes[12] != -1) {
                        self.advanceFrame();
                    }
                    // attributes[0] is the flag a kind-6 owner writes into its members, and only
                    // members left at 0 fire. Firing also needs the enemy strictly inside the
                    // screen. Family 191 fires from state 8 instead.
                    if (family != 191 && self.attributes[0] == 0 && self.posX >> 8 > 0
                            && self.posX >> 8 < GameListener.screenWidth && self.posY >> 8 > 0
                            && self.posY >> 8 < GameListener.screenHeight) {
                        int spellbook = self.attributes[2] & 0xff;
                        if (spellbook == 0 && self.owner != null && self.owner.kind == 6) {
                            spellbook = self.owner.attributes[0];
                        }
                        // shorts[13] is a fire delay measured against phase. When it runs out it
                        // is set to 0, so timerSnap stays at or below zero and compute is called
                        // on every later frame.
                        int timerSnap = self.shorts[13] - self.phase;
                        if (timerSnap <= 0) {
                            self.shorts[13] = 0;
                            int res = self.compute(2, spellbook, self.posX, self.posY, 0);
                            if (family == 32) {
                                if (res == GameEngine.spriteSheets[5].frameDuration(3)) {
                                    self.attributes[11] = -1;
                                    self.attributes[12] = 3;
                                    self.setLevel(3);
                                }
                                // A result of 0 or less puts 11 and -1 back, which ends the
                                // one-off animation.
                                if (res <= 0) {
                                    self.attributes[11] = 11;
                                    self.attributes[12] = -1;
                                }
                            }
                        }
                        // Starts the level-2 animation when the remaining delay equals that
                        // animation's length, so the animation ends as the first shot goes out.
                        // With a duration of 12 it starts 12 frames early.
                        if (family == 32 && timerSnap == GameEngine.spriteSheets[5].frameDuration(2)) {
                            self.attributes[11] = -1;
                            self.attributes[12] = 2;
                            self.setLevel(2);
                        }
                    }
                    // Only types with attributes[13] set use the two leave timers below.
                    GameObject assets = GameEngine.getEntityType(self.attributes[4] & 0xff);
                    if (assets.attributes[13] != 0) {
                        GameObject actor = self;
                        short timeLimit = 0;
                        if (actor.shorts[14] == -1) {
                            timeLimit = -1;
                        } else if (actor.shorts[14] == 0) {
                            if (actor.owner != null && actor.owner.kind == 6) {
                                timeLimit = actor.owner.shorts[1];
                            }
                        } else {
                            timeLimit = actor.shorts[14];
                        }
                        // dirty marks an enemy held by a beam, and such an enemy never takes this
                        // first switch to state 7. In shorts[14], -1 means the first limit has
                        // passed and 0 means use the formation owner's shorts[1]. Any other value
                        // is the limit itself.
                        if (actor.phase > timeLimit && actor.shorts[14] >= 0 && !actor.dirty) {
                            actor.shorts[14] = -1;
                            actor.phase = 0;
                            actor.state = 7;
                        }
                        short edgeLimit = 0;
                        if (actor.shorts[15] == 0) {
                            if (actor.owner != null && actor.owner.kind == 6) {
                                edgeLimit = actor.owner.shorts[2];
                            }
                        } else {
                            edgeLimit = actor.shorts[15];
                        }
                        // This second timer has no dirty check. After the first switch, an enemy
                        // back in state 1 leaves again once phase exceeds shorts[15], or the
                        // formation's shorts[2] when shorts[15] is 0.
                        if (actor.state == 1 && actor.phase > edgeLimit && actor.shorts[14] == -1) {
                            actor.phase = 0;
                            actor.state = 7;
                        }
                    }
                    break;
                }
            case 10:
                {
                    // Falling power-up
                    GameObject assets = GameEngine.getEntityType(this.attributes[0] & 0xff);
                    // The power-up waits in state 0 until the segment clock reaches shorts[0].
                    if (state == 0 && GameEngine.currentSegment.phase >= shorts[0]) {
                        if (assets.shorts[0] != -1) {
                            // The companion spawns 20 px below (5120 = 20 << 8).
                            GameEngine.spawnEntityAt(assets.shorts[0], posX, this.posY + 5120, this);
                        }
                        byte item = assets.attributes[5];
                        // A collectible already held at value 2 is discarded at once.
                        if (GameEngine.isCollectible(item) && GameEngine.hasPowerup(item)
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
                        // Fall speed is twice the unsigned attributes[8], in 1/256 px; 128 gives 1
                        // px per frame.
                        int speed = (assets.attributes[8] & 0xff) << 1;
                        this.posY += speed;
                        if (this.posY >> 8 >= GameListener.screenHeight) {
                            state = 3;
                            GameEngine.removeEntity(this);
                            GameEngine.removePowerup(this);
                            break;
                        }
                        GameObject collector = GameEngine.player;
                        if (GameEngine.entitiesCollide(posX >> 8, this.posY >> 8, assets, collector.posX >> 8,
                                collector.posY >> 8, collector)) {
                            GameObject self = this;
                            if (GameEngine.soundOn) {
                                // The tone arguments are MIDI note, duration in milliseconds and
                                // volume 0-100. Any failure is ignored so that sound never blocks
                                // the pickup.
                                try {
                                    Manager.playTone(80, 400, 60);
                                } catch (Exception e) {}
                            }
                            // abil is the shared type record, so the counters changed below belong
                            // to the type, not to this pickup.
                            GameObject abil = GameEngine.getEntityType(self.attributes[0] & 0xff);
                            short imas = abil.shorts[1];
                            GameEngine.checkCheatPairs(abil.attributes[5]);
                            GameObject player = GameEngine.player;
                            switch (abil.attributes[5]) {
                                case 0:
                                    // imas is scaled by 256 before being added, and health is
                                    // capped at shorts[1].
                                    player.shorts[0] += imas << 8;
                                    if (player.shorts[0] > player.shorts[1]) {
                                        player.shorts[0] = player.shorts[1];
                                    }
                                    break;
                                case 1:
                                    // buffer2 holds at most five queued items; further pickups of
                                    // these types are dropped.
                                    if (globalCount < 5) {
                                        buffer2[globalCount++] = 1;
                                    }
                                    break;
                                case 2:
                                    if (globalCount < 5) {
                                        buffer2[globalCount++] = 2;
                                    }
                                    if (GameEngine.levelIndex == 0) {
                                        GameEngine.useItem();
                                    }
                                    break;
                                case 9:
                                case 11:
                                    // While the timer in shorts[2] is still running, a repeat
                                    // pickup raises the level in attributes[11], up to 2. After
                                    // the timer has expired the level restarts at 1. Either way
                                    // the timer is replaced, not added to.
                                    if (abil.shorts[2] > 0) {
                                        if (abil.attributes[11] < 2) {
                                            abil.attributes[11]++;
                                        }
                                    } else {
                                        abil.attributes[11] = 1;
                                    }
                                    abil.shorts[2] = (short) imas;
                                    break;
                                case 13:
                                    GameEngine.score += imas;
                                    GameEngine.spawnExplosion(-2, player.posX, player.posY, -512, 40);
                                    break;
                                case 15:
                                    if (globalCount < 5) {
                                        buffer2[globalCount++] = 15;
                                    }
                                    break;
                                default:
                                    // Other types extend the timer by imas.
                                    abil.shorts[2] += (short) imas;
                                    break;
                            }
                            self.state = 3;
                            GameEngine.removeEntity(self);
                            GameEngine.removePowerup(self);
                        }
                    }
                    break;
                }
            case 12:
                advanceFrame();
                if (isFrameDone()) {
                    GameEngine.removeEntity(this);
                }
                break;
            case 15:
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
                    GameObject self = this;
                    // isFusion is true when the beam belongs to the player ship (kind 3).
                    boolean isFusion = owner.kind == 3;
                    // Owners in states 0, 2, 3, 5 or 6 stop the beam. A non-player beam is then
                    // removed; a player beam just idles.
                    if (self.owner.state != 2 && self.owner.state != 3 && self.owner.state != 0 && self.owner.state != 6
                            && self.owner.state != 5) {
                        if (!GameEngine.warningShown) {
                            if (isFusion) {
                                GameObject beam = self;
                                if (!rightEnabled) {
                                    beam.state = 0;
                                    beam.target = null;
                                    break;
                                }
                                // A lock whose target was cleared elsewhere goes back to
                                // searching.
                                if (beam.state != 0 && beam.target == null) {
                                    beam.state = 0;
                                }
                                GameObject config = GameEngine.getEntityType(beam.owner.attributes[9] & 0xff);
                                int maxSlots = config.attributes[5] & 0xff;
                                int baseSlots = config.attributes[4] & 0xff;
                                switch (beam.state) {
                                    case 0:
                                        // Searches within the long range in attributes[5]. A hit
                                        // farther than attributes[4] and more than attributes[6]
                                        // px to the side is replaced by the nearest enemy within
                                        // the short range.
                                        beam.target = GameEngine.findNearestEnemy(GameEngine.player, maxSlots, avoidTypes, rateTable, null);
                                        if (beam.target != null) {
                                            int tx = beam.owner.posX - beam.target.posX >> 8;
                                            int ty = beam.owner.posY - beam.target.posY >> 8;
                                            int dist2 = tx * tx + ty * ty;
                                            if (dist2 > baseSlots * baseSlots
                                                    && Math.abs(beam.target.posX - GameEngine.player.posX >> 8) > config.attributes[6]) {
                                                beam.target = GameEngine.findNearestEnemy(GameEngine.player, baseSlots, avoidTypes, rateTable, null);
                                            }
                                        }
                                        if (beam.target != null) {
                                            // mode starts at 128 and bounces between 0 and 255 by
                                            // pendingCount. The sign of pendingCount comes from
                                            // the low bit of a random value.
                                            beam.mode = 128;
                                            beam.pendingCount = config.attributes[3];
                                            if ((GameEngine.getUpgradeCostOrRandom(100) & 1) == 0) {
                                                beam.pendingCount = -beam.pendingCount;
                                            }
                                            beam.phase = 0;
                                            beam.blend = 0;
                                            // dirty keeps the target out of the first state-7 exit
                                            // in case 8.
                                            beam.target.dirty = true;
                                            beam.state = 1;
                                        }
                                        break;
                                    case 1:
                                        {
                                            int tx = beam.owner.posX - beam.target.posX >> 8;
                                            int ty = beam.owner.posY - beam.target.posY >> 8;
                                            if (beam.target.posX >> 8 <= GameListener.screenWidth && beam.target.posX >> 8 >= 0
                                                    && beam.target.posY >> 8 <= GameListener.screenHeight
                                                    && beam.target.posY >> 8 >= 0 && tx * tx + ty * ty <= maxSlots * maxSlots) {
                                                // blend ramps up by attributes[2] per frame. Passing
                                                // 256 clamps it and starts the damage stage.
                                                beam.blend += config.attributes[2];
                                                if (beam.blend > 256) {
                                                    beam.blend = 256;
                                                    beam.state = 2;
                                                    beam.phase = 0;
                                                }
                                                break;
                                            }
                                            beam.target.dirty = false;
                                            beam.target = null;
                                            beam.state = 0;
                                            break;
                                        }
                                    case 2:
                                        {
                                            // For up to attributes[0] frames the target is hit for
                                            // 0 each frame. On the last frame it takes
                                            // attributes[1]; with power-up 6, a second enemy
                                            // within 320 px takes the same.
                                            byte chargeTime = config.attributes[0];
                                            int tx = beam.owner.posX - beam.target.posX >> 8;
                                            int ty = beam.owner.posY - beam.target.posY >> 8;
                                            if (beam.target.posX >> 8 <= GameListener.screenWidth && beam.target.posX >> 8 >= 0
                                                    && beam.target.posY >> 8 <= GameListener.screenHeight
                                                    && beam.target.posY >> 8 >= 0 && tx * tx + ty * ty <= maxSlots * maxSlots
                                                    && beam.phase <= chargeTime && beam.target.state != 2) {
                                                if (beam.target.target == null && GameEngine.hasPowerup(6)) {
                                                    beam.target.target = GameEngine.findNearestEnemy(beam.target, 320, avoidTypes, rateTable, null);
                                                }
                                                if (GameEngine.hasPowerup(6) && beam.target.target != null
                                                        && beam.target.target.state != 1) {
                                                    beam.target.target = null;
                                                }
                                                beam.target.hit(0, true);
                                                if (beam.phase == chargeTime) {
                                                    if (GameEngine.hasPowerup(6) && beam.target.target != null) {
                                                        beam.target.target.hit(config.attributes[1], true);
                                                    }
                                                    // A true result from hit ends the lock early through
                                                    // state 3.
                                                    if (beam.target.hit(config.attributes[1], true)) {
                                                        beam.phase = 0;
                                                        beam.state = 3;
                                                        break;
                                                    }
                                                }
                                                beam.mode += beam.pendingCount;
                                                if (beam.mode < 255 && beam.mode > 0) {
                                                    break;
                                                }
                                                beam.pendingCount = -beam.pendingCount;
                                                break;
                                            }
                                            beam.phase = 0;
                                            beam.state = 3;
                                            break;
                                        }
                                    case 3:
                                        // State 3 holds for 5 frames before releasing the target
                                        // and searching again.
                                        if (beam.phase >= 5) {
                                            beam.target.dirty = false;
                                            beam.target = null;
                                            beam.state = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // A non-player beam targets only the player, within the type's
                            // attributes[5] px.
                            GameObject config = GameEngine.getEntityType(self.owner.attributes[5] & 0xff);
                            int maxSlots = config.attributes[5] & 0xff;
                            GameObject previousTarget = self.target;
                            self.target = GameEngine.player;
                            int tx = self.owner.posX - self.target.posX >> 8;
                            int ty = self.owner.posY - self.target.posY >> 8;
                            if (self.target.state != 2 && tx * tx + ty * ty <= maxSlots * maxSlots) {
                                // A fresh lock waits until phase reaches config.shorts[0].
                                if (previousTarget == null && self.phase < config.shorts[0]) {
                                    self.target = null;
                                }
                            } else {
                                self.target = null;
                            }
                            boolean targetChanged = previousTarget != self.target;
                            if (self.target != null) {
                                int dx = self.owner.posX - self.target.posX >> 8;
                                int dy = self.owner.posY - self.target.posY >> 8;
                                if (self.target.posX >> 8 <= GameListener.screenWidth && self.target.posX >> 8 >= 0
                                        && self.target.posY >> 8 <= GameListener.screenHeight && self.target.posY >> 8 >= 0
                                        && dx * dx + dy * dy <= maxSlots * maxSlots) {
                                    drainCounter--;
                                    if (targetChanged) {
                                        self.mode = 0;
                                        self.pendingCount = config.attributes[3];
                                        self.phase = 0;
                                        self.blend = 0;
                                        self.target.dirty = true;
                                    }
                                    self.blend += config.attributes[2];
                                    if (self.blend > 256) {
                                        self.blend = 256;
                                    } else {
                                        // phase is held at 0 until blend saturates, so the damage
                                        // interval counts only from full strength.
                                        self.phase = 0;
                                    }
                                    byte interval = config.attributes[0];
                                    if (self.blend == 256) {
                                        GameEngine.damagePlayer(0);
                                        // interval comes from a byte of the type record and must
                                        // not be 0, or the modulo throws.
                                        if (self.phase % interval == 0) {
                                            GameEngine.damagePlayer(config.attributes[1] << 8);
                                            GameEngine.showDamage(config.attributes[1] << 8);
                                            // After each damaging tick the target is dropped and
                                            // phase is reset. On the next frame previousTarget is
                                            // null, so the lock waits again until phase reaches
                                            // config.shorts[0], and targetChanged then restarts
                                            // blend from 0. config.shorts[0] is therefore the
                                            // pause between shots.
                                            self.phase = 0;
                                            self.target = null;
                                        }
                                        self.mode += self.pendingCount;
                                        if (self.mode >= 255 || self.mode <= 0) {
                                            self.pendingCount = -self.pendingCount;
                                        }
                                    }
                                    self.advanceFrame();
                                    break;
                                }
                                self.target.dirty = false;
                                self.target = null;
                                break;
                            }
                            self.blend = 0;
                        }
                        break;
                    }
                    if (!isFusion) {
                        GameEngine.removeEntity(self);
                    }
                    break;
                }
            case 21:
                if (owner != null) {
                    if (owner.state == 2 || owner.state == 3) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    // drawX and level hold the offset from the owner for this kind.
                    posX = owner.posX + drawX;
                    this.posY = owner.posY + level;
                }
                advanceFrame();
                if (isFrameDone()) {
                    // When the animation ends, the effect is removed unless the owner is dirty.
                    // The player's follower link is cleared either way.
                    if (owner == null || !owner.dirty) {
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
                    GameObject mgun = this;
                    if (owner.state != 2 && mgun.owner.state != 3 && mgun.owner.state != 0) {
                        // The search radius comes from the owner's shorts[2]. Distances are
                        // squared pixels measured from the player.
                        short radius = mgun.owner.shorts[2];
                        if (mgun.target == null) {
                            GameObject hotArea = GameEngine.player;
                            int r2sq = radius * radius;
                            GameObject bestGo = null;
                            for (int t = 0; t < GameEngine.powerupCount; t++) {
                                GameObject c = GameEngine.powerups[t];
                                if (c.state == 1) {
                                    byte type = GameEngine.getEntityType(c.attributes[0] & 0xff).attributes[5];
                                    // Candidates are only types 0, 1, 2 and 13 that are more than
                                    // 10 px from the top and bottom edges.
                                    if ((type == 0 || type == 1 || type == 2 || type == 13) && c.posY >> 8 >= 10
                                            && c.posY >> 8 <= GameListener.screenHeight - 10) {
                                        int dx = hotArea.posX - c.posX >> 8;
                                        int dy = hotArea.posY - c.posY >> 8;
                                        int dist = dx * dx + dy * dy;
                                        if (r2sq == -1 || dist < r2sq) {
                                            r2sq = dist;
                                            bestGo = c;
                                        }
                                    }
                                }
                            }
                            // Picking an item and pulling it happen on separate frames.
                            mgun.target = bestGo;
                            break;
                        }
                        // An item that has ended (state 3) releases the magnet.
                        if (mgun.target.state == 3) {
                            mgun.target = null;
                            break;
                        }
                        int dx = mgun.owner.posX - mgun.target.posX;
                        int dy = mgun.owner.posY - mgun.target.posY;
                        int dist = GameEngine.approximateDistance(dx, dy);
                        int divisor = dist == 0 ? 1 : dist;
                        // Moves the item about 6 px per frame toward the owner (1536 = 6 << 8). A
                        // zero distance is replaced by 1.
                        int stepX = dx * 1536 / divisor;
                        int stepY = dy * 1536 / divisor;
                        mgun.target.posX += stepX;
                        mgun.target.posY += stepY;
                    }
                    break;
                }
            case 24:
            case 32:
                if (state == 1) {
                    // ints[0] is a scroll offset in 1/256 px. It grows until it exceeds shorts[1]
                    // + screenHeight px, and then the object ends.
                    int skill = scaleForDifficulty(shorts[0] << 1, true);
                    enabled = false;
                    enabled2 = false;
                    if (ints[0] >> 8 <= shorts[1] + GameListener.screenHeight) {
                        ints[0] += skill;
                    } else {
                        state = 3;
                    }
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject launch = GameEngine.currentSegment.children[t];
                        // Waiting enemies flagged by bit 2 of attributes[3] are released once posY
                        // passes -ints[0] + 2560 (10 px). On release posY is shifted by that same
                        // amount and phase restarts.
                        if (launch.kind == 8 && launch.state == 0 && (launch.attributes[3] & 2) != 0) {
                            int offset = -ints[0];
                            if (launch.posY > offset - -2560) {
                                launch.posY -= offset - -2560;
                                launch.state = 1;
                                launch.phase = 0;
                            }
                        }
                    }
                    enabled = enabled;
                }
                break;
            case 27:
                {
                    GameObject self = this;
                    if (state == 0) {
                        // Stays idle until at least 10 px down the screen.
                        if (self.posY >> 8 >= 10) {
                            self.state = 1;
                        }
                        break;
                    }
                    if (self.state == 1) {
                        short letmein = 0;
                        // When owned by a kind-24 object, that object's shorts[0] is passed to
                        // compute.
                        if (self.owner != null && self.owner.kind == 24) {
                            letmein = self.owner.shorts[0];
                        }
                        int anim = self.compute(2, self.attributes[7] & 0xff, self.posX, self.posY, letmein);
                        byte letme = self.attributes[6];
                        // The animation steps until compute's result reaches the frame count of
                        // level attributes[6], which is then shown.
                        if (anim < GameEngine.spriteSheets[self.animFrame].frameCount(letme)) {
                            self.advanceFrame();
                        } else {
                            self.setLevel(letme);
                        }
                        if (self.posY >> 8 > GameListener.screenHeight) {
                            self.state = 3;
                        }
                    }
                    break;
                }
            case 30:
                // The end test runs before activation, so the frame that activates the object
                // never ends it. While active it is the shared activeBoss, and the static buffer
                // and font are cleared for it.
                if (state == 1 && phase > shorts[2]) {
                    activeBoss = null;
                    state = 3;
                }
                if (state == 0 && GameEngine.currentSegment.phase > shorts[0]) {
                    state = 1;
                    phase = 0;
                    buffer = null;
                    font = null;
                    activeBoss = this;
                }
                break;
            case 35:
                // Screen-wide blast
                if (phase <= 10) {
                    // During phases 0 to 10, every on-screen enemy takes 100 on each frame.
                    // Positions here are compared in 1/256 px.
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject other = GameEngine.currentSegment.children[t];
                        if (other.isEnemy() && other.posX > 0 && other.posX < GameListener.screenWidth << 8
                                && other.posY > 0 && other.posY < GameListener.screenHeight << 8) {
                            other.hit(100, false);
                        }
                    }
                    GameEngine.flashScreen();
                }
                // After 100 frames the player goes back to state 1 and the blast is removed.
                if (phase > 100) {
                    GameEngine.player.state = 1;
                    GameEngine.removeEntity(this);
                }
                break;
            case 36:
                if (state != 0) {
                    // Falls at twice shorts[1], scaled for difficulty. State 6 follows the scroll
                    // speed instead, and state 4 dashes.
                    int fallSpeed = scaleForDifficulty(shorts[1] << 1, true);
                    if (state != 4 && state != 6) {
                        this.posY += fallSpeed;
                    }
                    if (state == 6) {
                        this.posY += GameEngine.baseSpeed;
                    }
                    advanceFrame();
                    // Leaving the bottom or either side removes it; it may still sit above the top
                    // edge.
                    if (this.posY >> 8 < GameListener.screenHeight && posX >> 8 < GameListener.screenWidth && posX >> 8 > 0) {
                        if (state == 1) {
                            if (this.posY >> 8 >= 0) {
                                // Inside 73 px it locks the direction to the player and dashes
                                // (state 4). Between 73 and 95 px, attributes[0] gets the distance
                                // past 73, so 90 px gives 17. Farther away it is 0.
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
                            if ((dist = GameEngine.approximateDistance(ints[0], ints[1])) == 0) {
                                dist = 1;
                            }
                            short speed = shorts[2];
                            // The step is shorts[2] along the locked direction. That direction is
                            // not updated, so the dash is straight.
                            int stepX = speed * ints[0] / dist;
                            int stepY = speed * ints[1] / dist;
                            posX += stepX;
                            this.posY += stepY;
                            if (GameEngine.collidesWithPlayer(posX, this.posY, GameEngine.homingHitbox)) {
                                GameEngine.damagePlayer(128);
                                GameEngine.registerHit();
                                hit(100, false);
                                // Returning here skips the phase step for this frame.
                                return;
                            }
                            boolean hitAny = false;
                            for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                                GameObject other = GameEngine.currentSegment.children[t];
                                // Touching enemies (kind 8, not in state 0 or 3) are struck, and
                                // the dasher then starts its death animation.
                                if (other.kind == 8 && other.state != 3 && other.state != 0) {
                                    GameObject otherAssets = GameEngine.getEntityType(other.attributes[4] & 0xff);
                                    if (GameEngine.entitiesCollide(posX >> 8, this.posY >> 8, GameEngine.homingHitbox,
                                            other.posX >> 8, other.posY >> 8, otherAssets)) {
                                        other.advanceTimer(100, false);
                                        hitAny = true;
                                    }
                                }
                            }
                            if (hitAny) {
                                state = 2;
                                animFrame = 1;
                                setLevel(0);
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
                    GameObject self = this;
                    if (owner.state != 2 && self.owner.state != 3 && self.owner.state != 0) {
                        short range = self.owner.shorts[2];
                        if (self.target == null) {
                            // captureLocked is released 40 frames after the beam last searched;
                            // while it is set, no new target is taken.
                            if (GameEngine.captureLocked && self.phase > 40) {
                                GameEngine.captureLocked = false;
                            }
                            if (!GameEngine.captureLocked) {
                                self.target = GameEngine.findNearestEnemy(GameEngine.player, range, defaultStat, lookTypes, codeTable);
                                // With doubleShot or power-up 16 the target is marked dirty, so
                                // the first leave timer in case 8 skips it.
                                if (self.target != null && (GameEngine.doubleShot || GameEngine.hasPowerup(16))) {
                                    self.target.dirty = true;
                                }
                                self.phase = 0;
                            }
                            break;
                        }
                        if (self.target.state != 3 && self.target.state != 2) {
                            // Plain capture holds the enemy in state 6 for up to 10 frames and
                            // locks further captures. The stronger form converts the enemy after
                            // 10 frames and lets go after 20.
                            if (!GameEngine.doubleShot && !GameEngine.hasPowerup(16)) {
                                if (self.phase > 10) {
                                    self.target = null;
                                    break;
                                }
                                if (self.target.state == 1) {
                                    self.target.state = 6;
                                    GameEngine.captureLocked = true;
                                }
                                break;
                            }
                            if (self.phase > 20) {
                                self.target = null;
                                break;
                            }
                            if (self.target.state == 1) {
                                self.target.state = 6;
                            }
                            if (self.target.state == 6 && self.phase > 10) {
                                self.target.state = 5;
                                GameEngine.convertEnemy(self.target);
                                self.target.detachFromFormation();
                                if (self.target.isEnemy()) {
                                    GameEngine.convertedCount++;
                                }
                                if (self.target.isBonusTarget()) {
                                    GameEngine.onBonusConverted();
                                }
                                // The converted enemy aims at the nearest suitable target, or else
                                // at the player. Its velocity is a unit vector scaled by 4096: dx
                                // equal to dist gives 4096, which still fits in a short.
                                self.target.shorts[1] = 0;
                                self.target.shorts[0] = 0;
                                if (self.target.target == null) {
                                    self.target.target = GameEngine.findNearestTarget(self.target, defaultStat, lookTypes, codeTable);
                                }
                                if (self.target.target == null) {
                                    self.target.target = GameEngine.player;
                                }
                                int dx = self.target.posX - self.target.target.posX;
                                int dy = self.target.posY - self.target.target.posY;
                                int dist;
                                // A zero distance keeps the previous velocity and facing.
                                if ((dist = GameEngine.approximateDistance(dx, dy)) != 0) {
                                    self.target.shorts[3] = (short) ((dx << 12) / dist);
                                    self.target.shorts[4] = (short) ((dy << 12) / dist);
                                    self.target.updateDirection(dx, dy);
                                }
                            }
                            if (self.target != null && self.target.target != null && self.target.state == 5) {
                                int dx = 0;
                                int dy = 0;
                                // When aimed at the player, the vector points from the player to
                                // the enemy, that is, away from the player. For any other target
                                // it points at that target. It is recomputed every frame, so it
                                // follows a moving target.
                                if (self.target != null && self.target.target != null && self.target.target == GameEngine.player) {
                                    dx = self.target.posX - self.target.target.posX;
                                    dy = self.target.posY - self.target.target.posY;
                                } else if (self.target != null && self.target.target != null) {
                                    dx = self.target.target.posX - self.target.posX;
                                    dy = self.target.target.posY - self.target.posY;
                                }
                                int dist;
                                if ((dist = GameEngine.approximateDistance(dx, dy)) != 0) {
                                    self.target.shorts[3] = (short) ((dx << 12) / dist);
                                    self.target.shorts[4] = (short) ((dy << 12) / dist);
                                }
                                if (GameEngine.entitiesCollide(self.target.posX, self.target.posY, self.target,
                                        self.target.target.posX, self.target.target.posY, self.target.target)) {
                                    self.target.target.hit(100, false);
                                }
                            }
                            break;
                        }
                        self.target = null;
                    }
                    break;
                }
            case 40:
                // Mine
                if (state != 0) {
                    if (state == 8 || state == 2) {
                        advanceFrame();
                    }
                    if (state == 6) {
                        this.posY += GameEngine.baseSpeed;
                    } else {
                        this.posY += shorts[1];
                    }
                    // Passing the bottom removes the mine; state 3 then also skips the contact
                    // test below.
                    if (this.posY >> 8 >= GameListener.screenHeight) {
                        state = 3;
                        GameEngine.removeEntity(this);
                    }
                    if (state != 2 && state != 3 && GameEngine.collidesWithPlayer(posX, this.posY, GameEngine.mineHitbox)) {
                        GameEngine.damagePlayer(GameEngine.mapWidth);
                        GameEngine.registerHit();
                        hit(100, false);
                        break;
                    }
                    // State 1 waits for the player within shorts[2] px. State 8 shows level 3 for
                    // 30 frames, state 4 runs the firing cycle, and state 2 plays the death
                    // animation.
                    if (state == 1) {
                        if (this.posY >> 8 >= 0 && GameEngine.isPointInCircle(posX >> 8, this.posY >> 8,
                                GameEngine.player.posX >> 8, GameEngine.player.posY >> 8, shorts[2])) {
                            setLevel(3);
                            phase = 0;
                            state = 8;
                        }
                        break;
                    }
                    if (state == 8) {
                        if (phase > 30) {
                            setLevel(2);
                            state = 4;
                            phase = 0;
                        }
                        break;
                    }
                    if (state == 4) {
                        // shorts[6] counts frames before firing. On reaching 0, level 2 starts and
                        // -1 marks the wait for that animation.
                        if (shorts[6] > 0) {
                            shorts[6]--;
                            advanceFrame();
                        }
                        if (shorts[5] > 0) {
                            shorts[5]--;
                        }
                        if (shorts[6] == 0) {
                            setLevel(2);
                            shorts[6] = -1;
                            break;
                        }
                        if (shorts[6] == -1) {
                            if (!isFrameDone()) {
                                advanceFrame();
                                break;
                            }
                            // Four lines go out right, down, left and up, each lasting shorts[4]
                            // frames. shorts[5] then counts the same span, and -2 in shorts[6]
                            // marks that stage.
                            apply(posX, this.posY, GameListener.screenWidth, 1, 10, shorts[4], 0);
                            apply(posX, this.posY, 1, GameListener.screenHeight, 10, shorts[4], 0);
                            apply(posX, this.posY, -GameListener.screenWidth, 1, 10, shorts[4], 0);
                            apply(posX, this.posY, 1, -GameListener.screenHeight, 10, shorts[4], 0);
                            shorts[5] = shorts[4];
                            shorts[6] = -2;
                            break;
                        }
                        // When that span ends, level 3 plays and shorts[6] restarts from
                        // shorts[3]. Setting shorts[5] to -1 keeps this from repeating.
                        if (shorts[5] == 0) {
                            setLevel(3);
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
                    if (state == 2) {
                        // While dying, for 100 frames a small explosion goes off every sixth frame
                        // at a random spot within the box in attributes[1..4]. On other frames the
                        // movement below still runs.
                        if (phase == 100) {
                            animFrame = 1;
                            setLevel(0);
                            state = 3;
                            break;
                        }
                        if (phase % 6 == 0) {
                            GameEngine.spawnSmallExplosion(
                                    posX + (this.attributes[1] + GameEngine.getUpgradeCostOrRandom(this.attributes[3]) << 8),
                                    this.posY + (this.attributes[2] + GameEngine.getUpgradeCostOrRandom(this.attributes[4]) << 8));
                            break;
                        }
                    }
                    if (this.attributes[7] == 0 || this.attributes[7] == 3) {
                        advanceFrame();
                        followPath();
                        // In stage 3 the first child is left out of the contact test. Only kind-2
                        // children serve as hit boxes.
                        for (int t = this.attributes[7] == 0 ? 0 : 1; t < children.length; t++) {
                            GameObject part = children[t];
                            if (part.kind == 2 && GameEngine.collidesWithPlayer(posX, this.posY, part)) {
                                GameEngine.damagePlayer(GameEngine.mapWidth);
                                hit(GameEngine.player.attributes[7], false);
                                int ddx = GameEngine.player.posX - posX;
                                int ddy = GameEngine.player.posY - this.posY;
                                int ddist;
                                if ((ddist = GameEngine.approximateDistance(ddx, ddy)) == 0) {
                                    ddist = 1;
                                }
                                pushX = ddx * 1500 / ddist;
                                current = ddy * 1500 / ddist;
                                activeCount2 = 0;
                            }
                        }
                    }
                    if (this.attributes[7] == 0) {
                        // Stage 0 lasts until the health in shorts[10] is down to half of
                        // shorts[11].
                        if (shorts[10] <= shorts[11] >> 1) {
                            this.attributes[7] = 1;
                        }
                        break;
                    }
                    if (this.attributes[7] == 1) {
                        // Stage 1 climbs 2 px per frame. Above -46 px (-11776) it resets its path
                        // counters and recentres, and stage 2 then follows the path.
                        this.posY -= 512;
                        if (this.posY < -11776) {
                            shorts[1] = 0;
                            shorts[0] = 0;
                            phase = 0;
                            facing = 0;
                            posX = GameListener.screenWidth >> 1 << 8;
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
                    drawMode = 2;
                    for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                        GameObject other = GameEngine.currentSegment.children[t];
                        if (other.isEnemy()) {
                            int[] box = new int[4];
                            if (other.kind == 8) {
                                GameObject assets = GameEngine.getEntityType(other.attributes[4] & 0xff);
                                box[0] = (other.posX >> 8) + assets.attributes[1];
                                box[1] = (other.posY >> 8) + assets.attributes[2];
                                box[2] = assets.attributes[3] & 0xff;
                                box[3] = assets.attributes[4] & 0xff;
                            } else {
                                box[0] = (other.posX >> 8) + other.attributes[1];
                                box[1] = (other.posY >> 8) + other.attributes[2];
                                box[2] = other.attributes[3] & 0xff;
                                box[3] = other.attributes[4] & 0xff;
                            }
                            if (GameEngine.rectsOverlap(beamX, 0, 40, beamHeight, box[0], box[1], box[2], box[3])) {
                                other.hit(50, false);
                            }
                        }
                    }
                    // bullets holds 50 records of 7 ints. -1 in the first int marks a free slot,
                    // and the next two ints are x and y in 1/256 px.
                    for (int b = 0; b < 350; b += 7) {
                        if (GameEngine.bullets[b] != -1 && GameEngine.pointInRect(GameEngine.bullets[b + 1] >> 8,
                                GameEngine.bullets[b + 2] >> 8, beamX, 0, 40, beamHeight)) {
                            GameEngine.removeBullet(b);
                        }
                    }
                    // The beam lasts while warningShown stays set, for at most 251 frames.
                    if (GameEngine.warningShown && phase <= 250) {
                        break;
                    }
                    GameEngine.player.updateBehavior();
                    GameEngine.warningShown = false;
                    GameEngine.removeEntity(this);
                    if (leftEnabled) {
                        GameEngine.player.updateBehavior();
                    }
                    // attributes[5] and attributes[6] are the speeds the player's movement reads
                    // in case 3.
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
                    // posX and posY are pixel offsets from the owner for this kind, scaled before
                    // being added.
                    int baseX = owner.posX + (posX << 8);
                    int baseY = owner.posY + (this.posY << 8);
                    int toBottom = GameListener.screenHeight - (baseY >> 8);
                    // Cycle: wait shorts[3], narrow attack of width 5, then after shorts[1] frames
                    // a wide attack, then pauses of shorts[1] and shorts[0]. Later rounds start
                    // from state 103 with width 10 and shorts[4].
                    if (state == 1) {
                        if (phase > shorts[3]) {
                            state = 101;
                            apply(baseX, baseY, 5, toBottom, shorts[4], shorts[1], 0);
                            phase = 0;
                        }
                    } else if (state == 101) {
                        if (phase > shorts[1]) {
                            state = 102;
                            apply(baseX, baseY, 10, toBottom, shorts[5], shorts[2], 0);
                            phase = 0;
                        }
                    } else if (state == 102 && phase > shorts[1]) {
                        state = 103;
                        phase = 0;
                    }
                    if (state == 103 && phase > shorts[0]) {
                        state = 101;
                        apply(baseX, baseY, 10, toBottom, shorts[4], shorts[1], 0);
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
                    GameObject self = this;
                    switch (this.kind) {
                        case 45:
                            // Runs each child's update in turn; a null children array is allowed.
                            for (int t = 0; self.children != null && t < self.children.length; t++) {
                                self.children[t].reset();
                            }
                            break;
                        case 46:
                            if (self.attributes[2] == 1) {
                                self.advanceFrame();
                                // Loops level attributes[5], restarting it when it ends or when
                                // accumulator differs from that value.
                                if (self.isFrameDone() || self.accumulator != self.attributes[5]) {
                                    self.setLevel(self.attributes[5]);
                                }
                            }
                            break;
                        case 47:
                            // Slides each child right by shorts[2] per frame, capped at drawX,
                            // until the last child sits at drawX.
                            if (self.attributes[4] == 0
                                    && (self.children.length <= 0 || self.children[self.children.length - 1].posX != self.drawX)) {
                                for (int t = 0; t < self.children.length; t++) {
                                    if ((self.children[t].posX += self.shorts[2]) > self.drawX) {
                                        self.children[t].posX = self.drawX;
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
                if (GameEngine.hasPowerup(8)) {
                    if ((this.posY -= 800) < GameEngine.player.posY) {
                        this.posY = GameEngine.player.posY;
                    }
                    if (GameEngine.hasPowerup(14)) {
                        this.posY -= 800;
                    }
                    if (this.attributes[0] == 0) {
                        // Sits 20 px (5120) left of the player when attributes[0] is 0, and 20 px
                        // right otherwise.
                        posX = GameEngine.player.posX - 5120;
                    } else {
                        posX = GameEngine.player.posX + 5120;
                    }
                    if (!GameEngine.autoFire && (GameEngine.autoFire || !GameEngine.boosting)) {
                        break;
                    }
                    // Shots start 33 px above the cannon.
                    compute(1, 3, posX, this.posY - 8448, 0);
                }
                break;
            case 103:
                if (GameEngine.screenMode == 1) {
                    GameEngine.removeEntity(this);
                }
                // Rises 2 px per frame and is removed after 20 frames, or at once in screen mode
                // 1.
                this.posY -= 512;
                advanceFrame();
                if (phase > 20) {
                    GameEngine.removeEntity(this);
                }
                break;
            case 104:
                {
                    // Laser line from the owner, clipped at the player
                    GameObject self = this;
                    if (phase < self.shorts[0] && self.owner != null && self.owner.state != 2 && self.owner.state != 6
                            && self.owner.state != 3) {
                        if (self.owner != null) {
                            // ints[0..1] hold the owner's last position, so the line moves by the
                            // owner's motion since the previous frame.
                            self.posX += self.owner.posX - self.ints[0];
                            self.posY += self.owner.posY - self.ints[1];
                            self.ints[0] = self.owner.posX;
                            self.ints[1] = self.owner.posY;
                            // With a kind-43 owner the start is rebuilt from the turret offset,
                            // and the line is lengthened to 50 px past the bottom edge.
                            if (self.owner.kind == 43) {
                                self.posX = (self.owner.posX << 8) + self.owner.owner.posX;
                                self.posY = (self.owner.posY << 8) + self.owner.owner.posY;
                                self.shorts[2] = (short) (GameListener.screenHeight - (self.posY >> 8) + 50);
                            }
                        }
                        GameObject player = GameEngine.player;
                        int startX = self.posX >> 8;
                        int startY = self.posY >> 8;
                        int endX = startX + self.shorts[1];
                        int endY = startY + self.shorts[2];
                        int playerX = player.attributes[1] + (player.posX >> 8);
                        int playerY = player.attributes[2] + (player.posY >> 8);
                        byte playerW = player.attributes[3];
                        byte playerH = player.attributes[4];
                        self.shorts[3] = (short) endX;
                        self.shorts[4] = (short) endY;
                        // The end is clipped on the dominant axis only, at the player box's left
                        // or top edge when that edge lies between start and end.
                        if (Math.abs(self.shorts[1]) > Math.abs(self.shorts[2])) {
                            if (self.shorts[1] > 0 && playerX >= startX && playerX <= endX
                                    || self.shorts[1] < 0 && playerX <= startX && playerX >= endX) {
                                endX = playerX;
                            }
                        } else if (self.shorts[2] > 0 && playerY >= startY && playerY <= endY
                                || self.shorts[2] < 0 && playerY <= startY && playerY >= endY) {
                            endY = playerY;
                        }
                        // Damage happens only when the clipped end lands inside the player box.
                        // shorts[3..4] keep the drawn end point.
                        if (GameEngine.pointInRect(endX, endY, playerX, playerY, playerW, playerH)) {
                            GameEngine.damagePlayer(self.attributes[0]);
                            GameEngine.showDamage(self.attributes[0]);
                            if (self.owner != null && self.owner.kind == 40) {
                                GameEngine.registerHit();
                            }
                            self.shorts[3] = (short) endX;
                            self.shorts[4] = (short) endY;
                        }
                        break;
                    }
                    GameEngine.removeEntity(self);
                    break;
                }
            case 105:
                // Expanding shock wave
                if (state == 1) {
                    // The radius grows 7 px per frame; past shorts[0] the wave ends and phase is
                    // not advanced. Enemies inside take 20 on every frame they stay inside.
                    shorts[1] += 7;
                    if (shorts[1] > shorts[0]) {
                        state = 3;
                        return;
                    }
                    GameObject self = this;
                    short radius = shorts[1];
                    int radiusSq = radius * radius;
                    if (radius != 0) {
                        for (int t = 0; t < GameEngine.currentSegment.shorts[7]; t++) {
                            GameObject other = GameEngine.currentSegment.children[t];
                            if (other.kind == 8 && (other.state == 1 || other.state == 6)) {
                                int dx = self.posX - other.posX >> 8;
                                int dy = self.posY - other.posY >> 8;
                                if (dx * dx + dy * dy < radiusSq) {
                                    other.hit(20, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 106:
                if (GameEngine.screenMode == 1) {
                    GameEngine.removeEntity(this);
                }
                if (owner != null) {
                    if (owner.state == 3) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    // With an owner, it moves by the owner's motion since the last frame, which
                    // ints[0..1] record.
                    posX += owner.posX - ints[0];
                    this.posY += owner.posY - ints[1];
                    ints[0] = owner.posX;
                    ints[1] = owner.posY;
                } else {
                    // Without an owner, shorts[2] is a lifetime. A value of 0 removes the object
                    // at once, and a negative value never counts down.
                    if (shorts[2] > 0) {
                        shorts[2]--;
                    }
                    if (shorts[2] == 0) {
                        GameEngine.removeEntity(this);
                        break;
                    }
                    this.posY += shorts[1];
                }
                if (this.posY >> 8 > GameListener.screenHeight) {
                    GameEngine.removeEntity(this);
                    break;
                }
                advanceFrame();
                break;
            default:
                break;
        }
        // phase advances once per frame for every kind, after the switch. Cases 36 and 105 return
        // on their final frame, so phase does not advance then. A break inside an inner loop
        // leaves only that loop, not the switch.
        phase++;
    }
}
