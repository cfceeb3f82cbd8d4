import javax.microedition.lcdui.Graphics;

/**
 * One stack of items in a grid: what the server sent about it, the amount reserved for a move
 * (pending) and where the reserved units came from (positions).
 */
public final class ItemSlot
{
	/** The info popup's text, built from the item last opened in it. */
	public static String infoText = "";
	public static String[] currencyNames = { GameCanvas.text( 0, 1400 ), GameCanvas.text( 0, 1401 ) };
	public static int[] socketColorTable = { 0xFF4040, 0x40FF40, 0x4080FF };

	public int id;
	public short count;
	public short maxStack = 1;
	/** Index of the stack in the bag, sent back with every request about it. */
	public byte slot;
	public int pending;
	public int price;
	public int sellPrice;
	public int currencyType;
	/** 0 plain, 1 equipment, 3 only shows its info, 4 a kind of its own. */
	public int kind;
	public int typeFlags;
	/** 1 material, 2 a pet's (spirit) item. */
	public int type;
	public int level;
	public int profession;
	public int enhanceLevel;
	public int equipSlot;
	public int durability;
	public int maxDurability;
	public int matchState;
	public int bound;
	/** null until the server was asked for it. */
	public String name;
	public String description;
	public String note;
	public String suffix = "";
	public short quality;
	public byte[] marks;
	/** The 14 stats of equipment, or the values of other items. */
	public int[] params = new int[ 0 ];
	public byte socketCount;
	public int[] socketItems;
	public int[] socketIcons;
	public int[] socketFrames;
	public int[] socketColors;
	public long useTime;
	public long cooldown;
	/** The key of an item a message line links to (its record's field 10). */
	public long uniqueId;
	/** What an item with flag 32768 acts on; the stand-in sends no such item. */
	public int[] targets = new int[ 0 ];
	/** Per source slot, slot << 8 | amount; 0 is unused. */
	public int[] positions = new int[ 8 ];

	/** The item's value: its price. */
	public int getValue()
	{
		return price;
	}

	public boolean hasFlag(int flag)
	{
		return (typeFlags & flag) != 0;
	}

	public boolean hasType(int t)
	{
		return type == t;
	}

	public boolean isKind(short k)
	{
		return hasType( k );
	}

	public boolean isMaterial()
	{
		return hasType( 1 );
	}

	public boolean isSpiritItem()
	{
		return hasType( 2 );
	}

	/** Bought and moved as a whole stack by default. */
	public boolean isBulk()
	{
		return hasFlag( 64 );
	}

	/** Worn or placed at once by action 61. */
	public boolean isPlaceable()
	{
		return hasFlag( 16 );
	}

	public boolean isMarked()
	{
		return marks != null && marks.length > 0;
	}

	/** Flag 1 marks an item that cannot be used. */
	public boolean canUse()
	{
		return !hasFlag( 1 );
	}

	public String namePrefix(boolean full)
	{
		return full && bound == 1 ? GameCanvas.text( 0, 1402 ) : "";
	}

	public int stat(int i)
	{
		return i < params.length ? params[ i ] : 0;
	}

	public int qualityColor()
	{
		return TextRenderer.qualityColor( quality );
	}

	/** Fills infoText with the item's name, description and stats and gives its line count. */
	public int infoLineCount()
	{
		String s = name + (enhanceLevel > 0 ? " +" + enhanceLevel : "") + "\n" + (description == null ? "" : description);
		for( int i = 0; kind == 1 && i < 14; i++ )
			if( stat( i ) != 0 )
				s += "\n" + Texts.statNames[ i ] + ": " + stat( i );
		if( maxDurability > 0 )
			s += "\n" + GameCanvas.text( 0, 1403 ) + durability + "/" + maxDurability;
		infoText = s;
		return TextLayout.wrap( infoText, 130 )[ 0 ];
	}

	public int positionCount()
	{
		int n = 0;
		for( int i = 0; i < positions.length; i++ )
			if( positions[ i ] != 0 )
				n++;
		return n;
	}

	public void addPosition(int from, int amount)
	{
		for( int i = 0; i < positions.length; i++ )
			if( positions[ i ] == 0 || positions[ i ] >> 8 == from )
			{
				positions[ i ] = from << 8 | ((positions[ i ] & 0xFF) + amount);
				return;
			}
	}

	public void clearPositions()
	{
		positions = new int[ 8 ];
	}

	public void copyFrom(ItemSlot s)
	{
		id = s.id;
		count = s.count;
		maxStack = s.maxStack;
		slot = s.slot;
		price = s.price;
		sellPrice = s.sellPrice;
		currencyType = s.currencyType;
		kind = s.kind;
		typeFlags = s.typeFlags;
		type = s.type;
		level = s.level;
		profession = s.profession;
		enhanceLevel = s.enhanceLevel;
		equipSlot = s.equipSlot;
		durability = s.durability;
		maxDurability = s.maxDurability;
		bound = s.bound;
		name = s.name;
		description = s.description;
		suffix = s.suffix;
		quality = s.quality;
		marks = s.marks;
		params = s.params;
		useTime = s.useTime;
		cooldown = s.cooldown;
	}

	public void applyDelta(int delta)
	{
		count += delta;
	}

	/**
	 * Gives back to the bag amount of the units this stack took from it; returns this stack's index
	 * to remove once it is empty, else -1.
	 */
	public int takeFrom(Dialog bag, int amount)
	{
		for( int i = 0; i < positions.length && amount > 0 && count > 0; i++ )
		{
			int n = Math.min( amount, positions[ i ] & 0xFF );
			ItemSlot source = bag.getSlot( positions[ i ] >> 8 );
			if( n == 0 || source == null )
				continue;
			source.pending -= n;
			positions[ i ] = (positions[ i ] & 0xFF) == n ? 0 : positions[ i ] - n;
			count -= n;
			amount -= n;
		}
		return count <= 0 ? slot : -1;
	}

	public void draw(Graphics g, int x, int y, boolean selected, boolean showCount)
	{
		draw( g, x, y, count, selected, showCount );
	}

	/** Placeholder art: the icon's outline in the quality's colour, and the count. */
	public void draw(Graphics g, int x, int y, int shown, boolean selected, boolean showCount)
	{
		drawIcon( g, x, y, 0 );
		if( showCount && kind != 1 && shown > 1 )
		{
			TextRenderer.setColors( g, 0xFFFFFF, 0, 4 );
			TextRenderer.drawAnchored( g, "" + shown, x + 16, y + 16, Graphics.RIGHT | Graphics.BOTTOM );
		}
	}

	public void drawIcon(Graphics g, int x, int y, int anchor)
	{
		drawSocket( g, anchor == 1 ? x - 8 : x, y, 0, 0, 0, false, false, qualityColor() );
	}

	public static void drawIcon(Graphics g, int x, int y, int icon, int frame, int anchor, boolean selected,
	    boolean framed, int color)
	{
		drawSocket( g, x, y, icon, frame, anchor, selected, framed, color );
	}

	/** An icon's outline, 16 pixels square, in the given colour. */
	public static void drawSocket(Graphics g, int x, int y, int icon, int frame, int anchor, boolean selected,
	    boolean framed, int color)
	{
		g.setColor( color == 0 ? 0xC0C0C0 : color );
		g.drawRect( x, y, 15, 15 );
	}
}
