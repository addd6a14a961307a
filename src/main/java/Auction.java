import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * An auction entry: listings holds the entries on offer (reply 59, and the crafting list that
 * request 130 asks for), bids the search results (reply 64).
 */
public class Auction implements Actionable {
	public static Vector listings = new Vector();
	public static Vector bids = new Vector();
	public int id;
	public String text;
	/** The level request 130 asks the crafting list for. */
	public byte level;

	/** 130: i8 level. */
	public void writeTo(int cmd, DataOutputStream out) throws Exception {
		out.writeByte(level);
	}

	/**
	 * An entry is i32 id, str text. 59: u8 n, n×{u8 0, entry} (PacketIO adds each to listings).
	 * 126: entry, added to listings. 127: i32 id, that entry leaves listings.
	 * 130 (the reply to request 130): u8 n, n×entry, added to listings.
	 */
	public void readFrom(int cmd, DataInputStream in) throws Exception {
		if (cmd == 127) {
			int id = in.readInt();
			// Walks backwards so that removing an entry does not skip the next one; every entry
			// with the id goes.
			for (int i = listings.size() - 1; i >= 0; i--)
				if (((Auction) listings.elementAt(i)).id == id)
					listings.removeElementAt(i);
		} else if (cmd == 130) {
			// in.read() gives an unsigned count of 0..255, or -1 at end of stream, which the loop
			// treats as no entries.
			for (int n = in.read(); n > 0; n--) {
				Auction entry = new Auction();
				entry.read(in);
				listings.addElement(entry);
			}
		} else {
			// Every other reply (59 and 64 included) fills this object itself; only 126 also adds
			// it to listings here.
			read(in);
			if (cmd == 126)
				listings.addElement(this);
		}
	}

	private void read(DataInputStream in) throws Exception {
		id = in.readInt();
		text = MainCanvas.readString(in);
	}
}
