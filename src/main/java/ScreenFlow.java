/** Moves between the game's screen groups: enter(n) shows the pet slot screen in state n. */
public final class ScreenFlow
{
	public static void enter(int petState)
	{
		Game.setState( 13 );
		PetBattleScreen.setState( petState );
	}
}
