import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Another player in a list: friendList (replies 32, 38, 145) or blockList (chat from these ids is
 * dropped). Equal by id.
 */
public class Friend implements Actionable {
	public static Vector friendList = new Vector();
	public static Vector blockList = new Vector();
	public int id;
	public String name;
	/** Online status from reply 32. */
	public byte status;
	/** The operation request 24 asks for (the dialog's choice). */
	public byte type;

	public Friend(int id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		// Equal by id alone, so new Friend(id) probes find entries whatever their name.
		return o instanceof Friend && ((Friend) o).id == id;
	}

	/** 24: i32 id, i8 type, str name. */
	public void writeTo(int cmd, DataOutputStream out) throws Exception {
		out.writeInt(id);
		out.writeByte(type);
		MainCanvas.writeString(out, name);
	}

	/**
	 * 26 (block list, at map entry): u8 n, n×{i32 id, str name}. 102 (blocked): i32 id, str name.
	 * 105 (unblocked): i32 id.
	 */
	public void readFrom(int cmd, DataInputStream in) throws Exception {
		if (cmd == 26) {
			// 26 replaces the whole list.
			blockList.removeAllElements();
			// Unsigned count of 0..255; -1 at end of stream reads as none.
			for (int n = in.read(); n > 0; n--)
				blockList.addElement(read(in));
		} else if (cmd == 102) {
			Friend friend = read(in);
			// 102 adds only an id not yet blocked.
			if (!blockList.contains(friend))
				blockList.addElement(friend);
		} else if (cmd == 105)
			blockList.removeElement(new Friend(in.readInt()));
	}

	private static Friend read(DataInputStream in) throws Exception {
		Friend friend = new Friend(in.readInt());
		friend.name = MainCanvas.readString(in);
		return friend;
	}
}
