import javax.microedition.lcdui.Image;

/**
 * The map manager: loads the map data of GameData.mapId, spawns its field monsters, places the
 * player and changes scenes through doors, portals and exits.
 *
 * A map is /map/ID.txt: "width height kind town level types..." (kind 1 = corridor, town -1 = none),
 * its name, one row of characters a line, then "L char floor tile" legend rows, "E tile map" links
 * and "S chapter step x y facing" story rows: the story waits at that step there, or the chapter
 * before ends there; a scene that reaches the step goes on from there. '.' is floor, '#' wall,
 * 'm' floor with a monster home.
 */
public class Canvas2 {
	MenuScreen game;
	String name;
	boolean corridor;
	int town, level;
	int[] types = new int[0];
	int[][] links = new int[0][], stories = new int[0][];

	public Canvas2(MenuScreen game) {
		this.game = game;
	}

	// loading steps of the intro
	void init() {
		game.nearRange = 24;
		game.animSpeed = 4;
		game.monsterRange = 48;
	}

	void setup() {
		game.monsters.count = 0;
	}

	void reset() {
		resetMap();
	}

	Image loadImage(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (Exception e) {
			System.out.println("Image loading Error! " + path);
			return null;
		}
	}

	void disposeImage(Image image) {
		System.gc();
	}

	void resetMap() {
		game.floorMap = game.tileMap = null;
		game.monsters.count = 0;
		game.monsterPresent = false;
	}

	/**
	 * Loads the map of GameData.mapId; the player stands distance squares from the first square
	 * holding tile, or where he is when tile is 0.
	 */
	void enterMap(int distance, int tile) {
		load();
		int[] at = tile != 0 ? find(tile, -1) : null;
		if (at != null)
			place(distance, at);
		else
			game.putPlayer(game.facing, GameData.playerTileX, GameData.playerTileY);
		arrive();
	}

	/**
	 * kind 100 door, 200 portal, 300 exit: the map the tile links to, the player two squares from
	 * the tile that leads back.
	 */
	void changeScene(int kind, int tile) {
		int from = GameData.mapId;
		int to = link(tile);
		if (to < 0)
			return;
		// an inn's door restores the party
		if (tile == 101 || tile == 105 || tile == 115)
			for (int m = 0; m < 3; m++) {
				GameData.hitPoints[m] = GameData.maxHitPoints[m];
				GameData.magicPoints[m] = GameData.maxMagicPoints[m];
			}
		resetMap();
		GameData.mapId = to;
		load();
		int[] at = find(0, from);
		if (at != null)
			place(2, at);
		arrive();
	}

	int link(int tile) {
		for (int i = 0; i < links.length; i++)
			if (links[i][0] == tile)
				return links[i][1];
		return -1;
	}

	// the first square holding tile, or (tile 0) linking to map
	int[] find(int tile, int map) {
		for (int y = 0; y < game.mapHeight; y++)
			for (int x = 0; x < game.mapWidth; x++)
				if (tile != 0 ? game.tileMap[y][x] == tile : game.tileMap[y][x] != 0 && link(game.tileMap[y][x]) == map)
					return new int[] { x, y };
		return null;
	}

	boolean free(int x, int y) {
		return x > 0 && y > 0 && x < game.mapWidth && y < game.mapHeight && game.floorMap[y][x] == 0 && game.tileMap[y][x] == 0;
	}

	void place(int distance, int[] at) {
		for (int d = distance; d > 0; d--)
			for (int dir = 0; dir < 4; dir++) {
				int dx = dir == 2 ? -1 : dir == 3 ? 1 : 0, dy = dir == 0 ? 1 : dir == 1 ? -1 : 0;
				if (free(at[0] + dx, at[1] + dy) && free(at[0] + dx * d, at[1] + dy * d)) {
					game.putPlayer(dir, at[0] + dx * d, at[1] + dy * d);
					return;
				}
			}
	}

	/**
	 * After a map is loaded: the town it names, the field reset, and a story scene when the map
	 * names the current step or the next chapter's first.
	 */
	void arrive() {
		if (town >= 0)
			GameData.eventFlags[28] = town;
		game.resetWindows();
		if (game.sceneHold == 99)
			game.sceneHold = 0;
		// the chapter's last step: the one after its last text
		int end = 30;
		while (end > 0 && text(GameData.chapter, end - 1) == null)
			end--;
		for (int i = 0; i < stories.length; i++) {
			int[] s = stories[i];
			if ((s[0] != GameData.chapter || s[1] != GameData.storyStep)
					&& (s[1] != 0 || s[0] != GameData.chapter + 1 || GameData.storyStep != end))
				continue;
			GameData.chapter = s[0];
			GameData.storyStep = s[1];
			game.putPlayer(s[4], s[2], s[3]);
			// a step without a text is where the last scene ended: this one begins at the next
			if (text(s[0], s[1]) == null)
				GameData.storyStep++;
			// on a corridor the scene waits for its square
			if (!corridor && text(s[0], GameData.storyStep) != null) {
				game.setText("scenario_" + s[0] + "_" + GameData.storyStep);
				// on entering the field at once, after a scene change when it ends
				if (game.nextState == 5)
					game.nextState = 7;
				else
					game.actionCode = 7;
			}
			return;
		}
	}

	/**
	 * A scene that reaches a step a row of this map names goes on from the row's square.
	 */
	void goOn() {
		for (int i = 0; i < stories.length; i++)
			if (stories[i][0] == GameData.chapter && stories[i][1] == GameData.storyStep)
				game.putPlayer(stories[i][4], stories[i][2], stories[i][3]);
	}

	String text(int chapter, int step) {
		return game.random.getText("scenario_" + chapter + "_" + step);
	}

	void load() {
		try {
			String[] lines = RandomSource.readLines("/map/" + GameData.mapId + ".txt");
			int[] head = numbers(lines[0]);
			int w = head[0], h = head[1];
			corridor = head[2] == 1;
			town = head[3];
			level = head[4];
			types = new int[head.length - 5];
			System.arraycopy(head, 5, types, 0, types.length);
			name = lines[1];
			int[][] legend = new int[128][];
			legend['.'] = legend['m'] = new int[] { 0, 0 };
			legend['#'] = new int[] { 1, 1 };
			int nLinks = 0, nStories = 0, l = 0, r = 0;
			for (int i = 2 + h; i < lines.length; i++) {
				if (lines[i].startsWith("L "))
					legend[lines[i].charAt(2)] = numbers(lines[i].substring(4));
				nLinks += lines[i].startsWith("E ") ? 1 : 0;
				nStories += lines[i].startsWith("S ") ? 1 : 0;
			}
			links = new int[nLinks][];
			stories = new int[nStories][];
			for (int i = 2 + h; i < lines.length; i++) {
				if (lines[i].startsWith("E "))
					links[l++] = numbers(lines[i].substring(2));
				else if (lines[i].startsWith("S "))
					stories[r++] = numbers(lines[i].substring(2));
			}
			game.mapWidth = w;
			game.mapHeight = h;
			game.floorMap = new byte[h][w];
			game.tileMap = new byte[h][w];
			game.monsters.count = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					char c = lines[2 + y].charAt(x);
					game.floorMap[y][x] = (byte) legend[c][0];
					game.tileMap[y][x] = (byte) legend[c][1];
					if (c == 'm' && game.monsters.count < game.monsters.positions.length)
						spawn(game.monsters.count++, x, y);
				}
			game.monsterPresent = types.length > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a field monster at home on x, y
	void spawn(int i, int x, int y) {
		Inventory s = game.monsters;
		s.homeTiles[i][0] = x;
		s.homeTiles[i][1] = y;
		s.positions[i] = game.logic.tileToPixel(s.homeTiles[i]);
		game.logic.updateBounds(i);
		s.heading[i] = (byte) game.random.nextInt(4);
		s.calmTimer[i] = s.frozen[i] = s.near[i] = 0;
	}

	static int[] numbers(String line) {
		int count = 0;
		for (int i = 0; i < line.length(); i++)
			if (line.charAt(i) == ' ')
				count++;
		int[] result = new int[count + 1];
		for (int i = 0, start = 0; i <= count; i++) {
			int end = line.indexOf(' ', start);
			result[i] = Integer.parseInt(line.substring(start, end < 0 ? line.length() : end));
			start = end + 1;
		}
		return result;
	}
}
