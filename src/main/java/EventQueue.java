import java.util.Vector;

/** Scene events waiting to be played. */
public final class EventQueue
{
	public static Vector events = new Vector();
}
