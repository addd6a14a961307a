/**
 * The connection the client talks through: NetworkThread, or MapSession for server types 10, 11 and 14.
 */
public interface Channel {
	/** Queues the request unless one with this command is still unanswered, and marks the client busy. */
	void send(Actionable actionable, int cmd);

	/** Queues the request, fire and forget. */
	void enqueue(Actionable actionable, int cmd);

	/**
	 * Ends this connection. Switching servers builds a new Channel, as enterServer does, rather
	 * than reopening this one.
	 */
	void close();

	/** New account and password from the centre: the game key is derived from them again. */
	void setLogin(String account, String password);

	/** Called periodically: replaces a connection stuck sending for 25 s; in mode 0 also sends request 0. */
	void checkIdle(int mode, long now);
}
