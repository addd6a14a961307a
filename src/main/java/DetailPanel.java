import java.util.Vector;

/**
 * An actor on the map: type 0 another player, 1 a monster, 2 an NPC, 3 the own player, -1 the tap
 * marker. posX/posY are its feet in world pixels; the screen point is (posX - scrollX, posY + 50 - scrollY).
 */
public class DetailPanel
{
  public int type;
  /**
   * Compared together with type, so the same number can name actors of different types.
   */
  public int playerId;
  public int posX, posY;
  /** The cell it stands on: tileX the column, tileY the row (reported with message 0). */
  public int tileX, tileY;
  /** The cell the server last gave a player (reply 0); the client walks it there. */
  public byte row, col;
  /** The layer 1..4 (reply 0 state&3 + 1; message 0 sends level - 1). */
  public byte level = 1;
  public String title = "";
  /** Bit 4 dead, 0x200 stunned, 0x400 rooted; the rest are the look's status bits. */
  public int statusFlags;
  /** The walk path: Integer cells, the next one first. */
  public Vector path = new Vector();
  /** Effects to play, byte[4] {effect, tick, damage high, damage low}. */
  public Vector frames = new Vector();
  public byte frame;
  public boolean mirrored;
  public boolean selected;
  /** The target (on the own player). */
  public DetailPanel activeDetail;
  public int skillIndex;
  /** Last known hp of a monster or a hit player; an NPC keeps 0. Above 0 it can be auto-targeted. */
  public int count;
  /** Following the party leader (message 23). */
  public boolean isLocked;
  public boolean inCombat;
  /** Party leader. */
  public boolean isHost;
  public boolean visible, isFull, highlight, enabled;
  public boolean autoMove;
  /** Mounted (look bit 0; message 85). */
  public boolean autoAttack;
  public boolean loggedIn;
  public int actionState;
  public String mapName;
  public int mapId;
  /** The last target of a multi-target attack; attached is set on that target. */
  public DetailPanel parent;
  public boolean attached;
  public byte slot;
  public int energy;
  /** The own player lost hp: flashed once. */
  public boolean hurtFlash;
  public byte tier;
  public int pageOffset;
  /** NPC quest state, the TaskIcons.taskImages index; -1 none. */
  public byte state = -1;
  public int value, amount;
  public byte group, rank;
  /** The NPC's layer, set by Guild.setupPanel for MenuItem.showDetail to place it with. */
  public int columns;

  /** One actor per type and id: the lists are probed with fresh panels. */
  public boolean equals(Object o)
  {
    // Equality on type and playerId only, so a fresh panel with those two finds the listed one by
    // contains, indexOf or removeElement.
    return o instanceof DetailPanel && ((DetailPanel)o).type == type && ((DetailPanel)o).playerId == playerId;
  }

  public int hashCode()
  {
    // Must stay consistent with equals: it uses the same two fields.
    return type * 31 + playerId;
  }
}
