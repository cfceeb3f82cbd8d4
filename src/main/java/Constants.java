/** GameConstants under the name the messages code uses. */
public interface Constants extends GameConstants
{
}
