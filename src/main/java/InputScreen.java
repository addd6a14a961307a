/*
 * Shows a one-field MIDP form for editing a value picked from the current game menu, then writes
 * the entered text back into shared game state when a command is chosen. setupScreen must run
 * first: it snapshots the menu entries into static arrays, picks title, field type, length limit
 * and starting text by menu id, rebuilds the commands and puts the form on screen. commandAction
 * later reads the same menu id and stored item code to decide where the text goes, usually
 * rebuilding the menu before returning to the game canvas. Chat screens instead pass the text
 * through formatEmotes and sendInput, which rewrite bracket markup into tags and send it with a
 * channel id.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own command listener, so every command added in setupScreen arrives in
 * commandAction on the same instance.
 */
public final class InputScreen extends Form implements CommandListener {

	/**
	 * Holds the item code passed to setupScreen, not a position; commandAction compares it against
	 * itemCodes to tell which menu row is being edited.
	 */
	public static int selectedIndex = 0;
	/**
	 * Refilled from the first element of each menu entry on every setupScreen call, so it mirrors
	 * menuEntries as they were when the screen opened; indexes 0 to 3 are read without a length
	 * check.
	 */
	public static int[] itemCodes = null;
	/**
	 * Second element of each menu entry; for menus 131 and 132 these values are used as line
	 * positions in the item dialog that receives the entered number.
	 */
	public static int[] itemValues = null;

	/**
	 * The command fields are static and replaced with fresh objects on each setup, so the previous
	 * objects must be removed from the form before the fields are reassigned; fields never created
	 * stay null.
	 */
	public static Command okCommand = null;
	public static Command backCommand = null;
	public static Command emojiCommand = null;
	public static Command postCommand = null;

	public static Command worldChatCommand = null;
	public static Command customChatCommand = null;
    public static Command areaChatCommand = null;

    public static Command guildChatCommand = null;

    public static Command groupChatCommand = null;
    public static Command campChatCommand = null;

	/**
	 * Two shared fields, one free text and one numeric; setupScreen appends whichever matches the
	 * chosen type. A MIDP item can belong to only one form at a time, so the field must not still
	 * be appended to another InputScreen.
	 */
	public static TextField textInput = new TextField("", "", 50, TextField.ANY);
	public static TextField numericInput = new TextField("", "", 50, TextField.NUMERIC);
	/**
	 * Points at whichever shared field setupScreen appended; commandAction reads the entered text
	 * from it.
	 */
	public TextField inputField;

	/**
	 * Configures and shows the screen for one menu row. Defaults are a 50-character free-text
	 * field with empty starting text, and the menu switch narrows these. An itemCode that matches
	 * none of the checked codes keeps whatever that menu case set before its row checks.
	 */
	public static void setupScreen(int itemCode, InputScreen screen) {
		String title = "Sửa thông tin";
		String initialText = "";
		String okLabel = "OK";
		int maxSize = 50;
		int inputType = TextField.ANY;
		// Both arrays are sized from the live entry list; each entry must be an Object[] with
		// Integer values at 0 and 1, otherwise the casts below throw ClassCastException.
		itemCodes = new int[GameData.menuEntries.size()];
		itemValues = new int[GameData.menuEntries.size()];
		for (int i = 0; i < itemCodes.length; i++) {
			Object[] entry = (Object[]) GameData.menuEntries.elementAt(i);
			itemCodes[i] = (Integer) entry[0];
			itemValues[i] = (Integer) entry[1];
		}
		// Script prompts override every menu rule: an 8-character free-text field with the
		// code-entry title, whatever menu is open.
		if (Game.scriptInput && (Game.askText || Game.askImage)) {
			title = "Nhập mã";
			maxSize = 8;
		}else{
			// Each case picks title, field type, size limit and starting text. Menu ids without a
			// case keep the defaults, and the OK handler has matching cases that write the text
			// back.
			switch(GameData.currentMenu.id) {
			case 18:
				if (itemCode == itemCodes[0]) {
					title = "Nhập level";
					inputType = TextField.NUMERIC;
					maxSize = 2;
				} else if (itemCode == itemCodes[1]) {
					title = "Nhập tên hàng";
				}
				break;
			case 35:
				if (itemCode == itemCodes[0]) {
					title = "Nhận thanh toán";
					inputType = TextField.NUMERIC;
					maxSize = 8;
	                if (GameData.amountText != ""){
	                    initialText = GameData.amountText;
	                }
				}
				break;
			case 41:
			case 43:
			case 93:
			case 96:
			case 97:
				title = "Nhập số";
				inputType = TextField.NUMERIC;
				maxSize = 2;
				break;
			case 48:
				title = "Thông tin bang";
				break;
			case 70:
			case 163:
                maxSize = 40;
                break;
			case 98:
				title = "Gia\u0301 \u0111\u00e2\u0300u va\u0300o..";
				inputType = TextField.NUMERIC;
				maxSize = 8;
				break;
    		case 103:
	       		inputType = TextField.NUMERIC;
	       		maxSize = 8;
	       		if (itemCode == itemCodes[0]) {
                    title = "M\u01b0\u0301c gia\u0301 m\u01a1\u0301i";
	       		} else if (itemCode == itemCodes[1]) {
	       			title = "Nh\u00e2\u0323p gia\u0301";
	       		}
	       		break;
			case 131:
			case 132:
				if (itemCode == itemCodes[0]) {
					title = "Nhập số";
					inputType = TextField.NUMERIC;
					maxSize = 6;
				} else if (itemCode == itemCodes[1]) {
					title = "Nhập số";
					inputType = TextField.NUMERIC;
					maxSize = 2;
				}
				break;
			case 139:
				// The menu's data is an Object[] whose second element becomes the field title.
				Object[] entry = (Object[]) GameData.currentMenu.data;
				title = (String) entry[1];
				initialText = GameData.inputText;
				// Under parent menu 134 the value is a single digit. The OK handler appends a
				// suffix character to it, so only the first character is reloaded here to stay
				// within the 1-character limit.
				if (GameData.currentMenu.parent.id == 134) {
					if (initialText.length() > 0) {
							initialText = initialText.substring(0, 1);
					}
					inputType = TextField.NUMERIC;
					maxSize = 1;
				} else if (title.equals("Tên bang：")){
					maxSize = 5;
				}
				break;
			case 152:
				if (itemCode == itemCodes[0]) {
					title = "Tiêu đề";
					initialText = GameData.noticeTitle;
					maxSize = 16;
				} else if (itemCode == itemCodes[1]) {
					title = "Công bố thông tin";
					initialText = GameData.noticeContent;
				}
				break;
			case 191:
			case 192:
				if (itemCode == itemCodes[0]) {
					title = "Tài khoản";
					maxSize = 16;
					initialText = GameData.account;
				} else if (itemCode == itemCodes[1]) {
					title = "Mật khẩu";
					maxSize = 16;
					initialText = GameData.password;
				}
				// Menu 191 reuses rows 0 and 1 from the shared case. With 3 entries, row 2 is a
				// phone number; with 4 entries, row 2 is a nickname and row 3 the phone number,
				// numeric and capped at 11 digits.
				if (GameData.currentMenu.id == 191) {
					if (GameData.menuEntries.size() == 3) {
						if (itemCode == itemCodes[2]) {
							title = "Số điện thoại";
							inputType = TextField.NUMERIC;
							maxSize = 11;
							initialText = GameData.phoneNumber;
						}
					} else if (GameData.menuEntries.size() == 4) {
						if (itemCode == itemCodes[2]) {
							title = "Biệt danh";
							maxSize = 5;
							initialText = GameData.nickname;
						} else if (itemCode == itemCodes[3]) {
							title = "Số điện thoại";
							inputType = TextField.NUMERIC;
							maxSize = 11;
							initialText = GameData.phoneNumber;
						}
					}
				}
				break;
			case 194:
				title = "Biệt danh";
				maxSize = 5;
				initialText = GameData.nickname;
				break;
			case 196:
				title = "Ma\u0303 s\u00f4\u0301..";
				initialText = GameData.codeText;
				break;
			case 197:
				if (itemCode == itemCodes[0]) {
					title = "Số seri/số thẻ";
					initialText = GameData.serialText;
				} else if (itemCode == itemCodes[1]) {
					title = "M\u00e2\u0323t kh\u00e2\u0309u th\u1ebb";
					initialText = GameData.cardPassword;
				}
				break;
			case 205:
				title = "设置连续技名称";
				maxSize = 6;
				// GameData.context must hold an Integer that is a valid index into
				// BaseMenu.comboNames while this menu is open.
				int comboIndex = (Integer) GameData.context;
				initialText = BaseMenu.comboNames[comboIndex];
				break;
			case 208:
				maxSize = 16;
				if (itemCode == itemCodes[0]) {
					title = "Mật khẩu cũ";
					initialText = GameData.oldPassword;
				} else if (itemCode == itemCodes[1]) {
					title = "Mật khẩu mới";
					initialText = GameData.newPassword;
				} else if (itemCode == itemCodes[2]) {
					title = "Mật khẩu mới";
					initialText = GameData.confirmPassword;
				}
				break;
			case 233:
				title = "Nh\u00e2\u0323p gia\u0301 \u0111\u00e2\u0301u th\u00e2\u0300u";
				inputType = TextField.NUMERIC;
				maxSize = 8;
				break;
			case 236:
				if (itemCode == itemCodes[0]) {
					title = "Quà tặng tiền";
					inputType = TextField.NUMERIC;
					maxSize = 8;
	                if (GameData.priceText != "") {
	                    initialText = GameData.priceText;
	                }
				}
				break;
			case 237:
				if (itemCode == itemCodes[0]) {
					title = "Nội dung tin nhắn";
					if (GameData.messageText != "") {
				        initialText = GameData.messageText;
				    }
				}
				break;
			case 243:
				title = "Trả tiền";
				inputType = TextField.NUMERIC;
				maxSize = 8;
	            if (!GameData.paymentTexts[0].equals("")) {
	               	initialText = GameData.paymentTexts[0];
	            }
				break;
			case 245:
				maxSize = 16;
				if (itemCode == itemCodes[0]) {
					title = "Mật khẩu mới";
					initialText = GameData.newPassword;
				} else if (itemCode == itemCodes[1]) {
					title = "Mật khẩu mới";
					initialText = GameData.confirmPassword;
				}
				break;
			case 246:
				maxSize = 16;
				if (itemCode == itemCodes[0]) {
					title = "Mật khẩu cũ";
					initialText = GameData.oldPassword;
				}
				break;
			}
		}
		screen.setTitle(title);
		// Removal goes through the overridden removeCommand, which skips commands that are still
		// null.
		screen.removeCommand(okCommand);
		screen.removeCommand(backCommand);
        screen.removeCommand(emojiCommand);
        screen.removeCommand(postCommand);
        screen.removeCommand(customChatCommand);
        screen.removeCommand(areaChatCommand);
        screen.removeCommand(worldChatCommand);
        screen.removeCommand(guildChatCommand);
        screen.removeCommand(groupChatCommand);
        screen.removeCommand(campChatCommand);
		// Clears the previous field and any prompt item, so only the newly chosen field is shown.
		screen.deleteAll();
        screen.inputField = inputType == TextField.NUMERIC ? numericInput : textInput;
		screen.append(screen.inputField);
		// The limit is set before the text. In MIDP, setMaxSize truncates leftover contents of the
		// shared field, and setString throws IllegalArgumentException for text longer than the
		// limit, so the starting text must fit maxSize.
		screen.inputField.setMaxSize(maxSize);
		screen.inputField.setString(initialText);
		// Stored so that commandAction knows which row the text belongs to.
		selectedIndex = itemCode;
		// Script prompts get only OK and back; an image prompt also shows its item under the field
		// when one is present.
		if (Game.scriptInput) {
			okCommand = new Command(okLabel, Command.OK, 1);
			screen.addCommand(okCommand);
			if (Game.askImage && GameData.promptItem != null) {
				screen.append(GameData.promptItem);
			}
		} else {
			// Menu 163 is a chat input with no OK command. It gets emoticon and post commands plus
			// one command per enabled channel, so text leaves only through a channel command.
			if (GameData.currentMenu.id == 163) {
				emojiCommand = new Command("表情", Command.SCREEN, 1);
				postCommand = new Command("Post đồ", Command.SCREEN, 1);
				screen.addCommand(emojiCommand);
				screen.addCommand(postCommand);
				if (GameData.customChannel != null) {
					customChatCommand = new Command(GameData.customChannel.name, Command.SCREEN, 1);
					screen.addCommand(customChatCommand);
				}
				// channelEnabled slots 6, 7, 8 and 9 gate area, world, guild and camp chat. Guild
				// chat also needs a nonzero guildId, and group chat depends on the current
				// player's visible flag.
				if (Game.channelEnabled[6]) {
					areaChatCommand = new Command("Chat khu vực", Command.SCREEN, 1);
					screen.addCommand(areaChatCommand);
				}
				if (Game.channelEnabled[7]) {
					worldChatCommand = new Command("Chat thế giới", Command.SCREEN, 1);
					screen.addCommand(worldChatCommand);
				}
				if (Game.guildId != 0 && Game.channelEnabled[8]) {
					guildChatCommand = new Command("Chat trong bang", Command.SCREEN, 1);
					screen.addCommand(guildChatCommand);
				}
				if (PlayerData.current.visible) {
					groupChatCommand = new Command("Chat trong nho\u0301m", Command.SCREEN, 1);
					screen.addCommand(groupChatCommand);
				}
				if (Game.channelEnabled[9]) {
					campChatCommand = new Command("Chat kênh trại", Command.SCREEN, 1);
					screen.addCommand(campChatCommand);
				}
			} else if (GameData.currentMenu.id == 70) {
                emojiCommand = new Command("表情", Command.SCREEN, 1);
                postCommand = new Command("Post đồ", Command.SCREEN, 1);
                screen.addCommand(emojiCommand);
                screen.addCommand(postCommand);
			} else if (GameData.currentMenu.id == 152 && itemCode == itemCodes[1]) {
				emojiCommand = new Command("表情", Command.SCREEN, 1);
				screen.addCommand(emojiCommand);
			}
			// Every non-chat screen, menu 70 included, gets an OK command.
			if (GameData.currentMenu.id != 163){
				okCommand = new Command(okLabel, Command.OK, 1);
				screen.addCommand(okCommand);
			}
		}
		// Back is added in every configuration, so each screen has a way out.
		backCommand = new Command("Quay lai", Command.CANCEL, 1);
		screen.addCommand(backCommand);
		// The listener is set only after all commands exist, then the form replaces the current
		// display.
		screen.setCommandListener(screen);
		MainCanvas.screenDisplay.setCurrent(screen);
	}

	/**
	 * Starts with an empty title; setupScreen sets the real title and contents each time the
	 * screen is reused.
	 */
	public InputScreen() {
		super("");
	}

	/**
	 * setupScreen removes every command, including ones never made yet: MIDP ignores a null
	 * command there, MicroEmulator would throw.
	 */
	public void removeCommand(Command c) {
		if (c != null) {
			super.removeCommand(c);
		}
	}

	/**
	 * Dispatches on command type. OK stores or sends the text, CANCEL returns to the game canvas,
	 * and SCREEN commands are told apart by their label.
	 */
	public final void commandAction(Command c, Displayable d) {
		int commandType = c.getCommandType();
		if (commandType == Command.OK) {
			// In script mode the text goes to MainCanvas.inputText and replaces the second-last
			// chat panel line with a tagged echo. This skips every menu case and the display
			// switch at the end.
			if (Game.scriptInput && (Game.askText || Game.askImage)) {
				MainCanvas.inputText = inputField.getString();
				MainCanvas.chatPanel.lines.setElementAt(new StringBuffer().append("<输入文字").append(MainCanvas.inputText).append(">").toString(), MainCanvas.chatPanel.lines.size() - 2);
				MainCanvas.screenDisplay.setCurrent(Tribe.gameCanvas);
				return;
			}
			// Most cases store the text in a GameData field and call buildMenu so the menu shows
			// the new value; cases that return early leave the form on screen.
			switch(GameData.currentMenu.id) {
			case 18:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.serialText = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.codeText = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 35:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.amountText = inputField.getString();
				}
				GameData.currentMenu.cursor = 0;
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 41:
			case 43:
			case 93:
			case 96:
			case 97:
				// Empty input leaves the form open instead of parsing an empty string.
				String inputStr = inputField.getString();
				if (inputStr.length() == 0) {
					return;
				}
				Object[] entry = (Object[]) GameData.currentMenu.data;
				Item entryItem = (Item) entry[1];
				// The field was limited to two characters for these menus, so the parsed value
				// fits a byte. It is then capped at the count of the item held in the menu data.
				GameUi.selectedItem.count = (byte) Integer.parseInt(inputField.getString());
				if (GameUi.selectedItem.count >entryItem.count) {
					GameUi.selectedItem.count = entryItem.count;
				}
				// The last line of the item dialog is overwritten with the tagged number.
				int indexTotal = GameUi.itemDialog.lines.size() - 1;
				String prefix = new StringBuffer().append("<输入数字").append(String.valueOf(GameUi.selectedItem.count)).append(">").toString();
				GameUi.itemDialog.lines.setElementAt(prefix, indexTotal);
				break;
			case 48:
				// Sends the text prefixed with "gmm" under id -4 and message code 138.
				MainCanvas.sendMessage(new Object[] {new Integer(-4), new StringBuffer().append("gmm").append(inputField.getString()).toString()}, 138);
				break;
			// Chat from menu 70 is sent only when a custom channel exists, after leaveScreen runs
			// twice. Without one, OK just returns to the canvas.
			case 70:
		    	if (GameData.customChannel != null) {
		    		GameEventHandler.leaveScreen();
			    	GameEventHandler.leaveScreen();
			    	sendInput(GameData.customChannelIndex, GameData.customChannel.id, inputField.getString());
		    	}
				break;
			case 233:
				GameData.inputText = inputField.getString();
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 98:
				String inputStr2 = inputField.getString();
				if (inputStr2.length() == 0) {
					return;
				}
				GameUi.selectedItem.price = Integer.parseInt(inputField.getString());
				int indexTotal2 = GameUi.itemDialog.lines.size() - 1;
				String prefix2 = new StringBuffer().append("<输入数字").append(String.valueOf(GameUi.selectedItem.price)).append(">").toString();
				GameUi.itemDialog.lines.setElementAt(prefix2, indexTotal2);
				break;
			case 103:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.amountText = inputField.getString();
		       	}
	            else if(InputScreen.selectedIndex == itemCodes[1]) {
	            	GameData.priceText = inputField.getString();
	            }
				GameEventHandler.buildMenu(GameData.currentMenu.id);
	            break;
			case 131:
			case 132:
				String inputStr3 = inputField.getString();
				if (inputStr3.length() == 0) {
					return;
				}
				if (InputScreen.selectedIndex == itemCodes[0]) {
					// The entered price is stored in thousands and clamped to 1..150. For example,
					// 25500 gives level 25 and the dialog shows 25000, while 999999 gives 999,
					// clamped to 150 and shown as 150000.
					GameUi.selectedItem.priceLevel = Integer.parseInt(inputField.getString()) / 1000;
					if (GameUi.selectedItem.priceLevel < 1) {
						GameUi.selectedItem.priceLevel = 1;
					} else if (GameUi.selectedItem.priceLevel > 150) {
						GameUi.selectedItem.priceLevel = 150;
					}
					String price = new StringBuffer().append("<输入数字").append(GameUi.selectedItem.priceLevel * 1000).append(">").toString();
					GameUi.itemDialog.lines.setElementAt(price, itemValues[0]);
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameUi.selectedItem.amount = Integer.parseInt(inputField.getString());
					// The amount is clamped to 1..99 before being shown at the dialog line given
					// by itemValues[1].
					if (GameUi.selectedItem.amount < 1) {
						GameUi.selectedItem.amount = 1;
					} else if (GameUi.selectedItem.amount > 99) {
						GameUi.selectedItem.amount = 99;
					}
					String amount = new StringBuffer().append("<输入数字").append(String.valueOf(GameUi.selectedItem.amount)).append(">").toString();
					GameUi.itemDialog.lines.setElementAt(amount, itemValues[1]);
				}
				break;
			case 139:
				String inputStr4 = null;
				// Under parent 134 a nonempty digit gets the suffix appended before storing, and
				// empty input leaves inputText unchanged. Other parents store the text as typed,
				// empty included.
				if (GameData.currentMenu.parent.id == 134) {
					inputStr4 = inputField.getString();
					if (inputStr4.length() > 0) {
						inputStr4 = new StringBuffer().append(inputStr4).append("键").toString();
						GameData.inputText = inputStr4;
					}
				} else {
					inputStr4 = inputField.getString();
					GameData.inputText = inputStr4;
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 152:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.noticeTitle = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.noticeContent = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 191:
			case 192:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.account = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.password = inputField.getString();
				}
				if (GameData.currentMenu.id == 191) {
					if (GameData.menuEntries.size() == 3) {
						if (InputScreen.selectedIndex == itemCodes[2]) {
							GameData.phoneNumber = inputField.getString();
						}
					} else if (GameData.menuEntries.size() == 4) {
						if (InputScreen.selectedIndex == itemCodes[2]) {
							GameData.nickname = inputField.getString();
						} else if (InputScreen.selectedIndex == itemCodes[3]) {
							GameData.phoneNumber = inputField.getString();
						}
					}
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 194:
				GameData.nickname = inputField.getString();
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 196:
				GameData.codeText = inputField.getString();
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 197:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.serialText = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.cardPassword = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 205:
				int comboIndex = (Integer) GameData.context;
				BaseMenu.comboNames[comboIndex] = inputField.getString();
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 208:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.oldPassword = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.newPassword = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[2]) {
					GameData.confirmPassword = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 236:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.priceText = inputField.getString();
				}
				GameData.currentMenu.cursor = 0;
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 237:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.messageText = inputField.getString();
				}
				GameData.currentMenu.cursor = 0;
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 243:
				GameData.paymentTexts[0] = inputField.getString();
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 245:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.newPassword = inputField.getString();
				} else if (InputScreen.selectedIndex == itemCodes[1]) {
					GameData.confirmPassword = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			case 246:
				if (InputScreen.selectedIndex == itemCodes[0]) {
					GameData.oldPassword = inputField.getString();
				}
				GameEventHandler.buildMenu(GameData.currentMenu.id);
				break;
			}
			// Every menu case that does not return early ends on the game canvas.
			MainCanvas.screenDisplay.setCurrent(Tribe.gameCanvas);
		} else if (commandType == Command.CANCEL) {
			// Cancelling menu 70 calls leaveScreen once, whereas OK on that menu calls it twice
			// before sending.
			if (GameData.currentMenu.id == 70) {
				GameEventHandler.leaveScreen();
			}
			MainCanvas.screenDisplay.setCurrent(Tribe.gameCanvas);
		} else if (commandType == Command.SCREEN) {
			// Labels are compared with the same literal strings setupScreen used to create the
			// commands, so a label changed on only one side no longer matches.
			String title = c.getLabel();
			if (title.equals("表情")) {
				MainCanvas.screenDisplay.setCurrent(MainCanvas.emoticonPicker);
            } else if (title.equals("Post đồ"))  {
            	GameEventHandler.handleCommand(198, null);
            	// Stores this form in GameData.context after handleCommand(198, null) has run,
            	// then shows the game canvas.
            	GameData.context = this;
            	MainCanvas.screenDisplay.setCurrent(Tribe.gameCanvas);
            } else if (GameData.customChannel != null && title.equals(GameData.customChannel.name)) {
            	GameData.currentMenu.channel = GameData.customChannelIndex;
            	sendInput(GameData.customChannelIndex, GameData.customChannel.id, inputField.getString());
            } else if (title.equals("Chat khu vực")) {
                // Area, world and camp chat share publicChannelIndex and differ only in the id
                // sent: -3, -4 and -7. Guild uses -5 and group uses -1.
                GameData.currentMenu.channel = GameData.publicChannelIndex;
                sendInput(GameData.publicChannelIndex, -3, inputField.getString());
            } else if (title.equals("Chat thế giới")) {
                GameData.currentMenu.channel = GameData.publicChannelIndex;
                sendInput(GameData.publicChannelIndex, -4, inputField.getString());
            } else if (title.equals("Chat trong bang")) {
                GameData.currentMenu.channel = GameData.guildChannelIndex;
                sendInput(GameData.guildChannelIndex, -5, inputField.getString());
            } else if (title.equals("Chat trong nho\u0301m")) {
	    		GameData.currentMenu.channel = GameData.groupChannelIndex;
			    sendInput(GameData.groupChannelIndex, -1, inputField.getString());
            } else if (title.equals("Chat kênh trại")) {
	    		GameData.currentMenu.channel = GameData.publicChannelIndex;
			    sendInput(GameData.publicChannelIndex, -7, inputField.getString());
	    	}
		}
	}

	/**
	 * Turns angle brackets into square brackets, then converts "[number]" item links
	 * and "[表情number]" emotes back into their tagged form while the result fits maxLength.
	 */
	public static String formatEmotes(String message, int maxLength) {
		// The first pass replaces each '<' with '[', and the second replaces each '>' with ']'.
		// Both keep the string length, so closePos found in the original message is still valid in
		// result1.
		int openPos = message.indexOf("<");
		int closePos = message.indexOf(">");
		int count = 0;
		String result1 = message;
		while (openPos != -1) {
			count++;
			// Each pass stops after 100 replacements and shows an error message, leaving any
			// further angle brackets untouched.
			if (count > 100) {
				MainCanvas.showMessage(-1, 1, "chatshow0 error while break;", -1);
				break;
			}
			result1 = new StringBuffer().append(result1.substring(0, openPos)).append("[").append(result1.substring(openPos + 1, result1.length())).toString();
			openPos = result1.indexOf("<");
		}
		count = 0;
		String result2 = result1;
		while (closePos != -1) {
			count++;
			if (count > 100) {
				MainCanvas.showMessage(-1, 1, "chatshow1 error while break;", -1);
				break;
			}
			result2 = new StringBuffer().append(result2.substring(0, closePos)).append("]").append(result2.substring(closePos + 1, result2.length())).toString();
			closePos = result2.indexOf(">");
		}
		// Bracket pairs are then scanned left to right. A pair whose content is not a usable item
		// or emote index stops the scan, leaving it and the rest of the text as square brackets.
		int index1 = result2.indexOf("[");
		int index2 = result2.indexOf("]", index1 + 1);
		count = 0;
		while (index1 != -1 && index2 != -1) {
			count++;
			if (count > 100) {
				MainCanvas.showMessage(-1, 1, "chatshow2 error while break;", -1);
				break;
			}
			String content = result2.substring(index1 + 1, index2);
			int imageIndex;
			String result3;
			// Numeric content indexes Item.loaded, and the pair becomes "<图片" plus the item's
			// refId plus ">". The 4 counts those tag characters: a prefix "hi " (3) and refId "12"
			// give 3+4+2=9, which fits a limit of 40.
			if (ChatController.isNumeric(content)) {
				imageIndex = Integer.parseInt(content);
				if (imageIndex >= Item.loaded.size()) {
					break;
				}
				Item item = (Item) Item.loaded.elementAt(imageIndex);
				String before = result2.substring(0, index1);
				String refId = String.valueOf(item.refId);
				
				// When the tag would not fit, the text is cut at the opening bracket, dropping the
				// pair and everything after it.
				if (before.length() + 4 + refId.length() <= maxLength) {
					result3 = new StringBuffer().append(before).append("<图片").append(refId).append(">").append(result2.substring(index2 + 1, result2.length())).toString();
				}else{
					result3 = before;
				}
			} else { 
				// Other content must be the two characters 表情 followed by a number below 30. For
				// example, "[表情5]" becomes "<表情5>".
				if (content.length() <= 2 || !content.substring(0, 2).equals("表情")) {
					break;
				}
				content = content.substring(2, content.length());

				if (!ChatController.isNumeric(content)) {
					break;
				}

				imageIndex = Integer.parseInt(content);
				String before = result2.substring(0, index1);
				
			    if(imageIndex >= 30){
					break;
				}
				if (before.length() + 4 + content.length() <= maxLength) {
					result3 = new StringBuffer().append(before).append("<表情").append(imageIndex).append(">").append(result2.substring(index2 + 1, result2.length())).toString();
				}else{
					result3 = before;
				}
			}
			result2 = result3;
			index1 = result2.indexOf("[", index2 + 1);
			index2 = result2.indexOf("]", index1 + 1);
		}
		return result2;
	}

	/**
	 * Replaces the full-width brackets 【 and 】 with spaces; replacing single characters leaves the
	 * length unchanged.
	 */
	private static String replaceBrackets(String message) {
		String result1 = message.replace('【', ' ');
		return result1.replace('】', ' ');
	}

	/**
	 * Sends chat text on a channel. It first records the active channel, disables that slot in
	 * ChatController and resets the menu scroll, then formats the text and sends it.
	 */
	private static void sendInput(int channel, int channelId, String message) {
	    GameData.activeChannel = channel;
	    ChatController.slotEnabled[channel] = false;
	    GameData.currentMenu.scrollPos = 0;
	    String formatted = formatEmotes(message, 40);
	    String sanitized = replaceBrackets(formatted);
	    // Text still longer than 40 characters after formatting is dropped without sending and the
	    // form stays on screen, while the state changes above have already been made.
	    if (sanitized.length() > 40) {
	    	return;
	    }
	    // The payload is the channel id and the formatted text under message code 138, after which
	    // the game canvas is shown.
	    MainCanvas.sendMessage(new Object[] {new Integer(channelId), sanitized}, 138);
	    MainCanvas.screenDisplay.setCurrent(Tribe.gameCanvas);
	}
}
