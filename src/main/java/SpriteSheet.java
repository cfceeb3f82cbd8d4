import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art: each frame the screens use has a size in the table below, and drawing a frame
 * draws the plain outline of that size. Frames not in the table have no size and draw nothing.
 */
public final class SpriteSheet
{
	/** frame, width, height */
	private static final int[][] SIZES =
	{
		{ 3, 240, 320 }, { 4, 240, 320 }, { 6, 200, 50 }, { 11, 240, 320 }, { 38, 12, 12 },
		{ 68, 9, 6 }, { 141, 58, 107 }, { 194, 40, 40 }, { 195, 40, 40 }, { 196, 40, 40 },
		{ 197, 40, 40 }, { 198, 40, 40 }
	};
	private static final int[] PALETTES = { 0x808080, 0xC0A060 };
	private int color = PALETTES[ 0 ];

	private static int[] size(int frame)
	{
		for( int i = 0; i < SIZES.length; i++ )
			if( SIZES[ i ][ 0 ] == frame )
				return SIZES[ i ];
		return null;
	}

	public int frameWidth(int frame)
	{
		int[] s = size( frame );
		return s == null ? 0 : s[ 1 ];
	}

	public int frameHeight(int frame)
	{
		int[] s = size( frame );
		return s == null ? 0 : s[ 2 ];
	}

	/** Fills r with the left, top, right and bottom pixel the frame covers at (x, y). */
	public void getFrameBounds(int[] r, int frame, int x, int y, int transform)
	{
		r[ 0 ] = x;
		r[ 1 ] = y;
		r[ 2 ] = x + frameWidth( frame ) - 1;
		r[ 3 ] = y + frameHeight( frame ) - 1;
	}

	public void selectPalette(int palette)
	{
		color = PALETTES[ palette % PALETTES.length ];
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int transform)
	{
		int w = frameWidth( frame );
		int h = frameHeight( frame );
		if( w == 0 )
			return;
		g.setColor( color );
		g.drawRect( x, y, w - 1, h - 1 );
	}

	public void paint(Graphics g, int frame, int x, int y, int transform)
	{
		drawFrame( g, frame, x, y, transform );
	}

	/** Draws on the frame being painted. */
	public void paintAt(int frame, int x, int y, int transform)
	{
		drawFrame( GameCanvas.frameGraphics, frame, x, y, transform );
	}
}
