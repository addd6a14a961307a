import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static holder of the screen metrics and fonts, the image and drawing helpers, the hit tests, the
 * camera, and the chat and item-slot state.
 */
public class ChatController
{
  // MainCanvas's statics (EmoticonPicker) read the size before the first paint, so it starts as
  // MicroEmulator's default device; initFonts then takes the canvas's own size.
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  public static Font font;
  public static int textHeight;
  public static int boxHeight;
  public static int lineSpacing;
  public static int columnCount;
  public static int scrollX;
  public static int scrollY;
  public static int lastScrollX;
  public static int lastScrollY;
  public static boolean showHint;
  public static boolean fadeHint;
  public static DetailPanel lastDetail;
  // unread flags of the chat tabs (BaseMenu.tabSystem ...), shown blinking on the HUD
  public static boolean[] slotEnabled = new boolean[8];
  public static int chatChannel;
  public static int chatTarget;
  public static ItemSlot pendingSlot;
  public static ItemSlot tradeSlot;
  /**
   * These panels are sized from the defaults at class load. initFonts does not resize them, so a
   * later screen size needs setBounds.
   */
  public static ChatPanel chatPanel = new ChatPanel(0, 0, screenWidth, screenHeight);
  public static ChatPanel chat = new ChatPanel(0, 0, screenWidth, screenHeight);
  /**
   * Height 0 until the settings give it visibleRows lines; addMessage trims its lines to
   * visibleRows either way.
   */
  public static ChatPanel screenBox = new ChatPanel(0, 0, screenWidth, 0);
  public static ChatPanel mapCache = new ChatPanel(0, 0, screenWidth, screenHeight);
  public static ChatPanel overlayPanel = new ChatPanel(0, 0, screenWidth, screenHeight);

  // 3x5 pixel digits, one 15-bit row-major mask per digit
  private static final int[] DIGITS = {
    0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf
  };

  public static void initFonts()
  {
    // Needs Tribe.gameCanvas and font set first; textHeight below reads font.
    screenWidth = Tribe.gameCanvas.getWidth();
    screenHeight = Tribe.gameCanvas.getHeight();
    textHeight = font.getHeight();
    boxHeight = textHeight + 4;
    // the width of one button character in the dialog markup
    lineSpacing = font.charWidth('\u786e');
    // One 22 px column per slot after a 35 px margin, at most 9. For example, 176 px wide gives
    // (176 - 35) / 22 = 6.
    columnCount = Math.min(9, (screenWidth - 35) / 22);
    // lineHeight is static, so the row height of every panel follows the font.
    ChatPanel.lineHeight = textHeight + 4;
  }

  /** A plain PNG resource, or null when it is missing. */
  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch(IOException e)
    {
      // Only IOException is caught; any other failure still propagates.
      return null;
    }
  }

  public static void loadFrame(int index, Image[] group, String dir)
  {
    // A missing file leaves a null entry, which drawRegion and DrawHelper.draw skip.
    group[index] = loadImage(dir + index + ".h");
  }

  public static void drawText(Graphics g, String text, int x, int y, int anchor, int rgb)
  {
    g.setColor(rgb);
    g.drawString(text, x, y, anchor);
  }

  /** Small 3x5 digits with a 4 px advance. */
  public static void drawNumber(Graphics g, int n, int x, int y, int rgb)
  {
    String s = String.valueOf(n);
    g.setColor(rgb);
    for(int i = 0; i < s.length(); i++, x += 4)
    {
      char c = s.charAt(i);
      // A negative number starts with '-', drawn as a 3 px bar on the middle row.
      if(c == '-')
      {
        g.fillRect(x, y + 2, 3, 1);
        continue;
      }
      // Bit 14 is the top-left pixel: bit i lands at column i % 3, row i / 3.
      for(int bit = 0; bit < 15; bit++)
        if((DIGITS[c - '0'] >> (14 - bit) & 1) != 0)
          g.fillRect(x + bit % 3, y + bit / 3, 1, 1);
    }
  }

  /** "cur/max" in small digits. */
  public static void drawValuePair(Graphics g, int x, int y, int cur, int max, int rgb)
  {
    drawNumber(g, cur, x, y, rgb);
    // Each digit advances 4 px, so for cur = 125 the slash starts 12 px on.
    x += 4 * String.valueOf(cur).length();
    // The slash runs from the top right to the bottom left over the 5 rows.
    g.drawLine(x + 2, y, x, y + 4);
    drawNumber(g, max, x + 4, y, rgb);
  }

  /** n drawn from a sheet of ten w x h digit cells, gap pixels apart. */
  public static void drawDigits(Graphics g, Image sheet, int n, int x, int y, int w, int h, int gap)
  {
    String s = String.valueOf(n);
    for(int i = 0; i < s.length(); i++)
      drawTile(g, sheet, x + i * (w + gap), y, (s.charAt(i) - '0') * w, 0, w, h);
  }

  public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform)
  {
    // A null image draws nothing, so missing art does not stop a frame.
    if(img != null)
      g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawTile(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h)
  {
    drawRegion(g, img, x, y, sx, sy, w, h, 0);
  }

  /** A region drawn clipped to the panel's rectangle. */
  public static void drawImageRegionInPanel(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform, ChatPanel panel)
  {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    // clipRect only narrows the clip. The old clip is saved and restored so that later drawing
    // keeps it.
    g.clipRect(panel.x, panel.y, panel.width, panel.height);
    drawRegion(g, img, x, y, sx, sy, w, h, transform);
    g.setClip(cx, cy, cw, ch);
  }

  public static void drawRectFrame(Graphics g, int x, int y, int w, int h, int rgb)
  {
    g.setColor(rgb);
    g.drawRect(x, y, w, h);
  }

  /** A 2 px bar total wide, filled up to filled: style 0 red (hp), 1 blue (mp), 2 yellow (progress). */
  public static void drawGauge(Graphics g, int x, int y, int filled, int total, int style)
  {
    g.setColor(0x202020);
    g.fillRect(x, y, total, 2);
    g.setColor(style == 0 ? 0xff0000 : style == 1 ? 0x0080ff : 0xffff00);
    // Math.min keeps an overfull bar within total; a filled value of 0 or less draws nothing.
    g.fillRect(x, y, Math.min(filled, total), 2);
  }

  /** Whether the rectangles (x1,y1,w1,h1) and (x2,y2,w2,h2) overlap. */
  public static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Rectangles that only touch do not overlap. Taps are tested as 1x1 rectangles.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /** {start, end} of a window of at most visible of total entries that holds selected. */
  public static int[] visibleRange(int selected, int total, int visible)
  {
    // The window ends on the selected entry once it scrolls. For example, selected 7, total 10,
    // visible 5 gives {3, 8}.
    int start = selected < visible ? 0 : selected - visible + 1;
    return new int[] {start, Math.min(total, start + visible)};
  }

  public static int wrapIndex(int value, int count)
  {
    // Correct for negative values too: -1 with count 7 gives 6. count must not be 0.
    return (value % count + count) % count;
  }

  public static byte setFlagBit(boolean on, int bit, byte mask)
  {
    // Sets or clears one bit and keeps the others: on, bit 2, mask 1 gives 5.
    return (byte)(on ? mask | 1 << bit : mask & ~(1 << bit));
  }

  public static boolean isNumeric(String s)
  {
    for(int i = 0; i < s.length(); i++)
      if(s.charAt(i) < '0' || s.charAt(i) > '9')
        return false;
    // An empty string is not numeric, and a sign is not accepted.
    return s.length() > 0;
  }

  public static int channelOf(byte index)
  {
    return index;
  }

  /** Negative codes stand for the same menu as their positive ones. */
  public static int getMenuType(int code)
  {
    return Math.abs(code);
  }

  public static int distance(int delta)
  {
    return Math.abs(delta);
  }

  /**
   * Puts the world point (wx, wy) in the middle of the screen (the world is drawn 50 px down),
   * kept inside the map's extent.
   */
  public static void centerOn(int wx, int wy, Listener map)
  {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    for(int i = 0; i < 4; i++)
    {
      // The four corner cells (row 0 or height - 1, column 0 or width - 1) bound the map.
      int[] p = map.tileOffset((byte)(i < 2 ? 0 : map.height - 1), (byte)(i % 2 == 0 ? 0 : map.width - 1));
      // Half a tile to each side of a corner's centre, and below it the tile height plus the 50 px
      // world offset.
      minX = Math.min(minX, p[0] - Listener.tileW / 2);
      maxX = Math.max(maxX, p[0] + Listener.tileW / 2);
      minY = Math.min(minY, p[1]);
      maxY = Math.max(maxY, p[1] + Listener.tileH + 50);
    }
    // Math.max is applied last, so on a map narrower than the screen the left edge wins over
    // centring.
    scrollX = Math.max(minX, Math.min(wx - screenWidth / 2, maxX - screenWidth));
    scrollY = Math.max(minY, Math.min(wy + 50 - screenHeight / 2, maxY - screenHeight));
  }

  /** The own player has been placed on map id: show it, centred on the player. */
  public static void enterMap(String name, int id, Listener map)
  {
    map.areaName = name;
    // Narrowed to a short, so the map id must fit in 16 bits.
    MainCanvas.lastMapId = (short)id;
    centerOn(PlayerData.current.posX, PlayerData.current.posY, map);
    MainCanvas.mapRedraw = true;
    Listener.loading = true;
  }

  /**
   * A chat line: into the chat log, flagging its tab unread, and onto the chat strip over the map,
   * which shows again.
   */
  public static void addMessage(String text, int rgb, int tab)
  {
    chat.addLine(text, rgb);
    // tab must be below 8, the size of slotEnabled.
    slotEnabled[tab] = true;
    screenBox.addLine(text, rgb);
    // With visibleRows at 0 the strip is emptied at once.
    while(screenBox.lines.size() > BaseMenu.visibleRows)
      screenBox.lines.removeElementAt(0);
    screenBox.animFrames = 0;
    fadeHint = true;
  }
}
