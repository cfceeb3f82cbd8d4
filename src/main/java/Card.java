import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A battle card: all cards the server knows (cards) and those the player owns (inventory). */
public final class Card
{
	public static Vector cards = new Vector();
	private static Vector owned = new Vector();

	public int id;
	/** Frame of the card's icon in image sheet 25. */
	public int icon;
	public String name;
	/** null until the server sent it. */
	public String description;
	public int cardLevel = 1;
	public boolean locked;
	public boolean equipped;
	public long cooldownTotal;
	public long cooldownStart;

	public static Vector inventory()
	{
		return owned;
	}

	public static Card find(int id)
	{
		for( int i = 0; i < cards.size(); i++ )
			if( ((Card)cards.elementAt( i )).id == id )
				return (Card)cards.elementAt( i );
		return null;
	}

	/** The card a new loadout starts with: the first owned one. */
	public static int defaultId()
	{
		return owned.isEmpty() ? 0 : ((Card)owned.elementAt( 0 )).id;
	}

	/** Takes every card off before a new deck is sent. */
	public static void reset()
	{
		for( int i = 0; i < cards.size(); i++ )
			((Card)cards.elementAt( i )).equipped = false;
	}

	public int level()
	{
		return cardLevel;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public boolean isUsable()
	{
		return owned.contains( this );
	}

	public boolean isEquipped()
	{
		return equipped;
	}

	public boolean hasCooldown()
	{
		return cooldownTotal > 0;
	}

	public void draw(Graphics g, int x, int y, boolean selected)
	{
		ImageBank.get( 25 ).drawFrame( g, icon, x, y, 0 );
	}
}
