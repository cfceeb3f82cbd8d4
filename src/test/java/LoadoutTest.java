/*
 * Drives the loadout editor, the deck editor reached through the Card Album, the quick bar and a
 * card-equip offer through the emulator, reading private LoadoutScreen statics by reflection. Each
 * loadout or deck value is an int whose top bits tag a card, bag item or function and whose low
 * bits hold the id; an item value also carries its bag slot shifted left by 16. The @Before resets
 * the emulator, empties Card.cards, enters the game, waits until card 101 is known and puts the
 * place cursor and bar row to 0. Tests check both client statics and the server log, counting log
 * lines to tell new requests from earlier ones.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs E1-E4: the loadout editor, deck editing, the quick bar and its functions, and a card
 * offered to equip on the item screen (action 21).
 */
public class LoadoutTest
{
	/**
	 * Key codes for Emulator.keys; HASH and STAR are character codes, so digits can be sent the
	 * same way as '0' + n.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, HASH = '#', STAR = '*';
	/**
	 * Type tags ORed with the id into a slot value: CARD | 101 is card 101, and FUNCTION alone is
	 * function 0.
	 */
	static final int CARD = 0x80000000, ITEM = 0x40000000, FUNCTION = 0x20000000;

	/** In the game with the first pet, the places cursor on the Bag; the bag and the cards are there. */
	@Before
	public void inGame() throws Exception
	{
		Emulator.reset();
		GameCore.popupState = 0;
		// Card.cards is static, so it is emptied before entering; the wait on find(101) then shows
		// the list was filled anew.
		Card.cards.removeAllElements();
		Emulator.enterGame();
		Emulator.waitFor( () -> Card.find( 101 ) != null );
		Thread.sleep( 300 );
		set( Game.class, "placeCursor", 0 );
		// placeCursor is private and set through reflection; with it and barRow at 0, the first
		// FIRE opens the Bag and digit keys reach quick-bar row 0.
		Game.barRow = 0;
	}

	static Object get(String name) throws Exception
	{
		// Reads a private static of LoadoutScreen; null is passed as the receiver, so only static
		// fields work.
		Field f = LoadoutScreen.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	static void set(Class<?> c, String name, int value) throws Exception
	{
		Field f = c.getDeclaredField( name );
		f.setAccessible( true );
		f.setInt( null, value );
	}

	static int state() throws Exception
	{
		return (Integer)get( "state" );
	}

	static int mode() throws Exception
	{
		// state is unboxed as Integer and mode as Byte, so each cast must match the field's type
		// or it throws.
		return (Byte)get( "mode" );
	}

	static int tab() throws Exception
	{
		return (Integer)get( "tab" );
	}

	static int[] deck() throws Exception
	{
		return (int[])get( "deck" );
	}

	static int slot(int s)
	{
		// Slot numbers run row by row, eight per row: slot 11 is row 1, column 3.
		return LoadoutScreen.loadout[ s / 8 ][ s % 8 ];
	}

	static int lines(String text) throws Exception
	{
		// Counts matches by splitting the log; the text is used as a regular expression, and limit
		// -1 keeps trailing empty pieces, so "a X b X" gives three pieces and two matches.
		return Emulator.serverLog().split( text, -1 ).length - 1;
	}

	/** The Loadout place of the in-game list. */
	static void openLoadout() throws Exception
	{
		// From place 0, two DOWN moves then FIRE pick the Loadout place.
		Emulator.keys( DOWN, DOWN, FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.LOADOUT );
	}

	/** The Bag place, then fire on the Card Album and the card screen entry n (1 to 4) of its menu. */
	static void cardScreen(int n) throws Exception
	{
		Emulator.keys( FIRE );
		// The album is found by id 5004, and the cursor is put on its slot directly before FIRE
		// opens its menu (popupState 1).
		Emulator.waitFor( () -> GameCanvas.screen == 47 && GameCore.bag.findGoodsById( 5004 ) != null );
		GameCore.bag.cursor = GameCore.bag.findGoodsById( 5004 ).slot;
		GameCore.bag.updateCursor();
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.popupState == 1 );
		Emulator.keys( '0' + n );
	}

	/** The deck editor, reached from the Card Album's first card screen. */
	static void openDeckEditor() throws Exception
	{
		cardScreen( 1 );
		Emulator.waitFor( () -> GameCanvas.screen == Game.LOADOUT );
		// Entry 1 opens the same LOADOUT screen but with editingDeck set, which tells it apart
		// from openLoadout.
		assertTrue( (Boolean)get( "editingDeck" ) );
	}

	static int pixel(int x, int y)
	{
		int[] p = new int[ 1 ];
		Emulator.display.getDisplayImage().getRGB( p, 0, 1, x, y, 1, 1 );
		return p[ 0 ] & 0xFFFFFF;
	}

	/** Pixels of the focused slot's name line (drawn at 120, 56). */
	static int namePixels()
	{
		int[] band = new int[ 180 * 14 ];
		// Copies a 180 by 14 band from (30, 56) with scanline 180 and counts pixels of exactly one
		// colour; zero means no name is drawn.
		Emulator.display.getDisplayImage().getRGB( band, 0, 180, 30, 56, 180, 14 );
		int n = 0;
		for( int p : band )
			if( (p & 0xFFFFFF) == 16179625 )
				n++;
		return n;
	}

	@Test
	public void editorShowsTheFocusedSlotsNameSwitchesTabsAndLeaves() throws Exception
	{
		// Slot 0 emptied with -1 and slot 1 given function 16: the focused empty slot draws no
		// name, and RIGHT onto slot 1 draws one.
		LoadoutScreen.loadout[ 0 ][ 0 ] = -1;
		LoadoutScreen.loadout[ 0 ][ 1 ] = FUNCTION | 16;
		openLoadout();
		assertEquals( 0, namePixels() );
		Emulator.keys( RIGHT );
		assertTrue( namePixels() > 0 );
		// DOWN, RIGHT, RIGHT from slot 1 reaches 11; then UP gives 3 and four LEFT presses end at
		// 0, so LEFT stops at the row start instead of wrapping.
		Emulator.keys( DOWN, RIGHT, RIGHT );
		assertEquals( 11, get( "selectedSlot" ) );
		Emulator.keys( UP, LEFT, LEFT, LEFT, LEFT );
		assertEquals( 0, get( "selectedSlot" ) );
		Emulator.keys( HASH );
		assertEquals( 1, tab() );
		Emulator.keys( STAR, STAR );
		assertEquals( 2, tab() );
		// out of the slots, all 16 but the focused one are shaded (the last at 179, 100)
		assertNotEquals( 0x202020, pixel( 185, 108 ) );
		// FIRE then RIGHT enters mode 1 with tab reset to 0, and the shading at (185, 108) changes
		// with it.
		Emulator.keys( FIRE, RIGHT );
		assertEquals( 0x202020, pixel( 185, 108 ) );
		assertEquals( 1, mode() );
		assertEquals( 0, tab() );
		Emulator.keys( LEFT, DOWN );
		assertEquals( 2, mode() );
		Emulator.keys( UP );
		assertEquals( 1, mode() );
		// Two RIGHT_SOFT presses drop back to mode 0 and state 1, where DOWN then FIRE leaves for
		// the in-game screen.
		Emulator.keys( RIGHT_SOFT, RIGHT_SOFT );
		assertEquals( 0, mode() );
		assertEquals( 1, state() );
		Emulator.keys( DOWN, FIRE );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		Field x = Dialog.class.getDeclaredField( "originY" );
		x.setAccessible( true );
		// The bag grid's originY is checked after leaving the editor.
		assertEquals( 167, x.getInt( GameCore.bag ) );
	}

	@Test
	public void assignsACardABagItemAndAFunctionAndShowsTheirDetails() throws Exception
	{
		// command 6000 lines are counted first, so exactly one more after the detail shows a
		// single request.
		int asked = lines( "command 6000" );
		openLoadout();
		Emulator.keys( FIRE, DOWN, RIGHT, FIRE );
		Card card = (Card)Card.inventory().elementAt( 1 );
		assertEquals( CARD | card.id, slot( 0 ) );
		Emulator.keys( '0' );
		assertEquals( 3, state() );
		Emulator.waitFor( () -> card.description != null );
		assertEquals( "A veil of water that stops the next hit.", card.description );
		// The pause after the description arrives gives any repeated request time to reach the log
		// before the count is checked.
		Thread.sleep( 500 );
		assertEquals( asked + 1, lines( "command 6000" ) );
		ItemSlot first = GameCore.bag.getSlot( 0 );
		Emulator.keys( RIGHT_SOFT, RIGHT, FIRE, RIGHT, DOWN, FIRE );
		// Item value layout: ITEM tag, bag slot from bit 16 up, id below; bag slot 3 with id 1001
		// gives ITEM | 0x30000 | 1001.
		assertEquals( ITEM | first.slot << 16 | first.id, slot( 1 ) );
		Emulator.keys( '0' );
		// The detail key '0' gives state 3 for a card, 2 for an item and 4 for a function;
		// RIGHT_SOFT returns to state 0.
		assertEquals( 2, state() );
		assertSame( first, Dialog.selectedGoods );
		Emulator.keys( RIGHT_SOFT, RIGHT, FIRE, RIGHT, DOWN, RIGHT, RIGHT, FIRE );
		assertEquals( FUNCTION | 2, slot( 2 ) );
		Emulator.keys( '0' );
		assertEquals( 4, state() );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 0, state() );
	}

	@Test
	public void theDeckListsDetailIsTheOwnedCardUnderTheCursor() throws Exception
	{
		openLoadout();
		Emulator.keys( FIRE, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, '0' );
		Card owned = (Card)Card.inventory().elementAt( 5 );
		// Inventory and Card.cards hold different objects at index 5; only the owned card's
		// description is fetched, the catalogue entry stays null.
		assertNotSame( owned, Card.cards.elementAt( 5 ) );
		Emulator.waitFor( () -> owned.description != null );
		assertNull( ((Card)Card.cards.elementAt( 5 )).description );
	}

	@Test
	public void saveKeepsTheLoadoutOnTheServerAndDiscardRestoresIt() throws Exception
	{
		openLoadout();
		// Puts function 12 in slot 3; RIGHT_SOFT then FIRE saves and leaves, and the log must list
		// slot values in order.
		Emulator.keys( RIGHT, RIGHT, RIGHT, FIRE, LEFT, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE );
		assertEquals( FUNCTION | 12, slot( 3 ) );
		Emulator.keys( RIGHT_SOFT, FIRE );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "loadout saved: [" + slot( 0 ) + ", " + slot( 1 ) + ", "
		    + slot( 2 ) + ", " + (FUNCTION | 12) + "," ) );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.LOADOUT );
		// A second visit puts a card in slot 3, and RIGHT_SOFT, DOWN, FIRE discards it, giving
		// back function 12.
		Emulator.keys( RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE );
		assertEquals( CARD | ((Card)Card.inventory().elementAt( 0 )).id, slot( 3 ) );
		Emulator.keys( RIGHT_SOFT, DOWN, FIRE );
		assertEquals( FUNCTION | 12, slot( 3 ) );
		// Slot 3 is cleared by hand; leaving with RIGHT_SOFT, FIRE, FIRE must still end with
		// function 12 there.
		LoadoutScreen.loadout[ 0 ][ 3 ] = -1;
		Emulator.keys( RIGHT_SOFT, FIRE, FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.IN_GAME && slot( 3 ) == (FUNCTION | 12) );
	}

	@Test
	public void deckEditorFromTheCardAlbumSavesTheDeck() throws Exception
	{
		openDeckEditor();
		// Card 101 starts in place 0; four RIGHT, FIRE, RIGHT, FIRE puts card 102 in place 4.
		assertEquals( CARD | 101, deck()[ 0 ] );
		Emulator.keys( RIGHT, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE );
		assertEquals( CARD | 102, deck()[ 4 ] );
		Emulator.keys( RIGHT_SOFT, FIRE );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		// The saved deck line begins with 101, an empty 0 and 103, and afterwards 101 counts as
		// equipped while 105 does not.
		Emulator.waitFor( () -> Emulator.serverLog().contains( "deck saved: [" + (CARD | 101) + ", 0, " + (CARD | 103) ) );
		Emulator.waitFor( () -> Card.find( 101 ).isEquipped() && !Card.find( 105 ).isEquipped() );
	}

	@Test
	public void quickBarUsesACardAnItemAndAFunction() throws Exception
	{
		ItemSlot potion = GameCore.bag.findGoodsById( 1001 );
		int potions = GameCore.bag.countGoodsById( 1001 );
		// Row 0 is filled directly: a card, the potion with its bag slot, and function 0, used by
		// digits '1' to '3'.
		LoadoutScreen.loadout[ 0 ][ 0 ] = CARD | 101;
		LoadoutScreen.loadout[ 0 ][ 1 ] = ITEM | potion.slot << 16 | 1001;
		LoadoutScreen.loadout[ 0 ][ 2 ] = FUNCTION;
		Emulator.keys( '1' );
		Emulator.waitFor( () -> Card.find( 101 ).hasCooldown() );
		// the first slot's band under its icon is shaded while the card cools down (4 s)
		Thread.sleep( 200 );
		// Pixel (58, 308) is shaded while the card cools; waiting until 4100 ms past cooldownStart
		// covers the 4 s cooldown before it must clear.
		assertEquals( 0x202020, pixel( 58, 308 ) );
		Emulator.keys( '2' );
		Emulator.waitFor( () -> "You used the Small Potion.".equals( GameCanvas.messageText ) );
		assertEquals( potions - 1, GameCore.bag.countGoodsById( 1001 ) );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> Card.find( 101 ).cooldownStart + 4100 < GameCore.now() );
		assertNotEquals( 0x202020, pixel( 58, 308 ) );
		Emulator.keys( '3' );
		Emulator.waitFor( () -> GameCanvas.screen == 47 );
	}

	@Test
	public void eachFunctionDoesWhatItsCaseSays() throws Exception
	{
		// Keys '1' to '8' run functions 12, 13, 14, 15, 17, 18, 16 and 1; row 1 holds 5, 2 and 7,
		// reached after HASH.
		int[] row = { 12, 13, 14, 15, 17, 18, 16, 1 };
		for( int i = 0; i < 8; i++ )
			LoadoutScreen.loadout[ 0 ][ i ] = FUNCTION | row[ i ];
		LoadoutScreen.loadout[ 1 ][ 0 ] = FUNCTION | 5;
		LoadoutScreen.loadout[ 1 ][ 1 ] = FUNCTION | 2;
		LoadoutScreen.loadout[ 1 ][ 2 ] = FUNCTION | 7;
		HudState.setMode( 0 );
		// Start values are kept so each change is checked against them: mood and mode advance
		// modulo 3, so mood 2 becomes 0.
		int mood = Pet.mood, mode = ModeState.index;
		boolean a = GameCore.optionA, b = GameCore.optionB;
		Emulator.keys( '1' );
		assertEquals( (mood + 1) % 3, Pet.mood );
		assertEquals( GameCanvas.text( 0, 1186 + Pet.mood ), GameCanvas.messageText );
		Emulator.keys( FIRE, '2' );
		assertEquals( (mode + 1) % 3, ModeState.index );
		assertEquals( GameCanvas.text( 0, 178 + ModeState.index ), GameCanvas.messageText );
		// The message must come from text, not label, for the same index.
		assertNotEquals( GameCore.label( 0, 178 + ModeState.index ), GameCanvas.messageText );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "command " + (4000 + ModeState.index) ) );
		Emulator.keys( FIRE, '3' );
		assertEquals( !a, GameCore.optionA );
		Emulator.keys( '4' );
		Emulator.waitFor( () -> GameCanvas.messageText != null && GameCanvas.messageText.startsWith( "Your pet" ) );
		Emulator.keys( FIRE, '5' );
		assertEquals( !b, GameCore.optionB );
		assertEquals( GameCanvas.text( 0, b ? 1190 : 1189 ), GameCanvas.messageText );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "command " + (b ? 5000 : 5001) ) );
		Emulator.keys( FIRE, '6' );
		Emulator.waitFor( () -> "Hint: put your best card on key 1.".equals( GameCanvas.messageText ) );
		// 16 keeps options A and B in the settings record: changed after saving, they load back
		Emulator.keys( FIRE, '7' );
		// The options are put back by hand after function 16, so Store.load(4) can only show
		// flipped values if they were saved.
		GameCore.optionA = a;
		GameCore.optionB = b;
		Store.load( 4 );
		assertEquals( !a, GameCore.optionA );
		assertEquals( !b, GameCore.optionB );
		GameCanvas.showMessage( "shown" );
		Emulator.keys( '8' );
		assertNull( GameCanvas.messageText );
		Emulator.keys( HASH, '1' );
		Emulator.waitFor( () -> "The HUD now acts for you.".equals( GameCanvas.messageText ) );
		Emulator.keys( FIRE, '2' );
		Emulator.waitFor( () -> GameCanvas.screen == Game.LOADOUT );
		// After row 1's '2' opens the loadout screen, leaving it and pressing '3' must give HUD
		// mode 2 and screen 13.
		Emulator.keys( RIGHT_SOFT, DOWN, FIRE, '3' );
		assertEquals( 2, HudState.mode );
		assertEquals( 13, GameCanvas.screen );
	}

	@Test
	public void aCardOfferedOnTheItemScreenIsEquippedWhenConfirmed() throws Exception
	{
		cardScreen( 3 );
		Card offered = offered();
		boolean before = offered.isEquipped();
		// Lines for this card are counted before confirming: a fresh equip adds one, an already
		// equipped card adds none and shows text 212.
		int equipped = lines( "card equipped: " + offered.name );
		Emulator.keys( FIRE );
		assertTrue( offered.isEquipped() );
		if( before )
			assertEquals( GameCanvas.text( 0, 212 ), GameCanvas.noticeText );
		else
			Emulator.waitFor( () -> lines( "card equipped: " ) > 0 && Dialog.messageText != null );
		assertEquals( before ? equipped : equipped + 1, lines( "card equipped: " + offered.name ) );
		// offered again when it is equipped already, the card is refused with its own message
		if( Dialog.messageText != null )
			Emulator.keys( FIRE );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.popupState == 1 );
		Emulator.keys( '3' );
		// The offered card is marked equipped by hand so the refusal path runs, and the notice is
		// cleared so text 212 must be set anew.
		offered().equipped = true;
		GameCanvas.noticeText = null;
		Emulator.keys( FIRE );
		assertEquals( GameCanvas.text( 0, 212 ), GameCanvas.noticeText );
		assertNotEquals( GameCore.label( 0, 212 ), GameCanvas.noticeText );
	}

	/** The card of the offer's question. */
	static Card offered() throws Exception
	{
		Emulator.waitFor( () -> Dialog.messageText != null && Dialog.messageText.startsWith( "Equip the card " ) );
		Card offered = null;
		// Every card is scanned and the last whose name matches the question is kept; null if none
		// does.
		for( int i = 0; i < Card.cards.size(); i++ )
			if( Dialog.messageText.equals( "Equip the card " + ((Card)Card.cards.elementAt( i )).name + "?" ) )
				offered = (Card)Card.cards.elementAt( i );
		return offered;
	}

	@Test
	public void placingRefusesFlaggedItemsAndInTheDeckCard3001AndLockedCards() throws Exception
	{
		openLoadout();
		int before = slot( 0 );
		Emulator.keys( FIRE, RIGHT, DOWN );
		// Item 5005 is put under the cursor directly; FIRE is refused with text 1196 and slot 0
		// keeps its value.
		GameCore.bag.cursor = GameCore.bag.findGoodsById( 5005 ).slot;
		Thread.sleep( 250 );
		Emulator.keys( FIRE );
		assertEquals( GameCanvas.text( 0, 1196 ), GameCanvas.noticeText );
		assertEquals( before, slot( 0 ) );
		Emulator.keys( RIGHT_SOFT, RIGHT_SOFT, DOWN, FIRE, UP, UP );
		openDeckEditor();
		int[] deck = deck().clone();
		Emulator.keys( FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT );
		// Inventory 5 is card 3001 and inventory 4 is locked; both are refused with text 1197, and
		// the deck equals the clone taken first.
		assertEquals( 3001, ((Card)Card.inventory().elementAt( 5 )).id );
		GameCanvas.noticeText = null;
		Emulator.keys( FIRE );
		assertEquals( GameCanvas.text( 0, 1197 ), GameCanvas.noticeText );
		assertTrue( ((Card)Card.inventory().elementAt( 4 )).isLocked() );
		GameCanvas.noticeText = null;
		Emulator.keys( LEFT, FIRE );
		assertEquals( GameCanvas.text( 0, 1197 ), GameCanvas.noticeText );
		assertArrayEquals( deck, deck() );
	}

	@Test
	public void theDeckKeepsEachCardOnce() throws Exception
	{
		openDeckEditor();
		// FIRE twice on card 101 keeps it in place 0; placing it at place 2 moves it there and
		// leaves 0 behind.
		Emulator.keys( FIRE, FIRE );
		assertEquals( CARD | 101, deck()[ 0 ] );
		Emulator.keys( RIGHT, RIGHT, FIRE, FIRE );
		assertEquals( CARD | 101, deck()[ 2 ] );
		assertEquals( 0, deck()[ 0 ] );
		// Placing 101 at place 3 moves it again, clearing place 2, while card 102 lands in place
		// 1, so each card stays in one place.
		Emulator.keys( RIGHT, FIRE, LEFT, LEFT, FIRE );
		assertEquals( CARD | 101, deck()[ 3 ] );
		assertEquals( 0, deck()[ 2 ] );
		assertEquals( CARD | 102, deck()[ 1 ] );
	}
}
