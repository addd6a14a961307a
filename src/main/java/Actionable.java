import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * What a queued request is: it writes its payload for a command and reads the answer to it.
 */
public interface Actionable {
	/**
	 * cmd lets one class serve several commands, each with its own payload layout.
	 */
	void writeTo(int cmd, DataOutputStream out) throws Exception;

	void readFrom(int cmd, DataInputStream in) throws Exception;
}
