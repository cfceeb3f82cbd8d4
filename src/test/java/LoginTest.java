/*
 * Drives the game through the emulator from its start screen and checks the static fields of its
 * classes. Each test starts from Emulator.reset, then sends key codes or typed text. Where the
 * answer comes from the game loop or the network, the test polls with Emulator.waitFor before it
 * asserts. What the server received is read back through Emulator.serverLog.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs A1, B1, B3, B6, B7: the start screen, the login screen and logging in. */
public class LoginTest
{
	/**
	 * Negative key codes as the emulated device sends them, passed straight to Emulator.keys.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Before
	public void startScreen() throws Exception
	{
		// The game keeps its state in static fields, so every test needs this reset to begin on
		// the same screen with no connection.
		Emulator.reset();
	}

	@Test
	public void startShowsStartScreenWithTextsAndSounds() throws Exception
	{
		assertEquals( 5, GameCanvas.screen );
		assertEquals( 240, CMidlet.s_game.getWidth() );
		assertEquals( 320, CMidlet.s_game.getHeight() );
		assertEquals( "Log in", GameCanvas.text( 0, 11 ) );
		assertTrue( GameThread.isRunning() );
		// the time of the loop's current tick
		assertTrue( System.currentTimeMillis() - GameThread.getTimeMillis() < 1000 );
		// soundData is private, so reflection reads it; every loaded sound must hold at least one
		// byte.
		java.lang.reflect.Field sounds = SoundPlayer.class.getDeclaredField( "soundData" );
		sounds.setAccessible( true );
		for( byte[] sound : (byte[][])sounds.get( null ) )
			assertTrue( sound.length > 0 );
	}

	@Test
	public void pauseStopsTheLoopAndStartResumesIt() throws Exception
	{
		// Calls the MIDlet's lifecycle directly; pausing must stop the loop and drop the
		// connection.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse( GameThread.isRunning() );
		assertNull( GameCanvas.connection );
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		// startApp brings the loop back asynchronously, so keys are sent only once it runs again.
		Emulator.waitFor( () -> GameThread.isRunning() );
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 5, GameCanvas.screen );
	}

	@Test
	public void goodLoginShowsServerList() throws Exception
	{
		Emulator.login( "tester", "secret" );
		// The list arrives from the server, so the test waits for it; the second entry is null.
		Emulator.waitForServerList();
		assertNull( GameCanvas.connection );
		assertEquals( "Dawn", ((ServerInfo)GameCanvas.servers.elementAt( 0 )).name );
		assertNull( GameCanvas.servers.elementAt( 1 ) );
		assertTrue( Emulator.serverLog().contains( "login tester ok" ) );
	}

	@Test
	public void wrongPasswordShowsErrorState() throws Exception
	{
		Emulator.login( "tester", "wrong" );
		// The refusal comes back from the server, so the test waits for menu state 7 before
		// checking screen 9; FIRE then returns to state 2.
		Emulator.waitFor( () -> LoginScreen.menuState == 7 );
		assertEquals( 9, GameCanvas.screen );
		Emulator.keys( FIRE );
		assertEquals( 2, LoginScreen.menuState );
	}

	@Test
	public void loginWithoutNameOrPasswordShowsMessage() throws Exception
	{
		// FIRE opens the login screen and three DOWNs reach the log-in entry; with both fields
		// empty text 72 is shown, and with only a name text 73, without connecting.
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, FIRE );
		assertEquals( GameCanvas.text( 0, 72 ), GameCanvas.messageText );
		Emulator.keys( FIRE );
		assertNull( GameCanvas.messageText );
		Emulator.keys( UP, UP, UP, FIRE );
		Emulator.type( "tester" );
		Emulator.keys( DOWN, DOWN, DOWN, FIRE );
		assertEquals( GameCanvas.text( 0, 73 ), GameCanvas.messageText );
		assertNull( GameCanvas.connection );
		Emulator.keys( FIRE );
		assertNull( GameCanvas.messageText );
	}

	@Test
	public void nameWithSpaceIsClearedWithNotice() throws Exception
	{
		Emulator.keys( FIRE, FIRE );
		Emulator.type( "a b" );
		assertEquals( "", LoginScreen.userName );
		assertEquals( GameCanvas.text( 0, 728 ), GameCanvas.noticeText );
	}

	@Test
	public void connectionModeListSwitchesToWapAndBack() throws Exception
	{
		// Six DOWNs reach the connection mode entry, whose list is menu state 5.
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE );
		assertEquals( 5, LoginScreen.menuState );
		Emulator.keys( DOWN, FIRE );
		assertTrue( Game.useWap );
		assertEquals( 1, LoginScreen.modeFlag[ 0 ] );
		assertTrue( PetBattleScreen.useAltRoute );
		// a WAP log-in makes the server list use the servers' alternate endpoints
		Emulator.keys( UP, UP, UP, UP, UP, UP, FIRE );
		Emulator.type( "tester" );
		Emulator.keys( DOWN, FIRE );
		Emulator.type( "secret" );
		Emulator.keys( DOWN, DOWN, FIRE );
		Emulator.waitForServerList();
		assertTrue( GameCanvas.useAltAddress );
		Emulator.reset();
		// After the reset the list is opened again, and FIRE picks the entry under the cursor at
		// once, which turns WAP off and returns to state 2.
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE );
		assertFalse( Game.useWap );
		assertEquals( 2, LoginScreen.menuState );
	}

	@Test
	public void rightSoftKeyReturnsToStartScreen() throws Exception
	{
		Emulator.keys( FIRE, RIGHT_SOFT );
		assertEquals( 5, GameCanvas.screen );
		assertNull( GameCanvas.connection );
	}
}
