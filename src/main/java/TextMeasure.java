/** TextLayout under the name the loadout screen uses. */
public final class TextMeasure extends TextLayout
{
	public static int[] height(String s, int width)
	{
		return wrap( s, width );
	}
}
