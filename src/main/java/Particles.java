import java.util.Vector;

/** Particle effects running in the scene. */
public final class Particles
{
	static Vector active = new Vector();

	public static void clear()
	{
		active.removeAllElements();
	}
}
