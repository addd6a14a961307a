/*
 * Items are identified by id alone: equals matches another Item or an ItemSlot with the same id,
 * which lets Vector.indexOf find an Item inside lists of ItemSlot. getById looks an id up in the
 * cache, then the equipped slots, then allItems, and otherwise sends a command 45 request and
 * caches a placeholder named "???". readFrom fills an item from a command 45 reply. addToList and
 * removeFromList keep per-slot counts in the shared static lists, and removing the last of an item
 * from allItems puts it back into the cache.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Item implements Actionable {
    public int id;
    public byte subKind;
    public String name;
    public int maxDurability;
    public int durability;
    public int refId;
    public byte kind;
    public char[] payload;
    public byte category;
    public short statA;
    public short statB;
    public short statC;
    public short statD;
    public short statE;
    public int refCount;
    public byte count;
    public int amount;
    public int price;
    public int priceLevel;
    public byte quality;
    public int flags;
    /**
     * Holds ItemSlot elements, since getById casts what it finds here to ItemSlot.
     */
    public static Vector allItems;
    public static Vector slots;
    public static Vector recent;
    public static Vector pending;
    public static Vector pendingRemove;
    public static Vector loaded;
    public static Vector queue;
    /**
     * Keyed by Integer id and shared by getById and removeFromList.
     */
    public static ObjectCache cache;
    public static Vector equipped, warehouse, items, stash, shopItems, rewardItems;

    static {
        allItems = new Vector(128);
        slots = new Vector(24);
        recent = new Vector(10);
        pending = new Vector();
        pendingRemove = new Vector();
        loaded = new Vector();
        queue = new Vector();
        cache = new ObjectCache(128);
        equipped = new Vector();
        warehouse = new Vector();
        items = new Vector();
        stash = new Vector();
        shopItems = new Vector();
        rewardItems = new Vector();
    }

    public Item() {
        this.name = "???";
        this.refCount = 0;
    }

    public static synchronized Item getById(int id) {
        if (id == 0)
            return null;

        Item instance;

        // A cache miss falls through to the eight equipment slots; a hit there is returned without
        // being cached.
        if ((instance = (Item) cache.get(new Integer(id))) == null) {
            int index;
            for (index = 0; index < 8; ++index)
                if (PlayerData.equipSlots[index] != null && PlayerData.equipSlots[index].id == id)
                    return PlayerData.equipSlots[index];

            (instance = new Item()).id = id;

            // indexOf calls instance.equals on each element, and equals accepts an ItemSlot, so a
            // probe Item that has only an id still finds its slot.
            if ((index = allItems.indexOf(instance)) != -1)
                instance = ((ItemSlot) allItems.elementAt(index)).item;
            else
                MainCanvas.network.send(instance, 45);

            // The request placeholder is cached too, so repeat calls return the same object
            // instead of sending again.
            cache.put(new Integer(id), instance);
        }

        return instance;
    }

    public static boolean addToList(final Item item, final int qty, final Vector list, final int limit) {
        int index;
        // A new item needs room under limit; an existing one only needs its total to stay within
        // 99, e.g. a count of 95 plus 5 gives 100 and is refused.
        if ((index = list.indexOf(item)) == -1) {
            if (list.size() >= limit)
                return false;

            final ItemSlot slot;
            (slot = new ItemSlot()).item = item;
            slot.count += qty;
            list.addElement(slot);
        } else {
            if (((ItemSlot) list.elementAt(index)).count + qty > 99)
                return false;

            ((ItemSlot) list.elementAt(index)).count += qty;
        }

        return true;
    }

    public static void removeFromList(final ItemSlot slot, final int qty, final Vector list) {
        // Removing exactly the held count drops the slot; any other qty just lowers the count.
        if (slot.count == qty) {
            // Items leaving allItems go back into the cache so getById can still return them.
            if (list.equals(allItems))
                cache.put(new Integer(slot.item.id), slot.item);

            list.removeElement(slot);
        } else
            slot.count -= qty;
    }

    public final boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o instanceof Item)
            return ((Item) o).id == this.id;
        if (o instanceof ItemSlot)
            return ((ItemSlot) o).item.id == this.id;

        return false;
    }

    /**
     * Only the id is written, whatever the command.
     */
    public final void writeTo(final int cmd, final DataOutputStream out) throws Exception {
        out.writeInt(this.id);
    }

    /**
     * Read order is category, id, refId, name, kind, then a byte length. payload gets half that many
     * chars, e.g. 10 bytes give 5 chars.
     */
    public final void readFrom(final int cmd, final DataInputStream in) throws Exception {
        if (cmd != 45)
            return;
        category = in.readByte();
        id = in.readInt();
        // Masked to unsigned, so a stored -1 becomes 65535.
        refId = (0xFFFF & in.readShort());
        name = MainCanvas.readString(in);
        kind = in.readByte();
        int count;
        if ((count = (0xFFFF & in.readShort())) == 0)
            payload = new char[0];
        else if (category == 24) {
            this.payload = new char[count / 2];
            in.readByte();
            id = in.readInt();
            name = MainCanvas.readString(in);
            subKind = in.readByte();
            kind = in.readByte();
            durability = in.readInt();
            maxDurability = in.readInt();
            statA = in.readShort();
            statB = in.readShort();
            statC = in.readShort();
            statD = in.readShort();
            statE = in.readShort();
        } else {
            this.payload = new char[count / 2];
            for (int index = 0; index < count / 2; ++index)
                this.payload[index] = in.readChar();
        }
    }
}
