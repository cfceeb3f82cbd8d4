/*
 * Carries the client's one socket conversation with a login or game server. start launches a
 * reader thread that tries each address in turn, opens the streams, writes the messages queued in
 * unsent, and then posts each arriving frame to inbox, adding one-byte CONNECTED or FAILED events
 * of its own. The sending methods build an opcode byte and its fields in memory and either write
 * them at once or queue them until the output stream exists. process, on the logic thread, drains
 * inbox in arrival order, and handle copies each message's fields into the static state of the
 * screens. The constructor only registers the object; nothing connects until init or open is
 * called.
 */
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
	    EDIT = 25, EDITOR_OPEN = 26, EDITOR_READY = 27, LOGOUT = 28, OPEN = 29, ITEM_INFO = 30, ITEM_MENU = 31,
	    ITEM = 32, PET_ITEM = 33, COMMAND = 34, SHOP = 35, TRADE = 36, HUD = 37, LOADOUT = 38, FORGE = 40, USE_CARD = 60,
	    DECK = 61, EQUIP_CARD = 62, CHAT = 70, CHALLENGE = 71, CONFIRM_FRIEND = 72, SAY = 80, PLAYER_ACTION = 81,
	    LINK_INFO = 82, SETTINGS = 83;
	// server to client
	static final int SERVERS = 100, RESULT = 101, STATS_ASK = 102, FORM = 103, ENTERED = 110, ENTER_REFUSED = 111,
	    REDIRECT = 112, PETS = 113, CATEGORIES = 114, MESSAGE = 116, PET_ERROR = 117, ENTER_GAME = 118, PLAYER = 119,
	    GRID = 120, GOODS = 121, SHOW = 122, MENU = 123, INFO = 124, SHOP_OPEN = 130, FORGE_OPEN = 131, ASK = 132,
	    TITLE = 133, BANK = 134, TRADE_OPEN = 135, PARTNER_OFFER = 136, TRADE_STATE = 137, TRADE_DONE = 138,
	    PET_STATS = 139, CHARACTER = 140, CARDS = 150, SLOTS = 151, CARD_TEXT = 152, EDITOR = 153, COOLDOWN = 154,
	    OFFER = 155, FRIENDS = 160, FRIEND_REQUEST = 161, FRIEND_INFO = 162, LINE = 170, NOTICE = 171, PROFILE = 172,
	    LINK = 173;
	// events of the reader thread, read like an opcode (opcodes are read unsigned, 0 to 255)
	private static final int CONNECTED = 255, FAILED = 254;

	/** The session key the login server gave, shown to the game server. */
	static String sessionKey = "";

	/**
	 * Stays null until an address answers; run's loop stops at the first non-null socket.
	 */
	public SocketConnection socket;
	/**
	 * Opened in run right after the socket and read only by the reader thread.
	 */
	private DataInputStream in;
	/**
	 * Null until run opens it under the lock; send takes null as the sign to queue into unsent
	 * instead of writing.
	 */
	private DataOutputStream out;
	private String[] urls;
	/** The login server list given to init, whose index of the reached server is kept. */
	private String[] loginList;
	/**
	 * True for a game server. It makes CONNECTED send ENTER and FAILED go to PetBattleScreen state
	 * 15, and it makes run skip the login-list lookup.
	 */
	private boolean game;
	/**
	 * Volatile because close runs on another thread than the reader. Nothing in this class clears
	 * it again, so once closed the object neither connects nor processes anything more.
	 */
	private volatile boolean closed;
	/**
	 * Filled by the reader thread through post and emptied by process on the logic thread; each
	 * Vector call is synchronized.
	 */
	private final Vector inbox = new Vector();
	/**
	 * Messages built before out existed, kept in send order until run writes them.
	 */
	private final Vector unsent = new Vector();

	/** The message writeByte and writeValue add to, sent by the request that started it. */
	private DataOutputStream payload;
	/** The card whose description was asked last, so that it is asked once. */
	private Card askedCard;

	/**
	 * Makes this object the current connection for GameCore.network, GameCore.net and Game.client.
	 */
	public Connection()
	{
		GameCore.network.connection = this;
		GameCore.net = Game.client = this;
	}

	/** Connects to a login server: url first, then the others of list, each tried once. */
	public void init(String url, boolean gameServer, String[] list)
	{
		// Kept so that run can record which entry of the list answered.
		loginList = list;
		// url goes first; list entries equal to url after trimming are skipped so it is not tried
		// twice. For example url "a" and list {" a", "b"} give {"a", "b"}.
		Vector all = new Vector();
		all.addElement( url );
		for( int i = 0; i < list.length; i++ )
			if( !list[ i ].trim().equals( url ) )
				all.addElement( list[ i ].trim() );
		// copyInto needs an array at least as long as the Vector, so it is sized exactly.
		String[] tried = new String[ all.size() ];
		all.copyInto( tried );
		start( tried, gameServer );
	}

	/** Connects to a game server. */
	public void open(String url, boolean gameServer)
	{
		// A single address, so a failure posts FAILED with no fallback.
		start( new String[] { url }, gameServer );
	}

	/**
	 * Stores the addresses and mode, then connects on a fresh thread so that the caller never
	 * blocks on the network.
	 */
	private void start(String[] list, boolean gameServer)
	{
		urls = list;
		game = gameServer;
		new Thread( this ).start();
	}

	public void run()
	{
		// Tries the addresses in order until one opens or close is called.
		for( int i = 0; i < urls.length && socket == null && !closed; i++ )
		{
			try
			{
				// An address that does not yield a SocketConnection fails the cast, which the
				// catch treats like a refused connection.
				socket = (SocketConnection)Connector.open( urls[ i ].trim() );
				in = socket.openDataInputStream();
				// For a login server, stores the position of the reached address in the login list
				// as ServerDefaults.selectedIndex.
				for( int j = 0; !game && j < loginList.length; j++ )
					if( loginList[ j ].trim().equals( urls[ i ] ) )
						ServerDefaults.selectedIndex = j;
			}
			catch( Exception e )
			{
				// Dropping the half-opened socket keeps the loop going to the next address.
				socket = null;
			}
		}
		// No address worked, or close came first: FAILED goes through inbox as a one-byte message,
		// so handle sees it as an opcode.
		if( socket == null )
		{
			post( new byte[] { (byte)FAILED } );
			return;
		}
		try
		{
			// Holding the same lock as send means a message sent meanwhile is either already in
			// unsent, and written here, or written after out is set, so order is kept.
			synchronized( this )
			{
				out = socket.openDataOutputStream();
				for( int i = 0; i < unsent.size(); i++ )
					write( (byte[])unsent.elementAt( i ) );
				unsent.removeAllElements();
			}
			// Posted only after the queued messages are on the wire.
			post( new byte[] { (byte)CONNECTED } );
			// Each frame is a four-byte length followed by that many bytes; readFully blocks until
			// the whole body has arrived.
			while( !closed )
			{
				byte[] message = new byte[ in.readInt() ];
				in.readFully( message );
				// Counts the length prefix as well as the body.
				SystemStats.rxBytes += 4 + message.length;
				post( message );
			}
		}
		catch( Exception e )
		{
			// close makes the blocked read throw; that case is expected and reports nothing, while
			// any other error, including a negative length, reports FAILED.
			if( !closed )
				post( new byte[] { (byte)FAILED } );
		}
	}

	/**
	 * Only queues the message; the handling happens later in process.
	 */
	private void post(byte[] message)
	{
		inbox.addElement( message );
	}

	/**
	 * Sets the flag before closing the socket, so the reader that wakes with an exception sees it
	 * and stays quiet.
	 */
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
		// Same framing as run reads: an int length, then the body.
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
			// A write error is reported through inbox like a read failure.
			post( new byte[] { (byte)FAILED } );
		}
	}

	/**
	 * Writes the opcode byte, then each field with writeUTF, a two-byte length followed by the
	 * text; a null field is sent as an empty one. message(LOGIN, {"ab", null}) gives 1,
	 * 0,2,'a','b', 0,0, seven bytes in all.
	 */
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
		// Ints follow the opcode as four big-endian bytes each. requestPetList(2) gives 21,
		// 0,0,0,2: a five-byte body, nine bytes on the wire.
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

	public void submitAccount(String user, String code, String pass)
	{
		send( SUBMIT_ACCOUNT, new String[] { user, code, pass } );
	}

	public void requestStatus()
	{
		send( REQUEST_STATUS, null );
	}

	public void register(String user, String pass, String repeat, String mail)
	{
		send( REGISTER, new String[] { user, pass, repeat, mail } );
	}

	public void verify(String user, String code, String pass)
	{
		send( VERIFY, new String[] { user, code, pass } );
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
		// The account name is the keypad's first entry.
		send( REREGISTER, new String[] { Keypad.entries[ 0 ] } );
	}

	public void reconnect()
	{
		// Uses the session key that SERVERS stored.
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
		// Layout: opcode, the name as UTF, then the toggle byte and three ints.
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
		// The counters reset as soon as the logout is queued or written.
		SystemStats.reset();
	}

	// ---- the game: item screens, trade, shop, HUD, loadout ----

	/** Asks for what one place of the in-game screen shows, by its text id (1410 the bag). */
	public void openPlace(int place)
	{
		sendInts( OPEN, new int[] { place } );
	}

	public void writeByte(byte b)
	{
		try
		{
			// Writes into payload, which only requestForge and trade set. Anything written here
			// between their setting it and their send joins that message.
			payload.writeByte( b );
		}
		catch( IOException e )
		{
		}
	}

	public void writeValue(int v)
	{
		try
		{
			payload.writeInt( v );
		}
		catch( IOException e )
		{
		}
	}

	public void requestItemInfo(int id)
	{
		sendInts( ITEM_INFO, new int[] { id } );
	}

	public void requestItemMenu(int category, int kind, int mode, byte slot, int id)
	{
		sendInts( ITEM_MENU, new int[] { category, kind, mode, slot, id } );
	}

	/** An item request: the menu action it comes from, the item and its slot, and a value. */
	private void item(int action, int id, int slot, int value)
	{
		sendInts( ITEM, new int[] { action, id, slot, value } );
	}

	private void selected(int action)
	{
		// Takes the id and slot from Dialog.selectedGoods and sends a value of 0.
		item( action, Dialog.selectedGoods.id, Dialog.selectedGoods.slot, 0 );
	}

	public void useItem(int id, byte slot)
	{
		// Action 56 with a value of 1.
		item( 56, id, slot, 1 );
	}

	public void dropItems(int id, byte count, byte slot)
	{
		// The count travels in the value field.
		item( 57, id, slot, count );
	}

	/** Takes the worn item off. */
	public void unequipItem(int id, byte slot)
	{
		item( 59, id, slot, 0 );
	}

	public void equipItem(byte how, int id, byte slot)
	{
		// how travels in the value field.
		item( 61, id, slot, how );
	}

	public void combineItem(ItemSlot first, byte slot)
	{
		// The first item's id and slot, with the target slot as the value.
		item( 60, first.id, first.slot, slot );
	}

	public void giveItem(ItemSlot s, int target)
	{
		item( 62, s.id, s.slot, target );
	}

	public void processItem(int id, byte slot, int how)
	{
		// The action depends on how: how 1 sends action 270, and how is repeated as the value.
		item( 269 + how, id, slot, how );
	}

	public void markTransfer(byte slot, int id)
	{
		item( 271, id, slot, 0 );
	}

	public void makeCard(byte slot)
	{
		// The id comes from Dialog.selectedGoods, the slot from the argument.
		item( 272, Dialog.selectedGoods.id, slot, 0 );
	}

	public void unlockItem()
	{
		selected( 418 );
	}

	public void requestEnhance()
	{
		selected( 212 );
	}

	public void requestSoulBind()
	{
		selected( 213 );
	}

	public void sendItemValue(int id, byte slot, int value)
	{
		item( 22, id, slot, value );
	}

	public void sendItemAction(int action, int category, int kind, int mode, byte slot, int id)
	{
		// A six-int layout, unlike item: action, id, slot, category, kind, mode.
		sendInts( ITEM, new int[] { action, id, slot, category, kind, mode } );
	}

	public void buyItem(int id, byte count, byte category)
	{
		// Slot -1 because nothing in the bag is involved; five ints: action, id, -1, count,
		// category.
		sendInts( ITEM, new int[] { 185, id, -1, count, category } );
	}

	/** Sells count of the bag's item to the shop. */
	public void sellItems(int id, byte count, byte slot)
	{
		item( 246, id, slot, count );
	}

	public void pickUp()
	{
		item( 187, 0, 0, 0 );
	}

	public void pickUpAll()
	{
		item( 186, 0, 0, 0 );
	}

	public void moveItems(byte toStorage, int id, byte slot, int count)
	{
		// 179 when toStorage is 1, 180 for any other value.
		item( toStorage == 1 ? 179 : 180, id, slot, count );
	}

	public void transferMoney(byte toStorage, int amount)
	{
		// Same rule with 183 and 184; id and slot are 0.
		item( toStorage == 1 ? 183 : 184, 0, 0, amount );
	}

	public void depositItem(ItemSlot s, boolean all, byte equipment)
	{
		// A null slot sends id and slot 0; all picks action 6 over 5.
		item( all ? 6 : 5, s == null ? 0 : s.id, s == null ? 0 : s.slot, equipment );
	}

	public void withdrawItem(ItemSlot s, boolean all, byte equipment)
	{
		item( all ? 220 : 219, s == null ? 0 : s.id, s == null ? 0 : s.slot, equipment );
	}

	public void petEquip(int petId, int id, byte slot)
	{
		// Order: action, pet, item id, slot.
		sendInts( PET_ITEM, new int[] { 56, petId, id, slot } );
	}

	public void petUnequip(int petId, int id, byte slot)
	{
		sendInts( PET_ITEM, new int[] { 59, petId, id, slot } );
	}

	public void petPlace(ItemSlot s, int petId)
	{
		sendInts( PET_ITEM, new int[] { 61, petId, s.id, s.slot } );
	}

	public void sendCommand(int command)
	{
		// COMMAND values are told apart by range: the command as given, 1000 plus a guide step,
		// 2000 plus a card screen kind, 3000 plus a function, 4000 plus the mode index, 5000 or
		// 5001, and 6000 followed by a card id. advanceGuide(3) sends 1003.
		sendInts( COMMAND, new int[] { command } );
	}

	public void advanceGuide(int step)
	{
		sendInts( COMMAND, new int[] { 1000 + step } );
	}

	public void openCardScreen(int kind)
	{
		sendInts( COMMAND, new int[] { 2000 + kind } );
	}

	public void select(int function)
	{
		sendInts( COMMAND, new int[] { 3000 + function } );
	}

	public void cycle()
	{
		sendInts( COMMAND, new int[] { 4000 + ModeState.index } );
	}

	public void requestShopPage(int shop, int category, boolean refresh, boolean special)
	{
		sendInts( SHOP, new int[] { shop, category, refresh ? 1 : 0, special ? 1 : 0 } );
	}

	/** Asks the forge for its result with the placed items (value 0), or to start again (1). */
	public void requestForge(int category, boolean refresh, byte value)
	{
		// Layout: opcode, the value byte, then whatever the forge grid writes through writeByte
		// and writeValue.
		ByteArrayOutputStream bytes = message( FORGE, null );
		payload = new DataOutputStream( bytes );
		writeByte( value );
		GameCore.forgeGrid.saveAllItems( (byte)category );
		send( bytes );
	}

	/** A trade message: its step (0 lock, 1 confirm, 2 cancel), then value, then what grid writes. */
	private void trade(int step, int value, Dialog grid)
	{
		// Layout: opcode, the step byte, the int value, then the grid's items when a grid is
		// given.
		ByteArrayOutputStream bytes = message( TRADE, null );
		payload = new DataOutputStream( bytes );
		writeByte( (byte)step );
		writeValue( value );
		if( grid != null )
			grid.saveAllItems( (byte)0 );
		send( bytes );
	}

	/** Locks the trade with the offered money and the trade grid's goods. */
	public void lockTrade(int money, Dialog grid)
	{
		trade( 0, money, grid );
	}

	public void confirmTrade(int actorId)
	{
		trade( 1, actorId, null );
	}

	public void cancelTrade(int actorId)
	{
		trade( 2, actorId, null );
	}

	public void sendHudRequest(byte kind, int a, int b)
	{
		sendInts( HUD, new int[] { kind, a, b } );
	}

	/** Sends the deck. */
	public void sendDeck(int[] deck)
	{
		// The deck's length is not written, so only the frame length marks where its ints end.
		sendInts( DECK, deck );
	}

	/** Sends the loadout, row by row. */
	public void sendLoadout(int[][] loadout)
	{
		// Flattens two rows of eight into sixteen ints; loadout[1][0] becomes all[8], the same
		// order SLOTS reads back. Each row needs at least eight entries or arraycopy throws.
		int[] all = new int[ 16 ];
		System.arraycopy( loadout[ 0 ], 0, all, 0, 8 );
		System.arraycopy( loadout[ 1 ], 0, all, 8, 8 );
		sendInts( LOADOUT, all );
	}

	public void sendOption(boolean option)
	{
		sendInts( COMMAND, new int[] { option ? 5001 : 5000 } );
	}

	/** Asks for a card's description, once while it has none. */
	public void requestCardText(int kind, int cardId)
	{
		Card card = Card.find( cardId );
		// Only a change of card sends. An id Card.find does not know gives null, which matches
		// askedCard's starting null, so nothing is sent for it until a known card has been asked.
		if( card == askedCard )
			return;
		askedCard = card;
		sendInts( COMMAND, new int[] { 6000, cardId } );
	}

	// ---- the friends list: each request names the player by user id ----

	public void startChat(int userId)
	{
		sendInts( CHAT, new int[] { userId } );
	}

	public void sendChallenge(int userId)
	{
		sendInts( CHALLENGE, new int[] { userId } );
	}

	/** Accepts the player's request to be added as a friend. */
	public void confirmRequest(int userId)
	{
		sendInts( CONFIRM_FRIEND, new int[] { userId } );
	}

	// ---- the messages: a line said, and the actions on a line's player (by user id) or item ----

	/** Says text on a channel (6: to target), with the bag's item id at slot linked (id -1: none). */
	public void say(int channel, int target, String text, int itemId, int slot)
	{
		// Layout: opcode, the text as UTF, then channel, target, item id and slot as ints.
		ByteArrayOutputStream bytes = message( SAY, new String[] { text } );
		DataOutputStream data = new DataOutputStream( bytes );
		try
		{
			data.writeInt( channel );
			data.writeInt( target );
			data.writeInt( itemId );
			data.writeInt( slot );
		}
		catch( IOException e )
		{
		}
		send( bytes );
	}

	/** An action of the messages' menu (85 profile, 87 friend, 88 team, 89 trade, 93 block) on a player. */
	private void playerAction(int action, int userId)
	{
		sendInts( PLAYER_ACTION, new int[] { action, userId } );
	}

	public void requestProfile(int userId)
	{
		playerAction( 85, userId );
	}

	public void requestFriend(int userId)
	{
		playerAction( 87, userId );
	}

	public void requestTeamInvite(int userId)
	{
		playerAction( 88, userId );
	}

	public void requestTrade(int userId)
	{
		playerAction( 89, userId );
	}

	public void blockPlayer(int userId)
	{
		playerAction( 93, userId );
	}

	/** Asks for the item a line links to: the line's sender, the item's id and key. */
	public void requestLinkInfo(int userId, int itemId, long key)
	{
		// Layout: two ints, then the key as eight bytes.
		ByteArrayOutputStream bytes = message( LINK_INFO, null );
		DataOutputStream data = new DataOutputStream( bytes );
		try
		{
			data.writeInt( userId );
			data.writeInt( itemId );
			data.writeLong( key );
		}
		catch( IOException e )
		{
		}
		send( bytes );
	}

	public void sendSettings()
	{
		// Sends the whole Settings.values array, however long it is.
		sendInts( SETTINGS, Settings.values );
	}

	/** Uses a card of the quick bar; the reply starts its cooldown. */
	public void useCard(int cardId)
	{
		sendInts( USE_CARD, new int[] { cardId } );
	}

	public void equipCard(int cardId)
	{
		sendInts( EQUIP_CARD, new int[] { cardId } );
	}

	// ---- receiving ----

	/** Handles what has arrived; runs on the logic thread. */
	public void process()
	{
		// Takes the oldest message first and removes it before handling, so a failing handler does
		// not see it again. After close, as on REDIRECT, the rest of the queue is left unhandled.
		while( !inbox.isEmpty() && !closed )
		{
			byte[] message = (byte[])inbox.elementAt( 0 );
			inbox.removeElementAt( 0 );
			try
			{
				// The mask reads the opcode unsigned, so 254 and 255 match FAILED and CONNECTED;
				// the fields are read from offset 1. Only IOException, such as a short message, is
				// caught here.
				handle( message[ 0 ] & 0xFF, new DataInputStream( new ByteArrayInputStream( message, 1, message.length - 1 ) ) );
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	private static ServerInfo readServer(DataInputStream data) throws IOException
	{
		// A leading 0 byte stands for an absent entry and puts null in the list.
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
		// A short count; zero or a negative value leaves the list empty.
		for( int n = data.readShort(); n > 0; n-- )
			list.addElement( readServer( data ) );
	}

	/**
	 * A change of one cell: the grid (0 bag, 1 equipment, 2 storage, 3 the pet's, 5 the shop's or
	 * the forge's, 9 the numbered cells of Actor.equipped), the index, then the item, or id -1 for
	 * an empty cell.
	 */
	private static void readGoods(DataInputStream data) throws IOException
	{
		int grid = data.readByte();
		int index = data.readShort();
		ItemSlot s = readItem( data, index );
		// Grid 5 means whichever grid is main at the time, the shop's or the forge's, rather than
		// one looked up by number.
		Dialog target = grid == 5 ? GameCore.mainGrid : Dialog.getOrCreateGrid( (byte)grid, false, 0 );
		// Grid 9 writes straight into the local player's nine cells, null for an empty one, so
		// GameCore.player must exist first.
		if( grid == 9 )
			GameCore.player.equipped[ index ] = s;
		else if( s == null )
			target.removeGoods( index );
		else
			target.addGoods( s, index );
		// State 47 is the item screen that SHOW opens; the refresh is only needed while it shows.
		if( GameCore.isState( 47 ) )
		{
			Dialog.refreshFocus();
			if( grid == 1 || grid == 9 )
				GameCore.equipment.checkLowDurability();
		}
	}

	/** An item at index (its slot), or null for id -1. */
	private static ItemSlot readItem(DataInputStream data, int index) throws IOException
	{
		ItemSlot s = null;
		// An id of -1 ends the item, so an empty cell takes only four bytes; otherwise every field
		// below must arrive in this order.
		int id = data.readInt();
		if( id != -1 )
		{
			s = new ItemSlot();
			s.id = id;
			// The slot is the index cut to a byte; trade and link items pass -1.
			s.slot = (byte)index;
			s.name = data.readUTF();
			s.count = data.readShort();
			s.maxStack = data.readShort();
			s.kind = data.readByte();
			s.type = data.readByte();
			s.typeFlags = data.readInt();
			s.level = data.readShort();
			s.profession = data.readByte();
			s.quality = data.readByte();
			s.enhanceLevel = data.readByte();
			s.equipSlot = data.readByte();
			s.durability = data.readShort();
			s.maxDurability = data.readShort();
			s.bound = data.readByte();
			s.price = data.readInt();
			s.sellPrice = data.readInt();
			// Each of the two arrays is preceded by a count byte.
			s.marks = new byte[ data.readByte() ];
			data.readFully( s.marks );
			s.params = new int[ data.readByte() ];
			for( int i = 0; i < s.params.length; i++ )
				s.params[ i ] = data.readInt();
		}
		return s;
	}

	private void handle(int op, DataInputStream data) throws IOException
	{
		// Any real reply ends the wait and the loading display; CONNECTED alone is no answer, so
		// it keeps them.
		if( op != CONNECTED )
		{
			Game.waitUntil = 0;
			GameCanvas.loading = -1;
		}
		switch( op )
		{
		case CONNECTED:
			// A game server is asked to enter with the user name, session key and group as text;
			// on a login server, the action that waited for the connection runs now.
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
			// Fields: the session key, then the two server lists. listIndex skips the first entry
			// when it is the null placeholder.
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
			// Fields: the state byte, then the prefix and suffix texts.
			LoginScreen.setMenuState( data.readByte() );
			LoginScreen.prefix = data.readUTF();
			LoginScreen.suffix = data.readUTF();
			break;
		case FORM:
			LoginScreen.closeConnection();
			Keypad.open( data.readByte() );
			break;
		case STATS_ASK:
			// Answered at once with the report built for the requested mode.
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
			// Always three slots; an id of -1 leaves a Pet with only its id, an empty slot.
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
			PetBattleScreen.selectedCategory = 0;
			PetBattleScreen.setState( 19 );
			break;
		case MESSAGE:
			// On the item screen the text shows in its dialog, elsewhere on the canvas.
			if( GameCore.isState( 47 ) )
				Dialog.showMessage( data.readUTF(), 0, -1 );
			else
				GameCanvas.showMessage( data.readUTF() );
			break;
		case PET_ERROR:
			PetBattleScreen.setState( 11 );
			break;
		case ENTER_GAME:
			// Parts are applied from the last index down to 0: a count of 3 sets parts 2, 1, 0,
			// and editorParts receives them in that order.
			for( int i = data.readByte() - 1; i >= 0; i-- )
			{
				Integer part = new Integer( data.readInt() );
				GameCanvas.editorParts.addElement( part );
				GameCanvas.editedEntity.setPart( i, part.intValue() );
			}
			GameCanvas.sceneActive = true;
			Pet.petName = GameCanvas.editedEntity.name;
			Pet.petId = GameCanvas.editedEntity.id;
			Game.placeCursor = 0;
			Game.setState( Game.IN_GAME );
			break;
		case PLAYER:
			// The first PLAYER message creates the local Actor; later ones update it.
			if( GameCore.player == null )
				GameCore.player = new Actor();
			GameCore.player.actorId = data.readInt();
			GameCore.player.level = data.readInt();
			GameCore.player.profession = data.readByte();
			Actor.gold = data.readInt();
			Actor.points = data.readInt();
			break;
		case GRID:
			Dialog.getOrCreateGrid( data.readByte(), true, data.readShort() );
			// the bag, sent on entering the game, is the main grid until an item screen shows another
			if( GameCore.mainGrid == null )
				GameCore.mainGrid = GameCore.bag;
			break;
		case GOODS:
			readGoods( data );
			break;
		case SHOW:
			// Mode 6 shows the stall, 8 the spirit equipment and 1 the equipment; modes 2 and 3
			// keep the current main grid, and any other mode shows the bag. Focus starts on the
			// equipment only in mode 1.
			GameCore.screenMode = data.readByte();
			GameCore.popupState = 0;
			Dialog.messageText = null;
			Dialog.closeFlag = false;
			int mode = GameCore.screenMode;
			if( mode == 6 )
				GameCore.mainGrid = GameCore.stallGrid;
			else if( mode == 8 )
				GameCore.mainGrid = GameCore.spiritEquipment;
			else if( mode == 1 )
				GameCore.mainGrid = GameCore.equipment;
			else if( mode != 2 && mode != 3 )
				GameCore.mainGrid = GameCore.bag;
			GameCore.focusGrid = mode == 1 ? GameCore.equipment : GameCore.bag;
			GameCore.focusGrid.resetScroll();
			GameCore.focusGrid.updateCursor();
			Game.setState( 47 );
			GameCore.equipment.checkLowDurability();
			break;
		case SHOP_OPEN:
			Dialog.shopId = data.readInt();
			Dialog.mode = data.readByte();
			// Fields are read in this fixed order, then one name and one value for each category.
			Dialog.confirmFlag = data.readBoolean();
			Dialog.count = data.readInt();
			Dialog.rateFactor = data.readInt();
			Dialog.currencyText = data.readUTF();
			Dialog.pendingText = data.readUTF();
			Dialog.categoryIndex = data.readByte();
			Dialog.categoryCount = data.readByte();
			Dialog.categoryNames = new String[ Dialog.categoryCount ];
			Dialog.categoryValues = new int[ Dialog.categoryCount ];
			for( int i = 0; i < Dialog.categoryCount; i++ )
			{
				Dialog.categoryNames[ i ] = data.readUTF();
				Dialog.categoryValues[ i ] = data.readInt();
			}
			// The shop grid's size comes from a short, and a new grid is made for each shop.
			Dialog shop = new Dialog( 0, data.readShort(), 1 );
			shop.setBounds( 4, 8, 43, 64 );
			shop.compact = true;
			// Focus moves to the shop only if it was on the old main grid.
			if( GameCore.focusGrid == GameCore.mainGrid && GameCore.focusGrid != null )
				GameCore.focusGrid = shop;
			GameCore.mainGrid = shop;
			break;
		case FORGE_OPEN:
			Dialog.category = data.readByte();
			Dialog.autoClose = data.readByte();
			Dialog.isBuyMode = data.readBoolean();
			Dialog.titleText = data.readUTF();
			// The forge has seven slots; each brings two flag ints, a maximum count and a label.
			GameCore.mainGrid = GameCore.forgeGrid = new Dialog( 2, 7, 0 );
			Dialog.slotLabels = new String[ 7 ];
			for( int i = 0; i < 7; i++ )
			{
				Dialog.slotFlags[ i ] = data.readInt();
				Dialog.slotExcludeFlags[ i ] = data.readInt();
				Dialog.slotMaxCounts[ i ] = data.readShort();
				Dialog.slotLabels[ i ] = data.readUTF();
			}
			Dialog.highlightSlot = -1;
			GameCore.bag.clearPending();
			GameCore.bag.showRemain = true;
			break;
		case ASK:
			// Fields: the text, a byte, an int, then a further int kept as lastValue.
			Dialog.showMessage( data.readUTF(), data.readByte(), data.readInt() );
			Dialog.lastValue = data.readInt();
			break;
		case TITLE:
			Dialog.titleText = data.readUTF();
			break;
		case BANK:
			Dialog.price = data.readInt();
			break;
		case TRADE_OPEN:
			GameCore.partnerName = data.readUTF();
			// Both sides of the trade get a grid of the same size.
			int size = data.readShort();
			GameCore.tradeGrid = new Dialog( 0, size, 5 );
			GameCore.tradeGrid.setBounds( 2, 4, 125, 62 );
			GameCore.partnerGrid = new Dialog( 0, size, 6 );
			GameCore.partnerGrid.setBounds( 2, 4, 30, 62 );
			Dialog.resetGrids( false );
			Dialog.menuIndex = 0;
			Dialog.closeFlag = false;
			Dialog.menuLabels = new String[] { GameCanvas.text( 0, 1420 ), GameCanvas.text( 0, 1421 ),
			    GameCanvas.text( 0, 1422 ), GameCanvas.text( 0, 1423 ) };
			GameCore.bag.clearPending();
			GameCore.bag.showRemain = true;
			break;
		case PARTNER_OFFER:
			ItemSlot offer = readItem( data, -1 );
			Dialog.trade( true, GameCore.partnerGrid, offer, offer.count, true, -1 );
			break;
		case TRADE_STATE:
			Dialog.menuIndex = data.readByte();
			Dialog.sellCount = data.readInt();
			break;
		case TRADE_DONE:
			Dialog.resetGrids( false );
			GameCore.bag.clearPending();
			GameCore.exitScreen();
			break;
		case PET_STATS:
			// The number of stats read comes from Pet.stats, not from the message.
			for( int i = 0; i < Pet.stats.length; i++ )
			{
				Pet.statNames[ i ] = data.readUTF();
				Pet.stats[ i ] = data.readLong();
			}
			Pet.boostMask = data.readInt();
			Pet.statPage = 0;
			break;
		case CHARACTER:
			// Needs the Actor made by PLAYER. Clearing viewedActor makes the sheet show the
			// player's own values; factionName is looked up by the faction byte.
			Actor player = GameCore.player;
			Actor.hp = data.readInt();
			Actor.mp = data.readInt();
			Actor.exp = data.readInt();
			Actor.maxExp = data.readInt();
			Actor.bankGold = data.readInt();
			Actor.charm = data.readInt();
			Actor.friendCount = data.readInt();
			Actor.friendMax = data.readInt();
			Actor.killCount = data.readInt();
			Actor.deathCount = data.readInt();
			Actor.storageUsed = data.readInt();
			Actor.storageSize = data.readInt();
			Actor.storageExtra = data.readInt();
			player.rank = data.readInt();
			player.factionIndex = data.readByte();
			player.honor = data.readInt();
			player.merit = data.readInt();
			for( int i = 0; i < player.attributes.length; i++ )
				player.attributes[ i ] = data.readInt();
			player.guildName = data.readUTF();
			player.guildTitle = data.readUTF();
			Painter.playerTitle = data.readUTF();
			player.fullInfo = true;
			player.factionName = Texts.factionNames[ player.factionIndex ];
			GameCore.viewedActor = null;
			Dialog.showInfo( player );
			break;
		case PROFILE:
			// another player's sheet, as much as the player may see, and the nine numbered cells
			Actor other = new Actor();
			// lastY is read before lastX, then nine items are read with readItem, null for an
			// empty cell.
			GameCore.viewedActorId = other.actorId = data.readInt();
			other.level = data.readInt();
			other.profession = data.readByte();
			other.rank = data.readInt();
			other.factionIndex = data.readByte();
			other.honor = data.readInt();
			other.merit = data.readInt();
			for( int i = 0; i < other.attributes.length; i++ )
				other.attributes[ i ] = data.readInt();
			other.guildName = data.readUTF();
			other.guildTitle = data.readUTF();
			Dialog.lastY = data.readInt();
			Dialog.lastX = data.readInt();
			for( int i = 0; i < other.equipped.length; i++ )
				other.equipped[ i ] = readItem( data, i );
			GameCore.viewedActor = other;
			Dialog.pageType = 2;
			Dialog.showInfo( other );
			break;
		case LINE:
			// a message line: its fields after the text are packed into the text (GameData's record);
			// an empty line stays empty, so addMessage drops it
			int sender = data.readInt();
			// The fields are four ints, a string, an int and a long. Ints 1 to 4, string "s", 5
			// and 6 give "^1^2^3^4^s^5^6" appended to the text.
			int channel = data.readByte();
			String name = data.readUTF();
			String line = data.readUTF(), fields = "";
			for( int i = 0; i < 4; i++ )
				fields += "^" + data.readInt();
			fields += "^" + data.readUTF() + "^" + data.readInt() + "^" + data.readLong();
			GameData.addMessage( sender, channel, name, line.length() == 0 ? line : line + fields, GameCore.now() );
			// Refreshes the open tab only while the messages screen is in mode 0.
			if( GameCore.isState( Game.MESSAGES ) && GameData.mode == 0 )
				GameData.selectTab( GameData.menuIndex, false );
			break;
		case NOTICE:
			// a notice of the server: a system line without an item
			GameData.addRecent( 1, "0^7^" + data.readUTF() + "^" + data.readUTF() + "^0^0^0^0^^-1^0" );
			break;
		case LINK:
			ItemSlot linked = readItem( data, -1 );
			linked.description = data.readUTF();
			Dialog.selectedGoods = linked;
			Dialog.openPanel( false, false, 8 );
			GameData.mode = 3;
			break;
		case MENU:
			// A count byte, then shorts; an empty list lets the focused grid build its own
			// actions.
			int[] actions = new int[ data.readByte() ];
			for( int i = 0; i < actions.length; i++ )
				actions[ i ] = data.readShort();
			if( actions.length == 0 )
				GameCore.focusGrid.buildActions();
			else
				GameCore.focusGrid.openMenu( actions );
			break;
		case INFO:
			int id = data.readInt();
			String description = data.readUTF();
			// Both the bag and the equipment receive the text, since the item may be in either.
			GameCore.bag.setItemFooter( id, description );
			GameCore.equipment.setItemFooter( id, description );
			// the item picker's info popup shows the description that came, for the picker's item
			if( GameCore.isState( 51 ) )
			{
				Game.itemGrid.updateCursor();
				Dialog.openPanel( false, false, 8 );
			}
			else if( GameCore.focusGrid != null )
				GameCore.focusGrid.updateCursor();
			break;
		case FRIENDS:
			// the entries, the player's own first (Game.localPlayer, the top row), each with its user id
			FriendList.entries.removeAllElements();
			// The first entry becomes Game.localPlayer.
			for( int n = data.readShort(); n > 0; n-- )
			{
				FriendList f = new FriendList();
				f.userId = data.readInt();
				f.name = data.readUTF();
				f.textColor = data.readInt();
				f.bgColor = data.readInt();
				FriendList.entries.addElement( f );
			}
			Game.localPlayer = (FriendList)FriendList.entries.elementAt( 0 );
			FriendList.selected = FriendList.topIndex = 0;
			FriendList.setState( 1 );
			Game.setState( Game.FRIENDS );
			break;
		case FRIEND_REQUEST:
			Game.showFriend( data.readInt(), 3 );
			break;
		case FRIEND_INFO:
			int userId = data.readInt();
			FriendList.infoText = data.readUTF();
			Game.showFriend( userId, 4 );
			break;
		case CARDS:
			// Both lists are rebuilt; a trailing boolean adds the same Card object to the
			// inventory, so isUsable can match it by identity. The loadout screen is made only
			// once.
			Card.cards.removeAllElements();
			Card.inventory().removeAllElements();
			for( int n = data.readShort(); n > 0; n-- )
			{
				Card card = new Card();
				card.id = data.readInt();
				card.icon = data.readShort();
				card.name = data.readUTF();
				card.cardLevel = data.readByte();
				card.locked = data.readBoolean();
				card.equipped = data.readBoolean();
				Card.cards.addElement( card );
				if( data.readBoolean() )
					Card.inventory().addElement( card );
			}
			if( Game.loadoutScreen == null )
				Game.loadoutScreen = new LoadoutScreen();
			break;
		case SLOTS:
			for( int i = 0; i < 16; i++ )
				LoadoutScreen.loadout[ i / 8 ][ i % 8 ] = data.readInt();
			break;
		case CARD_TEXT:
			Card described = Card.find( data.readInt() );
			String text = data.readUTF();
			// Text for an unknown card is read and dropped.
			if( described != null )
				described.description = text;
			break;
		case EDITOR:
			// the loadout editor, or with 1 the deck editor, over the bag's first page
			boolean deck = data.readBoolean();
			// A boolean picks the deck editor over the loadout editor; both open over the bag
			// scrolled back.
			GameCore.popupState = 0;
			GameCore.bag.resetScroll();
			if( deck )
				LoadoutScreen.enterWithDeck( true, true );
			else
				LoadoutScreen.enter( true );
			Game.setState( Game.LOADOUT );
			break;
		case COOLDOWN:
			Card used = Card.find( data.readInt() );
			// The int is widened to a long, and the cooldown counts from the time of arrival.
			long millis = data.readInt();
			if( used != null )
			{
				used.cooldownTotal = millis;
				used.cooldownStart = GameCore.now();
			}
			break;
		case OFFER:
			// a card offered to equip: a question on the item screen, confirmed by action 21
			int offered = data.readInt();
			Dialog.showMessage( data.readUTF(), 21, offered );
			break;
		case REDIRECT:
			// Leaves this server for the one found by id; once closed, this object handles no
			// further queued messages.
			close();
			GameCanvas.connection = null;
			PetBattleScreen.connectToServer( PetBattleScreen.findServer( data.readInt() ) );
			break;
		}
	}
}
