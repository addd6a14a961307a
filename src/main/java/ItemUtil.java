/*
 * Formats, colors and prints item information to the chat panel, and gates item use. Item names
 * are scanned for marker substrings to pick a hex color and a grade tier, and the item category
 * selects a type label. compareItems and showItemDetails read an equipment item's char payload by
 * fixed positions: level at 0, four extra values at 1..4, six attributes at 5..10, eleven gem
 * values at 11..21, a packed char third from the end, and a slash-separated pair from the last two
 * chars. The label arrays below name those positions. canUseItem checks level and rank before
 * sending a use request, and flushPendingEvents sends a message for each non-empty pending queue.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemUtil {
   /**
    * Eleven labels for payload slots 11..21 (gem values), indexed by gem slot. The entries are
    * attrLabels followed by statLabels.
    */
   public static final String[] gemLabels = new String[]{
      "C\u1ed9ng  ma\u0301u",
      "Dame",
      "ch\u00ednh x\u00e1c",
      "Ne\u0301 tra\u0301nh",
      "T\u00e2\u0301n c\u00f4ng",
      "ph\u00f2ng thu\u0309",
      "Force",
      "\u6839\u9aa8",
      "Tri\u0301 tu\u00ea\u0323",
      "\u4f53\u9b44",
      "\u8eab\u6cd5"
   };
   /**
    * Five labels for a category-4 item's payload slots 1..5.
    */
   public static final String[] statLabels = new String[]{"Force", "\u6839\u9aa8", "Tri\u0301 tu\u00ea\u0323", "\u4f53\u9b44", "\u8eab\u6cd5"};
   /**
    * Six attribute labels for payload slots 5..10 when the category is 60 or less.
    */
   public static final String[] attrLabels = new String[]{"C\u1ed9ng  ma\u0301u", "Dame", "ch\u00ednh x\u00e1c", "Ne\u0301 tra\u0301nh", "T\u00e2\u0301n c\u00f4ng", "ph\u00f2ng thu\u0309"};
   /**
    * Attribute labels for slots 5..10 when the category is above 60. Only the first entry matches
    * attrLabels, so the same slot means a different attribute in the two families.
    */
   public static final String[] attrLabelsAlt = new String[]{"C\u1ed9ng  ma\u0301u", "Force", "\u6839\u9aa8", "Tri\u0301 tu\u00ea\u0323", "\u4f53\u9b44", "\u8eab\u6cd5"};
   /**
    * Labels for the four extra values in payload slots 1..4.
    */
   public static final String[] extraLabels = new String[]{"T\u00e2\u0301n c\u00f4ng", "ph\u00f2ng thu\u0309", "Dame", "Ne\u0301 tra\u0301nh"};
   /**
    * Indexed by the low byte of the payload char third from the end, so only low bytes 0..3 have a
    * name.
    */
   public static final String[] rankNames = new String[]{"\u4e0d\u7ed1\u5b9a", "Ra\u0300ng bu\u00f4\u0323c", "Ch\u01b0a r\u00e0ng bu\u00f4\u0323c", "\u0110a\u0303 Ra\u0300ng bu\u00f4\u0323c"};
   /**
    * Indexed by getGemGroup. The last entry is reached only for a gem index outside 0..10.
    */
   public static String[] colorNames = new String[]{"\u7ea2", "\u9ec4", "\u84dd", "\u7eff", "?"};

   /**
    * Groups digits in threes with spaces, keeping a leading minus sign. For example, -1234 becomes
    * "-1 234" and 12345 becomes "12 345".
    */
   public static String formatNumber(int value) {
      StringBuffer result = new StringBuffer();
      if(value < 0) {
         result.append("-");
         value = -value;
      }

      // After the sign is stripped, length counts digits only, so grouping ignores the minus sign.
      int length = Integer.toString(value).length();
      String digits = (new StringBuffer(length)).append(value).toString();
      // head is the size of the leading partial group; a space is inserted before every later
      // group of three. E.g. 1234567: length 7, head 1, giving "1 234 567". With length divisible
      // by 3, head is 0 and no space comes before the first group, e.g. 123456 gives "123 456".
      int head = length % 3;

      // The i > 0 test stops a space from being emitted before the first digit when head is 0.
      for(int i = 0; i < length; ++i) {
         if(i > 0 && i >= head && (i - head) % 3 == 0) {
            result.append(" ");
         }

         result.append(digits.substring(i, i + 1));
      }

      return result.toString();
   }

   /**
    * Only the low 8 bits of refId pick the icon, so refIds that differ only above bit 7 draw the
    * same icon.
    */
   public static void drawItem(Graphics g, int x, int y, Item item) {
      int iconId = item.refId;
      EmoticonPicker.drawIcon(g, iconId & 255, x, y, null);
   }

   /**
    * True only for equipment categories 41..92 whose payload char third from the end has low byte
    * 2. That is the byte showItemDetails uses to index rankNames, so 2 selects rankNames[2]; the
    * high byte is ignored.
    */
   public static boolean isSpecialEquipment(Item item) {
      if(item.category >= 41 && item.category <= 92 && item.payload != null) {
         int length = item.payload.length;
         if(length > 0 && item.payload[length - 3] != 0 && (item.payload[length - 3] & 255) == 2) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns a six-hex-digit color string that callers put inside a markup tag. The checks run in
    * order and the first match wins: the first marker gives 40f651 even if later markers also
    * appear.
    */
   public static String getNameColor(String name) {
      if(name.indexOf("好汉的") != -1) {
         return "40f651";
      } else if(name.indexOf("义士的") == -1 && name.indexOf("破碎的") == -1 && name.indexOf("崩坏的") == -1 && name.indexOf("陈旧的") == -1 && name.indexOf("一等") == -1 && name.indexOf("一级") == -1) {
         // A nested cascade: the second-tier markers give 00a0e9, the five grade markers also used
         // by getGradeTier give eb40f6, the next marker group gives f69140, the last group gives
         // f7ec34, and anything unmatched gives ffffff.
         return name.indexOf("侠客的") != -1 || name.indexOf("二等") != -1 || name.indexOf("二级") != -1?"00a0e9":(name.indexOf("高手的") != -1 || name.indexOf("完整的") != -1 || name.indexOf("精致的") != -1 || name.indexOf("完美的") != -1 || name.indexOf("不凡的") != -1 || name.indexOf("三等") != -1 || name.indexOf("三级") != -1?"eb40f6":(name.indexOf("宗师的") == -1 && name.indexOf("四等") == -1 && name.indexOf("四级") == -1?(name.indexOf("神秘的") != -1 || name.indexOf("五等") != -1 || name.indexOf("五级") != -1 || name.indexOf("六级") != -1 || name.indexOf("七级") != -1 || name.indexOf("八级") != -1?"f7ec34":"ffffff"):"f69140"));
      } else {
         return "00ffff";
      }
   }

   /**
    * Maps the same marker groups as getNameColor to a number. The five grade markers give 2, the
    * next marker gives 3, the next gives 4, and no match gives 0.
    */
   public static byte getGradeTier(String name) {
      byte noTier = 0;
      byte tier;
      byte result;
      // The grade-2 markers are checked first, so a name that also contains a tier-3 or tier-4
      // marker still returns 2.
      if(name.indexOf("高手的") == -1 && name.indexOf("完整的") == -1 && name.indexOf("精致的") == -1 && name.indexOf("完美的") == -1 && name.indexOf("不凡的") == -1) {
         if(name.indexOf("宗师的") != -1) {
            result = 3;
            return (byte)result;
         } else if(name.indexOf("神秘的") != -1) {
            tier = 4;
            return (byte)tier;
         } else {
            result = noTier;
            return (byte)result;
         }
      } else {
         tier = 2;
         return (byte)tier;
      }
   }

   /**
    * Returns a display label for the category. Categories not listed, and those grouped with
    * default, give an empty string, which callers still print as a line.
    */
   private static String getTypeName(Item item) {
      String typeName;
      switch(item.category) {
      case 1:
         typeName = "Nguy\u00ean li\u00ea\u0323u n\u00e2ng c\u1ea5p";
         break;
      case 2:
         typeName = "m\u00e1u";
         break;
      case 3:
         typeName = "Mana";
         break;
      case 4:
         typeName = "\u98df\u7269";
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 23:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 57:
      case 58:
      case 59:
      case 60:
      default:
         typeName = "";
         break;
      case 16:
         typeName = "\u914d\u65b9\u79d8\u7c4d";
         break;
      case 17:
         typeName = "\u7279\u6b8a\u7269\u54c1";
         break;
      case 18:
         typeName = "Nhi\u00ea\u0323m vu\u0323 th\u01b0\u0323c hi\u00ea\u0323n";
         break;
      case 19:
         typeName = "M\u1ee5c ti\u0300m ki\u00ea\u0301m (tradable).";
         break;
      case 20:
         typeName = "\u0110a\u0303 Ra\u0300ng bu\u00f4\u0323c";
         break;
      case 21:
         typeName = "H\u00e0ng hoa\u0301 ng\u01b0\u0323 ca\u0301c";
         break;
      case 22:
         typeName = "\u8bf7\u5e16";
         break;
      case 24:
         typeName = "\u517d\u9b42";
         break;
      case 41:
      case 42:
      case 47:
      case 48:
      case 49:
      case 50:
         typeName = "\u0110\u00f4\u0300 du\u0300ng chung";
         break;
      case 45:
      case 53:
         typeName = "\u0110\u1ed3 nga my";
         break;
      case 46:
      case 54:
         typeName = "\u0110\u00f4\u0300 M\u00f4\u0323 dung";
         break;
      case 44:
      case 52:
         typeName = "\u0110\u00f4\u0300 T\u01b0\u01a1ng D\u01b0\u01a1ng";
         break;
      case 43:
      case 51:
         typeName = "Thi\u1ebfu l\u00e2m";
         break;
      // Categories 61..92 form four blocks of eight. canUseItem maps each block to a required rank
      // through (category - 61) / 8.
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
         typeName = "Thi\u1ebfu l\u00e2m quy\u1ec1n";
         break;
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
         typeName = "t\u01b0\u01a1ng d\u01b0\u01a1ng th\u01b0\u01a1ng";
         break;
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
         typeName = "Nga my \u0111ao";
         break;
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
         typeName = "M\u1ed9 dung qu\u1ea1t";
         break;
      case 55:
      case 56:
         typeName = "\u65b0\u624b\u4e13\u7528";
         break;
      }

      return typeName;
   }

   /**
    * Prints both items' name and type lines before the category check. Non-equipment therefore
    * still shows those lines, followed by the error prompt. The first line goes through showPrompt
    * and every later line is appended.
    */
   public static void compareItems(Item current, Item other) {
      ChatPanel panel;
      StringBuffer buffer;
      String currentColor = getNameColor(current.name);
      ChatController.chatPanel.showPrompt("<\u989c\u8272ff00ff>Trang b\u1ecb hi\u1ec7n t\u1ea1i");
      panel = ChatController.chatPanel;
      buffer = (new StringBuffer()).append("<\u989c\u8272").append(currentColor).append(">");
      panel.appendLine(buffer.append(current.name).toString());
      panel = ChatController.chatPanel;
      buffer = (new StringBuffer()).append("<\u989c\u8272ffffff>");
      panel.appendLine(buffer.append(getTypeName(current)).toString());
      String otherColor = getNameColor(other.name);
      ChatController.chatPanel.appendLine("<\u989c\u8272ff00ff>So s\u00e1nh");
      panel = ChatController.chatPanel;
      buffer = (new StringBuffer()).append("<\u989c\u8272").append(otherColor).append(">");
      panel.appendLine(buffer.append(other.name).toString());
      panel = ChatController.chatPanel;
      buffer = (new StringBuffer()).append("<\u989c\u8272ffffff>");
      panel.appendLine(buffer.append(getTypeName(other)).toString());
      // Both items must be equipment (41..92). Either being outside that range prints the refusal
      // prompt instead of any stats.
      if(current.category >= 41 && current.category <= 92 && other.category >= 41 && other.category <= 92) {
         // Stats are printed only when both payloads hold data. The indexing below assumes each
         // payload reaches slot 21 and has at least three chars.
         if(current.payload != null && current.payload.length != 0 && other.payload != null && other.payload.length != 0) {
            panel = ChatController.chatPanel;
            buffer = (new StringBuffer()).append("<\u989c\u8272ffffff>\u7b49\u7ea7  ");
            // Masking with 65535 turns the char into an int, so append writes decimal digits
            // rather than the character itself. The same masking appears throughout.
            panel.appendLine(buffer.append(65535 & current.payload[0]).append(" >> ").append(65535 & other.payload[0]).toString());

            int i;
            for(i = 0; i < 4; ++i) {
               if(current.payload[i + 1] != 0 || other.payload[i + 1] != 0) {
                  ChatController.chatPanel.appendLine((new StringBuffer()).append(extraLabels[i]).append(" ").append(65535 & current.payload[i + 1]).append(" >> ").append(65535 & other.payload[i + 1]).toString());
               }
            }

            // When both categories lie on the same side of 60, both items use the same attribute
            // family, so each slot is printed as one paired row labelled by the current item's
            // family.
            if(current.category > 60 && other.category > 60 || current.category <= 60 && other.category <= 60) {
               for(i = 0; i < 6; ++i) {
                  if(current.payload[i + 5] != 0 || other.payload[i + 5] != 0) {
                     if(current.category > 60) {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabelsAlt[i]).append(" ").append(65535 & current.payload[i + 5]).append(" >> ").append(65535 & other.payload[i + 5]).toString());
                     } else {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabels[i]).append(" ").append(65535 & current.payload[i + 5]).append(" >> ").append(65535 & other.payload[i + 5]).toString());
                     }
                  }
               }
            } else {
               // Mixed families: the same slot means different attributes, so each side's nonzero
               // slot is printed on its own row against 0, labelled by that item's own family. For
               // example, slot 1 of a category-50 item uses attrLabels[1], while a category-70
               // item uses attrLabelsAlt[1].
               for(i = 0; i < 6; ++i) {
                  if(current.payload[i + 5] != 0) {
                     if(current.category > 60) {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabelsAlt[i]).append(" ").append(65535 & current.payload[i + 5]).append(" >> 0").toString());
                     } else {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabels[i]).append(" ").append(65535 & current.payload[i + 5]).append(" >> 0").toString());
                     }
                  }

                  if(other.payload[i + 5] != 0) {
                     if(other.category > 60) {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabelsAlt[i]).append(" 0").append(" >> ").append(65535 & other.payload[i + 5]).toString());
                     } else {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabels[i]).append(" 0").append(" >> ").append(65535 & other.payload[i + 5]).toString());
                     }
                  }
               }
            }

            // A gem row is printed only if at least one side has a nonzero value in that slot.
            for(i = 0; i < 11; ++i) {
               if(current.payload[i + 11] != 0 || other.payload[i + 11] != 0) {
                  ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u827240f651>\u5b9d\u77f3 ").append(gemLabels[i]).append(" ").append(65535 & current.payload[i + 11]).append(" >> ").append(65535 & other.payload[i + 11]).toString());
               }
            }

            int currentLength = current.payload.length;
            int otherLength = other.payload.length;
            // The packed char holds a level in its high byte and a rankNames index in its low
            // byte. Both lines are skipped only when both items have zero there.
            if(current.payload[currentLength - 3] != 0 || other.payload[otherLength - 3] != 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u5f3a\u5316\u7b49\u7ea7  ").append(current.payload[currentLength - 3] >> 8).append(" >> ").append(other.payload[otherLength - 3] >> 8).toString());
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>").append(rankNames[current.payload[currentLength - 3] & 255]).append(" >> ").append(rankNames[other.payload[otherLength - 3] & 255]).toString());
            }

            // Always printed for equipment pairs: the last two payload chars of each item, shown
            // as "a/b >> c/d".
            ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u8010\u4e45  ").append(65535 & current.payload[currentLength - 2]).append("/").append(65535 & current.payload[currentLength - 1]).append(" >> ").append(65535 & other.payload[otherLength - 2]).append("/").append(65535 & other.payload[otherLength - 1]).toString());
         }
      } else {
         ChatController.chatPanel.showPrompt("<\u989c\u8272ff0000>Kh\u00f4ng ph\u1ea3i trang b\u1ecb, kg th\u1ec3 so s\u00e1nh\uff01");
      }

   }

   /**
    * Mode -1 shows only the name as a prompt. Mode 0 shows a header prompt and the name. Mode 1
    * appends a different header and the name. Any other mode prints no name and goes straight to
    * the details.
    */
   public static void showItemDetails(int mode, Item item) {
      String nameColor = getNameColor(item.name);
      ChatPanel panel;
      StringBuffer buffer;
      if(mode == -1) {
         ChatController.chatPanel.showPrompt((new StringBuffer()).append("<\u989c\u8272").append(nameColor).append(">").append(item.name).toString());
      } else {
         if(mode == 0) {
            ChatController.chatPanel.showPrompt("<\u989c\u8272ff00ff>Trang b\u1ecb hi\u1ec7n t\u1ea1i");
            panel = ChatController.chatPanel;
            buffer = (new StringBuffer()).append("<\u989c\u8272").append(nameColor).append(">");
            panel.appendLine(buffer.append(item.name).toString());
         } else if(mode == 1) {
            ChatController.chatPanel.appendLine("<\u989c\u8272ff00ff>\u672a\u88c5\u5907");
            panel = ChatController.chatPanel;
            buffer = (new StringBuffer()).append("<\u989c\u8272").append(nameColor).append(">");
            panel.appendLine(buffer.append(item.name).toString());
         }
      }

      int type = item.category;
      // Category 24 skips the type line, and categories 21 and 24 skip the price line.
      if(type != 24) {
         ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>").append(getTypeName(item)).toString());
      }

      char[] payload = item.payload;
      if(type != 21 && type != 24) {
         ChatController.chatPanel.appendLine((new StringBuffer()).append("Gi\u00e1  ").append(item.price).toString());
      }

      // Categories outside 2..4 and 41..92 carry no stat payload. Category 24 prints its stat
      // fields instead, and the rest print the payload chars as text.
      if((type < 2 || type > 4) && (type < 41 || type > 92)) {
         // Each of the five stats is shown only when positive. The last two fields are always
         // printed.
         if(type == 24) {
            if(item.statA > 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u529b\u91cf  <\u989c\u827200ff00>").append(item.statA).toString());
            }

            if(item.statB > 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u6839\u9aa8  <\u989c\u827200ff00>").append(item.statB).toString());
            }

            if(item.statC > 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u4f53\u9b44  <\u989c\u827200ff00>").append(item.statC).toString());
            }

            if(item.statD > 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u6167\u5fc3  <\u989c\u827200ff00>").append(item.statD).toString());
            }

            if(item.statE > 0) {
               ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u8eab\u6cd5  <\u989c\u827200ff00>").append(item.statE).toString());
            }

            ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u5f53\u524d\u7ecf\u9a8c  <\u989c\u8272ffff00>").append(item.durability).toString());
            panel = ChatController.chatPanel;
            buffer = (new StringBuffer()).append("<\u989c\u8272ffffff>\u5347\u7ea7\u7ecf\u9a8c  <\u989c\u8272ffff00>");
            panel.appendLine(buffer.append(item.maxDurability).toString());
         } else {
            if(payload != null && payload.length != 0) {
               panel = ChatController.chatPanel;
               panel.appendLine(new String(payload));
            }

         }
      } else if(payload != null && payload.length != 0) {
         String levelColor = "ffffff";
         // Uses the same test as canUseItem, so a level line is red exactly when use would be
         // refused for level.
         if((65535 & payload[0]) > MainCanvas.playerData.level) {
            levelColor = "ff0000";
         }

         ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272").append(levelColor).append(">\u7b49\u7ea7  ").append(65535 & payload[0]).append("<\u989c\u8272ffffff>").toString());
         // Categories 2 and 3 show a single value from slot 1. Category 4 shows five stats and
         // slot 6. Equipment shows the full layout.
         if(type != 2 && type != 3) {
            if(type == 4) {
               for(int i = 0; i < 5; ++i) {
                  if(payload[i + 1] != 0) {
                     ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u827255e947>").append(statLabels[i]).append(" ").append(65535 & payload[i + 1]).toString());
                  }
               }

               panel = ChatController.chatPanel;
               buffer = (new StringBuffer()).append("<\u989c\u8272fdf656>\u6301\u7eed\u65f6\u95f4  ");
               panel.appendLine(buffer.append(65535 & payload[6]).toString());
            } else {
               for(int i = 0; i < 4; ++i) {
                  if(payload[i + 1] != 0) {
                     ChatController.chatPanel.appendLine((new StringBuffer()).append(extraLabels[i]).append(" ").append(65535 & payload[i + 1]).toString());
                  }
               }

               for(int i = 0; i < 6; ++i) {
                  if(payload[i + 5] != 0) {
                     if(type > 60) {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabelsAlt[i]).append(" ").append(65535 & payload[i + 5]).toString());
                     } else {
                        panel = ChatController.chatPanel;
                        buffer = (new StringBuffer()).append("<\u989c\u827240f651>");
                        panel.appendLine(buffer.append(attrLabels[i]).append(" ").append(65535 & payload[i + 5]).toString());
                     }
                  }
               }

               // The high byte of slot 22 is the socket count. Each nonzero gem slot adds one tag
               // chosen by its gem group, and empty tags pad the line up to the count. For
               // example, with count 3 and gems in slots 0 and 7, the line gets the group-3 tag,
               // then the group-0 tag, then one empty tag.
               if(payload[22] != 0) {
                  int socketCount = payload[22] >> 8;
                  if(socketCount > 0) {
                     String socketLine = "<\u989c\u827245f7f3>b\u1ed9/l\u1ed7  ";
                     int filled = 0;

                     int i;
                     for(i = 0; i < 11; ++i) {
                        if(payload[i + 11] != 0) {
                           // For indices 0..10, getGemGroup returns only 0..3, so every nonzero
                           // gem slot adds a tag and increments filled. If filled reaches
                           // socketCount, no empty tags follow.
                           byte group = getGemGroup(i);
                           if(group == 3) {
                              buffer = (new StringBuffer()).append(socketLine).append("<\u589e\u654820>");
                              socketLine = buffer.toString();
                              ++filled;
                           } else if(group == 2) {
                              buffer = (new StringBuffer()).append(socketLine).append("<\u589e\u654818>");
                              socketLine = buffer.toString();
                              ++filled;
                           } else if(group == 1) {
                              buffer = (new StringBuffer()).append(socketLine).append("<\u589e\u654816>");
                              socketLine = buffer.toString();
                              ++filled;
                           } else if(group == 0) {
                              buffer = (new StringBuffer()).append(socketLine).append("<\u589e\u654814>");
                              socketLine = buffer.toString();
                              ++filled;
                           }
                        }
                     }

                     // remaining sockets are shown empty
                     for(i = filled; i < socketCount; ++i) {
                        buffer = (new StringBuffer()).append(socketLine).append("<\u589e\u65480>");
                        socketLine = buffer.toString();
                     }

                     if(socketLine != "") {
                        ChatController.chatPanel.appendLine(socketLine);
                     }
                  }
               }

               for(int i = 0; i < 11; ++i) {
                  if(payload[i + 11] != 0) {
                     // The gem group also picks the colorNames prefix, so the socket tag and the
                     // gem row use the same grouping.
                     ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u827240f651>").append(colorNames[getGemGroup(i)]).append("\u5b9d\u77f3 ").append(gemLabels[i]).append(" +").append(65535 & payload[i + 11]).toString());
                  }
               }

               int length = payload.length;
               // The line is skipped when the whole packed char is zero. A nonzero char with high
               // byte 0 still prints the rank name but not the level.
               if(payload[length - 3] != 0) {
                  int enhanceLevel = payload[length - 3] >> 8;
                  int bindState = payload[length - 3] & 255;
                  if(enhanceLevel > 0) {
                     ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>\u5f3a\u5316\u7b49\u7ea7  ").append(enhanceLevel).toString());
                  }

                  // bindState is 0..255 after the mask, so this line is printed whenever the
                  // packed char is nonzero.
                  if(bindState >= 0) {
                     ChatController.chatPanel.appendLine((new StringBuffer()).append("<\u989c\u8272ffffff>").append(rankNames[bindState]).toString());
                  }
               }

               // A first value of 11 or more uses the ffffff tag. A value of 10 or less uses the
               // ff0000 tag.
               if((65535 & payload[length - 2]) > 10) {
                  panel = ChatController.chatPanel;
                  buffer = (new StringBuffer()).append("<\u989c\u8272ffffff>\u8010\u4e45  ");
                  panel.appendLine(buffer.append(65535 & payload[length - 2]).append("/").append(65535 & payload[length - 1]).toString());
               } else {
                  panel = ChatController.chatPanel;
                  buffer = (new StringBuffer()).append("<\u989c\u8272ff0000>\u8010\u4e45  ");
                  panel.appendLine(buffer.append(65535 & payload[length - 2]).append("/").append(65535 & payload[length - 1]).toString());
               }
            }
         } else {
            // Categories 2 and 3 show only slot 1 as a plus value.
            panel = ChatController.chatPanel;
            buffer = (new StringBuffer()).append("c\u1ed9ng th\u00eam  +");
            panel.appendLine(buffer.append(65535 & payload[1]).toString());
         }

      }
   }

   /**
    * Returns false after showing a message when a check fails. For categories 2..4 and 41..92, the
    * item's payload must be non-null and non-empty, because slot 0 is read without a check.
    */
   public static boolean canUseItem(Item item) {
      byte type = item.category;
      if(type >= 2 && type <= 4 || type >= 41 && type <= 92) {
         if((65535 & item.payload[0]) > MainCanvas.playerData.level) {
            MainCanvas.infoPanel.showMessage("Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p\uff01", 16711680);
            return false;
         }

         byte requiredRank;
         // Worked example for rank checks: category 77 gives (77 - 61) / 8 = 2, so the rank must
         // be 4. Categories 51..54 need rank category - 49 and 43..46 need category -41, so 43, 51
         // and 61..68 all require rank 2. Categories 41, 42, 47..50 and 55..60 skip the rank
         // check.
         if(type >= 61) {
            if(MainCanvas.playerData.getRank().rank - 2 != (type - 61) / 8) {
               MainCanvas.infoPanel.showMessage("\u0110\u00f4\u0300 kh\u00f4ng phu\u0300 h\u01a1\u0323p\uff01", 16711680);
               return false;
            }
         } else if(type >= 51 && type <= 54) {
            requiredRank = (byte)(type - 49);
            if(MainCanvas.playerData.getRank().rank != requiredRank) {
               MainCanvas.infoPanel.showMessage("\u0110\u00f4\u0300 kh\u00f4ng phu\u0300 h\u01a1\u0323p\uff01", 16711680);
               return false;
            }
         } else if(type >= 43 && type <= 46) {
            requiredRank = (byte)(type - 41);
            if(MainCanvas.playerData.getRank().rank != requiredRank) {
               MainCanvas.infoPanel.showMessage("\u0110\u00f4\u0300 kh\u00f4ng phu\u0300 h\u01a1\u0323p\uff01", 16711680);
               return false;
            }
         }
      }

      // Cases fall through on purpose. The category test inside each case keeps a category-2 item
      // from also running the category-3 check. Categories 2, 3, 4, 15, 16 and 17 all end by
      // sending message 78.
      switch(item.category) {
      case 2:
         if(item.category == 2) {
            // A potion is allowed only while both counters are equal. Decrementing the first one
            // makes them differ, so the next use is refused until they match again.
            if(MainCanvas.pendingUses[0] == MainCanvas.pendingUses[1]) {
               MainCanvas.pendingUses[0] -= 1;
            } else {
               MainCanvas.infoPanel.showMessage("Thu\u00f4\u0301c \uff01", 16711680);
               return false;
            }
         }
      case 3:
         if(item.category == 3) {
            if(MainCanvas.pendingBuys[0] == MainCanvas.pendingBuys[1]) {
               MainCanvas.pendingBuys[0] -= 1;
            } else {
               MainCanvas.infoPanel.showMessage("Thu\u00f4\u0301c \uff01", 16711680);
               return false;
            }
         }
      case 4:
      case 15:
      case 16:
      case 17:
         MainCanvas.network.send(item, 78);
         return true;
      // Category 21 sends a two-int message holding 1 and the item id, instead of the item itself.
      case 21:
         MainCanvas.sendMessage(new int[]{1, item.id}, 117);
         return true;
      // All other categories, including equipment that passed the level and rank checks, return
      // true without sending anything here.
      default:
         return true;
      }
   }

   /**
    * The two queues are checked independently, so both messages can go out in one call. Neither
    * carries a payload.
    */
   public static void flushPendingEvents() {
      if(BaseMenu.pendingActions.size() > 0) {
         MainCanvas.sendMessage(null, 47);
      }

      if(BaseMenu.pendingItems.size() > 0) {
         MainCanvas.queueMessage(null, 94);
      }

   }

   /**
    * Maps gem slots 0..10 to groups: 6..10 give 0, 4 and 5 give 1, 1 and 3 give 2, 0 and 2 give 3,
    * and any other index gives 4.
    */
   private static byte getGemGroup(int index) {
      byte group;
      if(index >= 6 && index <= 10) {
         group = 0;
      } else if(index != 4 && index != 5) {
         if(index != 1 && index != 3) {
            if(index != 2 && index != 0) {
               group = 4;
            } else {
               group = 3;
            }
         } else {
            group = 2;
         }
      } else {
         group = 1;
      }

      return group;
   }
}
