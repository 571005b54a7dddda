import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box that types its text out: every paint() reveals `speed` more characters.
 * The text is word-wrapped to the box width; when the typing reaches the bottom of the
 * box the lines scroll up. Once everything is typed the reader may scroll and dismiss
 * the box with the keys of triggerKeys (see update()).
 */
public final class ClipRegion {
	/** Box size in pixels. */
	public int width, height;
	/** Characters revealed per paint. */
	public int speed = 1;
	/**
	 * Key masks read by update(): [0] show all the text at once while typing,
	 * [1] dismiss the finished box, [2] scroll up a page, [3] scroll down a page.
	 */
	public int[] triggerKeys = { 262176, 262176, 4100, 8448 };
	/** Characters typed so far; -1 restarts the typing from the beginning. */
	public int cursor;
	/** First visible line, and the first visible line once the text is scrolled to its end. */
	public int current, target;

	private final int mode;
	private final int color, shadowColor;
	private final int margin;
	private final Font font;
	private final int lineHeight, visibleLines;
	private String text;
	private int[] lineStart = new int[0], lineEnd = new int[0];

	/**
	 * @param mode    1: a single centred line (subtitles), 2: left-aligned lines from the top
	 * @param color   text colour (0xAARRGGBB)
	 * @param shadowColor colour of a 1-pixel shadow at (+1, +1); none when its alpha is 0
	 * @param lineGap extra pixels between lines
	 * @param margin  pixels kept free on every side of the box
	 */
	public ClipRegion(int mode, int width, int height, int color, int shadowColor, int lineGap, int margin) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.color = color;
		this.shadowColor = shadowColor;
		this.margin = margin;
		this.font = GameUtil.font;
		this.lineHeight = font.getHeight() + lineGap;
		// The last line needs no gap after it, hence the added lineGap. Height 60, margin 4, font
		// height 12 and gap 2 give (60 - 8 + 2) / 14 = 3 lines.
		int lines = (height - 2 * margin + lineGap) / lineHeight;
		// A box too short for one line still shows one, clipped.
		this.visibleLines = lines < 1 ? 1 : lines;
	}

	/** Sets new text and restarts the typing. */
	public void setText(String s) {
		text = s == null ? "" : s;
		cursor = 0;
		current = 0;
		layout();
	}

	/** True when all the text has been typed out. */
	public boolean isComplete() {
		return text == null || cursor >= text.length();
	}

	/**
	 * Reads the keys once per frame. While typing, triggerKeys[0] shows all the text.
	 * Afterwards triggerKeys[3] / [2] scroll down / up a page and triggerKeys[1] dismisses
	 * the box once its last page is shown: the result is true then.
	 */
	public boolean update() {
		if (!isComplete()) {
			if (InputState.isPressed(triggerKeys[0])) {
				cursor = text.length();
				current = target;
				// The default masks [0] and [1] are equal, so the key is cleared to keep this
				// press from also being read by the dismiss check on the next frame.
				InputState.clearKeys();
			}
			return false;
		}
		// Only one action is taken per frame, in the order down, dismiss, up.
		if (current < target && InputState.isPressed(triggerKeys[3])) {
			current = Math.min(current + visibleLines, target);
		} else if (InputState.isPressed(triggerKeys[1])) {
			InputState.clearKeys();
			return true;
		} else if (current > 0 && InputState.isPressed(triggerKeys[2])) {
			current = Math.max(current - visibleLines, 0);
		} else {
			return false;
		}
		InputState.clearKeys();
		return false;
	}

	/** Types `speed` more characters and draws the visible lines with the box's top-left at (x, y). */
	public void paint(Graphics g, int x, int y) {
		if (text == null) {
			return;
		}
		if (cursor < 0) {
			cursor = 0;
			current = 0;
		}
		if (cursor < text.length()) {
			cursor = Math.min(cursor + speed, text.length());
			int line = lineCount() - 1;
			// Finds the last line holding a typed character.
			while (line > 0 && lineStart[line] >= cursor) {
				line--;
			}
			if (line - current >= visibleLines) {
				current = line - visibleLines + 1;
			}
		}
		// The caller's clip is saved and restored at the end, so clipping to the box does not leak
		// out.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setFont(font);
		int ty = y + margin;
		if (mode == 1) {
			ty = y + (height - font.getHeight()) / 2;
		}
		for (int i = current; i < lineCount() && i < current + visibleLines; i++, ty += lineHeight) {
			int s = lineStart[i];
			int e = Math.min(lineEnd[i], cursor);
			if (s >= cursor) {
				break;
			}
			if (s == e) {
				continue;
			}
			int tx = x + margin;
			if (mode == 1) {
				// Centred by the full line width, so the line does not slide sideways while it is
				// being typed.
				tx = x + (width - font.substringWidth(text, s, lineEnd[i] - s)) / 2;
			}
			String part = text.substring(s, e);
			if ((shadowColor >>> 24) != 0) {
				g.setColor(shadowColor);
				g.drawString(part, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(color);
			g.drawString(part, tx, ty, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private int lineCount() {
		return lineStart.length;
	}

	/** Breaks the text into lines at '\n' and where a line would get wider than the box. */
	private void layout() {
		int avail = width - 2 * margin;
		int n = 0;
		int[] starts = new int[8], ends = new int[8];
		int pos = 0, len = text.length();
		// The <= yields a final line for text not ending in '\n', and one empty line for empty
		// text.
		while (pos <= len) {
			int end = pos, w = 0, space = -1;
			while (end < len && text.charAt(end) != '\n') {
				char c = text.charAt(end);
				int cw = font.charWidth(c);
				// end > pos puts at least one character on each line even if it is wider than the
				// box; without it the loop would never advance.
				if (w + cw > avail && end > pos) {
					break;
				}
				if (c == ' ') {
					space = end;
				}
				w += cw;
				end++;
			}
			int next = end;
			// With no space after the line start, the word is broken where the width ran out.
			if (end < len && text.charAt(end) != '\n' && space > pos) {
				end = space; // wrap after the last word that fits
				next = space + 1;
			} else if (end < len && text.charAt(end) == '\n') {
				next = end + 1;
			} else if (end >= len) {
				// len + 1 ends the outer loop.
				next = len + 1;
			}
			// Drops the '\r' of a "\r\n" line end.
			if (end > pos && text.charAt(end - 1) == '\r') {
				end--;
			}
			if (n == starts.length) {
				starts = grow(starts);
				ends = grow(ends);
			}
			starts[n] = pos;
			ends[n] = end;
			n++;
			pos = next;
		}
		if (n > 1 && starts[n - 1] == len && ends[n - 1] == len) {
			n--; // no empty line after a final '\n'
		}
		lineStart = new int[n];
		lineEnd = new int[n];
		System.arraycopy(starts, 0, lineStart, 0, n);
		System.arraycopy(ends, 0, lineEnd, 0, n);
		// Example: 7 lines with 3 visible gives target 4.
		target = n > visibleLines ? n - visibleLines : 0;
	}

	private static int[] grow(int[] a) {
		int[] r = new int[a.length * 2];
		System.arraycopy(a, 0, r, 0, a.length);
		return r;
	}
}
