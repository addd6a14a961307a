import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The screens and dialogs on the running MIDlet: keys go through MainCanvas.keyPressed and its
 * game loop, taps through the pointer handlers and paint, and what is sent is caught by a channel
 * standing in for the connection.
 */
public class ScreensTest {
	/** The connection: keeps each request's command and data. */
	static final class Wire implements Channel {
		final Vector sent = new Vector();

		public void send(Actionable actionable, int cmd) {
			// Both paths record, so a test sees a request however it was sent.
			enqueue(actionable, cmd);
		}

		public void enqueue(Actionable actionable, int cmd) {
			sent.addElement(new Object[] {new Integer(cmd), actionable});
		}

		public void close() {
		}

		public void setLogin(String account, String password) {
		}

		public void checkIdle(int i, long now) {
		}

		/**
		 * Only for requests a PacketIO wrote; others go through lastSent.
		 */
		PacketIO last(int cmd) {
			return (PacketIO) lastSent(cmd);
		}

		/** The last request of a command, whatever Actionable wrote it. */
		Object lastSent(int cmd) {
			// Scans from the end, so the newest request of a command wins.
			for (int i = sent.size() - 1; i >= 0; i--) {
				Object[] request = (Object[]) sent.elementAt(i);
				if (((Integer) request[0]).intValue() == cmd)
					return request[1];
			}
			return null;
		}
	}

	MainCanvas canvas;
	Image screen;
	Wire wire = new Wire();
	Channel network, centre;

	@Before
	public void start() throws Exception {
		Harness.startMidlet("127.0.0.1:8080");
		canvas = Tribe.gameCanvas;
		screen = Image.createImage(ChatController.screenWidth, ChatController.screenHeight);
		// the device paints the canvas: the start-up runs to the start menu
		assertTrue(Harness.await(() -> MainCanvas.gameState != 0, 30000));
		hideCanvas(false);
		// The real channels are kept and the wire takes both places, so nothing leaves the test;
		// stop puts them back.
		network = MainCanvas.network;
		centre = MainCanvas.networkThread;
		MainCanvas.network = MainCanvas.networkThread = wire;
		// These statics outlive each test, so every test starts on the map state with no dialog,
		// menu or pause.
		MainCanvas.messageQueue.removeAllElements();
		MainCanvas.menuOpen = false;
		MainCanvas.paused = false;
		MainCanvas.gameState = 1;
		GameData.currentMenu = null;
	}

	@After
	public void stop() {
		MainCanvas.network = network;
		MainCanvas.networkThread = centre;
		MainCanvas.gameState = 1;
	}

	void paint() {
		canvas.paint(screen.getGraphics());
	}

	/** Shows a form instead of the canvas, so that only the test paints it; false shows the canvas again. */
	void hideCanvas(boolean hide) throws Exception {
		MainCanvas.screenDisplay.setCurrent(hide ? MainCanvas.inputScreen : canvas);
		// Waits until the switch has taken effect, whichever way it went.
		assertTrue(Harness.await(() -> (MainCanvas.screenDisplay.getCurrent() == canvas) != hide, 2000));
		Thread.sleep(200);
	}

	static Thread loop;

	/**
	 * A key as the phone delivers it; the game loop hands it to the dialog or the screen. It is pressed
	 * while the loop sleeps off its pass: a pass clears the keys it has read, and one pressed during the
	 * pass (a dialog opening, say) would be cleared unread.
	 */
	void key(int key) throws Exception {
		// Found once and kept: the thread with MainCanvas.run on its stack is the game loop.
		if (loop == null)
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run"))
						loop = t;
		// Skips the java.lang.Thread frames on top, which are the sleep. When the next frame is
		// run itself, the loop is between passes, not inside one.
		assertTrue(Harness.await(() -> {
			StackTraceElement[] stack = loop.getStackTrace();
			int i = 0;
			while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread"))
				i++;
			return i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
		}, 2000));
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		// Both zero means the loop has read and cleared the key.
		assertTrue(Harness.await(() -> MainCanvas.menuKey == 0 && MainCanvas.pendingKey == 0, 2000));
	}

	/** A tap released at (x, y), which the next paint hands to the screen. */
	void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		// Needs a current screen. It is done once the paint has taken the tap.
		assertTrue(Harness.await(() -> GameData.currentMenu.touchEvent == 0 && MainCanvas.menuKey == 0, 2000));
	}

	void open(int id) {
		GameData.currentMenu = GameEventHandler.pushFrame(null, null, id);
		GameEventHandler.buildMenu(id);
	}

	String label(int row) {
		return (String) ((Object[]) GameData.menuEntries.elementAt(row))[2];
	}

	/** Selects a row of the current screen with the keys. */
	void pick(int row) throws Exception {
		// -2 moves the cursor one row down and -1 one row up; -5 then selects.
		while (GameData.currentMenu.cursor != row)
			key(GameData.currentMenu.cursor < row ? -2 : -1);
		key(-5);
	}

	/** Types text into the open InputScreen prompt and confirms it. */
	static void type(String text) {
		MainCanvas.inputScreen.inputField.setString(text);
		MainCanvas.inputScreen.commandAction(InputScreen.okCommand, MainCanvas.inputScreen);
	}

	/** Waits until the game loop has opened the dialog at the head of the queue. */
	static void dialogOpen() throws Exception {
		assertTrue(Harness.await(() -> MainCanvas.menuOpen, 2000));
	}

	static DataInputStream reply(Object... fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object field : fields) {
			// The boxed type sets the width. A String goes through writeString, a Byte takes 1
			// byte and a Short 2. Anything else is cast to Integer and takes 4, so plain int
			// literals are 4 bytes.
			if (field instanceof String)
				MainCanvas.writeString(out, (String) field);
			else if (field instanceof Byte)
				out.writeByte((Byte) field);
			else if (field instanceof Short)
				out.writeShort((Short) field);
			else
				out.writeInt((Integer) field);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void loadingBarFillsThenTheStartMenuOpens() throws Exception {
		// From here only the test paints, so the stages move only with its paints.
		hideCanvas(true);
		MainCanvas.gameState = 0;
		MainCanvas.stage = 1005;
		paint();
		// stage 1006 next: 60 % = 12 segments of 6 px from barX + 2
		int barX = (ChatController.screenWidth - 122) / 2, barY = ChatController.screenHeight - 15;
		// 11 * 6 + 3 = 69. The middle of segment 12 (barX + 71) is filled; the middle of segment
		// 13 (barX + 77) is still black.
		assertEquals(0xf39800, pixel(screen, barX + 2 + 11 * 6 + 3, barY + 3));
		assertEquals(0, pixel(screen, barX + 2 + 12 * 6 + 3, barY + 3));
		// At most ten more paints to reach the start menu, so a stuck start-up fails instead of
		// looping.
		for (int i = 0; i < 10 && MainCanvas.gameState != 1; i++)
			paint();
		paint();
		hideCanvas(false);
		assertEquals(186, GameData.currentMenu.id);
		assertEquals("\u0110\u0103ng nh\u1eadp", label(0));
		// the title bar in the theme's colour
		assertEquals(BaseMenu.colors[BaseMenu.themeIndex][3], pixel(screen, 2, 10));
	}

	@Test
	public void chosenServerAndTheListComeBackFromTheRecords() throws Exception {
		open(186);
		pick(2);
		assertEquals(187, GameData.currentMenu.id);
		// Reply 150: a count of 2, then five strings per server.
		new PacketIO().readFrom(150, reply((byte) 2, "One", "http://127.0.0.1:1/a/G", "h", "u", "t",
				"Two", "http://127.0.0.1:2/a/G", "h", "u", "t"));
		assertTrue(Harness.await(() -> GameData.menuEntries.size() == 2, 2000));
		// by touch: the first tap moves the cursor to the row, the second picks it
		int y = 9 + ChatController.boxHeight + 4 + ChatController.textHeight + 4 + 2;
		tap(20, y);
		assertEquals(1, GameData.currentMenu.cursor);
		tap(20, y);
		assertTrue(Harness.await(() -> GameData.currentMenu.id == 186, 2000));
		assertEquals("M\u00e1y ch\u1ee7: Two", label(2));
		// The in-memory copies are wiped before reloading, so the values can only come from
		// records 1 and 5.
		MainCanvas.accountFields = new String[5];
		MainCanvas.serverEntries.removeAllElements();
		MainCanvas.loadRecords(1);
		MainCanvas.loadRecords(5);
		assertEquals("Two", MainCanvas.accountFields[0]);
		assertEquals(2, MainCanvas.serverEntries.size());
	}

	@Test
	public void registerFormSendsItsThreeFields() throws Exception {
		open(186);
		pick(1);
		assertEquals(191, GameData.currentMenu.id);
		pick(0);
		assertEquals("T\u00e0i kho\u1ea3n", MainCanvas.inputScreen.getTitle());
		type("alice");
		pick(1);
		type("pw1");
		pick(2);
		type("0901");
		assertEquals("T\u00e0i kho\u1ea3n: alice", label(0));
		// The password shows masked.
		assertEquals("M\u1eadt kh\u1ea9u: ***", label(1));
		// The left soft key confirms the form; request 10 carries the three fields in order.
		key(-6);
		assertArrayEquals(new String[] {"alice", "pw1", "0901"}, (String[]) wire.last(10).data);
	}

	@Test
	public void loginSendsTheAccountAndRemembersItInRecord1() throws Exception {
		MainCanvas.playerData.playerId = 0;
		open(186);
		pick(0);
		pick(0);
		type("bob");
		pick(1);
		type("secret");
		key(-6);
		PacketIO login = wire.last(9);
		assertArrayEquals(new String[] {"bob", "secret"}, (String[]) login.data);
		// no role remembered: the answer opens the server list
		login.readFrom(9, reply("bob", "token"));
		assertEquals(188, GameData.currentMenu.id);
		// Saved, blanked and reloaded: the account and password must come back from record 1.
		MainCanvas.saveRecords(1);
		GameData.account = "";
		MainCanvas.loadRecords(1);
		assertEquals("bob", GameData.account);
		assertEquals("secret", GameData.password);
	}

	@Test
	public void roleIsChosenOrCreatedAndTheWorldEntered() throws Exception {
		open(0);
		MainCanvas.playerData.playerId = 0;
		// One role, id 77, named Hero; the byte after the name comes back in request 3.
		new PacketIO().readFrom(1, reply(0, 0, (byte) 1, 77, "Hero", (byte) 2));
		assertEquals(193, GameData.currentMenu.id);
		pick(0);
		dialogOpen();
		canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> wire.last(3) != null, 2000));
		assertArrayEquals(new int[] {77, 2}, (int[]) wire.last(3).data);
		pick(1);
		assertEquals(194, GameData.currentMenu.id);
		pick(0);
		type("Nova");
		assertEquals("Bi\u1ec7t danh: Nova", label(0));
		pick(1);
		key(-6);
		Object[] create = (Object[]) wire.last(5).data;
		assertEquals("Nova", create[1]);
		assertArrayEquals(new int[] {1, 0, 0}, (int[]) create[0]);
		// reply 5 (the world's data) ends so: the next paint enters the map and asks for what is on it
		MainCanvas.stage = 1;
		MainCanvas.gameState = 4;
		assertTrue(Harness.await(() -> GameData.currentMenu.id == 0 && wire.last(7) != null, 2000));
		assertNotNull(wire.last(26));
	}

	@Test
	public void dialogButtonsAnswerBySelectAndTheRightSoftKeyDeclines() throws Exception {
		open(0);
		MainCanvas.showMessage(129, 7, "S\u1eeda?", 1, 5);
		dialogOpen();
		canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> MainCanvas.messageQueue.isEmpty(), 2000));
		assertArrayEquals(new int[] {3, 5, 7, 0, 0, 0}, (int[]) wire.last(129).data);
		MainCanvas.showMessage(153, 7, "X\u00f3a?", 1);
		dialogOpen();
		// -4 moves the selection off the first button, so select declines and no request 153 is
		// sent.
		key(-4);
		canvas.keyPressed(-5);
		assertTrue(Harness.await(() -> MainCanvas.messageQueue.isEmpty(), 2000));
		assertNull(wire.last(153));
	}

	@Test
	public void numberedChoiceAndCodeEntry() throws Exception {
		open(0);
		MainCanvas.showMessage(19, 5, "M\u1eddi v\u00e0o nh\u00f3m", 2);
		dialogOpen();
		// The digit key picks the choice, sending {dialog value 5, choice 2}.
		key(Canvas.KEY_NUM2);
		assertArrayEquals(new int[] {5, 2}, (int[]) wire.last(19).data);
		// code 120, choice 1: the last four digits of the player id must be typed
		MainCanvas.playerData.playerId = 104321;
		MainCanvas.showMessage(120, 9, "Ki\u1ec3m tra", 2, 44);
		dialogOpen();
		// 14 is not the last four digits of 104321, so confirming leaves the dialog queued.
		key(Canvas.KEY_NUM1);
		key(Canvas.KEY_NUM4);
		key(-6);
		assertEquals(1, MainCanvas.messageQueue.size());
		// After -3, the digits 4321 match the id, and confirming sends {9, 44, choice 1}.
		key(-3);
		for (int digit : new int[] {Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM1})
			key(digit);
		key(-6);
		assertArrayEquals(new int[] {9, 44, 1}, (int[]) wire.last(120).data);
	}

	@Test
	public void antiBotCodeIsTypedIntoTheDialogAndSent() throws Exception {
		open(0);
		BaseMenu.sign = new byte[] {1, 2, 3};
		key(Canvas.KEY_POUND);
		dialogOpen();
		// select on the dialog's input box opens the code prompt
		canvas.keyPressed(-5);
		assertEquals("Nh\u1eadp m\u00e3", MainCanvas.inputScreen.getTitle());
		type("ab12");
		key(-6);
		assertEquals("ab12", wire.last(92).data);
		// sign is static; it is set back to null for later tests.
		BaseMenu.sign = null;
	}

	@Test
	public void slotSkillGoesOffOnlyWhenItAndTheGlobalCooldownAreReady() throws Exception {
		DetailPanel wolf = new DetailPanel();
		wolf.type = 1;
		wolf.playerId = 9;
		PlayerData.current.activeDetail = wolf;
		int[] cooldown = (int[]) ((Object[]) Resources.skillData[0])[1];
		// A current value equal to the full one marks the skill and the global cooldown ready.
		cooldown[0] = cooldown[1];
		Resources.globalCooldown[0] = Resources.globalCooldown[1];
		BaseMenu.slotPage = 0;
		// A slot holds 1000 + skill index: 1000 is skill 0, and 1003 is skill 3.
		BaseMenu.slotItems[0][0] = 1000;
		open(0);
		key(Canvas.KEY_NUM1);
		assertArrayEquals(new int[] {9, 0, 1}, (int[]) wire.last(11).data);
		// Firing empties the cooldown, so the second press below sends nothing.
		assertEquals(0, cooldown[0]);
		wire.sent.removeAllElements();
		key(Canvas.KEY_NUM1);
		assertNull(wire.last(11));
		// the skill of the slot fired last is the one auto-fight repeats
		BaseMenu.slotItems[0][1] = 1003;
		key(Canvas.KEY_NUM2);
		assertEquals(3, PlayerData.current.skillIndex);
		// Statics set back for later tests.
		BaseMenu.slotItems[0][1] = 0;
		PlayerData.current.skillIndex = 0;
		PlayerData.current.activeDetail = null;
	}

	@Test
	public void everyFormEditsItsFieldsAndTheEmoticonReturnsToThePrompt() throws Exception {
		open(0);
		GameData.context = new Integer(0);
		BaseMenu.comboNames[0] = "";
		int[] forms = {18, 35, 103, 139, 152, 191, 192, 194, 196, 197, 205, 208, 233, 236, 237, 243, 245, 246};
		for (int id : forms) {
			GameEventHandler.handleCommand(id, new Object[] {new int[] {-3, 138}, "Nh\u1eadp s\u1ed1\uff1a"});
			for (int row = 0; row < GameData.menuEntries.size(); row++) {
				// Rows with fewer than four fields are not editable and are skipped.
				if (((Object[]) GameData.menuEntries.elementAt(row)).length < 4)
					continue;
				pick(row);
				assertNotEquals("S\u1eeda th\u00f4ng tin", MainCanvas.inputScreen.getTitle());
				type("12");
				String shown = label(row);
				// Masked fields show "12" as "**".
				assertTrue(id + ": " + shown, shown.endsWith(": 12") || shown.endsWith(": **"));
			}
			GameEventHandler.leaveScreen();
		}
		GameEventHandler.handleCommand(163, null);
		pick(0);
		MainCanvas.inputScreen.inputField.setString("hi");
		MainCanvas.inputScreen.commandAction(InputScreen.emojiCommand, MainCanvas.inputScreen);
		// A blank 90 x 75 sheet when none is loaded, so the picker can paint.
		if (EmoticonPicker.emoticonSheet == null)
			EmoticonPicker.emoticonSheet = Image.createImage(90, 75);
		MainCanvas.emoticonPicker.keyPressed(-5);
		MainCanvas.emoticonPicker.paint(screen.getGraphics());
		// Emoticon 0 is appended to the typed text as its tag.
		assertEquals("hi[\u8868\u60c50]", MainCanvas.inputScreen.inputField.getString());
	}

	@Test
	public void settingsAreSavedInRecord2() throws Exception {
		open(186);
		pick(3);
		assertEquals(GameEventHandler.SETTINGS, GameData.currentMenu.id);
		// The originals are kept to compute the expected values.
		boolean sound = MainCanvas.featureFlags[5];
		byte theme = BaseMenu.themeIndex;
		pick(0);
		pick(3);
		// Themes run 0 to 4 and are shown 1-based. From theme 4 the next is 0, shown as 1.
		assertEquals("Giao di\u1ec7n: " + ((theme + 1) % 5 + 1), label(3));
		// Memory is set back before reloading, so the toggled values can only come from record 2.
		MainCanvas.featureFlags[5] = sound;
		BaseMenu.themeIndex = theme;
		MainCanvas.loadRecords(2);
		assertEquals(!sound, MainCanvas.featureFlags[5]);
		assertEquals((theme + 1) % 5, BaseMenu.themeIndex);
		// Record 2 is written back with sound off and theme 0.
		MainCanvas.featureFlags[5] = false;
		BaseMenu.themeIndex = 0;
		MainCanvas.saveRecords(2);
	}

	@Test
	public void pauseLogoutExitAndDisconnect() throws Exception {
		open(0);
		key(-7);
		assertEquals(GameEventHandler.GAME_MENU, GameData.currentMenu.id);
		// Row 4 pauses and returns to the map.
		pick(4);
		assertTrue(MainCanvas.paused);
		assertEquals(0, GameData.currentMenu.id);
		// the right soft key resumes, and as on the map it opens the game menu
		key(-7);
		assertFalse(MainCanvas.paused);
		assertEquals(GameEventHandler.GAME_MENU, GameData.currentMenu.id);
		// logging out: the server is told (8) and the start menu opens
		pick(5);
		dialogOpen();
		key(-6);
		assertNotNull(wire.last(8));
		assertEquals(186, GameData.currentMenu.id);
		// exit ends the game loop at the next paint: here only the test paints
		hideCanvas(true);
		pick(4);
		assertEquals(14, MainCanvas.gameState);
		// Set back before the canvas shows again; otherwise its next paint would end the loop.
		MainCanvas.gameState = 1;
		hideCanvas(false);
		// a disconnect notice goes back to the start menu
		open(0);
		// A disconnect notice, code -11; confirming it sets the state back to 1.
		MainCanvas.showMessage(-11, 1, "M\u1ea5t k\u1ebft n\u1ed1i", -1);
		dialogOpen();
		key(-6);
		assertEquals(1, MainCanvas.gameState);
		assertEquals(186, GameData.currentMenu.id);
	}
}
