/**
 * A player character: the local player (GameCore.player) or one whose sheet is viewed. The
 * statics are the local player's counters.
 */
public class Actor extends Entity
{
	public static int gold;
	public static int points;
	public static int hp;
	public static int mp;
	public static int exp;
	public static int maxExp;
	public static int bankGold;
	public static int charm;
	public static int friendCount;
	public static int friendMax;
	public static int killCount;
	public static int deathCount;
	public static int storageUsed;
	public static int storageSize;
	public static int storageExtra;

	public int x;
	public int y;
	public int level;
	public int actorId;
	public int rank;
	public int profession;
	public int factionIndex;
	public int honor;
	public int merit;
	public boolean fullInfo;
	/** Attack, defence and the other values of the character sheet, indices 0 to 14. */
	public int[] attributes = new int[ 15 ];
	/** The nine numbered cells of the equipment screen's third page. */
	public ItemSlot[] equipped = new ItemSlot[ 9 ];
	/** The player's team, 0 for none, and faction by name. */
	public int teamId;
	public String factionName = "";
	public String guildName = "";
	public String guildTitle = "";

	/** Equips the card and tells the server. */
	public void equipCard(Card card)
	{
		card.equipped = true;
		GameCore.net.equipCard( card.id );
	}
}
