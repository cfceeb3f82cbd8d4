/*
 * Drives the bag screen through the emulator with key presses and menu actions, then checks the
 * GameCore and Dialog statics, polling with waitFor wherever the server answers later. The @Before
 * step resets the emulator, clears popupState, enters the game and presses FIRE, then waits for
 * screen 47 with a non-empty bag, so every test starts from the same open bag. select finds a
 * stack by name prefix and puts the bag cursor on it, so the next menuAction or key acts on that
 * stack. Several tests chain actions on one stack, so the order of steps inside a test matters.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs D1-D4: the in-game screen's bag, the item menu and its actions, the equipment pages. */
public class ItemTest
{
	/**
	 * Key codes as passed to Emulator.keys; HASH is the character code of '#', so special keys
	 * (negative) and characters share one int parameter.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, HASH = '#';

	/** Logged in, in the game with the first pet, the bag open. */
	@Before
	public void bag() throws Exception
	{
		Emulator.reset();
		// popupState is static and survives between tests, so it is cleared before entering; tests
		// later expect values 2, 3 and 5 and a return to 0.
		GameCore.popupState = 0;
		Emulator.enterGame();
		Emulator.keys( FIRE );
		// Both conditions are polled because the bag contents can arrive after the screen
		// switches, and select would fail on an empty bag.
		Emulator.waitFor( () -> GameCanvas.screen == 47 && GameCore.bag.getSize() > 0 );
	}

	/** Puts the bag's cursor on the first stack of that name and returns it. */
	private static ItemSlot select(String name) throws Exception
	{
		// Slots are scanned in index order up to slotCount, so the lowest-index match wins; null
		// cells are skipped.
		for( int i = 0; i < GameCore.bag.slotCount; i++ )
		{
			ItemSlot s = GameCore.bag.getSlot( i );
			// startsWith matches a prefix, so a shorter name also matches any longer name that
			// begins with it.
			if( s != null && s.name.startsWith( name ) )
			{
				// Focus, cursor and updateCursor are set together, as the other tests do whenever
				// they move a cursor without keys.
				GameCore.focusGrid = GameCore.bag;
				GameCore.bag.cursor = i;
				GameCore.bag.updateCursor();
				return s;
			}
		}
		// A missing fixture item shows up as a test failure naming that item.
		throw new AssertionError( name + " is not in the bag" );
	}

	@Test
	public void bagOpensFromTheInGameScreenAndRightSoftKeyLeadsBack() throws Exception
	{
		// Screen mode 0 and bag focus are what the @Before leaves, and the equipment grid is
		// filled on opening as well.
		assertEquals( 0, GameCore.screenMode );
		assertSame( GameCore.bag, GameCore.focusGrid );
		assertTrue( GameCore.equipment.getSize() > 0 );
		// Each right soft key press steps back one screen: the bag to the in-game screen, then
		// that to screen 13.
		Emulator.keys( RIGHT_SOFT );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 13, GameCanvas.screen );
	}

	@Test
	public void cursorScrollsToTheSecondPageAndTheDetailFollows() throws Exception
	{
		// After four DOWN presses the cursor is expected at slot 32, and selectedGoods must be the
		// very object held in that slot.
		Emulator.keys( DOWN, DOWN, DOWN, DOWN );
		assertEquals( 32, GameCore.bag.cursor );
		assertSame( GameCore.bag.getSlot( 32 ), Dialog.selectedGoods );
		// indexOf above 0 needs the name after some leading text, not at position 0.
		assertTrue( Dialog.detailText.indexOf( Dialog.selectedGoods.name ) > 0 );
		// The description arrives later, so both it and the tip text are polled rather than
		// asserted at once.
		Emulator.waitFor( () -> "A common herb.".equals( Dialog.selectedGoods.description ) );
		Emulator.waitFor( () -> "A common herb.".equals( Dialog.tipText ) );
	}

	@Test
	public void infoPopupShowsTheServersDescriptionAndScrolls() throws Exception
	{
		select( "Old Map" );
		// Firing only after a non-empty description means the info popup is built from the
		// server's text.
		Emulator.waitFor( () -> Dialog.selectedGoods.description.length() > 0 );
		Emulator.keys( FIRE );
		assertEquals( 2, GameCore.popupState );
		assertTrue( ItemSlot.infoText.indexOf( "the stone bridge" ) > 0 );
		// maxItems above visibleRows means the text is longer than the popup shows, the
		// precondition for the scroll check.
		assertTrue( Dialog.maxItems > Dialog.visibleRows );
		// scrollPos is private and read by reflection; two DOWN presses must move it from 0 to 2.
		java.lang.reflect.Field scroll = Dialog.class.getDeclaredField( "scrollPos" );
		scroll.setAccessible( true );
		Emulator.keys( DOWN, DOWN );
		assertEquals( 2, scroll.getInt( null ) );
		Emulator.keys( FIRE );
		assertEquals( 0, GameCore.popupState );
	}

	@Test
	public void useAndDropChangeTheCountOrRefuse() throws Exception
	{
		// The count is captured first so later waits have fixed targets: one less after use, three
		// less after the drop.
		ItemSlot potion = select( "Red Potion" );
		int count = potion.count;
		Emulator.menuAction( 56 );
		// The slot is re-read by index rather than through the captured object, because the
		// updated stack is checked by what the bag now holds there.
		Emulator.waitFor( () -> GameCore.bag.getSlot( potion.slot ).count == count - 1 );
		assertEquals( "You used the Red Potion.", Dialog.messageText );
		Emulator.keys( FIRE );
		select( "Red Potion" );
		// Action 57 first opens popupState 3; RIGHT then FIRE confirms, and the count falls two
		// more, from count - 1 to count - 3.
		Emulator.menuAction( 57 );
		assertEquals( 3, GameCore.popupState );
		Emulator.keys( RIGHT, FIRE );
		Emulator.waitFor( () -> GameCore.bag.getSlot( potion.slot ).count == count - 3 );
		// The helm and the flask are refused with two different table texts, so the message is
		// compared against GameCanvas.text, not a literal.
		select( "Knight Helm" );
		Emulator.menuAction( 56 );
		assertEquals( GameCanvas.text( 0, 1085 ), Dialog.messageText );
		Emulator.keys( FIRE );
		ItemSlot flask = select( "Empty Flask" );
		Emulator.menuAction( 56 );
		assertEquals( GameCanvas.text( 0, 1084 ), Dialog.messageText );
		Emulator.keys( FIRE );
		// Action 57 on the flask first shows text 1149; only after FIRE does its slot become
		// empty.
		Emulator.menuAction( 57 );
		assertEquals( GameCanvas.text( 0, 1149 ), Dialog.messageText );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.bag.getSlot( flask.slot ) == null );
	}

	@Test
	public void equipAndTakeOff() throws Exception
	{
		select( "Leather Cap" );
		Emulator.menuAction( 56 );
		// Equipment slot 0 is polled because it fills only once the server answers.
		Emulator.waitFor( () -> GameCore.equipment.getSlot( 0 ) != null );
		assertEquals( "Leather Cap", GameCore.equipment.getSlot( 0 ).name );
		// With the bag cursor forced to 0, UP leaves the bag and focus moves to the equipment
		// grid.
		GameCore.bag.cursor = 0;
		Emulator.keys( UP );
		assertSame( GameCore.equipment, GameCore.focusGrid );
		GameCore.equipment.cursor = 0;
		GameCore.equipment.updateCursor();
		// Action 59 on equipment slot 0 empties it; the final select passes only if the cap is
		// back in the bag, else it throws.
		Emulator.menuAction( 59 );
		Emulator.waitFor( () -> GameCore.equipment.getSlot( 0 ) == null );
		select( "Leather Cap" );
	}

	@Test
	public void combinePicksABoundMaterial() throws Exception
	{
		ItemSlot stone = select( "Fusion Stone" );
		int stones = stone.count;
		// Action 61 opens a pick grid (popupState 5) holding focus, with Bound Ore as the selected
		// material.
		Emulator.menuAction( 61 );
		assertEquals( 5, GameCore.popupState );
		assertSame( GameCore.pickGrid, GameCore.focusGrid );
		assertEquals( "Bound Ore", Dialog.selectedGoods.name );
		Emulator.menuAction( 60 );
		Emulator.waitFor( () -> GameCore.bag.findGoodsById( 4003 ) != null );
		// The count under id 30108 must end one below the stone stack's count taken at select
		// time, and focus returns to the bag.
		assertEquals( stones - 1, GameCore.bag.countGoodsById( 30108 ) );
		assertSame( GameCore.bag, GameCore.focusGrid );
	}

	@Test
	public void serverActionsChangeTheItem() throws Exception
	{
		// Each server action is checked against values captured at select time; select is repeated
		// so the cursor is back on the stack after each change.
		ItemSlot sword = select( "Iron Sword" );
		Emulator.menuAction( 212 );
		Emulator.waitFor( () -> GameCore.bag.getSlot( sword.slot ).enhanceLevel == sword.enhanceLevel + 1 );
		select( "Iron Sword" );
		Emulator.menuAction( 271 );
		Emulator.waitFor( () -> GameCore.bag.getSlot( sword.slot ).isMarked() );
		select( "Iron Sword" );
		Emulator.menuAction( 270 );
		Emulator.waitFor( () -> GameCore.bag.getSlot( sword.slot ).quality == sword.quality + 1 );
		ItemSlot gem = select( "Soul Gem" );
		Emulator.menuAction( 213 );
		Emulator.waitFor( () -> GameCore.bag.getSlot( gem.slot ).bound == 1 );
		ItemSlot ore = select( "Sealed Ore" );
		// This step runs only when the ore carries flag 0x2000000, and action 418 must clear it.
		if( ore.hasFlag( 0x2000000 ) )
		{
			Emulator.menuAction( 418 );
			Emulator.waitFor( () -> !GameCore.bag.getSlot( ore.slot ).hasFlag( 0x2000000 ) );
		}
		ItemSlot dagger = select( "Rusty Dagger" );
		// Action 272 first asks with text 1310; after FIRE the dagger's slot empties and the card
		// message replaces the question.
		Emulator.menuAction( 272 );
		assertEquals( GameCanvas.text( 0, 1310 ), Dialog.messageText );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.bag.getSlot( dagger.slot ) == null );
		assertEquals( "A card was made of the Rusty Dagger.", Dialog.messageText );
	}

	@Test
	public void equipmentPagesTipsAndTheLowDurabilityAlert() throws Exception
	{
		// Alert bit 0 is set and notice text 377 shown on entry, before any key.
		assertEquals( 1, GameCore.alerts & 1 );
		assertEquals( GameCanvas.text( 0, 377 ), GameCanvas.noticeText );
		Emulator.keys( UP );
		assertSame( GameCore.equipment, GameCore.focusGrid );
		GameCore.equipment.cursor = 2;
		// RIGHT from equipment cursor 2 is expected at 24, not 3.
		Emulator.keys( RIGHT );
		assertEquals( 24, GameCore.equipment.cursor );
		Emulator.keys( FIRE );
		assertEquals( GameCanvas.text( 0, 1118 ), GameCanvas.noticeText );
		// HASH steps the equipment page: pageType 1, then 2, each showing a different item under
		// the cursor.
		Emulator.keys( HASH );
		assertEquals( 1, Dialog.pageType );
		assertEquals( "Festival Hat", Dialog.selectedGoods.name );
		GameCore.equipment.cursor = 14;
		// From equipment cursor 14 DOWN hands focus to the bag; UP returns it before the next
		// HASH.
		Emulator.keys( DOWN );
		assertSame( GameCore.bag, GameCore.focusGrid );
		Emulator.keys( UP, HASH );
		assertEquals( 2, Dialog.pageType );
		assertEquals( 26, GameCore.equipment.cursor );
		assertEquals( "Bronze Ring", Dialog.selectedGoods.name );
		Emulator.keys( HASH );
		select( "Iron Sword" );
		// The tip starts with the ^g marker followed by the first stat name.
		assertTrue( Dialog.tipText.startsWith( "^g" + Texts.statNames[ 0 ] ) );
	}

	@Test
	public void emptyBagCellOfRowsFourToFiveHasNoMenu() throws Exception
	{
		// A bare grid at cursor 30 in screen mode 0 yields no actions from buildActions.
		Dialog grid = new Dialog( 0, 40, 0 );
		grid.setBounds( 4, 8, 43, 167 );
		grid.cursor = 30;
		GameCore.screenMode = 0;
		assertFalse( grid.buildActions() );
		assertNotNull( Dialog.getOrCreateGrid( (byte)3, true, 5 ) );
	}
}
