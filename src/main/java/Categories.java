/** Names of the pet categories, by category id (texts 315 and on). */
public final class Categories
{
	public static String[] names = { GameCanvas.text( 0, 315 ), GameCanvas.text( 0, 316 ), GameCanvas.text( 0, 317 ),
	    GameCanvas.text( 0, 318 ) };
}
