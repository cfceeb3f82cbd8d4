import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Canvas of the program: it turns key codes into the masks the screens test, holds the
 * shared screen state, the text table, the resource archive reader and the open connection.
 * Game extends it with the logic loop; GameCore reaches the same state by delegates.
 */
public abstract class GameCanvas extends Canvas
{
	public static Connection connection;
	public static String serverUrl;
	public static boolean useAltAddress;
	public static boolean sceneActive;
	public static Vector pendingEvents = new Vector();
	public static Vector editorParts = new Vector();
	public static Pet editedEntity;
	public static int redrawState = 3;
	public static int tickCount;
	public static int screen = 5;
	/** The screen the shown one was opened over; popScreen returns to it. */
	private static int underScreen;

	public static Vector servers = new Vector();
	public static Vector extraServers = new Vector();
	public static byte categoryCount;
	public static byte[] categories = new byte[0];

	public static int dialogCursor;
	public static String[] dialogOptions;

	public static Image buffer;
	public static Graphics bufferGraphics, graphics;
	/** The font the text is drawn and measured in (TextRenderer sets its size). */
	public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/** The Graphics of the frame being painted. */
	public static Graphics frameGraphics;
	public static SpriteSheet sprites = new SpriteSheet();
	public static Arrows arrows = new Arrows();

	/** Masks that went down since the last tick, the ones the current tick reads, the ones held. */
	private static int pressedBits;
	static int keys;
	static int heldBits;

	private static Hashtable texts = new Hashtable();
	static String messageText;
	static String noticeText;
	static long noticeUntil;
	static int loading = -1;

	private static DataInputStream resource;
	private static int[] entrySizes;
	private static int nextEntry;

	protected GameCanvas()
	{
		setFullScreenMode( true );
		if( buffer == null )
		{
			buffer = Image.createImage( 240, 320 );
			bufferGraphics = graphics = buffer.getGraphics();
			bufferGraphics.setFont( font );
		}
	}

	/** Loads the text table "/t" (lines "table id text"). */
	static void loadTexts()
	{
		try
		{
			InputStream in = GameCanvas.class.getResourceAsStream( "/t" );
			InputStreamReader reader = new InputStreamReader( in, "UTF-8" );
			StringBuffer line = new StringBuffer();
			int c;
			while( (c = reader.read()) != -1 )
			{
				if( c != '\n' )
				{
					line.append( (char)c );
					continue;
				}
				String s = line.toString();
				line.setLength( 0 );
				int a = s.indexOf( ' ' );
				int b = s.indexOf( ' ', a + 1 );
				if( a > 0 && b > a )
					texts.put( s.substring( 0, a ) + "." + s.substring( a + 1, b ), s.substring( b + 1 ) );
			}
			reader.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public static String text(int table, int id)
	{
		String s = (String)texts.get( table + "." + id );
		return s == null ? "" : s;
	}

	public static String message(int id)
	{
		return text( 0, id );
	}

	public static String label(int id)
	{
		return text( 0, id );
	}

	// ---- keys ----

	static int maskOf(int keyCode, int gameAction)
	{
		if( keyCode >= '0' && keyCode <= '9' )
			return 1 << (keyCode - '0');
		switch( keyCode )
		{
		case '#':
			return 0x400;
		case '*':
			return 0x800;
		case -6:
			return 0x20000;
		case -7:
			return 0x40000;
		}
		switch( gameAction )
		{
		case LEFT:
			return 0x1000;
		case RIGHT:
			return 0x2000;
		case UP:
			return 0x4000;
		case DOWN:
			return 0x8000;
		case FIRE:
			return 0x10000;
		}
		return 0;
	}

	private int actionOf(int keyCode)
	{
		try
		{
			return getGameAction( keyCode );
		}
		catch( Exception e )
		{
			return 0;
		}
	}

	protected void keyPressed(int keyCode)
	{
		int mask = maskOf( keyCode, actionOf( keyCode ) );
		synchronized( GameCanvas.class )
		{
			pressedBits |= mask;
			heldBits |= mask;
		}
	}

	protected void keyReleased(int keyCode)
	{
		heldBits &= ~maskOf( keyCode, actionOf( keyCode ) );
	}

	/** Takes the keys pressed since the last tick for this tick. */
	static synchronized void latchKeys(int extra)
	{
		keys = pressedBits | extra;
		pressedBits = 0;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (keys & mask) != 0;
	}

	/** True while the key is down, and in the tick that took a press too short to see it held. */
	public static boolean isKeyHeld(int mask)
	{
		return ((heldBits | keys) & mask) != 0;
	}

	public static void clearKeys()
	{
		keys = 0;
	}

	// ---- screens, popups ----

	public static void setScreen(int s)
	{
		if( s != screen )
			underScreen = screen;
		screen = s;
		redrawState = 3;
		Game.repaintState = 3;
	}

	/** Back to the screen the shown one was opened over. */
	public static void popScreen()
	{
		setScreen( underScreen );
	}

	/** The screen the shown one was opened over (the messages' pickers ask which opened them). */
	public static int getUnderScreen()
	{
		return underScreen;
	}

	/** Drops what the left screen showed: the loading mark, the waits and the dialog cursor. */
	public static void resetScreen()
	{
		loading = -1;
		Game.waitUntil = 0;
		dialogCursor = 0;
		redrawState = 3;
	}

	public static void closeMenus()
	{
		messageText = null;
		noticeText = null;
	}

	public static void showMessage(String s)
	{
		messageText = s;
	}

	public static void showLoading(int kind)
	{
		loading = kind;
	}

	public static void moveDialogCursor(int count)
	{
		if( isKeyPressed( 16388 ) )
			dialogCursor = dialogCursor == 0 ? count - 1 : dialogCursor - 1;
		else if( isKeyPressed( 33024 ) )
			dialogCursor = dialogCursor == count - 1 ? 0 : dialogCursor + 1;
	}

	/** True once the shown message is confirmed with fire or the left soft key. */
	public static boolean isDialogDone()
	{
		return isKeyPressed( 196608 );
	}

	/** Asks the login server for the server list again. */
	public static void reloadServers()
	{
		if( connection != null )
			connection.close();
		connection = null;
		LoginScreen.connect( 3 );
	}

	public static void drawMessageBox(Graphics g, String title, String body)
	{
		String[] lines = TextWrap.wrap( body, 180 );
		int h = 40 + lines.length * 16;
		int y = 160 - h / 2;
		Ui.drawPanel( g, 20, y, 200, h, true, null, true );
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		TextRenderer.drawAnchored( g, title, 120, y + 6, Graphics.HCENTER | Graphics.TOP );
		for( int i = 0; i < lines.length; i++ )
			TextRenderer.drawAnchored( g, lines[ i ], 120, y + 28 + i * 16, Graphics.HCENTER | Graphics.TOP );
	}

	/** Shades a box: cells that cannot be chosen, a cooldown's band. */
	public static void fill(Graphics g, int x, int y, int w, int h)
	{
		g.setColor( 0x202020 );
		g.fillRect( x, y, w, h );
	}

	/** Sets the clip of the frame being painted. */
	public static void setClipArea(int x, int y, int w, int h)
	{
		frameGraphics.setClip( x, y, w, h );
	}

	/** Fills a box in the colour set last, on the frame being painted. */
	public static void fillArea(int x, int y, int w, int h)
	{
		frameGraphics.fillRect( x, y, w, h );
	}

	/** Clears a box to the screens' body colour. */
	public static void clearArea(Graphics g, int x, int y, int w, int h)
	{
		g.setColor( 5187116 );
		g.fillRect( x, y, w, h );
	}

	/** The memory the client may use, in KB, reported in the stats. */
	public static long getStatusValue()
	{
		return Runtime.getRuntime().totalMemory() / 1024;
	}

	// ---- resource archive: a count, the entry sizes, then the entries ----

	public static void openResource(String name) throws Exception
	{
		closeResource();
		resource = new DataInputStream( GameCanvas.class.getResourceAsStream( name ) );
		entrySizes = new int[ resource.readShort() ];
		for( int i = 0; i < entrySizes.length; i++ )
			entrySizes[ i ] = resource.readInt();
		nextEntry = 0;
	}

	public static byte[] readEntry(int index) throws Exception
	{
		for( ; nextEntry < index; nextEntry++ )
			resource.skip( entrySizes[ nextEntry ] );
		byte[] data = new byte[ entrySizes[ index ] ];
		resource.readFully( data );
		nextEntry = index + 1;
		return data;
	}

	public static void closeResource()
	{
		try
		{
			if( resource != null )
				resource.close();
		}
		catch( Exception e )
		{
		}
		resource = null;
	}

	/** Called by GameThread once the logic loop has ended. */
	public void onLogicStopped()
	{
		repaint();
	}
}
