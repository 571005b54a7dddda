/*
 * Walks the hero off stage 1's right edge, then restarts GameScreen to check that stage, best
 * stage, flags, achievements and HP come back from the saved records.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: leaving a stage saves the progress; a restart reads it back. */
public class ProgressTest extends GameHarness {
	@Test
	public void leavingAStageSavesAndRestartReadsItBack() throws Exception {
		savedGame(1);
		untilPlay();
		set("flags", new Integer(0x44));
		set("achievements", new Integer(0x200));
		player().vars[0] = 7;
		// The hero starts 24 px left of the map's right edge with RIGHT held; the 100-frame bound
		// ends a run that never leaves the stage.
		player().setFixedPosition((world().mapWidth - 24) << 8, player().fixedY);
		canvas.keyPressed(game(Canvas.RIGHT));
		for (int i = 0; i < 100 && intField("stage") == 1; i++) {
			frames(1);
		}
		canvas.keyReleased(game(Canvas.RIGHT));
		assertEquals(2, intField("stage"));
		restart();
		assertEquals(2, intField("stage"));
		assertEquals(2, intField("bestStage"));
		// After the restart, direction is 0 and the game opens in the walk-in (state 3).
		assertEquals(0, ((Number) field("direction")).intValue());
		assertEquals(0x44, intField("flags"));
		assertEquals(0x200, intField("achievements"));
		assertEquals(7, player().vars[0]);
		assertEquals(3, InputState.state);
	}
}
