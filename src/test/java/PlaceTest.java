/*
 * Drives the places opened from the in-game list: the shop, the forge, the storage, the withdraw
 * screen, trade, pet equipment and the character sheet. open picks a place by its row and waits
 * for screen 47 in that place's screen mode. focus then sets a grid and its cursor without key
 * presses, and Emulator.menuAction runs a numbered menu action on the focused slot. Amounts go
 * through the popup of popupState 3, set with LEFT, RIGHT and UP. Server answers such as bag
 * counts, gold, points and questions are polled with Emulator.waitFor.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs D5-D8, D12: the shop, the forge, the storage, the withdraw screen and their questions. */
public class PlaceTest
{
	/**
	 * HASH and STAR are the '#' and '*' characters sent as keys; the shop and the character sheet
	 * react to them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, HASH = '#', STAR = '*';

	@Before
	public void inGame() throws Exception
	{
		Emulator.reset();
		// Cleared so a popup left by an earlier test does not take the keys.
		GameCore.popupState = 0;
		Emulator.enterGame();
	}

	/** Opens the place at that row of the in-game list and waits for its screen mode. */
	private static void open(int row, int mode, boolean keepQuestion) throws Exception
	{
		java.lang.reflect.Field cursor = Game.class.getDeclaredField( "placeCursor" );
		cursor.setAccessible( true );
		// The cursor is set to 0 first, so the number of DOWNs equals the row: row 3 is three
		// DOWNs from the top.
		cursor.setInt( null, 0 );
		for( int i = 0; i < row; i++ )
			Emulator.keys( DOWN );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == 47 && GameCore.screenMode == mode );
		// The pause lets a question that arrives after the screen opens be set before messageText
		// is read. Without keepQuestion, RIGHT_SOFT dismisses it so the test starts with no
		// question.
		Thread.sleep( 300 );
		if( !keepQuestion && Dialog.messageText != null )
			Emulator.keys( RIGHT_SOFT );
	}

	private static void focus(Dialog grid, int cursor)
	{
		GameCore.focusGrid = grid;
		grid.cursor = cursor;
		// updateCursor refreshes what follows the cursor, such as Dialog.detailText, which is
		// checked right after a focus.
		grid.updateCursor();
	}

	private static int find(Dialog grid, String name)
	{
		// Matches by name prefix, so "Herb" finds the first herb stack of any kind; -1 when none
		// matches.
		for( int i = 0; i < grid.slotCount; i++ )
			if( grid.getSlot( i ) != null && grid.getSlot( i ).name.startsWith( name ) )
				return i;
		return -1;
	}

	@Test
	public void shopCategoriesAndBuyingAStack() throws Exception
	{
		open( 3, 2, false );
		assertEquals( "Arms", Dialog.categoryNames[ Dialog.categoryIndex ] );
		// '#' moves the shop to the next category, and '*' twice then '#' twice steps through
		// modes 6 and 0; each change is awaited.
		Emulator.keys( HASH );
		Emulator.waitFor( () -> Dialog.mode == 2 );
		assertEquals( 1, Dialog.categoryIndex );
		Emulator.keys( STAR, STAR );
		Emulator.waitFor( () -> Dialog.mode == 6 );
		Emulator.keys( HASH );
		Emulator.waitFor( () -> Dialog.mode == 0 );
		int gold = Actor.gold;
		int arrows = GameCore.bag.countGoodsById( 7002 );
		focus( GameCore.mainGrid, 1 );
		// The detail of slot 1 shows a price of 20, so the three arrows bought below cost 3 × 20 =
		// 60 gold.
		assertTrue( Dialog.detailText.indexOf( GameCanvas.text( 0, 1122 ) + "20($30)" ) > 0 );
		Emulator.menuAction( 185 );
		assertEquals( 3, GameCore.popupState );
		// From the amount popup, two RIGHTs raise the amount to 3 and FIRE buys.
		Emulator.keys( RIGHT, RIGHT, FIRE );
		Emulator.waitFor( () -> GameCore.bag.countGoodsById( 7002 ) == arrows + 3 );
		Emulator.waitFor( () -> Actor.gold == gold - 60 );
	}

	@Test
	public void shopRefusesWhatCannotBePaid() throws Exception
	{
		open( 3, 2, false );
		focus( GameCore.mainGrid, 0 );
		Emulator.menuAction( 185 );
		// Slot 0, the Short Bow at 120, is answered with text 1141 filled with that price and
		// name.
		assertEquals( StringUtil.formatPrice( GameCanvas.text( 0, 1141 ), 120, "Short Bow" ), Dialog.messageText );
		Emulator.keys( RIGHT_SOFT );
		focus( GameCore.mainGrid, 1 );
		Emulator.menuAction( 185 );
		// After LEFT the amount is 50, so the server's refusal names 50 × 20 = 1000.
		Emulator.keys( LEFT, FIRE );
		Emulator.waitFor( () -> ("You cannot pay " + 50 * 20 + ".").equals( Dialog.messageText ) );
		// Two '#' keys reach mode 5, where a purchase only gives notice 1168.
		Emulator.keys( FIRE, HASH, HASH );
		Emulator.waitFor( () -> Dialog.mode == 5 );
		focus( GameCore.mainGrid, 0 );
		Emulator.menuAction( 185 );
		Emulator.keys( FIRE );
		assertEquals( GameCanvas.text( 0, 1168 ), GameCanvas.noticeText );
	}

	@Test
	public void shopSellsFromTheBagAndSetsTheHudMode() throws Exception
	{
		open( 3, 2, false );
		focus( GameCore.mainGrid, 0 );
		Emulator.menuAction( 188 );
		assertEquals( StringUtil.formatPrice( GameCanvas.text( 0, 1146 ), 120, "Short Bow" ), Dialog.messageText );
		Emulator.keys( FIRE );
		// The answer may land in either message field, so both are polled.
		Emulator.waitFor( () -> "The HUD now acts for your pet.".equals( GameCanvas.messageText )
		    || "The HUD now acts for your pet.".equals( Dialog.messageText ) );
		assertEquals( 2, HudState.mode );
		Emulator.keys( FIRE, HASH );
		Emulator.waitFor( () -> Dialog.mode == 2 );
		int herb = find( GameCore.bag, "Herb" );
		int count = GameCore.bag.getSlot( herb ).count;
		int gold = Actor.gold;
		focus( GameCore.bag, herb );
		Emulator.menuAction( 246 );
		// A stack of more than one herb asks for an amount first, which needs an extra FIRE.
		// Selling one herb adds 3 gold, and a slot emptied by the sale counts as 0.
		if( count > 1 )
			Emulator.keys( FIRE );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> Actor.gold == gold + 3 );
		assertEquals( count - 1, GameCore.bag.getSlot( herb ) == null ? 0 : GameCore.bag.getSlot( herb ).count );
	}

	@Test
	public void counterQuestionsPickUpOrCancel() throws Exception
	{
		open( 3, 2, true );
		assertTrue( Dialog.messageText.startsWith( "Pick up the Lost" ) );
		// Counts ids 7007 and 7008 together, so picking up either one raises the sum by one.
		int found = GameCore.bag.countGoodsById( 7007 ) + GameCore.bag.countGoodsById( 7008 );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.bag.countGoodsById( 7007 ) + GameCore.bag.countGoodsById( 7008 ) == found + 1 );
		Emulator.waitFor( () -> "Pick up everything else on the counter?".equals( Dialog.messageText ) );
		// DOWN, FIRE answers the second question with its second choice, so nothing more comes
		// into the bag.
		Emulator.keys( DOWN, FIRE );
		assertNull( Dialog.messageText );
		assertEquals( found + 1, GameCore.bag.countGoodsById( 7007 ) + GameCore.bag.countGoodsById( 7008 ) );
	}

	/** The first herb of the bag with exactly (or, when at least is set, at least) n units free. */
	private static int herb(int n, boolean atLeast)
	{
		for( int i = 0; i < GameCore.bag.slotCount; i++ )
		{
			ItemSlot s = GameCore.bag.getSlot( i );
			// The free units are count minus pending: with count 5 and pending 2 there are 3 free.
			// A slot matches when that is exactly n, or more than n when atLeast is set.
			if( s != null && s.name.startsWith( "Herb" ) && (s.count - s.pending == n || atLeast && s.count - s.pending > n) )
				return i;
		}
		return -1;
	}

	@Test
	public void forgePlacesAndTakesOutWithinItsCapacity() throws Exception
	{
		open( 4, 3, false );
		focus( GameCore.bag, find( GameCore.bag, "Iron Sword" ) );
		// Action 181 places the focused item in the forge; the Iron Sword is refused with text
		// 1159.
		Emulator.menuAction( 181 );
		assertEquals( GameCanvas.text( 0, 1159 ), Dialog.messageText );
		Emulator.keys( FIRE );
		// Cleared so the wait below sees the new "Makes " title and not one left from before.
		Dialog.titleText = "";
		focus( GameCore.bag, herb( 1, false ) );
		Emulator.menuAction( 181 );
		assertEquals( 1, GameCore.forgeGrid.getSlot( 0 ).count );
		Emulator.waitFor( () -> Dialog.titleText.startsWith( "Makes " ) );
		focus( GameCore.forgeGrid, 0 );
		Emulator.menuAction( 182 );
		assertNull( GameCore.forgeGrid.getSlot( 0 ) );
		focus( GameCore.bag, herb( 3, true ) );
		Emulator.menuAction( 181 );
		assertEquals( 3, GameCore.popupState );
		// Three RIGHTs set the amount to 3 before FIRE places it.
		Emulator.keys( RIGHT, RIGHT, RIGHT, FIRE );
		assertEquals( 3, GameCore.forgeGrid.getSlot( 0 ).count );
		// the free room is read from the first fitting slot, now full: the next herb goes in one by one
		int second = herb( 3, true );
		for( int i = 0; i < 3; i++ )
		{
			focus( GameCore.bag, second );
			Emulator.menuAction( 181 );
		}
		assertEquals( 3, GameCore.forgeGrid.getSlot( 1 ).count );
		focus( GameCore.bag, find( GameCore.bag, "Star Shard" ) );
		Emulator.menuAction( 181 );
		// The Star Shard is refused with text 1160; leaving the forge clears the bag's showRemain.
		assertEquals( GameCanvas.text( 0, 1160 ), Dialog.messageText );
		Emulator.keys( FIRE, RIGHT_SOFT );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		assertFalse( GameCore.bag.showRemain );
	}

	@Test
	public void forgeQuestionSwitchesItsCategoryAndMarkedItemsHighlight() throws Exception
	{
		open( 4, 3, true );
		int category = Dialog.category;
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> Dialog.category != category );
		// The first answer may lead to a category other than 9; then a second question comes, and
		// FIRE on it reaches category 9.
		if( Dialog.category != 9 )
		{
			Emulator.waitFor( () -> Dialog.messageText != null );
			Emulator.keys( FIRE );
			Emulator.waitFor( () -> Dialog.category == 9 );
		}
		Emulator.waitFor( () -> Dialog.messageText != null );
		Emulator.keys( RIGHT_SOFT );
		focus( GameCore.bag, find( GameCore.bag, "Star Shard" ) );
		Emulator.menuAction( 181 );
		focus( GameCore.forgeGrid, 0 );
		// Action 211 on forge slot 0 sets it as the highlighted slot.
		Emulator.menuAction( 211 );
		assertEquals( 0, Dialog.highlightSlot );
	}

	@Test
	public void storageMovesItemsAndMoney() throws Exception
	{
		open( 5, 6, true );
		int first = GameCore.bag.getSlot( 0 ) == null ? -1 : 0;
		// Only when bag slot 0 holds an item does the opening question apply; confirming it sets
		// that item's sell price to 30.
		if( first == 0 )
		{
			Emulator.keys( FIRE );
			Emulator.waitFor( () -> GameCore.bag.getSlot( 0 ).sellPrice == 30 );
			// the detail line of an item that is not the shop's shows its price
			Emulator.waitFor( () -> Dialog.detailText.indexOf( GameCanvas.text( 0, 1123 ) + "30" ) > 0 );
		}
		int herb = find( GameCore.bag, "Herb" );
		ItemSlot stack = GameCore.bag.getSlot( herb );
		int count = stack.count;
		focus( GameCore.bag, herb );
		// Action 179 moves the herbs into the stall grid and action 180 takes them back. An amount
		// popup, seen as popupState 3, needs one more FIRE.
		Emulator.menuAction( 179 );
		if( count > 1 )
			Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.stallGrid.findGoodsById( stack.id ) != null );
		focus( GameCore.stallGrid, find( GameCore.stallGrid, stack.name ) );
		Emulator.menuAction( 180 );
		if( GameCore.popupState == 3 )
			Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCore.bag.countGoodsById( stack.id ) == count );
		int points = Actor.points, bank = Dialog.price;
		focus( GameCore.bag, 0 );
		// UP from the top of the bag leaves every grid for the money row. '1' opens an amount
		// popup, and UP, FIRE moves one point into the bank, which raises Dialog.price by 1 and
		// lowers Actor.points by 1.
		Emulator.keys( UP, FIRE );
		assertNull( GameCore.focusGrid );
		Emulator.keys( '1' );
		assertEquals( 3, GameCore.popupState );
		Emulator.keys( UP, FIRE );
		Emulator.waitFor( () -> Dialog.price == bank + 1 && Actor.points == points - 1 );
		Emulator.keys( FIRE, '2', LEFT, LEFT, LEFT, UP, UP, UP, UP, UP, FIRE );
		assertEquals( GameCanvas.text( 0, 1165 ), Dialog.messageText );
	}

	@Test
	public void withdrawScreenTakesEquipmentAndTheQuestionsBringItBack() throws Exception
	{
		open( 6, 4, false );
		focus( GameCore.bag, find( GameCore.bag, "Herb" ) );
		// FIRE on a herb here gives text 218 instead of a menu.
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.text( 0, 218 ).equals( Dialog.messageText ) );
		Emulator.keys( FIRE );
		int boots = find( GameCore.equipment, "Old Boots" );
		focus( GameCore.equipment, boots );
		// Action 219 moves the boots from the equipment into the vault and action 220 deposits
		// them again from the bag. Reopening the screen then asks to deposit them, and FIRE brings
		// them back into the bag.
		Emulator.menuAction( 219 );
		Emulator.waitFor( () -> GameCore.equipment.getSlot( boots ) == null );
		Emulator.waitFor( () -> Dialog.messageText != null && Dialog.messageText.startsWith( "The Old Boots is in the vault" ) );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> find( GameCore.bag, "Old Boots" ) >= 0 );
		focus( GameCore.bag, find( GameCore.bag, "Old Boots" ) );
		Emulator.menuAction( 220 );
		Emulator.waitFor( () -> find( GameCore.bag, "Old Boots" ) < 0 );
		Emulator.keys( FIRE, RIGHT_SOFT );
		open( 6, 4, true );
		assertTrue( Dialog.messageText.startsWith( "Deposit the " ) );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> find( GameCore.bag, "Old Boots" ) >= 0 );
	}

	@Test
	public void tradeOfferTakeBackLockAndConfirm() throws Exception
	{
		open( 7, 5, false );
		assertEquals( "Nova", GameCore.partnerName );
		int herb = herb( 3, true );
		ItemSlot offered = GameCore.bag.getSlot( herb );
		int count = offered.count, points = Actor.points, pearls = GameCore.bag.countGoodsById( 8101 );
		focus( GameCore.bag, herb );
		// Action 294 offers from the bag, and RIGHT, RIGHT, FIRE offers 3, marked as pending.
		// Action 178 takes one back, leaving 2 pending and 2 in the trade grid.
		Emulator.menuAction( 294 );
		Emulator.keys( RIGHT, RIGHT, FIRE );
		assertEquals( 3, offered.pending );
		focus( GameCore.tradeGrid, 0 );
		Emulator.menuAction( 178 );
		Emulator.keys( FIRE );
		assertEquals( 2, offered.pending );
		assertEquals( 2, GameCore.tradeGrid.getSlot( 0 ).count );
		focus( GameCore.bag, 0 );
		// UP, FIRE reaches the money row; LEFT, UP, FIRE sets the buy count to 10, and '0' moves
		// on to the sell count of 40.
		Emulator.keys( UP, FIRE );
		assertEquals( 3, GameCore.popupState );
		Emulator.keys( LEFT, UP, FIRE );
		assertEquals( 10, Dialog.buyCount );
		Emulator.keys( '0' );
		Emulator.waitFor( () -> Dialog.menuIndex == 2 );
		assertEquals( 40, Dialog.sellCount );
		Emulator.keys( '0' );
		// The second '0' asks question 1179, and confirming it ends the trade: two herbs leave the
		// bag and two pearls come in.
		assertEquals( GameCanvas.text( 0, 1179 ), Dialog.messageText );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.IN_GAME );
		assertEquals( count - 2, GameCore.bag.getSlot( herb ).count );
		assertEquals( pearls + 2, GameCore.bag.countGoodsById( 8101 ) );
		Emulator.waitFor( () -> Actor.points == points + 30 );
	}

	@Test
	public void tradeRefusesBoundGoodsAndCancelReturnsTheOffer() throws Exception
	{
		open( 7, 5, false );
		focus( GameCore.bag, find( GameCore.bag, "Bound Ore" ) );
		// Bound goods are refused with text 1151. A single herb is offered without an amount
		// popup, so it is pending at once. Cancelling asks 1177, and confirming returns the offer
		// to 0 pending and reaches the server.
		Emulator.menuAction( 294 );
		assertEquals( GameCanvas.text( 0, 1151 ), Dialog.messageText );
		Emulator.keys( FIRE );
		int single = herb( 1, false );
		focus( GameCore.bag, single );
		Emulator.menuAction( 294 );
		assertEquals( 1, GameCore.bag.getSlot( single ).pending );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( GameCanvas.text( 0, 1177 ), Dialog.messageText );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.IN_GAME );
		assertEquals( 0, GameCore.bag.getSlot( single ).pending );
		assertTrue( Emulator.serverLog().contains( "trade cancelled by tester" ) );
	}

	@Test
	public void petEquipmentTakesSpiritItems() throws Exception
	{
		open( 8, 8, false );
		assertEquals( "Ember", Pet.petName );
		focus( GameCore.bag, find( GameCore.bag, "Spirit Collar" ) );
		// Action 56 puts the collar in spirit slot 0 and action 59 takes it back into the bag;
		// action 61 puts the bell in slot 2.
		Emulator.menuAction( 56 );
		Emulator.waitFor( () -> GameCore.spiritEquipment.getSlot( 0 ) != null );
		focus( GameCore.spiritEquipment, 0 );
		Emulator.menuAction( 59 );
		Emulator.waitFor( () -> GameCore.spiritEquipment.getSlot( 0 ) == null && find( GameCore.bag, "Spirit Collar" ) >= 0 );
		focus( GameCore.bag, find( GameCore.bag, "Spirit Bell" ) );
		Emulator.menuAction( 61 );
		Emulator.waitFor( () -> GameCore.spiritEquipment.getSlot( 2 ) != null );
	}

	@Test
	public void characterSheetAndPetStatsScroll() throws Exception
	{
		open( 9, 1, false );
		assertSame( GameCore.equipment, GameCore.focusGrid );
		assertTrue( Dialog.shownActor == GameCore.player && GameCore.player.fullInfo );
		// With the equipment cursor on 2, DOWN leaves the grid. The private focusedGrid is read by
		// reflection and is 2 after two more DOWNs, and three UPs return to the equipment.
		GameCore.equipment.cursor = 2;
		Emulator.keys( DOWN );
		assertNull( GameCore.focusGrid );
		java.lang.reflect.Field row = Dialog.class.getDeclaredField( "focusedGrid" );
		row.setAccessible( true );
		Emulator.keys( DOWN, DOWN );
		assertEquals( 2, row.getInt( null ) );
		Emulator.keys( UP, UP, UP );
		assertSame( GameCore.equipment, GameCore.focusGrid );
		GameCore.equipment.cursor = 2;
		// '#' switches to the pet stats, where nine DOWNs reach page 14; the last '#' switches
		// back.
		Emulator.keys( DOWN, HASH );
		for( int i = 0; i < 9; i++ )
			Emulator.keys( DOWN );
		assertEquals( 14, Pet.statPage );
		Emulator.keys( HASH );
	}
}

