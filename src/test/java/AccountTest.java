import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs B2, B4, B5: saved credentials, registering and the account help actions. */
public class AccountTest
{
	static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@Before
	public void startScreen() throws Exception
	{
		// Starts the emulator only once per JVM, then returns to the start screen with credentials
		// cleared and saving off, so every test begins the same way.
		Emulator.reset();
	}

	/** Opens account help on the start screen and submits choice with the two fields. */
	private void help(int choice, String who, String pass) throws Exception
	{
		// This key path leads from the start screen to the account help form, so it depends on the
		// order of the start menu.
		Emulator.keys( FIRE, UP, UP, UP, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE );
		Emulator.waitFor( () -> Emulator.access().getCurrent() instanceof javax.microedition.lcdui.Form );
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form)Emulator.access().getCurrent();
		((javax.microedition.lcdui.ChoiceGroup)form.get( 0 )).setSelectedIndex( choice, true );
		javax.microedition.lcdui.Item[] fields = { form.get( 1 ), form.get( 2 ) };
		((javax.microedition.lcdui.TextField)fields[ 0 ]).setString( who );
		((javax.microedition.lcdui.TextField)fields[ 1 ]).setString( pass );
		Emulator.command( Keypad.OK );
	}

	@Test
	public void tickedLoginIsSavedAndFilledInNextTime() throws Exception
	{
		Emulator.keys( FIRE, DOWN, DOWN, FIRE );
		// FIRE, DOWN, DOWN, FIRE ticks the save box.
		assertTrue( LoginScreen.saveCredentials );
		Emulator.keys( UP, UP, FIRE );
		Emulator.type( "tester" );
		Emulator.keys( DOWN, FIRE );
		Emulator.type( "secret" );
		Emulator.keys( DOWN, DOWN, FIRE );
		Emulator.waitForServerList();
		// reset clears the fields in memory, so only Store.load can refill them from record 1.
		Emulator.reset();
		Store.load( 1 );
		assertEquals( "tester", LoginScreen.userName );
		assertEquals( "secret", LoginScreen.password );
		// the cursor starts on the log-in button
		Emulator.keys( FIRE, FIRE );
		Emulator.waitForServerList();
	}

	@Test
	public void untickedLoginKeepsNothing() throws Exception
	{
		Emulator.login( "tester", "secret" );
		Emulator.waitForServerList();
		RecordStore rs = RecordStore.openRecordStore( "game", false );
		// Unticked, Store.save(false, 1) writes a zero-byte record, so its size is 0 rather than
		// the record missing.
		assertEquals( 0, rs.getRecordSize( 1 ) );
		rs.closeRecordStore();
	}

	@Test
	public void registerVerifyAndLogInWithNewAccount() throws Exception
	{
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, DOWN, FIRE );
		// The register form takes name, password, password again and e-mail; the verify form that
		// follows takes name, the code from the log and password.
		Emulator.type( "newbie", "pw1", "pw1", "" );
		Emulator.type( "newbie", Emulator.code( "newbie" ), "pw1" );
		// no e-mail given: the server asks for it (submitField)
		Emulator.type( "newbie@localhost" );
		Emulator.waitFor( () -> LoginScreen.menuState == 8 );
		Emulator.keys( FIRE );
		Emulator.reset();
		Emulator.login( "newbie", "pw1" );
		Emulator.waitForServerList();
	}

	@Test
	public void registerWithTakenNameFails() throws Exception
	{
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, DOWN, FIRE );
		Emulator.type( "tester", "x", "x", "t@localhost" );
		// A taken name ends in state 9 rather than the 8 a completed registration reaches.
		Emulator.waitFor( () -> LoginScreen.menuState == 9 );
	}

	@Test
	public void recoverySetsNewPassword() throws Exception
	{
		help( 0, "guard@localhost", "" );
		Emulator.type( "guard", Emulator.code( "guard" ), "secret" );
		Emulator.waitFor( () -> LoginScreen.menuState == 6 );
		assertEquals( " New password set.", LoginScreen.prefix );
	}

	@Test
	public void findNameAndStatusShowReplies() throws Exception
	{
		help( 1, "tester@localhost", "secret" );
		Emulator.waitFor( () -> LoginScreen.menuState == 6 );
		assertEquals( "tester", LoginScreen.suffix );
		Emulator.reset();
		help( 2, "", "" );
		Emulator.waitFor( () -> LoginScreen.menuState == 6 && LoginScreen.prefix.startsWith( " Servers" ) );
	}

	@Test
	public void sendCodeAgainOpensVerifyForm() throws Exception
	{
		Emulator.keys( FIRE, DOWN, DOWN, DOWN, DOWN, FIRE );
		Emulator.type( "later", "pw", "pw", "l@localhost" );
		Emulator.command( Keypad.BACK );
		Emulator.reset();
		help( 3, "later", "" );
		Emulator.waitFor( () -> Emulator.access().getCurrent() instanceof javax.microedition.lcdui.Form );
		assertTrue( Emulator.serverLog().contains( "register again later sent" ) );
		Emulator.type( "later", Emulator.code( "later" ), "pw" );
		Emulator.waitFor( () -> LoginScreen.menuState == 8 );
	}

	@Test
	public void resumeSessionAndAccessCodeLogin() throws Exception
	{
		Emulator.login( "tester", "secret" );
		Emulator.waitForServerList();
		Emulator.keys( RIGHT_SOFT );
		help( 4, "", "" );
		Emulator.waitForServerList();
		Emulator.reset();
		Emulator.login( "guard", "secret" );
		// This log-in also asks for the account's access code, taken from the log.
		Emulator.type( Emulator.code( "guard" ) );
		Emulator.waitForServerList();
	}
}
