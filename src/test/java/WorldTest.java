/*
 * Each test loads a 7 x 7 map stage that loadStage writes to memory as a byte stream and reads
 * back through Listener.read. The tests then check what the load produced: blocked cells, a path
 * through the gap in the wall, a panel walking to a target cell or held back by the wall, and hits
 * on the monster entry. Guild.visibleDetails is static, so it is cleared after every load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class WorldTest
{
  Listener map = new Listener();

  /**
   * 7 x 7 cells, the outer ring never walkable. Row 3 is a wall (tile 0) but for column 5; (1,5) is
   * ground kind 2, whose footprint (1, 1) blocks it; an object of type 2 (footprint 2 x 2) at (5,2)
   * blocks (5,2), (5,1), (4,2), (4,1).
   */
  @Before
  public void loadStage() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF("Field");
    out.writeByte(7);
    out.writeByte(7);
    out.writeShort(3);
    // The cell index is row * 7 + col, so cell 12 is (1,5) and gets tile 2. Cells 21 to 25 are row
    // 3, columns 0 to 4, and get tile 0. Every other cell gets tile 1.
    for(int cell = 0; cell < 49; cell++)
      out.writeShort(cell == 12 ? 2 : cell / 7 == 3 && cell % 7 < 5 ? 0 : 1);
    out.write(new byte[] {3, 0, 0, 1, 1, 2, 2});
    out.write(new byte[] {1, 0, 37, 0, 2});
    out.write(new byte[] {1, 0, 8});
    out.write(new byte[] {1, 0, 7, 0, 1, 3, 1});
    out.writeUTF("Elder");
    out.writeInt(0);
    out.write(new byte[] {1, 0, 0, 0, 42, 5, 5});
    out.writeUTF("Wolf");
    out.writeInt(30);
    out.write(new byte[] {1, 0, 0, 0, 9, 0, 2, 2});
    map.read((short)4, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    // The hit test asserts the wolf is missing from this static list, so entries left over from an
    // earlier test would change that result.
    Guild.visibleDetails.removeAllElements();
  }

  @Test
  public void stageBuildsTheMapAndItsBlockedCells()
  {
    assertEquals("Field", map.areaName);
    assertEquals(4, map.mapId);
    assertEquals(8, map.spawnPoints[map.findSpawn(-1)]);
    MenuItem npc = (MenuItem)map.detailSlots.elementAt(0);
    assertEquals("Elder", npc.panel.title);
    assertEquals(1, npc.panel.tileY);
    assertEquals(3, npc.panel.tileX);
    assertEquals(30, ((MapData)map.detailList.elementAt(0)).detail.count);
    assertEquals(1, map.mapObjects.size());
    // (3,2) is in the wall row, (1,5) is blocked by its ground kind, (4,1) is under the object's
    // footprint, and (0,3) is on the outer ring.
    assertFalse(PosCheck.isWalkable(3, 2));
    assertFalse(PosCheck.isWalkable(1, 5));
    assertFalse(PosCheck.isWalkable(4, 1));
    assertFalse(PosCheck.isWalkable(0, 3));
    assertTrue(PosCheck.isWalkable(4, 3));
  }

  @Test
  public void pathGoesThroughTheGapInTheWall()
  {
    Vector path = new Vector();
    // Cell 8 is (1,1) and cell 38 is (5,3). Cell 26 is (3,5), the only open cell in row 3, so
    // every path must pass through it.
    PosCheck.findPathTo(8, 38, path);
    assertEquals(8, ((Integer)path.firstElement()).intValue());
    assertEquals(38, ((Integer)path.lastElement()).intValue());
    assertTrue(path.contains(new Integer(26)));
  }

  @Test
  public void playerWalksToTheCellTheServerGave()
  {
    DetailPanel player = new DetailPanel();
    Guild.placePanel(player, 1, 1, 1, map);
    player.row = 5;
    player.col = 3;
    // The loop stops once the panel stands on (5,3) with an empty path. The 200-frame cap ends the
    // test instead of hanging if the panel never arrives.
    for(int frame = 0; frame < 200 && (player.tileY != 5 || player.tileX != 3 || !player.path.isEmpty()); frame++)
    {
      Guild.refreshDetail(player, map);
      assertTrue(PosCheck.isWalkable(player.tileY, player.tileX));
    }
    int[] cell = map.tileOffset(5, 3);
    assertEquals(cell[0], player.posX);
    // The expected position is the cell's offset with posY moved down by half a tile height.
    assertEquals(cell[1] + Listener.tileH / 2, player.posY);
    assertEquals(38, map.tileId(player.posX, player.posY));
  }

  @Test
  public void heldKeyStopsBeforeTheWall()
  {
    DetailPanel player = new DetailPanel();
    Guild.placePanel(player, 2, 2, 1, map);
    for(int frame = 0; frame < 20; frame++)
      Guild.handleMove(-2, player, map);
    // After 20 frames the panel is still in (2,2), because row 3 below is wall. posY has still
    // moved past the cell's centre.
    assertEquals(2, player.tileY);
    assertEquals(2, player.tileX);
    assertTrue(player.posY > map.tileOffset(2, 2)[1] + Listener.tileH / 2);
  }

  @Test
  public void hitShowsTheLossAndKillsAtZero()
  {
    MapData wolf = (MapData)map.detailList.elementAt(0);
    PlayerData.current.activeDetail = wolf.detail;
    // source type 3: no actor to turn
    Guild.applyHit(wolf, (byte)5, 12, 0, 1, 7, 3, false);
    assertEquals(12, wolf.detail.count);
    byte[] effect = (byte[])wolf.detail.frames.firstElement();
    // Bytes 2 and 3 read as a big-endian short give 18, which is the loss from 30 to 12.
    assertEquals(18, effect[2] << 8 | effect[3] & 0xff);
    Guild.applyHit(wolf, (byte)5, 0, 0, 1, 7, 3, false);
    // The count is now 0, so this pass hides the wolf, clears the active detail and drops the wolf
    // from the visible list.
    Guild.collectDetails(new DetailPanel(), map, map.detailSlots, map.detailList);
    assertTrue(wolf.hidden);
    assertNull(PlayerData.current.activeDetail);
    assertFalse(Guild.visibleDetails.contains(wolf.detail));
  }
}
