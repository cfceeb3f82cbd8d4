import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the game server stand-in (stubs/GameServer.java) and CMidlet in the headless
 * emulator, once per JVM, and sends keys as the emulator does.
 */
final class Emulator
{
	static NoUiDisplayComponent display;
	static File serverLog;
	static int port;

	static synchronized void start() throws Exception
	{
		if( display != null )
			return;
		try( ServerSocket free = new ServerSocket( 0 ) )
		{
			port = free.getLocalPort();
		}
		serverLog = File.createTempFile( "stand-in", ".log" );
		final Process server = new ProcessBuilder( "java", "stubs/GameServer.java", "" + port ).redirectErrorStream( true )
		    .redirectOutput( serverLog ).start();
		Runtime.getRuntime().addShutdownHook( new Thread( server::destroy ) );
		for( int i = 0; !serverLog().contains( "listening" ); i++ )
		{
			if( i > 300 )
				throw new IllegalStateException( "stand-in did not start: " + serverLog() );
			Thread.sleep( 100 );
		}
		File jad = File.createTempFile( "game", ".jad" );
		try( FileWriter w = new FileWriter( jad ) )
		{
			w.write( new String( Files.readAllBytes( new File( "game.jad" ).toPath() ), "UTF-8" ).replace( ":7000", ":" + port ) );
		}
		display = new NoUiDisplayComponent();
		EmulatorContext context = new EmulatorContext()
		{
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay( this );
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return display;
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public InputStream getResourceAsStream(String name)
			{
				return Emulator.class.getResourceAsStream( name );
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		Common common = new Common( context );
		List<String> params = new ArrayList<>();
		for( String p : new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
		    "--propertiesjad", jad.getPath(), "CMidlet" } )
			params.add( p );
		common.initParams( params, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true,
		    false ), J2SEDevice.class );
		common.initMIDlet( true );
		waitFor( () -> CMidlet.s_game != null && GameThread.isRunning() );
	}

	static String serverLog() throws Exception
	{
		return new String( Files.readAllBytes( serverLog.toPath() ), "UTF-8" );
	}

	/** The last code the stand-in printed for the account. */
	static String code(String name) throws Exception
	{
		String log = serverLog();
		int i = log.lastIndexOf( "code for " + name + ": " ) + ("code for " + name + ": ").length();
		return log.substring( i, i + 4 );
	}

	static int petState() throws Exception
	{
		java.lang.reflect.Field f = PetBattleScreen.class.getDeclaredField( "state" );
		f.setAccessible( true );
		return f.getInt( null );
	}

	static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases each key code, giving the logic time for a tick after each. */
	static void keys(int... codes) throws Exception
	{
		for( int code : codes )
		{
			int tick = GameCanvas.tickCount;
			access().keyPressed( code );
			access().keyReleased( code );
			Thread.sleep( 250 );
			// on a busy machine, wait until a tick has taken the key
			for( int i = 0; i < 50 && GameThread.isRunning() && GameCanvas.tickCount < tick + 2; i++ )
				Thread.sleep( 50 );
		}
	}

	/** Fire on the focused item of screen 47, then the entry of its menu that runs actionId. */
	static void menuAction(int actionId) throws Exception
	{
		keys( -5 );
		waitFor( () -> GameCore.popupState == 1 );
		for( int i = 0; i < Dialog.actionList.length; i++ )
			if( Dialog.actionList[ i ] == actionId )
				keys( '1' + i );
	}

	/** Types text into the shown keypad form's fields and confirms with OK. */
	static void type(String... values) throws Exception
	{
		waitFor( () -> access().getCurrent() instanceof javax.microedition.lcdui.Form );
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form)access().getCurrent();
		for( int i = 0; i < values.length; i++ )
			((javax.microedition.lcdui.TextField)form.get( i )).setString( values[ i ] );
		command( Keypad.OK );
	}

	static void command(Command c) throws Exception
	{
		access().commandAction( c, access().getCurrent() );
		waitFor( () -> access().getCurrent() == CMidlet.s_game );
		Thread.sleep( 250 );
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception
	{
		for( int i = 0; !c.holds(); i++ )
		{
			if( i > 100 )
				throw new AssertionError( "condition not met in 10 s" );
			Thread.sleep( 100 );
		}
	}

	/** From the start screen: name and password typed on the keypad, then log in. */
	static void login(String name, String pass) throws Exception
	{
		keys( -5, -5 );
		type( name );
		keys( -2, -5 );
		type( pass );
		keys( -2, -2, -5 );
	}

	/** From the start screen: logged in, the first server chosen, in the game with the first pet. */
	static void enterGame() throws Exception
	{
		login( "tester", "secret" );
		waitForServerList();
		keys( -5 );
		waitFor( () -> PetBattleScreen.showSlots && petState() == 0 );
		keys( -5, -5 );
		waitFor( () -> GameCanvas.screen == Game.IN_GAME );
	}

	static void waitForServerList() throws Exception
	{
		waitFor( () -> GameCanvas.screen == 13 && GameCanvas.connection == null );
	}

	/** Back to the start screen with nothing typed and no connection. */
	static void reset() throws Exception
	{
		start();
		PetBattleScreen.exitToMenu();
		LoginScreen.clearCredentials();
		LoginScreen.saveCredentials = false;
		GameCanvas.closeMenus();
		Thread.sleep( 250 );
	}
}
