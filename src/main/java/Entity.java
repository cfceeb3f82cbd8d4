import java.util.Vector;

/** Entities taking part in the scene. */
public class Entity
{
	public static Vector activeEntities = new Vector();

	/** The actor of the scene with this id, or null. */
	public static Actor findActor(int id)
	{
		for( int i = 0; i < activeEntities.size(); i++ )
		{
			Object o = activeEntities.elementAt( i );
			if( o instanceof Actor && ((Actor)o).actorId == id )
				return (Actor)o;
		}
		return null;
	}
}
