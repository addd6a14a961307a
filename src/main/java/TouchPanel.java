/**
 * Pointer state (MainCanvas.touchState, dialogTouch, EmoticonPicker.panel) and, as returned by
 * GameEventHandler.pushFrame, one screen of the menu stack. touchEvent is 1 for press or drag and
 * 2 for release; a handler that consumed a tap sets it back to 0.
 */
public final class TouchPanel
{
  public int touchX;
  public int touchY;
  public int pressX;
  public int pressY;
  public int touchEvent;
  public int keyAction;
  // 0 title, 1 left soft key, 2 right soft key
  public String optionLabels[] = {
    "", "OK", "Quay la\u0323i"
  };

  // the screen: id (0 is the map), the screen below it, what it was opened with
  public int id;
  /**
   * The screens form a chain through parent, and walking it leads back toward the map screen.
   */
  public TouchPanel parent;
  public Object data;
  // the selected row and the first row shown
  public int cursor;
  public int scrollPos;
  // replies set 0 (loaded) or 2 (empty) while a screen waits for its data
  public int phase;
  /**
   * activeList and channel are plain fields with no rules set in this class.
   */
  public Object activeList;
  public int channel;
}
