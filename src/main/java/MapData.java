/**
 * A map entry: a monster (detail, in Listener.detailList), a map sprite (kind, id, tileX/tileY, in
 * Listener.mapObjects) or a world-map object of reply 60 (in Listener.objects).
 */
public class MapData
{
  /** Reply 60: one name per map, and the (offsetX, offsetY) of each map's middle object. */
  public static String[] mapNames;
  public static byte[] mapLevels;

  public DetailPanel detail;
  /** Dead monster or hidden sprite. */
  public boolean hidden;
  /** Sprite kind 0..6, drawn with tile 98, 74, 82, 95, 163, 166, 173. */
  public int kind;
  public int id;
  /** Column and row. */
  public byte tileX, tileY;
  /** The frames played over a sprite (DrawHelper.draw); none by default. */
  public int[] overlayFrames;
  public byte mapIndex;
  public boolean isSpecial;
  public int rawId;
  public short code;
  public byte offsetX, offsetY;
  public boolean marked;

  /**
   * Attaching twice lists the entry twice; detach removes one occurrence only.
   */
  public void attach(Listener map)
  {
    map.markers.addElement(this);
  }

  public void detach(Listener map)
  {
    map.markers.removeElement(this);
  }
}
