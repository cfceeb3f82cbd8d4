/** Name lists of the item screens, from the text table: table 2 equipment cells, 3 pet slots, 4 stats, 5 factions. */
public final class Texts
{
	public static String[] bagSlotNames = list( 2, 24 );
	public static String[] petSlotNames = list( 3, 5 );
	public static String[] statNames = list( 4, 14 );
	public static String[] factionNames = list( 5, 3 );

	private static String[] list(int table, int n)
	{
		String[] s = new String[ n ];
		for( int i = 0; i < n; i++ )
			s[ i ] = GameCanvas.text( table, i );
		return s;
	}
}
