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
	public byte variant;
	public int offsetX;
	public int offsetY;
	/** Creature kind, picking the body size. */
	private byte kind;
	private int[] parts = new int[ 10 ];
	private int frame;

	public void init(String code, int count, byte newKind, byte flags)
	{
		name = null;
		level = count;
		kind = newKind;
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
