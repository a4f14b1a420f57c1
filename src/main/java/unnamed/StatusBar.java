package unnamed;

/**
 * One HUD strip of a running level (GameEngine.topBar and GameEngine.bottomBar). The top strip
 * shows the player's health and the score, the bottom one the queued items (used with the fire
 * key) and the power-ups that are running, each with the time it has left. The player's update
 * ticks both once a frame while the ship flies, and its draw draws them over the ship.
 */
final class StatusBar {
    static final int HEIGHT = 14;
    private static final int HEALTH_X = 4;
    private static final int HEALTH_WIDTH = 100;
    // Power-up timers shown as bars under their icons, this wide when full.
    private static final int TIMER_WIDTH = 14;
    private static final int ICON_STEP = 18;

    private final boolean top;
    private TextBuffer text;
    // The score shown rolls up to the real one, so a kill's points are seen coming in.
    private int shownScore;
    // A pale trail follows the health down, so a hit shows how much it took.
    private int trailHealth = -1;
    private int frame;

    StatusBar(boolean top) {
        this.top = top;
    }

    void tick() {
        frame++;
        // The bottom strip only uses frame, for blinking.
        if (!top) {
            return;
        }
        int gap = GameEngine.score - shownScore;
        if (gap > 0) {
            // The shown score closes a quarter of a large gap, 10 of a middling one, or all of a
            // small one. For example, a gap of 200 adds 50, then 37, and so on.
            shownScore += gap > 40 ? gap >> 2 : gap > 10 ? 10 : gap;
        } else {
            // A new level starts the score again from 0.
            shownScore = GameEngine.score;
        }
        GameObject player = GameEngine.player;
        if (player != null) {
            int health = player.shorts[0];
            // Health that goes up lifts the trail at once, so only losses fade.
            if (trailHealth < health) {
                trailHealth = health;
            } else if (trailHealth > health) {
                // 2 points a frame, so a big hit takes a second to fade.
                trailHealth = Math.max(health, trailHealth - 512);
            }
        }
    }

    void draw(DrawContext ctx) {
        if (top) {
            drawTop(ctx);
        } else {
            drawBottom(ctx);
        }
    }

    private void drawTop(DrawContext ctx) {
        GameObject player = GameEngine.player;
        if (player == null) {
            return;
        }
        GameEngine.setColorClip(ctx, 0x80000000, 0, 0, GameListener.SCREEN_WIDTH, HEIGHT);
        // max is at least 1, so the bar widths never divide by zero. Health below 0 is drawn as an
        // empty bar.
        int max = player.shorts[1] > 0 ? player.shorts[1] : 1;
        int health = player.shorts[0] < 0 ? 0 : player.shorts[0];
        int trail = trailHealth < health ? health : trailHealth;
        ctx.setColor(0x303030);
        ctx.fillRect(HEALTH_X, 4, HEALTH_WIDTH, 6);
        ctx.setColor(0xC0C0C0);
        // The trail is drawn first and the health over it, so only the lost part shows pale. With
        // max 1000 and health 250, the health bar is 25 pixels wide.
        ctx.fillRect(HEALTH_X, 4, trail * HEALTH_WIDTH / max, 6);
        // Green while healthy, red below a quarter; white for a moment after damage.
        int color = health * 4 < max ? 0xE02020 : 0x20C040;
        // The bar flickers white on every other frame while damageFlash is above 0.
        if (GameEngine.damageFlash > 0 && (frame & 1) == 0) {
            color = 0xFFFFFF;
        }
        ctx.setColor(color);
        ctx.fillRect(HEALTH_X, 4, health * HEALTH_WIDTH / max, 6);
        ctx.setColor(0xFFFFFF);
        // drawRect covers width + 1 pixels, so this frames the 100 x 6 bar with one pixel to spare
        // on each side (x 3 to 104, y 3 to 10).
        ctx.drawRect(HEALTH_X - 1, 3, HEALTH_WIDTH + 1, 7);
        TextBuffer score = text();
        // The same buffer is reused every frame rather than building a new string.
        score.setLength(0);
        score.append(shownScore);
        // 8 RIGHT | 2 top edge: the line of text fills the strip.
        FrameFactory.drawText(score, GameListener.SCREEN_WIDTH - 4, 1, 8 | 2);
    }

    private void drawBottom(DrawContext ctx) {
        int count = GameObject.queuedItemCount;
        int running = 0;
        for (int i = 0; i < GameEngine.pickupTypeCount; i++) {
            if (GameEngine.pickupTypes[i].shorts[2] > 0) {
                running++;
            }
        }
        // When there is nothing to show, not even the shaded band is drawn.
        if (count == 0 && running == 0) {
            return;
        }
        int y = GameListener.SCREEN_HEIGHT - HEIGHT;
        GameEngine.setColorClip(ctx, 0x80000000, 0, y, GameListener.SCREEN_WIDTH, HEIGHT);
        // Queued items from the left; the newest (used next) is the last one and is outlined.
        for (int i = 0; i < count; i++) {
            int x = 4 + i * ICON_STEP;
            drawIcon(typeOfItem(GameObject.queuedItems[i]), x, y);
            if (i == count - 1) {
                ctx.setColor(0xFFFFFF);
                ctx.drawRect(x - 1, y, ICON_STEP - 3, HEIGHT - 1);
            }
        }
        // Running power-ups from the right, each with its time left as a bar.
        int x = GameListener.SCREEN_WIDTH - 4 - ICON_STEP;
        // The loop stops before a power-up icon would reach the queued items. With 3 items queued,
        // icons go no further left than x 58; the first one is at x 218.
        for (int i = 0; i < GameEngine.pickupTypeCount && x > 4 + count * ICON_STEP; i++) {
            GameObject type = GameEngine.pickupTypes[i];
            int timeLeft = type.shorts[2];
            if (timeLeft <= 0) {
                continue;
            }
            // The last few seconds blink.
            if (timeLeft > 60 || (frame & 2) == 0) {
                drawIcon(type, x, y);
            }
            // The time a pickup gives (s1) is a full bar; longer stacked time is shown full.
            int full = type.shorts[1] > 0 ? type.shorts[1] : timeLeft;
            // Example: a full time of 300 with 150 left gives a bar 7 pixels wide.
            int width = timeLeft >= full ? TIMER_WIDTH : timeLeft * TIMER_WIDTH / full;
            ctx.setColor(0x40A0FF);
            ctx.fillRect(x, y + HEIGHT - 3, width, 2);
            x -= ICON_STEP;
        }
    }

    // The pickup type that brings an item, for its look.
    private static GameObject typeOfItem(int item) {
        for (int i = 0; i < GameEngine.pickupTypeCount; i++) {
            // The first matching type wins. When none matches, the result is null and no icon is
            // drawn.
            if (GameEngine.pickupTypes[i].attributes[5] == item) {
                return GameEngine.pickupTypes[i];
            }
        }
        return null;
    }

    // A pickup type's own frame (or the first frame of its animation), centred in the icon cell.
    private static void drawIcon(GameObject type, int x, int y) {
        if (type == null) {
            return;
        }
        SpriteSheet sheet = GameEngine.spriteSheets[type.sheetIndex];
        if (sheet == null) {
            return;
        }
        // An attributes[6] of -1 means the type has no frame of its own.
        int frame = type.attributes[6] != -1 ? type.attributes[6] & 0xff : sheet.frameAt(type.attributes[7], 0);
        // The frame is measured at the origin with no transform, so it is centred by its real
        // extent whatever its offsets.
        sheet.computeBounds(frame, 0, 0, 0);
        int width = SpriteSheet.bounds[2] - SpriteSheet.bounds[0];
        int height = SpriteSheet.bounds[3] - SpriteSheet.bounds[1];
        // The cell is 14 pixels wide. A frame 12 wide with left -6 is drawn at x + 1 + 6.
        int drawX = x + (ICON_STEP - 4 - width) / 2 - SpriteSheet.bounds[0];
        int drawY = y + (HEIGHT - height) / 2 - SpriteSheet.bounds[1];
        sheet.drawFrame(frame, drawX, drawY, 0);
    }

    private TextBuffer text() {
        if (text == null) {
            // The buffer is created on first use and reused on every draw after that.
            text = new TextBuffer(12, FrameFactory.font(0));
        }
        return text;
    }
}
