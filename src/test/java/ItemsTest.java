import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ItemsTest extends GameHarness {
	/** Puts the hero a cell left of the shipped item (variant, col, row) and walks him into it; the updates run
	 * without the frame's repaint, so the HUD parts the pickup marks for redrawing (bits of "hudRedrawBits") stay set. */
	void take(int variant, int col, int row) throws Exception {
		// Positions are in 1/256 px. x = col * 16 - 12 puts the hero 12 px left of the item's
		// cell, and y = (row + 1) * 16 puts him on that row's bottom edge: col 22, row 12 gives x
		// 340, y 208.
		player().setFixedPosition((col * 16 - 12) << 8, (row + 1) * 16 << 8);
		Actor2 item = null;
		// The item exists only once it has spawned into view, so frames run for up to 30 until it
		// appears.
		for (int i = 0; i < 30 && item == null; i++) {
			frames(1);
			item = item(variant);
		}
		assertNotNull(item);
		canvas.keyPressed(game(Canvas.RIGHT));
		// update() runs without a paint, so the HUD bits set by the pickup are still there when it
		// is checked.
		for (int i = 0; i < 20 && item.state != 2; i++) {
			screen().update();
		}
		canvas.keyReleased(game(Canvas.RIGHT));
		assertEquals(2, item.state);
	}

	int hud(int bit) {
		return intField("hudRedrawBits") & bit;
	}

	/**
	 * Counts the pixels of one colour on row y, from x0 up to but not including x1.
	 */
	static int count(int[] rgb, int argb, int x0, int x1, int y) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			n += rgb[y * InputState.screenWidth + x] == argb ? 1 : 0;
		}
		return n;
	}

	/** The top bar as the device shows it: MicroEmulator's screen buffer, which keeps what earlier frames drew. */
	static int[] shown() {
		// The display buffer keeps old pixels, so a count changes only when the game really
		// redraws that part of the bar.
		Image img = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] rgb = new int[InputState.screenWidth * 32];
		img.getRGB(rgb, 0, InputState.screenWidth, 0, 0, InputState.screenWidth, 32);
		return rgb;
	}

	@Test
	public void pickupsRaiseTheValuesAndTheHudRedrawsThem() throws Exception {
		savedGame(0);
		untilPlay();
		frames(6);
		assertEquals(20, count(shown(), 0xFFFF3030, 85, 125, 7)); // the walk-in drew the bar: 20 HP units
		damage(player(), 4); // a blow of 5 HP
		frames(1);
		assertEquals(15, count(shown(), 0xFFFF3030, 85, 125, 7));
		player().vars[18] = 3;
		take(9, 22, 12);
		// HP goes from 15 to 17, so this variant adds 2.
		assertEquals(17, player().vars[0]);
		assertEquals(4, hud(4));
		// The next frame's paint redraws the part and clears its bit.
		frames(1);
		assertEquals(0, hud(4));
		assertEquals(17, count(shown(), 0xFFFF3030, 85, 125, 7)); // HP units 15 and 16 drawn
		take(12, 24, 12);
		assertEquals(4, player().vars[18]);
		assertEquals(8, hud(8));
		frames(1);
		assertEquals(8, count(shown(), 0xFF30C0FF, 81, 111, 21)); // 4 energy units, 2 px each
		savedGame(1);
		untilPlay();
		frames(6);
		player().vars[19] = 1;
		take(15, 38, 12);
		assertEquals(2, player().vars[19]);
		assertEquals(2, hud(2));
		frames(1);
		assertEquals(0xFFFFFFFF - 2 * 0x0A0A00, shown()[12 * InputState.screenWidth + 57]); // lives digit "2"
		take(8, 44, 12);
		assertEquals(0x8000, intField("flags"));
		assertEquals(16, hud(16));
		frames(1);
		assertEquals(0xFFFFD020, shown()[12 * InputState.screenWidth + 220]); // key icon
	}

	@Test
	public void fragmentAndChipSetTheirBitsAndOpenTheirTexts() throws Exception {
		savedGame(1);
		untilPlay();
		frames(6);
		take(21, 29, 8);
		assertEquals(0x400, intField("flags"));
		assertTrue(flag("messageShowing")); // "found a Superman fragment"
		assertEquals(9, intField("selectedChip"));
		untilPlay();
		take(1, 10, 9);
		assertEquals(0x404, intField("flags"));
		frames(4);
		assertEquals(51, InputState.state); // the chip menu opens at the new chip
		assertEquals(1, intField("selectedChip"));
	}

	@Test
	public void theLastFragmentLeavesTheMenuOnItsLastSlot() throws Exception {
		savedGame(1);
		untilPlay();
		frames(6);
		player().setFixedPosition(26 * 16 << 8, player().fixedY);
		for (int i = 0; i < 30 && item(21) == null; i++) {
			frames(1); // the fragment at col 29 comes into view
		}
		item(21).variant = 25; // the final stage's fragment
		take(25, 29, 8);
		assertEquals(0x4000, intField("flags"));
		untilPlay();
		openMenu();
		assertEquals(12, intField("selectedChip")); // the skill menu opens at its last slot
	}
}
