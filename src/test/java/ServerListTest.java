import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs C1, C6, H1: the server list, failed game-server connections and the stats report. */
public class ServerListTest
{
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

	@Before
	public void serverList() throws Exception
	{
		Emulator.reset();
		Emulator.login( "tester", "secret" );
		Emulator.waitForServerList();
		assertEquals( 0, PetBattleScreen.listIndex );
	}

	@Test
	public void cursorSkipsSeparatorAndClosedServerShows309() throws Exception
	{
		// Entry 1 is the separator, so one press lands on 2.
		Emulator.keys( DOWN );
		assertEquals( 2, PetBattleScreen.listIndex );
		// Index 3 is Gone, which is sent with status 0; choosing it shows message 309 and opens no
		// connection.
		Emulator.keys( DOWN, FIRE );
		assertEquals( GameCanvas.message( 309 ), GameCanvas.messageText );
		assertNull( GameCanvas.connection );
		Emulator.keys( FIRE );
		assertNull( GameCanvas.messageText );
		// Two presses go from 3 to 2 to 0, skipping the separator again.
		Emulator.keys( UP, UP );
		assertEquals( 0, PetBattleScreen.listIndex );
	}

	@Test
	public void choosingServerConnectsAndReportsStats() throws Exception
	{
		// as at the program's start, no player yet: the player's fields are left out
		GameCore.player = null;
		// Only log lines written after this point are searched, so reports from earlier tests
		// cannot match.
		int start = Emulator.serverLog().length();
		Emulator.keys( FIRE );
		Emulator.waitFor( () -> Emulator.serverLog().indexOf( "stats report from tester: ", start ) >= 0 );
		assertEquals( "socket://localhost:" + Emulator.port, GameCanvas.serverUrl );
		String log = Emulator.serverLog();
		String report = log.substring( log.indexOf( "stats report from tester: ", start ) );
		assertTrue( report, report.contains( ",Dawn," ) && report.contains( ",tester," ) );
		assertTrue( SystemStats.rxBytes > 0 && SystemStats.txBytes > 0 );
	}

	@Test
	public void busyServerSendsOnToExtraServer() throws Exception
	{
		// Dusk (group 2) answers the enter with group 9, so the client goes on to Arena.
		Emulator.keys( DOWN, FIRE );
		Emulator.waitFor( () -> PetBattleScreen.currentServer.name.equals( "Arena" ) );
		Emulator.waitFor( () -> Emulator.serverLog().contains( "enter tester in group 9 ok" ) );
	}

	@Test
	public void closedPortShowsFailureAndReturnsToList() throws Exception
	{
		// Index 5 is Lost, on port 1, where nothing listens.
		Emulator.keys( DOWN, DOWN, DOWN, DOWN, FIRE );
		assertEquals( "Lost", PetBattleScreen.currentServer.name );
		Emulator.waitFor( () -> Emulator.petState() == 15 );
		Emulator.keys( LEFT_SOFT );
		assertEquals( 13, Emulator.petState() );
		Emulator.waitFor( () -> GameCanvas.connection == null && GameCanvas.servers.size() == 6 );
	}

	@Test
	public void refusedLoginShowsFailureState() throws Exception
	{
		// Index 4 is Full, whose group 5 the server refuses.
		Emulator.keys( DOWN, DOWN, DOWN, FIRE );
		Emulator.waitFor( () -> Emulator.petState() == 16 );
		Emulator.keys( LEFT_SOFT );
		assertEquals( 13, Emulator.petState() );
	}
}
