/** Values the pet editor keeps while it is open; [1] is the edited pet's id. */
public final class EditorState
{
	public static int[] scratch = new int[ 4 ];
}
