import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs G1-G5: the messages from the in-game screen with the stand-in's lines, the action menu of
 * a line, the settings page, the emote and item pickers and the tickers; the refusals.
 */
public class MessageTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int MESSAGES = 10, PLAYER = 7, MIRA = 401, TOBY = 402;

	/** In the game with the first pet and no lines from earlier tests; the stand-in's lines have come. */
	@Before
	public void inGame() throws Exception
	{
		Emulator.reset();
		GameCore.popupState = 0;
		GameData.resetMessages();
		GameData.resetRecent();
		// notices already in a ring are not taken again
		GameData.recentLines = new String[ 7 ][ 10 ];
		GameData.savedMenuIndex = 0;
		Arrays.fill( Settings.values, 0 );
		set( "recentWaiting", new int[ 7 ] );
		set( "scrollTicks", new int[ 7 ] );
		set( "scrollText", null );
		set( "scrollLine", null );
		set( "scrollLineAlt", null );
		set( "settingIndex", (byte)1 );
		set( "dialIndex", (byte)0 );
		Emulator.enterGame();
		Emulator.waitFor( () -> ring( 7 ).length == 2 );
	}

	static void set(String name, Object value) throws Exception
	{
		Field f = GameData.class.getDeclaredField( name );
		f.setAccessible( true );
		f.set( null, value );
	}

	static Object get(String name) throws Exception
	{
		Field f = GameData.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	/** A tab's records, newest first. */
	static String[] ring(int tab)
	{
		return GameData.readRing( GameData.messages[ tab ], GameData.starts[ tab ], GameData.sizes[ tab ], GameData.wrapped[ tab ] );
	}

	/** The fields of the shown tab's line i. */
	static String[] line(int i)
	{
		return TextUtil.split( GameData.currentLines[ i ], "^", 11 );
	}

	/** The pixels of the box x, y, w, h in the colour. */
	static int count(int x, int y, int w, int h, int color)
	{
		int[] rgb = new int[ w * h ];
		Emulator.display.getDisplayImage().getRGB( rgb, 0, w, x, y, w, h );
		int n = 0;
		for( int p : rgb )
			if( (p & 0xFFFFFF) == color )
				n++;
		return n;
	}

	/** Messages, the last place of the in-game list. */
	static void open() throws Exception
	{
		Field cursor = Game.class.getDeclaredField( "placeCursor" );
		cursor.setAccessible( true );
		cursor.setInt( null, MESSAGES );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.MESSAGES );
	}

	/** The cursor on the shown tab's newest line from the sender. */
	static void lineOf(int sender) throws Exception
	{
		while( Integer.parseInt( line( GameData.cursor )[ 0 ] ) != sender )
			Emulator.keys( DOWN );
	}

	/** Fire on the line under the cursor, then the action of the menu. */
	static void act(int action) throws Exception
	{
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> GameData.mode == 1 );
		int i = 0;
		while( Dialog.actionList[ i ] != action )
			i++;
		Emulator.keys( '1' + i );
	}

	/** The chat text entry shown: its text. */
	static TextField entry() throws Exception
	{
		Emulator.waitFor( () -> Emulator.access().getCurrent() instanceof Form );
		return (TextField)((Form)Emulator.access().getCurrent()).get( 0 );
	}

	@Test
	public void linesOfTheServerAreFiledInTabsThatTurnAndScroll() throws Exception
	{
		open();
		assertEquals( 0, GameData.menuIndex );
		assertEquals( 13, GameData.currentLines.length );
		assertEquals( "Toby found /-1 in the old mine!", line( 0 )[ 3 ] );
		Emulator.keys( RIGHT );
		assertEquals( 4, GameData.currentLines.length );
		for( int i = 0; i < 4; i++ )
			assertEquals( "1", line( i )[ 1 ] );
		// the team tab: no lines, a notice that the player is in none
		Emulator.keys( RIGHT, RIGHT, RIGHT );
		assertEquals( 4, GameData.menuIndex );
		assertNull( GameData.currentLines );
		assertEquals( 1, count( 20, 150, 1, 1, 14469061 ) );
		Emulator.keys( LEFT, LEFT, LEFT, LEFT, LEFT );
		assertEquals( 7, GameData.menuIndex );
		assertEquals( "The arena opens at noon.", line( 1 )[ 3 ] );
		// down past the last row scrolls, past the last line wraps to the top; up stops there
		Emulator.keys( RIGHT );
		for( int i = 0; i < 12; i++ )
			Emulator.keys( DOWN );
		assertEquals( 12, GameData.cursor );
		assertTrue( (Byte)get( "firstVisible" ) > 0 );
		Emulator.keys( DOWN, UP );
		assertEquals( 0, GameData.cursor );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
		// function 3 of the quick bar opens the second tab
		LoadoutScreen.loadout[ 0 ][ 0 ] = 0x20000000 | 3;
		Game.barRow = 0;
		Emulator.keys( '1' );
		assertEquals( Game.MESSAGES, GameCanvas.screen );
		assertEquals( 1, GameData.menuIndex );
	}

	@Test
	public void spokenAndWhisperedLinesComeBack() throws Exception
	{
		open();
		Emulator.keys( RIGHT );
		act( 84 );
		Emulator.type( "hello there" );
		Emulator.waitFor( () -> "hello there".equals( line( 0 )[ 3 ] ) );
		assertEquals( "tester", line( 0 )[ 2 ] );
		assertEquals( "" + PLAYER, line( 0 )[ 0 ] );
		// an empty line is sent and echoed, but not filed
		int filed = ring( 1 ).length;
		act( 84 );
		Emulator.type( "" );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "tester says on 1: \n" ) );
		Thread.sleep( 500 );
		assertEquals( filed, ring( 1 ).length );
		// a whisper to Mira comes back on the private tab; the list is on the tab it left
		lineOf( MIRA );
		act( 86 );
		Emulator.type( "see you" );
		Emulator.waitFor( () -> ring( 6 ).length == 2 );
		assertEquals( "see you", TextUtil.split( ring( 6 )[ 0 ], "^", 11 )[ 3 ] );
		assertTrue( Emulator.serverLog().contains( "tester says on 6 to " + MIRA + ": see you" ) );
		assertEquals( 1, GameData.menuIndex );
	}

	@Test
	public void profileFriendAndItemOfAnotherPlayersLine() throws Exception
	{
		open();
		Emulator.keys( RIGHT );
		lineOf( MIRA );
		act( 85 );
		Emulator.waitFor( () -> GameCanvas.screen == 47 && GameCore.screenMode == 1 );
		assertEquals( MIRA, GameCore.viewedActor.actorId );
		assertSame( GameCore.viewedActor, Dialog.shownActor );
		assertFalse( GameCore.viewedActor.fullInfo );
		assertEquals( "Knight Helm", GameCore.viewedActor.equipped[ 0 ].name );
		assertSame( GameCore.viewedActor.equipped[ 0 ], Dialog.selectedGoods );
		Emulator.keys( RIGHT_SOFT );
		open();
		Emulator.keys( RIGHT, RIGHT );
		lineOf( TOBY );
		act( 87 );
		Emulator.waitFor( () -> GameCanvas.messageText != null );
		assertTrue( GameCanvas.messageText.matches( "Toby is (now|already) your friend." ) );
		Emulator.keys( FIRE );
		act( 83 );
		Emulator.waitFor( () -> GameData.mode == 3 );
		assertEquals( "Ember Blade", Dialog.selectedGoods.name );
		assertEquals( "A blade that glows like coals.", Dialog.selectedGoods.description );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 0, GameData.mode );
	}

	@Test
	public void settingsAreSavedSentAndKeptInTheRecord() throws Exception
	{
		open();
		Emulator.keys( RIGHT );
		act( 82 );
		assertEquals( 4, GameData.mode );
		Emulator.keys( DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, LEFT_SOFT );
		assertEquals( GameCanvas.text( 0, 164 ), GameCanvas.messageText );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "message settings of tester: [0, 0, 0, 0, 0, 1, 1, 0]" ) );
		// back on the first tab, with its lines
		assertEquals( 0, GameData.menuIndex );
		assertArrayEquals( ring( 0 ), GameData.currentLines );
		Arrays.fill( Settings.values, 0 );
		Store.load( 4 );
		assertArrayEquals( new int[] { 0, 0, 0, 0, 0, 1, 1, 0 }, Settings.values );
		Arrays.fill( Settings.values, 0 );
		Store.save( true, 4 );
	}

	@Test
	public void anEmoteAndAnItemArePickedIntoALine() throws Exception
	{
		open();
		Emulator.keys( RIGHT );
		act( 84 );
		entry().setString( "look" );
		Emulator.command( Keypad.EMOTE );
		assertEquals( 50, GameCanvas.screen );
		Emulator.keys( RIGHT, DOWN );
		assertEquals( 4, (byte)(Byte)get( "dialIndex" ) );
		// a digit picks its cell and confirms it
		Emulator.keys( '7' );
		assertEquals( "look/06", entry().getString() );
		Emulator.command( Keypad.ITEM );
		assertEquals( 51, GameCanvas.screen );
		// the grid holds the bag; the info popup shows the item under the cursor
		do
			Emulator.keys( RIGHT );
		while( Dialog.selectedGoods == null );
		ItemSlot picked = Dialog.selectedGoods;
		assertSame( GameCore.bag.getSlot( Game.itemGrid.cursor ), picked );
		Emulator.keys( FIRE );
		assertEquals( "look/06/-1", entry().getString() );
		Emulator.command( Keypad.OK );
		Emulator.waitFor( () -> "look/06/-1".equals( line( 0 )[ 3 ] ) );
		assertEquals( picked.name, line( 0 )[ 8 ] );
		assertEquals( "" + picked.id, line( 0 )[ 9 ] );
	}

	@Test
	public void tickersShowTheLinesNoticesAndTheMarqueesItemLink() throws Exception
	{
		// at the foot the private line, then the others; the notices on the line above
		Emulator.waitFor( () -> count( 0, 252, 240, 36, 15162562 ) + count( 0, 252, 240, 36, 13683249 ) > 20 );
		Emulator.waitFor( () -> count( 0, 216, 240, 54, 16179625 ) > 20 );
		// the marquee shows the Star Shard's name in its quality's colour, not "/-1"
		Emulator.waitFor( () -> count( 0, 0, 240, 18, 0xFFFF00 ) > 20 );
		assertEquals( "4005", ((String[])get( "scrollText" ))[ 9 ] );
		// leaving the messages while a line runs at the foot: the next line still runs there
		Emulator.waitFor( () -> get( "scrollLine" ) != null );
		open();
		Emulator.keys( RIGHT_SOFT );
		Thread.sleep( 500 );
		GameCore.net.say( 1, 0, "once more", -1, -1 );
		Emulator.waitFor( () -> String.valueOf( get( "scrollLine" ) ).indexOf( "once more" ) > 0 );
	}

	@Test
	public void ownLinesAreRefusedWhisperAndFriendsLinesWithoutItemsTheirInfo() throws Exception
	{
		open();
		Emulator.keys( RIGHT );
		act( 84 );
		Emulator.type( "me" );
		Emulator.waitFor( () -> "me".equals( line( 0 )[ 3 ] ) );
		act( 86 );
		assertEquals( GameCanvas.text( 0, 168 ), GameCanvas.messageText );
		Emulator.keys( FIRE );
		act( 87 );
		assertEquals( GameCanvas.text( 0, 175 ), GameCanvas.messageText );
		Emulator.keys( FIRE );
		act( 83 );
		assertEquals( GameCanvas.text( 0, 171 ), GameCanvas.messageText );
		Emulator.keys( FIRE );
		// speaking on World takes level 10
		GameCore.player.level = 9;
		Emulator.keys( RIGHT );
		act( 84 );
		GameCore.player.level = 10;
		assertEquals( GameCanvas.text( 0, 170 ), GameCanvas.messageText );
		Emulator.keys( FIRE, LEFT );
		// the profile of an own line is the player's character sheet
		act( 85 );
		Emulator.waitFor( () -> GameCanvas.screen == 47 && GameCore.screenMode == 1 );
		assertNull( GameCore.viewedActor );
		assertSame( GameCore.player, Dialog.shownActor );
	}
}
