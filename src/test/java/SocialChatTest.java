/*
 * Each test drives the live MIDlet through a ScreensTest helper: it opens a screen, moves with
 * picks and keys, types into the prompt, and then reads the request that the wire caught. Server
 * replies are fed back through `readFrom`, often on the very `PacketIO` that sent the request, and
 * the test waits for the next paint to rebuild the rows. Any statics a test changes, such as the
 * block list, mode, nickname or flags, are reset by hand at the end so the next test starts clean.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Chat, friends / guild / party, mail, and the skill-bar and combo editors on the running MIDlet,
 * with the keys and the wire of ScreensTest.
 */
public class SocialChatTest {
	/**
	 * Used only as a helper; its start and stop swap the connection for the wire and put the old
	 * one back.
	 */
	ScreensTest screens = new ScreensTest();

	@Before
	public void start() throws Exception {
		screens.start();
	}

	@After
	public void stop() {
		screens.stop();
	}

	@Test
	public void chatShowsTheTabOfEachLineAndSendsOnAChannelWithALinkedItem() throws Exception {
		// The chat starts empty with every slot disabled, so the team tab shows only the lines
		// from the two replies below.
		ChatController.chat.clear();
		java.util.Arrays.fill(ChatController.slotEnabled, false);
		MainCanvas.featureFlags[7] = true;
		new PacketIO().readFrom(138, ScreensTest.reply(5, "\u3010\u961f\u3011Ann:hi"));
		new PacketIO().readFrom(138, ScreensTest.reply(-2, "Server note"));
		// the HUD's chat icon opens the tab it blinks for
		BaseMenu.activeSlot = BaseMenu.tabTeam;
		// Map screen 0 first, then command 163 opens chat on the team tab; its list is the
		// ChatPanel.
		screens.open(0);
		GameEventHandler.handleCommand(163, null);
		ChatPanel view = (ChatPanel) GameData.currentMenu.activeList;
		assertEquals(1, view.lines.size());
		assertTrue(((String) view.lines.elementAt(0)).indexOf("Ann,5>:hi") > 0);
		assertEquals("K\u00eanh: \u0110\u1ed9i *H\u1ec7 th\u1ed1ng", screens.label(1));
		// Row 1 is the channel row, and picking it moves to the guild channel.
		screens.pick(1);
		assertEquals(BaseMenu.tabGuild, GameData.currentMenu.channel);
		screens.pick(0);
		MainCanvas.inputScreen.inputField.setString("xin [\u8868\u60c53]");
		// an item of the bag goes in as [n]
		ItemSlot slot = new ItemSlot();
		(slot.item = new Item()).refId = 42;
		Item.allItems.insertElementAt(slot, 0);
		Item.loaded.removeAllElements();
		// postCommand opens item picker 198, and picking row 0 appends [0] and returns to chat
		// 163.
		MainCanvas.inputScreen.commandAction(InputScreen.postCommand, MainCanvas.inputScreen);
		assertEquals(198, GameData.currentMenu.id);
		screens.pick(0);
		Item.allItems.removeElement(slot);
		assertEquals(163, GameData.currentMenu.id);
		assertEquals("xin [\u8868\u60c53][0]", MainCanvas.inputScreen.inputField.getString());
		// The sent text converts [表情3] and [0] into tags, goes out on channel -4, and leaves the
		// screen on the area channel.
		MainCanvas.inputScreen.commandAction(InputScreen.worldChatCommand, MainCanvas.inputScreen);
		assertArrayEquals(new Object[] {-4, "xin <\u8868\u60c53><\u56fe\u724742>"}, (Object[]) screens.wire.last(138).data);
		assertEquals(BaseMenu.tabArea, GameData.currentMenu.channel);
		screens.hideCanvas(false);
	}

	@Test
	public void friendIsBlockedGuildFoundedAndPartyLeft() throws Exception {
		screens.open(9);
		screens.pick(1);
		assertEquals(226, GameData.currentMenu.id);
		assertEquals(1, GameData.currentMenu.phase);
		// The list reply is read by the request that asked for it; one entry, id 2001 "Ann", with
		// online flag 1.
		screens.wire.last(32).readFrom(32, ScreensTest.reply(0, 1, (byte) 1, 2001, "Ann", (byte) 1));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 1, 2000));
		assertEquals("Ann (tr\u1ef1c tuy\u1ebfn)", screens.label(0));
		screens.pick(0);
		// Row 4 of Ann's menu asks for confirmation; request 24 is written by a Friend, not a
		// PacketIO, so lastSent is used, and type 2 is the block.
		screens.pick(4);
		ScreensTest.dialogOpen();
		screens.canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> screens.wire.lastSent(24) != null, 2000));
		Friend op = (Friend) screens.wire.lastSent(24);
		assertEquals(2001, op.id);
		assertEquals(2, op.type);
		// Reply 102 puts Ann on the block list shown by screen 30, and she is removed afterwards
		// so the list does not leak into other tests.
		new PacketIO().readFrom(102, ScreensTest.reply(2001, "Ann"));
		screens.open(30);
		assertEquals("Ann", screens.label(0));
		Friend.blockList.removeElement(op);
		// a guild by the NPC's prompt (139 with command 29): the reply closes it
		String nickname = MainCanvas.playerData.nickname;
		MainCanvas.mode = 0;
		// the matchmaker's services (41) wait for a guild
		MenuItem matchmaker = new MenuItem();
		(matchmaker.actions = new java.util.Vector()).addElement(new Object[] {new Byte((byte) 41)});
		MainCanvas.messageQueue.removeAllElements();
		matchmaker.runAction(0);
		// With no guild, action 41 only queues a notice with code -1.
		assertEquals(-1, ((Message) MainCanvas.messageQueue.firstElement()).code);
		MainCanvas.messageQueue.removeAllElements();
		screens.open(0);
		// Form 139 with command 29 takes the guild name; an empty reply 29 closes it back to the
		// map.
		GameEventHandler.handleCommand(139, new Object[] {new int[] {-20, 29}, "T\u00ean bang\uff1a"});
		screens.pick(0);
		ScreensTest.type("Rong");
		screens.key(-6);
		PacketIO found = screens.wire.last(29);
		assertEquals("Rong", ((Object[]) found.data)[1]);
		found.readFrom(29, ScreensTest.reply());
		assertEquals(0, GameData.currentMenu.id);
		// the guild's values that follow (37) leave the player's mana alone
		MainCanvas.playerData.mp = 50;
		new PacketIO().readFrom(37, ScreensTest.reply(nickname, "Rong", 1, (byte) 1, (byte) 0, 7, 8, 9, 10));
		assertEquals(50, MainCanvas.playerData.mp);
		// in it, they ask to confirm, and yes sends 27
		matchmaker.runAction(0);
		ScreensTest.dialogOpen();
		screens.canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> screens.wire.lastSent(27) != null, 2000));
		assertArrayEquals(new int[] {4, 0}, (int[]) screens.wire.last(27).data);
		MainCanvas.playerData.nickname = nickname;
		// in a guild and a party the game menu offers guild info and the party
		new PacketIO().readFrom(18, ScreensTest.reply((byte) 2, 2001, MainCanvas.playerData.playerId));
		screens.open(GameEventHandler.GAME_MENU);
		int party = -1;
		for (int i = 0; i < GameData.menuEntries.size(); i++)
			if (screens.label(i).equals("Nh\u00f3m"))
				party = i;
		assertTrue(GameData.menuEntries.toString(), party > 0 && screens.label(party + 1).equals("Th\u00f4ng tin bang"));
		screens.pick(party);
		// Row 2 of the party screen sends 20.
		screens.pick(2);
		assertNotNull(screens.wire.last(20));
		MainCanvas.mode = 0;
		PlayerData.current.visible = false;
		MainCanvas.nearbyPlayers.removeAllElements();
	}

	@Test
	public void mailboxIsReadAndALetterSentToAFriend() throws Exception {
		// Row 0 of screen 9 opens mailbox 149, whose request 133 gets one letter, id 101.
		screens.open(9);
		screens.pick(0);
		assertEquals(149, GameData.currentMenu.id);
		screens.wire.last(133).readFrom(133, ScreensTest.reply((byte) 1, 101, "Hello", "Welcome."));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 1, 2000));
		assertEquals("Hello", screens.label(0));
		screens.pick(0);
		ScreensTest.dialogOpen();
		assertTrue(((Message) MainCanvas.messageQueue.firstElement()).text.startsWith("Hello\nWelcome."));
		screens.canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> !MainCanvas.menuOpen, 2000));
		Friend ann = new Friend(2001);
		ann.name = "Ann";
		// Command 237 with a Friend opens a letter form addressed to that friend.
		GameEventHandler.handleCommand(237, ann);
		screens.pick(0);
		ScreensTest.type("xin chao");
		screens.key(-6);
		assertArrayEquals(new Object[] {0, "Ann", "xin chao"}, (Object[]) screens.wire.last(132).data);
		// dialog 51: yes closes the letter
		ScreensTest.dialogOpen();
		screens.canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> GameData.currentMenu.id == 149, 2000));
	}

	@Test
	public void skillBarAndCombosComeBackFromTheirRecords() throws Exception {
		// Page 0 of the bar gets skill 1000 named "Hit" in slot 0 with slot 2 empty; screen 134
		// lists slot n as "n: name".
		BaseMenu.slotPage = 0;
		BaseMenu.slotItems[0][0] = 1000;
		BaseMenu.slotNames[0][0] = "<\u56fe\u680713>Hit";
		BaseMenu.slotItems[0][2] = 0;
		BaseMenu.slotNames[0][2] = "";
		MainCanvas.loadRecords(3);
		screens.open(134);
		assertEquals("1: Hit", screens.label(1));
		// slot 1 takes key 3
		screens.pick(1);
		screens.pick(0);
		ScreensTest.type("3");
		screens.key(-6);
		assertEquals(134, GameData.currentMenu.id);
		assertEquals("3: Hit", screens.label(3));
		// The bar is saved per set in record 6 plus the active index, and reloading it brings the
		// moved slot back; mapLoaded is preserved across the load.
		BaseMenu.slotItems[0][2] = 0;
		boolean mapLoaded = MainCanvas.mapLoaded;
		MainCanvas.loadRecords(6 + MainCanvas.playerData.getActive().index);
		MainCanvas.mapLoaded = mapLoaded;
		assertEquals(1000, BaseMenu.slotItems[0][2]);
		assertEquals(0, BaseMenu.slotItems[0][0]);
		// combo 2, which auto-fight now runs: its name, and its first step takes the bar's first
		// function, then it is saved
		BaseMenu.comboTable[1][0] = 0;
		screens.pick(11);
		assertEquals(205, GameData.currentMenu.id);
		assertEquals(101, PlayerData.current.skillIndex);
		screens.pick(0);
		ScreensTest.type("Lửa");
		screens.pick(1);
		assertEquals("1: Hit", screens.label(1));
		screens.key(-6);
		// Cleared by hand so that only reading record 3 can bring back the saved step and name.
		BaseMenu.comboTable[1][0] = 0;
		BaseMenu.comboNames[1] = "";
		MainCanvas.loadRecords(3);
		assertEquals(1000, BaseMenu.comboTable[1][0]);
		assertEquals("Lửa", BaseMenu.comboNames[1]);
	}
}
