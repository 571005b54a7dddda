/*
 * Plays stages 0 to 2 of the shipped levels to check the story dialogs and the gate. walk holds a
 * key until done reports its stop condition: for "dialog" an open message, otherwise a stage
 * number, met once the stage differs from it. readDialog presses FIRE until the message closes,
 * and the records are reloaded with resetKeys(1) to see what leaving a stage saved. The last test
 * scans GameScreen.java for setMessage calls and runs each quoted character as a "^" key through
 * one frame, checking that it has script lines and a known action code.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryGateTest extends GameHarness {
	/** Holds a key until the stop condition holds (at most n frames). */
	void walk(int action, String until, int n) throws Exception {
		// The key is released even when the bound runs out, so later frames start with no held
		// key.
		canvas.keyPressed(game(action));
		for (int i = 0; i < n && !done(until); i++) {
			canvas.frame();
		}
		canvas.keyReleased(game(action));
	}

	boolean done(String until) {
		// Any word other than "dialog" must parse as an int: the stage the walk should leave.
		return until.equals("dialog") ? flag("messageShowing") : intField("stage") != Integer.parseInt(until);
	}

	void readDialog() {
		// The 40-press bound stops a dialog that never closes; the assert after it then fails.
		for (int i = 0; i < 40 && flag("messageShowing"); i++) {
			press(game(Canvas.FIRE));
		}
		assertFalse(flag("messageShowing"));
	}

	@Test
	public void chipPickupDialogWaitsForFireThenRunsItsAction() throws Exception {
		savedGame(0);
		untilPlay();
		canvas.keyPressed(game(Canvas.RIGHT));
		frames(10);
		press(game(Canvas.UP)); // up onto the raised ground (top y 176) right of the chip
		for (int i = 0; i < 40 && player().y != 176; i++) {
			canvas.frame();
		}
		canvas.keyReleased(game(Canvas.RIGHT));
		walk(Canvas.LEFT, "dialog", 60);
		// The chip pickup opened message "^5" and set flags bit 2.
		assertEquals("^5", field("messageKey"));
		assertEquals(2, intField("flags") & 2);
		// Forty frames without keys leave the dialog open, so it waits for FIRE; one frame after
		// reading it, its action opens the paused chip menu (state 51).
		frames(40);
		assertTrue(flag("messageShowing"));
		readDialog();
		frames(1);
		assertEquals(51, InputState.state); // action 'c'
		assertTrue(InputState.paused);
	}

	@Test
	public void keyAndChipsOpenTheGateAndTheStageChangesBothWays() throws Exception {
		savedGame(1);
		untilPlay();
		set("flags", new Integer(4 | 1024)); // what stage 1's gate asks for
		player().setFixedPosition(690 << 8, 208 << 8); // left of the key (col 44) and the gate (col 48)
		// Crossing the key at column 44 and the gate at column 48 moves to stage 2; flags end at 4
		// | 1024, so the key's bit is not kept.
		walk(Canvas.RIGHT, "1", 120);
		assertEquals(2, intField("stage"));
		assertEquals(4 | 1024, intField("flags")); // the key was taken and used up
		// Reloaded table 1: value 24 is the stage, 25 the best stage and 0 the flags, all saved on
		// leaving.
		InputState.resetKeys(1);
		assertEquals(2, InputState.getValue(24));
		assertEquals(2, InputState.getValue(25));
		assertEquals(4 | 1024, InputState.getValue(0));
		untilPlay();
		// Leaving stage 2 by its left edge returns to stage 1 in the walk-in with the hero at the
		// map's right end; best stage stays 2 and value 26 becomes 1.
		walk(Canvas.LEFT, "2", 120);
		assertEquals(1, intField("stage"));
		assertEquals(3, InputState.state);
		assertTrue(player().x >= world().mapWidth - 16);
		InputState.resetKeys(1);
		assertEquals(1, InputState.getValue(24));
		assertEquals(2, InputState.getValue(25));
		assertEquals(1, InputState.getValue(26));
	}

	@Test
	public void closedGateHoldsThePlayerAndSaysWhatIsMissing() throws Exception {
		savedGame(1);
		untilPlay();
		set("flags", new Integer(0));
		player().setFixedPosition(750 << 8, 208 << 8); // past the key
		// With flags 0 the gate speaks "^4"; with only 0x8000 set it speaks "^B".
		walk(Canvas.RIGHT, "dialog", 30);
		assertEquals("^4", field("messageKey"));
		readDialog();
		set("flags", new Integer(0x8000));
		walk(Canvas.LEFT, "dialog", 12); // off the gate, so it may speak again
		walk(Canvas.RIGHT, "dialog", 30);
		assertEquals("^B", field("messageKey"));
		readDialog();
		// A third walk right leaves flags at 0x8000, the hero below x 776 and the stage at 1.
		walk(Canvas.RIGHT, "dialog", 20);
		assertEquals(0x8000, intField("flags"));
		assertTrue(player().x < 776);
		assertEquals(1, intField("stage"));
	}

	@Test
	public void firstStageLeftEdgeHoldsThePlayer() throws Exception {
		savedGame(0);
		untilPlay();
		// walk stops early only if the stage leaves 0; after 40 frames of LEFT the hero is still
		// on stage 0 with x above -16.
		walk(Canvas.LEFT, "0", 40);
		assertEquals(0, intField("stage"));
		assertTrue(player().x > -16);
	}

	@Test
	public void everyMessageKeyTheCodeCanTriggerHasAScript() throws Exception {
		// The path is taken from the working directory, so the test must run from the project
		// root.
		File f = new File("src/main/java/GameScreen.java");
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(b);
		in.close();
		// Each single-quoted character inside a setMessage argument becomes a message key, so one
		// call may give several.
		Matcher call = Pattern.compile("setMessage\\(([^;]*)\\);").matcher(new String(b, "UTF-8"));
		savedGame(1);
		untilPlay();
		int n = 0;
		while (call.find()) {
			Matcher key = Pattern.compile("'(.)'").matcher(call.group(1));
			while (key.find()) {
				String m = "^" + key.group(1);
				set("messageKey", m);
				set("stage2", new Integer(0));
				set("messageShowing", Boolean.TRUE);
				try {
					// Forcing messageKey, stage2 = 0 and messageShowing makes this frame look the
					// key up; an index error means the script has no lines for it.
					canvas.frame(); // updateMessage looks the key up in list.pak's script
				} catch (ArrayIndexOutOfBoundsException e) {
					fail("no script lines for " + m);
				}
				assertTrue(m, ((String[]) field("dialogLines")).length > 0);
				// The looked-up action must be one of these codes.
				assertTrue(m + " action", "12345678:EFGHIJc".indexOf(((Character) field("chapterCode")).charValue()) >= 0);
				set("messageShowing", Boolean.FALSE);
				n++;
			}
		}
		// More than 20 keys shows the patterns matched the calls and did not pass on nothing.
		assertTrue(n > 20);
	}
}
