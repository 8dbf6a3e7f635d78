import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FieldTest {
	@Before
	public void newGame() {
		Play.reset();
	}

	static Play play(int map, int x, int y, int chapter, int step) {
		GameData.chapter = chapter;
		GameData.storyStep = step;
		return Play.create().field(map, x, y);
	}

	@Test
	public void walkingIntoAWallSideSteps() {
		// the house on map 0 spans x 13-17 from row 5: below its corner the way left is open
		Play p = play(0, 13, 3, 6, 5);
		p.hold(-2, 10);
		assertEquals(12, GameData.playerTileX);
		assertTrue(GameData.playerTileY >= 4);
	}

	@Test
	public void theViewScrollsThenThePlayerMovesOffCentre() {
		Play p = play(0, 8, 12, 6, 5);
		assertEquals(1, GameData.viewStartX);
		// the player stays at the centre while the board scrolls under him
		p.canvas.keyPressed(-4);
		for (int i = 0; i < 4; i++) {
			p.tick(1);
			assertEquals(0x3050ff, player(p, 120 + 12));
		}
		p.canvas.keyReleased(-4);
		p.tick(2);
		assertTrue(GameData.viewStartX > 1);
		assertEquals(0, GameData.scrollOffsetX);
		p.hold(-4, 40);
		// at the map's edge: the view stops, the player walks to the last square before the wall
		assertEquals(5, GameData.viewStartX);
		assertEquals(18, GameData.playerTileX);
		assertEquals(12, GameData.scrollOffsetX);
		int[] screen = p.game().logic.tileToScreen(new int[] { GameData.playerTileX, GameData.playerTileY });
		assertEquals(8 + 13 * 16, screen[0]);
		// off centre he moves in half steps
		p.canvas.keyPressed(-3);
		p.tick(1);
		assertEquals(11, GameData.scrollOffsetX);
		assertEquals(0x3050ff, player(p, 120 + 11 * 8 + 3));
	}

	// the colour drawn at screen x on the player's row
	static int player(Play p, int x) {
		int[] rgb = new int[1];
		p.screen.getRGB(rgb, 0, 1, x, 162, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aDoorLeadsIntoTheShopWithItsBanner() {
		Play p = play(0, 4, 10, 6, 5);
		GameData.hitPoints[1] = 0;
		GameData.magicPoints[0] = 1;
		p.hold(-1, 12);
		p.tick(20);
		assertEquals(40, GameData.mapId);
		// the inn restores the party
		assertEquals(GameData.maxHitPoints[1], GameData.hitPoints[1]);
		assertEquals(GameData.maxMagicPoints[0], GameData.magicPoints[0]);
		assertEquals(5, p.game().nextState);
		assertEquals("\u65C5\u5E97", p.game().bannerName);
		// two squares from the way back out
		assertEquals(7, GameData.playerTileX);
		assertEquals(17, GameData.playerTileY);
		p.hold(-2, 8);
		p.tick(20);
		assertEquals(0, GameData.mapId);
		assertEquals(4, GameData.playerTileX);
		assertEquals(10, GameData.playerTileY);
	}

	@Test
	public void aPortalAndAnExitChangeTheMap() {
		Play p = play(9, 10, 3, 6, 5);
		p.hold(-1, 8);
		p.tick(20);
		assertEquals(12, GameData.mapId);
		assertEquals(2, GameData.playerTileX);
		assertEquals(4, GameData.playerTileY);
		GameData.playerTileX = 10;
		GameData.playerTileY = 41;
		p.enter(0);
		p.hold(-2, 8);
		assertEquals(9, p.game().nextState);
		p.tick(20);
		assertEquals(1, GameData.mapId);
		assertEquals(0, p.game().area);
		assertEquals(10, GameData.playerTileX);
		assertEquals(2, GameData.playerTileY);
		assertEquals(5, p.game().nextState);
	}

	@Test
	public void theTalkBlockHoldsThePlayerEarlyInTheStory() {
		Play p = play(1, 15, 16, 1, 3);
		// no encounter in the way
		p.game().monsterPresent = false;
		p.hold(-2, 8);
		assertEquals(8, p.game().nextState);
		assertTrue(p.game().dialogText.startsWith(p.game().random.getText("talk_2_1")));
		assertEquals(1, GameData.mapId);
		p.key(-5);
		assertEquals(5, p.game().nextState);
		// the exit is not stood on: the player walks away from it
		assertEquals(18, GameData.playerTileY);
		p.key(-2);
		assertEquals(18, GameData.playerTileY);
		p.hold(-1, 4);
		assertTrue(GameData.playerTileY < 18);
		// nor is a fence
		GameData.playerTileX = 25;
		GameData.playerTileY = 10;
		p.enter(1);
		p.hold(-4, 8);
		assertEquals(25, GameData.playerTileX);
	}

	@Test
	public void aMonsterNextToThePlayerStartsABattle() {
		Play p = play(1, 10, 10, 6, 5);
		MenuScreen g = p.game();
		g.monsters.positions[2][0] = 11 * 16;
		g.monsters.positions[2][1] = 10 * 16;
		p.key(-2);
		p.tick(2);
		assertTrue(g.nextState == 2 || g.nextState == 63);
		assertEquals(2, g.monsterMet);
		p.tick(10);
		assertEquals(63, g.nextState);
		assertNotNull(g.units[0]);
	}

	@Test
	public void aMonsterNextToThePlayerOffCentreIsNear() {
		// by the map's corner the player stands off the view's centre both ways
		Play p = play(1, 2, 2, 6, 5);
		MenuScreen g = p.game();
		assertTrue(GameData.scrollOffsetX < 0 && GameData.scrollOffsetY < 0);
		g.monsters.positions[0][0] = 2 * 16;
		g.monsters.positions[0][1] = 3 * 16;
		assertEquals(1, g.logic.isNearPlayer(0));
		g.monsters.positions[0][1] = 5 * 16;
		assertEquals(0, g.logic.isNearPlayer(0));
	}

	@Test
	public void theStatusWindowFreezesTheMonsters() {
		Play p = play(1, 14, 10, 6, 5);
		MenuScreen g = p.game();
		p.key(-6);
		assertTrue(g.showStatus);
		int[] before = g.monsters.positions[0].clone();
		p.tick(20);
		assertArrayEquals(before, g.monsters.positions[0]);
		p.key(-6);
		p.tick(20);
		assertFalse(g.showStatus);
		assertFalse(before[0] == g.monsters.positions[0][0] && before[1] == g.monsters.positions[0][1]);
	}

	@Test
	public void aCorridorWalksOnLeadsAcrossAndHasBattleSquares() {
		Play p = play(32, 35, 10, 6, 5);
		MenuScreen g = p.game();
		g.facing = 3;
		p.tick(12);
		assertEquals(9, g.nextState);
		while (g.nextState == 9)
			p.tick(1);
		assertEquals(33, GameData.mapId);
		assertTrue(GameData.playerTileX <= 3);
		// the hero walks right by himself to the battle square at 12
		for (int i = 0; i < 40 && g.nextState == 5; i++)
			p.tick(1);
		assertEquals(2, g.nextState);
		assertEquals(12, GameData.playerTileX);
		p.tick(1);
		// the square is used once
		assertEquals(0, g.tileMap[10][12]);
		GameData.playerTileX = 5;
		p.enter(33);
		p.key(-3);
		p.tick(3);
		assertTrue(GameData.playerTileX < 5);
	}
}
