import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game canvas: screen size, frame loop, key and pointer state, game state,
 * pause flag, system dialog, soft keys and the record store. Every member the
 * game uses is static.
 */
public class InputState extends Canvas implements Runnable
{
	/**
	 * The loop sleeps at least 1 ms even when a frame overruns this budget, so the event thread
	 * still gets time to deliver keys.
	 */
	private static final int FRAME_MS = 66; // about 15 frames per second

	// key bits (one per physical key)
	private static final int BIT_STAR = 1 << 10;
	private static final int BIT_POUND = 1 << 11;
	private static final int BIT_UP = 1 << 12;
	private static final int BIT_DOWN = 1 << 13;
	private static final int BIT_LEFT = 1 << 14;
	private static final int BIT_RIGHT = 1 << 15;
	private static final int BIT_LEFT_SOFT = 1 << 16;
	private static final int BIT_RIGHT_SOFT = 1 << 17;
	private static final int BIT_FIRE = 1 << 18;

	// activation SMS needed in all (table-0 slot 3)
	private static final int ACTIVATION_SMS = 2;

	private static final String[] STORE_NAMES = { "sys", "save" };
	private static final int CURTAIN_FRAMES = 8;

	public static int screenWidth;
	public static int screenHeight;

	public static int state;
	public static boolean paused;

	public static int lastKeys;
	public static int pointerState;
	public static int touchZoneWidth;
	public static int[] leftSoftArea;
	public static int[] rightSoftArea;

	public static String dialog;
	public static int dialogKind;

	public static boolean keepEffects;
	public static String endingText = "\u5168\u5267\u7ec8"; // "全剧终", the end

	private static Actor screen;
	private static int nextScreen = -1;
	private static boolean running;

	private static final Object lock = new Object();
	private static int held;
	private static int pressed;
	private static int pendingPressed;
	private static int pendingLast;
	private static boolean touched;
	private static boolean pendingTouched;
	private static int touchX;
	private static int touchY;
	private static int pendingX;
	private static int pendingY;

	private static int dialogChoice;
	private static int dialogWidth;
	private static int dialogStep;

	private static byte[] table0 = new byte[10];
	private static int[] table1 = new int[32];

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public InputState()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		touchZoneWidth = hasPointerEvents() ? screenWidth : 0;
		leftSoftArea = new int[] { 0, screenHeight - 30, 60, 30 };
		rightSoftArea = new int[] { screenWidth - 60, screenHeight - 30, 60, 30 };
		resetKeys(0);
		resetKeys(1);
	}

	/** Starts the frame loop with the given screen. */
	public void start(Actor first)
	{
		screen = first;
		running = true;
		new Thread(this).start();
	}

	public void stop()
	{
		running = false;
	}

	public void run()
	{
		while (running)
		{
			long begin = System.currentTimeMillis();
			frame();
			long wait = FRAME_MS - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: a pending screen switch, this frame's input, the screen's update, then the repaint. */
	void frame()
	{
		// The old screen is dropped before gc() so it can be collected before the new GameScreen
		// is built; a paint in between draws black.
		if (nextScreen != -1)
		{
			// GameScreen is the only screen: every switch starts it anew
			nextScreen = -1;
			screen = null;
			dialog = null;
			paused = false;
			state = 0;
			clearKeys();
			System.gc();
			screen = new GameScreen();
		}
		// Edge input is handed over once per frame and cleared, so isPressed sees each press for
		// exactly one frame, even a key released before the frame ran. The touch position is not
		// cleared: paintEffects keeps using the last one.
		synchronized (lock)
		{
			pressed = pendingPressed;
			pendingPressed = 0;
			lastKeys = pendingLast;
			pendingLast = 0;
			touched = pendingTouched;
			pendingTouched = false;
			touchX = pendingX;
			touchY = pendingY;
		}
		// checkState runs after update, so a state set during update takes effect in the same
		// frame.
		screen.update();
		screen.checkState();
		GameUtil.tick++;
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g)
	{
		if (screen != null)
		{
			screen.paint(g);
		}
		else
		{
			clearScreen(g, 0xff000000);
		}
	}

	// ---- keys and pointer ----

	private int keyBit(int keyCode)
	{
		// MIDP key codes KEY_NUM0..KEY_NUM9 are consecutive, so the digits take bits 0-9 and the
		// named bits start at 10. For example, KEY_NUM5 gives 1 << 5 = 32.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR)
		{
			return BIT_STAR;
		}
		if (keyCode == KEY_POUND)
		{
			return BIT_POUND;
		}
		// -6 and -7 are the soft keys on many handsets; they are matched before getGameAction,
		// which throws for codes the device does not know. Such codes map to action 0 and so to
		// bit 0.
		if (keyCode == -6)
		{
			return BIT_LEFT_SOFT;
		}
		if (keyCode == -7)
		{
			return BIT_RIGHT_SOFT;
		}
		int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
		case UP:
			return BIT_UP;
		case DOWN:
			return BIT_DOWN;
		case LEFT:
			return BIT_LEFT;
		case RIGHT:
			return BIT_RIGHT;
		case FIRE:
			return BIT_FIRE;
		default:
			return 0;
		}
	}

	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		if (bit != 0)
		{
			synchronized (lock)
			{
				// pendingPressed collects every press since the last frame; pendingLast keeps only
				// the latest.
				held |= bit;
				pendingPressed |= bit;
				pendingLast = bit;
			}
		}
	}

	protected void keyReleased(int keyCode)
	{
		// An unmapped key gives bit 0, and clearing ~0 changes nothing.
		int bit = keyBit(keyCode);
		synchronized (lock)
		{
			held &= ~bit;
		}
	}

	protected void pointerPressed(int x, int y)
	{
		synchronized (lock)
		{
			pendingTouched = true;
			pendingX = x;
			pendingY = y;
			pointerState = 1;
		}
	}

	protected void pointerReleased(int x, int y)
	{
		pointerState = 0;
	}

	/** Edge: a key of mask went down this frame (-1 = any key). */
	public static boolean isPressed(int mask)
	{
		// mask -1 has every bit set, so it matches any key.
		return (pressed & mask) != 0;
	}

	/** Level: a key of mask is held down. */
	public static boolean isHeld(int mask)
	{
		return (held & mask) != 0;
	}

	/** Forgets all held and pressed keys and pointer presses. */
	public static void clearKeys()
	{
		synchronized (lock)
		{
			held = 0;
			pressed = 0;
			pendingPressed = 0;
			lastKeys = 0;
			pendingLast = 0;
			touched = false;
			pendingTouched = false;
		}
	}

	/** Releases the keys of mask. */
	public static void releaseKey(int mask)
	{
		synchronized (lock)
		{
			held &= ~mask;
			pressed &= ~mask;
			pendingPressed &= ~mask;
		}
	}

	/** A pointer press this frame inside the rectangle. */
	public static boolean isTouched(int x, int y, int w, int h)
	{
		// The rectangle is half-open: x and y are inside, x + w and y + h are not. True only in
		// the frame that took the press.
		return touched && touchX >= x && touchX < x + w && touchY >= y && touchY < y + h;
	}

	public static boolean isTouched(int[] area)
	{
		return isTouched(area[0], area[1], area[2], area[3]);
	}

	/** Start of a stage load: loading progress back to 0, keys forgotten. */
	public static void reset()
	{
		GameUtil.progress = 0;
		clearKeys();
	}

	// ---- game state, pause, screens ----

	public static void setState(int s)
	{
		// checkState runs now rather than at the end of the frame.
		state = s;
		if (screen != null)
		{
			screen.checkState();
		}
	}

	public static void setPaused(boolean p)
	{
		paused = p;
	}

	/** Leaves the game screen; it is started anew at the next frame. */
	public static void switchScreen(int id)
	{
		nextScreen = id;
	}

	// ---- system dialog ----

	/**
	 * Opens a dialog. kind 0: a closing curtain that ends with result 1;
	 * other kinds: the "back to main menu?" box, choice = the option
	 * selected first (0 yes, 1 no), percent = box width in % of the screen.
	 */
	public static void openDialog(int kind, int choice, int percent)
	{
		dialogKind = kind;
		dialogChoice = choice;
		dialogWidth = percent;
		dialogStep = 0;
		// The curtain's text is empty but not null, because a non-null dialog is what keeps it
		// open and drawn.
		dialog = kind == 0 ? "" : "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"; // "返回主菜单？"
		// Keys are dropped so the key that opened the dialog cannot also answer it.
		clearKeys();
	}

	/** Runs the dialog one frame: 1 confirmed, -2 cancelled, 0 still open. */
	public static int pollDialog()
	{
		if (dialog == null)
		{
			return 0;
		}
		if (dialogKind == 0)
		{
			// Step 9 is the first over CURTAIN_FRAMES, so the ninth poll returns 1.
			return ++dialogStep > CURTAIN_FRAMES ? 1 : 0;
		}
		// The soft keys answer directly and ignore the highlighted choice.
		if (isPressed(BIT_LEFT_SOFT) || isTouched(leftSoftArea))
		{
			return 1;
		}
		if (isPressed(BIT_RIGHT_SOFT) || isTouched(rightSoftArea))
		{
			return -2;
		}
		// 32 is key 5 (bit 5), the same as FIRE.
		if (isPressed(BIT_FIRE | 32))
		{
			return dialogChoice == 0 ? 1 : -2;
		}
		// 4, 16, 64 and 256 are keys 2, 4, 6 and 8. With two options, any direction flips the
		// choice.
		if (isPressed(BIT_UP | BIT_DOWN | BIT_LEFT | BIT_RIGHT | 4 | 16 | 64 | 256))
		{
			dialogChoice ^= 1;
		}
		return 0;
	}

	public static void closeDialog()
	{
		dialog = null;
	}

	public static void paintOverlay(Graphics g)
	{
		if (dialog == null)
		{
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (dialogKind == 0)
		{
			// Each bar grows to half the screen plus one. At height 320, step 8 gives 8 * 161 / 8
			// = 161, so the bars meet in the middle.
			int bar = dialogStep * ((screenHeight >> 1) + 1) / CURTAIN_FRAMES;
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, bar);
			g.fillRect(0, screenHeight - bar, screenWidth, bar);
			return;
		}
		int lineH = font.getHeight();
		// For example, width 240 at 80% gives 224 * 80 / 100 = 179.
		int w = (screenWidth - 16) * dialogWidth / 100;
		int h = lineH * 3 + 12;
		int x = (screenWidth - w) >> 1;
		int y = (screenHeight - h) >> 1;
		g.setColor(0x0d2237);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
		g.setFont(font);
		g.drawString(dialog, screenWidth >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
		String[] options = { "\u662f", "\u5426" }; // "是" yes, "否" no
		for (int i = 0; i < 2; i++)
		{
			// The option centres sit at 1/4 and 3/4 of the box width.
			int cx = x + w * (1 + 2 * i) / 4;
			int oy = y + 8 + lineH * 2;
			if (i == dialogChoice)
			{
				g.setColor(0x38607a);
				g.fillRect(cx - lineH, oy - 2, lineH * 2, lineH + 2);
			}
			g.setColor(0xffffff);
			g.drawString(options[i], cx, oy, Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftLabels(g, "\u786e\u5b9a", "\u8fd4\u56de", 6); // "确定" OK, "返回" back
	}

	// ---- painting helpers ----

	/** Soft-key labels of the current screen, margin px from the bottom corners. */
	public static void drawSoftKeys(Graphics g, boolean left, boolean right, int margin)
	{
		if (dialog != null)
		{
			return; // the dialog draws its own
		}
		String l;
		String r;
		// This is the menu opened paused in state 51.
		if (paused && state == 51)
		{
			l = "\u8d2d\u4e70"; // "购买" buy
			r = "\u8fd4\u56de"; // "返回" back
		}
		else if (state == 8 || state == 10)
		{
			l = "\u786e\u5b9a"; // "确定" OK
			r = "\u53d6\u6d88"; // "取消" cancel
		}
		else
		{
			l = "\u83dc\u5355"; // "菜单" menu
			r = "\u82af\u7247"; // "芯片" chips
		}
		drawSoftLabels(g, left ? l : null, right ? r : null, margin);
	}

	/** Draws the given soft-key labels (null = none) in the bottom corners. */
	static void drawSoftLabels(Graphics g, String left, String right, int margin)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		int y = screenHeight - margin;
		// i = 1 runs first and draws black 1 px down-right as a shadow; the white text at i = 0
		// goes on top.
		for (int i = 1; i >= 0; i--)
		{
			g.setColor(i == 1 ? 0 : 0xffffff);
			if (left != null)
			{
				g.drawString(left, margin + i, y + i, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (right != null)
			{
				g.drawString(right, screenWidth - margin + i, y + i, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	public static void clearScreen(Graphics g, int argb)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(argb);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Marks the point the pointer holds down. */
	public static void paintEffects(Graphics g)
	{
		if (pointerState != 0)
		{
			g.setColor(0xffffff);
			g.drawArc(touchX - 8, touchY - 8, 16, 16, 0, 360);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// ---- record store: table 0 purchase records (bytes), table 1 saved game (ints) ----

	/** Loads a table from the record store (all zero when never saved). */
	public static void resetKeys(int table)
	{
		byte[] data = null;
		try
		{
			// Without create, a missing store throws NotFound, and the table loads as all zeros.
			// Any other store error returns and leaves the table as it was.
			RecordStore rs = RecordStore.openRecordStore(STORE_NAMES[table], false);
			try
			{
				if (rs.getNumRecords() > 0)
				{
					// Each store holds a single record, id 1.
					data = rs.getRecord(1);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
			return;
		}
		if (data == null)
		{
			data = new byte[0];
		}
		if (table == 1 && data.length == 0)
		{
			// no saved game: a new game's hero (HP 17, respawn HP 18, energy 14, lives 6)
			data = new byte[table1.length << 2];
			// Ints are stored as 4 big-endian bytes, so slot n's low byte is at n * 4 + 3. Slots
			// 17 and 18 get 20, 14 gets 10 and 6 gets 3.
			data[(17 << 2) + 3] = data[(18 << 2) + 3] = 20;
			data[(14 << 2) + 3] = 10;
			data[(6 << 2) + 3] = 3;
		}
		if (table == 0)
		{
			for (int i = 0; i < table0.length; i++)
			{
				// A shorter record pads with zeros; bytes past the table are ignored.
				table0[i] = i < data.length ? data[i] : 0;
			}
		}
		else
		{
			for (int i = 0; i < table1.length; i++)
			{
				int o = i << 2;
				// The top byte keeps its sign and the rest are masked. For example, bytes 00 00 00
				// 14 give 20, and a slot whose 4 bytes are not all present reads 0.
				table1[i] = o + 3 < data.length
					? (data[o] << 24) | ((data[o + 1] & 0xff) << 16) | ((data[o + 2] & 0xff) << 8) | (data[o + 3] & 0xff)
					: 0;
			}
		}
	}

	/** Writes a table to the record store. */
	public static void commitRecords(int table)
	{
		byte[] data;
		if (table == 0)
		{
			// Table 0 is written straight from its bytes, without a copy.
			data = table0;
		}
		else
		{
			data = new byte[table1.length << 2];
			for (int i = 0; i < table1.length; i++)
			{
				int v = table1[i];
				data[i << 2] = (byte) (v >> 24);
				data[(i << 2) + 1] = (byte) (v >> 16);
				data[(i << 2) + 2] = (byte) (v >> 8);
				data[(i << 2) + 3] = (byte) v;
			}
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE_NAMES[table], true);
			try
			{
				// The first save adds the record, which becomes id 1 in a fresh store; later saves
				// overwrite id 1.
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(data, 0, data.length);
				}
				else
				{
					rs.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e)
		{
		}
	}

	/** Table 1 (saved game) slot. */
	public static int getValue(int idx)
	{
		return table1[idx];
	}

	public static void putValue(int idx, int v)
	{
		table1[idx] = v;
	}

	/** Table 0 (purchase records) slot. */
	public static byte getRecord(int idx)
	{
		return table0[idx];
	}

	public static void setKeys(int idx, int v)
	{
		table0[idx] = (byte) v;
	}

	/**
	 * A purchase record still open: its value (>= 0) while it is below the
	 * count it needs (slot 3: the activation SMS, 2; others 1), else -1.
	 */
	public static int findRecord(int table, int slot)
	{
		int v = table == 0 ? table0[slot] : table1[slot];
		// Slot 3 holding 1 gives 1 (one SMS still due), and 2 gives -1. Another slot gives 0 for 0
		// and -1 for 1.
		return v < (slot == 3 ? ACTIVATION_SMS : 1) ? v : -1;
	}

	/** Purchase item (table-0 slot) still to be bought: >= 0, else -1. */
	public static int queryOption(int item)
	{
		return findRecord(0, item);
	}
}
