import java.io.DataInputStream;

/** An item with a count in a list (bag, storage, shop ...). Equal to a slot or item with the same item id. */
public class ItemSlot {
	public Item item;
	public byte count;
	/** Where the slot is listed: the storage place from reply 50, 99 for NPC goods. */
	public byte location;

	/** 44, 46: i8 count, ITEM45 (count 0 in 46 removes the item). */
	public static ItemSlot read(DataInputStream in) throws Exception {
		ItemSlot slot = new ItemSlot();
		// In 44 and 46 the count comes before the item, so it is read first.
		slot.count = in.readByte();
		(slot.item = new Item()).readFrom(45, in);
		return slot;
	}

	public boolean equals(Object o) {
		// Count and location are ignored: two slots of one item are equal, and so is an Item with
		// the same id.
		return o instanceof ItemSlot ? ((ItemSlot) o).item.id == item.id : o instanceof Item && ((Item) o).id == item.id;
	}
}
