import javax.microedition.lcdui.Graphics;

/**
 * The game core under the name the item, loadout, message and stats code use; its state is the
 * one of Game and GameCanvas, reached by the delegates below.
 */
public final class GameCore
{
	/** The client's name and version, as reported in the stats. */
	public static String clientTag = "client-1.0";
	/** Seconds the logic has run, as reported in the stats. */
	public static int clock;
	public static Actor player;
	public static ConnectionManager network = new ConnectionManager();
	/** The open connection (Game.connection) under the names of the item and loadout code. */
	public static Connection net;

	/** The item grids; focusGrid takes the keys, mainGrid is the one the screen is about. */
	public static Dialog focusGrid, mainGrid, bag, equipment, stallGrid, spiritEquipment, pickGrid, tradeGrid,
	    partnerGrid, forgeGrid;
	/** 0 none, 1 action menu, 2 item info, 3 amount box, 4 message box, 5 combine pick. */
	public static int popupState;
	public static int redraw = 3;
	/** Which item screen screen 47 shows: 0 bag and equipment, 1 another's equipment, 2 shop, ... */
	public static int screenMode;
	public static Actor viewedActor;
	public static int viewedActorId;
	public static int guideStep;
	public static boolean guideDone;
	public static boolean infoOpen;
	public static String partnerName;
	/** The actor an item is given to. */
	public static int interactTarget;
	public static boolean optionA, optionB;
	/** Raised alerts, one bit each (1: low durability). */
	static int alerts;
	public static int cursorX, cursorY;

	public static final SpriteSheet uiSheet = GameCanvas.sprites, sheet = GameCanvas.sprites;
	public static final Arrows scrollArrows = GameCanvas.arrows, upArrow = GameCanvas.arrows,
	    downArrow = GameCanvas.arrows, sideArrows = GameCanvas.arrows, leftArrow = GameCanvas.arrows,
	    rightArrow = GameCanvas.arrows;
	public static String[] confirmOptions = { GameCanvas.text( 0, 2 ), GameCanvas.text( 0, 39 ) };

	public static String text(int id)
	{
		return GameCanvas.text( 0, id );
	}

	public static String rawText(int id)
	{
		return GameCanvas.text( 0, id );
	}

	public static String textFor(int table, int id)
	{
		return GameCanvas.text( table, id );
	}

	/** A menu label: table 10 + table holds the labels whose ids are messages of table too. */
	public static String label(int table, int id)
	{
		String s = GameCanvas.text( 10 + table, id );
		return s.length() > 0 ? s : GameCanvas.text( table, id );
	}

	public static String prompt(int id)
	{
		return GameCanvas.text( 0, id );
	}

	public static boolean keyPressed(int mask)
	{
		return GameCanvas.isKeyPressed( mask );
	}

	public static boolean pressed(int mask)
	{
		return GameCanvas.isKeyPressed( mask );
	}

	public static boolean keyHeld(int mask)
	{
		return GameCanvas.isKeyHeld( mask );
	}

	/** The digit key pressed this tick, or -1. */
	public static int numberKey()
	{
		for( int i = 0; i < 10; i++ )
			if( GameCanvas.isKeyPressed( 1 << i ) )
				return i;
		return -1;
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static boolean isState(int s)
	{
		return GameCanvas.screen == s;
	}

	public static boolean isPopupOpen()
	{
		return popupState != 0;
	}

	public static void closePopup()
	{
		popupState = 0;
	}

	public static void closeMenus()
	{
		popupState = 0;
		GameCanvas.closeMenus();
	}

	/** The device the client runs on; models 51 and 59 lay some grids out differently. */
	public static int deviceModel()
	{
		return 0;
	}

	public static void setCursor(int x, int y)
	{
		cursorX = Game.pointerX = x;
		cursorY = Game.pointerY = y;
	}

	public static void drawCursor(Graphics g, int x, int y, int w, int h)
	{
		Ui.drawSelection( g, x, y, w, h );
	}

	public static void drawCursor(Graphics g, int x, int y, int w, int h, boolean thin)
	{
		drawCursor( g, x, y, w, h );
	}

	public static void drawIcon(SpriteSheet image, Graphics g, int frame, int x, int y, int anchor)
	{
		image.drawFrame( g, frame, x, y, anchor );
	}

	public static void drawAlert(Graphics g, String title, String text)
	{
		GameCanvas.drawMessageBox( g, title, text );
	}

	public static void showTip(String s)
	{
		Game.showNotice( s, 0, 3000 );
	}

	public static void showToast(String s)
	{
		showTip( s );
	}

	public static void showMessage(String s)
	{
		GameCanvas.showMessage( s );
	}

	/** Shows the busy mark until the server's next reply. */
	public static void waitFor(int reply)
	{
		GameCanvas.showLoading( 0 );
	}

	public static void setAlert(int bit)
	{
		alerts |= bit;
	}

	public static void clearAlert(int bit)
	{
		alerts &= ~bit;
	}

	public static void refreshScreen()
	{
		Dialog.refreshFocus();
	}

	/** Leaves the item screen for the in-game screen. */
	public static void exitScreen()
	{
		popupState = 0;
		focusGrid = null;
		Game.setState( Game.IN_GAME );
	}

	/** Back to the HUD's first selection, before a new HUD request. */
	public static void resetHud()
	{
		HudState.values[ 0 ] = 0;
	}

	public static void resetSelection()
	{
		resetHud();
	}

	public static void refreshView()
	{
		closeMenus();
	}

	public static void openScreen(int s, boolean reset)
	{
		if( reset )
			closeMenus();
		Game.setState( s );
	}

	/** Screens 57 and 61 of the quick bar's functions are the in-game places Bag and Loadout. */
	public static void openScreen(int s)
	{
		if( s == 57 || s == 61 )
			net.openPlace( s == 57 ? 1410 : 1193 );
		else
			openScreen( s, true );
	}

	/** Panel 81 of the quick bar's functions is the pet slots. */
	public static void openPanel(int panel)
	{
		if( panel == 81 )
			Game.leaveGame();
		else
			openScreen( panel );
	}

	public static void closeMenu()
	{
		closeMenus();
	}

	/** Leaves the loadout editor, giving the bag back the bounds of the item screen. */
	public static void closeSubmenu()
	{
		bag.setBounds( 4, 8, 43, 167 );
		exitScreen();
	}

	/** Opens the messages screen on a tab. */
	public static void switchTab(int tab, boolean clearPending)
	{
		GameData.savedMenuIndex = tab;
		GameData.open();
	}

	/** Saves the settings record. */
	public static void saveGame()
	{
		Store.save( true, 4 );
	}

	/** The quick bar reads LoadoutScreen.loadout itself, so there is nothing to copy. */
	public static void applyLoadout()
	{
	}
}
