import java.io.DataInputStream;
import java.util.Vector;

/**
 * A skill set (stance) of the own player. index 1..5 picks its skill-bar record (6 + index);
 * 0 is none. stats[5] is pushed by reply 98 field 13.
 */
public class Combat {
	/** Every set read so far, one per index. */
	public static Vector list = new Vector();
	public byte index;
	public short[] stats = new short[6];

	/** The set with this index; an unknown index gets a new empty set. */
	public static Combat find(byte index) {
		for (int i = 0; i < list.size(); i++)
			if (((Combat) list.elementAt(i)).index == index)
				return (Combat) list.elementAt(i);
		Combat combat;
		(combat = new Combat()).index = index;
		list.addElement(combat);
		return combat;
	}

	/** Makes this the set in use and tells the server with request 58. */
	public void start() {
		MainCanvas.playerData.active = this;
		// active is set before the request goes.
		MainCanvas.sendMessage(null, 58);
	}

	/**
	 * 26 (an entry of a list) and 107 (the set now in use): i8 index, 6×i16 stats. The set replaces
	 * the one with its index in list; 107 also makes it the own player's active set.
	 */
	public void readFrom(int cmd, DataInputStream in) throws Exception {
		index = in.readByte();
		for (int i = 0; i < 6; i++)
			stats[i] = in.readShort();
		// find adds a set for an unknown index, so indexOf never gives -1. This object then takes
		// that place, keeping one set per index.
		list.setElementAt(this, list.indexOf(find(index)));
		if (cmd == 107)
			MainCanvas.playerData.active = this;
	}
}
