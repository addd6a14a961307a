import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sprite frames cut from /gb/ and /sk/, and their drawing. */
public class DrawHelper
{
  public static Image[] gbGroup = new Image[65];
  public static Image[] skGroup = new Image[27];

  /**
   * Draws /gb/ frame frame of sprite group 4, or the frames of seq in turn when given, at (x, y):
   * centred for mode 1, else standing on y. A frame not loaded is not drawn.
   */
  public static void draw(Graphics g, int group, int frame, int a, int b, int[] seq, Object extra, int x, int y, int c, int d, boolean flag, byte mode)
  {
    if(seq != null)
      frame = seq[(int)(MainCanvas.frameCounter % seq.length)];
    // frame must lie within the 65 slots; a slot left null is skipped.
    if(gbGroup[frame] != null)
      g.drawImage(gbGroup[frame], x, y, Graphics.HCENTER | (mode == 1 ? Graphics.VCENTER : Graphics.BOTTOM));
  }
}
