package unnamed;

public final class GameObject implements GameListener {
    int kind;
    int variant;
    int facing;
    /**
     * posX and posY are normally fixed point with 8 fractional bits, so >> 8 gives pixels. Kind 46
     * menu items hold plain pixels instead.
     */
    int posX;
    int posY;
    int value;
    int state;
    int phase;
    byte[] attributes;
    short[] shorts;
    int[] ints;
    GameObject owner;
    GameObject[] children;
    public static boolean active;
    static final int[] VISIBLE_STATES = {1, 6, 4, 8};
    private static int[] EXTRA_STATES = {8};
    static final int[] SPECIAL_KINDS = {8, 27, 2, 40, 18, 41};
    public static int[] counters = new int[5];
    int animCycle;
    int selection;
    static int tilt = 0;
    static boolean showBeams = true;
    static GameObject leftClusterCrane;
    static GameObject rightClusterCrane;
    private static int[] SWAY_OFFSETS = {30, -30, 68, -68};
    /**
     * beamProgress runs on a 0 to 256 scale, and 256 means the beam has reached its target.
     */
    private int beamProgress = 0;
    private int beamSweep = 0;
    GameObject target;
    /**
     * Cached wrapped layout shared by all dialog objects. Element 0 is the line count.
     */
    static short[] textLines = null;
    static TextBuffer messageText = null;
    private static int tickCount = 0;
    int animFrame;
    private int animation;
    private int baseFrame;
    private int frameHold;

    /**
     * Renders this object according to its kind and state.
     */
    final void draw(DrawContext g) {
        // The label lets the nested dialog switch leave the whole draw at once.
        outer: switch (this.kind) {
            case 3:
                {
                    if (state != 1 && state != 4 && state != 6) {
                        if (state == 2 && !isHiddenFrame()) {
                            draw2(g);
                        }
                    } else {
                        draw2(g);
                        int x = posX >> 8;
                        int y = posY >> 8;
                        // The shield ellipse reaches 7 pixels past the object's box on every side,
                        // with one extra pixel on the left.
                        int left = attributes[1] + x - 7 - 1;
                        int top = attributes[2] + y - 7;
                        int width = attributes[3] + 14;
                        int height = attributes[4] + 14;
                        if (GameWindow.hasPowerup(3)) {
                            g.setColor(8359935);
                            g.drawArc(left, top, width, height, 0, 360);
                        }
                        if (GameWindow.hasPowerup(7)) {
                            g.setColor(8359935);
                            // Powerup 7 draws three arcs one pixel apart, giving a band 3 pixels
                            // thick over the upper half.
                            g.drawArc(left - 5, top, width + 10, height >> 1, 10, 160);
                            g.drawArc(left - 5, top + 1, width + 10, height >> 1, 10, 160);
                            g.drawArc(left - 5, top + 2, width + 10, height >> 1, 10, 160);
                        }
                        // The bars are drawn after the object, so they cover it, and only in
                        // states 1, 4 and 6.
                        GameWindow.topBar.draw(g);
                        GameWindow.bottomBar.draw(g);
                        if (GameWindow.hasPowerup(11)) {
                            int cranes;
                            // A powerup value of 1 draws only the left crane, 2 draws both, and
                            // any other value draws neither.
                            if ((cranes = GameWindow.getPowerupValue(11)) == 1) {
                                leftClusterCrane.draw(g);
                                break;
                            }
                            if (cranes == 2) {
                                leftClusterCrane.draw(g);
                                rightClusterCrane.draw(g);
                                break;
                            }
                        }
                    }
                    return;
                }
            case 8:
                {
                    int typeId;
                    GameObject type = GameWindow.getEntityType(typeId = attributes[4] & 0xff);
                    // Types 35, 46 and 146 are still drawn as alive for the first 40 phase steps
                    // of state 2, and type 230 for the first 90. Only after that do they use the
                    // state 2 drawing below.
                    if (state != 1 && state != 6 && state != 4
                            && (state != 2 || typeId != 35 && typeId != 46 && typeId != 146 || phase > 40)
                            && (state != 2 || typeId != 230 || phase > 90)) {
                        if (state == 2 || state == 5) {
                            if (typeId == 32) {
                                // A dying type 32 uses frame attributes[11] of sheet 5 instead of
                                // its own sheet.
                                GameWindow.spriteSheets[5].drawFrame(attributes[11], posX >> 8, posY >> 8, 0);
                                break;
                            }
                            // If the dying object still uses its type's sheet and the type has
                            // flag bit 0, the computed baseFrame is drawn instead of the regular
                            // sprite.
                            if (animFrame == type.attributes[5] && (type.attributes[9] & 1) != 0) {
                                GameWindow.spriteSheets[animFrame].drawFrame(baseFrame, posX >> 8, posY >> 8, facing);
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
                                        // Velocity is the one-step change along a quadratic curve
                                        // through control values shorts[3], shorts[5] and
                                        // shorts[7], spread over shorts[9] steps with shorts[0]
                                        // steps left. The three weights always sum to zero, so
                                        // equal control values give zero velocity. For example,
                                        // duration 10 and elapsed 0 give weights -19, 18 and 1.
                                        // The sum is scaled by 256 before dividing by duration
                                        // squared, so a zero shorts[9] divides by zero.
                                        int elapsed = (duration = shorts[9]) - shorts[0];
                                        int durationSquared = duration * duration;
                                        int twiceElapsed;
                                        // Shift binds looser than the additions, so the whole
                                        // weighted sum is shifted left by 8, not only the last
                                        // term.
                                        int coefficient = (twiceElapsed = elapsed << 1) - (duration << 1) + 1;
                                        // Only the sign of velocity is used below, to choose a
                                        // lean frame. Its size does not matter.
                                        velocity = (shorts[3] * coefficient + shorts[5] * (duration - twiceElapsed - 1 << 1)
                                                + shorts[7] * (twiceElapsed + 1) << 8) / durationSquared;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            int direction = 0;
                            // frameHold counts draws since the lean direction last changed. It
                            // grows on every draw, even while velocity is zero.
                            frameHold++;
                            if (velocity < 0) {
                                // baseFrame still holds last draw's frame here: 0 is level, 1 and
                                // 2 lean one way, 3 and 4 the other. The counter restarts only
                                // when the side changes, so it keeps running while the same lean
                                // continues.
                                if (baseFrame > 2 || baseFrame == 0) {
                                    frameHold = 0;
                                }
                                direction = 2;
                            } else if (velocity > 0) {
                                if (baseFrame <= 2) {
                                    frameHold = 0;
                                }
                                direction = 4;
                            }
                            // use the transition frame until the direction has been held long enough
                            if (frameHold < 5 && direction != 0) {
                                direction--;
                            }
                            baseFrame = direction;
                            int paletteFlag;
                            // A zero palette flag of its own is taken from a kind 6 owner's
                            // attributes[0]. Any other owner leaves it zero.
                            if ((paletteFlag = attributes[2] & 0xff) == 0 && owner != null && owner.kind == 6) {
                                paletteFlag = owner.attributes[0];
                            }
                            if (paletteFlag != 0) {
                                GameWindow.spriteSheets[animFrame].setVariant(1);
                            } else {
                                GameWindow.spriteSheets[animFrame].setVariant(0);
                            }
                            GameWindow.spriteSheets[10].drawFrame(direction, posX >> 8, posY >> 8, 0);
                            break;
                        }
                        // The sheet index is refreshed from the type on every draw.
                        animFrame = type.attributes[5];
                        byte frame = attributes[11];
                        // Flag bit 0 of the type selects the computed baseFrame. Otherwise
                        // attributes[11] is a fixed frame, with -1 meaning none, and
                        // attributes[12] of -1 means nothing is drawn.
                        if ((type.attributes[9] & 1) != 0) {
                            GameWindow.spriteSheets[animFrame].drawFrame(baseFrame, posX >> 8, posY >> 8, facing);
                        } else if (frame != -1) {
                            GameWindow.spriteSheets[animFrame].drawFrame(frame, posX >> 8, posY >> 8, facing);
                        } else if (attributes[12] != -1) {
                            draw2(g);
                        }
                        // The sheet is shared, so the variant goes back to 0 here. Otherwise a
                        // later object drawn from it would keep this one's palette.
                        GameWindow.spriteSheets[animFrame].setVariant(0);
                        if (typeId == 46 && (state == 1 || state == 6)) {
                            short maxHealth = type.shorts[0];
                            g.setColor(16777215);
                            drawBar(g, maxHealth, shorts[12]);
                            GameObject part;
                            GameObject partType;
                            // Type 46 relies on children[0] being present and being a kind 8 part
                            // with its own type.
                            short partMaxHealth = (partType = GameWindow.getEntityType((part = children[0]).attributes[4] & 0xff)).shorts[0];
                            g.setColor(16711680);
                            // The part's health shows as ten 2-pixel ticks, 6 pixels apart. Tick i
                            // is lit while i tenths of the maximum is below the current health.
                            // For example, maximum 100 and health 35 light ticks 0 to 3.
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
                if (state == 1 && state == 1) {
                    int x = this.posX >> 8;
                    int y = this.posY >> 8;
                    GameObject type;
                    // Only a type of kind 9 is drawn. A frame of -1 in its attributes[6] falls
                    // back to draw2.
                    if ((type = GameWindow.getEntityType(attributes[0] & 0xff)).kind == 9) {
                        byte frame;
                        if ((frame = type.attributes[6]) != -1) {
                            GameWindow.spriteSheets[type.animFrame].drawFrame(frame, x, y, 0);
                            return;
                        }
                        draw2(g);
                        return;
                    }
                }
                break;
            case 12:
                {
                    // Position is relative to the player. The sum is taken in fixed point before
                    // shifting to pixels.
                    GameWindow.spriteSheets[animFrame].drawAnimation(animation, baseFrame,
                            this.posX + GameWindow.player.posX >> 8, this.posY + GameWindow.player.posY >> 8, facing & 7);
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
                        if (GameWindow.warningShown) {
                            // While the warning is shown the beam forgets its target, so it must
                            // be aimed again before it draws.
                            target = null;
                            break;
                        }
                        boolean hostile;
                        // A beam from a kind 3 owner is drawn only while showBeams is set. Beams
                        // from other owners ignore that flag.
                        if ((!(hostile = owner.kind == 3) || showBeams) && target != null) {
                            int startX = owner.posX >> 8;
                            int startY = owner.posY >> 8;
                            if (target.kind == 8) {
                                // Beams aimed at a kind 8 target start 25 pixels above the owner's
                                // position.
                                startY -= 25;
                            }
                            int targetX = target.posX >> 8;
                            int targetY = target.posY >> 8;
                            int offset = 0;
                            int endY = targetY;
                            int halfWidth;
                            if (target.kind == 8) {
                                GameObject targetType;
                                // Kind 8 targets take their width from their type, kinds 36 and 40
                                // use a fixed half width of 3, and any other kind uses its own
                                // attributes[3].
                                halfWidth = (targetType = GameWindow.getEntityType(target.attributes[4] & 0xff)).attributes[3] >> 1;
                            } else if (target.kind != 36 && target.kind != 40) {
                                halfWidth = target.attributes[3] >> 1;
                            } else {
                                halfWidth = 3;
                            }
                            int left = -halfWidth + targetX;
                            int width = halfWidth << 1;
                            int endX;
                            // beamProgress is a fraction in 1/256 steps. Below 256 the beam tip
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
                                // beamSweep/256. For example, half width 10 and sweep 64 give left
                                // + 5.
                                endX = left + (width * beamSweep >> 8);
                                if (state == 2) {
                                    // The object's own fixed-point position is moved to the beam
                                    // tip so that draw2 draws the impact sprite there.
                                    posX = endX << 8;
                                    posY = endY << 8;
                                    draw2(g);
                                }
                            }
                            if (hostile) {
                                g.setColor(16711680);
                                // The red beam shows only in states 1 and 2. The green one is
                                // drawn in every state that reaches here.
                                if (state == 2 || state == 1) {
                                    g.drawLine(startX, startY, endX, endY);
                                }
                            } else {
                                g.setColor(65280);
                                g.drawLine(startX, startY, endX, endY);
                            }
                            // The chained beam runs from this beam's tip to the target's own
                            // target, using the same sweep. It moves this object's position again,
                            // so after this draw the position is the chain point.
                            if (showBeams && state == 2 && GameWindow.hasPowerup(6) && target.target != null) {
                                GameObject next;
                                int nextX = (next = target.target).posX >> 8;
                                int nextY = next.posY >> 8;
                                int nextHalfWidth;
                                if (next.kind == 8) {
                                    GameObject nextType;
                                    nextHalfWidth = (nextType = GameWindow.getEntityType(next.attributes[4] & 0xff)).attributes[3] >> 1;
                                } else if (next.kind != 36 && next.kind != 40) {
                                    nextHalfWidth = next.attributes[3] >> 1;
                                } else {
                                    nextHalfWidth = 3;
                                }
                                int chainX = -nextHalfWidth + nextX + ((nextHalfWidth << 1) * beamSweep >> 8);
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
                    // Two lines fan out from 25 pixels above the owner to a 15-pixel span at the
                    // target.
                    if (owner.state != 2 && owner.state != 3 && owner.state != 0) {
                        if (target != null) {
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
                    for (int i = 0; i < children.length; i++) {
                        GameObject child;
                        if ((child = children[i]).kind == 25) {
                            byte frame = child.attributes[0];
                            byte flags = child.attributes[1];
                            GameWindow.spriteSheets[child.animFrame].computeBounds(frame, child.posX >> 8, child.posY >> 8, flags);
                            // computeBounds writes the static SpriteSheet.bounds, read here as
                            // left, top, right, bottom. Children wholly above or below the screen
                            // are skipped.
                            if (SpriteSheet.bounds[3] >= 0 && SpriteSheet.bounds[1] <= GameListener.SCREEN_HEIGHT) {
                                GameWindow.spriteSheets[child.animFrame].drawFrame(frame, child.posX >> 8, child.posY >> 8, flags);
                            }
                        }
                    }
                }
                break;
            case 30:
                {
                    if (state == 1 || state == 4) {
                        switch (attributes[0]) {
                            case 0:
                                {
                                    int imageId = GameWindow.bonusTable[attributes[1]];
                                    GameWindow.spriteSheets[15].computeBounds(imageId, 0, 0, 0);
                                    int bottom = SpriteSheet.bounds[3];
                                    GameWindow.spriteSheets[15].drawFrame(imageId, 0, 0, 0);
                                    GameWindow.drawSpriteImage(codeToIndex(imageId), 0, bottom, 0);
                                    GameWindow.spriteSheets[15].drawFrame(3, 34, 5, 0);
                                    messageText = FrameFactory.loadText(shorts[1], messageText);
                                    // textLines is wrapped only while it is null and is shared by
                                    // every dialog. A new message keeps the old layout until
                                    // textLines is set back to null.
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(messageText, null, GameListener.SCREEN_WIDTH - 50, (short) 95);
                                    }
                                    // textLines[0] holds the line count, so the lines are drawn
                                    // from index 1.
                                    FrameFactory.drawLines(messageText, textLines, 1, textLines[0], 50, 12, 0);
                                    GameWindow.spriteSheets[15].drawFrame(3, 34, 12 + textLines[0] * FrameFactory.lineHeight() + 10, 2);
                                    break outer;
                                }
                            case 1:
                                {
                                    int imageId = GameWindow.bonusTable[attributes[1]];
                                    GameWindow.spriteSheets[15].computeBounds(imageId, GameListener.SCREEN_WIDTH >> 1, GameListener.SCREEN_HEIGHT >> 1, 0);
                                    int imageHeight;
                                    int boxHeight = (imageHeight = SpriteSheet.bounds[3] - SpriteSheet.bounds[1]) + (FrameFactory.lineHeight() << 1);
                                    // Subtraction binds tighter than shift, so this centres the
                                    // box vertically. For example, a height of 320 and a box of
                                    // 100 give 110.
                                    int boxTop = GameListener.SCREEN_HEIGHT - boxHeight >> 1;
                                    GameWindow.setColorClip(g, 1962934272, 0, boxTop, GameListener.SCREEN_WIDTH, boxHeight);
                                    GameWindow.spriteSheets[15].drawFrame(imageId, 15, boxTop, 0);
                                    GameWindow.drawSpriteImage(codeToIndex(imageId), 15, boxTop + imageHeight, 0);
                                    messageText = FrameFactory.loadText(shorts[1], messageText);
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(messageText, null, GameListener.SCREEN_WIDTH - 55, (short) 95);
                                    }
                                    FrameFactory.drawLines(messageText, textLines, 1, textLines[0], 55, GameListener.SCREEN_HEIGHT >> 1, 2);
                                    break outer;
                                }
                            case 3:
                                {
                                    Object unusedText = null;
                                    TextBuffer text;
                                    // Messages 0 and 1 use the two prebuilt texts. Any other id is
                                    // loaded into a fresh buffer.
                                    if (shorts[1] == 0) {
                                        text = GameWindow.lineOneText;
                                    } else if (shorts[1] == 1) {
                                        text = GameWindow.lineTwoText;
                                    } else {
                                        text = FrameFactory.loadText((int) shorts[1], (TextBuffer) null);
                                    }
                                    if (textLines == null) {
                                        textLines = FrameFactory.wrapText(text, null, Screen.viewWidth - 20, (short) 95);
                                    }
                                    // These sizes come from the static bounds, which hold whatever
                                    // the last computeBounds call wrote.
                                    int frameWidth = SpriteSheet.bounds[2] - SpriteSheet.bounds[0];
                                    int frameHeight = SpriteSheet.bounds[3] - SpriteSheet.bounds[1];
                                    int textHeight;
                                    int boxHeight = (textHeight = textLines[0] * FrameFactory.lineHeight() + 10) + 30;
                                    int textTop = Screen.viewHeight - boxHeight + 30;
                                    GameWindow.setColorClip(g, 1962934272, 30, Screen.viewHeight - boxHeight, Screen.viewWidth, boxHeight);
                                    int promptY = Screen.viewHeight - boxHeight + frameHeight / 2;
                                    int promptId = 291;
                                    // Messages 0 and 1 use prompt 291 and all others use 292.
                                    if (shorts[1] > 1) {
                                        promptId = 292;
                                    }
                                    int promptWidth = FrameFactory.textWidth(GameWindow.scratchText = FrameFactory.loadText(promptId, GameWindow.scratchText));
                                    // This is (screen width - half the frame width - prompt width)
                                    // / 2, since shift binds looser than the subtractions.
                                    int promptX = GameListener.SCREEN_WIDTH - (frameWidth >> 1) - promptWidth >> 1;
                                    FrameFactory.drawText(GameWindow.scratchText, promptX + (frameWidth >> 1), promptY - (frameHeight >> 2), 0);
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
                if (phase <= 10) {
                    // The overlay colour changes with phase for steps 0 to 10; after that nothing
                    // is drawn.
                    GameWindow.setColorClip(g, -54999 - (phase * 95 / 10 << 24), 0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
                    return;
                }
                break;
            case 36:
                if (state != 0 && state != 3) {
                    if (state == 1) {
                        // attributes[0] is a blink period in phase steps, and frame 1 shows for
                        // the first half plus one. For example, period 10 gives frame 1 for
                        // remainders 0 to 5 and frame 0 for 6 to 9. A period of 0 or less skips
                        // the modulo and always shows frame 0.
                        if (attributes[0] > 0 && phase % attributes[0] <= attributes[0] / 2) {
                            GameWindow.spriteSheets[13].drawFrame(1, this.posX >> 8, this.posY >> 8, 0);
                            return;
                        }
                        GameWindow.spriteSheets[13].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                    if (state == 4) {
                        GameWindow.spriteSheets[13].drawFrame(1, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                    if (state == 2) {
                        draw2(g);
                        return;
                    }
                    if (state == 6) {
                        GameWindow.spriteSheets[13].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                        return;
                    }
                }
                break;
            case 37:
                GameWindow.spriteSheets[animFrame].drawFrame(attributes[0], this.posX >> 8, this.posY >> 8, 0);
                return;
            case 38:
                return;
            case 40:
                if (state != 0 && state != 3) {
                    if (state != 1 && state != 6) {
                        if (state != 8 && state != 4 && state != 2) {
                            break;
                        }
                        draw2(g);
                        return;
                    }
                    GameWindow.spriteSheets[animFrame].drawAnimation(3, 0, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                break;
            case 41:
                if (state != 3) {
                    if (state == 2) {
                        GameWindow.spriteSheets[8].drawFrame(0, this.posX >> 8, this.posY >> 8, 0);
                    } else if (state != 0 && state != 7) {
                        // attributes[7] of 0 or 1 draws with flag 2; any other value draws with
                        // flag 0.
                        int flags = attributes[7] != 0 && attributes[7] != 1 ? 0 : 2;
                        GameWindow.spriteSheets[8].drawFrame(0, this.posX >> 8, this.posY >> 8, flags);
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
                                // Menu items keep plain pixel coordinates in posX and posY. The
                                // shift up must come before draw2 and the shift back after it, or
                                // the item drifts by a factor of 256.
                                if (attributes[2] == 1) {
                                    // menu items keep pixel coordinates; the sprite drawer expects fixed point
                                    posX <<= 8;
                                    posY <<= 8;
                                    draw2(g);
                                    posX >>= 8;
                                    posY >>= 8;
                                }
                                if (attributes[2] == 2 && GameWindow.spriteSheets[animFrame] != null) {
                                    GameWindow.spriteSheets[animFrame].computeBounds(attributes[4], 0, 0, 0);
                                    int height = SpriteSheet.bounds[3] - SpriteSheet.bounds[1];
                                    int width = SpriteSheet.bounds[2] - SpriteSheet.bounds[0];
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    GameWindow.spriteSheets[animFrame].drawFrame(attributes[4], x, y, 0);
                                }
                                if (attributes[2] == 4) {
                                    GameWindow.scratchText = FrameFactory.loadText(shorts[0], GameWindow.scratchText);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameWindow.scratchText);
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameWindow.scratchText, x, y, 2 | flags);
                                }
                                GameWindow.workText.setLength(0);
                                if (attributes[0] == 1) {
                                    if (GameWindow.randomText == null) {
                                        GameWindow.randomText = new TextBuffer(5, GameWindow.scratchText.font());
                                        GameWindow.randomTimer = 40;
                                    }
                                    // The timer starts at 40 on creation, so the first draw fills
                                    // the text at once. After that the number changes every 41
                                    // draws.
                                    if (++GameWindow.randomTimer > 40) {
                                        GameWindow.randomTimer = 0;
                                        int number = GameWindow.randomRange(1000, 9999);
                                        GameWindow.randomText.setLength(0);
                                        // The four-digit number shows with one decimal: 4567
                                        // becomes "456.7".
                                        GameWindow.randomText.append(number % 10000 / 10);
                                        GameWindow.randomText.append(".");
                                        GameWindow.randomText.append(number % 10);
                                    }
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameWindow.randomText);
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameWindow.randomText, x, y, 2 | flags);
                                }
                                if (attributes[0] == 3 && GameWindow.screenId == 6) {
                                    // There are three levels per world, so world 1 level 2 gives 2
                                    // + 3 + 2 = 7.
                                    attributes[5] = (byte) (2 + GameWindow.worldIndex * 3 + GameWindow.levelIndex);
                                }
                                if (attributes[0] == 2) {
                                    GameWindow.workText.setLength(0);
                                    GameWindow.workText.append(GameWindow.money);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameWindow.workText);
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameWindow.workText, x, y, 2 | flags);
                                }
                                if (attributes[0] == 4) {
                                    for (int i = 0; i < 3; i++) {
                                        // Each of the three level icons is frame 6 when completed,
                                        // 5 when affordable and 8 otherwise. They are 24 pixels
                                        // apart.
                                        int frame = GameWindow.completedLevels[GameWindow.worldIndex] > i ? 6
                                                : GameWindow.money >= getUpgradeCost(i, GameWindow.worldIndex) ? 5 : 8;
                                        GameWindow.spriteSheets[11].drawFrameAt(frame, posX + i * 24, posY, 0, 0);
                                    }
                                    // The level cursor sits on the selected icon, shifted 2 pixels
                                    // left and 3 up.
                                    GameWindow.spriteSheets[11].drawFrameAt(20, posX + GameWindow.levelIndex * 24 - 1 - 1, posY - 3, 0, 0);
                                }
                                if (attributes[0] == 5) {
                                    int cost;
                                    // A negative cost shows as 0.
                                    if ((cost = getUpgradeCost(GameWindow.levelIndex, GameWindow.worldIndex)) < 0) {
                                        cost = 0;
                                    }
                                    GameWindow.workText.setLength(0);
                                    GameWindow.workText.append(cost);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameWindow.workText);
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    FrameFactory.drawText(GameWindow.workText, x, y, 2 | flags);
                                }
                                if (attributes[0] == 6) {
                                    GameWindow.scratchText = FrameFactory.loadText(
                                            GameWindow.levelNameIds[GameWindow.worldIndex * 3 + GameWindow.levelIndex], GameWindow.scratchText);
                                    int height = FrameFactory.lineHeight();
                                    int width = FrameFactory.textWidth(GameWindow.scratchText);
                                    int x = GameWindow.alignX(attributes[1], posX, width);
                                    int y = GameWindow.alignY(attributes[1], posY, height);
                                    int flags = alignFlags(attributes[1]);
                                    short[] lines = FrameFactory.wrapText(GameWindow.scratchText, null, 125, (short) 124);
                                    FrameFactory.drawLines(GameWindow.scratchText, lines, 1, lines[0], x, y, flags);
                                }
                                if (attributes[0] == 8) {
                                    // zero-padded ten digit number
                                    GameWindow.workText.setLength(0);
                                    // Digits are written from the right over ten zeros. For
                                    // example, 4071 gives "0000004071". Zero or a negative value
                                    // leaves all zeros, and any positive int fits in ten digits.
                                    GameWindow.workText.append("0000000000");
                                    int remaining = owner.value;
                                    int index = 10;
                                    // Each pass writes the lowest remaining digit one place
                                    // further left.
                                    for (; remaining > 0; remaining /= 10) {
                                        TextBuffer digits = GameWindow.workText;
                                        index--;
                                        digits.setCharAt(index, new Integer(remaining % 10).toString().charAt(0));
                                    }
                                    FrameFactory.drawText(GameWindow.workText, posX, posY, 3);
                                }
                                if (attributes[0] == 9) {
                                    // value is the slide offset from updateSlide. Text is drawn at
                                    // posX + value + 1, so it is at posX when value is -1, and -1
                                    // marks the slide as finished.
                                    updateSlide(0);
                                    FrameFactory.drawText(GameWindow.scratchText = FrameFactory.loadText(60, GameWindow.scratchText),
                                            posX + value + 1, posY, 0);
                                    // The owner's total is only ever raised here, so redrawing the
                                    // finished line does not add the score twice.
                                    if (value == -1 && owner.value < GameWindow.score) {
                                        owner.value = GameWindow.score;
                                    }
                                    if (value == -1) {
                                        GameWindow.workText.setLength(0);
                                        GameWindow.workText.append(GameWindow.score);
                                        FrameFactory.drawText(GameWindow.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 11) {
                                    updateSlide(50);
                                    GameWindow.workText.setLength(0);
                                    GameWindow.scratchText = FrameFactory.loadText(265, GameWindow.scratchText);
                                    GameWindow.workText.append(GameWindow.scratchText);
                                    GameWindow.workText.append(" ");
                                    GameWindow.workText.append(GameWindow.continuesUsed);
                                    GameWindow.workText.append(":");
                                    FrameFactory.drawText(GameWindow.workText, posX + value + 1, posY, 0);
                                    // The continue bonus is 100000 minus 10000 per continue used.
                                    // For example, 2 continues give 80000, and more than 10 give a
                                    // negative bonus.
                                    if (value == -1 && owner.value < GameWindow.score + 100000 - GameWindow.continuesUsed * 10000) {
                                        owner.value = GameWindow.score + 100000 - GameWindow.continuesUsed * 10000;
                                    }
                                    if (value == -1) {
                                        GameWindow.workText.setLength(0);
                                        GameWindow.workText.append(100000 - GameWindow.continuesUsed * 10000);
                                        FrameFactory.drawText(GameWindow.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 12) {
                                    GameWindow.workText.setLength(0);
                                    GameWindow.scratchText = FrameFactory.loadText(61, (TextBuffer) null);
                                    GameWindow.workText.append(GameWindow.scratchText);
                                    GameWindow.workText.append(":  ");
                                    GameWindow.workText.append(GameWindow.score);
                                    FrameFactory.drawText(GameWindow.workText, posX, posY, 10);
                                }
                                if (attributes[0] == 15) {
                                    TextBuffer label;
                                    FrameFactory.drawText(label = FrameFactory.loadText((int) GameWindow.modeNameIds[owner.selection], (TextBuffer) null),
                                            posX, posY, 1);
                                    int width = FrameFactory.textWidth(label);
                                    if (owner.selection > 0) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX - 8 - (width >> 1), posY + 5, 1);
                                    }
                                    // The right arrow shows only while selection is below 7 and
                                    // the next mode is unlocked.
                                    if (owner.selection < 7 && GameWindow.modeUnlocked[owner.selection + 1]) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX + 8 + (width >> 1), posY + 5, 0);
                                    }
                                }
                                if (attributes[0] == 16) {
                                    // Selections above 3 use text 25, lower ones 23, and 8 or more
                                    // use 288.
                                    int textId = owner.selection > 3 ? 25 : 23;
                                    if (owner.selection >= 8) {
                                        textId = 288;
                                    }
                                    FrameFactory.drawText(GameWindow.scratchText = FrameFactory.loadText(textId, GameWindow.scratchText), posX, posY, 1);
                                }
                                if (attributes[0] == 17) {
                                    int medals = 0;
                                    for (int bit = 0; bit < 3; bit++) {
                                        // This counts the set bits among the low three medal bits
                                        // of the current profile.
                                        if ((GameWindow.medalFlags[GameWindow.profileIndex] & 1 << bit) != 0) {
                                            medals++;
                                        }
                                    }
                                    GameWindow.workText.setLength(0);
                                    GameWindow.workText.append(medals);
                                    GameWindow.workText.append(" ");
                                    GameWindow.scratchText = FrameFactory.loadText(262, GameWindow.scratchText);
                                    GameWindow.workText.append(GameWindow.scratchText);
                                    FrameFactory.drawText(GameWindow.workText, posX, posY, 0);
                                }
                                if (attributes[0] == 18 && (GameWindow.medalFlags[GameWindow.profileIndex] & 1) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 19 && (GameWindow.medalFlags[GameWindow.profileIndex] & 2) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 20 && (GameWindow.medalFlags[GameWindow.profileIndex] & 4) != 0) {
                                    attributes[4] = 53;
                                }
                                if (attributes[0] == 21) {
                                    if (owner.selection > 0) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX - 8, posY + 10, 1);
                                    }
                                    if (owner.selection < 6) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX + 143, posY + 10, 0);
                                    }
                                    int left;
                                    // The name has seven characters, 20 pixels apart. The cursor
                                    // marks sit above and below the selected one, and the arrows
                                    // show while selection is between 1 and 6.
                                    int cursorX = (left = posX + 9) + owner.selection * 20;
                                    GameWindow.spriteSheets[11].drawFrame(9, cursorX, posY + 20, 4);
                                    GameWindow.spriteSheets[11].drawFrame(9, cursorX, posY - 5, 5);
                                    for (int i = 0; i < 7; i++) {
                                        GameWindow.nameText.setLength(1);
                                        // playerName holds indices into alphabet text 233, not
                                        // characters.
                                        GameWindow.nameText.setCharAt(0, FrameFactory.loadText(233, (TextBuffer) null).charAt(GameWindow.playerName[i]));
                                        FrameFactory.drawText(GameWindow.nameText, posX + 6 + i * 20, posY + 1 + 2, 0);
                                    }
                                }
                                if (attributes[0] == 22) {
                                    // Selection 8 shows the overall table; any other selection
                                    // shows that mode's five entries.
                                    if (owner.selection == 8) {
                                        int y = posY + 13;
                                        int x = posX - 70;
                                        for (int rank = 0; rank < GameWindow.highScores.length; rank++) {
                                            GameWindow.workText.setLength(0);
                                            GameWindow.workText.append(rank + 1);
                                            GameWindow.workText.append(".");
                                            FrameFactory.drawText(GameWindow.workText, x, y, 4);
                                            GameWindow.workText.setLength(7);
                                            TextBuffer alphabet = FrameFactory.loadText(233, (TextBuffer) null);
                                            for (int i = 0; i < 7; i++) {
                                                GameWindow.workText.setCharAt(i, alphabet.charAt(GameWindow.highScoreNames[rank][i]));
                                            }
                                            FrameFactory.drawText(GameWindow.workText, x + 10, y, 4);
                                            GameWindow.workText.setLength(0);
                                            GameWindow.workText.append(GameWindow.highScores[rank]);
                                            FrameFactory.drawText(GameWindow.workText, posX + 70, y, 8);
                                            y += 20;
                                        }
                                    } else {
                                        int titleId;
                                        // The title cycles through texts 26 to 29 by selection
                                        // modulo 4.
                                        FrameFactory.drawText(GameWindow.scratchText = FrameFactory.loadText(titleId = 26 + owner.selection % 4, GameWindow.scratchText),
                                                posX, posY, 1);
                                        GameWindow.spriteSheets[11].drawFrame(9, posX - 40, posY + 5, 1);
                                        GameWindow.spriteSheets[11].drawFrame(9, posX + 40, posY + 5, 0);
                                        int y = posY + 13;
                                        int x = posX - 70;
                                        // Mode tables are read from index 4 down, so entry 4 is
                                        // shown as rank 1.
                                        for (int rank = 4; rank > -1; rank--) {
                                            GameWindow.workText.setLength(0);
                                            GameWindow.workText.append(5 - rank);
                                            GameWindow.workText.append(".");
                                            FrameFactory.drawText(GameWindow.workText, x, y, 4);
                                            GameWindow.workText.setLength(0);
                                            for (int i = 0; i < 7; i++) {
                                                GameWindow.workText.append(new Character(FrameFactory.loadText(233, (TextBuffer) null)
                                                        .charAt(GameWindow.modeHighScoreNames[owner.selection * 5 + rank][i])).toString());
                                            }
                                            FrameFactory.drawText(GameWindow.workText, x + 10, y, 4);
                                            GameWindow.workText.setLength(0);
                                            GameWindow.workText.append(GameWindow.modeHighScores[owner.selection][rank]);
                                            FrameFactory.drawText(GameWindow.workText, posX + 70, y, 8);
                                            y += 20;
                                        }
                                    }
                                }
                                if (attributes[0] == 23) {
                                    updateSlide(100);
                                    short[] lines = FrameFactory.wrapText(GameWindow.scratchText = FrameFactory.loadText(267, GameWindow.scratchText), null, 105, (short) 124);
                                    FrameFactory.drawLines(GameWindow.scratchText, lines, 1, lines[0], posX + value + 1, posY, 4);
                                    // Without autoFire the total is doubled, shown as "x2". With
                                    // autoFire it stays as it is, shown as "0".
                                    if (value == -1 && !GameWindow.autoFire
                                            && owner.value < 2 * (GameWindow.score + 100000 - GameWindow.continuesUsed * 10000)) {
                                        owner.value = 2 * (GameWindow.score + 100000 - GameWindow.continuesUsed * 10000);
                                    }
                                    if (value == -1) {
                                        GameWindow.workText.setLength(0);
                                        GameWindow.workText.append(GameWindow.autoFire ? "0" : "x2");
                                        FrameFactory.drawText(GameWindow.workText, GameListener.SCREEN_WIDTH - 40, posY, 10);
                                    }
                                }
                                if (attributes[0] == 25) {
                                    GameWindow.workText.setLength(0);
                                    GameWindow.scratchText = FrameFactory.loadText(289, GameWindow.scratchText);
                                    GameWindow.workText.append(GameWindow.scratchText);
                                    GameWindow.workText.append("|");
                                    GameWindow.scratchText = FrameFactory.loadText(290, GameWindow.scratchText);
                                    GameWindow.workText.append(GameWindow.scratchText);
                                    short[] lines = FrameFactory.wrapText(GameWindow.workText, null, 160, (short) 124);
                                    FrameFactory.drawLines(GameWindow.workText, lines, 1, lines[0], posX, posY, 3);
                                    FrameFactory.setFont(GameWindow.defaultFont);
                                    // selection serves here as a fixed-point x for a black wipe 50
                                    // pixels high. It grows by 3000 per draw, about 11.7 pixels,
                                    // and stops once it passes the screen width. animCycle steps
                                    // through 0 to 3 meanwhile.
                                    if (owner.selection >> 8 <= GameListener.SCREEN_WIDTH) {
                                        owner.selection += 3000;
                                        g.setColor(0);
                                        g.fillRect(owner.selection >> 8, 0, GameListener.SCREEN_WIDTH - (owner.selection >> 8), 50);
                                        owner.animCycle = (owner.animCycle + 1) % 4;
                                    }
                                }
                                if (attributes[0] == 26 || attributes[0] == 27 || attributes[0] == 28) {
                                    TextBuffer text = attributes[0] == 26 ? GameWindow.lineZeroText
                                            : attributes[0] == 27 ? GameWindow.lineOneText : GameWindow.lineTwoText;
                                    // Entries 26, 27 and 28 map to medal bits 1, 2 and 4 and slide
                                    // delays 0, 50 and 100.
                                    int medalBit = attributes[0] == 26 ? 1 : attributes[0] == 27 ? 2 : 4;
                                    short[] lines = FrameFactory.wrapText(text, null, 115, (short) 124);
                                    updateSlide(50 * (attributes[0] - 26));
                                    FrameFactory.drawLines(text, lines, 1, lines[0], posX + value + 20, posY - 10, 4);
                                    if (value == -1) {
                                        if ((GameWindow.medalFlags[GameWindow.profileIndex] & medalBit) != 0) {
                                            GameWindow.spriteSheets[11].drawFrame(53, posX, posY, 0);
                                        } else {
                                            GameWindow.spriteSheets[11].drawFrame(54, posX, posY, 0);
                                        }
                                    }
                                }
                                if (attributes[0] == 30) {
                                    FrameFactory.drawLines(GameWindow.creditsText, GameWindow.creditsLayout, 1, GameWindow.creditsLayout[0], posX, posY, 3);
                                    FrameFactory.setFont(GameWindow.defaultFont);
                                }
                                return;
                            }
                        case 47:
                            if (attributes[2] == 0 && GameWindow.screenId == 5) {
                                // The low two bits of each child's attributes[0] mark its check
                                // state: 1 for on and 2 for off. Both are cleared first so exactly
                                // one is set. At least two children are needed.
                                boolean[] settings;
                                (settings = new boolean[2])[0] = GameWindow.soundOn;
                                settings[1] = GameWindow.autoFire;
                                int unusedCount = 0;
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
                                // The outline has a 10-pixel cut corner at the top right.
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
                            // A scroll box is drawn only when attributes[3] matches the owner's
                            // current page in attributes[2].
                            if (shorts[0] != -1 && attributes[3] == owner.attributes[2]) {
                                boolean canScrollUp = false;
                                boolean canScrollDown = false;
                                GameWindow.scratchText = FrameFactory.loadText(shorts[0], GameWindow.scratchText);
                                // pull the scroll position back while the remaining lines don't fill the box
                                while ((GameWindow.scrollLayout[0] - shorts[1] + 1) * FrameFactory.lineHeight() < shorts[3]) {
                                    shorts[1]--;
                                    if (shorts[1] < 0) {
                                        shorts[1] = 0;
                                        break;
                                    }
                                }
                                int visibleLines;
                                // The drawn line count is limited by the box height and by the
                                // lines left after the start line shorts[1].
                                if ((visibleLines = shorts[3] / FrameFactory.lineHeight()) > GameWindow.scrollLayout[0] - shorts[1]) {
                                    visibleLines = GameWindow.scrollLayout[0] - shorts[1];
                                }
                                // Text 98, and any box whose attributes[2] is nonzero, draw the
                                // prebuilt workText instead of the loaded text.
                                FrameFactory.drawLines(shorts[0] != 98 && attributes[2] == 0 ? GameWindow.scratchText : GameWindow.workText,
                                        GameWindow.scrollLayout, 1 + shorts[1], visibleLines, posX, posY, 4);
                                if (shorts[1] > 0) {
                                    canScrollUp = true;
                                }
                                if ((GameWindow.scrollLayout[0] - shorts[1]) * FrameFactory.lineHeight() > shorts[3]) {
                                    canScrollDown = true;
                                }
                                if (GameWindow.spriteSheets[11] != null) {
                                    if (canScrollUp) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX - 14, posY + 2, 5);
                                    }
                                    if (canScrollDown) {
                                        GameWindow.spriteSheets[11].drawFrame(9, posX - 14, posY + shorts[3], 4);
                                    }
                                    drawScrollFrame(g);
                                    return;
                                }
                            }
                            break;
                        case 51:
                            // A panel is drawn only on the owner's current page, and only when
                            // attributes[0] is 0. attributes[2] sets the title alignment: 0 left,
                            // 1 right, 2 centred.
                            if (attributes[1] == owner.attributes[2] && attributes[0] == 0) {
                                GameWindow.setColorClip(g, -872415232, posX, posY, shorts[0], shorts[1]);
                                g.setColor(10066329);
                                g.drawRect(posX, posY, shorts[0], shorts[1]);
                                if (shorts[2] != -1) {
                                    GameWindow.scratchText = FrameFactory.loadText(shorts[2], GameWindow.scratchText);
                                    switch (attributes[2]) {
                                        case 0:
                                            FrameFactory.drawText(GameWindow.scratchText, posX + 10, posY + 10, 0);
                                            break;
                                        case 1:
                                            FrameFactory.drawText(GameWindow.scratchText, posX + shorts[0] - 10, posY + 10, 8);
                                            return;
                                        case 2:
                                            FrameFactory.drawText(GameWindow.scratchText, posX + shorts[0] / 2, posY + 10, 1);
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
                // Falling happens inside draw: without powerup 8 each draw moves the object down
                // 800/256, about 3.1 pixels. Once past the bottom it is parked 10 pixels below the
                // screen and not drawn.
                if (!GameWindow.hasPowerup(8) && (this.posY += 800) > GameListener.SCREEN_HEIGHT << 8) {
                    this.posY = GameListener.SCREEN_HEIGHT + 10 << 8;
                    return;
                }
                // Frame 38 is used for tilt from -1 to 1, 39 below that and 40 above.
                if (tilt <= 1 && tilt >= -1) {
                    GameWindow.spriteSheets[animFrame].drawFrame(38, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                if (tilt < -1) {
                    GameWindow.spriteSheets[animFrame].drawFrame(39, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                if (tilt > 1) {
                    GameWindow.spriteSheets[animFrame].drawFrame(40, this.posX >> 8, this.posY >> 8, 0);
                    return;
                }
                break;
            case 103:
                {
                    GameWindow.scoreText.setLength(0);
                    GameWindow.scoreText.append(attributes[0]);
                    // Counter value 2 is drawn further right by the width of text 100. A count of
                    // zero or below draws nothing.
                    if (attributes[0] == 2) {
                        int labelWidth = FrameFactory.textWidth(FrameFactory.loadText(100, (TextBuffer) null));
                        GameWindow.spriteSheets[animFrame].drawAnimation(animation, baseFrame, (this.posX >> 8) + 2 + labelWidth, (this.posY >> 8) + 4, 0);
                        FrameFactory.drawText(GameWindow.scoreText, (this.posX >> 8) + 13 + labelWidth, this.posY >> 8, 1);
                        return;
                    }
                    if (attributes[0] > 0) {
                        GameWindow.spriteSheets[animFrame].drawAnimation(animation, baseFrame, (this.posX >> 8) + 2, (this.posY >> 8) + 4, 0);
                        FrameFactory.drawText(GameWindow.scoreText, (this.posX >> 8) + 13, this.posY >> 8, 1);
                        return;
                    }
                    break;
                }
            case 104:
                {
                    GameWindow.spriteSheets[2].computeBounds(GameWindow.spriteSheets[2].frameFor(shorts[5], 0), 0, 0, 0);
                    int x = this.posX >> 8;
                    int y = this.posY >> 8;
                    short endX = shorts[3];
                    short endY = shorts[4];
                    int dx = Math.abs(x - endX);
                    int dy;
                    // A steeper line is drawn vertically, from the smaller y down by dy. Equal
                    // spans fall through to the horizontal case.
                    if ((dy = Math.abs(y - endY)) > dx) {
                        if (endY < y) {
                            short start = endY;
                            y = endY;
                        }
                        g.setColor(65280);
                        g.drawLine(x, y, x, y + dy);
                        return;
                    }
                    // A flatter line is drawn horizontally from the smaller x, except for a kind
                    // 43 owner, which draws nothing.
                    if (owner.kind != 43) {
                        if (endX < x) {
                            short start = endX;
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
                    // A shorts[0] of -2 draws the custom label. Any other value is a sprite image
                    // id.
                    if (shorts[0] == -2) {
                        FrameFactory.drawText(GameWindow.customLabel, this.posX >> 8, this.posY >> 8, 1);
                        return;
                    }
                    GameWindow.drawSpriteImage(shorts[0], this.posX >> 8, this.posY >> 8, 1);
                    return;
                }
            default:
                break;
        }
    }
}
