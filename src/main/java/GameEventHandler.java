import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * The screens. Each one is a frame (TouchPanel) on a stack, opened by id with handleCommand and
 * closed with leaveScreen; id 0 is the map. buildMenu gives the current frame its title, soft-key
 * labels and rows (GameData.menuEntries); PanelRenderer draws them and turns taps into keys, and
 * handleKey moves the cursor, picks a row (select) or acts (left soft) and goes back (right soft).
 * A form is a screen whose rows are the fields of an InputScreen prompt: select opens the prompt,
 * the left soft key sends the form.
 * A new screen needs a case in buildMenu and one in pick; if opening it asks the server for its
 * list, the request goes in handleCommand and the frame waits in phase 1 until the reply sets 0.
 */
public final class GameEventHandler
{
  // screens that the first commit opens by no id
  static final int GAME_MENU = 2;
  static final int SETTINGS = 189;

  // the frame and phase the rows were last built for; a change rebuilds them
  static TouchPanel builtFrame;
  static int builtPhase;
  // form 194: the look of the new role
  static int roleLook;
  static int comboStep;

  public static TouchPanel pushFrame(TouchPanel parent, Object data, int id)
  {
    TouchPanel frame = new TouchPanel();
    frame.parent = parent;
    frame.data = data;
    frame.id = id;
    // the server lists wait for reply 150
    if(id == 187 || id == 188)
      frame.phase = 1;
    return GameData.currentMenu = frame;
  }

  public static void handleCommand(int id, Object data)
  {
    pushFrame(GameData.currentMenu, data, id);
    buildMenu(id);
  }

  public static void leaveScreen()
  {
    TouchPanel frame = GameData.currentMenu;
    if(frame == null || frame.parent == null)
      return;
    GameData.currentMenu = frame.parent;
    buildMenu(frame.parent.id);
  }

  /**
   * Rebuilds the rows when the frame or its phase changed since the last build. Paint and the
   * game loop both build, so building holds the lock of the rows.
   */
  static void refresh(TouchPanel frame)
  {
    synchronized(GameData.menuEntries)
    {
      if(frame != builtFrame || frame.phase != builtPhase)
        buildMenu(frame.id);
    }
  }

  public static void buildMenu(int id)
  {
    synchronized(GameData.menuEntries)
    {
      build(id);
    }
  }

  private static void build(int id)
  {
    TouchPanel frame = GameData.currentMenu;
    Vector rows = GameData.menuEntries;
    rows.removeAllElements();
    builtFrame = frame;
    builtPhase = frame.phase;
    String title = "";
    String left = "Ch\u1ecdn";
    switch(id)
    {
    case 186:
      title = "B\u1eaft \u0111\u1ea7u";
      row(192, "\u0110\u0103ng nh\u1eadp");
      row(191, "\u0110\u0103ng k\u00fd");
      row(187, "M\u00e1y ch\u1ee7: " + serverName());
      row(SETTINGS, "C\u00e0i \u0111\u1eb7t");
      row(0, "Tho\u00e1t");
      break;

    case 187:
    case 188:
      title = "Ch\u1ecdn m\u00e1y ch\u1ee7";
      for(int i = 0; i < MainCanvas.serverEntries.size(); i++)
      {
        String entry[] = (String[])MainCanvas.serverEntries.elementAt(i);
        row(i, entry[0].equals(MainCanvas.accountFields[0]) ? entry[0] + " *" : entry[0]);
      }
      break;

    case SETTINGS:
      title = "C\u00e0i \u0111\u1eb7t";
      row(5, "\u00c2m thanh: " + onOff(MainCanvas.featureFlags[5]));
      row(3, "T\u00ean tr\u00ean b\u1ea3n \u0111\u1ed3: " + onOff(MainCanvas.featureFlags[3]));
      row(1, "D\u00f2ng chat: " + BaseMenu.visibleRows);
      row(2, "Giao di\u1ec7n: " + (BaseMenu.themeIndex + 1));
      break;

    case GAME_MENU:
      title = "Menu";
      row(1, "Nh\u00e2n v\u1eadt");
      row(163, "Chat");
      row(9, "Th\u01b0");
      row(SETTINGS, "C\u00e0i \u0111\u1eb7t");
      row(-1, "T\u1ea1m d\u1eebng");
      row(-2, "Tho\u00e1t");
      break;

    case 191:
      title = "\u0110\u0103ng k\u00fd";
      left = title;
      field(0, "T\u00e0i kho\u1ea3n", GameData.account);
      field(1, "M\u1eadt kh\u1ea9u", mask(GameData.password));
      field(2, "S\u1ed1 \u0111i\u1ec7n tho\u1ea1i", GameData.phoneNumber);
      break;

    case 192:
      title = "\u0110\u0103ng nh\u1eadp";
      left = title;
      field(0, "T\u00e0i kho\u1ea3n", GameData.account);
      field(1, "M\u1eadt kh\u1ea9u", mask(GameData.password));
      break;

    case 193:
      title = "Ch\u1ecdn nh\u00e2n v\u1eadt";
      for(int i = 0; i < MainCanvas.rankList.size(); i++)
        row(i, (String)((Object[])MainCanvas.rankList.elementAt(i))[0]);
      row(-1, "T\u1ea1o nh\u00e2n v\u1eadt m\u1edbi");
      break;

    case 194:
      title = "T\u1ea1o nh\u00e2n v\u1eadt";
      left = "T\u1ea1o";
      field(0, "Bi\u1ec7t danh", GameData.nickname);
      row(1, "H\u00ecnh: " + (roleLook + 1));
      break;

    case 195:
      title = "Nh\u00e2n v\u1eadt";
      for(int i = 0; i < MainCanvas.roleList.size(); i++)
        row(i, (String)((Object[])MainCanvas.roleList.elementAt(i))[0]);
      break;

    // the other InputScreen forms: their fields, sent by the screens that open them
    case 18:
      field(0, "Level", GameData.serialText);
      field(1, "T\u00ean h\u00e0ng", GameData.codeText);
      break;

    case 35:
      field(0, "Nh\u1eadn thanh to\u00e1n", GameData.amountText);
      break;

    case 48:
    case 70:
    case 163:
      field(0, "N\u1ed9i dung", "");
      break;

    case 103:
      field(0, "M\u1ee9c gi\u00e1 m\u1edbi", GameData.amountText);
      field(1, "Nh\u1eadp gi\u00e1", GameData.priceText);
      break;

    case 139:
      field(0, (String)((Object[])frame.data)[1], GameData.inputText);
      break;

    case 152:
      field(0, "Ti\u00eau \u0111\u1ec1", GameData.noticeTitle);
      field(1, "C\u00f4ng b\u1ed1 th\u00f4ng tin", GameData.noticeContent);
      break;

    case 196:
      field(0, "M\u00e3 s\u1ed1", GameData.codeText);
      break;

    case 197:
      field(0, "S\u1ed1 seri/s\u1ed1 th\u1ebb", GameData.serialText);
      field(1, "M\u1eadt kh\u1ea9u th\u1ebb", mask(GameData.cardPassword));
      break;

    case 205:
      field(0, "T\u00ean", BaseMenu.comboNames[((Integer)GameData.context).intValue()]);
      break;

    case 208:
      field(0, "M\u1eadt kh\u1ea9u c\u0169", mask(GameData.oldPassword));
    case 245:
      field(1, "M\u1eadt kh\u1ea9u m\u1edbi", mask(GameData.newPassword));
      field(2, "Nh\u1eadp l\u1ea1i", mask(GameData.confirmPassword));
      break;

    case 246:
      field(0, "M\u1eadt kh\u1ea9u c\u0169", mask(GameData.oldPassword));
      break;

    case 233:
      field(0, "Gi\u00e1 \u0111\u1ea5u th\u1ea7u", GameData.inputText);
      break;

    case 236:
      field(0, "Qu\u00e0 t\u1eb7ng ti\u1ec1n", GameData.priceText);
      break;

    case 237:
      field(0, "N\u1ed9i dung tin nh\u1eafn", GameData.messageText);
      break;

    case 243:
      field(0, "Tr\u1ea3 ti\u1ec1n", GameData.paymentTexts[0]);
      break;
    }
    frame.optionLabels[0] = title;
    frame.optionLabels[1] = rows.isEmpty() ? "" : left;
    frame.optionLabels[2] = frame.parent != null ? "Quay la\u0323i" : "";
  }

  private static void row(int code, String label)
  {
    GameData.menuEntries.addElement(new Object[] {
      new Integer(code), new Integer(0), label
    });
  }

  /** A form row: its fourth element marks it as a field that select opens in the InputScreen. */
  private static void field(int code, String label, String value)
  {
    GameData.menuEntries.addElement(new Object[] {
      new Integer(code), new Integer(0), label + ": " + value, ""
    });
  }

  private static String mask(String text)
  {
    return "********".substring(0, Math.min(8, text.length()));
  }

  private static String onOff(boolean on)
  {
    return on ? "B\u1eadt" : "T\u1eaft";
  }

  private static String serverName()
  {
    String name = MainCanvas.accountFields[0];
    return name == null || name.length() == 0 ? ((String[])MainCanvas.serverEntries.elementAt(0))[0] : name;
  }

  /**
   * Keys for the top frame (dialogs take them first): on a screen up and down move the cursor,
   * select picks the row, the left soft key acts, the right soft key goes back; on the map see
   * mapKey.
   */
  public static void handleKey(int key)
  {
    TouchPanel frame = GameData.currentMenu;
    if(frame.id == 0)
    {
      mapKey(key);
      return;
    }
    Vector rows = GameData.menuEntries;
    int count = rows.size();
    if(key == -1 || key == 50)
    {
      if(count > 0)
        frame.cursor = (frame.cursor + count - 1) % count;
    } else
    if(key == -2 || key == 56)
    {
      if(count > 0)
        frame.cursor = (frame.cursor + 1) % count;
    } else
    if(key == -5 || key == 53 || key == -6)
    {
      Object row[] = null;
      synchronized(rows)
      {
        if(frame.cursor < rows.size())
          row = (Object[])rows.elementAt(frame.cursor);
      }
      if(row != null)
        pick(frame, row, key == -6);
    } else
    if(key == -7)
      leaveScreen();
  }

  /** What picking a row does; soft is the left soft key, which sends a form. */
  static void pick(TouchPanel frame, Object row[], boolean soft)
  {
    int code = ((Integer)row[0]).intValue();
    switch(frame.id)
    {
    case 186:
    case GAME_MENU:
      if(code > 0)
        handleCommand(code, null);
      else
      if(code == 0)
        MainCanvas.gameState = 14;
      else
      if(code == -1)
      {
        MainCanvas.paused = true;
        leaveScreen();
      } else
        MainCanvas.showMessage(1147, 0, "Tho\u00e1t v\u1ec1 m\u00e0n h\u00ecnh \u0111\u1ea7u?", 1);
      return;

    case 187:
    case 188:
      MainCanvas.accountFields = (String[])MainCanvas.serverEntries.elementAt(code);
      MainCanvas.saveRecords(1);
      if(frame.id == 187)
        leaveScreen();
      else
        enterServer();
      return;

    case SETTINGS:
      if(code == 5)
      {
        if(MainCanvas.featureFlags[5] = !MainCanvas.featureFlags[5])
        {
          if(MainCanvas.gameState == 4)
            MainCanvas.soundPlayer.play(Listener.soundId);
        } else
          MainCanvas.soundPlayer.stop();
      } else
      if(code == 3)
        MainCanvas.featureFlags[3] = !MainCanvas.featureFlags[3];
      else
      if(code == 1)
      {
        BaseMenu.visibleRows = (byte)((BaseMenu.visibleRows + 1) % 6);
        ChatController.screenBox.setBounds(ChatController.screenBox.x, (ChatController.screenHeight - 22) - BaseMenu.visibleRows * ChatPanel.lineHeight,
          ChatController.screenWidth, BaseMenu.visibleRows * ChatPanel.lineHeight);
      } else
        BaseMenu.themeIndex = (byte)((BaseMenu.themeIndex + 1) % BaseMenu.colors.length);
      MainCanvas.saveRecords(2);
      buildMenu(frame.id);
      return;

    case 193:
      if(code < 0)
      {
        handleCommand(194, null);
        return;
      }
      Object role[] = (Object[])MainCanvas.rankList.elementAt(code);
      int idType[] = (int[])role[1];
      MainCanvas.showMessage(3, idType[0], "V\u00e0o game v\u1edbi " + role[0] + "?", 1, idType[1]);
      return;

    case 195:
      role = (Object[])MainCanvas.roleList.elementAt(code);
      MainCanvas.showMessage(3, ((Integer)role[1]).intValue(), "V\u00e0o game v\u1edbi " + role[0] + "?", 1, 0);
      return;

    case 194:
      if(soft)
        MainCanvas.sendMessage(new Object[] {
          new int[] {roleLook, 0, 0}, GameData.nickname
        }, 5);
      else
      if(code == 1)
      {
        roleLook = (roleLook + 1) % 4;
        buildMenu(194);
      } else
        edit(code);
      return;
    }
    if(!soft)
    {
      if(row.length > 3)
        edit(code);
    } else
    if(frame.id == 191 || frame.id == 192)
    {
      // to the centre; its answer keeps the account for record 1
      MainCanvas.network = MainCanvas.networkThread;
      if(frame.id == 192)
        MainCanvas.sendMessage(new String[] {
          GameData.account, GameData.password
        }, 9);
      else
        MainCanvas.sendMessage(new String[] {
          GameData.account, GameData.password, GameData.phoneNumber
        }, 10);
    }
  }

  /** Opens the InputScreen prompt for a form row. */
  static void edit(int code)
  {
    Game.scriptInput = false;
    InputScreen.setupScreen(code, MainCanvas.inputScreen);
  }

  /**
   * After the login the account has no role yet: the chosen server is entered the way reply 9
   * does it, and request 1 asks it for the roles.
   */
  private static void enterServer()
  {
    String server[] = MainCanvas.defaultServer = MainCanvas.accountFields;
    NetworkThread.serverUrl = server[1];
    MapSession.host = server[2];
    MapSession.user = server[3];
    MapSession.token = server[4];
    MainCanvas.network = MainCanvas.serverType == 1 ? new NetworkThread(MainCanvas.packetIO, 13)
      : MainCanvas.serverType < 10 ? new NetworkThread(MainCanvas.packetIO, 12)
      : MainCanvas.serverType > 11 && MainCanvas.serverType != 14 ? (Channel)new NetworkThread(MainCanvas.packetIO, MainCanvas.serverType)
      : new MapSession(MainCanvas.packetIO, MainCanvas.serverType);
    MainCanvas.sendMessage(new String[] {
      PacketIO.loginName, PacketIO.loginToken
    }, 1);
  }

  /**
   * Keys on the map: select talks to the target NPC, opens the menu of a target player or starts
   * fighting a monster; 1-9 use the skill in that slot, 0 turns the slot page; the left soft key
   * opens the chat, the right one the game menu; # answers the anti-bot check.
   */
  private static void mapKey(int key)
  {
    DetailPanel target = PlayerData.current.activeDetail;
    if(key == -5 && target != null)
    {
      if(target.type == 2)
        handleCommand(24, null);
      else
      if(target.type == 0)
      {
        Friend friend = new Friend(target.playerId);
        friend.name = PlayerData.find(target.playerId).name;
        handleCommand(38, friend);
      } else
      if(target.type == 1)
        Guild.panelOpen = true;
    } else
    if(key >= 49 && key <= 57)
    {
      int function = BaseMenu.slotItems[BaseMenu.slotPage][key - 49];
      if(function >= 1000 && function < 1100)
        useSkill(function - 1000);
    } else
    if(key == 48)
      BaseMenu.slotPage = (byte)((BaseMenu.slotPage + 1) % BaseMenu.slotItems.length);
    else
    if(key == -6)
      handleCommand(163, null);
    else
    if(key == -7)
      handleCommand(GAME_MENU, null);
    else
    if(key == 35 && BaseMenu.sign != null)
      MainCanvas.showMessage(92, 0, "<\u9a8c\u8bc1>\r\n<\u8f93\u5165\u6587\u5b57>", -1);
  }

  /**
   * Select on an open dialog acts on its selected link: an input box opens the text prompt, a
   * web link opens the browser, "no" is the right soft key, a numbered button is that digit, and
   * anything else is the left soft key (yes, OK).
   */
  public static void handleAction(ChatPanel panel)
  {
    String link = panel.selectedLink();
    int key = -6;
    if(link != null)
    {
      String name = link.substring(3, link.length() - 1);
      if(link.startsWith("<\u8f93\u5165"))
      {
        askCode();
        return;
      }
      if(link.startsWith("<\u7f51\u5740"))
      {
        try
        {
          MainCanvas.midlet.platformRequest(name);
        }
        catch(Exception e) { }
        return;
      }
      if(link.startsWith("<\u786e\u5b9a"))
      {
        int digits = name.length();
        while(digits > 0 && Character.isDigit(name.charAt(digits - 1)))
          digits--;
        if(name.equals("\u5426"))
          key = -7;
        else
        if(digits < name.length())
          key = 48 + Integer.parseInt(name.substring(digits));
      }
    }
    MainCanvas.pendingKey = key;
  }

  /** The text prompt of a dialog's input box (the anti-bot code), with the verify image. */
  private static void askCode()
  {
    Game.scriptInput = true;
    Game.askText = true;
    Game.askImage = false;
    try
    {
      GameData.promptItem = new ImageItem(null, Image.createImage(BaseMenu.sign, 0, BaseMenu.sign.length), 0, null);
      Game.askImage = true;
    }
    catch(Exception e) { }
    InputScreen.setupScreen(0, MainCanvas.inputScreen);
  }

  /**
   * Uses skill index on the target when it and the global cooldown are ready: starts their
   * cooldowns and sends the hit (11). Returns whether the skill went off.
   */
  public static boolean useSkill(int index)
  {
    DetailPanel target = PlayerData.current.activeDetail;
    int cooldown[] = (int[])((Object[])Resources.skillData[index])[1];
    boolean global = Resources.skillFlags[index] == 0;
    if(target == null || cooldown == null || cooldown[0] != cooldown[1] || global && Resources.globalCooldown[0] != Resources.globalCooldown[1])
      return false;
    cooldown[0] = 0;
    if(global)
      Resources.globalCooldown[0] = 0;
    if(cooldown[1] <= 2000)
      BaseMenu.lastSlot = index;
    MainCanvas.queueMessage(new int[] {
      target.playerId, index, target.type
    }, 11);
    return true;
  }

  /** Auto-fight with combo skillIndex - 100: its steps in turn, each when its skill goes off. */
  public static void queueComboSkill(int skillIndex)
  {
    int steps[] = BaseMenu.comboTable[skillIndex - 100];
    int function = steps[comboStep % steps.length];
    if(function < 1000 || function >= 1100 || useSkill(function - 1000))
      comboStep++;
  }

  /**
   * A new skill set (reply 107) has loaded its bar from its record: the bar is drawn from the
   * slot tables every frame, and it now matches its record.
   */
  public static void refreshSlots()
  {
    BaseMenu.skillBarDirty = false;
  }

  /** Dialog 1247: the action joins the queue of automatic actions. */
  public static void queueAction(int id)
  {
    BaseMenu.pendingList.addElement(new Integer(id));
  }

  /** Before the auction forms: the last results and their page go. */
  public static void clearListState()
  {
    Auction.bids.removeAllElements();
    MainCanvas.pageNo = 0;
  }

  public static void clearPanelText()
  {
    GameData.serialText = GameData.codeText = GameData.amountText = GameData.priceText = "";
  }

  /** Logging out (dialog 1147): the server ends the session and the start menu opens. */
  public static void closeSession()
  {
    MainCanvas.sendMessage(null, 8);
    resetSession();
    MainCanvas.gameState = 1;
    pushFrame(null, null, 186);
    buildMenu(186);
  }

  /** What belongs to one login: screens, role lists, queued actions. */
  public static void resetSession()
  {
    GameData.currentMenu = null;
    GameData.menuEntries.removeAllElements();
    MainCanvas.rankList.removeAllElements();
    MainCanvas.roleList.removeAllElements();
    BaseMenu.pendingList.removeAllElements();
    BaseMenu.pendingActions.removeAllElements();
    BaseMenu.pendingItems.removeAllElements();
    BaseMenu.sign = null;
    MainCanvas.paused = false;
  }
}
