/** A game server of the login server's list. */
public final class ServerInfo
{
	public String name;
	public String host;
	public String altHost;
	public int port;
	public int altPort;
	public int group;
	/** 0 closed, 1 busy, 2 open, 3 new (labels 278 to 281). */
	public byte status;

	public boolean isUnavailable()
	{
		return status == 0;
	}
}
