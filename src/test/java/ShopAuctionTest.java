import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Shop, chest, stall and consignment, auction, the NPC service screens and top-up on the running
 * MIDlet, with the keys and the wire of ScreensTest; NPC actions run through MenuItem.runAction.
 */
public class ShopAuctionTest {
	/**
	 * Uses ScreensTest's helpers and wire; start and stop run its setup and restore.
	 */
	ScreensTest screens = new ScreensTest();
	MenuItem npc = new MenuItem();
	ItemSlot blade = new ItemSlot();

	@Before
	public void start() throws Exception {
		screens.start();
		npc.actions = new Vector();
		npc.selected = new Vector();
		PlayerData.playerName = "tester";
		blade.count = 2;
		(blade.item = new Item()).id = 8;
		blade.item.name = "Blade";
		// The bag holds only Blade x2, so the sell and consign lists show that one row.
		Item.allItems.removeAllElements();
		Item.allItems.addElement(blade);
		// Static queues are emptied so earlier tests leave nothing pending.
		BaseMenu.pendingItems.removeAllElements();
		BaseMenu.pendingActions.removeAllElements();
		screens.open(0);
	}

	@After
	public void stop() {
		Item.allItems.removeAllElements();
		screens.stop();
	}

	/** The NPC runs one action of its list, as its talk screen does. */
	void run(int action) {
		// A single action, given as its byte code.
		npc.actions.removeAllElements();
		npc.actions.addElement(new Object[] {new Byte((byte) action)});
		npc.runAction(0);
	}

	byte[] sent(int cmd) throws Exception {
		return NpcItemQuestTest.written(screens.wire.last(cmd), cmd);
	}

	static byte[] bytes(Object... fields) throws Exception {
		// Built like a reply, so expected payloads follow the same widths: plain ints are 4 bytes.
		java.io.DataInputStream in = ScreensTest.reply(fields);
		byte[] data = new byte[in.available()];
		in.readFully(data);
		return data;
	}

	/** A row's label, read while no paint rebuilds the rows (the shop and the chest follow the bag). */
	String label(int row) {
		synchronized (GameData.menuEntries) {
			return screens.label(row);
		}
	}

	/** Picks the form row and types its value into the prompt. */
	void fill(int row, String text) throws Exception {
		screens.pick(row);
		ScreensTest.type(text);
	}

	@Test
	public void shopBuysACountAndSellsAtAPrice() throws Exception {
		ItemSlot potion = new ItemSlot();
		(potion.item = new Item()).id = 3;
		potion.item.name = "Potion";
		npc.selected.addElement(potion);
		run(52);
		assertEquals(125, GameData.currentMenu.id);
		// the frame is pushed without rows: the next paint builds them
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 2, 2000));
		assertEquals("Mua: Potion", label(0));
		assertEquals("B\u00e1n: Blade x2", label(1));
		screens.pick(0);
		assertEquals(96, GameData.currentMenu.id);
		// Count 3; the item dialog shows it as its last line.
		fill(0, "3");
		assertEquals("<\u8f93\u5165\u6570\u5b573>", GameUi.itemDialog.lines.lastElement());
		screens.key(-6);
		// 96 {item, count, 0, place 99 of NPC goods}
		assertArrayEquals(bytes(3, 3, 0, (byte) 99), sent(96));
		assertEquals(125, GameData.currentMenu.id);
		screens.pick(1);
		assertEquals(98, GameData.currentMenu.id);
		// Price 50 for the bag's Blade, id 8.
		fill(0, "50");
		screens.key(-6);
		// the price list 94 {n, item, price}
		assertArrayEquals(bytes((byte) 1, 8, 50), sent(94));
	}

	@Test
	public void chestListsItsItemsAndGivesThemBack() throws Exception {
		run(50);
		assertEquals(95, GameData.currentMenu.id);
		// request 50 is the chest's list: {id, name, category, place, amount}
		Object[] request = (Object[]) screens.wire.sent.lastElement();
		assertEquals(50, ((Integer) request[0]).intValue());
		((Actionable) request[1]).readFrom(50, ScreensTest.reply((byte) 1, 4, "Hide", (byte) 2, (byte) 0, 2));
		assertTrue(Harness.await(() -> label(0).equals("L\u1ea5y: Hide x2"), 2000));
		assertEquals("C\u1ea5t: Blade x2", label(1));
		screens.pick(0);
		// the move 47 {n, item, count, 0 = to the bag}, and the list is asked for again
		assertArrayEquals(bytes((byte) 1, 4, (byte) 2, (byte) 0), sent(47));
		assertEquals(50, ((Integer) ((Object[]) screens.wire.sent.lastElement())[0]).intValue());
	}

	@Test
	public void consignmentTakesAnItemItsPriceInThousandsAndCount() throws Exception {
		screens.key(-7);
		int row = 0;
		while (!label(row).equals("K\u00fd g\u1eedi"))
			row++;
		screens.pick(row);
		assertEquals("Blade x2", label(0));
		screens.pick(0);
		// 2500 is kept in whole thousands as 2000, and a count of 0 is raised to 1.
		fill(0, "2500");
		fill(1, "0");
		assertEquals("<\u8f93\u5165\u6570\u5b572000>", GameUi.itemDialog.lines.elementAt(2));
		assertEquals("<\u8f93\u5165\u6570\u5b571>", GameUi.itemDialog.lines.elementAt(4));
		screens.key(-6);
		// 119 {count, item, price}
		assertArrayEquals(bytes((byte) 1, 8, 2000), sent(119));
		assertEquals(GameEventHandler.GAME_MENU, GameData.currentMenu.id);
	}

	@Test
	public void auctionSearchListsResultsAndBids() throws Exception {
		run(36);
		assertEquals(18, GameData.currentMenu.id);
		fill(0, "12");
		fill(1, "Bl");
		screens.key(-6);
		// 64 {level, 0, name, page, 20}; the results (64) fill the screen
		assertArrayEquals(bytes((byte) 12, (byte) 0, "Bl", 0, 20), sent(64));
		// One result, auction 9; the screen shows it as row 2.
		new PacketIO().readFrom(64, ScreensTest.reply(0, 1, (byte) 1, 9, "Blade - 200"));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 3, 2000));
		screens.pick(2);
		assertEquals(233, GameData.currentMenu.id);
		fill(0, "300");
		screens.key(-6);
		// a bid 110 {1, auction, price}
		assertArrayEquals(bytes((byte) 1, 9, 300), sent(110));
	}

	@Test
	public void goldMarketQuizAndWarInfoShowWhatTheirRepliesBring() throws Exception {
		run(56);
		assertNotNull(screens.wire.last(111));
		// an order {id, direction, amount, price} is taken with 112 and its id; the new list follows
		new PacketIO().readFrom(111, ScreensTest.reply((byte) 1, 42, (byte) 1, 100, 5));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 1, 2000));
		screens.pick(0);
		assertArrayEquals(bytes(42), sent(112));
		// An empty list shows a single "no trade" row.
		new PacketIO().readFrom(111, ScreensTest.reply((byte) 0));
		assertTrue(Harness.await(() -> {
			synchronized (GameData.menuEntries) {
				return GameData.menuEntries.size() == 1 && label(0).equals("Kh\u00f4ng c\u00f3 giao d\u1ecbch");
			}
		}, 2000));
		// a quiz question (134: cost, id, text, choices): one row per answer; the answer is 135
		new PacketIO().readFrom(134, ScreensTest.reply((short) 5, 77, "Sky? 1 blue 2 red", (byte) 2));
		assertEquals(157, GameData.currentMenu.id);
		assertEquals(2, GameData.menuEntries.size());
		screens.pick(1);
		// Row 1 answers choice 2 and echoes the question's cost 5 and id 77.
		assertArrayEquals(bytes((short) 5, 77, (byte) 2), sent(135));
		screens.key(-7);
		// a guild found (38) and chosen is the one that the city war requests name
		new PacketIO().readFrom(38, ScreensTest.reply(0, 0, (byte) 1, 7, "Thanh Long"));
		assertEquals(156, GameData.currentMenu.id);
		screens.pick(0);
		run(95);
		// The chosen guild's id 7 is sent as a short.
		assertArrayEquals(bytes((short) 7), sent(140));
		// war info opens without the names of the last list, until its reply brings its own
		MainCanvas.nameList.addElement("1. Hero");
		run(97);
		assertEquals(238, GameData.currentMenu.id);
		assertEquals(0, GameData.menuEntries.size());
		new PacketIO().readFrom(142, ScreensTest.reply("War", (byte) 1, "Guild A"));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 2, 2000));
		assertEquals("Guild A", label(1));
		// the officer's tabs ask for their lines (99) with their value
		screens.key(-7);
		run(67);
		assertEquals(145, GameData.currentMenu.id);
		assertArrayEquals(bytes((byte) 7), sent(99));
		new PacketIO().readFrom(99, ScreensTest.reply((byte) 1, "1. Hero"));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 1, 2000));
	}

	@Test
	public void topUpFormSendsTheCardAndGetsNoKey() throws Exception {
		screens.key(-7);
		int row = 0;
		while (!label(row).equals("N\u1ea1p th\u1ebb"))
			row++;
		screens.pick(row);
		fill(0, "SER1");
		fill(1, "pw");
		screens.key(-6);
		// 114 {id, account, serial, card password, 0}
		assertArrayEquals(bytes(0, PlayerData.playerName, "SER1", "pw", 0), sent(114));
		// the refusal is a notice; nothing else changes
		new PacketIO().readFrom(255, ScreensTest.reply("Ch\u01b0a thanh to\u00e1n"));
		ScreensTest.dialogOpen();
		// The refusal leaves the game menu open.
		assertEquals(GameEventHandler.GAME_MENU, GameData.currentMenu.id);
	}
}
