/** The local player's counters as the server last sent them, by index. */
public final class PlayerStats
{
	static int[] values = new int[ 8 ];

	public static int get(int index)
	{
		return values[ index ];
	}
}
