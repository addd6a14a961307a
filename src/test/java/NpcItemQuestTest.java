import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NPCs, the player menu and status, the bag, and quests on the running MIDlet, with the keys and
 * the wire of ScreensTest.
 */
public class NpcItemQuestTest {
	/**
	 * This borrows ScreensTest's canvas, key presses and recorded wire.
	 */
	ScreensTest screens = new ScreensTest();
	MenuItem npc = new MenuItem();

	@Before
	public void start() throws Exception {
		screens.start();
		MainCanvas.playerData.nickname = "Hero";
		MainCanvas.playerData.level = 5;
		npc.itemCode = 3;
		npc.kind = -47;
		npc.title = "Elder";
		(npc.panel = new DetailPanel()).type = 2;
		npc.panel.playerId = 3;
		// mapListener is shared with the MIDlet, so stop() removes this NPC again.
		MainCanvas.mapListener.detailSlots.addElement(npc);
		// Quests and pending actions are static and cleared so earlier tests leave nothing behind.
		Quest.quests.removeAllElements();
		BaseMenu.pendingActions.removeAllElements();
	}

	@After
	public void stop() {
		MainCanvas.mapListener.detailSlots.removeElement(npc);
		// This clears the target so a later test does not talk to this NPC.
		PlayerData.current.activeDetail = null;
		screens.stop();
	}

	/** What a request writes after its command. */
	static byte[] written(Actionable request, int cmd) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		request.writeTo(cmd, new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/** Talks to the NPC from the map; its quest (41: u8 43, QUEST with status 0) comes back. */
	void talk() throws Exception {
		PlayerData.current.activeDetail = npc.panel;
		screens.open(0);
		// Key -5 on the map, with the NPC as target, opens menu 24 and sends 41.
		screens.key(-5);
		assertEquals(24, GameData.currentMenu.id);
		assertSame(npc, screens.wire.lastSent(41));
		npc.readFrom(41, ScreensTest.reply((byte) 1, (byte) 43, (byte) 0, (short) 7, "Wolves", "Kill a wolf", "They bite.",
				(byte) 1, (short) 500, "Gold", (byte) 3, (byte) 1));
		// The reply is handled off this thread, so the test waits for the three entries.
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 3, 2000));
	}

	@Test
	public void npcListsItsActionsItsQuestAndItsTalk() throws Exception {
		talk();
		assertEquals("N.v\u1ee5 \u0111ang l\u00e0m", screens.label(0));
		assertEquals("Tr\u00f2 chuy\u1ec7n", screens.label(1));
		assertEquals("! Wolves", screens.label(2));
		// the quest marker over the NPC: a quest to take
		assertEquals(0, npc.panel.state);
		// kind 47 asks for its quest list (34) too
		assertSame(npc, screens.wire.lastSent(34));
		// Picking the talk row opens menu 138 and sends 104.
		screens.pick(1);
		assertEquals(138, GameData.currentMenu.id);
		assertSame(npc, screens.wire.lastSent(104));
		npc.readFrom(104, ScreensTest.reply((byte) 1, 5, "Hello"));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 1, 2000));
		assertEquals("1.Hello", screens.label(0));
		screens.pick(0);
		ScreensTest.dialogOpen();
		// The opened message is the picked line followed by "\r\n".
		assertTrue(((Message) MainCanvas.messageQueue.firstElement()).text.startsWith("1.Hello\r\n"));
	}

	@Test
	public void questIsTakenShowsItsProgressAndIsDropped() throws Exception {
		talk();
		screens.pick(2);
		assertEquals(23, GameData.currentMenu.id);
		Quest quest = (Quest) GameData.currentMenu.data;
		assertTrue(quest.dialog.lines.contains("Kill a wolf"));
		// Key -6 takes the quest.
		screens.key(-6);
		// 42 {state 0 = take, quest 7}; the NPC no longer offers it
		assertArrayEquals(new byte[] {0, 0, 7}, written((Actionable) screens.wire.lastSent(42), 42));
		assertEquals(24, GameData.currentMenu.id);
		// Two rows remain once the quest is taken.
		assertEquals(2, GameData.menuEntries.size());
		// the server's copy (43, status 1 with the goal 0/1), then a kill (46: category 23, refId = quest)
		new PacketIO().readFrom(43, ScreensTest.reply((byte) 1, (short) 7, "Wolves", "Kill a wolf", "They bite.",
				(byte) 1, (short) 9, "Wolf ", (byte) 0, (byte) 1, (byte) 1, (short) 500, "Gold", (byte) 3, (byte) 1));
		new PacketIO().readFrom(46, ScreensTest.reply((byte) 1, (byte) 23, 9, (short) 7, "Wolf", (byte) 1, (short) 0));
		quest = (Quest) Quest.quests.firstElement();
		assertTrue(quest.dialog.lines.contains("Wolf 1/1"));
		// 56: it can be handed in at the NPC, whose marker turns to 2
		new PacketIO().readFrom(56, ScreensTest.reply((short) 3, (short) 7, "Back to the elder"));
		assertEquals(2, npc.panel.state);
		// the own quest list of the game menu; a quest under way can be dropped (dialog 1001 -> 42 state 2)
		quest.questStatus = 1;
		// Two presses of -7 back out to the game menu.
		screens.key(-7);
		screens.key(-7);
		assertEquals(GameEventHandler.GAME_MENU, GameData.currentMenu.id);
		int row = 0;
		// The row is found by its label, not a fixed index.
		while (!screens.label(row).equals("Nhi\u1ec7m v\u1ee5"))
			row++;
		screens.pick(row);
		assertEquals("Wolves", screens.label(0));
		screens.pick(0);
		assertEquals("H\u1ee7y nhi\u1ec7m v\u1ee5", screens.label(0));
		screens.key(-6);
		ScreensTest.dialogOpen();
		screens.canvas.keyPressed(-5);
		// The confirmation is handled off this thread, so the test waits for the soft key label to
		// change.
		assertTrue(Harness.await(() -> "\u0110a\u0303 xoa\u0301 NV".equals(GameData.currentMenu.optionLabels[1]), 2000));
		assertEquals(2, ((Quest) screens.wire.lastSent(42)).state);
	}

	@Test
	public void playerMenuBefriendsAndShowsTheStatusWithWhatIsWorn() throws Exception {
		DetailPanel other = new DetailPanel();
		other.playerId = 2001;
		PlayerData.find(2001).name = "Ann";
		PlayerData.find(2001).level = 9;
		PlayerData.current.activeDetail = other;
		screens.open(0);
		screens.key(-5);
		assertEquals(38, GameData.currentMenu.id);
		assertEquals("Ann", GameData.currentMenu.optionLabels[0]);
		// Befriending goes through a dialog, and its confirmation sends 24 with type 1.
		screens.pick(2);
		ScreensTest.dialogOpen();
		screens.canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> screens.wire.lastSent(24) != null, 2000));
		assertEquals(1, ((Friend) screens.wire.lastSent(24)).type);
		// The status row shows Ann's level 9.
		screens.pick(0);
		assertEquals("C\u1ea5p: 9", screens.label(0));
		// the own status asks for the own player (6), whose answer lists what it wears
		GameEventHandler.handleCommand(1, null);
		assertNotNull(screens.wire.lastSent(6));
		new PacketIO().readFrom(6, ScreensTest.reply("Hero", "", (byte) 0, (short) 5, (byte) 0, (byte) 0, 80, 100, 40, 50, 0,
				(byte) 0, (byte) 1, (byte) 0, (byte) 41, 12, (short) 0, "Blade", (byte) 1, (short) 0));
		// The worn item is the last row.
		assertTrue(Harness.await(() -> "Blade".equals(screens.label(GameData.menuEntries.size() - 1)), 2000));
		assertEquals("HP: 80/100", screens.label(1));
	}

	/** A bag slot: count, ITEM45 with a payload of chars. */
	static ItemSlot slot(int count, int category, int id, String name, char... payload) {
		ItemSlot slot = new ItemSlot();
		slot.count = (byte) count;
		(slot.item = new Item()).category = (byte) category;
		slot.item.id = id;
		slot.item.name = name;
		slot.item.payload = payload;
		return slot;
	}

	@Test
	public void bagItemIsUsedComparedWornAndThrownAway() throws Exception {
		Item.allItems.removeAllElements();
		Item.allItems.addElement(slot(5, 2, 3, "Potion", (char) 1, (char) 50));
		// pendingUses[0] takes the value of pendingUses[1] before the first use.
		MainCanvas.pendingUses[0] = MainCanvas.pendingUses[1];
		char[] gear = new char[26];
		gear[0] = 1;
		// Only index 1 is set to 9, against the worn sword's zero payload, which gives the chat
		// line "0 >> 9" below.
		gear[1] = 9;
		gear[24] = gear[25] = 30;
		Item.allItems.addElement(slot(2, 41, 9, "Iron sword", gear));
		// The worn sword is static state, reset at the end of the test.
		PlayerData.equipSlots[0] = slot(1, 41, 1, "Wood sword", new char[26]).item;
		screens.open(0);
		GameEventHandler.handleCommand(44, null);
		assertEquals("Potion x5", screens.label(0));
		screens.pick(0);
		assertEquals(45, GameData.currentMenu.id);
		assertTrue(((String) ChatController.chatPanel.lines.firstElement()).endsWith(">Potion"));
		screens.pick(0);
		assertEquals(3, ((Item) screens.wire.lastSent(78)).id);
		assertEquals(44, GameData.currentMenu.id);
		// a potion waits for the answer to the last one (46) before the next goes
		screens.wire.sent.removeAllElements();
		screens.pick(0);
		screens.pick(0);
		assertNull(screens.wire.lastSent(78));
		// 46 with count 4 updates the stack, and the label turns to x4.
		new PacketIO().readFrom(46, ScreensTest.reply((byte) 4, (byte) 2, 3, (short) 0, "Potion", (byte) 1, (short) 2, (short) 1));
		assertTrue(Harness.await(() -> "Potion x4".equals(screens.label(0)), 2000));
		screens.pick(0);
		screens.pick(0);
		assertNotNull(screens.wire.lastSent(78));
		screens.pick(1);
		screens.pick(1);
		assertTrue(ChatController.chatPanel.lines.contains("T\u00e2\u0301n c\u00f4ng 0 >> 9"));
		// worn with 47 {n, item, count, place 2}
		screens.pick(0);
		// The bytes are n 1, i32 item 9, count 1, place 2.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 9, 1, 2}, written((Actionable) screens.wire.lastSent(47), 47));
		// thrown away: form 93 takes the count, at most the 2 in the bag (47 place 3)
		screens.pick(1);
		screens.pick(2);
		assertEquals(93, GameData.currentMenu.id);
		screens.pick(0);
		// 7 is typed, but the bytes below carry 2, the count in the bag.
		ScreensTest.type("7");
		screens.key(-6);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 9, 2, 3}, written((Actionable) screens.wire.lastSent(47), 47));
		assertEquals(44, GameData.currentMenu.id);
		// Both are shared statics and are reset for the next test.
		PlayerData.equipSlots[0] = null;
		Item.allItems.removeAllElements();
	}
}
