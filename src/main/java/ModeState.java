/** The play mode the quick bar cycles through (0 to 2). */
public final class ModeState
{
	public static int index;
}
