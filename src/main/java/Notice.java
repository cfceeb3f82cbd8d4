/** A short notice over the screen for a time. */
public final class Notice
{
	public static void show(int x, int y, int w, int icon, int millis, String text)
	{
		Game.showNotice( text, icon, millis );
	}
}
