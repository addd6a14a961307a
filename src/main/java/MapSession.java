/**
 * The channel for server types 10, 11 and 14. Its own transport is not in this code: it talks over
 * the game server's HTTP path like a NetworkThread of the same type. host, user and token are the
 * chosen server entry's fields 2 to 4.
 */
public final class MapSession implements Channel {
	public static String host;
	public static String user;
	public static String token;
	public Channel thread;

	public MapSession(PacketIO packetIO, int type) {
		// Every call goes to this thread. host, user and token are not read by this class.
		thread = new NetworkThread(packetIO, type);
	}

	public void send(Actionable actionable, int cmd) {
		thread.send(actionable, cmd);
	}

	public void enqueue(Actionable actionable, int cmd) {
		thread.enqueue(actionable, cmd);
	}

	public void close() {
		thread.close();
	}

	public void setLogin(String account, String password) {
		thread.setLogin(account, password);
	}

	public void checkIdle(int mode, long now) {
		thread.checkIdle(mode, now);
	}
}
