import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the colours set last: mode -1 plain in the first colour, any other mode with
 * an outline in the second colour. A '^' and the character after it is a colour code, not text:
 * ^r ... ^r red (refused, cannot pay), ^g ... ^g green (a gain), ^d ... ^d with a digit d the
 * colour of quality d, ^x a highlight that ^t ends.
 */
public class TextRenderer
{
	public static String[] toggleLabels = { GameCanvas.text( 0, 260 ), GameCanvas.text( 0, 261 ) };
	public static String[] optionLabels = { GameCanvas.text( 0, 262 ), GameCanvas.text( 0, 263 ),
	    GameCanvas.text( 0, 264 ) };
	private static int color = 0xFFFFFF;
	private static int outline;
	private static int mode = -1;
	private static final int[] qualityColors = { 0xFFFFFF, 0x00FF00, 0x3399FF, 0xCC66FF, 0xFF9900, 0xFFFF00, 0xFF3333,
	    0x00FFFF, 0xFF66CC, 0xC0C0C0 };

	/** The colour of an item quality (one digit), for its name and frame. */
	static int qualityColor(int quality)
	{
		return qualityColors[ quality ];
	}

	public static void setColors(Graphics g, int fg, int bg, int newMode)
	{
		color = fg & 0xFFFFFF;
		outline = bg & 0xFFFFFF;
		mode = newMode;
	}

	/** Size 1 and below is the normal small font, above it the medium one. */
	public static void setSize(byte size)
	{
		GameCanvas.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, size <= 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM );
	}

	public static int width(String s)
	{
		if( s == null )
			return 0;
		StringBuffer visible = new StringBuffer();
		for( int i = 0; i < s.length(); i++ )
			if( s.charAt( i ) == '^' )
				i++;
			else
				visible.append( s.charAt( i ) );
		return GameCanvas.font.stringWidth( visible.toString() );
	}

	public static int height(String s)
	{
		return GameCanvas.font.getHeight();
	}

	public static void drawAnchored(Graphics g, String s, int x, int y, int anchor)
	{
		if( s == null )
			return;
		// VCENTER (the item screens' anchor 3) is no anchor for text: the line is centred on y
		if( (anchor & Graphics.VCENTER) != 0 )
			y -= GameCanvas.font.getHeight() / 2;
		if( (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0 )
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		// The pieces between the codes go left to right from where the visible width starts.
		if( (anchor & Graphics.HCENTER) != 0 )
			x -= width( s ) / 2;
		else if( (anchor & Graphics.RIGHT) != 0 )
			x -= width( s );
		anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
		g.setFont( GameCanvas.font );
		int c = color;
		char code = 0;
		for( int start = 0, end; start <= s.length(); start = end + 2 )
		{
			end = s.indexOf( '^', start );
			if( end < 0 )
				end = s.length();
			String piece = s.substring( start, end );
			if( mode != -1 )
			{
				g.setColor( outline );
				g.drawString( piece, x - 1, y, anchor );
				g.drawString( piece, x + 1, y, anchor );
				g.drawString( piece, x, y - 1, anchor );
				g.drawString( piece, x, y + 1, anchor );
			}
			g.setColor( c );
			g.drawString( piece, x, y, anchor );
			x += GameCanvas.font.stringWidth( piece );
			if( end + 1 < s.length() )
			{
				// a second code of the same kind, or ^t, returns to the set colour
				code = s.charAt( end + 1 ) == code || s.charAt( end + 1 ) == 't' ? 0 : s.charAt( end + 1 );
				c = code == 0 ? color : code == 'r' ? 0xFF0000 : code == 'g' ? 0x00FF00 : code == 'x' ? 0x3399FF
				    : qualityColor( code - '0' );
			}
		}
	}

	public static void draw(Graphics g, String s, int x, int y)
	{
		drawAnchored( g, s, x, y, 0 );
	}
}
