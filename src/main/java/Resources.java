import javax.microedition.lcdui.Image;

/** The skill table with its cooldowns, the icon sheets, and small tables of the map and HUD. */
public class Resources
{
  // slot functions 1000..1099: {name, {elapsed, total} cooldown in ms}; elapsed == total is ready
  public static Object[] skillData = new Object[100];
  // 0: the skill also waits for globalCooldown; 2..6: it needs PlayerData.unlockA..E
  public static byte[] skillFlags = new byte[100];
  /**
   * The global cooldown is also {elapsed, total} and starts ready; tick() never moves it on.
   */
  public static int[] globalCooldown = {1000, 1000};
  // a flag per hit action type (PacketIO 13)
  public static byte[] mapFlags = new byte[128];
  // /gb/ frames of DrawHelper.draw: the pause mark and the map's region marker
  public static int[] pauseMarkFrames = {8};
  public static int[] markerIcons = {1};
  // 15x15 icon cells; EmoticonPicker.drawIcon picks the sheet by icon number
  public static Image icons1To50 = ChatController.loadImage("/icon0.h");
  public static Image icons51To80 = ChatController.loadImage("/icon1.h");
  public static Image icons81To144 = ChatController.loadImage("/icon2.h");
  public static Image icons145To208 = ChatController.loadImage("/icon3.h");
  public static Image icons209To223 = ChatController.loadImage("/icon4.h");
  public static Image[] skillIconSheets = new Image[4];
  public static Image moneyDigitsImage = ChatController.loadImage("/money.h");
  public static Image verifyImage = ChatController.loadImage("/verify.h");
  public static Object specialItem;

  static
  {
    // Each slot gets its own unnamed entry and its own ready {2000, 2000} array, so ticking one
    // cooldown never changes another.
    for(int i = 0; i < skillData.length; i++)
      skillData[i] = new Object[] {"", new int[] {2000, 2000}};
  }

  /** Moves a cooldown {elapsed, total} on by ms, up to ready. */
  public static void tickCooldown(int ms, int[] cooldown)
  {
    // Example: {1800, 2000} ticked by 500 gives min(2000, 2300) = 2000, which is ready; elapsed
    // never passes total.
    cooldown[0] = Math.min(cooldown[1], cooldown[0] + ms);
  }

  /** Moves every skill's cooldown on by ms. */
  public static void tick(int ms)
  {
    // Every slot is ticked, named or not; a null entry would throw in the casts.
    for(int i = 0; i < skillData.length; i++)
      tickCooldown(ms, (int[])((Object[])skillData[i])[1]);
  }
}
