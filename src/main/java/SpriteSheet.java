import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art: each frame the screens use has a size in the table below, and drawing a frame
 * draws the plain outline of that size. Frames not in the table have no size and draw nothing.
 * An icon sheet (new SpriteSheet(size)) gives every frame the same square size.
 */
public final class SpriteSheet
{
	/** frame, width, height, and where a frame drawn at (0, 0) lies when it is not at (0, 0) */
	private static final int[][] SIZES =
	{
		{ 3, 240, 320 }, { 4, 240, 320 }, { 6, 200, 50 }, { 8, 100, 12 }, { 11, 240, 320 }, { 12, 153, 21, -76, 0 },
		{ 13, 153, 21, -76, 0 }, { 17, 240, 130, 0, 30 }, { 20, 240, 32, 0, 288 }, { 33, 9, 6 }, { 38, 12, 12 }, { 52, 240, 20 }, { 53, 240, 20 },
		{ 54, 240, 20 }, { 68, 9, 6 }, { 71, 120, 18, -60, 0 }, { 89, 240, 124, 0, 30 }, { 90, 240, 24, 0, 296 },
		{ 94, 240, 24, 0, 296 }, { 113, 46, 60 }, { 130, 240, 130, 0, 30 }, { 141, 58, 107 }, { 192, 240, 24, 0, 296 },
		{ 194, 40, 40 }, { 195, 40, 40 }, { 196, 40, 40 }, { 197, 40, 40 }
	};
	/** frame, then x, y, width and height of each rectangle it marks out */
	private static final int[][] RECTS =
	{
		{ 17, 30, 40, 19, 19, 30, 68, 19, 19, 30, 96, 19, 19, 114, 40, 19, 19, 163, 40, 19, 19, 163, 68, 19,
		    19, 191, 68, 19, 19, 114, 96, 19, 19, 114, 68, 19, 19, 163, 96, 19, 19, 191, 40, 19, 19, 191, 96,
		    19, 19, 58, 96, 19, 19, 86, 96, 19, 19 },
		{ 89, 109, 85, 22, 22, 109, 40, 22, 22, 60, 60, 22, 22, 60, 110,
		    22, 22, 158, 60, 22, 22, 158, 110, 22, 22, 109, 128, 22, 22 },
		{ 130, 140, 80, 19, 19, 100, 80, 19, 19, 140, 110, 19, 19, 100, 110, 19, 19, 180, 80, 19, 19 },
		{ 66, 20, 172, 190, 88 }
	};
	private static final int[] PALETTES = { 0x808080, 0xC0A060 };
	private int color = PALETTES[ 0 ];
	private int iconSize;

	public SpriteSheet()
	{
	}

	public SpriteSheet(int iconSize)
	{
		this.iconSize = iconSize;
	}

	private int[] size(int frame)
	{
		if( iconSize > 0 )
			return new int[] { frame, iconSize, iconSize };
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

	public int getFrameWidth(int frame)
	{
		return frameWidth( frame );
	}

	public int getHeight(int frame)
	{
		return frameHeight( frame );
	}

	/** Where below (x, y) a frame drawn there starts. */
	public int getOffsetY(int frame)
	{
		int[] s = size( frame );
		return s == null || s.length < 4 ? 0 : s[ 4 ];
	}

	public int width(int frame)
	{
		return frameWidth( frame );
	}

	public int height(int frame)
	{
		return frameHeight( frame );
	}

	/** Fills r with the left, top, right and bottom pixel the frame covers at (x, y). */
	public void getFrameBounds(int[] r, int frame, int x, int y, int transform)
	{
		r[ 0 ] = x;
		r[ 1 ] = y;
		r[ 2 ] = x + frameWidth( frame ) - 1;
		r[ 3 ] = y + frameHeight( frame ) - 1;
	}

	/** Fills r with x, y, width and height of the frame's rectangle index. */
	public void getRect(int frame, int index, int[] r, int transform)
	{
		for( int i = 0; i < RECTS.length; i++ )
			if( RECTS[ i ][ 0 ] == frame && index * 4 + 4 < RECTS[ i ].length )
				System.arraycopy( RECTS[ i ], 1 + index * 4, r, 0, 4 );
	}

	public void selectPalette(int palette)
	{
		color = PALETTES[ palette % PALETTES.length ];
	}

	public void setPalette(int palette)
	{
		selectPalette( palette );
	}

	/** Mirroring is not drawn: the outlines look the same either way. */
	public void setTransform(int transform)
	{
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int transform)
	{
		int[] s = size( frame );
		if( s == null )
			return;
		g.setColor( color );
		g.drawRect( x + (s.length > 3 ? s[ 3 ] : 0), y + (s.length > 3 ? s[ 4 ] : 0), s[ 1 ] - 1, s[ 2 ] - 1 );
	}

	public void draw(Graphics g, int frame, int x, int y, int transform)
	{
		drawFrame( g, frame, x, y, transform );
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
