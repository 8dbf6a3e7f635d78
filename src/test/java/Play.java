import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boots MicroEmulator headless once and drives a GameCanvas tick by tick, as the game thread and
 * the phone's keys would.
 */
public class Play {
	static boolean booted;
	GameCanvas canvas;
	Image screen = Image.createImage(240, 320);
	Graphics g = screen.getGraphics();

	static void boot() {
		if (!booted)
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--device", "org/microemu/device/large/device.xml" });
		booted = true;
	}

	Play() {
		canvas = new GameCanvas(new Mir2());
	}

	static Play create() {
		boot();
		return new Play();
	}

	/**
	 * GameData as a new process has it, for a test method that follows another in the same JVM.
	 */
	static void reset() {
		GameData.newGame();
		GameData.soundOption = 1;
		GameData.speedLevel = 5;
		GameData.animSpeedLevel = 2;
	}

	void tick(int n) {
		for (int i = 0; i < n; i++)
			canvas.paint(g);
	}

	void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		tick(1);
	}

	// holds a key down for n ticks
	void hold(int code, int n) {
		canvas.keyPressed(code);
		tick(n);
		canvas.keyReleased(code);
		tick(2);
	}

	MenuScreen game() {
		return canvas.menuScreen;
	}

	/**
	 * Into the field of map at x, y, behind the main menu (sound off).
	 */
	Play field(int map, int x, int y) {
		toMenu(-7);
		GameData.mapId = map;
		GameData.playerTileX = x;
		GameData.playerTileY = y;
		game().maps.resetMap();
		game().startLevel(4, 5);
		tick(1);
		return this;
	}

	/**
	 * Onto map from the field, where its data places the player.
	 */
	void enter(int map) {
		game().maps.resetMap();
		GameData.mapId = map;
		game().startLevel(61, 5);
		tick(1);
	}

	/**
	 * Plays a story scene to its end, reading each page.
	 */
	void scene() {
		for (int i = 0; i < 2000 && game().nextState == 7; i++) {
			tick(1);
			if (i % 3 == 0)
				key(-5);
		}
	}

	/**
	 * Through the intro (sound on with -6, off with -7) to the main menu.
	 */
	Play toMenu(int soundKey) {
		tick(30);
		key(soundKey);
		key(-5);
		tick(20);
		return this;
	}
}
