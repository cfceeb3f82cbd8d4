import java.util.Vector;

/** The actors and effects of the in-game scene. */
public final class Scene
{
	static Vector actors = new Vector();
	static Vector effects = new Vector();

	public static void clearActors()
	{
		actors.removeAllElements();
	}

	public static void clearEffects()
	{
		effects.removeAllElements();
	}
}
