import javax.microedition.lcdui.Graphics;

/** A pet of the player's three slots; new Pet() is an empty slot (id -1). */
public class Pet
{
	public int id = -1;
	public String name;
	public int level;
	/** Growth stage; its text is 140 + stage. */
	public int stage;
	/** Index in Categories.names. */
	public int category;
	public String title;
	public byte preferredCategory;
	/** The pet the player plays with: its name and id, and its stats as the server sent them. */
	public static String petName;
	public static int petId;
	public static String[] statNames = new String[ 20 ];
	public static long[] stats = new long[ 20 ];
	public static int statPage;
	public static boolean statsLocked;
	/** Stats 6 to 11 raised by an item, one bit each. */
	public static int boostMask;
	/** 0 calm, 1 eager, 2 wild; cycled from the quick bar. */
	public static int mood;
	/** The pet's picture; null draws none. */
	public javax.microedition.lcdui.game.Sprite sprite;
	public byte variant;
	public int offsetX;
	public int offsetY;
	/** Creature kind, picking the body size. */
	private byte kind;
	private int[] parts = new int[ 10 ];
	private int frame;

	public void init(String code, int newLevel, byte newKind, byte flags)
	{
		name = null;
		level = newLevel;
		kind = newKind;
	}

	/** True when the player is in a guild: it has members. */
	public static boolean isGuildMember()
	{
		return Game.guildMembers.size() > 0;
	}

	public static String formatStat(int value)
	{
		return "" + value;
	}

	public void setPart(int slot, int partId)
	{
		parts[ slot ] = partId;
	}

	/** Steps the idle animation; animate false holds the first frame. */
	public void refresh(boolean animate)
	{
		frame = animate ? (frame + 1) % 8 : 0;
	}

	public void update()
	{
		refresh( true );
	}

	public void draw(Graphics g, int x, int y)
	{
		draw( g, x, y, true );
	}

	/** Placeholder art: the outline of the body, feet at (x, y), bobbing while animated. */
	public void draw(Graphics g, int x, int y, boolean outline)
	{
		int w = 30 + kind * 6;
		int h = 36 + kind * 6;
		int bob = frame < 4 ? 0 : 1;
		g.setColor( variant == 0 ? 0xC0C0C0 : 0xE0C080 );
		g.drawRect( x - w / 2 + offsetX, y - h - bob + offsetY, w, h );
	}
}
