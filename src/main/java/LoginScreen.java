/*
 * Runs the login menu as a set of static fields driven by menuState: update() reads the keys for
 * the current state and render() draws the panel for the same state. loadServerConfig() fills the
 * NET and WAP server lists from application properties, and connect() needs those lists because it
 * reads element 0 of one of them. connect() only builds a Connection and records an action number.
 * executePending() later turns that number into the matching request on Game.connection. The user
 * name, password and access code are shared static strings that this screen reads and that
 * clearCredentials() resets.
 */
import javax.microedition.lcdui.Graphics;

public final class LoginScreen
{
	/**
	 * String-table ids for the seven menu items, and selectedIndex moves over these indices: 0 and
	 * 1 are the input-box labels, 2 is the checkbox label, and 3 to 6 are buttons. Index 3 is the
	 * button that logs in.
	 */
	private static int labelIds[] = { 5, 10, 71, 11, 13, 7, 4 };
	static int[] flags = { 0, 0, 0 };

	public static String userName;
	public static String password;
	static String accessCode;
	
	static int status = 0;
	private static String userInput = "";
	static String prefix = "";
	static String suffix = "";

	public static boolean saveCredentials = false;

	private static int selectedIndex = 0;
	static boolean needsLayout = true;
	private static int pending = 0;

	private static String netServer;
	private static String wapServer;
	private static String wapProxy;
	
	private static String netServers[];
	private static String wapServers[];

	static boolean hasError = false;
	private static int pendingAction;
	public static boolean actionPending = false;
	
	public static boolean enabled = true;
	public static boolean reconnectAllowed = true;
	static String message = "";
	static int menuState = 2;
	private static int listIndex;
	static String options[] = { "NET", "WAP" };
	/**
	 * Set to 1 when WAP is chosen in menu state 5 and to 0 when NET is chosen.
	 */
	static byte[] modeFlag =
	{ 0 };
	
	private static String statusText = null;
	private static String detail = null;

	static
	{
		int[][] rects = new int[][] 
		{ 
			{ 0, 0, 240, 28, 14737632, 14737632 },
		    { 0, 30, 240, 290, 5187116, 5187116 }, 
		    { 24, 58, 189, 201, 14469061, 14469061 } 
		};
		int[][] buttons = new int[][] 
		{ 
			{ 87, 75, 98, 15, 16577506 },
		    { 87, 110, 98, 15, 16577506 }, 
		    { 79, 145, 17, 17, 16577506 },
		    { 38, 187, 160, 20, 16577506 }, 
		    { 38, 213, 160, 20, 16577506 },
		    { 38, 239, 160, 20, 16577506 } 
		};
		int[][] offsets = new int[][] 
		{
		    { 45, 78 }, 
		    { 45, 112 }, 
		    { 101, 148 }, 
		    { 94, 190 },
		    { 94, 216 }, 
		    { 94, 242 } 
		};
	}

	/**
	 * Reads both lists first, then replaces a missing or empty value with the ServerDefaults
	 * entry, so each value passed to split has a fallback.
	 */
	public static void loadServerConfig()
	{		
		String netServerList = null;
		try
		{
			netServerList = CMidlet.s_midlet.getAppProperty("Login-Server");
			netServer = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
		} 
		catch (Exception ex)
		{
			netServerList = null;
			netServer = null;
		}

		try   /*returns the Login URL WAP*/
		{
			wapServer = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
			wapProxy = CMidlet.s_midlet.getAppProperty("LOGIN_SERVER_URL_WAP_PROXY2");
		} 
		catch (Exception ex)
		{
			wapServer = null;
			wapProxy = null;
		}
		
        if ((netServerList == null) || (netServerList.compareTo("") == 0))
        {
            netServerList = ServerDefaults.loginServer;
        }
        if ((wapServer == null) || (wapServer.compareTo("") == 0))
        {
            wapServer = ServerDefaults.wapLoginServer;
        }
		
		// Each list is split on commas into two slots, and the loop below keeps only the trailing
		// run of non-null slots.
		String[] netSlots = StringUtil.split( netServerList, "," , 2 );

		// walk back from the last slot to the last empty one
		int i = 1;
		// The scan starts at slot 1 and stops at the first null slot. If both slots are set, i
		// ends at -1 and both are copied. If only slot 0 is null, i stops at 0 and only slot 1 is
		// copied.
		while( i >= 0 )
		{
			if( netSlots[ i ] != null )
			{
				i--;
			}
			else
				break;
		}

		// create the array holding the servers after the last empty slot
		netServers = new String[ 1 - i ];
		
		// copy the servers to the array created
		System.arraycopy( netSlots, i + 1, netServers, 0, 1 - i );
		
		
		String[] wapSlots = StringUtil.split( wapServer, "," , 2 );
		
		// walk back from the last slot to the last empty one
		int j = 1;
		while( j >= 0 )
		{
			if( wapSlots[ j ] != null )
			{
				j--;
			}
			else
				break;
		}
		
		// create the array holding the servers after the last empty slot
		wapServers = new String[ 1 - j ];
		
		// copy the servers to the array created
		System.arraycopy( wapSlots, j + 1, wapServers, 0, 1 - j );
	}


	/**
	 * Every call also switches ConnectionManager with setMode(false, 1). Empty strings count as
	 * present, because only null is tested.
	 */
	static boolean hasCredentials()
	{
		ConnectionManager.setMode(false, 1);
        return ((userName != null) && (password != null));
	}

	/**
	 * If credentials are still held, the selection moves to the login button so the user can log
	 * in again with one key press. Any connection is then dropped and the menu is shown.
	 */
	static void resetToLogin()
	{			
		// if there are still values for a previous login
		if( LoginScreen.hasCredentials() )
		{	
			selectedIndex = 3;
		}
		
		// close any open connection
		if( Game.connection != null )
		{			
			 Game.connection.close();
			 Game.connection = null;
		}	

		Game.setState( 9 );
		setMenuState( 2 );
	}
	

	/**
	 * Game.connection is set to null after close() so that later null checks treat the game as
	 * offline.
	 */
	public static void closeConnection()
	{
		// if there was an existing connection, close it	
		if( Game.connection != null )
		{			
			 Game.connection.close();
			 Game.connection = null;
		}	
	}

	/** attempts to initiate a connection to the server */
	public static void connect( int pAction )
	{
		// no reconnection is allowed for action 16
		LoginScreen.reconnectAllowed = pAction != 16;

		// drop any previous connection object
		LoginScreen.closeConnection();

		// WAP mode also sets the alternate route flag on PetBattleScreen.
		if (Game.useWap)
			PetBattleScreen.useAltRoute = true;

		// now create a connection object
		Game.connection = new Connection();
		
		// The trimmed first server of the chosen list becomes the starting URL, and the whole list
		// is passed as well. An empty list fails here.
		Game.connection.init( Game.useWap ? wapServers[0].trim() : netServers[0].trim(), // server
																// url
				false,
				Game.useWap ? wapServers : netServers ); // server list

		Game.setHeader( 3 );

		// save which action is pending.
		pendingAction = pAction;
		// No request has been sent yet. executePending() runs pendingAction later, once
		// actionPending is seen.
		actionPending = true;
	}

	
	// executes the pending action
	public static void executePending()
	{
		// Action 0 and any number not listed do nothing. Login (3) sets header 1 and starts the
		// login wait. The other requests set header 0, and actions 12 to 15 start the request
		// wait.
		switch( LoginScreen.pendingAction )
		{
		case 0:
			break;
		case 1:
			Game.setHeader( 0 );
			// Any exception from requestAccount is caught and dropped, so this action gives no
			// error here.
			try
			{
				Game.connection.requestAccount( Keypad.entries[ 0 ], Keypad.entries[ 1 ], null );
			} 
			catch (Exception e) 
			{
			}
			break;
		case 2:
			Game.setHeader( 0 );
			Game.connection.submitAccount( Keypad.entries[ 0 ], Keypad.entries[ 1 ], Keypad.entries[ 2 ]);
			break;
		case 3:
			Game.setHeader( 1 );
			Game.connection.login( userName, password );
			Game.startLoginWait();
			break;
		case 4:
			Game.setHeader( 0 );
			Game.connection.loginWithCode( userName, password, accessCode );
			break;
		case 5:
			Game.setHeader( 0 );
			Game.connection.requestStatus();
			break;
		case 12:
			{
				Game.setHeader( 0 );
				Game.connection.register( Keypad.entries[ 0 ], Keypad.entries[ 1 ], Keypad.entries[ 2 ], Keypad.entries[ 3 ]);
				Game.startRequestWait();
				break;
			}
		case 13:
			{
				Game.setHeader( 0 );
				Game.connection.verify( Keypad.entries[ 0 ], Keypad.entries[ 1 ], Keypad.entries[ 2 ]);
				Game.startRequestWait();
				break;
			}
		case 14:
			Game.setHeader( 0 );
			Game.connection.submitField( Keypad.entries[ 0 ]);
			Game.startRequestWait();
			break;
		case 15:
			Game.setHeader( 0 );
			Game.connection.submitRecovery( Keypad.entries[ 0 ]);
			Game.startRequestWait();
			break;		
			
		case 16:
			{
				Game.setHeader( 0 );
				Game.connection.reregister();
			}
			// falls through to reconnect
		case 19:
			{
				// Reached by action 19 directly and by action 16 after reregister(), because 16
				// has no break.
				Game.connection.reconnect();
				break;
			}
		}
        return;
	}

	/**
	 * Setting repaintState to 3 makes the next render rebuild the cached back buffer, including
	 * the field highlight.
	 */
	static void setMenuState(int state)
	{
		menuState = state;
		Game.repaintState = 3;
	}	

	/**
	 * States 1, 11 and 12 act once: they call connect with action 2, 1 or 4 and go straight back
	 * to state 2. They assign menuState directly, so no repaint is forced.
	 */
	static void update()
	{
		switch( LoginScreen.menuState )
		{
		case 1:
			LoginScreen.connect( 2 );
			menuState = 2;
			return;
		case 2:
			// Up and down stop at the ends of the item list instead of wrapping, and each press
			// forces a repaint because the highlight is drawn into the back buffer.
			if( Game.isKeyPressed( 20500 ) )
			{
				if( selectedIndex != 0 )
					selectedIndex--;
				Game.repaintState = 3;
			}
			else if( Game.isKeyPressed( 41280 ) )
			{
				if( selectedIndex != labelIds.length - 1 )
					selectedIndex++;
				Game.repaintState = 3;
			}
			else if( Game.isKeyPressed( 196608 ) )
			{
				if( selectedIndex == 0 )
				{
					Keypad.open( (byte)0 );
				}
				else if( selectedIndex == 1 )
				{
					Keypad.open( (byte)1 );
				}
				else if( selectedIndex == 2 )
				{
					saveCredentials = !saveCredentials;
				}
				else if( selectedIndex == 3 )
				{
					// Both fields must be non-null to log in. A missing name shows message 72, and
					// a name with no password shows message 73.
					if( userName != null && password != null )
					{
						LoginScreen.connect( 3 );
					}
					else if( userName == null )
					{
						Game.showMessage( Game.getTableString( 0, 72 ) );
					}
					else
					{
						Game.showMessage( Game.getTableString( 0, 73 ) );
					}
				}
				else if( selectedIndex == 4 )
				{
					Keypad.open( (byte)2 );
				}
				else if( selectedIndex == 5 )
				{
					Keypad.open( (byte)6 );
				}
				else if( selectedIndex == 6 )
				{
					setMenuState( 5 );
					listIndex = 0;
				}
			}
			else if( Game.isKeyPressed( 262144 ) )
			{
				// The back key leaves this screen for game state 5 and drops any connection.
				Game.setState( 5 );
				closeConnection();
			}

			// only letters and digits are allowed in the user name
			if( userName != null && !isAlphanumeric( userName ) )
			{
				userName = "";
				Game.showNotice( Game.getString( 728 ), -1, 2000 );
			}
			return;
		case 5:
		{
			// Up and down wrap around the NET/WAP choices. Their break exits the switch, so the
			// chooser stays open.
			int length = options.length;
			if( Game.isKeyPressed( 16388 ) )
			{
				if( listIndex != 0 )
					listIndex--;
				else
					listIndex = length - 1;
				break;
			}
			if( Game.isKeyPressed( 33024 ) )
			{
				if( listIndex != length - 1 )
					listIndex++;
				else
					listIndex = 0;
				break;
			}
			// The back key skips the mode change and returns to the menu, key 65536 applies the
			// highlighted mode first, and any other key leaves the chooser open.
			if( !Game.isKeyPressed( 262144 ) )
			{
				if( !Game.isKeyPressed( 65536 ) )
					return;

				// entry 1 selects WAP, anything else selects NET
				if( listIndex == 1 )
				{
					// The WAP choice also turns on PetBattleScreen's alternate route, which the
					// NET branch leaves as it is.
					Game.directMode = false;
					Game.useWap = true;
					Game.proxyMode = false;
					PetBattleScreen.useAltRoute = true;
					modeFlag[ 0 ] = 1;
					ConnectionManager.setMode( true, 6 );
					Game.getString( 726 );
				}
				else
				{
					Game.directMode = false;
					Game.useWap = false;
					Game.proxyMode = false;
					modeFlag[ 0 ] = 0;
					ConnectionManager.setMode( true, 6 );
					Game.getString( 280 );
				}
			}
			setMenuState( 2 );
			return;
		}
		case 6:
		case 7:
		case 8:
		case 9:
			return;
		case 10:
			if( Game.isKeyPressed( 262144 ) || Game.isKeyPressed( 196640 ) )
				setMenuState( 2 );
			break;
		case 11:
			LoginScreen.connect( 1 );
			menuState = 2;
			return;
		case 12:
			LoginScreen.connect( 4 );
			menuState = 2;
			return;
		}
	}
	
	static void render(Graphics pGraphics)
	{
		// States 1 and 12 draw nothing here, because update() moves them on within the same tick.
		switch (menuState)
		{
		case 2:
		case 11:
			drawMenuPanel( pGraphics );
			break;
		case 5:
			drawMenuPanel( pGraphics );
			Painter.drawChoiceDialog( pGraphics, Game.getString( 724 ), options, listIndex, 142, true, Game.getString( 725 ), true );
			break;
		case 6:
			drawLoginPanel( pGraphics );
			// State 6 fills string 722 with prefix and suffix before showing it.
			Game.drawMessageBox( pGraphics, Game.getText( 162 ), StringUtil.format( Game.getString( 722 ), prefix, suffix ) );
			break;		
		case 7:
			drawLoginPanel( pGraphics );
			Game.drawMessageBox( pGraphics, Game.getText( 162 ), Game.getString( 721 ) );
			break;
		case 8:
			drawLoginPanel( pGraphics );
			Game.drawMessageBox( pGraphics, Game.getText( 162 ), Game.getText( 276 ) );
			break;
		case 9:
			drawLoginPanel( pGraphics );
			Game.drawMessageBox( pGraphics, Game.getText( 162 ), Game.getText( 277 ) );
			break;
		case 10:
			{
				Painter.drawMessageDialog( pGraphics, Game.getString( 708 ), 150, 50, false, null, true );
			}
			break;
		}
	}

		private static void drawLoginPanel(Graphics pGraphics)
		{   
	        // The background is painted into the back buffer only on a full repaint. repaintState
	        // then returns to 0, and later frames just copy the buffer.
	        if ( Game.repaintState == 3 )
	        {
            	Painter.drawScreenBackground( Game.backBufferGraphics, true, 2, 3, Game.getTableString( 0, 0 ) );
            	Game.sprites.paint( Game.backBufferGraphics, 4, 0, 0, 0 );
            	Game.repaintState = 0;
            }

	        // The status text is fetched once and kept until needsLayout is set again.
	        if (needsLayout)
	        {
	          statusText = Painter.getStatusText(4, 0);
	          needsLayout = false;
	        }

	        // draw the backbuffer on the graphics buffer
	        pGraphics.drawImage( Game.backBuffer, 0, 0, 0 );

	        // first input box
	        Game.sprites.paintAt(6, 23, 100, 0);
	        Painter.drawTextField(pGraphics, 108, 101, 116, 14, true);          
	        TextDraw.setColors(pGraphics, 5385734, -3066322, -1);
	        TextDraw.drawString(pGraphics, Game.getTableString(0, 266), 38, 105, 0);
	        TextDraw.drawString(pGraphics, userInput, 112, 105, 0);        
	        
	        // second input box
	        Game.sprites.paintAt(6, 23, 140, 0);
	        Painter.drawTextField(pGraphics, 108, 141, 116, 14, false);
	        TextDraw.setColors(pGraphics, 5385734, -3066322, -1);
	        TextDraw.drawString(pGraphics, Game.getTableString(0, 275), 38, 145, 0);
	        TextDraw.drawString(pGraphics, null, 112, 145, 0);

	        pGraphics.setColor(16777215);
	        pGraphics.fillRect(100, 180, 40, 14);
	        TextDraw.setColors(pGraphics, 5385734, -3066322, -1);
	        if (statusText != null)
	        	TextDraw.drawString(pGraphics, statusText, 120, 185, 1);
		}


	        private static void drawMenuPanel(Graphics pGraphics)
	{
   	    // The highlight for items 0 to 2 is painted into the cached back buffer, so it changes
   	    // only on a full repaint. Buttons are highlighted on every frame through i ==
   	    // selectedIndex.
   	    if (Game.repaintState == 3)
        { 
        	Graphics g = Game.backBufferGraphics;    	 

        	Painter.drawScreenBackground(  g, true, 2, 3, Game.getTableString( 0, 150 ));              	 
        	Game.sprites.paint( g, 3, 0, 0, 0 );
                        
            // paint first box
            if( selectedIndex == 0 )
            {
              // Both input boxes are placed 3 pixels left of the end of label 0, so they line up
              // under the first label.
              Painter.drawSelection( Game.backBufferGraphics,  48 + TextDraw.stringWidth( Game.getTableString( 0, labelIds[ 0 ]) ) - 3, 67, 116, 14 );
            }
            
            // paint second box
            else if( selectedIndex == 1 )
            {
              Painter.drawSelection( Game.backBufferGraphics, 48 + TextDraw.stringWidth( Game.getTableString( 0, labelIds[ 0 ]) ) - 3, 100, 116, 14 );
            }
            
            // paint the checkbox
            else if( selectedIndex == 2 )
            {
              Painter.drawSelection( Game.backBufferGraphics, 87, 129, 14, 14);
            }
            
            Game.repaintState = 0;
        }
	
    // draw the backbuffer on the graphics buffer
    pGraphics.drawImage( Game.backBuffer, 0, 0, 0 ); 

    for( int i = 0; i < labelIds.length; i++ )
    {
        // Colours are reset on each pass before the branch for that index sets its own style.
        TextDraw.setColors(  pGraphics, 0, 0, -1 ); 

        if (i == 2) // checkbox label
        {              
            TextDraw.setColors(  pGraphics, -13559551, -2242154, 4 );
            TextDraw.drawString(  pGraphics, Game.getTableString( 0, labelIds[ i ]), 105, 129, 0); 
        }
        
        else if (i < 2) // input box labels
        {
        	 TextDraw.setColors(  pGraphics, -2935, -13469403, 4);
             TextDraw.drawString(  pGraphics, Game.getTableString( 0, labelIds[ i ]), 48, 69 + i * 33, 0 );
        }
            
        else if (i > 2) // buttons
        {
            // Items 3 to 6 map to button layout slots 0 to 3.
            int buttonIndex = i - 3;
            TextDraw.setColors(  pGraphics, -5770001, -16631248, 4 );
            Painter.drawButton( pGraphics, Game.getTableString( 0, labelIds[ i ]), ButtonLayout.x[ buttonIndex ], ButtonLayout.y[ buttonIndex ], i == selectedIndex);
        }
    }

    
	if (saveCredentials)
    {
	  Game.sprites.paintAt( 38, 88, 129, 0 );
    }
   
    // put the entered user name here
	if (userName != null)
	{
	    TextDraw.setColors(  pGraphics, 0xFFFFFF, 0xFFFFFF, 1 );
        TextDraw.drawText(  pGraphics, userName, 84, 69 );
	}
			
	// the password is shown masked
	String maskedPassword = "";
	// Only the length of the password is shown, one asterisk for each character, so a 5-character
	// password appears as "*****".
	if (password != null)
	{
		for (int i = 0; i < password.length() ;i++)
			maskedPassword  = maskedPassword +"*";
	}
	TextDraw.setColors(  pGraphics, 0xFFFFFF, 0xFFFFFF, 1 );
    TextDraw.drawText(  pGraphics, maskedPassword, 84, 104);

    // The footer shows which route, WAP or NET, the next connect() will use.
    String modeName = ((Game.useWap)? "WAP": "NET");
    TextDraw.drawString(  pGraphics, Game.getString( 727 ) + modeName, 20 + 100, 300, 1 );
}


	public static boolean isAlphanumeric(String username)
	{
	    for(int i = 0; i <username.length(); i++ )
	    {
	        char c = username.charAt(i);
	        // Checks ASCII ranges, so only 0-9, A-Z and a-z pass. For example, '_' (95) falls
	        // between 'Z' (90) and 'a' (97) and fails. An empty string returns true, and a null
	        // argument throws, so callers check for null first.
	        if( c < '0' || (c > '9' && c < 'A')|| (c > 'Z' && c < 'a') || (c > 'z') ) {
	            
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Moves the selection back to the first field and clears the name, password and typed input,
	 * so hasCredentials() then returns false.
	 */
	public static void clearCredentials()
	{
		// reset credentials
		selectedIndex = 0;

		userName = null;
		password = null;
		userInput = null;
	}
	
}
