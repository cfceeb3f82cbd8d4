import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's logic side of the canvas: GameThread drives tick and update, and paint draws the
 * current screen (5 start, 9 login, 13 server list and pet slots, 47 in the game).
 */
public final class Game extends GameCanvas
{
	public static boolean useWap;
	public static boolean directMode;
	public static boolean proxyMode;
	public static int repaintState = 3;
	public static int logicRepaintState;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;

	/** Time after which a login or request without reply gives up; 0 when not waiting. */
	static long waitUntil;
	private static int startCursor;
	private static final int[] startItems = { 11, 8 };

	public Game()
	{
		backBuffer = buffer;
		backBufferGraphics = bufferGraphics;
	}

	public static void setState(int s)
	{
		setScreen( s );
	}

	/** Shows the busy mark for a request of the given kind (3 connecting, 1 login, 0 other). */
	public static void setHeader(int kind)
	{
		showLoading( kind );
	}

	public static void startLoginWait()
	{
		waitUntil = System.currentTimeMillis() + 20000;
	}

	public static void startRequestWait()
	{
		startLoginWait();
	}

	public static void showNotice(String text, int icon, int millis)
	{
		noticeText = text;
		noticeUntil = System.currentTimeMillis() + millis;
	}

	public static String getString(int id)
	{
		return text( 0, id );
	}

	public static String getText(int id)
	{
		return text( 0, id );
	}

	public static String getTableString(int table, int id)
	{
		return text( table, id );
	}

	// ---- the loop ----

	public static void tick(int n)
	{
		tickCount += n;
		GameCore.clock = tickCount / 10;
		latchKeys( 0 );
		if( connection != null )
			connection.process();
		if( waitUntil != 0 && System.currentTimeMillis() > waitUntil )
		{
			waitUntil = 0;
			loading = -1;
			LoginScreen.closeConnection();
			LoginScreen.setMenuState( 10 );
		}
	}

	public static void update()
	{
		// A shown message closes on fire or a soft key, and the key goes no further; only the
		// failure states 15 and 16, which show theirs every frame, read the key themselves.
		if( messageText != null && isKeyPressed( 0x70000 ) )
		{
			messageText = null;
			if( screen != 13 || !PetBattleScreen.showsFailure() )
				clearKeys();
		}
		switch( screen )
		{
		case 5:
			updateStart();
			break;
		case 9:
			LoginScreen.update();
			// The reply states 6 to 9 read no keys in LoginScreen; any confirm key returns.
			if( LoginScreen.menuState >= 6 && LoginScreen.menuState <= 9 && isKeyPressed( 0x70000 ) )
				LoginScreen.setMenuState( 2 );
			break;
		case 13:
			PetBattleScreen.update();
			break;
		case 47:
			if( isKeyPressed( 262144 ) )
			{
				Entity.activeEntities.removeElement( editedEntity );
				PetBattleScreen.resetState( true );
			}
			break;
		}
		GameCanvas game = CMidlet.s_game;
		if( game != null )
		{
			game.repaint();
			game.serviceRepaints();
		}
	}

	private static void updateStart()
	{
		if( isKeyPressed( 16388 | 33024 ) )
		{
			startCursor ^= 1;
		}
		else if( isKeyPressed( 196608 ) )
		{
			if( startCursor == 0 )
				LoginScreen.resetToLogin();
			else
				CMidlet.exit();
		}
	}

	public static void stopLogic()
	{
		waitUntil = 0;
		clearKeys();
	}

	public static void releaseResources()
	{
		closeResource();
		if( connection != null )
			connection.close();
		connection = null;
	}

	protected void paint(Graphics g)
	{
		frameGraphics = g;
		g.setClip( 0, 0, 240, 320 );
		switch( screen )
		{
		case 5:
			Ui.drawTitleBar( g, true, 2, -1, text( 0, 150 ) );
			Ui.drawMenu( g, 0, startItems, 135, startCursor, false, true, false );
			break;
		case 9:
			LoginScreen.render( g );
			break;
		case 13:
			PetBattleScreen.paint( g );
			break;
		case 47:
			Ui.drawTitleBar( g, true, -1, 3, editedEntity.name );
			editedEntity.refresh( true );
			editedEntity.draw( g, 120, 200, true );
			break;
		}
		g.setClip( 0, 0, 240, 320 );
		if( loading >= 0 )
		{
			// the busy mark: a box with a dot running round
			g.setColor( 0xFFFFFF );
			g.drawRect( 212, 4, 20, 20 );
			int p = tickCount % 4;
			g.fillRect( 214 + (p == 1 || p == 2 ? 10 : 0), 6 + (p >= 2 ? 10 : 0), 7, 7 );
		}
		if( noticeText != null && System.currentTimeMillis() < noticeUntil )
		{
			Ui.drawPanel( g, 10, 270, 220, 24, true, null, true );
			TextRenderer.setColors( g, 0xFFFF00, 0, -1 );
			TextRenderer.drawAnchored( g, noticeText, 120, 274, Graphics.HCENTER | Graphics.TOP );
		}
		if( messageText != null )
			drawMessageBox( g, getText( 162 ), messageText );
	}
}
