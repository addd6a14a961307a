import java.io.DataInputStream;

/**
 * One player's profile; MainCanvas.playerData is the own one, the others live in the table cache
 * by id. The statics are the own account, its economy and HUD state; current is the own actor on
 * the map.
 */
public class PlayerData {
	public static String playerName;
	public static String playerPassword;
	public static ObjectCache cache = new ObjectCache(64);
	public static DetailPanel current = new DetailPanel();
	public static Item[] equipSlots = new Item[8];
	public static int hpBonus, mpBonus, atkBonus, defBonus, spdBonus, critBonus;
	public static int honor, merit, prestige, gold, silver, coupons, points, luck;
	/** guildMp: reply 37's mp, a guild value beside fp, xp and tp, not the player's mana. */
	public static int guildRank, guildMp, fp, xp, tp, waitTime, mailCount, pendingCount, pendingSoftKey;
	public static int bubbleCount, totalBytes, loadedBytes;
	public static String titleText, subTitle, rankName, guildTag, notice, guildName;
	public static short titleId;
	public static byte moveType;
	public static boolean isVip, isFrozen;
	public static boolean unlockA, unlockB, unlockC, unlockD, unlockE;
	public static long lastHitTime;

	static {
		// The own actor on the map is of type 3.
		current.type = 3;
	}

	public int playerId;
	public String name = "";
	public String nickname = "";
	/** "?" until reply 7 or 14 has filled the player in. */
	public String tag = "?";
	public String homeName;
	public int avatarIndex, level, rank, energy, bits;
	public int hp, mp;
	/** drawStatusBar divides by these. */
	public int maxHp = 1, maxMp = 1;
	/** The martial school chosen (2..9); below 2 none yet. */
	public byte skillLevel;
	public byte skinTone, hairStyle, faceType;
	public boolean hidden;
	public Combat active;

	public PlayerData() {
	}

	/** The second value is not kept: nothing reads it. */
	public PlayerData(int id, int unused) {
		playerId = id;
	}

	/** The player with this id; an unknown one is added as a placeholder with tag "?". */
	public static PlayerData getPlayer(int id) {
		PlayerData player;
		if ((player = findPlayer(id)) == null)
			cache.put(new Integer(id), player = new PlayerData(id, 0));
		return player;
	}

	public static PlayerData find(int id) {
		// Never null.
		return getPlayer(id);
	}

	/** Null when the id is not in the table. */
	public static PlayerData findPlayer(int id) {
		// Hashtable matches keys by equals, so a fresh Integer finds the entry.
		return (PlayerData) cache.get(new Integer(id));
	}

	/** The skill set in use; before reply 107 names one it is set 1. */
	public Combat getActive() {
		if (active == null)
			(active = new Combat()).index = 1;
		return active;
	}

	public PlayerData getRank() {
		return this;
	}

	public PlayerData getSkill() {
		return this;
	}

	/**
	 * PLAYER = str name, str tag, i8 avatarIndex, i16 level, i8 rank, i8 skillLevel, i32 hp, i32 maxHp,
	 * i32 mp, i32 maxMp, i32 energy.
	 * 6 (own player): PLAYER, u8 unlock bits (bit 0 unlockA .. bit 4 unlockE), u8 n, n×{i8 equip slot 0..7, ITEM45}.
	 * 7 (the players asked for): u8 n, n×{i32 id, PLAYER}. 14 (one player): i32 id, PLAYER.
	 * 12 (bars of one player, the own one too): i32 id, i32 hp, i32 mp.
	 */
	public void readFrom(int cmd, DataInputStream in) throws Exception {
		if (cmd == 6) {
			read(in);
			// Bits above 4 are ignored.
			int unlockBits = in.read();
			unlockA = (unlockBits & 1) != 0;
			unlockB = (unlockBits & 2) != 0;
			unlockC = (unlockBits & 4) != 0;
			unlockD = (unlockBits & 8) != 0;
			unlockE = (unlockBits & 16) != 0;
			// Slots not listed in the reply stay null.
			equipSlots = new Item[8];
			for (int n = in.read(); n > 0; n--) {
				// The slot must be 0..7.
				int slot = in.readByte();
				(equipSlots[slot] = new Item()).readFrom(45, in);
			}
		} else if (cmd == 7) {
			for (int n = in.read(); n > 0; n--)
				byId(in.readInt()).read(in);
		} else if (cmd == 14) {
			byId(in.readInt()).read(in);
		} else if (cmd == 12) {
			// Only the current bars change; maxHp and maxMp keep their values.
			PlayerData player = byId(in.readInt());
			player.hp = in.readInt();
			player.mp = in.readInt();
		}
	}

	private PlayerData byId(int id) {
		// The own id updates this object itself; any other id goes through the cache, which adds a
		// placeholder if needed.
		return id == playerId ? this : getPlayer(id);
	}

	private void read(DataInputStream in) throws Exception {
		name = MainCanvas.readString(in);
		tag = MainCanvas.readString(in);
		avatarIndex = in.readByte();
		level = in.readShort();
		rank = in.readByte();
		skillLevel = in.readByte();
		hp = in.readInt();
		maxHp = in.readInt();
		mp = in.readInt();
		maxMp = in.readInt();
		energy = in.readInt();
	}
}
