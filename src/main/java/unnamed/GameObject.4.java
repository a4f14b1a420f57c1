package unnamed;

// Game object (all kinds of objects inside the game).
public final class GameObject implements GameListener {

	public static boolean enabled;
	static final int[] costTable = { 1, 6, 4, 8 };

	static short[] buffer = null;

	static int pendingCount2;
	int[] ints;

	// Object attributes.
	byte[] attributes;
	// General short buffer (movement script, hit points, etc)
	short[] shorts;

	// Linked/related objects
	GameObject[] children;

	// Owner object
	GameObject owner;
	GameObject follower;
	int lastTick;
	int anim;
	int animFrame;
	int phase;

	// state = 1 while active, 2 after object death, 3 when gone, 5 while
	// dying.
	int state;
	int blinkTimer;

	int facing;
	int ammo;
	int posX, posY; // Position of object, in 8.8 fixed point
	int kind;
	private int baseFrame;

	// Runs one step of the object's movement script.
	private void runScript(int i, boolean isPlayer) {
		// shorts[0] counts the ticks left in the current script step; while it is positive, the
		// step keeps moving and no new command is read.
		if (shorts[0] > 0) {
			shorts[0]--;
			switch (shorts[2]) {
			case 0:
				// The step's total offset is spread over shorts[9] ticks in 8.8 fixed point; 40
				// pixels over 10 ticks moves 1024 (4.0 pixels) per tick.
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
		// Only kind 11 path objects hold a script.
		if ((go = Engine.getPathType(i)).kind != 11) return;

		short[] def = go.shorts;
		int skip = shorts[1];

		// -1 marks the end of the script.
		if (def[skip] == -1) {
			int mode;
			if ((mode = attributes[8]) == 0) {
				if (owner != null) {
					if (owner.kind == 6)
						mode = owner.attributes[6] & 255;
					else if (owner.owner != null)
						mode = owner.owner.attributes[6] & 255;
				}
			}

			// A nonzero mode restarts the script from its start; zero removes the object (state
			// 3).
			if (mode != 0) {
				attributes[7] = attributes[8];
				attributes[8] = 0;
				shorts[1] = (shorts[0] = 0);
				shorts[3] = (shorts[4] = 0);
				phase = 0;

				if ((attributes[4] & 255) == 0xBF && state == 1) {
					animFrame = 10;
					setLevel(2);
					state = 8;
				}

				if ((attributes[4] & 255) != 0xBF)
					shorts[9] = 0;
			} else {
				state = 3;

				if ((attributes[4] & 255) != 2)
					pendingCount2 = 0;
				if ((attributes[4] & 255) == 0x23) {
					if (owner != null && owner.kind == 6)
						owner.attributes[3] -= 1;
				}
			}

			return;
		}

		int offset = shorts[1];
		shorts[2] = def[offset++];
		int a, b, c, d;

		switch (shorts[2]) {
		case 0:
			a = (def[offset++]);
			b = (def[offset++]);
			c = (def[offset++]);

			shorts[0] = (short) a;
			shorts[3] = (short) b;
			shorts[4] = (short) c;
			shorts[9] = shorts[0];

			updateDirection(b, c);
			break;
		case 1:
			shorts[0] = def[offset++];
			a = (def[offset++]);
			b = (def[offset++]);
			c = (def[offset++]);
			d = (def[offset++]);
			// Curve points are stored in whole pixels, relative to where the step starts.
			shorts[3] = (short) (posX >> 8);
			shorts[4] = (short) (posY >> 8);
			shorts[5] = (short) (shorts[3] + a);
			shorts[6] = (short) (shorts[4] + b);
			shorts[7] = (short) (shorts[3] + c);
			shorts[8] = (short) (shorts[4] + d);
			shorts[9] = shorts[0];
			// One tick is taken off here because followCurve already runs the first tick below.
			shorts[0] -= 1;

			followCurve();
			break;
		}

		// shorts[1] keeps the read position of the next command.
		shorts[1] = (short) offset;
	}

	// Spawns an effect at a random spot inside one cell of a 3x3 grid laid
	// over the given area.
	private static void process(int x, int y, int width, int height, int cell) {
		int ex = x;
		int ey = y;

		// Cells lie on a 3x3 grid; with width 90, aw is 30 and cell 4 starts at x + 30. A cell
		// outside 0..8 uses x, y.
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

		Engine.spawnEffectAt(ex + Engine.nextRandom(aw), ey + Engine.nextRandom(ah),
				null);
	}

	public final void reset2() {
		anim = (lastTick = (phase = 0));
	}

	private boolean advanceTimer(int damage, boolean knockback) {
		// Once hit points are below zero, further damage is ignored unless the object is dying.
		if (shorts[12] < 0 && damage != 0 && state != 5)
			return false;

		shorts[12] -= damage; // Take damage.

		int kind = attributes[4] & 255;

		if (state == 7) {
			state = 1;
			phase = 0;
		}

		// Returns true only when this call kills the object.
		if (shorts[12] <= 0 && damage != 0) {
			if (isSpecialKind()) {
				Engine.incrementBonusObjective();
				if ((attributes[4] & 255) == 0x68)
					Engine.incrementCoinObjective();
				else if ((attributes[4] & 255) == 0xBF)
					Engine.incrementDefendObjective();
			}

			Engine.addKillScore(this);

			if (knockback && attributes[1] == 0 && kind != 0x23 && kind != 0x2E
					&& kind != 2 && kind != 0x20 && kind != 0xE6 && kind != 0xBF
					&& kind != 0x92) {
				state = 5;
				spawnEffect(posX, posY, 0x18);
				shorts[1] = (shorts[0] = 0);
				animFrame = 14;

				int ox = posX - Engine.player.posX;
				int oy = posY - Engine.player.posY;

				int sumOfAxis = Engine.approximateDistance(ox, oy);
				// At the player's position the distance is zero, so 1 is used as the divisor.
				if (sumOfAxis == 0) sumOfAxis = 1;

				// Project speed on x and y axis accordingly, base speed 500.
				shorts[3] = (short) (ox * 500 / sumOfAxis);
				shorts[4] = (short) (oy * 500 / sumOfAxis);

				setLevel(0);
				tryFire();
				spawnEffect(posX, posY, attributes[6] & 255);
			} else if (kind == 0x8F) {
				state = 3;
				owner.attributes[10] = 1;
			} else if (kind == 0x20) {
				state = 2;
				attributes[11] = (byte) (4 + Engine.nextRandom(4));
				attributes[0xC] = -1;

				GameObject linked = Engine.getEntityType(kind);
				owner.setFlag(linked.attributes[8], false);
			} else {
				if ((state == 1 || state == 6) && kind != 0x2E)
					tryFire();

				state = 2;

				if (kind != 0x92) {
					animFrame = 1;

					byte drop = attributes[1];
					setLevel(0);
				}

				phase = 0;
			}

			if (kind == 0x2E) {
				for (int i = 0; i < children.length; i++)
					if ((children[i].attributes[4] & 255) == 0x20) {
						if (children[i].owner != null && (children[i].owner.attributes[4] & 255) == 0x2E)
							children[i].baseFrame = (4 + Engine.nextRandom(4));
						children[i].state = 3;
					}
			}

			return true;
		} else if (kind == 0x23)
			setMode(knockback ? 2 : 1);
		if (kind == 0x8F)
			owner.setMode(knockback ? 2 : 1);

		return false;
	}

	private void setMode(int mode) {
		// Once a mode is set, only mode 3 can replace it.
		if (attributes[9] != 0 && mode != 3) return;// cant set mode for
													// those already.

		attributes[9] = (byte) mode;
	}

	private static void drawBar(DrawContext ctx, int amount, int maxAmount) {
		for (int count = 0; count < 10; count++) {
			// With amount 20 and maxAmount 10, only counts 0 to 4 pass, so five marks are drawn, 6
			// pixels apart from x = 23.
			if ((count * amount / 10) < maxAmount)
				ctx.drawMark(GameListener.BAR_MARK, 23 + count * 6, 5, 2);
		}
	}
}
