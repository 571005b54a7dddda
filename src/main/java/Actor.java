import javax.microedition.lcdui.Graphics;

/** A screen run by InputState's frame loop. */
public interface Actor
{
	void update();

	void paint(Graphics g);

	void checkState();
}
