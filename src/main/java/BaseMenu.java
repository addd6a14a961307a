import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Menu, skill-bar and interface state shared by the screens, the HUD and the replies that fill
 * them.
 */
public final class BaseMenu
{
  // settings (record 2): chat rows shown on the map, colour theme, last page and tab
  public static byte visibleRows = 3;
  /**
   * Index into colors; the settings screen cycles it modulo colors.length, so it stays a valid
   * row.
   */
  public static byte themeIndex;
  public static byte selectedPage;
  public static byte selectedTab;
  // per theme: input fill, frame, backdrop, bars, cursor
  public static int colors[][] = {
    {0xf4e4bc, 0xc8a060, 0x3a2410, 0x6b4220, 0x9c6b2c},
    {0xd8ecff, 0x80b0e0, 0x102440, 0x204a78, 0x3070b0},
    {0xdcf4d0, 0x88c070, 0x14301a, 0x2a5a30, 0x3f8a48},
    {0xf4d8e4, 0xd080a0, 0x3a1424, 0x6a2844, 0xa04068},
    {0xe8e8e8, 0xa0a0a0, 0x202020, 0x484848, 0x707070}
  };

  // the skill bar: function id, icon and "<图标n>name" label per page and slot (records 7-11);
  // 1000-1099 are skills, 179-182 moves, 214 and 215 specials
  public static byte slotPage;
  /**
   * Indexed [page][slot]: 3 pages of 9 slots, matching keys 1-9 on the map and key 0 to turn the
   * page.
   */
  public static int slotItems[][] = new int[3][9];
  public static int slotIcons[][] = new int[3][9];
  public static String slotNames[][] = blankNames();
  // the layout a new record store starts with: the plain attack in the first slot
  public static int savedSlotIds[][] = new int[3][9];
  public static int savedSlotIcons[][] = new int[3][9];
  public static String savedSlotNames[][] = blankNames();
  public static boolean skillBarDirty;
  // the skill the auto-fight falls back to while a slow one cools down
  public static int lastSlot;
  // combos (record 3): name, and per step a skill function id and its text
  public static String comboNames[] = new String[4];
  public static int comboTable[][] = new int[4][5];
  public static String comboDescs[][] = new String[4][5];

  // chat tabs; slotA..C are the tabs whose unread mark blinks on the HUD
  public static int tabSystem = 0;
  public static int tabArea = 1;
  public static int tabPrivate = 2;
  public static int tabTeam = 3;
  public static int tabGuild = 4;
  public static int tabTrade = 5;
  public static int tabNotice = 6;
  public static int slotA = tabPrivate;
  public static int slotB = tabTeam;
  public static int slotC = tabGuild;
  public static int activeSlot;
  public static boolean slotEnabledFlag;

  // lists the replies fill
  public static Vector pendingActions = new Vector();
  public static Vector pendingItems = new Vector();
  public static Vector pendingList = new Vector();
  public static Vector buyList = new Vector();
  public static Vector sellList = new Vector();
  public static Vector entries = new Vector();
  public static Vector titleList = new Vector();
  public static Object pendingTask;
  public static Message pendingMessage;
  public static String notice;
  public static String menuName = "";
  public static long lastActive;
  public static byte selectedLine;
  public static byte sign[];
  public static String mountName;
  public static String mountInfo;
  public static byte mountMode;
  public static byte scale;
  public static byte offset;

  // art: box and strip skins per theme (/sk0.h../sk9.h), smileys, and the HUD pieces initUi loads
  public static Image uiImages[];
  public static Image smileyImages[];
  public static Image panelBar;
  public static Image goldIcon;
  public static Image digitFont;
  public static Image iconsSheet;
  public static Image cursorImage;
  public static Image arrowImage;
  public static Image bagImage;
  public static Image tabIcons[] = new Image[4];
  public static Image slotImages[] = new Image[4];

  /**
   * Only the first slot of page 0 is seeded. It gets function 1000 (a skill) with icon 13, whose
   * number matches the icon in its label.
   */
  static
  {
    savedSlotIds[0][0] = 1000;
    savedSlotIcons[0][0] = 13;
    savedSlotNames[0][0] = "<\u56fe\u680713>\u666e\u901a\u653b\u51fb";
  }

  /**
   * Empty strings, not null: the skill-bar screen calls indexOf and substring on every name.
   */
  private static String[][] blankNames()
  {
    String names[][] = new String[3][9];
    for(int i = 0; i < names.length; i++)
      for(int j = 0; j < names[i].length; j++)
        names[i][j] = "";
    return names;
  }

  /**
   * The HUD draws these without null checks, so a missing file becomes a blank image of the
   * size the HUD expects.
   */
  public static void initUi()
  {
    panelBar = load("/ui/bar.h", 46, 19);
    goldIcon = load("/ui/gold.h", 9, 9);
    digitFont = load("/ui/digit.h", 50, 7);
    iconsSheet = load("/ui/icons.h", 232, 8);
    cursorImage = load("/ui/cursor.h", 40, 16);
    arrowImage = load("/ui/arrow.h", 7, 7);
    bagImage = load("/ui/bag.h", 22, 22);
    for(int i = 0; i < 4; i++)
    {
      tabIcons[i] = load("/ui/head" + i + ".h", 30, 15);
      slotImages[i] = load("/ui/slot" + i + ".h", i == 1 ? 22 : 10, 22);
    }
  }

  private static Image load(String path, int w, int h)
  {
    Image image = ChatController.loadImage(path);
    // createImage(w, h) needs positive sizes and gives a mutable white image.
    return image != null ? image : Image.createImage(w, h);
  }
}
