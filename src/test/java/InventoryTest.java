/*
 * Feeds hand-built reply bytes through PacketIO.readFrom and checks where each slot lands in
 * Item's static lists, then calls Item.addToList directly. The lists are static and shared between
 * tests, so each test empties them first. The MIDlet is started once for the class, before any
 * reply is read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bag replies 44 / 46 (ItemSlot.read: i8 count, ITEM45) and Item's stack rules. */
public class InventoryTest {
	ByteArrayOutputStream bytes;
	DataOutputStream out;

	@BeforeClass
	public static void midlet() throws Exception {
		Harness.startMidlet("127.0.0.1:8080");
	}

	@Before
	public void clear() {
		Item.allItems.removeAllElements();
		Item.equipped.removeAllElements();
		Item.warehouse.removeAllElements();
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	DataInputStream in() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** One slot: count, then ITEM45; a pet (category 24) carries its sub kind in the pet block. */
	void slot(int count, int category, int id, int subKind) throws Exception {
		// The fields must match what ItemSlot.read consumes byte for byte, or the next slot in the
		// same stream starts at the wrong byte.
		out.writeByte(count);
		out.writeByte(category);
		out.writeInt(id);
		out.writeShort(0);
		MainCanvas.writeString(out, "item" + id);
		out.writeByte(1);
		if (category != 24) {
			// Payload length 2, then one char 7, which the first test reads back as payload[0].
			out.writeShort(2);
			out.writeChar(7);
			return;
		}
		out.writeShort(2);
		out.writeByte(0);
		// In the pet block the id and this name come back as the item's, and the second int, 100,
		// as maxDurability.
		out.writeInt(id);
		MainCanvas.writeString(out, "pet" + id);
		out.writeByte(subKind);
		out.writeByte(1);
		out.writeInt(30);
		out.writeInt(100);
		for (int i = 0; i < 5; i++)
			out.writeShort(i);
	}

	@Test
	public void bagListSortsBuffsStoredPetsAndItems() throws Exception {
		out.writeByte(3);
		// Category 21 goes to Item.equipped, 24 to Item.warehouse and 2 to Item.allItems, as the
		// asserts below check.
		slot(1, 21, 10, 0);
		slot(1, 24, 11, 0);
		slot(4, 2, 12, 0);
		new PacketIO().readFrom(44, in());
		assertEquals(10, ((ItemSlot) Item.equipped.elementAt(0)).item.id);
		Item pet = ((ItemSlot) Item.warehouse.elementAt(0)).item;
		assertEquals("pet11", pet.name);
		assertEquals(100, pet.maxDurability);
		assertEquals(4, ((ItemSlot) Item.allItems.elementAt(0)).count);
		assertEquals(7, ((ItemSlot) Item.allItems.elementAt(0)).item.payload[0]);
	}

	@Test
	public void itemUpdateAddsSetsAndRemovesAStack() throws Exception {
		// Three updates of item 20 on one stream: 3 adds a stack, 5 replaces the count instead of
		// making 8, and 0 removes it.
		slot(3, 2, 20, 0);
		slot(5, 2, 20, 0);
		slot(0, 2, 20, 0);
		DataInputStream in = in();
		PacketIO io = new PacketIO();
		io.readFrom(46, in);
		assertEquals(3, ((ItemSlot) Item.allItems.elementAt(0)).count);
		io.readFrom(46, in);
		assertEquals(1, Item.allItems.size());
		assertEquals(5, ((ItemSlot) Item.allItems.elementAt(0)).count);
		io.readFrom(46, in);
		assertEquals(0, Item.allItems.size());
	}

	@Test
	public void stacksStopAt99AndListsAtTheirLimit() {
		Item stacked = new Item();
		stacked.id = 1;
		Item other = new Item();
		other.id = 2;
		// With a list limit of 1: 90 fits, 90+10 would pass 99 and is refused, a second item finds
		// the list full, and 9 more reaches exactly 99.
		assertTrue(Item.addToList(stacked, 90, Item.allItems, 1));
		assertFalse(Item.addToList(stacked, 10, Item.allItems, 1));
		assertFalse(Item.addToList(other, 1, Item.allItems, 1));
		assertTrue(Item.addToList(stacked, 9, Item.allItems, 1));
		assertEquals(99, ((ItemSlot) Item.allItems.elementAt(0)).count);
	}
}
