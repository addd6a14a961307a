import java.util.Vector;

/**
 * The current screen, its rows, and the text the InputScreen forms edit.
 */
public final class GameData
{
  public static TouchPanel currentMenu;
  // rows of the current screen, Object[]{Integer code, Integer value, String label}; InputScreen
  // reads the first two
  public static Vector menuEntries = new Vector();
  // what the form rows show and InputScreen writes back
  public static String account = "";
  /**
   * Empty strings, not null: the form rows concatenate them and mask reads their length.
   */
  public static String password = "";
  public static String nickname = "";
  public static String phoneNumber = "";
  public static String inputText = "";
  public static String amountText = "";
  public static String priceText = "";
  public static String codeText = "";
  public static String serialText = "";
  public static String cardPassword = "";
  public static String messageText = "";
  public static String noticeTitle = "";
  public static String noticeContent = "";
  public static String oldPassword = "";
  public static String newPassword = "";
  public static String confirmPassword = "";
  public static String paymentTexts[] = {
    ""
  };
  // the combo index for form 205, or the chat form an item link goes into
  public static Object context;
  // the verify image shown under the anti-bot prompt
  public static javax.microedition.lcdui.Item promptItem;
  // chat: the channel last sent on and the tab of each channel
  public static int activeChannel;
  public static Friend customChannel;
  /**
   * Copied from BaseMenu's tab numbers at class load; later changes there do not follow.
   */
  public static int customChannelIndex = BaseMenu.tabPrivate;
  public static int publicChannelIndex = BaseMenu.tabArea;
  public static int guildChannelIndex = BaseMenu.tabGuild;
  public static int groupChannelIndex = BaseMenu.tabTeam;
}
