/*
 * Creates one InputState canvas on first start, shows it, and starts it with a new GameScreen;
 * destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private InputState canvas;

	protected void startApp()
	{
		// startApp runs again on resume from pause, so the existing canvas is kept.
		if (canvas == null)
		{
			canvas = new InputState();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start(new GameScreen());
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}
}
