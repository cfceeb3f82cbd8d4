/**
 * Login server lists used when the JAD gives none: comma-separated socket URLs, at most two.
 * DefaultServers is the same class under the name SystemStats reads.
 */
public class ServerDefaults
{
	public static String loginServer = "socket://localhost:7000";
	public static String wapLoginServer = "socket://localhost:7000";
	/** Index in the login server list of the server the connection reached. */
	public static int selectedIndex;
}
