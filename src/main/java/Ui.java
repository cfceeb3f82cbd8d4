import javax.microedition.lcdui.Graphics;

/**
 * Boxes, bars, menus and fields of the screens, drawn with plain shapes in the screens' colours.
 * Painter is the same class under the names the login screen uses.
 */
public class Ui
{
	/** Vertical offset of the text box text; each draw moves it back towards 0. */
	public static int textOffset;

	/** Clears the screen to the body colour, draws the title bar and the soft key labels. */
	public static void drawTitleBar(Graphics g, boolean clear, int leftSoft, int rightSoft, String title)
	{
		g.setClip( 0, 0, 240, 320 );
		if( clear )
		{
			g.setColor( 5187116 );
			g.fillRect( 0, 0, 240, 320 );
		}
		g.setColor( 14737632 );
		g.fillRect( 0, 0, 240, 28 );
		TextRenderer.setColors( g, 0x202020, 0, -1 );
		TextRenderer.drawAnchored( g, title, 120, 7, Graphics.HCENTER | Graphics.TOP );
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		if( leftSoft >= 0 )
			TextRenderer.drawAnchored( g, GameCanvas.text( 0, leftSoft ), 4, 318, Graphics.LEFT | Graphics.BOTTOM );
		if( rightSoft >= 0 )
			TextRenderer.drawAnchored( g, GameCanvas.text( 0, rightSoft ), 236, 318, Graphics.RIGHT | Graphics.BOTTOM );
	}

	public static void drawSelection(Graphics g, int x, int y, int w, int h)
	{
		g.setColor( 0xFFD700 );
		g.drawRect( x, y, w - 1, h - 1 );
		g.drawRect( x + 1, y + 1, w - 3, h - 3 );
	}

	public static void drawHighlight(Graphics g, int x, int y, int w, int h, boolean on)
	{
		g.setColor( on ? 0x8A5A3C : 0x5A3A2C );
		g.fillRect( x, y, w, h );
	}

	/** A filled box with a light border; framed adds an inner line; a String content is its title. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean framed, Object content, boolean border)
	{
		g.setColor( 0x3C1E22 );
		g.fillRect( x, y, w, h );
		if( border )
		{
			g.setColor( 14469061 );
			g.drawRect( x, y, w - 1, h - 1 );
		}
		if( framed )
		{
			g.setColor( 0x8A6A5A );
			g.drawRect( x + 2, y + 2, w - 5, h - 5 );
		}
		if( content instanceof String )
		{
			TextRenderer.setColors( g, 0xFFD700, 0, -1 );
			TextRenderer.drawAnchored( g, (String)content, x + w / 2, y + 5, Graphics.HCENTER | Graphics.TOP );
		}
	}

	public static void drawButton(Graphics g, int x, int y, int w, int h, String label)
	{
		g.setColor( 16577506 );
		g.fillRect( x, y, w, h );
		g.setColor( 0x6A4A3A );
		g.drawRect( x, y, w - 1, h - 1 );
		TextRenderer.drawAnchored( g, label, x + w / 2, y + (h - TextRenderer.height( label )) / 2, Graphics.HCENTER | Graphics.TOP );
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int fg, int outline)
	{
		TextRenderer.setColors( g, fg, outline, 4 );
		TextRenderer.drawAnchored( g, s, x, y, Graphics.HCENTER | Graphics.TOP );
	}

	/** A label and a value box; focus marks the box. */
	public static void drawField(Graphics g, int x, int y, int w, int h, int labelWidth, String label, String value, boolean focus)
	{
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		TextRenderer.drawAnchored( g, label, x, y + 3, 0 );
		g.setColor( 0xFFFFFF );
		g.fillRect( x + labelWidth, y, w - labelWidth, h - 2 );
		TextRenderer.setColors( g, 0, 0, -1 );
		TextRenderer.drawAnchored( g, value, x + labelWidth + 3, y + 3, 0 );
		if( focus )
			drawSelection( g, x + labelWidth - 2, y - 2, w - labelWidth + 4, h + 2 );
	}

	/** Lines of text in a box, from line first, at most maxLines of them. */
	public static void drawTextBox(Graphics g, String text, String[] lines, int x, int y, int w, int h, int first,
	    int maxLines, int spacing, boolean border)
	{
		if( border )
			drawPanel( g, x, y, w, h, false, null, true );
		if( textOffset < 0 )
			textOffset = Math.min( 0, textOffset + 7 );
		g.setClip( x, y, w, h );
		for( int i = first; i < lines.length && i < first + maxLines; i++ )
			TextRenderer.draw( g, lines[ i ], x + 2, y + 2 + textOffset + (i - first) * (TextRenderer.height( lines[ i ] ) + spacing) );
		g.setClip( 0, 0, 240, 320 );
	}

	/** A choice box: title (wrapped), the options with the selected one marked, and a hint. */
	public static void drawDialog(Graphics g, String title, String[] options, int selected, int y, boolean framed,
	    String hint, boolean border)
	{
		String[] lines = TextWrap.wrap( title, 170 );
		int top = y + Math.max( 0, lines.length - 1 ) * 16;
		int h = 50 + options.length * 20 + top - y;
		drawPanel( g, 30, y, 180, h, framed, null, border );
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		for( int i = 0; i < lines.length; i++ )
			TextRenderer.drawAnchored( g, lines[ i ], 120, y + 6 + i * 16, Graphics.HCENTER | Graphics.TOP );
		for( int i = 0; i < options.length; i++ )
		{
			if( i == selected )
				drawHighlight( g, 34, top + 26 + i * 20, 172, 19, true );
			TextRenderer.setColors( g, i == selected ? 0xFFD700 : 0xFFFFFF, 0, -1 );
			TextRenderer.drawAnchored( g, options[ i ], 120, top + 28 + i * 20, Graphics.HCENTER | Graphics.TOP );
		}
		TextRenderer.setColors( g, 0xC0C0C0, 0, -1 );
		TextRenderer.drawAnchored( g, hint, 120, y + h - 20, Graphics.HCENTER | Graphics.TOP );
	}

	/** A menu of the texts ids of table, centred, starting at y. */
	public static void drawMenu(Graphics g, int table, int[] ids, int y, int selected, boolean framed, boolean border,
	    boolean compact)
	{
		String[] labels = new String[ ids.length ];
		for( int i = 0; i < ids.length; i++ )
			labels[ i ] = GameCanvas.text( table, ids[ i ] );
		drawMenu( g, labels, y, selected, framed, border );
	}

	/** A menu of the labels, centred, starting at y. */
	public static void drawMenu(Graphics g, String[] labels, int y, int selected, boolean framed, boolean border)
	{
		int h = labels.length * 19 + 8;
		drawPanel( g, 50, y, 140, h, framed, null, border );
		for( int i = 0; i < labels.length; i++ )
		{
			if( i == selected )
				drawHighlight( g, 54, y + 4 + i * 19, 132, 18, true );
			TextRenderer.setColors( g, i == selected ? 0xFFD700 : 0xFFFFFF, 0, -1 );
			TextRenderer.drawAnchored( g, labels[ i ], 120, y + 6 + i * 19, Graphics.HCENTER | Graphics.TOP );
		}
	}
}
