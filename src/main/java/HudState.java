/** The HUD's mode and the values of its last request; actor is the one the HUD acts for. */
public final class HudState
{
	public static int mode;
	public static int[] values = new int[ 2 ];
	public static Actor actor;

	public static void setMode(int m)
	{
		mode = m;
		values[ 1 ] = m;
	}
}
