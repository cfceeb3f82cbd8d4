/**
 * Instances are only created through launch; the static members track the one running instance.
 */
public final class GameThread extends Thread
{
	private boolean running = false;
	private static GameThread instance = null;
	private static boolean active = false;
	private long timestamp = 0;

	// / Threads should only be used via the static methods.
	public static synchronized void launch()
	{
		if( !isRunning() )
		{
			instance = new GameThread();
			instance.start();
		}
	}

	public static void shutdown()
	{
		try
		{
			if( instance != null )
			{
				// Clearing this ends the run loop after its current tick and sleep, and active
				// stays true until then.
				instance.running = false;
				// / wait for the logic loop to finish
				while( active )
					try
					{
						Thread.sleep( 10 );
					}
					catch( Exception e )
					{
					}

				// Logic is stopped and resources released only after the loop has exited, so no
				// tick runs against released state.
				Game.logicRepaintState = 3;
				Game.stopLogic();
				Game.releaseResources();
				active = false;
	
				try
				{
					instance.join();
				}
				catch( Exception pE )
				{
				}
			}
		}
		catch( Exception e )
		{
			instance = null;
		}
		instance = null;
	}

	public static boolean isRunning()
	{
		if( instance == null )
		{
			return false;
		}

		return active;
	}

	public static long getTimeMillis()
	{
		// System time is returned only while no thread instance exists; with one, the result is 0.
		if( instance == null )
		{
			return System.currentTimeMillis();
		}

		return 0;
	}

	// ************************
	// end static implementation
	// ************************

	// / Implementation of the logic Thread
	public final void run()
	{
		running = true;
		active = true;

		while( running )
		{
			try
			{
				if ( CMidlet.s_game == null )
					break;
					
				try
				{
					Game.tick( 1 );
				}
				catch( Exception e2 )
				{
				}
				Game.update();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			try
			{
				Thread.sleep( 100);
			}
			catch( Exception e )
			{
			}
		}
		
		// Clearing these before notifying the canvas makes isRunning false and ends the wait in
		// shutdown.
		instance = null;
		active = false;

		Game.repaintState = 3;
		((GameCanvas)CMidlet.s_game).onLogicStopped();
	}
}
