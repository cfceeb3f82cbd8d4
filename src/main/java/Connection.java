import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The client's one connection, to the login server or to a game server. Each message is an int
 * length, then an opcode byte and its fields. A reader thread queues what arrives; Game.tick
 * calls process, which hands each message to the screen that reads it.
 */
public final class Connection implements Runnable
{
	// client to server
	static final int LOGIN = 1, LOGIN_CODE = 2, REQUEST_ACCOUNT = 3, SUBMIT_ACCOUNT = 4, REQUEST_STATUS = 5,
	    REGISTER = 6, VERIFY = 7, SUBMIT_FIELD = 8, SUBMIT_RECOVERY = 9, REREGISTER = 10, RECONNECT = 11,
	    STATS_REPORT = 12, ENTER = 20, PET_LIST = 21, NAME_CHECK = 22, CREATE_PET = 23, PET_COMMAND = 24,
	    EDIT = 25, EDITOR_OPEN = 26, EDITOR_READY = 27, LOGOUT = 28;
	// server to client
	static final int SERVERS = 100, RESULT = 101, STATS_ASK = 102, FORM = 103, ENTERED = 110, ENTER_REFUSED = 111,
	    REDIRECT = 112, PETS = 113, CATEGORIES = 114, MESSAGE = 116, PET_ERROR = 117, ENTER_GAME = 118;
	// events of the reader thread
	private static final int CONNECTED = -1, FAILED = -2;

	/** The session key the login server gave, shown to the game server. */
	static String sessionKey = "";

	public SocketConnection socket;
	private DataInputStream in;
	private DataOutputStream out;
	private String[] urls;
	/** The login server list given to init, whose index of the reached server is kept. */
	private String[] loginList;
	private boolean game;
	private volatile boolean closed;
	private final Vector inbox = new Vector();
	private final Vector unsent = new Vector();

	public Connection()
	{
		GameCore.network.connection = this;
	}

	/** Connects to a login server: url first, then the others of list, each tried once. */
	public void init(String url, boolean gameServer, String[] list)
	{
		loginList = list;
		Vector all = new Vector();
		all.addElement( url );
		for( int i = 0; i < list.length; i++ )
			if( !list[ i ].trim().equals( url ) )
				all.addElement( list[ i ].trim() );
		String[] tried = new String[ all.size() ];
		all.copyInto( tried );
		start( tried, gameServer );
	}

	/** Connects to a game server. */
	public void open(String url, boolean gameServer)
	{
		start( new String[] { url }, gameServer );
	}

	private void start(String[] list, boolean gameServer)
	{
		urls = list;
		game = gameServer;
		new Thread( this ).start();
	}

	public void run()
	{
		for( int i = 0; i < urls.length && socket == null && !closed; i++ )
		{
			try
			{
				socket = (SocketConnection)Connector.open( urls[ i ].trim() );
				in = socket.openDataInputStream();
				for( int j = 0; !game && j < loginList.length; j++ )
					if( loginList[ j ].trim().equals( urls[ i ] ) )
						ServerDefaults.selectedIndex = j;
			}
			catch( Exception e )
			{
				socket = null;
			}
		}
		if( socket == null )
		{
			post( new byte[] { FAILED } );
			return;
		}
		try
		{
			synchronized( this )
			{
				out = socket.openDataOutputStream();
				for( int i = 0; i < unsent.size(); i++ )
					write( (byte[])unsent.elementAt( i ) );
				unsent.removeAllElements();
			}
			post( new byte[] { CONNECTED } );
			while( !closed )
			{
				byte[] message = new byte[ in.readInt() ];
				in.readFully( message );
				SystemStats.rxBytes += 4 + message.length;
				post( message );
			}
		}
		catch( Exception e )
		{
			if( !closed )
				post( new byte[] { FAILED } );
		}
	}

	private void post(byte[] message)
	{
		inbox.addElement( message );
	}

	public void close()
	{
		closed = true;
		try
		{
			if( socket != null )
				socket.close();
		}
		catch( IOException e )
		{
		}
	}

	// ---- sending ----

	private void write(byte[] message) throws IOException
	{
		out.writeInt( message.length );
		out.write( message );
		out.flush();
		SystemStats.txBytes += 4 + message.length;
	}

	/** Sends the message now, or once connected. */
	private synchronized void send(ByteArrayOutputStream message)
	{
		try
		{
			if( out == null )
				unsent.addElement( message.toByteArray() );
			else
				write( message.toByteArray() );
		}
		catch( IOException e )
		{
			post( new byte[] { FAILED } );
		}
	}

	private static ByteArrayOutputStream message(int op, String[] fields)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream data = new DataOutputStream( bytes );
			data.writeByte( op );
			for( int i = 0; fields != null && i < fields.length; i++ )
				data.writeUTF( fields[ i ] == null ? "" : fields[ i ] );
		}
		catch( IOException e )
		{
		}
		return bytes;
	}

	private void send(int op, String[] fields)
	{
		send( message( op, fields ) );
	}

	/** Sends op followed by the ints. */
	private void sendInts(int op, int[] values)
	{
		ByteArrayOutputStream bytes = message( op, null );
		DataOutputStream data = new DataOutputStream( bytes );
		try
		{
			for( int i = 0; i < values.length; i++ )
				data.writeInt( values[ i ] );
		}
		catch( IOException e )
		{
		}
		send( bytes );
	}

	public void login(String user, String pass)
	{
		send( LOGIN, new String[] { user, pass } );
	}

	public void loginWithCode(String user, String pass, String code)
	{
		send( LOGIN_CODE, new String[] { user, pass, code } );
	}

	public void requestAccount(String a, String b, String c)
	{
		send( REQUEST_ACCOUNT, new String[] { a, b, c } );
	}

	public void submitAccount(String a, String b, String c)
	{
		send( SUBMIT_ACCOUNT, new String[] { a, b, c } );
	}

	public void requestStatus()
	{
		send( REQUEST_STATUS, null );
	}

	public void register(String user, String pass, String repeat, String mail)
	{
		send( REGISTER, new String[] { user, pass, repeat, mail } );
	}

	public void verify(String a, String b, String c)
	{
		send( VERIFY, new String[] { a, b, c } );
	}

	public void submitField(String value)
	{
		send( SUBMIT_FIELD, new String[] { value } );
	}

	public void submitRecovery(String value)
	{
		send( SUBMIT_RECOVERY, new String[] { value } );
	}

	public void reregister()
	{
		send( REREGISTER, new String[] { Keypad.entries[ 0 ] } );
	}

	public void reconnect()
	{
		send( RECONNECT, new String[] { LoginScreen.userName, sessionKey } );
	}

	public void requestPetList(int page)
	{
		sendInts( PET_LIST, new int[] { page } );
	}

	public void sendNameCheck()
	{
		send( NAME_CHECK, new String[] { PetBattleScreen.inputName } );
	}

	public void sendCreatePet(byte toggle, int level, int category, int slot, String name)
	{
		ByteArrayOutputStream bytes = message( CREATE_PET, new String[] { name } );
		DataOutputStream data = new DataOutputStream( bytes );
		try
		{
			data.writeByte( toggle );
			data.writeInt( level );
			data.writeInt( category );
			data.writeInt( slot );
		}
		catch( IOException e )
		{
		}
		send( bytes );
	}

	public void sendPetCommand(int petId)
	{
		sendInts( PET_COMMAND, new int[] { petId } );
	}

	public void requestEdit(int petId, int part)
	{
		sendInts( EDIT, new int[] { petId, part } );
	}

	public void sendEditorOpen()
	{
		send( EDITOR_OPEN, null );
	}

	public void sendEditorReady()
	{
		send( EDITOR_READY, null );
	}

	public void sendLogout(int reason, boolean quiet)
	{
		sendInts( LOGOUT, new int[] { reason, quiet ? 1 : 0 } );
		SystemStats.reset();
	}

	// ---- receiving ----

	/** Handles what has arrived; runs on the logic thread. */
	public void process()
	{
		while( !inbox.isEmpty() && !closed )
		{
			byte[] message = (byte[])inbox.elementAt( 0 );
			inbox.removeElementAt( 0 );
			try
			{
				handle( message[ 0 ], new DataInputStream( new ByteArrayInputStream( message, 1, message.length - 1 ) ) );
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	private static ServerInfo readServer(DataInputStream data) throws IOException
	{
		if( data.readByte() == 0 )
			return null;
		ServerInfo s = new ServerInfo();
		s.name = data.readUTF();
		s.host = data.readUTF();
		s.port = data.readInt();
		s.altHost = data.readUTF();
		s.altPort = data.readInt();
		s.group = data.readInt();
		s.status = data.readByte();
		return s;
	}

	private static void readServers(DataInputStream data, Vector list) throws IOException
	{
		list.removeAllElements();
		for( int n = data.readShort(); n > 0; n-- )
			list.addElement( readServer( data ) );
	}

	private void handle(int op, DataInputStream data) throws IOException
	{
		if( op != CONNECTED )
		{
			Game.waitUntil = 0;
			GameCanvas.loading = -1;
		}
		switch( op )
		{
		case CONNECTED:
			if( game )
				send( ENTER, new String[] { LoginScreen.userName, sessionKey, "" + PetBattleScreen.currentGroup } );
			else if( LoginScreen.actionPending )
			{
				LoginScreen.actionPending = false;
				LoginScreen.executePending();
			}
			break;
		case FAILED:
			if( game )
			{
				PetBattleScreen.setState( 15 );
			}
			else
			{
				LoginScreen.closeConnection();
				LoginScreen.setMenuState( 10 );
			}
			break;
		case SERVERS:
			sessionKey = data.readUTF();
			readServers( data, GameCanvas.servers );
			readServers( data, GameCanvas.extraServers );
			LoginScreen.closeConnection();
			Store.save( LoginScreen.saveCredentials, 1 );
			GameCanvas.useAltAddress = Game.useWap;
			PetBattleScreen.listIndex = GameCanvas.servers.elementAt( 0 ) == null ? 1 : 0;
			Game.setState( 13 );
			PetBattleScreen.setState( 13 );
			break;
		case RESULT:
			LoginScreen.closeConnection();
			LoginScreen.setMenuState( data.readByte() );
			LoginScreen.prefix = data.readUTF();
			LoginScreen.suffix = data.readUTF();
			break;
		case FORM:
			LoginScreen.closeConnection();
			Keypad.open( data.readByte() );
			break;
		case STATS_ASK:
			SystemStats.setMode( data.readInt(), data.readInt() );
			send( STATS_REPORT, new String[] { SystemStats.buildReport() } );
			break;
		case ENTERED:
			PetBattleScreen.pending = false;
			PetBattleScreen.setState( 4 );
			break;
		case ENTER_REFUSED:
			PetBattleScreen.setState( 16 );
			break;
		case PETS:
			for( int i = 0; i < 3; i++ )
			{
				Pet pet = new Pet();
				pet.id = data.readInt();
				if( pet.id != -1 )
				{
					pet.name = data.readUTF();
					pet.level = data.readInt();
					pet.stage = data.readByte();
					pet.category = data.readByte();
					pet.title = data.readUTF();
					pet.preferredCategory = data.readByte();
				}
				PetBattleScreen.slots[ i ] = pet;
			}
			PetBattleScreen.showSlots = true;
			PetBattleScreen.setState( 0 );
			break;
		case CATEGORIES:
			GameCanvas.categoryCount = data.readByte();
			GameCanvas.categories = new byte[ GameCanvas.categoryCount ];
			data.readFully( GameCanvas.categories );
			PetBattleScreen.selectedAvatar = 0;
			PetBattleScreen.setState( 19 );
			break;
		case MESSAGE:
			GameCanvas.showMessage( data.readUTF() );
			break;
		case PET_ERROR:
			PetBattleScreen.setState( 11 );
			break;
		case ENTER_GAME:
			for( int i = data.readByte() - 1; i >= 0; i-- )
			{
				Integer part = new Integer( data.readInt() );
				GameCanvas.editorParts.addElement( part );
				GameCanvas.editedEntity.setPart( i, part.intValue() );
			}
			GameCanvas.sceneActive = true;
			Game.setState( 47 );
			break;
		case REDIRECT:
			close();
			GameCanvas.connection = null;
			PetBattleScreen.connectToServer( PetBattleScreen.findServer( data.readInt() ) );
			break;
		}
	}
}
