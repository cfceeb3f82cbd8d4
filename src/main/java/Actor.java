/** A player character in the game world. */
public final class Actor
{
	public int x;
	public int y;
	public int level;
	public int exp;
}
