/*
 * Plays the story through Play. Each test resets GameData, sets chapter and storyStep, then places
 * the player on a map, where state 7 means a scene is running. Scenes move the player, add party
 * members and advance storyStep and chapter. The tests also run the opening and prologue from the
 * main menu, the tutorial pages and the ending, which saves and returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StoryTest {
	@Before
	public void newGame() {
		Play.reset();
	}

	@Test
	public void aNewGameRunsTheOpeningAndPrologueIntoTheField() {
		Play p = Play.create().toMenu(-7);
		MenuScreen g = p.game();
		// what a finished game left behind
		GameData.mapId = 21;
		GameData.chapter = 7;
		p.key(-5);
		p.tick(10);
		assertEquals(100, g.nextState);
		assertTrue(g.blueBackground);
		p.key(-5);
		assertEquals(100, g.nextState);
		// Waits at most 200 ticks for actionCode 2, after which select moves on to state 60.
		for (int i = 0; i < 200 && g.actionCode != 2; i++)
			p.tick(1);
		p.key(-5);
		assertEquals(60, g.nextState);
		assertEquals(104, g.actionCode);
		// Presses select on each tick, at most 400, until the prologue leaves state 60.
		for (int i = 0; i < 400 && g.nextState == 60; i++) {
			p.tick(1);
			// the enemy of the prologue
			if (g.animStage == 12)
				assertEquals(22, g.units[0].stats[4]);
			p.key(-5);
		}
		assertEquals(0, GameData.mapId);
		assertEquals(0, GameData.chapter);
		assertEquals(45, GameData.hitPoints[0]);
		// The prologue's images are released once it ends.
		assertNull(g.renderer.prologueImages[0]);
		// the chapter begins with its first scene
		assertEquals(7, g.nextState);
		assertEquals(g.random.getText("scenario_0_0"), g.dialogText);
	}

	@Test
	public void aSceneWalksToItsWaypointsAndReturnsToTheField() {
		// The scene places the player at 11, 24, whatever position field() gave.
		Play p = Play.create().field(0, 5, 5);
		MenuScreen g = p.game();
		assertEquals(7, g.nextState);
		assertEquals(11, GameData.playerTileX);
		assertEquals(24, GameData.playerTileY);
		p.key(-5);
		p.key(-5);
		// Two pages of text move storyStep from 0 to 1 and start the walk.
		assertEquals(1, GameData.storyStep);
		// the walk: up to row 20, left to column 8, up to row 19, then the next text
		for (int i = 0; i < 100 && GameData.storyStep == 1; i++)
			p.tick(1);
		assertEquals(8, GameData.playerTileX);
		assertEquals(19, GameData.playerTileY);
		assertEquals(g.random.getText("scenario_0_2"), g.dialogText);
		p.key(-5);
		p.key(-5);
		assertEquals(5, g.nextState);
		assertEquals(3, GameData.storyStep);
		// the next chapter begins on the map that names it
		p.enter(1);
		assertEquals(7, g.nextState);
		assertEquals(1, GameData.chapter);
		assertEquals(0, GameData.storyStep);
	}

	@Test
	public void thePartyGrowsAsTheStoryTells() {
		GameData.chapter = 1;
		GameData.storyStep = 3;
		Play p = Play.create().field(4, 20, 7);
		// Only the first member is active; the chapter 1 scene on map 4 adds the second at step
		// 14, and the third joins only on map 10.
		assertArrayEquals(new int[] { 1, 0, 0 }, GameData.partyActive);
		p.scene();
		assertEquals(14, GameData.storyStep);
		assertArrayEquals(new int[] { 1, 1, 0 }, GameData.partyActive);
		p.enter(9);
		p.scene();
		assertEquals(3, GameData.storyStep);
		assertEquals(0, GameData.partyActive[2]);
		p.enter(10);
		p.scene();
		assertEquals(5, GameData.storyStep);
		assertArrayEquals(new int[] { 1, 1, 1 }, GameData.partyActive);
	}

	// the map each story step of a solo battle is fought on is reached with the story still there
	@Test
	public void everySoloBattleAndWalkComesInStoryOrder() {
		GameData.chapter = 2;
		GameData.storyStep = 5;
		Play p = Play.create().field(11, 2, 10);
		p.scene();
		// through both walks of the tomb: the last ends at 14, 10
		assertEquals(22, GameData.storyStep);
		assertEquals(14, GameData.playerTileX);
		assertEquals(10, GameData.playerTileY);
		GameData.chapter = 3;
		GameData.storyStep = 15;
		p.enter(14);
		// Map 14 has nothing for step 15, so the step stays until map 15 plays its scene.
		assertEquals(15, GameData.storyStep);
		p.enter(15);
		p.scene();
		assertEquals(17, GameData.storyStep);
		p.enter(14);
		assertEquals(4, GameData.chapter);
		GameData.chapter = 5;
		GameData.storyStep = 3;
		// Alternating maps 24 and 21 takes chapter 6 from step 1 to 3; a visit that does not match
		// the current step leaves it unchanged (map 24 at steps 2 and 3).
		int[] maps = { 24, 21, 24, 21, 24 };
		int[] steps = { 1, 2, 2, 3, 3 };
		for (int i = 0; i < maps.length; i++) {
			p.enter(maps[i]);
			p.scene();
			assertEquals(6, GameData.chapter);
			assertEquals(steps[i], GameData.storyStep);
		}
		p.enter(14);
		assertEquals(4, GameData.storyStep);
	}

	@Test
	public void theTutorialSetsTheStartAndLeavesOrRepeats() {
		Play p = Play.create().field(1, 10, 10);
		MenuScreen g = p.game();
		// actionCode 104 makes the right soft key open the 16-page tutorial, pages 0 to 15.
		g.actionCode = 104;
		p.key(-7);
		assertEquals(104, g.nextState);
		assertEquals(16, g.explainLength);
		for (int i = 0; i < 15; i++)
			p.key(-5);
		assertEquals(15, g.animStage);
		// any other key on the last page repeats
		p.key(-4);
		assertEquals(0, g.animStage);
		assertEquals(104, g.nextState);
		// Going through the pages sets the starting magic points and the item in slot 1.
		assertEquals(10, GameData.maxMagicPoints[0]);
		assertEquals(3, GameData.inventory[1][0]);
		for (int i = 0; i < 16; i++)
			p.key(-5);
		assertEquals(5, g.nextState);
		// the right soft key now opens the menu
		p.key(-7);
		assertEquals(61, g.nextState);
	}

	@Test
	public void theLastChapterSavesAndEnds() {
		GameData.chapter = 6;
		GameData.storyStep = 12;
		Play p = Play.create().field(15, 5, 5);
		MenuScreen g = p.game();
		// Entering map 15 at chapter 6, step 12 has already moved the chapter to 7.
		assertEquals(7, GameData.chapter);
		p.scene();
		assertEquals(27, g.nextState);
		assertEquals(g.random.getText("ending"), g.dialogText);
		// Clearing the chapter before loading proves the ending saved chapter 7, step 4.
		GameData.chapter = 0;
		assertTrue(g.random.loadGame());
		assertEquals(7, GameData.chapter);
		assertEquals(4, GameData.storyStep);
		// As after the opening, actionCode 2 marks where select returns to the main menu, state 4.
		for (int i = 0; i < 200 && g.actionCode != 2; i++)
			p.tick(1);
		p.key(-5);
		assertEquals(4, g.nextState);
	}
}
