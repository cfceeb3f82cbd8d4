/** Image sheets loaded on demand; loadedCount counts those loaded. Placeholder art: icon sheets. */
public final class ImageBank
{
	public static int loadedCount;
	private static SpriteSheet[] sheets = new SpriteSheet[ 32 ];

	public static SpriteSheet get(int id)
	{
		if( sheets[ id ] == null )
		{
			sheets[ id ] = new SpriteSheet( 16 );
			loadedCount++;
		}
		return sheets[ id ];
	}

	public static SpriteSheet load(int id)
	{
		return get( id );
	}
}
