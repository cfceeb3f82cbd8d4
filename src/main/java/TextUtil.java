import javax.microedition.lcdui.Graphics;

/** StringUtil under the name the messages code uses. */
public final class TextUtil extends StringUtil
{
	/** Draws s in the colour at x, y; returns its width. */
	public static int drawText(Graphics g, int color, String s, int x, int y, int anchor)
	{
		TextRenderer.setColors( g, color, 0, -1 );
		TextRenderer.drawAnchored( g, s, x, y, anchor );
		return TextRenderer.width( s );
	}
}
