import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Jobs F1-F4: the friends list from the in-game screen, its action menu, a friend request, a friend's info. */
public class FriendTest
{
	static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	/** In the game with the first pet, Friends chosen: the list opens and a player asks to be added. */
	@Before
	public void friends() throws Exception
	{
		Emulator.reset();
		FriendList.setState( 0 );
		Emulator.enterGame();
		Emulator.keys( DOWN, FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.FRIENDS && state() == 3 );
	}

	static int state() throws Exception
	{
		java.lang.reflect.Field f = FriendList.class.getDeclaredField( "state" );
		f.setAccessible( true );
		return f.getInt( null );
	}

	static FriendList entry(int i)
	{
		return (FriendList)FriendList.entries.elementAt( i );
	}

	static int pixel(int x, int y)
	{
		int[] rgb = new int[ 1 ];
		Emulator.display.getDisplayImage().getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}

	/** Cancels the request and leaves the action menu: the list. */
	static void toList() throws Exception
	{
		Emulator.keys( RIGHT_SOFT, RIGHT_SOFT );
		assertEquals( 1, state() );
	}

	@Test
	public void listFromTheInGameScreenWithTheOwnRowOnTopAndBack() throws Exception
	{
		toList();
		assertTrue( FriendList.entries.size() > 7 );
		assertSame( Game.localPlayer, entry( 0 ) );
		assertEquals( "tester", Game.localPlayer.name );
		// the top row's name (centred on x 158) is drawn in the player's text colour
		int drawn = 0;
		for( int x = 130; x < 186; x++ )
			for( int y = 66; y < 82; y++ )
				if( pixel( x, y ) == Game.localPlayer.textColor )
					drawn++;
		assertTrue( drawn > 20 );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( Game.IN_GAME, GameCanvas.screen );
	}

	@Test
	public void chatAndChallengeAreAnsweredAndTheOwnRowHasChatAndBack() throws Exception
	{
		toList();
		int ann = 0;
		while( !entry( ann ).name.equals( "Ann" ) )
			ann++;
		for( int i = FriendList.selected; i < ann; i++ )
			Emulator.keys( DOWN );
		Emulator.keys( FIRE, FIRE );
		Emulator.waitFor( () -> "Ann: Hello, tester!".equals( GameCanvas.messageText ) );
		Emulator.keys( FIRE, DOWN, FIRE );
		Emulator.waitFor( () -> "Ann takes up your challenge.".equals( GameCanvas.messageText ) );
		Emulator.keys( FIRE, RIGHT_SOFT );
		for( int i = ann; i > 0; i-- )
			Emulator.keys( UP );
		// two options: down twice comes back to chat
		Emulator.keys( FIRE, DOWN, DOWN, FIRE );
		Emulator.waitFor( () -> "You cannot chat with yourself.".equals( GameCanvas.messageText ) );
	}

	@Test
	public void requestCancelledLeadsToTheActionMenuAndConfirmedIsSent() throws Exception
	{
		FriendList asking = entry( FriendList.selected );
		assertTrue( Emulator.serverLog().contains( asking.name + " asks to be added" ) );
		// the box's left edge at (30, 190), over the list's plain panel there
		assertEquals( 14469061, pixel( 30, 190 ) );
		Emulator.keys( DOWN, FIRE );
		assertEquals( 2, state() );
		assertEquals( 0x3C1E22, pixel( 30, 190 ) );
		Emulator.keys( RIGHT_SOFT, RIGHT_SOFT, FIRE );
		Emulator.waitFor( () -> state() == 3 );
		assertEquals( asking.userId, entry( FriendList.selected ).userId );
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "tester confirms " + asking.name + " as a friend" ) );
	}

	@Test
	public void confirmedFriendsInfoShowsAndFiveCloses() throws Exception
	{
		int asking = entry( FriendList.selected ).userId;
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> state() == 4 );
		assertEquals( asking, entry( FriendList.selected ).userId );
		assertEquals( "Pup, level 1;Hi! Can we be friends?", FriendList.infoText );
		Emulator.keys( '5' );
		assertEquals( 1, state() );
	}

	@Test
	public void wrapPutsTheLastEntryOnTheBottomRowAndMovingPastTheSeventhRowScrolls() throws Exception
	{
		toList();
		int n = FriendList.entries.size();
		Emulator.keys( UP );
		assertEquals( 0, FriendList.selected );
		Emulator.keys( UP );
		assertEquals( n - 1, FriendList.selected );
		assertEquals( n - 7, FriendList.topIndex );
		Emulator.keys( DOWN );
		assertEquals( 0, FriendList.selected );
		assertEquals( 0, FriendList.topIndex );
		Emulator.keys( DOWN, DOWN, DOWN, DOWN, DOWN, DOWN );
		assertEquals( 6, FriendList.selected );
		assertEquals( 1, FriendList.topIndex );
		// exactly seven entries all fit: wrapping up keeps the first shown
		Vector seven = new Vector();
		for( int i = 0; i < 7; i++ )
			seven.addElement( entry( i ) );
		FriendList.entries = seven;
		FriendList.selected = FriendList.topIndex = 0;
		Emulator.keys( UP );
		assertEquals( 6, FriendList.selected );
		assertEquals( 0, FriendList.topIndex );
	}
}
