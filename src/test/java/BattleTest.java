/*
 * JUnit tests that fight battles through the Play harness and check the GameData and MenuScreen
 * state they leave. Each test starts from Play.reset. battle places a monster one square right of
 * the player and ticks until nextState reaches 63 or 64, and enemy then replaces the opponents
 * with a single type-1 MonsterSprite. Keys and ticks drive each fight, and the assertions read
 * state numbers, experience, levels and hit points. The last test reloads MonsterSprite through a
 * class loader that delivers resources one byte per read.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
	@Before
	public void newGame() {
		Play.reset();
	}

	/**
	 * A battle met in the field of map (chapter 6 unless set), fought by the test.
	 */
	static Play battle(int map) {
		// A chapter of 0 counts as unset, so a test that chose its own chapter keeps it.
		if (GameData.chapter == 0)
			GameData.chapter = 6;
		// by then all three have joined
		GameData.partyActive = new int[] { 1, 1, 1 };
		Play p = Play.create().field(map, 14, 10);
		MenuScreen g = p.game();
		// Positions are in pixels at 16 per square, so tile 15,10 is right beside the player's
		// 14,10.
		g.monsters.positions[0][0] = 15 * 16;
		g.monsters.positions[0][1] = 10 * 16;
		for (int i = 0; i < 20 && g.nextState != 63 && g.nextState != 64; i++)
			p.tick(1);
		p.tick(1);
		return p;
	}

	// one enemy of type 1 with hp hit points, in reach of the front member
	static MonsterSprite enemy(MenuScreen g, int hp) {
		// The fresh four-slot array holds only slot 0, so one kill leaves no opponent. stats[8] is
		// the value the tests watch fall under attacks, and stats[12] starts equal to it.
		g.units = new MonsterSprite[4];
		MonsterSprite e = g.units[0] = new MonsterSprite(1, 0, 1);
		e.stats[8] = e.stats[12] = hp;
		e.stats[2] = 100;
		return e;
	}

	// one blow on a one-point enemy, then the result read
	static void win(Play p) {
		enemy(p.game(), 1);
		p.key(-5);
		p.tick(10);
		p.key(-5);
		p.tick(1);
	}

	@Test
	public void aWonBattleSharesTheExperienceAndLevelsUp() {
		Play p = battle(1);
		MenuScreen g = p.game();
		MonsterSprite e = enemy(g, 1);
		e.stats[14] = 30;
		GameData.hitPoints[2] = 0;
		g.unitStats[2][0] = 7;
		p.key(-5);
		p.tick(10);
		assertEquals(21, g.nextState);
		// 30 with three members makes 60, shared by the two still up; 12 is level 1's threshold
		assertEquals(30, GameData.experience[0]);
		assertEquals(30, GameData.experience[1]);
		assertEquals(0, GameData.experience[2]);
		assertEquals(2, GameData.levels[0]);
		assertEquals(1, GameData.levels[2]);
		assertEquals(55, GameData.maxHitPoints[0]);
		assertEquals(1, g.levelUps[0]);
		// the level-up help shows once, then the field, the monster met calmed
		p.key(-5);
		assertEquals(62, g.nextState);
		p.key(-5);
		p.key(-5);
		assertEquals(5, g.nextState);
		assertTrue(g.monsters.calmTimer[0] > 30);
		assertEquals(1, GameData.eventFlags[26]);
		// Starting from 100 experience, one more win takes member 0 to level 3. The calm timer is
		// cleared and the monster moved back so that a second fight opens within the 12 ticks.
		GameData.experience[0] = 100;
		g.monsters.calmTimer[0] = 0;
		g.monsters.positions[0][0] = 15 * 16;
		g.monsters.positions[0][1] = 10 * 16;
		p.tick(12);
		enemy(g, 1);
		p.key(-5);
		p.tick(10);
		p.key(-5);
		assertEquals(3, GameData.levels[0]);
		assertEquals(5, g.nextState);
	}

	@Test
	public void anAttackDealsItsDamageAndADeadUnitLeaves() {
		Play p = battle(1);
		MenuScreen g = p.game();
		MonsterSprite e = enemy(g, 500);
		// A second unit keeps an opponent in the fight after unit 0 dies.
		g.units[1] = new MonsterSprite(1, 1, 1);
		g.units[1].stats[2] = 230;
		p.key(-5);
		p.tick(4);
		// 15 * (4 + level 1) less half the defence
		assertEquals(500 - (75 - e.stats[10] / 2), e.stats[8]);
		e.stats[8] = 10;
		p.tick(2);
		p.key(-5);
		p.tick(8);
		assertNull(g.units[0]);
		assertEquals(63, g.nextState);
		assertEquals(e.stats[14], g.experienceGained);
	}

	@Test
	public void eachSkillCostsMagicAndHits() {
		Play p = battle(1);
		MenuScreen g = p.game();
		GameData.magicPoints[0] = 30;
		int[] costs = { 3, 4, 5, 6 };
		// Key codes 49 to 52 choose skills 1 to 4. Each skill takes its cost from costs at once,
		// and magic is refilled to 30 before the next one.
		for (int k = 0; k < 4; k++) {
			MonsterSprite e = enemy(g, 500);
			e.stats[2] = 160;
			p.key(49 + k);
			assertEquals(30 - costs[k], GameData.magicPoints[0]);
			p.tick(20);
			assertTrue("skill " + (k + 1), e.stats[8] < 500);
			GameData.magicPoints[0] = 30;
		}
		// no magic, no skill
		GameData.magicPoints[0] = 2;
		p.key(49);
		assertEquals(2, GameData.magicPoints[0]);
		assertEquals(0, g.unitStats[0][0]);
	}

	@Test
	public void aFallenPartyEndsInGameOverAndTheMainMenu() {
		Play p = battle(1);
		MenuScreen g = p.game();
		MonsterSprite e = enemy(g, 500);
		e.stats[9] = 100;
		for (int i = 0; i < 3; i++)
			GameData.hitPoints[i] = 1;
		p.tick(60);
		assertEquals(21, g.nextState);
		assertTrue(g.area != 111);
		p.key(-5);
		p.tick(1);
		assertEquals(22, g.nextState);
		p.tick(30);
		p.key(-5);
		assertEquals(4, g.nextState);
	}

	@Test
	public void aBattleMetMidStepReturnsToAWholeSquare() {
		GameData.chapter = 6;
		GameData.partyActive = new int[] { 1, 1, 1 };
		GameData.eventFlags[26] = 1;
		Play p = Play.create().field(1, 3, 10);
		MenuScreen g = p.game();
		g.monsters.positions[0][0] = 4 * 16;
		g.monsters.positions[0][1] = 10 * 16;
		// half a step off centre, and the monster
		p.canvas.keyPressed(-4);
		p.tick(1);
		p.canvas.keyReleased(-4);
		// One tick of the left key leaves the scroll 7 pixels into the step. After the win the
		// player is back on tile 3 at offset -8, and six more ticks don't move him.
		assertEquals(-7, GameData.scrollOffsetX);
		assertEquals(2, g.nextState);
		for (int i = 0; i < 20 && g.nextState != 63; i++)
			p.tick(1);
		p.tick(1);
		win(p);
		assertEquals(5, g.nextState);
		assertEquals(3, GameData.playerTileX);
		assertEquals(-8, GameData.scrollOffsetX);
		p.tick(6);
		assertEquals(3, GameData.playerTileX);
	}

	@Test
	public void aSoloBattleRestoresThePartyAndFormation() {
		// Chapter 2, story step 22 and flag 29 on map 11 make the fight open in state 64 with
		// member 0 out and slot 1 active. The later assertions check that the win restores party,
		// slots and lanes and gives member 1 nothing.
		GameData.chapter = 2;
		GameData.storyStep = 22;
		GameData.eventFlags[29] = 1;
		Play p = battle(11);
		MenuScreen g = p.game();
		assertEquals(64, g.nextState);
		assertEquals(0, GameData.partyActive[0]);
		assertEquals(1, g.activeSlot);
		assertEquals(1, g.slotOrder[0]);
		p.key(-5);
		assertEquals(63, g.nextState);
		win(p);
		assertEquals(5, g.nextState);
		assertArrayEquals(new int[] { 1, 1, 1 }, GameData.partyActive);
		assertEquals(0, g.activeSlot);
		assertArrayEquals(new int[] { 0, 1, 2 }, g.slotOrder);
		assertArrayEquals(new int[] { 0, 1, 2 }, g.lanes);
		assertEquals(0, GameData.experience[1]);
	}

	@Test
	public void aMonsterLoadsEveryFrameFromAPackReadInPieces() throws Exception {
		Play.boot();
		Class<?> c = new Trickle().loadClass("MonsterSprite");
		java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(int.class, int.class, int.class);
		k.setAccessible(true);
		// frames is read by reflection because this MonsterSprite class is not the one the test
		// was compiled against.
		Object[] frames = (Object[]) c.getField("frames").get(k.newInstance(1, 0, 1));
		assertTrue(frames.length > 1);
		for (Object f : frames)
			assertNotNull(f);
	}

	// holds its own copy of the game's classes, whose resources come a byte a read, as a packed archive's may
	static class Trickle extends ClassLoader {
		Trickle() {
			super(BattleTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Qualified names go to the parent. The game's classes have no package, so they are
			// defined here, and MonsterSprite and the classes it uses open their resources through
			// this loader.
			if (name.indexOf('.') >= 0)
				return super.loadClass(name, resolve);
			if (findLoadedClass(name) != null)
				return findLoadedClass(name);
			try {
				// The bytes come from the parent's .class file by a file path, which needs the
				// classes to sit in a directory.
				byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getParent().getResource(name + ".class").toURI()));
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				public int read(byte[] b, int off, int len) throws IOException {
					// Each bulk read returns at most one byte, so code that expects one read to
					// fill a buffer comes up short; a len of 0 still returns 0.
					return super.read(b, off, Math.min(len, 1));
				}
			};
		}
	}
}
