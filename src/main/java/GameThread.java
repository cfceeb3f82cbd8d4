/**
 * Instances are only created through launch; the static members track the one running instance.
 */
public final class GameThread extends Thread
{
	private volatile boolean running = false;
	private static volatile GameThread instance = null;
	private static volatile boolean active = false;
	private volatile long timestamp = 0;

	// Threads should only be used via the static methods.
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
		GameThread thread = instance;
		try
		{
			if( thread != null )
			{
				// Clearing this ends the run loop after its current tick and sleep, and active
				// stays true until then.
				thread.running = false;
				// wait for the logic loop to finish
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
					thread.join();
				}
				catch( Exception e )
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
		// System time is returned only while no thread instance exists; with one, the time its
		// current tick began.
		GameThread thread = instance;
		if( thread == null )
		{
			return System.currentTimeMillis();
		}

		return thread.timestamp;
	}

	// ************************
	// end static implementation
	// ************************

	// Implementation of the logic Thread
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
				timestamp = System.currentTimeMillis();

				try
				{
					Game.tick( 1 );
				}
				catch( Exception e2 )
				{
					e2.printStackTrace();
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
		if( CMidlet.s_game != null )
			CMidlet.s_game.onLogicStopped();
	}
}
