import javax.microedition.lcdui.Graphics;

/** TextWrap's lines as a layout: { line count, width }. */
public class TextLayout
{
	public static int[] wrap(String s, int width)
	{
		return new int[] { TextWrap.wrap( s, width ).length, width };
	}

	/**
	 * Draws lines first to first + count - 1 of the layout, 9 + spacing pixels apart: 13 in the item
	 * popup, whose scrolling moves 13 pixels a line.
	 */
	public static void draw(Graphics g, String s, int[] layout, int x, int y, int first, int count, int spacing,
	    boolean border)
	{
		String[] lines = TextWrap.wrap( s, layout[ 1 ] );
		for( int i = first; i < lines.length && i < first + count; i++ )
			TextRenderer.draw( g, lines[ i ], x, y + (i - first) * (9 + spacing) );
	}
}
