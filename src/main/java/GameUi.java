/**
 * The item a quantity or price form edits, and the dialog whose last lines show the values.
 */
public final class GameUi
{
  /**
   * Static, so only one item is edited at a time; selecting another replaces it.
   */
  public static Item selectedItem;
  public static ChatPanel itemDialog;
}
