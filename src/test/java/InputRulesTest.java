/*
 * Checks InputState's record and key rules directly, without playing: values written with setKeys
 * and putValue come back from RecordStore after commitRecords and a resetKeys reload, findRecord
 * and queryOption apply their purchase thresholds, each phone key sets exactly one bit, and the
 * pressed, held and lastKeys states follow the frames. All tests share the harness's one booted
 * canvas and its static key state, so a test that needs a clean start calls newGame or clearKeys
 * itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Rules under the jobs: record tables in RMS, purchase thresholds, key bits. */
public class InputRulesTest extends GameHarness {
	@Test
	public void tablesRoundTripThroughRecordStore() throws Exception {
		newGame();
		// Table 0 (setKeys, getRecord) and table 1 (putValue, getValue) get a negative and a large
		// value, are committed, then overwritten in memory; only a reload by resetKeys from the
		// stores can bring the old values back.
		InputState.setKeys(9, -1);
		InputState.putValue(0, -2);
		InputState.putValue(31, 0x12345678);
		InputState.commitRecords(0);
		InputState.commitRecords(1);
		InputState.setKeys(9, 0);
		InputState.putValue(0, 0);
		InputState.putValue(31, 0);
		InputState.resetKeys(0);
		InputState.resetKeys(1);
		assertEquals(-1, InputState.getRecord(9));
		assertEquals(-2, InputState.getValue(0));
		assertEquals(0x12345678, InputState.getValue(31));
		// With the "save" store deleted, a reload of table 1 reads 0, so a missing store yields
		// zeros instead of the last values.
		RecordStore.deleteRecordStore("save");
		InputState.resetKeys(1);
		assertEquals(0, InputState.getValue(31));
	}

	@Test
	public void activationNeedsTwoRecordsOtherPurchasesOne() {
		// Each row is {index, stored value, expected result}: index 3 gives 0 at 0, 1 at 1 and -1
		// at 2, while index 4 already gives -1 at 1.
		int[][] cases = { { 3, 0, 0 }, { 3, 1, 1 }, { 3, 2, -1 }, { 4, 0, 0 }, { 4, 1, -1 } };
		for (int i = 0; i < cases.length; i++) {
			InputState.setKeys(cases[i][0], cases[i][1]);
			assertEquals(cases[i][2], InputState.findRecord(0, cases[i][0]));
			assertEquals(cases[i][2], InputState.queryOption(cases[i][0]));
		}
	}

	@Test
	public void everyPhoneKeySetsItsBit() {
		int[] codes = { Canvas.KEY_STAR, Canvas.KEY_POUND, game(Canvas.UP), game(Canvas.DOWN), game(Canvas.LEFT),
			game(Canvas.RIGHT), LEFT_SOFT, RIGHT_SOFT, game(Canvas.FIRE), -99 };
		// Negative i walks KEY_NUM0 to KEY_NUM9 with bits 1 to 512 (i = -5 is KEY_NUM5, bit 32);
		// then codes[i] takes bit 1 << (10 + i), so KEY_STAR is 1024, KEY_POUND 2048 and FIRE 1 <<
		// 18, and -99 at i = 9 sets no bit.
		for (int i = -10; i < codes.length; i++) {
			int code = i < 0 ? Canvas.KEY_NUM0 + 10 + i : codes[i];
			int bit = i < 0 ? 1 << (10 + i) : i == 9 ? 0 : 1 << (10 + i);
			InputState.clearKeys();
			canvas.keyPressed(code);
			assertEquals("key " + code, bit != 0, InputState.isHeld(bit));
			// isHeld(~bit) proves no other bit is set, and isHeld(-1) after release proves every
			// bit is clear.
			assertFalse("key " + code, InputState.isHeld(~bit));
			canvas.keyReleased(code);
			assertFalse(InputState.isHeld(-1));
		}
	}

	@Test
	public void pressedIsOneFrameEdgeHeldLastsAndTapIsKept() throws Exception {
		newGame();
		InputState.setState(6); // a state whose update touches no keys
		canvas.keyPressed(Canvas.KEY_POUND);
		frames(1);
		// One frame after the press the bit is both pressed and held and lastKeys holds just it;
		// the next frame clears pressed and lastKeys while held lasts until release.
		assertTrue(InputState.isPressed(2048) && InputState.isHeld(2048));
		assertEquals(2048, InputState.lastKeys);
		frames(1);
		assertFalse(InputState.isPressed(2048));
		assertTrue(InputState.isHeld(2048));
		assertEquals(0, InputState.lastKeys);
		canvas.keyReleased(Canvas.KEY_POUND);
		assertFalse(InputState.isHeld(2048));
		// A press and release within one frame still shows as pressed on the next frame, though it
		// is no longer held.
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.keyReleased(Canvas.KEY_NUM5);
		frames(1);
		assertTrue(InputState.isPressed(32));
		assertFalse(InputState.isHeld(32));
	}
}
