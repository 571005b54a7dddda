import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A pending SMS purchase task. Type 0: game activation (one SMS per task,
 * counted in table-0 slot 3); type 1: buy all skill chips (table-0 slot 4).
 * The left soft key sends the SMS through the billing service, the right
 * soft key cancels. poll() gives 0 while running, 1 paid, 2 not paid or
 * cancelled.
 */
public class Level
{
	private static final int RESULT_FRAMES = 15;

	public final int type;
	private final int arg;
	private final int slot;
	private final String title;
	private final String text;
	private String outcome;
	private int result;
	private int timer;

	public Level(int type, int arg)
	{
		this.type = type;
		this.arg = arg;
		if (type == 0)
		{
			slot = 3;
			int sent = InputState.getRecord(slot);
			title = "\u6b63\u7248\u6fc0\u6d3b"; // "正版激活" activate the full game
			text = new StringBuffer().append("\u60a8\u5df2\u53d1\u9001").append(sent) // "您已发送N条短信，还需发送M条短信，继续发送？"
				.append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(2 - sent)
				.append("\u6761\u77ed\u4fe1\uff0c\u7ee7\u7eed\u53d1\u9001\uff1f").toString();
		}
		else
		{
			slot = 4;
			title = "\u8d2d\u4e70\u5168\u90e8\u82af\u7247"; // "购买全部芯片" buy all chips
			text = "\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\u5168\u90e8\u6280\u80fd\u82af\u7247\uff1f"; // "发送短信购买全部技能芯片？"
		}
	}

	/** One frame of the task: 0 running, 1 paid, 2 not paid or cancelled. */
	public int poll()
	{
		if (timer > 0)
		{
			// the outcome is on screen for a moment
			return --timer == 0 || InputState.isPressed(-1) ? result : 0;
		}
		if (InputState.isPressed(65536) || InputState.isTouched(InputState.leftSoftArea))
		{
			if (SmsBilling.send(type, arg))
			{
				InputState.setKeys(slot, InputState.getRecord(slot) + 1);
				InputState.commitRecords(0);
				result = 1;
				outcome = type == 0 ? "\u53d1\u9001\u6210\u529f" : "\u8d2d\u4e70\u6210\u529f"; // "发送成功" sent, "购买成功" bought
			}
			else
			{
				result = 2;
				outcome = "\u53d1\u9001\u5931\u8d25"; // "发送失败" sending failed
			}
			timer = RESULT_FRAMES;
			return 0;
		}
		if (InputState.isPressed(131072) || InputState.isTouched(InputState.rightSoftArea))
		{
			return 2;
		}
		return 0;
	}

	public void paint(Graphics g)
	{
		int w = InputState.screenWidth;
		int h = InputState.screenHeight;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0x38607a);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		g.drawRect(1, 1, w - 3, h - 3);
		int y = 16;
		g.drawString(title, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
		y += font.getHeight() * 2;
		String s = timer > 0 ? outcome : text;
		// wrap the text character by character (no spaces in Chinese)
		int start = 0;
		int lineW = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int cw = font.charWidth(s.charAt(i));
			if (lineW + cw > w - 24 && i > start)
			{
				g.drawSubstring(s, start, i - start, 12, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight() + 2;
				start = i;
				lineW = 0;
			}
			lineW += cw;
		}
		g.drawSubstring(s, start, s.length() - start, 12, y, Graphics.TOP | Graphics.LEFT);
		if (timer == 0)
		{
			InputState.drawSoftLabels(g, "\u53d1\u9001", "\u53d6\u6d88", 6); // "发送" send, "取消" cancel
		}
	}
}
