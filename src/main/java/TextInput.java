/** The keypad text entry under the name the pet screen uses. */
public final class TextInput extends Keypad
{
}
