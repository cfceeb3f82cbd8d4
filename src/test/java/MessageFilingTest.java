import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules G1 and G5 rest on: which tab and which ticker ring a line goes to, and full rings. */
public class MessageFilingTest
{
	static final int ANN = 201;

	@Before
	public void empty() throws Exception
	{
		Emulator.reset();
		GameData.resetMessages();
		GameData.resetRecent();
		Arrays.fill( Settings.values, 0 );
		if( GameCore.player == null )
			GameCore.player = new Actor();
	}

	/** A line's text with the fields the network code packs after it: no item. */
	static String text(String s)
	{
		return s + "^0^0^0^0^^-1^0";
	}

	/** The texts of a tab, newest first. */
	static String[] tab(int n)
	{
		return texts( GameData.readRing( GameData.messages[ n ], GameData.starts[ n ], GameData.sizes[ n ], GameData.wrapped[ n ] ) );
	}

	/** The texts of a ticker ring, newest first. */
	static String[] ticker(int n)
	{
		return texts( GameData.readRing( GameData.recentLines[ n ], GameData.recentStarts[ n ], GameData.recentSizes[ n ],
		    GameData.recentWrapped[ n ] ) );
	}

	static String[] texts(String[] records)
	{
		String[] t = new String[ records.length ];
		for( int i = 0; i < t.length; i++ )
			t[ i ] = TextUtil.split( records[ i ], "^", 11 )[ 3 ];
		return t;
	}

	static void add(int sender, int channel, String s)
	{
		GameData.addMessage( sender, channel, "Ann", text( s ), 0 );
	}

	@Test
	public void eachChannelGoesToItsTabTabZeroAndItsTickerRing()
	{
		add( ANN, 1, "near" );
		add( ANN, 6, "private" );
		add( ANN, 5, "guild" );
		add( 0, 7, "system" );
		add( 0, 11, "found" );
		assertArrayEquals( new String[] { "near" }, tab( 1 ) );
		assertArrayEquals( new String[] { "private" }, tab( 6 ) );
		assertArrayEquals( new String[] { "guild" }, tab( 5 ) );
		assertArrayEquals( new String[] { "found", "system" }, tab( 7 ) );
		assertEquals( "7", TextUtil.split( GameData.messages[ 7 ][ 1 ], "^", 11 )[ 1 ] );
		assertArrayEquals( new String[] { "found", "system", "guild", "private", "near" }, tab( 0 ) );
		assertArrayEquals( new String[] { "near" }, ticker( 0 ) );
		assertArrayEquals( new String[] { "private" }, ticker( 3 ) );
		assertArrayEquals( new String[] { "guild" }, ticker( 4 ) );
		assertArrayEquals( new String[] { "system" }, ticker( 5 ) );
		assertArrayEquals( new String[] { "found" }, ticker( 6 ) );
		// no text, or no fields after it: not kept
		GameData.addMessage( ANN, 1, "Ann", "", 0 );
		GameData.addMessage( ANN, 1, "Ann", "plain", 0 );
		assertEquals( 1, tab( 1 ).length );
		// channel 8 has no tab
		add( ANN, 8, "eight" );
		assertEquals( 5, tab( 0 ).length );
		// with their settings set, private and guild lines stay out of the ticker
		Settings.values[ 5 ] = Settings.values[ 6 ] = 1;
		add( ANN, 6, "private 2" );
		add( ANN, 5, "guild 2" );
		assertEquals( 2, tab( 6 ).length );
		assertEquals( 1, ticker( 3 ).length );
		assertEquals( 1, ticker( 4 ).length );
		// another player's private line is waiting to be read, the player's own is not
		GameData.unreadPrivate = false;
		add( GameCore.player.actorId, 6, "mine" );
		assertFalse( GameData.unreadPrivate );
		add( ANN, 6, "yours" );
		assertTrue( GameData.unreadPrivate );
	}

	@Test
	public void aFullRingHoldsItsNewestLinesAll()
	{
		for( int i = 1; i <= 59; i++ )
			add( ANN, 1, "line " + i );
		for( int n = 0; n < 2; n++ )
		{
			String[] lines = tab( n );
			assertEquals( 30, lines.length );
			assertEquals( "line 59", lines[ 0 ] );
			assertEquals( "line 30", lines[ 29 ] );
		}
		String[] lines = ticker( 0 );
		assertEquals( 10, lines.length );
		assertEquals( "line 50", lines[ 9 ] );
	}
}
