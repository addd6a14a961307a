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
		NetworkThread.serverAddress = getAppProperty("Server-Address");
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static String getAppId() {
		String appId = "m10003";
		return appId;
	}

	public static String getChannelId() {
		String channelId = "100011";
		return channelId;
	}

	public static String getServerUrl() {
		String url = "socket://203.0.113.10:14000";
		return url;
	}
	public static short serverId = 0;
	public static int serverVersion = 0;
}
