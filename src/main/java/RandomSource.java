/*
 * Wraps a java.util.Random, serves texts by key from a table that getText builds on its first
 * call, and saves and loads game state as int arrays in the RecordStore "mir2". store encodes a
 * two-dimensional array as a row count, then each row's length and its ints; read decodes that
 * layout and returns null on any failure. loadGame and copy take that null as no saved data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Random numbers, the game's texts and the saved game. The save is one RecordStore: record 1 holds
 * the game (saveGame), records n, n+1 and n+2 the inventory, progress and characters.
 */
public class RandomSource {
	MenuScreen game;
	Random random;
	Hashtable texts;

	public RandomSource(MenuScreen game) {
		this.game = game;
		random = new Random();
	}

	public int nextInt(int range) {
		return random.nextInt(range);
	}

	/**
	 * Texts come from /text/text.txt, one "key=text" a line, UTF-8.
	 */
	public String getText(String key) {
		// The table is built only once. If reading fails it stays empty but non-null, so every key
		// then returns null and the file is never read again.
		if (texts == null) {
			texts = new Hashtable();
			try {
				String[] lines = readLines("/text/text.txt");
				for (int i = 0; i < lines.length; i++) {
					int eq = lines[i].indexOf('=');
					// eq > 0 skips lines without '=' and lines whose key would be empty. The text
					// keeps everything after the first '=', and a repeated key keeps its last
					// line.
					if (eq > 0)
						texts.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (String) texts.get(key);
	}

	/**
	 * The lines of a UTF-8 text resource.
	 */
	static String[] readLines(String path) throws Exception {
		InputStream in = ResourceLoader.getResourceAsStream(RandomSource.class, path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// A missing resource leaves in null, so this read throws, and getText catches it.
		while ((b = in.read()) != -1)
			out.write(b);
		in.close();
		String all = new String(out.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		for (int start = 0; start < all.length();) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			// trim removes the '\r' of CRLF endings. A final newline adds no empty line because
			// the loop stops once start reaches the length, so "a=b\r\nc=d\n" gives two lines.
			lines.addElement(all.substring(start, end).trim());
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ==========================================================================================//
	public void saveGame() {
		// The 14 values go in one row, and loadGame reads them back by position 0 to 13, so the
		// two lists must change together.
		store(1, new int[][] { { GameData.mapId, GameData.chapter, GameData.storyStep, GameData.playerTileX,
				GameData.playerTileY, GameData.viewStartX, GameData.viewStartY, GameData.scrollOffsetX,
				GameData.scrollOffsetY, GameData.soundOption, GameData.speedLevel, GameData.animSpeedLevel,
				game.autoSave, game.facing } });
	}

	/**
	 * loadGame reads inventory, progress and characters from records 2, 3 and 4, so these saves
	 * line up with it when called with record 2.
	 */
	public void saveInventory(short record) {
		store(record, GameData.inventory);
	}

	public void saveProgress(short record) {
		store(record + 1, new int[][] { GameData.eventFlags });
	}

	public void saveCharacters(short record) {
		store(record + 2, new int[][] { GameData.partyActive, GameData.levels, GameData.experience,
				GameData.hitPoints, GameData.maxHitPoints, GameData.magicPoints, GameData.maxMagicPoints });
	}

	/**
	 * Reads the saved game back into GameData; false when there is none.
	 */
	public boolean loadGame() {
		int[][] g = read(1);
		if (g == null)
			return false;
		GameData.mapId = g[0][0];
		GameData.chapter = g[0][1];
		GameData.storyStep = g[0][2];
		GameData.playerTileX = g[0][3];
		GameData.playerTileY = g[0][4];
		GameData.viewStartX = g[0][5];
		GameData.viewStartY = g[0][6];
		GameData.scrollOffsetX = g[0][7];
		GameData.scrollOffsetY = g[0][8];
		GameData.soundOption = g[0][9];
		GameData.speedLevel = g[0][10];
		GameData.animSpeedLevel = g[0][11];
		game.autoSave = g[0][12];
		game.facing = (byte) g[0][13];
		// If a record is missing or unreadable, read returns null and copy leaves that array as it
		// was.
		copy(read(2), GameData.inventory);
		copy(read(3), new int[][] { GameData.eventFlags });
		copy(read(4), new int[][] { GameData.partyActive, GameData.levels, GameData.experience,
				GameData.hitPoints, GameData.maxHitPoints, GameData.magicPoints, GameData.maxMagicPoints });
		return true;
	}

	void copy(int[][] from, int[][] to) {
		// from must have at least as many rows as to, each at least as long as the matching row of
		// to.
		for (int i = 0; from != null && i < to.length; i++)
			System.arraycopy(from[i], 0, to[i], 0, to[i].length);
	}

	void store(int record, int[][] data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Counts are written as one byte and read back signed, so only counts up to 127
			// round-trip.
			out.writeByte(data.length);
			for (int i = 0; i < data.length; i++) {
				out.writeByte(data[i].length);
				for (int j = 0; j < data[i].length; j++)
					out.writeInt(data[i][j]);
			}
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("mir2", true);
			// Record ids start at 1 and setRecord needs an existing id, so empty records are added
			// first; writing record 4 into a new store adds records 1 to 4.
			while (rs.getNumRecords() < record)
				rs.addRecord(null, 0, 0);
			rs.setRecord(record, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int[][] read(int record) {
		try {
			RecordStore rs = RecordStore.openRecordStore("mir2", false);
			// A record beyond the store gives null, and an empty padding record has no bytes. Both
			// throw below and end in null, as does opening a store that doesn't exist.
			byte[] b = rs.getNumRecords() < record ? null : rs.getRecord(record);
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			int[][] data = new int[in.readByte()][];
			for (int i = 0; i < data.length; i++) {
				data[i] = new int[in.readByte()];
				for (int j = 0; j < data[i].length; j++)
					data[i][j] = in.readInt();
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
