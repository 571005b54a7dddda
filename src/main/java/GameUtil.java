import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers: resource packs, binary reading, bit fields, random numbers,
 * array resizing, the frame counter, the command-input history and drawing.
 * Colours are 0xAARRGGBB; Graphics.setColor ignores the alpha byte.
 */
public final class GameUtil {
	/** Entries of the pack opened last, null after closePak(). */
	public static byte[][] files;
	/** Loading progress 0..100, shown by the loading screen. */
	public static int progress;
	/** Global frame counter, incremented once per game frame by the main loop. */
	public static int tick;
	/** Font used by drawText and new ClipRegion boxes, and its height. */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * font and fontHeight must change together; setFont does both, while assigning font directly
	 * leaves fontHeight stale.
	 */
	public static int fontHeight = font.getHeight();

	private static final Random rnd = new Random();

	/** Command-input history: the newest code is history[historyLength - 1]. */
	private static final byte[] history = new byte[8];
	private static int historyLength;
	private static int idleFrames;

	private GameUtil() {
	}

	// ---------------------------------------------------------------- resources

	/**
	 * Opens a resource pack, keeps its entries in {@link #files} and returns them.
	 *
	 * Pack layout (all integers big-endian, no padding, no alignment):
	 *   offset 0           : int  count            number of entries (4 bytes)
	 *   offset 4 + 4*i     : int  length[i]        byte length of entry i, for i = 0 .. count-1
	 *   offset 4 + 4*count : the entry bytes, entry 0 first, each entry directly after the previous one
	 * (entry i starts at 4 + 4*count + length[0] + ... + length[i-1]).
	 * Entries are files stored unchanged: PNG images, or UTF-8 text with '\n' line ends
	 * (read by loadImage / loadText). Which entry holds what is fixed by the callers
	 * (for example the last entries of /playing.pak and /list.pak are the text tables).
	 */
	public static byte[][] openPak(String path) {
		byte[] data = readResource(path);
		int count = readInt(data, 0);
		int pos = 4 + 4 * count;
		byte[][] entries = new byte[count][];
		for (int i = 0; i < count; i++) {
			int len = readInt(data, 4 + 4 * i);
			entries[i] = new byte[len];
			// Lengths larger than the data throw here rather than truncating.
			System.arraycopy(data, pos, entries[i], 0, len);
			pos += len;
		}
		files = entries;
		return entries;
	}

	/** Forgets the open pack; arrays already handed out stay valid. */
	public static void closePak() {
		files = null;
	}

	/** Entry i of the open pack decoded as an image (PNG). */
	public static Image loadImage(int i) {
		// Throws NullPointerException after closePak().
		return Image.createImage(files[i], 0, files[i].length);
	}

	/** Entry i of the open pack decoded as UTF-8 text (a leading BOM is skipped). */
	public static String loadText(int i) {
		byte[] b = files[i];
		// EF BB BF is the UTF-8 byte order mark.
		int off = b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF ? 3 : 0;
		try {
			return new String(b, off, b.length - off, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Falls back to the platform's default encoding.
			return new String(b, off, b.length - off);
		}
	}

	/** Splits s at every sep; empty parts are kept, a trailing '\r' is removed from each part. */
	public static String[] split(String s, char sep) {
		int count = 1;
		// Parts are separators plus one: "a,,b" gives "a", "", "b", and "" gives one empty part.
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
			count++;
		}
		String[] parts = new String[count];
		int start = 0;
		for (int n = 0; n < count; n++) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				end = s.length();
			}
			int e = end;
			if (e > start && s.charAt(e - 1) == '\r') {
				e--;
			}
			parts[n] = s.substring(start, e);
			start = end + 1;
		}
		return parts;
	}

	/** The whole resource at path as a byte array. */
	public static byte[] readResource(String path) {
		InputStream in = GameUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new RuntimeException("resource not found: " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException("cannot read " + path);
		}
	}

	/** Signed big-endian 16-bit value at b[off]. */
	public static int readShort(byte[] b, int off) {
		// The short cast restores the sign: bytes FF FE give -2.
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	/** Big-endian 32-bit value at b[off]. */
	public static int readInt(byte[] b, int off) {
		// The result is negative when the top bit of b[off] is set.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	// ---------------------------------------------------------------- bits, numbers

	/** v with the bits of mask set (on) or cleared (!on). */
	public static int setFlag(int v, boolean on, int mask) {
		return on ? v | mask : v & ~mask;
	}

	/** True if any bit of mask is set in v. */
	public static boolean hasBits(int v, int mask) {
		return (v & mask) != 0;
	}

	/** v with the bit field mask replaced by (field << shift). */
	public static int setBits(int v, int field, int mask, int shift) {
		// Field bits outside mask are dropped. v 0xFF, field 2, mask 0x30, shift 4 gives 0xEF.
		return (v & ~mask) | ((field << shift) & mask);
	}

	/** Uniform random int in [lo, hi], both ends included. */
	public static int random(int lo, int hi) {
		if (hi < lo) {
			int t = lo;
			lo = hi;
			hi = t;
		}
		// hi - lo + 1 must fit in a positive int, or nextInt throws.
		return lo + rnd.nextInt(hi - lo + 1);
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** True if (px, py) lies in the rectangle with corners (x1, y1) and (x2, y2), corners included. */
	public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
		return px >= x1 && px <= x2 && py >= y1 && py <= y2;
	}

	/** Cell index of pixel px for cells of the given size (rounded down, also for negative px). */
	public static int toCell(int px, int cell) {
		// Plain division would round toward zero. Here px -1 and -16 give cell -1, and -17 gives
		// -2 (cell 16).
		return px >= 0 ? px / cell : -((cell - 1 - px) / cell);
	}

	/** Text of a countdown in hundredths: "SS:HH". */
	public static String formatTime(int n) {
		// 1205 gives "12:05".
		int low = n % 100;
		return new StringBuffer().append(n / 100).append(low < 10 ? ":0" : ":").append(low).toString();
	}

	// ---------------------------------------------------------------- array resizing
	// Each returns a new array: delta > 0 inserts delta empty slots at index,
	// delta < 0 removes -delta elements starting at index.

	/** Copies a (length elements) into r (length + delta) around the slots inserted or removed at index; returns r. */
	static Object resized(Object a, int length, Object r, int index, int delta) {
		// index must lie in 0..length, and for removal index - delta must not exceed length. With
		// {A,B,C,D}, index 1 and delta 2 give {A,null,null,B,C,D}; delta -2 gives {A,D}.
		System.arraycopy(a, 0, r, 0, index);
		if (delta > 0) {
			System.arraycopy(a, index, r, index + delta, length - index);
		} else {
			System.arraycopy(a, index - delta, r, index, length + delta - index);
		}
		return r;
	}

	public static int[] resizeArray(int[] a, int index, int delta) {
		return (int[]) resized(a, a.length, new int[a.length + delta], index, delta);
	}

	public static int[][] resizeArray(int[][] a, int index, int delta) {
		return (int[][]) resized(a, a.length, new int[a.length + delta][], index, delta);
	}

	public static short[][] resizeArray(short[][] a, int index, int delta) {
		return (short[][]) resized(a, a.length, new short[a.length + delta][], index, delta);
	}

	public static byte[] resizeArray(byte[] a, int index, int delta) {
		return (byte[]) resized(a, a.length, new byte[a.length + delta], index, delta);
	}

	public static String[] resizeArray(String[] a, int index, int delta) {
		return (String[]) resized(a, a.length, new String[a.length + delta], index, delta);
	}

	// ---------------------------------------------------------------- command input

	/**
	 * Records this frame's direction code (0 = no new key) in the command history.
	 * The history is forgotten when more than maxIdle frames in a row bring no code.
	 */
	public static void recordCommand(int code, int maxIdle) {
		if (code == 0) {
			// Idle frames keep counting, so the history stays empty until the next code arrives.
			if (++idleFrames > maxIdle) {
				historyLength = 0;
			}
			return;
		}
		idleFrames = 0;
		if (historyLength == history.length) {
			// When the history is full, the oldest code is dropped.
			System.arraycopy(history, 1, history, 0, history.length - 1);
			historyLength--;
		}
		history[historyLength++] = (byte) code;
	}

	/** True if the newest history entries equal seq; a match is consumed (the history is cleared). */
	public static boolean matchCommand(byte[] seq) {
		int n = seq.length;
		if (n == 0 || n > historyLength) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (history[historyLength - n + i] != seq[i]) {
				return false;
			}
		}
		// Clearing stops the same input from matching again on the next frame.
		historyLength = 0;
		return true;
	}

	// ---------------------------------------------------------------- memory, images, font

	public static void freeMemory() {
		System.gc();
	}

	/** A new mutable off-screen image. */
	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}

	/** MIDP has no explicit image disposal: the image is freed once the caller drops its reference. */
	public static void releaseImage(Image img) {
	}

	/** Selects the system font of the given MIDP size (Font.SIZE_*) and updates fontHeight. */
	public static void setFont(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	/**
	 * The rectangle (x, y, w, h) after the Sprite transform about the point (ax, ay),
	 * returned as {x, y, w, h}.
	 */
	public static int[] transformRect(int x, int y, int w, int h, int ax, int ay, int transform) {
		int x1 = x - ax, y1 = y - ay, x2 = x1 + w, y2 = y1 + h;
		int t;
		// Bit 4 is set in ROT90, ROT270, MIRROR_ROT90 and MIRROR_ROT270.
		if ((transform & 4) != 0) { // the 90-degree transforms swap the axes
			t = x1; x1 = y1; y1 = t;
			t = x2; x2 = y2; y2 = t;
		}
		boolean flipX, flipY;
		switch (transform) {
		case Sprite.TRANS_MIRROR_ROT180: flipX = false; flipY = true; break;
		case Sprite.TRANS_MIRROR: flipX = true; flipY = false; break;
		case Sprite.TRANS_ROT180: flipX = true; flipY = true; break;
		case Sprite.TRANS_ROT90: flipX = true; flipY = false; break;
		case Sprite.TRANS_ROT270: flipX = false; flipY = true; break;
		case Sprite.TRANS_MIRROR_ROT90: flipX = true; flipY = true; break;
		default: flipX = false; flipY = false; break; // TRANS_NONE, TRANS_MIRROR_ROT270
		}
		if (flipX) {
			t = x1; x1 = -x2; x2 = -t;
		}
		if (flipY) {
			t = y1; y1 = -y2; y2 = -t;
		}
		// Mirror of x 2, w 6 about ax 0 gives {-8, y, 6, h}.
		return new int[] { x1 + ax, y1 + ay, x2 - x1, y2 - y1 };
	}

	// ---------------------------------------------------------------- drawing

	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		g.setColor(argb);
		g.fillRect(x, y, w, h);
	}

	/** Outline of the w x h box at (x, y), thickness pixels wide, drawn inwards. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
		g.setColor(argb);
		for (int i = 0; i < thickness; i++) {
			// Graphics.drawRect covers w + 1 pixels, hence the -1; each pass steps one pixel
			// inwards.
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	/** The whole image, transformed by a Sprite transform, with its top-left at (x, y). */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The image placed by a MIDP anchor. */
	public static void drawAnchored(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/** The image with its top-left at (x, y), drawn only inside the rectangle (cx, cy, cw, ch). */
	public static void drawClipped(Graphics g, Image img, int x, int y, int cx, int cy, int cw, int ch) {
		int ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight();
		g.clipRect(cx, cy, cw, ch);
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(ox, oy, ow, oh);
	}

	/** Copies the region (sx, sy, w, h) of src to (dx, dy); nothing for an empty region. */
	public static void drawRegion(Graphics g, Image src, int sx, int sy, int w, int h, int dx, int dy) {
		if (w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(src, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
		g.setColor(argb);
		g.drawLine(x1, y1, x2, y2);
	}

	/** Filled ellipse arc of size w x h centred on (cx, cy). */
	public static void fillEllipse(Graphics g, int cx, int cy, int w, int h, int start, int arc, int argb) {
		g.setColor(argb);
		g.fillArc(cx - w / 2, cy - h / 2, w, h, start, arc);
	}

	/** Ellipse arc outline of size w x h centred on (cx, cy). */
	public static void drawEllipse(Graphics g, int cx, int cy, int w, int h, int start, int arc, int argb) {
		g.setColor(argb);
		g.drawArc(cx - w / 2, cy - h / 2, w, h, start, arc);
	}

	/**
	 * A jagged lightning line from (x1, y1) to (x2, y2): segments of minSeg..maxSeg pixels
	 * along the line, each joint moved sideways by up to jitter pixels (random every call).
	 */
	public static void drawBeam(Graphics g, int x1, int y1, int x2, int y2, int minSeg, int maxSeg, int jitter, int argb) {
		g.setColor(argb);
		int dx = x2 - x1, dy = y2 - y1;
		// The squares are computed in double so that long lines do not overflow int.
		int len = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
		if (len == 0) {
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		int px = x1, py = y1;
		// With minSeg = maxSeg = 0 the loop never ends; keep maxSeg above 0.
		int pos = random(minSeg, maxSeg);
		while (pos < len) {
			int off = random(-jitter, jitter);
			// Point at distance pos along the line, moved off pixels along the perpendicular (-dy,
			// dx).
			int nx = x1 + (dx * pos - dy * off) / len;
			int ny = y1 + (dy * pos + dx * off) / len;
			g.drawLine(px, py, nx, ny);
			px = nx;
			py = ny;
			pos += random(minSeg, maxSeg);
		}
		// The last segment always ends exactly at (x2, y2).
		g.drawLine(px, py, x2, y2);
	}

	/**
	 * s in the current font, placed inside the box (x, y, w, h) by the MIDP anchor bits
	 * (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM). outlineMask is a 3x3 neighbourhood:
	 * bit (dy+1)*3 + (dx+1) draws a copy in outlineColor at offset (dx, dy) under the text.
	 */
	public static void drawText(Graphics g, String s, int color, int outlineColor, int x, int y, int w, int h, int outlineMask, int anchor) {
		g.setFont(font);
		int tx = x, ty = y;
		int tw = font.stringWidth(s);
		if ((anchor & Graphics.RIGHT) != 0) {
			tx = x + w - tw;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			tx = x + (w - tw) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			ty = y + h - fontHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			ty = y + (h - fontHeight) / 2;
		}
		if (outlineMask != 0) {
			g.setColor(outlineColor);
			for (int bit = 0; bit < 9; bit++) {
				// Bit 4 is offset (0, 0), where the text itself goes. Mask 0xAA draws up, left,
				// right and down; 0x1EF draws all eight neighbours.
				if (bit != 4 && (outlineMask & (1 << bit)) != 0) {
					g.drawString(s, tx + bit % 3 - 1, ty + bit / 3 - 1, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setColor(color);
		g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Bitmap-font text with its top-left at (x, y): character c is glyph font.images[c - first],
	 * glyphs are spacing pixels apart; a character without a glyph leaves a gap as wide as glyph 0.
	 */
	public static void drawFontText(Graphics g, ImageList font, char first, int spacing, String s, int x, int y) {
		for (int i = 0; i < s.length(); i++) {
			int id = s.charAt(i) - first;
			if (id >= 0 && id < font.images.length) {
				font.drawImage(g, id, x, y);
				x += font.images[id].getWidth() + spacing;
			} else {
				// Nothing is drawn for the character; only glyph 0's width is advanced.
				x += font.images[0].getWidth() + spacing;
			}
		}
	}

	/** drawFontText placed inside the box (x, y, w, h) by the MIDP anchor bits. */
	public static void drawFontTextBox(Graphics g, ImageList font, char first, int spacing, String s, int x, int y, int w, int h, int anchor) {
		int tw = 0, th = 0;
		for (int i = 0; i < s.length(); i++) {
			int id = s.charAt(i) - first;
			Image img = font.images[id >= 0 && id < font.images.length ? id : 0];
			// Spacing only between glyphs, so the box width has no trailing gap.
			tw += img.getWidth() + (i > 0 ? spacing : 0);
			if (img.getHeight() > th) {
				th = img.getHeight();
			}
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x += w - tw;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += (w - tw) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - th;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - th) / 2;
		}
		drawFontText(g, font, first, spacing, s, x, y);
	}
}
