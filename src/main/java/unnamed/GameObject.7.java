package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.media.Manager;

public final class GameObject implements GameListener {
	int kind;
	int tag;
	int facing;
	int posX;
	int posY;
	int blinkTimer;
	byte[] attributes;
	short[] shorts;
	GameObject owner;
	GameObject[] children;
	public static boolean enabled;
	int level;
	int animFrame;
	private int currentValue;

	/**
	 * Restarts sequence `value` at frame 0 with that frame's duration and clears the finished bit
	 * 0x20. A hold bit left in `facing` still applies.
	 */
	public final void setLevel(int value) {
		this.currentValue = value;
		this.baseFrame = 0;
		this.frameCounter = GameEngine.spriteSheets[this.animFrame].frameDuration(this.currentValue, this.baseFrame);
		this.facing = this.facing & -33;
	}

	/**
	 * Advances the animation by one tick. A frameCounter of 0 means the current sequence has no
	 * timing and never advances. 0x820 is the hold bit plus the finished bit, so a held animation
	 * stays frozen on its last frame.
	 */
	public final void advanceFrame() {
		if (this.frameCounter == 0 || (this.facing & 2080) == 2080) {
			return;
		}
		// The finished bit is cleared on every tick. Without the hold bit, it stays set only for
		// the tick on which the sequence wraps.
		this.facing = this.facing & -33;
		this.frameCounter--;
		if (this.frameCounter <= 0) {
			SpriteSheet sheet = GameEngine.spriteSheets[this.animFrame];
			this.baseFrame++;
			if (this.baseFrame >= sheet.frameCount(this.currentValue)) {
				// bit 0x800 holds the last frame instead of starting over
				if ((this.facing & 2048) != 0) {
					this.baseFrame--;
				} else {
					this.baseFrame = 0;
				}
				// bit 0x20 marks the animation as finished
				this.facing = this.facing | 32;
			}
			this.frameCounter = sheet.frameDuration(this.currentValue, this.baseFrame);
		}
	}

	private int baseFrame;

	/**
	 * Reports done for an untimed sequence as well as for one whose finished bit is set.
	 */
	private boolean isFrameDone() {
		if (this.frameCounter == 0 || (this.facing & 32) != 0) {
			return true;
		}
		return false;
	}

	private int frameCounter;

	public final void draw2(DrawContext ctx) {
		SpriteSheet sheet = GameEngine.spriteSheets[this.animFrame];
		SpriteSheet.begin(ctx);
		// Positions are 8.8 fixed point, so 0x1280 draws at pixel 18. The low three bits of facing
		// go to drawFrame as its transform.
		sheet.drawFrame(this.currentValue, this.baseFrame, this.posX >> 8, this.posY >> 8, this.facing & 7);
	}

	/**
	 * When leftAligned is false, the label and its outline sit at the left edge. Otherwise x is
	 * mirrored through SCREEN_WIDTH. With a text width of 30, the line runs to 35, steps 5 pixels
	 * right and down to 40, then drops to the bottom.
	 */
	private static void drawSoftkeyBar(DrawContext ctx, int textId, boolean leftAligned) {
		int rightSide = leftAligned ? 0 : 1;
		int textWidth = FrameFactory.textWidth(GameEngine.currentText = FrameFactory.getText(textId, GameEngine.currentText));
		int textHeight = FrameFactory.lineHeight();
		int textX = rightSide != 0 ? textWidth / 2 + 5 : GameListener.SCREEN_WIDTH - textWidth / 2 - 5;
		int textY = GameListener.SCREEN_HEIGHT - textHeight - 2;
		int x0 = 0;
		int y0 = GameListener.SCREEN_HEIGHT - textHeight - 5;
		int x1 = textWidth + 5;
		int y1 = y0;
		int x2 = x1 + 5;
		int y2 = y1 + 5;
		int x3 = x2;
		int y3 = GameListener.SCREEN_HEIGHT;
		if (rightSide == 0) {
			x0 = GameListener.SCREEN_WIDTH;
			x1 = GameListener.SCREEN_WIDTH - x1;
			x2 = GameListener.SCREEN_WIDTH - x2;
			x3 = GameListener.SCREEN_WIDTH - x3;
		}

		FrameFactory.drawText(GameEngine.currentText, textX, textY, 3);
		ctx.setColor(6854904);
		ctx.drawLine(x0, y0, x1, y1);
		ctx.drawLine(x1, y1, x2, y2);
		ctx.drawLine(x2, y2, x3, y3);
	}

	static final int[] costTable = new int[] { 1, 6, 4, 8 };

	/**
	 * Tier prices are cumulative, at 1, 3 and 6 for tiers 0 to 2. The amount already paid for the
	 * slot's owned tier is subtracted, and any other level starts at 0. For example, owning tier 0
	 * (flag 1) and buying tier 2 costs 6 - 1 = 5. The result is never below 0.
	 */
	private static int getUpgradeCost(int level, int slot) {
		int cost = 0;
		switch (level) {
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

		switch (GameEngine.unlockFlags[slot]) {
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

	static PathInfo font = null;

	/**
	 * Types 0 and 2 are 4 wide, 1 and 3 are 8 wide, 4 is 1 wide, and any other type is 4 wide.
	 */
	private static int getSlotWidth(int type) {
		int width = 4;
		switch (type) {
		case 0:
		case 2:
			width = 4;
			break;
		case 1:
		case 3:
			width = 8;
			break;
		case 4:
			width = 1;
		}

		return width;
	}

	static final int[] blockedTypes = new int[] { 8, 27, 2, 40, 18, 41 };

	private void drawMarkers(DrawContext ctx) {
		if (this.attributes[0] == 1) {
			int i = 0;

			// Rows 0 to summaryCursor inclusive are drawn, each placed by its summary value minus
			// the scroll in shorts[1]. A cleared levelFlags bit picks frame 72 instead of 73.
			while (i < GameEngine.summaryCursor + 1) {
				int frame = 73;
				if (GameEngine.currentScreenId == 10 && (GameEngine.levelFlags[GameEngine.levelIndex] & 1 << i) == 0) {
					frame = 72;
				}

				if (GameEngine.currentScreenId == 7 && (GameEngine.levelFlags[this.owner.level] & 1 << i) == 0) {
					frame = 72;
				}

				if (GameEngine.summaryValues[i] - this.shorts[1] >= 0) {
					GameEngine.spriteSheets[11].drawSprite(frame, this.posX,
							this.posY + (GameEngine.summaryValues[i] - this.shorts[1]) * FrameFactory.lineHeight() - 3, 0);
				}

				++i;
			}
		}

		if (this.attributes[0] == 2) {
			// Icons are clipped to the list height in shorts[3], and the full screen clip is
			// restored afterwards.
			ctx.setClip(0, this.posY, GameListener.SCREEN_WIDTH, this.shorts[3]);
			int i = 0;

			while (i < GameEngine.summaryCursor + 1) {
				int frame = GameEngine.cheatKeyCodes[i];
				if (GameEngine.summaryValues[i] - this.shorts[1] >= 1
						&& (GameEngine.summaryValues[i] - this.shorts[1]) * FrameFactory.lineHeight() < this.shorts[3]) {
					GameEngine.spriteSheets[12].drawSprite(frame, this.posX + 5,
							this.posY + (GameEngine.summaryValues[i] - this.shorts[1]) * FrameFactory.lineHeight() - 8, 0);
				}

				++i;
			}

			ctx.setClip(0, 0, GameListener.SCREEN_WIDTH, GameListener.SCREEN_HEIGHT);
		}
	}

	private void drawItemList(DrawContext ctx) {
		if (this.attributes[4] == 0) {
			// attributes[3] selects the anchor: 0 gives 4, 1 gives 8, and anything else gives 1.
			int anchor = this.attributes[3] == 0 ? 4 : (this.attributes[3] == 1 ? 8 : 1);
			boolean moreAbove = false;
			boolean moreBelow = false;

			for (int i = 0; i < this.children.length; ++i) {
				// Children without text (-1) or with bit 0x04 are skipped. Rows above the window
				// or below posY + shorts[4] only set the scroll arrows.
				if (this.children[i].shorts[0] != -1 && (this.children[i].attributes[0] & 4) == 0) {
					if (this.children[i].posY < this.posY) {
						moreAbove = true;
					} else if (this.children[i].posY + FrameFactory.lineHeight() > this.posY + this.shorts[4]) {
						moreBelow = true;
					} else {
						FrameFactory.drawText(
								GameEngine.currentText = FrameFactory.getText(this.children[i].shorts[0], GameEngine.currentText),
								this.children[i].posX, this.children[i].posY, anchor | 2);
						if ((this.children[i].attributes[0] & 1) != 0) {
							FrameFactory.drawText(GameEngine.currentText = FrameFactory.getText(85, GameEngine.currentText),
									this.children[i].posX + this.shorts[3], this.children[i].posY, 10);
						} else if ((this.children[i].attributes[0] & 2) != 0) {
							FrameFactory.drawText(GameEngine.currentText = FrameFactory.getText(86, GameEngine.currentText),
									this.children[i].posX + this.shorts[3], this.children[i].posY, 10);
						}
					}
				}
			}

			int width = FrameFactory.textWidth(GameEngine.currentText = FrameFactory.getText(this.children[this.level].shorts[0], GameEngine.currentText));
			// Box corners around the selected text. With posX 20 and width 50, left is 36 and
			// right is 54; centred or right-anchored text shifts both back by half or all of the
			// width.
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

			// The selection frame is drawn only on the list whose page matches the owner's active
			// page in attributes[2].
			if (this.attributes[2] == this.owner.attributes[2]) {
				if (GameEngine.spriteSheets[11] != null) {
					GameEngine.spriteSheets[11].drawSprite(70, left, top, 0);
					GameEngine.spriteSheets[11].drawSprite(70, left, bottom, 2);
					GameEngine.spriteSheets[11].drawSprite(70, right, top, 1);
					GameEngine.spriteSheets[11].drawSprite(70, right, bottom, 3);
				} else {
					// Without sheet 11 there are no corner sprites, so the 16-pixel inset on each
					// side is taken back and the lines span the whole text.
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
					GameEngine.spriteSheets[11].drawSprite(9, this.posX - 14, this.posY + 2, 5);
				}

				if (moreBelow) {
					GameEngine.spriteSheets[11].drawSprite(9, this.posX - 14, this.posY + this.shorts[4] - this.shorts[1] - 2, 4);
				}
			}
		}
	}

	/**
	 * At 0 it starts a countdown at SCREEN_WIDTH + offset, which drops by 40 per call. With width
	 * 240 and offset 0 it reaches -1 after 6 calls, and -1 stays put.
	 */
	private void updateBlink(int offset) {
		if (this.blinkTimer == 0) {
			this.blinkTimer = GameListener.SCREEN_WIDTH + offset;
		} else if (this.blinkTimer != -1) {
			this.blinkTimer -= 40;
			if (this.blinkTimer <= 0) {
				this.blinkTimer = -1;
			}
		}
	}

	public final void handleKey(int action, int key) {
		switch (this.kind) {
		case 47:
			if (this.attributes[4] == 0) {
				if (this.attributes[2] == this.owner.attributes[2] && action == 0) {
					// The cursor moves up, skipping children with bit 0x04, and stops at 0. On
					// screen 6 any real move resets the chosen tier.
					do {
						--this.level;
						if (this.level < 0) {
							this.level = 0;
						} else if (GameEngine.currentScreenId == 6) {
							GameEngine.pendingAction = 0;
						}
					} while ((this.children[this.level].attributes[0] & 4) != 0);

					// When the selection leaves the window, every child is shifted by one row step
					// in shorts[1].
					if (this.children[this.level].posY < this.posY) {
						for (int i = 0; i < this.children.length; ++i) {
							this.children[i].posY += this.shorts[1];
						}
					}
				}

				if (this.attributes[2] == this.owner.attributes[2] && action == 1) {
					do {
						++this.level;
						if (this.level >= this.children.length) {
							this.level = this.children.length - 1;
						} else if (GameEngine.currentScreenId == 6) {
							GameEngine.pendingAction = 0;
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

		// Pages of a menu are kept in owner.attributes[2]. A kind-47 list with attributes[4] 0 is
		// shown, and with 1 it is hidden.
		switch (key) {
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

			if (this.owner.attributes[2] == this.attributes[2]) {
				switch (this.level) {
				case 0:
					GameEngine.changeScreen(7, false);
					break;
				case 1:
					GameEngine.continueLevel();
					break;
				case 2:
					GameEngine.levels[6].shorts[0] = 30;
					GameEngine.levels[6].shorts[1] = -1;
					GameEngine.changeScreen(6, false);
					break;
				case 3:
					GameEngine.changeScreen(14, false);
					break;
				case 4:
					GameEngine.changeScreen(4, false);
					break;
				case 5:
					FrameFactory.unload(2);
					GameEngine.currentScreen.stop();
					GameEngine.setGameState(17);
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
			// scratchText is dropped and gc requested before the text resources are reloaded.
			if (action == 6) {
				GameEngine.changeScreen(0, false);
				GameEngine.scratchText = null;
				Runtime.getRuntime().gc();
				GameEngine.initTextResources();
				return;
			}

			break;
		case 4:
			if (action == 6) {
				GameEngine.goBackScreen();
			}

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
							// The tone plays only once sound has just been switched on.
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

				// Every item on option page 0 is saved, including a plain page change.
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
					// Level-dependent summaries are built from levelIndex, so it is swapped to the
					// wanted level and restored afterwards.
					int savedLevel = GameEngine.levelIndex;
					GameEngine.levelIndex = GameEngine.levels[7].level;
					GameEngine.buildSummaryText();
					GameEngine.buildSummaryRows();
					GameEngine.levelIndex = savedLevel;
				}
			}

			if (this.kind == 47) {
				GameEngine.pendingLevel = (byte) this.level;
				if (action == 2) {
					--GameEngine.pendingAction;
				}

				if (action == 3) {
					++GameEngine.pendingAction;
				}

				if (GameEngine.pendingAction < 0) {
					GameEngine.pendingAction = 0;
				}

				if (GameEngine.pendingAction > 2) {
					GameEngine.pendingAction = 2;
				}

				// A purchase needs a tier above the owned one, which is unlockFlags - 1. On
				// success the flag becomes tier + 1, so owning tier 0 and buying tier 2 sets it
				// from 1 to 3.
				if (action == 4 && GameEngine.pendingAction > GameEngine.unlockFlags[GameEngine.pendingLevel] - 1) {
					int cost = getUpgradeCost(GameEngine.pendingAction, GameEngine.pendingLevel);
					if (GameEngine.bonusCounter >= cost) {
						GameEngine.bonusCounter -= cost;
						GameEngine.unlockFlags[GameEngine.pendingLevel] = GameEngine.pendingAction + 1;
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
				// Equivalent to level <= 7 and that level unlocked. Otherwise the step is undone.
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
				// The bonus is 100000 minus 10000 per multiplier step, and then the whole score
				// doubles when autoFire is off. For example, score 50000 with multiplier 3 gives
				// 120000, or 240000 without autoFire.
				GameEngine.score += 100000 - GameEngine.bonusMultiplier * 10000;
				if (!GameEngine.autoFire) {
					GameEngine.score <<= 1;
				}

				if (GameEngine.isTopScore(GameEngine.levelIndex, GameEngine.score)) {
					GameEngine.changeScreen(13, false);
				} else {
					GameEngine.levels[6].shorts[0] = -1;
					GameEngine.levels[6].shorts[1] = 182;
					GameEngine.changeScreen(6, false);
				}

				// Only levels 0 to 6 unlock a successor, which keeps levelIndex + 1 within 7.
				if (GameEngine.levelIndex < 7) {
					GameEngine.maxLevelReached = GameEngine.levelIndex + 1;
					GameEngine.levelUnlocked[GameEngine.levelIndex + 1] = true;
					GameEngine.levels[7].level = GameEngine.levelIndex + 1;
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

					if (this.level == 0) {
						GameEngine.resetEntities();
						GameEngine.resetPowerups();
						GameEngine.resetPathTypes();
						GameEngine.resetLevelSegments();
						// Restarts the level after clearing entities, powerups, path types and
						// segments.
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
				// Action 6 turns autoFire on and action 5 turns it off.
				GameEngine.autoFire = action != 5;
				GameEngine.changeScreen(1, false);
				return;
			}

			break;
		case 13:
			if (action == 4 || action == 5) {
				GameEngine.insertTopScore(GameEngine.levelIndex, GameEngine.score);
				GameEngine.levels[6].shorts[0] = -1;
				GameEngine.levels[6].shorts[1] = 182;
				GameEngine.changeScreen(6, false);
			}

			if (this.kind == 45) {
				this.level += action == 2 ? -1 : (action == 3 ? 1 : 0);
				if (this.level < 0) {
					this.level = 0;
				}

				if (this.level >= 7) {
					this.level = 6;
				}

				// Each of the 7 signature slots cycles through the entries of text 233. With 26
				// entries, 26 wraps to 0 and -1 wraps to 25.
				GameEngine.currentSignature[this.level] += action == 0 ? 1 : (action == 1 ? -1 : 0);
				int maxIndex = FrameFactory.getText(233, (PathInfo) null).itemCount() - 1;
				if (GameEngine.currentSignature[this.level] > maxIndex) {
					GameEngine.currentSignature[this.level] = 0;
					return;
				}

				if (GameEngine.currentSignature[this.level] < 0) {
					GameEngine.currentSignature[this.level] = (byte) maxIndex;
					return;
				}
			}
			break;
		case 14:
			if (action == 6) {
				GameEngine.goBackScreen();
			}

			if (this.kind == 45) {
				this.level += action == 2 ? -1 : (action == 3 ? 1 : 0);
				// Wraps the cursor over 0 to 8, so -1 becomes 8 and 9 becomes 0.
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
				GameEngine.selectedIndex = this.level;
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
