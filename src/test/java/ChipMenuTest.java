/*
 * Tests the chip menu through the harness. One test opens it with the right soft key, browses with
 * left and right, and closes it back to play (state 4, unpaused). The other buys chips from the
 * purchase screen, first unpaid and then with the SMS set to pay.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChipMenuTest extends GameHarness {
	String boxText() throws Exception {
		// Reads the private text of the screen's clipRegion, the box showing the selected chip's
		// text.
		return (String) get(ClipRegion.class, field("clipRegion"), "text");
	}

	@Test
	public void rightSoftKeyOpensBrowsesAndClosesTheChipMenu() throws Exception {
		savedGame(0);
		untilPlay();
		set("flags", new Integer(2)); // slot 0 owned
		openMenu();
		String[] descriptions = (String[]) field("descriptions");
		assertEquals(descriptions[1], boxText());
		press(game(Canvas.RIGHT));
		assertEquals(1, intField("selectedChip"));
		assertTrue(boxText().startsWith("\u6280\u80fd\u82af\u7247")); // "技能芯片…": not owned, for sale
		press(game(Canvas.LEFT));
		assertEquals(0, intField("selectedChip"));
		assertEquals(descriptions[1], boxText());
		press(RIGHT_SOFT);
		// Closing takes several frames. The 30-frame cap makes a stuck menu fail the state check
		// instead of hanging.
		for (int i = 0; i < 30 && InputState.state == 51; i++) {
			canvas.frame();
		}
		assertEquals(4, InputState.state);
		assertFalse(InputState.paused);
		int x = player().x;
		hold(game(Canvas.LEFT), 15);
		assertTrue(player().x < x); // play goes on
	}

	/** Left soft key in the menu: the purchase screen; back to the menu, chips only when paid. */
	void buy() {
		press(LEFT_SOFT);
		frames(1);
		assertNotNull(field("pendingTask"));
		int[] px = paint();
		// Pixel 5 on the middle row must show 0x38607a, the fill Level.paint draws.
		assertEquals(0x38607a, px[InputState.screenWidth * (InputState.screenHeight / 2) + 5] & 0xffffff);
		press(LEFT_SOFT); // send the SMS
		for (int i = 0; i < 30 && field("pendingTask") != null; i++) {
			canvas.frame();
		}
		frames(1);
		assertEquals(51, InputState.state);
		assertTrue(InputState.paused);
	}

	@Test
	public void chipsAreBoughtOnlyWithAPaidSms() throws Exception {
		savedGame(0);
		untilPlay();
		openMenu();
		buy();
		// 0x1fe covers bits 1 to 8, the chip flags, and none are set without payment.
		assertEquals(0, intField("flags") & 0x1fe);
		// Reloading from the record store checks what was actually committed, not just the
		// in-memory table.
		InputState.resetKeys(0);
		assertEquals(0, InputState.getRecord(4));
		SmsBilling.setPaidForTest(true);
		buy();
		assertEquals(0x1fe, intField("flags") & 0x1fe);
		InputState.resetKeys(0);
		InputState.resetKeys(1);
		assertEquals(1, InputState.getRecord(4));
		assertEquals(0x1fe, InputState.getValue(0) & 0x1fe);
	}
}
