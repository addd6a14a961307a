/*
 * Shows a full-screen grid of emoticons from one sheet image and lets the user move a 15-pixel
 * green selection frame with keys or touches; on confirm it appends a "[表情N]" token to the input
 * screen's text field and switches back to that screen. Key and pointer callbacks only store state
 * (pendingAction, or touch coordinates and event in the shared static panel) and request a
 * repaint. paint then hit-tests that state, applies the pending action and redraws. Two static
 * helpers serve other screens: drawIcon cuts a 15x15 icon from a sheet chosen by tag number, and
 * drawRichText draws a line in which <...> tags become icons, items, numbers, frames and other
 * widgets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmoticonPicker extends Canvas {

	public int screenWidth = ChatController.screenWidth; // 屏幕宽
	public int screenHeight = ChatController.screenHeight; // 屏幕高

	/**
	 * The grid is centred as six 15-pixel columns (90 wide) by five rows (75 high); on a 240x320
	 * screen this gives originX 75 and originY 122.
	 */
	public int originX = (screenWidth - 90) / 2; // 绘制表情的起始X坐标
	public int originY = (screenHeight - 75) / 2; // 绘制表情的起始Y坐标

	public byte rowCount; // 行数
	public byte columnCount; // 列数

	/**
	 * Derives the grid shape from emoticonCount: with 30 names, 30 % 6 is 0, so columnCount is 6
	 * and rowCount is 30 / 6 = 5; with 14 names it would be 6 columns and 14 / 6 + 1 = 3 rows.
	 */
	public EmoticonPicker() {
		rowCount = 0;
		columnCount = 0;
		// 以整屏方式显示
		this.setFullScreenMode(true);
		if (emoticonCount <= 6) {
			// 表情数量小于等于6，只占一行
			rowCount = 1;
			columnCount = emoticonCount;
		} else {
			// 表情数量大于6，每行6列
			columnCount = 6;

			if (emoticonCount % 6 > 0) {
				// 最后一行不满列数
				rowCount = (byte) (emoticonNames.length / 6 + 1);
			} else {
				// 行数为满列数的行数
				rowCount = (byte) (emoticonNames.length / 6);
			}

		}
	}

	/**
	 * Nothing in this class assigns it. paint draws it whole at the grid origin, and drawRichText
	 * cuts 15x15 cells from it, assuming six cells per row.
	 */
	public static Image emoticonSheet; // 表情图片

	/**
	 * Only the array's length is read in this class; it fixes emoticonCount and therefore the grid
	 * size and the limits on navigation.
	 */
	public static final String[] emoticonNames = {"害羞", "坏笑", "色色", "呲牙", "睡觉",
		"大哭", "生气", "呕吐", "难过", "可爱", "发困", "流汗", "疑问", "丢脸", "囧",
		"吃惊", "再见", "眩晕", "得意", "鲜花", "亲吻", "爱心", "心碎", "佩服", "鄙视",
		"握手", "胜利", "弱", "礼物", "蛋糕"	
	};


	/**
	 * Stored as a byte, so the grid logic assumes no more than 127 names.
	 */
	public static final byte emoticonCount = (byte) emoticonNames.length; // 表情数量

	// 选择框的X坐标
	public int selectedX = originX;
	// 选择框的Y坐标
	public int selectedY = originY;
	
	/**
	 * Shared touch state: pointer callbacks write touchX/touchY and set touchEvent to 1 (press or
	 * drag) or 2 (release), and paint resets it to 0 once a touch has been acted on.
	 */
	public static final TouchPanel panel = new TouchPanel();

	// 按编号从对应的图标图片中截取15x15的图标绘制
	public static void drawIcon(Graphics g, int tag, int x, int y,ChatPanel objPanel) {
		Image sheet = null;
		int base = 0;
		if (tag >= 1 && tag <= 50) {
			sheet = Resources.icons1To50;
			base = 1;
		} else if (tag >= 51 && tag <= 80) {
			sheet = Resources.icons51To80;
			base = 51;
		} else if (tag >= 81 && tag <= 144) {
			sheet = Resources.icons81To144;
			base = 81;
		} else if (tag >= 145 && tag <= 208) {
			sheet = Resources.icons145To208;
			base = 145;
		} else if (tag >= 209 && tag <= 223) {
			sheet = Resources.icons209To223;
			base = 209;
		} else if (tag >= 301 && tag <= 371) {
			// Skill icons come twenty per sheet and are loaded on first use and cached: tag 345
			// gives index (345 - 301) / 20 = 2, base 341, and loads "/skillicon2.h".
			int index = (tag - 301) / 20;
			if (index < 0) return;
			base = 301 + index * 20;
			if (Resources.skillIconSheets[index] == null) {
				Resources.skillIconSheets[index] = ChatController.loadImage(
						"/skillicon" + index + ".h");
			}
			sheet = Resources.skillIconSheets[index];
		} else {
			return;
		}

		if (sheet == null) {
			return;
		}

		// Columns per row default to the sheet width divided by 15; the two branches below
		// override this for the skill and middle ranges.
		int width = sheet.getWidth() / 15;

		if (tag >= 301 && tag <= 371) {
			width = 20;
		} else if (tag >= 81 && tag <= 208) {
			width = 8;
			int p = (tag - 81) % width;
			int p2 = (p + 1) / 2;
			tag = tag - p + p2;
		}

		// With no panel the tile is drawn directly; with a panel the region call also receives the
		// panel.
		if (objPanel == null) {
			ChatController.drawTile(g, sheet, x, y,
					(tag - base) % width * 15, (tag - base) / width * 15, 15, 15);
		} else {
			ChatController.drawImageRegionInPanel(g, sheet, x, y,
				(tag - base) % width * 15, (tag - base) / width * 15, 15, 15, 0, objPanel);
		}
	}

	// 绘制带<标签>的富文本
	public static void drawRichText(Graphics g, String p, int x, int y, ChatPanel objPanel, boolean scroll) {
		// Works in two passes. The first records each "<...>" tag's position and text. The second
		// draws the plain text between tags and then each tag's widget, moving x2 right on a
		// single line without wrapping. Any exception, such as a payload that is not a number or a
		// 21st tag overflowing the 20-slot arrays, is swallowed, so drawing stops at that point.
		try {
			int startPos;
			int fx = 0;
			int i, j, k;
			byte textCount = 0;
			startPos = 0;
			int[] less = new int[20];
			String[] lesstr = new String[20];
			// A "<" with no later ">" ends the scan, and the remainder is treated as plain text.
			// For "a<表情3>b", less[0] is 1 and lesstr[0] is "<表情3>".
			while ((i = p.indexOf("<", startPos)) >= 0) {
				if ((j = p.indexOf(">", i + 1)) >= 0) {
					less[textCount] = i;
					lesstr[textCount] = p.substring(i, j + 1);
					textCount++;
					startPos = j + 1;
				} else {
					break;
				}
			}

			// objPanel is dereferenced here and in most branches, so a null panel raises an
			// exception that is caught, and nothing is drawn.
			if (textCount == 0) {
				// 没有特殊文本
				g.setColor(objPanel.textColor);
				g.drawString(p, x, y-objPanel.scrollY+2, 0);
				return;
			}

			// 获取特殊文本间的字符串
			String[] subStrings = new String[textCount + 1];
			// Splits the text around the tags into textCount + 1 pieces; for "a<表情3>b" these are
			// "a" and "b".
			subStrings[0] = p.substring(0, less[0]);
			for (k = 1; k < textCount; k++) {
				subStrings[k] = p.substring(less[k - 1] + lesstr[k - 1].length(), less[k]);
			}
			subStrings[textCount] = p.substring(less[textCount - 1] + lesstr[textCount - 1].length(), p.length());

			int x2 = x;
			int y2 = y;
			k = 0;
			while (k < textCount + 1) {
				fx = ChatController.font.stringWidth(subStrings[k]);
				g.setColor(objPanel.textColor);
				g.drawString(subStrings[k], x2, y2 - objPanel.scrollY + 2, 0);
				x2 += fx;
				if (k < textCount && lesstr[k].indexOf("<") >= 0 && lesstr[k].indexOf(">") >= 0) {
					String subString = lesstr[k].substring(lesstr[k].indexOf("<"), lesstr[k].indexOf(">") + 1);
					// A tag shorter than four characters, such as "<a>", stops drawing the rest of
					// the line.
					if (subString.length() < 4) {
						return;
					} else {
						i = lesstr[k].indexOf("<");
						j = lesstr[k].indexOf(">");
						// i is always 0, because every stored tag starts with "<". The two
						// characters after it choose the widget, and the payload runs from index 3
						// up to j, since length - (length - j) equals j. "<表情12>" yields kind "表情"
						// and payload "12".
						String tempstr = lesstr[k].substring(i + 1, i + 3);
						if (tempstr.equals("表情")) {
							// Emoticon N is cell (N % 6, N / 6) in the emoticon sheet, so 12 reads
							// from source (0, 30). The icon is vertically centred in the line, and
							// scroll selects the panel-aware draw, which also subtracts scrollY.
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							if (scroll) {
								ChatController.drawImageRegionInPanel(g, emoticonSheet, x2, y2 - objPanel.scrollY + (ChatPanel.lineHeight - 15) / 2,
										(index % 6) * 15, (index / 6) * 15, 15, 15, 0, objPanel);
							} else {
								ChatController.drawTile(g, emoticonSheet, x2, y2 + (ChatPanel.lineHeight - 15) / 2,
										(index % 6) * 15, (index / 6) * 15, 15, 15);
							}
							// Icon-like tags advance 20 pixels: a 15-pixel icon plus a 5-pixel
							// gap.
							x2 += 20;
						} else if (tempstr.equals("图标")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							EmoticonPicker.drawIcon(g, index, x2, y2 + (ChatPanel.lineHeight - 15) / 2,null);
							x2 += 20;
						} else if (tempstr.equals("交换")) {
							// Payload shape is "<交换ID数量N>". Two nested frames are drawn first; an
							// empty ID leaves an empty slot, otherwise the item is drawn and N, if
							// positive, appears at its right.
							int numberIndex = lesstr[k].indexOf("数量");
							String indexStr = lesstr[k].substring(i + 3, numberIndex);
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][1]);
							g.drawRect(x2, y2 + (ChatPanel.lineHeight - 15) / 2, 15, 15);
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][2]);
							g.drawRect(x2 + 1, y2 + 1 + (ChatPanel.lineHeight - 15) / 2, 13, 13);
							if (!indexStr.equals("")) {
								int index = Integer.parseInt(indexStr);
								Item item;
								item = Item.getById(index);
								ItemUtil.drawItem(g, x2, y2 + (ChatPanel.lineHeight - 15) / 2, item);
								index = Integer.parseInt(lesstr[k].substring(numberIndex + 2, lesstr[k].length() - (lesstr[k].length() - j)));
								if (index > 0) {
									ChatController.drawNumber(g, index, x2 + 20 - 8, y2 + (ChatPanel.lineHeight - 4) / 2, 0x00FFFF00);
								}
							}
							x2 += 20;
						} else if (tempstr.equals("物品")) {
							int numberIndex = lesstr[k].indexOf("数量");
							int index = Integer.parseInt(lesstr[k].substring(i + 3, numberIndex));
							int count = Integer.parseInt(lesstr[k].substring(numberIndex + 2, lesstr[k].length() - (lesstr[k].length() - j)));
							Item item = null;
							// Item id -24 draws the special item with its count forced to 1.
							if (index == -24) {
								item = (Item) Resources.specialItem;
								count = 1;
							} else {
								item = Item.getById(index);
							}
							ItemUtil.drawItem(g, x2, y2 + (ChatPanel.lineHeight - 15) / 2, item);
							if (count > 0) {
								ChatController.drawNumber(g, count, x2 + 20 - 8, y2 + (ChatPanel.lineHeight - 4) / 2, 0x00FFFF00);
							}
							x2 += 20;
						} else if (tempstr.equals("图片")) {
							// Only the number after the first comma is used as the icon tag; any
							// text between the kind and the comma is ignored.
							int numberIndex = lesstr[k].indexOf(",");
							int index = Integer.parseInt(lesstr[k].substring(numberIndex + 1, lesstr[k].length() - (lesstr[k].length() - j)));
							if (scroll) {
								EmoticonPicker.drawIcon(g, index, x2, y2 - objPanel.scrollY + (ChatPanel.lineHeight - 15) / 2, objPanel);
							} else {
								EmoticonPicker.drawIcon(g, index, x2, y2 + (ChatPanel.lineHeight - 15) / 2,null);
							}
							x2 += 20;
						} else if (tempstr.equals("验证")) {
							g.drawImage(Resources.verifyImage, x2, y2 + (ChatPanel.lineHeight - Resources.verifyImage.getHeight()) / 2, 0);
							// The verify image always reserves 100 pixels, whatever its actual
							// width.
							x2 += 100;
						} else if (tempstr.equals("增效")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							EmoticonPicker.drawIcon(g, index, x2, y2 + (ChatPanel.lineHeight - 15) / 2,null);
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][1]);
							g.drawRect(x2, y2 + (ChatPanel.lineHeight - 15) / 2, 15, 15);
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][2]);
							g.drawRect(x2 + 1, y2 + 1 + (ChatPanel.lineHeight - 15) / 2, 13, 13);
							// The boost icon advances only 16 pixels, just past its 15-pixel
							// frame.
							x2 += 16;
						} else if (tempstr.equals("包裹")) {
							// The parcel tag always draws icon 209, the first icon in the 209 to
							// 223 sheet.
							EmoticonPicker.drawIcon(g, 209, x2, y2 + (ChatPanel.lineHeight - 15) / 2, null);
							x2 += 20;
						} else if (tempstr.equals("数量")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							ChatController.drawNumber(g,index, x2, y2 + (ChatPanel.lineHeight - 4) / 2, 0x00FFFFFF);
							// The advance is 4 pixels per payload character, so "<数量250>" moves x2
							// by 12.
							x2 += 4 * lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)).length();
						} else if (tempstr.equals("金钱")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							ChatController.drawDigits(g, Resources.moneyDigitsImage, index, x2, y2 + (ChatPanel.lineHeight - 10) / 2, 9, 10, 1);
							// Money digits take 9 pixels per character.
							x2 += 9 * lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)).length();
						} else if (tempstr.equals("差值")) {
							// Payload is "current,max": "<差值30,100>" draws the pair and advances 4
							// x 6 = 24 pixels. Without a comma the substring throws, and the line
							// stops drawing.
							String str = lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j));
							int i2 = str.indexOf(",");
							String sub1 = str.substring(0, i2);
							String sub2 = str.substring(i2 + 1, str.length());
							int curValue = Integer.parseInt(sub1);
							int maxValue = Integer.parseInt(sub2);
							ChatController.drawValuePair(g, x2, y2 + (ChatPanel.lineHeight - 4) / 2, curValue, maxValue, 0x00FFFFFF);
							x2 += 4 * str.length();
						} else if (tempstr.equals("角色")) {
							// Draws in white only the name before the first comma, offset by
							// scrollY; whatever follows the comma is not used here.
							int numberIndex = lesstr[k].indexOf(",");
							String sub1 = lesstr[k].substring(i + 3, numberIndex);
							g.setColor(0x00FFFFFF);
							int lx = ChatController.font.stringWidth(sub1);
							g.drawString(sub1, x2, y2 - objPanel.scrollY + 2, 0);
							x2 += lx;
						} else if (tempstr.equals("网址")) {
							String sub1 = lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j));
							int lx = ChatController.font.stringWidth(sub1);
							g.setColor(objPanel.textColor);
							g.drawString(sub1, x2, y2 +2, 0);
							// The link is underlined at text height, across the full string width.
							g.drawLine(x2, y2 + ChatController.textHeight, x2 + lx, y2 + ChatController.textHeight);
							x2 += lx;
						} else if (tempstr.equals("线框")) {
							// Payload is "<线框W,N,h1,...,hN,>", and each divider offset must be
							// followed by a comma: "<线框100,2,30,60,>" draws a 100-pixel box with
							// dividers at 30 and 60. x2 is not advanced, so following content
							// overlaps the box.
							int numI = lesstr[k].indexOf(",");
							int numI2 = lesstr[k].indexOf(",", numI + 1);
							int width = Integer.parseInt(lesstr[k].substring(i + 3, numI));
							int heightCount = Integer.parseInt(lesstr[k].substring(numI + 1, numI2));
							g.setColor(objPanel.textColor);
							g.drawRect(x2, y2, width, ChatPanel.lineHeight);
							for (int z = 0; z < heightCount; z++) {
								int numI3 = lesstr[k].indexOf(",", numI2 + 1);
								int heightNum = Integer.parseInt(lesstr[k].substring(numI2 + 1, numI3));
								g.drawLine(x2 + heightNum, y2, x2 + heightNum, y2 + ChatPanel.lineHeight);
								numI2 = numI3;
							}
						} else if (tempstr.equals("线条")) {
							int numI = lesstr[k].indexOf(",");
							int width = Integer.parseInt(lesstr[k].substring(i + 3, numI));
							// A second value of 0 draws a horizontal line of length W; any other
							// value draws a vertical one. x2 is not advanced.
							int ln = Integer.parseInt(lesstr[k].substring(numI + 1, lesstr[k].length() - (lesstr[k].length() - j)));
							g.setColor(objPanel.textColor);
							if (ln == 0) {
								g.drawLine(x2, y2, x2 + width, y2);
							} else {
								g.drawLine(x2, y2, x2, y2 + width);
							}
						} else if (tempstr.equals("确定")) {
							// tagEndPos starts at the ">" and steps back over trailing digits, so
							// "<确定OK12>" shows "OK" and "<确定5>" falls back to showing "确定".
							int tagEndPos = lesstr[k].length() - 1;
							String tagStr = lesstr[k];
							// 去掉结尾的数字
							while (tagEndPos - 1 >= 0) {
								char c = tagStr.charAt(tagEndPos - 1);
								if (c >= '0' && c <= '9') {
									--tagEndPos;
								} else {
									break;
								}
							}
							tagStr = tagStr.substring(i + 3, tagEndPos);
							if (tagStr.equals("")) {
								tagStr = tempstr;
							}
							g.setColor(0x00FFFF00);
							g.drawString(tagStr, x2 , y2 + 2, 0);
							x2 += ChatController.font.stringWidth(tagStr);
						} else if (tempstr.equals("寻路")) {
							int numI = lesstr[k].indexOf(",");
							String tagStr = lesstr[k].substring(i + 3, numI);
							g.setColor(0x00FFFF00);
							g.drawString(tagStr, x2, y2 + 2, 0);
							x2 += ChatController.font.stringWidth(tagStr);
						} else if (tempstr.equals("输入")) {
							// 输入框
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][0]);
							// Draws a 102-pixel input box in the theme's first colour, and the box
							// always advances x2 by 102.
							g.fillRect(x2, y2 + 2 - 1, 102, ChatController.textHeight + 1);
							g.setColor(0x00000000);
							g.drawRect(x2, y2 + 2 - 1, 102, ChatController.textHeight + 1);
							// The box is filled only when the tag is at least seven characters
							// long, enough for a two-character sub-kind after "输入".
							if (5 < lesstr[k].length() - 1) {
								String keyString = lesstr[k].substring(i + 3, i + 5);
								if (keyString.equals("物品")) {//物品
									int numberIndex = lesstr[k].indexOf("数量");
									int index = Integer.parseInt(lesstr[k].substring(i + 5, numberIndex));
									Item item = Item.getById(index);
									ItemUtil.drawItem(g, x2 + 2, y2 + (ChatPanel.lineHeight - 15) / 2, item);
									index = Integer.parseInt(lesstr[k].substring(numberIndex + 2, lesstr[k].length() - (lesstr[k].length() - j)));
									if (index > 0) {
										ChatController.drawNumber(g, index, x2 + 20 - 8, y2 + (ChatPanel.lineHeight - 4) / 2, 0x00FFFF00);
									}
								} else if (keyString.equals("文字") || keyString.equals("数字")) {
									String sub1 = lesstr[k].substring(i + 5, lesstr[k].length() - (lesstr[k].length() - j));
									int length = sub1.length();
									// Text is cut to 11 characters and then trimmed until it fits
									// in 100 pixels; "..." is appended whenever anything was
									// removed.
									if (sub1.length() > 11) {
										sub1 = sub1.substring(0, 11);
									}
									while (sub1.length() > 0) {
										int lx = ChatController.font.stringWidth(sub1);
										if (lx > 100) {
											sub1 = sub1.substring(0, sub1.length() - 1);
										} else {
											break;
										}
									}
									if (sub1.length() < length) {
										sub1 = sub1 + "...";
									}
									g.setColor(objPanel.textColor);
									g.drawString(sub1, x2 + 2, y2 + 2, 0);
								}
							}
							x2 += 102;
						} else if (tempstr.equals("间隔")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							// Spacer tags add pixels to x2, while 定位 sets x2 to an absolute offset
							// from the line's start x.
							x2 += index;
						} else if (tempstr.equals("定位")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							x2 = x + index;
						} else if (tempstr.equals("选择")) {
							int index = Integer.parseInt(lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)));
							g.setColor(BaseMenu.colors[BaseMenu.themeIndex][1]);
							g.drawRect(x2, y2 + (ChatPanel.lineHeight - 10) / 2, 10, 10);
							g.setColor(0x00000000);
							g.drawRect(x2 + 1, y2 + (ChatPanel.lineHeight - 10) / 2 + 1, 8, 8);
							// Only a value of 1 draws the checkbox as checked.
							if (index == 1) {
								g.setColor(0x00E9FF00);
								g.fillRect(x2 + 2, y2 + (ChatPanel.lineHeight - 10) / 2 + 2, 7, 7);
								g.setColor(0x00000000);
								g.drawRect(x2 + 3, y2 + (ChatPanel.lineHeight - 10) / 2 + 3, 4, 4);
							}
							x2 += 20;
						} else if (tempstr.equals("自己")) {
							g.setColor(0x00FFFF00);
							g.drawString(MainCanvas.playerData.name, x2 + 2, y2 + 2, 0);
							x2 += ChatController.font.stringWidth(MainCanvas.playerData.name);
						} else if (tempstr.equals("颜色")) {
							try {
								int colorValue = Integer.parseInt(
									lesstr[k].substring(i + 3, lesstr[k].length() - (lesstr[k].length() - j)), 16);
								// The parsed hex colour stays in objPanel.textColor for the
								// remaining pieces and for later calls. "<颜色FF0000>" turns the
								// text red, and an unparsable value leaves the colour unchanged.
								objPanel.textColor = colorValue;
							} catch (Exception ex){
							}
						} else {
							// Unrecognised tags are drawn literally, including their brackets.
							g.setColor(objPanel.textColor);
							fx = ChatController.font.stringWidth(lesstr[k]);
							g.drawString(lesstr[k], x2 + 2, y2 - objPanel.scrollY + 2, 0);
							x2 += fx;
						}
					}
				} 
				k++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * First turns the stored touch into actions, then draws the frame, background, labels and
	 * sheet. Next it applies pendingAction, and it draws the selection frame last so it sits on
	 * top. A press or drag on a cell moves the selection there; a release on a cell sets
	 * pendingAction to -5, which inserts in the same pass.
	 */
	public final void paint(Graphics g) {
		// 触屏点选表情
		for (byte i = 0; i < rowCount; ++i) {
			for (byte j = 0; j < 6; ++j) {
				if (columnCount * i + j >= emoticonCount) {
					// 表情遍历结束
					break;
				} else {
					if (ChatController.hitTest(
							EmoticonPicker.panel.touchX, 
							EmoticonPicker.panel.touchY, 
							1, 
							1, 
							originX + j * 15, 
							originY + i * 15, 
							15,
							15
								)) {
									if (EmoticonPicker.panel.touchEvent == 1) {
										selectedX = originX + j * 15;
										selectedY = originY + i * 15;
										panel.touchEvent = 0;
									} else if (EmoticonPicker.panel.touchEvent == 2) {
										EmoticonPicker.panel.touchEvent = 0;
										pendingAction = -5;
									}
								}
				}
			}
		}
		
			// 底部左右软键区域
				final int halfWidth = ChatController.screenWidth / 2;
				// The soft-key bar sits 9 pixels above the bottom edge. A press in its left half
				// means insert (-5) and in its right half means cancel (-7); a release does not
				// trigger it.
				final int barY = ChatController.screenHeight - 9 - ChatController.boxHeight;
				final int barHeight = ChatController.boxHeight;
				if (ChatController.hitTest(panel.touchX, panel.touchY, 1, 1, 0, barY, halfWidth, barHeight)) {
					if (panel.touchEvent == 1) {
						panel.touchEvent = 0;
						pendingAction = -5;
					}
				}else if (ChatController.hitTest(panel.touchX, panel.touchY, 1, 1, halfWidth, barY, halfWidth, barHeight)) {
					if (panel.touchEvent == 1) {
						panel.touchEvent = 0;
						pendingAction = -7;
					}
				}
				// The title label is set here, while the two soft-key labels come from whatever
				// the shared panel holds.
				panel.optionLabels[0] = "插入表情";
				PanelRenderer.drawBackground(g, panel, 0, 0, ChatController.screenWidth, ChatController.screenHeight, true);
				ChatController.drawText(g, panel.optionLabels[0], ChatController.screenWidth / 2,  9 + (ChatController.boxHeight -  ChatController.textHeight) / 2,  17, 0x00FFFF00);
				ChatController.drawText(g, panel.optionLabels[1], 15,  ChatController.screenHeight - 9 - ChatController.boxHeight + (ChatController.boxHeight -  ChatController.textHeight) / 2,  0 ,0x00FFFF00);
				ChatController.drawText(g, panel.optionLabels[2], ChatController.screenWidth - 15,  ChatController.screenHeight - 9 - ChatController.boxHeight + (ChatController.boxHeight -  ChatController.textHeight) / 2,  24, 0x00FFFF00);
		
		
		g.drawImage(emoticonSheet, originX, originY, 0);

		// 处理按键
		switch (this.pendingAction) {
			case -1: // 键盘上 or 摇杆上
				if (selectedY > originY) {
					selectedY -= 15;
				}
				break;
			case -2: // 键盘下 or 摇杆下
				if (selectedY < originY + 15 * (rowCount - 1)) {
					// Moving down is allowed only if the cell below exists. From row 3, column 2
					// with 30 emoticons, the index is 6 x 4 + 2 = 26, which is less than 30, so
					// the frame moves.
					if (6 * ((selectedY - originY) / 15 + 1) + (selectedX - originX) / 15 < emoticonCount) {
						selectedY += 15;
					}
				}
				break;
			case -3: // 键盘左 or 摇杆左
				if (selectedX > originX) {
					selectedX -= 15;
				}
				break;
			case -4: // 键盘右 or 摇杆右
				// The right edge is column emoticonCount - 1 for fewer than six emoticons, column
				// 5 (offset 75) for full rows, and column count % 6 - 1 on a partial last row.
				if (emoticonCount < 6) {
					// 表情数量小于6
					if (selectedX < originX + (emoticonCount - 1) * 15) {
						selectedX += 15; }
				}	else {
					// 表情数量超过6个
					if (emoticonCount % 6 > 0) {
						// 最后一行不满列数
						if (selectedY < originY + (rowCount - 1) * 15) {
							// 非最后一行
							if (selectedX < originX + 75) {
								selectedX += 15;
							}
						} else {
							// 最后一行
							if (selectedX < originX + (emoticonCount % 6 - 1) * 15) {
								selectedX += 15;
							}
						}
					} else {
						// 所有行满列数
						if (selectedX < originX + 75) {
							selectedX += 15; }
					}
				}
				break;
				case -5:
				case -6:
					// The number is row x 6 + column, so row 2, column 3 appends "[表情15]". The
					// text is replaced only if it fits the field's maximum size, but the screen
					// returns to the input screen either way.
					StringBuffer sb = new StringBuffer();
					sb.append(MainCanvas.inputScreen.inputField.getString());
					sb.append("[表情");
					sb.append((selectedY - originY) / 15 * 6
							+ (selectedX - originX) / 15);
					sb.append("]");
					if (sb.length() <= MainCanvas.inputScreen.inputField.getMaxSize())					
						MainCanvas.inputScreen.inputField.setString(sb.toString());
					// Clearing pendingAction keeps the insert from repeating on a later repaint.
					keyReleased(pendingAction);
					MainCanvas.screenDisplay.setCurrent(MainCanvas.inputScreen);
					break;
				case -7:
					keyReleased(pendingAction);
					MainCanvas.screenDisplay.setCurrent(MainCanvas.inputScreen);
					break;
		}

		ChatController.drawRectFrame(g, selectedX, selectedY, 15, 15, 0x0000ff00);
		}

	/**
	 * Holds the last key code or touch-derived action until paint applies it; 0 means no action.
	 */
	public int pendingAction;

	public final void keyPressed(final int action) {
		pendingAction = action;
		repaint();
	}

	public final void keyReleased(final int keyCode) {
		pendingAction = 0;
	}

	
	/**
	 * Dragging reports event 1 like a press, so sliding across the grid moves the selection cell
	 * by cell.
	 */
	public final void pointerDragged(int x, int y) {
		if (panel == null) {return;}
			panel.touchX = x;
			panel.touchY = y;
			panel.touchEvent = 1;
			repaint();
		}

	public final void pointerPressed(int x, int y) {
		if (panel == null) {return;}
			panel.touchX = x;
			panel.touchY = y;
			panel.pressX = x;
			panel.pressY = y;
			panel.touchEvent = 1;
			repaint();
		}

	public final void pointerReleased(int x, int y) {
		if (panel == null) {return;}
			panel.touchX = x;
			panel.touchY = y;
			panel.pressX = x;
			panel.pressY = y;
			// Event 2 confirms an insert when the release lands on a grid cell; the soft keys
			// react only to event 1.
			panel.touchEvent = 2;
			repaint();
	}
}
