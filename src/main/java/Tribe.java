/*
 * Serves as the MIDlet entry point. The constructor creates the game canvas and starts its thread,
 * startApp records the descriptor's Server-Address for NetworkThread and shows the canvas, and
 * pauseApp forwards to hideNotify. Static accessors return fixed identifiers.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tribe extends MIDlet {
	public static String version = "";
	public static boolean isRunning = false;
	public static MainCanvas gameCanvas = null;
	public Display display = null;

	public Tribe() {
		gameCanvas = new MainCanvas(this);
		display = Display.getDisplay(this);
		new Thread(gameCanvas).start();
	}

	public void startApp() {
		// Read on every start or resume; it is null when the property is absent, so parseUrl keeps
		// its fixed gateway.
		NetworkThread.serverAddress = getAppProperty("Server-Address");
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static String getAppId() {
		return "m10003";
	}

	public static String getChannelId() {
		return "100011";
	}

	public static String getServerUrl() {
		return "socket://203.0.113.10:14000";
	}
	public static short serverId = 0;
	public static int serverVersion = 0;
}
