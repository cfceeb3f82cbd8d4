/** Positions of the login screen's four buttons (log in, register, help, connection mode). */
public final class ButtonLayout
{
	public static int[] x = { 40, 40, 40, 40 };
	public static int[] y = { 162, 188, 214, 240 };
}
