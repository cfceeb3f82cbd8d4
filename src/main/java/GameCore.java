/**
 * The game core under the name the item, message and stats code use; its state is the one
 * of Game and GameCanvas.
 */
public final class GameCore
{
	/** The client's name and version, as reported in the stats. */
	public static String clientTag = "client-1.0";
	/** Seconds the logic has run, as reported in the stats. */
	public static int clock;
	public static Actor player;
	public static ConnectionManager network = new ConnectionManager();
}
