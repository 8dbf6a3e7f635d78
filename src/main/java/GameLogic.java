/**
 * Runs one tick of each game screen against a shared MenuScreen: menus, field walking, corridors,
 * scripted story walks, smelting, the return scroll, scene transitions, prologue, tutorial, battle
 * start, battle and battle result, intro and game over. It keeps no state of its own besides the
 * MenuScreen reference, so every counter, flag and map it touches lives on that object or in the
 * static GameData, and any update method can see what another left behind. Most update methods
 * draw first through game.renderer, then advance counters such as animFrame, flag or animTimer,
 * and leave for another screen by setting game.nextState or by calling startLevel or changeScene.
 * Monster AI is a small pipeline: updateMovement calls moveEntity for on-screen monsters, which
 * picks moveForward or chasePlayer. Both turn heading into stepX/stepY through
 * updateDirectionDelta and test squares on the 16-pixel tile grid through pixelToTile and
 * getTargetTile.
 */
public class GameLogic {
	/**
	 * Every method dereferences this reference with no null check, and all reads and writes go
	 * straight to its fields, so changes here are seen by the rendering and state code at once.
	 */
	MenuScreen game;

	/**
	 * Only stores the reference; no field of the game is read or initialized here.
	 */
	public GameLogic(MenuScreen game) {
		this.game = game;
	}

	/**
	 * Only key codes 1 and 2 do anything; every other code falls to the empty default. Nothing
	 * happens at all while AccessGuard.isLocked() is true.
	 */
	void onKey(int key) {
		if (AccessGuard.isLocked()) {
			return;
		}
		switch (key) {
		case 1:
			game.renderer.toggleStatus();
			break;
		case 2:
			game.soundOn = true;
			// An actionCode of 104 is consumed here: it is cleared to 0 and passed on as
			// startLevel(5, 104). Any other value leaves actionCode as it is and starts level 5
			// with 61.
			if (game.actionCode == 104) {
				game.actionCode = 0;
				game.startLevel(5, 104);
			} else {
				game.startLevel(5, 61);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the menu and advances its small animation. Returns before drawing while
	 * AccessGuard.isLocked() is true.
	 */
	void updateMenu() {
		if (AccessGuard.isLocked()) {
			return;
		}
		game.renderer.renderMenu();
		// animFrame 0 is a resting value and is left alone. With moveUp set it counts up and wraps
		// from 4 to 0, which then stops it. Otherwise it counts down, so 2 reaches 0 after two
		// calls and stays there.
		if (game.animFrame != 0) {
			if (game.moveUp) {
				game.animFrame++;
				if (game.animFrame > 3)
					game.animFrame = 0;
			} else
				game.animFrame--;
		}
		// actionFlag flips on every call. updateMovement draws the blinking icon only while it is
		// true and cycleLength is 0.
		if (game.actionFlag)
			game.actionFlag = false;
		else
			game.actionFlag = true;
		// Marks the tick as handled. The paths that hand off to another screen set keyConsumed to
		// false before they leave.
		game.keyConsumed = true;
	}

	/**
	 * Draws the main menu. animTimer 0 means idle and stops the redraw. Any nonzero value counts
	 * up once per call, so starting from 1 the ninth value is reached on the eighth call and
	 * startLevel(4, 100) runs with animFrame and animTimer reset.
	 */
	void updateMainMenu() {
		game.renderer.renderMainMenu();
		if (game.animTimer == 0)
			game.needsRedraw = false;
		else {
			game.animTimer++;
			if (game.animTimer > 8) {
				game.animFrame = 0;
				game.animTimer = 0;
				game.startLevel(4, 100);
			}
		}
		game.keyConsumed = true;
	}

	/**
	 * One field tick in order: the walking player's step and entrance checks, the monster state-2
	 * triggers, monster movement, then field, banner and status-bar drawing. Each early return,
	 * after a scene change, a story stop, a threat or a state-2 hand-off, skips everything after
	 * it, including the final keyConsumed = true.
	 */
	void updateMovement() {
		// Both reads use rowDelta and colDelta from the previous tick, so floor and tile describe
		// the square being stepped into. The entrance checks further down test this tile, not the
		// direction chosen on this tick.
		byte floor = game.floorMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX + game.colDelta];
		byte tile = game.tileMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX + game.colDelta];

		// musicOn stays set only while pendingBattles is positive. Once pendingBattles has counted
		// down to 0, it is cleared on the next movement tick.
		if (game.musicOn && game.pendingBattles == 0) {
			game.musicOn = false;
		}

		// The block below runs only while walking. stepPlayer moves the player every tick, and a
		// new direction is chosen only on even flag ticks.
		if (game.walking) {
			game.animFrame++;
			// flag cycles 0, 1, 2, 3. Its even values come every second tick and mark where a full
			// step is done and the next direction is read.
			game.flag++;
			if (game.flag == 4)
				game.flag = 0;

			// The player steps only when the floor value is 0 and the tile is 0 or less, or above
			// 50. Tiles 1 to 50 and any nonzero floor hold the player in place for this tick.
			if (floor == 0 && (tile <= 0 || tile > 50)) {
				game.stepPlayer(game.facing);
			}
			// Clears the half-step offsets and both deltas before reading input again, so a
			// released key leaves the player aligned on the tile with no pending direction.
			if (game.flag % 2 == 0) {
				game.dirX = 0;
				game.dirY = 0;
				game.colDelta = 0;
				game.rowDelta = 0;

				// facing 0 maps to row +1, 1 to row -1, 2 to column -1 and 3 to column +1. The
				// same mapping is rebuilt after a side-step and used for monsters in
				// updateDirectionDelta.
				if (game.keyHeld) {
					game.facing = game.direction;
					if (game.facing == 0)
						game.rowDelta = 1;
					else if (game.facing == 1)
						game.rowDelta = -1;
					else if (game.facing == 2)
						game.colDelta = -1;
					else if (game.facing == 3)
						game.colDelta = 1;

					byte nextFloor = game.floorMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX
							+ game.colDelta];
					byte nextTile = game.tileMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX
							+ game.colDelta];

					// The square ahead counts as open when it is an entrance tile (71 to 80 or 91
					// to 118), a walkable tile from 81 to 90, or has floor value 0. In that case
					// the empty branch keeps the deltas just chosen.
					if (((nextTile >= 71) && (nextTile < 81))
							|| ((nextTile >= 91) && (nextTile < 119))
							|| ((game.isWalkable(nextTile)) && (nextTile >= 81) && (nextTile < 91))
							|| nextFloor == 0) {
					} else {
						// blocked ahead: try to side-step around the obstacle
						if ((game.facing == 0) || (game.facing == 1)) {
							// The side-step needs both the diagonal tile and the tile straight to
							// the side to pass. Left is tried before right, and down before up. If
							// neither passes, facing keeps the blocked direction.
							if (game.canStep(game.colDelta - 1, game.rowDelta)
									&& game.canStep(-1, 0))
								game.facing = 2;
							else if (game.canStep(game.colDelta + 1, game.rowDelta)
									&& game.canStep(1, 0))
								game.facing = 3;
						} else if ((game.facing == 2) || (game.facing == 3)) {
							if (game.canStep(game.colDelta, game.rowDelta + 1)
									&& game.canStep(0, 1))
								game.facing = 0;
							else if (game.canStep(game.colDelta, game.rowDelta - 1)
									&& game.canStep(0, -1))
								game.facing = 1;
						}
						// The deltas are rebuilt from facing, whether or not the side-step
						// changed it, so the next tick reads the square in the final direction.
						game.colDelta = 0;
						game.rowDelta = 0;
						if (game.facing == 0)
							game.rowDelta = 1;
						else if (game.facing == 1)
							game.rowDelta = -1;
						else if (game.facing == 2)
							game.colDelta = -1;
						else if (game.facing == 3)
							game.colDelta = 1;
					}
				} else {
					// With no key held the walk ends on this even tick, but the entrance checks
					// below still run against the tile read at the start of the tick.
					game.walking = false;
				}
				// shop and inn entrances
				boolean enterDoor = (tile >= 101) & (tile < 119);
				if (enterDoor) {
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.animFrame = 0;
					// updateTransition, when it finishes, copies actionCode into nextState and
					// clears it, so 5 is the screen reached after this scene change.
					game.actionCode = 5;
					game.nextState = 1;
					game.needsRedraw = true;

					// Picks the banner text from the tile: 115 and 101 give the same text. Any
					// other tile in the range sets "1", which the banner drawing further down
					// replaces with fieldLabel(mapId).
					if (tile == 115) {
						game.bannerName = "\u65C5\u5E97";
					} else if (tile == 101) {
						game.bannerName = "\u65C5\u5E97";
					} else if (tile == 102) {
						game.bannerName = "\u6B66\u5668\u5E97";
					} else if (tile == 103) {
						game.bannerName = "\u94C1\u5320\u94FA";
					} else if (tile == 104) {
						game.bannerName = "\u9053\u5177\u5E97";
					} else if (tile == 105) {
						game.bannerName = "\u65C5\u5E972\u697C";
					} else {
						game.bannerName = "1";
					}
					// animStage 1 starts the banner that the drawing section below shows and
					// advances.
					game.animStage = 1;
					// Returning right after the scene change skips the monster checks and the
					// field drawing for this tick.
					game.maps.changeScene(100, tile);
					return;
				}
				// && binds tighter than ||, and & tighter still, so this reads as tiles 91 to 100
				// or tiles 71 to 80.
				boolean enterPortal = (tile >= 91) & (tile < 101)
						|| (tile >= 71) & (tile < 81);
				if (enterPortal) {
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.animFrame = 0;
					game.actionCode = 5;
					game.nextState = 1;
					game.needsRedraw = true;

					// Only tiles 71-80 start the name banner. Tiles 91-100 change scene with
					// bannerName and animStage left as they were.
					if (tile >= 71 && tile < 81) {
						game.bannerName = "1";
						game.animStage = 1;
					}
					game.maps.changeScene(200, tile);
					return;
				}
				if ((game.isWalkable(tile)) && (tile >= 81) && (tile < 91)) {
					// On map 1, tile 83 is held shut by the story before chapter 2 and storyStep
					// 5. The walk is stopped, facing reset to 0, one of two texts is loaded by
					// storyStep, and nextState 8 follows instead of a scene change.
					if ((GameData.mapId == 1) && (tile == 83)) {
						if ((GameData.chapter < 2) && (GameData.storyStep < 5)) {
							game.facing = 0;
							game.dirX = 0;
							game.dirY = 0;
							game.colDelta = 0;
							game.rowDelta = 0;
							if (GameData.storyStep < 2) {
								game.dialogText = game.random.getText("talk_2_0");
							} else {
								game.dialogText = game.random.getText("talk_2_1");
							}
							// the page count is stored in the two characters before the last '$'
							game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
							game.animFrame = 0;
							game.actionCode = 5;
							game.nextState = 8;
							return;
						}
					}
					game.animFrame = 0;
					game.keyConsumed = false;
					game.needsRedraw = false;
					// area keeps the map being left. updateCorridor's edge exits set the same
					// group of fields in the same way.
					game.area = GameData.mapId;
					// 99 holds updateTransition on its last frame, because it only finishes when
					// sceneHold is not 99. Something else has to change sceneHold before the scene
					// change completes.
					game.sceneHold = 99;
					game.actionCode = 5;
					game.nextState = 9;
					game.needsRedraw = true;
					game.bannerName = "1";
					game.animStage = 1;
					game.maps.changeScene(300, tile);
					return;
				}
				// A threat on an even tick stops the tick early: music is switched on, the field
				// is drawn, and the monster checks and status bar are skipped.
				if (game.isThreatened()) {
					game.musicOn = true;
					game.keyConsumed = false;
					game.animFrame = 0;
					game.needsRedraw = true;
					game.renderer.renderField();
					return;
				}
			}
		}

		if (game.monsterPresent) {
			// Each remaining pendingBattles count forces one more entry to state 2 before any
			// adjacency check runs.
			if (game.pendingBattles > 0) {
				game.pendingBattles--;
				game.animFrame = 0;
				game.keyConsumed = false;
				game.nextState = 2;
				return;
			}
			// clipOn turns off monster contact checks completely, and moveEntity then always
			// chooses chasePlayer.
			if (!game.clipOn) {
				// Only the first monster found starts a fight, and monsterMet records its index. A
				// monster with a nonzero calmTimer or frozen value never triggers one.
				for (int i = 0; i < game.monsters.count; i++) {
					if (game.monsters.calmTimer[i] == 0 && game.monsters.frozen[i] == 0
							&& isAdjacentToPlayer(i)) {
						game.monsterMet = i;
						game.animFrame = 0;
						game.keyConsumed = false;
						game.nextState = 2;
						return;
					}
				}
			}
		}

		// Monsters neither animate nor move while showStatus is true, though the contact check
		// above has already run.
		if (game.monsterPresent && !game.showStatus) {
			// monsterFrame alternates 0 and 1 on every tick that reaches here.
			game.monsterFrame++;
			if (game.monsterFrame > 1)
				game.monsterFrame = 0;
			for (int i = 0; i < game.monsters.count; i++) {
				// A nonzero frozen value freezes the monster: that tick only counts it down, and
				// calmTimer neither counts nor moves.
				if (game.monsters.frozen[i] != 0) {
					game.monsters.frozen[i]--;
				} else {
					if (game.monsters.calmTimer[i] != 0)
						game.monsters.calmTimer[i]--;
					// With clipOn set, near keeps its old value, which has no effect because
					// moveEntity chases in that case anyway.
					if (!game.clipOn) {
						if (isNearPlayer(i) == 1) {
							game.monsters.near[i] = 1;
						} else {
							game.monsters.near[i] = 0;
						}
					}
					// Only monsters whose rounded tile is inside the view move. Off-screen
					// monsters still count down frozen and calmTimer.
					if (isOnScreen(game.monsters.positions[i]))
						moveEntity(i);
				}
			}
		}

		// cycleLength runs 0, 1, 2. The blinking icon below shows only on its 0 ticks, once every
		// third tick, and updatePrologue's effect kind 3 also reads it.
		game.cycleLength++;
		if (game.cycleLength > 2)
			game.cycleLength = 0;
		game.renderer.renderField();

		// The banner is drawn while animStage is 1 to 10 and advanced once per tick. Stage 10
		// moves to 11, which is reset to 0 in the same call, so a banner started at 1 shows for
		// ten ticks.
		if (game.animStage > 0) {
			game.graphics.setColor(0x2159);
			// The box is 130 pixels wide, starting 65 left of centerX. The loop lays seven
			// 18-pixel pieces along its top and bottom edges, starting 63 left of centerX.
			game.graphics.fillRect(game.renderer.centerX - 47 - 18, 15, 130, 22);
			for (int i = 0; i < 7; i++) {
				game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 + i * 18 - 18, 16, 0x12, 1, 4, 0x14);
				game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 + i * 18 - 18, 16 + 19, 0x12, 1, 4, 0x14);
			}
			// The side pieces sit 64 left of centerX and 62 right of it, first at the top row and
			// then 17 pixels lower.
			game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 - 1 - 18, 16, 1, 0x11, 0x22, 0x00);
			game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 - 1 + 45 + 45 + 18, 16, 1, 0x11, 0x22, 0x00);
			game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 - 1 - 18, 16 + 17, 1, 3, 0x22, 0x00);
			game.renderer.drawRegion(game.renderer.frameImages[0], game.renderer.centerX - 45 - 1 + 45 + 45 + 18, 16 + 17, 1, 3, 0x22, 0x00);
			game.graphics.setColor(0xdbffff);
			// "1" is a marker meaning the map's own name from fieldLabel(mapId), not literal text.
			if (game.bannerName.equals("1")) {
				game.graphics.drawString(game.fieldLabel(GameData.mapId), game.renderer.centerX, 18, 17);
			} else {
				game.graphics.drawString(game.bannerName, game.renderer.centerX, 18, 17);
			}

			game.animStage++;
			if (game.animStage > 10) {
				game.animStage = 0;
			}
		}

		// The status bar and three icons are drawn on every tick that reaches here, at x 11,
		// centerX - 18 and width - 58, all 15 pixels above the bottom.
		game.graphics.drawImage(game.renderer.statusBar, 1, game.renderer.height - 0x01, 0x24);
		game.renderer.drawRegion(game.renderer.iconSheet, 11, game.renderer.height - 0x0f, 0x23, 0x0b, 0, 0);
		game.renderer.drawRegion(game.renderer.iconSheet, game.renderer.centerX - 0x12, game.renderer.height - 0x0f, 0x23,
				0x0b, 0, 0xB);
		game.renderer.drawRegion(game.renderer.iconSheet, game.renderer.width - 68 + 6 + 4, game.renderer.height - 0x0f,
				0x23, 0x0b, 0, 0x16);
		// Draws a different region over the middle icon, making it blink at the rate set by
		// actionFlag and cycleLength.
		if (game.actionFlag && game.cycleLength == 0) {
			game.renderer.drawRegion(game.renderer.iconSheet, game.renderer.centerX - 0x12, game.renderer.height - 0x0f, 0x23,
					0x0b, 0, 0x21);
		}

		// On map 1 a pending nextState of 5 keeps the field redrawing.
		if (GameData.mapId == 1 && game.nextState == 5)
			game.needsRedraw = true;

		game.keyConsumed = true;
	}

	/**
	 * Scales tile indices by the 16-pixel tile size, for example {3, 4} gives {48, 64}. An array
	 * whose length is not 2 prints a message and returns null.
	 */
	public int[] tileToPixel(int[] tileIndex) {
		if (tileIndex.length != 2) {
			System.out.println("Can not convert the tile index to the real coordination");
			return null;
		}

		int x = tileIndex[0];
		int y = tileIndex[1];

		int[] result = new int[2];
		result[0] = x * 16;
		result[1] = y * 16;

		return result;
	}

	/**
	 * Screen origin is centerX - 16 * boardWidth, shifted by dirX * 8 for a half-step. Example:
	 * centerX 120, boardWidth 7, dirX 1 and viewStartX 10 give an origin of 16, so tile x 12 lands
	 * at 16 + 2 * 16 = 48. A wrong-length array prints and returns null.
	 */
	public int[] tileToScreen(int[] tileIndex) {
		if (tileIndex.length != 2) {
			System.out.println("Can not convert the tile index to the real coordination");
			return null;
		}

		int tileX = tileIndex[0];
		int tileY = tileIndex[1];

		int startMapX = GameData.viewStartX;
		int startMapY = GameData.viewStartY;
		int offsetX = game.dirX;
		int offsetY = game.dirY;

		int sx = (game.renderer.centerX - 16 * game.boardWidth) + offsetX * 8;
		int sy = (game.renderer.centerY - 16 * game.boardHeight) + offsetY * 8;

		int[] screen = new int[2];
		screen[0] = sx + (tileX - startMapX) * 16;
		screen[1] = sy + (tileY - startMapY) * 16;

		return screen;
	}

	/**
	 * Rounds to the nearest tile: a remainder of 8 to 15 rounds up. So 23 gives 1 and 24 gives 2.
	 * Negative values have a negative remainder, so they always take the x / 16 branch, which
	 * truncates toward zero, for example -9 gives 0.
	 */
	public int[] pixelToTile(int[] pixel) {
		if (pixel.length != 2) {
			System.out.println("Can not convert the real data to the tile index");
			return null;
		}

		int x = pixel[0];
		int y = pixel[1];

		int[] result = new int[2];

		if (x % 16 == 0) {
			result[0] = x / 16;
		} else {
			if ((x % 16) < 8) {
				result[0] = x / 16;
			} else {
				result[0] = x / 16 + 1;
			}
		}

		if (y % 16 == 0) {
			result[1] = y / 16;
		} else {
			if ((y % 16) < 8) {
				result[1] = y / 16;
			} else {
				result[1] = y / 16 + 1;
			}
		}

		return result;
	}

	/**
	 * Every branch gives x / 16, so 24 and 31 both give 1, unlike pixelToTile. Returns null while
	 * AccessGuard.isLocked() is true or for a wrong-length array.
	 */
	public int[] pixelToTileTruncated(int[] pixel) {
		if (AccessGuard.isLocked()) {
			return null;
		}
		if (pixel.length != 2) {
			System.out.println("Can not convert the real data to the tile index");
			return null;
		}

		int x = pixel[0];
		int y = pixel[1];

		int[] result = new int[2];

		if (x % 16 == 0) {
			result[0] = x / 16;
		} else {
			if ((x % 16) < 8) {
				result[0] = x / 16;
			} else {
				result[0] = x / 16;
			}
		}

		if (y % 16 == 0) {
			result[1] = y / 16;
		} else {
			if ((y % 16) < 8) {
				result[1] = y / 16;
			} else {
				result[1] = y / 16;
			}
		}

		return result;
	}

	/**
	 * Reverses tileToScreen with the same origin. Continuing that example, screen x 48 gives (48 -
	 * 16) / 16 + 10 = 12. The division truncates toward zero.
	 */
	public int[] screenToWorld(int[] screen) {
		if (screen.length != 2) {
			System.out.println("Can not convert the real data to the tile index");
			return null;
		}

		int sx = screen[0];
		int sy = screen[1];

		int startMapX = GameData.viewStartX;
		int startMapY = GameData.viewStartY;
		int offsetX = game.dirX;
		int offsetY = game.dirY;

		int ox = (game.renderer.centerX - 16 * game.boardWidth) + offsetX * 8;
		int oy = (game.renderer.centerY - 16 * game.boardHeight) + offsetY * 8;

		int[] world = new int[2];
		world[0] = (sx - ox) / 16 + startMapX;
		world[1] = (sy - oy) / 16 + startMapY;

		return world;
	}

	/**
	 * Expects world pixel coordinates, not tile indices: ox + tx - viewStartX * 16. With the
	 * origin 16 from the tileToScreen example, pixel x 192 at viewStartX 10 gives 16 + 192 - 160 =
	 * 48, the same spot tile 12 gets there.
	 */
	public int[] worldToScreen(int[] world) {
		if (world.length != 2) {
			System.out.println("Can not convert the real data to the tile index");
			return null;
		}

		int tx = world[0];
		int ty = world[1];

		int startMapX = GameData.viewStartX;
		int startMapY = GameData.viewStartY;
		int offsetX = game.dirX;
		int offsetY = game.dirY;

		int ox = (game.renderer.centerX - 16 * game.boardWidth) + offsetX * 8;
		int oy = (game.renderer.centerY - 16 * game.boardHeight) + offsetY * 8;

		int sx = ox + tx - startMapX * 16;
		int sy = oy + ty - startMapY * 16;

		int[] screen = new int[2];
		screen[0] = sx;
		screen[1] = sy;

		return screen;
	}

	/**
	 * Checks whether a pixel position lies on a tile inside the visible view.
	 */
	public boolean isOnScreen(int[] realData) {
		// pixelToTile rounds, so a position 8 or more pixels into a tile is tested as the next
		// tile.
		int[] tileData = pixelToTile(realData);
		return isInView(tileData);
	}

	/**
	 * The view is half-open. viewStartX 10 with viewWidth 15 accepts tile x 10 to 24 but not 25. A
	 * wrong-length array prints a message and gives false.
	 */
	public boolean isInView(int[] tileData) {
		boolean result = false;
		if (tileData.length != 2) {
			System.out.println("Can not check view size!");
			return result;
		}
		int tx = tileData[0];
		int ty = tileData[1];
		int startX = GameData.viewStartX;
		int startY = GameData.viewStartY;
		int width = game.viewWidth;
		int height = game.viewHeight;
		if ((startX <= tx) && (tx < (startX + width))) {
			if ((startY <= ty) && (ty < (startY + height))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sets the movement bounds of a monster around its home tile, clamped to
	 * the map.
	 * 
	 * @param monsterID
	 */
	void updateBounds(int monsterID) {
		// The box is home ± monsterRange pixels, clamped to [animSpeed, scope - animSpeed].
		// Example: home tile x 1 gives 16, and monsterRange 32 gives -16..48. With animSpeed 4,
		// minX is clamped to 4. With mapWidth 4, scope 64 caps maxX at 60.
		int monRealX = game.monsters.homeTiles[monsterID][0] * 16;
		int monRealY = game.monsters.homeTiles[monsterID][1] * 16;
		int scopeX = game.mapWidth * 16;
		int scopeY = game.mapHeight * 16;
		// The same monsterRange is used for every monster and both axes, so each box is square
		// before clamping.
		int range = game.monsterRange;

		if (monRealY + range > (scopeY - game.animSpeed)) {
			game.monsters.maxY[monsterID] = scopeY - game.animSpeed;
		} else {
			game.monsters.maxY[monsterID] = monRealY + range;
		}
		// When home - monsterRange falls below animSpeed the minimum is clamped rather than allowed
		// to go negative, so a monster at the map edge never has bounds past it.
		if (monRealY - range < game.animSpeed) {
			game.monsters.minY[monsterID] = game.animSpeed;
		} else {
			game.monsters.minY[monsterID] = monRealY - range;
		}
		if (monRealX + range > (scopeX - game.animSpeed)) {
			game.monsters.maxX[monsterID] = scopeX - game.animSpeed;
		} else {
			game.monsters.maxX[monsterID] = monRealX + range;
		}
		if (monRealX - range < game.animSpeed) {
			game.monsters.minX[monsterID] = game.animSpeed;
		} else {
			game.monsters.minX[monsterID] = monRealX - range;
		}

	}

	public byte isNearPlayer(int monsterID) {
		if (AccessGuard.isLocked()) {
			return 0;
		}
		byte result = 0;

		// The player position in pixels is built from the view's centre tile minus the half-tile
		// step in progress plus the scroll offset, in half tiles. "Near" is an inclusive square of
		// half-width nearRange around the monster. With nearRange 16 and the monster at x 176,
		// player x 160 counts and 159 does not.
		int pX = (GameData.viewStartX + game.boardWidth) * 16 - game.dirX * 8 + GameData.scrollOffsetX * 8;

		int pY = (GameData.viewStartY + game.boardHeight) * 16 - game.dirY * 8 + GameData.scrollOffsetY * 8;
		int mX = game.monsters.positions[monsterID][0];
		int mY = game.monsters.positions[monsterID][1];

		// This result becomes monsters.near in updateMovement. moveEntity sends near monsters
		// with calmTimer 0 to moveForward and all others to chasePlayer.
		if ((pX <= mX + game.nearRange) && (mX - game.nearRange <= pX) && (pY <= mY + game.nearRange)
				&& (mY - game.nearRange <= pY)) {
			result = 1;
		}
		return result;
	}

	/**
	 * Returns the point one animSpeed step ahead along the monster's stepX and stepY. Example:
	 * position (100, 50), stepX 1 and animSpeed 4 give (104, 50). moveForward and chasePlayer test
	 * the tile under this point before stepping.
	 */
	public int[] getPosition(int monsterID) {
		int[] result = new int[2];
		int mXOffset = game.monsters.stepX[monsterID] * game.animSpeed;
		int mYOffset = game.monsters.stepY[monsterID] * game.animSpeed;

		result[0] = game.monsters.positions[monsterID][0] + mXOffset;
		result[1] = game.monsters.positions[monsterID][1] + mYOffset;

		return result;
	}

	/**
	 * Same lookahead as getPosition, but with a dx and dy chosen by the caller instead of the
	 * monster's own step. Returns null while AccessGuard.isLocked() is true.
	 */
	public int[] getOffsetPosition(int dirX, int dirY, int index) {
		if (AccessGuard.isLocked()) {
			return null;
		}
		int[] result = new int[2];
		int mXOffset = dirX * game.animSpeed;
		int mYOffset = dirY * game.animSpeed;

		result[0] = game.monsters.positions[index][0] + mXOffset;
		result[1] = game.monsters.positions[index][1] + mYOffset;

		return result;
	}

	/**
	 * Only a near monster with calmTimer 0 uses moveForward, which steps without bound checks and
	 * re-aims at the player. Every other case uses chasePlayer, which keeps the monster inside the
	 * box from updateBounds and turns at random.
	 */
	void moveEntity(int monsterID) {
		if (game.clipOn) {
			chasePlayer(monsterID);
		} else {
			if (game.monsters.near[monsterID] == 1) {
				if (game.monsters.calmTimer[monsterID] != 0) {
					chasePlayer(monsterID);
				} else {
					moveForward(monsterID);
				}
			} else {
				chasePlayer(monsterID);
			}
		}
	}

	/**
	 * Looks one full tile (16 pixels) ahead in the step direction and rounds. Example: start (100,
	 * 50) with stepY 1 gives (100, 66), which is tile (6, 4).
	 */
	int[] getTargetTile(int[] start, int monsterID) {
		int[] temp = new int[2];
		temp[0] = start[0] + game.monsters.stepX[monsterID] * 16;
		temp[1] = start[1] + game.monsters.stepY[monsterID] * 16;

		int[] real = pixelToTile(temp);

		return real;
	}

	/**
	 * Steps animSpeed pixels along heading when the square at getPosition passes the same floor
	 * and tile test the player uses, then points the monster at the player through facePlayer.
	 */
	void moveForward(int monsterID) {

		// stepX and stepY are refreshed from heading first, so getPosition looks in the current
		// direction.
		updateDirectionDelta(monsterID);

		int[] real = pixelToTile(getPosition(monsterID));
		byte floor = game.floorMap[real[1]][real[0]];
		byte tile = game.tileMap[real[1]][real[0]];

		if (floor == 0 && (tile <= 0 || tile > 50)) {
			switch (game.monsters.heading[monsterID]) {
			case 0:
				game.monsters.positions[monsterID][1] += game.animSpeed;
				break;
			case 1:
				game.monsters.positions[monsterID][1] -= game.animSpeed;
				break;
			case 2:
				game.monsters.positions[monsterID][0] -= game.animSpeed;
				break;
			case 3:
				game.monsters.positions[monsterID][0] += game.animSpeed;
				break;
			default:
				break;
			}
		}

		updateDirectionDelta(monsterID);
		facePlayer(monsterID);
	}

	/**
	 * Same step test as moveForward, but a step is made only while it keeps the position inside
	 * the monster's box. Afterwards it may pick a random heading and turns back at the box edges.
	 */
	void chasePlayer(int monsterID) {

		updateDirectionDelta(monsterID);

		int[] real = pixelToTile(getPosition(monsterID));
		byte floor = game.floorMap[real[1]][real[0]];
		byte tile = game.tileMap[real[1]][real[0]];

		if (floor == 0 && (tile <= 0 || tile > 50)) {
			// only step while staying inside the monster's bounds
			switch (game.monsters.heading[monsterID]) {
			case 0:
				// Example: maxY 100 and animSpeed 4 let y 95 step to 99, but y 96 stays, so the
				// monster never passes maxY while stepping down.
				if (game.monsters.positions[monsterID][1] < game.monsters.maxY[monsterID]
						- game.animSpeed) {
					game.monsters.positions[monsterID][1] += game.animSpeed;
				}
				break;
			case 1:
				if (game.monsters.positions[monsterID][1] > game.monsters.minY[monsterID]
						+ game.animSpeed) {
					game.monsters.positions[monsterID][1] -= game.animSpeed;
				}
				break;
			case 2:
				if (game.monsters.positions[monsterID][0] > game.monsters.minX[monsterID]
						+ game.animSpeed) {
					game.monsters.positions[monsterID][0] -= game.animSpeed;
				}
				break;
			case 3:
				if (game.monsters.positions[monsterID][0] < game.monsters.maxX[monsterID]
						- game.animSpeed) {
					game.monsters.positions[monsterID][0] += game.animSpeed;
				}
				break;
			default:
				break;
			}
		}

		updateDirectionDelta(monsterID);
		// randomizeDirection runs before turnAtBounds, so a random heading that points past a
		// bound is overridden on the same tick.
		randomizeDirection(monsterID);
		turnAtBounds(monsterID);
	}

	void updateDirectionDelta(int monsterID) {
		// Clears both axes first, so a heading outside 0..3 leaves the monster with no step.
		game.monsters.stepY[monsterID] = game.monsters.stepX[monsterID] = 0;
		if (game.monsters.heading[monsterID] == 0) {
			game.monsters.stepY[monsterID] = 1;
		} else if (game.monsters.heading[monsterID] == 1) {
			game.monsters.stepY[monsterID] = -1;
		} else if (game.monsters.heading[monsterID] == 2) {
			game.monsters.stepX[monsterID] = -1;
		} else if (game.monsters.heading[monsterID] == 3) {
			game.monsters.stepX[monsterID] = 1;
		}
	}

	/**
	 * The heading changes only when nextInt(10) returns 1. The new heading comes from nextInt(4)
	 * cast to byte, and the step is refreshed at once.
	 */
	void randomizeDirection(int monsterID) {
		int temp = game.random.nextInt(10);
		// Change direction randomly
		if (temp == 1) {
			game.monsters.heading[monsterID] = (byte) game.random.nextInt(4);
			updateDirectionDelta(monsterID);
		}
	}

	/**
	 * Horizontal comes first: while the monster's rounded column differs from the player's it
	 * heads right or left. Only in the same column does it head down or up, and on the player's
	 * own tile the heading is kept. Then a blocked square ahead triggers the same side-step order
	 * as the player's: left then right, or down then up.
	 */
	void facePlayer(int monsterID) {
		int[] spriteTilePos = pixelToTile(game.monsters.positions[monsterID]);
		// Facing to the player
		if (GameData.playerTileX == spriteTilePos[0]) {
			game.monsters.alignedX[monsterID] = 1;
		} else {
			game.monsters.alignedX[monsterID] = 0;
		}

		if (GameData.playerTileY == spriteTilePos[1]) {
			game.monsters.alignedY[monsterID] = 1;
		} else {
			game.monsters.alignedY[monsterID] = 0;
		}

		if (game.monsters.alignedX[monsterID] == 0) { // Check horizontal
			if (spriteTilePos[0] < GameData.playerTileX) {
				game.monsters.heading[monsterID] = 3;
			} else {
				game.monsters.heading[monsterID] = 2;
			}
		} else {
			if (game.monsters.alignedY[monsterID] == 0) {
				if (spriteTilePos[1] < GameData.playerTileY) {
					game.monsters.heading[monsterID] = 0;
				} else {
					game.monsters.heading[monsterID] = 1;
				}
			}
		}

		updateDirectionDelta(monsterID);

		// getTargetTile looks a full tile ahead of the current position, not the single animSpeed
		// step getPosition uses.
		int[] nextTarget = getTargetTile(game.monsters.positions[monsterID], monsterID);
		byte floor = game.floorMap[nextTarget[1]][nextTarget[0]];
		byte tile = game.tileMap[nextTarget[1]][nextTarget[0]];

		if (((tile >= 71) && (tile < 81))
				|| ((tile >= 91) && (tile < 119))
				|| ((game.isWalkable(tile)) && (tile >= 81) && (tile < 91))
				|| floor == 0) {
		} else {

			// Each side-step needs both the diagonal square and the square straight to the side to
			// pass canMove. If neither side passes, the heading stays pointed at the blocked
			// square.
			if ((game.monsters.heading[monsterID] == 0) || (game.monsters.heading[monsterID] == 1)) {
				if (canMove(game.monsters.stepX[monsterID] - 1, game.monsters.stepY[monsterID],
						monsterID) && canMove(-1, 0, monsterID)) {
					game.monsters.heading[monsterID] = 2;
				} else if (canMove(game.monsters.stepX[monsterID] + 1,
						game.monsters.stepY[monsterID], monsterID) && canMove(1, 0, monsterID)) {
					game.monsters.heading[monsterID] = 3;
				}
			} else if ((game.monsters.heading[monsterID] == 2)
					|| (game.monsters.heading[monsterID] == 3)) {
				if (canMove(game.monsters.stepX[monsterID], game.monsters.stepY[monsterID] + 1,
						monsterID) && canMove(0, 1, monsterID)) {
					game.monsters.heading[monsterID] = 0;
				} else if (canMove(game.monsters.stepX[monsterID], game.monsters.stepY[monsterID] - 1,
						monsterID) && canMove(0, -1, monsterID)) {
					game.monsters.heading[monsterID] = 1;
				}
			}

			updateDirectionDelta(monsterID);
		}
	}

	/**
	 * The bound checks run in the order max Y, min Y, max X, min X, and a later match overwrites
	 * an earlier one. Example: pY at or past maxY and pX at or below minX together give heading 3.
	 */
	void turnAtBounds(int monsterID) {

		int[] pTemp = getPosition(monsterID);
		int pX = pTemp[0];
		int pY = pTemp[1];
		// Turn back when a bound is reached
		if (pY >= game.monsters.maxY[monsterID]) {
			game.monsters.heading[monsterID] = 1;
		}
		if (pY <= game.monsters.minY[monsterID]) {
			game.monsters.heading[monsterID] = 0;
		}
		if (pX >= game.monsters.maxX[monsterID]) {
			game.monsters.heading[monsterID] = 2;
		}
		if (pX <= game.monsters.minX[monsterID]) {
			game.monsters.heading[monsterID] = 3;
		}

		updateDirectionDelta(monsterID);

		int[] nextTarget = getTargetTile(game.monsters.positions[monsterID], monsterID);
		byte floor = game.floorMap[nextTarget[1]][nextTarget[0]];
		byte tile = game.tileMap[nextTarget[1]][nextTarget[0]];

		// Same open-square test as facePlayer, but side-steps here use canMoveChase, which also
		// needs the shifted position to stay inside the box.
		if (((tile >= 71) && (tile < 81))
				|| ((tile >= 91) && (tile < 119))
				|| ((game.isWalkable(tile)) && (tile >= 81) && (tile < 91))
				|| floor == 0) {
		} else {

			if ((game.monsters.heading[monsterID] == 0) || (game.monsters.heading[monsterID] == 1)) {
				if (canMoveChase(game.monsters.stepX[monsterID] - 1, game.monsters.stepY[monsterID],
						monsterID) && canMoveChase(-1, 0, monsterID)) {
					game.monsters.heading[monsterID] = 2;
				} else if (canMoveChase(game.monsters.stepX[monsterID] + 1,
						game.monsters.stepY[monsterID], monsterID) && canMoveChase(1, 0, monsterID)) {
					game.monsters.heading[monsterID] = 3;
				}
			} else if ((game.monsters.heading[monsterID] == 2)
					|| (game.monsters.heading[monsterID] == 3)) {
				if (canMoveChase(game.monsters.stepX[monsterID], game.monsters.stepY[monsterID] + 1,
						monsterID) && canMoveChase(0, 1, monsterID)) {
					game.monsters.heading[monsterID] = 0;
				} else if (canMoveChase(game.monsters.stepX[monsterID],
						game.monsters.stepY[monsterID] - 1, monsterID) && canMoveChase(0, -1, monsterID)) {
					game.monsters.heading[monsterID] = 1;
				}
			}
			updateDirectionDelta(monsterID);
		}
	}

	boolean canMoveChase(int dx, int dy, int monsterID) {

		int[] nextTarget = getTargetTile(getOffsetPosition(dx, dy, monsterID),
				monsterID);
		byte floor = game.floorMap[nextTarget[1]][nextTarget[0]];
		byte tile = game.tileMap[nextTarget[1]][nextTarget[0]];
		// The vertical coordinate is shifted by dy steps and the horizontal by dx. Passing
		// needs a passable target plus either shifted coordinate strictly inside its bounds.
		int offsetY = dy * game.animSpeed;
		int offsetX = dx * game.animSpeed;

		if (((tile >= 71) && (tile < 81))
				|| ((tile >= 91) && (tile < 119))
				|| ((game.isWalkable(tile)) && (tile >= 81) && (tile < 91))
				|| floor == 0) {
			// Example: minY 20, maxY 100, y 60, dy 1 and animSpeed 4 give 64, which is inside, so
			// true is returned without testing x at all.
			if (((game.monsters.positions[monsterID][1] + offsetY) < game.monsters.maxY[monsterID])
					&& ((game.monsters.positions[monsterID][1] + offsetY) > game.monsters.minY[monsterID])) {
				return true;
			}
			if (((game.monsters.positions[monsterID][0] + offsetX) < game.monsters.maxX[monsterID])
					&& ((game.monsters.positions[monsterID][0] + offsetX) > game.monsters.minX[monsterID])) {
				return true;
			}

			return false;

		}

		return false;
	}

	boolean canMove(int dx, int dy, int monsterID) {
		// The tested square is the position moved by dx and dy times animSpeed, plus one full tile
		// along the monster's own stepX and stepY added by getTargetTile. There is no bounds
		// check.
		int[] nextTarget = getTargetTile(
				getOffsetPosition(dx, dy, monsterID), monsterID);
		byte floor = game.floorMap[nextTarget[1]][nextTarget[0]];
		byte tile = game.tileMap[nextTarget[1]][nextTarget[0]];

		if (((tile >= 71) && (tile < 81))
				|| ((tile >= 91) && (tile < 119))
				|| ((game.isWalkable(tile)) && (tile >= 81) && (tile < 91))
				|| floor == 0) {
			return true;
		}
		return false;

	}

	/**
	 * True when the player's tile is in the 3 by 3 square around the monster's rounded tile,
	 * including diagonals and the tile itself. Monster (5, 5) with player (6, 4) is true, and with
	 * player (7, 5) it is false.
	 */
	public boolean isAdjacentToPlayer(int monsterID) {
		boolean result = false;
		int[] mpos = pixelToTile(game.monsters.positions[monsterID]);
		int x = GameData.playerTileX;
		int y = GameData.playerTileY;
		int monx = mpos[0];
		int mony = mpos[1];

		int rangMinX = monx - 1;
		int rangMaxX = monx + 1;
		int rangMinY = mony - 1;
		int rangMaxY = mony + 1;

		if ((rangMinX <= x && x <= rangMaxX)
				&& (rangMinY <= y && y <= rangMaxY)) {
			result = true;
		}
		return result;
	}

	/**
	 * Walks the player each tick along facing with no input test, then checks story and edge
	 * exits. On map 32 the left edge (column 1) goes to scene entry 81 and the right edge (column
	 * 38) to 82, and map 33 swaps them. keyConsumed is not set here.
	 */
	void updateCorridor() {
		game.renderer.renderScrolling();

		game.flag++;
		if (game.flag == 4)
			game.flag = 0;

		game.stepPlayer(game.facing);
		// Only the half-step offsets are cleared on even ticks. rowDelta and colDelta keep their
		// values, and they pick the tile tested for 37 or 38 below.
		if (game.flag % 2 == 0) {
			game.dirX = 0;
			game.dirY = 0;
		}

		// In chapter 3 step 3 only the column-27 trigger is checked. It loads that step's scenario
		// text and sets nextState 7, and the edges and the 37/38 tiles are ignored.
		if (GameData.chapter == 3 && GameData.storyStep == 3) {
			if (GameData.playerTileX == 27) {
				game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				game.animFrame = 0;
				game.nextState = 7;
			}
		} else {
			// From chapter 3 step 8 onward, a tile of 37 or 38 in the delta direction hands off to
			// state 2, the same nextState a monster contact sets in updateMovement.
			if (GameData.chapter > 3 || (GameData.chapter == 3 && GameData.storyStep > 7)) {
				if (game.tileMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX + game.colDelta] == 37 || game.tileMap[GameData.playerTileY + game.rowDelta][GameData.playerTileX + game.colDelta] == 38) {
					game.animFrame = 0;
					game.keyConsumed = false;
					game.nextState = 2;
				}
			}

			if (GameData.playerTileX == 1) {
				if (GameData.mapId == 32) {
					game.animFrame = 0;
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.area = GameData.mapId;
					// sceneHold 99 holds updateTransition on its last frame, as on the area exits
					// in updateMovement.
					game.sceneHold = 99;
					game.actionCode = 5;
					game.nextState = 9;
					game.needsRedraw = true;
					game.maps.changeScene(300, 81);
				} else if (GameData.mapId == 33) {
					game.animFrame = 0;
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.area = GameData.mapId;
					game.sceneHold = 99;
					game.actionCode = 5;
					game.nextState = 9;
					game.needsRedraw = true;
					game.maps.changeScene(300, 82);
				}
			} else if (GameData.playerTileX == 38) {
				game.animFrame = 0;
				if (GameData.mapId == 32) {
					game.animFrame = 0;
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.area = GameData.mapId;
					game.sceneHold = 99;
					game.actionCode = 5;
					game.nextState = 9;
					game.needsRedraw = true;
					game.maps.changeScene(300, 82);
				} else if (GameData.mapId == 33) {
					game.animFrame = 0;
					game.keyConsumed = false;
					game.needsRedraw = false;
					game.area = GameData.mapId;
					game.sceneHold = 99;
					game.actionCode = 5;
					game.nextState = 9;
					game.needsRedraw = true;
					game.maps.changeScene(300, 81);
				}
			}
		}
	}

	/**
	 * Runs the story walks. It frees battle images, loads the face images once, draws the scene,
	 * then moves the player for the current chapter and storyStep. Steps with no script clear
	 * needsRedraw unless monsters are present.
	 */
	void updateScenario() {
		// Slots 1 to 4 are nulled together and only slot 1 is tested, so the clearing runs once
		// per set of battle images.
		if (game.renderer.battleImages[1] != null) {
			game.renderer.battleImages[1] = null;
			game.renderer.battleImages[2] = null;
			game.renderer.battleImages[3] = null;
			game.renderer.battleImages[4] = null;
		}
		// faces[0] being null stands for all six. Every slot is filled in the same pass, with
		// faces[4] and faces[5] taking face_6 and face_7.
		if (game.renderer.faces[0] == null) {
			game.renderer.faces[0] = game.maps
					.loadImage("/image/common/face_1");
			game.renderer.faces[1] = game.maps
					.loadImage("/image/common/face_2");
			game.renderer.faces[2] = game.maps
					.loadImage("/image/common/face_3");
			game.renderer.faces[3] = game.maps
					.loadImage("/image/common/face_4");
			game.renderer.faces[4] = game.maps
					.loadImage("/image/common/face_6");
			game.renderer.faces[5] = game.maps
					.loadImage("/image/common/face_7");
		}
		game.renderer.renderScenario();
		// Text keys are built after storyStep is incremented, so reaching chapter 0's last
		// waypoint at step 1 loads "scenario_0_2". Each script counts flag and clears the
		// half-steps the same way updateMovement does.
		switch (GameData.chapter) {
		case 0:
			if (GameData.storyStep == 1) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				// These scripted walks set facing at each waypoint tile. Reaching the last tile
				// advances storyStep and loads the text for the new step.
				if (GameData.playerTileX == 11 && GameData.playerTileY == 22) {
					game.facing = 1;
				} else if (GameData.playerTileX == 11 && GameData.playerTileY == 20) {
					game.facing = 2;
				} else if (GameData.playerTileX == 8 && GameData.playerTileY == 20) {
					game.facing = 1;
				} else if (GameData.playerTileX == 8 && GameData.playerTileY == 19) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}
			break;
		case 1:
			if (GameData.storyStep == 1) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX < 24 && GameData.playerTileY == 15) {
					game.facing = 3;
				} else if (GameData.playerTileX == 24 && GameData.playerTileY == 15) {
					game.facing = 1;
				} else if (GameData.playerTileX == 24 && GameData.playerTileY == 10) {
					GameData.storyStep++;
					// The tile at row 10, column 26 is set to 0, so it passes the tile test in
					// later stepping checks.
					game.tileMap[10][26] = 0x0;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 6) {
				// Step 6 scrolls left without stepPlayer. scrollOffsetX counts half tiles: in the
				// offset branch it falls by 2 per tile while playerTileX falls by 1. At the view's
				// left edge, viewStartX moves instead, with dirX giving the half-step. The offset
				// stops at -(boardWidth - 1) * 2, for example -12 for boardWidth 7.
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				if (game.flag % 2 == 0) {
					if (GameData.scrollOffsetX == 0 && GameData.viewStartX > 0) {
						GameData.viewStartX--;
						GameData.playerTileX--;
					} else if (GameData.scrollOffsetX > 0 - ((game.boardWidth - 1) * 2)) {
						GameData.scrollOffsetX--;
						GameData.playerTileX--;
					}
				} else {
					if (GameData.scrollOffsetX == 0 && GameData.viewStartX > 0) {
						game.dirX = 1;
					} else if (GameData.scrollOffsetX > 0 - ((game.boardWidth - 1) * 2)) {
						GameData.scrollOffsetX--;
					}
				}
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 7 && GameData.playerTileY == 7) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 8) {
				// Step 8 is the same scroll moving up on the vertical axis. Its limit is
				// -(boardHeight - 1) * 2, and it ends at tile (7, 6), where it clears the tile at
				// row 4, column 7.
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				if (game.flag % 2 == 0) {
					if (GameData.scrollOffsetY == 0 && GameData.viewStartY > 0) {
						GameData.viewStartY--;
						GameData.playerTileY--;
					} else if (GameData.scrollOffsetY > 0 - ((game.boardHeight - 1) * 2)) {
						GameData.scrollOffsetY--;
						GameData.playerTileY--;
					}
				} else {
					if (GameData.scrollOffsetY == 0 && GameData.viewStartY > 0) {
						game.dirY = 1;
					} else if (GameData.scrollOffsetY > 0 - ((game.boardHeight - 1) * 2)) {
						GameData.scrollOffsetY--;
					}
				}

				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 7 && GameData.playerTileY == 6) {
					GameData.storyStep++;
					game.tileMap[4][7] = 0x0;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 12) {
				// Step 12 is a timed pause. animFrame counts from 0, and its seventh increment
				// passes 6 and advances the step.
				game.animFrame++;
				if (game.animFrame > 6) {
					game.animFrame = 0;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}
			break;
		case 2:

			if (GameData.storyStep == 13) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 6 && GameData.playerTileY == 15) {
					game.facing = 3;
				} else if (GameData.playerTileX == 10 && GameData.playerTileY == 15) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 16) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 11 && GameData.playerTileY == 36) {
					game.facing = 1;
				} else if (GameData.playerTileX == 11 && GameData.playerTileY == 32) {
					GameData.storyStep++;
					game.tileMap[31][11] = 0x0;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 18) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 14 && GameData.playerTileY == 24) {
					game.facing = 1;
				} else if (GameData.playerTileX == 14 && GameData.playerTileY == 10) {
					GameData.storyStep++;
					game.tileMap[31][11] = 0x0;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}

			break;
		case 3:
			if (GameData.storyStep == 8) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 24 && GameData.playerTileY == 46) {
					game.facing = 1;
				} else if (GameData.playerTileX == 24 && GameData.playerTileY == 45) {
					game.facing = 1;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 10) {
				// A nine-tick pause: the step advances when animFrame passes 8.
				game.animFrame++;
				if (game.animFrame > 8) {
					game.animFrame = 0;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 13) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 9 && GameData.playerTileY == 20) {
					game.facing = 1;
				} else if (GameData.playerTileX == 9 && GameData.playerTileY == 18) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}

			break;
		case 4:
			if (GameData.storyStep == 1) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				// At column 32 the player turns toward row 44, up when below it and down when
				// above it, and at row 44 turns left. The step ends at column 30, row 44.
				if (GameData.playerTileX == 32) {
					if (GameData.playerTileY > 44) {
						game.facing = 1;
					} else if (GameData.playerTileY < 44) {
						game.facing = 0;
					} else {
						game.facing = 2;
					}
				} else if (GameData.playerTileX == 30 && GameData.playerTileY == 44) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 4) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				// Only the row is tested, so reaching row 8 in any column ends this step.
				if (GameData.playerTileY == 8) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 8) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 32 && GameData.playerTileY == 17) {
					game.facing = 1;
				} else if (GameData.playerTileX == 32 && GameData.playerTileY == 11) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}

			break;
		case 5:
			if (GameData.storyStep == 1) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 23 && GameData.playerTileY == 16) {
					game.facing = 1;
				} else if (GameData.playerTileX == 23 && GameData.playerTileY == 7) {
					// Both tiles are cleared to 0 before storyStep advances, so they pass the tile
					// test from the next tick.
					game.tileMap[5][24] = 0x0;
					game.tileMap[7][24] = 0x0;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}

			break;
		case 6:
			if (GameData.storyStep == 4) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				// A single waypoint: reaching (24, 29) sets facing 1 and advances the step in the
				// same tick.
				if (GameData.playerTileX == 24 && GameData.playerTileY == 29) {
					game.facing = 1;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 7) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
				}
				if (GameData.playerTileX == 8 && GameData.playerTileY == 29) {
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else if (GameData.storyStep == 10) {
				game.animFrame++;
				if (game.animFrame > 8) {
					game.animFrame = 0;
					GameData.storyStep++;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			} else {
				game.needsRedraw = false;
			}

			break;
		case 7:
			// Chapter 7 steps 0 to 3 walk with stepPlayer. animFrame grows by one on each even
			// tick that finds the player on row 34, 28, 22, 16 or 10. Once it reaches
			// explainLength the map is reset and the player is moved to map 12, 9 or 0 for the
			// next step. Step 4 saves and starts level 5 with 27.
			if (GameData.storyStep >= 0 && GameData.storyStep < 4) {
				game.flag++;
				if (game.flag == 4)
					game.flag = 0;
				game.stepPlayer(game.facing);
				if (game.flag % 2 == 0) {
					game.dirX = 0;
					game.dirY = 0;
					if (GameData.playerTileY == 34 || GameData.playerTileY == 28 || GameData.playerTileY == 22 || GameData.playerTileY == 16 || GameData.playerTileY == 10) {
						game.animFrame++;
					}
				}
				if (game.animFrame >= game.explainLength) {
					GameData.storyStep++;
					game.animFrame = 0;
					game.maps.resetMap();
					game.resetWindows();
					game.putPlayer(2, 0x10, 40);
					if (GameData.storyStep == 1) {
						GameData.mapId = 12;
					} else if (GameData.storyStep == 2) {
						GameData.mapId = 9;
					} else if (GameData.storyStep == 3) {
						GameData.mapId = 0;
					} else {
						game.animFrame = 0;
						game.dialogText = null;
						// saveGame runs before startLevel, and the return skips enterMap and the
						// text load that the other steps do.
						game.random.saveGame();
						game.startLevel(5, 27);
						return;
					}
					game.maps.enterMap(0x2, 0x0);
					game.facing = 1;
					game.animFrame = 0;
					game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
					game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				}
			}

			break;
		default:
			break;
		}

		// With monsters on the map the scenario keeps redrawing, even on steps that cleared
		// needsRedraw above.
		if (game.monsterPresent) {
			game.needsRedraw = true;
		}
		game.keyConsumed = true;
	}

	/**
	 * Phase 4 waits, then asks smeltResult for the outcome. Phase 7 stops redrawing after its
	 * short wait, and any other phase stops at once.
	 */
	void updateSmelting() {
		game.renderer.renderSmelting();
		if (game.phase == 4) {
			game.animFrame++;
			// From animFrame 0 the sixth call reaches 6 and resolves. With autoSave 1, the game,
			// inventory, progress and characters are all saved with the argument 2 before the
			// sound plays.
			if (game.animFrame > 5) {
				game.phase = game.smeltResult();
				if (game.autoSave == 1) {
					game.random.saveGame();
					game.random.saveInventory((short) 2);
					game.random.saveProgress((short) 2);
					game.random.saveCharacters((short) 2);
				}
				// Only a result of 6 plays the success sound; every other result plays the failure
				// sound.
				if (game.phase == 6) {
					game.playSound("/sound/smeltely_ok.mid", false, 0);
				} else {
					game.playSound("/sound/smeltely_fail.mid", false, 0);
				}
				game.animFrame = 0;
			}
		} else if (game.phase == 7) {
			game.animFrame++;
			if (game.animFrame > 4) {
				game.needsRedraw = false;
			}
		} else {
			game.needsRedraw = false;
		}
		game.keyConsumed = true;
	}

	/**
	 * With cursor 1 it waits eight ticks, uses up one item of id 2 and sends the party to the
	 * place chosen by eventFlags[28]. Any other cursor stops the redraw.
	 */
	void updateReturnScroll() {
		game.renderer.renderReturnScroll();
		if (game.cursor == 1) {
			game.animFrame++;
			if (game.animFrame > 7) {
				// findItemSlot returns 99 when no slot holds the item, and then the inventory is
				// left unchanged but the trip still happens.
				int slot = game.findItemSlot(2);
				if (slot != 99) {
					GameData.inventory[slot][1]--;
					// A count of 0 or less turns the slot into id 111.
					if (GameData.inventory[slot][1] <= 0) {
						GameData.inventory[slot][0] = 111;
					}
				}
				game.phase = 0;
				game.cursor = 0;
				game.battleTarget = 0;
				game.battleStep = 0;
				game.flag = 0;
				game.direction = 0;
				game.facing = 0;
				game.animFrame = 0;
				game.actionCode = 5;
				// eventFlags[28] 0 places the player on map 1 at entry 81, 9 on map 10 at 82, 12
				// on map 32 at 81, and 15 on map 14 at 81. Any other value keeps mapId and places
				// no one, but the hand-off still happens.
				if (GameData.eventFlags[28] == 0) {
					GameData.mapId = 1;
					game.placePlayer(2, (byte) 81);
				} else if (GameData.eventFlags[28] == 9) {
					GameData.mapId = 10;
					game.placePlayer(2, (byte) 82);
				} else if (GameData.eventFlags[28] == 12) {
					GameData.mapId = 32;
					game.placePlayer(2, (byte) 81);
				} else if (GameData.eventFlags[28] == 15) {
					GameData.mapId = 14;
					game.placePlayer(2, (byte) 81);
				}
				game.animFrame = 0;
				// actionCode was set to 5 above, so nextState becomes 5 and actionCode is then
				// cleared.
				game.nextState = game.actionCode;
				game.actionCode = 0;
			}
		} else {
			game.needsRedraw = false;
		}
		game.keyConsumed = true;
	}

	/**
	 * This method never increments animFrame itself. Once animFrame passes 13 it is pinned at 15,
	 * and the transition finishes only when sceneHold is not 99.
	 */
	void updateTransition() {
		game.renderer.renderTransition();
		if (game.animFrame > 13) {
			game.animFrame = 15;
			if (game.sceneHold != 99) {
				game.sceneHold = 0;
				game.animFrame = 0;
				game.flag = 0;
				if (game.actionCode == 6) {
					// On actionCode 6, explainLength is read as the facing value, cast to byte.
					game.facing = (byte) game.explainLength;
				} else if (GameData.mapId == 21) {
					// Map 21 in chapter 5 step 0 loads that step's scenario text and changes
					// actionCode to 7, which becomes nextState just below.
					if (GameData.chapter == 5 && GameData.storyStep == 0) {
						game.dialogText = game.random.getText("scenario_" + GameData.chapter + "_" + GameData.storyStep);
						game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
						game.actionCode = 7;
					}
				}
				game.nextState = game.actionCode;
				game.actionCode = 0;
				game.keyConsumed = true;
			}
		}
	}

	/**
	 * updatePrologue advances the stage before drawing. At stage 25, reached from stage 24, it
	 * waits until animTimer * 100 exceeds 250 plus the longer screen side plus that axis's center.
	 * Example: width 240, height 320, centerY 160 give 730, so animTimer 8 ends it. It then frees
	 * the image, sets hit points to 45 and starts level 61 with 5.
	 */
	void updatePrologueScreen() {
		updatePrologue();
		game.renderer.renderPrologue();
		game.keyConsumed = true;
		if (game.animStage == 25) {
			int screenLength;
			if (game.renderer.width > game.renderer.height) {
				screenLength = game.renderer.width + game.renderer.centerX;
			} else {
				screenLength = game.renderer.height + game.renderer.centerY;
			}
			if ((game.animTimer * 100) > (250 + screenLength)) {
				game.renderer.prologueImages[0] = null;
				game.phase = 0;
				game.animStage = 0;
				game.animTimer = 0;
				GameData.hitPoints[0] = 45;
				GameData.maxHitPoints[0] = 45;
				game.startLevel(61, 5);
			}
		}
	}

	/**
	 * Each call at stage 24 makes a new four-slot savedUnits and moves every non-null unit into it
	 * at the same index, emptying units. Stages 16 and 31 either end the tutorial with
	 * startLevel(61, 5) when lastKey is 0, or load the next tutorial text and clear lastKey.
	 */
	void updateTutorial() {
		if (game.animStage == 24) {
			game.savedUnits = new MonsterSprite[4];
			for (int i = game.units.length - 1; i >= 0; i--) {
				if (game.units[i] != null) {
					game.savedUnits[i] = game.units[i];
					game.units[i] = null;
				}
			}
		}
		game.updateParty();
		game.renderer.renderTutorial();
		// animTimer just alternates 0 and 1 here, unlike its counting use elsewhere.
		if (game.animTimer == 0)
			game.animTimer = 1;
		else
			game.animTimer = 0;
		// Inventory rows are {id, count}: this sets items 0, 3 and 8 with one each, alongside full
		// hit and magic points.
		if (game.animStage == 16) {
			GameData.hitPoints[0] = 45;
			GameData.maxHitPoints[0] = 45;
			GameData.magicPoints[0] = 10;
			GameData.maxMagicPoints[0] = 10;
			GameData.inventory[0][0] = 0;
			GameData.inventory[0][1] = 1;
			GameData.inventory[1][0] = 3;
			GameData.inventory[1][1] = 1;
			GameData.inventory[2][0] = 8;
			GameData.inventory[2][1] = 1;
			if (game.lastKey == 0) {
				game.animStage = 0;
				game.animTimer = 0;
				game.facing = 0;
				game.startLevel(61, 5);
			} else {
				game.dialogText = game.random.getText("tutorial_0");
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
						game.dialogText.lastIndexOf('$')).trim());
				game.lastKey = 0;
				game.animStage = 0;
			}
		} else if (game.animStage == 31) {
			game.activeSlot = 0;
			game.lanes[0] = 0;
			game.lanes[1] = 1;
			game.lanes[2] = 2;
			game.slotOrder[0] = 0;
			game.slotOrder[1] = 1;
			game.slotOrder[2] = 2;
			game.currentSlot = 0;
			// Writes column 2 of unitStats through slotOrder, giving slots 0, 1 and 2 the values
			// 60, 25 and -10.
			game.unitStats[game.slotOrder[0]][2] = 60;
			game.unitStats[game.slotOrder[1]][2] = 25;
			game.unitStats[game.slotOrder[2]][2] = -10;
			if (game.lastKey == 0) {
				// updateBattleStart shows the tutorial only while eventFlags[27] is 0, so setting
				// 1 here keeps it from coming back.
				GameData.eventFlags[27] = 1;

				game.animStage = 0;
				game.animTimer = 0;
				game.startLevel(61, 5);
			} else {
				game.dialogText = game.random.getText("tutorial_9");
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
						game.dialogText.lastIndexOf('$')).trim());
				game.lastKey = 0;
				game.animStage = 17;
			}
		}
		game.keyConsumed = true;
	}

	/**
	 * After five ticks the formation is saved and every unit is reset. Then, in order: the
	 * tutorial help (state 104), the character help (state 62), the seven scripted battles (state
	 * 64), and otherwise state 63. The first match returns.
	 */
	void updateBattleStart() {

		game.renderer.renderBattleStart();
		game.animFrame++;
		// animFrame counts from 0, and the fifth call passes 4 and runs the setup.
		if (game.animFrame > 4) {
			game.animFrame = 0;
			// The formation is saved before any scripted battle changes it. updateBattleResult restores
			// it when animFrame is 1.
			game.savedSlot = game.activeSlot;
			game.savedLanes[0] = game.lanes[0];
			game.savedLanes[1] = game.lanes[1];
			game.savedLanes[2] = game.lanes[2];
			game.savedOrder[0] = game.slotOrder[0];
			game.savedOrder[1] = game.slotOrder[1];
			game.savedOrder[2] = game.slotOrder[2];
			for (int i = 0; i < game.units.length; i++) {
				if (game.units[i] != null)
					game.units[i].resetState();
			}
			// Both help checks come before the scripted-battle checks and return first, so on
			// those tutorial or help calls the formation is saved but no scripted setup runs.
			if (GameData.eventFlags[27] == 0 && GameData.chapter == 1 && GameData.storyStep >= 3) {
				game.renderer.tutorialImage = game.maps.loadImage("/image/common/tutorial");
				game.dialogText = game.random.getText("tutorial_9");
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				game.animStage = 17;
				game.nextState = 104;
				return;
			}
			if (GameData.eventFlags[29] == 0 && GameData.chapter == 2 && GameData.storyStep >= 5) {
				game.dialogText = game.random.getText("char_help_1");
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				game.nextState = 62;
				return;
			}

			// Each scripted battle disables some party members and sets its own formation.
			// updateBattle and updateBattleResult test the same map, chapter and step to undo it.
			if (GameData.mapId == 4 && GameData.chapter == 2 && GameData.storyStep == 3) {
				game.resetPositions();
				game.activeSlot = 0;
				game.currentSlot = 0;
				game.lanes[0] = 0;
				game.lanes[1] = 1;
				game.lanes[2] = 2;
				game.slotOrder[0] = 0;
				game.slotOrder[1] = 1;
				game.slotOrder[2] = 2;
				// partyActive 0 keeps a member out of this battle. updateBattleResult sets the
				// same members back to 1.
				GameData.partyActive[1] = 0;
				// phase and cursor here match the values updateBattle sets when this battle is
				// won.
				game.phase = 0;
				game.cursor = 1;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}

			if (GameData.mapId == 4 && GameData.chapter == 3 && GameData.storyStep == 2) {
				game.resetPositions();
				game.activeSlot = 0;
				game.currentSlot = 0;
				game.lanes[0] = 0;
				game.lanes[1] = 1;
				game.lanes[2] = 2;
				game.slotOrder[0] = 0;
				game.slotOrder[1] = 1;
				game.slotOrder[2] = 2;
				GameData.partyActive[1] = 0;
				GameData.partyActive[2] = 0;
				game.phase = 0;
				game.cursor = 2;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}
			if (GameData.mapId == 11 && GameData.chapter == 2 && GameData.storyStep == 22) {
				game.resetPositions();
				System.out.println("!!!!!!!!!!!!!!!!");
				game.activeSlot = 1;
				game.currentSlot = 0;
				game.lanes[0] = 1;
				game.lanes[1] = 0;
				game.lanes[2] = 2;
				game.slotOrder[0] = 1;
				game.slotOrder[1] = 0;
				game.slotOrder[2] = 2;
				GameData.partyActive[0] = 0;
				GameData.partyActive[2] = 0;
				game.phase = 1;
				game.cursor = 2;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}
			if (GameData.mapId == 14 && GameData.chapter == 3 && GameData.storyStep == 15) {
				game.resetPositions();
				game.activeSlot = 1;
				game.currentSlot = 0;
				game.lanes[0] = 1;
				game.lanes[1] = 0;
				game.lanes[2] = 2;
				game.slotOrder[0] = 1;
				game.slotOrder[1] = 0;
				game.slotOrder[2] = 2;
				GameData.partyActive[0] = 0;
				GameData.partyActive[2] = 0;
				game.phase = 1;
				game.cursor = 3;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}
			if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 1) {
				game.resetPositions();
				game.activeSlot = 2;
				game.currentSlot = 0;
				game.lanes[0] = 1;
				game.lanes[1] = 2;
				game.lanes[2] = 0;
				game.slotOrder[0] = 2;
				game.slotOrder[1] = 0;
				game.slotOrder[2] = 1;
				GameData.partyActive[0] = 0;
				GameData.partyActive[1] = 0;
				game.phase = 2;
				game.cursor = 4;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}
			if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 2) {
				game.resetPositions();
				game.activeSlot = 1;
				game.currentSlot = 0;
				game.lanes[0] = 1;
				game.lanes[1] = 0;
				game.lanes[2] = 2;
				game.slotOrder[0] = 1;
				game.slotOrder[1] = 0;
				game.slotOrder[2] = 2;
				GameData.partyActive[0] = 0;
				GameData.partyActive[2] = 0;
				game.phase = 1;
				game.cursor = 4;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}
			if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 3) {
				game.resetPositions();
				game.activeSlot = 0;
				game.currentSlot = 0;
				game.lanes[0] = 0;
				game.lanes[1] = 1;
				game.lanes[2] = 2;
				game.slotOrder[0] = 0;
				game.slotOrder[1] = 1;
				game.slotOrder[2] = 2;
				GameData.partyActive[1] = 0;
				GameData.partyActive[2] = 0;
				game.phase = 0;
				game.cursor = 3;
				game.keyConsumed = false;
				game.nextState = 64;
				return;
			}

			// Every battle not matched above goes to state 63 with the saved formation unchanged.
			game.nextState = 63;
		}
	}

	/**
	 * The battle is over only when every entry of units is null. Each tick advances the party and
	 * every live unit, then handles the win.
	 */
	void updateBattle() {

		boolean flag = true;
		game.updateParty();
		game.renderer.renderBattle();
		for (int i = 0; i < game.units.length; i++) {
			if (game.units[i] != null) {
				flag = false;
				// A unit with stats[4] 21 is not advanced, but it still counts as present and
				// keeps the battle running.
				if (game.units[i].stats[4] != 21) {
					game.advanceUnitState(game.units[i]);
				}
			}
		}
		if (game.animTimer == 0)
			game.animTimer = 1;
		else
			game.animTimer = 0;
		// all enemies gone: the battle is over
		if (flag) {
			game.keyConsumed = false;
			game.area = 111;
			// For scripted battles animFrame 1 tells updateBattleResult to restore the party and
			// formation, and no experience is given.
			if (GameData.mapId == 4 && GameData.chapter == 2 && GameData.storyStep == 3) {
				game.phase = 0;
				game.cursor = 1;
				game.animFrame = 1;
			} else if (GameData.mapId == 4 && GameData.chapter == 3 && GameData.storyStep == 2) {
				game.phase = 0;
				game.cursor = 2;
				game.animFrame = 1;
			} else if (GameData.mapId == 11 && GameData.chapter == 2 && GameData.storyStep == 22) {
				game.phase = 1;
				game.cursor = 2;
				game.animFrame = 1;
			} else if (GameData.mapId == 14 && GameData.chapter == 3 && GameData.storyStep == 15) {
				game.phase = 1;
				game.cursor = 3;
				game.animFrame = 1;
			} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 1) {
				game.phase = 2;
				game.cursor = 4;
				game.animFrame = 1;
			} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 2) {
				game.phase = 1;
				game.cursor = 4;
				game.animFrame = 1;
			} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 3) {
				game.phase = 0;
				game.cursor = 3;
				game.animFrame = 1;
			} else {
				// partySize counts active members, and aliveAllies leaves out those whose
				// unitStats[.][0] is 7. The division below happens only inside the same alive
				// test, so a party with nobody alive never divides.
				int aliveAllies = 0;
				int partySize = 0;
				for (int index = 0; index < 3; ++index) {
					if (GameData.partyActive[index] == 1) {
						++partySize;
					}
					if (GameData.partyActive[index] == 1 && game.unitStats[index][0] != 7) {
						++aliveAllies;
					}
				}
				// Example: experienceGained 100 with two members gives 150, and with both alive
				// each gets 75. With three members it gives 200.
				if (partySize == 2) {
					game.experienceGained = game.experienceGained * 150 / 100;
				} else if (partySize == 3) {
					game.experienceGained = game.experienceGained * 200 / 100;
				}
				for (int i = 0; i < 3; ++i) {
					if (GameData.partyActive[i] == 1 && game.unitStats[i][0] != 7) {
						// Integer division drops the remainder: 200 experience shared by three
						// living members gives 66 each.
						GameData.experience[i] += game.experienceGained / aliveAllies;
						// The next level needs level*level*10 + 2*level experience, for example 96
						// at level 3. levelUps[i] = 1 marks a level-up for updateBattleResult.
						if (GameData.experience[i] >= (GameData.levels[i] * GameData.levels[i]) * 10 + 2 * GameData.levels[i]) {
							// Only one level is checked per battle, however much experience was
							// added.
							game.updateCharacterStats(i);
							game.levelUps[i] = 1;
						}
					}
				}

				// Experience is cleared only after it is shared, and animFrame 0 tells
				// updateBattleResult this was an ordinary battle.
				game.clearExperienceGained();
				game.animFrame = 0;
				game.playSound("/sound/victory.mid", false, 0);
			}
			// flagCounter 0 makes updateBattleResult wait, toggling moveUp, until something else sets it
			// nonzero.
			game.flagCounter = 0;
			// Every win, scripted or not, goes to state 21, the result screen handled by
			// updateBattleResult.
			game.nextState = 21;
		}
	}

	/**
	 * Waits while flagCounter is 0. Once it is set, a scripted battle (animFrame 1) gets its
	 * members and saved formation back. Then the battle counters are reset and the next screen is
	 * chosen: level-up help, state 22, or startLevel(61, 5).
	 */
	void updateBattleResult() {

		game.renderer.renderBattleResult();
		if (game.flagCounter == 0) {
			if (game.moveUp)
				game.moveUp = false;
			else
				game.moveUp = true;
			game.keyConsumed = true;
		} else {
			if (game.animFrame == 1) {
				if (GameData.mapId == 4 && GameData.chapter == 2 && GameData.storyStep == 3) {
					GameData.partyActive[1] = 1;
				} else if (GameData.mapId == 4 && GameData.chapter == 3 && GameData.storyStep == 2) {
					GameData.partyActive[1] = 1;
					GameData.partyActive[2] = 1;
				} else if (GameData.mapId == 11 && GameData.chapter == 2 && GameData.storyStep == 22) {
					GameData.partyActive[0] = 1;
					GameData.partyActive[2] = 1;
				} else if (GameData.mapId == 14 && GameData.chapter == 3 && GameData.storyStep == 15) {
					GameData.partyActive[0] = 1;
					GameData.partyActive[2] = 1;
				} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 1) {
					GameData.partyActive[0] = 1;
					GameData.partyActive[1] = 1;
				} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 2) {
					GameData.partyActive[0] = 1;
					GameData.partyActive[2] = 1;
				} else if (GameData.mapId == 24 && GameData.chapter == 6 && GameData.storyStep == 3) {
					GameData.partyActive[1] = 1;
					GameData.partyActive[2] = 1;
				}
				game.activeSlot = game.savedSlot;
				game.lanes[0] = game.savedLanes[0];
				game.lanes[1] = game.savedLanes[1];
				game.lanes[2] = game.savedLanes[2];
				game.slotOrder[0] = game.savedOrder[0];
				game.slotOrder[1] = game.savedOrder[1];
				game.slotOrder[2] = game.savedOrder[2];
				// currentSlot is rebuilt from the restored lanes: activeSlot 1 with lanes {1, 0,
				// 2} gives 0.
				game.currentSlot = game.lanes[game.activeSlot];
			}
			game.flagCounter = 0;
			game.flag = 0;
			game.animFrame = 0;
			game.phase = 0;
			game.cursor = 0;
			game.battleRound = 0;
			game.roll = 0;
			// The level-up help shows only for member 0 while eventFlags[26] is 0. That path
			// leaves the levelUps markers as they were, while the other two paths set them to 111.
			if (GameData.eventFlags[26] == 0 && game.levelUps[0] == 1) {
				game.dialogText = game.random.getText("levelup_help");
				game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2, game.dialogText.lastIndexOf('$')).trim());
				game.nextState = 62;
			} else if (game.area != 111) {
				game.levelUps[0] = 111;
				game.levelUps[1] = 111;
				game.levelUps[2] = 111;
				game.nextState = 22;
			} else {
				game.needsRedraw = false;
				game.levelUps[0] = 111;
				game.levelUps[1] = 111;
				game.levelUps[2] = 111;
				game.startLevel(61, 5);
			}
		}
	}

	/**
	 * Three phases keyed by actionCode. First the intro scrolls until animFrame * 5 exceeds height
	 * + 195, for example frame 104 at height 320. Then looping music starts with actionCode 1,
	 * which waits three ticks before moving to 2. Code 2 loops animFrame through 0 to 6.
	 */
	void updateIntro() {
		game.renderer.renderIntro();
		game.animFrame++;

		if ((game.animFrame * 5) > (game.renderer.height + 195)) {
			game.animFrame = 0;
			game.actionCode = 1;
			game.playSound("/sound/intro_2.mid", true, 0);
		} else if ((game.actionCode == 1) && (game.animFrame >= 3)) {
			game.animFrame = 0;
			game.actionCode = 2;
		} else if ((game.actionCode == 2) && (game.animFrame > 5))
			game.animFrame = 0;
		game.keyConsumed = true;
	}

	/**
	 * Phase 0 waits max(width, height) / 20 ticks, then frees the fade image and loads three
	 * images. Phase 1 waits until animFrame * 15 passes width / 2, and phase 2 loops 0 to 9.
	 * Example: 240 by 320 gives 17 ticks, then 9.
	 */
	void updateGameOver() {
		game.renderer.renderGameOver();
		game.animFrame++;

		// Timing
		if (game.phase == 0 && game.animFrame > (Math.max(game.renderer.width, game.renderer.height) / 20)) {
			game.animFrame = 0;
			game.maps.disposeImage(game.renderer.fadeImage);
			game.renderer.gameOverImages[0] = game.maps.loadImage("/image/action/game");
			game.renderer.gameOverImages[1] = game.maps.loadImage("/image/action/over");
			game.renderer.gameOverImages[2] = game.maps.loadImage("/image/action/game_over");
			game.phase = 1;
		} else if ((game.phase == 1) && (game.animFrame * 15) > (game.renderer.width / 2)) {
			game.animFrame = 0;
			game.phase = 2;
		} else if ((game.phase == 2) && (game.animFrame > 9))
			game.animFrame = 0;

		game.keyConsumed = true;
	}

	/**
	 * A timed script: animTimer counts every call, and each timed stage moves to the next when it
	 * passes its limit. Stages 1, 6, 13, 18, 20 and 23 have no timer here and wait for another
	 * part of the code to advance animStage. The unit's action is then applied and any running
	 * effect stepped.
	 */
	void updatePrologue() {

		game.animTimer++;
		// Example: from animTimer 0, stage 0 advances on the ninth call.
		if (game.animStage == 0 && game.animTimer > 8) {
			game.animStage++;
			game.animTimer = 0;
		} else if (game.animStage == 1) {
			// no timed step in this stage
		} else if (game.animStage == 2 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 3;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 3 && game.animTimer > 6) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 1;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 4 && game.animTimer > 8) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 3;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 5 && game.animTimer > 6) {
			game.animStage++;
			game.animTimer = 0;
			game.dialogText = game.random.getText("prologue_2");
			game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
					game.dialogText.lastIndexOf('$')).trim());
			game.animFrame = 0;
		} else if (game.animStage == 6) {
			// no timed step in this stage
		} else if (game.animStage == 7 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 3;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 8 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 1;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 9 && game.animTimer > 7) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 3;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 10 && game.animTimer > 5) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 3;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 11 && game.animTimer > 10) {
			game.animStage++;
			game.animTimer = 0;
			System.out.println("hehehehhehehe");
			// The only creation of a unit in this script: units[0] gets MonsterSprite(22, 0, 0) as
			// stage 11 ends.
			game.units[0] = new MonsterSprite(22, 0, 0);
			game.unitStats[0][0] = 1;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 12 && game.animTimer > 13) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 0;
			game.unitStats[0][4] = 0;
			System.out.println("1111111111111111");
			game.dialogText = game.random.getText("prologue_3");
			game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
					game.dialogText.lastIndexOf('$')).trim());
			game.animFrame = 0;
		} else if (game.animStage == 13) {
			// no timed step in this stage
		} else if (game.animStage == 14 && game.animTimer > 8) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 1;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 15 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 8;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 16 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 2;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 17 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 8;
			game.unitStats[0][4] = 0;
			game.dialogText = game.random.getText("prologue_4");
			game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
					game.dialogText.lastIndexOf('$')).trim());
			System.out.println("text_page = " + game.explainLength);
			game.animFrame = 0;
		} else if (game.animStage == 18) {
			// no timed step in this stage
		} else if (game.animStage == 19 && game.animTimer > 2) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 0;
			game.unitStats[0][4] = 0;
			game.dialogText = game.random.getText("prologue_5");
			game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
					game.dialogText.lastIndexOf('$')).trim());
			game.animFrame = 0;
		} else if (game.animStage == 20) {
			// no timed step in this stage
		} else if (game.animStage == 21 && game.animTimer > 2) {
			game.animStage++;
			game.animTimer = 0;
			game.unitStats[0][0] = 9;
			game.unitStats[0][4] = 0;
		} else if (game.animStage == 22 && game.animTimer > 10) {
			game.animStage++;
			game.animTimer = 0;
			game.dialogText = game.random.getText("prologue_6");
			game.explainLength = Integer.parseInt(game.dialogText.substring(game.dialogText.lastIndexOf('$') - 2,
					game.dialogText.lastIndexOf('$')).trim());
			game.animFrame = 0;
		} else if (game.animStage == 23) {
			// no timed step in this stage
		} else if (game.animStage == 24 && game.animTimer > 3) {
			game.animStage++;
			game.animTimer = 0;
			game.animFrame = 0;
			game.dialogText = null;
		}

		// effectFlags[0] and effectTargets[0][0] are reset to 0 and 99 on every tick before the
		// action runs.
		game.effectFlags[0] = 0;
		game.effectTargets[0][0] = 99;
		// unitStats[0][0] selects the action, [0][4] counts ticks within it, and [0][1] and [0][3]
		// are set for the frame being shown.
		switch (game.unitStats[0][0]) {
		case 0:
			game.unitStats[0][1] = 0;
			// Action 0 cycles [0][3] through -6, -8, -7, -5 and back to -6. Any other value
			// restarts the cycle at -6.
			if (game.unitStats[0][3] == -6)
				game.unitStats[0][3] = -8;
			else if (game.unitStats[0][3] == -8)
				game.unitStats[0][3] = -7;
			else if (game.unitStats[0][3] == -7)
				game.unitStats[0][3] = -5;
			else
				game.unitStats[0][3] = -6;
			break;
		case 1:
		case 6:
			// Actions 1 and 6 share a frame but move differently: 1 calls moveMember(-10), while 6
			// adds 10 to column 2 directly.
			if (game.unitStats[0][0] == 1)
				game.moveMember(-10);
			else
				game.unitStats[0][2] += 10;
			game.unitStats[0][1] = 1;
			game.unitStats[0][3] = -7;
			break;
		case 2:
		case 7:
			if (game.unitStats[0][0] == 2)
				game.moveMember(10);
			else
				game.unitStats[0][2] -= 10;
			game.unitStats[0][1] = 8;
			game.unitStats[0][3] = -7;
			break;
		case 3:
			// Action 3 runs five ticks: it moves by -2, -3, -1 and -1, starts an effect on the
			// third tick, and on the fifth returns to action 0 with its counter cleared.
			game.unitStats[0][4]++;
			if (game.unitStats[0][4] == 1) {
				game.moveMember(-2);
				game.unitStats[0][1] = 2;
				game.unitStats[0][3] = -7;
			} else if (game.unitStats[0][4] == 2) {
				game.moveMember(-3);
				game.unitStats[0][1] = 3;
				game.unitStats[0][3] = -7;
			} else if (game.unitStats[0][4] == 3) {
				game.moveMember(-1);
				game.unitStats[0][1] = 3;
				game.unitStats[0][3] = -7;
				// The effect starts once per action, only while effectTick[0] is 0. The stage
				// decides the effect kind, effectKind[0].
				if (game.effectTick[0] == 0 && game.animStage == 3) {
					game.effects[0][3] = 0;
					game.effects[0][1] = game.unitStats[0][2];
					game.effectTick[0] = 1;
					game.effectKind[0] = 0;
				} else if (game.effectTick[0] == 0 && (game.animStage == 11 || game.animStage == 14)) {
					game.unitStats[1][2] = game.unitStats[0][2];
					game.effects[0][3] = 0;
					game.effectTick[0] = 1;
					game.effectKind[0] = 2;
				} else if (game.effectTick[0] == 0 && game.animStage == 8) {
					game.effects[0][3] = 0;
					game.effects[0][1] = game.unitStats[0][2];
					game.effectTick[0] = 1;
					game.effectKind[0] = 3;
				} else if (game.effectTick[0] == 0 && game.animStage == 5) {
					game.unitStats[1][2] = game.unitStats[0][2];
					game.effects[0][3] = 0;
					game.effectTick[0] = 1;
					game.effectKind[0] = 4;
				} else {
					game.issueOrders(0, 0, 15, 0, 0);
				}
			} else if (game.unitStats[0][4] == 4) {
				game.moveMember(-1);
				game.unitStats[0][1] = 3;
				game.unitStats[0][3] = -7;
			} else if (game.unitStats[0][4] == 5) {
				game.unitStats[0][0] = 0;
				game.unitStats[0][1] = 0;
				game.unitStats[0][3] = -6;
				game.unitStats[0][4] = 0;
			}
			break;
		case 8:
			game.unitStats[0][1] = 9;
			game.unitStats[0][3] = -6;
			break;
		case 9:
			game.unitStats[0][1] = 10;
			// Action 9 alternates column 2 between 62 and 58, pairing 62 with [0][3] 11 and 58
			// with 14.
			if (game.unitStats[0][2] == 62) {
				game.unitStats[0][2] = 58;
				game.unitStats[0][3] = 14;
			} else {
				game.unitStats[0][2] = 62;
				game.unitStats[0][3] = 11;
			}
			break;
		default:
			break;
		}

		// effectTick[0] counts from 2 to 14 while effects[0][1] advances 15 per tick. Units 5 to
		// 19 pixels behind the point are hit every tick.
		if (game.effectTick[0] != 0 && game.effectKind[0] == 0) {
			game.effectTick[0]++;
			if (game.effectTick[0] % 2 == 0)
				game.effects[0][0] = 6;
			else
				game.effects[0][0] = 7;
			game.effects[0][1] += 15;
			game.effects[0][2] = 0;
			if (game.effectTick[0] >= 15) {
				game.effects[0][1] = 0;
				game.effectTick[0] = 0;
			} else {
				for (int i = 0; i < game.units.length; i++) {
					if (game.units[i] != null && game.units[i].stats[0] != 7 && ((game.units[i].stats[2] - (game.effects[0][1] + game.effects[0][3])) <= -5) && ((game.units[i].stats[2] - (game.effects[0][1] + game.effects[0][3])) > -20)) {
						game.issueOrders(0, i, 3, 3, 3);
					}
				}
			}
		} else if (game.effectTick[0] != 0 && game.effectKind[0] == 2) {
			game.effectTick[0]++;
			for (int i = 0; i < game.units.length; i++) {
				if (game.units[i] != null && game.units[i].stats[0] != 7) {
					// Kind 2 anchors the effect 30 past the first live unit's column 2 value, read
					// again each tick.
					game.effects[0][1] = game.units[i].stats[2] + 30;
					break;
				}
			}
			game.effects[0][2] = 0;
			if (game.effects[0][0] == 10)
				game.effects[0][0] = 11;
			else
				game.effects[0][0] = 10;
			// effectTick[0] is first seen as 2 here, so orders go out on 3, 5, 7 and 9. At 10 the
			// effect ends.
			if (game.effectTick[0] == 1 || game.effectTick[0] == 3 || game.effectTick[0] == 5 || game.effectTick[0] == 7 || game.effectTick[0] == 9) {
				if (game.animStage == 11)
					for (int i = 0; i < game.units.length; i++) {
						if (game.units[i] != null) {
							game.units[i].stats[8] = 0;
						}
					}
				game.issueOrders(1, 1, 3, 4, 5);
			} else if (game.effectTick[0] == 10) {
				game.effects[0][1] = 0;
				game.effectTick[0] = 0;
			}

		} else if (game.effectTick[0] != 0 && game.effectKind[0] == 3) {
			game.effectTick[0]++;
			if (game.effects[0][0] == 99) {
				if (game.effectTick[0] > 4) {
					game.effects[0][0] = 0;
					game.effects[0][1] = 0;
					game.effectTick[0] = 0;
				}
			} else {
				if (game.effectTick[0] % 2 == 0) {
					game.effects[0][0] = 4;
					game.effects[0][1] += 20;
				} else {
					game.effects[0][0] = 5;
					game.effects[0][1] += 3;
				}
				game.effects[0][2] = 2;
				// The effect lasts while effectTick[0] is below cycleLength*2. After a hit, 99 holds
				// it until effectTick[0] passes 4.
				if (game.effectTick[0] < game.cycleLength * 2) {
					for (int i = 0; i < game.units.length; i++) {
						if (game.units[i] != null && game.units[i].stats[0] != 7 &&
								game.units[i].stats[2] - (game.effects[0][1] + game.effects[0][3]) < -10) {
							game.issueOrders(1, i, 3, 3, 2);
							game.effects[0][0] = 99;
							game.effects[0][1] += 15;
							game.effectTick[0] = 1;
							break;
						}
					}
				} else {
					game.effects[0][1] = 0;
					game.effectTick[0] = 0;
				}
			}

		} else if (game.effectTick[0] != 0 && game.effectKind[0] == 4) {
			game.effectTick[0]++;
			game.effects[0][0] = 12;
			game.effects[0][1] = 0;
			game.effects[0][2] = 0;
			// Kind 4 starts at tick 1, so the order goes out once, when the counter reaches 5, and
			// the effect ends at 10. At stage 5 every unit's stats[8] is cleared first.
			if (game.effectTick[0] == 5) {
				if (game.animStage == 5)
					for (int i = 0; i < game.units.length; i++) {
						if (game.units[i] != null) {
							game.units[i].stats[8] = 0;
						}
					}
				game.issueOrders(1, 1, 3, 5, 4);
			} else if (game.effectTick[0] == 10) {
				game.effects[0][1] = 0;
				game.effectTick[0] = 0;
			}
		}

		// Each unit is updated, then gets its pending order applied when hitPending is nonzero. A
		// unit whose stats[0] reaches 10 before stage 14 is removed, and System.gc only requests a
		// collection.
		for (int i = 0; i < game.units.length; i++) {
			if (game.units[i] != null) {
				game.updateState(game.units[i], i);
				if (game.units[i].hitPending != 0) {
					game.applyOrder(game.units[i], i, game.units[i].hitEffect);
				}
				if (game.units[i].stats[0] == 10 && game.animStage < 14) {
					game.units[i] = null;
					System.gc();
				}
			}
		}
	}
}
