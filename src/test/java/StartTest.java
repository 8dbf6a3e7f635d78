/*
 * Checks the title and main menu through Play. The sound answer (-6 on, -7 off) sets soundVolume
 * and decides whether the field music starts or waits in pendingMusic. New game reaches state 100
 * after a short flash, and continue without a save stays in state 4. Exit clears menuScreen, and
 * hideNotify pauses the game until showNotify and a key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void introWithSoundOnReachesMainMenuAndPlays() {
		Play p = Play.create().toMenu(-6);
		assertEquals(4, p.game().nextState);
		assertEquals(1, GameData.soundVolume);
		// the field music was started, not held back by volume 0
		assertEquals(-1, p.game().soundPlayer.pendingMusic);
		assertEquals("/sound/field_1.mid", p.game().soundPlayer.musicFile);
		assertEquals(5, p.game().renderer.loadStep);
		assertNotNull(p.game().renderer.statusBar);
	}

	@Test
	public void introWithSoundOffHoldsMusic() {
		Play p = Play.create().toMenu(-7);
		assertEquals(4, p.game().nextState);
		assertEquals(0, GameData.soundVolume);
		assertEquals(0, p.game().soundPlayer.pendingMusic);
	}

	@Test
	public void newGameFlashesThenOpens() {
		Play p = Play.create().toMenu(-7);
		p.key(-5);
		// Six ticks are still inside the flash, so the state stays 4; two more reach 100.
		p.tick(6);
		assertEquals(4, p.game().nextState);
		p.tick(2);
		assertEquals(100, p.game().nextState);
	}

	@Test
	public void continueWithoutASaveStaysInTheMenu() {
		Play p = Play.create().toMenu(-7);
		p.key(-2);
		p.key(-5);
		p.tick(2);
		assertEquals(4, p.game().nextState);
	}

	@Test
	public void exitEndsTheGame() {
		Play p = Play.create().toMenu(-7);
		p.key(-1);
		// keyPressed alone is enough to clear menuScreen, so no paint is needed to see the exit.
		p.canvas.keyPressed(-5);
		assertNull(p.canvas.menuScreen);
	}

	@Test
	public void pauseHoldsTheGameUntilAKey() {
		Play p = Play.create().toMenu(-7);
		p.key(-5);
		p.canvas.hideNotify();
		assertTrue(p.game().paused);
		// Twenty ticks while paused leave the state unchanged.
		p.tick(20);
		assertEquals(4, p.game().nextState);
		p.canvas.showNotify();
		assertTrue(p.game().redrawOnce);
		p.tick(1);
		assertFalse(p.game().redrawOnce);
		p.key(-5);
		p.tick(10);
		assertEquals(100, p.game().nextState);
	}
}
