/** Positions of the four fields under the pet slots. */
public final class StatLayout
{
	public static int[] fieldX = { 38, 38, 38, 38 };
	public static int[] fieldY = { 181, 204, 227, 251 };
}
