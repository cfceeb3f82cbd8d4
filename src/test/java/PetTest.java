/*
 * Checks the pet slot screen reached after logging in: filling the slots from the server's list,
 * creating a pet with name checks, releasing it, and a refused creation. It also covers entering
 * the game and logging out. Every test starts from the filled slot screen, and Emulator.petState
 * tells which part of that screen is active. Server answers arrive asynchronously, so results from
 * the server are awaited.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs C2, C3, C4, C5, D1: the pet slots, creating, releasing, entering the game, logging out. */
public class PetTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@Before
	public void petSlots() throws Exception
	{
		Emulator.reset();
		Emulator.login( "tester", "secret" );
		Emulator.waitForServerList();
		Emulator.keys( FIRE );
		// Both conditions are needed: the slots are shown only after the pet list has come from
		// the server.
		Emulator.waitFor( () -> PetBattleScreen.showSlots && Emulator.petState() == 0 );
	}

	/** From the slot screen onto the empty slot 1's creation screen, the name field focused. */
	private void createScreen() throws Exception
	{
		// RIGHT moves onto slot 1, the empty one (its id is -1), and FIRE opens state 9.
		Emulator.keys( RIGHT, FIRE );
		assertEquals( 9, Emulator.petState() );
		Emulator.keys( FIRE, DOWN, DOWN );
		assertEquals( 5, Emulator.petState() );
	}

	@Test
	public void petListFillsTheSlots() throws Exception
	{
		assertEquals( "Ember", PetBattleScreen.slots[ 0 ].name );
		assertEquals( 5, PetBattleScreen.slots[ 0 ].level );
		assertEquals( "Brave", PetBattleScreen.slots[ 0 ].title );
		assertEquals( -1, PetBattleScreen.slots[ 1 ].id );
		assertEquals( "Misty", PetBattleScreen.slots[ 2 ].name );
	}

	@Test
	public void badNamesShowTheirMessages() throws Exception
	{
		createScreen();
		// Each bad name gives its own message: none typed (302), thirteen characters (300, and no
		// name is kept), a space (301). The taken name is refused by the server, so that message
		// is awaited and the screen stays in state 5.
		Emulator.keys( LEFT_SOFT );
		assertEquals( GameCanvas.message( 302 ), GameCanvas.messageText );
		Emulator.keys( FIRE, FIRE );
		Emulator.type( "Abcdefghijklm" );
		assertEquals( GameCanvas.message( 300 ), GameCanvas.messageText );
		assertNull( PetBattleScreen.inputName );
		Emulator.keys( FIRE, FIRE );
		Emulator.type( "Ab c" );
		assertEquals( GameCanvas.message( 301 ), GameCanvas.messageText );
		Emulator.keys( FIRE, FIRE );
		Emulator.type( "Misty" );
		Emulator.keys( LEFT_SOFT );
		Emulator.waitFor( () -> "The name Misty is taken.".equals( GameCanvas.messageText ) );
		assertEquals( 5, Emulator.petState() );
	}

	@Test
	public void createAndReleasePet() throws Exception
	{
		createScreen();
		Emulator.keys( FIRE );
		Emulator.type( "Sparky" );
		// the name field (x 72 to 215, y 162 to 184) shows the name and none of its colour codes
		int[] field = new int[ 144 * 23 ];
		Emulator.display.getDisplayImage().getRGB( field, 0, 144, 72, 162, 144, 23 );
		int right = 0;
		for( int i = 0; i < field.length; i++ )
			if( (field[ i ] & 0xFFFFFF) != 0xFFFFFF )
				right = Math.max( right, 72 + i % 144 );
		assertTrue( right > 75 && right <= 75 + TextRenderer.width( "Sparky" ) );
		Emulator.keys( LEFT_SOFT );
		// Submitting the name leads to state 19 with three categories to choose from; the chosen
		// one is stored as category 3.
		Emulator.waitFor( () -> Emulator.petState() == 19 );
		assertEquals( 3, GameCanvas.categoryCount );
		Emulator.keys( RIGHT, FIRE );
		Emulator.waitFor( () -> "Sparky".equals( PetBattleScreen.slots[ 1 ].name ) );
		assertEquals( 0, Emulator.petState() );
		assertEquals( 3, PetBattleScreen.slots[ 1 ].category );
		// FIRE, DOWN, FIRE opens the release question (state 10); UP, FIRE confirms it, and the
		// slot is emptied again to id -1.
		Emulator.keys( FIRE, DOWN, FIRE );
		assertEquals( 10, Emulator.petState() );
		Emulator.keys( UP, FIRE );
		Emulator.waitFor( () -> PetBattleScreen.slots[ 1 ].id == -1 );
	}

	@Test
	public void refusedCreateShowsMessageUntilConfirmed() throws Exception
	{
		// Sends the creation request directly on the connection, skipping the screens, so only the
		// refusal path runs.
		GameCanvas.connection.sendCreatePet( (byte)0, 0, 1, 0, "Taken" );
		Emulator.waitFor( () -> Emulator.petState() == 11 );
		// the message box takes no list keys: back leaves it shown and the player connected
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 11, Emulator.petState() );
		assertNotNull( GameCanvas.connection );
		Emulator.keys( FIRE );
		assertEquals( 0, Emulator.petState() );
		assertEquals( "Ember", PetBattleScreen.slots[ 0 ].name );
	}

	@Test
	public void playEntersGameAndBackReturnsToSlots() throws Exception
	{
		// FIRE twice plays slot 0's pet, which becomes the edited entity.
		Emulator.keys( FIRE, FIRE );
		Emulator.waitFor( () -> GameCanvas.screen == Game.IN_GAME );
		assertSame( PetBattleScreen.slots[ 0 ], GameCanvas.editedEntity );
		assertEquals( 2, GameCanvas.editorParts.size() );
		// Leaving the game returns to screen 13 with the slots shown and the scene stopped.
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 13, GameCanvas.screen );
		assertEquals( 0, Emulator.petState() );
		assertFalse( GameCanvas.sceneActive );
	}

	@Test
	public void rightSoftKeyLogsOut() throws Exception
	{
		Emulator.keys( RIGHT_SOFT );
		assertEquals( 5, GameCanvas.screen );
		assertNull( GameCanvas.connection );
		// The server logs the logout asynchronously, so the test polls for it.
		Emulator.waitFor( () -> Emulator.serverLog().contains( "logout tester" ) );
	}
}
