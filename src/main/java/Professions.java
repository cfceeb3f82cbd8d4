/** Text ids of the profession names; profession 3 fits everyone. */
public final class Professions
{
	public static int[] nameIds = { 140, 141, 142, 1404 };
}
