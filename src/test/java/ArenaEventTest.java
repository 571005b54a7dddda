import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArenaEventTest extends GameHarness {
	/** Steps and paints frames (the cinematics run in paint) while the flag holds, reading each dialog on; gives the messages shown. */
	String playWhile(String name) {
		StringBuffer shown = new StringBuffer();
		// The 600-frame cap ends a stuck flag instead of hanging the test.
		for (int i = 0; i < 600 && flag(name); i++) {
			if (flag("messageShowing")) {
				// Each message key is recorded once, in the order shown.
				if (shown.toString().indexOf((String) field("messageKey")) < 0) {
					shown.append(field("messageKey"));
				}
				// press() runs a frame itself, so a dialog frame does not also call frame().
				press(game(Canvas.FIRE));
			} else {
				canvas.frame();
			}
			paint();
		}
		return shown.toString();
	}

	@Test
	public void arenaGateStartsTimerWavesFromRoutePointsThenKeyRevealed() throws Exception {
		savedGame(4, 3);
		untilPlay();
		assertEquals(20, world().spriteLayers[0][0].type); // the far gate is spawned with all the rest
		assertFalse(item(8).visible);
		assertEquals(0, world().spriteLayers[5].length); // map enemies only mark the route points
		for (int i = 0; i < 200 && !flag("messageShowing"); i++) {
			hold(game(Canvas.RIGHT), 1);
		}
		assertEquals("^:", field("messageKey"));
		assertEquals(0, world().spriteLayers[5].length); // no waves before the timer runs
		playWhile("messageShowing");
		assertTrue(flag("countingDown"));
		// Waves may take some frames after the timer starts; the wait is capped at 60.
		for (int i = 0; i < 60 && world().spriteLayers[5].length == 0; i++) {
			canvas.frame();
		}
		int[][] route = (int[][]) field("routePoints");
		Actor2[] wave = world().spriteLayers[5];
		assertEquals(3, route.length);
		assertEquals(route.length, wave.length);
		for (int i = 0; i < wave.length; i++) {
			assertEquals(9, wave[i].type);
			int k = route.length - 1;
			// Each enemy must stand exactly on some route point, compared in fixed-point
			// coordinates.
			while (k >= 0 && (route[k][0] != wave[i].fixedX || route[k][1] != wave[i].fixedY)) {
				k--;
			}
			assertTrue("enemy off the route points", k >= 0);
		}
		set("countdown", new Integer(2));
		frames(4);
		assertFalse(flag("countingDown"));
		assertEquals("^;", playWhile("messageShowing"));
		assertTrue(flag("keyRevealPlaying"));
		playWhile("keyRevealPlaying");
		assertFalse(flag("keyRevealPlaying"));
		assertTrue(item(8).visible);
		assertEquals(20, player().vars[0]);
	}

	/** Stage 9 from a saved game: the story's action 'G' starts the event, which ends in the countdown. */
	String finalStageEvent() throws Exception {
		savedGame(9, 3);
		untilPlay();
		assertTrue(flag("finalEventPlaying"));
		assertNotNull(item(25));
		return playWhile("finalEventPlaying");
	}

	@Test
	public void finalStageEventCountdownEscapeThenTheEndingStartsAnew() throws Exception {
		assertEquals("^<^=", finalStageEvent());
		assertNull(item(25));
		assertEquals(0x4000, intField("flags") & 0x4000);
		assertTrue(flag("countingDown"));
		// 1200 frames; one per frame, so 30 frames leave 1170.
		assertEquals(1200, intField("countdown"));
		frames(30);
		assertEquals(1170, intField("countdown"));
		assertTrue(((TileCamera) field("viewport")).indices[0] > 1000);
		// Positions are 8.8 fixed point: x 600 px, feet at 208 px.
		player().setFixedPosition(600 << 8, 208 << 8); // left of the key (col 39) and the gate (col 44)
		canvas.keyPressed(game(Canvas.RIGHT));
		for (int i = 0; i < 200 && !flag("endingPlaying"); i++) {
			canvas.frame();
		}
		// The key is released only after the loop, so it stays held for every frame.
		canvas.keyReleased(game(Canvas.RIGHT));
		assertTrue(flag("endingPlaying")); // past the right edge: the ending, not the opening flight
		assertFalse(flag("finished"));
		assertFalse(flag("countingDown"));
		GameScreen game = screen();
		assertEquals("^>", playWhile("endingPlaying")); // its action 'J' resumes the ending, which starts the game anew
		assertNotSame(game, screen());
		assertEquals(9, intField("stage"));
		assertEquals(10, intField("bestStage"));
		assertEquals(3, InputState.state);
	}

	@Test
	public void finalStageCountdownRunningOutKillsTheHero() throws Exception {
		finalStageEvent();
		set("countdown", new Integer(1));
		frames(3);
		assertTrue(flag("gameOver")); // time out: the hero dies on his last life
	}
}
