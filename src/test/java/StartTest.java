import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: a first run opens on the story page (letterboxed), a saved game on the walk-in with the HUD. */
public class StartTest extends GameHarness {
	@Test
	public void firstRunShowsStoryPageAndSavedGameWalksIn() throws Exception {
		newGame();
		assertEquals(1, InputState.state);
		assertEquals(10, intField("stage"));
		// On the story page pixel (2, 10) is black letterbox. On the walk-in the HUD covers it.
		assertEquals(0xff000000, paint()[10 * InputState.screenWidth + 2]);
		savedGame(0);
		assertEquals(3, InputState.state);
		assertTrue(paint()[10 * InputState.screenWidth + 2] != 0xff000000);
		untilPlay();
		assertEquals(4, InputState.state);
		assertEquals(0, intField("stage"));
	}

	/** Issue 8: every stage of /config.pak loads, the hero lands on its ground, and the walk-in ends in play. */
	@Test
	public void everyStageLoadsAndIsPlayable() throws Exception {
		for (int stage = 0; stage < 10; stage++) {
			savedGame(stage);
			untilPlay();
			assertEquals("stage " + stage, 4, InputState.state);
			assertEquals(stage, intField("stage"));
			// The hero is on the map's ground, between y 1 and mapHeight.
			assertTrue("stage " + stage, player().y > 0 && player().y <= world().mapHeight);
		}
	}
}
