import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of tagged text lines (dialogs, notices, item details, the chat strip), drawn with
 * EmoticonPicker.drawRichText. Its links (buttons, path and player links, input boxes, check boxes)
 * are numbered through all lines; clickIndex is the selected one.
 */
public class ChatPanel
{
  public static int lineHeight = 17;
  // tags that can be selected, by their two-character keyword
  private static final String LINKS = "\u786e\u5b9a\u5bfb\u8def\u89d2\u8272\u7f51\u5740\u8f93\u5165\u9009\u62e9";
  public int x;
  public int y;
  public int width;
  public int height;
  public Vector lines = new Vector();
  public int textColor = 0xffffff;
  // drawRichText subtracts it from the text; lines scroll whole (top), so it stays 0
  public int scrollY;
  public int top;
  public int clickIndex;
  public int alpha;
  public int animFrames;
  public int hold;
  public TouchPanel touch;

  public ChatPanel(int x, int y, int width, int height)
  {
    setBounds(x, y, width, height);
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** Starts a new text. */
  public void showPrompt(String text)
  {
    clear();
    appendLine(text);
  }

  /** Adds text, split at line breaks and wrapped to the width; tags take no width here. */
  public void appendLine(String text)
  {
    int from = 0;
    int nl;
    do
    {
      nl = text.indexOf('\n', from);
      // A trailing \r from a \r\n break is dropped.
      String s = text.substring(from, nl < 0 ? text.length() : nl);
      if(s.endsWith("\r"))
        s = s.substring(0, s.length() - 1);
      int start = 0;
      int space = -1;
      int w = 0;
      for(int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        // A tag adds no width and the scan jumps to its '>'; a '<' with no later '>' is measured
        // as a character.
        if(c == '<' && s.indexOf('>', i) > 0)
        {
          i = s.indexOf('>', i);
          continue;
        }
        if(c == ' ')
          space = i;
        // i > start keeps at least one character per line, so a character wider than the box still
        // moves on.
        if((w += ChatController.font.charWidth(c)) > width && i > start)
        {
          // Breaks at the last space in this line, and drops that space; with no space, it breaks
          // before the character that overflowed.
          int end = space > start ? space : i;
          lines.addElement(s.substring(start, end));
          start = end == space ? end + 1 : end;
          // The next iteration starts at start, so the overflowing character is measured again on
          // the new line.
          i = start - 1;
          space = -1;
          w = 0;
        }
      }
      // The remainder is always added, even when empty: empty text gives one empty line.
      lines.addElement(s.substring(start));
      from = nl + 1;
    } while(nl >= 0);
  }

  public void addLine(String text, int rgb)
  {
    // The colour tag has no leading zeros: 0x00ff00 gives "ff00".
    appendLine("<\u989c\u8272" + Integer.toHexString(rgb) + ">" + text);
  }

  /** A one-line notice, drawn by paint for a few seconds. */
  public void showMessage(String text, int rgb)
  {
    clear();
    lines.addElement(text);
    textColor = rgb;
  }

  public void clear()
  {
    lines.removeAllElements();
    top = 0;
    clickIndex = 0;
    animFrames = 0;
  }

  /** Scrolls to the last lines. */
  public void refresh()
  {
    // Shows the last full page. For example, 10 lines in a 51 px box at lineHeight 17 gives top 7.
    top = Math.max(0, lines.size() - height / lineHeight);
  }

  public void scrollUp()
  {
    if(top > 0)
      top--;
  }

  public void scrollDown()
  {
    // Same bound as refresh, so the last line never scrolls above the bottom row.
    if(top < lines.size() - height / lineHeight)
      top++;
  }

  public void scrollLeft()
  {
    if(clickIndex > 0)
      clickIndex--;
  }

  public void scrollRight()
  {
    if(clickIndex < links() - 1)
      clickIndex++;
  }

  /** The selected link's tag, e.g. "<确定是>", or null when the text has none. */
  public String selectedLink()
  {
    int k = clickIndex;
    for(int i = 0; i < lines.size(); i++)
    {
      String s = (String)lines.elementAt(i);
      int at = findLink(s, k);
      if(at >= 0)
        return s.substring(at, s.indexOf('>', at) + 1);
      // At or below zero here means the line has no k-th link: at is -1 - n, so this subtracts the
      // line's n links from k.
      k += at + 1;
    }
    return null;
  }

  /**
   * Draws the lines that fit, the selected link bracketed (buttons) or marked at the left edge.
   * A tap released on a line selects the link under it (the line's width shared among its links)
   * and acts on it.
   */
  public void draw(Graphics g, boolean scroll)
  {
    int rows = height / lineHeight;
    // Event 2 is a release. The hit area stops at the last shown line, so a tap below the text
    // neither acts nor indexes past the lines.
    if(touch != null && touch.touchEvent == 2 && ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, x, y, width, Math.min(height, (lines.size() - top) * lineHeight)))
    {
      int line = top + (touch.touchY - y) / lineHeight;
      int before = 0;
      for(int i = 0; i < line; i++)
        before -= findLink((String)lines.elementAt(i), -1) + 1;
      int n = -findLink((String)lines.elementAt(line), -1) - 1;
      if(n > 0)
      {
        // Consumed, so the tap acts once.
        touch.touchEvent = 0;
        // The line's width is split evenly among its links. For example, 3 links, width 120 and a
        // tap at 50 gives before + 1.
        clickIndex = before + (touch.touchX - x) * n / width;
        GameEventHandler.handleAction(this);
      }
    }
    if(alpha > 0)
    {
      // One row of black with alpha in the top byte; with a scan length of 0 that row is reused
      // for every line of the box.
      int[] shade = new int[width];
      for(int i = 0; i < width; i++)
        shade[i] = alpha << 24;
      g.drawRGB(shade, 0, 0, x, y, width, height, true);
    }
    g.setClip(x, y, width, height);
    textColor = 0xffffff;
    int k = clickIndex;
    for(int i = 0; i < lines.size() && i < top + rows; i++)
    {
      String s = (String)lines.elementAt(i);
      int at = findLink(s, k);
      // Once the selected link is found, k becomes -1, which no later line can match.
      k = at >= 0 ? -1 : k + at + 1;
      if(i < top)
        continue;
      int ly = y + (i - top) * lineHeight;
      // A button gets brackets inside its tag, after the two-character keyword: "<确定是>" becomes
      // "<确定[是]>".
      if(at >= 0 && s.startsWith("\u786e\u5b9a", at + 1))
      {
        int end = s.indexOf('>', at);
        s = s.substring(0, at + 3) + "[" + s.substring(at + 3, end) + "]" + s.substring(end);
      } else
      if(at >= 0)
      {
        g.setColor(0xffff00);
        g.fillRect(x, ly + 2, 2, lineHeight - 4);
      }
      EmoticonPicker.drawRichText(g, s, x, ly, this, scroll);
    }
    // Resets to the full screen, not to the caller's clip.
    g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
  }

  /** The notice strip: its line centred for about three seconds. */
  public void paint(Graphics g)
  {
    if(lines.isEmpty())
      return;
    ChatController.drawText(g, (String)lines.elementAt(0), x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER, textColor);
    // After 30 paints the notice clears itself.
    if(++animFrames > 30)
      clear();
  }

  private int links()
  {
    int n = 0;
    for(int i = 0; i < lines.size(); i++)
      n -= findLink((String)lines.elementAt(i), -1) + 1;
    return n;
  }

  /** Position of the k-th link tag in s, or -1 - (number of links in s) when s has no k-th. */
  static int findLink(String s, int k)
  {
    int n = 0;
    // A tag needs its '>' at least 3 past '<' to hold a keyword; the next search starts after that
    // '>'.
    for(int i = s.indexOf('<'); i >= 0 && s.indexOf('>', i) > i + 2; i = s.indexOf('<', s.indexOf('>', i)))
    {
      int kind = LINKS.indexOf(s.substring(i + 1, i + 3));
      // n counts only link tags; the compare happens before the increment, so k is 0-based.
      if(kind >= 0 && kind % 2 == 0 && n++ == k)
        return i;
    }
    return -1 - n;
  }
}
