/** The in-game overlay panel; visible while it is shown. */
public final class Overlay
{
	public static boolean visible;

	public static boolean isActive()
	{
		return visible;
	}
}
