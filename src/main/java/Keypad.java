import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The keypad text entry: a form over the canvas with the fields of one kind. OK writes what was
 * typed where the kind's caller reads it and returns to the canvas; Back returns unchanged.
 * Kinds: 0 user name, 1 password.
 */
public class Keypad implements CommandListener
{
	public static String[] entries = new String[ 4 ];
	static final Command OK = new Command( "OK", Command.OK, 1 );
	static final Command BACK = new Command( "Back", Command.BACK, 2 );
	private static final Keypad listener = new Keypad();
	private static byte kind;
	private static TextField[] fields;

	public static void open(byte newKind)
	{
		kind = newKind;
		switch( kind )
		{
		case 0:
			show( new TextField[] { field( 5, LoginScreen.userName, TextField.ANY ) } );
			break;
		case 1:
			show( new TextField[] { field( 10, LoginScreen.password, TextField.PASSWORD ) } );
			break;
		}
	}

	private static TextField field(int labelId, String value, int constraints)
	{
		return new TextField( GameCanvas.text( 0, labelId ), value, 16, constraints );
	}

	private static void show(TextField[] newFields)
	{
		fields = newFields;
		Form form = new Form( GameCanvas.text( 0, 150 ) );
		for( int i = 0; i < fields.length; i++ )
			form.append( fields[ i ] );
		form.addCommand( OK );
		form.addCommand( BACK );
		form.setCommandListener( listener );
		Display.getDisplay( CMidlet.s_midlet ).setCurrent( form );
	}

	public void commandAction(Command c, Displayable d)
	{
		Display.getDisplay( CMidlet.s_midlet ).setCurrent( CMidlet.s_game );
		Game.repaintState = 3;
		GameCanvas.redrawState = 3;
		if( c != OK )
			return;
		for( int i = 0; i < fields.length; i++ )
		{
			String s = fields[ i ].getString();
			entries[ i ] = s.length() == 0 ? null : s;
		}
		switch( kind )
		{
		case 0:
			LoginScreen.userName = entries[ 0 ];
			break;
		case 1:
			LoginScreen.password = entries[ 0 ];
			break;
		}
	}
}
