import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are list entries (name, colors, user id), and the static members hold the screen's
 * state.
 */
final class FriendList
{
	public static int selected = 0, topIndex = 0;

	/**
	 * Two options are used when the local player's entry is selected and three otherwise; update
	 * wraps subSelection at 1 and 2 to match.
	 */
	private static int[] pairOptionIds = { 134, 129 };
	private static int[] tripleOptionIds = { 134, 123, 129 };
	public static Vector entries = new Vector();

	private static int subSelection = 0;
	public String name;
	public int textColor, bgColor, userId;

	public static String infoText;

	private static int state = 0;
	private static final int ENTRY_LIST = 1, ACTION_MENU = 2, CONFIRM_MENU = 3, INFO_POPUP = 4;

	/**
	 * Resetting subSelection opens each state on its first option.
	 */
	public static void setState( int nState )
	{
		state = nState;
		subSelection = 0;

		// force a full repaint
		Game.repaintState = 3;
	}

	public static void render( Graphics pGraphics )
	{
		switch( state )
		{
		case ENTRY_LIST:
		{
			int leftSoftKey = 2;
			int rightSoftKey = 3;
			int rowCount = 8;
			int width = 185;
			int panelY = 59;
			int panelWidth = 193;
			int panelHeight = 195;
			int panelX = 24;
			int rowX = 28;

			// draw the panel background
			Painter.drawPanelBackground( pGraphics, leftSoftKey, rightSoftKey, Game.getString( 622 ), true );
			// paint the "friend list" title text
			Game.drawTitle( pGraphics, Game.getString( 623 ) );

			// draw the list container
			Painter.drawPanel( pGraphics, panelX, panelY, panelWidth, panelHeight, false, "", false );

			// loop over list entries
			int listSize = entries.size();
			// The scroll bar appears from 8 entries, the number of rows drawn.
			if( entries.size() >= 8 )
			{
				Game.drawScrollBar( pGraphics, 0, 0, false, 0, true, 115, 88, 249 );
			}

			// Rows are 23 px apart. Entry e is drawn on row e + 1, after the local player's row at
			// topIndex.
			for( int j = topIndex; j < ( topIndex + rowCount ); j++ )
			{
				// Entry selected sits on row selected + 1; e.g. selected 1 with topIndex 0 puts
				// the box at y = 59 + 6 + 46 = 111.
				if( selected + 1 == j )
				{
					// draw the selection box
					Painter.drawSelection( pGraphics, rowX, ( panelY + 6 ) + ( 23 * ( j - topIndex ) ), width, 20 );
				}

				// paint the dark red line under the item
				pGraphics.setColor( 7035466 );
				// The line under visible row r lies at panelY + 5 + (r + 1) * 23, e.g. 87 for the
				// first row.
				pGraphics.drawLine( rowX + 1, ( panelY + 5 ) + ( ( j - topIndex + 1 ) * 23 ), rowX + width - 1,
						( panelY + 5 ) + ( ( j - topIndex + 1 ) * 23 ) );

				String name = Game.localPlayer.name;
				int bgColor = Game.localPlayer.bgColor;
				int textColor = Game.localPlayer.textColor;

				// is this the first item?
				if( j == topIndex )
				{
					// paint a little dark red separator on the first row
					pGraphics.setColor( 7035466 );
					pGraphics.fillRect( 91 + 2, ( panelY - 1 ) + ( ( j - topIndex ) * 23 ), 1, 29 );

					TextDraw.setColors( pGraphics, -597591, -13032703, 4 );
					TextDraw.drawString( pGraphics, Game.getString( 625 ), ( rowX + 2 + 33 ), ( panelY + 8 ), 17 );

					// the first row shows the local player's name
					if( name != null )
					{
						Painter.drawName( pGraphics, name, 158, ( panelY + 8 + ( ( j - topIndex ) * 23 ) ), textColor, bgColor );
					}
				}

				// Bounding j by listSize keeps elementAt(j - 1) in range, and rows past the end
				// get only their line.
				if( j > topIndex && j <= listSize )
				{
					if( j - topIndex < 8 )
					{
						// row j shows entry j - 1, since the first row is the local player
						FriendList entry = ( FriendList )entries.elementAt( j - 1 );
						if( entry != null )
						{
							Painter.drawName( pGraphics, entry.name, 120,
									( panelY + 8 + ( ( j - topIndex ) * 23 ) ), entry.textColor, entry.bgColor );
						}
					}
				}
			}

			Game.repaintState = 0;

			break;
		}
		case ACTION_MENU:

			// This is redrawn only while repaintState is non-zero; update sets it to 3 on every
			// pass in this state.
			if( Game.repaintState != 0 )
			{

				// show the member options
				if( selected == 0 )
				{
					Painter.drawOptionMenu( pGraphics, 1, pairOptionIds, 135, subSelection, true, true, false );
				}
				else
				{
					Painter.drawOptionMenu( pGraphics, 1, tripleOptionIds, 135, subSelection, true, true, false );
				}

				Game.repaintState = 0;
			}

			break;
		case CONFIRM_MENU:

			// Option 0 confirms and 1 cancels, matching how update reads subSelection.
			String options[] = { Game.getTableString( 0, 2 ), Game.getTableString( 0, 39 ) };

			Painter.drawChoiceDialog( pGraphics, Game.getString( 624 ), options, subSelection, 140, true, "", true );

			break;

		case INFO_POPUP:
			// selected must be a valid index into entries here.
			FriendList entry = ( FriendList )entries.elementAt( selected );
			if( entry != null )
			{
				String text = Game.getString( 626 );

				// There are at most two parts. A non-null second part gets heading 627 above it,
				// and null or empty parts are skipped.
				String[] parts = StringUtil.split( infoText, ";", 2 );
				for( int i = 0; i < parts.length; i++ )
				{
					if( i == 1 )
					{
						if( parts[i] != null )
						{
							text += Game.getString( 627 );
							text += "\n";
						}
					}

					if( parts[i] == null )
						continue;
					if( parts[i].equals( "" ) )
						continue;
					text += parts[i];
					text += "\n";

				}

				// replace all ";" with "\n"
				text = StringUtil.replace( text, ";", "\n" );
				String[] lines = StringUtil.wrap( text, 110, "" );
				// Two spare lines of 13 px hold the name and padding; e.g. 4 wrapped lines give 78
				// px and y = (320 - 78) / 2 = 121.
				int height = ( lines.length + 2) * 13;
				
				int x = 50;				
				int y = (320 - height)/2;
						
				
				Painter.drawPanel( pGraphics, x, y, 140, height, false, "", true );
				Painter.drawName( pGraphics, entry.name, 60 + 60, ( y+6 ), entry.textColor, entry.bgColor );
				TextDraw.setColors( pGraphics, ( -597591 ), ( -13032703 ), ( 4 ) );

				for( int p=0; p < lines.length; p++ )
					TextDraw.drawString( pGraphics, lines[p], 60, ( y + 6 + (13 * (p+1)) ), 4 );
			}
			break;
		}
	}

	public static void update()
	{
		// Every branch returns or breaks, so the body runs once per call.
		while( true )
		{
			switch( state )
			{
			case ENTRY_LIST:

				if( Game.isKeyPressed( 262144 ) )
					Game.goBack();
				else if( Game.isKeyPressed( 16388 ) )
				{
					if( selected > 0 )
					{
						if( --selected < topIndex )
							topIndex--;
					}
					else
					{
						// Wrapping to the last entry puts it six rows below topIndex, on the
						// bottom row; e.g. 10 entries give topIndex 3 and selected 9.
						int maxVisible = 6;
						
						// handle wraparound
						if( entries.size() - 1 > maxVisible )
							topIndex = ( entries.size() - 1 ) - maxVisible;
						selected = entries.size() - 1;
					}
				}
				else if( Game.isKeyPressed( 33024 ) )
				{
					if( selected < entries.size() - 1 )
					{
						// The list scrolls once the selection passes topIndex + 6, and wrapping
						// down resets it to the top.
						if( ++selected > topIndex + 6 )
							topIndex++;
					}
					else
					{
						topIndex = 0;
						selected = 0;
					}
				}
				else if( Game.isKeyPressed( 196640 )
						|| Game.isKeyPressed( 196608 ) )
				{
					setState( ACTION_MENU );
				}

				// keep the selection inside the visible rows
				if( selected != entries.size() - 1 && selected == ( topIndex + 6 ) )
				{
					topIndex++;
				}
				else if( selected != 0 && selected == ( topIndex ) )
				{
					topIndex--;
				}

				return;
			case ACTION_MENU:
					FriendList entry;
					if( Game.isKeyPressed( 196640 )
							|| Game.isKeyPressed( 196608 ) )
					{
						entry = ( FriendList )entries.elementAt( selected );
						if( entry != null )
						{
							// the first entry is the local player and has fewer options
							if( selected != 0 )
							{
								switch( subSelection )
								{
								case 0:
									
									// Chat with an entry carrying the local player's own name
									// returns to the list instead.
									if( Game.localPlayer.name != null )
									{
										if( Game.localPlayer.name.equals( entry.name ) )
										{
											setState( ENTRY_LIST );	
										}
										else
										{
											Game.connection.startChat( entry.userId );
										}
									}
									else
									{
										Game.connection.startChat( entry.userId );
									}
									break;

								case 1:
									Game.connection.sendChallenge( entry.userId );
									break;

								case 2: // BACK TO PREV MENU
									setState( ENTRY_LIST );
									break;
								}
							}
							else
							{
								// With the local name unknown, both options just return to the
								// list.
								if( Game.localPlayer.name != null )
								{
									switch( subSelection )
									{
									case 0:
										Game.connection.startChat( entry.userId );
										break;

									case 1: // BACK TO FRIEND LIST MAIN
										setState( ENTRY_LIST );
										break;
									}
								}
								else
								{
									switch( subSelection )
									{
									case 0:
										setState( ENTRY_LIST );
										break;
									case 1: // BACK TO FRIEND LIST MAIN
										setState( ENTRY_LIST );
										break;
									}
								}
							}
						}
					}
					// cancel
					else if( Game.isKeyPressed( 262144 ) )
						setState( ENTRY_LIST );
					else if( Game.isKeyPressed( 16388 ) )
					{
						// Wrap limits 1 and 2 match the two option arrays drawn in render.
						if( subSelection > 0 )
							subSelection--;
						else
						{
							// the local player's entry has only two options
							if( selected == 0 )
								subSelection = 1;
							else
								// handle wraparound by going to the end
								subSelection = 2;
						}
					}
					else if( Game.isKeyPressed( 33024 ) )
					{
						if( selected == 0 )
						{
							// the local player's entry has only two options
							if( subSelection < 1 )
								subSelection++;
							else
								// handle wraparound by going to the start
								subSelection = 0;
						}
						else
						{
							if( subSelection < 2 )
								subSelection++;
							else
								// handle wraparound by going to the start
								subSelection = 0;
						}
					}
				

				// should redraw the optionsbox
				Game.repaintState = 3;

				return;
			case CONFIRM_MENU:

				// cancel
				if( Game.isKeyPressed( 262144 ) )
					setState( ACTION_MENU );
				else if( Game.isKeyPressed( 16388 ) )
				{
					if( subSelection > 0 )
						subSelection--;
					else
					{
						subSelection = 1;
					}
				}
				else if( Game.isKeyPressed( 33024 ) )
				{
					if( subSelection < 1 )
						subSelection++;
					else
					{
						subSelection = 0;
					}
				}
				else if( Game.isKeyPressed( 196640 )
						|| Game.isKeyPressed( 196608 ) )
				{
					switch( subSelection )
					{
					case 0:
						// Confirming sends the request for the selected entry and stays in this
						// state.
						entry = ( FriendList )entries.elementAt( selected );
						if( entry != null )
						{
							Game.connection.confirmRequest( entry.userId );
						}

						break;

					case 1: // CANCEL
						// go back to the ACTION_MENU
						setState( ACTION_MENU );
						break;
					}
				}

				// should redraw the optionsbox
				Game.repaintState = 3;

				return;
			case INFO_POPUP:
				if( Game.isKeyPressed( 262144 ) || Game.isKeyPressed( 196640 )
						|| Game.isKeyPressed( 196608 ) )
				{
					setState( ENTRY_LIST );
				}

				Game.repaintState = 3;
				break;
			}

			break;
		}
	}
}
