import javax.microedition.lcdui.Graphics;

/** Ui under the names the login screen uses. */
public final class Painter extends Ui
{
	public static void drawScreenBackground(Graphics g, boolean clear, int leftSoft, int rightSoft, String title)
	{
		drawTitleBar( g, clear, leftSoft, rightSoft, title );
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

	/** The label of status value of the count server states (labels 278 and on). */
	public static String getStatusText(int count, int value)
	{
		return value < count ? GameCanvas.label( 278 + value ) : "";
	}
}
