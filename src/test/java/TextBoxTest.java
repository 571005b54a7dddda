/*
 * Tests a paged, typed-out text box built two font lines high, so that TEXT needs more than one
 * page. One test paints it again and again to check typing speed, completion and restarting. The
 * other sets key bits in InputState's private pressed field by reflection and checks each update
 * response.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextBoxTest extends GameHarness {
	static final String TEXT = "one two three four five six seven eight nine ten eleven twelve";

	/** A box two lines high, narrow enough for TEXT to need more pages. */
	ClipRegion box() {
		ClipRegion b = new ClipRegion(2, 60, GameUtil.fontHeight * 2, -1, 0, 0, 0);
		b.setText(TEXT);
		assertTrue(b.target > 0);
		return b;
	}

	static void keys(int mask) throws Exception {
		Field f = InputState.class.getDeclaredField("pressed");
		f.setAccessible(true);
		// The field is static, so the target object is null, and the mask replaces every pressed
		// bit at once.
		f.setInt(null, mask);
	}

	@Test
	public void paintTypesTheTextAndKeepsTheTypedLineInView() {
		Graphics g = Image.createImage(100, 100).getGraphics();
		ClipRegion b = box();
		b.speed = 4;
		b.paint(g, 0, 0);
		assertEquals(4, b.cursor);
		assertFalse(b.isComplete());
		// TEXT's 62 characters at four per paint need 16 paints, so 100 is ample and stops a
		// stalled box from looping forever.
		for (int i = 0; i < 100 && !b.isComplete(); i++) {
			b.paint(g, 0, 0);
		}
		assertEquals(TEXT.length(), b.cursor);
		assertEquals(b.target, b.current);
		b.cursor = -1; // typing starts over
		b.paint(g, 0, 0);
		assertEquals(4, b.cursor);
		assertEquals(0, b.current);
		b.setText("ab");
		assertEquals(0, b.cursor);
		assertFalse(b.isComplete());
	}

	@Test
	public void updateShowsAllThenPagesAndDismisses() throws Exception {
		ClipRegion b = box();
		keys(b.triggerKeys[0]); // while typing: everything at once, and the key is used up
		assertFalse(b.update());
		assertTrue(b.isComplete());
		assertEquals(b.target, b.current);
		assertFalse(InputState.isPressed(-1));
		// Once the text is complete, this key moves back a page and the next one moves to the last
		// page.
		keys(b.triggerKeys[2]);
		assertFalse(b.update());
		assertTrue(b.current < b.target);
		keys(b.triggerKeys[3]);
		assertFalse(b.update());
		assertEquals(b.target, b.current);
		keys(0);
		assertFalse(b.update());
		// Only this key dismisses the box, which update reports by returning true.
		keys(b.triggerKeys[1]);
		assertTrue(b.update());
	}
}
