/**
 * The messages' settings, each 0 or 1 (rows 1 to 7 of the settings page): 1 to 4 the channels the
 * server sends (near, world, trade, team), 5 and 6 guild and private lines in the ticker, 7 all
 * notices or only the key ones. Saved in record 4.
 */
public final class Settings
{
	public static int[] values = new int[ 8 ];
}
