/** The mail screen's (63) state that the item picker sets: the recipient, its amount popup, an item attached. */
public final class MailState
{
	public static String recipient;
	public static int popupMode;
	public static boolean itemAttached;
}
