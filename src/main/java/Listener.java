import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map: width x height diamond cells of tileW x tileH, cell index row * width + col. The top
 * vertex of cell (row, col) is tileOffset(row, col); actors stand on cell centres, half a tile lower.
 * The statics are the tile images, the footprint table and the stage loading of replies 82 and 86.
 */
public class Listener
{
  public static int tileW = 32;
  public static int tileH = 16;
  public static int bufferWidth, bufferHeight;
  /** (w, h) per entry: entry i is ground kind i + 1 and object type i. (0, 0) blocks nothing. */
  public static byte[] footprints = new byte[512];
  /** Object types 236..255 count back from here: 255 is indexBase, 236 indexBase + 19. */
  public static int indexBase = 236;
  /** The map is ready to draw: false from resetStage, true again from ChatController.enterMap. */
  public static boolean loading;
  public static int soundId;
  /** The map's animation tick, one per frame. */
  public static int frameCounter;
  public static int hoverX = -1, hoverY = -1, targetX = -1, targetY = -1, spawnPoint;
  public static int[] slotStates = new int[1];
  private static final int[] GROUND = {0x4a8a3a, 0x7a9a4a, 0x3a7a5a, 0x9a8a5a};
  private static Image[] tileImages;
  private static boolean[] tileTried;

  public byte width, height;
  public int tilesPerRow;
  /** 0 blocked, n ground kind n (1..255), -n kind n turned. */
  public short[] tiles = new short[0];
  /** (cell, orientation) per placed object, its type in flags; orientation 4 is turned. */
  public short[] links = new short[0];
  public byte[] flags = new byte[0];
  public String areaName = "";
  public int mapId;
  public int[] spawnPoints = new int[1];
  /** Monsters (MapData). */
  public Vector detailList = new Vector();
  /** NPCs (MenuItem). */
  public Vector detailSlots = new Vector();
  /** Sprites (MapData kind 0..6). */
  public Vector mapObjects = new Vector();
  public Vector objects = new Vector();
  public Vector markers = new Vector();
  /** Placed objects {cell, orientation, type, baseY}, by baseY. */
  public Vector regions = new Vector();
  public int[] detailIds = new int[0], detailCounts = new int[0];
  public String[] detailLabels = new String[0];
  /** The camera window {scrollX, scrollY, w, h}: world y + 50 is screen y + scrollY. */
  int[] view = new int[4];

  public static void init()
  {
    tileImages = new Image[256];
    tileTried = new boolean[256];
  }

  /** Image i (0..255) from /t/i.png, read once; null when there is none. */
  public static Image loadTile(int i)
  {
    // The absence of an image is cached too, so a missing file is looked up only once.
    if(!tileTried[i])
    {
      tileTried[i] = true;
      tileImages[i] = ChatController.loadImage("/t/" + i + ".png");
    }
    return tileImages[i];
  }

  /** A stage set begins; one stage is one whole map, so the key is not needed. */
  public static void resetStage(short key)
  {
    loading = false;
  }

  /**
   * One stage is one whole map, stageId its map id; it replaces MainCanvas.mapListener's content.
   * The body (DataInputStream; str = readUTF; cell = row * width + col):
   *   str areaName, i8 width, i8 height, i16 soundId,
   *   width*height x i16 tile, row by row,
   *   u8 k, k x {i8 w, i8 h}: footprint entries 0..k-1; (1, 1) blocks its cell, a larger one the
   *     cells up and left of its anchor,
   *   u8 n, n x {i16 cell, i8 orientation, u8 type}: placed objects,
   *   u8 n (at least 1), n x i16 cell: spawn points,
   *   u8 n, n x {i16 code, i8 kind, i8 row, i8 col, i8 level, str name, i32 value}: NPCs,
   *   u8 n, n x {i32 id, i8 row, i8 col, str name, i32 hp}: monsters,
   *   u8 n, n x {i32 id, i8 kind 0..6, i8 row, i8 col}: sprites.
   */
  public static void loadStage(short stageId, byte[] body) throws IOException
  {
    MainCanvas.mapListener.read(stageId, new DataInputStream(new ByteArrayInputStream(body)));
    // Runs after the new map is read, so the old map's targets and active panel are dropped.
    Guild.detailList.removeAllElements();
    Guild.targetQueue.removeAllElements();
    PlayerData.current.activeDetail = null;
  }

  void read(short id, DataInputStream in) throws IOException
  {
    mapId = id;
    areaName = in.readUTF();
    // width and height are signed bytes, so a map is at most 127 cells each way.
    tilesPerRow = width = in.readByte();
    height = in.readByte();
    soundId = in.readShort();
    tiles = new short[width * height];
    for(int i = 0; i < tiles.length; i++)
      tiles[i] = in.readShort();
    // The table is reset, so entries past k stay (0, 0) and block nothing. At most 255 entries
    // fill 510 of the 512 bytes.
    footprints = new byte[512];
    in.readFully(footprints, 0, in.read() * 2);
    int n = in.read();
    links = new short[n * 2];
    flags = new byte[n];
    regions.removeAllElements();
    for(int i = 0; i < n; i++)
    {
      int cell = links[i * 2] = in.readShort();
      links[i * 2 + 1] = in.readByte();
      flags[i] = in.readByte();
      // The object type is read as unsigned (0..255). baseY is the cell centre: cell 23 on a
      // width-10 map is row 2, col 3, so (3 + 2) * 8 + 8 = 48.
      int[] region = {cell, links[i * 2 + 1], flags[i] & 0xff, tileOffset(cell / width, cell % width)[1] + tileH / 2};
      // Insertion keeps regions in ascending baseY order. An equal baseY goes after the earlier
      // ones, so ties keep file order.
      int j = 0;
      while(j < regions.size() && ((int[])regions.elementAt(j))[3] <= region[3])
        j++;
      regions.insertElementAt(region, j);
    }
    // The body promises at least one spawn point; findSpawn's fallback index 0 relies on it.
    spawnPoints = new int[in.read()];
    for(int i = 0; i < spawnPoints.length; i++)
      spawnPoints[i] = in.readShort();
    detailSlots.removeAllElements();
    for(n = in.read(); n > 0; n--)
    {
      MenuItem npc = new MenuItem();
      npc.itemCode = in.readShort();
      npc.kind = in.readByte();
      // group and rank take the i8 row and i8 col of the NPC record.
      npc.group = in.readByte();
      npc.rank = in.readByte();
      npc.level = in.readByte();
      npc.title = in.readUTF();
      npc.value = in.readInt();
      // Called only after every field of the record is set.
      npc.showDetail(this);
      detailSlots.addElement(npc);
    }
    detailList.removeAllElements();
    for(n = in.read(); n > 0; n--)
    {
      MapData mob = new MapData();
      int mobId = in.readInt();
      byte row = in.readByte();
      byte col = in.readByte();
      Guild.initPanel(mob.detail = new DetailPanel(), 1, mobId, in.readUTF());
      mob.detail.count = in.readInt();
      Guild.placePanel(mob.detail, row, col, 1, this);
      detailList.addElement(mob);
    }
    mapObjects.removeAllElements();
    for(n = in.read(); n > 0; n--)
    {
      MapData sprite = new MapData();
      sprite.id = in.readInt();
      sprite.kind = in.readByte();
      // The stream gives the row before the column.
      sprite.tileY = in.readByte();
      sprite.tileX = in.readByte();
      mapObjects.addElement(sprite);
    }
    // Runs last, once this map's tiles and footprints are in place.
    PosCheck.load(this);
  }

  /** Reply 82's script step: nothing in the client reads it. */
  public static void applyAction(short actionId, short step)
  {
  }

  /** The answer to a code-82 dialog, already sent back with message 82: nothing in the client reads it. */
  public static void setSlot(short id, short value)
  {
  }

  /** The NPC of the current map with this code, or null. */
  public static MenuItem findMenuItem(int code)
  {
    Vector npcs = MainCanvas.mapListener.detailSlots;
    for(int i = 0; i < npcs.size(); i++)
      if(((MenuItem)npcs.elementAt(i)).itemCode == code)
        return (MenuItem)npcs.elementAt(i);
    return null;
  }

  /** The monster of the current map with this id, or null. */
  public static MapData findMonster(int id)
  {
    Vector mobs = MainCanvas.mapListener.detailList;
    for(int i = 0; i < mobs.size(); i++)
      if(((MapData)mobs.elementAt(i)).detail.playerId == id)
        return (MapData)mobs.elementAt(i);
    return null;
  }

  /** The world-map object (reply 60) with this code, or null. */
  public static MapData findWorldObjectByCode(short code)
  {
    Vector all = MainCanvas.mapListener.objects;
    for(int i = 0; i < all.size(); i++)
      if(((MapData)all.elementAt(i)).code == code)
        return (MapData)all.elementAt(i);
    return null;
  }

  /**
   * Fills the screen-sized buffer with the cells in view: the tile image, or a plain diamond in
   * the colour of its ground kind, grey where the cell cannot be walked on.
   */
  public static void renderTiles(Graphics g, Listener map, int sx, int sy)
  {
    g.setColor(0);
    g.fillRect(0, 0, bufferWidth, bufferHeight);
    for(int r = 0; r < map.height; r++)
      for(int c = 0; c < map.width; c++)
      {
        int[] p = map.tileOffset(r, c);
        int x = p[0] - sx;
        int y = p[1] + 50 - sy;
        // The diamond spans x - tileW/2 .. x + tileW/2 and y .. y + tileH; cells wholly outside
        // the buffer are skipped.
        if(x + tileW / 2 < 0 || x - tileW / 2 > bufferWidth || y + tileH < 0 || y > bufferHeight)
          continue;
        int tile = map.tiles[r * map.width + c];
        // Tile 0 never loads an image. A turned kind shares the image of its kind and is drawn
        // mirrored.
        Image img = tile == 0 ? null : loadTile(Math.abs(tile));
        if(img != null)
        {
          g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tile < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
            x - img.getWidth() / 2, y + tileH - img.getHeight(), Graphics.TOP | Graphics.LEFT);
          continue;
        }
        g.setColor(PosCheck.isWalkable(r, c) ? GROUND[Math.abs(tile) % GROUND.length] : 0x505050);
        g.fillTriangle(x - tileW / 2, y + tileH / 2, x, y, x + tileW / 2, y + tileH / 2);
        g.fillTriangle(x - tileW / 2, y + tileH / 2, x, y + tileH, x + tileW / 2, y + tileH / 2);
        g.setColor(0x283818);
        g.drawLine(x - tileW / 2, y + tileH / 2, x, y);
        g.drawLine(x, y, x + tileW / 2, y + tileH / 2);
      }
  }

  /** The buffer already holds exactly the view. */
  public static void blitBuffer(Graphics g, Image buffer, int x, int y, int sx, int sy)
  {
    g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** {x, y} of the top vertex of cell (row, col), in world pixels. */
  public int[] tileOffset(int row, int col)
  {
    // With height 10 and the default 32 x 16 tiles, cell (row 1, col 2) has its top vertex at x =
    // (2 - 1 + 10) * 16 = 176 and y = 3 * 8 = 24. The + height shift keeps x at 0 or more: cell
    // (height - 1, 0) starts at x = 16.
    return new int[] {(col - row + height) * tileW / 2, (col + row) * tileH / 2};
  }

  /** The row of the world point. */
  public int tileIndexX(int wx, int wy)
  {
    // This inverts tileOffset: wy * tileW - (wx - height * tileW / 2) * tileH comes to row * tileW
    // * tileH. Division truncates toward zero, so a point just above or left of the map gives 0,
    // not -1.
    return (wy * tileW - (wx - height * tileW / 2) * tileH) / (tileW * tileH);
  }

  /** The column of the world point. */
  public int tileIndexY(int wx, int wy)
  {
    // Same inversion as tileIndexX with the sign flipped, so the result is col.
    return (wy * tileW + (wx - height * tileW / 2) * tileH) / (tileW * tileH);
  }

  public short tileId(int wx, int wy)
  {
    // No bounds are applied, so callers must keep the point on the map.
    return (short)(tileIndexX(wx, wy) * width + tileIndexY(wx, wy));
  }

  /**
   * Whether the footprint cell rowsUp rows up and colsLeft columns left of the anchor cell blocks:
   * all do, but those past the map's top or left edge.
   */
  public boolean isBlocked(int cell, int rowsUp, int colsLeft)
  {
    // With width 10, cell 23 is row 2, col 3. rowsUp 3 gives 23 - 30 < 0, past the top. colsLeft 4
    // > 3 is past the left edge. Without the second test, such a cell would wrap into the row
    // above.
    return cell - rowsUp * width - colsLeft >= 0 && colsLeft <= cell % width;
  }

  /** {the actor stands in front of the region's object, later regions may still be behind it}. */
  public boolean[] checkDetail(DetailPanel d, int[] region)
  {
    // An actor whose y is on or below the object's base is drawn in front of it.
    boolean front = d.posY >= region[3];
    return new boolean[] {front, front};
  }

  /** A placed object standing on its anchor cell: its image, or a plain block. */
  public void drawRegion(Graphics g, int[] region)
  {
    int[] p = tileOffset(region[0] / width, region[0] % width);
    int x = p[0] - ChatController.scrollX;
    // y is the cell's bottom vertex, and the image's bottom edge sits there. The + 50 matches the
    // view offset.
    int y = p[1] + 50 + tileH - ChatController.scrollY;
    Image img = loadTile(region[2]);
    if(img != null)
    {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), region[1] == 4 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
        x - img.getWidth() / 2, y - img.getHeight(), Graphics.TOP | Graphics.LEFT);
      return;
    }
    g.setColor(0x7a5030);
    g.fillRect(x - tileW / 4, y - tileH * 2, tileW / 2, tileH * 3 / 2);
    g.setColor(0x3a2010);
    g.drawRect(x - tileW / 4, y - tileH * 2, tileW / 2, tileH * 3 / 2);
  }

  /** The world point of a marker's cell. */
  public int[] regionCoords(int cell)
  {
    return tileOffset(cell / width, cell % width);
  }

  public void updateView(int sx, int sy, int w, int h)
  {
    view[0] = sx;
    view[1] = sy;
    view[2] = w;
    view[3] = h;
  }

  public void step()
  {
    frameCounter++;
  }

  /** A small map at the top right with a dot per actor. */
  public void renderDetails(Graphics g)
  {
    int w = 48;
    int h = 24;
    int x = ChatController.screenWidth - w - 2;
    g.setColor(0x203020);
    g.fillRect(x, 26, w, h);
    g.setColor(0xffffff);
    g.drawRect(x, 26, w, h);
    for(int i = 0; i < Guild.visibleDetails.size(); i++)
    {
      DetailPanel d = (DetailPanel)Guild.visibleDetails.elementAt(i);
      g.setColor(Guild.colorOf(d));
      // The world is (width + height) * tileW / 2 wide. With a 10 x 10 map that is 320, so posX
      // 160 lands at 160 * 96 / 640 = 24, the middle of the 48-px map.
      g.fillRect(x + d.posX * w * 2 / ((width + height) * tileW) - 1, 26 + d.posY * h * 2 / ((width + height) * tileH) - 1, 2, 2);
    }
  }

  /** The spawn point for key; -1 (and any unknown key) is the first. */
  public int findSpawn(int key)
  {
    // Returns an index into spawnPoints, not a cell.
    return key < 0 || key >= spawnPoints.length ? 0 : key;
  }
}
