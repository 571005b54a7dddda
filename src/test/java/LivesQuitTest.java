import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LivesQuitTest extends GameHarness {
	/** A blow the hero cannot survive: HP 0, then the game's own damage (kind 0, one point). */
	void killHero() throws Exception {
		// With HP already at 0, even the one point of kind-0 damage kills the hero, and action 28
		// follows.
		player().vars[0] = 0;
		damage(player(), 0);
		assertEquals(28, player().action);
	}

	@Test
	public void lifeLostRespawnsThenGameOverRestartsTheGame() throws Exception {
		savedGame(1, 2);
		untilPlay();
		hold(game(Canvas.RIGHT), 10);
		// vars[22] is kept in 1/256 px; shifting it by 8 gives the pixel x that the respawn must
		// match.
		int safeX = player().vars[22] >> 8;
		killHero();
		for (int i = 0; i < 120 && player().action == 28; i++) {
			canvas.frame();
			paint();
		}
		assertEquals(29, player().action); // light beam from the sky
		// The life lost takes lives from 2 to 1, and the respawn refills HP to 20.
		assertEquals(1, player().vars[19]);
		assertEquals(20, player().vars[0]);
		assertTrue(player().visible);
		assertEquals(safeX, player().x);
		assertFalse(flag("gameOver"));
		frames(40);
		killHero();
		GameScreen game = screen();
		for (int i = 0; i < 300 && intField("introState") != 3; i++) {
			canvas.frame();
			paint();
		}
		assertTrue(flag("gameOver"));
		assertEquals("\u6e38\u620f\u7ed3\u675f", field("gameOverText")); // game over caption of /playing.pak
		// The new GameScreen appears only on the following frame, which is why frame() runs before
		// the check.
		press(Canvas.KEY_NUM5);
		canvas.frame();
		assertNotSame(game, screen());
		assertEquals(3, InputState.state); // the saved game walks in again
	}

	@Test
	public void quitDialogCancelResumesConfirmRestarts() throws Exception {
		savedGame(1, 3);
		untilPlay();
		GameScreen game = screen();
		press(LEFT_SOFT);
		assertNotNull(InputState.dialog);
		int x = player().x;
		hold(game(Canvas.RIGHT), 10);
		paint();
		// The hero has not moved, so the game does not update while the dialog is open.
		assertEquals(x, player().x); // the game waits behind the dialog
		press(RIGHT_SOFT);
		assertNull(InputState.dialog);
		hold(game(Canvas.RIGHT), 10);
		assertTrue(player().x > x);
		// The first LEFT_SOFT opens the dialog and the second confirms. The screen is replaced
		// only on the next frame.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		assertSame(game, screen());
		canvas.frame();
		assertNotSame(game, screen());
		assertNull(InputState.dialog);
		assertEquals(3, InputState.state);
	}
}
