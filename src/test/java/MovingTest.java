import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 3 (entering a stage) and 4 (moving), played with keys and frames on the shipped levels. */
public class MovingTest extends GameHarness {
	@Test
	public void entersAStageWalkingInUnderTheBannerThenPlays() throws Exception {
		savedGame(3);	// stage 3 ("1:4"): nothing stands on the walk-in path
		assertEquals(3, InputState.state);
		// Facing is still 2 afterwards (walking left gives 6), which shows the key was ignored.
		press(game(Canvas.LEFT));	// keys are ignored during the walk-in
		frames(5);
		// The centre pixel of the ':' glyph serves as a marker for the banner.
		int[] glyph = new int[1];	// the banner's ':' is the only colon on screen
		Image colon = ((ImageList) field("fontImages")).images[':' - '0'];
		colon.getRGB(glyph, 0, 1, colon.getWidth() / 2, colon.getHeight() / 2, 1, 1);
		assertTrue(count(paint(), glyph[0]) > 0);
		for (int i = 0; i < 40 && InputState.state == 3; i++) {
			frames(1);
		}
		assertEquals(4, InputState.state);
		Actor2 p = player();
		assertEquals(2, p.facing);
		assertEquals(208, p.y);
		assertTrue(p.x > 60);
		int x = p.x;
		frames(5);
		assertEquals(x, p.x);
		assertEquals(0, count(paint(), glyph[0]));
		hold(game(Canvas.RIGHT), 5);
		assertTrue(p.x > x);
	}

	@Test
	public void walksJumpsCrouchesAndTurnsWithTheCameraFollowing() throws Exception {
		savedGame(1);	// stage 1: ground top y 208, raised ground from x 128 (3 cells high)
		untilPlay();
		frames(8);	// the FIRE that closed the dialog threw a punch
		Actor2 p = player();
		TileCamera view = world().renderer;
		int scroll = view.scrollX;
		hold(game(Canvas.RIGHT), 20);
		// The wall starts at x 128, and the hero stops with x 6 px short of it.
		assertEquals(128 - 6, p.x);	// walked up to the wall and stopped there
		assertTrue(view.scrollX > scroll);
		frames(2);
		assertEquals(0, p.action);
		press(game(Canvas.UP));
		int top = p.y;
		for (int i = 0; i < 30 && p.action != 0; i++) {
			frames(1);
			top = Math.min(top, p.y);
		}
		// The wall top is 208 - 3 * 16 = 160, so a peak above it means the jump clears the wall.
		assertTrue(top < 160);	// higher than the wall
		assertEquals(208, p.y);
		press(game(Canvas.DOWN));
		assertEquals(25, p.action);
		// Crouching (action 25) sets indices[3] to 32, and standing up puts it back to 0.
		assertEquals(32, view.indices[3]);	// the camera looks down
		press(game(Canvas.UP));
		assertEquals(0, p.action);
		assertEquals(0, view.indices[3]);
		scroll = view.scrollX;
		hold(game(Canvas.LEFT), 10);
		assertEquals(6, p.facing);
		assertTrue(p.x < 122 - 30);
		assertTrue(view.scrollX < scroll);
	}

	@Test
	public void dropsThroughAOneWayLedgeAndObjectsSpawnAsTheViewMoves() throws Exception {
		savedGame(1);
		untilPlay();
		assertFalse(has(5, 7));	// the boomerang thrower at column 31 is out of range
		Actor2 p = player();
		// Row 9's top is 9 * 16 = 144, where the hero should land. x 454 lies in column 28.
		p.setFixedPosition(454 << 8, 120 << 8);	// above the one-way ledge (row 9, columns 28-30)
		frames(10);
		assertEquals(144, p.y);	// landed on the ledge
		assertTrue(has(5, 7));
		press(game(Canvas.DOWN));
		press(game(Canvas.DOWN));
		frames(10);
		assertEquals(208, p.y);
	}

	@Test
	public void ridesAMovingPlatformThereAndBack() throws Exception {
		savedGame(1);	// the platform crosses the pit at columns 19-24
		untilPlay();
		Actor2 lift = find(0, 22);
		Actor2 p = player();
		// + binds tighter than <<, so this is (lift.x + 16) << 8: 16 px right of the lift and 8 px
		// above it.
		p.setFixedPosition(lift.x + 16 << 8, lift.y - 8 << 8);
		frames(4);
		// A constant dx shows the lift carries the hero. A reversed velX shows it turned back.
		int dx = p.x - lift.x, v = lift.velX;
		boolean back = false;
		for (int i = 0; i < 60; i++) {
			frames(1);
			assertEquals(lift.y, p.y);
			assertEquals(dx, p.x - lift.x);
			back |= lift.velX == -v;
		}
		assertTrue(back);
	}

	@Test
	public void aWaitingPlatformStartsOnlyWithARider() throws Exception {
		savedGame(6);	// variant 7 (> 5) at column 15
		// The frames run first so the walk-in is over before the lift is looked up.
		frames(45);
		untilPlay();
		Actor2 lift = find(0, 22);
		int x = lift.x;
		frames(5);
		assertEquals(x, lift.x);
		Actor2 p = player();
		p.setFixedPosition(lift.x + 16 << 8, lift.y - 8 << 8);
		frames(20);
		assertTrue(lift.x > x);
		assertEquals(lift.y, p.y);
	}

	/**
	 * Returns the first actor of that type in the layer, or null if there is none. Every entry
	 * must be non-null.
	 */
	Actor2 find(int layer, int type) {
		Actor2[] a = world().spriteLayers[layer];
		for (int i = 0; i < a.length; i++) {
			if (a[i].type == type) {
				return a[i];
			}
		}
		return null;
	}

	boolean has(int layer, int type) {
		return find(layer, type) != null;
	}

	static int count(int[] px, int argb) {
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			n += px[i] == argb ? 1 : 0;
		}
		return n;
	}
}
