import javax.microedition.lcdui.Graphics;

/** Ui under the names the login screen uses. */
public final class Painter extends Ui
{
	/** The cursor frame's look, set by the grid that placed it. */
	public static int cursorStyle;
	/** The player's title, shown on the character sheet. */
	public static String playerTitle = "";

	public static void drawScreenBackground(Graphics g, boolean clear, int leftSoft, int rightSoft, String title)
	{
		drawTitleBar( g, clear, leftSoft, rightSoft, title );
	}

	public static void drawTitle(Graphics g, boolean clear, int leftSoft, int rightSoft, String title)
	{
		drawTitleBar( g, clear, leftSoft, rightSoft, title );
	}

	/** The light page under a title bar that a page's rows are drawn on in dark text. */
	public static void drawBackground(Graphics g)
	{
		g.setColor( 16577506 );
		g.fillRect( 10, 34, 220, 256 );
		g.setColor( 14469061 );
		g.drawRect( 10, 34, 219, 255 );
	}

	/**
	 * A row of tabs at x, y, w wide and h high, labelled with the text ids: shown visible at a time,
	 * the selected one among them and marked.
	 */
	public static void drawTabs(Graphics g, int x, int y, int w, int unused, int h, int gap, int visible, int selected,
	    int[] ids)
	{
		int first = Math.max( 0, Math.min( selected - visible / 2, ids.length - visible ) );
		int tabWidth = w / visible;
		for( int i = 0; i < visible && first + i < ids.length; i++ )
		{
			int tx = x + i * tabWidth;
			if( first + i == selected )
				drawHighlight( g, tx, y, tabWidth - 1, h, true );
			else
				drawPanel( g, tx, y, tabWidth - 1, h, false, null, true );
			TextRenderer.setColors( g, first + i == selected ? 0xFFD700 : 0xFFFFFF, 0, -1 );
			TextRenderer.drawAnchored( g, GameCanvas.text( 0, ids[ first + i ] ), tx + tabWidth / 2, y + 3,
			    Graphics.HCENTER | Graphics.TOP );
		}
		// the tabs off the row each side
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		if( first > 0 )
			TextRenderer.drawAnchored( g, "<", x - 2, y + 3, Graphics.RIGHT | Graphics.TOP );
		if( first + visible < ids.length )
			TextRenderer.drawAnchored( g, ">", x + w + 1, y + 3, Graphics.LEFT | Graphics.TOP );
	}

	/** A hint in a box at x, y, w, h, its text centred at textY. */
	public static void drawHint(Graphics g, String hint, int x, int y, int w, int h, int textY)
	{
		drawPanel( g, x, y, w, h, false, null, true );
		TextRenderer.setColors( g, 0xC0C0C0, 0, -1 );
		TextRenderer.drawAnchored( g, hint, x + w / 2, textY, Graphics.HCENTER | Graphics.TOP );
	}

	/** A box filled in one colour with a border in another. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border)
	{
		g.setColor( fill );
		g.fillRect( x, y, w, h );
		g.setColor( border );
		g.drawRect( x, y, w - 1, h - 1 );
	}

	/** The title bar of the friends list: drawTitleBar with its arguments in the list's order. */
	public static void drawPanelBackground(Graphics g, int leftSoft, int rightSoft, String title, boolean clear)
	{
		drawTitleBar( g, clear, leftSoft, rightSoft, title );
	}

	public static void drawName(Graphics g, String name, int x, int y, int color, int outline)
	{
		drawOutlinedText( g, name, x, y, color, outline );
	}

	public static void drawOptionMenu(Graphics g, int table, int[] ids, int y, int selected, boolean framed, boolean border,
	    boolean compact)
	{
		drawMenu( g, table, ids, y, selected, framed, border, compact );
	}

	public static void drawChoiceDialog(Graphics g, String title, String[] options, int selected, int y, boolean framed,
	    String hint, boolean border)
	{
		drawDialog( g, title, options, selected, y, framed, hint, border );
	}

	/** A message box of the given height centred on y. */
	public static void drawMessageDialog(Graphics g, String text, int y, int h, boolean framed, Object content, boolean border)
	{
		String[] lines = TextWrap.wrap( text, 180 );
		h = Math.max( h, lines.length * 16 + 16 );
		drawPanel( g, 20, y - h / 2, 200, h, framed, content, border );
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		drawTextBox( g, text, lines, 26, y - h / 2 + 6, 188, h - 8, 0, lines.length, 2, false );
	}

	/** The white box of a text field; focus marks it. */
	public static void drawTextField(Graphics g, int x, int y, int w, int h, boolean focus)
	{
		g.setColor( 0xFFFFFF );
		g.fillRect( x, y, w, h );
		if( focus )
			drawSelection( g, x - 2, y - 2, w + 4, h + 4 );
	}

	/** A login screen button, 160 by 20, marked when selected. */
	public static void drawButton(Graphics g, String label, int x, int y, boolean selected)
	{
		drawButton( g, x, y, 160, 20, label );
		if( selected )
			drawSelection( g, x - 2, y - 2, 164, 24 );
	}

	public static void drawWindow(Graphics g, int x, int y, int w, int h, boolean framed, String title, boolean border)
	{
		drawPanel( g, x, y, w, h, framed, title, border );
	}

	public static void drawWindow(Graphics g, int x, int y, int w, int h, boolean framed, String title, boolean border,
	    Object content, byte style)
	{
		drawPanel( g, x, y, w, h, framed, title, border );
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean framed, String title, boolean border)
	{
		drawPanel( g, x, y, w, h, framed, title, border );
	}

	/** A plain panel; the style and the border sizes are not drawn apart. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int style, int[] border)
	{
		drawPanel( g, x, y, w, h, false, null, true );
	}

	/** An empty cell of a grid, size pixels square. */
	public static void drawSlot(Graphics g, int x, int y, int size)
	{
		g.setColor( 0x2A1418 );
		g.fillRect( x, y, size - 1, size - 1 );
		g.setColor( 0x8A6A5A );
		g.drawRect( x, y, size - 2, size - 2 );
	}

	public static void drawSlot(Graphics g, int x, int y)
	{
		drawSlot( g, x, y, 19 );
	}

	/** rows by cols cells 19 pixels apart from row scroll on; cells from count on stay empty (count -1: none). */
	public static void drawGrid(Graphics g, int x, int y, int scroll, int rows, int cols, int count)
	{
		for( int i = 0; i < rows * cols; i++ )
			if( count < 0 || scroll * cols + i < count )
				drawSlot( g, x + i % cols * 19, y + i / cols * 19 );
	}

	/** A bar of height h with a mark for the visible part at pos of total. */
	public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int pos, int visible, int total)
	{
		g.setColor( 0x2A1418 );
		g.fillRect( x, y, w, h );
		int markHeight = total <= visible ? h : Math.max( 6, h * visible / total );
		int markY = total <= visible ? 0 : (h - markHeight) * Math.min( pos, total - visible ) / (total - visible);
		g.setColor( 0xC0A060 );
		g.fillRect( x + 1, y + markY, w - 2, markHeight );
	}

	public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int pos, int visible, int total, boolean active)
	{
		drawScrollBar( g, x, y, w, h, pos, visible, total );
	}

	public static void drawLabel(Graphics g, String s, int x, int y, int color, int anchor)
	{
		TextRenderer.setColors( g, color, 0, -1 );
		TextRenderer.drawAnchored( g, s, x, y, Graphics.HCENTER | Graphics.TOP );
	}

	/** A box of width w showing value; focus marks it. */
	public static void drawAmountBox(Graphics g, int value, int style, int x, int y, int w, boolean framed, boolean focus)
	{
		drawField( g, x, y, w, 16, 0, "", "" + value, focus );
	}

	/** A box of width w with the title on top and the options at its foot; the caller draws between. */
	public static void drawQuantityBox(Graphics g, String text, String[] options, int selected, int w, boolean framed,
	    String title, boolean border)
	{
		drawPanel( g, 120 - w / 2, 104, w, 60 + options.length * 20, framed, title, border );
		for( int i = 0; i < options.length; i++ )
		{
			if( i == selected )
				drawHighlight( g, 124 - w / 2, 166 + i * 20, w - 8, 19, true );
			TextRenderer.setColors( g, i == selected ? 0xFFD700 : 0xFFFFFF, 0, -1 );
			TextRenderer.drawAnchored( g, options[ i ], 120, 168 + i * 20, Graphics.HCENTER | Graphics.TOP );
		}
	}

	public static void drawConfirmBox(Graphics g, String text, String[] options, int selected, int y, boolean framed,
	    String hint, boolean border)
	{
		drawDialog( g, text, options, selected, y, framed, hint, border );
	}

	public static void drawMenu(Graphics g, String title, String[] options, int selected, int y, boolean framed,
	    String hint, boolean border)
	{
		drawDialog( g, title, options, selected, y, framed, hint, border );
	}

	/** A title line at y, centred. */
	public static void drawHeader(Graphics g, int style, int y, String title)
	{
		TextRenderer.setColors( g, 0xFFFFFF, 0, 4 );
		TextRenderer.drawAnchored( g, title, 120, y, Graphics.HCENTER | Graphics.TOP );
	}

	/** One line of text in the box x, y, w, h, centred when it fits. */
	public static void drawText(Graphics g, String s, int width, int x, int y, int w, int h)
	{
		TextRenderer.draw( g, s, width < w ? x + (w - width) / 2 : x, y + 2 );
	}

	public static void drawText(Graphics g, String s, int[] layout, int x, int y, int w, int h, int first, int count,
	    int spacing, boolean border)
	{
		TextLayout.draw( g, s, layout, x, y, first, count, spacing, border );
	}

	/** The label of status value of the count server states (labels 278 and on). */
	public static String getStatusText(int count, int value)
	{
		return value < count ? GameCanvas.label( 278 + value ) : "";
	}
}
