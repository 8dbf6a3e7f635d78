/*
 * Runs the licence check that gates the game and draws every game screen. Which constructor is
 * used decides the role: the MIDlet-based instance only runs begin and answers the refusal form,
 * and the MenuScreen-based instance draws through the game's Graphics. The static locked flag is
 * shared by every instance and can be read through isLocked. MenuScreen calls loadCommon once a
 * tick until it returns false, and calls the render methods from its state handlers. The render
 * methods read MenuScreen fields and GameData statics, and some composite screens chain others,
 * such as the prologue drawing the battle and then the dialog.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two jobs: the licence check that Mir2.startApp runs first (new AccessGuard(midlet, 0).begin()),
 * and the renderer of every game screen (new AccessGuard(menuScreen)).
 */
public class AccessGuard implements CommandListener {
	// set once a licence check has refused
	private static boolean locked;
	/**
	 * A counter added to the clock, so two getSeed calls within the same millisecond T still
	 * differ (T and T+1).
	 */
	private static long seeds;

	Mir2 midlet;
	MenuScreen game;
	Graphics graphics;
	/**
	 * The drawing math is laid out for a 240 by 320 screen, with centerX and centerY at half of
	 * each.
	 */
	int width = 240, height = 320, centerX = 120, centerY = 160;
	/**
	 * MenuScreen's loading state advances loadStep while loadCommon returns true.
	 */
	int drawX = centerX, drawY = centerY, loadStep;
	Image pauseImage, statusBar, iconSheet, tutorialImage, fadeImage;
	Image[] frameImages = new Image[1], battleImages = new Image[5], faces = new Image[6];
	Image[] prologueImages = new Image[1], gameOverImages = new Image[3];

	/**
	 * Licence-check instance: game and graphics stay null, so only begin and commandAction can be
	 * used on it.
	 */
	public AccessGuard(Mir2 midlet, int mode) {
		this.midlet = midlet;
	}

	public AccessGuard(MenuScreen game) {
		this.game = game;
		graphics = game.graphics;
	}

	// ==========================================================================================//
	/**
	 * Asks the licence server (the MIDlet's Mir2-Server, Mir2-Port and Mir2-Key attributes); only an
	 * accepting reply starts the game, anything else locks the guard and shows the refusal.
	 */
	void begin() {
		// Stays null unless the request completes, so a missing attribute (Integer.parseInt of
		// null throws) or a failed connection falls through to the refusal.
		byte[] reply = null;
		try {
			ServerConnectThread.host = midlet.getAppProperty("Mir2-Server");
			ServerConnectThread request = new ServerConnectThread(Integer.parseInt(midlet.getAppProperty("Mir2-Port")),
					midlet.getAppProperty("Mir2-Key"));
			// Blocks until the connection thread ends, so the response is complete before it is
			// read.
			request.join();
			reply = request.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// the server accepts with a reply that begins "OK"
		if (reply != null && reply[0] == 'O' && reply[1] == 'K') {
			midlet.showCanvas();
			return;
		}
		// Static, so the refusal stays visible through isLocked to every instance.
		locked = true;
		Form refusal = new Form("\u6388\u6743");
		refusal.append("\u6388\u6743\u9a8c\u8bc1\u5931\u8d25\uff0c\u65e0\u6cd5\u5f00\u59cb\u6e38\u620f\u3002");
		refusal.addCommand(new Command("\u9000\u51fa", Command.EXIT, 1));
		refusal.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(refusal);
	}

	/**
	 * Every command on the refusal form ends the MIDlet, since the only one added is the exit.
	 */
	public void commandAction(Command c, Displayable d) {
		midlet.destroyApp(true);
	}

	static boolean isLocked() {
		return locked;
	}

	static long getSeed() {
		return System.currentTimeMillis() + seeds++;
	}

	// ==========================================================================================//
	/**
	 * The common images, one a step; false once all are loaded.
	 */
	boolean loadCommon(int step) {
		// Steps 0 to 4 each load one image and return true; step 5 loads nothing and returns
		// false. MenuScreen therefore raises loadStep from 0 to 5 and then leaves the loading
		// state.
		if (step == 0)
			frameImages[0] = game.maps.loadImage("/image/common/frame");
		else if (step == 1)
			statusBar = game.maps.loadImage("/image/common/status_bar");
		else if (step == 2)
			iconSheet = game.maps.loadImage("/image/common/icon");
		else if (step == 3)
			pauseImage = game.maps.loadImage("/image/common/pause");
		else if (step == 4)
			fadeImage = game.maps.loadImage("/image/common/fade");
		return step < 5;
	}

	void drawRegion(Image img, int x, int y, int w, int h, int srcX, int srcY) {
		// Skips a missing image or a region that runs past its right or bottom edge, where
		// Graphics.drawRegion would throw IllegalArgumentException.
		if (img != null && srcX + w <= img.getWidth() && srcY + h <= img.getHeight())
			graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void toggleStatus() {
		game.showStatus = !game.showStatus;
	}

	// helpers
	void box(int x, int y, int w, int h) {
		graphics.setColor(0x102040);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xdbffff);
		// drawRect covers w+1 by h+1 pixels, so w-1 and h-1 keep the border inside the filled
		// area.
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	void text(String s, int x, int y) {
		graphics.setColor(0xffffff);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void center(String s, int y) {
		graphics.setColor(0xffffff);
		graphics.drawString(s, centerX, y, Graphics.TOP | Graphics.HCENTER);
	}

	// draws s wrapped to w pixels from x, y; returns the y below it
	int wrap(String s, int x, int y, int w) {
		// Greedy wrap by character: at each i it measures s[start..i] inclusive, and when that
		// would exceed w it draws s[start..i) and starts a new line at i. If ten characters fit,
		// the eleventh begins the next line. An empty string draws nothing and returns y.
		Font f = graphics.getFont();
		int start = 0;
		for (int i = 1; i <= s.length(); i++)
			if (i == s.length() || f.substringWidth(s, start, i + 1 - start) > w) {
				text(s.substring(start, i), x, y);
				y += f.getHeight();
				start = i;
			}
		return y;
	}

	// page n of a '$' text
	static String page(String s, int n) {
		// Pages are separated by '$'. For "a$b$c" and n = 1, start becomes 2 and end 3, giving
		// "b"; the last page runs to the end of the string.
		int start = 0;
		for (int i = 0; i < n; i++)
			start = s.indexOf('$', start) + 1;
		int end = s.indexOf('$', start);
		return s.substring(start, end < 0 ? s.length() : end);
	}

	/**
	 * The page of dialogText that animFrame names, in a box at the bottom.
	 */
	void renderDialog() {
		// animFrame counts the pages read, and setText sets explainLength to the page count, so
		// the box disappears after the last page.
		if (game.dialogText == null || game.animFrame >= game.explainLength)
			return;
		box(4, height - 90, width - 8, 86);
		wrap(page(game.dialogText, game.animFrame), 10, height - 84, width - 20);
	}

	// ==========================================================================================//
	void renderMainMenu() {
		center("\u52c7\u8005\u4e4b\u8def", 60);
		String[] items = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9000\u51fa\u6e38\u620f" };
		for (int i = 0; i < 3; i++) {
			// The cursor's bar shows only on even animTimer values, so it blinks.
			if (i == game.cursor && game.animTimer % 2 == 0) {
				graphics.setColor(0x2159);
				graphics.fillRect(centerX - 50, 150 + i * 30, 100, 22);
			}
			center(items[i], 154 + i * 30);
		}
	}

	void renderMenu() {
		box(30, 30, width - 60, 260);
		String[] rows = { "\u56de\u57ce\u5377", "\u70bc\u5236", "\u4fdd\u5b58", "\u58f0\u97f3", "\u6218\u6597\u901f\u5ea6",
				"\u884c\u8d70\u901f\u5ea6", "\u81ea\u52a8\u4fdd\u5b58", "\u8fd4\u56de" };
		// phase 1 is set by menuKey right after a save, which marks the save row.
		String[] values = { "", "", game.phase == 1 ? "\u5df2\u4fdd\u5b58" : "", GameData.soundVolume != 0 ? "\u5f00" : "\u5173",
				"" + GameData.speedLevel, "" + GameData.animSpeedLevel, game.autoSave == 1 ? "\u5f00" : "\u5173", "" };
		for (int i = 0; i < rows.length; i++) {
			int y = 45 + i * 30;
			if (i == game.menuRow) {
				// the highlight slides in by animFrame and blinks with actionFlag
				graphics.setColor(game.actionFlag ? 0x2159 : 0x3a6aa0);
				// menuKey sets animFrame to 1 after an up key and 3 after a down key, offsetting
				// the bar 2 or 6 pixels toward the row it came from.
				graphics.fillRect(40, y - 3 + (game.moveUp ? game.animFrame : -game.animFrame) * 2, width - 80, 24);
			}
			text(rows[i], 50, y);
			text(values[i], 150, y);
		}
	}

	/**
	 * The field: floor and tile layers, the field monsters, the player, and the party status
	 * window while showStatus is on.
	 */
	void renderField() {
		int[] tile = new int[2];
		// Covers one tile beyond each side of the view, so tiles half scrolled in are drawn;
		// squares off the map are skipped.
		for (int y = GameData.viewStartY - 1; y <= GameData.viewStartY + game.viewHeight; y++)
			for (int x = GameData.viewStartX - 1; x <= GameData.viewStartX + game.viewWidth; x++) {
				if (y < 0 || x < 0 || y >= game.mapHeight || x >= game.mapWidth)
					continue;
				tile[0] = x;
				tile[1] = y;
				int[] s = game.logic.tileToScreen(tile);
				int t = game.tileMap[y][x];
				// Any floor value other than 0 takes the dark colour. Otherwise tiles above 50 are
				// brown and the rest green, and tiles 71 to 118 also get an inner outline.
				graphics.setColor(game.floorMap[y][x] != 0 ? 0x405030 : t > 50 ? 0x806020 : 0x70a050);
				graphics.fillRect(s[0], s[1], 16, 16);
				if (t >= 71 && t < 119) {
					graphics.setColor(0xe0c040);
					graphics.drawRect(s[0] + 2, s[1] + 2, 11, 11);
				}
			}
		for (int i = 0; i < game.monsters.count; i++) {
			int[] s = game.logic.worldToScreen(game.monsters.positions[i]);
			graphics.setColor(game.monsters.calmTimer[i] != 0 ? 0x808080 : 0xc03030);
			// monsterFrame lowers the top edge and shortens the box by the same amount, so the
			// bottom edge stays put.
			graphics.fillRect(s[0] + 2, s[1] + 2 + game.monsterFrame, 12, 12 - game.monsterFrame);
		}
		// the player stays at the centre while the view scrolls, and moves in half steps off it
		int[] p = { centerX + GameData.scrollOffsetX * 8, centerY + GameData.scrollOffsetY * 8 };
		graphics.setColor(0x3050ff);
		graphics.fillRect(p[0] + 3, p[1] + 1, 10, 14);
		graphics.setColor(0xffffff);
		// Facing 0 down, 1 up, 2 left, 3 right; the white dot is moved toward the side the player
		// faces.
		int dx = game.facing == 2 ? -1 : game.facing == 3 ? 1 : 0, dy = game.facing == 0 ? 1 : game.facing == 1 ? -1 : 0;
		graphics.fillRect(p[0] + 7 + dx * 4, p[1] + 7 + dy * 5, 2, 2);
		if (game.showStatus) {
			box(10, 40, width - 20, 130);
			center("\u72b6\u6001", 46);
			for (int i = 0; i < 3; i++)
				text("Lv" + GameData.levels[i] + "  \u751f\u547d " + GameData.hitPoints[i] + "/" + GameData.maxHitPoints[i]
						+ "  \u9b54\u6cd5 " + GameData.magicPoints[i] + "/" + GameData.maxMagicPoints[i], 20, 70 + i * 30);
		}
	}

	void renderScrolling() {
		renderField();
	}

	void renderTransition() {
		renderField();
		// the screen closes from both sides, then holds until the map is loaded
		game.animFrame++;
		graphics.setColor(0);
		int w = Math.min(game.animFrame, 12) * 10;
		graphics.fillRect(0, 0, w, height);
		graphics.fillRect(width - w, 0, w, height);
	}

	void renderIntro() {
		if (game.actionCode == 0 && game.dialogText != null) {
			// The whole text rises 5 pixels a frame from the bottom, with each page wrapped and
			// followed by a 10-pixel gap.
			int y = height - game.animFrame * 5;
			for (int i = 0; i < game.explainLength; i++)
				y = wrap(page(game.dialogText, i), 20, y, width - 40) + 10;
		} else if (game.actionCode == 2 && game.animFrame < 3) {
			center("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerY);
		}
	}

	/**
	 * The prologue: the hero, the enemy and the effects, with the text of the stage.
	 */
	void renderPrologue() {
		renderBattle();
		renderDialog();
	}

	/**
	 * A tutorial page: the battle scene (part 2) or the field, the tutorial picture and the page of
	 * the stage.
	 */
	void renderTutorial() {
		if (game.animStage >= 17)
			renderBattle();
		else
			renderField();
		if (tutorialImage != null)
			graphics.drawImage(tutorialImage, centerX, 20, Graphics.TOP | Graphics.HCENTER);
		// Stages from 17 on are the second part and count their pages from 0 again; stage 20 shows
		// page 3.
		int stage = game.animStage >= 17 ? game.animStage - 17 : game.animStage;
		if (game.dialogText != null && stage < game.explainLength) {
			box(4, height - 90, width - 8, 86);
			wrap(page(game.dialogText, stage), 10, height - 84, width - 20);
		}
	}

	void renderScenario() {
		renderField();
		renderDialog();
	}

	void renderReturnScroll() {
		box(30, 100, width - 60, 100);
		int slot = game.findItemSlot(2);
		center("\u4f7f\u7528\u56de\u57ce\u5377\uff1f", 120);
		// findItemSlot returns 99 when no slot holds item 2.
		center(slot == 99 ? "\u6ca1\u6709\u56de\u57ce\u5377" : "\u56de\u57ce\u5377 x" + GameData.inventory[slot][1], 145);
		if (game.cursor == 1) {
			graphics.setColor(0xffffff);
			// A circle around (centerX, 150) whose diameter grows 16 pixels a frame.
			graphics.drawArc(centerX - game.animFrame * 8, 150 - game.animFrame * 8, game.animFrame * 16, game.animFrame * 16, 0, 360);
		}
	}

	void renderSmelting() {
		box(20, 20, width - 40, 280);
		center("\u9009\u62e9\u8981\u70bc\u5236\u7684\u7269\u54c1", 26);
		for (int i = 0; i < GameData.inventory.length; i++) {
			int y = 50 + i * 18;
			if (i == game.cursor) {
				graphics.setColor(0x2159);
				graphics.fillRect(30, y - 1, width - 60, 18);
			}
			text(GameData.inventory[i][0] == 111 ? "\u7a7a" : "#" + GameData.inventory[i][0] + "  x" + GameData.inventory[i][1], 40, y);
		}
		String[] results = { "\u70bc\u5236\u4e2d\u002e\u002e\u002e", "\u70bc\u5236\u5931\u8d25", "\u70bc\u5236\u6210\u529f\uff01", "\u65e0\u6cd5\u70bc\u5236" };
		// Phases 4 to 7 pick results[0] to results[3]. keyPressed sets 4 when an item is chosen or
		// 7 when it cannot be smelted, and smeltResult returns 5 or 6.
		if (game.phase >= 4) {
			box(50, 130, width - 100, 40);
			center(results[game.phase - 4], 142);
		}
	}

	void renderBattleStart() {
		renderField();
		// the screen flashes as the battle opens
		graphics.setColor(game.animFrame % 2 == 0 ? 0xffffff : 0);
		// A band centred on centerY grows 64 pixels a frame and alternates between white and black
		// each frame.
		graphics.fillRect(0, centerY - game.animFrame * 32, width, game.animFrame * 64);
	}

	/**
	 * The battle: ground, the party (action as colour, the active member marked), the enemies,
	 * the effects and the party's hit and magic points.
	 */
	void renderBattle() {
		graphics.setColor(0x203018);
		graphics.fillRect(0, 0, width, height);
		if (battleImages[1] != null)
			graphics.drawImage(battleImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x506030);
		graphics.fillRect(0, 200, width, 60);
		for (int m = 0; m < 3; m++) {
			// In the prologue (state 60) only member 0 is drawn, with no marker and no point
			// readout. Elsewhere members not yet in the party are skipped.
			if (game.nextState == 60 ? m > 0 : GameData.partyActive[m] == 0)
				continue;
			int[] u = game.unitStats[m];
			int y = 150 + game.lanes[m] * 12;
			// Action 7 (down) is drawn lying flat, 8 (hit) in red and 3 (attacking) in yellow; the
			// other actions tint the member by slot.
			graphics.setColor(u[0] == 7 ? 0x404040 : u[0] == 8 ? 0xff4040 : u[0] == 3 ? 0xffff60 : 0x4060ff + m * 0x3000);
			if (u[0] == 7)
				graphics.fillRect(u[2], y + 30, 36, 12);
			else
				graphics.fillRect(u[2] + 8, y + (u[3] < 0 ? u[3] + 6 : 0), 20, 42);
			if (m == game.activeSlot && game.nextState != 60) {
				graphics.setColor(0xffffff);
				graphics.fillTriangle(u[2] + 12, y - 12, u[2] + 24, y - 12, u[2] + 18, y - 4);
			}
			if (game.effectTick[m] != 0)
				renderEffect(game.effects[m], y);
			if (game.nextState != 60)
				text(GameData.hitPoints[m] + "/" + GameData.magicPoints[m], 4 + m * 80, 268);
		}
		for (int i = 0; i < game.units.length; i++) {
			MonsterSprite e = game.units[i];
			if (e == null || e.stats[0] == 10)
				continue;
			int y = 120 + e.stats[6] * 24;
			Image f = e.frames == null ? null : e.frames[e.flags[1] % e.frames.length];
			// A hit unit shows as a white block, and a dying unit flashes it on odd counters[2]
			// ticks.
			if (e.stats[0] == 8 || (e.stats[0] == 7 && e.counters[2] % 2 == 1)) {
				graphics.setColor(0xffffff);
				graphics.fillRect(e.stats[2], y, 32, 40);
			} else if (f != null)
				graphics.drawImage(f, e.stats[2] - e.flags[2] * 4, y, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xff3030);
			// Hit bar scaled to 32 pixels, so 15 of 30 points draws 16. Math.max keeps a zero
			// maximum from dividing by zero.
			graphics.fillRect(e.stats[2], y - 6, 32 * e.stats[8] / Math.max(1, e.stats[12]), 3);
		}
	}

	void renderEffect(int[] c, int y) {
		// playEffect sets c[0]: 10 or 11 for the strike and 12 for the light take the pale colour,
		// 6 and 7 (fire) orange, and 4 and 5 (bolt) cyan. The odd values widen the arc by 6
		// pixels, so it pulses.
		graphics.setColor(c[0] >= 10 ? 0xe0e0ff : c[0] >= 6 ? 0xff8020 : 0x80ffff);
		graphics.fillArc(c[1] + c[3], y + 10 + c[2] * 4, 16 + c[0] % 2 * 6, 16, 0, 360);
	}

	// the member a solo battle belongs to (phase)
	void renderBanner() {
		box(30, 60, width - 60, 40);
		String[] names = { "\u5251\u58eb", "\u6cd5\u5e08", "\u6b66\u50e7" };
		// phase must be 0, 1 or 2 to index names.
		center(names[game.phase] + "\u5355\u72ec\u6218\u6597", 72);
	}

	void renderBattleResult() {
		renderBattle();
		box(20, 60, width - 40, 130);
		// Only area 111 shows the party's levels and experience; any other value shows the short
		// result. updateParty sets area to the map id when every member is down.
		if (game.area != 111) {
			center("\u5931\u8d25", 80);
			return;
		}
		center("\u80dc\u5229", 70);
		String[] names = { "\u5251\u58eb", "\u6cd5\u5e08", "\u6b66\u50e7" };
		for (int i = 0; i < 3; i++)
			text(names[i] + "  \u7b49\u7ea7 " + GameData.levels[i] + "  \u7ecf\u9a8c " + GameData.experience[i]
					+ (game.levelUps[i] == 1 ? "  \u5347\u7ea7!" : ""), 30, 100 + i * 24);
		if (game.moveUp)
			center("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 172);
	}

	void renderGameOver() {
		if (game.phase == 0 && fadeImage != null) {
			// the picture closes in from above
			graphics.drawImage(fadeImage, 0, -height + game.animFrame * 20, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// In phase 1 the two halves start at opposite edges and travel 15 pixels a frame, meeting
		// at the centre at frame 8 (8 × 15 = 120). Other phases hold them joined at the centre.
		int x = game.phase == 1 ? game.animFrame * 15 : width / 2;
		if (gameOverImages[0] != null && gameOverImages[1] != null) {
			graphics.drawImage(gameOverImages[0], x, centerY, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(gameOverImages[1], width - x, centerY, Graphics.TOP | Graphics.LEFT);
		}
		// The closing text shows only for the first five frames of phase 2.
		if (game.phase == 2 && game.animFrame < 5)
			center("\u6e38\u620f\u7ed3\u675f", centerY + 50);
	}
}
