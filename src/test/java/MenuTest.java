/*
 * Drives the in-game menu through Play. Each test resets the static GameData, which all tests in
 * the JVM share, and places the player on a field. The tests cover saving then continuing from the
 * main menu, continuing on a corridor, the settings rows, the return scroll and smelting. Keys -7,
 * -2 and -5 open the menu, move down and select, and the settings tests show -4 raising a value
 * and -3 lowering one.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void newGame() {
		Play.reset();
		GameData.chapter = 6;
		GameData.storyStep = 5;
	}

	// the in-game menu, on row
	static void row(Play p, int row) {
		p.key(-7);
		for (int i = 0; i < row; i++)
			p.key(-2);
		assertEquals(row, p.game().menuRow);
	}

	@Test
	public void saveThenContinueRestoresTheGame() {
		// Map 1 at tile 12, 8 and the values set below are what the save must hold.
		Play p = Play.create().field(1, 12, 8);
		GameData.levels[1] = 4;
		GameData.inventory[3][0] = 7;
		GameData.inventory[3][1] = 2;
		GameData.eventFlags[28] = 9;
		GameData.speedLevel = 8;
		// Row 2 is save; selecting it sets phase 1.
		row(p, 2);
		p.key(-5);
		assertEquals(1, p.game().phase);
		p.key(-7);
		p.key(-7);
		// everything changes, then continue brings the save back
		GameData.mapId = 0;
		GameData.chapter = GameData.storyStep = GameData.playerTileX = 0;
		GameData.levels[1] = 1;
		GameData.inventory[3][0] = 111;
		GameData.eventFlags[28] = 0;
		GameData.speedLevel = 0;
		// A fresh Play reaches the main menu with sound off; down then select picks continue, and
		// one tick loads the save into state 5.
		Play q = Play.create().toMenu(-7);
		q.key(-2);
		q.key(-5);
		q.tick(1);
		assertEquals(5, q.game().nextState);
		assertEquals(1, GameData.mapId);
		assertEquals(12, GameData.playerTileX);
		assertEquals(8, GameData.playerTileY);
		assertEquals(6, GameData.chapter);
		assertEquals(5, GameData.storyStep);
		assertEquals(4, GameData.levels[1]);
		assertEquals(7, GameData.inventory[3][0]);
		assertEquals(9, GameData.eventFlags[28]);
		assertEquals(8, GameData.speedLevel);
		// A non-null tileMap shows that the saved map was loaded, not only the numbers.
		assertNotNull(q.game().tileMap);
	}

	@Test
	public void continueOnACorridorGoesOnAlongIt() {
		Play p = Play.create().field(32, 15, 10);
		// The facing saved here decides the direction continue walks on: right along row 10 from
		// 15 to the battle square at 20, which stays within the 40-tick bound.
		p.game().facing = 3;
		row(p, 2);
		p.key(-5);
		Play q = Play.create().toMenu(-7);
		q.key(-2);
		q.key(-5);
		// on along the corridor's row to its battle square at 20
		for (int i = 0; i < 40 && q.game().nextState == 5; i++)
			q.tick(1);
		assertEquals(2, q.game().nextState);
		assertEquals(20, GameData.playerTileX);
		assertEquals(10, GameData.playerTileY);
	}

	@Test
	public void settingsChangeWhatTheGameReads() {
		Play p = Play.create().field(1, 12, 8);
		MenuScreen g = p.game();
		row(p, 4);
		p.key(-4);
		// reset set speedLevel to 5 and animSpeedLevel to 2, so -4 gives 6 and -3 gives 1.
		assertEquals(6, GameData.speedLevel);
		p.key(-2);
		p.key(-3);
		assertEquals(1, GameData.animSpeedLevel);
		p.key(-2);
		p.key(-4);
		assertEquals(1, g.autoSave);
		// the sound row follows the title's answer (no): on starts the field music, off stops it
		p.key(-1);
		p.key(-1);
		p.key(-1);
		// Clearing musicFile makes the next assertion prove that switching sound on starts the
		// music again.
		g.soundPlayer.musicFile = null;
		p.key(-4);
		assertEquals(1, GameData.soundVolume);
		assertEquals("/sound/field_1.mid", g.soundPlayer.musicFile);
		assertEquals(-1, g.soundPlayer.pendingMusic);
		p.key(-4);
		assertEquals(0, GameData.soundVolume);
		// With volume back at 0, a new sound is held, so pendingMusic reads 0.
		g.playSound("/sound/victory.mid", false, 0);
		assertEquals(0, g.soundPlayer.pendingMusic);
		p.key(-7);
		assertEquals(5, g.nextState);
	}

	@Test
	public void theReturnScrollLeadsToTheHomeTown() {
		Play p = Play.create().field(4, 12, 8);
		MenuScreen g = p.game();
		GameData.inventory[0][0] = 2;
		GameData.inventory[0][1] = 5;
		// Event flag 28 picks the home town: 0, 9, 12 and 15 lead to maps 1, 10, 32 and 14.
		int[] towns = { 0, 9, 12, 15 };
		int[] maps = { 1, 10, 32, 14 };
		for (int t = 0; t < 4; t++) {
			GameData.eventFlags[28] = towns[t];
			row(p, 0);
			p.key(-5);
			assertEquals(65, g.nextState);
			p.key(-5);
			while (g.nextState == 65)
				p.tick(1);
			assertEquals(5, g.nextState);
			assertEquals(maps[t], GameData.mapId);
			// Slot 0 held five scrolls and each trip spends one, so the count is 4, 3, 2 and 1.
			assertEquals(4 - t, GameData.inventory[0][1]);
			// next to the way into the town
			int[] at = g.maps.find(0, towns[t]);
			// The player lands at a Manhattan distance of 2 from the town's entrance tile found on
			// map 0.
			assertEquals(2, Math.abs(at[0] - GameData.playerTileX) + Math.abs(at[1] - GameData.playerTileY));
			// Returns to map 4 at 12, 8 so each round starts from the same field.
			GameData.playerTileX = 12;
			GameData.playerTileY = 8;
			p.enter(4);
		}
	}

	@Test
	public void smeltingImprovesOrSpendsTheItem() {
		Play p = Play.create().field(1, 12, 8);
		MenuScreen g = p.game();
		// what play hands out: one each
		GameData.inventory[0][0] = 5;
		GameData.inventory[0][1] = 1;
		GameData.inventory[1][0] = 2;
		GameData.inventory[1][1] = 1;
		g.autoSave = 1;
		// nextInt always returning 0 makes the smelt succeed, and n - 1 below makes it fail.
		g.random.random = new Random() {
			public int nextInt(int n) {
				return 0;
			}
		};
		row(p, 1);
		p.key(-5);
		assertEquals(66, g.nextState);
		p.key(-5);
		assertEquals(4, g.phase);
		// Eight ticks play the smelting out from phase 4 to the result in phase 6.
		p.tick(8);
		assertEquals(6, g.phase);
		// the one used up, one of the next item in the freed slot
		assertEquals(6, GameData.inventory[0][0]);
		assertEquals(1, GameData.inventory[0][1]);
		// autosave wrote the records
		GameData.inventory[0][0] = 111;
		// autoSave 1 made the smelt write the records, so loading brings back item 6.
		assertTrue(g.random.loadGame());
		assertEquals(6, GameData.inventory[0][0]);
		// a failure spends the item all the same
		g.random.random = new Random() {
			public int nextInt(int n) {
				return n - 1;
			}
		};
		p.key(-5);
		p.key(-5);
		p.tick(8);
		assertEquals(5, g.phase);
		assertEquals(111, GameData.inventory[0][0]);
		// an empty slot and the return scroll cannot be smelted
		p.key(-5);
		p.key(-5);
		assertEquals(7, g.phase);
		p.key(-5);
		p.key(-2);
		p.key(-5);
		assertEquals(7, g.phase);
		// The scroll in slot 1 was refused and keeps its count of 1.
		assertEquals(1, GameData.inventory[1][1]);
		p.key(-7);
		assertEquals(61, g.nextState);
	}
}
