/** The name SystemStats uses for ServerDefaults. */
public final class DefaultServers extends ServerDefaults
{
}
