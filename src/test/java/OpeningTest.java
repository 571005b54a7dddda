/*
 * Plays the opening from a first run: newGame shows the story page (state 1), key 0 closes it, and
 * frames run until GameScreen sets pendingTask while stage is still 10. The two tests then press
 * the left soft key with SmsBilling unpaid or paid and check the task, the stage, the state and
 * record 3 of table 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: story page, skip, flight cinematic, activation check. */
public class OpeningTest extends GameHarness {
	/** Story page, key 0 closes it, then steps frames until the Level task starts (600 max). */
	Object toActivation(boolean skipFlight) throws Exception {
		newGame();
		assertEquals(1, InputState.state);
		frames(5);
		press(Canvas.KEY_NUM0);
		frames(6);
		assertEquals(4, InputState.state);
		assertTrue(flag("finished"));
		if (skipFlight) {
			press(Canvas.KEY_NUM0);
		}
		// Dialogs met on the way are closed with FIRE; the 600-frame bound ends a run where no
		// task appears, and the stage assert after it still runs.
		for (int i = 0; i < 600 && field("pendingTask") == null; i++) {
			if (flag("messageShowing")) {
				press(game(Canvas.FIRE));
			} else {
				frames(1);
			}
		}
		assertEquals(10, intField("stage"));
		return field("pendingTask");
	}

	@Test
	public void flightEndsAtActivationAndUnpaidDoesNotPass() throws Exception {
		Object task = toActivation(false);
		assertNotNull(task);
		assertEquals(13, intField("introState"));
		assertEquals(0x38607a, paint()[160 * InputState.screenWidth + 4] & 0xffffff);
		press(LEFT_SOFT);
		frames(20);
		assertNotNull(field("pendingTask"));
		// An unpaid attempt leaves a new task in place and writes nothing to record 3.
		assertNotSame(task, field("pendingTask"));
		assertEquals(0, InputState.getRecord(3));
		assertEquals(10, intField("stage"));
		assertTrue(flag("finished"));
	}

	@Test
	public void activationNeedsTwoPaidSmsThenStageZero() throws Exception {
		assertNotNull(toActivation(true));
		SmsBilling.setPaidForTest(true);
		press(LEFT_SOFT);
		frames(20);
		assertNotNull(field("pendingTask"));
		assertEquals(10, intField("stage"));
		// The first paid press keeps stage 10; only the second clears the task and starts stage 0
		// in its walk-in, and the reload shows record 3 saved as 2.
		press(LEFT_SOFT);
		frames(20);
		assertNull(field("pendingTask"));
		assertFalse(flag("finished"));
		assertEquals(0, intField("stage"));
		assertEquals(3, InputState.state);
		InputState.resetKeys(0);
		assertEquals(2, InputState.getRecord(3));
	}
}
