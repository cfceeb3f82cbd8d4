/** Item sounds: the bag reports each id's new total; the client has no sound to play for it. */
public final class Sound
{
	public static void update(int itemId, int total)
	{
	}
}
