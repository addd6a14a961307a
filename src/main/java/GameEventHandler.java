import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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
  // ids of the client's own screens: the game menu and the settings
  static final int GAME_MENU = 2;
  static final int SETTINGS = 189;

  // the frame and phase the rows were last built for; a change rebuilds them
  static TouchPanel builtFrame;
  /**
   * Screens whose rows change without a phase change set this to -1. No phase equals -1, so
   * refresh rebuilds them at every paint.
   */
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
    // The frame is pushed before any request goes, so a reply finds it current; buildMenu runs
    // last.
    pushFrame(GameData.currentMenu, data, id);
    // an NPC (the target): its actions, then the list its kind asks for; frame data {npc, that list}
    if(id == 24)
    {
      // Needs a target on the own player that is an NPC; mapKey opens 24 only for target type 2.
      MenuItem npc = Listener.findMenuItem(PlayerData.current.activeDetail.playerId);
      npc.buildActions();
      npc.refresh();
      // The frame's data becomes {npc, npc.selected}, whatever was passed in.
      GameData.currentMenu.data = new Object[] {
        npc, npc.selected
      };
      // its quests (reply 41) are still to come
      if(npc.kind < 0)
        GameData.currentMenu.phase = 1;
    }
    // the talk lines (104) and the NPC's quests (34) come with their replies
    if(id == 138 && ((MenuItem)data).entries.isEmpty() || id == 147 && data != null && ((Vector)data).isEmpty())
      GameData.currentMenu.phase = 1;
    // the own player (6) with what it wears, for the status and for comparing in the bag
    if(id == 1 && data == null || id == 44)
      MainCanvas.sendMessage(null, 6);
    if(id == 1 && data == null)
      GameData.currentMenu.phase = 1;
    if(id == 45)
      ItemUtil.showItemDetails(-1, item(data));
    // screens that a reply fills: the frame waits in phase 1, or the old list (or item) goes
    if(id == 95)
      askChest();
    if(id == 126)
      GameData.currentMenu.phase = 1;
    if(id == 103 || id == 158)
      GameUi.selectedItem = null;
    if(id == 135)
      BaseMenu.notice = null;
    if(id == 144)
      MainCanvas.messageList.removeAllElements();
    if(id == 157)
      BaseMenu.pendingMessage = null;
    // reply 99 adds to the names, 142 starts them anew: no screen shows the old ones meanwhile
    if(id == 17 || id == 136 || id == 137 || id == 238 || id == 145 || id == 146)
      MainCanvas.nameList.removeAllElements();
    // Top has no request of its own in the NPC action: the ranking lines (99) with 4; the tabs
    // (145, 146) ask with the value they are opened with
    if(id == 136)
      MainCanvas.sendMessage(new Integer(4), 99);
    if(id == 145 || id == 146)
      MainCanvas.sendMessage(data, 99);
    // the mailbox comes with reply 133; the friends with 32 or 145, asked for by the opener
    if(id == 149)
      MainCanvas.sendMessage(new Byte((byte)0), 133);
    if(id == 149 || id == 226 && data == null)
      GameData.currentMenu.phase = 1;
    // The chat opens on the tab whose unread mark is active.
    if(id == 163)
      GameData.currentMenu.channel = BaseMenu.activeSlot;
    buildMenu(id);
  }

  public static void leaveScreen()
  {
    TouchPanel frame = GameData.currentMenu;
    // The root frame is never left. The parent is rebuilt with its own id and current phase.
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
      // Compares by identity, so reopening a screen as a new frame always rebuilds.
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
    // Recorded before the switch, so a case that sets -1 afterwards wins.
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
        // The server currently chosen (accountFields[0]) is starred.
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
      row(131, "B\u00e0y b\u00e1n");
      row(132, "K\u00fd g\u1eedi");
      row(197, "N\u1ea1p th\u1ebb");
      row(196, "Nh\u1eadp m\u00e3");
      row(44, "H\u00e0nh trang");
      row(147, "Nhi\u1ec7m v\u1ee5");
      row(134, "Thanh k\u1ef9 n\u0103ng");
      if(PlayerData.current.visible)
        row(20, "Nh\u00f3m");
      // A non-zero mode means the player is in a guild, so the guild rows show.
      if(MainCanvas.mode != 0)
      {
        row(48, "Th\u00f4ng tin bang");
        row(152, "Th\u00f4ng b\u00e1o bang");
      }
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

    case 24:
    {
      // an NPC's actions; a quest shows its state: ! to take, ? to hand in
      MenuItem npc = (MenuItem)((Object[])frame.data)[0];
      title = npc.title;
      for(int i = 0; i < npc.actions.size(); i++)
      {
        Object action[] = (Object[])npc.actions.elementAt(i);
        byte code = ((Byte)action[0]).byteValue();
        Quest quest = code == 0 ? (Quest)action[1] : null;
        // Status 2 shows "?", 1 and 8 or more show nothing, and any other status shows "!".
        row(i, quest == null ? MenuItem.actionLabel(code)
          : (quest.questStatus == 2 ? "? " : quest.questStatus == 1 || quest.questStatus >= 8 ? "" : "! ") + quest.questName);
      }
      break;
    }

    case 138:
    {
      MenuItem npc = (MenuItem)frame.data;
      title = npc.title;
      for(int i = 0; i < npc.entries.size(); i++)
        row(i, ((Message)((Object[])npc.entries.elementAt(i))[1]).text);
      break;
    }

    case 147:
    {
      // an NPC's quest list, or (from the game menu) the own quests
      Vector quests = frame.data != null ? (Vector)frame.data : Quest.quests;
      title = "Nhi\u1ec7m v\u1ee5";
      for(int i = 0; i < quests.size(); i++)
        row(i, ((Quest)quests.elementAt(i)).questName);
      if(quests.isEmpty())
        row(-1, "Kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5");
      break;
    }

    case 23:
    {
      // the quest's text is drawn under the rows; one taken can be dropped, one offered taken
      Quest quest = (Quest)frame.data;
      title = quest.questName;
      if(quest.questStatus == 1 || quest.questStatus == 8)
      {
        left = "H\u1ee7y";
        row(2, "H\u1ee7y nhi\u1ec7m v\u1ee5");
      } else
      if(quest.questStatus != 2 && quest.questStatus != 5 && quest.questStatus != 9)
      {
        left = "Nh\u1eadn";
        row(0, "Nh\u1eadn nhi\u1ec7m v\u1ee5");
      }
      break;
    }

    case 38:
    {
      // another player (Friend: id, name)
      title = ((Friend)frame.data).name;
      row(0, "Th\u00f4ng tin");
      row(1, "Chat ri\u00eang");
      row(2, "K\u1ebft b\u1ea1n");
      row(3, "Ch\u1eb7n");
      row(4, "M\u1eddi v\u00e0o nh\u00f3m");
      break;
    }

    case 1:
    {
      // a player's status; the own one also lists what it wears
      PlayerData who = frame.data != null ? (PlayerData)frame.data : MainCanvas.playerData;
      title = who.name;
      row(-1, "C\u1ea5p: " + who.level);
      row(-1, "HP: " + who.hp + "/" + who.maxHp);
      row(-1, "MP: " + who.mp + "/" + who.maxMp);
      if(frame.data == null)
      {
        row(-1, "V\u00e0ng: " + PlayerData.gold);
        for(int i = 0; i < PlayerData.equipSlots.length; i++)
          if(PlayerData.equipSlots[i] != null)
            row(i, PlayerData.equipSlots[i].name);
      }
      break;
    }

    case 44:
      // the bag
      title = "H\u00e0nh trang";
      for(int i = 0; i < Item.allItems.size(); i++)
      {
        ItemSlot slot = (ItemSlot)Item.allItems.elementAt(i);
        row(i, slot.item.name + " x" + slot.count);
      }
      break;

    case 45:
    {
      // an item of the bag (ItemSlot) or a worn one (Item); its details are drawn under the rows
      Item item = item(frame.data);
      title = item.name;
      // Categories 41..92 are gear; the same range decides wearing in pick.
      boolean gear = item.category >= 41 && item.category <= 92;
      if(frame.data instanceof ItemSlot)
      {
        row(1, gear ? "Trang b\u1ecb" : "S\u1eed d\u1ee5ng");
        if(gear)
          row(2, "So s\u00e1nh");
        row(3, "V\u1ee9t b\u1ecf");
      } else
        row(4, "Th\u00e1o ra");
      break;
    }

    case 93:
      // how many to throw away: the count is the last line of GameUi.itemDialog
      title = "V\u1ee9t b\u1ecf";
      left = "V\u1ee9t";
      // Four elements make it a field; value 2 is the dialog line holding the count.
      rows.addElement(new Object[] {
        new Integer(0), new Integer(2), "S\u1ed1 l\u01b0\u1ee3ng", ""
      });
      break;
    case 125:
      // NPC goods (ItemSlots of reply 52) to buy, the bag to sell
      title = "Mua b\u00e1n h\u00e0ng";
      slots(0, "Mua: ", (Vector)frame.data);
      slots(1000, "B\u00e1n: ", Item.allItems);
      // what is bought or sold comes back as item updates (46): the rows follow at every paint
      builtPhase = -1;
      break;

    case 95:
      // the storage chest (reply 50: the count is the item's amount) and the bag to put in
      title = "R\u01b0\u01a1ng \u0111\u1ed3";
      for(int i = 0; i < Item.items.size(); i++)
      {
        ItemSlot slot = (ItemSlot)Item.items.elementAt(i);
        row(i, "L\u1ea5y: " + slot.item.name + " x" + slot.item.amount);
      }
      slots(1000, "C\u1ea5t: ", Item.allItems);
      builtPhase = -1;
      break;

    // the item dialog forms: InputScreen writes the values into GameUi.selectedItem and into the
    // input lines of GameUi.itemDialog (row value = line) and builds no rows: they follow at every paint
    case 96:
      title = left = "Mua";
      // GameUi.selectedItem must be set, which itemForm does before opening this form.
      itemRow(0, 2, "S\u1ed1 l\u01b0\u1ee3ng", GameUi.selectedItem.count);
      break;

    case 98:
      title = left = "B\u00e1n";
      itemRow(0, 2, "Gi\u00e1", GameUi.selectedItem.price);
      break;

    case 131:
    case 132:
      // stall / consignment: first the item from the bag, then its price and count
      title = id == 131 ? "B\u00e0y b\u00e1n" : "K\u00fd g\u1eedi";
      if(frame.data == null)
        slots(0, "", Item.allItems);
      else
      {
        left = title;
        // The price is kept in thousands: priceLevel 3 shows 3000.
        itemRow(0, 2, "Gi\u00e1", GameUi.selectedItem.priceLevel * 1000);
        itemRow(1, 4, "S\u1ed1 l\u01b0\u1ee3ng", GameUi.selectedItem.amount);
      }
      break;

    case 158:
      // smithing (MenuItem.skillLabels[mode]) on the item chosen in the bag
      title = MenuItem.skillLabels[((Integer)frame.data).intValue()];
      left = "L\u00e0m";
      for(int i = 0; i < Item.allItems.size(); i++)
      {
        Item item = ((ItemSlot)Item.allItems.elementAt(i)).item;
        row(i, (item == GameUi.selectedItem ? "* " : "") + item.name);
      }
      break;

    case 126:
      title = "Mua b\u00e1n v\u00e0ng";
      market(BaseMenu.buyList, "Mua ");
      market(BaseMenu.sellList, "B\u00e1n ");
      // Phase 2 marks a reply with no offers.
      if(frame.phase == 2)
        row(-1, "Kh\u00f4ng c\u00f3 giao d\u1ecbch");
      break;

    case 221:
      title = "Ch\u1ebf t\u1ea1o \u0111\u1ed3";
      for(int i = 0; i < Auction.listings.size(); i++)
        row(i, ((Auction)Auction.listings.elementAt(i)).text);
      awaitList(Auction.listings);
      break;

    case 141:
    case 144:
      // exchange offers (an NPC's trade list) / predictions (reply 124): Messages
      title = id == 141 ? "Trao \u0111\u1ed5i" : "D\u1ef1 \u0111o\u00e1n";
      Vector offers = id == 141 ? (Vector)frame.data : MainCanvas.messageList;
      for(int i = 0; i < offers.size(); i++)
        row(i, ((Message)offers.elementAt(i)).extra);
      awaitList(offers);
      break;

    case 148:
      // the notice board: the talk lines of the notice MenuItem (reply 104)
      title = ((MenuItem)frame.data).title;
      Vector lines = ((MenuItem)frame.data).entries;
      for(int i = 0; i < lines.size(); i++)
        row(i, ((Message)((Object[])lines.elementAt(i))[1]).text);
      awaitList(lines);
      break;

    case 210:
      // coach destinations {name, short, short} (reply 83)
      title = "Xa phu";
      Vector places = frame.data instanceof Vector ? (Vector)frame.data : new Vector();
      for(int i = 0; i < places.size(); i++)
        row(i, (String)((Object[])places.elementAt(i))[0]);
      awaitList(places);
      break;

    case 157:
      // a quiz question: its text under the rows, one row per answer
      title = "Tr\u1eafc nghi\u1ec7m";
      // Answers are numbered from 1, and the row code is the choice sent with request 135.
      for(int i = 1; i <= quizMessage(frame).count; i++)
        row(i, "\u0110\u00e1p \u00e1n " + i);
      break;

    case 135:
      // the bulletin (reply 89), drawn under the title
      title = "Th\u00f4ng b\u00e1o";
      if(BaseMenu.notice != null)
        ChatController.chatPanel.showPrompt(BaseMenu.notice);
      else
        builtPhase = -1;
      break;

    case 17:
    case 136:
    case 137:
    case 238:
    case 145:
    case 146:
      // points, Top, evaluation, the tabs (reply 99), war info (reply 142): lines of names
      title = id == 17 ? "\u0110i\u1ec3m" : id == 136 ? "Top" : id == 137 ? "\u0110\u00e1nh gi\u00e1" : id == 238 ? "Cu\u1ed9c chi\u1ebfn" : MenuItem.tabLabels[id - 145];
      for(int i = 0; i < MainCanvas.nameList.size(); i++)
        row(-1, (String)MainCanvas.nameList.elementAt(i));
      awaitList(MainCanvas.nameList);
      break;
    case 163:
    {
      // the chat: a row that writes, one that turns the tab (unread ones marked *), and the tab's
      // lines under them. All tabs share ChatController.chat: a message starts with its colour and
      // its tag (PacketIO 138), its wrapped lines follow it; untagged ones are system lines, which
      // the notice tab shows too.
      int tab = frame.channel;
      String tabs[] = {
        "H\u1ec7 th\u1ed1ng", "Khu v\u1ef1c", "Ri\u00eang", "\u0110\u1ed9i", "Bang", "Giao d\u1ecbch", "Th\u00f4ng b\u00e1o"
      };
      // Opening a tab clears its unread flag. The rows are rebuilt at every paint, so a line
      // arriving on this tab never stays marked.
      ChatController.slotEnabled[tab] = false;
      String label = "K\u00eanh: " + tabs[tab];
      for(int i = 0; i < tabs.length; i++)
        if(ChatController.slotEnabled[i])
          label += " *" + tabs[i];
      title = "Chat";
      left = "G\u1eedi";
      row(-1, "Vi\u1ebft tin nh\u1eafn");
      row(-2, label);
      // Below the title, the two rows and their gaps. For example, textHeight 12 and boxHeight 16
      // give y = 65, and a 220 px screen gives a height of 130.
      int y = 9 + ChatController.boxHeight + 4 + 2 * (ChatController.textHeight + 4) + 4;
      ChatPanel view = new ChatPanel(0, y, ChatController.chat.width, ChatController.screenHeight - 9 - ChatController.boxHeight - y);
      String tags[] = MainCanvas.packetIO.bracketTags;
      int lineTab = 0;
      for(int i = 0; i < ChatController.chat.lines.size(); i++)
      {
        String line = (String)ChatController.chat.lines.elementAt(i);
        // Only a message's first line carries the colour tag; its wrapped lines keep the tab found
        // here.
        if(line.startsWith("<\u989c\u8272"))
        {
          lineTab = 0;
          for(int k = 0; k < tags.length; k++)
            if(line.startsWith(tags[k], line.indexOf('>') + 1))
              lineTab = k > 4 && k < 7 || k == 9 ? BaseMenu.tabArea : k < 5 ? BaseMenu.tabPrivate : k == 8 ? BaseMenu.tabTeam
                : k == 7 ? BaseMenu.tabGuild : k == 10 ? BaseMenu.tabTrade : 0;
        }
        // System lines show on the system tab (0) and on the notice tab.
        if(lineTab == tab || lineTab == 0 && tab == BaseMenu.tabNotice)
          view.lines.addElement(line);
      }
      view.refresh();
      frame.activeList = view;
      // lines come at any time: built again at every paint
      builtPhase = -1;
      break;
    }

    case 198:
      // an item of the bag to link in the chat text
      title = "Post \u0111\u1ed3";
      for(int i = 0; i < Item.allItems.size(); i++)
        row(i, ((ItemSlot)Item.allItems.elementAt(i)).item.name);
      break;

    case 226:
      if(frame.data != null)
      {
        title = ((Friend)frame.data).name;
        row(0, "Chat ri\u00eang");
        row(237, "G\u1eedi th\u01b0");
        row(236, "T\u1eb7ng ti\u1ec1n");
        row(1, "X\u00f3a b\u1ea1n");
        row(2, "Ch\u1eb7n");
        break;
      }
      // without data: the list
    case 30:
    case 156:
    {
      // friends (reply 32 or 145), blocked players (Friend.blockList, changed by 102 / 105),
      // guilds found (reply 38)
      Vector list = id == 30 ? Friend.blockList : Friend.friendList;
      title = id == 30 ? "K\u1ebb th\u00f9" : id == 156 ? "Bang" : "B\u1ea1n b\u00e8";
      for(int i = 0; i < list.size(); i++)
      {
        Friend friend = (Friend)list.elementAt(i);
        row(i, friend.name + (friend.status != 0 ? " (tr\u1ef1c tuy\u1ebfn)" : ""));
      }
      if(id == 30)
        builtPhase = -1;
      break;
    }

    case 9:
      title = "Th\u01b0";
      row(149, "H\u1ed9p th\u01b0 \u0111\u1ebfn");
      row(32, "B\u1ea1n b\u00e8");
      break;

    case 149:
      // the mailbox (reply 133)
      title = "H\u1ed9p th\u01b0 \u0111\u1ebfn";
      for(int i = 0; i < MenuItem.pending.size(); i++)
        row(i, ((Message)MenuItem.pending.elementAt(i)).extra);
      break;

    case 20:
      // the party (reply 18), leader first
      title = "Nh\u00f3m";
      for(int i = 0; i < MainCanvas.nearbyPlayers.size(); i++)
        row(i, (i == 0 ? "* " : "") + ((PlayerData)MainCanvas.nearbyPlayers.elementAt(i)).name);
      row(-1, "R\u1eddi nh\u00f3m");
      break;

    case 134:
      // the skill bar of the skill set in use (record 6 + its index): a page row, the slots (a
      // slot takes a new key in 139), then the combos (record 3)
      title = "Thanh k\u1ef9 n\u0103ng";
      row(-1, "Trang " + (BaseMenu.slotPage + 1));
      for(int i = 0; i < 9; i++)
      {
        String name = BaseMenu.slotNames[BaseMenu.slotPage][i];
        // Drops the "<图标n>" prefix. An empty name has no '>', giving substring(0), so it stays
        // empty.
        row(i, (i + 1) + ": " + name.substring(name.indexOf('>') + 1));
      }
      for(int i = 0; i < BaseMenu.comboNames.length; i++)
        row(100 + i, BaseMenu.comboNames[i]);
      break;

    case 205:
    {
      // a combo: its name, then its steps, each a function of the skill bar's page
      int combo = ((Integer)GameData.context).intValue();
      title = "Combo";
      left = "L\u01b0u";
      field(0, "T\u00ean", BaseMenu.comboNames[combo]);
      for(int j = 0; j < BaseMenu.comboTable[combo].length; j++)
      {
        // (record 3 is read at the map entry)
        String desc = BaseMenu.comboDescs[combo][j];
        if(desc != null)
          row(1 + j, (1 + j) + ": " + desc.substring(desc.indexOf('>') + 1));
      }
      break;
    }
    // the other InputScreen forms: their fields, sent by the screens that open them
    case 18:
      title = "T\u00ecm \u0111\u1ea5u gi\u00e1";
      left = "T\u00ecm";
      field(0, "Level", GameData.serialText);
      field(1, "T\u00ean h\u00e0ng", GameData.codeText);
      // the results (reply 64), each opens the bid form
      for(int i = 0; i < Auction.bids.size(); i++)
        row(2 + i, ((Auction)Auction.bids.elementAt(i)).text);
      break;

    case 35:
      field(0, "Nh\u1eadn thanh to\u00e1n", GameData.amountText);
      break;

    case 48:
    case 70:
      field(0, "N\u1ed9i dung", "");
      break;

    case 103:
      title = left = "B\u00e1n \u0111\u1ea5u gi\u00e1";
      field(0, "M\u1ee9c gi\u00e1 m\u1edbi", GameData.amountText);
      field(1, "Nh\u1eadp gi\u00e1", GameData.priceText);
      // the item to sell, chosen in the bag
      for(int i = 0; i < Item.allItems.size(); i++)
      {
        Item item = ((ItemSlot)Item.allItems.elementAt(i)).item;
        row(2 + i, (item == GameUi.selectedItem ? "* " : "") + item.name);
      }
      break;

    case 139:
      field(0, (String)((Object[])frame.data)[1], GameData.inputText);
      break;

    case 152:
      field(0, "Ti\u00eau \u0111\u1ec1", GameData.noticeTitle);
      field(1, "C\u00f4ng b\u1ed1 th\u00f4ng tin", GameData.noticeContent);
      break;

    case 196:
      title = "Nh\u1eadp m\u00e3";
      left = "G\u1eedi";
      field(0, "M\u00e3 s\u1ed1", GameData.codeText);
      break;

    case 197:
      title = "N\u1ea1p th\u1ebb";
      left = "G\u1eedi";
      field(0, "S\u1ed1 seri/s\u1ed1 th\u1ebb", GameData.serialText);
      field(1, "M\u1eadt kh\u1ea9u th\u1ebb", mask(GameData.cardPassword));
      break;

    case 208:
      field(0, "M\u1eadt kh\u1ea9u c\u0169", mask(GameData.oldPassword));
    // 208 falls through: the old password, then the two new-password fields that 245 has on its
    // own.
    case 245:
      field(1, "M\u1eadt kh\u1ea9u m\u1edbi", mask(GameData.newPassword));
      field(2, "Nh\u1eadp l\u1ea1i", mask(GameData.confirmPassword));
      break;

    case 246:
      field(0, "M\u1eadt kh\u1ea9u c\u0169", mask(GameData.oldPassword));
      break;

    case 233:
      title = left = "\u0110\u1ea5u th\u1ea7u";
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
    // The action label shows only when there are rows, and "back" only when there is a frame to go
    // back to.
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
    // At most 8 stars, one per character: "abc" gives "***".
    return "********".substring(0, Math.min(8, text.length()));
  }

  private static String onOff(boolean on)
  {
    return on ? "B\u1eadt" : "T\u1eaft";
  }

  private static String serverName()
  {
    String name = MainCanvas.accountFields[0];
    // No saved server falls back to the first entry, so serverEntries must not be empty.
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
    if(key == -1 || key == Canvas.KEY_NUM2)
    {
      // Wraps: up from row 0 of 5 goes to row 4.
      if(count > 0)
        frame.cursor = (frame.cursor + count - 1) % count;
    } else
    if(key == -2 || key == Canvas.KEY_NUM8)
    {
      if(count > 0)
        frame.cursor = (frame.cursor + 1) % count;
    } else
    if(key == -5 || key == Canvas.KEY_NUM5 || key == -6)
    {
      Object row[] = null;
      // Read under the lock because paint may be rebuilding the rows; after a rebuild the cursor
      // can be past the end.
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
      // Positive codes open screens, 0 exits the game, -1 pauses and -2 asks to log out.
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
      // accountFields becomes the entry array itself and is saved in record 1.
      MainCanvas.accountFields = (String[])MainCanvas.serverEntries.elementAt(code);
      MainCanvas.saveRecords(1);
      // From the start menu (187) the choice is only saved; 188 enters the server.
      if(frame.id == 187)
        leaveScreen();
      else
        enterServer();
      return;

    case SETTINGS:
      if(code == 5)
      {
        // Toggles first, then tests the new value; music restarts only in game state 4.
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
        // Cycles 0..5. The strip sits 22 px above the bottom: 3 rows of 17 on a 220 px screen
        // gives y = 147.
        BaseMenu.visibleRows = (byte)((BaseMenu.visibleRows + 1) % 6);
        ChatController.screenBox.setBounds(ChatController.screenBox.x, (ChatController.screenHeight - 22) - BaseMenu.visibleRows * ChatPanel.lineHeight,
          ChatController.screenWidth, BaseMenu.visibleRows * ChatPanel.lineHeight);
      } else
        BaseMenu.themeIndex = (byte)((BaseMenu.themeIndex + 1) % BaseMenu.colors.length);
      // Saved, then rebuilt so the rows show the new values.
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
      // role[1] is {id, type}, passed on to dialog 3.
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
        // Four looks, shown as 1..4.
        roleLook = (roleLook + 1) % 4;
        buildMenu(194);
      } else
        edit(code);
      return;
    case 24:
      ((MenuItem)((Object[])frame.data)[0]).runAction(code);
      // runAction may open another screen; this one is rebuilt only if it is still on top.
      if(GameData.currentMenu == frame)
        buildMenu(24);
      return;

    case 138:
      MainCanvas.showMessage(-1, 0, ((Message)((Object[])((MenuItem)frame.data).entries.elementAt(code))[1]).text, -1);
      return;

    case 147:
      if(code >= 0)
        handleCommand(23, (frame.data != null ? (Vector)frame.data : Quest.quests).elementAt(code));
      return;

    case 23:
      if(code == 2)
        MainCanvas.showMessage(1001, ((Quest)frame.data).questId, "H\u1ee7y nhi\u1ec7m v\u1ee5?", 1);
      else
      {
        // taken for the NPC talked to, if any
        DetailPanel npc = PlayerData.current.activeDetail;
        // 0 when the target is not an NPC.
        Quest.updateState((Quest)frame.data, 0, (short)(npc != null && npc.type == 2 ? npc.playerId : 0));
        leaveScreen();
      }
      return;

    case 38:
    {
      Friend other = (Friend)frame.data;
      if(code == 0)
        handleCommand(1, other.id == MainCanvas.playerData.playerId ? null : PlayerData.find(other.id));
      else
      if(code == 1)
      {
        // form 70 sends to the custom channel, then goes back to the map
        GameData.customChannel = other;
        handleCommand(70, null);
      } else
      if(code == 4)
      {
        MainCanvas.sendMessage(new Integer(other.id), 17);
        leaveScreen();
      } else
        // dialog 24 sends the friend operation: 1 befriend, 2 block
        MainCanvas.addMessageWithText(24, other.id, (code == 2 ? "K\u1ebft b\u1ea1n v\u1edbi " : "Ch\u1eb7n ") + other.name + "?", 1, code - 1, other.name);
      return;
    }

    case 1:
      if(code >= 0)
        handleCommand(45, PlayerData.equipSlots[code]);
      return;

    case 44:
      handleCommand(45, Item.allItems.elementAt(code));
      return;

    case 45:
    {
      Item item = item(frame.data);
      if(code == 2)
      {
        // beside the worn item of its kind
        for(int i = 0; i < PlayerData.equipSlots.length; i++)
          if(PlayerData.equipSlots[i] != null && PlayerData.equipSlots[i].category == item.category)
            ItemUtil.compareItems(PlayerData.equipSlots[i], item);
        return;
      }
      if(code == 3)
      {
        // form 93: how many to throw away, at most the count in the bag
        ItemSlot slot = (ItemSlot)frame.data;
        Item chosen = new Item();
        // The bag count is also written onto the item itself.
        chosen.count = item.count = slot.count;
        itemForm(93, slot, chosen, "S\u1ed1 l\u01b0\u1ee3ng", "" + slot.count, null);
        return;
      }
      // wearing (1) and taking off (4) go with request 47: {item id, count, place 2 worn / 0 bag}
      if(code == 4 || ItemUtil.canUseItem(item) && item.category >= 41 && item.category <= 92)
      {
        BaseMenu.pendingActions.addElement(new Object[] {
          new Integer(item.id), new Byte((byte)1), new Byte((byte)(code == 4 ? 0 : 2))
        });
        ItemUtil.flushPendingEvents();
      }
      // the list below waits for the server's update
      frame.parent.phase = 1;
      leaveScreen();
      return;
    }

    case 93:
      if(!soft)
        break;
      // thrown away: place 3
      BaseMenu.pendingActions.addElement(new Object[] {
        new Integer(item(((Object[])frame.data)[0]).id), new Byte(GameUi.selectedItem.count), new Byte((byte)3)
      });
      ItemUtil.flushPendingEvents();
      leaveScreen();
      // Two levels up, 93 then 45, is the bag, which is left waiting for the update.
      frame.parent.parent.phase = 1;
      leaveScreen();
      return;
    case 125:
    {
      // buy: how many (form 96); sell: at what price (form 98, the prices go as 94)
      ItemSlot slot = (ItemSlot)(code < 1000 ? (Vector)frame.data : Item.allItems).elementAt(code % 1000);
      Item chosen = new Item();
      chosen.id = slot.item.id;
      chosen.count = 1;
      // NPC goods have no stock: any count the form allows
      if(code < 1000)
        slot.item.count = 99;
      itemForm(code < 1000 ? 96 : 98, slot, chosen, code < 1000 ? "S\u1ed1 l\u01b0\u1ee3ng" : "Gi\u00e1", code < 1000 ? "1" : "0", null);
      return;
    }

    case 96:
    case 98:
      if(!soft)
        edit(code);
      else
      {
        if(frame.id == 96)
          MainCanvas.sendMessage(new int[] {
            GameUi.selectedItem.id, GameUi.selectedItem.count, 0, ((ItemSlot)((Object[])frame.data)[0]).location
          }, 96);
        else
        {
          BaseMenu.pendingItems.addElement(GameUi.selectedItem);
          ItemUtil.flushPendingEvents();
        }
        leaveScreen();
      }
      return;

    case 95:
    {
      // take out of the chest / put into it (moves, 47: item, count, 0 to the bag or 1 to the chest);
      // then the chest is asked for again
      boolean take = code < 1000;
      ItemSlot slot = (ItemSlot)(take ? Item.items : Item.allItems).elementAt(code % 1000);
      BaseMenu.pendingActions.addElement(new Object[] {
        new Integer(slot.item.id), new Byte((byte)Math.min(Byte.MAX_VALUE, take ? slot.item.amount : slot.count)), new Byte((byte)(take ? 0 : 1))
      });
      ItemUtil.flushPendingEvents();
      // Asked for again, so the chest's rows follow the move.
      askChest();
      return;
    }

    case 131:
    case 132:
      if(frame.data == null)
      {
        ItemSlot slot = (ItemSlot)Item.allItems.elementAt(code);
        Item chosen = new Item();
        chosen.id = slot.item.id;
        chosen.priceLevel = chosen.amount = 1;
        itemForm(0, slot, chosen, "Gi\u00e1", "1000", "S\u1ed1 l\u01b0\u1ee3ng");
        // Data set means the price stage; the rows are rebuilt as fields.
        frame.data = new Object[] {slot, slot.item};
        buildMenu(frame.id);
      } else
      if(!soft)
        edit(code);
      else
      {
        // stall: 125 {item, count, price}; consignment: 119 {count, item, price}
        Item item = GameUi.selectedItem;
        if(frame.id == 131)
          MainCanvas.sendMessage(new int[] {item.id, item.amount, item.priceLevel * 1000}, 125);
        else
          MainCanvas.sendMessage(new int[] {item.amount, item.id, item.priceLevel * 1000}, 119);
        leaveScreen();
      }
      return;

    case 158:
    case 103:
      // A plain row has 3 elements and a field 4, so this is an item row.
      if(code >= 0 && row.length <= 3)
      {
        // choose the item in the bag
        GameUi.selectedItem = ((ItemSlot)Item.allItems.elementAt(frame.id == 158 ? code : code - 2)).item;
        buildMenu(frame.id);
      } else
      if(!soft)
        edit(code);
      // With the soft key, picking an item both chooses it and sends at once.
      if(!soft || GameUi.selectedItem == null)
        return;
      // An item no longer in the bag sends nothing.
      int at = Item.allItems.indexOf(GameUi.selectedItem);
      if(at < 0)
        return;
      ItemSlot slot = (ItemSlot)Item.allItems.elementAt(at);
      // smithing: 129 {mode, 0, item, 0, 0, 0}; auction sale: 66 {item, count, new price, price, 0}
      if(frame.id == 158)
        MainCanvas.sendMessage(new int[] {((Integer)frame.data).intValue(), 0, slot.item.id, 0, 0, 0}, 129);
      else
        MainCanvas.sendMessage(new int[] {slot.item.id, slot.count, number(GameData.amountText), number(GameData.priceText), 0}, 66);
      leaveScreen();
      return;

    case 18:
      if(soft)
      {
        // search: 64 {level, 0}, name
        MainCanvas.sendMessage(new Object[] {new byte[] {(byte)number(GameData.serialText), 0}, GameData.codeText}, 64);
        frame.phase = 1;
      } else
      if(code < 2)
        edit(code);
      else
      {
        GameData.inputText = "";
        // Results start at code 2.
        handleCommand(233, Auction.bids.elementAt(code - 2));
      }
      return;

    case 233:
      if(!soft)
        edit(code);
      else
      {
        // a bid: 110 {1, auction, price}
        MainCanvas.sendMessage(new int[] {1, ((Auction)frame.data).id, number(GameData.inputText)}, 110);
        leaveScreen();
      }
      return;

    case 196:
    case 197:
      if(!soft)
        edit(code);
      else
      {
        // code: 115 ("", code); card: 114 {id, account, serial, card password, 0}; the answer is a notice
        if(frame.id == 196)
          MainCanvas.sendMessage(GameData.codeText, 115);
        else
          MainCanvas.sendMessage(new Object[] {
            frame.data != null ? ((Object[])frame.data)[0] : new Integer(0), PlayerData.playerName, GameData.serialText, GameData.cardPassword, new Integer(0)
          }, 114);
        leaveScreen();
      }
      return;

    case 157:
      // the answer: 135 {cost, question, choice}; the next question comes as 134
      Message question = quizMessage(frame);
      MainCanvas.sendMessage(new int[] {question.cost, question.target, code}, 135);
      return;

    case 141:
    case 144:
    case 148:
    {
      // an exchange offer to confirm (36 {id, 0}); a prediction to answer (147); a notice to read
      Message entry = frame.id == 148 ? (Message)((Object[])((MenuItem)frame.data).entries.elementAt(code))[1]
        : (Message)(frame.id == 141 ? (Vector)frame.data : MainCanvas.messageList).elementAt(code);
      if(frame.id == 141)
        MainCanvas.showMessage(36, entry.target, entry.text + "?", 1);
      else
      if(frame.id == 144)
        MainCanvas.showMessage(147, entry.target, entry.text, 2, (int)entry.count);
      else
        MainCanvas.showMessage(-1, 1, entry.text, -1);
      return;
    }

    case 210:
    {
      // travel: 84 {the place's two shorts}, name; then back to the map
      Object place[] = (Object[])((Vector)frame.data).elementAt(code);
      MainCanvas.sendMessage(new Object[] {
        new short[] {((Short)place[1]).shortValue(), ((Short)place[2]).shortValue()}, place[0]
      }, 84);
      // Back to the root, the map.
      while(GameData.currentMenu.parent != null)
        leaveScreen();
      return;
    }

    case 126:
      // an order taken: 112 with its id; the frame waits for the new list (111)
      if(code >= 0)
      {
        // The row code is the offer's id (market rows use offer[0]); the empty-list row (-1) does
        // nothing.
        MainCanvas.sendMessage(new Integer(code), 112);
        frame.phase = 1;
      }
      return;

    case 17:
    case 135:
    case 136:
    case 137:
    case 221:
    case 238:
    case 145:
    case 146:
      // lists to read
      return;
    case 163:
      if(code == -2 && !soft)
        frame.channel = (frame.channel + 1) % 7;
      else
      {
        // the guild channel is offered in a guild (MainCanvas.mode, replies 29 and 37)
        Game.guildId = MainCanvas.mode;
        edit(code);
      }
      return;

    case 198:
    {
      // the item goes into the form's text as [n], n its place in Item.loaded (formatEmotes)
      Item item = ((ItemSlot)Item.allItems.elementAt(code)).item;
      if(Item.loaded.indexOf(item) < 0)
        Item.loaded.addElement(item);
      InputScreen form = (InputScreen)GameData.context;
      // Text that would exceed the field's maximum is not set, but the item stays in Item.loaded.
      String text = form.inputField.getString() + "[" + Item.loaded.indexOf(item) + "]";
      if(text.length() <= form.inputField.getMaxSize())
        form.inputField.setString(text);
      leaveScreen();
      // Back to the form the link was for.
      MainCanvas.screenDisplay.setCurrent(form);
      return;
    }

    case 226:
      if(frame.data == null)
        handleCommand(226, Friend.friendList.elementAt(code));
      else
      {
        Friend friend = (Friend)frame.data;
        if(code == 0)
        {
          // the friend is the custom channel of the chat forms
          GameData.customChannel = friend;
          handleCommand(70, null);
          edit(0);
        } else
        if(code > 200)
          handleCommand(code, friend);
        else
          MainCanvas.addMessageWithText(24, friend.id, (code == 1 ? "X\u00f3a " : "Ch\u1eb7n ") + friend.name + "?", 1, code == 1 ? 0 : 2, friend.name);
      }
      return;

    case 30:
    {
      Friend friend = (Friend)Friend.blockList.elementAt(code);
      MainCanvas.addMessageWithText(24, friend.id, "B\u1ecf ch\u1eb7n " + friend.name + "?", 1, 0, friend.name);
      return;
    }

    case 156:
      // the chosen guild is the one the city war requests (140, 142, 143) name
      MainCanvas.selectedId = (short)((Friend)Friend.friendList.elementAt(code)).id;
      leaveScreen();
      return;

    case 9:
      if(code == 32)
      {
        Friend.friendList.removeAllElements();
        MainCanvas.pageNo = 0;
        MainCanvas.sendMessage(null, 32);
        // The list starts anew at page 0; 226 opens without data, that is, as the list.
        code = 226;
      }
      handleCommand(code, null);
      return;

    case 149:
    {
      Message mail = (Message)MenuItem.pending.elementAt(code);
      MainCanvas.showMessage(-1, 1, mail.extra + "\n" + mail.text, -1);
      return;
    }

    case 20:
      if(code < 0)
      {
        MainCanvas.sendMessage(null, 20);
        leaveScreen();
      } else
      {
        PlayerData member = (PlayerData)MainCanvas.nearbyPlayers.elementAt(code);
        if(member != MainCanvas.playerData)
        {
          Friend friend = new Friend(member.playerId);
          friend.name = member.name;
          handleCommand(38, friend);
        }
      }
      return;

    case 134:
      if(code < 0)
        BaseMenu.slotPage = (byte)((BaseMenu.slotPage + 1) % BaseMenu.slotItems.length);
      else
      if(code >= 100)
      {
        // the combo chosen is the one auto-fight runs (skillIndex 100 + its index), from its first step
        PlayerData.current.skillIndex = code;
        comboStep = 0;
        GameData.context = new Integer(code - 100);
        handleCommand(205, null);
        return;
      } else
      {
        // the slot's new key: InputScreen takes one digit under 134 and keeps it as "N\u952e"
        GameData.inputText = "";
        handleCommand(139, new Object[] {
          new int[] {code, 134}, "Ph\u00edm m\u1edbi:"
        });
        edit(0);
        return;
      }
      MainCanvas.saveRecords(7);
      buildMenu(134);
      return;

    case 139:
    {
      if(!soft)
        break;
      // {first value, command}: 134 swaps a slot of the skill bar with the slot of the key typed;
      // the others send the text (29 found a guild, 38 find one by name, 138 chat on channel -3)
      int ids[] = (int[])((Object[])frame.data)[0];
      if(ids[1] == 134)
      {
        int page = BaseMenu.slotPage;
        // Digits '1'..'9' give slots 0..8; anything else is ignored.
        int to = GameData.inputText.length() > 0 ? GameData.inputText.charAt(0) - '1' : -1;
        if(to >= 0 && to < 9)
        {
          // Swaps function, icon and label as one, so the three tables stay aligned.
          int function = BaseMenu.slotItems[page][to];
          int icon = BaseMenu.slotIcons[page][to];
          String name = BaseMenu.slotNames[page][to];
          BaseMenu.slotItems[page][to] = BaseMenu.slotItems[page][ids[0]];
          BaseMenu.slotIcons[page][to] = BaseMenu.slotIcons[page][ids[0]];
          BaseMenu.slotNames[page][to] = BaseMenu.slotNames[page][ids[0]];
          BaseMenu.slotItems[page][ids[0]] = function;
          BaseMenu.slotIcons[page][ids[0]] = icon;
          BaseMenu.slotNames[page][ids[0]] = name;
          MainCanvas.saveRecords(7);
        }
        leaveScreen();
        return;
      }
      BaseMenu.menuName = GameData.inputText;
      MainCanvas.pageNo = 0;
      MainCanvas.sendMessage(new Object[] {
        new Integer(ids[0]), GameData.inputText
      }, ids[1]);
      // replies 29 and 38 close the prompt themselves
      if(ids[1] == 138)
        leaveScreen();
      return;
    }

    case 152:
    case 236:
    case 237:
    {
      if(!soft)
        break;
      // request 132 {kind, to, text}: 0 a letter, 1 money, 2 the guild notice {2, title, text}
      Friend friend = (Friend)frame.data;
      if(frame.id == 152)
        MainCanvas.sendMessage(new Object[] {
          new Integer(2), GameData.noticeTitle, GameData.noticeContent
        }, 132);
      else
      if(friend != null)
      {
        MainCanvas.sendMessage(new Object[] {
          new Integer(frame.id == 236 ? 1 : 0), friend.name, frame.id == 236 ? GameData.priceText : GameData.messageText
        }, 132);
        // Cleared after sending, so the next form starts empty.
        GameData.priceText = GameData.messageText = "";
        // dialog 51 closes the mail's screen
        MainCanvas.pendingMail = new Mail();
        MainCanvas.showMessage(51, 0, "\u0110\u00e3 g\u1eedi cho " + friend.name + ". \u0110\u00f3ng th\u01b0?", 1);
        return;
      }
      // The guild notice, or a form without a friend, just closes.
      leaveScreen();
      return;
    }

    case 205:
      if(soft)
      {
        MainCanvas.saveRecords(3);
        leaveScreen();
        return;
      }
      // Code 0 is the name field: break reaches the prompt opening at the end.
      if(code == 0)
        break;
    {
      // the step takes the next function on the skill bar's page after the one it holds; after
      // the last one it is empty
      int combo = ((Integer)GameData.context).intValue();
      int step = code - 1;
      int page[] = BaseMenu.slotItems[BaseMenu.slotPage];
      int from = 0;
      // from is just after the last slot holding the step's current function, or 0 if none does.
      for(int i = 0; i < page.length; i++)
        if(page[i] != 0 && page[i] == BaseMenu.comboTable[combo][step])
          from = i + 1;
      BaseMenu.comboTable[combo][step] = 0;
      BaseMenu.comboDescs[combo][step] = "Tr\u00f4\u0301ng";
      // Takes the first non-empty slot from there on; past the last one the step stays empty.
      for(int i = from; i < page.length && BaseMenu.comboTable[combo][step] == 0; i++)
        if(page[i] != 0)
        {
          BaseMenu.comboTable[combo][step] = page[i];
          BaseMenu.comboDescs[combo][step] = BaseMenu.slotNames[BaseMenu.slotPage][i];
        }
      buildMenu(205);
      return;
    }
    }
    // Reached by break: without the soft key a field opens its prompt; with it, only login and
    // registration act.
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

  /** Rows for item slots: base + index, the prefix, name and count. */
  private static void slots(int base, String prefix, Vector list)
  {
    for(int i = 0; i < list.size(); i++)
    {
      ItemSlot slot = (ItemSlot)list.elementAt(i);
      // The count shows only above 1.
      row(base + i, prefix + slot.item.name + (slot.count > 1 ? " x" + slot.count : ""));
    }
  }

  /** A field of an item dialog form, whose value is also on the given line of the dialog. */
  private static void itemRow(int code, int line, String label, int value)
  {
    GameData.menuEntries.addElement(new Object[] {
      new Integer(code), new Integer(line), label + ": " + value, ""
    });
    // Its value follows the dialog's input line, so the rows are rebuilt at every paint.
    builtPhase = -1;
  }

  /** Gold market offers {id, direction, amount, price} (reply 111). */
  private static void market(Vector offers, String prefix)
  {
    for(int i = 0; i < offers.size(); i++)
    {
      int offer[] = (int[])offers.elementAt(i);
      // The row code is the offer's id, which request 112 sends.
      row(offer[0], prefix + offer[2] + " v\u00e0ng, gi\u00e1 " + offer[3]);
    }
  }

  /** A list that its reply has not filled yet is built again at the next paint. */
  private static void awaitList(Vector list)
  {
    if(list.isEmpty())
      builtPhase = -1;
  }

  /** The question on the quiz screen: the one it opened with, or the next (reply 134). */
  private static Message quizMessage(TouchPanel frame)
  {
    // A question from reply 134 takes over from the one the screen opened with.
    return BaseMenu.pendingMessage != null ? BaseMenu.pendingMessage : (Message)frame.data;
  }

  /** The chest's list: request 50, read into Item.items. */
  private static void askChest()
  {
    MainCanvas.network.send(new MenuItem(), 50);
  }

  private static int number(String text)
  {
    // Empty reads as 0; anything but digits makes parseInt throw.
    return text.length() == 0 ? 0 : Integer.parseInt(text);
  }

  /**
   * An item dialog form (id; 0 = the current frame): GameUi.itemDialog shows the item's name and
   * the input lines (label, value) that the form's rows edit; chosen is what the form fills in.
   */
  private static void itemForm(int id, ItemSlot slot, Item chosen, String label, String value, String label2)
  {
    GameUi.selectedItem = chosen;
    // The dialog is ChatController.chatPanel itself, the same panel the bulletin and the quiz use.
    ChatPanel dialog = GameUi.itemDialog = ChatController.chatPanel;
    // Five lines: the name, then label and input for up to two values.
    dialog.setBounds(10, 0, ChatController.screenWidth - 20, ChatPanel.lineHeight * 5);
    dialog.showPrompt(slot.item.name);
    dialog.appendLine(label);
    dialog.appendLine("<\u8f93\u5165\u6570\u5b57" + value + ">");
    if(label2 != null)
    {
      dialog.appendLine(label2);
      // The second input starts at 1.
      dialog.appendLine("<\u8f93\u5165\u6570\u5b571>");
    }
    if(id != 0)
      handleCommand(id, new Object[] {slot, slot.item});
  }

  /** The text under a screen's rows: an item form's dialog, the quiz question, the bulletin. */
  static ChatPanel textPanel(TouchPanel frame)
  {
    int id = frame.id;
    // && binds tighter: 131 and 132 show the dialog only at the price stage.
    return id == 96 || id == 98 || (id == 131 || id == 132) && frame.data != null || id == 135 || id == 157 ? ChatController.chatPanel : null;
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
    // Type 1 uses thread mode 13, other types below 10 use 12, and types above 11 except 14 use
    // their own number. Types 10, 11 and 14 use MapSession.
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
        // The target player must be known to PlayerData.find.
        friend.name = PlayerData.find(target.playerId).name;
        handleCommand(38, friend);
      } else
      if(target.type == 1)
        Guild.autoFighting = true;
    } else
    if(key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)
    {
      // a skill fired from its slot is the one auto-fight repeats
      int function = BaseMenu.slotItems[BaseMenu.slotPage][key - Canvas.KEY_NUM1];
      // Only functions 1000..1099 are skills; the moves and specials on the bar do nothing here.
      if(function >= 1000 && function < 1100)
        useSkill(PlayerData.current.skillIndex = function - 1000);
    } else
    if(key == Canvas.KEY_NUM0)
      BaseMenu.slotPage = (byte)((BaseMenu.slotPage + 1) % BaseMenu.slotItems.length);
    else
    if(key == -6)
      handleCommand(163, null);
    else
    if(key == -7)
      handleCommand(GAME_MENU, null);
    else
    if(key == Canvas.KEY_POUND && BaseMenu.sign != null)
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
      // The text between the two-character keyword and '>': "<确定是>" gives "是".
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
        // Steps back over trailing digits; a button name ending in 2 gives KEY_NUM2.
        while(digits > 0 && Character.isDigit(name.charAt(digits - 1)))
          digits--;
        if(name.equals("\u5426"))
          key = -7;
        else
        if(digits < name.length())
          key = Canvas.KEY_NUM0 + Integer.parseInt(name.substring(digits));
      }
    }
    // The key goes in through pendingKey, like a real key press, rather than here.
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
      // If decoding fails, askImage stays false and the prompt asks for text only.
      GameData.promptItem = new ImageItem(null, Image.createImage(BaseMenu.sign, 0, BaseMenu.sign.length), ImageItem.LAYOUT_DEFAULT, null);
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
    // A cooldown is ready when its elapsed value equals its length. Skills with flag 0 also need
    // the global cooldown to be ready.
    if(target == null || cooldown == null || cooldown[0] != cooldown[1] || global && Resources.globalCooldown[0] != Resources.globalCooldown[1])
      return false;
    // Setting elapsed to 0 starts the cooldown.
    cooldown[0] = 0;
    if(global)
      Resources.globalCooldown[0] = 0;
    // Skills with a cooldown of 2000 or less become the fallback for auto-fight.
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
    // A step that is not a skill is skipped. A skill step waits until it fires, and the step count
    // wraps around the combo.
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
    // Request 8 goes before the session state is cleared.
    MainCanvas.sendMessage(null, 8);
    resetSession();
    MainCanvas.gameState = 1;
    // A null parent makes the start menu the root frame.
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

  /** The item of a bag slot, or a worn item itself. */
  private static Item item(Object data)
  {
    return data instanceof ItemSlot ? ((ItemSlot)data).item : (Item)data;
  }
}
