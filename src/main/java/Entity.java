import java.util.Vector;

/** Entities taking part in the scene. */
public final class Entity
{
	public static Vector activeEntities = new Vector();
}
