import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the colours set last: mode -1 plain in the first colour, any other mode with
 * an outline in the second colour.
 */
public class TextRenderer
{
	public static String[] toggleLabels = { GameCanvas.text( 0, 260 ), GameCanvas.text( 0, 261 ) };
	public static String[] optionLabels = { GameCanvas.text( 0, 262 ), GameCanvas.text( 0, 263 ),
	    GameCanvas.text( 0, 264 ) };
	private static int color = 0xFFFFFF;
	private static int outline;
	private static int mode = -1;
	private static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	public static void setColors(Graphics g, int fg, int bg, int newMode)
	{
		color = fg & 0xFFFFFF;
		outline = bg & 0xFFFFFF;
		mode = newMode;
	}

	/** Size 1 and below is the normal small font, above it the medium one. */
	public static void setSize(byte size)
	{
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, size <= 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM );
	}

	public static int width(String s)
	{
		return s == null ? 0 : font.stringWidth( s );
	}

	public static int height(String s)
	{
		return font.getHeight();
	}

	public static void drawAnchored(Graphics g, String s, int x, int y, int anchor)
	{
		if( s == null )
			return;
		if( anchor == 0 )
			anchor = Graphics.TOP | Graphics.LEFT;
		else if( (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0 )
			anchor |= Graphics.TOP;
		else if( (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0 )
			anchor |= Graphics.LEFT;
		g.setFont( font );
		if( mode != -1 )
		{
			g.setColor( outline );
			g.drawString( s, x - 1, y, anchor );
			g.drawString( s, x + 1, y, anchor );
			g.drawString( s, x, y - 1, anchor );
			g.drawString( s, x, y + 1, anchor );
		}
		g.setColor( color );
		g.drawString( s, x, y, anchor );
	}

	public static void draw(Graphics g, String s, int x, int y)
	{
		drawAnchored( g, s, x, y, 0 );
	}
}
