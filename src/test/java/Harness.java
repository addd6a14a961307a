import java.io.File;
import java.io.FileWriter;

/** Starts the Tribe MIDlet once per test JVM in MicroEmulator's headless host, on the test's own class loader. */
public final class Harness {
	private static boolean started;

	public static synchronized void startMidlet(String serverAddress) throws Exception {
		// The flag is set before launching, so a start that fails is never tried again in this
		// JVM.
		if (started)
			return;
		started = true;
		final File jad = File.createTempFile("tribe", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		// The Server-Address property comes from the caller; later calls with another address are
		// ignored.
		writer.write("MIDlet-1: Tribe, , Tribe\nMIDlet-Name: Tribe\nMIDlet-Vendor: Tribe\nMIDlet-Version: 1.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\nServer-Address: " + serverAddress + "\n");
		writer.close();
		Thread midlet = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "Tribe" });
			}
		};
		// As a daemon thread, the headless emulator cannot keep the JVM alive after the tests end.
		midlet.setDaemon(true);
		midlet.start();
		// This waits at most 100 × 100 ms = 10 s, then returns even if either field is still null.
		for (int i = 0; i < 100 && (Tribe.gameCanvas == null || MainCanvas.midlet == null); i++)
			Thread.sleep(100);
	}

	/** Waits up to the given time for a condition that another thread makes true. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	public static boolean await(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// Polling every 50 ms, it returns false only once the deadline has passed with the
			// condition still false.
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}
}
