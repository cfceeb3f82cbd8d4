/** Image sheets loaded on demand; loadedCount counts those loaded. */
public final class ImageBank
{
	public static int loadedCount;
}
