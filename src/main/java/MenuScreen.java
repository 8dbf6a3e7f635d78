import javax.microedition.lcdui.Graphics;

/**
 * The game's state machine: nextState names the screen, dispatchState runs its handler once a
 * tick, keyPressed and keyReleased route the keys.
 */
public class MenuScreen {
	GameCanvas owner;
	Graphics graphics;
	Canvas2 maps;
	RandomSource random;
	AccessGuard renderer;
	Inventory monsters;
	GameLogic logic;
	SoundManager soundPlayer;

	// screen state
	int nextState, actionCode, animFrame, animTimer, animStage, phase, cursor, flag, area;
	boolean keyConsumed, needsRedraw, blueBackground, redrawOnce, paused, actionFlag, moveUp;
	boolean soundOn, musicOn;
	int lastKey, menuRow, autoSave, sceneHold, cycleLength, battleTarget, battleStep;
	String dialogText, bannerName = "1";
	int explainLength;

	// field
	byte[][] floorMap, tileMap;
	int mapWidth, mapHeight, boardWidth = 7, boardHeight = 10, viewWidth = 15, viewHeight = 20;
	int nearRange, animSpeed, monsterRange;
	int dirX, dirY, colDelta, rowDelta, pendingBattles, monsterMet, monsterFrame;
	byte facing, direction;
	boolean walking, keyHeld, showStatus, monsterPresent, clipOn;

	// battle
	MonsterSprite[] units, savedUnits;
	int[][] unitStats = new int[3][5];
	int[] lanes = { 0, 1, 2 }, slotOrder = { 0, 1, 2 }, savedLanes = new int[3], savedOrder = new int[3];
	int activeSlot, currentSlot, savedSlot, experienceGained, flagCounter, battleRound, roll;
	int[] levelUps = { 111, 111, 111 };
	int[] effectFlags = new int[3], effectTick = new int[3], effectKind = new int[3];
	int[][] effectTargets = new int[3][3], effects = new int[3][4];

	public MenuScreen(GameCanvas owner) {
		this.owner = owner;
	}

	// ==========================================================================================//
	void dispatchState() {
		switch (nextState) {
		case 3:
			// the renderer's common images, one a tick
			if (renderer.loadCommon(renderer.loadStep))
				renderer.loadStep++;
			else
				startLevel(3, 4);
			break;
		case 4:
			logic.updateMainMenu();
			break;
		case 100:
		case 27:
			logic.updateIntro();
			break;
		case 60:
			logic.updatePrologueScreen();
			break;
		case 5:
			if (maps.corridor) {
				logic.updateCorridor();
				keyConsumed = nextState == 5;
			} else
				logic.updateMovement();
			break;
		case 1:
		case 9:
			logic.updateTransition();
			break;
		case 8:
			renderer.renderField();
			renderer.renderDialog();
			keyConsumed = true;
			break;
		case 7:
			logic.updateScenario();
			break;
		case 61:
			logic.updateMenu();
			break;
		case 65:
			logic.updateReturnScroll();
			break;
		case 66:
			logic.updateSmelting();
			break;
		case 2:
			if (animFrame == 0)
				startBattle();
			logic.updateBattleStart();
			break;
		case 63:
			logic.updateBattle();
			if (nextState == 63)
				keyConsumed = true;
			break;
		case 64:
		case 62:
			renderer.renderBattle();
			if (nextState == 64)
				renderer.renderBanner();
			else
				renderer.renderDialog();
			keyConsumed = true;
			break;
		case 21:
			logic.updateBattleResult();
			break;
		case 22:
			logic.updateGameOver();
			break;
		case 104:
			logic.updateTutorial();
			break;
		}
	}

	/**
	 * Leaves the screens of from: frees their images, resets the counters and enters to.
	 */
	void startLevel(int from, int to) {
		if (from == 61) {
			for (int i = 1; i < renderer.battleImages.length; i++)
				renderer.battleImages[i] = null;
			renderer.tutorialImage = null;
			// after a won battle the field monster met is calmed
			if (area == 111 && monsterMet >= 0 && monsterMet < monsters.count)
				monsters.calmTimer[monsterMet] = 40;
			area = 0;
		}
		animFrame = animTimer = animStage = phase = cursor = flag = 0;
		keyConsumed = false;
		blueBackground = to == 4 || to == 100 || to == 27;
		nextState = to;
		if (to == 5) {
			if (floorMap == null)
				maps.enterMap(2, 0);
			else {
				// back in the field (after a battle, a step may have been cut in half) the player
				// stands on a whole square
				resetWindows();
				putPlayer(facing, GameData.playerTileX, GameData.playerTileY);
			}
			playSound("/sound/field_1.mid", true, 0);
		} else if (to == 104) {
			setText("tutorial_0");
		} else if (to == 100 || to == 27) {
			actionCode = 0;
			setText(to == 100 ? "opening" : "ending");
		}
	}

	/**
	 * Loads a dialog text; explainLength is its page count.
	 */
	void setText(String key) {
		dialogText = random.getText(key);
		if (dialogText != null)
			explainLength = Integer.parseInt(dialogText.substring(dialogText.lastIndexOf('$') - 2, dialogText.lastIndexOf('$')).trim());
		animFrame = 0;
	}

	void playSound(String file, boolean repeat, int id) {
		if (GameData.soundOption == 0)
			return;
		soundPlayer.pendingMusic = id;
		soundPlayer.setMusic(file, repeat);
		soundPlayer.applyMusic();
	}

	// pause and resume
	void pause() {
		paused = true;
		soundPlayer.stopPlayer();
	}

	void resume() {
		redrawOnce = true;
	}

	// ==========================================================================================//
	void keyPressed(int key) {
		if (paused) {
			paused = false;
			soundPlayer.resumeMusic();
			return;
		}
		if (!keyConsumed)
			return;
		boolean select = key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_NUM5;
		switch (nextState) {
		case 4:
			if (animTimer != 0)
				break;
			if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_DOWN)
				cursor = (cursor + (key == KeyCodes.KEY_UP ? 2 : 1)) % 3;
			else if (select) {
				if (cursor == 0) {
					GameData.newGame();
					maps.reset();
					animTimer = 1;
				} else if (cursor == 1 && random.loadGame()) {
					maps.resetMap();
					startLevel(4, 5);
				} else if (cursor == 2)
					owner.quitGame();
			}
			break;
		case 100:
			if (actionCode == 2) {
				actionCode = 104;
				startLevel(4, 60);
				renderer.prologueImages[0] = maps.loadImage("/image/action/hero");
				resetPositions();
				setText("prologue_1");
			}
			break;
		case 27:
		case 22:
			if (nextState == 22 ? phase == 2 : actionCode == 2)
				startLevel(22, 4);
			break;
		case 5:
			if (key == KeyCodes.KEY_SOFT_LEFT)
				logic.onKey(1);
			else if (key == KeyCodes.KEY_SOFT_RIGHT)
				logic.onKey(2);
			else if (maps.corridor) {
				if (key == KeyCodes.KEY_LEFT)
					facing = 2;
				else if (key == KeyCodes.KEY_RIGHT)
					facing = 3;
			} else if (key >= -4 && key <= -1) {
				direction = (byte) (key == KeyCodes.KEY_DOWN ? 0 : key == KeyCodes.KEY_UP ? 1 : key == KeyCodes.KEY_LEFT ? 2 : 3);
				// from standing the first step goes the new way
				if (!walking)
					facing = direction;
				keyHeld = true;
				walking = true;
			}
			break;
		case 8:
		case 7:
		case 60:
		case 62:
		case 104:
			if (select || nextState == 104)
				turnPage(key);
			break;
		case 61:
			menuKey(key, select);
			break;
		case 65:
			if (select && cursor == 0)
				cursor = 1;
			else if (key == KeyCodes.KEY_SOFT_RIGHT && cursor == 0)
				nextState = 61;
			break;
		case 66:
			if (key == KeyCodes.KEY_SOFT_RIGHT && phase != 4) {
				phase = 0;
				nextState = 61;
			} else if (phase == 0 && (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_DOWN))
				cursor = (cursor + (key == KeyCodes.KEY_UP ? GameData.inventory.length - 1 : 1)) % GameData.inventory.length;
			else if (select && phase == 0) {
				int item = GameData.inventory[cursor][0];
				phase = item != 111 && item != 2 ? 4 : 7;
				animFrame = 0;
			} else if (select && phase != 4)
				phase = 0;
			break;
		case 63:
		case 64:
		case 21:
			battleKey(key, select);
			break;
		}
	}

	/**
	 * A dialog page is read: the next page, or what follows the last one.
	 */
	void turnPage(int key) {
		if (nextState == 104) {
			// each page of the tutorial is one stage; at its end the key decides leave or repeat
			lastKey = key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_NUM5 ? 0 : 1;
			if (animStage != 16 && animStage != 31)
				animStage++;
			return;
		}
		if (nextState == 7 && (explainLength == 0 || GameData.chapter == 7))
			return;
		animFrame++;
		if (animFrame < explainLength)
			return;
		if (nextState == 8) {
			dialogText = null;
			nextState = 5;
		} else if (nextState == 60) {
			dialogText = null;
			// a waiting stage of the prologue goes on
			if (animStage == 1 || animStage == 6 || animStage == 13 || animStage == 18 || animStage == 20 || animStage == 23) {
				animStage++;
				animTimer = 0;
			}
		} else if (nextState == 62) {
			dialogText = null;
			if (levelUps[0] != 1) {
				// the character help at a battle's start: then the fight
				GameData.eventFlags[29] = 1;
				nextState = 63;
			} else {
				GameData.eventFlags[26] = 1;
				levelUps[0] = levelUps[1] = levelUps[2] = 111;
				startLevel(61, 5);
			}
		} else {
			// the scenes where member 1 (1.13) and member 2 (2.4) join the party
			if ((GameData.chapter == 1 && GameData.storyStep == 13) || (GameData.chapter == 2 && GameData.storyStep == 4))
				GameData.partyActive[GameData.chapter] = 1;
			// the story goes on with the next step's text; no text ends the scene
			GameData.storyStep++;
			setText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
			if (dialogText == null)
				nextState = 5;
			else
				maps.goOn();
		}
	}

	/**
	 * The in-game menu: return scroll, smelting, save, sound, battle speed, walk speed, autosave, back.
	 */
	void menuKey(int key, boolean select) {
		if (key == KeyCodes.KEY_UP || key == KeyCodes.KEY_DOWN) {
			moveUp = key == KeyCodes.KEY_UP;
			menuRow = (menuRow + (moveUp ? 7 : 1)) % 8;
			animFrame = moveUp ? 1 : 3;
		} else if (key == KeyCodes.KEY_LEFT || key == KeyCodes.KEY_RIGHT || (select && menuRow >= 3 && menuRow <= 6)) {
			int step = key == KeyCodes.KEY_LEFT ? -1 : 1;
			if (menuRow == 3) {
				// the setting of the title's sound question
				GameData.soundVolume = 1 - GameData.soundVolume;
				soundPlayer.setVolume(GameData.soundVolume);
				if (GameData.soundVolume == 0)
					soundPlayer.stopPlayer();
				else
					playSound("/sound/field_1.mid", true, 0);
			} else if (menuRow == 4)
				GameData.speedLevel = (GameData.speedLevel + step + 10) % 10;
			else if (menuRow == 5)
				GameData.animSpeedLevel = (GameData.animSpeedLevel + step + 5) % 5;
			else if (menuRow == 6)
				autoSave = 1 - autoSave;
		} else if (select) {
			cursor = phase = animFrame = 0;
			if (menuRow == 0)
				nextState = 65;
			else if (menuRow == 1)
				nextState = 66;
			else if (menuRow == 2) {
				random.saveGame();
				random.saveInventory((short) 2);
				random.saveProgress((short) 2);
				random.saveCharacters((short) 2);
				phase = 1;
			} else
				startLevel(61, 5);
		} else if (key == KeyCodes.KEY_SOFT_RIGHT)
			startLevel(61, 5);
	}

	// ==========================================================================================//
	void keyReleased(int key) {
		keyHeld = false;
	}

	/**
	 * Index of the inventory slot holding item, 99 when none does.
	 */
	int findItemSlot(int item) {
		for (int i = 0; i < GameData.inventory.length; i++)
			if (GameData.inventory[i][0] == item)
				return i;
		return 99;
	}

	/**
	 * Smelts one of the chosen item: 6 and one of the next better item, or 5 and nothing.
	 */
	int smeltResult() {
		int item = GameData.inventory[cursor][0];
		GameData.inventory[cursor][1]--;
		if (GameData.inventory[cursor][1] <= 0)
			GameData.inventory[cursor][0] = 111;
		if (random.nextInt(100) >= 60)
			return 5;
		int slot = findItemSlot(item + 1);
		if (slot == 99) {
			slot = findItemSlot(111);
			if (slot == 99)
				return 5;
			GameData.inventory[slot][0] = item + 1;
			GameData.inventory[slot][1] = 0;
		}
		GameData.inventory[slot][1]++;
		return 6;
	}

	// ==========================================================================================//
	// field
	String fieldLabel(int map) {
		return maps.name;
	}

	boolean isWalkable(byte tile) {
		return maps.link(tile) >= 0;
	}

	/**
	 * The passability rule of updateMovement for the square dx, dy from the player.
	 */
	boolean canStep(int dx, int dy) {
		int x = GameData.playerTileX + dx, y = GameData.playerTileY + dy;
		if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth)
			return false;
		byte tile = tileMap[y][x];
		return (tile >= 71 && tile < 81) || (tile >= 91 && tile < 119) || (isWalkable(tile) && tile >= 81 && tile < 91)
				|| floorMap[y][x] == 0;
	}

	/**
	 * On monster maps a small chance of an ambush: one battle, with no field monster to calm.
	 */
	boolean isThreatened() {
		if (!monsterPresent || random.nextInt(60) != 0)
			return false;
		pendingBattles = 1;
		monsterMet = -1;
		return true;
	}

	/**
	 * Moves the player half a tile in direction dir: the view scrolls while it can, at the map's
	 * edges the player moves off centre. Odd ticks of flag show the half step.
	 */
	void stepPlayer(int dir) {
		int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0, dy = dir == 0 ? 1 : dir == 1 ? -1 : 0;
		// updateMovement's rule for stepping: doors, exits, portals and fences are not stood on, a
		// corridor's battle squares are
		if (!canStep(dx, dy) || floorMap[GameData.playerTileY + dy][GameData.playerTileX + dx] != 0)
			return;
		byte tile = tileMap[GameData.playerTileY + dy][GameData.playerTileX + dx];
		if (tile > 0 && tile <= 50 && !maps.corridor)
			return;
		if (dx != 0)
			GameData.viewStartX = step(dx, GameData.viewStartX, mapWidth - viewWidth, boardWidth, true);
		else
			GameData.viewStartY = step(dy, GameData.viewStartY, mapHeight - viewHeight, boardHeight, false);
	}

	int step(int d, int start, int maxStart, int board, boolean horizontal) {
		int offset = horizontal ? GameData.scrollOffsetX : GameData.scrollOffsetY;
		boolean scroll = offset == 0 && (d < 0 ? start > 0 : start < maxStart);
		boolean full = flag % 2 == 0;
		if (scroll) {
			if (full)
				start += d;
			else if (horizontal)
				dirX = -d;
			else
				dirY = -d;
		} else if (d < 0 ? offset > -(board - 1) * 2 : offset < (board - 1) * 2)
			offset += d;
		else
			return start;
		if (full) {
			if (horizontal)
				GameData.playerTileX += d;
			else
				GameData.playerTileY += d;
		}
		if (horizontal)
			GameData.scrollOffsetX = offset;
		else
			GameData.scrollOffsetY = offset;
		return start;
	}

	/**
	 * Puts the player on tile x, y facing dir, the view as centred as the map allows.
	 */
	void putPlayer(int dir, int x, int y) {
		facing = direction = (byte) dir;
		GameData.playerTileX = x;
		GameData.playerTileY = y;
		GameData.viewStartX = Math.max(0, Math.min(x - boardWidth, mapWidth - viewWidth));
		GameData.viewStartY = Math.max(0, Math.min(y - boardHeight, mapHeight - viewHeight));
		GameData.scrollOffsetX = (x - boardWidth - GameData.viewStartX) * 2;
		GameData.scrollOffsetY = (y - boardHeight - GameData.viewStartY) * 2;
	}

	void placePlayer(int distance, byte tile) {
		maps.resetMap();
		maps.enterMap(distance, tile);
	}

	void resetWindows() {
		showStatus = false;
		dirX = dirY = colDelta = rowDelta = 0;
		walking = keyHeld = false;
	}

	// ==========================================================================================//
	// battle: x grows from the party (left) to the enemies (right)
	/**
	 * On entering a battle: the enemies of the map, the party in formation, the battle pictures.
	 */
	void startBattle() {
		units = new MonsterSprite[4];
		int count = 1 + random.nextInt(3);
		for (int i = 0; i < count && maps.types.length > 0; i++) {
			units[i] = new MonsterSprite(maps.types[random.nextInt(maps.types.length)], i, maps.level);
			units[i].setBaseHeight();
		}
		for (int i = 1; i < renderer.battleImages.length; i++)
			renderer.battleImages[i] = maps.loadImage("/image/action/battle_" + i);
		// a battle square of a corridor is used once
		if (maps.corridor && (tileMap[GameData.playerTileY][GameData.playerTileX] == 37 || tileMap[GameData.playerTileY][GameData.playerTileX] == 38))
			tileMap[GameData.playerTileY][GameData.playerTileX] = 0;
		experienceGained = 0;
		resetPositions();
	}

	/**
	 * The party in formation: front 60, then 25 and -10; a member without hit points is down.
	 */
	void resetPositions() {
		for (int k = 0; k < 3; k++) {
			int m = slotOrder[k];
			unitStats[m][0] = GameData.hitPoints[m] > 0 || nextState == 60 ? 0 : 7;
			unitStats[m][2] = 60 - 35 * k;
			unitStats[m][4] = effectTick[m] = 0;
		}
	}

	void battleKey(int key, boolean select) {
		if (nextState == 21) {
			flagCounter = 1;
			return;
		}
		if (nextState == 64) {
			resetPositions();
			nextState = 63;
			return;
		}
		int[] me = unitStats[activeSlot];
		if (me[0] == 7)
			key = KeyCodes.KEY_SOFT_LEFT;
		if (key == KeyCodes.KEY_SOFT_LEFT || key == KeyCodes.KEY_SOFT_RIGHT) {
			// control passes to the next member still up
			for (int k = 1; k <= 3; k++) {
				int m = slotOrder[(currentSlot + k) % 3];
				if (GameData.partyActive[m] == 1 && unitStats[m][0] != 7) {
					currentSlot = lanes[m];
					activeSlot = m;
					return;
				}
			}
		} else if (me[0] != 0 && me[0] != 1 && me[0] != 2)
			return;
		else if (key == KeyCodes.KEY_LEFT || key == KeyCodes.KEY_RIGHT)
			me[0] = key == KeyCodes.KEY_LEFT ? 1 : 2;
		else if (select)
			me[0] = 3;
		else if (key >= KeyCodes.KEY_NUM1 && key <= KeyCodes.KEY_NUM4 && GameData.magicPoints[activeSlot] >= key - 46) {
			// the four effect kinds: 1 fire 0, 2 strike 2, 3 bolt 3, 4 light 4
			GameData.magicPoints[activeSlot] -= key - 46;
			effectFlags[activeSlot] = key == KeyCodes.KEY_NUM1 ? 1 : key - KeyCodes.KEY_NUM0 + 1;
			me[0] = 3;
		}
	}

	void moveMember(int dx) {
		unitStats[activeSlot][2] = Math.max(10, Math.min(200, unitStats[activeSlot][2] + dx));
	}

	/**
	 * Orders a hit: mode 0 on unit index (or, when that one is gone or out of reach, the nearest
	 * in reach), mode 1 on every unit. Power 10 and more is a blow that reaches 60 pixels; effect
	 * is the hit picture.
	 */
	void issueOrders(int mode, int index, int power, int stagger, int effect) {
		int x = unitStats[activeSlot][2];
		for (int k = -1; k < units.length; k++) {
			MonsterSprite u = units[k < 0 ? index : k];
			if (u == null || u.stats[0] == 7 || u.stats[0] == 10 || (power >= 10 && u.stats[2] - x > 60))
				continue;
			u.hitPending = 1;
			u.hitEffect = (byte) effect;
			u.counters[0] = Math.max(1, power * (4 + GameData.levels[activeSlot]) - u.stats[10] / 2);
			u.counters[1] = stagger;
			if (mode == 0)
				return;
		}
	}

	/**
	 * A pending order lands: the unit loses hit points, is pushed back, and dies at 0.
	 */
	void applyOrder(MonsterSprite unit, int index, int frame) {
		unit.hitPending = 0;
		unit.stats[8] = Math.max(0, unit.stats[8] - unit.counters[0]);
		unit.stats[2] += 6;
		unit.stats[0] = 8;
		unit.counters[2] = 0;
		if (unit.stats[8] == 0) {
			unit.stats[0] = 7;
			experienceGained += unit.stats[14];
		}
	}

	/**
	 * A unit's tick: a hit shows for a few ticks, a dying unit fades and is then gone (10).
	 */
	void updateState(MonsterSprite unit, int index) {
		if (unit.stats[0] == 8 || unit.stats[0] == 7) {
			unit.counters[2]++;
			if (unit.counters[2] > Math.max(2, unit.counters[1]))
				unit.stats[0] = unit.stats[0] == 7 ? 10 : 0;
		}
	}

	/**
	 * An enemy's tick: it comes at the front member and hits it.
	 */
	void advanceUnitState(MonsterSprite unit) {
		int index = 0;
		while (units[index] != unit)
			index++;
		updateState(unit, index);
		if (unit.hitPending != 0)
			applyOrder(unit, index, unit.hitEffect);
		if (unit.stats[0] == 10) {
			units[index] = null;
			return;
		}
		int front = -1;
		for (int k = 2; k >= 0; k--)
			if (GameData.partyActive[slotOrder[k]] == 1 && unitStats[slotOrder[k]][0] != 7)
				front = slotOrder[k];
		if (unit.stats[0] != 0 || front < 0)
			return;
		unit.flags[1] = (unit.flags[1] + 1) % 4;
		if (unit.stats[2] - unitStats[front][2] > 40) {
			unit.stats[2] -= 4;
		} else if (++unit.counters[3] > 10) {
			unit.counters[3] = 0;
			unit.flags[2] = 3;
			GameData.hitPoints[front] = Math.max(0, GameData.hitPoints[front] - Math.max(1, unit.stats[9] - 3 * GameData.levels[front]));
			unitStats[front][0] = GameData.hitPoints[front] == 0 ? 7 : 8;
			unitStats[front][4] = 0;
		}
		if (unit.flags[2] > 0)
			unit.flags[2]--;
	}

	/**
	 * The party's tick: each member plays its action (as updatePrologue plays the hero's) and its
	 * effect; the battle is lost when every active member is down.
	 */
	void updateParty() {
		int active = activeSlot;
		boolean up = false;
		for (int m = 0; m < 3; m++) {
			int[] u = unitStats[m];
			activeSlot = m;
			if (u[0] == 1 || u[0] == 2)
				moveMember(u[0] == 1 ? -10 : 10);
			if (u[0] == 1 || u[0] == 2 || u[0] == 8) {
				if (++u[4] > 1)
					u[0] = u[4] = 0;
			} else if (u[0] == 3) {
				u[4]++;
				moveMember(u[4] == 1 ? -2 : u[4] == 2 ? -3 : u[4] < 5 ? -1 : 7);
				if (u[4] == 3 && effectFlags[m] != 0 && effectTick[m] == 0) {
					effectKind[m] = effectFlags[m] - 1;
					effects[m][1] = u[2];
					effects[m][3] = 0;
					effectTick[m] = 1;
				} else if (u[4] == 3)
					issueOrders(0, 0, 15, 0, 0);
				if (u[4] == 3)
					effectFlags[m] = 0;
				if (u[4] == 5)
					u[0] = u[4] = 0;
			}
			if (effectTick[m] != 0)
				playEffect(m);
			up |= GameData.partyActive[m] == 1 && u[0] != 7;
		}
		activeSlot = active;
		if (!up && nextState == 63) {
			area = GameData.mapId;
			flagCounter = 0;
			keyConsumed = false;
			nextState = 21;
		}
	}

	// an effect of member m: 0 fire flies and burns what it passes, 2 strikes all four times,
	// 3 a bolt bursts on the first it reaches, 4 one flash on all
	void playEffect(int m) {
		int[] c = effects[m];
		int kind = effectKind[m];
		effectTick[m]++;
		if (kind == 0 || kind == 3) {
			c[1] += 15;
			for (int i = 0; i < units.length; i++)
				if (units[i] != null && units[i].stats[0] != 7 && units[i].stats[2] - c[1] <= -5 && units[i].stats[2] - c[1] > -20) {
					issueOrders(kind == 0 ? 0 : 1, i, 3, 3, kind == 0 ? 3 : 2);
					if (kind == 3)
						effectTick[m] = 15;
				}
		} else if (effectTick[m] == (kind == 2 ? 3 : 5) || (kind == 2 && effectTick[m] % 2 == 1 && effectTick[m] < 10))
			issueOrders(1, 1, 3, kind == 2 ? 4 : 5, kind == 2 ? 5 : 4);
		c[0] = kind == 0 ? 6 + effectTick[m] % 2 : kind == 2 ? 10 + effectTick[m] % 2 : kind == 3 ? 4 + effectTick[m] % 2 : 12;
		if (effectTick[m] >= (kind == 0 || kind == 3 ? 15 : 10))
			effectTick[m] = c[1] = 0;
	}

	void updateCharacterStats(int member) {
		GameData.levels[member]++;
		GameData.maxHitPoints[member] += 10;
		GameData.maxMagicPoints[member] += 3;
		GameData.hitPoints[member] = GameData.maxHitPoints[member];
		GameData.magicPoints[member] = GameData.maxMagicPoints[member];
	}

	/**
	 * After a won battle, once the experience is handed out.
	 */
	void clearExperienceGained() {
		experienceGained = 0;
	}
}
