import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it makes the one canvas, loads the texts, the sounds, the
 * server addresses and the saved records, and runs the logic thread while the program is active.
 */
public class CMidlet extends MIDlet
{
	public static MIDlet s_midlet;
	public static GameCanvas s_game;

	protected void startApp()
	{
		if( s_game == null )
		{
			s_midlet = this;
			GameCanvas.loadTexts();
			s_game = new Game();
			Display.getDisplay( this ).setCurrent( s_game );
			SoundPlayer.loadSoundData();
			LoginScreen.loadServerConfig();
			Store.load( 1 );
			Store.load( 4 );
		}
		GameThread.launch();
	}

	protected void pauseApp()
	{
		GameThread.shutdown();
		SoundPlayer.stopPlayer();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameThread.shutdown();
		SoundPlayer.stopPlayer();
	}

	/** Ends the program from the start screen's exit. */
	static void exit()
	{
		CMidlet midlet = (CMidlet)s_midlet;
		new Thread()
		{
			public void run()
			{
				midlet.destroyApp( true );
				midlet.notifyDestroyed();
			}
		}.start();
	}
}
