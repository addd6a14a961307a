/**
 * Flags the InputScreen forms read: the anti-bot prompt and the chat channels on offer.
 */
public final class Game
{
  // the anti-bot prompt is open: InputScreen asks for the code (text, and the verify image)
  public static boolean scriptInput;
  public static boolean askText;
  public static boolean askImage;
  // the chat-channel switches of the settings (area 6, world 7, guild 8, camp 9)
  public static boolean channelEnabled[] = MainCanvas.featureFlags;
  public static int guildId;
}
