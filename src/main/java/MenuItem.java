/*
 * Models one menu entry: it builds a list of numbered action codes, carries out the chosen code,
 * and parses server replies into its lists. Every action entry is an Object[] whose first element
 * is a Byte code; quest entries use code 0 and hold a Quest at index 1. buildActions asks
 * ChatController.getMenuType for the item's kind and appends the codes for that type, refresh
 * requests missing list data, and runAction switches on the code at a given index. The type
 * numbers that readFrom handles match the request numbers that refresh, buildActions and runAction
 * pass to the network, and the static selectionCache keyed by itemCode lets items with the same
 * code share one selected list. showDetail must create panel before applyState or computeState
 * write to it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

//Nhung phan tu menu con
public final class MenuItem implements Actionable {
   /**
    * Key into selectionCache (boxed as a Short), the only value writeTo sends, and the switch for
    * readFrom type 52: 0 sends items to Item.stash instead of selected.
    */
   public short itemCode;
   /**
    * buildActions maps this through ChatController.getMenuType while refresh uses its absolute
    * value; a negative kind also makes buildActions send request 41 for quest entries.
    */
   public byte kind;
   public byte group;
   public byte rank;
   /**
    * Ordered action entries, each an Object[] with a Byte code first; readFrom type 41 appends
    * quest entries with code 0 after the codes buildActions adds.
    */
   public Vector actions;
   /**
    * Set by buildActions on its first run so the list is built only once; only reset(true) clears
    * it again.
    */
   public boolean loaded;
   /**
    * Result list for the item's current request type; refresh places the same Vector in
    * selectionCache, so when readFrom refills it the cached copy changes too.
    */
   public Vector selected;
   /**
    * Filled by readFrom type 104 with Object[]{Byte 104, Message} pairs; runAction code 104
    * requests them only while this is empty.
    */
   public Vector entries = new Vector();
   public String title;
   /**
    * -1 when no quest gives a status; computeState and applyState set it together with
    * panel.state.
    */
   public byte state = -1;
   public int value;
   public byte level;
   /**
    * Created afresh by each showDetail call; applyState and computeState write through it, so it
    * must exist before they reach it.
    */
   public DetailPanel panel;
   public static Image[] icons;
   public static Image[] images;
   /**
    * Indexed by code - 67 for codes 67 and 68 in actionLabel.
    */
   public static final String[] tabLabels = new String[]{"V\u00f5 s\u0129", "Danh s\u00e1ch"};
   /**
    * Indexed by code - 21 for codes 21 to 25, in both runAction's confirmation text and
    * actionLabel.
    */
   public static final String[] bangOptions = new String[]{"Tho\u00e1t kh\u1ecfi bang",
      "Gi\u1ea3i ta\u0301n bang",
      "N.c\u1ea5p bang",
      "\u0110.go\u0301p 2k 1 \u0111i\u00ea\u0309m",
      "\u0110.g\u00f3p 10k 5\u0111i\u00ea\u0309m"};
   /**
    * Indexed by code - 40 for codes 40 to 46, one entry per code.
    */
   public static final String[] menuLabels = new String[]{"G\u01b0\u0309i",
      "T\u00ecm h\u00f4n nh\u00e2n",
      "Ly h\u00f4n",
      "\u0110\u00e1m c\u01b0\u1edbi",
      "Gi\u00e1 nhi\u1ec7m v\u1ee5",
      "N.v\u1ee5 venus",
      "M\u1ee5c ti\u00eau n.v\u1ee5"};
   /**
    * Indexed by code - 84 in actionLabel for codes 84 to 94.
    */
   public static final String[] skillLabels = new String[]{"T\u1ed5ng h\u01a1\u0323p nguy\u00ean li\u00ea\u0323u",
      "\u0110u\u0323c l\u1ed7",
      "Kh\u1ea3m ng\u1ecdc",
      "Th\u00e1o ng\u1ecdc",
      "T\u0103ng c\u01b0\u1eddng \u0111\u1ed3",
      "T\u1ed5ng h\u1ee3p \u0111\u00e1 qu\u00fd",
      "N\u00e2ng c\u1ea5p \u0111\u1ed3",
      "Tinh ch\u1ebf \u0111\u00f4\u0300",
      "Tha\u0301o \u0111\u00f4\u0300",
      "S\u1eeda ch\u1eefa t\u1eebng m\u00f3n",
      "S\u1eeda \u0111\u1ed3 h\u01b0 n\u1eb7ng",
      "S\u1eeda \u0111\u1ed3 nhanh",
      "N.c\u1ea5p ngo\u0323c ng\u01b0a\u0323"};
   /**
    * Indexed by code - 2 for codes 2 to 9, or by skillLevel - 2 in actionLabel once a skill level
    * of 2 or more is set.
    */
   public static final String[] skillNames = new String[]{"Thi\u00ea\u0301u l\u00e2m QUY\u00ca\u0300N",
      "T\u01b0\u01a1ng d\u01b0\u01a1ng TH\u01af\u01a0NG",
      "Nga my \u0110AO",
      "M\u00f4\u0323 dung QUA\u0323T",
      "S\u1ef1 nghi\u1ec7p m\u1edbi",
      "S\u1ef1 nghi\u1ec7p m\u1edbi",
      "S\u1ef1 nghi\u1ec7p m\u1edbi",
      "S\u1ef1 nghi\u1ec7p m\u1edbi"};
   /**
    * Of the static caches, only selectionCache is used here; it maps a Short itemCode to that
    * item's selected Vector.
    */
   public static ObjectCache stateCache = new ObjectCache(16);
   public static ObjectCache selectionCache = new ObjectCache(32);
   public static ObjectCache itemCache = new ObjectCache(16);
   public static Vector pending = new Vector();

   /**
    * Builds a new DetailPanel for this item: setupPanel gets the fixed value 2 with itemCode and
    * level, and the columns it leaves on the panel go into Guild.layoutPanel along with group,
    * rank and the listener.
    */
   public final void showDetail(Listener listener) {
      this.panel = new DetailPanel();
      Guild.setupPanel(this.panel, 2, this.itemCode, this.level);
      this.panel.title = this.title;
      Guild.layoutPanel(this.panel, this.group, this.rank, this.panel.columns, listener);
      // value is copied into both panel.value and panel.amount, so the panel starts with the
      // amount equal to the value.
      this.panel.value = this.value;
      this.panel.amount = this.value;
      this.panel.group = this.group;
      this.panel.rank = this.rank;
   }

   /**
    * Does nothing once loaded is true, so repeat calls keep the current list until reset(true)
    * clears the flag.
    */
   public final void buildActions() {
      if(!this.loaded) {
         this.loaded = true;
         // Reuses the existing Vector instead of replacing it, and clears it first so a rebuild
         // does not duplicate codes.
         if(this.actions == null) {
            this.actions = new Vector(16);
         } else {
            this.actions.removeAllElements();
         }

         byte menuType;
         // Menu type 10 skips all type-specific codes, so such an item gets only the shared tail
         // added at the end.
         if((menuType = (byte)ChatController.getMenuType(this.kind)) != 10) {
            // Every other type first picks up any list already cached for this itemCode.
            this.selected = (Vector)selectionCache.get(new Short(this.itemCode));
            switch(menuType) {
            // Type 104 gets only its own code and returns at once, so it skips the shared tail
            // below: no second 104, no 57, and no request 41 even for a negative kind.
            case 104:
               this.actions.addElement(new Object[]{new Byte((byte)104)});
               return;
            default:
               // Every other type starts its list with its own code, then adds the extra codes
               // chosen below.
               this.actions.addElement(new Object[]{new Byte(menuType)});
               // Type 20 adds nine more codes; because 20 matches none of the branches below, it
               // then reaches the break on the not-93 test.
               if(menuType == 20) {
                  this.actions.addElement(new Object[]{new Byte((byte)66)});
                  this.actions.addElement(new Object[]{new Byte((byte)23)});
                  this.actions.addElement(new Object[]{new Byte((byte)33)});
                  this.actions.addElement(new Object[]{new Byte((byte)24)});
                  this.actions.addElement(new Object[]{new Byte((byte)25)});
                  this.actions.addElement(new Object[]{new Byte((byte)38)});
                  this.actions.addElement(new Object[]{new Byte((byte)81)});
                  this.actions.addElement(new Object[]{new Byte((byte)21)});
                  this.actions.addElement(new Object[]{new Byte((byte)22)});
               }

               int step;
               Vector list;
               Object[] entry;
               // Types 26 to 32 also add up to two lower codes but never go below 26: 28 gives 28,
               // 27, 26; 27 gives 27, 26; 26 gives only 26. Then 87 and 92 follow.
               if(menuType >= 26 && menuType <= 32) {
                  for(step = menuType - 1; step > menuType - 3 && step >= 26; --step) {
                     this.actions.addElement(new Object[]{new Byte((byte)step)});
                  }

                  // Each break below leaves the switch, so every branch still reaches the shared
                  // tail that appends 104.
                  this.actions.addElement(new Object[]{new Byte((byte)87)});
                  list = this.actions;
                  entry = new Object[1];
                  entry[0] = new Byte((byte)92);
                  list.addElement(entry);
                  break;
               } else {
                  if(menuType == 81) {
                     this.actions.addElement(new Object[]{new Byte((byte)95)});
                     this.actions.addElement(new Object[]{new Byte((byte)97)});
                     this.actions.addElement(new Object[]{new Byte((byte)98)});
                     this.actions.addElement(new Object[]{new Byte((byte)82)});
                     this.actions.addElement(new Object[]{new Byte((byte)74)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)76);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 82) {
                     this.actions.addElement(new Object[]{new Byte((byte)73)});
                     this.actions.addElement(new Object[]{new Byte((byte)74)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)75);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 83) {
                     // This reads PlayerData.current, not MainCanvas.playerData: level 11 or more
                     // gives 83, 110, 111; level 10 or less gives 83, 109.
                     if(PlayerData.current.level > 10) {
                        this.actions.addElement(new Object[]{new Byte((byte)110)});
                        list = this.actions;
                        entry = new Object[1];
                        entry[0] = new Byte((byte)111);
                        list.addElement(entry);
                        break;
                     }

                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)109);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 80) {
                     this.actions.addElement(new Object[]{new Byte((byte)36)});
                     this.actions.addElement(new Object[]{new Byte((byte)37)});
                     this.actions.addElement(new Object[]{new Byte((byte)56)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)35);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 40) {
                     this.actions.addElement(new Object[]{new Byte((byte)39)});
                     this.actions.addElement(new Object[]{new Byte((byte)60)});
                     this.actions.addElement(new Object[]{new Byte((byte)61)});
                     this.actions.addElement(new Object[]{new Byte((byte)62)});
                     this.actions.addElement(new Object[]{new Byte((byte)63)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)64);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 48) {
                     this.actions.addElement(new Object[]{new Byte((byte)49)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)65);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 41) {
                     this.actions.addElement(new Object[]{new Byte((byte)43)});
                     this.actions.addElement(new Object[]{new Byte((byte)44)});
                     this.actions.addElement(new Object[]{new Byte((byte)45)});
                     this.actions.addElement(new Object[]{new Byte((byte)46)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)42);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 53) {
                     this.actions.addElement(new Object[]{new Byte((byte)54)});
                     this.actions.addElement(new Object[]{new Byte((byte)100)});
                     this.actions.addElement(new Object[]{new Byte((byte)71)});
                     this.actions.addElement(new Object[]{new Byte((byte)72)});
                     this.actions.addElement(new Object[]{new Byte((byte)105)});
                     this.actions.addElement(new Object[]{new Byte((byte)106)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)107);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 55) {
                     this.actions.addElement(new Object[]{new Byte((byte)71)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)72);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 56) {
                     this.actions.addElement(new Object[]{new Byte((byte)78)});
                     this.actions.addElement(new Object[]{new Byte((byte)36)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)37);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 58) {
                     this.actions.addElement(new Object[]{new Byte((byte)59)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)70);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 67) {
                     this.actions.addElement(new Object[]{new Byte((byte)68)});
                     this.actions.addElement(new Object[]{new Byte((byte)69)});
                     this.actions.addElement(new Object[]{new Byte((byte)77)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)74);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 84) {
                     this.actions.addElement(new Object[]{new Byte((byte)85)});
                     this.actions.addElement(new Object[]{new Byte((byte)86)});
                     this.actions.addElement(new Object[]{new Byte((byte)88)});
                     this.actions.addElement(new Object[]{new Byte((byte)89)});
                     this.actions.addElement(new Object[]{new Byte((byte)90)});
                     this.actions.addElement(new Object[]{new Byte((byte)91)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)102);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 79) {
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)120);
                     list.addElement(entry);
                     break;
                  } else if(menuType == 99) {
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)74);
                     list.addElement(entry);
                     break;
                  } else if(menuType != 93) {
                     break;
                  } else {
                     this.actions.addElement(new Object[]{new Byte((byte)94)});
                     list = this.actions;
                     entry = new Object[1];
                     entry[0] = new Byte((byte)101);
                     list.addElement(entry);
                     break;
                  }
               }
            }
         }

         // Shared tail: 104 comes after every type-specific code, and 57 follows only when the
         // player's nickname has fewer than 3 characters.
         this.actions.addElement(new Object[]{new Byte((byte)104)});
         if(MainCanvas.playerData.nickname.length() < 3) {
            this.actions.addElement(new Object[]{new Byte((byte)57)});
         }

         // A negative kind asks for quest entries; readFrom type 41 then appends them after the
         // codes already present and recomputes state.
         if(this.kind < 0) {
            MainCanvas.network.send(this, 41);
         }

      }
   }

   /**
    * The first call just builds the action list. Later calls request data only when the cached
    * selected list is missing or empty.
    */
   public final void refresh() {
      if(!this.loaded) {
         this.buildActions();
      } else {
         byte menuType;
         // Uses Math.abs(kind) directly, not ChatController.getMenuType as buildActions does.
         if((menuType = (byte)Math.abs(this.kind)) != 10) {
            this.selected = (Vector)selectionCache.get(new Short(this.itemCode));
            if(this.selected == null || this.selected.size() == 0) {
               byte request = -1;
               // Types 20 and 47 request 34, types 50, 52, 83 and 104 request their own number,
               // type 119 requests 121, and any other type sends nothing.
               switch(menuType) {
               case 20:
               case 47:
                  request = 34;
                  break;
               case 50:
               case 52:
               case 83:
               case 104:
                  request = menuType;
                  break;
               case 119:
                  request = 121;
               }

               if(request != -1) {
                  // An empty Vector is cached before the request goes out, so readFrom has a list
                  // to fill and the cache holds the same object it fills.
                  if(this.selected == null) {
                     this.selected = new Vector();
                  }

                  selectionCache.put(new Short(this.itemCode), this.selected);
                  MainCanvas.network.send(this, request);
               }
            }
         }
      }
   }

   /**
    * Writes to panel first, so a null panel throws before the item's own state changes.
    */
   public final void applyState(byte newState) {
      this.panel.state = newState;
      this.state = newState;
   }

   /**
    * Derives a marker from the quest entries: any quest with status 2 gives 2 at once. Statuses 0,
    * 3, 6 and 7 give 0 and override an earlier 1. Statuses 1, 8 and 10 give 1 only while nothing
    * else is set, and other statuses are ignored. For example, statuses [1, 3] give 1 and then 0,
    * so the result is 0; [3, 1] also ends at 0 because the 1 is skipped, [1, 1] gives 1 and [5]
    * gives -1.
    */
   public final void computeState() {
      int result = -1;
      // Without an action list nothing changes, and panel is not touched either.
      if(this.actions == null) {
         return;
      }

      int count;
      // An empty list also falls through to the end and writes -1 to both state and panel.state.
      if((count = this.actions.size()) == 0) {
         this.state = -1;
      }

      for(int i = 0; i < count; ++i) {
         Object[] entry;
         byte code;
         // Only code-0 entries are quests; all other codes are skipped and never cast to Quest.
         if((code = ((Byte)(entry = (Object[])this.actions.elementAt(i))[0]).byteValue()) == 0) {
            Quest quest;
            if((quest = (Quest)entry[1]).questStatus == 2) {
               this.state = 2;
               this.panel.state = 2;
               return;
            }

            byte next;
            if(quest.questStatus != 3 && quest.questStatus != 0 && quest.questStatus != 6 && quest.questStatus != 7) {
               if((quest.questStatus == 1 || quest.questStatus == 8 || quest.questStatus == 10) && result == -1) {
                  next = 1;
               } else {
                  continue;
               }
            } else {
               next = 0;
            }

            result = next;
         }
      }

      this.state = (byte)result;
      this.panel.state = (byte)result;
   }

   /**
    * Sends message 0 on every call before anything else. Returns false only when the action list
    * is empty and true otherwise, even for unknown codes; index must be within the list.
    */
   public final boolean runAction(int index) {
      MainCanvas.sendMessage(null, 0);
      if(this.actions.size() <= 0) {
         return false;
      } else {
         Object[] entry = (Object[])this.actions.elementAt(index);
         byte code = ((Byte)entry[0]).byteValue();
         switch(code) {
         case 0:
            // The quest command runs first; a quest with status 2 is then moved on with
            // Quest.updateState(quest, 1, itemCode).
            Quest quest = (Quest)entry[1];
            GameEventHandler.handleCommand(23, quest);
            if(quest.questStatus == 2) {
               Quest.updateState(quest, 1, this.itemCode);
            }

            return true;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
            // Acts only while skillLevel is below 2; it stores the negated code (code 4 stores -4)
            // and shows a dialog naming skillNames[code - 2]. Otherwise nothing happens and the
            // method still returns true.
            if(MainCanvas.playerData.getSkill().skillLevel < 2) {
               MainCanvas.playerData.getSkill().skillLevel = (byte)(-code);
               MainCanvas.showMessage(58, -1,
                                     "Ch\u1ec9 c\u00f3 th\u1ec3 h\u1ecdc 1 m\u00f4n v\u00f5 thu\u1eadt\uff01B\u1ea1n c\u00f3 mu\u1ed1n t\u00ecm hi\u1ec3u<\u989c\u827240f651>"
                                     + skillNames[code - 2]
                                     + "<\u989c\u8272ffffff>Ba\u0323n mu\u00f4\u0301n ho\u0323c loa\u0323i vo\u0303 c\u00f4ng na\u0300y?", 1);
            }

            return true;
         case 20:
            // Clears the shared input text before command 139 opens an input prompt, with the int
            // pair {-20, 29} passed alongside the prompt text.
            GameData.inputText = "";
            GameEventHandler.handleCommand(139,
                                           new Object[]{new int[]{-20, 29},
                                              "T\u00ean bang\uff1a"});
            return true;
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
            // Dialog 33 gets code - 20 as its second argument, so codes 21 to 25 pass 1 to 5; code
            // 33 below continues this with 6.
            MainCanvas.showMessage(33, code - 20,
                                  "Ba\u0323n ph\u1ea3i " + bangOptions[code - 21] + "Kh\u00f4ng?", 1);
            return true;
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
            Auction auction = new Auction();
            // The level steps by 10 from 15: code 26 gives 15 and code 32 gives 75, the same
            // formula actionLabel uses. Old listings are cleared before request 130 is queued.
            auction.level = (byte)(15 + (code - 26) * 10);
            Auction.listings.removeAllElements();
            MainCanvas.network.enqueue(auction, 130);
            GameEventHandler.handleCommand(221, null);
            return true;
         case 33:
            MainCanvas.showMessage(33, 6, "B\u1ea1n mu\u00f4\u0301n chuy\u1ec3n c\u00e1c m\u00e3 th.b\u00e1o kg?", 1);
            return true;
         case 35:
            GameEventHandler.handleCommand(136, null);
            return true;
         case 36:
            GameEventHandler.clearListState();
            GameEventHandler.clearPanelText();
            GameEventHandler.handleCommand(18, null);
            return true;
         case 37:
            GameEventHandler.clearListState();
            GameEventHandler.clearPanelText();
            GameEventHandler.handleCommand(103, null);
            return true;
         case 38:
            Friend.friendList.removeAllElements();
            MainCanvas.sendMessage(null, 145);
            GameEventHandler.handleCommand(226, null);
            return true;
         case 39:
            MainCanvas.showMessage(27, 10, "N.c\u1ea5p \u0111\u1ec1u tr\u01b0\u1edbc khi n\u00e2ng l\u00ean n\u1eefa\uff1f", 1);
            return true;
         case 40:
            // A rank above 10 stops code 40 here; otherwise it falls through to the same mode
            // check as codes 41, 44, 45 and 46.
            if(MainCanvas.playerData.rank > 10) {
               MainCanvas.showMessage(-1, 1, "C\u1ea5p h\u1ecdc vi\u1ec7c ph\u1ea3i nh\u1ecf h\u01a1n 10!", -1);
               return true;
            }
            // fall through to the guild check
         case 41:
         case 44:
         case 45:
         case 46:
            // In mode 0 these codes show a notice using menuLabels[code - 40]; in any other mode
            // they fall through to the confirmation dialog of code 42.
            if(MainCanvas.mode == 0) {
               MainCanvas.showMessage(-1, 1,
                                     "Ph\u1ea3i \u0111\u1ee3i khi na\u0300o " + menuLabels[code - 40], -1);
               return true;
            }
            // fall through to the confirmation dialog
         case 42:
            // Dialog 27 receives code - 37 as its id, so codes 40 to 46 pass 3 to 9.
            MainCanvas.showMessage(27, code - 37,
                                  "B\u1ea1n mu\u1ed1n " + menuLabels[code - 40] + "Kh\u00f4ng?", 1);
            return true;
         case 43:
            // Code 43 skips the dialog and sends {6, 1} straight away, 6 being the same code - 37
            // id the dialog would use.
            MainCanvas.sendMessage(new int[]{code - 37, 1}, 27);
            return true;
         case 47:
         case 66:
            // Does nothing until refresh or readFrom has supplied a selected list.
            if(this.selected == null) {
               return true;
            }

            GameEventHandler.handleCommand(147, this.selected);
            return true;
         case 48:
            MainCanvas.sendMessage(new Object[]{new Integer(-3), "gmsc"}, 138);
            return true;
         case 49:
            MainCanvas.sendMessage(new Object[]{new Integer(-3), "gmcj"}, 138);
            return true;
         case 50:
            GameEventHandler.handleCommand(95, null);

            // Pauses the calling thread 50 ms after command 95; an interrupt is swallowed and both
            // paths return true.
            try {
               Thread.sleep(50L);
               return true;
            } catch (Exception ignored) {
               return true;
            }
         case 52:
            if(this.selected == null) {
               return true;
            }

            int size = this.selected.size();

            // Every slot gets location 99, the value readFrom type 52 also gives new slots, before
            // the list is pushed as a menu frame with id 125.
            for(int i = 0; i < size; ++i) {
               ((ItemSlot)this.selected.elementAt(i)).location = 99;
            }

            GameData.currentMenu = GameEventHandler.pushFrame(
               GameData.currentMenu, this.selected, 125);
            return true;
         case 53:
         case 54:
            // Codes 53 and 54 send 0 and 1 with message 139; code 105 later sends 2 with the same
            // message.
            MainCanvas.sendMessage(new Integer(code - 53), 139);
            return true;
         case 55:
            // Message 99 also receives 5 from code 100 and 7 from code 106.
            MainCanvas.sendMessage(new Integer(6), 99);
            GameEventHandler.handleCommand(17, null);
            return true;
         case 56:
            MainCanvas.sendMessage(null, 111);
            GameEventHandler.handleCommand(126, null);
            return true;
         case 58:
            GameData.inputText = "";
            GameEventHandler.handleCommand(139,
                                           new Object[]{new int[]{-3, 138},
                                              "Nh\u1eadp s\u1ed1\uff1a"});
            return true;
         case 59:
            MainCanvas.sendMessage(new Object[]{new Integer(-3), "gmb"}, 138);
            return true;
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
            // Sends 0 to 5 for codes 60 to 65; codes 109 to 111 below send 7 to 9 with the same
            // message 57.
            MainCanvas.sendMessage(new Byte((byte)(code - 60)), 57);
            return true;
         case 67:
         case 68:
            // Code 67 runs command 145 with 7 and code 68 runs command 146 with 8.
            GameEventHandler.handleCommand(145 + (code - 67), new Integer(code
                                           - 67 + 7));
            return true;
         case 69:
            GameEventHandler.handleCommand(30, null);
            return true;
         case 70:
            MainCanvas.sendMessage(new Object[]{new Integer(-3), "gmr"}, 138);
            return true;
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
            // Codes 71 to 76 send 1 to 6 with message 122; code 107 sends 7.
            MainCanvas.sendMessage(new Byte((byte)(code - 70)), 122);
            return true;
         case 77:
            MainCanvas.sendMessage(new int[]{4, 0}, 117);
            return true;
         case 78:
            MenuItem notice;
            (notice = new MenuItem()).itemCode = -2;
            notice.title = "Th\u00f4ng b\u00e1o";
            notice.kind = 104;
            notice.rank = -100;
            notice.loaded = true;
            notice.refresh();
            GameEventHandler.handleCommand(148, notice);
            return true;
         case 79:
            MainCanvas.sendMessage(new int[]{-1, 0, 0}, 135);
            GameEventHandler.leaveScreen();
            return true;
         case 80:
            GameEventHandler.handleCommand(135, null);
            MainCanvas.sendMessage(null, 89);
            return true;
         case 81:
            MainCanvas.sortMode = 0;
            GameData.inputText = "";
            GameEventHandler.handleCommand(139,
                                           new Object[]{new int[]{-30, 38},
                                              "T\u00ean bang\uff1a"});
            return true;
         case 82:
            MainCanvas.sendMessage(new Integer(0), 87);
            return true;
         case 83:
            GameEventHandler.handleCommand(210,
                                           ((Object[])GameData.currentMenu.data)[1]);
            return true;
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         case 91:
         case 92:
         case 93:
         case 94:
            // Codes 84 to 94 pass 0 to 10 to command 158; code 102 passes 12.
            GameEventHandler.handleCommand(158, new Integer(code - 84));
            return true;
         case 95:
         case 97:
         case 98:
            // Codes 95, 97 and 98 send messages 140, 142 and 143 with the selected id; only 97
            // also opens command 238.
            MainCanvas.sendMessage(new Short(MainCanvas.selectedId), 140 + code - 95);
            if(code == 97) {
               GameEventHandler.handleCommand(238, null);
            }

            return true;
         case 99:
            MainCanvas.sendMessage(new Short(this.itemCode), 144);
            return true;
         case 100:
            MainCanvas.sendMessage(new Integer(5), 99);
            GameEventHandler.handleCommand(137, null);
            return true;
         case 101:
            MainCanvas.showMessage(1248, -1,
                                  "Ba\u0323n mu\u00f4\u0301n s\u1eeda ch\u1eefa t\u1ea5t c\u1ea3 \u0111\u1ed3 \u0111ang m\u1eb7c?", 1);
            return true;
         case 102:
            GameEventHandler.handleCommand(158, new Integer(12));
            return true;
         case 104:
            // The entries are requested only while the list is empty, so they are fetched once and
            // kept until reset(false) clears them; command 138 opens either way.
            if(this.entries.isEmpty()) {
               MainCanvas.network.enqueue(this, 104);
            }

            GameEventHandler.handleCommand(138, this);
            return true;
         case 105:
            MainCanvas.sendMessage(new Integer(2), 139);
            return true;
         case 106:
            MainCanvas.sendMessage(new Integer(7), 99);
            GameEventHandler.handleCommand(17, null);
            return true;
         case 107:
            MainCanvas.sendMessage(new Byte((byte)7), 122);
            return true;
         case 109:
         case 110:
         case 111:
            MainCanvas.sendMessage(new Byte((byte)(6 + code - 108)), 57);
            return true;
         case 119:
            if(this.selected == null) {
               return true;
            } else {
               GameEventHandler.handleCommand(141, this.selected);
               return true;
            }
         case 120:
            GameEventHandler.handleCommand(144, null);
            // The pending list and the chat are cleared and refreshed before message 124 is sent.
            BaseMenu.pendingList.removeAllElements();
            ChatController.chat.clear();
            ChatController.chat.refresh();
            MainCanvas.sendMessage(null, 124);
            return true;
         default:
            return true;
         }
      }
   }

   /**
    * Picks the case from ChatController.getMenuType(action), but indexes the label arrays with the
    * raw action number. Codes without a case, such as 34 or 51, give an empty string.
    */
   public static String actionLabel(int action) {
      switch((byte)ChatController.getMenuType(action)) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         // Before a skill is chosen (level below 2) the label names skillNames[action - 2]; after
         // that it names the skill at skillLevel - 2 for every code in this range.
         return MainCanvas.playerData.getSkill().skillLevel < 2 ? "H\u1ecdc"
                + skillNames[action - 2] + " V\u00f5 thu\u1eadt" : "B\u1ea1n ph\u1ea3i h\u1ecdc"
                + skillNames[MainCanvas.playerData.getSkill().skillLevel - 2] + "C\u00e1c v\u00f5 thu\u1eadt\uff01";
      case 20:
         return "L\u1eadp bang";
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
         return bangOptions[action - 21];
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
         // Same formula as the auction level in runAction: action 30 gives the prefix 55.
         return "" + (15 + (action - 26) * 10) + "Ch\u1ebf t\u1ea1o \u0111\u1ed3";
      case 33:
         return "Chuy\u1ec3n \u0111\u1ebfn token";
      case 35:
         return "Top";
      case 36:
         return "T\u00ecm \u0111\u1ea5u gi\u00e1";
      case 37:
         return "B\u00e1n \u0111\u1ea5u gi\u00e1";
      case 38:
         return "D.s\u00e1ch li\u00ean minh";
      case 39:
         return "N\u00e2ng tr\u00ecnh \u0111\u1ed9";
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
         return menuLabels[action - 40];
      case 47:
         return "N.v\u1ee5 \u0111ang l\u00e0m";
      case 48:
         return "H\u01b0\u1edbng d\u1eabn ch\u00fa r\u1ec3";
      case 49:
         return "\u0110\u1eb7t h\u00e0ng c\u00f4 d\u00e2u";
      case 50:
         return "R\u01b0\u01a1ng \u0111\u1ed3";
      case 52:
         return "Mua b\u00e1n h\u00e0ng";
      case 53:
         return "V\u00f5 challege";
      case 54:
         return "\u0110\u00e2\u0301u v\u00f5 thu\u1eadt";
      case 55:
         return "C\u00e1c \u0111i\u1ec3m hi\u1ec7n t\u1ea1i";
      case 56:
         return "Mua b\u00e1n v\u00e0ng";
      case 57:
         return "\u0110\u0103ng k\u00fd mi\u1ec5n ph\u00ed";
      case 58:
         return "Tr\u1ecdng t\u00e0i";
      case 59:
         return "Nh\u1eadn s\u1ed1 m\u00e3 c\u1ee7a b\u1ea1n";
      case 60:
         return "Show gi\u1ea3i th\u01b0\u1edfng";
      case 61:
         return "\u01afu \u0111\u1ea3i";
      case 62:
         return "Th\u01b0\u1edfng \u0111i\u1ec3m EXP";
      case 63:
         return "20 Gi\u1ea3i th\u01b0\u1edfng";
      case 64:
         return "30 Gi\u1ea3i th\u01b0\u1edfng";
      case 65:
         return "Trao \u0111\u00f4\u0309i";
      case 66:
         return "Nhi\u1ec7m v\u1ee5 bang";
      case 67:
      case 68:
         return tabLabels[action - 67];
      case 69:
         return "Ds k\u1ebb th\u00f9";
      case 70:
         return "B\u00e1o c\u00e1o";
      case 71:
         return "Gia\u0309i th\u00e1ch th\u1ee9c";
      case 72:
         return "Cu\u1ed9c thi gi\u1ea3i th\u01b0\u1edfng";
      case 73:
         return "Chi\u1ebfn Bang";
      case 74:
         return "Cu\u1ed9c chi\u00ea\u0301n";
      case 75:
         return "Gi\u1ea3i n\u00e2ng c\u1ea5p";
      case 76:
         return "Gia\u0309i h\u00e0ng ng\u00e0y";
      case 77:
         return "R\u01b0\u0309a ma\u0300u \u0111o\u0309 va\u0300 ma\u0300u xanh";
      case 78:
         return "Th\u00f4ng b\u00e1o";
      case 79:
         return "Tr\u0103\u0301c nghi\u00ea\u0323m";
      case 80:
         return "Xem th\u00f4ng b\u00e1o";
      case 81:
         return "T\u00ecm bang";
      case 82:
         return "Va\u0300o chi\u00ea\u0301n tr\u01b0\u01a1\u0300ng";
      case 83:
         return "Xa phu";
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
         return skillLabels[action - 84];
      case 95:
         return "Cu\u1ed9c chi\u00ea\u0301n th\u00e0nh";
      case 97:
         return "T.tin cu\u1ed9c chi\u00ea\u0301n";
      case 98:
         return "M\u1edf cu\u1ed9c chi\u00ea\u0301n";
      case 99:
         return "Chuy\u1ec3n \u0111\u1ebfn token";
      case 100:
         return "\u0110\u00e1nh gi\u00e1 t\u1ed5ng th\u1ec3";
      case 101:
         return "S\u1eeda \u0111\u1ed3 nhanh";
      case 102:
         return "N.c\u1ea5p ngo\u0323c ng\u01b0a\u0323";
      case 104:
         return "Tr\u00f2 chuy\u1ec7n";
      case 105:
         return "\u0110\u1ea1i h\u1ed9i v\u1ecf thu\u1eadt";
      case 106:
         return "H\u1ed9i ch\u00e2n \u0111\u1ebf";
      case 107:
         return "H\u1ed9i ngh\u1ecb gi\u1ea3i th\u01b0\u1edfng";
      case 109:
         return "N\u00e2ng c\u1ea5p ng\u1ef1a..";
      case 110:
         return "T\u0103ng c\u01b0\u1eddng c\u1ea5p cho ng\u1ef1a(c\u1ee9 l\u00e0m xong nv\u1ee5 trong s\u00e1ch nv\u1ee5 ng\u1ef1a s\u1ebd l\u00ean 1c\u1ea5p";
      case 111:
         return "N\u00e2ng c\u1ea5p ng\u01b0\u0323a";
      case 119:
         return "Trao \u0111\u00f4\u0309i";
      case 120:
         return "D\u01b0\u0323 \u0111oa\u0301n";
      default:
         return "";
      }
   }

   /**
    * With false, empties actions and entries but leaves loaded true, so buildActions will not
    * refill the list. With true, clears loaded, drops the cached selected list for this itemCode
    * and the reference to it, but leaves the actions vector for buildActions to clear on its next
    * run.
    */
   public final void reset(boolean clearCache) {
      if(!clearCache) {
         if(this.actions != null) {
            this.actions.removeAllElements();
         }

         if(this.entries != null) {
            this.entries.removeAllElements();
            return;
         }
      } else {
         this.loaded = false;
         selectionCache.remove(new Short(this.itemCode));
         this.selected = null;
         return;
      }
   }

   /**
    * Type 50 writes no payload; every other type writes only itemCode as a two-byte short.
    */
   public final void writeTo(int type, DataOutputStream stream) throws Exception {
      if(type == 50) {
         return;
      } else {
         stream.writeShort(this.itemCode);
      }
   }

   /**
    * Each case reads a one-byte count with stream.read(), so at most 255 records; a -1 at end of
    * stream skips the loop. Types not listed read nothing.
    */
   public final void readFrom(int type, DataInputStream stream) throws Exception {
      int count;
      switch(type) {
      case 26:
         // Type 26 replaces selected's contents with Combat records, each parsing itself from the
         // stream.
         count = stream.read();
         if(this.selected == null) {
            this.selected = new Vector();
         } else {
            this.selected.removeAllElements();
         }

         for(int i = 0; i < count; ++i) {
            Combat combat;
            (combat = new Combat()).readFrom(type, stream);
            this.selected.addElement(combat);
         }

         return;
      case 34:
         // Type 34 reads id, name and hint for each quest, marks each with status 18 and shows its
         // hint through the quest's dialog.
         count = stream.read();
         this.selected.removeAllElements();

         for(int i = 0; i < count; ++i) {
            Quest quest;
            (quest = new Quest()).questId = stream.readShort();
            quest.questName = MainCanvas.readString(stream);
            quest.questHint = MainCanvas.readString(stream);
            this.selected.addElement(quest);
            quest.questStatus = 18;
            quest.dialog.showPrompt(quest.questHint);
         }

         // When the current menu is 147, the id command that codes 47 and 66 open, it is rewound
         // to show the new list.
         if(GameData.currentMenu.id == 147) {
            GameData.currentMenu.scrollPos = 0;
            GameData.currentMenu.data = this.selected;
            GameData.currentMenu.phase = 0;
         }

         return;
      case 41:
         count = stream.read();

         for(int i = 0; i < count; ++i) {
            Quest quest;
            (quest = new Quest()).readFrom(stream.read(), stream);
            if(quest.questStatus != 0 && quest.questStatus != 6) {
               // reuse the already known quest instance
               int known;
               if((known = Quest.quests.indexOf(quest)) < 0) {
                  continue;
               }

               quest = (Quest)Quest.quests.elementAt(known);
            }

            this.actions.addElement(new Object[]{new Byte((byte)0), quest});
         }

         // State is recomputed after all quests are appended, and menu 24 is rewound so it
         // redraws.
         this.computeState();
         if(GameData.currentMenu.id == 24) GameData.currentMenu.phase = 0;
         return;
      case 50:
         // Type 50 replaces the global Item.items list. Fields come in the order int id, name,
         // byte category, byte location, int amount.
         Item.items.removeAllElements();
         count = stream.read();

         for(int i = 0; i < count; ++i) {
            ItemSlot slot;
            (slot = new ItemSlot()).item = new Item();
            slot.item.id = stream.readInt();
            slot.item.name = MainCanvas.readString(stream);
            slot.item.category = stream.readByte();
            slot.location = stream.readByte();
            slot.item.amount = stream.readInt();
            Item.items.addElement(slot);
         }

         return;
      case 52:
         count = stream.read();

         for(int i = 0; i < count; ++i) {
            ItemSlot slot;
            (slot = new ItemSlot()).item = new Item();
            slot.location = 99;
            slot.item.id = stream.readInt();
            slot.item.name = MainCanvas.readString(stream);
            slot.item.category = stream.readByte();
            slot.item.quality = stream.readByte();
            // Flags are read as an unsigned 16-bit value: a stored -1 becomes 65535.
            slot.item.flags = stream.readShort() & 0xFFFF;
            (this.itemCode == 0 ? Item.stash : this.selected).addElement(slot);
         }

         return;
      case 83:
         count = stream.read();

         for(int i = 0; i < count; ++i) {
            String name = MainCanvas.readString(stream);
            short first = stream.readShort();
            short second = stream.readShort();
            // Type 83 appends name, short, short triples to selected as Object[] entries.
            this.selected.addElement(new Object[]{name, new Short(first), new Short(second)});
         }

         return;
      case 104:
         this.entries.removeAllElements();
         count = stream.read();

         for(int i = 0; i < count; ++i) {
            int id = stream.readInt();
            // Text gets a 1-based number prefix, so the third record reads "3." followed by its
            // string.
            String text = (i + 1) + "." + MainCanvas.readString(stream);
            Message message = new Message(id, text);
            this.entries.addElement(new Object[]{new Byte((byte)104), message});
         }

         // Menu 138, the command code 104 opens in runAction, is rewound once the entries arrive.
         if(GameData.currentMenu.id == 138) GameData.currentMenu.phase = 0;
         return;
      case 121:
         count = stream.read();
         if(this.selected == null) {
            this.selected = new Vector();
         } else {
            this.selected.removeAllElements();
         }

         for(int i = 0; i < count; ++i) {
            int id = stream.readInt();
            String text = MainCanvas.readString(stream);
            String content = MainCanvas.readString(stream);
            Message message;
            (message = new Message(id, text)).text = content;
            this.selected.addElement(message);
         }

         return;
      }
   }
}
