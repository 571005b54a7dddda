import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;

/**
 * Runs the game as the MIDlet joins it, inside MicroEmulator's headless device:
 * the MIDlet starts InputState and GameScreen, then the frame loop is stopped so
 * that each test steps the frames itself and feeds keys as the canvas receives them.
 */
public abstract class GameHarness {
	static InputState canvas;

	@Before
	public void boot() throws Exception {
		// The emulator boots once per JVM; the static canvas is shared by every test.
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
			Displayable d = null;
			// Poll up to 200 * 50 ms for the MIDlet to show the canvas.
			for (int i = 0; i < 200 && !(d instanceof InputState); i++) {
				Thread.sleep(50);
				d = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
			canvas = (InputState) d;
			// Stopping the loop and waiting lets the loop thread exit, so only the tests call
			// frame().
			canvas.stop();
			Thread.sleep(300);
		}
		// Each test starts with SMS payment off.
		SmsBilling.setPaidForTest(false);
	}

	/** A new game from empty records (a first run). */
	void newGame() throws Exception {
		// Deleting every store and reloading the static tables makes resetKeys see a first run.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		InputState.resetKeys(0);
		InputState.resetKeys(1);
		restart();
	}

	/** A new game from a saved game at the given stage (best stage 1, walk-in). */
	void savedGame(int stage) throws Exception {
		newGame();
		// Slot 24 holds the stage and slot 25 the best stage.
		InputState.putValue(24, stage);
		InputState.putValue(25, 1);
		InputState.commitRecords(1);
		restart();
	}

	/** A saved game at the given stage (also the best stage) with HP 20 of 20 and the given lives. */
	void savedGame(int stage, int lives) throws Exception {
		savedGame(stage);
		InputState.putValue(25, stage);
		InputState.putValue(17, 20);
		InputState.putValue(18, 20);
		InputState.putValue(6, lives);
		InputState.commitRecords(1);
		restart();
	}

	/** Starts GameScreen anew, as every "leave the game" path does. */
	void restart() {
		// Any id other than -1 restarts GameScreen at the next frame, which runs at once.
		InputState.switchScreen(2);
		canvas.frame();
	}

	GameScreen screen() throws Exception {
		return (GameScreen) get(InputState.class, null, "screen");
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.frame();
		}
	}

	/** Presses a key (a phone key code) for one frame. */
	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// One frame between down and up, so isPressed sees the key in exactly that frame.
		canvas.frame();
		canvas.keyReleased(keyCode);
	}

	void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
	}

	int game(int action) {
		// The device's key code for a game action, so keyBit maps it back to the same bit.
		return canvas.getKeyCode(action);
	}

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Plays until the walk-in ends and play (state 4) runs, dismissing dialogs. */
	void untilPlay() {
		// Capped at 400 presses so a stuck state fails the test instead of hanging.
		for (int i = 0; i < 400 && (InputState.state != 4 || flag("messageShowing")); i++) {
			press(game(Canvas.FIRE));
		}
	}

	/** The right soft key opens the chip menu (state 51, paused). */
	void openMenu() {
		press(RIGHT_SOFT);
		assertEquals(51, InputState.state);
		assertTrue(InputState.paused);
		frames(14); // the window animates open
	}

	/** The first item (type 17) of the variant in layer 2, or null. */
	Actor2 item(int variant) {
		Actor2[] items = world().spriteLayers[2];
		for (int i = 0; i < items.length; i++) {
			if (items[i].type == 17 && items[i].variant == variant) {
				return items[i];
			}
		}
		return null;
	}

	boolean flag(String name) {
		try {
			return ((Boolean) get(GameScreen.class, screen(), name)).booleanValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object field(String name) {
		try {
			return get(GameScreen.class, screen(), name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int intField(String name) {
		return ((Number) field(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen(), value);
	}

	/** The game's own damage (applyDamage) of the given kind, without a hit effect (effect = -1). */
	boolean damage(Actor2 a, int kind) throws Exception {
		// applyDamage is private and is found by its exact (Actor2, byte, int) signature.
		Method m = GameScreen.class.getDeclaredMethod("applyDamage", new Class[] { Actor2.class, byte.class, int.class });
		m.setAccessible(true);
		return ((Boolean) m.invoke(screen(), new Object[] { a, new Byte((byte) kind), new Integer(-1) })).booleanValue();
	}

	Actor2 player() {
		return (Actor2) field("player");
	}

	TileMap world() {
		return (TileMap) field("world");
	}

	/** Paints the current frame into an image and returns its pixels. */
	int[] paint() {
		Image img = Image.createImage(InputState.screenWidth, InputState.screenHeight);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	/**
	 * For a static field, o is null.
	 */
	static Object get(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
