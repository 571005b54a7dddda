import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 16: the cheat command (down-forward x4 in a jump), '*' in the chip menu, the stage select. */
public class CheatTest extends GameHarness {
	/** Opens the chip menu, presses '*', closes it; gives the chip flags seen in the menu. */
	int starInChipMenu() {
		press(RIGHT_SOFT);
		frames(12);
		assertEquals(51, InputState.state);
		press(Canvas.KEY_STAR);
		// The flags are read while the menu is still open.
		int flags = intField("flags");
		press(RIGHT_SOFT);
		// Wait until play (state 4) resumes, then let the closing finish.
		for (int i = 0; i < 30 && InputState.state != 4; i++) {
			frames(1);
		}
		frames(20);
		return flags;
	}

	@Test
	public void cheatCommandThenStarUnlocksAndStageSelectLoads() throws Exception {
		savedGame(0);
		untilPlay();
		frames(20);
		// Before the cheat, '*' unlocks nothing.
		assertEquals(0, starInChipMenu());
		press(game(Canvas.UP));
		for (int i = 0; i < 4; i++) {
			press(Canvas.KEY_NUM9);
		}
		assertTrue(flag("alerted"));
		assertEquals(2, starInChipMenu());

		InputState.setState(7);
		press(game(Canvas.LEFT));
		press(game(Canvas.RIGHT));
		assertEquals(1, intField("menuSelection"));
		press(game(Canvas.FIRE));
		assertEquals(1, intField("stage"));
		assertEquals(4, InputState.state);
		// 510 = 0x1fe: chip bits 1-8 all set.
		assertEquals(510, intField("flags"));
		// Reloaded from the store, so this checks that the selected stage was saved to slot 24.
		InputState.resetKeys(1);
		assertEquals(1, InputState.getValue(24));
	}
}
