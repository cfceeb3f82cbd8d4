/**
 * Connection settings: whether the user chose the connection mode, and the mode; GameCore.network
 * holds the connection now in use.
 */
public final class ConnectionManager
{
	public static boolean userChosen;
	public static int mode;
	public Connection connection;

	public static void setMode(boolean chosen, int newMode)
	{
		userChosen = chosen;
		mode = newMode;
	}
}
