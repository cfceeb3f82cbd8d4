import javax.microedition.lcdui.Graphics;

/** TextRenderer under the names the login screen uses. */
public final class TextDraw extends TextRenderer
{
	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawAnchored( g, s, x, y, anchor );
	}

	public static void drawString(Graphics g, String s, int x, int y)
	{
		draw( g, s, x, y );
	}

	public static void setStyle(Graphics g, int fg, int bg, int mode)
	{
		setColors( g, fg, bg, mode );
	}

	public static void setFont(int size)
	{
		setSize( (byte)size );
	}

	public static int textWidth(String s)
	{
		return width( s );
	}

	public static void drawText(Graphics g, String s, int x, int y)
	{
		draw( g, s, x, y );
	}

	public static int stringWidth(String s)
	{
		return width( s );
	}
}
