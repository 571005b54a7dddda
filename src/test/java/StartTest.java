import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void firstRunShowsStoryPageAndSavedGameWalksIn() throws Exception {
		newGame();
		assertEquals(1, InputState.state);
		savedGame(0);
		assertEquals(3, InputState.state);
		untilPlay();
		assertEquals(4, InputState.state);
		assertEquals(0, intField("stage"));
	}
}
