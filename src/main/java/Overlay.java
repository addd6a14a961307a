/*
 * Places 40 particles at random spots inside width by height, then moves each one straight down on
 * every draw call, wrapping back to the top; x never changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Weather over the map: rain (draw) or snow (drawAlt), particles falling and wrapping round. */
public class Overlay
{
  private final int height;
  private final int[] px = new int[40];
  private final int[] py = new int[40];

  public Overlay(int width, int height)
  {
    this.height = height;
    Random random = new Random();
    for(int i = 0; i < px.length; i++)
    {
      px[i] = Math.abs(random.nextInt() % width);
      py[i] = Math.abs(random.nextInt() % height);
    }
  }

  public void draw(Graphics g)
  {
    g.setColor(0x8090ff);
    for(int i = 0; i < px.length; i++)
    {
      g.drawLine(px[i], py[i], px[i] - 2, py[i] + 6);
      // Rain falls 8 px per call: with height 100, a drop at 96 goes to 104 % 100 = 4.
      py[i] = (py[i] + 8) % height;
    }
  }

  public void drawAlt(Graphics g)
  {
    g.setColor(0xffffff);
    for(int i = 0; i < px.length; i++)
    {
      g.fillRect(px[i], py[i], 2, 2);
      py[i] = (py[i] + 2) % height;
    }
  }
}
