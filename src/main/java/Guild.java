import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The actors on the map (DetailPanel): their lists, placing, walking, hits and drawing. Sprite art
 * is blank, so actors are drawn as plain figures in the colour of their type.
 */
public class Guild
{
  /** Pixels an actor walks per frame. */
  static final int STEP = 4;
  /** Frames an effect plays. */
  static final int TICKS = 4;
  /** The other players on this map (rebuilt by reply 0). */
  public static Vector detailList = new Vector();
  /** Player id (Integer) -> DetailPanel, kept across maps. */
  public static Hashtable playerCache = new Hashtable();
  /** Every actor present, rebuilt each frame by collectDetails. */
  public static Vector visibleDetails = new Vector();
  /** The other side in the own side's fights, taken in turn as the next target. */
  public static Vector targetQueue = new Vector();
  /** Auto-fight setting (record 4) and auto-fight running. */
  public static boolean autoFightEnabled, autoFighting;
  public static boolean ready, battleMode, inSiege, observing, pendingMove;
  public static String currentMapName;
  public static int currentMapId;
  public static int lastX, lastY;

  public static void initPanel(DetailPanel actor, int type, int id, String title)
  {
    actor.type = type;
    actor.playerId = id;
    actor.title = title;
  }

  /** The tap marker; its effect (111) is queued by each tap. */
  public static void initMarker(DetailPanel actor, int type, int id, int effect)
  {
    initPanel(actor, type, id, "");
  }

  /** An NPC: its layer waits in columns until MenuItem.showDetail places it. */
  public static void setupPanel(DetailPanel actor, int type, short id, byte level)
  {
    initPanel(actor, type, id, "");
    actor.columns = level;
  }

  public static void addPanel(DetailPanel actor)
  {
    // refreshDetail adds again each frame, so the check keeps each actor listed once.
    if(!visibleDetails.contains(actor))
      visibleDetails.addElement(actor);
  }

  /** Stands the actor on the centre of cell (row, col) of the map and stops its walk. */
  public static void placePanel(DetailPanel actor, int row, int col, int level, Listener map)
  {
    int[] p = map.tileOffset(row, col);
    actor.posX = p[0];
    actor.posY = p[1] + Listener.tileH / 2;
    actor.tileY = row;
    actor.tileX = col;
    actor.level = (byte)level;
    actor.mapName = map.areaName;
    actor.mapId = map.mapId;
    actor.path.removeAllElements();
  }

  public static void layoutPanel(DetailPanel actor, int row, int col, int level, Listener map)
  {
    placePanel(actor, row, col, level, map);
  }

  public static void placeAtSpawn(DetailPanel actor, int spawn, int level, Listener map)
  {
    int cell = map.spawnPoints[spawn];
    // Spawn cells are row * width + col; with width 20, cell 45 is row 2, col 5.
    placePanel(actor, cell / map.width, cell % map.width, level, map);
  }

  /** The own player's panel for the own id, else the known player's, or null. */
  public static DetailPanel findPanel(int id)
  {
    // The own id never reads playerCache.
    return id == MainCanvas.playerData.playerId ? PlayerData.current : (DetailPanel)playerCache.get(new Integer(id));
  }

  /** Only the mount shows: the sprites that skin, hair and face would pick are blank. */
  public static void applyLook(DetailPanel actor, byte skin, byte hair, byte face, boolean mounted)
  {
    actor.autoAttack = mounted;
  }

  /** Nothing to rebuild: the placeholder figures are drawn from the panel's fields each frame. */
  public static void refreshPanel(DetailPanel actor)
  {
  }

  /** Loads that frame of sprite group 4 (the only group), as DrawHelper.draw takes it. */
  public static void loadGroup(int group, int frame)
  {
    ChatController.loadFrame(frame, DrawHelper.gbGroup, "/gb/");
  }

  /** Faces the own player towards its target. */
  public static void faceTarget(DetailPanel self)
  {
    if(self.activeDetail != null)
      self.mirrored = self.activeDetail.posX < self.posX;
  }

  /**
   * One frame of an actor: another player heads for the cell the server gave it (put there when no
   * path leads there), then a step along the path.
   */
  public static void refreshDetail(DetailPanel actor, Listener map)
  {
    addPanel(actor);
    // A path is only sought once the old one is used up, so a new server cell does not cut a walk
    // already under way.
    if(actor.type == 0 && actor.path.isEmpty() && (actor.tileY != actor.row || actor.tileX != actor.col))
    {
      PosCheck.findPath(actor.tileY, actor.tileX, actor.row, actor.col, actor.path);
      // With no path, the actor jumps to the server's cell, so it never stays stuck short of it.
      if(actor.path.isEmpty())
        placePanel(actor, actor.row, actor.col, actor.level, map);
    }
    if(actor.path.isEmpty())
      return;
    int cell = ((Integer)actor.path.firstElement()).intValue();
    int[] p = map.tileOffset(cell / map.width, cell % map.width);
    int dx = p[0] - actor.posX;
    // The half tile matches placePanel, which stands actors on the cell centre rather than its
    // top.
    int dy = p[1] + Listener.tileH / 2 - actor.posY;
    // The larger axis sets the step, so both deltas scale together and keep the heading; dx 10, dy
    // -5 gives len 10, then a step of 4, -2 (integer division truncates toward zero).
    int len = Math.max(Math.abs(dx), Math.abs(dy));
    if(len > STEP)
    {
      dx = dx * STEP / len;
      dy = dy * STEP / len;
    }
    if(dx != 0)
      actor.mirrored = dx < 0;
    actor.posX += dx;
    actor.posY += dy;
    // Within one step the full remaining delta was applied, so the actor lands exactly on the cell
    // centre before the waypoint is dropped.
    if(len <= STEP)
    {
      actor.path.removeElementAt(0);
      setTile(actor, cell / map.width, cell % map.width);
    }
  }

  public static void clearDetailState(DetailPanel actor)
  {
    visibleDetails.removeElement(actor);
  }

  /** A direct step for a held key: -1 up, -2 down, -3 left, -4 right; none onto a blocked cell. */
  public static void handleMove(int key, DetailPanel actor, Listener map)
  {
    // Only keys -1 to -4 move; all others are ignored.
    if(key > -1 || key < -4)
      return;
    int x = actor.posX + (key == -3 ? -STEP : key == -4 ? STEP : 0);
    int y = actor.posY + (key == -1 ? -STEP : key == -2 ? STEP : 0);
    int row = map.tileIndexX(x, y);
    int col = map.tileIndexY(x, y);
    if(!PosCheck.isWalkable(row, col))
      return;
    if(x != actor.posX)
      actor.mirrored = x < actor.posX;
    actor.posX = x;
    actor.posY = y;
    setTile(actor, row, col);
  }

  /** Paths the actor to the cell of world point (x, y), unless it stands or already heads there. */
  public static void moveTo(DetailPanel actor, int x, int y, Listener map)
  {
    short to = map.tileId(x, y);
    short from = map.tileId(actor.posX, actor.posY);
    // Skipping a repeat destination keeps taps on the same cell from restarting the path.
    if(to != from && (actor.path.isEmpty() || ((Integer)actor.path.lastElement()).intValue() != to))
      PosCheck.findPathTo(from, to, actor.path);
  }

  /** The own player reports each new cell with message 0. */
  private static void setTile(DetailPanel actor, int row, int col)
  {
    // Message 0 goes out once per cell change and only for type 3.
    if(row == actor.tileY && col == actor.tileX)
      return;
    actor.tileY = row;
    actor.tileX = col;
    if(actor.type == 3)
      MainCanvas.queueMessage(null, 0);
  }

  /**
   * Rebuilds visibleDetails (the own player, the other players and the live monsters taking a
   * frame, the NPCs) and gives the indices of those in view, back to front.
   */
  public static int[] collectDetails(DetailPanel self, Listener map, Vector npcs, Vector mobs)
  {
    Vector players = detailList;
    visibleDetails.removeAllElements();
    addPanel(self);
    for(int i = 0; i < players.size(); i++)
      refreshDetail((DetailPanel)players.elementAt(i), map);
    for(int i = 0; i < npcs.size(); i++)
      addPanel(((MenuItem)npcs.elementAt(i)).panel);
    for(int i = 0; i < mobs.size(); i++)
    {
      MapData mob = (MapData)mobs.elementAt(i);
      // Once flagged dead, a monster stays hidden until a hit with hp above 0 clears the flag and
      // hidden.
      if((mob.detail.statusFlags & 4) == 4)
        mob.hidden = true;
      if(!mob.hidden)
        refreshDetail(mob.detail, map);
    }
    int[] order = new int[visibleDetails.size()];
    int n = 0;
    for(int i = 0; i < order.length; i++)
    {
      DetailPanel actor = (DetailPanel)visibleDetails.elementAt(i);
      // Margins are 20 pixels to each side and 60 above the feet, because the figure, name and
      // icon rise above posY.
      if(actor.posX + 20 < map.view[0] || actor.posX - 20 > map.view[0] + map.view[2] || actor.posY + 60 < map.view[1] || actor.posY > map.view[1] + map.view[3])
        continue;
      int j = n++;
      // Insertion sort on posY, so lower actors are drawn later and appear in front; with a strict
      // comparison, equal rows keep list order.
      for(; j > 0 && ((DetailPanel)visibleDetails.elementAt(order[j - 1])).posY > actor.posY; j--)
        order[j] = order[j - 1];
      order[j] = i;
    }
    int[] shown = new int[n];
    System.arraycopy(order, 0, shown, 0, n);
    return shown;
  }

  /**
   * Reply 13 lists the actor first (index 0), then those it hit; value is each one's new hp. The
   * actor plays actionType, each one hit its effect, and every one shows the hp it lost.
   */
  public static void applyHit(PlayerData player, byte actionType, int value, short effect, int extra, int index, int srcId, int srcType, boolean involvesSelf)
  {
    int old = player.hp;
    player.hp = value;
    DetailPanel panel = findPanel(player.playerId);
    if(panel != null)
      hit(panel, old, value, effect, actionType, index, srcId, srcType, involvesSelf);
  }

  /**
   * At hp 0 a monster dies (MainCanvas hides it) and stops being the own target, so auto-fight
   * takes the next; with hp again a dead one is back.
   */
  public static void applyHit(MapData mob, byte actionType, int value, int extra, int index, int srcId, int srcType, boolean involvesSelf)
  {
    // The old hp comes from detail.count, and actionType also serves as the effect of those hit.
    hit(mob.detail, mob.detail.count, value, actionType, actionType, index, srcId, srcType, involvesSelf);
    if(value <= 0)
    {
      mob.detail.statusFlags |= 4;
      mob.detail.selected = false;
      // Clearing the own target lets auto-fight move on to the next one in targetQueue.
      if(PlayerData.current.activeDetail == mob.detail)
        PlayerData.current.activeDetail = null;
    }
    else
    {
      mob.detail.statusFlags &= ~4;
      mob.hidden = false;
    }
  }

  public static void applyHit(MenuItem npc, byte actionType, int value, int extra, int index, int srcId, int srcType, boolean involvesSelf)
  {
    hit(npc.panel, npc.panel.count, value, actionType, actionType, index, srcId, srcType, involvesSelf);
  }

  /**
   * The actor (srcId, srcType) turns to the one hit; when the own side is in the fight, the other
   * side's one queues as a next target.
   */
  private static void hit(DetailPanel target, int old, int value, int effect, byte actionType, int index, int srcId, int srcType, boolean involvesSelf)
  {
    target.count = value;
    // Each effect is {effect id, tick, high byte, low byte} of hp lost, kept to 16 bits; a
    // negative loss is a heal. For example, old 300 and new 250 store 0, 50.
    target.frames.addElement(new byte[] {index == 0 ? actionType : (byte)effect, 0, (byte)((old - value) >> 8), (byte)(old - value)});
    // Index 0 is the actor itself, which has no source to turn or queue.
    if(index == 0)
      return;
    DetailPanel src = null;
    MapData mob;
    MenuItem npc;
    if(srcType == 0)
      src = findPanel(srcId);
    else if(srcType == 1 && (mob = Listener.findMonster(srcId)) != null)
      src = mob.detail;
    else if(srcType == 2 && (npc = Listener.findMenuItem(srcId)) != null)
      src = npc.panel;
    if(src == null)
      return;
    if(target.posX != src.posX)
      src.mirrored = target.posX < src.posX;
    // When the own player or the followed actor struck, the one hit is the enemy; otherwise the
    // striker is.
    DetailPanel enemy = src == PlayerData.current || src == MainCanvas.followTarget ? target : src;
    if(involvesSelf && enemy != PlayerData.current && !targetQueue.contains(enemy))
      targetQueue.addElement(enemy);
  }

  static int colorOf(DetailPanel actor)
  {
    // The dead flag wins over type, so a dead actor of any type is grey.
    return (actor.statusFlags & 4) != 0 ? 0x808080 : actor.type == 1 ? 0xe03030 : actor.type == 2 ? 0x30c030 : actor.type == 3 ? 0xffffff : 0x4080ff;
  }

  /** The actor with its feet at (x, y): a plain figure, the selection ring, its name and effects. */
  public static void drawDetail(Graphics g, DetailPanel actor, int x, int y, int a, int b, boolean flag, boolean mirrored)
  {
    if(actor.selected)
    {
      g.setColor(0xffff00);
      g.drawArc(x - 12, y - 5, 24, 10, 0, 360);
    }
    if(actor.autoAttack)
    {
      g.setColor(0x805020);
      g.fillRect(x - 10, y - 10, 20, 8);
    }
    g.setColor(colorOf(actor));
    if((actor.statusFlags & 4) != 0)
      g.fillRect(x - 12, y - 6, 24, 6);
    else
    {
      g.fillRect(x - 5, y - 28, 10, 18);
      g.fillArc(x - 5, y - 38, 10, 10, 0, 360);
      g.setColor(0);
      g.fillRect(mirrored ? x - 4 : x + 2, y - 35, 2, 2);
    }
    if(actor.hurtFlash)
    {
      // The flag is cleared as it is drawn, so the red box shows for one frame per set.
      actor.hurtFlash = false;
      g.setColor(0xff0000);
      g.drawRect(x - 6, y - 39, 12, 30);
    }
    ChatController.drawText(g, actor.title, x, y - 40, Graphics.BOTTOM | Graphics.HCENTER, colorOf(actor));
    // A negative state means no task icon.
    if(actor.state >= 0 && TaskIcons.taskImages != null && TaskIcons.taskImages[actor.state] != null)
      g.drawImage(TaskIcons.taskImages[actor.state], x, y - 40 - ChatController.textHeight, Graphics.BOTTOM | Graphics.HCENTER);
    drawAnimated(g, actor, x, y, 0, 0, actor.frames, (byte)0, false);
  }

  /** Plays the first effect of frames at (x, y): a growing ring and the hp lost rising; then drops it. */
  public static void drawAnimated(Graphics g, DetailPanel actor, int x, int y, int a, int b, Vector frames, byte mode, boolean flag)
  {
    if(frames.isEmpty())
      return;
    byte[] effect = (byte[])frames.firstElement();
    // The radius grows 4, 7, 10, 13 over the four ticks; after the fourth draw the effect is
    // removed.
    int radius = 4 + effect[1] * 3;
    g.setColor((effect[0] & 0xff) == 111 ? 0xffffff : 0xffa020);
    // Marker effect 111 is drawn at the feet; other effects are raised 16 pixels.
    g.drawArc(x - radius, y - radius / 2 - (effect[0] == 111 ? 0 : 16), radius * 2, radius, 0, 360);
    // The high byte keeps its sign and the low byte is masked, restoring the signed 16-bit loss.
    int lost = effect[2] << 8 | effect[3] & 0xff;
    if(lost != 0)
      ChatController.drawText(g, lost > 0 ? "-" + lost : "+" + -lost, x + 8, y - 24 - effect[1] * 4, Graphics.BOTTOM | Graphics.LEFT, lost > 0 ? 0xff4040 : 0x40ff40);
    if(++effect[1] >= TICKS)
      frames.removeElement(effect);
  }
}
