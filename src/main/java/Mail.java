/**
 * The mail being written (forms 236 / 237); MainCanvas.pendingMail holds it while its screen is
 * open.
 */
public class Mail {
	/** Dialog 51 drops the mail: its screen is left. */
	public void close() {
		// The mail has no state of its own to release, so leaving its screen is the whole drop.
		GameEventHandler.leaveScreen();
	}
}
