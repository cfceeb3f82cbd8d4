import javax.microedition.lcdui.Display;

/** A short vibration on a choice: strength times 20 ms, twice as long when strong. */
public final class Feedback
{
	public static void trigger(boolean strong, int strength)
	{
		Display.getDisplay( CMidlet.s_midlet ).vibrate( strength * (strong ? 40 : 20) );
	}
}
