import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The keypad text entry: a form over the canvas with the fields of one kind. OK writes what was
 * typed where the kind's caller reads it and returns to the canvas; Back returns unchanged.
 * Kinds: 0 user name, 1 password, 2 register, 3 verify, 4 missing e-mail, 6 account help,
 * 7 new password, 8 access code, 10 pet name, 14 a message line (GameData.draft), which Emote and
 * Item extend with the pickers.
 */
public class Keypad implements CommandListener
{
	public static String[] entries = new String[ 4 ];
	static final Command OK = new Command( "OK", Command.OK, 1 );
	static final Command BACK = new Command( "Back", Command.BACK, 2 );
	static final Command EMOTE = new Command( "Emote", Command.SCREEN, 3 );
	static final Command ITEM = new Command( "Item", Command.SCREEN, 4 );
	/** Kind 14's target: the user id whispered to. */
	public static int whisperTarget;
	private static final Keypad listener = new Keypad();
	private static byte kind;
	private static TextField[] fields;
	/** The account help choice: recover, find name, status, send code again, resume session. */
	private static ChoiceGroup help;
	private static final int[] HELP_ACTIONS = { 15, 1, 5, 16, 19 };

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
		case 2:
			show( new TextField[] { field( 5, null, TextField.ANY ), field( 10, null, TextField.PASSWORD ),
			    field( 730, null, TextField.PASSWORD ), field( 731, null, TextField.EMAILADDR ) } );
			break;
		case 3:
		case 7:
			show( new TextField[] { field( 5, entries[ 0 ], TextField.ANY ), field( 732, null, TextField.NUMERIC ),
			    field( 10, null, TextField.PASSWORD ) } );
			break;
		case 4:
			show( new TextField[] { field( 731, null, TextField.EMAILADDR ) } );
			break;
		case 6:
			help = new ChoiceGroup( GameCanvas.text( 0, 7 ), Choice.EXCLUSIVE );
			for( int i = 0; i < HELP_ACTIONS.length; i++ )
				help.append( GameCanvas.text( 0, 734 + i ), null );
			show( new TextField[] { field( 733, null, TextField.ANY ), field( 10, null, TextField.PASSWORD ) } );
			break;
		case 8:
			show( new TextField[] { field( 732, null, TextField.NUMERIC ) } );
			break;
		case 10:
			show( new TextField[] { field( 249, PetBattleScreen.inputName, TextField.ANY ) } );
			break;
		case 14:
			show( new TextField[] { new TextField( GameCanvas.text( 0, GameData.menuIndex == 6 ? 86 : 84 ), GameData.draft,
			    100, TextField.ANY ) } );
			break;
		}
	}

	public static void show(byte newKind)
	{
		open( newKind );
	}

	/** Opens the kind with its target. */
	public static void showWith(byte newKind, int target)
	{
		whisperTarget = target;
		open( newKind );
	}

	/** Feeds a key to the screen as if pressed, on the next tick. */
	public static void press(byte keyCode)
	{
		Game.pendingKey = GameCanvas.maskOf( keyCode, 0 );
	}

	private static TextField field(int labelId, String value, int constraints)
	{
		return new TextField( GameCanvas.text( 0, labelId ), value, 16, constraints );
	}

	private static void show(TextField[] newFields)
	{
		fields = newFields;
		Form form = new Form( GameCanvas.text( 0, 150 ) );
		if( kind == 6 )
			form.append( help );
		for( int i = 0; i < fields.length; i++ )
			form.append( fields[ i ] );
		form.addCommand( OK );
		form.addCommand( BACK );
		if( kind == 14 )
		{
			form.addCommand( EMOTE );
			form.addCommand( ITEM );
		}
		form.setCommandListener( listener );
		Display.getDisplay( CMidlet.s_midlet ).setCurrent( form );
	}

	public void commandAction(Command c, Displayable d)
	{
		Display.getDisplay( CMidlet.s_midlet ).setCurrent( CMidlet.s_game );
		Game.repaintState = 3;
		GameCanvas.redrawState = 3;
		if( kind == 14 && c != OK )
		{
			// the line so far goes to a picker, which opens the entry again; Back drops it
			GameData.draft = fields[ 0 ].getString();
			if( c == EMOTE )
				GameData.openEmotePicker();
			else if( c == ITEM )
				GameData.openItemPicker();
			else
				endLine();
			return;
		}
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
		case 2:
			LoginScreen.connect( 12 );
			break;
		case 3:
			LoginScreen.connect( 13 );
			break;
		case 4:
			LoginScreen.connect( 14 );
			break;
		case 6:
			int action = HELP_ACTIONS[ help.getSelectedIndex() ];
			if( action == 1 )
				LoginScreen.setMenuState( 11 );
			else
				LoginScreen.connect( action );
			break;
		case 7:
			LoginScreen.setMenuState( 1 );
			break;
		case 8:
			LoginScreen.accessCode = entries[ 0 ];
			LoginScreen.setMenuState( 12 );
			break;
		case 10:
			PetBattleScreen.inputName = entries[ 0 ];
			break;
		case 14:
			// on the tab's channel, or to the target on the private tab; with the picked item
			GameCanvas.connection.say( GameData.menuIndex, whisperTarget, fields[ 0 ].getString(), GameData.selectedItemId,
			    GameData.selectedItemSlot );
			endLine();
			break;
		}
	}

	/** After a message line: nothing composed or picked, the messages on their tab again. */
	private static void endLine()
	{
		GameData.draft = "";
		GameData.clearSelection();
		GameData.open();
	}
}
