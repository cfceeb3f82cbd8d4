import javax.microedition.lcdui.Graphics;

/** Ui under the name the trade screen uses. */
public final class BoxPainter extends Ui
{
	public static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		drawPanel( g, x, y, w, h, false, null, true );
	}
}
