import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A loot prompt: MainCanvas asks for each item in turn whether to pick it up; an accepted item's
 * value becomes its id, a skipped one stays 0.
 */
public class Request implements Actionable {
	public String[] labels;
	public int[] defaults;
	public int[] values;
	public int index;
	/** When the prompt came; it expires after 30 s. */
	public long time;

	/** 76: u8 n, n×{i32 itemId, str name}. The prompt joins MainCanvas.requestQueue. */
	public void readFrom(int cmd, DataInputStream in) throws Exception {
		// read() gives 0..255 here, or -1 at end of stream, and a negative size makes the array
		// allocations throw.
		int n = in.read();
		labels = new String[n];
		defaults = new int[n];
		// Every value starts at 0, so an item the player never answers is sent back as skipped.
		values = new int[n];
		for (int i = 0; i < n; i++) {
			defaults[i] = in.readInt();
			labels[i] = MainCanvas.readString(in);
		}
		time = System.currentTimeMillis();
		MainCanvas.requestQueue.addElement(this);
	}

	/** 77: u8 n, n×i32 value (the item id, or 0 when skipped). */
	public void writeTo(int cmd, DataOutputStream out) throws Exception {
		// writeByte keeps only the low 8 bits, matching the u8 count of 76.
		out.writeByte(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
	}
}
