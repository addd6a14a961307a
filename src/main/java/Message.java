/**
 * A dialog in MainCanvas.messageQueue (code, target id, text, buttons; kind picks the look), or an
 * entry of a server list (talk options, mailbox, quiz) made with a target id and a title.
 */
public class Message {
	public int code;
	public int target;
	public String text;
	/** The 4th value of showMessage: -1 a confirm button, 1 yes and no. */
	public int buttons;
	public byte kind;
	public int value;
	/** A name that goes with the dialog, or the title of a list entry. */
	public String extra;
	public byte count;
	public short cost;

	public Message(int code, int target, String text, int buttons) {
		this.code = code;
		this.target = target;
		this.text = text;
		this.buttons = buttons;
	}

	/** The entry's text is set afterwards; until then it is the title too. */
	public Message(int target, String title) {
		this.target = target;
		this.extra = title;
		this.text = title;
	}

	/** A dialog equal to one already queued is not queued again. */
	public boolean equals(Object o) {
		Message m;
		// buttons, kind, value and extra are ignored. The other message's text must not be null.
		return o instanceof Message && (m = (Message) o).code == code && m.target == target && m.text.equals(text);
	}
}
