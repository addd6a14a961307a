import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the current frame: on the map (gameState 4) the world first, then any screen on top of
 * it as a full-screen list with a title bar and a soft-key bar, in the colours of the theme. The
 * skin images are not sliced; boxes and strips are drawn in the theme colours.
 */
public final class PanelRenderer
{
  public static void render(Graphics g)
  {
    TouchPanel frame = GameData.currentMenu;
    if(frame == null)
      return;
    GameEventHandler.refresh(frame);
    // A screen takes its taps before the world sees them; under a screen the world only moves.
    if(frame.id != 0)
      touch(frame);
    if(MainCanvas.gameState == 4)
      Tribe.gameCanvas.drawWorld(g, frame, MainCanvas.mapListener, frame.id == 0);
    if(frame.id == 0)
      return;
    int w = ChatController.screenWidth;
    int h = ChatController.screenHeight;
    int colors[] = BaseMenu.colors[BaseMenu.themeIndex];
    drawBackground(g, frame, 0, 0, w, h, true);
    int rowH = ChatController.textHeight + 4;
    int top = rowsTop();
    // With h 320, boxHeight 20 and textHeight 14: rowH is 18, top is 33, and (320 - 9 - 20 - 33) /
    // 18 = 14 rows.
    int shown = (h - 9 - ChatController.boxHeight - top) / rowH;
    // the rows that fit, taken while no other thread rebuilds them
    Vector rows = GameData.menuEntries;
    String labels[] = new String[shown];
    synchronized(rows)
    {
      // A cursor past the list goes back to 0. The scroll then moves just enough to keep the
      // cursor in view.
      if(frame.cursor >= rows.size())
        frame.cursor = 0;
      if(frame.cursor < frame.scrollPos)
        frame.scrollPos = frame.cursor;
      if(frame.cursor >= frame.scrollPos + shown)
        frame.scrollPos = frame.cursor - shown + 1;
      for(int i = frame.scrollPos; i < rows.size() && i < frame.scrollPos + shown; i++)
        labels[i - frame.scrollPos] = (String)((Object[])rows.elementAt(i))[2];
    }
    // Stops at the first empty label when the list is shorter than the view.
    for(int i = 0; i < shown && labels[i] != null; i++)
    {
      int y = top + i * rowH;
      if(i + frame.scrollPos == frame.cursor)
      {
        g.setColor(colors[4]);
        g.fillRect(4, y, w - 8, rowH);
      }
      ChatController.drawText(g, labels[i], 10, y + 2, 0, 0xffffff);
    }
    // An empty list in phase 1 shows one centred line instead of rows.
    if(labels[0] == null && frame.phase == 1)
      ChatController.drawText(g, "\u0110ang t\u1ea3i...", w / 2, top + 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
    // a quest's text (23), an item's details (45, 93), the chat tab's lines (163), the other texts of textPanel under the rows
    ChatPanel text = frame.id == 23 ? ((Quest)frame.data).dialog : frame.id == 45 || frame.id == 93 ? ChatController.chatPanel
      : frame.id == 163 ? (ChatPanel)frame.activeList : GameEventHandler.textPanel(frame);
    if(text != null)
    {
      // The text starts below every entry, not only the rows shown.
      int y = top + rowH * GameData.menuEntries.size() + 4;
      text.setBounds(text.x, y, text.width, h - 9 - ChatController.boxHeight - y);
      text.draw(g, false);
    }
    // Offset that centres a text line in a bar.
    int textY = (ChatController.boxHeight - ChatController.textHeight) / 2;
    // Label 0 goes in the title bar, label 1 on the left soft key and label 2 on the right.
    ChatController.drawText(g, frame.optionLabels[0], w / 2, 9 + textY, Graphics.TOP | Graphics.HCENTER, 0xffff00);
    ChatController.drawText(g, frame.optionLabels[1], 15, h - 9 - ChatController.boxHeight + textY, 0, 0xffff00);
    ChatController.drawText(g, frame.optionLabels[2], w - 15, h - 9 - ChatController.boxHeight + textY, Graphics.TOP | Graphics.RIGHT, 0xffff00);
  }

  private static int rowsTop()
  {
    return 9 + ChatController.boxHeight + 4;
  }

  /**
   * A released tap on the soft-key bar is the left or right soft key (its outer thirds), on a row
   * it moves the cursor there, and on the row under the cursor it selects it.
   */
  private static void touch(TouchPanel frame)
  {
    // Only a released tap (2) counts. It is reset to 0 so each tap is handled once.
    if(frame.touchEvent != 2)
      return;
    frame.touchEvent = 0;
    int w = ChatController.screenWidth;
    int barY = ChatController.screenHeight - 9 - ChatController.boxHeight;
    if(frame.touchY >= barY)
    {
      // A tap in the middle third of the bar does nothing.
      if(frame.touchX < w / 3)
        MainCanvas.menuKey = -6;
      else
      if(frame.touchX >= w * 2 / 3)
        MainCanvas.menuKey = -7;
      return;
    }
    int top = rowsTop();
    if(frame.touchY < top)
      return;
    // Uses the same row height as render, so a tap maps to the row drawn there.
    int row = frame.scrollPos + (frame.touchY - top) / (ChatController.textHeight + 4);
    if(row >= GameData.menuEntries.size())
      return;
    if(row == frame.cursor)
      MainCanvas.menuKey = -5;
    else
      frame.cursor = row;
  }

  /** The backdrop of a full-screen panel; with bars, the title bar and the soft-key bar. */
  public static void drawBackground(Graphics g, TouchPanel panel, int x, int y, int w, int h, boolean bars)
  {
    int colors[] = BaseMenu.colors[BaseMenu.themeIndex];
    // Afterwards the clip is reset to the full screen, not to the clip the caller had.
    g.setClip(x, y, w, h);
    g.setColor(colors[2]);
    g.fillRect(x, y, w, h);
    if(bars)
    {
      drawStrip(g, null, x, y + 9, w, ChatController.boxHeight, 0, 0);
      drawStrip(g, null, x, y + h - 9 - ChatController.boxHeight, w, ChatController.boxHeight, 0, 0);
    }
    g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
  }

  /** A dialog box around rows lines of lineHeight, with 7 px above and below. */
  public static void drawBox(Graphics g, Image skin, int x, int y, int w, int rows, int lineHeight, int style)
  {
    int colors[] = BaseMenu.colors[BaseMenu.themeIndex];
    // For example, 3 rows of 16 px give a box 62 px high.
    int h = rows * lineHeight + 14;
    g.setColor(colors[2]);
    g.fillRect(x, y, w, h);
    g.setColor(colors[1]);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** A one-line strip (a name box, a bar). */
  public static void drawStrip(Graphics g, Image skin, int x, int y, int w, int h, int a, int b)
  {
    int colors[] = BaseMenu.colors[BaseMenu.themeIndex];
    g.setColor(colors[3]);
    g.fillRect(x, y, w, h);
    g.setColor(colors[1]);
    g.drawRect(x, y, w - 1, h - 1);
  }
}
