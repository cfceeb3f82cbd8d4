import javax.microedition.lcdui.Graphics;

/** TextRenderer under the names the login screen uses. */
public final class TextDraw extends TextRenderer
{
	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawAnchored( g, s, x, y, anchor );
	}

	public static void drawStringAligned(Graphics g, String s, int x, int y, int anchor)
	{
		drawAnchored( g, s, x, y, anchor );
	}

	/** The emoticon frame of the code "%d" (a digit) at text[i], or -1 when there is none. */
	public static int parseEmoticon(char[] text, int i)
	{
		char c = text[ i + 1 ];
		return c >= '0' && c <= '9' ? c - '0' : -1;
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
