import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's logic side of the canvas: GameThread drives tick and update, and paint draws the
 * current screen (5 start, 9 login, 13 server list and pet slots, 40 in the game with its list of
 * places and the quick bar, 45 the friends list, 47 the item screens of Dialog, 49 the messages
 * of GameData with its pickers 50 and 51, 61 the loadout editor of LoadoutScreen).
 */
public final class Game extends GameCanvas
{
	public static boolean useWap;
	public static boolean directMode;
	public static boolean proxyMode;
	public static int repaintState = 3;
	public static int logicRepaintState;
	public static Image backBuffer;
	public static Graphics backBufferGraphics, screenGraphics;

	/** Time after which a login or request without reply gives up; 0 when not waiting. */
	static long waitUntil;
	private static int startCursor;
	private static final int[] startItems = { 11, 8 };
	public static final int IN_GAME = 40, FRIENDS = 45, MESSAGES = 49, LOADOUT = 61;
	/**
	 * The places the in-game screen opens, by text id: Bag, Friends, Loadout, Shop, Forge, Storage,
	 * Withdraw, Trade, Pet, Character, and Messages (31), which the client opens itself.
	 */
	private static final int[] places = { 1410, 622, 1193, 1412, 1413, 1414, 1415, 1416, 1417, 1418, 31 };
	/** The character screen's lower panel shows the pet's stats instead of the sheet. */
	private static boolean petPage;
	/** The in-game list's entry; entering the game puts it on the first. */
	static int placeCursor;
	/** The player's own row of the friends list (entry 0 of the list the server sends). */
	public static FriendList localPlayer = new FriendList();
	/** The friends list as last drawn, and whether the frame being drawn shows it. */
	private static Image friendsImage;
	private static boolean friendsTitled;
	/** Made once the server sent the cards; it fills LoadoutScreen.loadout with the first slots. */
	public static LoadoutScreen loadoutScreen;
	/** The row of the loadout the quick bar shows; the number keys 1 to 8 use its slots. */
	static int barRow;
	/** A key the program presses itself; it counts as pressed on the next tick. */
	public static int pendingKey;
	/** The masks of the digit keys 0 to 9. */
	public static final int[] numberKeys = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200 };
	/** The open connection under the name of the messages code (kept in step by Connection). */
	public static Connection client;
	/** The player's team and guild; nothing fills them, so the player has none. */
	public static Vector teamMembers = new Vector(), guildMembers = new Vector();
	/** The cursor frame's corner (kept in step by GameCore.setCursor). */
	public static int pointerX, pointerY;
	/** The emoticons of the message lines, 16 pixels square. */
	public static SpriteSheet emoticons = new SpriteSheet( 16 );
	/** The soft key bar at the foot of the screen: frame 20 of the sheet. */
	public static final SpriteSheet softkeyBar = sprites;
	public static String[] popupOptions = GameCore.confirmOptions;
	/** The item picker's grid (4 rows of 8), a copy of the bag; its list offset. */
	public static Dialog itemGrid = new Dialog( 0, 0, 0 );
	public static int listOffset;

	public Game()
	{
		backBuffer = buffer;
		backBufferGraphics = screenGraphics = bufferGraphics;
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

	public static String getText(int table, int id)
	{
		return text( table, id );
	}

	public static String getMessage(int id)
	{
		return text( 0, id );
	}

	public static String getLabel(int id)
	{
		return text( 0, id );
	}

	public static int getNumberKey()
	{
		return GameCore.numberKey();
	}

	public static boolean isScreenShown(int s)
	{
		return GameCore.isState( s );
	}

	/** Shows the busy mark until the server's reply. */
	public static void showWaiting()
	{
		showLoading( 0 );
	}

	public static void drawNotice(Graphics g, String title, String body)
	{
		drawMessageBox( g, title, body );
	}

	public static void drawPointer(Graphics g, int x, int y, int w, int h)
	{
		GameCore.drawCursor( g, x, y, w, h );
	}

	/** Opens the item screen in mode 1, the player's character sheet, as the place Character does. */
	public static void openInfo(int mode, boolean reset)
	{
		showLoading( 0 );
		connection.openPlace( 1418 );
	}

	public static void blockPlayer(int userId)
	{
		connection.blockPlayer( userId );
	}

	/** Copies the bag into the item picker's grid, the cursor's item selected. */
	public static void loadItems()
	{
		itemGrid.slotCount = GameCore.bag.slotCount;
		itemGrid.slotMap.clear();
		for( int i = 0; i < itemGrid.slotCount; i++ )
			if( GameCore.bag.getSlot( i ) != null )
				itemGrid.addGoods( GameCore.bag.getSlot( i ), i );
		itemGrid.updateCursor();
	}

	/** Leaves a screen opened from the in-game screen. */
	public static void goBack()
	{
		GameCore.exitScreen();
	}

	// ---- the loop ----

	public static void tick(int n)
	{
		tickCount += n;
		GameCore.clock = tickCount / 10;
		latchKeys( pendingKey );
		pendingKey = 0;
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
		case IN_GAME:
			int key = GameCore.numberKey();
			if( isKeyPressed( 262144 ) )
				leaveGame();
			else if( key >= 1 && key <= 8 )
				useSlot( LoadoutScreen.loadout[ barRow ][ key - 1 ] );
			else if( isKeyPressed( 0xC00 ) )
				barRow ^= 1;
			else if( isKeyPressed( 0x4000 | 0x8000 ) )
				placeCursor = (placeCursor + (isKeyPressed( 0x4000 ) ? places.length - 1 : 1)) % places.length;
			else if( isKeyPressed( 196608 ) && places[ placeCursor ] == 31 )
				GameData.open();
			else if( isKeyPressed( 196608 ) )
			{
				showLoading( 0 );
				connection.openPlace( places[ placeCursor ] );
			}
			break;
		case FRIENDS:
			FriendList.update();
			break;
		case MESSAGES:
			GameData.handleInput();
			break;
		case 50:
			GameData.handleEmoteInput();
			break;
		case 51:
			GameData.handleItemPickerInput();
			break;
		case 47:
			updateItemScreen();
			break;
		case LOADOUT:
			LoadoutScreen.update();
			break;
		}
		GameCanvas game = CMidlet.s_game;
		if( game != null )
		{
			game.repaint();
			game.serviceRepaints();
		}
	}

	/** Back from the game to the pet slots. */
	static void leaveGame()
	{
		Entity.activeEntities.removeElement( editedEntity );
		PetBattleScreen.resetState( true );
	}

	/**
	 * Uses a quick bar slot (a value of LoadoutScreen.loadout): a card is sent, a bag item used, a
	 * function run.
	 */
	static void useSlot(int value)
	{
		if( value == -1 )
			return;
		if( (value & 0x80000000) != 0 )
			connection.useCard( value & 0xfffffff );
		else if( (value & 0x40000000) != 0 )
		{
			ItemSlot s = GameCore.bag.getSlot( (value >> 16) & 0xfff );
			if( s == null || s.id != (value & 0xffff) )
				s = GameCore.bag.findGoodsById( value & 0xffff );
			if( s != null )
				connection.useItem( s.id, s.slot );
		}
		else if( (value & 0x20000000) != 0 )
			LoadoutScreen.handleAction( value & 0xfffffff );
	}

	/**
	 * Screen 47: a shown message or the open popup takes the keys, else the focused grid, with
	 * focus moved on its exits.
	 */
	private static void updateItemScreen()
	{
		if( Dialog.messageText != null )
		{
			Dialog.updateMessage();
			return;
		}
		switch( GameCore.popupState )
		{
		case 1:
			Dialog.handleAction();
			return;
		case 2:
			Dialog.handleScrollInput();
			return;
		case 3:
			Dialog.handleAmountInput();
			return;
		}
		int mode = GameCore.screenMode;
		if( mode == 6 )
		{
			Dialog.handleSell();
			return;
		}
		if( mode == 5 )
		{
			Dialog.handleTradeKeys();
			return;
		}
		if( mode == 2 )
			Dialog.switchCategory();
		if( isKeyPressed( 262144 ) )
		{
			if( mode == 3 )
				Dialog.clearCurrent();
			else if( GameCore.popupState == 5 )
			{
				// the combine pick ends without combining
				GameCore.popupState = 0;
				GameCore.focusGrid = GameCore.mainGrid = GameCore.bag;
				GameCore.bag.updateCursor();
			}
			else
				GameCore.exitScreen();
			return;
		}
		Dialog grid = GameCore.focusGrid;
		// above the bag: the equipment, or the place's grid; above the shop's grid, its categories
		Dialog top = mode == 0 || mode == 1 || mode == 4 ? GameCore.equipment : GameCore.mainGrid;
		if( grid == null )
		{
			// the character sheet, or with # and * the pet's stats; up at its top returns
			if( mode == 1 && isKeyPressed( 0xC00 ) )
				petPage = !petPage;
			else if( mode == 1 ? petPage ? Dialog.scrollPetStats() : Dialog.moveInfoSelection() : isKeyPressed( 33024 ) )
				(GameCore.focusGrid = top).updateCursor();
			return;
		}
		if( grid == GameCore.equipment && isKeyPressed( 0xC00 ) )
		{
			// # and * turn the equipment pages 0, 1 and 2
			Dialog.pageType = (Dialog.pageType + (isKeyPressed( 0x400 ) ? 1 : 2)) % 3;
			grid.cursor = Dialog.pageType == 2 ? 26 : Dialog.pageType * 12;
			grid.updateCursor();
			return;
		}
		int exit = grid.handleKey( true );
		if( grid == GameCore.bag && exit == 1 && top != GameCore.bag )
			GameCore.focusGrid = top;
		else if( grid == top && exit == 2 && mode != 1 )
			GameCore.focusGrid = GameCore.bag;
		else if( grid == top && (exit == 1 && mode == 2 || exit == 2 && mode == 1) )
		{
			GameCore.focusGrid = null;
			GameCore.setCursor( -100, -100 );
			Dialog.detailText = "";
		}
		if( GameCore.focusGrid != grid && GameCore.focusGrid != null )
			GameCore.focusGrid.updateCursor();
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

	/** Screen 47: the grids of the screen mode, the cursor, the item's lines, the open popup, a message. */
	private static void paintItemScreen(Graphics g)
	{
		int mode = GameCore.screenMode;
		Ui.drawTitleBar( g, true, -1, 3, text( 0, places[ placeCursor ] ) + "  " + Actor.gold + " " + ItemSlot.currencyNames[ 0 ]
		    + "  " + Actor.points + " " + ItemSlot.currencyNames[ 1 ] );
		if( mode == 0 || mode == 1 || mode == 4 )
			GameCore.equipment.paint( g );
		else if( mode == 2 )
			Dialog.drawCatalog( g );
		else if( mode == 5 )
			Dialog.drawTrade( g );
		else if( mode == 6 )
			Dialog.drawBar( g );
		if( mode == 1 && petPage )
			Dialog.drawPropertyPanel( g );
		else if( mode == 1 )
			Dialog.drawInfo( g );
		else
			GameCore.mainGrid.paint( g );
		if( mode != 1 && GameCore.mainGrid != GameCore.bag && GameCore.mainGrid != GameCore.pickGrid )
			GameCore.bag.paint( g );
		if( GameCore.focusGrid != null )
			GameCore.drawCursor( g, GameCore.cursorX, GameCore.cursorY, 20, 20 );
		TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
		TextRenderer.draw( g, Dialog.detailText, 6, 248 );
		String[] tip = TextWrap.wrap( Dialog.tipText, 228 );
		for( int i = 0; i < tip.length && i < 3; i++ )
			TextRenderer.draw( g, tip[ i ], 6, 264 + i * 14 );
		switch( GameCore.popupState )
		{
		case 1:
			Dialog.drawActions( g );
			break;
		case 2:
			Dialog.drawPopup( g, 0, 0, -1, true );
			break;
		case 3:
			Dialog.drawMessage( g );
			break;
		}
		Dialog.drawNotice( g );
	}

	/** The heading of the friends list, under the title bar; only a frame that shows the list draws it. */
	public static void drawTitle(Graphics g, String title)
	{
		Painter.drawHeader( g, 0, 36, title );
		friendsTitled = true;
	}

	/**
	 * The scroll arrows of the friends list, which scrolls both ways as it wraps: at x, above top and
	 * below bottom. The list passes constants for the other values, and they are not drawn.
	 */
	public static void drawScrollBar(Graphics g, int pos, int total, boolean horizontal, int style, boolean shown, int x,
	    int top, int bottom)
	{
		arrows.animate();
		arrows.draw( g, x, top, 2 );
		arrows.draw( g, x, bottom, 0 );
	}

	/**
	 * A friends list state the server opens on one entry (3 confirm its request, 4 its info): the
	 * entry is selected and shown, and the list is drawn afresh for the box to go over.
	 */
	public static void showFriend(int userId, int state)
	{
		for( int i = 0; i < FriendList.entries.size(); i++ )
			if( ((FriendList)FriendList.entries.elementAt( i )).userId == userId )
				FriendList.selected = i;
		FriendList.topIndex = Math.max( 0, FriendList.selected - 6 );
		FriendList.setState( 1 );
		paintFriends( null );
		FriendList.setState( state );
	}

	/**
	 * Screen 45: a frame that shows the list (its heading drawn) is kept, and the menu and boxes of
	 * the other states are drawn over the list so kept, with nothing of the box shown before.
	 */
	private static void paintFriends(Graphics g)
	{
		if( friendsImage == null )
			friendsImage = Image.createImage( 240, 320 );
		bufferGraphics.drawImage( friendsImage, 0, 0, 0 );
		friendsTitled = false;
		FriendList.render( bufferGraphics );
		if( friendsTitled )
			friendsImage.getGraphics().drawImage( buffer, 0, 0, 0 );
		if( g != null )
			g.drawImage( buffer, 0, 0, 0 );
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
		case IN_GAME:
			Ui.drawTitleBar( g, true, -1, 3, editedEntity.name );
			editedEntity.refresh( true );
			editedEntity.draw( g, 25, 80, true );
			Ui.drawMenu( g, 0, places, 32, placeCursor, false, true, false );
			TextRenderer.setColors( g, 0xFFFFFF, 0, -1 );
			LoadoutScreen.paintSlots( g, LoadoutScreen.loadout[ barRow ], (byte)barRow, 45, 290, 19, null, 0, 0, true );
			if( (GameCore.alerts & 1) != 0 )
				TextRenderer.drawAnchored( g, text( 0, 1411 ), 4, 30, 0 );
			GameData.paintTicker( g );
			break;
		case FRIENDS:
			paintFriends( g );
			break;
		case MESSAGES:
			Ui.drawTitleBar( g, true, -1, 3, null );
			GameData.paint( g );
			break;
		case 50:
			GameData.paintEmotePicker( g );
			break;
		case 51:
			GameData.paintItemPicker( g );
			break;
		case 47:
			paintItemScreen( g );
			break;
		case LOADOUT:
			g.setColor( 5187116 );
			g.fillRect( 0, 0, 240, 320 );
			LoadoutScreen.paint( g );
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
