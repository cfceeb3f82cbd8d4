/**
 * The HUD's mode and the values of its last request; actor is the one the HUD acts for, target the
 * player and targetItem the item of the message line its action menu is about.
 */
public final class HudState
{
	public static int mode;
	public static int[] values = new int[ 2 ];
	public static Actor actor;
	public static Pet target;
	public static ItemSlot targetItem;

	public static void setMode(int m)
	{
		mode = m;
		values[ 1 ] = m;
	}

	/** The action menu of the messages screen (its mode 1) with these actions. */
	public static void showActions(int[] actions)
	{
		Dialog.actionList = actions;
		GameData.mode = 1;
	}

	/** Puts the action menu's cursor on an entry; labels shows Dialog.actionLabels instead of the actions. */
	public static void open(int entry, boolean labels)
	{
		Dialog.actionCursor = entry;
		Dialog.showActionLabels = labels;
	}
}
